package jp.co.ixriria.ispeedfx

/**
 * アプリ全体のロック処理
 *
 * アプリ全体を操作できないようにする
 */
class OrderLockEvent
