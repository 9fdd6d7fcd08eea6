/*
 * Logic is an app-wide singleton that sets up notification channels, chooses the UI and API
 * language, and loads the server-provided URL tables. initLanguage picks a language code ("zh-CN",
 * "zh-TW" or "EN") and stores it in App.preferences. setupLanguage and wrapContext read that
 * stored code to load string tables and localize contexts. requestURLList fills App.URLs and then
 * derives API.apiURLs through getAPIURLs, so the URL list must load before the other requests or
 * any endpoint lookup. Every network request here retries itself every second until it succeeds.
 */
package jp.co.ixriria.ispeedfx

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Handler
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.LocalizableString
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetSSOKey
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.SSOSystemCode
import jp.co.ixriria.ispeedfx.http.GetMemberXML
import jp.co.ixriria.ispeedfx.http.GetSystemInfo
import jp.co.ixriria.ispeedfx.http.GetURLList
import jp.co.ixriria.ispeedfx.http.GetVisitorXML
import jp.co.ixriria.ispeedfx.http.HttpGetClient
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import java.util.Locale

object Logic {

    /**
     * Channel names are read through wrapContext, so they follow the stored app language; when no
     * language is stored yet, wrapContext falls back to English.
     */
    fun initNotification(baseContext: Context) {
        val context = wrapContext(baseContext)
        val nm = context.getSystemService(NotificationManager::class.java)!!

        // Each existing channel is only logged here; nothing is changed.
        for(ch in nm.notificationChannels) {
            App.debug(ch.toString())
        }

        val channelId = context.getString(R.string.default_notification_channel_id)
        // The channel is created only when its id is absent, so an existing channel keeps its
        // current name and importance, even after a language change.
        if (nm.getNotificationChannel(channelId) == null) {
            val channelName = context.getString(R.string.default_notification_channel_name)
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )

            nm.createNotificationChannel(channel)
        }

        val channelIdMiniApp = context.getString(R.string.miniapp_notification_channel_id)
        if (nm.getNotificationChannel(channelIdMiniApp) == null) {
            val channelName = context.getString(R.string.miniapp_notification_channel_name)
            // With IMPORTANCE_NONE, Android does not show notifications posted to this channel.
            val channel = NotificationChannel(
                channelIdMiniApp,
                channelName,
                NotificationManager.IMPORTANCE_NONE
            )
            channel.lightColor = Color.BLUE
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * The channel id is the resource id with the stored number appended, so a base "X" and number
     * 2 give "X2", and each number gets its own channel. The name comes from the raw context
     * passed in, not a wrapped one.
     */
    fun initExecutionNotification(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        val executionNotificationIdNumber = App.preferences.executionNotificationIdNumber
        val channelId = context.getString(R.string.default_execution_notification_channel_id) +
                executionNotificationIdNumber
        val channelName = context.getString(R.string.default_execution_notification_channel_name)

        if (nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }

    /**
     * Unlike the channels above, this one is created with no existence check; Android treats
     * creating an existing id as an update.
     */
    fun initTFANotification(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        val tfaId = context.getString(R.string.tfa_notification_channel_id)
        val tfaName = context.getString(R.string.tfa_notification_channel_name)
        val tfaImportance = NotificationManager.IMPORTANCE_HIGH
        val tfaChannel = NotificationChannel(tfaId, tfaName, tfaImportance)
        tfaChannel.apply {
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
        }
        nm.createNotificationChannel(tfaChannel)
    }

    /**
     * Built the same way as the TFA channel: high importance, public on the lock screen, vibration
     * on.
     */
    fun initEconomicCalendarNotification(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        val channelId =
            context.getString(R.string.default_economic_calendar_notification_channel_id)
        val channelName =
            context.getString(R.string.default_economic_calendar_notification_channel_name)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(channelId, channelName, importance)
        channel.apply {
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
        }
        nm.createNotificationChannel(channel)
    }

    fun initProfitAndLossNotification(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        val channelId =
            context.getString(R.string.default_profit_and_loss_notification_channel_id)
        val channelName =
            context.getString(R.string.default_profit_and_loss_notification_channel_name)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(channelId, channelName, importance)
        channel.apply {
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
        }
        nm.createNotificationChannel(channel)
    }

    fun initMemberInformationNotification(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        val channelId =
            context.getString(R.string.default_member_information_notification_channel_id)
        val channelName =
            context.getString(R.string.default_member_information_notification_channel_name)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(channelId, channelName, importance)
        channel.apply {
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
        }
        nm.createNotificationChannel(channel)
    }

    fun initNewsNotification(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        val channelId =
            context.getString(R.string.default_news_notification_channel_id)
        val channelName =
            context.getString(R.string.default_news_notification_channel_name)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(channelId, channelName, importance)
        channel.apply {
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * A demo login uses the account's customer code and any other login uses the login ID. The
     * Elvis operator covers the whole if, so either source being null returns null and no API is
     * built.
     */
    fun createAPIGetSSOKey(ssosystem: SSOSystemCode): API? {
        val customerCode = if (App.isDemoLogin()) {
            App.loginAccount?.customerCode
        } else {
            App.loginID
        } ?: return null

        return APIGetSSOKey(customerCode, ssosystem)
    }

    /**
     * A stored language wins. Otherwise the device locale decides: a Hans script gives zh-CN and
     * Hant gives zh-TW. With no script, country CN or SG gives zh-CN and any other Chinese locale,
     * such as zh_HK, gives zh-TW. Every non-Chinese locale gives EN. The result is saved only when
     * it was derived here.
     */
    fun initLanguage(context: Context) {
        App.preferences.restoreLanguage()

        if (App.preferences.language.isEmpty()) {
            val locale = Locale.getDefault()
            App.debug("locale '$locale'")

            if (locale.language == Locale.CHINESE.language) {
                if (locale.script == "Hans") {
                    App.preferences.language = "zh-CN"
                } else if (locale.script == "Hant") {
                    App.preferences.language = "zh-TW"
                } else if (locale.country == "CN" || locale.country == "SG") {
                    App.preferences.language = "zh-CN"
                } else {
                    App.preferences.language = "zh-TW"
                }
            } else {
                App.preferences.language = "EN"
            }

            App.preferences.saveLanguage()
        }

        setupLanguage(context)
    }

    /**
     * Expects App.preferences.language to be set already. The handler runs right after the three
     * follow-up requests are started, not after they finish.
     */
    fun changeLanguage(context: Context, handler: (() -> Unit)? = null) {
        setupLanguage(context)

        requestURLList {
            requestSystemInfo()
            requestMemberXML()
            requestVisitorXML()

            if (handler != null) {
                handler()
            }
        }
    }

    /**
     * Any code other than zh-CN or zh-TW, including "EN" and empty, loads the English table;
     * API.lang is kept in step with the table chosen.
     */
    private fun setupLanguage(context: Context) {
        App.debug("setupLanguage ${App.preferences.language}")

        val language = App.preferences.language

        if (language == "zh-CN") {
            LocalizableString.setup(context.resources.openRawResource(R.raw.localizable_zh_cn))
            API.lang = "zh-CN"
        } else if (language == "zh-TW") {
            LocalizableString.setup(context.resources.openRawResource(R.raw.localizable_zh_tw))
            API.lang = "zh-TW"
        } else {
            LocalizableString.setup(context.resources.openRawResource(R.raw.localizable_en))
            API.lang = "EN"
        }
    }

    /**
     * Throws on a null context because of the non-null assertion. The returned wrapper resolves
     * resources in the stored language, with English as the fallback for any other value.
     */
    fun wrapContext(newBase: Context?): Context {
        val resources = newBase!!.resources
        val config = resources.configuration

        val language: String = App.preferences.language
        if (language == "zh-CN") {
            val locale = Locale.SIMPLIFIED_CHINESE
            config.setLocale(locale)
        } else if (language == "zh-TW") {
            val locale = Locale.TRADITIONAL_CHINESE
            config.setLocale(locale)
        } else {
            val locale = Locale.ENGLISH
            config.setLocale(locale)
        }

        val context = newBase.createConfigurationContext(config)
        return ContextWrapper(context)
    }

    /**
     * On error, this retries after 1000 ms with no limit. Handler() binds to the looper of the
     * thread running the callback. On success, App.URLs must be set before getAPIURLs runs,
     * because that function returns an empty map while App.URLs is empty.
     */
    fun requestURLList(action: ()->Unit) {
        val language: String = App.preferences.language

        val http: GetURLList
        if (language == "zh-CN") {
            http = GetURLList("https://fx-usd.broker.example/contents/smartphoneFX/system_info/urls-Zh-Hans.txt")
        } else if (language == "zh-TW") {
            http = GetURLList("https://fx-usd.broker.example/contents/smartphoneFX/system_info/urls-Zh-Hant.txt")
        } else {
            http = GetURLList("https://fx-usd.broker.example/contents/smartphoneFX/system_info/urls-En.txt")
        }

        HttpGetClient.call(http) {
            if (it.isError) {
                Handler().postDelayed({ requestURLList(action) }, 1000)
            } else {
                App.URLs = it.getMap()
                API.apiURLs = getAPIURLs()
                action()
            }
        }
    }

    /**
     * Same unlimited one-second retry as requestURLList. It reads its address through App state,
     * so it is meant to run after the URL list has loaded.
     */
    fun requestSystemInfo() {
        HttpGetClient.call(GetSystemInfo()) {
            if (it.isError) {
                Handler().postDelayed(this::requestSystemInfo, 1000)
            } else {
                App.instance.setSystemInfo(it.getRow())
            }
        }
    }

    /**
     * Same retry pattern; a successful row rebuilds the member dynamic menu.
     */
    fun requestMemberXML() {
        HttpGetClient.call(GetMemberXML()) {
            if (it.isError) {
                Handler().postDelayed(this::requestMemberXML, 1000)
            } else {
                App.updateMemberDynamicMenu(it.getRow())
            }
        }
    }

    /**
     * Same retry pattern; a successful row rebuilds the visitor dynamic menu.
     */
    fun requestVisitorXML() {
        HttpGetClient.call(GetVisitorXML()) {
            if (it.isError) {
                Handler().postDelayed(this::requestVisitorXML, 1000)
            } else {
                App.updateVisitorDynamicMenu(it.getRow())
            }
        }
    }

    /**
     * Recomputed on every read, whereas API.apiURLs is a snapshot taken when the URL list loads.
     * The JvmName avoids a JVM signature clash with getAPIURLs().
     */
    val APIURLs: Map<String, String> @JvmName("apiURLsOf") get() = getAPIURLs()

    /**
     * A demo login maps six DEMO_*_USD keys. A live login with book type "HKD" maps thirteen *_HKD
     * keys, and any other book type maps the *_USD keys. The two Risk entries use the same keys
     * for both currencies. getValue throws if a key is missing from the loaded list.
     */
    fun getAPIURLs(): Map<String, String> {
        if (App.URLs.isEmpty()) {
            return mapOf()
        }

        if (App.loginStatus == LoginStatus.DEMO) {
            return mapOf(
                "HTTPAPI" to App.URLs.getValue("DEMO_APIURL_USD"),
                "MarginHistory" to App.URLs.getValue("DEMO_MARGINHISTORY_USD"),
                "ASStreamingSetting" to App.URLs.getValue("DEMO_ASSTREAMINGSETTING_USD"),
                "SlippageSetting" to App.URLs.getValue("DEMO_SLIPPAGESETTING_USD"),
                "PasswordSetting" to App.URLs.getValue("DEMO_PASSWORDSETTING_USD"),
                "DemoEmailPhoneSetting" to App.URLs.getValue("DEMO_EMAILPHONESETTING_USD")
            )
        } else if (App.preferences.bookType == "HKD") {
            return mapOf(
                "HTTPAPI" to App.URLs.getValue("LIVE_APIURL_HKD"),
                "MarginHistory" to App.URLs.getValue("MARGINHISTORY_HKD"),
                "ASStreamingSetting" to App.URLs.getValue("ASSTREAMINGSETTING_HKD"),
                "SlippageSetting" to App.URLs.getValue("SLIPPAGESETTING_HKD"),
                "PasswordSetting" to App.URLs.getValue("PASSWORDSETTING_HKD"),

                "eDDAFastDeposit" to App.URLs.getValue("EDDA_FAST_DEPOSIT_HKD"),
                "FundDeposit" to App.URLs.getValue("FUND_DEPOSIT_HKD"),
                "WithdrawalFundTransfer" to App.URLs.getValue("WITHDRAWAL_FUND_TRANSFER_HKD"),
                "ChangeOfClientInfo" to App.URLs.getValue("CHANGE_OF_CLIENT_INFO_HKD"),
                "AccountReport" to App.URLs.getValue("REPORT_HKD"),
                "SessionTimeoutSetting" to App.URLs.getValue("SESSIONTIMEOUTSETTINGS_HKD"),
                "RiskJudgeOtherChannel" to App.URLs.getValue("RiskJudgeOtherChannel"),
                "RiskBasedWebView" to App.URLs.getValue("RiskBasedWebView")
            )
        } else {
            return mapOf(
                "HTTPAPI" to App.URLs.getValue("LIVE_APIURL_USD"),
                "MarginHistory" to App.URLs.getValue("MARGINHISTORY_USD"),
                "ASStreamingSetting" to App.URLs.getValue("ASSTREAMINGSETTING_USD"),
                "SlippageSetting" to App.URLs.getValue("SLIPPAGESETTING_USD"),
                "PasswordSetting" to App.URLs.getValue("PASSWORDSETTING_USD"),

                "eDDAFastDeposit" to App.URLs.getValue("EDDA_FAST_DEPOSIT_USD"),
                "FundDeposit" to App.URLs.getValue("FUND_DEPOSIT_USD"),
                "WithdrawalFundTransfer" to App.URLs.getValue("WITHDRAWAL_FUND_TRANSFER_USD"),
                "ChangeOfClientInfo" to App.URLs.getValue("CHANGE_OF_CLIENT_INFO_USD"),
                "AccountReport" to App.URLs.getValue("REPORT_USD"),
                "SessionTimeoutSetting" to App.URLs.getValue("SESSIONTIMEOUTSETTINGS_USD"),
                "RiskJudgeOtherChannel" to App.URLs.getValue("RiskJudgeOtherChannel"),
                "RiskBasedWebView" to App.URLs.getValue("RiskBasedWebView")
            )
        }
    }
}
