/*
 * Static entry point of a device-data SDK. initializeWith reads a settings file through
 * SettingManager, restores any entity cached as JSON, fills the shared UserEnvEntity with build
 * details and a persistent cookie id, and creates the single instance that collectData,
 * getSessionId and the send methods require. The check, login and new-account overloads fill in
 * null or true defaults and each chain ends in one LoginAPI call. sendData first runs the
 * configured functions through FunctionManager and then calls send on a new thread, while the two
 * sendCachedData variants call send on a new thread without collecting. send holds a shared lock
 * while it compares the last-sent time kept in SharedPreferences with the session timeout, and it
 * writes the entity back to the JSON cache on every call.
 */
package jp.lorsabex.fraud.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.UUID;

import jp.lorsabex.fraud.sdk.functions.FunctionManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class FraudAlertSDK {
	/**
	 * Used by the one-argument requestPermissions; the activity's permission-result callback
	 * receives this code.
	 */
	public final static int DEFAULT_REQUEST_CODE = 1011;
	/**
	 * Package-private rather than private, so other classes in this package can report the same
	 * not-initialized message.
	 */
	final static String ERROR_MSG_NOT_BEEN_INITIALIZED = "SDK has not been initialized. Call initializer before call any other methods.";
	private final static String ERROR_MSG_ALREADY_INITIALIZED = "SDK is already Initialized. SDK should not be initialized more than once.";
	private final static String ERROR_MSG_SETTING_FILE_NOT_FOUND = "Setting file is not found. Setting file should be placed in assets folder.";
	private final static String ERROR_MSG_SETTING_FILE_INCORRECT_FORMAT = "Setting file is invalid. Check if it's written in correct format.";
	private final static String ERROR_MSG_INCORRECT_TIMEOUT = "NetworkTimeout is over sessionTimeout.";
	private final static String ERROR_MSG_INCORRECT_SITE_ID = "Setting file is invalid. Check if siteId is written in correct.";

	private final static String TAG = "FraudAlertSDK";
	/**
	 * Private SharedPreferences file that holds the cookie id, the current session id, the
	 * last-sent time and the cached entity JSON.
	 */
	private final static String SHARED_PREFERENCES_NAME = "jp.lorsabex.fraud.sdk.FraudAlertSDK.SharedPreferences";

	private final static String SETTING_FUNCTION_SETTING = "functionSetting";
	private final static String SETTING_PRIVACY_POLICY = "privacyPolicy";
	/**
	 * Used as a preferences key for the last-sent timestamp in milliseconds, not for the timeout
	 * value itself.
	 */
	private final static String SETTING_SESSION_TIMEOUT = "sessionTimeout";
	private final static String SITE_ID = "idsite";

	/**
	 * Preference keys: persistent per-install UUID, current session id, and the JSON copy of the
	 * UserEnvEntity written by cacheData.
	 */
	private final static String LORSABEX_COOKIE = "lorsabexCookie";
	private final static String SESSION_ID = "sessionId";
	private final static String CACHED_DATA = "cachedData";

	/**
	 * Assigned only in initializeWith, which clears it again when the site id cannot be read.
	 */
	private static FraudAlertSDK _sharedInstance = null;
	/**
	 * Static, so requestPermissions and switchSettings can use and replace it without an instance;
	 * set by initializeWith and switchSettings, and passed to FunctionManager for setup, execution
	 * and permission lookup.
	 */
	private static JSONObject mFunctionSetting;
	/**
	 * Starts as true, so identifiers and location are cleared in send unless a loaded setting has
	 * privacyPolicy.forChildren set to false.
	 */
	private static boolean mForChildren = true;
	/**
	 * One lock for all send calls, so concurrent send threads read and update the last-sent time
	 * one at a time.
	 */
	private static final Object mSync = new Object();
	private final ContextManager mContextManager;

	private FraudAlertSDK(Context context) {

		mContextManager = new ContextManager(context);
	}

	/**
	 * Serializes the shared entity to JSON and stores it with apply(), so the write is
	 * asynchronous; initializeWith reads this value back on the next start.
	 */
	private void cacheData() {
		Context context = mContextManager.getContext();
		String cached = JsonUtil.getJsonString(UserEnvEntityManager.getUserEnvEntityInstance());
		LogUtil.d(TAG, "cached json : " + cached);
		context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(CACHED_DATA, cached).apply();
	}

	/**
	 * ログイン失敗のチェック
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param disposable_card_flag
	 * @param listener
	 */
	public static void checkLoginFailed(final String login_id, final boolean useless_mail_flag, final boolean disposable_card_flag,
			final SDKCheckListener listener) {
		// Forwards with null for both masked_credit_number and strForce.
		checkLoginFailed(login_id, useless_mail_flag, disposable_card_flag, null, null, listener);
	}

	/**
	 * ログイン成功のチェック
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param disposable_card_flag
	 * @param listener
	 */
	public static void checkLoginSucceed(final String login_id, final boolean useless_mail_flag, final boolean disposable_card_flag,
			final SDKCheckListener listener) {
		checkLoginSucceed(login_id, useless_mail_flag, disposable_card_flag, null, null, listener);
	}

	/**
	 * 本人 確認
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param listener
	 */
	public static void checkOnly(final String login_id, final boolean useless_mail_flag, final SDKListener listener) {
		// Resolves to the String bGlobal_ip overload, because a null argument cannot match a
		// boolean parameter.
		checkOnly(login_id, useless_mail_flag, null, null, listener);
	}

	/**
	 * 画面遷移のチェック
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param transfer_failed_flag
	 * @param destination
	 * @param listener
	 */
	public static void checkScreenTransition(final String login_id, final boolean useless_mail_flag, final boolean transfer_failed_flag,
			final String destination, final SDKCheckListener listener) {
		// destination is passed in the before_factor slot and billing_account is null.
		checkScreenTransition(login_id, useless_mail_flag, transfer_failed_flag, null, destination, listener);

	}

	/**
	 * 振込のチェック
	 * 
	 * @param login_id
	 * @param useless_mai_flag
	 * @param beneficiary_imported_flag
	 * @param amount
	 *            振込金額
	 * @param withdrawal
	 * @param bank_code
	 *            振込先銀行コード
	 * @param branch_code
	 *            振込先支店コード
	 * @param account_type
	 *            振込先口座種別
	 * @param account
	 *            振込先口座番号
	 * @param beneficiary_account_name_kana
	 *            振込先口座名義(カナ)
	 * @param beneficiary_account_name
	 *            振込先口座名義
	 * @param transfer_timing
	 *            振込タイミング
	 * @param password
	 * @param listener
	 */
	public static void checkTransfer(final String login_id, final boolean useless_mai_flag, final boolean beneficiary_imported_flag,
			final long amount, final long withdrawal, final String bank_code, final String branch_code, final String account_type,
			final String account, final String beneficiary_account_name_kana, final String beneficiary_account_name,
			final String transfer_timing, final String password, final SDKCheckListener listener) {
		// Passes null for both add_num_of_money and transfer_id, going straight to the full
		// overload.
		checkTransfer(login_id, useless_mai_flag, beneficiary_imported_flag, amount, withdrawal, bank_code, branch_code, account_type, account,
				beneficiary_account_name_kana, beneficiary_account_name, transfer_timing, password, null, null, listener);
	}

	/**
	 * データを収集する(送信しない)
	 * 
	 * @param listener
	 */
	public static void collectData(final SDKListener listener) {
		// Reports the error on the caller's thread and returns without touching FunctionManager.
		if (_sharedInstance == null) {
			listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_SDK_NOT_INITIALIZED,
					ERROR_MSG_NOT_BEEN_INITIALIZED));
			return;
		}
		// Translates the internal collect callbacks into SDKListener calls; the method name passed
		// to onCollectError is dropped and only the message is kept.
		_sharedInstance.collectData(new DataCollectListener() {
			@Override
			public void onCollectData() {
				LogUtil.d(TAG, "onCollectData()");
				listener.onSuccess();
			}

			@Override
			public void onCollectError(String method, String message) {
				LogUtil.e(TAG, "onCollectError()");
				listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_COLLECT_DATA,
						message));
			}
		});
	}

	/**
	 * Each call makes a fresh random UUID and persists it, so getSessionId returns it afterwards.
	 */
	private String createSessionIdString() {
		String session_id = UUID.randomUUID().toString();
		setSessionIdString(session_id);
		return session_id;
	}

	/**
	 * Returns the empty string until send has stored a session id at least once.
	 */
	private String getSessionIdString() {
		Context context = mContextManager.getContext();
		return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getString(SESSION_ID, "");
	}

	/**
	 * Also returns the empty string before initialization, so callers cannot tell "not
	 * initialized" from "never sent".
	 */
	public static String getSessionId() {
		if (_sharedInstance == null)
			return "";
		return _sharedInstance.getSessionIdString();
	}

	/**
	 * Generates a UUID on first use and persists it, so the same value is returned on later calls
	 * and starts, until the app's preferences are cleared.
	 */
	private String getUUIDString() {
		Context context = mContextManager.getContext();
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		String uuidStr = preferences.getString(LORSABEX_COOKIE, "");
		if (uuidStr.isEmpty()) {
			uuidStr = UUID.randomUUID().toString();
			preferences.edit().putString(LORSABEX_COOKIE, uuidStr).apply();
		}
		return uuidStr;
	}

	/**
	 * Steps run in a fixed order: load settings, validate timeouts, create the instance, restore
	 * the cache, then fill device fields. An early return before instance creation leaves
	 * _sharedInstance null, so the call can be repeated. mFunctionSetting and mForChildren keep
	 * whatever was already assigned before the failure.
	 */
	public static void initializeWith(final Context context, final String fileName, final SDKListener listener) {
		// Rejects a second initialization; switchSettings is the way to change settings
		// afterwards.
		if (_sharedInstance != null) {
			listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_SETTING_NOT_FOUND,
					ERROR_MSG_ALREADY_INITIALIZED));
			return;
		}
		JSONObject settingJson;
		try {
			// SettingManager must be initialized before sharedInstance() is used; an IOException
			// from reading the file and a missing functionSetting object are reported as different
			// error types.
			SettingManager.initialize(context, fileName);
			settingJson = SettingManager.sharedInstance().getSetting();
			mFunctionSetting = settingJson.getJSONObject(SETTING_FUNCTION_SETTING);
		} catch (IOException e) {
			listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_SETTING_NOT_FOUND,
					ERROR_MSG_SETTING_FILE_NOT_FOUND));
			return;
		} catch (JSONException e) {
			listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_INVALID_SETTING_FILE,
					ERROR_MSG_SETTING_FILE_INCORRECT_FORMAT));
			return;
		}
		// A missing privacyPolicy block or forChildren key is ignored, so mForChildren keeps its
		// current value, which is true on the first run.
		try {
			mForChildren = settingJson.getJSONObject(SETTING_PRIVACY_POLICY).getBoolean("forChildren");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		int sessionTimeout = SettingManager.sharedInstance().getSessionTimeout();
		int networkTimeout = SettingManager.sharedInstance().getNetworkTimeout();
		LogUtil.d(TAG, "sessionTimeout : " + sessionTimeout);
		LogUtil.d(TAG, "networkTimeout : " + networkTimeout);
		// Equal values pass; for example, networkTimeout 30000 with sessionTimeout 1800000 passes,
		// while 60000 against 30000 fails with no instance created.
		if (networkTimeout > sessionTimeout) {
			listener.onError(
					new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_INVALID_TIMEOUT, ERROR_MSG_INCORRECT_TIMEOUT));
			return;
		}

		// Restoring the cache first means previously collected fields reappear, and the build
		// fields below then overwrite the ones that the current device supplies.
		if (_sharedInstance == null) {
			_sharedInstance = new FraudAlertSDK(context);

			SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			String cached = preferences.getString(CACHED_DATA, "");
			LogUtil.d(TAG, cached);
			// An empty cache, or JSON that JsonUtil cannot turn into an entity (null), leaves the
			// current shared entity in place.
			if (!cached.isEmpty()) {
				UserEnvEntity cachedEntity = JsonUtil.getUserEnvEntity(cached);
				if (cachedEntity != null) {
					UserEnvEntityManager.setUserEnvEntity(cachedEntity);
					LogUtil.d(TAG, cachedEntity.toString());
				}
			}
			UserEnvEntity entity = UserEnvEntityManager.getUserEnvEntityInstance();
			entity.setSdkKind("Android");
			// The cookie id is written to the entity before the site id is validated, so it stays
			// on the entity even if validation fails below.
			entity.setLorsabexCookie(_sharedInstance.getUUIDString());

			try {
				entity.setIdsite(settingJson.getString(SITE_ID));
			} catch (JSONException e) {
				// Clears the just-created instance so that later calls see the SDK as not
				// initialized and initializeWith can run again.
				_sharedInstance = null;
				listener.onError(
						new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_INVALID_SITE_ID, ERROR_MSG_INCORRECT_SITE_ID));
				return;
			}

			entity.setBoard(Build.BOARD);
			entity.setBootloader(Build.BOOTLOADER);
			entity.setBrand(Build.BRAND);
			int currentVersion = Build.VERSION.SDK_INT;
			String strAbi1 = "";
			String strAbi2 = "";
			String[] abi_list = Build.SUPPORTED_ABIS;
			// Takes only the first two supported ABIs; for example, {arm64-v8a, armeabi-v7a,
			// armeabi} gives those first two, and a one-element list leaves cpuAbi2 empty.
			if (abi_list.length > 0) {
				strAbi1 = abi_list[0];
				if (abi_list.length > 1) {
					strAbi2 = abi_list[1];
				}
			}
			entity.setCpuAbi(strAbi1);
			entity.setCpuAbi2(strAbi2);
			entity.setDevice(Build.DEVICE);
			entity.setDisplay(Build.DISPLAY);
			entity.setFingerprint(Build.FINGERPRINT);
			entity.setHardware(Build.HARDWARE);
			entity.setHost(Build.HOST);
			entity.setManufacturerModel(Build.ID);
			entity.setManufacturer(Build.MANUFACTURER);
			entity.setModel(Build.MODEL);
			entity.setProduct(Build.PRODUCT);
			entity.setRadio(Build.getRadioVersion());
			entity.setTags(Build.TAGS);
			entity.setType(Build.TYPE);
			entity.setUnknown("unknown");
			entity.setUser(Build.USER);
			entity.setVersionCodename(Build.VERSION.CODENAME);
			entity.setVersionIncremental(Build.VERSION.INCREMENTAL);
			entity.setVersionRelease(Build.VERSION.RELEASE);
			entity.setVersionSdk(String.valueOf(currentVersion));
			entity.setVersionSdkInt(currentVersion);

		}
		// Reached only on success, after the instance exists, so FunctionManager is set up with
		// the same function setting that collectData will later execute.
		FunctionManager.setupFunctions(context, mFunctionSetting);
		listener.onSuccess();
	}

	/**
	 * ログイン失敗
	 * 
	 * @param loginId
	 * @param useless_mail_flag
	 * @param listener
	 */
	public static void loginFailed(final String loginId, final boolean useless_mail_flag, final SDKListener listener) {
		loginFailed(loginId, useless_mail_flag, null, null, listener);
	}

	/**
	 * ログイン成功
	 * 
	 * @param loginId
	 * @param listener
	 */
	public static void loginSucceed(final String loginId, final SDKListener listener) {
		loginSucceed(loginId, null, null, listener);
	}

	/**
	 * 新規口座登録
	 * 
	 * @param login_id
	 * @param listener
	 */
	public static void newAccount(final String login_id, final SDKListener listener) {
		newAccount(login_id, null, null, listener);
	}

	/**
	 * Uses DEFAULT_REQUEST_CODE (1011) as the request code.
	 */
	public static void requestPermissions(Activity activity) {
		requestPermissions(activity, DEFAULT_REQUEST_CODE);
	}

	/**
	 * Runs on a worker thread started by sendData or sendCachedData. isForce skips the timeout
	 * test, and a non-null customSessionId replaces the generated session id. A null listener
	 * still advances the last-sent time without calling Network.
	 */
	private void send(final SDKListener listener, final boolean isForce, final String customSessionId) {
		long currentTime = System.currentTimeMillis();
		UserEnvEntity entity = UserEnvEntityManager.getUserEnvEntityInstance();
		// The same currentTime is stamped on the entity, compared with the last-sent time, and
		// stored as the new last-sent time.
		entity.setTimestamp(currentTime);
		entity.setSystemVersion(VersionUtil.getCurrentVersionString());
		// A NoClassDefFoundError from the WebView version lookup is logged and the send continues,
		// so webViewVersion keeps its previous value.
		try {
			entity.setWebViewVersion(VersionUtil.getWebViewVersionString(mContextManager.getContext()));
		} catch (NoClassDefFoundError e) {
			LogUtil.d(TAG, "NoClassDefFoundError: " + e);
		}

		// Clears device identifiers and location before both the network send and cacheData, so
		// the cached JSON lacks them too.
		if (mForChildren) {
			entity.setIMEI(null);
			entity.setIMSI(null);
			entity.setMEID(null);
			entity.setICCID(null);

			entity.setAltitude(null);
			entity.setLatitude(null);
			entity.setLongitude(null);
		}

        synchronized (mSync) {
            final Context context = mContextManager.getContext();
            final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // 最終送信時刻
            long lastSentTime = preferences.getLong(SETTING_SESSION_TIMEOUT, 0);
            int sessionTimeout = SettingManager.sharedInstance().getSessionTimeout();
            LogUtil.d(TAG, "sessionTimeout : " + sessionTimeout);

            // Example: last sent at 1,000,000 ms, now 1,500,000 ms, timeout 600,000 ms gives a
            // difference of 500,000, which is not greater, so the send is skipped; at 1,700,000 it
            // sends.
            if (isForce || (currentTime - lastSentTime) > sessionTimeout) {
                LogUtil.d(TAG, "送信実行");
                // Every send that is not skipped starts a new session: either a fresh UUID or the
                // caller's id, and both are persisted for getSessionId.
                if (customSessionId == null)
                    entity.setSessionId(createSessionIdString());
                else {
                    entity.setSessionId(customSessionId);
                    setSessionIdString(customSessionId);
                }

                if (listener != null) {
                    // Network.sendData receives the listener, so success or error for a real send
                    // is reported from there.
                    Network.sendData(entity, listener);
                }
                // The timestamp is recorded as soon as the send is started, not when the server
                // answers, so a failed send still starts a new timeout window.
                preferences.edit().putLong(SETTING_SESSION_TIMEOUT, currentTime).apply();
            } else {
                LogUtil.d(TAG, "送信スキップ");
                // A skipped send still reports success to the listener, on this worker thread.
                if (listener != null) {
                    listener.onSuccess();
                }
            }
            // Runs for both sent and skipped calls, so the cache always reflects the latest
            // timestamp and version fields.
            cacheData();
            mSync.notify();
		}
	}

	/**
	 * 送信する(セッションタイムアウトを判定しない)
	 * 
	 * @param listener
	 */
	public static void sendCachedData(final SDKListener listener) {
		// Forced send with no custom session id, and no data collection beforehand.
		sendCachedData(null, listener);
	}

	/**
	 * 送信する(セッションタイムアウトを判定する)
	 * 
	 * @param listener
	 */
	public static void sendCachedDataIfNeeded(final SDKListener listener) {
		// Timeout-checked send with no custom session id, and no data collection beforehand.
		sendCachedDataIfNeeded(null, listener);
	}

	/**
	 * データを収集して送信する
	 * 
	 * @param isForceSend
	 *            セッションタイムアウト判定 trueで判定しない
	 * @param listener
	 */
	public static void sendData(boolean isForceSend, final SDKListener listener) {
		// Collects first, then sends with a generated session id.
		sendData(null, isForceSend, listener);
	}

	/**
	 * Stored with apply(), so the write is asynchronous, and it overwrites the previous session
	 * id.
	 */
	private void setSessionIdString(String sessionId) {
		Context context = mContextManager.getContext();
		context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(SESSION_ID, sessionId).apply();
	}

	/**
	 * jsonファイル差し替え
	 * 
	 * @param context
	 * @param fileName
	 */
	public static boolean switchSettings(Context context, String fileName) {

		// Replaces the loaded settings and refreshes the static options and the site id. It does
		// not require initializeWith to have created an instance. Any exception returns false, but
		// values assigned before the failing step, such as mFunctionSetting, stay assigned.
		try {
			SettingManager settingManager = SettingManager.sharedInstance();
			settingManager.changeJson(context, fileName);
			mFunctionSetting = settingManager.getSetting().getJSONObject(SETTING_FUNCTION_SETTING);

			try {
				// Unlike initializeWith, a missing forChildren key resets the option to true here
				// rather than keeping the old value.
				mForChildren = settingManager.getSetting().getJSONObject(SETTING_PRIVACY_POLICY).getBoolean("forChildren");
			} catch (JSONException e) {
				mForChildren = true;
			}

			int sessionTimeout = SettingManager.sharedInstance().getSessionTimeout();
			int networkTimeout = SettingManager.sharedInstance().getNetworkTimeout();
			LogUtil.d(TAG, "sessionTimeout : " + sessionTimeout);
			LogUtil.d(TAG, "networkTimeout : " + networkTimeout);
			// Same rule as in initializeWith: returns false when networkTimeout is greater than
			// sessionTimeout, after the new function setting has already been applied.
			if (networkTimeout > sessionTimeout)
				return false;

			UserEnvEntity entity = UserEnvEntityManager.getUserEnvEntityInstance();
			// A missing idsite throws a JSONException, which the outer catch turns into false.
			entity.setIdsite(settingManager.getSetting().getString(SITE_ID));

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * ログイン失敗のチェック
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param disposable_card_flag
	 * @param masked_credit_number
	 * @param listener
	 */
	public static void checkLoginFailed(final String login_id, final boolean useless_mail_flag, final boolean disposable_card_flag,
			final String masked_credit_number, final SDKCheckListener listener) {
		checkLoginFailed(login_id, useless_mail_flag, disposable_card_flag, masked_credit_number, null, listener);
	}

	/**
	 * ログイン成功のチェック
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param disposable_card_flag
	 * @param masked_credit_number
	 * @param listener
	 */
	public static void checkLoginSucceed(final String login_id, final boolean useless_mail_flag, final boolean disposable_card_flag,
			final String masked_credit_number, final SDKCheckListener listener) {
		checkLoginSucceed(login_id, useless_mail_flag, disposable_card_flag, masked_credit_number, null, listener);

	}

	/**
	 * 本人 確認
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param bGlobal_ip
	 * @param listener
	 */
	public static void checkOnly(final String login_id, final boolean useless_mail_flag, final String bGlobal_ip, final SDKListener listener) {
		checkOnly(login_id, useless_mail_flag, bGlobal_ip, null, listener);
	}

	/**
	 * 画面遷移のチェック
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param transfer_failed_flag
	 * @param billing_account
	 * @param before_factor
	 * @param listener
	 */
	public static void checkScreenTransition(final String login_id, final boolean useless_mail_flag, final boolean transfer_failed_flag,
			final String billing_account, final String before_factor, final SDKCheckListener listener) {
		// The full screen-transition overload, which passes the fixed method name
		// "checkScreenTransition" along with all arguments to LoginAPI.
		LoginAPI.getInstance().sendCheckData("checkScreenTransition", login_id, useless_mail_flag, transfer_failed_flag, billing_account, before_factor,
				listener);
	}

	/**
	 * 振込のチェック
	 * 
	 * @param login_id
	 * @param useless_mai_flag
	 * @param beneficiary_imported_flag
	 * @param amount
	 *            振込金額
	 * @param withdrawal
	 * @param bank_code
	 *            振込先銀行コード
	 * @param branch_code
	 *            振込先支店コード
	 * @param account_type
	 *            振込先口座種別
	 * @param account
	 *            振込先口座番号
	 * @param beneficiary_account_name_kana
	 *            振込先口座名義(カナ)
	 * @param beneficiary_account_name
	 *            振込先口座名義
	 * @param transfer_timing
	 *            振込タイミング
	 * @param password
	 * @param add_num_of_money
	 * @param listener
	 */
	public static void checkTransfer(final String login_id, final boolean useless_mai_flag, final boolean beneficiary_imported_flag,
			final long amount, final long withdrawal, final String bank_code, final String branch_code, final String account_type,
			final String account, final String beneficiary_account_name_kana, final String beneficiary_account_name,
			final String transfer_timing, final String password, final String add_num_of_money, final SDKCheckListener listener) {
		// Passes null for transfer_id.
		checkTransfer(login_id, useless_mai_flag, beneficiary_imported_flag, amount, withdrawal, bank_code, branch_code,
				account_type, account, beneficiary_account_name_kana, beneficiary_account_name, transfer_timing, password, add_num_of_money, null, listener);
	}

	/**
	 * ログイン失敗
	 * 
	 * @param loginId
	 * @param useless_mail_flag
	 * @param billing_email_domain
	 * @param listener
	 */
	public static void loginFailed(final String loginId, final boolean useless_mail_flag, final String billing_email_domain, final SDKListener listener) {
		loginFailed(loginId, useless_mail_flag, billing_email_domain, null, listener);
	}

	/**
	 * ログイン成功
	 * 
	 * @param loginId
	 * @param billing_email_domain
	 * @param listener
	 */
	public static void loginSucceed(final String loginId, final String billing_email_domain, final SDKListener listener) {
		loginSucceed(loginId, billing_email_domain, null, listener);
	}

	/**
	 * 新規口座登録
	 * 
	 * @param login_id
	 * @param billing_email_domain
	 * @param listener
	 */
	public static void newAccount(final String login_id, final String billing_email_domain, final SDKListener listener) {
		newAccount(login_id, billing_email_domain, null, listener);
	}

	/**
	 * 設定された機能に必要なパーミッションを要求する
	 * 
	 * @param activity
	 * @param request_code
	 */
	public static void requestPermissions(Activity activity, int request_code) {
		// Asks FunctionManager which permissions the current function setting needs; with an empty
		// array no system dialog is shown.
		String[] permissions = FunctionManager.requestPermissions(mFunctionSetting);
		if (permissions.length > 0) {
			ActivityCompat.requestPermissions(activity, permissions, request_code);
		}
	}

	/**
	 * 送信する(セッションタイムアウトを判定しない)
	 * 
	 * @param customSessionId
	 *            独自のセッションIDがある場合
	 * @param listener
	 */
	public static void sendCachedData(final String customSessionId, final SDKListener listener) {
		// The not-initialized error is reported synchronously on the caller's thread; everything
		// else happens on the new thread.
		if (_sharedInstance == null) {
			listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_SDK_NOT_INITIALIZED,
					ERROR_MSG_NOT_BEEN_INITIALIZED));
			return;
		}
		// isForce true: always sends and starts a new session.
		Thread thread = new Thread(() -> _sharedInstance.send(listener, true, customSessionId));
		thread.start();
	}

	/**
	 * 送信する(セッションタイムアウトを判定する)
	 * 
	 * @param customSessionId
	 *            独自のセッションIDがある場合
	 * @param listener
	 */
	public static void sendCachedDataIfNeeded(final String customSessionId, final SDKListener listener) {
		if (_sharedInstance == null) {
			listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_SDK_NOT_INITIALIZED,
					ERROR_MSG_NOT_BEEN_INITIALIZED));
			return;
		}
		// isForce false: sends only when the session timeout has passed since the last send.
		Thread thread = new Thread(() -> _sharedInstance.send(listener, false, customSessionId));
		thread.start();
	}

	/**
	 * データを収集して送信する
	 * 
	 * @param customSessionId
	 *            独自のセッションIDがある場合
	 * @param isForceSend
	 *            セッションタイムアウト判定 trueで判定しない
	 * @param listener
	 */
	public static void sendData(final String customSessionId, final boolean isForceSend, final SDKListener listener) {

		// Same initialization check as the other send methods, reported before any collection
		// starts.
		if (_sharedInstance == null) {
			listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_SDK_NOT_INITIALIZED,
					ERROR_MSG_NOT_BEEN_INITIALIZED));
			return;
		}
		// The send thread starts only after collection reports onCollectData, which happens on
		// full completion or timeout; a collection error goes to the listener and nothing is sent.
		_sharedInstance.collectData(new DataCollectListener() {
			@Override
			public void onCollectData() {
				LogUtil.d(TAG, "onCollectData() before send");
				Thread thread = new Thread(() -> _sharedInstance.send(listener, isForceSend, customSessionId));
				thread.start();
			}

			@Override
			public void onCollectError(String method, String message) {
				listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_COLLECT_DATA,
						message));
			}
		});
	}

	/**
	 * ログイン失敗のチェック
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param disposable_card_flag
	 * @param masked_credit_number
	 * @param strForce
	 * @param listener
	 */
	public static void checkLoginFailed(final String login_id, final boolean useless_mail_flag, final boolean disposable_card_flag,
			final String masked_credit_number, final String strForce, final SDKCheckListener listener) {
		// The full overload for a failed login, which passes the fixed method name "loginFailed"
		// to LoginAPI.sendCheckData.
		LoginAPI.getInstance().sendCheckData("loginFailed", login_id, useless_mail_flag, disposable_card_flag, masked_credit_number, strForce,
				listener);
	}

	/**
	 * ログイン成功のチェック
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param disposable_card_flag
	 * @param masked_credit_number
	 * @param strForce
	 * @param listener
	 */
	public static void checkLoginSucceed(final String login_id, final boolean useless_mail_flag, final boolean disposable_card_flag,
			final String masked_credit_number, final String strForce, final SDKCheckListener listener) {
		// The full overload for a successful login, which passes the fixed method name
		// "loginSucceed" to LoginAPI.sendCheckData.
		LoginAPI.getInstance().sendCheckData("loginSucceed", login_id, useless_mail_flag, disposable_card_flag, masked_credit_number, strForce,
				listener);
	}

	/**
	 * 本人 確認
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param bGlobal_ip
	 * @param strForce
	 * @param listener
	 */
	public static void checkOnly(final String login_id, final boolean useless_mail_flag, final String bGlobal_ip, final String strForce, final SDKListener listener) {
		checkOnly(login_id, true, useless_mail_flag, bGlobal_ip, strForce, listener);

	}

	/**
	 * 振込のチェック
	 * 
	 * @param login_id
	 * @param useless_mai_flag
	 * @param beneficiary_imported_flag
	 * @param amount
	 *            振込金額
	 * @param withdrawal
	 * @param bank_code
	 *            振込先銀行コード
	 * @param branch_code
	 *            振込先支店コード
	 * @param account_type
	 *            振込先口座種別
	 * @param account
	 *            振込先口座番号
	 * @param beneficiary_account_name_kana
	 *            振込先口座名義(カナ)
	 * @param beneficiary_account_name
	 *            振込先口座名義
	 * @param transfer_timing
	 *            振込タイミング
	 * @param password
	 * @param add_num_of_money
	 * @param transfer_id
	 *            振込内容のID
	 * @param listener
	 */
	public static void checkTransfer(final String login_id, final boolean useless_mai_flag, final boolean beneficiary_imported_flag,
			final long amount, final long withdrawal, final String bank_code, final String branch_code, final String account_type,
			final String account, final String beneficiary_account_name_kana, final String beneficiary_account_name,
			final String transfer_timing, final String password, final String add_num_of_money, final String transfer_id, final SDKCheckListener listener) {
		// The full transfer overload; every shorter checkTransfer variant ends here with null for
		// the arguments it leaves out.
		LoginAPI.getInstance().sendCheckTransferData(login_id, useless_mai_flag, beneficiary_imported_flag, amount, withdrawal, bank_code, branch_code,
				account_type, account, beneficiary_account_name_kana, beneficiary_account_name, transfer_timing, password, add_num_of_money, transfer_id, listener);
	}

	/**
	 * ログイン失敗
	 * 
	 * @param loginId
	 * @param useless_mail_flag
	 * @param billing_email_domain
	 * @param strForce
	 * @param listener
	 */
	public static void loginFailed(final String loginId, final boolean useless_mail_flag, final String billing_email_domain, final String strForce, final SDKListener listener) {
		loginFailed(loginId, true, useless_mail_flag, billing_email_domain, strForce, listener);

	}

	/**
	 * ログイン成功
	 * 
	 * @param loginId
	 * @param billing_email_domain
	 * @param strForce
	 * @param listener
	 */
	public static void loginSucceed(final String loginId, final String billing_email_domain, final String strForce, final SDKListener listener) {
		loginSucceed(loginId, true, billing_email_domain, strForce, listener);

	}

	/**
	 * 新規口座登録
	 * 
	 * @param login_id
	 * @param billing_email_domain
	 * @param request_email_domain
	 * @param listener
	 */
	public static void newAccount(final String login_id, final String billing_email_domain, final String request_email_domain, final SDKListener listener) {
		// Passes true as useless_mail_flag.
		newAccount(login_id, true, billing_email_domain, request_email_domain, listener);
	}

	/**
	 * 本人 確認
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param bGlobal_ip
	 * @param listener
	 */
	public static void checkOnly(final String login_id, final boolean useless_mail_flag, final boolean bGlobal_ip, final SDKListener listener) {
		// Fills null for both strForce and strExtra.
		checkOnly(login_id, useless_mail_flag, bGlobal_ip, null, null, listener);
	}

	/**
	 * ログイン失敗
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param disposable_card_flag
	 * @param listener
	 */
	public static void loginFailed(final String login_id, final boolean useless_mail_flag, final boolean disposable_card_flag, final SDKListener listener) {
		// Fills null for both strForce and strExtra.
		loginFailed(login_id, useless_mail_flag, disposable_card_flag, null, null, listener);
	}

	/**
	 * ログイン成功
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param listener
	 */
	public static void loginSucceed(final String login_id, final boolean useless_mail_flag, final SDKListener listener) {
		loginSucceed(login_id, useless_mail_flag, null, null, listener);

	}

	/**
	 * 新規口座登録
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param listener
	 */
	public static void newAccount(final String login_id, final boolean useless_mail_flag, final SDKListener listener) {
		// Fills null for both email domains.
		newAccount(login_id, useless_mail_flag, null, null, listener);
	}

	/**
	 * 本人 確認
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param bGlobal_ip
	 * @param strForce
	 * @param listener
	 */
	public static void checkOnly(final String login_id, final boolean useless_mail_flag, final boolean bGlobal_ip, final String strForce, final SDKListener listener) {
		checkOnly(login_id, useless_mail_flag, bGlobal_ip, strForce, null, listener);
	}

	/**
	 * ログイン失敗
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param disposable_card_flag
	 * @param strForce
	 * @param listener
	 */
	public static void loginFailed(final String login_id, final boolean useless_mail_flag, final boolean disposable_card_flag, final String strForce,
			final SDKListener listener) {
		loginFailed(login_id, useless_mail_flag, disposable_card_flag, strForce, null, listener);
	}

	/**
	 * ログイン成功
	 * 
	 * @param loginId
	 * @param useless_mail_flag
	 * @param strForce
	 * @param listener
	 */
	public static void loginSucceed(final String loginId, final boolean useless_mail_flag, final String strForce, final SDKListener listener) {
		loginSucceed(loginId, useless_mail_flag, strForce, null, listener);
	}

	/**
	 * 新規口座登録
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param strForce
	 * @param listener
	 */
	public static void newAccount(final String login_id, final boolean useless_mail_flag, final String strForce, final SDKListener listener) {
		newAccount(login_id, useless_mail_flag, strForce, null, listener);
	}

	/**
	 * 本人 確認
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param bGlobal_ip
	 * @param strForce
	 * @param strExtra
	 * @param listener
	 */
	public static void checkOnly(final String login_id, final boolean useless_mail_flag, final boolean bGlobal_ip, final String strForce,
			final String strExtra, final SDKListener listener) {
		// Final checkOnly overload; every checkOnly chain ends here, passing the literal "c" to
		// LoginAPI.sendData.
		LoginAPI.getInstance().sendData("c", login_id, useless_mail_flag, bGlobal_ip, strForce, strExtra, listener);
	}

	/**
	 * ログイン失敗
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param disposable_card_flag
	 * @param strForce
	 * @param strExtra
	 * @param listener
	 */
	public static void loginFailed(final String login_id, final boolean useless_mail_flag, final boolean disposable_card_flag, final String strForce,
			final String strExtra, final SDKListener listener) {
		// Final loginFailed overload, passing the literal "b" to LoginAPI.sendData.
		LoginAPI.getInstance().sendData("b", login_id, useless_mail_flag, disposable_card_flag, strForce, strExtra, listener);
	}

	/**
	 * ログイン成功
	 * 
	 * @param loginId
	 * @param useless_mail_flag
	 * @param billing_email_domain
	 * @param strForce
	 * @param listener
	 */
	public static void loginSucceed(final String loginId, final boolean useless_mail_flag, final String billing_email_domain, final String strForce,
			final SDKListener listener) {
		loginSucceed(loginId, useless_mail_flag, billing_email_domain, strForce, null, listener);
	}

	/**
	 * 新規口座登録
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param billing_email_domain
	 * @param request_email_domain
	 * @param listener
	 */
	public static void newAccount(final String login_id, final boolean useless_mail_flag, final String billing_email_domain,
			final String request_email_domain, final SDKListener listener) {
		// Final newAccount overload; unlike the other chains, it uses LoginAPI.sendNewAccountData.
		LoginAPI.getInstance().sendNewAccountData(login_id, useless_mail_flag, billing_email_domain, request_email_domain, listener);
	}

	/**
	 * ログイン成功
	 * 
	 * @param login_id
	 * @param useless_mail_flag
	 * @param billing_email_domain
	 * @param strForce
	 * @param strExtra
	 * @param listener
	 */
	public static void loginSucceed(final String login_id, final boolean useless_mail_flag, final String billing_email_domain,
			final String strForce, final String strExtra, final SDKListener listener) {
		// Final loginSucceed overload: passes the literal "a" and a fixed true in the fourth
		// position, which has no counterpart among this method's parameters.
		LoginAPI.getInstance().sendData("a", login_id, useless_mail_flag, true, billing_email_domain, strForce, strExtra, listener);
	}

	/**
	 * Runs the configured functions and reports completion through the given listener; every
	 * finish event also refreshes the JSON cache.
	 */
	private void collectData(DataCollectListener listener) {

		FunctionManager.FunctionManagerListener manager = new FunctionManager.FunctionManagerListener() {

			@Override
			public void onFunctionError(String method, String message) {
				listener.onCollectError(method, message);
			}

			@Override
			public void onFunctionFinished(FunctionManager.FinishType type) {
				LogUtil.d(TAG, "onFunctionFinished() " + "type : " + type);
				// Caches on every finish type, so partial results are kept even when the listener
				// is not told that collection is done.
				cacheData();
				// Only ALL_FINISHED and TIMEOUT end collection; a timeout counts as success, so
				// sending goes ahead with whatever was gathered.
				if (type == FunctionManager.FinishType.ALL_FINISHED || type == FunctionManager.FinishType.TIMEOUT)
					listener.onCollectData();
			}
		};
		FunctionManager.execFunctions(mFunctionSetting, manager);
	}

	/**
	 * Internal callback that links collectData to its two callers, which turn these events into
	 * SDKListener results or a send.
	 */
	private interface DataCollectListener {
		void onCollectData();

		void onCollectError(String method, String message);
	}
}
