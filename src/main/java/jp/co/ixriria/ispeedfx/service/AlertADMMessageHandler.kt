/*
 * Receives Amazon Device Messaging pushes, turns them into app notifications, and records the
 * device's push registration ID. onMessage reads the message extras and picks a branch by the
 * "type" string. It copies only the fields that branch knows into a map keyed by
 * MainEventParameter and passes the map to the matching NotificationCommon handler. A message with
 * no type goes to the generic handler with currency pair, bid/ask, body, badge and token.
 * onRegistered stores each new ID in preferences and sends it to the server when a member is
 * logged in.
 */
package jp.co.ixriria.ispeedfx.service

import android.content.Intent

import com.amazon.device.messaging.ADMMessageHandlerBase
import com.amazon.device.messaging.ADMMessageReceiver

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.MainEventParameter
import jp.co.ixriria.ispeedfx.foundation.extension.getStringOrNull
import jp.co.ixriria.ispeedfx.fxapi.APISetDevice

class AlertADMMessageHandler: ADMMessageHandlerBase("AlertADMMessageHandler") {
    /**
     * This nested receiver routes incoming ADM broadcasts to this handler class.
     */
    class Receiver : ADMMessageReceiver(AlertADMMessageHandler::class.java)

    override fun onMessage(intent: Intent) {
        /**
         * A message without extras is dropped and shows no notification.
         */
        val bundle = intent.extras ?: return
        /**
         * Keys are added only when they are present in the bundle, so handlers get a map with
         * absent keys rather than null values. Each handler below runs even if all its fields are
         * missing.
         */
        val dic = mutableMapOf<MainEventParameter, String>()
        bundle.getStringOrNull("type")?.let {
            // This when has no else branch, so it evaluates to Unit, and let returns non-null. An
            // unrecognized type therefore shows nothing and never falls through to the untyped
            // path below.
            when (it) {
                "Execution" -> {
                    bundle.getStringOrNull("title")?.let { title -> dic[MainEventParameter.EXECUTION_TITLE] = title }
                    bundle.getStringOrNull("body")?.let { body -> dic[MainEventParameter.EXECUTION_MESSAGE] = body }
                    bundle.getStringOrNull("token")?.let { token -> dic[MainEventParameter.EXECUTION_TOKEN] = token }

                    NotificationCommon.handleMessageExecutionNotification(this, dic)
                }
                "Economic" -> {
                    bundle.getStringOrNull("body")?.let { body -> dic[MainEventParameter.ECONOMIC_CALENDAR_MESSAGE] = body }
                    bundle.getStringOrNull("img")?.let { img -> dic[MainEventParameter.ECONOMIC_CALENDAR_IMG] = img }
                    bundle.getStringOrNull("token")?.let { token -> dic[MainEventParameter.ECONOMIC_CALENDAR_TOKEN] = token }

                    NotificationCommon.handleMessageEconomicCalendarNotification(this, dic)
                }
                "ProfitAndLoss" -> {
                    bundle.getStringOrNull("body")?.let { body -> dic[MainEventParameter.PROFIT_AND_LOSS_MESSAGE] = body }
                    bundle.getStringOrNull("token")?.let { token -> dic[MainEventParameter.PROFIT_AND_LOSS_TOKEN] = token }

                    NotificationCommon.handleMessageProfitAndLossNotification(this, dic)
                }
                "Information" -> {
                    bundle.getStringOrNull("body")?.let { body -> dic[MainEventParameter.MEMBER_INFORMATION_MESSAGE] = body }
                    bundle.getStringOrNull("token")?.let { token -> dic[MainEventParameter.MEMBER_INFORMATION_TOKEN] = token }
                    bundle.getStringOrNull("id")?.let { id -> dic[MainEventParameter.MEMBER_INFORMATION_ID] = id }

                    NotificationCommon.handleMessageMemberInformationNotification(this, dic)
                }
                "News" -> {
                    bundle.getStringOrNull("body")?.let { body -> dic[MainEventParameter.NEWS_MESSAGE] = body }
                    bundle.getStringOrNull("source")?.let { source -> dic[MainEventParameter.NEWS_SOURCE] = source }
                    bundle.getStringOrNull("sourcename")?.let { sourceName -> dic[MainEventParameter.NEWS_SOURCE_NAME] = sourceName }
                    bundle.getStringOrNull("execdate")?.let { execDate -> dic[MainEventParameter.NEWS_EXEC_DATE] = execDate }
                    bundle.getStringOrNull("bodycode")?.let { bodyCode -> dic[MainEventParameter.NEWS_BODY_CODE] = bodyCode }
                    bundle.getStringOrNull("bodydate")?.let { bodyDate -> dic[MainEventParameter.NEWS_BODY_DATE] = bodyDate }
                    bundle.getStringOrNull("premiumflag")?.let { premiumFlag -> dic[MainEventParameter.NEWS_PREMIUM_FLAG] = premiumFlag }
                    bundle.getStringOrNull("newscode")?.let { newsCode -> dic[MainEventParameter.NEWS_CODE] = newsCode }

                    NotificationCommon.handleMessageNewsNotification(this, dic)
                }
            }
        } ?: kotlin.run {
            // This branch is reached only when the bundle has no "type" string. Here tkt and bbt
            // carry the currency pair and the bid/ask code.
            bundle.getStringOrNull("tkt")?.let { tkt -> dic[MainEventParameter.CURRENCY_PAIR_CODE] = tkt }
            bundle.getStringOrNull("bbt")?.let { bbt -> dic[MainEventParameter.BID_ASK] = bbt }
            bundle.getStringOrNull("body")?.let { body -> dic[MainEventParameter.MESSAGE] = body }
            bundle.getStringOrNull("badge")?.let { badge -> dic[MainEventParameter.BADGE] = badge }
            bundle.getStringOrNull("token")?.let { token -> dic[MainEventParameter.TOKEN] = token }

            NotificationCommon.handleMessage(this, dic)
        }
    }

    override fun onRegistered(newRegistrationId: String) {
        // Any Exception from storing or sending the ID is caught and discarded, so it does not
        // propagate out of this callback.
        try {
            // When App.isVillage is set, the ID is neither stored nor sent.
            if (App.isVillage) {
                return
            }

            // The ID is saved before the login check, so it is kept even when no member is logged
            // in yet.
            App.preferences.registationID = newRegistrationId
            App.preferences.save(false)

            if (App.isMemberLogin()) {
                val api = APISetDevice(newRegistrationId)
                // The response is ignored, so a failed upload is not reported or retried here.
                api.invoke { _, _, _ -> Unit }
            }
        } catch (e: Exception) {
        }
    }

    override fun onUnregistered(registrationId: String) {
    }

    override fun onRegistrationError(errorId: String) {
    }
}
