/*
 * Event subclass fixed to NGEventType.ACCOUNT_INFO, adding no members.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class AccountInfoEvent : BaseEvent(
    NGEventType.ACCOUNT_INFO
) {

}
