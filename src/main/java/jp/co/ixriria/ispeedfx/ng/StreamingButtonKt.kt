@file:JvmName("StreamingButtonKt")

package jp.co.ixriria.ispeedfx.ng

import android.graphics.Path
import android.graphics.RectF

import kotlin.math.PI

/**
 * (x, y) is the top-left corner of the bounding square, not the centre. sweepRadians is passed as
 * the sweep, so PI/2 sweeps 90 degrees.
 */
fun Path.addArc(x: Float, y: Float, radius: Float, startRadians: Float, sweepRadians: Float) {
    addArc(
        RectF(x, y, x+2.0f*radius, y+2.0f*radius), startRadians/ PI.toFloat()*180F,
        sweepRadians/ PI.toFloat()*180F
    )
}
