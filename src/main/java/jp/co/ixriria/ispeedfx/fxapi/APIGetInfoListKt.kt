/*
 * Stores an information list Row as one tab-separated line and restores it, keeping the eight
 * fields in the same order as the response line that getRows parses.
 */
@file:JvmName("APIGetInfoListKt")

package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.DeleteControlFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.EmergencyFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.InfoKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ReadStatusCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode

fun APIGetInfoList.Row.toSaveString() : String {
    return "${informationNo}\t${headLine}\t${infoType.codeString}\t" +
            "${channel.codeString}\t${unreadFlag.codeString}\t" +
            "${deleteFlag.codeString}\t${emergencyCD.codeString}\t" +
            update
}

fun APIGetInfoList.Row.assignFromSaveString(s : String) : Boolean {
    val split = s.split("\t")
    // Any count other than eight fails; for example, "a\tb" splits into two fields and returns
    // false.
    if (split.count() !=8) return false

    informationNo = split[0]
    headLine = split[1]
    // A failing lookup returns false at once, but fields assigned before it keep their new values,
    // so a false result can leave the Row partly changed.
    infoType = InfoKbnCode.fromCodeString(split[2]) ?: return false
    channel = TradeChannelCode.fromCodeString(split[3]) ?: return false
    unreadFlag = ReadStatusCode.fromCodeString(split[4]) ?: return false
    deleteFlag = DeleteControlFlagCode.fromCodeString(split[5]) ?: return false
    emergencyCD = EmergencyFlagCode.fromCodeString(split[6]) ?: return false
    update = split[7].toLongOrNull() ?: return false

    return true
}
