/*
 * Turns incoming push payloads, given as maps keyed by MainEventParameter, into Android status-bar
 * notifications, with one handler per message kind. Each handler reads its fields from the map,
 * builds a NotificationCompat notification on a channel named in string resources, and attaches a
 * PendingIntent that reopens MainActivity with extras saying which kind launched it. It then posts
 * the notification and advances that kind's ID counter. The counters live in this singleton and
 * persist between calls, so each kind numbers from its own starting value. Every handler swallows
 * exceptions. The general handler can also show a banner, a dialog activity or the mini app,
 * depending on preferences.
 */
package jp.co.ixriria.ispeedfx.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.MainEventParameter
import jp.co.ixriria.ispeedfx.RSAKeyPair
import jp.co.ixriria.ispeedfx.ShowBannerEvent
import jp.co.ixriria.ispeedfx.alert.NotificationStyle
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.toBidAsk
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BidAskCode
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import org.greenrobot.eventbus.EventBus

object NotificationCommon {
    /**
     * Serves as both the notification ID and the PendingIntent request code for general messages,
     * and increases by one after each post, so a new message adds a separate entry instead of
     * replacing the last.
     */
    private var notifyID = 1

    /**
     * Each kind's counter starts a million above the previous one, so the third execution
     * notification gets ID 2000003. A range reaches the next kind's start only after a million
     * posts of one kind. All counters restart from these values when the process restarts.
     */
    private var authNotifyID = 1000001
    private var executionNotifyID = 2000001
    private var economicCalendarNotifyID = 3000001
    private var profitAndLossNotifyID = 4000001
    private var memberInformationNotifyID = 5000001
    private var newsNotifyID = 6000001

    /**
     * Read as an Android vibration pattern, the first value is a 100 ms delay and the rest
     * alternate on and off durations in milliseconds, giving four vibrations.
     */
    val VIBRATION_PATTERN = longArrayOf(100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L)

    /**
     * Gson target for the decrypted two-factor payload. The empty defaults remain when a JSON
     * field is absent, and handleMessageAuth treats an empty value as a reason to show nothing.
     */
    class PushSendData {
        @SerializedName("customerno")
        var customerno: String = ""

        @SerializedName("sessionid")
        var sessionid: String = ""
    }

    /**
     * Posts a general message on the default channel, with optional currency-pair and bid/ask
     * extras. It then raises a banner event if the app is in the foreground, or follows the
     * notification-style preference if not. Finally it may boot the mini app.
     */
    fun handleMessage(context: Context, param: Map<MainEventParameter, String>) {
        val currencyPairCode: String? = param[MainEventParameter.CURRENCY_PAIR_CODE]   // TKT: 通貨ペアコード
        val bidAsk: String? = param[MainEventParameter.BID_ASK]   // BBT: bid/ask コード

        // 設定で Push 通知が無効だったら何もしない
        if (!App.preferences.notification) {
            // Returning here skips everything below, including the banner, the dialog and the mini
            // app.
            return
        }

        try {
            // Newlines become spaces so the one-line content text reads as a single line. A
            // missing message stays null, which leaves the notification without text and also
            // skips the dialog below.
            val message = param[MainEventParameter.MESSAGE]?.replace("\n", " ")
            val notificationManager = NotificationManagerCompat.from(context.applicationContext)
            // This method does not create the default channel itself; it only names it by ID.
            val builder = NotificationCompat.Builder(context, context.resources.getString(R.string.default_notification_channel_id))

            builder.setSmallIcon(R.drawable.notification)
            builder.setContentTitle(context.resources.getString(R.string.app_name))
            builder.setContentText(message)
            builder.setAutoCancel(true)

            val intent = Intent(context, MainActivity::class.java)

            // Extras are added only when both the pair code and the bid/ask string are present.
            // For example, a ticker without a bid/ask code leaves the intent with no extras at
            // all.
            currencyPairCode?.let { ticker ->
                bidAsk?.let { bidAskString ->
                    val code = BidAskCode.fromCodeString(bidAskString)
                    // An unparsable bid/ask string yields a null code, which falls back to BID, so
                    // the extra always holds some rawValue.
                    val value = (code?.let { bidAskCode ->  bidAskCode.toBidAsk()} ?: BidAsk.BID).rawValue

                    // Notification に PendingIntent として注入する intent に通貨ペア、Bid/Ask を追加する
                    intent.putExtra(ArgumentKeys.CURRENCY_PAIR_CODE, ticker)
                    intent.putExtra(ArgumentKeys.BID_ASK, value)
                }

            }

            // PendingIntentのFLAG設定（Android12以降はFLAG_MUTABLEを明示する）
            val intentFlag = PendingIntent.FLAG_CANCEL_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)

            // PendingIntents are matched by request code and intent equality, with extras ignored.
            // Because notifyID differs for each message, FLAG_CANCEL_CURRENT does not cancel the
            // intent of an earlier, still-visible notification.
            builder.setContentIntent(PendingIntent.getActivity(context, notifyID, intent, intentFlag))
            notificationManager.notify(notifyID, builder.build())
            // The counter advances only after notify succeeds; if an exception is thrown before
            // this point, the next message reuses the same ID.
            notifyID++

            if (App.isAppForeground) {
                // バナー通知処理
                EventBus.getDefault().post(ShowBannerEvent(param.toMap()))
            }
            else {
                // Reached only when the app is in the background. The banner event is posted only
                // in the foreground, so the style preference is consulted only here.
                val notificationStyle = App.preferences.notificationStyle
                when (notificationStyle) {
                    NotificationStyle.NONE -> {}
                    // The BANNER branch does nothing, so a background message under this style
                    // produces only the status-bar notification.
                    NotificationStyle.BANNER -> {

                    }
                    NotificationStyle.DIALOG -> {
                        // The dialog receives the original message with its newlines, not the
                        // flattened text that was put in the notification.
                        if ( message != null) {
                            val i = Intent(context, AlertDialogActivity::class.java)
                            // FLAG_ACTIVITY_NEW_TASK is needed because this context is not
                            // necessarily an activity.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            i.putExtra(AlertDialogActivity.PARAMETER_TEXT1, param[MainEventParameter.MESSAGE])
                            i.putExtra(AlertDialogActivity.PARAMETER_TKT, param[MainEventParameter.CURRENCY_PAIR_CODE])
                            i.putExtra(AlertDialogActivity.PARAMETER_BBT, param[MainEventParameter.BID_ASK])
                            context.startActivity(i)
                        }
                    }
                }
            }

            // ミニアプリ起動設定
            if (App.preferences.notificationMiniApp) {
                // 他アプリの上に表示するの権限が無い場合には起動しない
                if (!Settings.canDrawOverlays(context)) {
                    // This return leaves the method, but the notification has already been posted
                    // and the banner or dialog already handled. Only the mini-app boot is skipped
                    // when overlay permission is missing.
                    return
                }
                App.instance.bootMiniApp()
            }
        }
        catch (e : Exception) {

        }
    }

    /**
     * Handles a two-factor push. It decrypts TFA_AUTH with the stored private key and checks that
     * the JSON inside has a customer number and a session ID. It then posts a high-importance
     * notification that opens MainActivity with the still-encrypted value.
     */
    fun handleMessageAuth(context: Context, param: Map<MainEventParameter, String>) {
        val title = param[MainEventParameter.TFA_TITLE] ?: ""
        val message = param[MainEventParameter.TFA_MESSAGE] ?: ""
        val token = param[MainEventParameter.TFA_TOKEN]
        // Without TFA_AUTH the method returns before loading keys or touching notifications.
        val auth = param[MainEventParameter.TFA_AUTH]
            ?:return

        try {
            // 鍵を読み込む
            val rsa = RSAKeyPair()
            // The key pair must be loaded before privateKey is read. A null key makes the non-null
            // assertion below throw, and the catch block absorbs that.
            rsa.load(context.applicationContext)

            // データを復号するのに PrivateKey を取り出す
            val privateKey = rsa.privateKey

            // 復号
            val text = rsa.decodeByPrivateKey(auth, privateKey!!)

            // An empty decrypted string returns from the method at once. A null result leaves data
            // null, so the assertion on the next line throws into the catch block.
            val data = text?.let {
                if (text == "") return

                Gson().fromJson(text, PushSendData::class.java)
            }
            // Both fields must be non-empty; for example, a payload with a session ID but no
            // customer number produces no notification.
            if (data!!.customerno == "" || data!!.sessionid == "") return

            val notificationManager = NotificationManagerCompat.from(context.applicationContext)

            val channelId = context.resources.getString(R.string.tfa_notification_channel_id)
            val channelName = context.resources.getString(R.string.tfa_notification_channel_name)
            // The channel is registered on every call. Registering an existing channel ID again
            // does not reset the importance the user chose; it can only update the name.
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)

            // With public visibility, the full notification appears on the lock screen.
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.enableVibration(true)

            notificationManager.createNotificationChannel(channel)

            val builder = NotificationCompat.Builder(context, channelId)

            builder.setSmallIcon(R.drawable.notification)
            builder.setContentTitle(context.resources.getString(R.string.app_name))
            // Title and message are joined with a newline into the single content text.
            builder.setContentText(title + "\n" + message)
            builder.setAutoCancel(true)
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
            builder.setPriority(Notification.PRIORITY_HIGH)

            val intent = Intent(context, MainActivity::class.java)
            // The intent carries the ciphertext and a start flag rather than the decrypted fields.
            // MainActivity therefore receives what it needs to open the two-factor screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            // 二要素認証暗号文の受け渡し
            intent.putExtra("TFA_AUTH", auth)
            // 二要素認証画面に遷移する為の情報
            intent.putExtra("START_BY_TFA_PUSH", true)

            // PendingIntentのFLAG設定（Android12以降はFLAG_MUTABLEを明示する）
            val intentFlag = PendingIntent.FLAG_CANCEL_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)

            // 通知経由でアプリを起動する場合の遷移先を指定し、Intentを登録する
            builder.setContentIntent(PendingIntent.getActivity(context, authNotifyID, intent, intentFlag))

            // 通知を表示
            notificationManager.notify(authNotifyID, builder.build())

            // 通知IDカウントアップ
            authNotifyID++

            if (App.isAppForeground) {
                // If the app is already showing, it also switches to the market tab. This happens
                // after the notification is posted.
                App.selectTab(NGFXViews.market)
            }
        }
        catch (e: Exception) {

        }
    }

    /**
     * Posts an execution notification whose title and text both come from the payload, unlike the
     * other handlers, which use the app name as the title.
     */
    fun handleMessageExecutionNotification(context: Context, param: Map<MainEventParameter, String>) {
        val title = param[MainEventParameter.EXECUTION_TITLE] ?: ""
        val message = param[MainEventParameter.EXECUTION_MESSAGE] ?: ""
        val token = param[MainEventParameter.EXECUTION_TOKEN]

        try {
            val notificationManager = NotificationManagerCompat.from(context.applicationContext)

            val localPushSendNo = App.preferences.executionNotificationIdNumber
            // The channel ID is the resource ID with the stored number appended, so a stored value
            // of 3 selects the base ID followed by "3". This method does not create that channel.
            val channelId = context.resources.getString(R.string.default_execution_notification_channel_id) + localPushSendNo
            val channelName = context.resources.getString(R.string.default_execution_notification_channel_name)

            val builder = NotificationCompat.Builder(context, channelId)

            builder.setSmallIcon(R.drawable.notification)
            builder.setContentTitle(title)
            builder.setContentText(message)
            builder.setAutoCancel(true)
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
            builder.setPriority(Notification.PRIORITY_HIGH)

            val intent = Intent(context, MainActivity::class.java)
            // These flags are shared by every launch intent below. CLEAR_TOP reuses an existing
            // MainActivity, and EXCLUDE_FROM_RECENTS keeps a notification launch out of the
            // recents list.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            // バックグラウンドで通知から起動する場合と、フォアグラウンドで起動済みとでハンドリングを分けるための情報
            intent.putExtra("START_BY_EXECUTION_NOTIFICATION", true)

            // PendingIntentのFLAG設定（Android12以降はFLAG_MUTABLEを明示する）
            val intentFlag = PendingIntent.FLAG_CANCEL_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // 通知経由でアプリを起動する場合の遷移先を指定し、Intentを登録する
            builder.setContentIntent(PendingIntent.getActivity(context, executionNotifyID, intent, intentFlag))

            // 通知を表示
            notificationManager.notify(executionNotifyID, builder.build())

            // 通知IDカウントアップ
            executionNotifyID++
        }
        catch (e: Exception) {
        }
    }

    /**
     * Posts an economic-calendar message under the app name, on its own channel and with its own
     * counter.
     */
    fun handleMessageEconomicCalendarNotification(context: Context, param: Map<MainEventParameter, String>) {
        val message = param[MainEventParameter.ECONOMIC_CALENDAR_MESSAGE] ?: ""
        val img = param[MainEventParameter.ECONOMIC_CALENDAR_IMG]
        val token = param[MainEventParameter.ECONOMIC_CALENDAR_TOKEN]

        try {
            val title = context.resources.getString(R.string.app_name)
            val notificationManager = NotificationManagerCompat.from(context.applicationContext)

            val channelId = context.resources.getString(R.string.default_economic_calendar_notification_channel_id)
            val channelName = context.resources.getString(R.string.default_economic_calendar_notification_channel_name)

            val builder = NotificationCompat.Builder(context, channelId)

            builder.setSmallIcon(R.drawable.notification)
            builder.setContentTitle(title)
            builder.setContentText(message)
            // BigTextStyle lets the expanded notification show the whole message; the collapsed
            // view shows only the first line.
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
            builder.setAutoCancel(true)
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
            builder.setPriority(Notification.PRIORITY_HIGH)

            val intent = Intent(context, MainActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            // バックグラウンドで通知から起動する場合と、フォアグラウンドで起動済みとでハンドリングを分けるための情報
            intent.putExtra("START_BY_ECONOMIC_CALENDAR_NOTIFICATION", true)

            // PendingIntentのFLAG設定（Android12以降はFLAG_MUTABLEを明示する）
            val intentFlag = PendingIntent.FLAG_CANCEL_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // 通知経由でアプリを起動する場合の遷移先を指定し、Intentを登録する
            builder.setContentIntent(PendingIntent.getActivity(context, economicCalendarNotifyID, intent, intentFlag))

            // 通知を表示
            notificationManager.notify(economicCalendarNotifyID, builder.build())

            // 通知IDカウントアップ
            economicCalendarNotifyID++
        }
        catch (e: Exception) {
        }
    }

    /**
     * Same flow as the economic-calendar handler on the profit-and-loss channel, but without
     * BigTextStyle, so only the single-line content text is shown.
     */
    fun handleMessageProfitAndLossNotification(context: Context, param: Map<MainEventParameter, String>) {
        val message = param[MainEventParameter.PROFIT_AND_LOSS_MESSAGE] ?: ""
        val token = param[MainEventParameter.PROFIT_AND_LOSS_TOKEN]

        try {
            val title = context.resources.getString(R.string.app_name)
            val notificationManager = NotificationManagerCompat.from(context.applicationContext)

            val channelId = context.resources.getString(R.string.default_profit_and_loss_notification_channel_id)
            val channelName = context.resources.getString(R.string.default_profit_and_loss_notification_channel_name)

            val builder = NotificationCompat.Builder(context, channelId)

            builder.setSmallIcon(R.drawable.notification)
            builder.setContentTitle(title)
            builder.setContentText(message)
            builder.setAutoCancel(true)
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
            builder.setPriority(Notification.PRIORITY_HIGH)

            val intent = Intent(context, MainActivity::class.java)
            // The boolean extra tells MainActivity that the launch came from a profit-and-loss
            // notification.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            // バックグラウンドで通知から起動する場合と、フォアグラウンドで起動済みとでハンドリングを分けるための情報
            intent.putExtra("START_BY_PROFIT_AND_LOSS_NOTIFICATION", true)

            // PendingIntentのFLAG設定（Android12以降はFLAG_MUTABLEを明示する）
            val intentFlag = PendingIntent.FLAG_CANCEL_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // 通知経由でアプリを起動する場合の遷移先を指定し、Intentを登録する
            builder.setContentIntent(PendingIntent.getActivity(context, profitAndLossNotifyID, intent, intentFlag))

            // 通知を表示
            notificationManager.notify(profitAndLossNotifyID, builder.build())

            // 通知IDカウントアップ
            profitAndLossNotifyID++
        }
        catch (e: Exception) {
        }
    }

    fun handleMessageMemberInformationNotification(context: Context, param: Map<MainEventParameter, String>) {
        val message = param[MainEventParameter.MEMBER_INFORMATION_MESSAGE] ?: ""
        val token = param[MainEventParameter.MEMBER_INFORMATION_TOKEN]
        // A missing or non-numeric ID becomes 0. This integer, not a boolean, is the value of the
        // start extra below.
        val id = param[MainEventParameter.MEMBER_INFORMATION_ID]?.toIntOrNull() ?: 0

        try {
            val title = context.resources.getString(R.string.app_name)
            val notificationManager = NotificationManagerCompat.from(context.applicationContext)

            val channelId = context.resources.getString(R.string.default_member_information_notification_channel_id)
            val channelName = context.resources.getString(R.string.default_member_information_notification_channel_name)

            val builder = NotificationCompat.Builder(context, channelId)

            builder.setSmallIcon(R.drawable.notification)
            builder.setContentTitle(title)
            builder.setContentText(message)
            // The full message is shown when the notification is expanded.
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
            builder.setAutoCancel(true)
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
            builder.setPriority(Notification.PRIORITY_HIGH)

            val intent = Intent(context, MainActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            // バックグラウンドで通知から起動する場合と、フォアグラウンドで起動済みとでハンドリングを分けるための情報
            intent.putExtra("START_BY_MEMBER_INFORMATION_NOTIFICATION", id)

            // PendingIntentのFLAG設定（Android12以降はFLAG_MUTABLEを明示する）
            val intentFlag = PendingIntent.FLAG_CANCEL_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // 通知経由でアプリを起動する場合の遷移先を指定し、Intentを登録する
            builder.setContentIntent(PendingIntent.getActivity(context, memberInformationNotifyID, intent, intentFlag))

            // 通知を表示
            notificationManager.notify(memberInformationNotifyID, builder.build())

            // 通知IDカウントアップ
            memberInformationNotifyID++
        }
        catch (e: Exception) {
        }
    }

    /**
     * Posts a news notification. Its launch intent carries all eight news fields joined into one
     * string.
     */
    fun handleMessageNewsNotification(context: Context, param: Map<MainEventParameter, String>) {
        val message: String = param[MainEventParameter.NEWS_MESSAGE] ?: ""
        val source: String = param[MainEventParameter.NEWS_SOURCE] ?: ""
        val sourceName: String = param[MainEventParameter.NEWS_SOURCE_NAME] ?: ""
        val execDate: String = param[MainEventParameter.NEWS_EXEC_DATE] ?: ""
        val bodyCode: String = param[MainEventParameter.NEWS_BODY_CODE] ?: ""
        val bodyDate: String = param[MainEventParameter.NEWS_BODY_DATE] ?: ""
        val premiumFlag: String = param[MainEventParameter.NEWS_PREMIUM_FLAG] ?: ""
        // Every field defaults to an empty string, so the joined extra always has eight positions.
        val code = param[MainEventParameter.NEWS_CODE] ?: ""

        try {
            val title = context.resources.getString(R.string.app_name)
            val notificationManager = NotificationManagerCompat.from(context.applicationContext)

            val channelId = context.resources.getString(R.string.default_news_notification_channel_id)
            val channelName = context.resources.getString(R.string.default_news_notification_channel_name)

            val builder = NotificationCompat.Builder(context, channelId)

            builder.setSmallIcon(R.drawable.notification)
            builder.setContentTitle(title)
            builder.setContentText(message)
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
            builder.setAutoCancel(true)
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
            builder.setPriority(Notification.PRIORITY_HIGH)

            val intent = Intent(context, MainActivity::class.java)
            // The news extra joins message, source, source name, exec date, body code, body date,
            // premium flag and code in that order, separated by ":". When every field is empty it
            // becomes seven colons, ":::::::".
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            // バックグラウンドで通知から起動する場合と、フォアグラウンドで起動済みとでハンドリングを分けるための情報
            intent.putExtra("START_BY_NEWS_NOTIFICATION",
                message + ":" + source + ":" + sourceName + ":" +
                        execDate + ":" + bodyCode + ":" + bodyDate + ":" +
                        premiumFlag + ":" + code)

            // PendingIntentのFLAG設定（Android12以降はFLAG_MUTABLEを明示する）
            val intentFlag = PendingIntent.FLAG_CANCEL_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // 通知経由でアプリを起動する場合の遷移先を指定し、Intentを登録する
            builder.setContentIntent(PendingIntent.getActivity(context, newsNotifyID, intent, intentFlag))

            // 通知を表示
            notificationManager.notify(newsNotifyID, builder.build())

            // 通知IDカウントアップ
            newsNotifyID++
        }
        catch (e: Exception) {
        }
    }
}
