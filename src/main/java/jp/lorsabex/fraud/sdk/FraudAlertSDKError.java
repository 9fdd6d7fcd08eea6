package jp.lorsabex.fraud.sdk;

/**
 * An error type with its message. The message may be null (e.g. an exception without one).
 */
public class FraudAlertSDKError {
	private final FraudAlertSDKErrorType mType;
	private final String mMessage;

	public FraudAlertSDKError(FraudAlertSDKErrorType type, String message) {
		mType = type;
		mMessage = message;
	}

	public FraudAlertSDKErrorType getType() {
		return mType;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return mType + " : " + mMessage;
	}
}
