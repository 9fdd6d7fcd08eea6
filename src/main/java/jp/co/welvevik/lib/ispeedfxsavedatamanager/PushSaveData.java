/*
 * Read-only saved push notification settings: a device registration id, consent flags for the
 * disclaimer and notification permission, notification on/off, vibration, sound, mini app and a
 * notification style, all exposed through SaveData.
 */
package jp.co.welvevik.lib.ispeedfxsavedatamanager;

import java.io.Serializable;

/**
 * プッシュ通知情報保存用のクラス。
 */
@SuppressWarnings("unused")
class PushSaveData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty string rather than null when created with new, as SaveData does;
     * notificationStyle has no initializer and starts null.
     */
    private String deviceRegisterId = "";

    private boolean checksDisclaimer = false;
    private boolean checksPushNotificationPermit = false;
    private boolean checksNotificationSetting = false;

    private boolean checksVibration = false;
    private boolean checksSound = false;

    private boolean checksMiniApp = false;
    private String notificationStyle;

    public boolean isChecksNotificationSetting() {
        return checksNotificationSetting;
    }

    public String getNotificationStyle() {
        return notificationStyle;
    }

    public boolean isChecksVibration() {
        return checksVibration;
    }

    public boolean isChecksSound() {
        return checksSound;
    }

    public boolean isChecksMiniApp() {
        return checksMiniApp;
    }

    public String getDeviceRegisterId() {
        return deviceRegisterId;
    }

    public boolean isChecksDisclaimer() {
        return checksDisclaimer;
    }

    public boolean isChecksPushNotificationPermit() {
        return checksPushNotificationPermit;
    }
}
