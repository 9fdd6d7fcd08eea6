/*
 * Records whether Bluetooth is switched on and whether a device is connected, in the shared user
 * environment entity. getData starts monitoring on the shared Bluetooth manager, whose callback
 * stores the connection state and notifies the listener. When the BLUETOOTH permission is granted,
 * it also reads the adapter and the current connection at once and notifies the listener;
 * otherwise it falls back to setDefault. mResult records which of those two paths the last getData
 * took.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import jp.lorsabex.fraud.sdk.BluetoothManager;
import jp.lorsabex.fraud.sdk.UserEnvEntity;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

public class Bluetooth extends Function {
    public static final String FUNCTION_ID = "Bluetooth";

    private boolean           mResult;
    private final Context     mContext;
    private final OnGetDataListener mListener;

    public Bluetooth(Context context, Function.OnGetDataListener listener) {
        super(FUNCTION_ID);

        mContext = context;
        mListener = listener;
    }

    @Override
    public void getData() {
        // Each call to onStartMonitoring overwrites the connection state and notifies the
        // listener, independently of the permission branch below.
        BluetoothManager.sharedInstance().startMonitoring(mContext, new BluetoothListener() {
            @Override
            public void onStartMonitoring(boolean isConnected) {
                UserEnvEntity userEnv = UserEnvEntityManager.getUserEnvEntityInstance();
                userEnv.setBluetoothConnection(isConnected);

                mListener.onGetData(FUNCTION_ID);
            }
        });

        UserEnvEntity userEnv = UserEnvEntityManager.getUserEnvEntityInstance();

        // Bluetoothの状態
        // パーミッションが必要
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A device with no Bluetooth hardware has no default adapter, which is stored as not
            // enabled.
            if (bluetoothAdapter == null) {
                userEnv.setBluetoothEnable(false);
            } else {
                userEnv.setBluetoothEnable(bluetoothAdapter.isEnabled());
            }

            userEnv.setBluetoothConnection(BluetoothManager.sharedInstance().isConnected());

            mListener.onGetData(FUNCTION_ID);
            mResult = true;
        } else {
            setDefault();
            mResult = false;
        }
    }

    /**
     * True only after the permission branch of the last getData; false before any call.
     */
    public boolean getResult() {
        return mResult;
    }

    @Override
    public void setDefault() {
        UserEnvEntity userEnv = UserEnvEntityManager.getUserEnvEntityInstance();
        userEnv.setBluetoothEnable(null);
        userEnv.setBluetoothConnection(null);

        mListener.onGetData(FUNCTION_ID);
    }

    public interface BluetoothListener {
        /**
         * Bluetooth接続確認結果データ受け取りリスナ
         * @param isConnected Bluetooth接続中か
         */
        void onStartMonitoring(boolean isConnected);
    }
}
