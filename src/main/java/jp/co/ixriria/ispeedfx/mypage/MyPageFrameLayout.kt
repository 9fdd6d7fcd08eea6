/*
 * Plain FrameLayout that adds an isPanelEditing flag, false by default; nothing here reads the
 * flag or changes layout or touch handling.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MyPageFrameLayout : FrameLayout {

    var isPanelEditing = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
