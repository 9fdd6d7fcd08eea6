/*
 * Holds the app-wide color palette as mutable Int fields in one singleton, all zero until
 * updateSkin fills them. updateSkin reads each color either from an Android color resource through
 * ContextCompat and App.instance, or by name through the String.skinColor extension, which asks
 * Env. Callers read the fields directly, so updateSkin must run after App.instance exists and
 * before views take their colors. Running it again overwrites every field it assigns.
 */
package jp.co.ixriria.ispeedfx.foundation

import android.graphics.Color
import androidx.core.content.ContextCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App

/**
 * アプリ全体で使用する色を保持する
 * updateSkin() で色リソースとスキン設定から読み込む
 */
object Skin {
    /**
     * Default foreground and background; basic reads the same resource as neutral.
     */
    var basic: Int = 0
    var basicBG: Int = 0

    // 強調項目の文字色
    var light: Int = 0
    // 強調項目背景色
    var lightBG: Int = 0
    /**
     * Paired text and background colors for the demi-light and strong emphasis levels, both taken
     * from resources.
     */
    var demiLight: Int = 0
    var demiLightBG: Int = 0
    var strong: Int = 0
    var strongBG: Int = 0

    // キーの文字色
    var keyText: Int = 0
    // 無効状態の文字色
    var disabled: Int = 0

    // Section のヘッダ文字色
    var sectionHeaderText: Int = 0
    // updateSkin() では設定されない
    var section: Int = 0
    // section の背景色
    var sectionBG: Int = 0
    // section の枠色
    var sectionBorder: Int = 0

    /**
     * Sign and trade-side colors, all taken from resources; neutral is not a separate color but
     * the basic foreground.
     */
    var positive: Int = 0
    var negative: Int = 0
    var buy: Int = 0
    var sell: Int = 0
    var neutral: Int = 0

    // 数値色
    var high: Int = 0
    /**
     * high and low text come from the skin settings while their backgrounds come from resources;
     * diff and diffBG both come from the skin settings.
     */
    var highBG: Int = 0
    var low: Int = 0
    var lowBG: Int = 0
    var diff: Int = 0
    var diffBG: Int = 0

    // 約定の色
    var executed: Int = 0

    // 入力フィールド
    // 入力フィールドの文字色
    var field: Int = 0
    // 入力フィールドの背景色
    var fieldBG: Int = 0
    // 入力フィールドの枠線色
    var fieldBorder: Int = 0

    // tableViewCell の枠線の色
    var tableViewCellBorder: Int = 0
    // tableViewCell 選択時の色
    var tableViewCellSelected: Int = 0
    // tableViewCell の偶数行背景色
    var tableViewCellEvenBG: Int = 0
    // tableViewCell の奇数行背景色
    var tableViewCellOddBG: Int = 0
    // tableViewCell 編集中の選択時の色
    var tableViewCellEditingSelected: Int = 0

    // tableView のセクション文字色
    var tableViewSectionText: Int = 0

    // コマンドボタンの色設定
    var command1: Int = 0
    /**
     * Four foreground and background pairs for command buttons, all looked up by name in the skin
     * settings.
     */
    var command1BG: Int = 0
    var command2: Int = 0
    var command2BG: Int = 0
    var command3: Int = 0
    var command3BG: Int = 0
    var command4: Int = 0
    var command4BG: Int = 0

    // MiniChart
    // 背景色
    var miniChartBG: Int = 0
    // Bid 色
    var miniChartBid: Int = 0
    // Ask 色
    var miniChartAsk: Int = 0

    // ツールバー
    var toolbarBG: Int = 0
    /**
     * Toolbar background and tint come from the navigation bar resources; only the title color
     * comes from the skin settings.
     */
    var toolbarTint: Int = 0
    var toolbarText: Int = 0

    /**
     * No assignment depends on another, so their order only matters if a lookup throws, in which
     * case the fields after it keep their old values.
     */
    fun updateSkin() {
        positive = ContextCompat.getColor(App.instance, R.color.PositiveColor)
        negative = ContextCompat.getColor(App.instance, R.color.NegativeColor)
        buy = ContextCompat.getColor(App.instance, R.color.BuyColor)
        sell = ContextCompat.getColor(App.instance, R.color.SellColor)
        neutral = ContextCompat.getColor(App.instance, R.color.basicForegroundColor)

        basic = ContextCompat.getColor(App.instance, R.color.basicForegroundColor)
        basicBG = ContextCompat.getColor(App.instance, R.color.basicBackgroundColor)

        light = ContextCompat.getColor(App.instance, R.color.LightForegroundColor)
        lightBG = ContextCompat.getColor(App.instance, R.color.LightBackgroundColor)
        demiLight = ContextCompat.getColor(App.instance, R.color.DemiLightForegroundColor)
        demiLightBG = ContextCompat.getColor(App.instance, R.color.DemiLightBackgroundColor)
        strong = ContextCompat.getColor(App.instance, R.color.StrongForegroundColor)
        strongBG = ContextCompat.getColor(App.instance, R.color.StrongBackgroundColor)

        keyText = ContextCompat.getColor(App.instance, R.color.BasicKeyTextColor)
        // disabled, like every "...".skinColor line below, is resolved by name through
        // Env.skinColor rather than by resource id.
        disabled = "DisabledForegroundColor".skinColor

        sectionHeaderText = ContextCompat.getColor(App.instance, R.color.SectionHeaderTextColor)
        sectionBG = ContextCompat.getColor(App.instance, R.color.sectionBackgroundColor)
        sectionBorder = "SectionBorderColor".skinColor

        // Fixed to black and read from neither source, so skin settings never change cell borders.
        tableViewCellBorder = Color.BLACK
        tableViewCellEditingSelected = "TableViewEditingSelectedColor".skinColor
        tableViewCellSelected = "TableViewSelectedColor".skinColor
        tableViewCellEvenBG = ContextCompat.getColor(App.instance, R.color.TableViewCellEvenBackgroundColor)
        tableViewCellOddBG = ContextCompat.getColor(App.instance, R.color.TableViewCellOddBackgroundColor)

        tableViewSectionText = ContextCompat.getColor(App.instance, R.color.TableViewSectionTextColor)

        command1 = "CommandButton1ForegroundColor".skinColor
        command1BG = "CommandButton1BackgroundColor".skinColor
        command2 = "CommandButton2ForegroundColor".skinColor
        command2BG = "CommandButton2BackgroundColor".skinColor
        command3 = "CommandButton3ForegroundColor".skinColor
        command3BG = "CommandButton3BackgroundColor".skinColor
        command4 = "CommandButton4ForegroundColor".skinColor
        command4BG = "CommandButton4BackgroundColor".skinColor

        high = "HighTextColor".skinColor
        highBG = ContextCompat.getColor(App.instance, R.color.HighColor)
        low = "LowTextColor".skinColor
        lowBG = ContextCompat.getColor(App.instance, R.color.LowColor)
        diff = "DiffTextColor".skinColor
        diffBG = "DiffColor".skinColor

        field = "InputFieldForegroundColor".skinColor
        fieldBorder = "InputFieldBorderColor".skinColor
        fieldBG = "InputFieldBackgroundColor".skinColor
        executed = ContextCompat.getColor(App.instance, R.color.ExecutedColor)

        miniChartBG = "MiniChartBackgroundColor".skinColor
        miniChartBid = "MiniChartBidColor".skinColor
        miniChartAsk = "MiniChartAskColor".skinColor

        toolbarBG = ContextCompat.getColor(App.instance, R.color.navigationBarColor)
        toolbarTint = ContextCompat.getColor(App.instance, R.color.navigationBarTintColor)
        toolbarText = "NavigationBarTitleColor".skinColor
    }
}
