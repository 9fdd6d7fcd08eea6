/*
 * Layout and fragment helpers for Views. Position and size are read and written through the view's
 * existing layout params. Setters change fields and reassign layoutParams, and do nothing when the
 * params are of another type, while readers return null in that case. getRect combines getPosition
 * and getSize, so it needs FrameLayout params. Dialogs are shown through the support fragment
 * manager only when the view's context is an AppCompatActivity.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import android.app.Activity
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import jp.co.ixriria.ispeedfx.foundation.Size
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.ng.NG

fun View.getFragmentManager(): FragmentManager? = (context as? AppCompatActivity)?.supportFragmentManager

fun View.showDialog(dialogFragment: DialogFragment, tag: String = "") {
    getFragmentManager()?.let {
        val fragment = it.findFragmentByTag(tag)
        // Adds the dialog only when no DialogFragment already holds this tag, so repeated calls
        // with one tag show a single dialog.
        if (fragment as? DialogFragment == null) {
            val transaction: FragmentTransaction? = it.beginTransaction()
            transaction?.let {
                transaction.add(dialogFragment, tag)
                // Commits even after the activity state is saved instead of throwing, though the
                // transaction can be lost if that state is restored.
                transaction.commitAllowingStateLoss()
            }
        }
    }
}

fun View.setPosition(x: Int? = null, y: Int? = null) {
    if (x == null && y == null) {
        return
    }
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let { param ->
        x?.let { param.leftMargin = x }
        y?.let { param.topMargin = y }
        // Reassigning layoutParams is what makes the view request a new layout with the changed
        // margins.
        layoutParams = param
    }
}

fun View.setPosition(point: Point) {
    setPosition(point.x, point.y)
}

fun View.getPosition(): Point? = (layoutParams as? ViewGroup.MarginLayoutParams)?.let { param -> Point(param.leftMargin, param.topMargin) }

@get:JvmName("positionOf")
val View.position: Point?
    get() = getPosition()

/**
 * Values go straight into LayoutParams, so MATCH_PARENT or WRAP_CONTENT can be passed as well as
 * pixel sizes.
 */
fun View.setSize(width: Int? = null, height: Int? = null) {
    if (width == null && height == null) {
        return
    }
    (layoutParams as? ViewGroup.LayoutParams)?.let { param ->
        width?.let { param.width = width }
        height?.let { param.height = height }
        layoutParams = param
    }
}

val View.frameLayoutParams: FrameLayout.LayoutParams?
    get() = layoutParams as? FrameLayout.LayoutParams

fun View.setRectInFrameLayout(rect: Rect) {
    frameLayoutParams?.let { param ->
        param.width = rect.width()
        param.height = rect.height()
        param.leftMargin = rect.left
        param.topMargin = rect.top
        layoutParams = param
    }
}

fun View.setSize(size: Size) {
    setSize(size.width, size.height)
}

// the forms that take the view as the first argument
@JvmName("setPositionOf")
fun setPosition(view: View, x: Int?, y: Int?) = view.setPosition(x, y)
@JvmName("setSizeOf")
fun setSize(view: View, width: Int?, height: Int?) = view.setSize(width, height)

fun View.setDpSize(width: Int, height: Int) {
    setSize(dpToPx(width), dpToPx(height))
}

/**
 * Returns null unless the params are FrameLayout ones, so getRect and size are null inside other
 * parents.
 */
fun View.getSize(): Size? = (layoutParams as? FrameLayout.LayoutParams)?.let { param -> Size(param.width, param.height) }

fun View.getRect(): Rect? {
    val pos = getPosition()
    val size = getSize()
    return if (pos == null || size == null) {
        null
    } else {
        // Example: margins (10, 20) with size 30x40 give Rect(10, 20, 40, 60).
        Rect(pos.x, pos.y, pos.x + size.width, pos.y + size.height)
    }
}

fun View.setBackgroundDrawableCompat(drawable: Drawable) {
    // View.setBackground exists from API 16, so where NG.API_LEVEL is below 16 the deprecated
    // setter is used.
    if (NG.API_LEVEL < 16) {
        @Suppress("DEPRECATION") setBackgroundDrawable(drawable)
    } else {
        background = drawable
    }
}

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

fun View.activity(): Activity? {
    return (context as? Activity)
}

val View.linearLayoutParam: LinearLayout.LayoutParams?
    get() = layoutParams as? LinearLayout.LayoutParams

val View.frameLayoutParam: FrameLayout.LayoutParams?
    get() = layoutParams as? FrameLayout.LayoutParams

/**
 * linearLayoutParam / frameLayoutParams / frameLayoutParam を関数として呼ぶ形
 */
@JvmName("getLinearLayoutParamOf")
fun View.getLinearLayoutParam(): LinearLayout.LayoutParams? = linearLayoutParam

@JvmName("getLinearLayoutParamByView")
fun getLinearLayoutParam(view: View): LinearLayout.LayoutParams? = view.linearLayoutParam

@JvmName("getFrameLayoutParamsOf")
fun View.getFrameLayoutParams(): FrameLayout.LayoutParams? = frameLayoutParams

@JvmName("getFrameLayoutParamOf")
fun View.getFrameLayoutParam(): FrameLayout.LayoutParams? = frameLayoutParam

@get:JvmName("sizeOf")
val View.size: Size?
    get() = getSize()
