/*
 * This list row draws a ratio bar and two percentage labels for one currency pair, and has a
 * button that opens price distribution for that pair. The full bar's width is measured once by a
 * global layout listener and stored in the companion object, which all rows share. Later rows
 * convert that width into a bar length for the first ratio. Until a width is stored, onUpdateRatio
 * gives the first bar zero width. When the measurement arrives, rows that already have ratio data
 * are redrawn.
 */
package jp.co.ixriria.ispeedfx.market

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.pxToDp
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.parts.NationalFlagPairItem

/**
 * 成行注文比率コンテンツ
 */
class BuySellRatioRow : PriceListRow {

  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
  // 定数/変数
  companion object {
    // Width of the whole bar in pixels, shared by every row. A value of 0 means it has not been
    // measured yet.
    var allRatioBarWidth = 0
    // Stays true until a listener stores a width. Rows initialised after that skip adding a
    // listener.
    var isBuySellRatioObserver = true
  }
  // オブジェクト

  // SELL比率がある一帯
  var allRatioBar: LinearLayout? = null
  // SELL比率parts
  var firstRatioBar: View? = null
  // SELL比率Text
  var firstRatioText: TextView? = null
  //Buy比率parts
  var secondRatioBar: View? = null
  //Buy比率Text
  var secondRatioText: TextView? = null
  //価格分布ボタン
  var priceDistributionButton: ImageView? = null

  /**
   * 初期化する
   */
  override fun onInitRow() {
    allRatioBar = findViewById(R.id.all_ratio_bar)
    firstRatioBar = findViewById(R.id.first_ratio_bar)
    secondRatioBar = findViewById(R.id.second_ratio_bar)
    firstRatioText = findViewById(R.id.first_ratio_text)
    secondRatioText = findViewById(R.id.second_ratio_text)
    priceDistributionButton = findViewById(R.id.price_distribution_button)
    // Rows initialised before any layout pass still each add a listener, because the flag changes
    // only when the first one fires.
    if (isBuySellRatioObserver) {
      if (allRatioBar?.viewTreeObserver != null) {
        allRatioBar?.viewTreeObserver!!.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
          override fun onGlobalLayout() {
            // Only the first listener that sees an unset width stores the measurement. Later
            // listeners keep the stored value.
            if (allRatioBarWidth == 0) {
              isBuySellRatioObserver = false
              allRatioBarWidth = allRatioBar?.measuredWidth ?: 0
            }
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            // Rows already bound with ratio data are redrawn with the measured width.
            if (ratio != null) {
              onUpdateRatio()
              firstRatioBar?.requestLayout()
            }
          }
        })
      }
    }
    priceDistributionButton?.setOnClickListener {
      // Builds a command of the form "open <priceDistribution> <currencyPairCode>" from this row's
      // pair code.
      Commander.runCommand("open " + NGFXViews.priceDistribution + " " + currencyPairCode)
    }
  }
  /**
   * Skinを更新する
   */
  override fun onUpdateSkin() {
    super.onUpdateSkin()
  }

  /**
   * シンボルを更新する
   */
  override fun onUpdateSymbol() {
    // If symbol is null, the flag and name views are left as they were.
    symbol?.let { symbol ->
      findViewById<NationalFlagPairItem>(R.id.national_flag_pair)?.let {
        it.setSymbol(symbol)
      }
      // Flag visibility follows the preference each time the symbol updates.
      findViewById<NationalFlagPairItem>(R.id.national_flag_pair)?.visibility = if (App.preferences.isDisplayCountryFlags) View.VISIBLE else View.GONE
      findViewById<AppCompatTextView>(R.id.currency_pair_name)?.let {
        it.text = symbol.name
      }
    }
  }
  /**
   * 比率を更新する
   */
  override fun onUpdateRatio() {
    // A null ratio hides both bars and both labels, then returns before any width is computed.
    ratio ?: run {
      firstRatioBar?.visibility = View.INVISIBLE
      secondRatioBar?.visibility = View.INVISIBLE
      firstRatioText?.visibility = View.INVISIBLE
      secondRatioText?.visibility = View.INVISIBLE
      return
    }
    // Visibility is set again on every update because an earlier null-ratio update may have hidden
    // these views.
    firstRatioBar?.visibility = View.VISIBLE
    secondRatioBar?.visibility = View.VISIBLE
    firstRatioText?.visibility = View.VISIBLE
    secondRatioText?.visibility = View.VISIBLE
    // The first bar and label show sellRatio, held in buy. The second label shows buyRatio, held
    // in sell.
    val buy = ratio?.sellRatio ?: 0
    val sell = ratio?.buyRatio ?: 0
    // When both ratios are 0, the bars are hidden but the labels still read "0%".
    if (buy == 0 && sell == 0) {
      firstRatioBar?.visibility = View.INVISIBLE
      secondRatioBar?.visibility = View.INVISIBLE
    }
    // Each percent is one hundredth of the bar width in dp, and the result is cut to whole dp. For
    // a 300 dp bar and buy 40: 3.0 × 40 = 120 dp. For a 297 dp bar and buy 33: 2.97 × 33 = 98.01,
    // which becomes 98 dp.
    val buyBarWidthDp = pxToDp(allRatioBarWidth).toDouble() / 100
    val buyRateWidth = dpToPx((buyBarWidthDp * buy).toInt())
    // Only the first bar's width is set here. The second bar's width is not changed.
    firstRatioBar?.layoutParams?.width = buyRateWidth
    firstRatioText?.text = buy.toString() + "%"
    secondRatioText?.text = sell.toString() + "%"
  }
  /**
   * 消す
   */
  override fun onClear() {

  }
  /**
   * 価格を更新する
   */
  override fun onUpdatePrice() {

  }
}
