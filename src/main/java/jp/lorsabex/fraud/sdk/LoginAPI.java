/*
 * Validates caller input and SDK settings, hashes identifiers, and sends fraud-check requests to
 * the configured API endpoint. Each public send method checks, in order, initialization, the
 * endpoint, the site ID, the session ID and the user ID, plus transfer fields where present. The
 * first failure is reported once to the listener and the method returns without sending. Login and
 * new-account calls build a GET URL with query parameters, while check and transfer calls POST a
 * JSON body from JsonUtil. Every request runs on a newly started thread. The singleton holds the
 * endpoint in mEndPoint; each send method sets it before a URL builder reads it.
 */
package jp.lorsabex.fraud.sdk;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginAPI {

	private static final String TAG = "FraudAlertSDKLogin";
	private static final String SESSION_ID = "sessionId";
	/**
	 * Login URLs are endpoint + "/n/<loginStatus>"; new-account URLs are endpoint + "/new/n".
	 */
	private static final String REQUEST_PATH = "/n";
	/**
	 * Check URLs are endpoint + "/rs/<checkType>".
	 */
	private static final String REQUEST_CHECK_PATH = "/rs";
	/**
	 * Created on the first getInstance call and reused for every later call.
	 */
	private static LoginAPI _sharedInstance;
	/**
	 * Copied from SettingManager at the start of every send method; the createXxxUrl builders read
	 * it, so a URL built before that copy would use whatever endpoint an earlier call left here.
	 */
	private String mEndPoint;

	private LoginAPI() {
	}

	public static LoginAPI getInstance() {
		if (_sharedInstance == null) {
			_sharedInstance = new LoginAPI();
		}
		return _sharedInstance;
	}

	/**
	 * Passes null for the new-account user hash, so createUrl adds no new-account parameters.
	 */
	public void sendData(String loginStatus, String userId, boolean hashUserId,boolean registeredUser, String label, String screenId, final SDKListener listener) {
		sendData(loginStatus, userId, hashUserId, registeredUser, label, screenId, null, listener);
	}

	/**
	 * POSTs a JSON body to endpoint/rs/<checkType>; with checkType "x" the URL is endpoint +
	 * "/rs/x". The listener receives the HTTP status code on success.
	 */
	public void sendCheckData(String checkType, String userId, boolean hashUserId, boolean registeredUser, String label, String screenId, final SDKCheckListener listener) {
		// Each check below reports one error and returns, so the listener gets at most one onError
		// and no request is started.
		if (SettingManager.sharedInstance() == null) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_SDK_NOT_INITIALIZED,
					"SDK has not been initialized. Call initializer before call any other methods."));
			return;
		}
		String endPoint = SettingManager.sharedInstance().getApiEndPoint();
		if (endPoint == null || endPoint.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					"apiEndPoint is empty."));
			return;
		}
		mEndPoint = endPoint;

		// getSiteId has already notified the listener on failure, so only the return is needed
		// here.
		final String siteId = getSiteId(listener);
		if (siteId == null || siteId.equals("")) {
			return;
		}

		final String sessionId = FraudAlertSDK.getSessionId();
		if (sessionId == null || sessionId.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_INVALID_SESSION,
					"sessionId is empty."));
			return;
		}

		// With hashing on, getUserHash does the empty check and the error reporting; with hashing
		// off, the raw userId is sent but must still be non-empty.
		String userHash = userId;
		if (hashUserId) {
			userHash = getUserHash(userId, listener);
			if (userHash == null || userHash.equals("")) {
				return;
			}
		} else {
			if (userId == null || userId.equals("")) {
				listener.onError(new FraudAlertSDKError(
						FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
						"userId is empty."));
				return;
			}
		}
		// label and screenId are passed as given, without the emptiness filter that the GET URL
		// builders apply.
		JSONObject json = JsonUtil.getJSONObject(siteId, sessionId, userHash,registeredUser, label, screenId);

		String url = createCheckUrl(checkType);

		postRequest(url, json, listener);
	}

	/**
	 *
	 * @param userId               トランザクションAPIに掛けるユーザーID
	 * @param registeredUser       既存ユーザーか否か
	 * @param accountBalance       口座残高
	 * @param amountRemittance     振込額
	 * @param financialInstitutionCode  振込先口座の金融機関コード
	 * @param storeNumber          振り込み先の支店番号
	 * @param accountType          振り込み先の口座種別
	 * @param transferAccountNo    振込先の口座番号
	 * @param sourceFinancialInstitutionCode  振込元口座の金融機関コード
	 * @param sourceStoreNumber    振り込み元の支店番号
	 * @param sourceAccountType    振り込み元の口座種別
	 * @param transferSourceAccountNo 振込元の口座番号
	 * @param label                ラベルを任意で追加可能
	 * @param screenId             どの画面でのチェックかを識別可能
	 * @param listener             リスナー
	 */
	public void sendCheckTransferData(String userId, boolean hashUserId, boolean registeredUser, long accountBalance, long amountRemittance, String financialInstitutionCode, String storeNumber, String accountType, String transferAccountNo, String sourceFinancialInstitutionCode, String sourceStoreNumber, String sourceAccountType, String transferSourceAccountNo, String label, String screenId, final SDKCheckListener listener) {
		// Checks run in a fixed order: setup, session, destination fields, source fields, amounts,
		// then the user. An empty destination account number is therefore reported before an empty
		// source bank code, and both before an invalid amount.
		if (SettingManager.sharedInstance() == null) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_SDK_NOT_INITIALIZED,
					"SDK has not been initialized. Call initializer before call any other methods."));
			return;
		}
		String endPoint = SettingManager.sharedInstance().getApiEndPoint();
		if (endPoint == null || endPoint.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					"apiEndPoint is empty."));
			return;
		}
		mEndPoint = endPoint;

		final String siteId = getSiteId(listener);
		if (siteId == null || siteId.equals("")) {
			return;
		}

		final String sessionId = FraudAlertSDK.getSessionId();
		if (sessionId == null || sessionId.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_INVALID_SESSION,
					"sessionId is empty."));
			return;
		}

		// Bank code, branch number and account type are only required to be non-empty and go into
		// the body unhashed; only the two account numbers are hashed.
		if (financialInstitutionCode == null || financialInstitutionCode.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					"financialInstitutionCode is empty."));
			return;
		}

		if (storeNumber == null || storeNumber.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					"storeNumber is empty."));
			return;
		}

		if (accountType == null || accountType.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					"accountType is empty."));
			return;
		}

		// getHashedString reports an empty value or a hashing failure under the name given as its
		// second argument, so the caller only returns.
		String hashTransferAccountNo = getHashedString(transferAccountNo, "transferAccountNo", listener);
		if (hashTransferAccountNo == null || hashTransferAccountNo.equals("")) {
			return;
		}

		if (sourceFinancialInstitutionCode == null || sourceFinancialInstitutionCode.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					"sourceFinancialInstitutionCode is empty."));
			return;
		}

		if (sourceStoreNumber == null || sourceStoreNumber.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					"sourceStoreNumber is empty."));
			return;
		}

		if (sourceAccountType == null || sourceAccountType.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					"sourceAccountType is empty."));
			return;
		}
		String hashTransferSourceAccountNo = getHashedString(transferSourceAccountNo, "transferSourceAccountNo", listener);
		if (hashTransferSourceAccountNo == null || hashTransferSourceAccountNo.equals("")) {
			return;
		}

		// The amount must be at least 1 while the balance may be 0: balance 0 with amount 1
		// passes, but amount 0 or balance -1 is rejected.
		if (amountRemittance <= 0) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					"amountRemittance is less than or equal to 0"));
			return;
		}

		if (accountBalance < 0) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					"accountBalance is negative"));
			return;
		}
		String userHash = userId;
		if (hashUserId) {
			userHash = getUserHash(userId, listener);
			if (userHash == null || userHash.equals("")) {
				return;
			}
		} else {
			if (userId == null || userId.equals("")) {
				listener.onError(new FraudAlertSDKError(
						FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
						"userId is empty."));
				return;
			}
		}

		JSONObject json = JsonUtil.getJSONObject(siteId, sessionId, userHash, registeredUser, accountBalance, amountRemittance, financialInstitutionCode, storeNumber, accountType, hashTransferAccountNo, sourceFinancialInstitutionCode, sourceStoreNumber, sourceAccountType, hashTransferSourceAccountNo, label, screenId);

		// The path is fixed at "/rs/checkTransfer" and does not come from a caller-supplied check
		// type.
		String url = createTransferUrl();

		postRequest(url, json, listener);
	}

	/**
	 * Convenience overload that hashes the user ID and sends no screen ID.
	 */
	public void sendData(String loginStatus, String userId, boolean registeredUser, String label, final SDKListener listener) {
		sendData(loginStatus, userId,true,registeredUser,label, null,listener);
	}

	/**
	 * Convenience overload that hashes the user ID and sends no screen ID.
	 */
	public void sendNewAccountData(String userId, String label, final SDKListener listener) {
		sendNewAccountData(userId,true, label, null, listener);
	}

	/**
	 * Sends a login-status GET. When userHashOfNewAccountCreation is non-empty, it also attaches
	 * the configured new-account site ID and that hash.
	 */
	public void sendData(String loginStatus, String userId, boolean hashUserId,boolean registeredUser, String label, String screenId, String userHashOfNewAccountCreation, final SDKListener listener) {
		if (SettingManager.sharedInstance() == null) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_SDK_NOT_INITIALIZED,
					"SDK has not been initialized. Call initializer before call any other methods."));
			return;
		}
		String endPoint = SettingManager.sharedInstance().getApiEndPoint();
		if (endPoint == null || endPoint.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					"apiEndPoint is empty."));
			return;
		}
		mEndPoint = endPoint;

		final String siteId = getSiteId(listener);
		if (siteId == null || siteId.equals("")) {
			return;
		}

		// The new-account site ID is looked up only when a new-account hash is given. If it is
		// then missing, the whole call aborts instead of silently dropping the pair.
		String siteIdOfNewAccountCreation = null;
		if (userHashOfNewAccountCreation != null && !userHashOfNewAccountCreation.equals("")) {
			siteIdOfNewAccountCreation = getSiteIdOfNewAccountCreation(listener);
			if (siteIdOfNewAccountCreation == null || siteIdOfNewAccountCreation.equals("")) {
				return;
			}
		}

		final String sessionId = FraudAlertSDK.getSessionId();
		if (sessionId == null || sessionId.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_INVALID_SESSION,
					"sessionId is null or empty"));
			return;
		}

		// Only userId is hashed here; userHashOfNewAccountCreation is used as given and is only
		// URL-encoded later.
		String userHash = userId;
		if (hashUserId) {
			userHash = getUserHash(userId, listener);
			if (userHash == null || userHash.equals("")) {
				return;
			}
		} else {
			if (userId == null || userId.equals("")) {
				listener.onError(new FraudAlertSDKError(
						FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
						"userId is empty."));
				return;
			}
		}
		String url = createUrl(loginStatus, siteId, sessionId, userHash, registeredUser, label, screenId, siteIdOfNewAccountCreation, userHashOfNewAccountCreation);
		request(url, listener);
	}

	/**
	 * Same validation as the login sender but without registeredUser, and the GET goes to
	 * endpoint/new/n.
	 */
	public void sendNewAccountData(String userId, boolean hashUserId, String label,String screenId, final SDKListener listener) {
		if (SettingManager.sharedInstance() == null) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_SDK_NOT_INITIALIZED,
					"SDK has not been initialized. Call initializer before call any other methods."));
			return;
		}
		String endPoint = SettingManager.sharedInstance().getApiEndPoint();
		if (endPoint == null || endPoint.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					"apiEndPoint is empty."));
			return;
		}
		mEndPoint = endPoint;

		final String siteId = getSiteId(listener);
		if (siteId == null || siteId.equals("")) {
			return;
		}
		final String sessionId = FraudAlertSDK.getSessionId();
		if (sessionId == null || sessionId.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_INVALID_SESSION,
					"sessionId is null or empty"));
			return;
		}

		String userHash = userId;
		if (hashUserId) {
			userHash = getUserHash(userId, listener);
			if (userHash == null || userHash.equals("")) {
				return;
			}
		} else {
			if (userId == null || userId.equals("")) {
				listener.onError(new FraudAlertSDKError(
						FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
						"userId is empty."));
				return;
			}
		}
		String url = createNewAccountUrl(siteId, sessionId, userHash, label, screenId);
		request(url, listener);
	}

	/**
	 * Returns null after reporting, both for an empty userId and when hashing throws; callers
	 * treat null or empty as the signal to stop. Any exception inside the try, including one from
	 * a null encryption method name, is reported with only its message.
	 */
	private String getUserHash(String userId, SDKErrorListener listener) {

		LogUtil.d(TAG, "userId : " + userId);
		String userHash = null;
		if (userId == null || userId.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					"userId is empty."));
			return userHash;
		}
		try {
			// The match ignores case, so "SHA-256" and "sha-256" both select SHA; every other
			// value selects 32-bit FNV-1a over the default-charset bytes.
			if (SettingManager.sharedInstance().getEncryptionMethod().equalsIgnoreCase("sha-256")) {

				userHash = new SHA().getHashValue(userId);

				LogUtil.d(TAG, "userHash : " + userHash);
			} else {
				userHash = new Fnv().fnv1a_32(userId.getBytes()).toString();

				LogUtil.d(TAG, "userHash : " + userHash);
			}
		} catch (Exception e) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					e.getMessage()));
			return null;
		}
		return userHash;
	}

	/**
	 * An empty site ID is reported but still returned, so callers must check the result
	 * themselves. When the settings lookup throws, null is returned after reporting.
	 */
	private String getSiteId(SDKErrorListener listener) {
		String siteId = null;
		try {
			siteId = SettingManager.sharedInstance().getSiteId();
			if (siteId == null || siteId.equals("")) {
				listener.onError(new FraudAlertSDKError(
						FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
						"siteId is empty."));
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "getSiteId() error : " + e.toString());
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					"Failed to get siteId."));
			return null;
		}

		return siteId;
	}

	/**
	 * Same contract as getSiteId, with an error message naming the new-account site ID.
	 */
	private String getSiteIdOfNewAccountCreation(SDKErrorListener listener) {
		String siteIdOfNewAccountCreation = null;
		try {
			siteIdOfNewAccountCreation = SettingManager.sharedInstance().getSiteIdOfNewAccountCreation();
			if (siteIdOfNewAccountCreation == null || siteIdOfNewAccountCreation.equals("")) {
				listener.onError(new FraudAlertSDKError(
						FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
						"siteIdOfNewAccountCreation is empty."));
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "getSiteIdOfNewAccountCreation() error : " + e.toString());
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					"Failed to get siteIdOfNewAccountCreation."));
			return null;
		}
		return siteIdOfNewAccountCreation;
	}

	/**
	 * Starts a new thread so the caller returns before the network call runs. Errors are rewrapped
	 * as the LOGINAPI type keeping only the message, and the success status code is forwarded
	 * unchanged.
	 */
	private void postRequest(final String url, final JSONObject object, final SDKCheckListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Network.requestPost(url, object, new SDKCheckListener() {
					@Override
					public void onError(FraudAlertSDKError e) {
						LogUtil.e(TAG, "request() error : " + e);
						listener.onError(new FraudAlertSDKError(
								FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
								e.getMessage()));
					}

					@Override
					public void onSuccess(int code) {
						LogUtil.d(TAG, "request() success");
						listener.onSuccess(code);
					}
				});
			}
		}).start();
	}

	/**
	 * GET counterpart of postRequest; success carries no status code and errors are rewrapped the
	 * same way.
	 */
	private void request(final String url, final SDKListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Network.requestGET(url, new SDKListener() {
					@Override
					public void onError(FraudAlertSDKError e) {
						LogUtil.e(TAG, "request() error : " + e);
						listener.onError(new FraudAlertSDKError(
								FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
								e.getMessage()));
					}

					@Override
					public void onSuccess() {
						LogUtil.d(TAG, "request() success");
						listener.onSuccess();
					}
				});
			}
		}).start();
	}

	/**
	 * checkType is appended as a raw path segment without URL encoding.
	 */
	private String createCheckUrl(String checkType) {
		StringBuilder url = new StringBuilder();
		url.append(mEndPoint);
		url.append(REQUEST_CHECK_PATH);
		url.append(String.format("/%s", checkType));
		LogUtil.d(TAG, "request url : " + url);
		return url.toString();
	}

	/**
	 * siteId and sessionId are inserted unencoded, while the user hash, label and screenId go
	 * through encodeParam. Label and screenId are added only when non-empty, so label "a b" yields
	 * "&label=a+b", and an empty label adds nothing.
	 */
	private String createNewAccountUrl(String siteId, String sessionId, String userHash, String label, String screenId){
		StringBuilder url = new StringBuilder();
		url.append(mEndPoint);
		url.append("/new");
		url.append(REQUEST_PATH);
		url.append(String.format("?siteId=%s", siteId));
		url.append(String.format("&sessionId=%s", sessionId));
		url.append(String.format("&userHash=%s", encodeParam(userHash)));
		if (label != null && !"".equals(label)) {
			url.append(String.format("&label=%s", encodeParam(label)));
		}
		if (screenId != null && !"".equals(screenId)) {
			url.append(String.format("&screenId=%s", encodeParam(screenId)));
		}
		LogUtil.d(TAG, "request url : " + url);
		return url.toString();
	}

	/**
	 * registeredUser is formatted as "true" or "false". The two new-account parameters are added
	 * together, and only when both are non-empty, so one without the other produces neither.
	 */
	private String createUrl(String loginStatus, String siteId, String sessionId, String userId,boolean registeredUser, String label, String screenId, String dest_siteId, String dest_username) {
		StringBuilder url = new StringBuilder();
		url.append(mEndPoint);
		url.append(REQUEST_PATH);
		url.append(String.format("/%s", loginStatus));
		url.append(String.format("?siteId=%s", siteId));
		url.append(String.format("&sessionId=%s", sessionId));
		url.append(String.format("&userHash=%s", encodeParam(userId)));
		url.append(String.format("&registeredUser=%s", registeredUser));
		if (label != null && !"".equals(label)) {
			url.append(String.format("&label=%s", encodeParam(label)));
		}
		if (screenId != null && !"".equals(screenId)) {
			url.append(String.format("&screenId=%s", encodeParam(screenId)));
		}
		if (dest_siteId != null && !"".equals(dest_siteId) && dest_username != null && !"".equals(dest_username)) {
			url.append(String.format("&siteIdOfNewAccountCreation=%s", dest_siteId));
			url.append(String.format("&userHashOfNewAccountCreation=%s", encodeParam(dest_username)));
		}
		LogUtil.d(TAG, "request url : " + url);
		return url.toString();
	}

	/**
	 * Callers pass only values already checked as non-empty. The fallback returns the text
	 * unencoded if the charset lookup fails.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Builds endpoint + "/rs/checkTransfer" with no query string; all data travels in the POST
	 * body.
	 */
	private String createTransferUrl() {
		StringBuilder url = new StringBuilder();
		url.append(mEndPoint);
		url.append(String.format("/rs/checkTransfer"));
		LogUtil.d(TAG, "request url : " + url);
		return url.toString();
	}

	/**
	 * Same hashing choice and null-on-failure contract as getUserHash, with the field name used in
	 * the error and log messages so the caller can tell which account number failed.
	 */
	private String getHashedString(String transferAccountNo, String field, SDKErrorListener listener) {
		String hashedTransferAccountNo = null;
		LogUtil.d(TAG, field + " data : " + transferAccountNo);
		if (transferAccountNo == null || transferAccountNo.equals("")) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					field + " is empty."));
			return hashedTransferAccountNo;
		}
		try {
			if (SettingManager.sharedInstance().getEncryptionMethod().equalsIgnoreCase("sha-256")) {

				hashedTransferAccountNo = new SHA().getHashValue(transferAccountNo);

				LogUtil.d(TAG, field + " hashedData(SHA) : " + hashedTransferAccountNo);
			} else {
				hashedTransferAccountNo = new Fnv().fnv1a_32(transferAccountNo.getBytes()).toString();

				LogUtil.d(TAG, field + " hashedData(Fnv) : " + hashedTransferAccountNo);
			}
		} catch (Exception e) {
			listener.onError(new FraudAlertSDKError(
					FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI,
					e.getMessage()));
			return null;
		}
		return hashedTransferAccountNo;
	}
}
