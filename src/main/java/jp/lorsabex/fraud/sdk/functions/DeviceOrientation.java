/*
 * Takes one gyroscope-driven pitch, roll and yaw reading from the shared sensor manager and stores
 * it as a single string in the shared user environment entity. Without the gyroscope feature,
 * setDefault stores null instead. The listener removes itself on its first call, so each getData
 * stores at most one orientation.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;

import java.util.Locale;

import jp.lorsabex.fraud.sdk.LogUtil;
import jp.lorsabex.fraud.sdk.SensorManager;
import jp.lorsabex.fraud.sdk.UserEnvEntity;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

public class DeviceOrientation extends Function {
    public static final String FUNCTION_ID = "DeviceOrientation";

    private Context mContext;
    private OnGetDataListener mListener;

    public DeviceOrientation(Context context, Function.OnGetDataListener listener) {
        super(FUNCTION_ID);

        mContext = context;
        mListener = listener;
    }

    @Override
    public void getData() {
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            // ジャイロスコープがない場合はnullを返す
            LogUtil.d("DeviceOrientation", "hasSystemFeature is false");
            setDefault();
            return;
        }
        
        SensorManager manager = SensorManager.sharedInstance(mContext);
        manager.setListener( new DeviceOrientationListener() {
            @Override
            public void onGetData(float pitch, float roll, float yaw) {
                // Unregistered first so that later sensor events don't overwrite the result or
                // notify twice; the cast picks the DeviceOrientationListener overload of
                // setListener.
                manager.setListener((DeviceOrientationListener) null);

                LogUtil.d("DeviceOrientation", "pitch : " + pitch);
                LogUtil.d("DeviceOrientation", "roll : " + roll);
                LogUtil.d("DeviceOrientation", "yaw : " + yaw);

                // Joins the three values with six decimals and underscores, so 1.5, -0.25 and 0
                // give 1.500000_-0.250000_0.000000; the Japanese locale keeps a dot as the decimal
                // separator.
                String strResult = String.format(Locale.JAPANESE, "%f_%f_%f", pitch, roll, yaw);
                LogUtil.d("DeviceOrientation", "result : " + strResult);
                UserEnvEntity userEnv = UserEnvEntityManager.getUserEnvEntityInstance();
                userEnv.setOrientation(strResult);

                mListener.onGetData(FUNCTION_ID);
            }
        });

        manager.addSensor(Sensor.TYPE_GYROSCOPE);
    }

    @Override
    public void setDefault() {
        UserEnvEntityManager.getUserEnvEntityInstance().setOrientation(null);
        mListener.onGetData(FUNCTION_ID);
    }

    public interface DeviceOrientationListener {
        /**
         * デバイス向き取得結果データ取得リスナー
         * @param aPitch X軸データ
         * @param aRoll Y軸データ
         * @param aYaw Z軸データ
         */
        void onGetData(float aPitch, float aRoll, float aYaw);
    }
}
