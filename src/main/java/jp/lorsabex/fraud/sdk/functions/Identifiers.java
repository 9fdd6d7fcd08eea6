/*
 * Reads the device's ANDROID_ID and, on releases before Android 10 with READ_PHONE_STATE granted,
 * its hardware serial, stores both in the shared UserEnvEntity and reports completion through the
 * listener.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import jp.lorsabex.fraud.sdk.LogUtil;
import jp.lorsabex.fraud.sdk.UserEnvEntity;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

public class Identifiers extends Function {

    public static final String FUNCTION_ID = "Identifiers";
    private final Context mContext;
    private final OnGetDataListener mListener;

    public Identifiers(Context context, OnGetDataListener listener) {
        super(FUNCTION_ID);
        mContext = context;
        mListener = listener;
    }

    /**
     * Turns an empty serial, or Build.UNKNOWN compared case-insensitively, into null so that only
     * real serials are stored.
     */
    private String validateSerialNumber(String serial) {
        String res = serial;
        if(TextUtils.isEmpty(serial) || serial.equalsIgnoreCase(Build.UNKNOWN)){
            res = null;
        }
        return res;
    }

    @Override
    public void getData() {

        try {
            UserEnvEntity envEntity = UserEnvEntityManager.getUserEnvEntityInstance();

            // ANDROID_ID
            String androidId = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            envEntity.setAndroidId(androidId);

            // デバイスのシリアル番号
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                envEntity.setSerialNumber(null);
            } else {
                int permission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    String serial = Build.getSerial();
                    envEntity.setSerialNumber(validateSerialNumber(serial));
                }
            }
            mListener.onGetData(FUNCTION_ID);
        } catch (SecurityException e) {
            LogUtil.e("Identifiers", "SecurityException: " + e.toString());
            setDefault();
        }
    }

    @Override
    public void setDefault() {
        UserEnvEntity envEntity = UserEnvEntityManager.getUserEnvEntityInstance();

        // ANDROID_ID
        envEntity.setAndroidId(null);
        // デバイスのシリアル番号
        envEntity.setSerialNumber(null);
        mListener.onGetData(FUNCTION_ID);
    }
}
