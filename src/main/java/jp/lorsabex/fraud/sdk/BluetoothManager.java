/*
 * Singleton that tracks whether a Bluetooth device is connected. startMonitoring seeds mConnected
 * from the adapter's headset and A2DP profile states, then registers mReceiver on the application
 * context for ACL connect and disconnect broadcasts. Each such broadcast then overwrites
 * mConnected and is reported to the listener stored by the latest startMonitoring call.
 * isConnected reads the same flag without locking.
 */
package jp.lorsabex.fraud.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.lorsabex.fraud.sdk.functions.Bluetooth;

/**
 * Follows Bluetooth connections (ACL connect/disconnect broadcasts) and tells the latest listener
 * whenever the connected state changes.
 */
public class BluetoothManager {
    private static final String TAG = "BluetoothManager";
    private static BluetoothManager _sharedInstance = null;

    private boolean mConnected;
    private boolean mMonitoring;
    private Bluetooth.BluetoothListener mListener;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                mConnected = true;
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                mConnected = false;
            } else {
                // Other actions end here, leaving the state alone and the listener uncalled.
                return;
            }
            LogUtil.d(TAG, "connected : " + mConnected);
            // The local copy keeps the null check and the call on one listener, even if
            // startMonitoring swaps mListener in between.
            Bluetooth.BluetoothListener listener = mListener;
            if (listener != null) {
                listener.onStartMonitoring(mConnected);
            }
        }
    };

    private BluetoothManager() {
    }

    public static synchronized BluetoothManager sharedInstance() {
        if (_sharedInstance == null) {
            _sharedInstance = new BluetoothManager();
        }
        return _sharedInstance;
    }

    /**
     * Registers the receiver on the first call; later calls only replace the listener.
     * The starting state is read from the headset and A2DP profiles.
     */
    public synchronized void startMonitoring(Context context, Bluetooth.BluetoothListener listener) {
        mListener = listener;
        // The listener is stored before this check, so a repeat call swaps it without registering
        // the receiver again.
        if (mMonitoring) {
            return;
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A missing or disabled adapter gives false without querying the profiles; a connected
            // headset or A2DP profile gives true.
            mConnected = adapter != null && adapter.isEnabled()
                    && (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                    || adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED);
        } catch (SecurityException e) {
            LogUtil.e(TAG, "startMonitoring() : " + e);
            mConnected = false;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.getApplicationContext().registerReceiver(mReceiver, filter);
        // Set only after registration succeeds, so a failed registration leaves the next call free
        // to try again.
        mMonitoring = true;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
