/*
 * Builds the ordered list of rows for the settings screen (app, trading, login and info sections,
 * each a header followed by its items), then drops the rows that do not apply to the current login
 * status. Labels come from two sources: getLocalized keys and Android string resources. Each
 * PreferencesSSOItem also carries a urlName string, which the filter uses to tell those rows
 * apart. App.loginStatus is read while the list is built, so the result reflects the status at
 * call time and must be built again after the status changes.
 */
package jp.co.ixriria.ispeedfx.def

import android.content.Context
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.preferences.PreferenceItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesAlertItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesColorItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesConfirmSettlementOrderItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesCurrencyPairDisplayItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesCustomizeTabItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesDefaultOrderParameter
import jp.co.ixriria.ispeedfx.preferences.PreferencesDemoAccountItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesExecutionNotifySettingItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesFloatingPLAlertNotificationSetting
import jp.co.ixriria.ispeedfx.preferences.PreferencesLanguageItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesLicenseItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesLiveAccountItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesMemberNotifyInfoPushSetting
import jp.co.ixriria.ispeedfx.preferences.PreferencesNotifySettingItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesOrderInquiryItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesQuickInputNumberItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesRateSelectionItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesSSOItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesSection
import jp.co.ixriria.ispeedfx.preferences.PreferencesSoundItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesStreamingPanelFlashItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesTFAItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesUpdateIntervalItem
import jp.co.ixriria.ispeedfx.preferences.PreferencesVersionItem

object PreferencesDef {
    /**
     * The order inside listOf is the display order. Section headers are plain entries that are
     * never filtered, so a header stays even when every row under it is removed. The context is
     * used only for the R.string labels.
     */
    fun getItem(context: Context): List<PreferenceItem> = listOf(
        PreferencesSection(getLocalized("PreferencesApp")),
        PreferencesLanguageItem(),
        PreferencesTFAItem(),
        PreferencesUpdateIntervalItem(),
        PreferencesSoundItem(),
        PreferencesCustomizeTabItem(),
        PreferencesNotifySettingItem(),
        PreferencesExecutionNotifySettingItem(),
        PreferencesFloatingPLAlertNotificationSetting(),
        PreferencesMemberNotifyInfoPushSetting(),
        PreferencesSection(getLocalized("PreferencesTrading")),
        PreferencesCurrencyPairDisplayItem(),
        PreferencesRateSelectionItem(),
        PreferencesDefaultOrderParameter(),
        PreferencesQuickInputNumberItem(),
        PreferencesStreamingPanelFlashItem(),
        PreferencesColorItem(),
        PreferencesAlertItem(),
        PreferencesSSOItem(getLocalized("PreferencesASStreaming"), "ASStreamingSetting"),
        PreferencesSSOItem(getLocalized("PreferencesQuantityAndSlippage"), "SlippageSetting"),
        PreferencesConfirmSettlementOrderItem(),
        PreferencesOrderInquiryItem(),
        PreferencesSSOItem(context.getString(R.string.preferences_session_timeout_settings), "SessionTimeoutSetting"),
        PreferencesSSOItem(context.getString(R.string.preferences_change_password), "PasswordSetting"),
        PreferencesSSOItem(context.getString(R.string.preferences_change_email_phone), "DemoEmailPhoneSetting"),
        PreferencesSection(getLocalized("PreferencesLogin")),
        PreferencesLiveAccountItem(),
        PreferencesDemoAccountItem(),
        PreferencesSection(getLocalized("PreferencesInfo")),
        PreferencesLicenseItem(),
        PreferencesVersionItem(),
    ).filter {
        // In any status other than LIVE, the two-factor, alert and three notification rows are
        // dropped. In DEMO, for example, PreferencesTFAItem returns false here and is removed,
        // while the language and sound rows fall through to the final true.
        if (it is PreferencesTFAItem && App.loginStatus != LoginStatus.LIVE) return@filter false
        if (it is PreferencesAlertItem && App.loginStatus != LoginStatus.LIVE) return@filter false
        if (it is PreferencesExecutionNotifySettingItem && App.loginStatus != LoginStatus.LIVE) return@filter false
        if (it is PreferencesFloatingPLAlertNotificationSetting && App.loginStatus != LoginStatus.LIVE) return@filter false
        if (it is PreferencesMemberNotifyInfoPushSetting && App.loginStatus != LoginStatus.LIVE) return@filter false
        // SSO rows are told apart only by urlName, so these checks depend on the exact strings
        // passed in the list above. The session timeout row needs LIVE.
        if(it is PreferencesSSOItem && it.urlName == "SessionTimeoutSetting" && App.loginStatus != LoginStatus.LIVE) return@filter false
        // The email/phone row is the reverse case and appears only in DEMO. The password row has
        // no check and stays in every status.
        if(it is PreferencesSSOItem && it.urlName == "DemoEmailPhoneSetting" && App.loginStatus != LoginStatus.DEMO) return@filter false
        true
    }
}
