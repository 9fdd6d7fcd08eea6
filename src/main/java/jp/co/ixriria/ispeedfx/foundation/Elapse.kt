package jp.co.ixriria.ispeedfx.foundation

/**
 * 通過時間を計測するクラス
 */
class Elapse {
    /**
     * Wall-clock milliseconds of the last start(); set once by init.
     */
    private var time: Long = 0

    /**
     * コンストラクタ
     */
    init {
        this.start()
    }

    /**
     * 計測開始マーク
     */
    fun start() {
        this.time = System.currentTimeMillis()
    }

    /**
     * 計測開始からの通過時間
     * @return 計測開始からの通過時間単位ミリ秒
     */
    fun now(): Long {
        // Wall-clock based, so a change to the system clock shifts the result.
        return System.currentTimeMillis() - this.time
    }

    /**
     * 通過時間の文字列を組み立てる。出力は行わない。
     * @param header ログヘッダ文字列 デフォルト 空文字。
     */
    fun printNow(tag: String, header: String = "") {
        // Milliseconds become seconds, e.g. 1500 ms gives "1.5sec".
        val message = "$header lap=" + (now().toDouble() / 1000.0).toString() + "sec"
    }

    /**
     * 通過時間の文字列を組み立てる。出力は行わない。
     * その後、計測開始マークをリセットする。
     * @param header ログヘッダ文字列 デフォルト 空文字。
     */
    fun printRestart(tag: String, header: String = "") {
        // The lap is taken before start() resets the mark.
        val message = "$header lap=" + (now().toDouble() / 1000.0).toString() + "sec"
        this.start()
    }
}
