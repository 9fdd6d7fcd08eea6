/*
 * Stores the saved filters of the execution inquiry screen: the last selected page and a
 * RefineData with pair choice, side, open/close, order status, cancelable flag and a date range.
 * Each date is a DateTimeValue, which formats a stored Date or, if there is none, parses a stored
 * string with its own saved format and locale. The nested classes are inner, not static, so each
 * instance is tied to an enclosing object, and with only getters present their values arrive
 * through deserialization.
 */
package jp.co.welvevik.lib.ispeedfxsavedatamanager;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 約定照会の絞り込み項目保存用のクラス。
 */
@SuppressWarnings("unused")
class InquirySaveData implements Serializable {
    public class CurrencyPairAndAllValue implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * When true, SaveData reports ALL and does not read selectPairCode.
         */
        private boolean isSelectAll;
        private String selectPairCode;

        public boolean isSelectAll() {
            return isSelectAll;
        }

        public String getSelectPairCode() {
            return selectPairCode;
        }
    }

    public final class DateTimeValue implements Serializable {
        private static final long serialVersionUID = 1L;

        private transient Calendar calendarValue;
        private Date dateValue;
        private String strValue;
        private String strFormat;
        private Locale strLocale;

        /**
         * 日付オブジェクトを文字列に変換する。
         * @param format 書式。
         * @param locale 翻訳。
         * @return 日付文字列。
         */
        public String toString(String format, Locale locale) {
            // Prefers the Date, parsing strValue lazily if needed; only when that still yields
            // null is the raw string returned, ignoring format and locale.
            Date dateValue = originalDateValue();

            if (dateValue != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
                return sdf.format(dateValue);
            }
            return strValue;
        }

        /**
         * 日付オブジェクトを文字列に変換する。
         * @param format 書式。
         * @return 日付文字列。
         */
        public String toString(String format) {
            return toString(format, Locale.getDefault());
        }

        private Date originalDateValue() {
            // Parses at most once on success: the Date is cached in dateValue so later calls skip
            // parsing, while a failed parse leaves it null and is retried on every call.
            if (dateValue == null && !TextUtils.isEmpty(strValue)) {
                try {
                    // Parsing uses strFormat and strLocale saved with the string, not the toString
                    // arguments, so a value can be read in one pattern and written in another.
                    SimpleDateFormat sdf = new SimpleDateFormat(strFormat, strLocale);
                    dateValue = sdf.parse(strValue);
                } catch (ParseException ignore) {
                    ignore.printStackTrace();
                }
            }
            return dateValue;
        }

    }

    class RefineData implements Serializable {
        private static final long serialVersionUID = 1L;

        private String cancelableFlag;
        private CurrencyPairAndAllValue currencyPairAndAll;
        private DateTimeValue fromDate;
        private String openCloseKbn;
        private String orderStatus;
        private String sellBuyKbn;
        private DateTimeValue toDate;

        public CurrencyPairAndAllValue getCurrencyPairAndAll() {
            return currencyPairAndAll;
        }

        public String getSellBuyKbn() {
            return sellBuyKbn;
        }

        public String getOpenCloseKbn() {
            return openCloseKbn;
        }

        public String getOrderStatus() {
            return orderStatus;
        }

        public DateTimeValue getFromDate() {
            return fromDate;
        }

        public DateTimeValue getToDate() {
            return toDate;
        }

        public String getCancelableFlag() {
            return cancelableFlag;
        }
    }

    private static final long serialVersionUID = 1L;

    private String page;
    private InquirySaveData.RefineData refineParams = null;

    public String getPage() {
        return page;
    }

    public InquirySaveData.RefineData getRefineParams() {
        return this.refineParams;
    }
}
