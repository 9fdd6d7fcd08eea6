/*
 * Shows a bottom-anchored dialog that lists every trend-line type with controls to change its line
 * width and palette color, and keeps those choices in SharedPreferences as one Gson-encoded JSON
 * string. All state lives in the companion's shared item list. onStart loads it from one of two
 * preference files, picked by whether the fragment tag equals ChartViewV4. The adapter then
 * changes those same item objects in place, and each width or color pick rewrites the file at once
 * and posts a DialogResultEvent on the default EventBus. Each item's mode records which row panel
 * is open, so rebuilt rows reopen the same panel, and dismissing resets every mode to TOP and
 * saves again.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.DialogResultEvent
import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.TrendLineConfigItem
import jp.co.ixriria.ispeedfx.chart.TrendLineConfigItemMode
import jp.co.ixriria.ispeedfx.chart.TrendLineConfigItemWidth
import jp.co.ixriria.ispeedfx.chart.canvas.TrendLineElement
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControlV2
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.setBackgroundDrawableCompat
import jp.co.ixriria.ispeedfx.ng.Device

import org.greenrobot.eventbus.EventBus

/**
 * The fragment tag selects the storage: a tag equal to ChartViewV4 reads and writes the V4
 * preference file, and any other tag (or none) uses the original file. On one instance the calls
 * run in this order: onCreateDialog captures the tag, onStart loads and binds views, and onDismiss
 * saves.
 */
class TrendLineConfigDialog: DialogFragment() {
    companion object {
        /**
         * Name of the SharedPreferences file used for any tag other than ChartViewV4.
         */
        private const val PreferencesName = "TrendLineConfigSaveData"
        /**
         * File used when the tag equals ChartViewV4; it holds the same JSON format under the same
         * key as the other file.
         */
        private const val PreferencesNameV4 = "TrendLineConfigSaveDataV4"
        /**
         * Key under which the whole item list is stored as a single JSON string, in either file.
         */
        private const val DataKey = "ConfigData"
        /**
         * Tag value compared with tagName in both the dialog and the adapter to choose the V4 file
         * and the V4 event tag.
         */
        const val ChartViewV4 = "ChartViewV4"
        /**
         * Event tag posted after a save to the non-V4 file; the V4 variant below is posted after a
         * save to the V4 file.
         */
        const val TREND_LINE_CONFIG_LOAD_TAG = "TrendLineConfigDialog_ConfigLoad"
        const val TREND_LINE_CONFIG_LOAD_V4_TAG = "TrendLineConfigDialog_ConfigLoad_V4"

        /**
         * One list for the whole process, shared by every dialog instance and adapter. load()
         * replaces its contents and the adapter edits its items in place, so every holder of this
         * reference sees each change. The order here is the row order. Defaults: SINGLE_LINE2
         * starts at LEVEL2 with PALETTE_LINE1_COLOR, SINGLE_LINE3 at LEVEL3 with
         * PALETTE_LINE7_COLOR, and every other type at LEVEL1 with PALETTE_LINE9_COLOR, all in TOP
         * mode.
         */
        val trendLineConfigItemList: ArrayList<TrendLineConfigItem> = arrayListOf(
                TrendLineConfigItem(TrendLineElement.TrendLineType.SINGLE_LINE, R.drawable.trend_menu_single_line1, TrendLineConfigItemMode.TOP, TrendLineConfigItemWidth.LEVEL1, ChartCommon.PALETTE_LINE9_COLOR),
                TrendLineConfigItem(TrendLineElement.TrendLineType.SINGLE_LINE2, R.drawable.trend_menu_single_line2, TrendLineConfigItemMode.TOP, TrendLineConfigItemWidth.LEVEL2, ChartCommon.PALETTE_LINE1_COLOR),
                TrendLineConfigItem(TrendLineElement.TrendLineType.SINGLE_LINE3, R.drawable.trend_menu_single_line3, TrendLineConfigItemMode.TOP, TrendLineConfigItemWidth.LEVEL3, ChartCommon.PALETTE_LINE7_COLOR),
                TrendLineConfigItem(TrendLineElement.TrendLineType.DOUBLE_LINE, R.drawable.trend_menu_double_line, TrendLineConfigItemMode.TOP, TrendLineConfigItemWidth.LEVEL1, ChartCommon.PALETTE_LINE9_COLOR),
                TrendLineConfigItem(TrendLineElement.TrendLineType.VERTICAL_LINE, R.drawable.trend_menu_vertical_line, TrendLineConfigItemMode.TOP, TrendLineConfigItemWidth.LEVEL1, ChartCommon.PALETTE_LINE9_COLOR),
                TrendLineConfigItem(TrendLineElement.TrendLineType.HORIZONTAL_LINE, R.drawable.trend_menu_horizontal_line, TrendLineConfigItemMode.TOP, TrendLineConfigItemWidth.LEVEL1, ChartCommon.PALETTE_LINE9_COLOR),
                TrendLineConfigItem(TrendLineElement.TrendLineType.FIBONACCI_RETRACEMENT, R.drawable.trend_menu_fibonacci_retracement, TrendLineConfigItemMode.TOP, TrendLineConfigItemWidth.LEVEL1, ChartCommon.PALETTE_LINE9_COLOR),
                TrendLineConfigItem(TrendLineElement.TrendLineType.FIBONACCI_TIMEZONE, R.drawable.trend_menu_fibonacci_timezone, TrendLineConfigItemMode.TOP, TrendLineConfigItemWidth.LEVEL1, ChartCommon.PALETTE_LINE9_COLOR),
                TrendLineConfigItem(TrendLineElement.TrendLineType.FIBONACCI_FAN, R.drawable.trend_menu_fibonacci_fan, TrendLineConfigItemMode.TOP, TrendLineConfigItemWidth.LEVEL1, ChartCommon.PALETTE_LINE9_COLOR),
                TrendLineConfigItem(TrendLineElement.TrendLineType.FIBONACCI_ARC, R.drawable.trend_menu_fibonacci_arc, TrendLineConfigItemMode.TOP, TrendLineConfigItemWidth.LEVEL1, ChartCommon.PALETTE_LINE9_COLOR)
        )

        /**
         * JSON snapshot of the list as declared above, taken once when the companion initializes
         * and before load() can change the list. Because it is a string, it keeps the defaults
         * even after the items are edited later. load() falls back to it when nothing is stored.
         */
        private val defaultDataSource: String = Gson().toJson(TrendLineConfigSaveData().apply { trendLineConfigItems.addAll(trendLineConfigItemList) })

        /**
         * These accessors return the private constants above; the nested adapter's save code reads
         * the names and key through them.
         */
        fun getPreferencesName(): String { return PreferencesName }

        fun getPreferencesNameV4(): String { return PreferencesNameV4 }

        fun getDataKey(): String { return DataKey }

        fun getChartViewV4(): String { return ChartViewV4 }
    }

    /**
     * The view fields are bound by setView() during onStart. They stay null before that, or when
     * the layout lacks the id, and every use goes through a null-safe call.
     */
    var dialogTitle: TextView? = null

    var closeButton: LinearLayout? = null

    var closeButtonText: TextView? = null

    var trendLineConfigListView: ListView? = null

    /**
     * Copy of the fragment tag taken in onCreateDialog. It is empty when the dialog was shown
     * without a tag, and an empty value selects the non-V4 file.
     */
    var tagName: String = ""

    /**
     * Builds a plain Dialog around the layout instead of returning a fragment view, so all later
     * view lookups go through dialog.findViewById.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        tagName = tag ?: ""

        val dialog = Dialog(requireContext())

        val window = dialog.window

        // Window features must be requested before setContentView adds content, so this call has
        // to stay above the layout call below.
        window?.requestFeature(Window.FEATURE_NO_TITLE) // ダイアログのタイトルを非表示に設定
        // The fullscreen flag hides the status bar while this dialog window is showing.
        window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        //dim（背景の非activeエリア）の透過度設定
        window?.setDimAmount(0f)//完全透過

        dialog.setContentView(R.layout.trend_line_config_dialog)

        // The back key cancels the dialog. A DialogFragment cancel still ends in onDismiss, so the
        // save there runs in that case too.
        dialog.setCancelable(true)

        return dialog
    }

    /**
     * Runs the setup each time the fragment starts. load() must come before
     * setTrendLineConfigListView so the adapter is given the list already refilled from storage.
     */
    override fun onStart() {
        super.onStart()

        // Anchors the window to the bottom edge and stretches it to full width. Both margins are
        // fractions of the screen size, so 0.0f places the dialog flush against the edges.
        dialog?.window?.attributes?.let { attributeParams -> // BottomDialogのサイズ・表示位置の調整
            attributeParams.gravity = Gravity.BOTTOM or Gravity.CENTER
            if (Device.isPortrait(context)) {
                attributeParams.verticalMargin = 0.0f
            } else {
                attributeParams.verticalMargin = 0.0f
            }
            attributeParams.horizontalMargin = 0.0f
            attributeParams.width = WindowManager.LayoutParams.MATCH_PARENT
        }

        // Removes the default dialog window background, so only the content drawn by the layout is
        // visible.
        dialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        // Load first, then bind views and the list, because the adapter reads the shared list as
        // soon as it is set.
        load()

        setView()
        setTitle()
        closeButton()
        setTrendLineConfigListView()

    }

    /**
     * The dialog is dismissed whenever the fragment pauses, and that dismissal goes through
     * onDismiss and saves the list.
     */
    override fun onPause() {
        super.onPause()
        dismiss()
    }

    /**
     * The close button, a back-key cancel and onPause all end here, so the current list is written
     * on each of those paths.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissSave()
    }

    /**
     * Views are looked up on the Dialog because onCreateDialog put the content there; by the time
     * onStart calls this, the dialog already exists.
     */
    private fun setView() {
        dialogTitle = dialog?.findViewById(R.id.trend_line_config_dialog_header_label)
        closeButton = dialog?.findViewById(R.id.trend_line_config_dialog_close_button)
        closeButtonText = dialog?.findViewById(R.id.trend_line_config_dialog_close_button_text)
        trendLineConfigListView = dialog?.findViewById(R.id.trend_line_config_list)
    }

    /**
     * The header text is the localized string for the key DesignSettings.
     */
    private fun setTitle() {
        dialogTitle?.let { title ->
            title.text = "DesignSettings".getLocalized()
        }
    }

    /**
     * Sets the localized close label and makes the close area dismiss the dialog, which then saves
     * through onDismiss.
     */
    private fun closeButton() {
        closeButtonText?.let { buttonText ->
            buttonText.text = "Close".getLocalized()
        }

        closeButton?.let {
            it.setOnClickListener {
                dismiss()
            }
        }
    }

    /**
     * Binds the adapter to the companion list itself, not a copy, so edits made by the rows land
     * in the same list that dismissSave writes.
     */
    private fun setTrendLineConfigListView() {
        val listAdapter = TrendLineConfigListAdapter(requireContext(), trendLineConfigItemList, tagName)
        trendLineConfigListView?.adapter = listAdapter
        // Turns off the overscroll effect at the list ends.
        trendLineConfigListView?.overScrollMode = ListView.OVER_SCROLL_NEVER
    }

    /**
     * If no data is stored, the list is reset to the defaults, so items loaded earlier from the
     * other preference file are not kept in the shared list.
     */
    fun load() {
        // The tag chooses which file to read. This uses the fragment's context, so if the fragment
        // has no context, pref is null and the defaults are loaded.
        val pref: SharedPreferences? = if (tagName == ChartViewV4) {
            context?.getSharedPreferences(PreferencesNameV4, Context.MODE_PRIVATE)
        } else {
            context?.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
        }

        // Both a missing key and a missing preferences object fall back to the defaults snapshot.
        val dataSource = pref?.getString(DataKey, null) ?: defaultDataSource
        // An empty stored string returns early and leaves the list exactly as it was.
        if (dataSource.isEmpty()) {
            return
        }

        // Parsing happens before clear(), so malformed JSON throws here and the catch returns with
        // the list untouched; only a successful parse replaces the contents. Example: stored JSON
        // with 3 items replaces all 10 default rows with those 3.
        try {
            val data = Gson().fromJson(dataSource, TrendLineConfigSaveData::class.java)
            trendLineConfigItemList.clear()
            trendLineConfigItemList.addAll(data.trendLineConfigItems)
        } catch (e: Exception) {
            // do nothing
            return
        }
    }

    /**
     * Called from onDismiss. It forces every item back to TOP so the next opening shows the top
     * panel on each row, then writes the whole list to the file chosen by tagName. It uses
     * App.context, so the write does not depend on the fragment still having a context.
     */
    fun dismissSave() {
        // 全項目のmodeをTopに戻してから保存する
        for (trendLineItem in trendLineConfigItemList) {
            trendLineItem.mode = TrendLineConfigItemMode.TOP
        }

        // Items are wrapped in TrendLineConfigSaveData so the JSON has the same
        // TrendLineConfigItems object shape that load() parses.
        val data = TrendLineConfigSaveData()
        data.trendLineConfigItems.addAll(trendLineConfigItemList)

        val str = Gson().toJson(data)

        // The file selection mirrors load(), so what is saved under one tag is read back under the
        // same tag.
        val pref: SharedPreferences? = if (tagName == ChartViewV4) {
            App.context.getSharedPreferences(PreferencesNameV4, Context.MODE_PRIVATE)
        } else {
            App.context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
        }

        pref?.let {
            val editer = it.edit()
            editer?.let {
                editer.putString(DataKey, str)
                editer.apply()
                editer.commit()
            }
        }
    }

    /**
     * Gson container used for persistence. load(), dismissSave and the adapter's
     * trendLineConfigDataSave all read or write this shape.
     */
    class TrendLineConfigSaveData {
        /**
         * This string is the fixed JSON key, so renaming the Kotlin property does not change
         * stored data. Changing the string, however, means previously stored JSON no longer fills
         * this list.
         */
        @SerializedName("TrendLineConfigItems")
        var trendLineConfigItems: MutableList<TrendLineConfigItem> = arrayListOf()
    }

    /**
     * Adapter over the shared item list. Each row lets the user open a width picker or a
     * twelve-color palette for one trend-line type. Every pick updates the item, rewrites
     * preferences through trendLineConfigDataSave and posts the load event, so subscribers are
     * notified at once rather than only when the dialog closes.
     */
    class TrendLineConfigListAdapter: BaseAdapter {
        /**
         * Holds the views of one row: the palette toggle button, the three panels of which only
         * one is shown (top, width, palette), and twelve color buttons with check marks at
         * matching numbers. getView creates a new instance for each row, and that row's listeners
         * capture it.
         */
        data class TrendLineConfigDisplay (
                var paletteModeButton: Button? = null,
                var topArea: LinearLayout? = null,
                var widthArea: LinearLayout? = null,
                var paletteArea: LinearLayout? = null,
                var paletteColorButton1: LinearLayout? = null,
                var paletteColorButton2: LinearLayout? = null,
                var paletteColorButton3: LinearLayout? = null,
                var paletteColorButton4: LinearLayout? = null,
                var paletteColorButton5: LinearLayout? = null,
                var paletteColorButton6: LinearLayout? = null,
                var paletteColorButton7: LinearLayout? = null,
                var paletteColorButton8: LinearLayout? = null,
                var paletteColorButton9: LinearLayout? = null,
                var paletteColorButton10: LinearLayout? = null,
                var paletteColorButton11: LinearLayout? = null,
                var paletteColorButton12: LinearLayout? = null,
                var paletteColorButtonCheck1: ImageView? = null,
                var paletteColorButtonCheck2: ImageView? = null,
                var paletteColorButtonCheck3: ImageView? = null,
                var paletteColorButtonCheck4: ImageView? = null,
                var paletteColorButtonCheck5: ImageView? = null,
                var paletteColorButtonCheck6: ImageView? = null,
                var paletteColorButtonCheck7: ImageView? = null,
                var paletteColorButtonCheck8: ImageView? = null,
                var paletteColorButtonCheck9: ImageView? = null,
                var paletteColorButtonCheck10: ImageView? = null,
                var paletteColorButtonCheck11: ImageView? = null,
                var paletteColorButtonCheck12: ImageView? = null
        )
        /**
         * When the dialog builds the adapter, this is the same ArrayList object as the companion
         * list, so writes through it change shared state.
         */
        val trendLineConfigList: ArrayList<TrendLineConfigItem>
        /**
         * Copied from the dialog's tagName; it decides which file is written and which event tag
         * is posted.
         */
        val tagName: String

        constructor(context: Context, trendLineConfigList: ArrayList<TrendLineConfigItem>, tagName: String): super() {
            this.trendLineConfigList = trendLineConfigList
            this.tagName = tagName
        }

        override fun getCount(): Int {
            return trendLineConfigList.size
        }

        override fun getItem(position: Int): Any {
            return trendLineConfigList[position]
        }

        override fun getItemId(position: Int): Long {
            return 0L
        }

        /**
         * Inflates a new row on every call instead of reusing convertView, so the listeners and
         * TrendLineConfigDisplay built here belong to this position's item only. The visible
         * panel, check mark, toggle color and width label are all rebuilt from the item's stored
         * mode, color and width.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            // Inflated with a null parent, so the row is not attached here; the ListView attaches
            // the returned view.
            val itemView: View = LayoutInflater.from(App.context).inflate(R.layout.item_trend_line_config, null)

            val trendLineItem = trendLineConfigList[position]

            val itemImageView = itemView.findViewById<ImageView>(R.id.trend_line_config_item_image)
            itemImageView?.setImageResource(trendLineItem.image)
            // Tints the type's icon with the NavigationBarTitleColor resource.
            itemImageView?.setColorFilter(ContextCompat.getColor(App.context, R.color.NavigationBarTitleColor))

            val widthButton = itemView.findViewById<Button>(R.id.trend_line_config_width_button)
            val widthSegmentedControl = itemView.findViewById<SegmentedControlV2>(R.id.trend_line_config_width_segmented)
            // Collects the row's views once, so the helper methods below can switch panels and
            // check marks without more lookups.
            val trendLineConfigDisplay = TrendLineConfigDisplay()
            trendLineConfigDisplay.paletteModeButton = itemView.findViewById<Button>(R.id.trend_line_config_palette_mode_button)
            trendLineConfigDisplay.topArea = itemView.findViewById<LinearLayout>(R.id.trend_line_config_top_area)
            trendLineConfigDisplay.widthArea = itemView.findViewById<LinearLayout>(R.id.trend_line_config_width_select_area)
            trendLineConfigDisplay.paletteArea = itemView.findViewById<LinearLayout>(R.id.trend_line_config_palette_area)
            trendLineConfigDisplay.paletteColorButton1 = itemView.findViewById<LinearLayout>(R.id.double_palette_color_button_1)
            trendLineConfigDisplay.paletteColorButton2 = itemView.findViewById<LinearLayout>(R.id.double_palette_color_button_2)
            trendLineConfigDisplay.paletteColorButton3 = itemView.findViewById<LinearLayout>(R.id.double_palette_color_button_3)
            trendLineConfigDisplay.paletteColorButton4 = itemView.findViewById<LinearLayout>(R.id.double_palette_color_button_4)
            trendLineConfigDisplay.paletteColorButton5 = itemView.findViewById<LinearLayout>(R.id.double_palette_color_button_5)
            trendLineConfigDisplay.paletteColorButton6 = itemView.findViewById<LinearLayout>(R.id.double_palette_color_button_6)
            trendLineConfigDisplay.paletteColorButton7 = itemView.findViewById<LinearLayout>(R.id.double_palette_color_button_7)
            trendLineConfigDisplay.paletteColorButton8 = itemView.findViewById<LinearLayout>(R.id.double_palette_color_button_8)
            trendLineConfigDisplay.paletteColorButton9 = itemView.findViewById<LinearLayout>(R.id.double_palette_color_button_9)
            trendLineConfigDisplay.paletteColorButton10 = itemView.findViewById<LinearLayout>(R.id.double_palette_color_button_10)
            trendLineConfigDisplay.paletteColorButton11 = itemView.findViewById<LinearLayout>(R.id.double_palette_color_button_11)
            trendLineConfigDisplay.paletteColorButton12 = itemView.findViewById<LinearLayout>(R.id.double_palette_color_button_12)
            trendLineConfigDisplay.paletteColorButtonCheck1 = itemView.findViewById<ImageView>(R.id.double_palette_color_button_check_1)
            trendLineConfigDisplay.paletteColorButtonCheck2 = itemView.findViewById<ImageView>(R.id.double_palette_color_button_check_2)
            trendLineConfigDisplay.paletteColorButtonCheck3 = itemView.findViewById<ImageView>(R.id.double_palette_color_button_check_3)
            trendLineConfigDisplay.paletteColorButtonCheck4 = itemView.findViewById<ImageView>(R.id.double_palette_color_button_check_4)
            trendLineConfigDisplay.paletteColorButtonCheck5 = itemView.findViewById<ImageView>(R.id.double_palette_color_button_check_5)
            trendLineConfigDisplay.paletteColorButtonCheck6 = itemView.findViewById<ImageView>(R.id.double_palette_color_button_check_6)
            trendLineConfigDisplay.paletteColorButtonCheck7 = itemView.findViewById<ImageView>(R.id.double_palette_color_button_check_7)
            trendLineConfigDisplay.paletteColorButtonCheck8 = itemView.findViewById<ImageView>(R.id.double_palette_color_button_check_8)
            trendLineConfigDisplay.paletteColorButtonCheck9 = itemView.findViewById<ImageView>(R.id.double_palette_color_button_check_9)
            trendLineConfigDisplay.paletteColorButtonCheck10 = itemView.findViewById<ImageView>(R.id.double_palette_color_button_check_10)
            trendLineConfigDisplay.paletteColorButtonCheck11 = itemView.findViewById<ImageView>(R.id.double_palette_color_button_check_11)
            trendLineConfigDisplay.paletteColorButtonCheck12 = itemView.findViewById<ImageView>(R.id.double_palette_color_button_check_12)

            // Restores the panel that was open for this item. For example, a row scrolled away
            // while its palette was open comes back with the palette shown.
            loadMode(trendLineItem, trendLineConfigDisplay)

            // Shows the check on the palette button that matches the stored color and paints the
            // palette toggle in that color.
            loadColor(trendLineItem, trendLineConfigDisplay, itemView)

            // Opening the width panel records WIDTH on the item, so loadMode can reopen that panel
            // if this row is rebuilt.
            widthButton?.setOnClickListener {
                trendLineConfigDisplay.topArea?.visibility = LinearLayout.GONE
                trendLineConfigDisplay.widthArea?.visibility = LinearLayout.VISIBLE
                trendLineConfigDisplay.paletteArea?.visibility = LinearLayout.GONE

                trendLineItem.mode = TrendLineConfigItemMode.WIDTH
            }

            // Three thickness images give segment indexes 0 to 2, which the listener below maps to
            // LEVEL1 to LEVEL3.
            widthSegmentedControl?.let { segmentedControl ->
                segmentedControl.widthMatchImage = true
                val imageList = listOf(
                        R.drawable.trend_line_thickness_lv1,
                        R.drawable.trend_line_thickness_lv2,
                        R.drawable.trend_line_thickness_lv3
                )
                segmentedControl.items = imageList

                // valueCode is used directly as the index, so it must lie in 0 to 2 for a segment
                // to be selected. Any other value matches no branch below and leaves the button
                // text from the layout.
                segmentedControl.selectedIndex = trendLineItem.width.valueCode

                when (segmentedControl.selectedIndex) {
                    0 -> {
                        widthButton?.text = "1pt"
                    }
                    1 -> {
                        widthButton?.text = "2pt"
                    }
                    2 -> {
                        widthButton?.text = "3pt"
                    }
                }

                // The listener is attached only after the initial selectedIndex assignment above.
                // widthButton!! requires the layout to contain the width button whenever the
                // segmented control is present.
                widthSegmentedFunction(segmentedControl, trendLineItem, widthButton!!, trendLineConfigDisplay)
            }

            // Toggles between the palette and the top panel. From TOP or WIDTH it opens the
            // palette and records COLOR; from COLOR it returns to the top panel and records TOP.
            // Nothing is saved here; only the in-memory mode changes.
            trendLineConfigDisplay.paletteModeButton?.setOnClickListener {
                when(trendLineItem.mode) {
                    TrendLineConfigItemMode.TOP -> {
                        trendLineConfigDisplay.topArea?.visibility = LinearLayout.GONE
                        trendLineConfigDisplay.widthArea?.visibility = LinearLayout.GONE
                        trendLineConfigDisplay.paletteArea?.visibility = LinearLayout.VISIBLE

                        trendLineItem.mode = TrendLineConfigItemMode.COLOR
                    }

                    TrendLineConfigItemMode.WIDTH -> {
                        trendLineConfigDisplay.topArea?.visibility = LinearLayout.GONE
                        trendLineConfigDisplay.widthArea?.visibility = LinearLayout.GONE
                        trendLineConfigDisplay.paletteArea?.visibility = LinearLayout.VISIBLE

                        trendLineItem.mode = TrendLineConfigItemMode.COLOR
                    }

                    TrendLineConfigItemMode.COLOR -> {
                        trendLineConfigDisplay.topArea?.visibility = LinearLayout.VISIBLE
                        trendLineConfigDisplay.widthArea?.visibility = LinearLayout.GONE
                        trendLineConfigDisplay.paletteArea?.visibility = LinearLayout.GONE

                        trendLineItem.mode = TrendLineConfigItemMode.TOP
                    }
                }
            }

            // Wires the twelve color buttons last, after the display holder is fully filled.
            paletteButton(trendLineItem, itemView, trendLineConfigDisplay)

            return itemView
        }

        /**
         * Maps the item's mode to exactly one visible panel. getView calls it on every rebuild, so
         * the panel state follows the item rather than the layout's default visibility.
         */
        fun loadMode(trendLineItem: TrendLineConfigItem, trendLineConfigDisplay: TrendLineConfigDisplay) {
            when(trendLineItem.mode) {
                TrendLineConfigItemMode.TOP -> {
                    trendLineConfigDisplay.topArea?.visibility = LinearLayout.VISIBLE
                    trendLineConfigDisplay.widthArea?.visibility = LinearLayout.GONE
                    trendLineConfigDisplay.paletteArea?.visibility = LinearLayout.GONE
                }

                TrendLineConfigItemMode.WIDTH -> {
                    trendLineConfigDisplay.topArea?.visibility = LinearLayout.GONE
                    trendLineConfigDisplay.widthArea?.visibility = LinearLayout.VISIBLE
                    trendLineConfigDisplay.paletteArea?.visibility = LinearLayout.GONE
                }

                TrendLineConfigItemMode.COLOR -> {
                    trendLineConfigDisplay.topArea?.visibility = LinearLayout.GONE
                    trendLineConfigDisplay.widthArea?.visibility = LinearLayout.GONE
                    trendLineConfigDisplay.paletteArea?.visibility = LinearLayout.VISIBLE
                }
            }
        }

        /**
         * Reapplies the stored color to both the check marks and the palette toggle; these are the
         * same two steps paletteFunction runs after a new pick.
         */
        fun loadColor(trendLineItem: TrendLineConfigItem, trendLineConfigDisplay: TrendLineConfigDisplay, itemView: View) {
            paletteCheckWrite(trendLineItem.color, trendLineConfigDisplay)
            paletteModeButtonColorChange(itemView, trendLineItem.color, trendLineConfigDisplay)
        }

        /**
         * Buttons map to palette constants out of numeric order: buttons 1 to 6 use LINE1 to
         * LINE6, button 7 uses LINE11, buttons 8 to 10 use LINE7 to LINE9, button 11 uses LINE12
         * and button 12 uses LINE10. paletteCheckWrite finds the check by background color, so
         * this mapping and the layout colors have to agree for the right check to appear.
         */
        private fun paletteButton(trendLineItem: TrendLineConfigItem, itemView: View, trendLineConfigDisplay: TrendLineConfigDisplay) {
            trendLineConfigDisplay.paletteColorButton1?.setOnClickListener {
                paletteFunction(trendLineItem, ChartCommon.PALETTE_LINE1_COLOR, itemView, trendLineConfigDisplay)
            }
            trendLineConfigDisplay.paletteColorButton2?.setOnClickListener {
                paletteFunction(trendLineItem, ChartCommon.PALETTE_LINE2_COLOR, itemView, trendLineConfigDisplay)
            }
            trendLineConfigDisplay.paletteColorButton3?.setOnClickListener {
                paletteFunction(trendLineItem, ChartCommon.PALETTE_LINE3_COLOR, itemView, trendLineConfigDisplay)
            }
            trendLineConfigDisplay.paletteColorButton4?.setOnClickListener {
                paletteFunction(trendLineItem, ChartCommon.PALETTE_LINE4_COLOR, itemView, trendLineConfigDisplay)
            }
            trendLineConfigDisplay.paletteColorButton5?.setOnClickListener {
                paletteFunction(trendLineItem, ChartCommon.PALETTE_LINE5_COLOR, itemView, trendLineConfigDisplay)
            }
            trendLineConfigDisplay.paletteColorButton6?.setOnClickListener {
                paletteFunction(trendLineItem, ChartCommon.PALETTE_LINE6_COLOR, itemView, trendLineConfigDisplay)
            }
            trendLineConfigDisplay.paletteColorButton7?.setOnClickListener {
                paletteFunction(trendLineItem, ChartCommon.PALETTE_LINE11_COLOR, itemView, trendLineConfigDisplay)
            }
            trendLineConfigDisplay.paletteColorButton8?.setOnClickListener {
                paletteFunction(trendLineItem, ChartCommon.PALETTE_LINE7_COLOR, itemView, trendLineConfigDisplay)
            }
            trendLineConfigDisplay.paletteColorButton9?.setOnClickListener {
                paletteFunction(trendLineItem, ChartCommon.PALETTE_LINE8_COLOR, itemView, trendLineConfigDisplay)
            }
            trendLineConfigDisplay.paletteColorButton10?.setOnClickListener {
                paletteFunction(trendLineItem, ChartCommon.PALETTE_LINE9_COLOR, itemView, trendLineConfigDisplay)
            }
            trendLineConfigDisplay.paletteColorButton11?.setOnClickListener {
                paletteFunction(trendLineItem, ChartCommon.PALETTE_LINE12_COLOR, itemView, trendLineConfigDisplay)
            }
            trendLineConfigDisplay.paletteColorButton12?.setOnClickListener {
                paletteFunction(trendLineItem, ChartCommon.PALETTE_LINE10_COLOR, itemView, trendLineConfigDisplay)
            }
        }

        /**
         * Handles a color pick in this order: update the item, move the check mark, repaint the
         * toggle, close the palette with mode TOP, save, then notify.
         */
        private fun paletteFunction(trendLineItem: TrendLineConfigItem, trendLineColor: Int, itemView: View, trendLineConfigDisplay: TrendLineConfigDisplay) {
            trendLineItem.color = trendLineColor

            paletteCheckWrite(trendLineColor, trendLineConfigDisplay)

            paletteModeButtonColorChange(itemView, trendLineColor, trendLineConfigDisplay)

            // Closing before saving means the saved JSON records this item as TOP, not COLOR.
            paletteClose(trendLineConfigDisplay, trendLineItem)

            trendLineConfigDataSave()

            // The event tag names the file just written: the V4 tag for ChartViewV4 and the plain
            // tag otherwise.
            if (tagName == ChartViewV4) {
                EventBus.getDefault().post(DialogResultEvent(TREND_LINE_CONFIG_LOAD_V4_TAG))
            } else {
                EventBus.getDefault().post(DialogResultEvent(TREND_LINE_CONFIG_LOAD_TAG))
            }
        }

        /**
         * Finds which palette button shows the converted color by reading each button's
         * ColorDrawable background. The first button whose color is equal gets its check, and all
         * other checks are hidden. Every button background must be a ColorDrawable for this
         * comparison. If no button matches, nothing is reset, so whatever checks were visible stay
         * visible.
         */
        fun paletteCheckWrite(trendLineColor: Int, trendLineConfigDisplay: TrendLineConfigDisplay) {
            // The color is passed through colorOpacityChange so it can be compared with the layout
            // colors; paletteModeButtonColorChange applies the same conversion before painting.
            val convertColorCode = ChartCommon.colorOpacityChange(trendLineColor)

            // Branch conditions are checked in order from button 1 to 12, so if two buttons share
            // a color, the lower-numbered one wins.
            when (convertColorCode) {
                (trendLineConfigDisplay.paletteColorButton1?.background as ColorDrawable).color -> {
                    // Every check is hidden first, so only one remains visible after this branch.
                    paletteCheckReset(trendLineConfigDisplay)
                    trendLineConfigDisplay.paletteColorButtonCheck1?.visibility = ImageView.VISIBLE
                }

                (trendLineConfigDisplay.paletteColorButton2?.background as ColorDrawable).color -> {
                    paletteCheckReset(trendLineConfigDisplay)
                    trendLineConfigDisplay.paletteColorButtonCheck2?.visibility = ImageView.VISIBLE
                }

                (trendLineConfigDisplay.paletteColorButton3?.background as ColorDrawable).color -> {
                    paletteCheckReset(trendLineConfigDisplay)
                    trendLineConfigDisplay.paletteColorButtonCheck3?.visibility = ImageView.VISIBLE
                }

                (trendLineConfigDisplay.paletteColorButton4?.background as ColorDrawable).color -> {
                    paletteCheckReset(trendLineConfigDisplay)
                    trendLineConfigDisplay.paletteColorButtonCheck4?.visibility = ImageView.VISIBLE
                }

                (trendLineConfigDisplay.paletteColorButton5?.background as ColorDrawable).color -> {
                    paletteCheckReset(trendLineConfigDisplay)
                    trendLineConfigDisplay.paletteColorButtonCheck5?.visibility = ImageView.VISIBLE
                }

                (trendLineConfigDisplay.paletteColorButton6?.background as ColorDrawable).color -> {
                    paletteCheckReset(trendLineConfigDisplay)
                    trendLineConfigDisplay.paletteColorButtonCheck6?.visibility = ImageView.VISIBLE
                }

                (trendLineConfigDisplay.paletteColorButton7?.background as ColorDrawable).color -> {
                    paletteCheckReset(trendLineConfigDisplay)
                    trendLineConfigDisplay.paletteColorButtonCheck7?.visibility = ImageView.VISIBLE
                }

                (trendLineConfigDisplay.paletteColorButton8?.background as ColorDrawable).color -> {
                    paletteCheckReset(trendLineConfigDisplay)
                    trendLineConfigDisplay.paletteColorButtonCheck8?.visibility = ImageView.VISIBLE
                }

                (trendLineConfigDisplay.paletteColorButton9?.background as ColorDrawable).color -> {
                    paletteCheckReset(trendLineConfigDisplay)
                    trendLineConfigDisplay.paletteColorButtonCheck9?.visibility = ImageView.VISIBLE
                }

                (trendLineConfigDisplay.paletteColorButton10?.background as ColorDrawable).color -> {
                    paletteCheckReset(trendLineConfigDisplay)
                    trendLineConfigDisplay.paletteColorButtonCheck10?.visibility = ImageView.VISIBLE
                }

                (trendLineConfigDisplay.paletteColorButton11?.background as ColorDrawable).color -> {
                    paletteCheckReset(trendLineConfigDisplay)
                    trendLineConfigDisplay.paletteColorButtonCheck11?.visibility = ImageView.VISIBLE
                }

                (trendLineConfigDisplay.paletteColorButton12?.background as ColorDrawable).color -> {
                    paletteCheckReset(trendLineConfigDisplay)
                    trendLineConfigDisplay.paletteColorButtonCheck12?.visibility = ImageView.VISIBLE
                }
            }
        }

        /**
         * Hides all twelve check marks; callers then show the selected one.
         */
        fun paletteCheckReset(trendLineConfigDisplay: TrendLineConfigDisplay) {
            trendLineConfigDisplay.paletteColorButtonCheck1?.visibility = ImageView.GONE
            trendLineConfigDisplay.paletteColorButtonCheck2?.visibility = ImageView.GONE
            trendLineConfigDisplay.paletteColorButtonCheck3?.visibility = ImageView.GONE
            trendLineConfigDisplay.paletteColorButtonCheck4?.visibility = ImageView.GONE
            trendLineConfigDisplay.paletteColorButtonCheck5?.visibility = ImageView.GONE
            trendLineConfigDisplay.paletteColorButtonCheck6?.visibility = ImageView.GONE
            trendLineConfigDisplay.paletteColorButtonCheck7?.visibility = ImageView.GONE
            trendLineConfigDisplay.paletteColorButtonCheck8?.visibility = ImageView.GONE
            trendLineConfigDisplay.paletteColorButtonCheck9?.visibility = ImageView.GONE
            trendLineConfigDisplay.paletteColorButtonCheck10?.visibility = ImageView.GONE
            trendLineConfigDisplay.paletteColorButtonCheck11?.visibility = ImageView.GONE
            trendLineConfigDisplay.paletteColorButtonCheck12?.visibility = ImageView.GONE
        }

        /**
         * Paints the palette toggle as a rounded shape in the item's converted color with a
         * PaletteAreaColor border. A null color returns early and keeps the previous background.
         */
        fun paletteModeButtonColorChange(itemView: View, trendLineColor: Int?, trendLineConfigDisplay: TrendLineConfigDisplay) {
            if (trendLineColor == null) {
                return
            }

            val convertColorCode = ChartCommon.colorOpacityChange(trendLineColor)

            val gradientDrawable = GradientDrawable()
            // The shape has a 20dp corner radius, and the stroke set below is 2dp wide.
            gradientDrawable.cornerRadius = dpToPxFloat(20)
            gradientDrawable.setColor(convertColorCode)
            gradientDrawable.setStroke(dpToPx(2), itemView.resources.getColor(R.color.PaletteAreaColor))

            trendLineConfigDisplay.paletteModeButton?.let {
                it.setBackgroundDrawableCompat(gradientDrawable)
            }
        }

        /**
         * Used after a color pick. It returns the row to the top panel with mode TOP, the same end
         * state as widthSegmentedClose.
         */
        fun paletteClose(trendLineConfigDisplay: TrendLineConfigDisplay, trendLineItem: TrendLineConfigItem) {
            trendLineConfigDisplay.topArea?.visibility = LinearLayout.VISIBLE
            trendLineConfigDisplay.widthArea?.visibility = LinearLayout.GONE
            trendLineConfigDisplay.paletteArea?.visibility = LinearLayout.GONE

            // modeをTopにする
            trendLineItem.mode = TrendLineConfigItemMode.TOP
        }

        /**
         * Installs the width listener. Index 0, 1 or 2 maps to LEVEL1, LEVEL2 or LEVEL3 and to the
         * labels 1pt, 2pt or 3pt; for example, tapping the middle segment stores LEVEL2 and shows
         * 2pt. Then the panel closes, the list is saved and the event is posted. An index outside
         * 0 to 2 changes neither the width nor the label, but still closes, saves and posts.
         */
        fun widthSegmentedFunction(widthSegmentedControl : SegmentedControlV2, trendLineItem: TrendLineConfigItem, widthButton: Button, trendLineConfigDisplay: TrendLineConfigDisplay) {
            widthSegmentedControl.listener = object: SegmentedControlV2.Listener {
                override fun onChangeSegmented(segmented: SegmentedControlV2) {
                    when(segmented.selectedIndex) {
                        0 -> {
                            trendLineItem.width = TrendLineConfigItemWidth.LEVEL1
                            widthButton.text = "1pt"
                        }

                        1 -> {
                            trendLineItem.width = TrendLineConfigItemWidth.LEVEL2
                            widthButton.text = "2pt"
                        }

                        2 -> {
                            trendLineItem.width = TrendLineConfigItemWidth.LEVEL3
                            widthButton.text = "3pt"
                        }
                    }

                    // Mode goes to TOP before saving, so the stored JSON does not keep this row in
                    // WIDTH mode.
                    widthSegmentedClose(trendLineConfigDisplay, trendLineItem)

                    trendLineConfigDataSave()

                    if (tagName == ChartViewV4) {
                        EventBus.getDefault().post(DialogResultEvent(TREND_LINE_CONFIG_LOAD_V4_TAG))
                    } else {
                        EventBus.getDefault().post(DialogResultEvent(TREND_LINE_CONFIG_LOAD_TAG))
                    }
                }
            }
        }

        /**
         * Returns the row to the top panel after a width choice and records TOP on the item.
         */
        fun widthSegmentedClose(trendLineConfigDisplay: TrendLineConfigDisplay, trendLineItem: TrendLineConfigItem) {
            trendLineConfigDisplay.topArea?.visibility = LinearLayout.VISIBLE
            trendLineConfigDisplay.widthArea?.visibility = LinearLayout.GONE
            trendLineConfigDisplay.paletteArea?.visibility = LinearLayout.GONE

            // modeをTopにする
            trendLineItem.mode = TrendLineConfigItemMode.TOP
        }


        /**
         * Writes the entire list, not only the changed item, to the file chosen by tagName under
         * the shared key. It uses the same JSON shape as the dialog's dismissSave, and load()
         * reads it back.
         */
        fun trendLineConfigDataSave() {
            val data = TrendLineConfigSaveData()
            // Items are added by reference before serializing, so the JSON reflects their current
            // width, color and mode at the moment of the save.
            data.trendLineConfigItems.addAll(trendLineConfigList)

            val str = Gson().toJson(data)

            val pref: SharedPreferences? = if (tagName == ChartViewV4) {
                App.context.getSharedPreferences(TrendLineConfigDialog.getPreferencesNameV4(), Context.MODE_PRIVATE)
            } else {
                App.context.getSharedPreferences(TrendLineConfigDialog.getPreferencesName(), Context.MODE_PRIVATE)
            }

            pref?.let {
                val editer = it.edit()
                editer?.let {
                    editer.putString(TrendLineConfigDialog.getDataKey(), str)
                    editer.apply()
                    editer.commit()
                }
            }
        }
    }
}
