/*
 * Sends login events to the fraud-alert server as one GET request each: "a" for succeeded, "b" for
 * failed and "c" for check only. Every public method funnels into getParamsInfo. That method reads
 * the endpoint and site IDs from the JSON settings and the session ID from shared preferences,
 * then hashes the user IDs; any missing piece is reported through onError and stops before a
 * request is made. createUrl builds the query and stores it under "request_url". request then
 * sends it on a new thread, so the listener is called off the caller's thread.
 */
package jp.lorsabex.fraud.sdk.smbc.login;

import android.content.Context;
import android.net.Uri;

import jp.lorsabex.fraud.sdk.ContextManager;
import jp.lorsabex.fraud.sdk.Fnv;
import jp.lorsabex.fraud.sdk.LogUtil;
import jp.lorsabex.fraud.sdk.SHA;

public final class FraudAlertSDKLogin {

  private static final String TAG = "FraudAlertSDKLogin";
  private static final String REQUEST_PATH = "/stix";
  private static final String SHARED_PREFERENCES_NAME = "jp.lorsabex.fraud.sdk.FraudAlertSDK.SharedPreferences";
  private static final String SESSION_ID = "sessionId";

  /**
   * Created by the first getInstance call; the context passed to later calls is ignored.
   */
  private static FraudAlertSDKLogin _sharedInstance;

  private final ContextManager mContextManager;
  /**
   * Set by getParamsInfo just before createUrl reads it, so it holds the endpoint of the latest
   * call.
   */
  private String mEndPoint;

  private FraudAlertSDKLogin(Context context) {
    mContextManager = new ContextManager(context);
  }

  private String createUrl(
          String acType,
          String siteId,
          String sessionId,
          String hashedUserId,
          boolean loginSuccessFlag,
          String label,
          String screenId,
          String siteIdOfNewAccountCreation,
          String hashedNewAccountUserId) {
    StringBuilder url = new StringBuilder();
    // Example: acType "c", siteId S, session T, hash H, flag false gives
    // {endpoint}/stix/c?siteId=S&sessionId=T&userHash=H&registeredUser=false.
    url.append(mEndPoint)
      .append(REQUEST_PATH)
       .append(String.format("/%s", acType))
       .append(String.format("?siteId=%s", siteId))
       .append(String.format("&sessionId=%s", sessionId))
       .append(String.format("&userHash=%s", hashedUserId))
       .append(String.format("&registeredUser=%s", loginSuccessFlag));
    // Only label and screenId are URI-encoded; the other values are appended as they are. Optional
    // values that are null or empty are left out entirely.
    if (label != null && !label.isEmpty()) {
      url.append(String.format("&label=%s", Uri.encode(label)));
    }
    if (screenId != null && !screenId.isEmpty()) {
      url.append(String.format("&screenId=%s", Uri.encode(screenId)));
    }
    // The new-account pair is added only when both parts are non-empty. getParamsInfo guarantees
    // this whenever a newAccountUserId was given.
    if (siteIdOfNewAccountCreation != null && !siteIdOfNewAccountCreation.isEmpty()
            && hashedNewAccountUserId != null && !hashedNewAccountUserId.isEmpty()) {
      url.append(String.format("&siteIdOfNewAccountCreation=%s", siteIdOfNewAccountCreation))
              .append(String.format("&userHashOfNewAccountCreation=%s", hashedNewAccountUserId));
    }
    LogUtil.d(TAG, "request url : " + url);
    // The last URL built is kept in the SDK's preferences file under "request_url".
    save("request_url", url.toString());
    return url.toString();
  }

  private String getEndPoint(
          Context context, FraudAlertSDKApiListener fraudAlertSDKApiListener) {

    String endPoint = null;

    try {

      // Reloading the settings asset here is what makes SettingManager.sharedInstance() non-null
      // for the later getSiteId, getSiteIdOfNewAccountCreation and getUserHash calls, so they must
      // run after this.
      SettingManager.initialize(context);
      endPoint = SettingManager.sharedInstance().getEndPoint();

      if (endPoint == null || endPoint.isEmpty()) {
        fraudAlertSDKApiListener.onError("endPoint is empty.");
        return endPoint;
      }

      if (!endPoint.startsWith("http")) {
        endPoint = "https://" + endPoint;
      }

      if (endPoint.endsWith("/")) {
        endPoint = endPoint.substring(0, endPoint.length() - 1);
      }
      LogUtil.d(TAG, "getEndPoint() : " + endPoint);

    } catch (Exception e) {
      // A failure to read or parse the settings asset is reported with a generic message, and the
      // null return tells getParamsInfo to stop.
      LogUtil.e(TAG, "getEndPoint() error : " + e);
      fraudAlertSDKApiListener.onError("Failed to get endPoint.");
      return null;
    }

    return endPoint;

  }

  public static FraudAlertSDKLogin getInstance(Context context) {
    if (_sharedInstance == null) {
      _sharedInstance = new FraudAlertSDKLogin(context);
    }
    return _sharedInstance;
  }

  /**
   * Checks run in this order: endpoint, site ID, new-account site ID (only when a new-account user
   * is given), session ID, then the hashes. Each getter has already called onError when it fails,
   * so returning early gives exactly one error callback and sends no request.
   */
  private void getParamsInfo(
          String acType,
          String userId,
          boolean loginSuccessFlag,
          String label,
          String screenId,
          String newAccountUserId,
          FraudAlertSDKApiListener fraudAlertSDKApiListener) {

    String siteIdOfNewAccountCreation = null;

    String endPoint = getEndPoint(mContextManager.getContext(), fraudAlertSDKApiListener);

    if (endPoint == null || endPoint.isEmpty()) {
      return;
    }

    // The value is stored only after it is validated, so createUrl never sees an empty endpoint
    // from this call.
    mEndPoint = endPoint;

    String siteId = getSiteId(fraudAlertSDKApiListener);

    if (siteId == null || siteId.isEmpty()) {
      return;
    }

    if (newAccountUserId != null && !newAccountUserId.isEmpty()) {

      siteIdOfNewAccountCreation = getSiteIdOfNewAccountCreation(fraudAlertSDKApiListener);

      if (siteIdOfNewAccountCreation == null || siteIdOfNewAccountCreation.isEmpty()) {
        return;
      }

    }

    String sessionId = getSessionId(fraudAlertSDKApiListener);

    if (sessionId == null || sessionId.isEmpty()) {
      return;
    }

    String hashedUserId = getUserHash(userId, fraudAlertSDKApiListener);

    if (hashedUserId == null || hashedUserId.isEmpty()) {
      return;
    }

    String hashedNewAccountUserId = null;

    if (newAccountUserId != null && !newAccountUserId.isEmpty()) {

      hashedNewAccountUserId = getUserHash(newAccountUserId, fraudAlertSDKApiListener);

      if (hashedNewAccountUserId == null || hashedNewAccountUserId.isEmpty()) {
        return;
      }

    }

    request(createUrl(acType, siteId, sessionId, hashedUserId, loginSuccessFlag, label, screenId, siteIdOfNewAccountCreation, hashedNewAccountUserId), fraudAlertSDKApiListener);

  }

  /**
   * Reads the ID stored under "sessionId" in the SDK's preferences file; an empty value counts as
   * missing and is reported through onError.
   */
  private String getSessionId(FraudAlertSDKApiListener fraudAlertSDKApiListener) {

    String sessionId = mContextManager.getContext()
            .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(SESSION_ID, null);

    if (sessionId == null || sessionId.isEmpty()) {
      LogUtil.e(TAG, "sessionId is nothing.");
      fraudAlertSDKApiListener.onError("sessionId is not exist.");
    }

    return sessionId;

  }

  private String getSiteId(FraudAlertSDKApiListener fraudAlertSDKApiListener) {

    String siteId = null;

    try {

      siteId = SettingManager.sharedInstance().getSiteId();

      if (siteId == null || siteId.isEmpty()) {
        fraudAlertSDKApiListener.onError("siteId is empty.");
        return siteId;
      }

    } catch (Exception e) {
      LogUtil.e(TAG, "getSiteId() error : " + e);
      fraudAlertSDKApiListener.onError("Failed to get siteId.");
      return null;
    }

    return siteId;

  }

  private String getSiteIdOfNewAccountCreation(FraudAlertSDKApiListener fraudAlertSDKApiListener) {

    String siteIdOfNewAccountCreation = null;

    try {

      siteIdOfNewAccountCreation = SettingManager.sharedInstance().getSiteIdOfNewAccountCreation();

      if (siteIdOfNewAccountCreation == null || siteIdOfNewAccountCreation.isEmpty()) {
        fraudAlertSDKApiListener.onError("siteIdOfNewAccountCreation is empty.");
        return siteIdOfNewAccountCreation;
      }

    } catch (Exception e) {
      LogUtil.e(TAG, "getSiteIdOfNewAccountCreation() error : " + e);
      fraudAlertSDKApiListener.onError("Failed to get siteIdOfNewAccountCreation.");
      return null;
    }

    return siteIdOfNewAccountCreation;

  }

  /**
   * An empty or null userId is reported and also overwrites the "user_id" preference with an empty
   * string.
   */
  private String getUserHash(String userId, FraudAlertSDKApiListener fraudAlertSDKApiListener) {

    LogUtil.d(TAG, "userId : " + userId);

    if (userId == null || userId.isEmpty()) {
      fraudAlertSDKApiListener.onError("userId is empty.");
      save("user_id", "");
      return null;
    }

    String userHash;

    try {
      // A setting of "sha-256", in any letter case, selects SHA. Any other value, including the
      // empty string returned when the key is absent, falls back to the 32-bit FNV-1a hash of the
      // platform-charset bytes, sent in its toString form.
      if (SettingManager.sharedInstance().getEncryptionMethod().equalsIgnoreCase("sha-256")) {
        SHA sha = new SHA();
        userHash = sha.getHashValue(userId);
      } else {
        Fnv fnv = new Fnv();
        userHash = fnv.fnv1a_32(userId.getBytes()).toString();
      }
      LogUtil.d(TAG, "userHash : " + userHash);
      return userHash;
    } catch (Exception e) {
      // Any exception from the settings or the hashing, such as a null SettingManager, is reported
      // with its toString as the message.
      fraudAlertSDKApiListener.onError(e.toString());
      return null;
    }

  }

  /**
   * Each request gets its own thread. The wrapper only logs and forwards, so the caller's listener
   * is called on that thread.
   */
  private void request(String url, FraudAlertSDKApiListener fraudAlertSDKApiListener) {

    new Thread(() -> Network.requestGET(url, new FraudAlertSDKApiListener() {
      @Override
      public void onError(String errorMessage) {
        LogUtil.e(TAG, "request() error : " + errorMessage);
        fraudAlertSDKApiListener.onError(errorMessage);
      }
      @Override
      public void onSuccess() {
        LogUtil.d(TAG, "request() success");
        fraudAlertSDKApiListener.onSuccess();
      }
    })).start();

  }

  /**
   * apply() updates the in-memory preferences at once and writes them to disk in the background.
   */
  private void save(String key, String value) {

    mContextManager.getContext()
            .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(key, value)
            .apply();

  }

  /**
   * The shorter overloads only fill label and screenId with null. checkOnly and loginFailed pass
   * loginSuccessFlag through, while loginSucceed always sends true.
   */
  public void checkOnly(
          String userId,
          boolean loginSuccessFlag,
          FraudAlertSDKApiListener fraudAlertSDKApiListener) {
    checkOnly(userId, loginSuccessFlag, null, fraudAlertSDKApiListener);
  }

  public void loginFailed(
          String userId,
          boolean loginSuccessFlag,
          FraudAlertSDKApiListener fraudAlertSDKApiListener) {
    loginFailed(userId, loginSuccessFlag, null, fraudAlertSDKApiListener);
  }

  public void loginSucceed(
          String userId,
          FraudAlertSDKApiListener fraudAlertSDKApiListener) {
    loginSucceed(userId, null, fraudAlertSDKApiListener);
  }

  public void checkOnly(
          String userId,
          boolean loginSuccessFlag,
          String label,
          FraudAlertSDKApiListener fraudAlertSDKApiListener) {
    checkOnly(userId, loginSuccessFlag, label, null, fraudAlertSDKApiListener);
  }

  public void loginFailed(
          String userId,
          boolean loginSuccessFlag,
          String label,
          FraudAlertSDKApiListener fraudAlertSDKApiListener) {

    // Failure events never carry a screenId or new-account data.
    getParamsInfo("b", userId, loginSuccessFlag, label, null, null, fraudAlertSDKApiListener);

  }

  public void loginSucceed(
          String userId,
          String label,
          FraudAlertSDKApiListener fraudAlertSDKApiListener) {
    loginSucceed(userId, label, null, fraudAlertSDKApiListener);
  }

  public void checkOnly(
          String userId,
          boolean loginSuccessFlag,
          String label,
          String screenId,
          FraudAlertSDKApiListener fraudAlertSDKApiListener) {

    getParamsInfo("c", userId, loginSuccessFlag, label, screenId, null, fraudAlertSDKApiListener);

  }

  public void loginSucceed(String userId, String label,
                           String newAccountUserId,
                           FraudAlertSDKApiListener fraudAlertSDKApiListener) {

    // registeredUser is fixed to true; the new-account pair is sent only if newAccountUserId is
    // non-empty.
    getParamsInfo("a", userId, true, label, null, newAccountUserId, fraudAlertSDKApiListener);

  }

}
