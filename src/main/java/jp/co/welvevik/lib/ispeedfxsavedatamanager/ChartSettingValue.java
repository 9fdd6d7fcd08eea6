/*
 * Read-only saved settings for one chart: pair, time scale, bid/ask and screen type. For each of
 * the three technical slots it also keeps the key of the selected technical and a map of every
 * technical's parameters, from which the selected one's parameters are looked up.
 */
package jp.co.welvevik.lib.ispeedfxsavedatamanager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 1つのシングルチャート設定情報。
 */
@SuppressWarnings("unused")
class ChartSettingValue implements Serializable {
    public enum TechnicalSettingType {
        // テクニカルの設定種別。

        TREND, OSCILLATOR_1, OSCILLATOR_2
    }

    private static final long serialVersionUID = 1L;

    private String pairCode;
    private String timeScale;
    private String bidAskKbn;
    private String chartScreenType;
    private final Map<TechnicalSettingType, String> selectedTechnicals = new HashMap<>();
    private Map<TechnicalSettingType, Map<String, TechnicalSettingValue>> allTechnicalSettings;

    public String getPairCode() {
        return pairCode;
    }

    public String getTimeScale() {
        return timeScale;
    }

    public String getBidAskKbn() {
        return bidAskKbn;
    }

    public String getChartScreenType() {
        return chartScreenType;
    }

    public String getSelectedTechnical(TechnicalSettingType selectedType) {
        return selectedTechnicals.get(selectedType);
    }

    public List<TechnicalSettingValue.TechnicalParam> getTechnicalParams(TechnicalSettingType selectedType) {
        // Two-step lookup: the slot's selected key picks an entry from that slot's map in
        // allTechnicalSettings; a missing slot, key or entry puts a null before a method call and
        // throws NullPointerException.
        String selectedLineKey = selectedTechnicals.get(selectedType);
        TechnicalSettingValue settingValue = allTechnicalSettings.get(selectedType).get(selectedLineKey);
        return settingValue.getTechnicalParams();
    }
}
