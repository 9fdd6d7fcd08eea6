/*
 * Takes one relative humidity reading from the shared SensorManager, stores it as an integer in
 * the shared UserEnvEntity and then passes FUNCTION_ID to the OnGetDataListener. Devices without a
 * humidity sensor go through setDefault, which stores null and reports the same id.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;

import jp.lorsabex.fraud.sdk.LogUtil;
import jp.lorsabex.fraud.sdk.SensorManager;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

/**
 * Records one relative humidity reading, in hundredths of a percent.
 */
public class Humidity extends Function {
    public static final String FUNCTION_ID = "Humidity";

    private Context mContext;
    private OnGetDataListener mListener;

    public Humidity(Context context, Function.OnGetDataListener listener) {
        super(FUNCTION_ID);

        mContext = context;
        mListener = listener;
    }

    @Override
    public void getData() {
        // Without the sensor, the value is stored as null.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY)) {
            LogUtil.d("Humidity", "hasSystemFeature is false");
            // Returning after setDefault matters: it has already called the listener, and the
            // sensor path would call it again.
            setDefault();
            return;
        }

        SensorManager manager = SensorManager.sharedInstance(mContext);
        // Registered before addSensor; when detaching, null is cast to HumidityListener so Java
        // picks the setListener overload for this listener type.
        manager.setListener(new HumidityListener() {
            @Override
            public void onGetData(int aValue) {
                // Detaches on the first callback so only one reading is stored.
                manager.setListener((HumidityListener) null);

                LogUtil.d("Humidity", "result : " + aValue);
                // Stored in hundredths of a percent, as the listener's doc gives it: 4550 stands
                // for 45.50%.
                UserEnvEntityManager.getUserEnvEntityInstance().setHumidity(aValue);

                mListener.onGetData(FUNCTION_ID);
            }
        });

        manager.addSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
    }

    @Override
    public void setDefault() {
        UserEnvEntityManager.getUserEnvEntityInstance().setHumidity(null);
        mListener.onGetData(FUNCTION_ID);
    }

    public interface HumidityListener {
        /**
         * 湿度取得リスナー
         * @param aValue 湿度(%の100倍)
         */
        void onGetData(int aValue);
    }
}
