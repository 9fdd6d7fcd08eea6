/*
 * Records whether the device is protected by a secure lock such as a PIN, pattern or password,
 * using KeyguardManager.isDeviceSecure, then reports completion.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.app.KeyguardManager;
import android.content.Context;

import jp.lorsabex.fraud.sdk.UserEnvEntity;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

public class PasswordLock extends Function {

    public static final String FUNCTION_ID = "PasswordLock";
    private Context mContext;
    private OnGetDataListener mListener;

    public PasswordLock(Context context, OnGetDataListener listener) {
            super(FUNCTION_ID);
        mContext = context;
        mListener = listener;
    }

    @Override
    public void getData() {
        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        // Without a KeyguardManager the value is stored as null, not false, so an unknown state
        // stays distinct from an unsecured device.
        if (keyguardManager == null) {
            setDefault();
            return;
        }
        boolean result = keyguardManager.isDeviceSecure();
        UserEnvEntity envEntity = UserEnvEntityManager.getUserEnvEntityInstance();
        // パスワード、ピン、パターン、または生体認証（顔、指紋）によるデバイスのロック状態
        envEntity.setDeviceSecuredWithPasswordEtc(result);

        mListener.onGetData(FUNCTION_ID);
    }

    @Override
    public void setDefault() {
        UserEnvEntity envEntity = UserEnvEntityManager.getUserEnvEntityInstance();
        // パスワード、ピン、パターン、または生体認証（顔、指紋）によるデバイスのロック状態
        envEntity.setDeviceSecuredWithPasswordEtc(null);
        // Reports on the default path too, so the function still counts as finished.
        mListener.onGetData(FUNCTION_ID);
    }
}
