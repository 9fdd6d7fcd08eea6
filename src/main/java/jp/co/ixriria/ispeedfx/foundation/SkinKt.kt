/*
 * Extension helpers that resolve a color name through Env.skinColor and apply it to views; all but
 * the empty View.updateSkin use that lookup.
 */
@file:JvmName("SkinKt")

package jp.co.ixriria.ispeedfx.foundation

import android.view.View
import android.widget.TextView

// スキン設定から色名に対応する色を取得する
val String.skinColor: Int
    get() = Env.skinColor(this)

// skinColor を関数として呼ぶ形: "name".getSkinColor() / getSkinColor("name")
@JvmName("getSkinColorOf")
fun String.getSkinColor(): Int = skinColor

/**
 * The skinColor getter and both getSkinColor functions would all compile to getSkinColor(String)
 * in SkinKt, so distinct JvmNames keep their signatures apart.
 */
@JvmName("getSkinColorByName")
fun getSkinColor(name: String): Int = name.skinColor

fun View.setSkin(name: String) {
    this.setBackgroundColor(name.skinColor)
}

fun TextView.setSkinTextColor(name: String) {
    this.setTextColor(name.skinColor)
}

fun View.updateSkin() {
}
