/*
 * Callback that receives an SDK failure as a FraudAlertSDKError.
 */
package jp.lorsabex.fraud.sdk;

public interface SDKErrorListener {
	void onError(FraudAlertSDKError error);
}
