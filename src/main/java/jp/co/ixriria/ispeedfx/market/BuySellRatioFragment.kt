/*
 * Shows the buy/sell ratio price list, with a login cover that is hidden only while a member is
 * logged in. The ratio request starts again on every resume. onAttach sets the inherited
 * isBuySellRatio flag before any later lifecycle step runs.
 */
package jp.co.ixriria.ispeedfx.market

import android.content.Context
import android.view.View

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.ng.NGFragment

/***
 * 成行注文比率ページ
 */
class BuySellRatioFragment : BasePriceListFragment() {

  override fun titleType() = NGFragment.TitleType.NO_CONTROL
  override fun heightForRow(index: Int) = dpToPx(44)
  override fun onAttach(context: Context) {
    super.onAttach(context)
    //　売買比率フラグON
    isBuySellRatio = true
  }
  override fun onStart() {
    super.onStart()
    // The login state is read again on each start, so the cover matches the current session even
    // if the user logged in or out while the page was stopped.
    if (App.isMemberLogin()) {
      loginCover?.visibility = View.GONE
    } else {
      loginCover?.visibility = View.VISIBLE
    }
   }

  override fun onResume() {
    super.onResume()
    // The ratio request runs on every resume, not only the first time the page opens.
    startBuySellRatioAPI()
  }
  /**
   * ログイン時、ログイン状態に応じてログインカバーの表示を切り替える。
   */
  override fun onLogin() {
    super.onLogin()
    if (App.isMemberLogin()) {
      loginCover?.visibility = View.GONE
    } else {
      loginCover?.visibility = View.VISIBLE
    }
  }

  override fun onLogout() {
    super.onLogout()
    // Logout shows the cover without checking the login state.
    loginCover?.visibility = View.VISIBLE
  }
  override val layoutID: Int get() {
    return R.layout.fragment_generic_list_wo_toolbar
  }
  override val useFloatingFooter: Boolean get() {
    return false
  }
  override fun rowLayoutID(index: Int): Int {
    return R.layout.row_buy_sell_ratio
  }
}
