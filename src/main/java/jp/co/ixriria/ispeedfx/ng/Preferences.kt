/*
 * Holds the app's user settings in memory and moves them to and from App.globalStore. restore()
 * fills most fields from stored keys, then repairs empty or out-of-range values. save() writes the
 * general settings back, commits, and can post a PreferencesUpdatedEvent; notification, execution
 * notification, language, streaming and account data have their own save methods. A device uuid,
 * kept in a separate "id" SharedPreferences file, is set by checkUUID before accounts or the SSO
 * token are loaded or saved, because each of those hands uuid on.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context

import java.util.UUID

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.ixriria.ispeedfx.alert.ExecutionNotificationStyle
import jp.co.ixriria.ispeedfx.alert.NotificationStyle
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.TickIndicator
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.util.Crypto

import org.greenrobot.eventbus.EventBus

/**
 * Each value starts at the default shown here and keeps it when restore() finds no stored entry,
 * because most reads in restore pass the current value as their default.
 */
class Preferences {
    val PATTERN_LOCK_SERVICE_NAME = "pattern_lock"
    val realTimeInterval = 1000
    val oneHalfTimeInterval = 999
    val highSpeedIntervalValueBorder = 990
    /**
     * The JvmName on the getter and setter renames the JVM accessors so they do not clash with the
     * explicit getUpdateInterval and setUpdateInterval functions near the end of the class; the
     * other annotated properties work the same way.
     */
    @get:JvmName("updateIntervalValue") @set:JvmName("updateIntervalValue") var updateInterval = 1
    @get:JvmName("demoUpdateIntervalValue") @set:JvmName("demoUpdateIntervalValue") var demoUpdateInterval = 5
    @get:JvmName("visitorUpdateIntervalValue") @set:JvmName("visitorUpdateIntervalValue") var visitorUpdateInterval = 1
    var theme = "Classic"
    var sound = ""
    var tabs = arrayOf(100, 101, 102, 103, 104, 199)
    var newsSource = ""
    var currencyPairDisplayMode = CurrencyPairDisplayMode.NORMAL
    var isDisplayCountryFlags = true
    var orderInquiryMode = OrderInquiryMode.EDITABLE

    var flashStreamingPanel = true
    var confirmSettlementOrder = true
    var attentionASSPeedOrder = true
    var attentionASStreamingOrder = true

    /**
     * These Account objects are loaded in restore() and saved in saveAccount(), each time with
     * uuid as the argument; getAccount returns only the first two.
     */
    @get:JvmName("liveAccountValue") var liveAccount = Account()
    @get:JvmName("demoAccountValue") var demoAccount = Account()
    var patternLock = Account()
    /**
     * Read in restore() only when App.isVillage() is false, and then with an empty string as the
     * default rather than the current value.
     */
    @set:JvmName("autoLoginValue") var autoLogin = ""
    var shouldShowPassKeyLoginButton = false
    var shouldShowPassKeyAppeal = true

    // FXTrade
    var rateDelta = 0.1
    var slippageDelta = 0.1

    var rateQuickInputs = mutableListOf(0.1, 1.0)
    var quantityQuickInputs = mutableListOf(1, 3, 5, 10)
    var slippageQuickInputs = mutableListOf(0.1, 0.3, 0.5, 1.0)
    var plWidthQuickInputs = mutableListOf(10.0, 30.0, 50.0, 100.0)
    @get:JvmName("defaultExpirationValue") @set:JvmName("defaultExpirationValue") var defaultExpiration = ExpirationCode.TODAY
    /**
     * Null when no default side is set; it is saved as an empty code string and read back through
     * BuySellCode.fromCodeString.
     */
    @get:JvmName("defaultBuySellValue") @set:JvmName("defaultBuySellValue") var defaultBuySell: BuySellCode? = null

    /**
     * Index into NG.COLORS. getPositiveColor uses the first and getNegativeColor the second of the
     * pair at this index, so the value must stay within that collection's bounds or those calls
     * throw.
     */
    var color = 2

    var notificationStyle = NotificationStyle.NONE

    var notificationMiniApp = false
    var executionNotificationStyle = ExecutionNotificationStyle.NONE

    @get:JvmName("registationIDValue") @set:JvmName("registationIDValue") var registationID = ""
    var tryLoginService = ""
    var lastLoginService = ""

    var menuAccountInfoOpened = false
    var closedMenuAccount = false

    var rateSelection = NGFXViews.asSpeed

    // ロック種別
    var appLock = AppLock.NONE

    /**
     * Empty until checkUUID runs; after that it holds a 36-character string, either taken from the
     * "id" preferences file or newly written to it.
     */
    var uuid = ""

    @get:JvmName("languageValue") @set:JvmName("languageValue") var language = ""
    var bookType = ""

    var notification = false
    var notificationVibration = false
    var notificationSound = false
    var liveLoginCount = 0
    @set:JvmName("isHKLiveLoginFlagForHKDemoPromotionValue") var isHKLiveLoginFlagForHKDemoPromotion = false

    var passkeyAppealResetDate = 0

    var executionNotification = false
    var executionNotificationVibration = false
    var executionNotificationSound = false

    var executionNotificationIdNumber = "0"

    @set:JvmName("streamingConfirmModeValue") var streamingConfirmMode = true
    @set:JvmName("streamingInputTypeValue") var streamingInputType = "Rate"
    @set:JvmName("streamingAdvancedModeValue") var streamingAdvancedMode = false
    @set:JvmName("streamingLimitPipsValue") var streamingLimitPips = 0.0
    @set:JvmName("streamingStopPipsValue") var streamingStopPips = 0.0
    @set:JvmName("streamingTrailPipsValue") var streamingTrailPips = 50.0 // Trail

    var oldSessionId = ""

    init {
        // For the "hk" build the live update interval starts at oneHalfTimeInterval (999) instead
        // of 1; restore() still overrides it when a stored value exists.
        when (BuildConfig.Country) {
            "hk" -> {
                updateInterval = oneHalfTimeInterval
            }
        }
    }

    /**
     * Accepts the stored uuid only when it has exactly 36 characters, the length of
     * UUID.toString(). A missing, null or other-length value is replaced by a fresh random UUID,
     * which is stored and assigned. For example, a stored 20-character value is discarded and a
     * new one is generated.
     */
    private fun checkUUID() {
        App.instance.getSharedPreferences("id", Context.MODE_PRIVATE).let {
            if (it.contains("uuid")) {
                val x = it.getString("uuid", null) ?: ""

                if (x.length == 36) {
                    uuid = x

                    return
                }
            }

            with(it.edit()) {
                val x = UUID.randomUUID().toString()
                putString("uuid", x).apply()
                commit()

                uuid = x
            }
        }
    }

    /**
     * Order matters here. checkUUID runs first so uuid is set before the accounts are loaded with
     * it. The empty-value repairs at the end run after every read, so they also cover empty
     * strings that came from the store.
     */
    fun restore() {
        App.globalStore.let {
            checkUUID()

            registationID = it.string(StoreKeys.PUSH_REGISTERATION_ID, registationID)

            menuAccountInfoOpened = it.boolean(StoreKeys.MENU_ACCOUNT_INFO_OPENED, menuAccountInfoOpened)

            updateInterval = it.int(StoreKeys.UPDATE_INTERVAL, updateInterval)

            // A value of -1 marks a missing visitor key. The fallback reads the demo key before
            // the demo value is rounded below. So a stored demo value of 3 gives
            // visitorUpdateInterval 3, while demoUpdateInterval becomes 5.
            visitorUpdateInterval = it.int(StoreKeys.VISITOR_UPDATE_INTERVAL, -1)
            if (visitorUpdateInterval == -1) {
                // まだもとの設定に変更設定されていない
                visitorUpdateInterval = it.int(StoreKeys.DEMO_UPDATE_INTERVAL, 1)
            }

            // Values of 0 or below, and of 5 or above, pass the next check unchanged; only 1 to 4
            // are raised.
            demoUpdateInterval = it.int(StoreKeys.DEMO_UPDATE_INTERVAL, demoUpdateInterval)

            // 1〜4 は 5 に切り上げる
            if (1 <= demoUpdateInterval && demoUpdateInterval < 5) {
                demoUpdateInterval = 5
            }
            theme = it.string(StoreKeys.THEME, theme)
            sound = it.string(StoreKeys.SOUND, sound)
            // The stored list is cast unchecked to List<Int>; because of type erasure, element
            // types are not checked at this point.
            tabs = (it.list(StoreKeys.TABS, tabs.toList()) as List<Int>).toTypedArray()

            color = it.int(StoreKeys.COLOR, color)

            rateSelection = it.string(StoreKeys.RATE_SELECTION, rateSelection)

            flashStreamingPanel = it.boolean(StoreKeys.FLASH_STREAMING_PANEL, flashStreamingPanel)

            // 決済注文確認ダイアログ
            confirmSettlementOrder = it.boolean(StoreKeys.CONFIRM_SETTLEMENT_ORDER, confirmSettlementOrder)
            attentionASSPeedOrder = it.boolean(StoreKeys.ATTENTION_AS_SPEED_ORDER, attentionASSPeedOrder)
            attentionASStreamingOrder = it.boolean(StoreKeys.ATTENTION_AS_STREAMING_ORDER, attentionASStreamingOrder)

            // HKデモプロモーション用の項目
            liveLoginCount = it.int(StoreKeys.LIVE_LOGIN_COUNT, liveLoginCount)
            isHKLiveLoginFlagForHKDemoPromotion = it.boolean(StoreKeys.IS_HK_LIVE_LOGIN_FLAG_FOR_HK_DEMO_PROMOTION, isHKLiveLoginFlagForHKDemoPromotion)

            // When App.isVillage() is true, these auto-login and passkey fields are not read and
            // keep their current values.
            if (!App.isVillage()) {
                autoLogin = it.string(StoreKeys.AUTO_LOGIN, "")
                // パスキーログインボタンの表示・非表示
                shouldShowPassKeyLoginButton = it.boolean(StoreKeys.SHOULD_SHOW_PASS_KEY_LOGIN_BUTTON, false)

                shouldShowPassKeyAppeal = it.boolean(StoreKeys.SHOULD_SHOW_PASS_KEY_APPEAL, true)

                passkeyAppealResetDate = it.int(StoreKeys.PASS_KEY_APPEAL_RESET_DATE, 0)
            }
            (CurrencyPairDisplayMode.fromString(it.string(StoreKeys.CURRENCY_PAIR_DISPLAY, CurrencyPairDisplayMode.NORMAL.codeString)))?.let {
                currencyPairDisplayMode = it
            }
            isDisplayCountryFlags = it.boolean(StoreKeys.IS_DISPLAY_COUNTRY_FLAGS, isDisplayCountryFlags)
            newsSource = it.string(StoreKeys.NEWS_SOURCE, newsSource)

            // FXTrade
            rateDelta = it.double(StoreKeys.RATE_DELTA, rateDelta)
            slippageDelta = it.double(StoreKeys.SLIPPAGE_DELTA, slippageDelta)
            // These unchecked casts keep whatever element types the store returns; the loops below
            // convert each element to the declared type.
            rateQuickInputs = (it.list(StoreKeys.RATE_QUICK_INPUTS, rateQuickInputs) as List<Double>).toMutableList()
            quantityQuickInputs = (it.list(StoreKeys.QUANTITY_QUICK_INPUTS, quantityQuickInputs) as List<Int>).toMutableList()
            slippageQuickInputs = (it.list(StoreKeys.SLIPPAGE_QUICK_INPUTS, slippageQuickInputs) as List<Double>).toMutableList()

            plWidthQuickInputs = (it.list(StoreKeys.PL_WIDTH_QUICK_INPUTS, plWidthQuickInputs) as List<Double>).toMutableList()

            // 保存値の数値型をそろえる
            for (i in rateQuickInputs.indices) {
                // Each element is treated as a Number and converted, so an integer read back into
                // a Double list becomes a Double. A non-numeric element makes the cast throw
                // ClassCastException.
                rateQuickInputs[i] = (rateQuickInputs[i] as Number).toDouble()
            }
            for (i in quantityQuickInputs.indices) {
                // toInt truncates, so an element read back as 3.0 becomes 3 and 2.7 would become
                // 2.
                quantityQuickInputs[i] = (quantityQuickInputs[i] as Number).toInt()
            }
            for (i in slippageQuickInputs.indices) {
                slippageQuickInputs[i] = (slippageQuickInputs[i] as Number).toDouble()
            }

            for (i in plWidthQuickInputs.indices) {
                plWidthQuickInputs[i] = (plWidthQuickInputs[i] as Number).toDouble()
            }

            // The default here is AppLock.NONE rather than the current value. A stored empty
            // string is turned back into AppLock.NONE at the end of restore().
            appLock = it.string(StoreKeys.APP_LOCK, AppLock.NONE)
            lastLoginService = it.string(StoreKeys.LAST_LOGIN_SERVICE, lastLoginService)
            // The result of fromCodeString is assigned with no fallback. orderInquiryMode and
            // defaultExpiration below differ: they keep their current value when parsing yields
            // null.
            defaultBuySell = BuySellCode.fromCodeString(
                it.string(
                    StoreKeys.DEFAULT_BUY_SELL,
                    defaultBuySell?.codeString ?: ""
                )
            )
            orderInquiryMode = OrderInquiryMode.fromString(
                it.string(
                    StoreKeys.ORDER_INQUIRY_INITIAL,
                    orderInquiryMode.string
                )
            ) ?: orderInquiryMode
            defaultExpiration = ExpirationCode.fromCodeString(
                it.string(
                    StoreKeys.DEFAULT_EXPIRATION,
                    defaultExpiration.codeString
                )
            ) ?: defaultExpiration

            // Accounts
            liveAccount.load(uuid)
            // Each account is read with the uuid that checkUUID set at the top of restore().
            demoAccount.load(uuid)
            patternLock.load(uuid)
        }
        // Both notification groups are restored through their own methods, so their fields are
        // read the same way whether called from here or on their own.
        restoreNotification()
        restoreExecutionNotification()

        // The streaming settings use literal key strings that must match those written by
        // saveStreamingMode; save() does not write them.
        App.globalStore.run {
            bookType = string("bookType", bookType)
            streamingAdvancedMode = boolean("streamingAdvancedMode", streamingAdvancedMode)
            streamingConfirmMode = boolean("streamingConfirmMode", streamingConfirmMode)
            streamingInputType = string("streamingInputTYpe", streamingInputType)

            streamingLimitPips = double("streamingLimitPips", streamingLimitPips)
            streamingStopPips = double("streamingStopPips", streamingStopPips)
            streamingTrailPips = double("streamingTrailPips", streamingTrailPips)

            oldSessionId = string(StoreKeys.OLD_SESSION_ID, oldSessionId)
        }

        // Empty strings can come from the store or from the field defaults. On a first run, sound
        // starts as "" and reads back "", so it ends as "none".
        if (sound.isEmpty()) {
            sound = "none"
        }

        if (appLock.isEmpty()) {
            appLock = AppLock.NONE
        }

        if (rateSelection.isEmpty()) {
            rateSelection = NGFXViews.asSpeed
        }
    }

    /**
     * Writes the general settings in one batch and commits. Notification, execution notification,
     * language and streaming fields are written only by their own save methods. With notify true,
     * the default EventBus receives a PreferencesUpdatedEvent after the commit.
     */
    fun save(notify: Boolean = true) {
        App.globalStore.run {
            set(StoreKeys.PUSH_REGISTERATION_ID, registationID)

            set(StoreKeys.MENU_ACCOUNT_INFO_OPENED, menuAccountInfoOpened)

            set(StoreKeys.UPDATE_INTERVAL, updateInterval)
            set(StoreKeys.DEMO_UPDATE_INTERVAL, demoUpdateInterval)
            set(StoreKeys.VISITOR_UPDATE_INTERVAL, visitorUpdateInterval)
            set(StoreKeys.THEME, theme)
            set(StoreKeys.SOUND, sound)
            set(StoreKeys.APP_LOCK, appLock)
            set(StoreKeys.NEWS_SOURCE, newsSource)
            set(StoreKeys.CURRENCY_PAIR_DISPLAY, currencyPairDisplayMode.codeString)
            set(StoreKeys.IS_DISPLAY_COUNTRY_FLAGS, isDisplayCountryFlags)
            set(StoreKeys.ORDER_INQUIRY_INITIAL, orderInquiryMode.string)

            set(StoreKeys.FLASH_STREAMING_PANEL, flashStreamingPanel)

            // 決済注文確認ダイアログ
            set(StoreKeys.CONFIRM_SETTLEMENT_ORDER, confirmSettlementOrder)
            set(StoreKeys.ATTENTION_AS_SPEED_ORDER, attentionASSPeedOrder)
            set(StoreKeys.ATTENTION_AS_STREAMING_ORDER, attentionASStreamingOrder)

            set(StoreKeys.TABS, tabs.toList())
            set(StoreKeys.COLOR, color)

            set(StoreKeys.AUTO_LOGIN, autoLogin)

            // FXTrade
            set(StoreKeys.RATE_DELTA, rateDelta)
            set(StoreKeys.SLIPPAGE_DELTA, slippageDelta)
            set(StoreKeys.RATE_QUICK_INPUTS, rateQuickInputs)
            set(StoreKeys.QUANTITY_QUICK_INPUTS, quantityQuickInputs)
            set(StoreKeys.SLIPPAGE_QUICK_INPUTS, slippageQuickInputs)

            set(StoreKeys.PL_WIDTH_QUICK_INPUTS, plWidthQuickInputs)

            set(StoreKeys.DEFAULT_BUY_SELL, defaultBuySell?.codeString ?: "")
            set(StoreKeys.DEFAULT_EXPIRATION, defaultExpiration.codeString ?: "")

            set(StoreKeys.LAST_LOGIN_SERVICE, lastLoginService)

            set(StoreKeys.CLOSED_MENU_ACCOUNT, closedMenuAccount)
            set(StoreKeys.RATE_SELECTION, rateSelection)

            set("bookType", bookType)

            set(StoreKeys.LIVE_LOGIN_COUNT, liveLoginCount)
            set(StoreKeys.IS_HK_LIVE_LOGIN_FLAG_FOR_HK_DEMO_PROMOTION, isHKLiveLoginFlagForHKDemoPromotion)
            commit()
        }

        if (notify) {
            EventBus.getDefault().post(PreferencesUpdatedEvent())
        }
    }

    /**
     * Saving is skipped entirely when App.isVillage() is true. Otherwise the three accounts are
     * saved with uuid, and the general settings are written through save(false), which posts no
     * PreferencesUpdatedEvent.
     */
    fun saveAccount() {
        checkUUID()

        if (!App.isVillage()) {
            liveAccount.save(uuid)
            demoAccount.save(uuid)
            patternLock.save(uuid)
            save(false)
        }
    }

    /**
     * Maps the two accepted service names to the live or demo account. Any other name, including
     * PATTERN_LOCK_SERVICE_NAME, gives null.
     */
    fun getAccount(serviceName: String): Account? {
        return when (serviceName) {
            "RakutenFX" -> liveAccount
            "RakutenFXDemo" -> demoAccount
            else -> null
        }
    }

    /**
     * The token is encrypted by a Crypto built from uuid. If encrypt returns null, an empty string
     * is stored, which getSSOToken then treats as no token and answers null.
     */
    fun saveSSOToken(token: String) {
        checkUUID()

        val crypto = Crypto(uuid)

        App.globalStore.set("ssoToken", crypto.encrypt(token) ?: "")
    }

    /**
     * Returns null when the "ssoToken" entry is missing or empty. Otherwise it builds the same
     * uuid-based Crypto as saveSSOToken and returns whatever decrypt yields.
     */
    fun getSSOToken(): String? {
        App.globalStore.let {
            val encryptedToken = it.string("ssoToken")

            if (encryptedToken != null && encryptedToken.isNotEmpty()) {
                checkUUID()

                val crypto = Crypto(uuid)

                return crypto.decrypt(encryptedToken)
            }
        }

        return null
    }

    // 設定画面 - プッシュ通知
    fun saveNotification() {
        App.globalStore.run {
            set(StoreKeys.NOTIFICATION, notification)
            set(StoreKeys.NOTIFICATION_STYLE, notificationStyle)
            set(StoreKeys.NOTIFICATION_MINIAPP, notificationMiniApp)

            commit()
        }
    }

    /**
     * Called from restore() and usable on its own; each read falls back to the current field
     * value.
     */
    fun restoreNotification() {
        App.globalStore.let {
            notification = it.boolean(StoreKeys.NOTIFICATION, notification)
            notificationStyle = it.int(StoreKeys.NOTIFICATION_STYLE, notificationStyle)

            // Dialogは非サポート(NONE) に変更
            if (notificationStyle == NotificationStyle.DIALOG) {
                notificationStyle = NotificationStyle.NONE
            }

            // defaultBuySell is read here too, with the same key and default as in restore(), so
            // calling this method alone also refreshes it.
            defaultBuySell = BuySellCode.fromCodeString(
                it.string(StoreKeys.DEFAULT_BUY_SELL, defaultBuySell?.codeString ?: "")
            )
            notificationVibration = it.boolean(StoreKeys.NOTIFICATION_VIBRATION, notificationVibration)
            notificationSound = it.boolean(StoreKeys.NOTIFICATION_SOUND, notificationSound)

            // miniアプリのOn/Offを保持
            notificationMiniApp = it.boolean(StoreKeys.NOTIFICATION_MINIAPP, notificationMiniApp)
        }
    }

    /**
     * Writes the id number, flag and style, then commits. The vibration and sound fields are read
     * in restoreExecutionNotification but are not written here.
     */
    fun saveExecutionNotification() {
        App.globalStore.run {
            set(StoreKeys.EXECUTION_NOTIFICATION_NUMBER, executionNotificationIdNumber)
            set(
                StoreKeys.EXECUTION_NOTIFICATION,
                executionNotification
            )
            set(
                StoreKeys.EXECUTION_NOTIFICATION_STYLE,
                executionNotificationStyle
            )

            commit()
        }
    }

    fun restoreExecutionNotification() {
        App.globalStore.let {
            executionNotificationIdNumber = it.string(StoreKeys.EXECUTION_NOTIFICATION_NUMBER, executionNotificationIdNumber)
            executionNotification = it.boolean(StoreKeys.EXECUTION_NOTIFICATION, executionNotification)
            executionNotificationStyle = it.int(StoreKeys.EXECUTION_NOTIFICATION_STYLE, executionNotificationStyle)
            executionNotificationVibration = it.boolean(StoreKeys.EXECUTION_NOTIFICATION_VIBRATION, executionNotificationVibration)
            executionNotificationSound = it.boolean(StoreKeys.EXECUTION_NOTIFICATION_SOUND, executionNotificationSound)
        }
    }

    /**
     * True when either the notification vibration key or the notification sound key is present in
     * the store; removeOldNotification deletes both and commits.
     */
    fun existsOldNotification(): Boolean {
        val store = App.globalStore

        return store.contains(StoreKeys.NOTIFICATION_VIBRATION) ||
            store.contains(StoreKeys.NOTIFICATION_SOUND)
    }

    fun removeOldNotification() {
        App.globalStore.run {
            remove(StoreKeys.NOTIFICATION_VIBRATION)
            remove(StoreKeys.NOTIFICATION_SOUND)

            commit()
        }
    }

    // the Java-style accessors and the colour properties that callers use
    fun getUpdateInterval() = updateInterval
    fun setUpdateInterval(value: Int) { updateInterval = value }
    fun getDemoUpdateInterval() = demoUpdateInterval
    fun setDemoUpdateInterval(value: Int) { demoUpdateInterval = value }
    fun getVisitorUpdateInterval() = visitorUpdateInterval
    fun setVisitorUpdateInterval(value: Int) { visitorUpdateInterval = value }
    fun getLanguage() = language
    fun setLanguage(value: String) { language = value }
    fun getLiveAccount() = liveAccount
    fun getDemoAccount() = demoAccount
    fun setAutoLogin(value: String) { autoLogin = value }
    fun getRegistationID() = registationID
    fun setRegistationID(value: String) { registationID = value }
    fun getDefaultBuySell() = defaultBuySell
    fun setDefaultBuySell(value: BuySellCode?) { defaultBuySell = value }
    fun getDefaultExpiration() = defaultExpiration
    fun setDefaultExpiration(value: ExpirationCode) { defaultExpiration = value }
    fun setStreamingTrailPips(value: Double) { streamingTrailPips = value }
    fun setStreamingAdvancedMode(value: Boolean) { streamingAdvancedMode = value }
    fun setStreamingInputType(value: String) { streamingInputType = value }
    fun setStreamingLimitPips(value: Double) { streamingLimitPips = value }
    fun setStreamingStopPips(value: Double) { streamingStopPips = value }
    fun setStreamingConfirmMode(value: Boolean) { streamingConfirmMode = value }
    fun setHKLiveLoginFlagForHKDemoPromotion(value: Boolean) { isHKLiveLoginFlagForHKDemoPromotion = value }
    /**
     * Read-only properties that delegate to the color functions below. Their getters carry JVM
     * names so they do not clash with getPositiveColor and the others.
     */
    val positiveColor: Int @JvmName("positiveColorValue") get() = getPositiveColor()
    val negativeColor: Int @JvmName("negativeColorValue") get() = getNegativeColor()
    val neutralColor: Int @JvmName("neutralColorValue") get() = getNeutralColor()

    fun getPositiveColor(): Int {
        return NG.COLORS[color].first
    }

    fun getNegativeColor(): Int {
        return NG.COLORS[color].second
    }

    fun getNeutralColor(): Int {
        return Skin.neutral
    }

    /**
     * UP and DOWN map to the positive and negative colors; any other indicator falls back to the
     * neutral color.
     */
    fun getColorForTickIndicator(indicator: TickIndicator): Int {
        return when (indicator) {
            TickIndicator.UP -> getPositiveColor()
            TickIndicator.DOWN -> getNegativeColor()
            else -> getNeutralColor()
        }
    }

    /**
     * Null, zero and NaN all give the neutral color, since NaN fails both comparisons. For
     * example, 0.25 gives the positive color and -0.25 the negative one.
     */
    fun getColorForValue(value: Double?): Int {
        return when {
            value == null -> getNeutralColor()
            0 < value -> getPositiveColor()
            value < 0 -> getNegativeColor()
            else -> getNeutralColor()
        }
    }

    /**
     * Only this pair reads and writes the language, under the literal "language" key; restore()
     * and save() leave it alone.
     */
    fun restoreLanguage() {
        App.globalStore.let {
            language = it.string("language", language)
        }
    }

    fun saveLanguage() {
        App.globalStore.run {
            set("language", language)
            commit()
        }
    }

    /**
     * Writes all six streaming fields and commits; restore() reads the same literal keys back.
     */
    fun saveStreamingMode() {
        App.globalStore.run {
            set("streamingAdvancedMode", streamingAdvancedMode)
            set("streamingConfirmMode", streamingConfirmMode)
            set("streamingInputTYpe", streamingInputType)
            set("streamingLimitPips", streamingLimitPips)
            set("streamingStopPips", streamingStopPips)
            set("streamingTrailPips", streamingTrailPips)
            commit()
        }
    }
}
