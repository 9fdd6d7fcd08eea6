package jp.co.ixriria.ispeedfx.ng

// 設定値などを名前で引く辞書
typealias StringAnyDictionary = Map<String, Any>
typealias StringToIntDictionary = Map<String, Int>
