/*
 * A LinearLayout cell that shows one mini chart with a header of currency flags and a title, a
 * config overlay, and a long-press command overlay. Each constructor inflates the layout, binds
 * the child views, installs a touch listener that tells a tap from a 500 ms long press, and then
 * assigns the default config. Setting config pushes it to the chart and header and shows any OHLC
 * list already cached for that config; setOHLCData fills that cache. A long press calls
 * showCommand, which asks the listener for four titles, adds an overlay tagged "command" and posts
 * a ShowCommandEvent on EventBus. Every item registered while attached then removes its own
 * overlay unless its itemIndex matches the event. Touches only arm a gesture while configView is
 * INVISIBLE, so toggleConfig also switches long-press handling on and off.
 */
package jp.co.ixriria.ispeedfx.multichart

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.bar.DummyOHLC
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.extension.ColorFactory
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.foundation.extension.removeFromParent
import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.ImageCache
import jp.co.ixriria.ispeedfx.ng.MiniChartConfig
import jp.co.ixriria.ispeedfx.ng.NGEventType
import jp.co.ixriria.ispeedfx.ng.OHLCData
import jp.co.ixriria.ispeedfx.ng.symbol

import kotlin.math.abs

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The four constructors repeat the same inflation, view binding, touch listener and default
 * config, so a change to one has to be made in all four.
 */
@Suppress("unused")
class MultiChartItemView : LinearLayout {

    /**
     * The layout is inflated with attachToRoot true, so its views become children of this item;
     * each lookup cast is nullable and yields null when the id isn't found.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.multichart_item, this, true)
        // Assigns the class's own rootView property, whose getter is renamed for the JVM so it
        // doesn't clash with View.getRootView; inside this class the name means the FrameLayout
        // from the layout.
        this.rootView = findViewById(R.id.root) as FrameLayout?
        this.headerView = findViewById(R.id.header) as ViewGroup?
        this.headerTextView = findViewById(R.id.header_title) as TextView?
        this.miniChartView = findViewById(R.id.mini_chart_view) as MiniChartView?
        this.currency1ImageView = findViewById(R.id.currency1) as ImageView?
        this.currency2ImageView = findViewById(R.id.currency2) as ImageView?
        this.targetButton = findViewById(R.id.target) as Button?
        this.chartConfigButton = findViewById(R.id.chart_config) as Button?
        this.configTitleTextView = findViewById(R.id.config_title) as TextView?
        this.configView = findViewById(R.id.config)
        // Tap and long press share one armed flag. DOWN arms the flag and schedules run after 500
        // ms. UP before then cancels run and reports a tap. Moving more than 10 px in either axis,
        // or a cancel, disarms both. Example: DOWN at (100,100) then MOVE to (105,112) gives
        // deltaY 12, so neither tap nor command follows.
        this.miniChartView?.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A null configView also fails this check, so no gesture is armed.
                    if (this.configView?.visibility == View.INVISIBLE) {
                        this.needHandling = true
                        // The view's handler runs run on the UI thread, where it can read and
                        // clear needHandling alongside this listener.
                        this.handler.postDelayed(this.run, 500)
                        this.touchDownPoint.x = motionEvent.x
                        this.touchDownPoint.y = motionEvent.y
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // If run has already fired, it has cleared needHandling, so lifting the finger
                    // after a long press is not also reported as a tap.
                    if (this.needHandling) {
                        this.handler.removeCallbacks(this.run)
                        this.listener?.onTapChart(this)
                        this.needHandling = false
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = abs(this.touchDownPoint.x - motionEvent.x)
                    val deltaY = abs(this.touchDownPoint.y - motionEvent.y)
                    // The threshold is in raw pixels from the DOWN position, checked per axis
                    // rather than as a distance.
                    if (deltaX > 10 || deltaY > 10) {
                        this.handler.removeCallbacks(this.run)
                        this.needHandling = false
                        return@setOnTouchListener true
                    }
                }
                // A cancelled gesture drops the pending long press without reporting anything.
                MotionEvent.ACTION_CANCEL -> {
                    if (this.needHandling) {
                        this.handler.removeCallbacks(this.run)
                        this.needHandling = false
                        return@setOnTouchListener true
                    }
                }
            }
            // Events this listener doesn't claim go on to MiniChartView's own touch handling.
            return@setOnTouchListener false
        }
        // Runs last because the config setter writes into the views bound above; the same applies
        // in every constructor.
        this.config = MiniChartConfig.default
    }

    /**
     * Same setup as the single-argument constructor; LayoutInflater uses this one when the item
     * appears in XML.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.multichart_item, this, true)
        this.rootView = findViewById(R.id.root) as FrameLayout?
        this.headerView = findViewById(R.id.header) as ViewGroup?
        this.headerTextView = findViewById(R.id.header_title) as TextView?
        this.miniChartView = findViewById(R.id.mini_chart_view) as MiniChartView?
        this.currency1ImageView = findViewById(R.id.currency1) as ImageView?
        this.currency2ImageView = findViewById(R.id.currency2) as ImageView?
        this.targetButton = findViewById(R.id.target) as Button?
        this.chartConfigButton = findViewById(R.id.chart_config) as Button?
        this.configTitleTextView = findViewById(R.id.config_title) as TextView?
        this.configView = findViewById(R.id.config)
        this.miniChartView?.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (this.configView?.visibility == View.INVISIBLE) {
                        this.needHandling = true
                        this.handler.postDelayed(this.run, 500)
                        this.touchDownPoint.x = motionEvent.x
                        this.touchDownPoint.y = motionEvent.y
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (this.needHandling) {
                        this.handler.removeCallbacks(this.run)
                        this.listener?.onTapChart(this)
                        this.needHandling = false
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = abs(this.touchDownPoint.x - motionEvent.x)
                    val deltaY = abs(this.touchDownPoint.y - motionEvent.y)
                    if (deltaX > 10 || deltaY > 10) {
                        this.handler.removeCallbacks(this.run)
                        this.needHandling = false
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (this.needHandling) {
                        this.handler.removeCallbacks(this.run)
                        this.needHandling = false
                        return@setOnTouchListener true
                    }
                }
            }
            return@setOnTouchListener false
        }
        this.config = MiniChartConfig.default
    }

    /**
     * Same setup as the single-argument constructor, with a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.multichart_item, this, true)
        this.rootView = findViewById(R.id.root) as FrameLayout?
        this.headerView = findViewById(R.id.header) as ViewGroup?
        this.headerTextView = findViewById(R.id.header_title) as TextView?
        this.miniChartView = findViewById(R.id.mini_chart_view) as MiniChartView?
        this.currency1ImageView = findViewById(R.id.currency1) as ImageView?
        this.currency2ImageView = findViewById(R.id.currency2) as ImageView?
        this.targetButton = findViewById(R.id.target) as Button?
        this.chartConfigButton = findViewById(R.id.chart_config) as Button?
        this.configTitleTextView = findViewById(R.id.config_title) as TextView?
        this.configView = findViewById(R.id.config)
        this.miniChartView?.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (this.configView?.visibility == View.INVISIBLE) {
                        this.needHandling = true
                        this.handler.postDelayed(this.run, 500)
                        this.touchDownPoint.x = motionEvent.x
                        this.touchDownPoint.y = motionEvent.y
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (this.needHandling) {
                        this.handler.removeCallbacks(this.run)
                        this.listener?.onTapChart(this)
                        this.needHandling = false
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = abs(this.touchDownPoint.x - motionEvent.x)
                    val deltaY = abs(this.touchDownPoint.y - motionEvent.y)
                    if (deltaX > 10 || deltaY > 10) {
                        this.handler.removeCallbacks(this.run)
                        this.needHandling = false
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (this.needHandling) {
                        this.handler.removeCallbacks(this.run)
                        this.needHandling = false
                        return@setOnTouchListener true
                    }
                }
            }
            return@setOnTouchListener false
        }
        this.config = MiniChartConfig.default
    }

    /**
     * Same setup as the single-argument constructor, with a default style attribute and resource.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.multichart_item, this, true)
        this.rootView = findViewById(R.id.root) as FrameLayout?
        this.headerView = findViewById(R.id.header) as ViewGroup?
        this.headerTextView = findViewById(R.id.header_title) as TextView?
        this.miniChartView = findViewById(R.id.mini_chart_view) as MiniChartView?
        this.currency1ImageView = findViewById(R.id.currency1) as ImageView?
        this.currency2ImageView = findViewById(R.id.currency2) as ImageView?
        this.targetButton = findViewById(R.id.target) as Button?
        this.chartConfigButton = findViewById(R.id.chart_config) as Button?
        this.configTitleTextView = findViewById(R.id.config_title) as TextView?
        this.configView = findViewById(R.id.config)
        this.miniChartView?.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (this.configView?.visibility == View.INVISIBLE) {
                        this.needHandling = true
                        this.handler.postDelayed(this.run, 500)
                        this.touchDownPoint.x = motionEvent.x
                        this.touchDownPoint.y = motionEvent.y
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (this.needHandling) {
                        this.handler.removeCallbacks(this.run)
                        this.listener?.onTapChart(this)
                        this.needHandling = false
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = abs(this.touchDownPoint.x - motionEvent.x)
                    val deltaY = abs(this.touchDownPoint.y - motionEvent.y)
                    if (deltaX > 10 || deltaY > 10) {
                        this.handler.removeCallbacks(this.run)
                        this.needHandling = false
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (this.needHandling) {
                        this.handler.removeCallbacks(this.run)
                        this.needHandling = false
                        return@setOnTouchListener true
                    }
                }
            }
            return@setOnTouchListener false
        }
        this.config = MiniChartConfig.default
    }

    /**
     * Callbacks from the item to its owner. onRequestCommand supplies the overlay titles: null
     * cancels the overlay, and any size other than four is ignored. onSelectCommand receives an
     * index from 0 to 3.
     */
    interface Listener {
        fun onTapChart(sender: MultiChartItemView)
        fun onTapTarget(sender: MultiChartItemView)
        fun onTapChartConfig(sender: MultiChartItemView)
        fun onRequestCommand(sender: MultiChartItemView): List<String>?
        fun onSelectCommand(sender: MultiChartItemView, index: Int)
    }

    /**
     * Carries the itemIndex of the item that just opened its command overlay.
     */
    class ShowCommandEvent(val index: Int) : BaseEvent(NGEventType.SHOW_COMMAND)

    // region プロパティ
    @get:JvmName("getRootView_2")
    var rootView: FrameLayout? = null
    var headerView: ViewGroup? = null
    var headerTextView: TextView? = null
    var miniChartView: MiniChartView? = null
    var currency1ImageView: ImageView? = null
    var currency2ImageView: ImageView? = null
    var targetButton: Button? = null
    var chartConfigButton: Button? = null
    var configTitleTextView: TextView? = null
    var configView: View? = null
    /**
     * The setter also copies the index into the chart's tag. The index is compared in onEvent and
     * shown one-based in the config title.
     */
    var itemIndex: Int = 0
        set(value) {
            field = value
            miniChartView?.tag = value
        }
    /**
     * Receives every tap, button and command callback; with no listener set, none of them has any
     * effect.
     */
    var listener: MultiChartItemView.Listener? = null
    /**
     * Where the current gesture began; ACTION_MOVE measures drift from here.
     */
    private val touchDownPoint: PointF = PointF()
    // endregion プロパティ

    // region プライベート変数
    private var needHandling = false

    // 長押しと判定されたらコマンドを表示
    private val run = Runnable {
        // Acts only if the gesture is still armed. It clears the flag before showing the overlay
        // so the following UP isn't taken as a tap.
        if (this.needHandling) {
            this.needHandling = false
            this.showCommand()
        }
    }
    // endregion プライベート変数

    // region オーバーライド
    override fun onAttachedToWindow() {
        // Attaching wires the buttons and the chart display settings each time the item enters a
        // window.
        super.onAttachedToWindow()

        this.miniChartView?.drawXSideBorder = true
        // The number of bars shown comes from the shared MiniChartConfig setting, not from this
        // item's config.
        this.miniChartView?.numberOfDisplay = MiniChartConfig.numberOfDisplayInPage
        this.targetButton?.setOnClickListener { this.listener?.onTapTarget(this) }
        this.chartConfigButton?.setOnClickListener { this.listener?.onTapChartConfig(this) }

        // Registration lets onEvent receive ShowCommandEvent; it is paired with the unregister in
        // onDetachedFromWindow, and EventBus rejects registering the same subscriber twice.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // A detached item stops receiving ShowCommandEvent, so its overlay is no longer dismissed
        // by other items.
        EventBus.getDefault().unregister(this)
    }
    // endregion オーバーライド

    // region パブリックメソッド
    fun updateSkin() {
        // スキンの種類に依存する色のアップデート
        this.miniChartView?.updateSkin()
    }

    /**
     * Builds the command overlay over the chart, fades it in over 200 ms, and tells other items to
     * remove theirs.
     */
    fun showCommand() {
        // Returns with nothing shown when there is no listener or it returns null.
        val titles = this.listener?.onRequestCommand(this) ?: return

        // コマンドの各ボタンはボタン1、ボタン2 などで対応しているためコマンドは4つ必要
        if (titles.size != 4) return

        // CommandViewを追加
        val commandView = MultiChartCommandView(this.context)
        // dismissCommand finds the overlay by this exact tag, so the two must stay in step.
        commandView.tag = "command"
        commandView.setBackgroundColor(ColorFactory.fromString("aa222222"))
        // Starts fully transparent; the animator below raises alpha to 1.
        commandView.alpha = 0.0f
        // If rootView is null, the overlay is never added, although its buttons are still wired.
        this.rootView?.addView(commandView)
        (commandView.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.width = FrameLayout.LayoutParams.MATCH_PARENT
            it.height = FrameLayout.LayoutParams.MATCH_PARENT
            commandView.layoutParams = it
        }

        // リスナー
        val listener = View.OnClickListener { view ->
            val tag = view.tag as? String
            // The clicked button's tag must be a string parsing to 0, 1, 2 or 3; anything else,
            // including a non-string tag, is ignored.
            tag?.toIntOrNull()?.let {
                if (it == 0 || it == 1 || it == 2 || it == 3) {
                    this.listener?.onSelectCommand(this, it)
                }
            }
        }

        // リスナー設定
        commandView.button1?.setOnClickListener(listener)
        commandView.button2?.setOnClickListener(listener)
        commandView.button3?.setOnClickListener(listener)
        commandView.button4?.setOnClickListener(listener)
        // Cancel fades the overlay out before removing it, unlike the instant removal used for
        // other items.
        commandView.cancelButton?.setOnClickListener {
            this.dismissCommand(true)
        }

        // ラベルを設定
        commandView.button1?.text = titles.get(0)
        commandView.button2?.text = titles.get(1)
        commandView.button3?.text = titles.get(2)
        commandView.button4?.text = titles.get(3)
        // The close label comes from a string resource, not from the listener's titles.
        commandView.cancelButton?.text = this.context.getString(R.string.close)

        // アニメーションで表示
        ValueAnimator.ofFloat(0.0f, 1.0f).apply {
            addUpdateListener { animation ->
                val v = animation.animatedValue as Float
                commandView.alpha = v
            }
            duration = 200
            start()
        }

        // 設定ボタンが複数で同時に表示されることを避けるためイベント発行して他のItemViewはコマンド表示を消す
        EventBus.getDefault().post(ShowCommandEvent(this.itemIndex))
    }

    /**
     * With no tagged overlay this does nothing. Without animation the overlay is removed at once;
     * with animation it fades from alpha 1 over 200 ms and is removed when the animator ends. A
     * second call during the fade finds the same view and starts another animation on it.
     */
    fun dismissCommand(animated: Boolean = false) {
        val commandView = this.rootView?.findViewWithTag<View>("command") ?: return

        if (!animated) {
            commandView.removeFromParent()
            return
        }

        // アニメーションで非表示しつつ、ビューを削除
        ValueAnimator.ofFloat(1.0f, 0.0f).apply {
            addUpdateListener { animation ->
                val v = animation.animatedValue as Float
                commandView.alpha = v
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    commandView.removeFromParent()
                }
            })
            duration = 200
            start()
        }
    }

    /**
     * Runs on the main thread, so it can remove views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: ShowCommandEvent) {
        // 設定ボタンが複数で同時に表示されることを避けるため設定ボタンが押されたItemViewのみコマンドViewを表示して、他のItemViewは非表示にする
        if (this.itemIndex != ev.index) {
            // Removal is instant here, so only the tapped item's overlay appears to animate.
            this.dismissCommand(false)
        }
    }

    /**
     * Needs config to be non-null or the !! throws. It picks the bid or ask series from the data,
     * caches it under the current config, and then displays it, so setting the same config later
     * shows it right away.
     */
    fun setOHLCData(ohlCData: OHLCData) {
        this.miniChartView?.apply {
            val list = ohlCData.data(this@MultiChartItemView.config!!.bidAsk)
            MultiChartCache.shared.put(this@MultiChartItemView.config!!, list)
            setData(list, true)
        }
    }

    /**
     * Fills the chart with fixed sample settings and DummyOHLC bars. It neither reads nor changes
     * config or the cache.
     */
    fun setDummyData() {
        this.miniChartView?.apply {
            this.period = Period.M10
            this.decimalDigits = 3
            this.barType = ChartKeys.CANDLE
            this.technicalType = ChartKeys.SMA
            this.drawXSideBorder = true
            this.setData(DummyOHLC.data())
        }
    }

    /**
     * Needs config to be non-null. The target button gets two lines, symbol name then period and
     * bid/ask; the chart config button gets the bar type and the technical label.
     */
    fun updateConfigButtons() {
        val config = this.config!!
        val sym = symbol(config.currencyPairCode)

        val targetButtonText = "${sym?.name}\n${config.period.labelString} ${config.bidAsk.labelString}"
        this@MultiChartItemView.targetButton?.let {
            it.isAllCaps = false
            it.text = targetButtonText
        }

        val chartConfigButtonText = "${config.barType.localized}\n${config.technicalLabelStringWithLineBreak}"
        this@MultiChartItemView.chartConfigButton?.let {
            it.text = chartConfigButtonText
        }

        this@MultiChartItemView.configTitleTextView?.let {
            // itemIndex is zero-based, so item 0 is titled with 1 through the localized format
            // string.
            val text = String.format("MultiChartItemOfIndex".localized, this@MultiChartItemView.itemIndex+1)
            it.text = text
        }
    }

    /**
     * Fades configView in or out over 200 ms. Showing it first makes it VISIBLE at alpha 0,
     * refreshes the buttons and removes any command overlay. Hiding it starts the fade from alpha
     * 1 whatever the current alpha is, and sets INVISIBLE only when the fade ends.
     */
    fun toggleConfig(visible: Boolean) {
        val configView = this.configView ?: return
        val start = if (visible) 0.0f else 1.0f
        val end = if (visible) 1.0f else 0.0f

        if (visible) {
            configView.alpha = start
            configView.visibility = View.VISIBLE

            // Calls updateConfigButtons, so showing the overlay with a null config throws.
            this.updateConfigButtons()
            this.dismissCommand(false)
        }

        // アニメーションで表示・非表示
        ValueAnimator.ofFloat(start, end).apply {
            addUpdateListener { animation ->
                val v = animation.animatedValue as Float
                configView.alpha = v
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (!visible) {
                        // Long presses become possible again only from this point, since
                        // ACTION_DOWN checks for INVISIBLE.
                        configView.visibility = View.INVISIBLE
                    }
                }
            })
            duration = 200
            start()
        }
    }
    // endregion パブリックメソッド

    // region getter, setter
    var config: MiniChartConfig? = null
        set(value) {
            // A non-null config goes to the chart first, then the header title and decimal digits
            // from the symbol, the flag images, and finally any cached OHLC list for this config.
            // A null config clears the header text and flags but leaves the chart's current data
            // in place.
            field = value

            if (value != null) {
                // MiniChartViewにも設定値を渡す
                this@MultiChartItemView.miniChartView?.let { it.setConfig(value) }

                // ヘッダーラベルの値を更新
                symbol(value.currencyPairCode)?.let { sym ->
                    this@MultiChartItemView.headerTextView?.let { it.text = "${sym.name} ${value.period.labelString} ${value.bidAsk.labelString}" }
                    // The chart's decimal digits follow the symbol, converted to Int; they are
                    // left unchanged when no symbol is found for the pair code.
                    this@MultiChartItemView.miniChartView?.let { it.decimalDigits = sym.decimalDigits.toInt() }
                }

                // ヘッダーの画像の値を設定
                ImageCache.shared.getFlagResourceIDPair(value.currencyPairCode)?.let { pair ->
                    this@MultiChartItemView.currency1ImageView?.let { it.setImageResource(pair.first) }
                    // The pair's first and second flag resources go to the left and right images;
                    // when no pair is found, the old images stay.
                    this@MultiChartItemView.currency2ImageView?.let { it.setImageResource(pair.second) }
                }

                // 既にキャッシュがあるなら表示
                MultiChartCache.shared.get(value)?.let { ohlcList ->
                    this@MultiChartItemView.miniChartView?.setData(ohlcList, true)
                }
            } else {
                // A null config shows illegalValueString in place of the symbol title.
                this@MultiChartItemView.headerTextView?.let { it.text = illegalValueString }
                this@MultiChartItemView.currency1ImageView?.let { it.setImageDrawable(null) }
                this@MultiChartItemView.currency2ImageView?.let { it.setImageDrawable(null) }
            }
        }
    // endregion getter, setter
}
