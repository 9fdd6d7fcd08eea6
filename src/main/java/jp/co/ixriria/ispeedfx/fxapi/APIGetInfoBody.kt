/*
 * Requests the body of one information item, sending its number as "infono", and turns each
 * response line into a Row holding a story type and the body text. Lines with fewer than two
 * fields or an unrecognised story type code are logged and skipped, and getRows returns true in
 * every case.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.StoryTypeCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

//===============================================================================
// 情報内容
//===============================================================================
class APIGetInfoBody(informationNumber: String) : API() {

    //===============================================================================
    // API Name
    //===============================================================================
    override fun name(): String {
        return "APIGetInfoBody"
    }

    init {
        parameter["infono"] = informationNumber
    }

    /**
     * The TEXT and empty-body defaults last only until getRows assigns both fields.
     */
    class Row : BaseRow() {
        var storyType: StoryTypeCode = StoryTypeCode.TEXT    // 本文の物語タイプ
        var informationBody: String = ""  // 情報本文
    }

    //===============================================================================
    // API Parseしたよ
    //===============================================================================
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEach {
            if (it.size < 2) {
                App.writeLog(name(), "*** invalid row ${Arrays.toString(it.toTypedArray())}")
                return@forEach
            }
            // A null from fromCodeString runs the block, which logs the line and returns from this
            // lambda, so no row is added for it.
            val hayabusaStoryTypeCode: StoryTypeCode =
                StoryTypeCode.fromCodeString(it[0]) ?: run {
                    App.writeLog(
                        name(), "*** invalid row ${Arrays.toString(it.toTypedArray())}"
                    )
                    return@forEach
                }
            val row = Row()
            row.storyType = hayabusaStoryTypeCode
            row.informationBody = it[1]

            rows.add(row)
        }
        return true
    }
}
