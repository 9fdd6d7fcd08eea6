// Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (com.amazon.device.messaging), which
// no package registry serves: a service that turns the intents of ADM into the four callbacks.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ADM.ACTION_RECEIVE.equals(action)) {
            onMessage(intent);
        } else if (ADM.ACTION_REGISTRATION.equals(action)) {
            String error = intent.getStringExtra(ADM.EXTRA_ERROR);
            String id = intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(ADM.EXTRA_UNREGISTERED);
            if (error != null) {
                onRegistrationError(error);
            } else if (unregistered != null) {
                onUnregistered(unregistered);
            } else if (id != null) {
                onRegistered(id);
            }
        }
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);
}
