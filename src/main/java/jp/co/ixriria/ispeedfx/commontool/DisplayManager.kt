package jp.co.ixriria.ispeedfx.commontool

import android.content.Context
import android.graphics.Point
import android.view.WindowManager

/**
 * 画面サイズ (px) を [幅, 高さ] のリストで返す
 */
class DisplayManager {

    /**
     * Activity のウィンドウで使える領域のサイズ
     */
    @Suppress("DEPRECATION")
    fun getDisplaySizeForActivity(windowManager: WindowManager): List<Int> {
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        return listOf(size.x, size.y)
    }

    /**
     * Fragment (ダイアログ) から画面サイズを取得する
     * @param isFullScreen true : ステータスバー等を含む画面全体のサイズ、false : アプリが使える領域のサイズ
     */
    @Suppress("DEPRECATION")
    fun getDisplaySizeForFragment(context: Context, isFullScreen: Boolean): List<Int> {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        if (isFullScreen) {
            windowManager.defaultDisplay.getRealSize(size)
        } else {
            windowManager.defaultDisplay.getSize(size)
        }
        return listOf(size.x, size.y)
    }
}
