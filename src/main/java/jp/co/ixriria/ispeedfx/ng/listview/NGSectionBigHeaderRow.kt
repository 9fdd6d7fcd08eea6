/*
 * Large section header row that never reacts to touches. onInitRow looks up the title label by the
 * id main_title. Before that lookup, mainTitle reads null and writes are ignored. onUpdateSkin
 * paints the strong skin background and the section text color. rowHeight is 25 dp converted to
 * pixels.
 */
package jp.co.ixriria.ispeedfx.ng.listview

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx

public class NGSectionBigHeaderRow : NGListRow {

    companion object {
        val rowHeight = 25.dpToPx()
    }

    public var mainTitleLabel: TextView? = null

    /**
     * Java-style setter that delegates to mainTitle.
     */
    fun setMainTitle(title: String?) { mainTitle = title }

    @set:JvmName("setMainTitleValue")
    public var mainTitle: String?
        get() {
           return  this.mainTitleLabel?.text?.toString()
        }
        set(value) {
            this.mainTitleLabel?.text = value
        }

    override fun onUpdateSkin() {
        this.setBackgroundColor(Skin.strongBG)
        this.mainTitleLabel?.setTextColor(Skin.tableViewSectionText)
    }

    override fun onInitRow() {
        super.onInitRow()
        // Turning off canSelectRow makes the base onTouchEvent return false, so touches go to the
        // parent.
        canSelectRow = false
        mainTitleLabel = findViewById(R.id.main_title)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
