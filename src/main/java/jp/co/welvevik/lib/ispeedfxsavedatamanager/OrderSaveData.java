/*
 * Read-only saved state of the new order screen: the chosen currency pair and whether ordering is
 * locked, read through SaveData.
 */
package jp.co.welvevik.lib.ispeedfxsavedatamanager;

import java.io.Serializable;

/**
 * 新規注文画面の設定保存用のクラス。
 */
@SuppressWarnings("unused")
class OrderSaveData implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean isOrderLock;
    private String pairCode;

    public String getPairCode() {
        return pairCode;
    }

    public boolean isOrderLock() {
        return isOrderLock;
    }
}
