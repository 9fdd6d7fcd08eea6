/*
 * Lists result categories, from SUCCESS through DISCARD, as plain constants.
 */
package jp.co.ixriria.ispeedfx.fxapi

enum class ErrorReason {
    SUCCESS,
    NETWORK,
    CONNECTION,
    COMMUNICATION,
    TRANSFER,
    TIMEOUT,
    AUTHORIZE,
    SERVER,

    ILLEGAL_RESPONSE,
    UNKNOWN,
    DISCARD
}
