/*
 * Saved currency pair order and visibility, kept as a list of pair code and enabled flag entries
 * in display order.
 */
package jp.co.welvevik.lib.ispeedfxsavedatamanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
class PairConfigData implements Serializable {
    /**
     * 表示順と表示/非表示情報を格納するクラス。
     */
    class PairSortInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private boolean isEnabled;
        private String pairCode;
    }

    private static final long serialVersionUID = 1L;

    private final List<PairSortInfo> sortedPairInfoList = new ArrayList<>();

    public List<String> getSortedPairInfoList() {
        List<String> result = new ArrayList<>();

        // Returns the codes of all entries, hidden ones included, in list order.
        for (PairSortInfo sortInfo : sortedPairInfoList) {
            result.add(sortInfo.pairCode);
        }
        return result;
    }

    public boolean isVisiblePairCode(String pairCode) {
        for (PairSortInfo sortInfo : sortedPairInfoList) {
            // Linear search: a code listed more than once counts as visible if any of its entries
            // is enabled, and a null argument never matches.
            if (sortInfo.isEnabled && sortInfo.pairCode.equals(pairCode)) {
                return true;
            }
        }
        return false;
    }
}
