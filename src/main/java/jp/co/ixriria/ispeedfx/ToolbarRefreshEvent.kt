package jp.co.ixriria.ispeedfx

// ツールバー更新イベント
class ToolbarRefreshEvent
