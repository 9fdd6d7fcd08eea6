package jp.lorsabex.fraud.sdk.functions;

import android.content.Context;

import jp.lorsabex.fraud.sdk.SensorManager;
import jp.lorsabex.fraud.sdk.SettingManager;
import jp.lorsabex.fraud.sdk.UserEnvEntity;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

/**
 * The shared SDK objects a Function uses, gathered so that they can be replaced in one place.
 */
class ServiceInstances {

    SettingManager getSettingManager() {
        return SettingManager.sharedInstance();
    }

    SensorManager getSensorManager(Context context) {
        return SensorManager.sharedInstance(context);
    }

    UserEnvEntity getUserEnvEntity() {
        return UserEnvEntityManager.getUserEnvEntityInstance();
    }
}
