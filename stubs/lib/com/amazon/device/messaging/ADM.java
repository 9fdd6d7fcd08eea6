// Stand-in for Amazon Device Messaging's ADM class (com.amazon.device.messaging), which no package
// registry serves. It stands for a device without Amazon's messaging service: nothing is ever
// registered, so the app (App.isAmazonDevice is false) takes its Firebase path.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

public final class ADM {
    /** Action the service sends to the app's handler when registration ends (id or error). */
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    /** Action of a message pushed to the app. */
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Whether the device runs Amazon's messaging service: not on this device. */
    public boolean isSupported() {
        return false;
    }

    /** The registration ID, or null while the app is not registered (always, without the service). */
    public String getRegistrationId() {
        return null;
    }

    /** Asks the service for an ID; without it the app's receivers get SERVICE_NOT_AVAILABLE. */
    public void startRegister() {
        context.sendBroadcast(new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_ERROR, ERROR_SERVICE_NOT_AVAILABLE));
    }

    /** Nothing is registered, so unregistering only reports that back. */
    public void startUnregister() {
        context.sendBroadcast(new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_UNREGISTERED, ""));
    }
}
