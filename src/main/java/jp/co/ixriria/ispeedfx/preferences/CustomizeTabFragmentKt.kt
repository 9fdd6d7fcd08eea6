/*
 * Layout constants: six tab slots and the drag area's horizontal margin.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.dpToPx

// タブの数.
internal val NUMBER_OF_TABS = 6
internal val MARGIN_X = 10.dpToPx()
