/*
 * Loads FraudAlertSDK_Setting.json from the app's assets into a JSONObject and reads its fields by
 * key. initialize must run first, or sharedInstance returns null; each initialize call rebuilds
 * the instance from the asset. Missing keys are logged and return null, except encryptionMethod,
 * which returns "", and logLevel, which returns the debug level name.
 */
package jp.lorsabex.fraud.sdk.smbc.login;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.lorsabex.fraud.sdk.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingManager {
  private static final String TAG = "SettingManager";
  private static final String SETTING_PATH = "FraudAlertSDK_Setting.json";

  private static SettingManager _sharedInstance;

  private JSONObject mSetting;

  /**
   * Read or parse errors propagate to the caller and leave any previous instance in place.
   */
  static void initialize(Context context) throws IOException, JSONException {
    _sharedInstance = new SettingManager(context);
  }

  private SettingManager(Context context) throws IOException, JSONException {
    InputStream is = context.getResources().getAssets().open(SETTING_PATH);

    // No charset is given, so the platform default is used. Joining lines without separators keeps
    // the JSON valid, because JSON strings cannot contain raw line breaks.
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder builder = new StringBuilder();
    String inputStr;
    while ((inputStr = reader.readLine()) != null) {
      builder.append(inputStr);
    }
    reader.close();
    String json = builder.toString();
    mSetting = new JSONObject(json);
  }

  public static SettingManager sharedInstance() {
    return _sharedInstance;
  }

  public String getEncryptionMethod() {
    // Returning "" when the key is absent makes FraudAlertSDKLogin choose FNV hashing.
    String encryptionMethod = "";
    try {
      encryptionMethod = mSetting.getString("encryptionMethod");
    } catch (JSONException e) {
      LogUtil.e(TAG, "getEncryptionMethod() : " + e.toString());
    }
    return encryptionMethod;
  }

  public @Nullable
  String getEndPoint() {
    String endPoint;
    try {
      endPoint = mSetting.getString("apiEndPoint");
    } catch (JSONException e) {
      LogUtil.e(TAG, "getEndPoint() : " + e.toString());
      return null;
    }
    return endPoint;
  }

  public @Nullable String getSiteId() {
    String siteId;
    try {
      // The site ID is read from the key "idsite".
      siteId = mSetting.getString("idsite");
    } catch (JSONException e) {
      LogUtil.e(TAG, "getSiteId() : " + e.toString());
      return null;
    }
    return siteId;
  }

  public @Nullable String getSiteIdOfNewAccountCreation() {
    String siteIdOfNewAccountCreation;
    try {
      siteIdOfNewAccountCreation = mSetting.getString("siteIdOfNewAccountCreation");
    } catch (JSONException e) {
      LogUtil.e(TAG, "getSiteIdOfNewAccountCreation() : " + e.toString());
      return null;
    }
    return siteIdOfNewAccountCreation;
  }

  public String logLevel() {
    String logLevel;
    try {
      logLevel = mSetting.getString("logLevel");
    } catch (JSONException e) {
      LogUtil.e(TAG, "logLevel() : " + e.toString());
      // A missing key falls back to the debug level.
      return LogUtil.LogLevel.debug.name();
    }
    return logLevel;
  }

}
