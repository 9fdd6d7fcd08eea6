package jp.co.ixriria.ispeedfx.service

private const val TAG = "SymbolListSetting"
