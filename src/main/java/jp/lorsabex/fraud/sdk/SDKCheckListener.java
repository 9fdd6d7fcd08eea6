package jp.lorsabex.fraud.sdk;

public interface SDKCheckListener extends SDKErrorListener {
	/**
	 * @param relativeSuspiciousValue the server's "relativeSuspiciousValue" for the checked action
	 */
	void onSuccess(int relativeSuspiciousValue);
}
