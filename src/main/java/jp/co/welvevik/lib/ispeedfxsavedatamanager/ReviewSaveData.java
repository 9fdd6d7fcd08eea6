/*
 * Read-only review request data exposed through SaveData: order and login counts, which start at
 * 0, plus display version and display date strings.
 */
package jp.co.welvevik.lib.ispeedfxsavedatamanager;

import java.io.Serializable;

/**
 * レビュー依頼表示用のクラス。
 */
@SuppressWarnings("unused")
class ReviewSaveData implements Serializable {
    private static final long serialVersionUID = 1L;

    private int orderCount;
    private int loginCount;
    private String displayVersion;
    private String displayDate;

    public int getOrderCount() {
        return orderCount;
    }

    public int getLoginCount() {
        return loginCount;
    }

    public String getDisplayVersion() {
        return displayVersion;
    }

    public String getDisplayDate() {
        return displayDate;
    }

}
