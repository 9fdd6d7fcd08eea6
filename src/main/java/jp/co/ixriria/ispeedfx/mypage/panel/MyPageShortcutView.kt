/*
 * Draws a one-cell shortcut tile on the my-page panel with a localized label, and sends an "open
 * <view>" command when the tile is tapped. The nested Item turns a type string into everything the
 * panel needs: analytics tag, title, icon, login requirements, 1x1 size and layout. The view casts
 * its assigned item to Item, draws that item's title centred, and on tap maps the same type string
 * to a command passed to Commander. Clicks are turned on when the view is attached and follow the
 * panel's editing state after that. A type string not in the tables gives an empty title and tag,
 * icon 0, and a tap that does nothing.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.mypage.MyPageItemView
import jp.co.ixriria.ispeedfx.ng.NGFXViews

/**
 * Tile view whose look and action come entirely from the itemType of the Item it is given; any
 * other MyPageItem draws nothing and opens nothing.
 */
class MyPageShortcutView : MyPageItemView {

    /**
     * Shared across draws; onDraw sets its colour and text size again on every pass, so a skin or
     * size change shows on the next redraw.
     */
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Panel entry for one shortcut, keyed by itemType; every property below switches on that same
     * string, so a new type must be added to each table and to run() below.
     */
    class Item(val itemType: String) : MyPageItem() {

        // Evaluated once at construction. Most types keep their own name, while the nine short
        // names (pcWeb, igrowApp, mobileWeb, ispeedApp, ispeedopApp and the four inquiry/summary
        // types) get a "shortcut" form, e.g. "igrowApp" becomes "shortcutIGrow"; unknown types
        // give "".
        val itemSiteCatalyst =
                when (itemType) {
                    "shortcutPriceSimple" -> "shortcutPriceSimple"
                    "shortcutPriceDetail" -> "shortcutPriceDetail"
                    "shortcutChartForm" -> "shortcutChartForm"
                    "shortcutNews" -> "shortcutNews"
                    "shortcutNotice" -> "shortcutNotice"
                    "shortcutSettlementOrder" -> "shortcutSettlementOrder"
                    "shortcutNewOrder" -> "shortcutNewOrder"
                    "shortcutAlertStatus" -> "shortcutAlertStatus"
                    "shortcutAlertSetting" -> "shortcutAlertSetting"
                    "shortcutAccountInfo" -> "shortcutAccountInfo"
                    "shortcutWithdraw" -> "shortcutWithdraw"
                    "shortcutSwap" -> "shortcutSwap"
                    "pcWeb" -> "shortcutPCWeb"
                    "igrowApp" -> "shortcutIGrow"
                    "shortcutMultiChartPager" -> "shortcutMultiChartPager"
                    "shortcutMultiChartList" -> "shortcutMultiChartList"
                    "mobileWeb" -> "shortcutMobileWeb"
                    "ispeedApp" -> "shortcutISpeed"
                    "ispeedopApp" -> "shortcutISpeedOp"
                    "orderInquiry" -> "shortcutOrderInquiry"
                    "contractInquiry" -> "shortcutContractInquiry"
                    "positionInquiry" -> "shortcutPositionInquiry"
                    "positionSummary" -> "shortcutPositionSummary"
                    else -> ""
                }
        override val siteCatalyst: String
            get() = itemSiteCatalyst

        // A getter rather than a stored value, so the localized text is looked up again on each
        // read, unlike itemSiteCatalyst.
        val itemTitle: String
            get() = when (itemType) {
                "shortcutPriceSimple" -> "MyPageShortcutPriceSimple".localized
                "shortcutPriceDetail" -> "MyPageShortcutPriceDetail".localized
                "shortcutChartForm" -> "MyPageShortcutChartForm".localized
                "shortcutNews" -> "MyPageShortcutNews".localized
                "shortcutNotice" -> "MyPageShortcutNotice".localized
                "shortcutSettlementOrder" -> "MyPageShortcutSettlementOrder".localized
                "shortcutNewOrder" -> "MyPageShortcutNewOrder".localized
                "shortcutAlertStatus" -> "MyPageShortcutAlertStatus".localized
                "shortcutAlertSetting" -> "MyPageShortcutAlertSetting".localized
                "shortcutAccountInfo" -> "MyPageShortcutAccountInfo".localized
                "shortcutWithdraw" -> "MyPageShortcutWithdraw".localized
                "shortcutSwap" -> "MyPageShortcutSwap".localized
                "pcWeb" -> "MyPageShortcutPCWeb".localized
                "igrowApp" -> "MyPageShortcutIGrow".localized
                "shortcutMultiChartPager" -> "MyPageShortcutMultiChartPager".localized
                "shortcutMultiChartList" -> "MyPageShortcutMultiChartList".localized
                "mobileWeb" -> "MyPageShortcutMobileWeb".localized
                "ispeedApp" -> "MyPageShortcutISpeed".localized
                "ispeedopApp" -> "MyPageShortcutISpeedOp".localized
                "orderInquiry" -> "MyPageShortcutOrderInquiry".localized
                "contractInquiry" -> "MyPageShortcutContractInquiry".localized
                "positionInquiry" -> "MyPageShortcutPositionInquiry".localized
                "positionSummary" -> "MyPageShortcutPositionSummary".localized
                else -> ""
            }
        override val title: String
            get() = itemTitle

        // Together with gxSize this makes every shortcut occupy a single 1x1 grid cell.
        override val gySize: Int
            get() = 1

        override val gxSize: Int
            get() = 1

        override val layoutID: Int
            get() = R.layout.mypage_item_shortcut

        // Twelve types need a login; market, chart, news, swap and the other app/web shortcuts do
        // not.
        override val loginOnly: Boolean
            get() = when (itemType) {
                    "pcWeb" -> true
                    "shortcutNewOrder" -> true
                    "shortcutSettlementOrder" -> true
                    "positionInquiry" -> true
                    "contractInquiry" -> true
                    "shortcutAlertStatus" -> true
                    "shortcutAlertSetting" -> true
                    "shortcutNotice" -> true
                    "shortcutAccountInfo" -> true
                    "shortcutWithdraw" -> true
                    "positionSummary" -> true
                    "orderInquiry" -> true
                    else -> false
                }
        // Four types also require a member login, and each of them is also in the loginOnly list
        // above.
        override val memberLoginOnly: Boolean
            get() = when (itemType) {
                "pcWeb" -> true
                "shortcutWithdraw" -> true
                "shortcutAlertStatus" -> true
                "shortcutAlertSetting" -> true
                else -> false
            }

        // Icon resource for the tile. Alert status and the four inquiry/summary types are not
        // listed, so like unknown types they return 0; both price types share one icon, as do both
        // multi-chart types.
        override fun imageID(): Int =
                when (itemType) {
                    "shortcutPriceDetail" -> R.drawable.mypage_market
                    "shortcutPriceSimple" -> R.drawable.mypage_market
                    "shortcutNotice" -> R.drawable.mypage_notice
                    "shortcutSettlementOrder" -> R.drawable.mypage_order_settlement
                    "shortcutNewOrder" -> R.drawable.mypage_order_new
                    "shortcutAlertSetting" -> R.drawable.mypage_alert
                    "shortcutAccountInfo" -> R.drawable.mypage_account
                    "shortcutWithdraw" -> R.drawable.mypage_transfer
                    "shortcutSwap" -> R.drawable.mypage_swap
                    "pcWeb" -> R.drawable.mypage_pcweb
                    "shortcutChartForm" -> R.drawable.mypage_chart_form
                    "igrowApp" -> R.drawable.mypage_igrow
                    "shortcutNews" -> R.drawable.mypage_news
                    "shortcutMultiChartPager" -> R.drawable.mypage_chart
                    "shortcutMultiChartList" -> R.drawable.mypage_chart
                    "mobileWeb" -> R.drawable.mypage_mobileweb
                    "ispeedApp" -> R.drawable.mypage_ispeed
                    "ispeedopApp" -> R.drawable.mypage_ispeed_fop
                    else -> 0
                }
    }

    /**
     * Standard view constructors so the tile can be created in code or inflated from the shortcut
     * layout.
     */
    constructor (context: Context) : super(context)
    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor (context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The listener is installed on every attach, replacing any earlier one, and clicking is
     * switched back on here.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        isClickable = true
        setOnClickListener { run() }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Non-Item items skip drawing, so the tile stays blank apart from what the superclass
        // draws.
        val item = item as? Item ?: return
        val title = item.itemTitle ?: return

        // The label is laid out against the whole view bounds.
        val r = Rect(0, 0, width, height)

        paint.color = Skin.basic
        // Text height is 30% of the view height; for example, a 100 px tall tile gives 100 / 2 ×
        // 0.6 = 30 px text.
        paint.textSize = r.height() / 2f * 0.6f
        canvas.drawTextInRect(title, r, CanvasTextAlignment.CENTER_MIDDLE, paint)
    }

    /**
     * While the panel is being edited, taps do not reach run(), so rearranging tiles cannot open a
     * screen.
     */
    override fun changeEditing() {
        isClickable = !isPanelEditing
    }

    /**
     * Turns the tile's type into an "open" command naming the target NGFXViews screen.
     */
    private fun run() {

        // A missing item, a non-Item item or an unknown type all give null, and the elvis return
        // leaves the method without sending anything.
        val command = when ((item as? Item)?.itemType) {
            "shortcutPriceSimple" -> "open ${NGFXViews.marketSimple}"
            "shortcutPriceDetail" -> "open ${NGFXViews.marketDetail}"
            "shortcutChartForm" -> "open ${NGFXViews.chartForm}"
            "shortcutNews" -> "open ${NGFXViews.marketNews}"
            "shortcutNotice" -> "open ${NGFXViews.notice}"
            "shortcutSettlementOrder" -> "open ${NGFXViews.settlementOrder}"
            "shortcutNewOrder" -> "open ${NGFXViews.newOrder}"
            "shortcutAlertStatus" -> "open ${NGFXViews.alertStatus}"
            "shortcutAlertSetting" -> "open ${NGFXViews.alertSetting}"
            "shortcutAccountInfo" -> "open ${NGFXViews.account}"
            "shortcutWithdraw" -> "open ${NGFXViews.withdrawalTransfer}"
            "shortcutSwap" -> "open ${NGFXViews.marketSwapMargin}"
            "pcWeb" -> "open ${NGFXViews.pcWeb}"
            "shortcutMultiChartPager" -> "open ${NGFXViews.multiChartPager}"
            "shortcutMultiChartList" -> "open ${NGFXViews.multiChartList}"
            "igrowApp" -> "open ${NGFXViews.igrow}"
            "mobileWeb" -> "open ${NGFXViews.smartphoneWeb}"
            "ispeedApp" -> "open ${NGFXViews.ispeedKabu}"
            "ispeedopApp" -> "open ${NGFXViews.ispeedFop}"
            "orderInquiry" -> "open ${NGFXViews.orderInquiry}"
            "contractInquiry" -> "open ${NGFXViews.contractInquiry}"
            "positionInquiry" -> "open ${NGFXViews.positionInquiry}"
            "positionSummary" -> "open ${NGFXViews.positionSummary}"
            else -> null
        } ?: return

        // The command string is the only thing handed on; Commander decides how the named view is
        // opened.
        Commander.runCommand(command)
    }
}
