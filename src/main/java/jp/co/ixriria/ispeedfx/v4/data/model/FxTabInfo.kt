package jp.co.ixriria.ispeedfx.v4.data.model

/**
 * タブ情報 データクラス
 * @property labelId [Int] ラベルID
 * @property selected [Boolean] 選択状態
 * @property enabled [Boolean] 有効状態
 * @property weight [Float] 重み
 * */
data class FxTabInfo(
    val labelId: Int,
    val selected: Boolean,
    val enabled: Boolean,
    val weight: Float
    )
