/*
 * Reads this app's own package name and version name, stores them as one string in the shared user
 * environment entity and notifies the listener; if the package lookup fails, the listener gets
 * onError instead.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.lorsabex.fraud.sdk.LogUtil;
import jp.lorsabex.fraud.sdk.UserEnvEntity;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

public class ApplicationInfo extends Function {
    public static final String FUNCTION_ID = "ApplicationInfo";

    private Context mContext;
    private OnGetDataListener mListener;

    public ApplicationInfo(Context context, Function.OnGetDataListener listener) {
        super(FUNCTION_ID);
        mContext = context;
        mListener = listener;
    }

    @Override
    public void getData() {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Joined with a slash, so a package name with version 1.2 gives name/1.2; a null
            // versionName becomes the text null.
            String applicationInfo = info.packageName + "/" + info.versionName;

            UserEnvEntity userEnv = UserEnvEntityManager.getUserEnvEntityInstance();
            userEnv.setApplicationInfo(applicationInfo);

            mListener.onGetData(FUNCTION_ID);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("ApplicationInfo", "getData() : " + e.toString());
            mListener.onError(FUNCTION_ID, "Package name error : " + e.toString());
        }
    }

    @Override
    public void setDefault() {
        // Clears the value and still reports success, so callers treat the default as completed
        // data.
        UserEnvEntityManager.getUserEnvEntityInstance().setApplicationInfo(null);
        mListener.onGetData(FUNCTION_ID);
    }
}
