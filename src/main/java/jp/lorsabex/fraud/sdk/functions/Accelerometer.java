/*
 * Decides whether the gyroscope reports changing values, and stores the answer as the device's
 * accelerometer flag in the user environment entity. getData registers a listener on the shared
 * sensor manager. The first reading is summed into mTotalA, the thread sleeps a short interval,
 * and getData runs again so that a second reading fills mTotalB. The two sums are compared against
 * a threshold, the flag is set, the data listener is told, and both totals go back to 0. Identical
 * consecutive readings are counted across cycles, and once that count reaches the limit the flag
 * is set to false.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;

import jp.lorsabex.fraud.sdk.LogUtil;
import jp.lorsabex.fraud.sdk.SensorManager;

public class Accelerometer extends Function {
    public static final String FUNCTION_ID = "Accelerometer";

    /**
     * Minimum change in the summed absolute axes between two readings for the sensor to count as
     * working; for example, sums of 0.10 and 0.14 differ by 0.04, which gives true.
     */
    private static final float THRESHOLD_VALUE  = 0.03f;
    private static final float DEFAULT_INTERVAL = 0.5f;

    /**
     * Number of consecutive identical readings after which getData stops listening and reports
     * false.
     */
    private static final int THRESHOLD_SENSOR_IRREGULAR = 5;

    private final Context context;
    private final Function.OnGetDataListener listener;
    private final ServiceInstances serviceInstances;

    /**
     * 0 means no first sample yet, so a reading whose axes sum to exactly 0 leaves the next
     * reading treated as the first again.
     */
    private float mTotalA = 0;
    private float mTotalB = 0;

    private float oldPitch = 0.0f;
    private float oldRoll = 0.0f;
    private float oldYaw = 0.0f;

    private int noSensorCounter = 0;

    /**
     * Lets code in this package supply its own ServiceInstances; the public constructor builds a
     * new one.
     */
    Accelerometer(Context context, Function.OnGetDataListener listener, ServiceInstances serviceInstances) {
        super(FUNCTION_ID);

        this.context = context;
        this.listener = listener;
        this.serviceInstances = serviceInstances;
    }

    public Accelerometer(Context context, Function.OnGetDataListener listener) {
        this(context, listener, new ServiceInstances());
    }

    private AccelerometerListener createListener() {
        return ((pitch, roll, yaw) -> {
            if (pitch == oldPitch && roll == oldRoll && yaw == oldYaw) {
                noSensorCounter++;
            } else {
                noSensorCounter = 0;
            }
            oldPitch = pitch;
            oldRoll = roll;
            oldYaw = yaw;

            if (mTotalA == 0) {
                LogUtil.d("Accelerometer", "pitchA : " + pitch);
                LogUtil.d("Accelerometer", "rollA : " + roll);
                LogUtil.d("Accelerometer", "yawA : " + yaw);
                mTotalA = sumAxes(pitch, roll, yaw);
                LogUtil.d("Accelerometer", "TotalA : " + mTotalA);

                float timeout = (float)serviceInstances.getSettingManager().getDataCollectionTimeout();
                LogUtil.d("Accelerometer", "timeout : " + timeout);

                // Halves the 0.5 default until it no longer exceeds the timeout, so the pause
                // between samples stays at or below it: a timeout of 0.2 goes 0.5, 0.25, then
                // 0.125.
                float interval = DEFAULT_INTERVAL;
                while (timeout < interval) {
                    interval = interval / 2.0f;
                }
                LogUtil.d("Accelerometer", "interval : " + interval);

                // The interval is treated as seconds here, so 0.125 becomes a 125 ms sleep.
                long intervalMillis = (long) (interval * 1000);
                try {
                    Thread.sleep(intervalMillis);
                } catch (InterruptedException e) {
                    LogUtil.e("Accelerometer", "interval error : " + e.toString());
                }

                // Registers a fresh listener so the next reading lands in the mTotalB branch.
                getData();
            } else if (mTotalB == 0) {
                // Detaches the listener before computing, so further readings don't start a new
                // cycle; the cast picks the AccelerometerListener overload.
                serviceInstances.getSensorManager(context).setListener((AccelerometerListener) null);
                LogUtil.d("Accelerometer", "pitchB : " + pitch);
                LogUtil.d("Accelerometer", "rollB : " + roll);
                LogUtil.d("Accelerometer", "yawB : " + yaw);
                mTotalB = sumAxes(pitch, roll, yaw);
                LogUtil.d("Accelerometer", "TotalB : " + mTotalB);

                float incrementalTotal = Math.abs(mTotalB - mTotalA);
                LogUtil.d("Accelerometer", "incrementalTotal : " + incrementalTotal);

                boolean result = (incrementalTotal > THRESHOLD_VALUE);
                serviceInstances.getUserEnvEntity().setDeviceAccelerometerIsEnabled(result);

                listener.onGetData(FUNCTION_ID);

                // Resetting both totals lets a later getData start a new two-sample run.
                mTotalA = 0;
                mTotalB = 0;
            }
        });
    }

    private float sumAxes(final float pitch, final float roll, final float yaw) {
        return Math.abs(pitch) + Math.abs(roll) + Math.abs(yaw);
    }

    @Override
    public void getData() {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            // ジャイロスコープがない場合はfalseを返す
            LogUtil.d("Accelerometer", "hasSystemFeature is false");
            serviceInstances.getUserEnvEntity().setDeviceAccelerometerIsEnabled(false);
            listener.onGetData(FUNCTION_ID);
            return;
        }

        // noSensorCounter survives between runs, so readings that stay frozen over several cycles
        // end collection with false.
        if (noSensorCounter < THRESHOLD_SENSOR_IRREGULAR) {
            SensorManager sensorManager = serviceInstances.getSensorManager(context);
            sensorManager.setListener(createListener());
            sensorManager.addSensor(Sensor.TYPE_GYROSCOPE);
        } else {
            LogUtil.d("Accelerometer", "Gyroscope sensor may not be working.");

            serviceInstances.getSensorManager(context).setListener((AccelerometerListener) null);
            serviceInstances.getUserEnvEntity().setDeviceAccelerometerIsEnabled(false);

            listener.onGetData(FUNCTION_ID);

            noSensorCounter = 0;
            mTotalA = 0;
            mTotalB = 0;
        }
    }

    @Override
    public void setDefault() {
        serviceInstances.getUserEnvEntity().setDeviceAccelerometerIsEnabled(null);
        listener.onGetData(FUNCTION_ID);
    }

    public interface AccelerometerListener {
        /**
         * センサ稼働確認結果データ取得リスナー
         * @param pitch X軸の傾き角
         * @param roll Y軸の傾き角
         * @param yaw Z軸の傾き角
         */
        void onGetData(float pitch, float roll, float yaw);
    }
}
