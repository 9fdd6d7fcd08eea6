package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.ng.BaseRow

//===============================================================================
// 2段階認証設定取得
//===============================================================================
class APIGetTFASetting(customerNumber: String) : API() {

    override fun name(): String {
        return "APIGetTFASetting"
    }

    init {
        parameter["customerno"] = customerNumber
    }

    class Row : BaseRow() {
        var tfaSettingName: String = ""     // 認証方法名
        var deviceName: String = ""         // 紐付けデバイス名 (未登録は空)
    }

    /**
     * The device name column may be left out when no device is registered.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEach {
            if (it.isEmpty()) {
                App.writeLog(name(), "*** invalid row ${Arrays.toString(it.toTypedArray())}")
                return@forEach
            }
            val row = Row()
            row.tfaSettingName = it[0]
            row.deviceName = it.getOrElse(1) { "" }
            rows.add(row)
        }
        return true
    }
}
