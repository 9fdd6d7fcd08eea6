/*
 * Builds the login request and turns its response lines into login rows. The constructor copies
 * the credentials and channel into the inherited parameter map, and adds each optional value only
 * when it is non-null. getRows hands the response to the companion parseLines, which other code
 * can also call directly. Each accepted response line becomes one Row whose fields keep their
 * defaults when a column is missing or cannot be mapped.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.AccountTypeCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ApplicationKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorporationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ImportantNotificationFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.UnreadFlagCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

private const val TAG = "APILogin"

// 共通API ログイン
class APILogin(
    username: String,
    password: String,
    channel: TradeChannelCode,
    channelDetail: TradeChannelDetailCode? = null,
    pin: String? = null,
    did: String? = null,
    oldsessionid: String? = null
) : API() {
    override fun name(): String {
        return "APILogin"
    }

    /**
     * Delegates all parsing to parseLines, so its true result means the lines were scanned, not
     * that any row was produced.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return parseLines(lines, rows)
    }

    init {
        parameter["j_username"] = username
        parameter["j_password"] = password
        parameter["cnl"] = channel.codeString
        channelDetail?.let {
            parameter["cnld"] = it.codeString
        }
        pin?.let {
            parameter["pin"] = pin
        }
        did?.let {
            parameter["did"] = did
        }
        oldsessionid?.let {
            parameter["oldsessionid"] = oldsessionid
        }
    }

    /**
     * Holds one parsed login result; each default is the value kept when its column is absent or
     * unmapped, e.g. a missing column 13 leaves loginID as an empty string.
     */
    open class Row : BaseRow() {
        var customerCode = ""
        var customerName = ""
        var customerNo = ""
        var corporationCode: CorporationCode? = null
        var corporationName = ""
        var unreadFlag = UnreadFlagCode.NOT_EXISTS_UNREAD_NOTIFICATION
        var importantNotificationFlag = ImportantNotificationFlagCode.NOT_EXISTS_IMPORTANT_NOTIFICATION
        var preLoginTime = 0L
        var accountType = AccountTypeCode.RETAIL
        var applicationKbn = ApplicationKbnCode.LEVERAGE_COURCE
        var tfaFlag = false
        var countdown = 0
        var rank = ""
        var loginID = ""
        var passwordChangePrompt = false
        var bankAccountFlag = false
        var autoAuthFlag = false
        var pushSendData = ""
        var premiumUserFlag: Int = 0
        var openUrl: String? = null
        var bvSessionId: String? = null
        var passKeyFlag: Int = 0
    }

    companion object {
        fun parseLines(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
            // 0  口座番号
            // 1  customer name
            // 2  顧客ID
            // 3  法人区分
            // 4  法人区分名
            // 5  未読区分
            // 6  至急重要お知らせフラグ
            // 7  前回ログイン日時
            // 8  口座区分
            // 9  申込済み証拠金取引商品
            // 10 tfa flag
            // 11 countdown
            // 12 rank
            // 13 login ID
            // 14 password change prompt
            // 15 銀行口座フラグ
            // 16 auto auth flag
            // 17 Push送信用データ
            // 18 プレミアムユーザーフラグ
            // 23 開くURL
            // 24 bv session id
            // 25 パスキー登録状況

            for (line in lines) {
                // Columns 0 to 9 are read by direct index, so shorter lines are logged and
                // dropped: a 9-field line adds no row, while a 10-field line is accepted with
                // columns 10 and up left at their defaults.
                if (line.size < 10) {
                    App.log(TAG, "*** invalid row " + line.toTypedArray().contentToString())
                    continue
                } else {
                    val row = Row()
                    row.customerCode = line[0]
                    row.customerName = line[1]
                    row.customerNo = line[2]
                    // Unlike the other code columns this one has no fallback, so an unrecognized
                    // value leaves corporationCode null.
                    row.corporationCode = CorporationCode.fromCodeString(line[3])
                    row.corporationName = line[4]
                    // An unmapped code keeps the Row default instead of rejecting the line; the
                    // same holds for accountType and applicationKbn below.
                    row.unreadFlag = UnreadFlagCode.fromCodeString(line[5]) ?: row.unreadFlag
                    row.importantNotificationFlag = ImportantNotificationFlagCode.fromCodeString(
                        line[6]
                    ) ?: row.importantNotificationFlag
                    row.preLoginTime = NGDate.dateFromString(line[7])
                    row.accountType = AccountTypeCode.fromCodeString(line[8]) ?: row.accountType
                    row.applicationKbn = ApplicationKbnCode.fromCodeString(line[9]) ?: row.applicationKbn
                    // Only the exact string "1" counts as true; "0", an empty string or any other
                    // text gives false, and a missing column keeps the default false.
                    row.tfaFlag = line.getOrNull(10)?.equals("1") ?: row.tfaFlag
                    // A non-numeric value such as "abc" fails toIntOrNull and leaves countdown at
                    // 0.
                    row.countdown = line.getOrNull(11)?.toIntOrNull() ?: row.countdown
                    row.rank = line.getOrNull(12) ?: row.rank
                    row.loginID = line.getOrNull(13) ?: row.loginID

                    row.passwordChangePrompt = line.getOrNull(14)?.equals("1") ?: row.passwordChangePrompt
                    row.bankAccountFlag = line.getOrNull(15)?.equals("1") ?: row.bankAccountFlag
                    row.autoAuthFlag = line.getOrNull(16)?.equals("1") ?: row.autoAuthFlag
                    row.pushSendData = line.getOrNull(17) ?: row.pushSendData
                    // Falls back to the literal 0, which equals the field's default, for a missing
                    // or non-numeric column.
                    row.premiumUserFlag = line.getOrNull(18)?.toIntOrNull() ?: 0
                    // Columns 19 to 22 are not read; openUrl and bvSessionId stay null when the
                    // line ends before their columns.
                    row.openUrl = line.getOrNull(23) ?: row.openUrl
                    row.bvSessionId = line.getOrNull(24) ?: row.bvSessionId
                    row.passKeyFlag = line.getOrNull(25)?.toIntOrNull() ?: 0
                    rows.add(row)
                }
            }
            // Returns true even when lines is empty or every line was skipped.
            return true
        }
    }
}
