/*
 * A LinearLayout that inflates view_menu_button into itself and shows an image, a title and a
 * count badge. Every constructor runs init, which inflates the layout, finds the child views, then
 * applies the image and title from the MenuButton styled attributes. Disabling the button, through
 * setEnabled or set, fades the image and title to 0.3 alpha and clears the badge. url,
 * siteCatalystPageName and sso are plain holders that this class never reads.
 */
package jp.co.ixriria.ispeedfx.menu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.ng.BadgeView

class MenuButton : LinearLayout
{

    // These stay null if the inflated layout lacks a matching id, which is why every use is a safe
    // call.
    private var badge_view : BadgeView? = null
    private var image : ImageView? = null
    private var image_area : FrameLayout? = null
    private var title : TextView? = null

    var url : String? = null
    var siteCatalystPageName : String? = null
    var sso : Boolean = false

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    // Enabling again restores full alpha but does not bring back a badge that was cleared.
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (enabled) {
            image?.alpha = 1f
            title?.alpha = 1f
        }
        else {
            image?.alpha = 0.3f
            title?.alpha = 0.3f
            this.badge = null
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    fun setTitle(text: String)
    {
        title?.text = text
    }

    fun set(text: String, resourceID: Int?, enabled: Boolean)
    {
        title?.text = text
        if (resourceID != null) {
            image?.setImageResource(resourceID)
            image_area?.visibility = View.VISIBLE
        }
        else {
            // With no resource, the whole image area is removed from the layout, not just the
            // image.
            image_area?.visibility = View.GONE
        }
        this.isEnabled = enabled
        if (!enabled) {
            image?.alpha = 0.3f
            title?.alpha = 0.3f
            this.badge = null
        }
    }
    var badge : Int?
        get() {
            return badge_view?.badge
        }
        set(value) {
            badge_view?.badge = value
            // Zero, negative or null values still go to badge_view but hide it. INVISIBLE keeps
            // its layout space, so a value of 0 leaves an empty gap.
            if (value == null || value<=0) {
                badge_view?.visibility = View.INVISIBLE
            }
            else {
                badge_view?.visibility = View.VISIBLE
            }
        }

    private fun setView() {
        image = findViewById(R.id.image)
        image_area = findViewById(R.id.image_area)
        // The title id comes from the androidx.media R class, not the app's own R.
        title = findViewById(androidx.media.R.id.title)
        badge_view = findViewById(R.id.badge_view)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Inflation attaches the layout as children of this view, so it must run before setView
        // can find them.
        View.inflate(context, R.layout.view_menu_button, this)

        setView()

        // Load attributes
        val array = context.obtainStyledAttributes(
                attrs, R.styleable.MenuButton, defStyle, 0)

        // Index 0 is the image and index 1 is the title, in the order of the MenuButton styleable.
        // An id of 0 means no image was set, so the image area is hidden.
        val imageID = array.getResourceId(0, 0)
        if (imageID != 0) {
            image?.setImageResource(imageID)
        }
        else {
            image_area?.visibility = View.GONE
        }
        val titleString = array.getString(1)
        if (titleString != null) {
            title?.text = titleString
        }
        // The TypedArray is recycled once both values have been read.
        array.recycle()
    }
}
