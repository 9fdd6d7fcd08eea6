/*
 * Keeps the ordered list of currency-pair records with visibility flags and derives orders, the
 * codes of the visible ones, each time records is assigned. The constructor first loads every
 * symbol from Symbols.symbolOrders as visible. It then calls restore, which merges a JSON list
 * saved in Store or, when none is saved, migrates App.v2MarketData, and writes the result back
 * with save. create calls restore once more and falls back to the defaults when that call returns
 * false.
 */
package jp.co.ixriria.ispeedfx.market

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Store
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.Symbols

private const val TAG = "MarketModel"

class MarketModel {

    /**
     * The SerializedName keys are the field names in the JSON that save writes and restore parses.
     */
    class Record(
        @SerializedName("currencyPairCode") var currencyPairCode: Int,
        @SerializedName("visible")          var visible: Boolean
    ) : Parcelable {
        /**
         * Reads in the order writeToParcel writes, code then a byte in which any non-zero value
         * means visible.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readByte() != 0.toByte()) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(currencyPairCode)
            parcel.writeByte(if (visible) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Record> {
            override fun createFromParcel(parcel: Parcel): Record {
                return Record(parcel)
            }

            override fun newArray(size: Int): Array<Record?> {
                return arrayOfNulls(size)
            }
        }
    }

    var records: List<Record> = listOf()
        set(value) {
            // orders is rebuilt only here, so changing a Record's visible flag in place leaves
            // orders unchanged until records is assigned again; e.g. [(1,true),(2,false),(3,true)]
            // gives [1,3].
            field = value
            orders = field.mapNotNull {
                if (it.visible) {
                    it.currencyPairCode
                } else {
                    null
                }
            }
        }

    var orders: List<Int> = listOf()

    init {
        // Defaults come first so the merge in restore has the current symbol list to compare the
        // stored list against.
        restoreDefaults()
        restore()
    }

    fun restoreDefaults() {
        records = Symbols.symbolOrders.map({ Record( it.toInt(), true)})
    }

    fun restore(): Boolean {
        try {
            val priceListRecs = Store.shared.string(StoreKeys.PRICE_LIST)
            if (priceListRecs != null) {
                // PriceList が保存されている場合
                val priceListRecsFromStore = Gson().fromJson(priceListRecs, Array<Record>::class.java).toList()
                val priceListRecsFromSymbol = mutableListOf<Record>()
                // With no current records the stored list is taken as is, and an empty stored list
                // makes restore return false.
                if (this.records.isEmpty()) {
                    if (priceListRecsFromStore.isNotEmpty()) {
                        this.records = priceListRecsFromStore
                        return true
                    } else {
                        return false
                    }
                }
                // Keeps stored records whose code is still among the current records, in stored
                // order and with stored visibility, which drops codes no longer listed.
                for (record in priceListRecsFromStore) {
                    this.records.any { (record.currencyPairCode == it.currencyPairCode) }.let { existsIn ->
                        if (existsIn) {
                            priceListRecsFromSymbol.add(record)
                        }
                    }
                }
                // Then appends current records missing from the store; e.g. stored [5,3,9] with
                // current [3,5,7] gives [5,3,7].
                for (record in this.records) {
                    priceListRecsFromStore.any { (record.currencyPairCode == it.currencyPairCode) }
                        .let { notExistsIn ->
                            if (!notExistsIn) {
                                priceListRecsFromSymbol.add(record)
                            }
                        }
                }
                this.records = priceListRecsFromSymbol
                // Record is not a data class, so elements compare by reference; kept entries are
                // the stored objects themselves, so the lists differ only when a record was
                // dropped or appended, and only then is the merged list saved.
                if (priceListRecsFromSymbol != priceListRecsFromStore) {
                    this.save()
                }
                return true
            } else {
                // PriceList(Key1) が保存されていない場合は v2MarketData(Key2) を読み込む
                val v2MarketData = App.v2MarketData
                if (v2MarketData != null) {
                    val priceListRecsFromV2MarketData = mutableListOf<Record>()
                    val codeSet = mutableSetOf<Int>()
                    // Migrated entries keep their saved order and visibility, but only those whose
                    // code is in Symbols.symbolOrders.
                    v2MarketData.forEach { v2 ->
                        if (Symbols.symbolOrders.contains(v2.first)) {
                            priceListRecsFromV2MarketData.add( Record(v2.first, v2.second))
                            codeSet.add(v2.first)
                        }
                    }
                    // Symbols missing from the migrated data are appended as visible.
                    for (i in Symbols.symbolOrders) {
                        if (!codeSet.contains(i.toInt())) {
                            priceListRecsFromV2MarketData.add( Record( i.toInt(), true))
                        }
                    }
                    // Clearing the old data and saving right after make later restores take the
                    // stored-list path.
                    this.records = priceListRecsFromV2MarketData
                    // 削除
                    App.v2MarketData = null
                    // 即保存
                    this.save()
                    return true
                }

            }
        } catch (e: Exception) {
            // Any exception, such as malformed JSON, is only logged, and records keep whatever
            // value was last assigned.
            App.logD(TAG, "例外が発生しました。 -> $e")
        }
        // Also reached when neither a stored list nor v2 data exists.
        return false
    }

    fun save() {
        // Written as a JSON array of Record, the same shape restore parses.
        val priceListRecs = Gson().toJson(this.records.toTypedArray())
        Store.shared.set(StoreKeys.PRICE_LIST, priceListRecs)
        Store.shared.syncCommit()
    }

    fun getRecord(currencyPairCode: Int): Record? {
        // Linear scan; if codes repeat, the earliest record wins, and null means no record has the
        // code.
        val currencyPairCodeList = this.records.filter { it.currencyPairCode == currencyPairCode }
        return if (currencyPairCodeList.isNotEmpty()) {
            currencyPairCodeList[0]
        } else {
            null
        }
    }

    companion object {
        fun create(): MarketModel {
            return MarketModel().also {
                // The constructor has already restored once, so this is a second restore; on
                // false, e.g. with no stored list and no v2 data, the records reset to the
                // defaults.
                if (it.restore() == false) it.restoreDefaults()
            }
        }
    }

}
