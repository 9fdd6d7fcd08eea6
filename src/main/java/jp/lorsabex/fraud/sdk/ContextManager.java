/*
 * Holds the Android Context passed to the constructor and returns it unchanged.
 */
package jp.lorsabex.fraud.sdk;

import android.content.Context;

public class ContextManager {
	private Context mContext;

	public ContextManager(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}
}
