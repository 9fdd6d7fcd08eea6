/*
 * Takes one air pressure reading from the shared SensorManager, writes it into the shared
 * UserEnvEntity and then passes FUNCTION_ID to the OnGetDataListener. When the device lacks a
 * barometer, setDefault writes null instead and reports the same id, so both paths end by handing
 * FUNCTION_ID to the listener.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;

import jp.lorsabex.fraud.sdk.LogUtil;
import jp.lorsabex.fraud.sdk.SensorManager;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

/**
 * Records one air pressure reading in hPa.
 */
public class Barometer extends Function {
    public static final String FUNCTION_ID = "Barometer";

    private Context mContext;
    private OnGetDataListener mListener;

    public Barometer(Context context, Function.OnGetDataListener listener) {
        super(FUNCTION_ID);

        mContext = context;
        mListener = listener;
    }

    @Override
    public void getData() {
        // Without the sensor, the value is stored as null.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER)) {
            LogUtil.d("Barometer", "hasSystemFeature is false");
            // setDefault already notifies the listener, so returning here keeps the sensor path
            // from reporting a second time.
            setDefault();
            return;
        }

        SensorManager manager = SensorManager.sharedInstance(mContext);
        // The listener is installed before addSensor requests the pressure sensor.
        manager.setListener(new BarometerListener() {
            @Override
            public void onGetData(float aValue) {
                // Detaches on the first callback so only one reading is stored.
                manager.setListener((BarometerListener) null);

                LogUtil.d("Barometer", "result : " + aValue);
                UserEnvEntityManager.getUserEnvEntityInstance().setBarometer((double) aValue);

                mListener.onGetData(FUNCTION_ID);
            }
        });

        manager.addSensor(Sensor.TYPE_PRESSURE);
    }

    /**
     * Also the fallback from getData: it stores null and still reports FUNCTION_ID.
     */
    @Override
    public void setDefault() {
        UserEnvEntityManager.getUserEnvEntityInstance().setBarometer(null);
        mListener.onGetData(FUNCTION_ID);
    }

    public interface BarometerListener {
        /**
         * 気圧取得リスナー
         * @param aValue 気圧(hPa)
         */
        void onGetData(float aValue);
    }
}
