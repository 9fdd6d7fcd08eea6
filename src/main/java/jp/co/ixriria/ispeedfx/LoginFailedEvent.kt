/*
 * Defines a LOGIN_FAILED event that carries an error message and an optional APIResult.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class LoginFailedEvent(val error: String, val result: APIResult? = null)
    : BaseEvent(NGEventType.LOGIN_FAILED)
