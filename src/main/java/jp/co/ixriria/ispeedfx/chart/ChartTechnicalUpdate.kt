package jp.co.ixriria.ispeedfx.chart

/**
 * テクニカル指標の設定更新情報
 */
class ChartTechnicalUpdate(val technicalName: String, // テクニカル指標
                           val configKey: String, // パラメータ名
                           val value: Any) // 値本体
