/*
 * Callback for SDK calls that succeed with no value, or fail.
 */
package jp.lorsabex.fraud.sdk;

public interface SDKListener extends SDKErrorListener {
	void onSuccess();
}
