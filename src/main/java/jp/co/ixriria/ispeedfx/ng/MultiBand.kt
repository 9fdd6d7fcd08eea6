/*
 * Picks the multiband setting row that covers an order quantity for one currency pair, or null
 * when the quantity is null or no band is large enough. A non-empty rows argument is first merged
 * into the shared App.multiBandSettingRows, replacing entries that have the same currency pair and
 * band ID. The given rows are then searched. An empty argument searches the stored rows instead.
 * If the searched set has nothing for the pair, the stored rows are used.
 */
package jp.co.ixriria.ispeedfx.ng

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.APIGetMultibandSetting

class MultiBand {
    companion object {
        fun getSpread(rows:List<BaseRow>, currencyPairCode:Int, quantity: Int?): APIGetMultibandSetting.Row? {
            if (quantity == null) return null

            val localRows = if (rows.isEmpty()) {
                App.multiBandSettingRows
            } else {
                var tempRows = App.multiBandSettingRows.toMutableList()

                // Overwrite stored settings with the given rows that share currency pair and band
                (0 until App.multiBandSettingRows.size).forEach { index ->
                    (0 until rows.size).forEach { serverIndex ->
                        val coreRow = App.multiBandSettingRows[index] as APIGetMultibandSetting.Row

                        if (coreRow.currencyPairCode == (rows[serverIndex] as APIGetMultibandSetting.Row).currencyPairCode
                                && coreRow.bandID == (rows[serverIndex] as APIGetMultibandSetting.Row).bandID) {
                            tempRows[index] = rows[serverIndex]
                        }
                    }
                }

                // The merged list is written back to shared App state, so later calls with an
                // empty list see these values.
                App.multiBandSettingRows = tempRows
                rows
            }

            var filterdRows = localRows.filter { (it as APIGetMultibandSetting.Row).currencyPairCode == currencyPairCode }
            if (filterdRows.isEmpty()) {
                filterdRows = App.multiBandSettingRows.filter { (it as APIGetMultibandSetting.Row).currencyPairCode == currencyPairCode }
            }

            // With bands whose maxQuantity is 10, 50 and 100, a quantity of 30 returns the 50 row,
            // 50 also returns it, and 150 matches nothing and ends with null.
            filterdRows.sortedBy { (it as APIGetMultibandSetting.Row).maxQuantity }.forEach { row ->
                if (row is APIGetMultibandSetting.Row && quantity <= row.maxQuantity) return row
            }

            return null
        }
    }
}
