/*
 * Loads the SDK's JSON settings from an app asset and answers typed lookups on it. initialize
 * builds the single shared instance by reading the whole asset into a JSONObject, and
 * sharedInstance returns null until that has run. Each getter reads one key and, when the key is
 * missing or has the wrong type, logs the JSONException and returns a fixed fallback. changeJson
 * swaps in a different asset later. Only changeJson and getSetting are synchronized; the other
 * getters read mSetting without the lock.
 */
package jp.lorsabex.fraud.sdk;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingManager {

    private static final String TAG = "SettingManager";
    /**
     * Asset name read when initialize is given a null path; changeJson has no such fallback.
     */
    private static final String SETTING_PATH = "FraudAlertSDK_Setting.json";
    private static final int DEFAULT_NETWORK_TIMEOUT = 5000;
    private static final int DEFAULT_SESSION_TIMEOUT = 30000;
    /**
     * Declared as float but widened to double by getDataCollectionTimeout, so the fallback comes
     * out as 1.0.
     */
    private static final float DEFAULT_DATA_COLLECTION_TIMEOUT = 1;
    /**
     * Stays null until initialize runs, and each later initialize call replaces it with a freshly
     * loaded instance.
     */
    private static SettingManager _sharedInstance;

    private JSONObject mSetting;

    /**
     * Reads the asset line by line, so line terminators are dropped before parsing. IOException
     * (asset not found) and JSONException (text is not a JSON object) both reach the caller, and
     * no instance is created.
     */
    private SettingManager(Context context, String jsonPathStr) throws IOException, JSONException {
        AssetManager assetManager = context.getResources().getAssets();
        // A null path selects SETTING_PATH, so initialize(context, null) loads the default asset.
        InputStream is = assetManager.open(jsonPathStr != null ? jsonPathStr : SETTING_PATH);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String str;
        while ((str = br.readLine()) != null) {
            sb.append(str);
        }
        br.close();
        String jsonStr = sb.toString();
        mSetting = new JSONObject(jsonStr);
    }

    static void initialize(Context context, String jsonPathStr) throws IOException, JSONException {
        // Package-private, so only code in this package can create or replace the shared instance.
        _sharedInstance = new SettingManager(context, jsonPathStr);
    }

    public static SettingManager sharedInstance() {
        return _sharedInstance;
    }

    /**
     * Parsing happens before the assignment on the last line. If opening or parsing throws,
     * mSetting keeps its previous value. A null path is passed straight to AssetManager.open.
     */
    public synchronized void changeJson(Context context, String jsonPathStr) throws IOException, JSONException {
        AssetManager assetManager = context.getResources().getAssets();
        InputStream is = assetManager.open(jsonPathStr);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String str;
        while ((str = br.readLine()) != null) {
            sb.append(str);
        }
        br.close();
        String jsonStr = sb.toString();
        mSetting = new JSONObject(jsonStr);
    }

    public String getApiEndPoint() {
        String apiEndPoint = null;
        try {
            apiEndPoint = mSetting.getString("apiEndPoint");
            if (!apiEndPoint.startsWith("http")) {
                apiEndPoint = "https://" + apiEndPoint;
            }
            if (apiEndPoint.endsWith("/")) {
                apiEndPoint = apiEndPoint.substring(0, apiEndPoint.length() - 1);
            }
            LogUtil.d(TAG, "getApiEndPoint() : " + apiEndPoint);
        } catch (JSONException e) {
            LogUtil.e(TAG, "getApiEndPoint() : " + e.toString());
        }
        return apiEndPoint;
    }

    public double getDataCollectionTimeout() {
        try {
            // org.json's getDouble also accepts a numeric string such as "2.5". Any other value
            // type falls through to the default.
            return mSetting.getDouble("dataCollectionTimeout");
        } catch (JSONException e) {
            LogUtil.e(TAG, "getDataCollectionTimeout() : " + e.toString());
        }
        return DEFAULT_DATA_COLLECTION_TIMEOUT;
    }

    /**
     * Returns an empty string, not null, when "encryptionMethod" is missing.
     */
    public String getEncryptionMethod() {
        try {
            return mSetting.getString("encryptionMethod");
        } catch (JSONException e) {
            LogUtil.e(TAG, "getEncryptionMethod() : " + e.toString());
        }
        return "";
    }

    public int getNetworkTimeout() {
        try {
            // getInt coerces a fractional number, so 5000.7 comes back as 5000. A missing key
            // yields 5000.
            return mSetting.getInt("networkTimeout");
        } catch (JSONException e) {
            LogUtil.e(TAG, "getNetworkTimeout() : " + e.toString());
        }
        return DEFAULT_NETWORK_TIMEOUT;
    }

    public int getSessionTimeout() {
        try {
            // Same lookup pattern as getNetworkTimeout, with 30000 as the fallback.
            return mSetting.getInt("sessionTimeout");
        } catch (JSONException e) {
            LogUtil.e(TAG, "getSessionTimeout() : " + e.toString());
        }
        return DEFAULT_SESSION_TIMEOUT;
    }

    /**
     * Returns the same object the getters read, not a copy. A caller that mutates it changes what
     * every getter returns afterwards.
     */
    public synchronized JSONObject getSetting() {
        return mSetting;
    }

    public String getSiteId() {
        try {
            // The JSON key is "idsite", not "siteId". The method returns null when it is absent.
            return mSetting.getString("idsite");
        } catch (JSONException e) {
            LogUtil.e(TAG, "getSiteId() : " + e.toString());
        }
        return null;
    }

    /**
     * Returns null when "siteIdOfNewAccountCreation" is absent.
     */
    public String getSiteIdOfNewAccountCreation() {
        try {
            return mSetting.getString("siteIdOfNewAccountCreation");
        } catch (JSONException e) {
            LogUtil.e(TAG, "getSiteIdOfNewAccountCreation() : " + e.toString());
        }
        return null;
    }

    public String logLevel() {
        try {
            return mSetting.getString("logLevel");
        } catch (JSONException e) {
            LogUtil.e(TAG, "logLevel() : " + e.toString());
        }
        // The fallback is the name of the debug constant of LogUtil.LogLevel, used as a plain
        // string.
        return LogUtil.LogLevel.debug.name();
    }

}
