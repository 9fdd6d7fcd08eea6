/*
 * A base panel for the my-page grid: a FrameLayout with a bordered, rounded background that tracks
 * the API calls it starts and overlays controls in edit mode. stop cancels the polling calls
 * recorded in invokeIDs and unregisters the lazily obtained listener ID; start calls stop first,
 * removes any login-only cover and sets the currency pair code to 1 when none is stored. Setting
 * isPanelEditing to true puts a cover on the panel and edit and remove buttons on the parent
 * MyPageFrameLayout, placed by locateButtons; setting it to false removes them again. Subclasses
 * override the open hooks and get API results through APIInvokerListener, button taps go to
 * listener, and detaching from the window runs destroy.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.getFrameLayoutParams
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.getPosition
import jp.co.ixriria.ispeedfx.foundation.extension.getSize
import jp.co.ixriria.ispeedfx.foundation.extension.removeFromParent
import jp.co.ixriria.ispeedfx.foundation.extension.setBackgroundDrawableCompat
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.HycosGetIndexes
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.IndexName
import jp.co.ixriria.ispeedfx.ng.StoreKeys

/**
 * Tag by which start and showLoginOnly find the existing login-only cover.
 */
private const val LOGINONLY_TAG: String = "login_cover"
    
abstract class MyPageItemView : FrameLayout, APIInvokerListener {

    /**
     * Calling stop first means a restart never leaves earlier polling calls or a stale listener
     * registration alive.
     */
    open fun start() {
        stop()

        val loginOnlyView = findViewWithTag<View>(LOGINONLY_TAG)
        if (null != loginOnlyView) {
            loginOnlyView.removeFromParent()
        }

        // The default is set only when the key is absent, so a stored pair code survives a
        // restart.
        if (null == parameters[StoreKeys.CURRENCY_PAIR_CODE]){
            parameters[StoreKeys.CURRENCY_PAIR_CODE] = 1
        }
    }

    /**
     * internalListenerID is reset to 0 so that the next getListenerID call registers with
     * APIInvoker again.
     */
    open fun stop() {
        if (invokeIDs.isNotEmpty()) {
            // A list copy of the IDs is passed before the set is cleared.
            APIInvoker.shared.stopAPI(invokeIDs.toList())
            invokeIDs.clear()
        }
        APIInvoker.shared.removeListener(internalListenerID)
        internalListenerID = 0
    }

    /**
     * The buttons live in the parent content view, not in this panel, so they have to be detached
     * explicitly or they stay behind after the panel goes away.
     */
    fun destroy() {
        stop()
        editButton?.removeFromParent()
        removeButton?.removeFromParent()
        coverView?.removeFromParent()
        coverView = null
        editButton = null
        removeButton = null
    }

    /**
     * The grid span is 1 by 1 when no item is attached.
     */
    val gxSize: Int get() = item?.gxSize ?: 1
    val gySize: Int get() = item?.gySize ?: 1
    /**
     * Null when the parameter is missing or is stored as something other than an Int.
     */
    val currencyPairCode: Int? get() = parameters[StoreKeys.CURRENCY_PAIR_CODE] as? Int

    /**
     * Registers on first use only; 0 stands for not registered, so the first call after stop
     * registers again.
     */
    fun getListenerID(): Int {
        if (internalListenerID == 0) {
            internalListenerID = APIInvoker.shared.addListener(this)
        }
        return internalListenerID
    }

    /**
     * Null when the parent is another kind of view; the buttons are then still created but never
     * attached.
     */
    fun getContentView(): MyPageFrameLayout? {
        return parent as? MyPageFrameLayout
    }

    /**
     * Entering edit mode shows the neutral cover, then creates any buttons that are missing,
     * raises them and positions them; leaving it discards the buttons and cover so the next
     * session builds new ones. changeEditing runs last in both cases, after the views are updated.
     */
    var isPanelEditing: Boolean = false
        set(value) {
            field = value
            var editButton = this.editButton
            var removeButton = this.removeButton
            if (value) {
                setCoverStatus(null)

                // The edit button is created only when a subclass reports at least one kind of
                // configuration.
                if (null == editButton && (useCurrencyPairCodeConfig() || useIndexesConfig() || useMiniChartConfig())) {
                    editButton = ImageButton(context)
                    editButton.setImageResource(R.drawable.btn_panel_setting)
                    editButton.setScaleType(ImageView.ScaleType.CENTER_CROP)
                    editButton.setOnClickListener {
                        onTapConfigButton()
                    }
                    editButton.setBackgroundResource(R.drawable.button_mini_bg)
                    editButton.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2))
                    editButton.setTag(EDIT_BUTTON_TAG)
                    getContentView()?.addView(editButton)
                }
                if (null == removeButton) {
                    removeButton = ImageButton(context)
                    removeButton.setImageResource(R.drawable.btn_panel_remove)
                    removeButton.setScaleType(ImageView.ScaleType.FIT_CENTER)
                    removeButton.setTag(REMOVE_BUTTON_TAG)
                    removeButton.setOnClickListener {
                        onTapRemoveButton()
                    }
                    getContentView()?.addView(removeButton)
                    removeButton.setBackgroundResource(R.drawable.button_mini_bg)
                    removeButton.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2))
                }
                // Raised so the buttons draw above neighbouring panels inside the shared content
                // view.
                editButton?.bringToFront()
                removeButton.bringToFront()
                this.editButton = editButton
                this.removeButton = removeButton
                locateButtons()
            } else {
                editButton?.removeFromParent()
                removeButton?.removeFromParent()
                coverView?.removeFromParent()
                coverView = null
                this.editButton = null
                this.removeButton = null
            }
            changeEditing()
        }

    open fun setup() {
    }

    /**
     * Puts both buttons, each 35dp square, on the panel's top edge in content-view coordinates,
     * with remove 4dp from the right edge and edit one button width further left. Example with
     * density 1: panel at x=100, width 300 gives remove leftMargin 100+300-35-4=361 and edit
     * 100+300-70-4=326. Position falls back to (0,0) and width to the view's width.
     */
    fun locateButtons() {
        val itemPos: Point = this.getPosition() ?: Point()
        val btnSize: Int = dpToPx(35)

        editButton?.let { editButton ->
            editButton.getFrameLayoutParams()?.apply {
                width = btnSize
                height = btnSize
                topMargin = itemPos.y
                leftMargin = itemPos.x + (this@MyPageItemView.getSize()?.width ?: this@MyPageItemView.width) - btnSize * 2 - dpToPx(4)
                // Assigning layoutParams back is what makes the changed margins take effect.
                this@MyPageItemView.editButton?.layoutParams = this
            }
        }
        removeButton?.let { removeButton ->
            removeButton.getFrameLayoutParams()?.apply {
                width = btnSize
                height = btnSize
                topMargin = itemPos.y
                leftMargin = itemPos.x + (this@MyPageItemView.getSize()?.width ?: this@MyPageItemView.width) - btnSize - dpToPx(4)
                this@MyPageItemView.removeButton?.layoutParams = this
            }
        }
        editButton?.bringToFront()
        removeButton?.bringToFront()
    }
    open fun updateSkin() {
    }

    /**
     * Returns false here; a subclass returns true from this or either of the next two hooks to get
     * an edit button while editing.
     */
    open fun useCurrencyPairCodeConfig(): Boolean {
        return false
    }

    open fun useIndexesConfig(): Boolean {
        return false
    }

    open fun useMiniChartConfig(): Boolean {
        return false
    }

    open fun hasConfig(): Boolean {
        return false
    }

    open fun changeEditing() {
    }

    open fun changeCurrencyPair() {
    }

    open fun setIndexData(indexData: HycosGetIndexes.Row) {
    }

    open fun setChartData(data: List<OHLC>) {
    }

    /**
     * Only polling calls are recorded, so stop cancels those; one-shot calls are not tracked. The
     * returned ID can be passed to stopAPI.
     */
    fun invokeAPI(api: API): Int {
        val invokeID: Int = APIInvoker.shared.invoke(getListenerID(), api)
        if (api.isPollingAPI) {
            invokeIDs.add(invokeID)
        }
        return invokeID
    }

    /**
     * Removing an ID that is not in the set leaves the set unchanged.
     */
    fun stopAPI(invokeID: Int) {
        APIInvoker.shared.stopAPI(invokeID)
        invokeIDs.remove(invokeID)
    }

    /**
     * The error is shown only when listener is a MyPageOnePageFragment; otherwise it goes nowhere.
     */
    override fun onError(api: API, error: String) {
        getThisFragment()?.showErrorMessage(error)
    }

    override fun onReceiveResult(api: API, result: APIResult) {
    }

    /**
     * An overlay that raises itself by 2dp of elevation and takes every touch, so the panel's
     * content cannot be touched while it is shown.
     */
    class GuardView : FrameLayout {
        constructor(context: Context) : super(context) {
            setElevation(dpToPxFloat(2))
        }

        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
            setElevation(dpToPxFloat(2))
        }

        constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
            context,
            attrs,
            defStyle
        ) {
            setElevation(dpToPxFloat(2))
        }

        /**
         * Always intercepting sends every gesture to this view instead of its children.
         */
        override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
            return true
        }
    }

    /**
     * Callbacks through which a panel asks its owner to remove or configure it, or to load chart
     * or index data.
     */
    interface Listener {
        fun onTapRemove(itemView: MyPageItemView)

        fun onTapConfig(itemView: MyPageItemView)

        fun onRequestChartData(itemView: MyPageItemView, currencyPairCode: Int, period: Period, bidAsk: BidAsk, numberOfBars: Int)

        fun onRequestIndexData(itemView: MyPageItemView, indexName: IndexName)

    }

    fun getThisFragment(): MyPageOnePageFragment? {
        return listener as? MyPageOnePageFragment
    }

    private fun onTapConfigButton() {
        listener?.onTapConfig(this)
    }

    private fun onTapRemoveButton() {
        listener?.onTapRemove(this)
    }

    /**
     * Detaching runs destroy, so polling stops and the buttons leave the parent.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        destroy()
    }


    /**
     * Per-panel settings keyed by StoreKeys constants; LinkedHashMap keeps them in insertion
     * order.
     */
    var parameters: MutableMap<String, Any> = LinkedHashMap()
    var colors: MutableMap<String, Int> = LinkedHashMap()
    var itemName: String? = null
    var uniqueID: Int = 0
    var item: MyPageItem? = null
    var myPageItemListener: Listener? = null
    var coverView: GuardView? = null
    var editButton: ImageButton? = null
    var removeButton: ImageButton? = null
    var listener: Listener? = null
    /**
     * Half-transparent black used for the neutral cover.
     */
    private val coverDefaultColor: Int = Color.argb(127, 0, 0, 0)
    /**
     * Skin colours are read once, at construction.
     */
    private val draggingOKColor: Int = getSkinColor("MyPageDraggingOKColor")
    private val draggingNGColor: Int = getSkinColor("MyPageDraggingNGColor")
    /**
     * 0 means not registered with APIInvoker.
     */
    private var internalListenerID: Int = 0
    /**
     * A set, so the same invoke ID is never held twice.
     */
    private val invokeIDs: MutableSet<Int> = mutableSetOf()

    /**
     * All three constructors build the same background: a 3dp rounded fill with a border in the
     * panel border colour.
     */
    constructor(context: Context) : super(context) {
        val gd = GradientDrawable()
        gd.setStroke(
            resources.getDimensionPixelSize(R.dimen.mypage_panel_border),
            ContextCompat.getColor(context, R.color.mypage_panel_border)
        )
        gd.setCornerRadius(dpToPxFloat(3))
        gd.setColor(ContextCompat.getColor(context, R.color.BasicBackgroundColor))
        setBackgroundDrawableCompat(gd)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val gd = GradientDrawable()
        gd.setStroke(
            resources.getDimensionPixelSize(R.dimen.mypage_panel_border),
            ContextCompat.getColor(context, R.color.mypage_panel_border)
        )
        gd.setCornerRadius(dpToPxFloat(3))
        gd.setColor(ContextCompat.getColor(context, R.color.BasicBackgroundColor))
        setBackgroundDrawableCompat(gd)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val gd = GradientDrawable()
        gd.setStroke(
            resources.getDimensionPixelSize(R.dimen.mypage_panel_border),
            ContextCompat.getColor(context, R.color.mypage_panel_border)
        )
        gd.setCornerRadius(dpToPxFloat(3))
        gd.setColor(ContextCompat.getColor(context, R.color.BasicBackgroundColor))
        setBackgroundDrawableCompat(gd)
    }

    /**
     * Creates the cover once, filling the panel at 0.8 alpha, and reuses it afterwards. null gives
     * the neutral colour, true the drop-OK colour and false the drop-NG colour.
     */
    fun setCoverStatus(isDroppable: Boolean?) {
        if (null == coverView) {
            val cv: GuardView = GuardView(getContext())
            cv.setAlpha(0.8f)
            addView(cv)
            val layoutParams: ViewGroup.LayoutParams? = cv.getLayoutParams()
            val fLayoutParam: FrameLayout.LayoutParams? =
                layoutParams as? FrameLayout.LayoutParams
            if (null != fLayoutParam) {
                fLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT
                fLayoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT
                cv.setLayoutParams(fLayoutParam)
            }
            coverView = cv
        }
        coverView?.bringToFront()
        // Comparing with the boxed constants separates the three states of the nullable flag.
        if (java.lang.Boolean.TRUE == isDroppable) {
            coverView?.setBackgroundColor(draggingOKColor)
        } else if (java.lang.Boolean.FALSE == isDroppable) {
            coverView?.setBackgroundColor(draggingNGColor)
        } else {
            coverView?.setBackgroundColor(coverDefaultColor)
        }
    }

    /**
     * Any earlier login cover is removed first, so at most one is present; start removes it again.
     */
    fun showLoginOnly() {
        val lv: View? = findViewWithTag(LOGINONLY_TAG)
        if (null != lv) {
            lv.removeFromParent()
        }
        val mv: MyPageCoverView = MyPageCoverView(getContext())
        mv.setTag(LOGINONLY_TAG)
        mv.setText(getLocalized("MSG_1407"))
        addView(mv)
    }

    /**
     * Tags that mark the edit and remove buttons among the content view's children.
     */
    companion object {
        val EDIT_BUTTON_TAG: Int = 10001
        val REMOVE_BUTTON_TAG: Int = 10002
    }
}
