/*
 * A list row with a main title, a subtitle, a check image and a trailing accessory image, each
 * driven by a property whose setter stores the value and pushes it to the matching child view.
 * onInitRow binds the child views by id after the base class has run, and onUpdateSkin recolours
 * the two labels. A setter writes to a view only once that view is bound. A value set earlier
 * stays in its field but is not shown, because onInitRow does not reapply it.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

open class GenericRow : NGListRow {

    enum class AccessoryType {
        CHECK, NEXT, NONE
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** メインタイトル */
    @set:JvmName("setMainTitleValue")
    var mainTitle: String? = null
        set(value) {
            field = value
            mainTitleLabel?.text = value
        }

    /** サブタイトル */
    @set:JvmName("setSubTitleValue")
    var subTitle: String? = null
        set(value) {
            field = value
            subTitleLabel?.text = value
        }

    /**
     * setMainTitle and setSubTitle would share JVM names with the property setters, which is why
     * those setters carry JvmName. Both routes update the field and the label.
     */
    fun setMainTitle(title: String?) { mainTitle = title }
    fun setSubTitle(title: String?) { subTitle = title }

    /** チェックボタンの表示/非表示 */
    var isVisibleCheckBox: Boolean = false
        set(value) {
            field = value
            // INVISIBLE rather than GONE keeps the check image's space in the layout while it is
            // hidden.
            checkBox?.visibility = if (value) View.VISIBLE else View.INVISIBLE
        }

    /** 選択状態制御 */
    var isChecked: Boolean = false
        set(value) {
            field = value
            checkBox?.setImageResource(if (value) R.drawable.select_on_w else R.drawable.select_off)
        }

    /** アクセサリータイプ */
    var accessory: AccessoryType = AccessoryType.NONE
        set(value) {
            field = value
            // NONE hides the image with INVISIBLE, so its layout space stays reserved. CHECK and
            // NEXT both show the image and differ only in the drawable set.
            when (value) {
                AccessoryType.CHECK -> {
                    accessoryImageView?.visibility = View.VISIBLE
                    accessoryImageView?.setImageResource(R.drawable.img_check_mark)
                }
                AccessoryType.NEXT -> {
                    accessoryImageView?.visibility = View.VISIBLE
                    accessoryImageView?.setImageResource(R.drawable.img_next)
                }
                else ->
                    accessoryImageView?.visibility = View.INVISIBLE
            }
        }

    // --------------------------------------------------------------------------------
    // 子Viewたち
    // --------------------------------------------------------------------------------
    /** メインタイトルラベル */
    var mainTitleLabel: TextView? = null
    /** サブタイトルラベル */
    var subTitleLabel: TextView? = null
    /** アクセサリーイメージビュー */
    var accessoryImageView: ImageView? = null
    /** チェックイメージビュー */
    var checkBox: ImageView? = null

    override fun onInitRow() {
        super.onInitRow()
        mainTitleLabel = findViewById(R.id.main_title)
        subTitleLabel = findViewById(R.id.sub_title)
        accessoryImageView = findViewById(R.id.accessory)
        // The check image is looked up with the appcompat library's checkbox id, not an id from
        // this app's R.
        checkBox = findViewById(androidx.appcompat.R.id.checkbox)
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        mainTitleLabel?.setTextColor(Skin.basic)
        subTitleLabel?.setTextColor(Skin.light)
    }

    companion object {
        /** 行の高さ共通 */
        val rowHeight = dpToPx(50)
    }
}
