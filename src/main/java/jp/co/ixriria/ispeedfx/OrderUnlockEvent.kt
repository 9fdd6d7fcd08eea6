package jp.co.ixriria.ispeedfx

/**
 * アプリ全体のアンロック処理
 *
 * アプリ全体を操作できるようにする
 *
 * OrderLockEvent の反対の処理
 */
class OrderUnlockEvent
