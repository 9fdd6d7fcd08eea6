package jp.co.ixriria.ispeedfx.order

import java.io.Serializable
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList

/**
 * I/F からのものと合わせて、建玉の充当数を管理するインスタンス
 */
data class SettlementPosition(var position: APIGetPositionList.Row,
                              var quantity: Int = 0):Serializable
