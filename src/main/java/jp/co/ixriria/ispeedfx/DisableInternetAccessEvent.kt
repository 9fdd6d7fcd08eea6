/*
 * A BaseEvent of type DISABLE_INTERNET_ACCESS carrying one name; as a data class, two instances
 * are equal when their names match.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

data class DisableInternetAccessEvent(val name: String): BaseEvent(NGEventType.DISABLE_INTERNET_ACCESS)
