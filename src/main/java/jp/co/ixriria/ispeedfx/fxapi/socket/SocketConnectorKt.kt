/*
 * File-level constants for the socket package, including the send buffer size.
 */
package jp.co.ixriria.ispeedfx.fxapi.socket

private const val TAG = "SocketConnector"

/**
 * Size in bytes of each buffer that sendDenbun allocates for one outgoing message.
 */
internal const val SEND_BUFFER_SIZE = 2048
