package jp.co.ixriria.ispeedfx.chart

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

data class Range(var min: Double = 0.0, var max: Double = 0.0) {
  companion object {
    /**
     * min is above max, so hasRange() is false and width() is 0.
     */
    val NONE = Range(0.0, -1.0)
  }

  fun hasRange(): Boolean = min <= max

  fun width(): Double = if (this.hasRange()) (max - min) else 0.0

  fun zeroCenter(): Range = zeroCenterRange().let { Range(it[0], it[1]) }

  fun zeroCenterRange(): Array<Double> {
    if (hasRange()) {
      val maxValue = max(abs(min), abs(max))
      return arrayOf(-maxValue, maxValue)
    }
    return arrayOf(0.0, 0.0)
  }

  fun threeGridsForZeroCenterRange(): Array<Double> {
    val zeroCenteredRange = zeroCenterRange()
    // An empty or all-zero range yields a single grid line at zero.
    if (zeroCenteredRange[1] <= zeroCenteredRange[0]) {
      return arrayOf(0.0)
    }
    // For example, min -2 and max 4 become -4..4, giving grid lines at -3, 0 and 3.
    return arrayOf(zeroCenteredRange[0] * 0.75, 0.0, zeroCenteredRange[1] * 0.75)
  }

  fun update(value: Double) {
    // NaN is skipped. Bounds only widen, so the default 0..0 range always includes zero.
    if (!value.isNaN()) {
      this.min = min(this.min, value)
      this.max = max(this.max, value)
    }
  }

  fun update(values: Array<Double>) {
    for (v in values) this.update(v)
  }

  fun update(values: Map<Int, Double>) {
    for ((_, v) in values) this.update(v)
  }
}
