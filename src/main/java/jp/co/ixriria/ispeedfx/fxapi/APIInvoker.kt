/*
 * Routes every API request through one shared dispatcher. Chart-data requests each get their own
 * supplier, built by the factory that setMode chose. Price requests are registered in getPrices
 * and fed by the single shared priceSupplier. All other requests run as APITask objects kept in
 * tasks. Results come back through the listener callbacks and reach notify, which finds the
 * caller's listener by listenerID and then calls the request's own handler. errorTasks records
 * failing invoke IDs so that offline state can be signalled, and polling requests reschedule
 * themselves after each success.
 */
package jp.co.ixriria.ispeedfx.fxapi

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.net.CookieHandler
import java.net.CookieManager
import java.util.concurrent.atomic.AtomicInteger
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.OfflineEvent
import jp.co.ixriria.ispeedfx.Price
import jp.co.ixriria.ispeedfx.foundation.BidAskPrice
import jp.co.ixriria.ispeedfx.fxapi.socket.SocketConnector
import jp.co.ixriria.ispeedfx.fxapi.supplier.ChartDataSupplier
import jp.co.ixriria.ispeedfx.fxapi.supplier.ChartDataSupplierListener
import jp.co.ixriria.ispeedfx.fxapi.supplier.PLChartDataSupplier
import jp.co.ixriria.ispeedfx.fxapi.supplier.PLPriceSupplier
import jp.co.ixriria.ispeedfx.fxapi.supplier.PriceSupplier
import jp.co.ixriria.ispeedfx.fxapi.supplier.PriceSupplierListener
import jp.co.ixriria.ispeedfx.fxapi.supplier.SocketChartDataSupplier
import jp.co.ixriria.ispeedfx.fxapi.supplier.SocketPriceSupplier
import org.greenrobot.eventbus.EventBus

class APIInvoker : APITask.APITaskListener, PriceSupplierListener, ChartDataSupplierListener {

  companion object {
    val shared: APIInvoker = APIInvoker()
    private var TAG = "APIInvoker"
    /**
     * Cookies are cleared only when the default CookieHandler is a CookieManager; otherwise
     * nothing happens.
     */
    fun deleteCookie() {
      val cookieManager = CookieHandler.getDefault() as? CookieManager
      cookieManager?.cookieStore?.removeAll()
    }
  }

  var isPaused = false
    private set
  /**
   * A zero interval means no updates, so it becomes Int.MAX_VALUE (2147483647.0). Setting it
   * restarts the supplier so the new value takes effect.
   */
  var interval = if (App.preferences.visitorUpdateInterval == 0)  Int.MAX_VALUE.toDouble() else App.preferences.visitorUpdateInterval.toDouble()
    set(value) {
      field = if (value == 0.0)  Int.MAX_VALUE.toDouble() else value
      priceSupplier.stop()
      priceSupplier.start()
    }
  /**
   * Posts OfflineEvent(true) when an empty list is replaced by a non-empty one, and
   * OfflineEvent(false) for the reverse. It runs only when a new list is assigned, not when the
   * list is changed with add or removeAt.
   */
  var errorTasks = mutableListOf<Int>()
    set(value) {
      val wasEmpty = field.isEmpty()
      if (wasEmpty) {
        if (!value.isEmpty()) {
          EventBus.getDefault().post(OfflineEvent(true))
        }
      }
      else {
        if (value.isEmpty()) {
          EventBus.getDefault().post(OfflineEvent(false))
        }
      }
      field = value
    }

  /**
   * Both counters start at 1, so issued IDs never equal the -1 that invoke returns on rejection.
   */
  internal val invokeID = AtomicInteger(1)
  internal val listenerID = AtomicInteger(1)
  internal var tasks = mutableMapOf<Int, APITask>()
  /**
   * Listeners are held through weak references, so registering here does not keep a listener
   * alive. Once it is collected, notify finds null and skips it.
   */
  internal var listeners = mutableMapOf<Int, WeakReferencedListener>()

  /**
   * Keyed by invoke ID. These requests never run as tasks; they are answered whenever
   * priceSupplier pushes prices to onReceivePrice.
   */
  internal var getPrices = mutableMapOf<Int, NGAPIGetPrice>()
  internal var getChartDatas = mutableMapOf<Int, NGAPIGetChartData>()

  internal var priceSupplier: PriceSupplier = PLPriceSupplier() // default
  /**
   * A factory rather than an instance, because every chart request needs its own supplier.
   */
  internal var chartDataSupplierInitHandler: () -> ChartDataSupplier = { PLChartDataSupplier() }
  internal var chartDataSuppliers =  mutableMapOf<Int, ChartDataSupplier>()

  var allCurrencyPairs: List<Int> = emptyList()

  /**
   * Stops and detaches the current price supplier before swapping, so the old supplier cannot call
   * back into this object.
   */
  fun setMode(mode: APIInvokerMode, allCurrencyPairCode: List<Int>?) {
    allCurrencyPairs = allCurrencyPairCode ?: emptyList()

    priceSupplier.stop()
    priceSupplier.listener = null

    when (mode) {
      // The stopped supplier is left detached; nothing delivers prices until the next setMode.
      APIInvokerMode.NONE -> return
      APIInvokerMode.PL -> {
        priceSupplier = PLPriceSupplier()
        chartDataSupplierInitHandler = { PLChartDataSupplier() }
      }
      APIInvokerMode.SOCKET -> {
        priceSupplier = SocketPriceSupplier()
        chartDataSupplierInitHandler = { SocketChartDataSupplier() }
      }
    }

    priceSupplier.listener = this
    priceSupplier.start()
  }

  fun currentPrice(currencyPairCode: Int) = priceSupplier.currentPrice(currencyPairCode)
  fun currentPriceRow(currencyPairCode: Int) = priceSupplier.currentPriceRow(currencyPairCode)

  /**
   * Returns the invoke ID used, or -1 if the app is offline or the request already has an error.
   */
  fun invoke(listenerID: Int, api: API, shouldIssueInvokeID: Boolean = true): Int {
    if (API.isOffline) {
      App.shared.log("${api.name()} : app is offline.")
      return -1
    }

    // Retries and polling calls pass false so the request keeps its existing invoke ID and
    // listener ID, and stays under the same map keys.
    if (shouldIssueInvokeID) {
      api.invokeID = newInvokeID()
      api.listenerID = listenerID
    }

    val invokeID = api.invokeID

    if (api.hasError) {
      App.shared.log("api has error.")
      return -1
    }

    when (api) {
      is NGAPIGetChartData -> {
        val supplier = chartDataSupplierInitHandler()
        supplier.listener = this
        supplier.start(api, invokeID)
        getChartDatas[invokeID] = api
        chartDataSuppliers[invokeID] = supplier
      }
      is NGAPIGetPrice -> {
        getPrices[invokeID] = api
        if (!priceSupplier.isStarted) {
          priceSupplier.listener = this
          priceSupplier.start()
        }

        // Answers at once from the cached row if the supplier already has one. Otherwise the
        // caller waits for the next onReceivePrice push.
        if (api.isSingleTarget) {
          val selectedRow = priceSupplier.currentPriceRow(api.currencyPairCode)
          selectedRow?.let { row ->
            APIResult(APIResultCode.SUCCESS, priceSupplier.lastUpdatedTime(), message = "", rows= listOf(row)).let { result ->
              uiThreadHandler.post { this.notify(api, result) }
            }
          }
        }
        else {
          val rows = priceSupplier.allRows()
          if (rows.isNotEmpty()) {
            uiThreadHandler.post { this.notify(api, APIResult(rows = rows.toList())) }
          }
        }
      }
      else -> {
        // The task keeps its own copy of listenerID, which reInvoke and removeListener read later.
        tasks[invokeID] = APITask(api, this).apply { this.listenerID = listenerID }.apply { execute() }
      }
    }

    return invokeID
  }

  private val uiThreadHandler = Handler(Looper.getMainLooper())
  fun reExecute(api: API, retryCount: Int) {
    App.shared.log("[NG] reExecute api=${api.name()} retry=${retryCount}")

    // After one second the request is re-invoked under the same ID, and the new task's retry count
    // drops by one without going below zero: 3 becomes 2, and 0 stays 0.
    uiThreadHandler.postDelayed({ invoke(api.listenerID, api, false).let { tasks[it] }?.run { this.retryCount = Math.max(0,  retryCount-1) } }, 1000)
  }

  fun reInvoke(withPollingAPI: Boolean = false) {
    // The keys are copied first because invoke writes back into tasks during the loop.
    val keys = tasks.keys.toList()
    keys.forEach { invokeID ->
      tasks[invokeID]?.let { t ->
        if (withPollingAPI) {
          t.cancel(true)
          invoke(t.listenerID, t.api, false)
        }
        else if (!t.api.isPollingAPI) {
          t.cancel(true)
          invoke(t.listenerID, t.api, false)
        }
      }
    }
  }

  /**
   * Removes the ID from every registry it may be in: errors, tasks, prices and chart suppliers.
   */
  fun stopAPI(invokeID: Int, withRemoveFromTask: Boolean = true) {
    val index = errorTasks.indexOf(invokeID)
    if (index != -1) {
      errorTasks.removeAt(index)
    }

    // When withRemoveFromTask is false the task is neither removed nor cancelled, only marked as
    // cancelled. notify then drops it from tasks and returns before delivering its result.
    tasks[invokeID]?.let { t ->
      if (withRemoveFromTask) {
        tasks.remove(invokeID)
        t.cancel(true)
      }
      t.api.isCancelled = true
    }

    if (getPrices[invokeID] != null) {
      getPrices.remove(invokeID)
    }

    if (getChartDatas[invokeID] != null) {
      chartDataSuppliers[invokeID]?.stop()
      getChartDatas.remove(invokeID)
      chartDataSuppliers.remove(invokeID)
    }
  }

  fun stopAPI(invokeIDs: List<Int>) {
    invokeIDs.forEach { invokeID ->
      stopAPI(invokeID)
    }
  }

  fun stopAllAPIs() {
    App.shared.log("stopAllAPIs")
    // Tasks are marked as cancelled before tasks is cleared. Then price requests are dropped and
    // the shared supplier stopped, chart suppliers are stopped, and finally the socket is closed.
    val tKeys = tasks.keys.toTypedArray()
    tKeys.forEach { invokeID -> stopAPI(invokeID, false) }
    val pKeys = getPrices.keys.toTypedArray()
    tasks.clear()
    errorTasks.clear()
    pKeys.forEach { invokeID -> stopAPI(invokeID, false) }
    priceSupplier.stop()
    val cKeys = getChartDatas.keys.toTypedArray()
    cKeys.forEach { invokeID -> stopAPI(invokeID, false) }

    SocketConnector.shared.disconnect()
  }

  private fun newInvokeID() = this.invokeID.getAndIncrement()
  private fun newListenerID() = this.listenerID.getAndIncrement()

  fun resumeAPI() {
    isPaused = false
    APIInvoker.shared.reInvoke(true)
    SocketConnector.shared.isPaused = false
  }

  fun pauseAPI() {
    isPaused = true
    SocketConnector.shared.isPaused = true
  }

  fun addListener(listener: APIInvokerListener): Int {
    val listenerID = newListenerID()
    this.listeners[listenerID] = WeakReferencedListener(WeakReference(listener))

    if (API.useDump) App.shared.log("addListener  LID=${listenerID} class=${listener.javaClass}")

    return listenerID
  }

  fun removeListener(listenerID: Int) {
    val listener = this.listeners.remove(listenerID)

    // IDs are collected first because stopAPI removes entries from the maps being iterated.
    val stopInvokes = mutableListOf<Int>()
    tasks.forEach { (invokeID, task) ->
      if (task.listenerID == listenerID) {
        stopInvokes.add(invokeID)
      }
    }

    getPrices.forEach { (invokeID, api) ->
      if (api.listenerID == listenerID) {
        stopInvokes.add(api.invokeID)
      }
    }

    getChartDatas.forEach { (invokeID, api) ->
      if (api.listenerID == listenerID) {
        stopInvokes.add(api.invokeID)
      }
    }

    stopAPI(stopInvokes)

    if (API.useDump) print("** removeListener  LID=${listenerID} class=${listener?.listener} stopInvokes=${stopInvokes.let { var s = ""; it.forEach{ s += it.toString() + " " }; s}}")
  }

  fun logout(handler: (() -> Unit)? = null) {
    val logoutAPI = APILogout()
    // Everything is torn down only after the logout request answers. notify lets APILogout's
    // handler run even if the request was cancelled.
    logoutAPI.invoke { _, _, _ ->
      shared.stopAllAPIs()
      deleteCookie()
      handler?.invoke()
    }
  }

  fun notify(api: API, result: APIResult) {

    if (API.useDump) App.shared.log("** END [L=${api.listenerID} I=${api.invokeID} ELP=${"%4dms".format(api.requestEndTime - api.requestBeginTime)}] ${api.name()} rows=${ result.rows.size}")

    // Polling tasks stay in tasks between rounds so reInvoke and stopAPI can still find them.
    // Finished or cancelled ones are removed.
    api.let { if (!it.isPollingAPI || it.isCancelled) tasks.remove(it.invokeID) }

    // A cancelled request gets no callbacks. The exception is APILogout, so the logout completion
    // still runs.
    if (api.isCancelled && api !is APILogout) {
      return
    }

    // Results that require a document confirmation reach neither the listener nor the handler.
    if (result.errorCode == APIMessageCode.REQUIRE_CONFIRM_DOCUMENT.rawValue) {
      return
    }

    this.listeners[api.listenerID]?.listener?.get()?.let { apiListener ->
      if (result.errorReason == ErrorReason.NETWORK) {
        apiListener.onNetworkError(api)
      } else {
        if (!result.hasError()) {
          apiListener.onReceiveResult(api, result)
        } else {
          // If the result-based onError returns false, the listener falls back to the string
          // overload.
          if (!apiListener.onError(api, result)) {
            apiListener.onError(api, result.errorMessage())
          }
        }
      }
    }

    // Network errors go only to onNetworkError; the request's handler is not called for them.
    if (result.errorReason != ErrorReason.NETWORK) {
      api.handler?.let { h ->
        if (!result.hasError()) {
          h(api, result, null)
        } else {
          h(api, result, result.errorMessage())
        }
      }
    }
  }

  fun notify(api: API, error: String) {
    this.listeners[api.listenerID]?.listener?.get()?.onError(api, error)
    api.handler?.let { n -> n(api, null, error) }
  }

  override
  fun onReceiveResult(task: APITask, result: APIResult) {
    val api = task.api

    if (result.errorReason != ErrorReason.NETWORK) {
      shared.removeErrorTask(api.invokeID)
    }

    // While paused, results are dropped unless the request sets ignorePause. Delivery is posted to
    // the main thread.
    if (!isPaused || task.api.ignorePause) {
      uiThreadHandler.post { this.notify(api, result) }
    }

    if (api.isPollingAPI && !api.isCancelled) {
      if (result.errorReason == ErrorReason.SUCCESS) {
        // The next round starts after interval seconds, so an interval of 5 gives 5000 ms. It runs
        // only after a SUCCESS result, and the pause state is checked again at that time.
        Handler().postDelayed({
          if (!isPaused || api.ignorePause) {
            invoke(task.listenerID, api, false)
          }
        }, api.interval.toLong() * 1000)
      }
    }
  }

  fun addErrorTask(invokeID: Int) {
    // Keeps each ID at most once. An ID that is already present is just overwritten with itself.
    val index = shared.errorTasks.indexOf(invokeID)
    if (index != -1) {
      shared.errorTasks[index] = invokeID
    }
    else {
      shared.errorTasks.add(invokeID)
    }
  }

  fun removeErrorTask(invokeID: Int) {
    if (shared.errorTasks.isNotEmpty()) {
      val index = shared.errorTasks.indexOf(invokeID)
      if (index != -1) {
        shared.errorTasks.removeAt(index)
      }
    }
  }

  override
  fun onReceivePrice(priceSupplier: PriceSupplier, rows: List<NGAPIGetPrice.Row>, time: Long) {
    getPrices.forEach { (_, api) ->

      if (api.isSingleTarget) {
        // A single-pair request is notified only when its pair appears in this batch.
        val row = rows.indexOfFirst{ it.currencyPairCode == api.currencyPairCode }.let { idx ->
          if (idx >= 0) {
            val row = rows[idx]
            APIResult(APIResultCode.SUCCESS, time, message = "", rows= listOf(row)).apply {
              this@APIInvoker.notify(api, this)

              APIInvoker.shared.removeErrorTask(api.invokeID)
            }
          }
        }
      }
      else {
        APIResult(resultCode = APIResultCode.SUCCESS, time = time, message = "", rows= rows ).apply {
          this@APIInvoker.notify(api, this)

          APIInvoker.shared.removeErrorTask(api.invokeID)
        }
      }
    }

    // The shared Price.prices cache is updated after all price listeners have been notified.
    rows.forEach { row ->
      Price.prices[row.currencyPairCode] = row
    }
  }

  override
  fun onError(priceSupplier: PriceSupplier, error: String) {
    // A supplier error affects every registered price request. Each one is told and recorded in
    // errorTasks.
    getPrices.forEach { (_, api) ->
      this@APIInvoker.notify(api, error)
      APIInvoker.shared.addErrorTask(api.invokeID)
    }
  }

  override
  fun onReceiveChartData(chartDataSupplier: ChartDataSupplier, rows: List<NGAPIGetChartData.Row>, time: Long, isSnapshot: Boolean) {
    val result = APIResult(APIResultCode.SUCCESS, time, "", rows)
    result.isSnapshot = isSnapshot

    // All matching requests share one result object, including its isSnapshot flag.
    getChartDatas.forEach { (invokeID, api) ->

      App.shared.log("onReceiveChartData pseudoInvokeID=${chartDataSupplier.pseudoInvokeID} $invokeID")

      // Only the request registered under this supplier's pseudo invoke ID receives the data
      if (invokeID == chartDataSupplier.pseudoInvokeID) {
        notify(api, result)
        APIInvoker.shared.removeErrorTask(api.invokeID)
      }
    }
  }

  override
  fun onError(chartDataSupplier: ChartDataSupplier, error: String) {
    getChartDatas.forEach { (invokeID, api) ->
      if (invokeID == chartDataSupplier.pseudoInvokeID) {
        notify(api, error)
        APIInvoker.shared.addErrorTask(api.invokeID)
      }
    }
  }
}
