/*
 * A list row that shows one addable panel type: its title, its image, a size and placeability
 * message, and a SizePreviewView of its cell size. Setting item fills in the title and image, then
 * re-runs the canPut setter. The canPut setter rewrites the message and pushes the item's sizes
 * and the placeable flag to the preview. Child views are looked up in onInitRow and take the
 * skin's text colors in onUpdateSkin.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class MyPageNewItemRow : NGListRow {

    // 構成データ
    var item: MyPageItem? = null
        set(newValue) {
            field = newValue

            // A null item leaves the previous title, image and message as they were. For a
            // non-null item, canPut is set to its own value only so that the message and preview
            // are rebuilt for the new item's size.
            if (field != null) {
                // アイコンを登録する
                nameLabel?.text = field!!.getTitle(context)

                // 置ける状態かどうかで色を変える
                canPut = canPut

                // imageID() gives a drawable resource id, which is passed straight to
                // setImageResource.
                val image = field!!.imageID()
                App.debug("image=$image")
                panelImage?.setImageResource(image)
            }
        }

    var itemName = ""
    /**
     * This is read only inside the canPut setter. It must be assigned before the last canPut
     * assignment to appear in the message.
     */
    var extraMessage: String? = null
    /**
     * The default is true, so an item assigned before canPut is first drawn as placeable until
     * canPut is set again.
     */
    var canPut: Boolean = true
        set(newValue) {
            field = newValue
            // The message is cleared first. While item is null, the row therefore shows no size
            // text and the preview keeps its old values.
            messageLabel?.text = ""

            val item = item ?: return

            // A placeable row shows only the size, for example "2✕1" for an item two cells wide
            // and one tall. Otherwise a reason follows after a space: extraMessage if it is set,
            // else the localized no-space text.
            if (newValue) {
                // 表示用x2のようなテキスト
                messageLabel?.text = "${item.gxSize}" + "\u2715" + "${item.gySize}"
            } else {
                // 置くことができるor置けないの文字を登録する
                if (extraMessage != null) {
                    messageLabel?.text = "${item.gxSize}" + "\u2715" + "${item.gySize} $extraMessage"
                } else {
                    messageLabel?.text = "${item.gxSize}" + "\u2715" + "${item.gySize} ${getLocalized("MyPageNoSpace")}"
                }
            }
            // The preview always gets the current item's size and the placeable flag, so its fill
            // color matches the message.
            preview?.gxSize = item.gxSize
            preview?.gySize = item.gySize
            preview?.canPut = newValue
        }

    // 各ラベル
    var nameLabel: TextView? = null
    var messageLabel: TextView? = null
    var preview: SizePreviewView? = null
    var panelImage: ImageView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()

        // Before this runs, all four fields are null and every setter above skips its view
        // updates.
        nameLabel = findViewById(R.id.name)
        preview = findViewById(R.id.preview)
        messageLabel = findViewById(R.id.message)
        panelImage = findViewById(R.id.panel_image)
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        // The name uses the skin's strong text color and the message uses the lighter one. Both
        // are reapplied whenever the skin is updated.
        nameLabel?.setTextColor(Skin.strong)
        messageLabel?.setTextColor(Skin.light)
    }
}
