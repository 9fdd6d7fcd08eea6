/*
 * Records whether Wi-Fi is switched on and whether the active network is Wi-Fi into the shared
 * UserEnvEntity, then notifies the listener under the "Wifi" ID. getData needs the
 * ACCESS_WIFI_STATE permission. Without it, or without a WifiManager, setDefault writes null for
 * both values, so they read as unknown rather than false. getResult tells whether the last getData
 * stored real values, so it only means something after getData has run.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import jp.lorsabex.fraud.sdk.UserEnvEntity;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

/**
 * Wifi情報を取得する
 */
public class Wifi extends Function {

    public static final String FUNCTION_ID = "Wifi";

    private final Context mContext;
    private final OnGetDataListener mListener;

    /**
     * Stays false until getData stores real values, and is set to false again on each path that
     * fails.
     */
    private boolean mResult;

    public Wifi(Context context, OnGetDataListener listener) {
        super(FUNCTION_ID);
        mContext = context;
        mListener = listener;
    }

    public boolean getResult() {
        return mResult;
    }

    /**
     * Wifi情報取得・格納
     */
    @Override
    public void getData() {

        // The entity comes from a shared manager, so the values written here are what readers of
        // that instance see once the listener fires.
        UserEnvEntity env = UserEnvEntityManager.getUserEnvEntityInstance();

        // 権限チェック
        int checkPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_WIFI_STATE);
        if (checkPermission == PackageManager.PERMISSION_GRANTED) {
            WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null){
                setDefault();
                mResult = false;
                return;
            }

            // Wifi の有効/無効
            boolean wifiEnabled = wm.isWifiEnabled();

            // On this path neither the entity nor the listener is touched; only mResult records
            // the failure.
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                mResult = false;
                return;
            }

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // No active network counts as not connected to Wi-Fi. All three branches store the
            // enable flag the same way and differ only in the connection flag; for example, an
            // active mobile network gives connection false.
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    env.setWifiEnable(wifiEnabled);
                    env.setWifiConnection(true);
                    mListener.onGetData(FUNCTION_ID);
                    mResult = true;
                    return;
                } else {
                    env.setWifiEnable(wifiEnabled);
                    env.setWifiConnection(false);
                    mListener.onGetData(FUNCTION_ID);
                    mResult = true;
                    return;
                }
            } else {
                env.setWifiEnable(wifiEnabled);
                env.setWifiConnection(false);
                mListener.onGetData(FUNCTION_ID);
                mResult = true;
                return;
            }
        } else {
            setDefault();
        }

        mResult = false;

    }


    /**
     * Nulls mark both values as unavailable, which is distinct from a measured false. The listener
     * is still notified with the same ID as after a successful read.
     */
    @Override
    public void setDefault() {
        UserEnvEntity env = UserEnvEntityManager.getUserEnvEntityInstance();
        env.setWifiEnable(null);
        env.setWifiConnection(null);
        mListener.onGetData(FUNCTION_ID);
    }
}
