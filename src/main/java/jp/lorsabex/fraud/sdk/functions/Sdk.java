/*
 * Stores the versionName of the installed package named jp.lorsabex.fraud.sdk as the SDK info and
 * reports completion.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.lorsabex.fraud.sdk.LogUtil;
import jp.lorsabex.fraud.sdk.UserEnvEntity;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

public class Sdk extends Function {

    public static final String FUNCTION_ID = "Sdk";
    private Context mContext;
    private OnGetDataListener mListener;

    public Sdk(Context context, OnGetDataListener listener) {
        super(FUNCTION_ID);
        mContext = context;
        mListener = listener;
    }

    @Override
    public void getData() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo("jp.lorsabex.fraud.sdk", (PackageManager.GET_META_DATA));
            UserEnvEntity envEntity = UserEnvEntityManager.getUserEnvEntityInstance();
            envEntity.setSdkInfo(packageInfo.versionName);

            mListener.onGetData(FUNCTION_ID);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("Sdk", "getData() error : " + e.toString());
            mListener.onError(FUNCTION_ID, "Package name error : " + e.toString());
        }
    }

    @Override
    public void setDefault() {
        // Called when the function is disabled: stores null and reports.
        UserEnvEntity envEntity = UserEnvEntityManager.getUserEnvEntityInstance();
        // sdkの情報
        envEntity.setSdkInfo(null);
        mListener.onGetData(FUNCTION_ID);
    }

}
