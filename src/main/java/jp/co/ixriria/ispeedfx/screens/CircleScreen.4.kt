package jp.co.ixriria.ispeedfx.screens

import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.viewpager.widget.ViewPager
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput

/**
 * CircleScreen, a fragment screen. It holds the lateinit view properties for its buttons,
 * text fields, switches, frames and tutorial and disclaimer widgets.
 */
class CircleScreen : NGFragment() {

    /**
     * Every property here is lateinit and non-null: reading one before it is assigned throws
     * UninitializedPropertyAccessException rather than yielding null. Code that may run before the
     * widgets are bound has to check ::name.isInitialized first.
     */
    lateinit var order_setting_circle: Button
    /**
     * Each property keeps whatever widget was last assigned to it. When the fragment's view is
     * rebuilt, the old widget stays referenced until the property is assigned again.
     */
    lateinit var performance_screen_over: FrameLayout

    /** 為替レート表示エリアの変数 */
    lateinit var bid_ask_button: Button
    lateinit var symbol_button: Button
    lateinit var time_text: TextView
    lateinit var all_payments_button: Button
    lateinit var period_button: Button
    lateinit var opening_price_text: TextView
    lateinit var closing_price_text: TextView
    lateinit var high_price_text: TextView
    lateinit var low_price_text: TextView
    lateinit var day_text: TextView
    lateinit var next_indicator_button: Button
    lateinit var prev_indicator_button: Button
    lateinit var orderable_quantity_text: TextView
    lateinit var orderable_quantity_value_text: TextView
    lateinit var order_quantity_text: TextView
    lateinit var high_low_notification_switch: SwitchCompat
    lateinit var profit_notification_switch: SwitchCompat

    /** オーダー設定画面用の変数 */
    lateinit var order_config_circle_frame: LinearLayout
    lateinit var order_config_circle_frame_over: LinearLayout
    lateinit var order_config_circle_frame_close_text: TextView
    lateinit var order_quantity_display_text: TextView
    lateinit var order_quantity_unit_button: Button
    lateinit var slippage_input: NumericInput

    /** チュートリアル画面用の変数 */
    lateinit var tutorial_frame_over: LinearLayout
    lateinit var tutorial_start_button: Button
    lateinit var tutorial_skip_button: Button
    lateinit var tutorial_indicator: LinearLayout

    /** 免責事項画面用の変数 */
    lateinit var disclaimer_frame_over: LinearLayout
    lateinit var disclaimer_message_text: TextView
    lateinit var disclaimer_title_text: TextView
    lateinit var circle_meter_disclaimer_agree: Button
    lateinit var circle_meter_disclaimer_disagree: Button

    /** スワイプチュートリアル用の変数 */
    lateinit var circle_meter_tutorial_view_pager: ViewPager

    /** 建不可エンジンのポップアップ用の変数 */
    lateinit var chart_impossible_config_circle_frame: LinearLayout
    lateinit var chart_impossible_config_circle_frame_close_text: TextView
}
