/*
 * Plain holder for one alert entry. n becomes the tka index, and APISetAlertSetting leaves each
 * null field out of the request. Two params with the same n write to the same keys, so the later
 * one wins.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.AlertStatusKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BidAskCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.MoreLessCode

class APISetAlertSettingParam(
        index: Int,
        frontNumber: Int? = null,
        alertStatusType: AlertStatusKbnCode? = null,
        moreLess: MoreLessCode? = null,
        bidAsk: BidAskCode? = null,
        triggerRate: Double? = null) {
    var n: Int = index
    var fno: Int? = frontNumber
    var ast: AlertStatusKbnCode? = alertStatusType
    var ult: MoreLessCode? = moreLess
    var bbt: BidAskCode? = bidAsk
    var srp: Double? = triggerRate
}
