package jp.co.ixriria.ispeedfx

/**
 * Asks MainActivity to show an error message (LoginFragment posts it when a login step fails).
 */
class ShowErrorMessageEvent(val message: String)
