/*
 * Numeric message IDs for the socket protocol. Each request ID is followed by its result ID, one
 * higher, and feed, OHLC and margin-ratio requests also have a stop ID two higher. SocketConnector
 * dispatches received messages on the result IDs.
 */
package jp.co.ixriria.ispeedfx.fxapi.socket

internal object MsgID {
    val LOGIN_REQUEST  = 0x000186A1
    val LOGIN_RESULT   = 0x000186A2
    val SSOLOGIN_REQUEST = 0x000186B5
    val SSOLOGIN_RESULT  = 0x000186B6

    val ONE_HALF_FEED_REQUEST    = 101001
    val ONE_HALF_FEED_RESULT     = 101002
    val ONE_HALF_FEED_STOP       = 101003

    val REALTIME_FEED_REQUEST    = 101011
    val REALTIME_FEED_RESULT     = 101012
    val REALTIME_FEED_STOP       = 101013

    val ONE_HALF_OHLC_REQUEST    = 101101
    val ONE_HALF_OHLC_RESULT     = 101102
    val ONE_HALF_OHLC_STOP       = 101103

    val REALTIME_OHLC_REQUEST    = 101111
    val REALTIME_OHLC_RESULT     = 101112
    val REALTIME_OHLC_STOP       = 101113

    val MARGIN_RATIO_REQUEST  = 100551
    val MARGIN_RATIO_RESULT   = 100552
    val MARGIN_RATIO_STOP     = 100553
}
