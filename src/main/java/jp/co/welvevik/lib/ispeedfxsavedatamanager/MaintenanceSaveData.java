/*
 * Read-only saved maintenance notice: the message text and whether the user has already read it,
 * both read through SaveData's own accessors.
 */
package jp.co.welvevik.lib.ispeedfxsavedatamanager;

import java.io.Serializable;

/**
 * メンテナンス情報保存用のクラス。
 */
@SuppressWarnings("unused")
class MaintenanceSaveData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String systemMaintenanceInfoMessage;
    private boolean isRead;

    public String getSystemMaintenanceInfoMessage() {
        return systemMaintenanceInfoMessage;
    }

    public boolean isRead() {
        return isRead;
    }

}
