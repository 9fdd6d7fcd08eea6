/*
 * Builds a request with an optional aflag parameter and turns each response line into a Row
 * appended to the caller's list. getRows returns true whenever it finishes.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetProfileAnswer(answerFlag: Boolean? = null) : API() {
    override fun name() = "APIGetProfileAnswer"

    /**
     * お客様情報取得
     *
     * @param answerFlag 回答の有無（null の場合は指定しない）
     */
    init {
        answerFlag?.let {
            // true becomes "1" and false becomes "0"; when the flag is null, no aflag parameter is
            // sent.
            parameter["aflag"] = if (it) "1" else "0"
        }
    }

    class Row : BaseRow() {
        // お客様情報取得参照APIの行
        var questionNo = 0 // 表示順
        var answerNo = 0 // 選択番号
        var answerFlag = false // 回答の有無（0：無、1：有）
        var answerBodySelection: String? = null // 選択肢
        var answerBodyDisplay: String? = null // 回答内容
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEachIndexed { _, line ->
            Row().apply {
                // A line needs at least five columns and integer text in its first two, or
                // indexing or toInt throws instead of skipping the line.
                this.questionNo = line[0].toInt()
                this.answerNo = line[1].toInt()
                this.answerFlag = line[2] == "1"
                this.answerBodySelection = line[3]
                this.answerBodyDisplay = line[4]
            }.also { rows.add(it) }
        }
        return true
    }
}
