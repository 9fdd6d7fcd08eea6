/*
 * Holds an APIInvokerListener only through a WeakReference, so the listener can still be
 * garbage-collected.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.lang.ref.WeakReference

class WeakReferencedListener(val listener: WeakReference<APIInvokerListener>)
