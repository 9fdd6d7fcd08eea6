/*
 * Defines a login event of type DID_LOGIN, built on MainMessageEvent.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.NGEventType

class LoginEvent: MainMessageEvent(NGEventType.DID_LOGIN)
