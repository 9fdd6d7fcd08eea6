/*
 * Collects one location fix for the shared UserEnvEntity. getData checks location permissions and
 * providers. It then either registers mLocationListener on a new HandlerThread and returns,
 * leaving the report to the first fix, or falls back to setDefault, which stores nulls and reports
 * at once. The listener and a delayed task posted on the same thread both remove the updates and
 * quit that thread, so the wait ends at the first fix or at the configured timeout, whichever
 * comes first.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import jp.lorsabex.fraud.sdk.LogUtil;
import jp.lorsabex.fraud.sdk.SettingManager;
import jp.lorsabex.fraud.sdk.UserEnvEntity;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

/**
 * Waits for the first location fix, stores it, and reports. No fix means only the timeout ends the
 * run; the wait ends with it (the listener is removed and the thread quits).
 */
public class Location extends Function {
    public static final String FUNCTION_ID = "Location";
    public static final String TAG = "Location";

    private Context mContext;
    private OnGetDataListener mListener;
    private HandlerThread mHandlerThread;
    /**
     * False while a wait for a fix is pending, true once setDefault has reported; getData sets it
     * before returning.
     */
    private boolean mResult;

    // Location
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;

    public Location(Context context, OnGetDataListener listener) {
        super(FUNCTION_ID);
        mContext = context;
        mListener = listener;
        // Callbacks run on mHandlerThread's looper, because the update request passes that looper.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull android.location.Location location) {
                LogUtil.d(TAG, "onLocationChanged() lat : " + location.getLatitude());
                LogUtil.d(TAG, "onLocationChanged() lon : " + location.getLongitude());
                LogUtil.d(TAG, "onLocationChanged() alt : " + location.getAltitude());

                // Unregisters right away so that only the first fix is stored and reported.
                mLocationManager.removeUpdates(this);

                // スレッド停止
                if (mHandlerThread != null) {
                    mHandlerThread.quitSafely();
                    mHandlerThread = null;
                }

                UserEnvEntity envEntity = UserEnvEntityManager.getUserEnvEntityInstance();
                // 緯度
                envEntity.setLatitude(location.getLatitude());
                // 経度
                envEntity.setLongitude(location.getLongitude());
                // 高度
                envEntity.setAltitude(location.getAltitude());

                mListener.onGetData(FUNCTION_ID);
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
                LogUtil.d(TAG, "Provider Enabled");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                LogUtil.d(TAG, "Location Status Changed");
            }
        };
    }

    @Override
    public void getData() {

        int coarsePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        int finePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);

        // Either coarse or fine permission is enough to continue; GPS additionally needs fine.
        if (coarsePermission == PackageManager.PERMISSION_GRANTED
                || finePermission == PackageManager.PERMISSION_GRANTED) {

            LogUtil.d(TAG, "Location Update");
            if (mLocationManager == null) {
                mLocationManager = (LocationManager) mContext.getSystemService( Context.LOCATION_SERVICE );
            }
            // Continues only if the network provider is on, or if GPS is on and fine permission is
            // granted.
            if(mLocationManager != null &&
                    ( (finePermission == PackageManager.PERMISSION_GRANTED
                            && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) ||
                            mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                // Clears any registration and thread left from an earlier call before starting a
                // new wait, so two waits never run at once.
                mLocationManager.removeUpdates(mLocationListener);
                // スレッド停止
                if (mHandlerThread != null) {
                    mHandlerThread.quitSafely();
                    mHandlerThread = null;
                }

                // 新規でスレッド処理
                mHandlerThread = new HandlerThread("LocationThread");
                mHandlerThread.start();

                // Network is preferred; GPS is used only when network is off, which the check
                // above allows only with fine permission and GPS on.
                String locationProvider = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?
                        LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;

                // Requests updates at most every 1000 ms with no distance threshold, so any fix
                // triggers the listener.
                int minTime = 1000;
                float minDistance = 0;
                mLocationManager.requestLocationUpdates(locationProvider, minTime, minDistance, mLocationListener, mHandlerThread.getLooper());
                // At the run's timeout the wait ends, so a later fix reports nothing. A fix before
                // it quits the thread, which drops this.
                HandlerThread thread = mHandlerThread;
                // The delay uses the same collection timeout setting as FunctionManager's timer,
                // converted to milliseconds; for example, 3.0 becomes 3000.
                new Handler(thread.getLooper()).postDelayed(() -> {
                    mLocationManager.removeUpdates(mLocationListener);
                    thread.quitSafely();
                }, (long) (SettingManager.sharedInstance().getDataCollectionTimeout() * 1000));
                // Nothing is reported yet; completion is left to the listener.
                mResult = false;
                return;
            }
        }
        // Reached without permission, without a LocationManager, or with no usable provider on.
        setDefault();
        mResult = true;
    }

    /**
     * True only when the last getData took the default path.
     */
    public boolean getResult() {
        return mResult;
    }

    @Override
    public void setDefault() {
        // Nulls are stored so that a run without location still reports and counts as finished.
        UserEnvEntity envEntity = UserEnvEntityManager.getUserEnvEntityInstance();

        // 緯度
        envEntity.setLatitude(null);
        // 経度
        envEntity.setLongitude(null);
        // 高度
        envEntity.setAltitude(null);

        mListener.onGetData(FUNCTION_ID);
    }
}
