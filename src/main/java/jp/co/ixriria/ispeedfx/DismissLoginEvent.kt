/*
 * A MainMessageEvent of type DISSMISS_LOGIN with no fields, so each instance is compared by
 * identity.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.NGEventType

class DismissLoginEvent : MainMessageEvent(NGEventType.DISSMISS_LOGIN)
