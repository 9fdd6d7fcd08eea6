package jp.co.ixriria.ispeedfx.v4.ui.common

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextAsk
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextBid
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextFxMinusText
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextFxPlusText

object ChartStyle {

    /**
     * 損益額の文字列を生成する。
     * - 正符号 かつ showPlusSign = true の場合、❝+1,023❞のように正符号(+)プレフィクスをつける。
     * - それ以外の場合、❝1,023❞のように文字列化した損益額をそのまま返す。
     * @param context
     * @param pl 損益
     * @param showPlusSign 正符号プレフィクスを返すか否か
     * @return 整形済み損益額文字列
     */
    fun getPlText(context: Context, pl: Long?, showPlusSign: Boolean = true): String =
        when {
            // Null shows the empty-currency placeholder instead of a number.
            pl == null -> context.getString(R.string.empty_currency)
            // Only strictly positive values can get the plus prefix; zero and negatives go to the
            // plain format below.
            pl > 0 -> {
                if (showPlusSign) {
                    // Locale.JAPAN makes the output the same whatever the device locale is.
                    String.format(Locale.JAPAN, context.getString(R.string.plus_n_currency), pl)
                } else {
                    // With showPlusSign false, a positive value is formatted exactly like zero or
                    // a negative value.
                    String.format(Locale.JAPAN, context.getString(R.string.n_currency), pl)
                }
            }
            else -> String.format(Locale.JAPAN, context.getString(R.string.n_currency), pl)
        }

    /**
     * 損益額の文字列を生成する。
     * - 正符号 かつ showPlusSign = true の場合、❝+1,023❞のように正符号(+)プレフィクスをつける。
     * - それ以外の場合、❝1,023❞のように文字列化した損益額をそのまま返す。
     * @param pl 損益
     * @param showPlusSign 正符号プレフィクスを返すか否か
     * @return 整形済み損益額文字列
     */
    @Composable
    fun getPlText(pl: Long?, showPlusSign: Boolean = true): String =
        getPlText(LocalContext.current, pl, showPlusSign)

    /**
     * 損益額の文字列を生成する。
     * - 正符号 かつ showPlusSign = true の場合、❝+1,023❞のように正符号(+)プレフィクスをつける。
     * - それ以外の場合、❝1,023❞のように文字列化した損益額をそのまま返す。
     * @param context
     * @param pl 損益
     * @param currencyName 単位
     * @param showPlusSign 正符号プレフィクスを返すか否か
     * @return 整形済み損益額文字列
     */
    fun getPlTextWithUnits(context: Context, pl: Long?, currencyName: String, showPlusSign: Boolean = true): String =
        "${getPlText(context, pl, showPlusSign)} $currencyName"


    /**
     * 損益額の文字列を生成する。
     * - 正符号 かつ showPlusSign = true の場合、❝+1,023❞のように正符号(+)プレフィクスをつける。
     * - それ以外の場合、❝1,023❞のように文字列化した損益額をそのまま返す。
     * @param pl 損益
     * @param currencyName 単位
     * @param showPlusSign 正符号プレフィクスを返すか否か
     * @return 整形済み損益額文字列
     */
    @Composable
    fun getPlTextWithUnits(pl: Long?, currencyName: String, showPlusSign: Boolean = true): String =
        getPlTextWithUnits(LocalContext.current, pl, currencyName, showPlusSign)

    /**
     * 損益額の表示色を算出する。
     * - 正符号の場合は [semanticTextFxPlusText] 、負符号の場合は [semanticTextFxMinusText] を返す。
     * - 0 もしくは null の場合は [semanticTextDefault] を返す。
     * @param pl 損益
     * @return 算出結果
     */
    fun getPlTextColor(pl: Long?): Color =
        when {
            // Zero and null share the default color; only a nonzero sign selects the plus or minus
            // color.
            pl == null -> semanticTextDefault
            pl > 0 -> semanticTextFxPlusText
            pl < 0 -> semanticTextFxMinusText
            else -> semanticTextDefault
        }

    /**
     * Same rules as getPlTextColor for a Double. NaN and -0.0 fail both comparisons, so they get
     * the default color.
     */
    fun getEstimatedPlTextColor(pl: Double?): Color =
        when {
            pl == null -> semanticTextDefault
            pl > 0 -> semanticTextFxPlusText
            pl < 0 -> semanticTextFxMinusText
            else -> semanticTextDefault
        }

    /**
     * 売買区分別の表示色を返却する。
     * @param buySellCode 売買区分
     * @return 表示色
     */
    fun getBuySellColor(buySellCode: BuySellCode): Color =
        when(buySellCode) {
            // There is no else branch, so a new BuySellCode value fails to compile until it is
            // mapped here.
            BuySellCode.BUY -> semanticTextAsk
            BuySellCode.SELL -> semanticTextBid
        }


    /**
     * ボトムスペーサー
     */
    @Composable
    fun BottomSpacer() {
        // Fixed 50.dp of empty space at the bottom.
        Spacer(Modifier.height(50.dp))
    }
}
