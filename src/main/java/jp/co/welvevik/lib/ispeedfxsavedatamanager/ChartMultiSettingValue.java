/*
 * Read-only holder for saved multi-chart settings: a positional list of per-chart settings plus a
 * shared currency pair and time scale, each with a flag saying whether it applies.
 */
package jp.co.welvevik.lib.ispeedfxsavedatamanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * マルチチャートの設定情報。
 */
@SuppressWarnings("unused")
class ChartMultiSettingValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<ChartSettingValue> chartSettingValues = new ArrayList<>();
    private boolean isUseCommonPairCode;
    private boolean isUseCommonFootType;
    private String commonPairCode;
    private String commonTimeScale;

    public boolean isUseCommonPairCode() {
        return isUseCommonPairCode;
    }

    public boolean isUseCommonFootType() {
        return isUseCommonFootType;
    }

    public String getCommonPairCode() {
        return commonPairCode;
    }

    public String getCommonTimeScale() {
        return commonTimeScale;
    }

    public ChartSettingValue getChartSettingValue(int id) {
        // id is a list position, so any id outside 0 to size minus one throws
        // IndexOutOfBoundsException.
        return chartSettingValues.get(id);
    }
}
