/*
 * This rebuilds the economic calendar list. It parses six XML sources (an Emg set and an All set,
 * each for last, this and next), sorts them together into economicRowDataMapTotalList and finds
 * the row to show at the top. It then ends pull-to-refresh and reloads the list. After 100 ms it
 * scrolls to that row, closes the full-screen progress and clears loading.
 */
package jp.co.ixriria.ispeedfx.market

import android.os.Handler

import jp.co.ixriria.ispeedfx.App

internal suspend fun EconomicCalendarFragment.economicCalendarDataTaskBody(): Boolean {

  // The list is emptied first and later replaced by the sorted result.
  economicRowDataMapTotalList.clear()

  val rowDataMapListEmgLast: MutableList<MutableMap<String, String>> = parseXML(getEconomicCalendarDataEmgLast)
  val rowDataMapListEmgThis: MutableList<MutableMap<String, String>> = parseXML(getEconomicCalendarDataEmgThis)
  val rowDataMapListEmgNext: MutableList<MutableMap<String, String>> = parseXML(getEconomicCalendarDataEmgNext)

  val rowDataMapListAllLast: MutableList<MutableMap<String, String>> = parseXML(getEconomicCalendarDataAllLast)
  val rowDataMapListAllThis: MutableList<MutableMap<String, String>> = parseXML(getEconomicCalendarDataAllThis)
  val rowDataMapListAllNext: MutableList<MutableMap<String, String>> = parseXML(getEconomicCalendarDataAllNext)

  // The lists are added in Emg then All order, each as last, this, next, and passed to the sort in
  // that order.
  val rowDataMapList = mutableListOf<MutableList<MutableMap<String, String>>>()
  rowDataMapList.add(rowDataMapListEmgLast)
  rowDataMapList.add(rowDataMapListEmgThis)
  rowDataMapList.add(rowDataMapListEmgNext)
  rowDataMapList.add(rowDataMapListAllLast)
  rowDataMapList.add(rowDataMapListAllThis)
  rowDataMapList.add(rowDataMapListAllNext)

  // 全リストをまとめてソートし、メンバ変数に代入
  economicRowDataMapTotalList = economicRowDataMapListSort(rowDataMapList)

  val displayIndex = getDisplayTopRowIndex(economicRowDataMapTotalList)
  endPullToRefresh()
  reloadData(true)

  // The return value is Handler.postDelayed's result: whether the callback was queued, not whether
  // loading worked. Handler() needs a Looper on the calling thread.
  return Handler().postDelayed({
    // The scroll offset is the row index times the row height. For example, index 5 with rowHeight
    // 60 gives 300.
    val scrollY = displayIndex * EconomicRow.rowHeight
    ngListView?.let {
      it.smoothScrollTo(0, scrollY)
      // diffMinimum is reset only when the list view exists.
      diffMinimum = Long.MAX_VALUE
    }
    App.dismissFullProgress()

    // loading is cleared even when ngListView is null.
    loading = false
  }, 100)
}
