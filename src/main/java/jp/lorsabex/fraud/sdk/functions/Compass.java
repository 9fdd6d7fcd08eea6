/*
 * Gets a magnetic heading from the shared sensor manager and stores it in the shared user
 * environment entity as a double. Only when the device reports both the accelerometer and compass
 * features does getData register a CompassListener and add the accelerometer and magnetic field
 * sensors. Otherwise setDefault stores null and reports completion.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;

import jp.lorsabex.fraud.sdk.LogUtil;
import jp.lorsabex.fraud.sdk.SensorManager;
import jp.lorsabex.fraud.sdk.UserEnvEntity;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

public class Compass extends Function {

    public static final String FUNCTION_ID = "Compass";

    private Context mContext;
    private OnGetDataListener mListener;

    public Compass(Context context, Function.OnGetDataListener listener) {
        super(FUNCTION_ID);

        mContext = context;
        mListener = listener;
    }

    @Override
    public void getData() {
        PackageManager pm = mContext.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) &&
                pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {

            SensorManager manager = SensorManager.sharedInstance(mContext);
            // Each callback overwrites the stored heading and notifies the listener again, since
            // this listener never detaches itself.
            manager.setListener(new CompassListener() {
                @Override
                public void onGetData(float aHeading) {
                    LogUtil.d("Compass", "result : " + aHeading);

                    UserEnvEntity userEnv = UserEnvEntityManager.getUserEnvEntityInstance();
                    // Widened from float to double for the entity's setter.
                    userEnv.setMagneticHeading( (double)aHeading );

                    mListener.onGetData(FUNCTION_ID);
                }
            });

            manager.addSensor(Sensor.TYPE_ACCELEROMETER);
            manager.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        } else {
            LogUtil.d("Compass", "hasSystemFeature is false");

            setDefault();
        }
    }

    @Override
    public void setDefault() {
        UserEnvEntityManager.getUserEnvEntityInstance().setMagneticHeading(null);
        mListener.onGetData(FUNCTION_ID);
    }

    public interface CompassListener {
        /**
         * コンパス情報取得リスナー
         * @param aHeading マグネットデータ取得結果
         */
        void onGetData(float aHeading);
    }
}
