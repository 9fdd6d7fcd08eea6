/*
 * Fetches a drawable by resource id via ContextCompat, passing on its nullable result.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

fun Context.getDrawableResource(id: Int): Drawable? {
    return ContextCompat.getDrawable(this, id)
}
