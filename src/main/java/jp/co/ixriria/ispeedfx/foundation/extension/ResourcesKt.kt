/*
 * Loads a drawable by resource id through ResourcesCompat, passing no theme.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import android.content.res.Resources
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat

fun Resources.getCompatDrawable(id: Int): Drawable? {
    return ResourcesCompat.getDrawable(this, id, null)
}
