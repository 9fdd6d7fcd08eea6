/*
 * Keeps an in-memory list of eight My Chart slots and three setup actions (register, rename,
 * delete), and builds the chart menu and settings-dialog lists from them. A slot counts as
 * registered when the MY_CHART_DATA preferences hold a non-empty string under its key. The
 * selection, rename and delete lists filter on that, and the select menu also sets each item's
 * enable flag from the period and from whether any slot is registered. Loading, saving and the
 * default save are handed off as DialogResultEvent posts on the default EventBus, while deletion
 * removes the preference entry here. Slot names and flags persist only through saveMyChartItemList
 * and loadMyChartItemList, and an init or load method must run first or every getter returns an
 * empty list.
 */
package jp.co.ixriria.ispeedfx.chart.mychart

import android.content.Context
import android.os.Bundle

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.DialogResultEvent
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.StoreKeys

import org.greenrobot.eventbus.EventBus

/**
 * マイチャート設定・選択に関するManagerクラス
 */
class MyChartManager {

    /**
     * マイチャートアイテムキーリスト
     */
    val MY_CHART_SAVE_KEY_1: String = "MyChartSaveKey1"
    val MY_CHART_SAVE_KEY_2: String = "MyChartSaveKey2"
    val MY_CHART_SAVE_KEY_3: String = "MyChartSaveKey3"
    val MY_CHART_SAVE_KEY_4: String = "MyChartSaveKey4"
    val MY_CHART_SAVE_KEY_5: String = "MyChartSaveKey5"
    val MY_CHART_SAVE_KEY_6: String = "MyChartSaveKey6"
    val MY_CHART_SAVE_KEY_7: String = "MyChartSaveKey7"
    val MY_CHART_SAVE_KEY_8: String = "MyChartSaveKey8"
    /**
     * These three keys identify the setup actions in the config list and are never used to look up
     * preferences, unlike the eight slot keys above.
     */
    val MY_CHART_REGISTRATION_KEY: String = "MyChartRegistrationKey"
    val MY_CHART_NAME_CHANGE_KEY: String = "MyChartNameChangeKey"
    val MY_CHART_DELETE_KEY: String = "MyChartDeleteKey"

    /**
     * SharedPreferenceへの保存用keys
     */
    val MY_CHART_ITEM_LIST_DATA_KEY: String = "MyChartItemListDataKey"
    /**
     * MY_CHART_ITEM_LIST_DATA_KEY is used as the preferences file name, and this value is the
     * entry key inside that file.
     */
    val STATUS_DATA_KEY: String = "StatusData"

    /**
     * 画面表示用リスト
     */
    var myChartItemArrayList: ArrayList<MyChartItem> = arrayListOf()
    /**
     * Both lists start empty until an init or load method replaces them. The getters put the same
     * MyChartItem objects into their results, so any enable flag or name they set stays on the
     * stored items.
     */
    var myChartConfigItemArrayList: ArrayList<MyChartItem> = arrayListOf()

    /**
     * マイチャートリストの初期化
     */
    fun initMyChartItemList() {
        // Every slot starts enabled, with the HOLDER type and a number from 1 to 8. The first four
        // get a localized label in the fifth constructor position, and slots 5 to 8 pass null
        // there.
        this.myChartItemArrayList = arrayListOf(
            MyChartItem(
                MY_CHART_SAVE_KEY_1,
                MyChartItem.MyChartItemType.HOLDER,
                1,
                "1",
                getLocalized("MyChartsMinute"),
                0,
                0,
                true
            ),
            MyChartItem(
                MY_CHART_SAVE_KEY_2,
                MyChartItem.MyChartItemType.HOLDER,
                2,
                "2",
                getLocalized("MyChartsDay"),
                0,
                0,
                true
            ),
            MyChartItem(
                MY_CHART_SAVE_KEY_3,
                MyChartItem.MyChartItemType.HOLDER,
                3,
                "3",
                getLocalized("MyChartsIchimoku"),
                0,
                0,
                true
            ),
            MyChartItem(
                MY_CHART_SAVE_KEY_4,
                MyChartItem.MyChartItemType.HOLDER,
                4,
                "4",
                getLocalized("MyChartsBollinger"),
                0,
                0,
                true
            ),
            MyChartItem(
                MY_CHART_SAVE_KEY_5,
                MyChartItem.MyChartItemType.HOLDER,
                5,
                "5",
                null,
                0,
                0,
                true
            ),
            MyChartItem(
                MY_CHART_SAVE_KEY_6,
                MyChartItem.MyChartItemType.HOLDER,
                6,
                "6",
                null,
                0,
                0,
                true
            ),
            MyChartItem(
                MY_CHART_SAVE_KEY_7,
                MyChartItem.MyChartItemType.HOLDER,
                7,
                "7",
                null,
                0,
                0,
                true
            ),
            MyChartItem(
                MY_CHART_SAVE_KEY_8,
                MyChartItem.MyChartItemType.HOLDER,
                8,
                "8",
                null,
                0,
                0,
                true
            )
        )
    }

    /**
     * マイチャートコンフィグリストの初期化
     */
    fun initMyChartConfigItemList() {
        // The three actions carry a localized label twice plus two drawable resources, unlike the
        // slots, which pass 0 for both.
        this.myChartConfigItemArrayList = arrayListOf(
            MyChartItem(
                MY_CHART_REGISTRATION_KEY,
                MyChartItem.MyChartItemType.REGISTRATION,
                1,
                getLocalized("MyChartsRegistration"),
                getLocalized("MyChartsRegistration"),
                R.drawable.mychart_save,
                R.drawable.mychart_link,
                true
            ),
            MyChartItem(
                MY_CHART_NAME_CHANGE_KEY,
                MyChartItem.MyChartItemType.NAME_CHANGE,
                2,
                getLocalized("MyChartsChangeName"),
                getLocalized("MyChartsChangeName"),
                R.drawable.mychart_rename,
                R.drawable.mychart_link,
                true
            ),
            MyChartItem(
                MY_CHART_DELETE_KEY,
                MyChartItem.MyChartItemType.DELETE,
                3,
                getLocalized("MyChartsDelete"),
                getLocalized("MyChartsDelete"),
                R.drawable.mychart_delete,
                R.drawable.mychart_link,
                true
            )
        )
    }

    /**
     * 現在のチャートのデフォルト(マイチャート)を保存する
     *
     * @param isLegend:Boolean チャートのレンジバー値
     * @param is1Tick:Boolean チャートのレンジバー値
     */
    fun defaultMyChartRegistration(key: String, data: String, is1Tick: Boolean, isLegend: Boolean) {
        // The receiver reads these four bundle keys by name, so renaming any of them breaks the
        // hand-off.
        val bundle = Bundle().apply {
            putString("result_key", key)
            putString("result_data", data)
            putBoolean("result_is1Tick", is1Tick)
            putBoolean("result_isLegend", isLegend)
        }
        // Nothing is written here. The default save is only announced under this event name.
        EventBus.getDefault().post(DialogResultEvent("ChartTapMenuDialog_MyChartDefaultSave", bundle))
    }

    /**
     * 現在が正常登録されているか
     */
    fun isMyChartRegistered(item: MyChartItem): Boolean {
        // Reads from the MY_CHART_DATA file, which is the same one setDeleteMyChart removes
        // entries from.
        val resourceSharedPreferences = App.context
            .getSharedPreferences(StoreKeys.MY_CHART_DATA, Context.MODE_PRIVATE)

        // データサイズが0(登録前)か、それ以上(登録済み)かを返す
        return (resourceSharedPreferences.getString(item.itemKey, null) ?: "").isNotEmpty()
    }

    /**
     * マイチャート選択リスト取得
     * @return ArrayList<MyChartItem>:リスト情報
     */
    fun getMyChartSelectMenuList(period: Period): ArrayList<MyChartItem> {

        // filter creates a new list but keeps the same item objects, so the enable flags set below
        // change myChartItemArrayList too.
        val myChartHolderList = myChartItemArrayList.filter {
            isMyChartRegistered(it)
        }.toMutableList()
        myChartHolderList.sortedBy {
            it.number
        }

        // 表示状態を変更する
        for (item in myChartHolderList) {
            // On TICK every registered slot is disabled; on other periods it is enabled.
            item.itemEnable = period != Period.TICK
        }

        // 登録・名前変更・削除のみを取り出す
        val myChartConfigList =
            myChartConfigItemArrayList.filter {
                // The config list built by initMyChartConfigItemList holds only these three types,
                // so this filter keeps all of them.
                it.itemType == MyChartItem.MyChartItemType.REGISTRATION
                        || it.itemType == MyChartItem.MyChartItemType.NAME_CHANGE
                        || it.itemType == MyChartItem.MyChartItemType.DELETE
            }.toMutableList()
        myChartConfigList.sortedBy {
            it.number
        }

        for (item in myChartConfigList) {
            when (item.itemType) {
                MyChartItem.MyChartItemType.REGISTRATION -> {
                    // Registering is blocked on TICK, just like loading a slot.
                    if (period == Period.TICK) {
                        item.itemEnable = false
                    } else {
                        item.itemEnable = true
                    }
                }
                MyChartItem.MyChartItemType.NAME_CHANGE -> {
                    // Rename and delete need at least one registered slot. For example, with no
                    // slot saved both are disabled, and with slot 3 saved both are enabled,
                    // whatever the period.
                    if (myChartHolderList.isEmpty()) {
                        item.itemEnable = false
                    } else {
                        item.itemEnable = true
                    }
                }
                MyChartItem.MyChartItemType.DELETE -> {
                    if (myChartHolderList.isEmpty()) {
                        item.itemEnable = false
                    } else {
                        item.itemEnable = true
                    }
                }
                else -> {}
            }
        }

        // Registered slots come before the actions. For example, on TICK with slots 1 and 3 saved,
        // the result is slot 1 and slot 3 (both disabled), then Registration (disabled), then Name
        // change and Delete (both enabled).
        val resultList = ArrayList<MyChartItem>()
        resultList.addAll(myChartHolderList)
        resultList.addAll(myChartConfigList)

        return resultList
    }

    /**
     * マイチャート設定用リストの取得(設定画面ダイアログ)
     * @return ArrayList<MyChartItem>:リスト情報
     */
    fun getMyChartSettingRegisterList(): ArrayList<MyChartItem> {

        // Includes all eight slots whether registered or not, so any slot can be chosen as a save
        // target. The enable flags are left as they are.
        val myChartHolderList = myChartItemArrayList.sortedBy {
            it.number
        }

        // The returned list is new, but its items are shared with myChartItemArrayList.
        val resultList = ArrayList<MyChartItem>()
        resultList.addAll(myChartHolderList)
        return resultList
    }

    /**
     * マイチャート名称変更リストの取得(設定画面ダイアログ)
     */
    fun getMyChartSettingNameChangeList(): ArrayList<MyChartItem> {

        // すでに登録されている情報のもののみを取り出す
        val myChartHolderList = myChartItemArrayList.filter {
            // Only slots with saved chart data can be renamed.
            isMyChartRegistered(it)
        }.toMutableList()
        myChartHolderList.sortedBy {
            it.number
        }

        for (item in myChartHolderList) {
            // Re-enables every slot, undoing any disabling left by getMyChartSelectMenuList on
            // TICK.
            item.itemEnable = true
        }

        val resultList = ArrayList<MyChartItem>()
        resultList.addAll(myChartHolderList)
        return resultList
    }

    /**
     * マイチャート削除リストの取得(設定画面ダイアログ)
     */
    fun getMyChartSettingDeleteList(): ArrayList<MyChartItem> {


        // すでに登録されている情報のもののみを取り出す
        val myChartHolderList = myChartItemArrayList.filter {
            isMyChartRegistered(it)
        }.toMutableList()
        myChartHolderList.sortedBy {
            it.number
        }

        // 表示状態を変更する
        for (item in myChartHolderList) {
            // As in the rename list, clears any TICK disabling so every registered slot can be
            // deleted.
            item.itemEnable = true
        }

        val resultList = ArrayList<MyChartItem>()
        resultList.addAll(myChartHolderList)
        return resultList
    }

    fun loadSelectMyChart(item: MyChartItem) {
        val bundle = Bundle().apply {
            putString("result", item.itemKey)
        }
        // Only the slot key is sent, and the receiver looks up the chart data itself.
        EventBus.getDefault().post(DialogResultEvent("ChartTapMenuDialog_MyChartLoad", bundle))
    }

    /**
     * マイチャート 登録
     */
    fun setRegistrationMyChart(item: MyChartItem) {
        val bundle = Bundle().apply {
            putString("result", item.itemKey)
        }
        // The save is posted first, and the default name below is then set only in memory until
        // saveMyChartItemList runs.
        EventBus.getDefault().post(DialogResultEvent("ChartTapMenuDialog_MyChartSave", bundle))

        if (item.myChartItemName == null) {
            // A slot with a null name gets the localized "MyCharts" label followed by its
            // defaultNameNo. For example, slot 5 with "5" becomes that label plus "5". A slot that
            // already has a name keeps it.
            item.myChartItemName = getLocalized("MyCharts") + item.defaultNameNo
        }
    }

    /**
     * マイチャート 名称変更
     *
     * @param item:MyChartItem
     * @param name:String 名称
     */
    fun setNameChangeMyChart(item: MyChartItem, name: String = "") {
        // The default sets an empty string rather than null, so a later setRegistrationMyChart
        // would not replace it with the default name.
        item.myChartItemName = name
    }

    /**
     * マイチャート 削除
     *
     * @param item:MyChartItem
     */
    fun setDeleteMyChart(item: MyChartItem) {
        // 対象のキーを削除
        val resourceSharedPreferences = App.context
            .getSharedPreferences(StoreKeys.MY_CHART_DATA, Context.MODE_PRIVATE)
        // commit writes synchronously, so isMyChartRegistered returns false for this slot right
        // after the call.
        resourceSharedPreferences.edit().remove(item.itemKey).commit()
        // Setting the name back to null lets the next registration of this slot assign the default
        // name again.
        item.myChartItemName = null
    }

    /**
     * MyChartItem保存クラス
     */
    class MyChartStatusDataList {
        // マイチャートアイテムのリストを保持
        @SerializedName("my_chart_status_data_list")
        var statusDataList: ArrayList<MyChartItem> = ArrayList()
    }

    /**
     * マイチャート 保存
     *
     */
    fun saveMyChartItemList() {
        // 現状の登録情報をShared Preferenceに保存する
        val myChartSettingSaveInfo = MyChartStatusDataList().apply {
            // The whole slot list is stored, including each item's enable flag and current name.
            this.statusDataList = myChartItemArrayList
        }
        // The JSON is an object whose "my_chart_status_data_list" field holds the serialized
        // items.
        val saveInfo = Gson().toJson(myChartSettingSaveInfo)
        App.context.getSharedPreferences(MY_CHART_ITEM_LIST_DATA_KEY, Context.MODE_PRIVATE)
            ?.edit()?.apply {
                putString(STATUS_DATA_KEY, saveInfo)
                apply()
            }?.commit()
    }

    /**
     * マイチャート 復元
     */
    fun loadMyChartItemList(): Boolean {
        // 初回起動の場合はnullになりうる
        val str = App.context.getSharedPreferences(MY_CHART_ITEM_LIST_DATA_KEY, Context.MODE_PRIVATE)
            .getString(STATUS_DATA_KEY, null) ?: ""
        // With nothing stored, the list is left empty rather than holding the eight slots from
        // initMyChartItemList, and false tells the caller that no saved state existed.
        if (str.isEmpty()) {
            // 保存データがない場合は空のリストにする
            this.myChartItemArrayList = arrayListOf()
            return false
        }

        try {
            // On success the stored list replaces the current one, including the enable flags that
            // were saved with it.
            val myChartItemSaveInfo = Gson().fromJson(str, MyChartStatusDataList::class.java)
            this.myChartItemArrayList = myChartItemSaveInfo.statusDataList
        } catch (e: Exception) {
            // 障害等の場合にはアプリ初回起動時相当とする
            this.myChartItemArrayList = arrayListOf()
            // Unreadable JSON is treated like a first launch: the list is emptied and false is
            // returned.
            return false
        }

        // true means the slot list now comes from storage.
        return true
    }
}
