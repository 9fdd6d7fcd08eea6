/*
 * Root of the locally saved app state: plain setting fields plus nested objects for maintenance,
 * review, push, pair order, order screen, inquiry filters and single and multi chart settings,
 * with getters that forward into them. The login id, password and app-lock pattern are stored only
 * as CipherData and are decrypted by decrypt into transient fields, using a key cut from the saved
 * token preference. Call decrypt before reading those three values, since until then they hold
 * empty or unset values. Only the inquiry getters guard against a missing nested value; the rest
 * rely on nested objects and their contents being present.
 */
package jp.co.welvevik.lib.ispeedfxsavedatamanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.welvevik.lib.ispeedfxsavedatamanager.ChartSettingValue.TechnicalSettingType;
import jp.co.welvevik.lib.ispeedfxsavedatamanager.InquirySaveData.RefineData;

/**
 * 端末ローカルに保存するデータの、保存情報。
 */
@SuppressWarnings("unused")
public final class SaveData implements Serializable {
    private static final long serialVersionUID = 1L;

    private int saveDataVersion;

    private String referenceOrder;
    private String marketTabLastSelect;
    private String autoUpdateInterval;
    private String rateListTransition;
    private String colorPattern;
    private String soundEffect;
    private String globalMenuChange;
    private String newsSelect;
    private String siteCatalystVid;

    private long authenticationTime;

    /**
     * Encrypted forms of the three secrets; decrypt reads them, and the clear values live only in
     * the transient fields below.
     */
    private CipherData encryptedLoginId;
    private CipherData encryptedLoginPassword;
    private CipherData encryptedAppLockPatternData;

    private boolean isLoginIdSaved;
    private boolean isLoginPasswordSaved;
    private boolean isAutoLogin;
    /**
     * These two start true when created with new; the other booleans start false.
     */
    private boolean isCloseOrderStreamingQuantityConfirm = true;
    private boolean isRatePanelFlash = true;
    private boolean isAppLockFingerprint;

    /**
     * Nested objects are created eagerly so forwarding getters do not meet a null after normal
     * construction.
     */
    private MaintenanceSaveData maintenanceSaveData = new MaintenanceSaveData();
    private ReviewSaveData reviewSaveData = new ReviewSaveData();
    private PushSaveData pushSaveData = new PushSaveData();

    /**
     * Transient, so the decrypted values are not part of the serialized form; only decrypt fills
     * them.
     */
    private transient String loginId = "";
    private transient String loginPassword = "";

    private PairConfigData pairConfigData = new PairConfigData();
    /**
     * Transient like the login fields; decrypt fills it from a comma-separated string.
     */
    private transient List<Integer> appLockPatternData = new ArrayList<>();

    private OrderSaveData orderSaveData = new OrderSaveData();
    private InquirySaveData inquirySaveData = new InquirySaveData();
    private ChartSettingValue chartSettingValue = new ChartSettingValue();
    private ChartMultiSettingValue chartMultiSettingValue = new ChartMultiSettingValue();

    /**
     * Package-private, so code outside this package cannot create SaveData directly.
     */
    SaveData() {
        super();
    }

    /**
     * 認証トークンによって値を復号する。
     * @param ctx コンテキスト
     */
    @SuppressWarnings("ConstantConditions")
    void decrypt(Context ctx) {
        // Resetting first means a later failure leaves empty values instead of results from an
        // earlier call.
        loginId = "";
        loginPassword = "";
        appLockPatternData = new ArrayList<>();

        // The key is cut before the try block, so an exception while cutting it is not caught here
        // and reaches the caller.
        String token = getEncryptToken(ctx);

        try {
            // The three values are decrypted in order inside one try, and the bytes become text
            // with the platform default charset. If one step fails, the values before it keep
            // their decrypted text and the rest stay at their reset values: a password failure,
            // for example, leaves loginId set, loginPassword empty and the pattern list empty.
            loginId = new String(Encryptor.decrypt(token, encryptedLoginId));
            loginPassword = new String(Encryptor.decrypt(token, encryptedLoginPassword));

            String pattern = new String(Encryptor.decrypt(token, encryptedAppLockPatternData));
            // The pattern is a comma-separated list of integers, e.g. 0,4,8 becomes [0, 4, 8], and
            // an empty string yields no entries. A non-numeric part throws NumberFormatException,
            // which is caught below, and the numbers added before it are kept.
            for (String s : TextUtils.split(pattern, ",")) {
                appLockPatternData.add(Integer.valueOf(s));
            }
        } catch (Exception e) {
            // Errors are only printed, so callers can tell success from failure only by the
            // resulting values.
            e.printStackTrace();
        }
    }

    /**
     * 暗号化用文字列を取得する。
     * @param ctx コンテキスト
     * @return 取得結果
     */
    private static String getEncryptToken(Context ctx) {
        // トークンから暗号化キーを取得 (トークンの9文字目を16進数とみなした値*2 の位置から32文字分) 取得出来ない場合は空文字を返す。
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String token = prefs.getString("token", null);
        if (token != null) {
            String digit = token.substring(8, 9);
            // A ninth character from 0 to f gives a start from 0 to 30; 'a', for example, gives
            // 20, so the key is characters 20 to 51. The token must therefore have at least start
            // plus 32 characters, and a non-hex ninth character throws NumberFormatException.
            int start = Integer.parseInt(digit, 16) * 2;
            return token.substring(start, start + 32);
        }
        return "";
    }

    public String getLoginId() {
        return this.loginId;
    }

    public boolean savedLoginId() {
        return isLoginIdSaved;
    }

    public String getLoginPassword() {
        return this.loginPassword;
    }

    public boolean savedLoginPassword() {
        return isLoginPasswordSaved;
    }

    public boolean enabledAutoLogin() {
        return isAutoLogin;
    }

    /**
     * index is a position in the multi-chart list and is passed through unchanged.
     */
    public String getMultiChartPairCode(int index) {
        return chartMultiSettingValue.getChartSettingValue(index).getPairCode();
    }

    public String getMultiChartTimeScale(int index) {
        return chartMultiSettingValue.getChartSettingValue(index).getTimeScale();
    }

    public String getMultiChartCommonPairCode() {
        return chartMultiSettingValue.getCommonPairCode();
    }

    public boolean enabledMultiChartCommonPairCode() {
        return chartMultiSettingValue.isUseCommonPairCode();
    }

    public String getMultiChartCommonTimeScale() {
        return chartMultiSettingValue.getCommonTimeScale();
    }

    /**
     * Reads the common foot type flag, which is paired with the common time scale.
     */
    public boolean enabledMultiChartCommonTimeScale() {
        return chartMultiSettingValue.isUseCommonFootType();
    }

    public String getSingleChartPairCode() {
        return chartSettingValue.getPairCode();
    }

    public String getSingleChartTimeScale() {
        return chartSettingValue.getTimeScale();
    }

    public String getSingleChartBidAsk() {
        return chartSettingValue.getBidAskKbn();
    }

    public String getSingleChartScreenType() {
        return chartSettingValue.getChartScreenType();
    }

    public String getSingleChartTrendTechnical() {
        return chartSettingValue.getSelectedTechnical(TechnicalSettingType.TREND);
    }

    /**
     * Collects the current value of each parameter of the selected trend technical, in the order
     * the saved setting lists them, building a new list on every call.
     */
    public List<BigDecimal> getSingleChartTrendTechnicalParams() {
        List<TechnicalSettingValue.TechnicalParam> params = chartSettingValue.getTechnicalParams(TechnicalSettingType.TREND);

        List<BigDecimal> list = new ArrayList<>();
        for (TechnicalSettingValue.TechnicalParam param : params) {
            list.add(param.getCurrentValue());
        }
        return list;
    }

    public String getSingleChartOscillator1Technical() {
        return chartSettingValue.getSelectedTechnical(TechnicalSettingType.OSCILLATOR_1);
    }

    /**
     * Same extraction as the trend version, for the first oscillator slot.
     */
    public List<BigDecimal> getSingleChartOscillator1TechnicalParams() {
        List<TechnicalSettingValue.TechnicalParam> params = chartSettingValue.getTechnicalParams(TechnicalSettingType.OSCILLATOR_1);

        List<BigDecimal> list = new ArrayList<>();
        for (TechnicalSettingValue.TechnicalParam param : params) {
            list.add(param.getCurrentValue());
        }
        return list;
    }

    public String getSingleChartOscillator2Technical() {
        return chartSettingValue.getSelectedTechnical(TechnicalSettingType.OSCILLATOR_2);
    }

    /**
     * Same extraction, for the second oscillator slot.
     */
    public List<BigDecimal> getSingleChartOscillator2TechnicalParams() {
        List<TechnicalSettingValue.TechnicalParam> params = chartSettingValue.getTechnicalParams(TechnicalSettingType.OSCILLATOR_2);

        List<BigDecimal> list = new ArrayList<>();
        for (TechnicalSettingValue.TechnicalParam param : params) {
            list.add(param.getCurrentValue());
        }
        return list;
    }

    public List<String> getSortedPairInfoList() {
        return pairConfigData.getSortedPairInfoList();
    }

    public boolean visibledPairCode(String code) {
        return pairConfigData.isVisiblePairCode(code);
    }

    public String getMarketTabLastSelect() {
        return marketTabLastSelect;
    }

    public String getNewsSelect() {
        return newsSelect;
    }


    public String getOrderPairCode() {
        return orderSaveData.getPairCode();
    }

    public boolean enabledOrderLock() {
        return orderSaveData.isOrderLock();
    }

    /**
     * Returns null when no filter or pair choice is saved, the literal ALL when every pair is
     * selected, and otherwise the selected code, which may itself be null.
     */
    public String getInquiryPairCode() {
        RefineData refineParams = inquirySaveData.getRefineParams();
        if (refineParams == null || refineParams.getCurrencyPairAndAll() == null) {
            return null;
        }

        if (refineParams.getCurrencyPairAndAll().isSelectAll()) {
            return "ALL";
        } else {
            return refineParams.getCurrencyPairAndAll().getSelectPairCode();
        }
    }

    public String getInquirySellBuy() {
        // Null when no filter is saved, otherwise the stored value, which may also be null; the
        // next two getters and the cancelable flag getter follow the same rule.
        RefineData refineParams = inquirySaveData.getRefineParams();
        if (refineParams == null) {
            return null;
        }
        return refineParams.getSellBuyKbn();
    }

    public String getInquiryOpenClose() {
        RefineData refineParams = inquirySaveData.getRefineParams();
        if (refineParams == null) {
            return null;
        }
        return refineParams.getOpenCloseKbn();
    }

    public String getInquiryOrderStatus() {
        RefineData refineParams = inquirySaveData.getRefineParams();
        if (refineParams == null) {
            return null;
        }
        return refineParams.getOrderStatus();
    }

    public String getInquiryFromDate() {
        RefineData refineParams = inquirySaveData.getRefineParams();
        if (refineParams == null || refineParams.getFromDate() == null) {
            return null;
        }
        // Formats the stored date as yyyy/MM/dd in the default locale; if no Date exists and the
        // stored string cannot be parsed, that raw string is returned instead.
        return refineParams.getFromDate().toString("yyyy/MM/dd");
    }

    public String getInquiryToDate() {
        RefineData refineParams = inquirySaveData.getRefineParams();
        if (refineParams == null || refineParams.getToDate() == null) {
            return null;
        }
        // Same rule as the start date, applied to the end of the range.
        return refineParams.getToDate().toString("yyyy/MM/dd");
    }

    public String getInquiryCancelableFlag() {
        RefineData refineParams = inquirySaveData.getRefineParams();
        if (refineParams == null) {
            return null;
        }
        return refineParams.getCancelableFlag();
    }

    public String getInquiryTabLastSelect() {
        // The inquiry tab's last selection is the saved page value.
        return inquirySaveData.getPage();
    }

    public String getAutoUpdateInterval() {
        return autoUpdateInterval;
    }

    public String getRateListTransition() {
        return rateListTransition;
    }

    public String getSoundEffect() {
        return soundEffect;
    }

    public String getGlobalMenuChange() {
        return globalMenuChange;
    }

    public String getColorPattern() {
        return colorPattern;
    }

    public boolean enabledRatePanelFlash() {
        return isRatePanelFlash;
    }

    public boolean enabledCloseOrderStreamingQuantityConfirm() {
        return isCloseOrderStreamingQuantityConfirm;
    }

    public String getReferenceOrder() {
        return referenceOrder;
    }

    public boolean enabledNotificationSetting() {
        return pushSaveData.isChecksNotificationSetting();
    }

    public String getNotificationStyle() {
        return pushSaveData.getNotificationStyle();
    }

    public boolean enabledNotificationVibration() {
        return pushSaveData.isChecksVibration();
    }

    public boolean enabledNotificationSound() {
        return pushSaveData.isChecksSound();
    }

    public boolean enabledNotificationMiniApp() {
        return pushSaveData.isChecksMiniApp();
    }

    public String getDeviceRegisterId() {
        return pushSaveData.getDeviceRegisterId();
    }

    public boolean checkedDisclaimer() {
        return pushSaveData.isChecksDisclaimer();
    }

    public boolean checkedPushNotificationPermit() {
        return pushSaveData.isChecksPushNotificationPermit();
    }

    public boolean usedAppLockFingerprint() {
        return isAppLockFingerprint;
    }

    /**
     * アプリ制限のパターンデータを取得する。
     * @return アプリ制限データ
     */
    public List<Integer> getAppLockPatternData() {
        // The view wraps the current list rather than a copy, and any change attempt through it
        // throws UnsupportedOperationException. Because decrypt replaces the list, a view taken
        // earlier keeps showing the old values.
        return Collections.unmodifiableList(appLockPatternData);
    }

    public long getAuthenticationTime() {
        return authenticationTime;
    }

    public String getSiteCatalystVid() {
        return siteCatalystVid;
    }

    public String getMaintenanceMessage() {
        return maintenanceSaveData.getSystemMaintenanceInfoMessage();
    }

    public boolean confirmedMaintenanceMessage() {
        return maintenanceSaveData.isRead();
    }

    public int getReviewOrderCount() {
        // The review getters forward to the nested review data created at construction.
        return reviewSaveData.getOrderCount();
    }

    public int getReviewLoginCount() {
        return reviewSaveData.getLoginCount();
    }

    public String getReviewDisplayVersion() {
        return reviewSaveData.getDisplayVersion();
    }

    public String getReviewDisplayDate() {
        return reviewSaveData.getDisplayDate();
    }


}
