/*
 * Shows a full-screen, transparent menu over an NGChartView for switching to, registering,
 * renaming or deleting saved chart items held by a MyChartManager. onStart loads the manager's
 * item list, or seeds it when loading fails. It then binds three ListViews (a one-row menu column,
 * the select list and the setting list) and wires taps on the empty areas around them.
 * listViewMode is the state they share. It is MY_CHART_LIST_FIRST while only the select list is in
 * use, and MY_CHART_LIST_SECOND once a REGISTRATION, NAME_CHANGE or DELETE row has filled the
 * setting list. A tap on a setting row opens a confirmation AlertDialog chosen by
 * selectSettingItem; its OK path calls the manager, saves, and rebuilds both lists back to the
 * first mode.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.NGChartView
import jp.co.ixriria.ispeedfx.chart.mychart.DefaultMyChartData
import jp.co.ixriria.ispeedfx.chart.mychart.MyChartItem
import jp.co.ixriria.ispeedfx.chart.mychart.MyChartManager
import jp.co.ixriria.ispeedfx.commontool.DisplayManager
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalizedF
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

/**
 * chart is used only for its period, which picks the select menu items; when chart is null,
 * Period.DAY is used instead.
 */
class ChartTapMenuDialog(chart: NGChartView) : DialogFragment() {
    /**
     * Key under App.globalStore for the switch confirmation's checkbox. It is written with the
     * box's state on OK in showMyChartSelectDialog and read on every HOLDER tap, where true skips
     * the confirmation.
     */
    val DO_NOT_SHOW_AGAIN_MY_CHART_SELECT_DIALOG = "DoNotShowAgain_MyChartSelectDialog"
    /**
     * Created anew in each onStart. Every later use dereferences it with !!, so the list builders
     * and click handlers rely on onStart having run first.
     */
    var myChartManager: MyChartManager? = null

    /**
     * Records which select row type was tapped last. The setting list's click handler dispatches
     * on it, so it must be set before the setting list is filled. A HOLDER value reaches that
     * handler's else branch and does nothing.
     */
    var selectSettingItem: MyChartItem.MyChartItemType = MyChartItem.MyChartItemType.REGISTRATION

    var chart: NGChartView? = chart

    /**
     * Looked up in setView from the dialog's content. Any of the three may be null, and
     * setListView then leaves that list unbound.
     */
    var chartTapMenuSelectListView: ListView? = null
    var myChartSelectListView: ListView? = null
    var myChartSettingListView: ListView? = null
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; it only runs myChartSelectStopIntervalRunnable.
     */
    val handler = Handler()
    /**
     * Debounce flag for HOLDER taps. It stays true for MY_CHART_SELECT_STOP_INTERVAL ms (1000)
     * after a switch starts, and during that time further HOLDER taps neither highlight nor
     * switch.
     */
    var isMyChartSelectStop = false
    val MY_CHART_SELECT_STOP_INTERVAL: Long = 1000
    /**
     * Hex strings for Color.parseColor. The two text colors mark enabled and disabled row names;
     * the two back colors mark the highlighted row and every other row.
     */
    val BUTTON_TEXT_ENABLE_COLOR = "#ffffff"
    val BUTTON_TEXT_DISABLE_COLOR = "#888888"
    val BUTTON_BACK_NO_SELECT_COLOR = "#000000"
    val BUTTON_BACK_SELECT_COLOR = "#3BA8D6"

    enum class ListViewMode {
        MY_CHART_LIST_FIRST,
        MY_CHART_LIST_SECOND
    }

    /**
     * Starts in the first mode. setMyChartSelectMenuList and setMyChartSettingListZero set
     * MY_CHART_LIST_FIRST, and only setMyChartSettingList sets MY_CHART_LIST_SECOND. The area taps
     * and select-row taps read it to choose between closing, going back or acting.
     */
    var listViewMode: ListViewMode = ListViewMode.MY_CHART_LIST_FIRST

    /**
     * Builds a plain Dialog with its own content view, so all views are found later through
     * this.dialog rather than through onCreateView.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        val window = dialog.window

        window?.let {
            // requestFeature must run before setContentView, which is why the window is set up
            // before the layout is applied below.
            it.requestFeature(Window.FEATURE_NO_TITLE)
            // setFlags takes (flags, mask). FLAG_FULLSCREEN is set, and FLAG_LAYOUT_NO_LIMITS,
            // which is in the mask but not in the flags, is cleared.
            it.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }

        dialog.setContentView(R.layout.chart_tap_menu_dialog)
        dialog.setCancelable(true)
        SiteCatalyst.shared.track("chart:mychart:menu", "chart")

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        // Anchors the window at the top-left with zero margins, so the top margins added to each
        // area later are the only offset from the window's top edge.
        this.dialog?.window?.attributes?.apply {
            gravity = Gravity.LEFT or Gravity.TOP
            verticalMargin = 0f
            horizontalMargin = 0f
        }

        // A transparent window background lets the chart behind show through wherever the layout
        // draws nothing.
        this.dialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        myChartManager = MyChartManager()
        myChartManager!!.initMyChartConfigItemList()

        // When loadMyChartItemList returns false, the item list is initialised and saved. The four
        // DefaultMyChartData entries are then registered under MY_CHART_SAVE_KEY_1 through
        // MY_CHART_SAVE_KEY_4, each with the same flags (false, true).
        if (!myChartManager!!.loadMyChartItemList()) {
            myChartManager!!.initMyChartItemList()

            myChartManager!!.saveMyChartItemList()

            myChartManager!!.defaultMyChartRegistration(
                myChartManager!!.MY_CHART_SAVE_KEY_1,
                DefaultMyChartData().data1,
                false,
                true
            )

            myChartManager!!.defaultMyChartRegistration(
                myChartManager!!.MY_CHART_SAVE_KEY_2,
                DefaultMyChartData().data2,
                false,
                true
            )

            myChartManager!!.defaultMyChartRegistration(
                myChartManager!!.MY_CHART_SAVE_KEY_3,
                DefaultMyChartData().data3,
                false,
                true
            )

            myChartManager!!.defaultMyChartRegistration(
                myChartManager!!.MY_CHART_SAVE_KEY_4,
                DefaultMyChartData().data4,
                false,
                true
            )
        }

        // setView must bind the three ListViews before any setListView call; otherwise each would
        // still be null and be skipped.
        setView()

        setListViewAreaInitAndTransparentAreaTap()

        // The one-element list only makes the adapter produce one row. The string is read in
        // getView but never shown.
        val illustAdapter = setChartTapMenuListAdapter(arrayListOf("1"))
        setListView(chartTapMenuSelectListView, illustAdapter)

        setMyChartSelectMenuList()

        // Starts with an empty setting list, which also leaves listViewMode at
        // MY_CHART_LIST_FIRST.
        setMyChartSettingListZero()
    }

    /**
     * Any pause of the host closes the menu, so it is never shown again after a resume.
     */
    override fun onPause() {
        super.onPause()
        dialogDismiss()
    }

    /**
     * A back press or other cancel also goes through dialogDismiss, so the open flag is cleared on
     * that path too.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        dialogDismiss()
    }

    /**
     * Shared close path. It clears App.isChartTapMenuDialogOpen before dismissing, so any code
     * checking that flag sees the menu as closed.
     */
    private fun dialogDismiss() {
        App.isChartTapMenuDialogOpen = false
        dismiss()
    }

    private fun setView() {
        chartTapMenuSelectListView = this.dialog?.findViewById(R.id.chart_tap_menu_select_list)
        myChartSelectListView = this.dialog?.findViewById(R.id.my_chart_select_list)
        myChartSettingListView = this.dialog?.findViewById(R.id.my_chart_setting_list)
    }

    /**
     * Sizes the three menu areas to fill the screen below a top offset. Taps on any of the four
     * areas' empty space then close the menu in the first mode, or go back to it in the second.
     */
    private fun setListViewAreaInitAndTransparentAreaTap() {
        val topArea = this.dialog?.findViewById<LinearLayout>(R.id.top_area)
        val lessenArea = this.dialog?.findViewById<LinearLayout>(R.id.chart_tap_menu_area)
        val myChartSelectArea = this.dialog?.findViewById<LinearLayout>(R.id.my_chart_select_area)
        val myChartSettingArea = this.dialog?.findViewById<LinearLayout>(R.id.my_chart_setting_area)

        // Index 1 of the size returned by DisplayManager is taken as the available height. The top
        // offset is halved in landscape, where height is scarcer.
        val baseSize = DisplayManager().getDisplaySizeForFragment(requireContext(), true)
        val topPadding = if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            50.dpToPx()
        } else {
            100.dpToPx()
        }
        // Example: if index 1 is 1920 px in portrait and 100.dpToPx() gives 300, each area becomes
        // 1620 px tall and is pushed down 300 px, so its bottom meets the 1920 px mark.
        val heightSize = baseSize[1] - topPadding

        // setLayoutSize replaces the layout params with new ones that have zero margins, so it
        // must run before setLayoutMargin for the top margin to survive.
        setLayoutSize(lessenArea, heightSize)
        setLayoutMargin(lessenArea, topPadding)

        setLayoutSize(myChartSelectArea, heightSize)
        setLayoutMargin(myChartSelectArea, topPadding)

        setLayoutSize(myChartSettingArea, heightSize)
        setLayoutMargin(myChartSettingArea, topPadding)

        // Click sounds are turned off for taps on empty space. The same dismiss-or-back switch is
        // repeated for each of the four areas.
        topArea?.isSoundEffectsEnabled = false
        topArea?.setOnClickListener {
            when (listViewMode) {
                ListViewMode.MY_CHART_LIST_FIRST -> {
                    dialogDismiss()
                }
                ListViewMode.MY_CHART_LIST_SECOND -> {
                    menuBack()
                }
            }
        }

        lessenArea?.isSoundEffectsEnabled = false
        lessenArea?.setOnClickListener {
            when (listViewMode) {
                ListViewMode.MY_CHART_LIST_FIRST -> {
                    dialogDismiss()
                }
                ListViewMode.MY_CHART_LIST_SECOND -> {
                    menuBack()
                }
            }
        }

        myChartSelectArea?.isSoundEffectsEnabled = false
        myChartSelectArea?.setOnClickListener {
            when (listViewMode) {
                ListViewMode.MY_CHART_LIST_FIRST -> {
                    dialogDismiss()
                }
                ListViewMode.MY_CHART_LIST_SECOND -> {
                    menuBack()
                }
            }
        }

        myChartSettingArea?.isSoundEffectsEnabled = false
        myChartSettingArea?.setOnClickListener {
            when (listViewMode) {
                ListViewMode.MY_CHART_LIST_FIRST -> {
                    dialogDismiss()
                }
                ListViewMode.MY_CHART_LIST_SECOND -> {
                    menuBack()
                }
            }
        }
    }

    /**
     * Keeps the current width (0 when the view has no params) and applies the new height. The
     * fresh LinearLayout.LayoutParams drops any earlier margins and weight.
     */
    private fun setLayoutSize(linearLayout: LinearLayout?, heightSize: Int) {
        if (linearLayout == null) {
            return
        }

        val prevWidth = linearLayout.layoutParams?.width ?: 0
        val layoutParams = LinearLayout.LayoutParams(prevWidth, heightSize)
        linearLayout.layoutParams = layoutParams
    }

    /**
     * Adds topPadding to the existing top margin; after setLayoutSize that margin is 0, so the
     * result equals topPadding. The cast holds because LinearLayout.LayoutParams extends
     * MarginLayoutParams. A second call without setLayoutSize first would add the padding twice.
     */
    private fun setLayoutMargin(linearLayout: LinearLayout?, topPadding: Int) {
        if (linearLayout == null) {
            return
        }

        (linearLayout.layoutParams as ViewGroup.MarginLayoutParams).apply {
            setMargins(leftMargin, topMargin + topPadding, rightMargin, bottomMargin)
            linearLayout.layoutParams = this
        }
    }

    /**
     * Items come from the manager for the chart's period. A new adapter is built on every call, so
     * row highlights and grayed holder names from earlier taps are discarded.
     */
    private fun setMyChartSelectMenuList() {
        val myChartSelectMenuList = myChartManager!!.getMyChartSelectMenuList(chart?.period ?: Period.DAY)

        val myChartSelectMenuListAdapter = setMyChartSelectMenuListAdapter(myChartSelectMenuList)
        setListView(myChartSelectListView, myChartSelectMenuListAdapter)

        listViewMode = ListViewMode.MY_CHART_LIST_FIRST
    }

    /**
     * The only place that enters MY_CHART_LIST_SECOND. Taps on these rows act according to
     * selectSettingItem.
     */
    private fun setMyChartSettingList(settingItemList: ArrayList<MyChartItem>) {
        val myChartSettingListAdapter = setMyChartSettingListAdapter(settingItemList)
        setListView(myChartSettingListView, myChartSettingListAdapter)

        listViewMode = ListViewMode.MY_CHART_LIST_SECOND
    }

    /**
     * Clears the setting list and returns to the first mode. It runs after every completed action
     * and on every back step.
     */
    private fun setMyChartSettingListZero() {
        val myChartSettingListAdapter = setMyChartSettingListAdapter(arrayListOf())
        setListView(myChartSettingListView, myChartSettingListAdapter)

        listViewMode = ListViewMode.MY_CHART_LIST_FIRST
    }

    /**
     * A null ListView is skipped silently. Each bound list has over-scroll effects turned off.
     */
    private fun setListView(listView: ListView?, listAdapter: BaseAdapter) {
        if (listView == null) {
            return
        }

        listView.overScrollMode = View.OVER_SCROLL_NEVER
        listView.adapter = listAdapter
    }

    /**
     * Asks for confirmation before switching to a HOLDER item. OK stores the checkbox state under
     * DO_NOT_SHOW_AGAIN_MY_CHART_SELECT_DIALOG, so once the box is checked, later HOLDER taps
     * switch directly. setCancelable(false) means only the two buttons can close it.
     */
    private fun showMyChartSelectDialog(itemObject: MyChartItem) {
        val chkInflater = CheckBox(this.dialog?.context)
        chkInflater.text = getLocalized("MyChartsSelectMessage2")
        // getLocalizedF supplies a format string, and the item's display name fills its argument.
        AlertDialog.Builder(requireContext())
            .setMessage(String.format(getLocalizedF("MyChartsSelectMessage1"), getMyChartItemName(itemObject)))
            .setView(chkInflater)
            .setPositiveButton(getLocalized("OK")) { _, _ ->
                val doNotShowAgain: Boolean = chkInflater.isChecked
                App.globalStore[DO_NOT_SHOW_AGAIN_MY_CHART_SELECT_DIALOG] = doNotShowAgain

                // Unlike the register, rename and delete paths, switching does not call
                // saveMyChartItemList.
                myChartManager!!.loadSelectMyChart(itemObject)

                setMyChartSettingListZero()

                SiteCatalyst.shared.track("chart:mychart:switch", "chart")
            }
            .setNegativeButton(getLocalized("Cancel")) { _, _ ->
                setMyChartSelectMenuList()
                // Cancel rebuilds the select list, which drops the highlight on the tapped holder,
                // and then clears the setting list.
                setMyChartSettingListZero()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Asks before registering into the chosen item. The message differs when isMyChartRegistered
     * reports the item is already in use. Cancel refills the register list, staying in the second
     * mode so another row can be picked.
     */
    private fun showMyChartRegistrationDialog(itemObject: MyChartItem) {
        // Read once, before the dialog opens. Both the message and the tracking event chosen on OK
        // reflect this earlier state.
        val myChartRegistered = myChartManager!!.isMyChartRegistered(itemObject)
        var message = ""

        if (myChartRegistered) {
            message = String.format(getLocalizedF("MyChartsUpdateRegistrationMessage"), getMyChartItemName(itemObject))
        } else {
            message = String.format(getLocalizedF("MyChartsNewRegistrationMessage"), getMyChartItemName(itemObject))
        }

        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(getLocalized("OK")) { _, _ ->
                myChartManager!!.setRegistrationMyChart(itemObject)

                // Every confirming path in the setting dialogs saves the item list right after the
                // manager call, and only then rebuilds the lists.
                myChartManager!!.saveMyChartItemList()

                setMyChartSelectMenuList()
                setMyChartSettingListZero()

                if (myChartRegistered) {
                    SiteCatalyst.shared.track("chart:mychart:overwrite", "chart")
                } else {
                    SiteCatalyst.shared.track("chart:mychart:register", "chart")
                }
            }
            .setNegativeButton(getLocalized("Cancel")) { _, _ ->
                setMyChartSettingList(myChartManager!!.getMyChartSettingRegisterList())
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Lets the user rename an item. Input is limited to 10 characters on one line and is prefilled
     * with the current display name; for an unnamed item that is the localized default label plus
     * its number.
     */
    private fun showMyChartNameChangeDialog(itemObject: MyChartItem) {
        val editText = EditText(this.dialog?.context)
        val maxLength = 10
        // LengthFilter rejects characters beyond 10, whether typed or pasted.
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        editText.maxLines = 1
        editText.setText(getMyChartItemName(itemObject))

        val alertDialog = AlertDialog.Builder(requireContext())
            .setTitle(getLocalized("MyChartsChangeNameTitle"))
            .setMessage(getLocalized("MyChartsChangeNameMessage"))
            .setView(editText)
            .setPositiveButton(getLocalized("OK")) { _, _ ->
                myChartManager!!.setNameChangeMyChart(itemObject, editText.text.toString())

                myChartManager!!.saveMyChartItemList()

                setMyChartSelectMenuList()
                setMyChartSettingListZero()

                SiteCatalyst.shared.track("chart:mychart:name", "chart")
            }
            .setNegativeButton(getLocalized("Cancel")) { _, _ ->
                setMyChartSettingList(myChartManager!!.getMyChartSettingNameChangeList())
            }
            .setCancelable(false)
            .show()

        // The OK button is disabled while the name is empty
        val okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // The positive button exists only after show(), so the watcher is attached afterwards. It
        // reacts to edits only, not to the prefilled text, so the button keeps its initial enabled
        // state until the first edit.
        editText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (editText.length() == 0) {
                    okButton.setEnabled(false)
                } else {
                    okButton.setEnabled(true)
                }
            }
        })
    }

    /**
     * Asks before deleting. OK deletes, saves and returns to the first mode; Cancel refills the
     * delete list and stays in the second mode.
     */
    private fun showMyChartDeleteDialog(itemObject: MyChartItem) {
        AlertDialog.Builder(requireContext())
            .setMessage(String.format(getLocalizedF("MyChartsDeleteMessage"), getMyChartItemName(itemObject)))
            .setPositiveButton(getLocalized("OK")) { _, _ ->
                myChartManager!!.setDeleteMyChart(itemObject)

                myChartManager!!.saveMyChartItemList()

                setMyChartSelectMenuList()
                setMyChartSettingListZero()

                SiteCatalyst.shared.track("chart:mychart:delete", "chart")
            }
            .setNegativeButton(getLocalized("Cancel")) { _, _ ->
                setMyChartSettingList(myChartManager!!.getMyChartSettingDeleteList())
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Returns the stored name if there is one. Otherwise it appends defaultNameNo to the localized
     * "MyCharts" label; for example, an unnamed item with defaultNameNo 3 shows that label
     * followed by 3.
     */
    private fun getMyChartItemName(itemObject: MyChartItem): String {
        return itemObject.myChartItemName
            ?: getLocalized("MyCharts") + itemObject.defaultNameNo
    }

    /**
     * Leaves the second mode. It clears the setting list, then rebuilds the select list, ending in
     * MY_CHART_LIST_FIRST with holder name colors restored from each item's itemEnable.
     */
    private fun menuBack() {
        setMyChartSettingListZero()
        setMyChartSelectMenuList()
    }

    /**
     * Each adapter is an anonymous subclass of one of these abstract bases, so its getView can
     * reach the fragment's fields and helpers.
     */
    abstract class ChartTapMenuListAdapter(val list: ArrayList<String>) : BaseAdapter()
    /**
     * Builds the left menu column. Every row is drawn already highlighted, and a tap moves the
     * highlight to the tapped row.
     */
    private fun setChartTapMenuListAdapter(itemList: ArrayList<String>): ChartTapMenuListAdapter {
        val itemAreaLayoutList = arrayListOf<LinearLayout>()

        return object : ChartTapMenuListAdapter(itemList) {
            override fun getItem(position: Int): Any {
                return list[position]
            }

            override fun getItemId(position: Int): Long {
                return 0
            }

            override fun getCount(): Int {
                return list.size
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // A new row is inflated on each call and convertView is ignored.
                // itemAreaLayoutList therefore collects every row ever drawn, including rows drawn
                // again.
                val inflater = LayoutInflater.from(App.context).inflate(R.layout.item_chart_tap_menu, null)
                val itemAreaLayout = inflater.findViewById<LinearLayout>(R.id.chart_tap_item_click_area)
                val itemValue = inflater.findViewById<ImageView>(R.id.item_image)
                val menuItem: String = list[position]
                itemValue?.setImageResource(R.drawable.chart_tap_menu_mychart_on)
                itemAreaLayoutList.add(itemAreaLayout)

                itemAreaLayout?.setBackgroundColor(Color.parseColor(BUTTON_BACK_SELECT_COLOR))
                // Drawing this row also rebuilds the select list, which resets listViewMode to
                // MY_CHART_LIST_FIRST whenever the row is laid out again.
                setMyChartSelectMenuList()

                itemAreaLayout?.setOnClickListener {
                    for (trans in itemAreaLayoutList) {
                        trans.setBackgroundColor(Color.parseColor(BUTTON_BACK_NO_SELECT_COLOR))
                    }
                    itemAreaLayout?.setBackgroundColor(Color.parseColor(BUTTON_BACK_SELECT_COLOR))
                }

                return inflater
            }
        }
    }

    abstract class MyChartSelectMenuListAdapter(val list: ArrayList<MyChartItem>) : BaseAdapter()
    /**
     * Builds the select list. itemAreaLayoutList keeps every inflated row area so highlights can
     * be cleared. holderItemPropertyNameList keeps the HOLDER name views so the action rows can
     * gray them.
     */
    private fun setMyChartSelectMenuListAdapter(itemList: ArrayList<MyChartItem>): MyChartSelectMenuListAdapter {
        val itemAreaLayoutList = arrayListOf<LinearLayout>()
        val holderItemPropertyNameList = arrayListOf<TextView>()

        return object : MyChartSelectMenuListAdapter(itemList) {
            override fun getItem(position: Int): Any {
                return position
            }

            override fun getItemId(position: Int): Long {
                return 0
            }

            override fun getCount(): Int {
                return list.size
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val inflater = LayoutInflater.from(App.context).inflate(R.layout.item_my_chart_select_menu, null)
                val itemAreaLayout = inflater.findViewById<LinearLayout>(R.id.my_chart_select_item_click_area)
                val itemName = inflater.findViewById<TextView>(R.id.item_name)
                val itemLeftImage = inflater.findViewById<ImageView>(R.id.item_left_image)
                val itemRightImage = inflater.findViewById<ImageView>(R.id.item_right_image)

                val menuItem: MyChartItem = list[position]
                itemName?.text = getMyChartItemName(menuItem)

                // All four item types are styled the same way. An image id of 0 hides that image
                // instead of setting it.
                when(menuItem.itemType) {
                    MyChartItem.MyChartItemType.HOLDER,
                    MyChartItem.MyChartItemType.REGISTRATION,
                    MyChartItem.MyChartItemType.NAME_CHANGE,
                    MyChartItem.MyChartItemType.DELETE -> {
                        if (menuItem.itemLeftImage != 0) {
                            itemLeftImage?.setImageResource(menuItem.itemLeftImage)
                        } else {
                            itemLeftImage?.visibility = View.GONE
                        }

                        if (menuItem.itemRightImage != 0) {
                            itemRightImage?.setImageResource(menuItem.itemRightImage)
                        } else {
                            itemRightImage?.visibility = View.GONE
                        }

                        if (menuItem.itemEnable) {
                            itemName?.setTextColor(Color.parseColor(BUTTON_TEXT_ENABLE_COLOR))
                        } else {
                            itemName?.setTextColor(Color.parseColor(BUTTON_TEXT_DISABLE_COLOR))
                        }

                        itemAreaLayoutList.add(itemAreaLayout)
                        if (menuItem.itemType == MyChartItem.MyChartItemType.HOLDER) {
                            holderItemPropertyNameList.add(itemName)
                        }

                        // Click order: in the second mode any row just goes back. A disabled row
                        // does nothing. Otherwise the row is highlighted (except a HOLDER during
                        // the debounce), selectSettingItem is stored, and the item type picks the
                        // action.
                        itemAreaLayout?.setOnClickListener {
                            if (listViewMode == ListViewMode.MY_CHART_LIST_SECOND) {
                                menuBack()
                                return@setOnClickListener
                            }

                            if (!menuItem.itemEnable) {
                                return@setOnClickListener
                            }

                            // Example: a second HOLDER tap within 1000 ms finds
                            // isMyChartSelectStop true and type HOLDER, so the condition is false
                            // and the highlight stays on the first row.
                            if ((!isMyChartSelectStop) || (menuItem.itemType != MyChartItem.MyChartItemType.HOLDER)) {
                                for (trans in itemAreaLayoutList) {
                                    trans.setBackgroundColor(Color.parseColor(BUTTON_BACK_NO_SELECT_COLOR))
                                }
                                itemAreaLayout?.setBackgroundColor(Color.parseColor(BUTTON_BACK_SELECT_COLOR))
                            }

                            // This is stored before the debounce check below, so even a debounced
                            // HOLDER tap overwrites it.
                            selectSettingItem = menuItem.itemType
                            when (menuItem.itemType) {
                                MyChartItem.MyChartItemType.HOLDER -> {
                                    if (isMyChartSelectStop) {
                                        return@setOnClickListener
                                    }
                                    isMyChartSelectStop = true

                                    // The runnable clears the flag after
                                    // MY_CHART_SELECT_STOP_INTERVAL, which allows the next switch.
                                    handler.postDelayed(
                                        myChartSelectStopIntervalRunnable,
                                        MY_CHART_SELECT_STOP_INTERVAL
                                    )

                                    // A missing key reads as false, so the confirmation appears
                                    // until the user has checked the box once.
                                    val doNotShowAgain: Boolean =
                                        App.globalStore.boolean(DO_NOT_SHOW_AGAIN_MY_CHART_SELECT_DIALOG, false)

                                    if (!doNotShowAgain) {
                                        showMyChartSelectDialog(menuItem)
                                    } else {
                                        // Same steps as the confirmation's OK path, without
                                        // writing the flag again.
                                        myChartManager!!.loadSelectMyChart(menuItem)

                                        setMyChartSettingListZero()

                                        SiteCatalyst.shared.track("chart:mychart:switch", "chart")
                                    }
                                }
                                MyChartItem.MyChartItemType.REGISTRATION -> {
                                    // Fills the setting list and enters the second mode. HOLDER
                                    // names are grayed, and they get their colors back only when
                                    // menuBack or an action rebuilds the select list.
                                    setMyChartSettingList(myChartManager!!.getMyChartSettingRegisterList())

                                    for (holder in holderItemPropertyNameList) {
                                        holder.setTextColor(Color.parseColor(BUTTON_TEXT_DISABLE_COLOR))
                                    }
                                }
                                MyChartItem.MyChartItemType.NAME_CHANGE -> {
                                    setMyChartSettingList(myChartManager!!.getMyChartSettingNameChangeList())

                                    for (holder in holderItemPropertyNameList) {
                                        holder.setTextColor(Color.parseColor(BUTTON_TEXT_DISABLE_COLOR))
                                    }
                                }
                                MyChartItem.MyChartItemType.DELETE -> {
                                    setMyChartSettingList(myChartManager!!.getMyChartSettingDeleteList())

                                    for (holder in holderItemPropertyNameList) {
                                        holder.setTextColor(Color.parseColor(BUTTON_TEXT_DISABLE_COLOR))
                                    }
                                }
                            }
                        }
                    }
                }

                return inflater
            }
        }
    }

    // Re-enables chart switching once the debounce interval has passed
    private val myChartSelectStopIntervalRunnable: Runnable = Runnable {
        isMyChartSelectStop = false
    }

    abstract class MyChartSettingListAdapter(val list: ArrayList<MyChartItem>) : BaseAdapter()
    /**
     * Builds the setting list from the same row layout as the select list, but without the mode
     * check. A tap on an enabled row highlights it and opens the dialog for the action held in
     * selectSettingItem.
     */
    private fun setMyChartSettingListAdapter(itemList: ArrayList<MyChartItem>): MyChartSettingListAdapter {
        val itemAreaLayoutList = arrayListOf<LinearLayout>()

        return object : MyChartSettingListAdapter(itemList) {
            override fun getItem(position: Int): Any {
                return list[position]
            }

            override fun getItemId(position: Int): Long {
                return 0
            }

            override fun getCount(): Int {
                return list.size
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val inflater = LayoutInflater.from(App.context).inflate(R.layout.item_my_chart_select_menu, null)
                val itemAreaLayout = inflater.findViewById<LinearLayout>(R.id.my_chart_select_item_click_area)
                val itemName = inflater.findViewById<TextView>(R.id.item_name)
                val itemLeftImage = inflater.findViewById<ImageView>(R.id.item_left_image)
                val itemRightImage = inflater.findViewById<ImageView>(R.id.item_right_image)

                val menuItem: MyChartItem = list[position]
                itemName?.text = getMyChartItemName(menuItem)

                when(menuItem.itemType) {
                    MyChartItem.MyChartItemType.HOLDER,
                    MyChartItem.MyChartItemType.REGISTRATION,
                    MyChartItem.MyChartItemType.NAME_CHANGE,
                    MyChartItem.MyChartItemType.DELETE -> {
                        if (menuItem.itemLeftImage != 0) {
                            itemLeftImage?.setImageResource(menuItem.itemLeftImage)
                        } else {
                            itemLeftImage?.visibility = View.GONE
                        }

                        if (menuItem.itemRightImage != 0) {
                            itemRightImage?.setImageResource(menuItem.itemRightImage)
                        } else {
                            itemRightImage?.visibility = View.GONE
                        }

                        if (menuItem.itemEnable) {
                            itemName?.setTextColor(Color.parseColor(BUTTON_TEXT_ENABLE_COLOR))
                        } else {
                            itemName?.setTextColor(Color.parseColor(BUTTON_TEXT_DISABLE_COLOR))
                        }

                        itemAreaLayoutList.add(itemAreaLayout)

                        itemAreaLayout?.setOnClickListener {
                            if (!menuItem.itemEnable) {
                                return@setOnClickListener
                            }

                            for (trans in itemAreaLayoutList) {
                                trans.setBackgroundColor(Color.parseColor(BUTTON_BACK_NO_SELECT_COLOR))
                            }
                            itemAreaLayout?.setBackgroundColor(Color.parseColor(BUTTON_BACK_SELECT_COLOR))

                            // Each dialog's Cancel refills this list with the same kind of items,
                            // so declining keeps the user in the second mode.
                            when (selectSettingItem) {
                                MyChartItem.MyChartItemType.REGISTRATION -> {
                                    showMyChartRegistrationDialog(menuItem)
                                }
                                MyChartItem.MyChartItemType.NAME_CHANGE -> {
                                    showMyChartNameChangeDialog(menuItem)
                                }
                                MyChartItem.MyChartItemType.DELETE -> {
                                    showMyChartDeleteDialog(menuItem)
                                }
                                else -> {}
                            }
                        }
                    }
                }

                return inflater
            }
        }
    }

    companion object {
        const val MY_CHART_LOAD_TAG = "ChartTapMenuDialog_MyChartLoad"
        const val MY_CHART_SAVE_TAG = "ChartTapMenuDialog_MyChartSave"
        const val MY_CHART_DEFAULT_SAVE_TAG = "ChartTapMenuDialog_MyChartDefaultSave"
    }

}
