package jp.co.ixriria.ispeedfx.foundation

class OHLC(
    // 時刻
    var time: Long = 0,

    // 始値
    var o: Double = 0.0,

    // 高値
    var h: Double = 0.0,

    // 安値
    var l: Double = 0.0,

    // 終値
    var c: Double = 0.0,

    // swappedOHLC で o と入れ替わる値
    var v1: Double = 0.0,

    // swappedOHLC で h と入れ替わる値
    var v2: Double = 0.0,

    // swappedOHLC で l と入れ替わる値
    var v3: Double = 0.0,

    // swappedOHLC で c と入れ替わる値
    var v4: Double = 0.0
) {

    /**
     * 有効か?
     */
    fun isValid(): Boolean {
        // Only the timestamp decides validity; prices of 0.0 still count as valid.
        return (time != 0L) // タイムスタンプがセットされていれば、OK
    }

    fun isInvalid() = (!isValid())

    /**
     * 価格 0.0 を含んでいるか?
     */
    fun isZero(): Boolean {
        return (o == 0.0 || h == 0.0 || l == 0.0 || c == 0.0 ||
                v1 == 0.0 || v2 == 0.0 || v3 == 0.0 || v4 == 0.0)
    }

    /**
     * 陽線
     */
    fun isBullish(): Boolean {
        // Equal open and close is not bullish, so isBearish returns true for it.
        return (o < c)
    }

    /**
     * 陰線
     */
    fun isBearish() = (!isBullish())

    /**
     * 売買データを入れ替えた OHLC を返す
     */
    fun swappedOHLC(): OHLC {
        // time is kept. Swapping twice returns the original values.
        return OHLC(
            time = this.time, o = this.v1, h = this.v2, l = this.v3, c = this.v4,
            v1 = this.o, v2 = this.h, v3 = this.l, v4 = this.c
        )
    }
}
