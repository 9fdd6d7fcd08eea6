/*
 * Holds three fixed tables of account summary rows, one per account type, and a records getter
 * that returns one of them. Array order is display order. indentLevel 0 starts a group and level 1
 * rows nest under the level-0 row above them. strong marks the headline rows (order level,
 * leverage, order power), and no entry carries a button.
 */
package jp.co.ixriria.ispeedfx.account

import jp.co.ixriria.ispeedfx.App

object AccountRecords {
    /**
     * 21 rows. The blank line before the loss-cut group only splits the source, so the list itself
     * has no gap there.
     */
    val RETAIL = arrayOf(
            AccountRecord("AccountOrderLevel", 0, true),
            AccountRecord("AccountNetAssets", 0),
            AccountRecord("AccountMarginReceived", 1),
            AccountRecord("AccountNoClosedPL", 1),
            AccountRecord("AccountCashFlow", 1),
            AccountRecord("AccountNoSetPL", 1),
            AccountRecord("AccountNoSetSwap", 1),
            AccountRecord("AccountLeverageCource", 0),
            AccountRecord("AccountLeverage", 0, true),
            AccountRecord("AccountOrderPower", 0, true),
            AccountRecord("AccountTotalMargin", 0),
            AccountRecord("AccountMargin", 1),
            AccountRecord("AccountOrderedMargin", 1),

            AccountRecord("AccountPrealertCash", 0),
            AccountRecord("AccountAlertCash", 0),
            AccountRecord("AccountLossCutCash", 0),
            AccountRecord("AccountLossCutA", 1),
            AccountRecord("AccountLossCutB", 1),
            AccountRecord("AccountLossCutC", 1),
            AccountRecord("AccountLossCutD", 1),
            AccountRecord("AccountLossCutE", 1)
    )

    /**
     * Matches RETAIL minus AccountLeverageCource, leaving 20 rows. Keep the shared rows in step
     * when editing either table.
     */
    val CORPORATION = arrayOf(
            AccountRecord("AccountOrderLevel", 0, true),
            AccountRecord("AccountNetAssets", 0),
            AccountRecord("AccountMarginReceived", 1),
            AccountRecord("AccountNoClosedPL", 1),
            AccountRecord("AccountCashFlow", 1),
            AccountRecord("AccountNoSetPL", 1),
            AccountRecord("AccountNoSetSwap", 1),
            AccountRecord("AccountLeverage", 0, true),
            AccountRecord("AccountOrderPower", 0, true),
            AccountRecord("AccountTotalMargin", 0),
            AccountRecord("AccountMargin", 1),
            AccountRecord("AccountOrderedMargin", 1),

            AccountRecord("AccountPrealertCash", 0),
            AccountRecord("AccountAlertCash", 0),
            AccountRecord("AccountLossCutCash", 0),
            AccountRecord("AccountLossCutA", 1),
            AccountRecord("AccountLossCutB", 1),
            AccountRecord("AccountLossCutC", 1),
            AccountRecord("AccountLossCutD", 1),
            AccountRecord("AccountLossCutE", 1)
    )

    /**
     * 14 rows with a different margin breakdown. AccountLossCutC sits at level 1 straight after
     * AccountLeverage, so it shows nested under leverage.
     */
    val HK = arrayOf(
            AccountRecord("AccountOrderLevel", 0, true),
            AccountRecord("AccountNetAssets", 0),
            AccountRecord("AccountMarginReceived", 1),
            AccountRecord("AccountNoClosedPL", 1),
            AccountRecord("AccountLeverage", 0, true),
            AccountRecord("AccountLossCutC", 1),
            AccountRecord("AccountOrderPower", 0, true),
            AccountRecord("AccountMaintMargin", 1),
            AccountRecord("AccountMaintMarginPercent", 1),
            AccountRecord("AccountLiquidMargin", 1),
            AccountRecord("AccountLiquidMarginPercent", 1),
            AccountRecord("AccountMargin", 1),

            AccountRecord("AccountAlertCash", 0),
            AccountRecord("AccountLossCutCash", 0)
    )

    /**
     * Evaluated on each access and returns the shared array itself, so changing an element changes
     * it for every later caller. The else branch picks CORPORATION when App.isCorporate() is true
     * and RETAIL otherwise.
     */
    val records: Array<AccountRecord>
        get() = when("hk") {
            "hk" -> HK
            else -> if (App.isCorporate()) CORPORATION else RETAIL
        }
}
