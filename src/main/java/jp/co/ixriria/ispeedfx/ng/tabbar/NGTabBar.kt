/*
 * Bottom tab bar that builds one equally weighted button for each tab tag stored in the app
 * preferences, taking each tag's title and icon from Def.TABS. It listens on the EventBus for tab,
 * login and logout events and rebuilds all buttons on each one, keeping the selected tag across
 * the rebuild. Taps come in from the buttons through NGTabBarButton.Listener and are passed on as
 * tags to its own Listener. The selection changes only through setSelectedTab.
 */
package jp.co.ixriria.ispeedfx.ng.tabbar

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.LoginEvent
import jp.co.ixriria.ispeedfx.LogoutEvent
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.removeFromParent
import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGEventType
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NGTabBar : LinearLayout, NGTabBarButton.Listener {

    interface Listener {
        fun onSelectTab(tabBar: NGTabBar, tag: Int)
    }

    class UpdateTabEvent : BaseEvent(NGEventType.TAB_UPDATED)

    var tabButtons: MutableMap<Int, NGTabBarButton> = mutableMapOf()
    var listener: Listener? = null

    constructor(context: Context?) : super(context) {
        this.setup()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        this.setup()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.setup()
    }

    /**
     * onFinishInflate runs only for XML inflation, so a bar built in code keeps the default
     * background.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // BACKGROUND COLOR
        this.setBackgroundColor(ContextCompat.getColor(this.context, R.color.navigationBarColor))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-register after a detach and rebuild, since events may have been missed meanwhile.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
            this.setupTabs()
        }
    }

    override fun onDetachedFromWindow() {
        EventBus.getDefault().unregister(this)
        super.onDetachedFromWindow()
    }

    private fun addTabButton(title: String, imageResourceID: Int): NGTabBarButton {
        // Equal weights with MATCH_PARENT split the bar width evenly among the buttons.
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        layoutParams.weight = 1f
        val button = NGTabBarButton(this.context)
        button.set(title = title.getLocalized(), imageResourceID = imageResourceID)
        this.addView(button,  layoutParams)
        return button
    }

    companion object {
        /**
         * 44 dp converted to pixels for the display density.
         */
        val DEFAULT_HEIGHT = dpToPx(44)
    }

    protected fun setup() {
        // Registers before the view is attached; the isRegistered check in onAttachedToWindow
        // stops the first attach from registering twice.
        EventBus.getDefault().register(this)

        // タブの設置
        this.setupTabs()
    }

    // タブの設置
    private fun setupTabs() {
        val tabDef = Def.TABS

        // Remembers the selected tag so the rebuilt bar can restore it.
        var tabTag: Int? = null
        for (entry in this.tabButtons) {
            val key: Int = entry.key
            val value: NGTabBarButton = entry.value
            if (value.isTabSelected) {
                tabTag = key
            }
            value.removeFromParent()
        }
        this.tabButtons.clear()

        // タブ追加処理
        val tabTagList = App.preferences.tabs
        for (tabId in  tabTagList) {
            val tag = tabId
            // Tags are looked up by their string form; a tag with no entry in Def.TABS throws
            // here.
            val def = tabDef[tag.toString()]!!

            val imageId = def.imageResID
            val context = this.resources.getString(def.titleResID)

            val button = this.addTabButton(title = context, imageResourceID = imageId)
            button.tag = tag

            button.listener = this
            if (def.visitorDisable) {
                if ( ! App.isLogin() ) // まだログインしていない場合
                {
                    // Disabled before updateSkin so the button gets the disabled color and ignores
                    // taps.
                    button.isEnabled = false
                }
            }
            button.updateSkin()

            // The menu tab shows a login badge: a small one for live, a full-height one for demo,
            // and none otherwise.
            if (tag == NG.TAB_TAG_MENU) {
                when (App.loginStatus) {
                    LoginStatus.LIVE -> button.setTarget(
                        title = this.resources.getString(R.string.login_target),
                        fgColor =  getSkinColor("LiveForegroundColor"),
                        bgColor = getSkinColor("LiveBackgroundColor"),
                        big = false
                    )
                    LoginStatus.DEMO -> button.setTarget(
                        title = this.resources.getString(R.string.login_target_demo),
                        fgColor = getSkinColor("DemoForegroundColor"),
                        bgColor =  getSkinColor("DemoBackgroundColor"),
                        big = true
                    )
                    else -> button.setTarget(null)
                }
            }

            // タブ追加処理
            this.tabButtons.put(tag, button)
        }

        val tag = tabTag
        if (tag != null) {
            // If the earlier tag is no longer in the preference list, no tab ends up selected.
            this.tabButtons[tag]?.isTabSelected = true
        }
    }

    /**
     * MAIN_ORDERED queues each rebuild to run on the main thread, where view changes must happen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(ev: UpdateTabEvent) {
        setupTabs()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(ev: LoginEvent) {
        setupTabs()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(ev: LogoutEvent) {
        setupTabs()
    }

    override fun onTapTabBarButton(button: NGTabBarButton) {
        // setupTabs stores every tag as an Int, so this cast holds for buttons it created.
        val tag = button.tag as Int
        // Only reports the tap; the owner must call setSelectedTab to move the highlight.
        listener?.onSelectTab(this, tag)
    }


    /**
     * A tag that is not in the map deselects every button.
     */
    fun setSelectedTab(tag: Int) {
        for (entry in this.tabButtons) {
            val isTabSelected = entry.key == tag
            entry.value.isTabSelected = isTabSelected
        }
    }

    fun getSelectedTab(): Int? {
        // mutableMapOf keeps insertion order, so the first selected tab in preference order is
        // returned.
        for (entry in this.tabButtons) {
            if (entry.value.isTabSelected) {
                return entry.key
            }
        }
        return null
    }
}
