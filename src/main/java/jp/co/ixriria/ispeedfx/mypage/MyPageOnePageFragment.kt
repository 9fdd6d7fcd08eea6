package jp.co.ixriria.ispeedfx.mypage

// 一意な番号を振るためのカウンタ
private var uqIndex = 1
