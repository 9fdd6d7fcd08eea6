/*
 * Serializable record of one technical indicator's parameters, each holding a BigDecimal
 * currentValue and exposed through getters only.
 */
package jp.co.welvevik.lib.ispeedfxsavedatamanager;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 1つのテクニカルの設定情報。
 */
@SuppressWarnings("unused")
class TechnicalSettingValue implements Serializable {
    /**
     * テクニカルのパラメータ1つ分。
     */
    static class TechnicalParam implements Serializable {
        private static final long serialVersionUID = 1L;

        private BigDecimal currentValue;

        public BigDecimal getCurrentValue() {
            return currentValue;
        }
    }

    private static final long serialVersionUID = 1L;

    private final List<TechnicalParam> technicalParams = new ArrayList<>();

    /**
     * Parameters in stored order.
     */
    public List<TechnicalParam> getTechnicalParams() {
        // Returns the internal list, not a copy, so changes a caller makes alter this object.
        return technicalParams;
    }
}
