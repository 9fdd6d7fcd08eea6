/*
 * Core keeps one chart's price series and the technicals drawn from it. setSnapshot resets the
 * data, derives price scaling, formatting and date ranking from the common parameters, makes sure
 * a default candle bar exists outside tick period, and then passes the entries to add(). setReal
 * later sends updates through the same add(). Entries are keyed by time, so a known time replaces
 * its slot and a new time appends one. Technicals are built from a key by instantiateTechnical,
 * with IDs that rise per Core, and the listener hears about data and technical changes.
 */
package jp.co.ixriria.ispeedfx.chart

import java.util.Locale
import jp.co.ixriria.ispeedfx.chart.bar.Average
import jp.co.ixriria.ispeedfx.chart.bar.Bar
import jp.co.ixriria.ispeedfx.chart.bar.BarBar
import jp.co.ixriria.ispeedfx.chart.bar.Candle
import jp.co.ixriria.ispeedfx.chart.bar.Dot
import jp.co.ixriria.ispeedfx.chart.bar.Poly
import jp.co.ixriria.ispeedfx.chart.bar.Tick
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.oscillator.DMI
import jp.co.ixriria.ispeedfx.chart.oscillator.MACD
import jp.co.ixriria.ispeedfx.chart.oscillator.Oscillator
import jp.co.ixriria.ispeedfx.chart.oscillator.RCI
import jp.co.ixriria.ispeedfx.chart.oscillator.RSI
import jp.co.ixriria.ispeedfx.chart.oscillator.SlowStochastics
import jp.co.ixriria.ispeedfx.chart.oscillator.Stochastics
import jp.co.ixriria.ispeedfx.chart.trend.Bollinger
import jp.co.ixriria.ispeedfx.chart.trend.EMA
import jp.co.ixriria.ispeedfx.chart.trend.Ichimoku
import jp.co.ixriria.ispeedfx.chart.trend.Parabolic
import jp.co.ixriria.ispeedfx.chart.trend.PeakBottom
import jp.co.ixriria.ispeedfx.chart.trend.SMA
import jp.co.ixriria.ispeedfx.chart.trend.Trend
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.extension.dayOfWeek
import jp.co.ixriria.ispeedfx.foundation.extension.month
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartView
import kotlin.math.pow

class Core() {
  
  /**
   * Each constructor sets one view and leaves the other null. tick and setBar use ngChartView's
   * canvas when it is set and chartView's otherwise, and the !! throws if that canvas is null.
   */
  constructor(chartView: NGChartView): this() {
    this.ngChartView = chartView
    this.chartView = null
  }
  constructor(chartView: ChartView): this() {
    this.ngChartView = null
    this.chartView = chartView
  }
  
  var ngChartView: NGChartView? = null
  var chartView: ChartView? = null
  
  interface Listener {
    fun onReceiveSnapshot(core: Core)
    fun onReceiveReal(core: Core, index: Int, newTime: Boolean)
    fun onChangeBar(core: Core, bar: Bar)
    fun onAddTrend(core: Core, trend: Trend)
    fun onAddOscillator(core: Core, oscillator: Oscillator)
    fun onRemoveTrend(core: Core, trend: Trend)
    fun onRemoveOscillator(core: Core, oscillator: Oscillator)
  }
  /**
   * Every notification goes through a safe call, so with no listener the updates still happen but
   * no one is told.
   */
  var listener: CoreListener? = null
  /**
   * This is true after setSnapshot and false after setReal. Because it is set after add() returns,
   * callbacks made during add() still see the previous value.
   */
  var isSnapshot: Boolean = false

  private var dateTool: DateTool? = null
  /**
   * This is the first index in view. add() sets it to size minus ChartCommon.MAXIMUM_VIEW_BARS,
   * floored at 0, and entries before it are released on real updates.
   */
  var startIndex = 0; private set
  /**
   * Saved configs are keyed by technical name, not by instance. addTechnical saves the defaults on
   * first use and restores them later, while setBar only restores.
   */
  val technicalConfigs = mutableMapOf<String, Map<String, Any?>>()
  private var priceIntUnit: Double = 1.0
  private var priceFormat: String = ""
  /**
   * Each set holds the indices where a time-axis boundary falls. From calculateRank, a rank-2
   * index is also in ranks 1 and 0, and a rank-1 index is also in rank 0.
   */
  val timeTableRank0 = mutableSetOf<Int>()
  val timeTableRank1 = mutableSetOf<Int>()
  val timeTableRank2 = mutableSetOf<Int>()

  /**
   * Truncates to decimalDigits places, with a tiny epsilon to absorb binary error. For 3 digits,
   * the unit is 1000, and 1.23449 becomes 1234.49 plus the epsilon, which truncates to 1234 and
   * gives 1.234. toInt truncates toward zero.
   */
  fun fixPrice(price: Double): Double {
    val priceIntUnit = this.priceIntUnit
    return ((price * priceIntUnit + 1e-6f).toInt() / priceIntUnit)
  }
  /**
   * Uses the same scaling without dividing back, so with 2 digits, 110.5 becomes 11050.
   */
  fun priceToInt(price: Double): Int {
    return (price * priceIntUnit + 1e-6f).toInt()
  }
  fun intToPrice(priceInt: Int): Double {
    return priceInt / priceIntUnit
  }
  
  /**
   * Returns an empty string until the first snapshot creates dateTool.
   */
  fun formatTime(time: Long, isShort: Boolean): String {
    return dateTool?.format(time, isShort) ?: ""
  }
  
  fun formatPrice(price: Double): String {
    return String.format(Locale.JAPAN, priceFormat, price)
  }

  val bars: MutableList<Bar> = mutableListOf()
  /**
   * This is created on first access, which uses a canvas and an instance ID. clear() touches it,
   * so the first snapshot creates it.
   */
  val tick: Tick by lazy {
    (if (ngChartView != null) {
      instantiateTechnical(ChartKeys.TICK, ngChartView?.innerCanvasView!!)
    }else {
      instantiateTechnical(ChartKeys.TICK, chartView?.innerCanvasView!!)
    }) as Tick
  }
  val _trends = mutableListOf<Trend>()

  val trends
    get() = trends()
  /**
   * In tick period this returns a fresh empty list on each call, so anything added to it is lost
   * and removeTechnical finds nothing.
   */
  private fun trends(): MutableList<Trend> {
    if (isTick) return mutableListOf()
    return _trends
  }

  val _oscillators = mutableListOf<Oscillator>()

  val oscillators
    get() = oscillators()
  private fun oscillators(): MutableList<Oscillator> {
    if (isTick) return mutableListOf()
    return _oscillators
  }
  
  var commonParam: ChartCommonParameter = ChartCommonParameter(0, Period.DAY)
  private val ohlcList: MutableList<OHLC?> = mutableListOf()
  private val timeTable = mutableMapOf<Long, Int>()
  
  /**
   * The count includes the right margin. With 100 entries, startIndex 0 and a margin of 40, to is
   * 139 and the count is 140.
   */
  val ohlcCount: Int
    get() = to - from + 1
  val rangeOfOHLC: IntRange
    get() = IntRange(from, to)
  val from: Int
    get() = startIndex
  val to: Int
    get() = ohlcList.size - 1 + rightMargin
  val dataEndIndex: Int
    get() = ohlcList.size - 1
  /**
   * The base margin is 40, or 2 in tick period. It is raised to the largest rightMargin of any
   * trend.
   */
  val rightMargin: Int
    get() {
      var margin = if (isTick) 2 else 40
      trends().map { it.rightMargin() }.forEach {margin = maxOf(margin, it)}
      return margin
    }
  
  fun ohlc(index: Int): OHLC? {
    return if (index in ohlcList.indices) ohlcList[index] else null
  }
  
  /**
   * Returns an empty OHLC when there are no entries yet.
   */
  val latestOHLC: OHLC
    get() = ohlcList.getOrNull(dataEndIndex) ?: OHLC()

  val decimalDigits: Int
    get() = commonParam.decimalDigits
  val period: Period
    get() = commonParam.period
  val isTick: Boolean
    get() = (period == Period.TICK)
  /**
   * The order is bars, then trends, then oscillators. In tick period the array holds just the
   * tick.
   */
  val allTechnicals: Array<Technical>
    get() {
      val list = mutableListOf<Technical>()
      if (isTick) {
        list.add(tick)
      } else {
        for (bar in bars) { list.add(bar) }
        for (lineChart1 in trends()) { list.add(lineChart1) }
        for (lineChart2 in oscillators()) { list.add(lineChart2) }
      }
      return list.toTypedArray()
    }
  
  /**
   * Outside tick period this needs at least one bar, which setSnapshot ensures by adding a candle.
   */
  val activeBar: Bar
    get() {
      if (isTick) return tick
      return bars[0]
    }
  
  private var technicalInstanceID = 1

  /**
   * This clears the data and each technical's state. The technical instances, bars and saved
   * configs are kept.
   */
  fun clear() {
    ohlcList.clear()
    timeTable.clear()
    timeTableRank0.clear()
    timeTableRank1.clear()
    timeTableRank2.clear()
    tick.clear()
    for (technical in allTechnicals) { technical.clear() }
  }

  fun start() {
  }
  
  fun setSnapshot(commonParam: ChartCommonParameter, ohlcs: List<OHLC>) {
    // clear() runs before commonParam changes, so it clears the technicals chosen under the
    // previous period.
    clear()
    
    this.commonParam = commonParam
    val decimalDigits = commonParam.decimalDigits
    this.dateTool = DateTool(commonParam.period)
    // With 2 digits this gives the format "%.2f" and a unit of 100. These must be set before
    // add(), which ranks times with dateTool.
    this.priceFormat = "%%.%df".format(decimalDigits)
    this.priceIntUnit = 10.0.pow(decimalDigits)

    if (!isTick && bars.isEmpty()) {
      setBar(ChartKeys.CANDLE)
    }

    add(ohlcs, isSnapshot = true)
    
    isSnapshot = true
  }
  
  fun setReal(ohlcs: List<OHLC>) {
    add(ohlcs, isSnapshot = false)
    
    isSnapshot = false
  }
  
  /**
   * A time seen before replaces its slot only if the entry differs, so identical repeats raise no
   * callback. A new time is appended, indexed, ranked against the previous last time, and moves
   * startIndex forward. In real mode each changed entry notifies, and newTime is true for appends.
   */
  private fun add(ohlcs: List<OHLC>, isSnapshot: Boolean) {
    var needNotifySnapshot = false
    for (item in ohlcs) {
      val index: Int
      val _time: Long
      val wasChangedTime: Boolean
      val wasChangedOHLC: Boolean
      if (timeTable.containsKey(item.time)) {
        wasChangedTime = false
        index = timeTable[item.time]!!
        // A slot released to null never equals the incoming item, so it is refilled.
        if (ohlcList[index] == item) {
          wasChangedOHLC = false
        } else {
          ohlcList[index] = item
          wasChangedOHLC = true
        }
      } else {
        // The first entry gets a previous time of 0, which skips day-period ranking.
        _time = ohlcList.lastOrNull()?.time ?: 0
        wasChangedTime = true
        wasChangedOHLC = true
        ohlcList.add(item)
        index = ohlcList.size - 1
        timeTable[item.time] = index
        assignRank(item.time, _time, index)
        // With a limit of 1,000, for example, 1,201 entries give a startIndex of 201.
        startIndex = maxOf(0, ohlcList.size - ChartCommon.MAXIMUM_VIEW_BARS)
      }
      
      if (!isSnapshot && wasChangedOHLC) {
        listener?.onReceiveReal(this, index, wasChangedTime)
        if (wasChangedTime) {
          needNotifySnapshot = true
        }
      }
    }
    
    // A snapshot always notifies once at the end, even if nothing changed. Real updates release
    // old entries only when a new time was appended.
    if (isSnapshot) {
      listener?.onReceiveSnapshot(this)

    } else if (needNotifySnapshot) {
      
      // Release the entries that precede the visible range
      var index = startIndex - 1
      // This walks backward and stops at the first entry that is already null, since earlier
      // passes released everything before it. Entries are set to null rather than removed, so the
      // indices held in timeTable stay valid.
      while (index >= 0 && index < ohlcList.size && ohlcList[index] != null) {
        ohlcList[index] = null
        index -= 1
      }
    }
  }

  private fun assignRank(time: Long, prevTime: Long, index: Int) {
    // For day period, a change of month marks rank 1. A weekday lower than the previous one, such
    // as Monday after Friday, marks rank 0.
    if (commonParam.period == Period.DAY && prevTime != 0L) {
      if (time.month() != prevTime.month()) {
        timeTableRank1.add(index)
      }
      if (time.dayOfWeek() < prevTime.dayOfWeek()) {
        timeTableRank0.add(index)
      }
      
    } else {
      // A null dateTool or any rank other than 0, 1 or 2 marks nothing.
      val rank = dateTool?.calculateRank(time, prevTime)
      when (rank) {
        2 -> { timeTableRank2.add(index); timeTableRank1.add(index); timeTableRank0.add(index) }
        1 -> { timeTableRank1.add(index); timeTableRank0.add(index) }
        0 -> { timeTableRank0.add(index) }
      }
    }
  }

  /**
   * This replaces the current bar and restores its saved config if there is one. If the name is
   * not a Bar, it throws after the bars list has already been emptied.
   */
  fun setBar(barName: String) {
    for (bar in bars) { bar.clear() }
    bars.clear()

    val bar = if (ngChartView != null) {
      instantiateTechnical(barName, ngChartView?.innerCanvasView!!)
    }else {
      instantiateTechnical(barName, chartView?.innerCanvasView!!)
    }
    technicalConfigs[barName]?.let { bar.config.restore(it) }
    
    if (bar is Bar) { 
      bars.add(bar)
      // to includes the right margin, so this holds even with no entries (0 < 39).
      if (from < to) {
        bar.onReceiveSnapshot()
      }
      listener?.onChangeBar(this, bar)
      
    } else {
      throw UnsupportedOperationException("no such bar - $barName")
    }
    
  }

  /**
   * Returns -1 in tick period. A technical that is neither a Trend nor an Oscillator is built and
   * its ID returned, but it is not kept.
   */
  fun addTechnical(technicalName: String, canvasView: CanvasView): Int {
    if (isTick) return -1

    val technical = instantiateTechnical(technicalName, canvasView)
    technicalConfigs[technicalName]?.let {
      technical.config.restore(it)
    } ?: run {
      technicalConfigs[technicalName] = technical.defaultConfig().save()
    }
    
    if (technical is Trend) { 
      trends().add(technical)
      listener?.onAddTrend(this, technical)
      
    } else if (technical is Oscillator) { 
      oscillators().add(technical)
      listener?.onAddOscillator(this, technical)
    }
    return technical.technicalInstanceID
  }
  
  /**
   * Searches trends first, then oscillators, and returns straight after removeAt so the loop never
   * continues over shifted indices. An unknown ID does nothing.
   */
  fun removeTechnical(technicalInstanceID: Int) {
    for (i in trends.indices) {
      val trend = trends[i]
      if (trend.technicalInstanceID == technicalInstanceID) {
        trends.removeAt(i)
        trend.clear()
        listener?.onRemoveTrend(this, trend)
        return
      }
    }
    for (i in oscillators.indices) {
      val oscillator = oscillators[i]
      if (oscillator.technicalInstanceID == technicalInstanceID) {
        oscillators.removeAt(i)
        oscillator.clear()
        listener?.onRemoveOscillator(this, oscillator)
        return
      }
    }
  }
  
  /**
   * Unknown names throw. Each call, including for the tick and bars, takes the next ID starting
   * from 1.
   */
  internal fun instantiateTechnical(technicalName: String, canvasView: CanvasView?): Technical {
    val technical: Technical? = when (technicalName) {
      
      // BARS
      ChartKeys.CANDLE -> { Candle(this, canvasView) }
      ChartKeys.POLY -> { Poly(this, canvasView) }
      ChartKeys.BAR -> { BarBar(this, canvasView) }
      ChartKeys.DOT -> { Dot(this, canvasView) }
      ChartKeys.AVERAGE -> { Average(this, canvasView) }
      ChartKeys.TICK -> { Tick(this, canvasView) }
      
      // TRENDS
      ChartKeys.SMA -> { SMA(this, canvasView) }
      ChartKeys.EMA -> { EMA(this, canvasView) }
      ChartKeys.BOLLINGER -> { Bollinger(this, canvasView) }
      ChartKeys.ICHIMOKU -> { Ichimoku(this, canvasView) }
      ChartKeys.PEAK_BOTTOM -> { PeakBottom(this, canvasView) }
      ChartKeys.PARABOLIC -> { Parabolic(this, canvasView) }
      
      // OSCILLATORS
      ChartKeys.MACD -> { MACD(this, canvasView) }
      ChartKeys.RCI -> { RCI(this, canvasView) }
      ChartKeys.RSI -> { RSI(this, canvasView) }
      ChartKeys.STOCHASTICS -> { Stochastics(this, canvasView) }
      ChartKeys.SLOW_STOCHASTICS -> { SlowStochastics(this, canvasView) }
      ChartKeys.DMI -> { DMI(this, canvasView) }
      else -> null
    }

    if (technical == null) {
      throw UnsupportedOperationException()
    }
    technical.technicalName = technicalName
    technical.technicalInstanceID = this.technicalInstanceID++
    return technical
  }

  interface CoreListener {
    fun onReceiveSnapshot(core: Core)
    fun onReceiveReal(core: Core, index: Int, newTime: Boolean)
    fun onChangeBar(core: Core, bar: Bar)
    fun onAddTrend(core: Core, trend: Trend)
    fun onAddOscillator(core: Core, oscillator: Oscillator)
    fun onRemoveTrend(core: Core, trend: Trend)
    fun onRemoveOscillator(core: Core, oscillator: Oscillator)
  }
}
