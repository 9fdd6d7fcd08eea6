package jp.co.ixriria.ispeedfx.v4.data.model

/**
 * 遷移元画面の種別 ENUM
 * @property FROM_ORDER_SCREEN 注文画面から
 * @property FROM_ORDER_CONFIRMATION 注文確認画面から
 * @property FROM_ALL_SETTLEMENT 全決済から
 * @property FROM_SETTLEMENT_STREAMING 決済（ストリーミング）から
 */
enum class SourceScreen {
    /**
     * Adding a value breaks every exhaustive when over this enum.
     */
    FROM_ORDER_SCREEN,
    FROM_ORDER_CONFIRMATION,
    FROM_ALL_SETTLEMENT,
    FROM_SETTLEMENT_STREAMING
}
