/*
 * A single map of NGAPIGetPrice rows keyed by integer, shared process-wide.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice

object Price {
    val prices: MutableMap<Int, NGAPIGetPrice.Row> = mutableMapOf()
}
