/*
 * Wraps the Android sensor service as a single shared instance that takes one reading per
 * registered sensor and forwards it to a listener. addSensor registers this object for the first
 * sensor of a type at the fastest rate. onSensorChanged unregisters that sensor on its first event
 * and passes the values to whichever listener is set for the type. Accelerometer and magnetic
 * readings are kept until both have arrived; they are then turned into a compass heading in
 * degrees. Listeners are stored through the overloaded setListener methods, and deleteListener
 * stops all remaining registrations.
 */
package jp.lorsabex.fraud.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.lorsabex.fraud.sdk.functions.Accelerometer;
import jp.lorsabex.fraud.sdk.functions.Barometer;
import jp.lorsabex.fraud.sdk.functions.Compass;
import jp.lorsabex.fraud.sdk.functions.DeviceOrientation;
import jp.lorsabex.fraud.sdk.functions.Humidity;
import jp.lorsabex.fraud.sdk.functions.Temperature;

public class SensorManager implements SensorEventListener {

    private static final String TAG = "SensorManager";
    /**
     * 4x4 size, which getRotationMatrix and remapCoordinateSystem accept as well as 3x3.
     */
    private static final int MATRIX_SIZE = 16;
    /**
     * Scratch matrices reused for each compass computation; onSensorChanged is synchronized, so
     * two events never fill them at once.
     */
    private final float[] inR = new float[MATRIX_SIZE];
    private final float[] outR = new float[MATRIX_SIZE];
    private final float[] I = new float[MATRIX_SIZE];
    /**
     * Latest accelerometer and magnetic readings: each is null until its sensor reports, and both
     * are reset to null once a compass value is computed from the pair.
     */
    private float[] mAccelerometer;
    private float[] mMagneticField;

    private final android.hardware.SensorManager mManager;
    /**
     * Each kind of result has its own listener slot; while a slot is null, that result is dropped.
     */
    private final AtomicReference<DeviceOrientation.DeviceOrientationListener> mDeviceOrientationListenerRef = new AtomicReference<>();
    private final AtomicReference<Temperature.TemperatureListener> mTemperatureListenerRef = new AtomicReference<>();
    private final AtomicReference<Humidity.HumidityListener> mHumidityListenerRef = new AtomicReference<>();
    private final AtomicReference<Compass.CompassListener> mCompassListenerRef = new AtomicReference<>();
    private final AtomicReference<Barometer.BarometerListener> mBarometerListenerRef = new AtomicReference<>();
    private final AtomicReference<Accelerometer.AccelerometerListener> mAccelerometerListenerRef = new AtomicReference<>();

    private static SensorManager _sharedInstance = null;

    private SensorManager(final Context context) {
        // mManager is null if the context returns no sensor service; addSensor then does nothing.
        mManager = (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * SensorManagerのシングルトンオブジェクトを取得
     *
     * @return SensorManagerオブジェクト
     */
    public static SensorManager sharedInstance(final Context context) {
        // The context is used only by the first call; later calls return the existing instance and
        // ignore their argument.
        if (null == _sharedInstance) {
            _sharedInstance = new SensorManager(context);
        }

        return _sharedInstance;
    }

    /**
     * 引数のセンサーを取得してListenerにセットする
     *
     * @param type センサーToken(android.hardware.Sensor.TYPE_XXXX)
     */
    synchronized public void addSensor(int type) {
        if (null == mManager) {
            return;
        }
        final List<Sensor> sensors = mManager.getSensorList(type);
        if (sensors.isEmpty()) {
            return;
        }

        // Only the first sensor listed for the type is used; a type the device lacks returns above
        // without registering anything.
        final Sensor sensor = sensors.get(0);
        LogUtil.d(TAG, "listener added : " + sensor.getType() + " : " + sensor.getName());
        mManager.registerListener(this, sensor, android.hardware.SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * SensorEventListenerを解除する
     */
    public void deleteListener() {
        // Removes this listener from every sensor it is still registered with.
        mManager.unregisterListener(this);
    }

    @Override
    synchronized public void onSensorChanged(final SensorEvent event) {
        LogUtil.d(TAG, "Sensor Changed");
        if (null == event){
            LogUtil.d(TAG, "event is null.");
            return;
        }

        Sensor _sensor = event.sensor;
        if (null == _sensor) {
            LogUtil.d(TAG, "event.sensor is null.");
            return;
        }

        float[] values = event.values;
        if (null == values) {
            LogUtil.d(TAG, "event.values is null.");
            return;
        }

        // Unregistering on the first valid event means each addSensor call yields one reading; a
        // new reading needs another addSensor call.
        mManager.unregisterListener(this, _sensor);

        LogUtil.d(TAG, "Sensor Exists : type=" + event.sensor.getType());
        // Log-only string of all values joined by '_', e.g. '0.1_9.8_0.3'.
        StringBuilder wk = new StringBuilder();
        wk.append("");
        for (float value : event.values) {
            if (!wk.toString().isEmpty()) {
                wk.append("_");
            }
            wk.append(value);
        }
        LogUtil.d(TAG, "Sensor Exists : values=" + wk);

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // The event's array belongs to the framework and may be reused, so a copy is kept
                // until the magnetic reading arrives.
                mAccelerometer = event.values.clone();
                break;

            case Sensor.TYPE_GYROSCOPE:
                // Gyroscope values go to the device-orientation listener and also to the
                // accelerometer listener; the accelerometer sensor itself feeds only the compass.
                final DeviceOrientation.DeviceOrientationListener deviceOrientationListener = mDeviceOrientationListenerRef.get();
                if (null != deviceOrientationListener) {
                    deviceOrientationListener.onGetData(values[0], values[1], values[2]);
                }
                final Accelerometer.AccelerometerListener accelerometerListener = mAccelerometerListenerRef.get();
                if (null != accelerometerListener) {
                    accelerometerListener.onGetData(values[0], values[1], values[2]);
                }
                break;

            case Sensor.TYPE_PRESSURE:
                final Barometer.BarometerListener barometerListener = mBarometerListenerRef.get();
                if (null != barometerListener) {
                    barometerListener.onGetData(values[0]);
                }
                break;

            case Sensor.TYPE_RELATIVE_HUMIDITY:
                final Humidity.HumidityListener humidityListener = mHumidityListenerRef.get();
                if (null != humidityListener) {
                    // Percent times 100, truncated: 45.678 becomes 4567.
                    humidityListener.onGetData((int)(values[0] * 100));
                }
                break;

            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                final Temperature.TemperatureListener temperatureListener = mTemperatureListenerRef.get();
                if (null != temperatureListener) {
                    // Truncated toward zero: 23.9 becomes 23 and -0.5 becomes 0.
                    temperatureListener.onGetData((int)values[0]);
                }
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                mMagneticField = event.values.clone();
                break;
        }

        // Compass
        if ((null != mAccelerometer) && (null != mMagneticField)) {
            // getRotationMatrix fills inR from the gravity and field vectors; remapping with
            // AXIS_X and AXIS_Y leaves the axes unchanged, and getOrientation puts the azimuth in
            // radians, -π to π, in results[0].
            android.hardware.SensorManager.getRotationMatrix(inR, I, mAccelerometer, mMagneticField);
            android.hardware.SensorManager.remapCoordinateSystem(inR, android.hardware.SensorManager.AXIS_X, android.hardware.SensorManager.AXIS_Y, outR);
            final float[] results = new float[3];
            android.hardware.SensorManager.getOrientation(outR, results);
            // Radians become degrees, then negatives are shifted into 0 to 360: -1.5708 rad
            // becomes -90 and then 270.
            results[0] = (float) ((results[0] * 180) / Math.PI);
            results[0] = (results[0] < 0)?(results[0] + 360):results[0];
            final Compass.CompassListener compassListener = mCompassListenerRef.get();
            if (null != compassListener) {
                compassListener.onGetData(results[0]);
            }

            // Clearing forces a fresh pair for the next heading; since each sensor unregisters
            // after one reading, a pair of addSensor calls gives one compass value.
            mAccelerometer = null;
            mMagneticField = null;
        }

    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        // NOP
    }

    /**
     * ジャイロセンサーの取得完了を受け取るリスナーをセットする
     *
     * @param listener DeviceOrientationListener
     */
    public void setListener(DeviceOrientation.DeviceOrientationListener listener) {
        // Each setListener overload replaces the earlier listener of its kind; passing a null
        // variable of that type stops delivery of that result.
        mDeviceOrientationListenerRef.set(listener);
    }

    /**
     * 気温センサーの取得完了を受け取るリスナーをセットする
     *
     * @param listener TemperatureListener
     */
    public void setListener(Temperature.TemperatureListener listener) {
        mTemperatureListenerRef.set(listener);
    }

    /**
     * 湿度センサーの取得完了を受け取るリスナーをセットする
     *
     * @param listener HumidityListener
     */
    public void setListener(Humidity.HumidityListener listener) {
        mHumidityListenerRef.set(listener);
    }

    /**
     * コンパスセンサーの取得完了を受け取るリスナーをセットする
     *
     * @param listener CompassListener
     */
    public void setListener(Compass.CompassListener listener) {
        mCompassListenerRef.set(listener);
    }

    /**
     * 気圧センサーの取得完了を受け取るリスナーをセットする
     *
     * @param listener BarometerListener
     */
    public void setListener(Barometer.BarometerListener listener) {
        mBarometerListenerRef.set(listener);
    }

    /**
     * 加速度センサーの取得完了を受け取るリスナーをセットする
     *
     * @param listener AccelerometerListener
     */
    public void setListener(Accelerometer.AccelerometerListener listener) {
        mAccelerometerListenerRef.set(listener);
    }

}
