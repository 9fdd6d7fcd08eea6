@file:JvmName("SkinKt")

package jp.co.ixriria.ispeedfx.foundation

import android.view.View
import android.widget.TextView

// スキン設定から色名に対応する色を取得する
val String.skinColor: Int
    get() = Env.skinColor(this)

/**
 * Looks the name up on every call; nothing is cached here.
 */
fun View.setSkin(name: String) {
    this.setBackgroundColor(name.skinColor)
}

fun TextView.setSkinTextColor(name: String) {
    this.setTextColor(name.skinColor)
}

fun View.updateSkin() {
}
