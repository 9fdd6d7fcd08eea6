/*
 * Receives Firebase push messages and routes each one, based on its data payload, to one of the
 * NotificationCommon handlers. String values from the payload are copied into a map keyed by
 * MainEventParameter. A present "auth" key takes precedence over everything else. Otherwise "type"
 * selects a category, and a missing "type" falls back to a generic handler. Each message causes at
 * most one handler call, and an unrecognised type causes none.
 */
package jp.co.ixriria.ispeedfx.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import jp.co.ixriria.ispeedfx.MainEventParameter

class AlertGoogleMessageService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data

        // Only keys present in the payload are added, so handlers see a missing entry rather than
        // a null value for absent fields.
        val parameter = mutableMapOf<MainEventParameter, String>()

        // Any "auth" value routes to the auth handler, even when "type" is also set; for example,
        // {auth, type=News} never reaches the news branch.
        if (data["auth"] != null) {
            data["title"]?.let {
                parameter[MainEventParameter.TFA_TITLE] = it
            }
            data["body"]?.let {
                parameter[MainEventParameter.TFA_MESSAGE] = it
            }
            data["token"]?.let {
                parameter[MainEventParameter.TFA_TOKEN] = it
            }
            // This is already known to be non-null from the check above, so the TFA_AUTH entry is
            // always stored on this path.
            data["auth"]?.let {
                parameter[MainEventParameter.TFA_AUTH] = it
            }
            NotificationCommon.handleMessageAuth(this, parameter)
        } else {
            // Matching is exact and case-sensitive, and only five strings are handled; any other
            // value, such as "news", ends processing without calling any handler.
            data["type"]?.also { type ->
                when (type) {
                    "Information" -> {
                        data["body"]?.let {
                            parameter[MainEventParameter.MEMBER_INFORMATION_MESSAGE] = it
                        }
                        data["token"]?.let {
                            parameter[MainEventParameter.MEMBER_INFORMATION_TOKEN] = it
                        }
                        data["id"]?.let {
                            parameter[MainEventParameter.MEMBER_INFORMATION_ID] = it
                        }
                        // The Information payload carries body, token and id, but no title, unlike
                        // Execution.
                        NotificationCommon.handleMessageMemberInformationNotification(this, parameter)
                    }
                    "ProfitAndLoss" -> {
                        data["body"]?.let {
                            parameter[MainEventParameter.PROFIT_AND_LOSS_MESSAGE] = it
                        }
                        data["token"]?.let {
                            parameter[MainEventParameter.PROFIT_AND_LOSS_TOKEN] = it
                        }
                        NotificationCommon.handleMessageProfitAndLossNotification(this, parameter)
                    }
                    "News" -> {
                        data["body"]?.let {
                            parameter[MainEventParameter.NEWS_MESSAGE] = it
                        }
                        // News is the only branch that does not copy "token"; it passes its body
                        // plus six descriptive fields.
                        data["source"]?.let {
                            parameter[MainEventParameter.NEWS_SOURCE] = it
                        }
                        data["sourcename"]?.let {
                            parameter[MainEventParameter.NEWS_SOURCE_NAME] = it
                        }
                        data["execdate"]?.let {
                            parameter[MainEventParameter.NEWS_EXEC_DATE] = it
                        }
                        data["bodycode"]?.let {
                            parameter[MainEventParameter.NEWS_BODY_CODE] = it
                        }
                        data["bodydate"]?.let {
                            parameter[MainEventParameter.NEWS_BODY_DATE] = it
                        }
                        data["premiumflag"]?.let {
                            parameter[MainEventParameter.NEWS_PREMIUM_FLAG] = it
                        }
                        data["newscode"]?.let {
                            parameter[MainEventParameter.NEWS_CODE] = it
                        }
                        NotificationCommon.handleMessageNewsNotification(this, parameter)
                    }
                    "Execution" -> {
                        data["title"]?.let {
                            parameter[MainEventParameter.EXECUTION_TITLE] = it
                        }
                        data["body"]?.let {
                            parameter[MainEventParameter.EXECUTION_MESSAGE] = it
                        }
                        data["token"]?.let {
                            parameter[MainEventParameter.EXECUTION_TOKEN] = it
                        }
                        NotificationCommon.handleMessageExecutionNotification(this, parameter)
                    }
                    "Economic" -> {
                        data["body"]?.let {
                            parameter[MainEventParameter.ECONOMIC_CALENDAR_MESSAGE] = it
                        }
                        // "img" is read only for Economic messages and is ignored in every other
                        // branch.
                        data["img"]?.let {
                            parameter[MainEventParameter.ECONOMIC_CALENDAR_IMG] = it
                        }
                        data["token"]?.let {
                            parameter[MainEventParameter.ECONOMIC_CALENDAR_TOKEN] = it
                        }
                        NotificationCommon.handleMessageEconomicCalendarNotification(this, parameter)
                    }
                }
            }

            // This runs only when "type" is absent, so the generic handler is a fallback for
            // untyped payloads and is skipped for unrecognised types.
            if (data["type"] == null) {
                // The short keys "tkt" and "bbt" fill the CURRENCY_PAIR_CODE and BID_ASK entries.
                data["tkt"]?.let {
                    parameter[MainEventParameter.CURRENCY_PAIR_CODE] = it
                }
                data["bbt"]?.let {
                    parameter[MainEventParameter.BID_ASK] = it
                }
                data["body"]?.let {
                    parameter[MainEventParameter.MESSAGE] = it
                }
                // "badge" is read only on this generic path.
                data["badge"]?.let {
                    parameter[MainEventParameter.BADGE] = it
                }
                data["token"]?.let {
                    parameter[MainEventParameter.TOKEN] = it
                }
                NotificationCommon.handleMessage(this, parameter)
            }
        }
    }
}
