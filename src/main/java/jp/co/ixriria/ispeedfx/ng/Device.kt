package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.content.res.Configuration

/**
 * 端末の画面の向き・大きさを判定する
 */
object Device {
    // これより横幅 (dp) が狭い画面を「狭い画面」とする
    private const val NARROW_DISPLAY_WIDTH_DP = 360

    /** 画面が横向きかどうか。context が無ければ false */
    fun isLandscape(context: Context?): Boolean {
        context ?: return false
        return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /** 画面が縦向きかどうか。context が無ければ true（NGFragment.isPortrait と同じ扱い） */
    fun isPortrait(context: Context?): Boolean {
        context ?: return true
        return context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
    }

    /** 狭い画面向けのレイアウトにするかどうか。現在の向きの横幅で判定する */
    fun isNarrowDisplay(context: Context?): Boolean {
        context ?: return false
        return context.resources.configuration.screenWidthDp < NARROW_DISPLAY_WIDTH_DP
    }
}
