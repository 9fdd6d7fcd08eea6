package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

// ##################################################
// # クイック参照(SSOへの遷移)
// ##################################################
object SSO {
    /**
     * クイック参照
     *
     * execute("sso_keyword")でOK
     * @param urlName sso_keyword
     * @param siteCatalyst 計測パラメータ(引数なしでもOK)
     */
    fun execute(urlName: String, siteCatalyst: SiteCatalystParameter? = null, showBrowserMessage: Boolean = true, isWebView: Boolean = false, runInsteadOfExternalBrowser: ((url: String) -> Unit)? = null, afterShowErrorMessage: (() -> Unit)? = null) {
        // Uses the application context, so it can be called without an Activity. Every flag and
        // callback is passed through unchanged.
        executeSSO(App.context, urlName, siteCatalyst, showBrowserMessage, isWebView, runInsteadOfExternalBrowser, afterShowErrorMessage)
    }
}
