/*
 * Parameterless event fixed to BOOT_COMPLETE, built on MainMessageEvent.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.NGEventType

class BootCompleteEvent() : MainMessageEvent(NGEventType.BOOT_COMPLETE)
