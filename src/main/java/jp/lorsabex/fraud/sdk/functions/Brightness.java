/*
 * Collects the screen brightness setting and one ambient light sensor reading into the shared user
 * environment entity. getData reads the system setting, registers a listener on the light sensor,
 * and blocks on a monitor for up to one second. The sensor callback stores the value in a
 * one-element array and notifies the monitor. Any exception, such as a setting that is not a
 * number, goes to onError instead of onGetData.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import jp.lorsabex.fraud.sdk.UserEnvEntity;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

public class Brightness extends Function {
    public static final String FUNCTION_ID = "Brightness";

    private boolean             mResult;

    private final Object        sync = new Object();
    /**
     * A one-element array lets the anonymous listener write a value that getData reads; null means
     * no reading has arrived.
     */
    private final Integer[]     mBrightnessValue = { null };

    private       Context       mContext;
    private       OnGetDataListener mListener;

    private final SensorEventListener  mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The lux value is truncated to an int, so 12.7 becomes 12.
            mBrightnessValue[0] = (int) event.values[0];

            synchronized (sync) {
                sync.notify();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Does nothing.
        }
    };

    public Brightness(Context context, Function.OnGetDataListener listener) {
        super(FUNCTION_ID);

        mContext = context;
        mListener = listener;
    }

    @Override
    public void getData() {
        // 画面輝度設定値の取得
        String strScreenBrightness = android.provider.Settings.System.getString(mContext.getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS);

        try {
            // 照度センサの値を最大1秒待って取得する
            SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

            UserEnvEntity userEnv = UserEnvEntityManager.getUserEnvEntityInstance();
            userEnv.setScreenBrightness(Integer.parseInt(strScreenBrightness));

            sensorManager.registerListener(mSensorEventListener, sensor,  SensorManager.SENSOR_DELAY_NORMAL);
            try {
                synchronized (sync) {
                    // Returns on the first notify or after 1000 ms, whichever comes first.
                    sync.wait(1000);
                }
            } finally {
                // finally unregisters even if the wait is interrupted, so the sensor is not left
                // registered.
                sensorManager.unregisterListener(mSensorEventListener);
            }

            Integer brightnessSensor = mBrightnessValue[0];
            // Without a reading, setBrightnessSensor is skipped and the entity keeps whatever it
            // held.
            if (brightnessSensor != null) {
                userEnv.setBrightnessSensor(brightnessSensor);
            }

            mListener.onGetData(FUNCTION_ID);
            mResult = true;
        } catch (Exception e) {
            mListener.onError(FUNCTION_ID, "" + e.toString());

            mResult = false;
        }
    }

    public boolean getResult() {
        return mResult;
    }

    @Override
    public void setDefault() {
        UserEnvEntity userEnv = UserEnvEntityManager.getUserEnvEntityInstance();
        userEnv.setScreenBrightness(null);
        userEnv.setBrightnessSensor(null);
        mListener.onGetData(FUNCTION_ID);
    }
}
