/*
 * Requests the list of information items for one trade channel, with optional emergency, number
 * and unread filters, and converts each response line into a Row of typed fields. Each line needs
 * at least eight fields and valid codes in positions 2 to 6. The first code that does not resolve
 * causes the whole line to be logged and skipped, so no partial rows are added. The rows built
 * here are the ones that toSaveString and assignFromSaveString write and read back in the same
 * field order.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.DeleteControlFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.EmergencyFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.InfoKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ReadStatusCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.UnreadFlagCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

//===============================================================================
// 情報一覧
//===============================================================================
class APIGetInfoList(
//    パラメータ
//    必須
//    cnl
    channel: TradeChannelCode,
//    任意
//    Efg
    emergencyFlag: EmergencyFlagCode? = null,
//    infono
    informationNumber: String? = null,
//    ufg
    unreadFlag: UnreadFlagCode? = null
) : API() {
    //===============================================================================
    // API Name
    //===============================================================================
    override fun name(): String {
        return "APIGetInfoList "
    }

    /**
     * "cnl" is always sent, while "efg", "infono" and "ufg" are added only when their argument is
     * non-null, so a call with just a channel sends one parameter.
     */
    init {
        parameter["cnl"] = channel.codeString
        emergencyFlag?.let {
            parameter["efg"] = it.codeString
        }
        informationNumber?.let {
            parameter["infono"] = it
        }
        unreadFlag?.let {
            parameter["ufg"] = it.codeString
        }
    }

    /**
     * getRows assigns all eight fields, so these defaults remain only in rows filled some other
     * way, such as a Row created before assignFromSaveString.
     */
    class Row : BaseRow() {
        var update: Long = 0        //upd: 更新日時
        var informationNo: String = ""      // infono: 情報番号
        var headLine: String = ""           // infonm: 情報概要
        var infoType: InfoKbnCode = InfoKbnCode.INFORMATION          // infokbn: 情報区分
        var channel: TradeChannelCode = TradeChannelCode.SMART_PHONE   // cnl: 取引チャネル
        var unreadFlag: ReadStatusCode = ReadStatusCode.UNREAD      // Ufg: 未読フラグ
        var deleteFlag: DeleteControlFlagCode = DeleteControlFlagCode.FORBIDDEN      // Dfg: 削除可否フラグ
        var emergencyCD: EmergencyFlagCode = EmergencyFlagCode.UNURGENT     // efg: 緊急度
    }

    //===============================================================================
    // API Parseしたよ
    //===============================================================================
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEach {
            // Index 7 is the last field read, hence the minimum of eight; extra fields are
            // ignored.
            if (it.size < 8) {
                App.writeLog(name(), "*** invalid row ${Arrays.toString(it.toTypedArray())}")
                return@forEach
            }
            // The five code lookups run in order and each ends the lambda on a null, so later
            // lookups are skipped for that line.
            val hayabusaInfoKbnCode: InfoKbnCode =
                InfoKbnCode.fromCodeString(it[2]) ?: run {
                    App.writeLog(
                        name(), "*** invalid row ${Arrays.toString(it.toTypedArray())}"
                    )
                    return@forEach
                }
            val hayabusaTradeChannelCode: TradeChannelCode =
                TradeChannelCode.fromCodeString(it[3]) ?: run {
                    App.writeLog(
                        name(), "*** invalid row ${Arrays.toString(it.toTypedArray())}"
                    )
                    return@forEach
                }
            val hayabusaReadStatusCode: ReadStatusCode =
                ReadStatusCode.fromCodeString(it[4]) ?: run {
                    App.writeLog(
                        name(), "*** invalid row ${Arrays.toString(it.toTypedArray())}"
                    )
                    return@forEach
                }
            val hayabusaDeleteControlFlagCode: DeleteControlFlagCode =
                DeleteControlFlagCode.fromCodeString(it[5]) ?: run {
                    App.writeLog(
                        name(), "*** invalid row ${Arrays.toString(it.toTypedArray())}"
                    )
                    return@forEach
                }
            val hayabusaEmergencyFlagCode: EmergencyFlagCode =
                EmergencyFlagCode.fromCodeString(it[6]) ?: run {
                    App.writeLog(
                        name(), "*** invalid row ${Arrays.toString(it.toTypedArray())}"
                    )
                    return@forEach
                }

            val row = Row()
            row.informationNo = it[0]
            // Tabs become spaces because toSaveString joins fields with tabs. A tab left in the
            // headline would split the saved line into more than eight fields, and
            // assignFromSaveString would reject it.
            row.headLine = it[1].replace("\t", " ")
            row.infoType = hayabusaInfoKbnCode
            row.channel = hayabusaTradeChannelCode
            row.unreadFlag = hayabusaReadStatusCode
            row.deleteFlag = hayabusaDeleteControlFlagCode
            row.emergencyCD = hayabusaEmergencyFlagCode
            // The date is parsed last, after all code checks have passed.
            row.update = NGDate.dateFromString(it[7])

            rows.add(row)
        }
        // Returns true even when every line was skipped.
        return true
    }
}
