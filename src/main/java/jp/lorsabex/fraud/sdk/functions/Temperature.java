/*
 * Takes one ambient temperature reading from the shared SensorManager, stores the whole-degree
 * value in the shared UserEnvEntity and then passes FUNCTION_ID to the OnGetDataListener. With no
 * temperature sensor, setDefault stores null instead and reports the same id, so the listener is
 * told FUNCTION_ID on either path once a value, or null, is in place.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;

import jp.lorsabex.fraud.sdk.LogUtil;
import jp.lorsabex.fraud.sdk.SensorManager;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

/**
 * Records one ambient temperature reading in whole degrees Celsius.
 */
public class Temperature extends Function {
    public static final String FUNCTION_ID = "Temperature";

    private Context mContext;
    private OnGetDataListener mListener;

    public Temperature(Context context, Function.OnGetDataListener listener) {
        super(FUNCTION_ID);

        mContext = context;
        mListener = listener;
    }

    @Override
    public void getData() {
        // Without the sensor, the value is stored as null.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE)) {
            LogUtil.d("Temperature", "hasSystemFeature is false");
            // setDefault both writes null and notifies, so nothing else is needed before
            // returning.
            setDefault();
            return;
        }

        SensorManager manager = SensorManager.sharedInstance(mContext);
        // Installed before addSensor asks for the ambient temperature sensor.
        manager.setListener(new TemperatureListener() {
            @Override
            public void onGetData(int aValue) {
                // Detaches on the first callback so only one reading is stored.
                manager.setListener((TemperatureListener) null);

                LogUtil.d("Temperature", "result : " + aValue);
                // The int goes into the entity as it is, with no further rounding here.
                UserEnvEntityManager.getUserEnvEntityInstance().setTemperature(aValue);

                mListener.onGetData(FUNCTION_ID);
            }
        });

        manager.addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
    }

    @Override
    public void setDefault() {
        // null marks an absent reading, which a real 0 °C cannot be mistaken for.
        UserEnvEntityManager.getUserEnvEntityInstance().setTemperature(null);
        mListener.onGetData(FUNCTION_ID);
    }

    public interface TemperatureListener {
        /**
         * 気温取得リスナー
         * @param aValue 気温(℃、小数点以下切り捨て)
         */
        void onGetData(int aValue);
    }
}
