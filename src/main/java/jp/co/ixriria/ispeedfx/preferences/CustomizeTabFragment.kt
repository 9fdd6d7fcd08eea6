/*
 * Lets the user rearrange the tab bar by dragging tab buttons from a grid in a drag area onto the
 * slots of a target view, then stores the resulting order in the preferences. onViewCreated
 * creates one button per entry of Def.TABS. A one-shot layout listener then places the buttons
 * four per row, records each button's originalPosition, installs the touch handler and calls
 * restore to move the IDs in tabs onto their slots. Touches go through
 * handleMotionEventInDragArea, which tracks draggingItem, the two start points and dropIndex; on
 * release it animates the button onto a slot and sends any button already there back to the grid.
 * getCurrentTabIDs reads the arrangement back from the buttons' margins, and both saving and
 * enabling the save button depend on it returning non-null.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.setPosition
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.tabbar.NGTabBar
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

import kotlin.math.abs

import org.greenrobot.eventbus.EventBus

class CustomizeTabFragment : NGFragment() {

    // UI.
    var rootView: View? = null
    var messageLabel: TextView? = null
    var dragArea: FrameLayout? = null
    var homeArea: View? = null
    var tabArea: TabTargetView? = null
    var resetButton: Button? = null
    var resetV2Button: Button? = null
    var saveButton: Button? = null
    /**
     * Every created button, keyed by its tab ID; used for hit-testing, for finding the button to
     * swap with and for reading the arrangement back.
     */
    var tabButtons: MutableMap<Int, CustomizeTabButton> = mutableMapOf()


    override val layoutID: Int get() {
        return R.layout.fragment_customize_tab
    }

    override fun titleType(): TitleType {
        return TitleType.TEXT
    }

    override fun titleText(): String {
        return getLocalized("PreferencesCustomizeTab")
    }

    override fun enableBackNavigation(): Boolean {
        return true
    }

    /**
     * Tab IDs in slot order that restore lays out, so tabs[i] goes to slot i; it starts from the
     * saved preference and the reset buttons replace it, while the preference itself only changes
     * in save.
     */
    private var tabs = App.preferences.tabs

    // ドラッグ中のボタン.
    private var draggingItem: CustomizeTabButton? = null
    // ドロップ先のタブのインデックス.
    private var dropIndex: Int? = null
    // ドラッグを開始した時のボタンの座標.
    private var startItemPoint: Point? = null
    // ドラッグ開始時のタッチの座標.
    private var startTouchPoint: Point? = null
    // ドロップ先の背景色.
    private val dropTargetBackgroundColor = getSkinColor("EditTabDropTargetBackgroundColor")
    // アクティブ状態のドロップ先の背景色.
    private val activeDropTargetBackgroundColor = getSkinColor("EditTabActiveDropTargetBackgroundColor")

    /**
     * Buttons are created here but sized and placed only after the first layout, because their
     * size and grid position depend on dragArea.width, which is still zero at this point.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootView = view
        messageLabel = view.findViewById(R.id.message)
        dragArea = view.findViewById(R.id.drag_area)
        homeArea = view.findViewById(R.id.home)
        tabArea = view.findViewById(R.id.tab)
        resetButton = view.findViewById(R.id.reset)
        resetV2Button = view.findViewById(R.id.reset_v2)
        saveButton = view.findViewById(R.id.save)

        resetButton?.setOnClickListener { restoreDefault(true) }
        resetV2Button?.setOnClickListener { restoreV2Default(true) }
        saveButton?.setOnClickListener { save() }

        val tabDefs = Def.TABS

        // ボタンを作る.
        for (tag in tabDefs.keys.sorted()) {
            // Keys are visited in sorted order, the same order the layout pass uses for the grid,
            // so creation order and grid order agree; a key without a definition is skipped.
            val tabDef = tabDefs[tag] ?: continue
            val tabName = getString(tabDef.titleResID)
            val button = addTabButton(tabName, tabDef.imageResID)
            button.tag = tag.toInt()
            button.updateSkin()
            tabButtons[tag.toInt()] = button
        }

        val that = this
        // Without a drag area, no layout listener is added, so the buttons are never placed,
        // touches are not handled and restore is not called.
        val observer = dragArea?.viewTreeObserver ?: return

        observer.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // ボタンを並べる. 1行に4個.
                val dragArea = that.dragArea ?: return
                val tabArea = that.tabArea ?: return

                val width = dragArea.width
                // Buttons get the width of one of NUMBER_OF_TABS slots, even though the grid has
                // four columns; for example, a width of 1000 with a MARGIN_X of 20 gives (1000 -
                // 40) / 6 = 160.
                val itemW = (width - MARGIN_X * 2).toFloat() / NUMBER_OF_TABS.toFloat()
                val itemH = 50.dpToPx()
                for ((i, tag) in tabDefs.keys.sorted().withIndex()) {
                    val row = i / 4
                    val column = i % 4
                    // Centres the button in a quarter-width cell: with a width of 1000 and itemW
                    // 160, column 1 gives 250 + (250 - 160) / 2 = 295.
                    val x = column * (width / 4) + (width / 4 - itemW) / 2
                    // Each row is preceded by a 20 dp gap, so row 0 starts at 20 dp and row 1 at
                    // 40 dp plus one button height.
                    val y = (20).dpToPxFloat() * (row + 1) + itemH * row

                    val button = that.tabButtons[tag.toInt()]

                    val params = FrameLayout.LayoutParams(itemW.toInt(), itemH)
                    params.leftMargin = x.toInt()
                    params.topMargin = y.toInt()
                    val left = params.leftMargin
                    val top = params.topMargin

                    button?.layoutParams = params
                    button?.tag = tag
                    // The grid position a button returns to when it is not on the tab bar or when
                    // a drop misses every slot.
                    button?.originalPosition = Point(left, top)
                }

                // 一度だけ呼ばれたら登録解除.
                dragArea.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // タッチを制御.
                dragArea.setOnTouchListener { v, event ->
                    that.handleMotionEventInDragArea(event)
                    true
                }

                // Must run after originalPosition is set, because restore sends buttons that are
                // not in tabs back to that position.
                that.restore(false)
            }
        })
    }

    /**
     * Drives the drag: DOWN picks a button, MOVE follows the finger and picks a slot, and
     * UP/CANCEL animates the drop and clears the state when the animation finishes.
     */
    private fun handleMotionEventInDragArea(event: MotionEvent) {
        val x = event.x.toInt()
        val y = event.y.toInt()

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // タッチ開始.
                var touchedTab: CustomizeTabButton? = null
                // If button frames overlap, the last match in iteration order wins; a touch
                // outside every button leaves the drag fields unchanged.
                for ((_, tabButton) in tabButtons) {
                    val frame = Rect(tabButton.left, tabButton.top, tabButton.right, tabButton.bottom)
                    if (frame.contains(x, y)) {
                        touchedTab = tabButton
                    }
                }

                // 選択状態にする.
                if (touchedTab != null) {
                    // Brings the dragged button to the front so it draws above the buttons it
                    // passes over.
                    touchedTab.bringToFront()
                    draggingItem = touchedTab
                    startTouchPoint = Point(x, y)
                    // This new Point object is compared by identity when the drop animation ends,
                    // to tell whether a newer drag has started since.
                    startItemPoint = Point(touchedTab.getLeft(), touchedTab.getTop())
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // ドラッグ.
                val tabArea = this.tabArea ?: return
                val item = draggingItem ?: return

                // タッチ開始時からの差.
                val startTouchPoint = this.startTouchPoint ?: return
                val startItemPoint = this.startItemPoint ?: return

                // Moves the button by the finger's offset so the grab point is kept: touch down at
                // (100,100) on a button at (80,90), then move to (150,120), and the button goes to
                // (130,110).
                val dx = x - startTouchPoint.x
                val dy = y - startTouchPoint.y
                val newX = startItemPoint.x + dx
                val newY = startItemPoint.y + dy

                item.setPosition(newX, newY)

                dropIndex = null
                // The slot is found from the button's top-left corner rather than from the finger,
                // and dropIndex is cleared on every move, so leaving all slots clears the
                // highlight.
                val index = tabArea.getIndexAtPoint(Point(newX, newY))
                if (index != null) {
                    dropIndex = index
                }

                tabArea.highlightIndex = dropIndex
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // タッチ終了.
                val tabArea = this.tabArea ?: return
                val item = draggingItem ?: return
                val startItemPoint = this.startItemPoint ?: return

                tabArea.highlightIndex = null

                // A cancelled gesture never drops onto a slot, so the button animates back to its
                // grid position.
                if (event.action == MotionEvent.ACTION_CANCEL) {
                    dropIndex = null
                }

                val dropIndex = this.dropIndex

                // アニメーション.
                val animator = ValueAnimator.ofFloat(0f, 1f)

                val fromPoint = PointF(item.getLeft().toFloat(), item.getTop().toFloat())
                // ドロップ先がなければ元の位置に戻す.
                var toPoint = PointF(item.originalPosition.x.toFloat(), item.originalPosition.y.toFloat())

                var targetItem: CustomizeTabButton? = null
                var fromTargetPoint = PointF()

                // ドロップ先がある場合はドロップ先とスワップする.
                if (dropIndex != null) {
                    // A button counts as occupying the slot only when its left and top equal the
                    // slot point exactly; if none does, the dragged button simply moves onto the
                    // slot.
                    val dropIndexTargetPoint = tabArea.getPointAtIndex(dropIndex)

                    // 入れ替わり先のタブを探す.
                    for (entry in tabButtons) {
                        val btn = entry.value
                        if (btn.getLeft() == dropIndexTargetPoint.x && btn.getTop() == dropIndexTargetPoint.y) {
                            targetItem = btn
                            fromTargetPoint = PointF(btn.getLeft().toFloat(), btn.getTop().toFloat())
                            break
                        }
                    }

                    toPoint = PointF(dropIndexTargetPoint.x.toFloat(), dropIndexTargetPoint.y.toFloat())
                }

                // Saving stays disabled while buttons are mid-flight, since getCurrentTabIDs would
                // read positions taken during the animation.
                saveButton?.isEnabled = false

                // アニメーション中の位置を更新.
                animator.addUpdateListener {
                    // progress が 0から1に変化.
                    val progress = it.animatedValue as Float

                    fun mixFloat(s: Float, e: Float, progress: Float): Float {
                        return (e - s) * progress + s
                    }

                    // ドラッグしたタブを移動先に動かす.
                    val ix = mixFloat(fromPoint.x, toPoint.x, progress)
                    val iy = mixFloat(fromPoint.y, toPoint.y, progress)
                    item.setPosition(ix.toInt(), iy.toInt())

                    // ドロップ先のタブは元の位置に動かす.
                    targetItem?.let {
                        // The displaced button goes back to its own grid position, not to the slot
                        // the dragged button came from, so dragging from slot A onto slot B leaves
                        // slot A empty.
                        val tx = mixFloat(fromTargetPoint.x, it.originalPosition.x.toFloat(), progress)
                        val ty = mixFloat(fromTargetPoint.y, it.originalPosition.y.toFloat(), progress)
                        it.setPosition(tx.toInt(), ty.toInt())
                    }
                }

                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Drag state is cleared only once the animation ends, unless a newer drag has started.
                        if (this@CustomizeTabFragment.startItemPoint !== startItemPoint) return
                        this@CustomizeTabFragment.dropIndex = null
                        draggingItem = null
                        this@CustomizeTabFragment.startItemPoint = null
                        startTouchPoint = null
                        // Saving is re-enabled only if every slot is filled and the menu tab is
                        // among them.
                        saveButton?.isEnabled = getCurrentTabIDs() != null
                    }
                })

                animator.setDuration(200)
                animator.start()
            }
        }
    }

    /**
     * Returns NUMBER_OF_TABS tab IDs in slot order, or null when any slot is empty or the menu tab
     * occupies no slot.
     */
    fun getCurrentTabIDs(): List<Int>? {
        // 現在の配置の tab ID を取得する.
        val tabArea = this.tabArea ?: return null

        // ドロップエリア上のボタンを確認.
        val tabIDs = mutableListOf<Int>()
        // Placeholders only; each entry is either overwritten below or the method returns null
        // first.
        for (i in 0 until NUMBER_OF_TABS) {
            tabIDs.add(-1)
        }

        var homeUsed = false
        for (i in 0 until NUMBER_OF_TABS) {
            val pointAtIndex = tabArea.getPointAtIndex(i)

            // このindexに対応するタブを探す. 見つからなければ 0.
            var foundTag = 0
            for ((tag, tabButton) in tabButtons) {
                // 位置がドロップエリアと同じなら使用中.
                val layoutParams = tabButton.layoutParams as FrameLayout.LayoutParams
                // Matches on layout margins within 5 px, a looser test than the exact left/top
                // comparison used when swapping; for example, a margin of 298 matches a slot at
                // 295.
                if (abs(layoutParams.leftMargin - pointAtIndex.x) < 5 && abs(layoutParams.topMargin - pointAtIndex.y) < 5) {
                    foundTag = tag
                    if (tag == NG.TAB_TAG_MENU) {
                        // メニューが置かれているかをチェック
                        homeUsed = true
                    }
                    // このループを抜ける.
                    break
                }
            }

            // タブが選択されていないインデックスがあったらエラー
            if (foundTag == 0) return null

            tabIDs[i] = foundTag
        }

        if (!homeUsed) {
            // ホーム画面ボタンが置かれていなければNG
            return null
        }

        return tabIDs
    }

    /**
     * Repaints the backgrounds, the label and every tab button with the current skin colours.
     */
    override fun onUpdateSkin() {
        super.onUpdateSkin()

        rootView?.setBackgroundColor(Skin.basicBG)
        messageLabel?.setTextColor(Skin.basic)

        homeArea?.setBackgroundColor(dropTargetBackgroundColor)

        for ((_, tabButton) in tabButtons) {
            tabButton.updateSkin()
        }
    }

    /**
     * The button is attached to the drag area at once, while its size and position are set later
     * by the layout pass.
     */
    private fun addTabButton(title: String, imageResourceID: Int): CustomizeTabButton {
        val button = CustomizeTabButton(context)
        button.set(getLocalized(title), imageResourceID)
        dragArea?.addView(button)
        return button
    }

    /**
     * 指定されたタブの位置をドロップエリアに復元
     */
    private fun restore(animated: Boolean) {
        // Animates or jumps each button to its target: IDs in tabs go to their slot index, and all
        // other buttons go back to their grid position.
        val tabArea = this.tabArea ?: return

        // タブID->(移動前の位置、移動後の位置)
        val moves = mutableMapOf<Int, Pair<Point, Point>>()

        for (i in tabs.indices) {
            val tab = tabs[i]

            val pointAtIndex = tabArea.getPointAtIndex(i)

            // 自由に動かしたいボタンのみ移動情報を収集.
            val button = tabButtons[tab]
            // Records the current and target points; an ID in tabs that has no button is skipped.
            button?.let { moves[tab] = Pair(Point(it.getLeft(), it.getTop()), pointAtIndex) }
        }

        // 非表示になっているタブをタブバーから離す.
        for ((tabID, button) in tabButtons) {
            // Any button that was on a slot but is not in tabs is pulled back to the grid, so a
            // reset removes tabs that the new order leaves out.
            if (!moves.containsKey(tabID)) {
                moves[tabID] = Pair(Point(button.getLeft(), button.getTop()), button.originalPosition)
            }
        }

        if (animated) {
            val animator = ValueAnimator.ofFloat(0f, 1f)
            val that = this

            // アニメーション中の位置を更新.
            animator.addUpdateListener { // progress が 0から1に変化.
                val progress = it.animatedValue as Float

                fun mixFloat(s: Float, e: Float): Float {
                    return (e - s) * progress + s
                }

                for ((tag, move) in moves) {
                    // Buttons whose start and end points are equal are left untouched.
                    if (move.first == move.second) continue
                    that.tabButtons[tag]?.setPosition(mixFloat(move.first.x.toFloat(), move.second.x.toFloat()).toInt(), mixFloat(move.first.y.toFloat(), move.second.y.toFloat()).toInt())
                }
            }

            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)

                    // ドロップ先が正しく配置されているかを確認
                    saveButton?.isEnabled = this@CustomizeTabFragment.getCurrentTabIDs() != null
                }
            })

            animator.duration = 200
            animator.start()

            // Re-enabled by the end listener only if the resulting arrangement is valid.
            saveButton?.isEnabled = false
        } else {
            // アニメーションなしで移動.
            for (entry in moves) {
                val tag = entry.key
                val move = entry.value
                val button = tabButtons[tag]
                button?.setPosition(move.second)
            }

            // ドロップ先が正しく配置されているかを確認
            saveButton?.isEnabled = getCurrentTabIDs() != null
        }
    }

    /**
     * デフォルトのタブの位置に復帰.
     */
    private fun restoreDefault(animated: Boolean) {
        // Only changes the on-screen order; nothing is stored until save runs.
        tabs = Def.DEFAULT_TABS.toTypedArray()
        restore(animated)
    }

    /**
     * デフォルトのタブの位置に復帰.
     */
    private fun restoreV2Default(animated: Boolean) {
        tabs = Def.DEFAULT_TABS_V2.toTypedArray()
        restore(animated)
    }

    /**
     * 設定を保存して戻る.
     */
    private fun save() {
        // Does nothing while the arrangement is invalid, so an empty slot or a missing menu tab is
        // never stored.
        val currentTabIDs = getCurrentTabIDs() ?: return

        // タブ設定を更新.
        App.preferences.tabs = currentTabIDs.toTypedArray()

        // 保存.
        App.preferences.save()

        // Tracked only when the arrangement includes the TR chart tab.
        if (currentTabIDs.contains(NG.TAB_TAG_TR_CHART)) {
            // トラッキングする.
            SiteCatalyst.shared.track("menu:setup:tab:trchart", "menu")
        }

        // タブバーに更新を通知.
        EventBus.getDefault().post(NGTabBar.UpdateTabEvent())

        // フラグメントを閉じる.
        finish()
    }
}
