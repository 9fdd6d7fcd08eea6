/*
 * Reads the IMEI, MEID, SIM serial and subscriber ID into the shared UserEnvEntity on releases
 * before Android 10 and reports completion; from Android 10 it stores nulls instead.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import jp.lorsabex.fraud.sdk.LogUtil;
import jp.lorsabex.fraud.sdk.UserEnvEntity;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

/**
 * 通話に必要な情報を取得
 */
public class Phone extends Function {

    public static final String FUNCTION_ID = "Phone";
    private final Context mContext;
    private final OnGetDataListener mListener;

    public Phone(Context context, OnGetDataListener listener) {
        super(FUNCTION_ID);
        mContext = context;
        mListener = listener;
    }
    @Override
    public void getData() {
        // From Android 10 all four values are cleared without calling TelephonyManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            setDefault();
            return;
        }

        try {
            TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            UserEnvEntity envEntity = UserEnvEntityManager.getUserEnvEntityInstance();
            int permission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
            // IMEI and MEID are read only with READ_PHONE_STATE; without it they are stored as
            // null.
            if (permission == PackageManager.PERMISSION_GRANTED) {
                // IMEI
                String imei = manager.getImei();
                envEntity.setIMEI(imei);
                // MEID
                String meid = manager.getMeid();
                envEntity.setMEID(meid);
            } else {
                envEntity.setIMEI(null);
                envEntity.setMEID(null);
            }
            // ICCID
            String iccid = manager.getSimSerialNumber();
            envEntity.setICCID(iccid);
            // IMSI
            String imsi= manager.getSubscriberId();
            envEntity.setIMSI(imsi);

            mListener.onGetData(FUNCTION_ID);
        } catch (SecurityException e) {
            // setDefault also reports, so the function still counts as finished.
            LogUtil.e("Phone", "SecurityException: " + e.toString());
            setDefault();
        }
    }

    @Override
    public void setDefault() {
        UserEnvEntity envEntity = UserEnvEntityManager.getUserEnvEntityInstance();
        // IMEI
        envEntity.setIMEI(null);
        // MEID
        envEntity.setMEID(null);
        // ICCID
        envEntity.setICCID(null);
        // IMSI
        envEntity.setIMSI(null);
        mListener.onGetData(FUNCTION_ID);
    }

}
