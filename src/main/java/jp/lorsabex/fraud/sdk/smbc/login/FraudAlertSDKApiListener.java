/*
 * Callback for one fraud-alert API call, reporting success or an error with a message.
 */
package jp.lorsabex.fraud.sdk.smbc.login;

public interface FraudAlertSDKApiListener {
  void onSuccess();
  void onError(String errorMessage);
}
