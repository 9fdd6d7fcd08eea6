/*
 * Opens a single-sign-on destination selected by a keyword. The public entry point checks login,
 * looks up the keyword's SSODef and its URL template, and may ask for confirmation. It then
 * dispatches on the SSODef case to a request function that blocks when App.isVillage is set and
 * can check system status first. openSSOURL fetches an SSO key, fills the template, records
 * tracking, and opens the result in the in-app web view, in a caller-supplied callback or in an
 * external browser. Failures go through errorSSO, and every API call is bracketed by App's
 * full-screen progress indicator, which is dismissed at the start of its callback.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.SSODef
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetSSOKey
import jp.co.ixriria.ispeedfx.fxapi.APIGetSystemStatus
import jp.co.ixriria.ispeedfx.fxapi.APIResultCode
import jp.co.ixriria.ispeedfx.fxapi.PassKeyLoginParameter
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.SSOSystemCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.SecuritiesChannel
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.OpenEvent
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.util.Crypto
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import org.greenrobot.eventbus.EventBus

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
        // Always passes App.context, so any confirmation or error dialog is shown with the
        // application context.
        executeSSO(App.context, urlName, siteCatalyst, showBrowserMessage, isWebView, runInsteadOfExternalBrowser, afterShowErrorMessage)
    }
}

/**
 * Shared by getEncryptedRbauthSession and getEncryptedDeviceUUID; each of them converts it to
 * UTF-8 bytes on every call.
 */
private const val KEY_SSO = "<SSO_KEY>"

/**
 * When the user is not logged in, MSG_1407 is shown with isWebView forced to false, so it always
 * appears as a dialog, even when the caller asked for the web view.
 */
fun executeSSO(
    context: Context,
    urlName: String,
    siteCatalyst: SiteCatalystParameter? = null,
    showBrowserMessage: Boolean = true,
    isWebView: Boolean = false,
    runInsteadOfExternalBrowser: ((String) -> Unit)? = null,
    afterShowErrorMessage: (() -> Unit)? = null,
) {

    if (App.isLogin().not()) {
        val errorMessage = getLocalized("MSG_1407")
        errorSSO(
            context = context,
            errorMessage = errorMessage,
            isWebView = false,
            afterShowErrorMessage = afterShowErrorMessage,
        )
        return
    }

    // Both maps are keyed by the same keyword; a keyword missing from either map makes !! throw
    // NullPointerException before anything is shown.
    val ssoData = Def.SSO_MAP[urlName]!!
    val urlStringSSO = API.apiURLs[urlName]!!

    // The confirmation dialog is used only for browser launches. Choosing cancel posts
    // WebBrowserCancelledEvent and opens nothing.
    if (showBrowserMessage && isWebView.not()) {
        val title = getLocalized("Confirm")
        val message = getLocalized("MSG_1603")
        App.showOkCancelMessage(
            context, title, message
        ) { isOK: Boolean ->
            if (isOK) {
                executeSSO(
                    context = context,
                    ssoDef = ssoData,
                    url = urlStringSSO,
                    siteCatalyst = siteCatalyst,
                    isWebView = isWebView,
                    runInsteadOfExternalBrowser = runInsteadOfExternalBrowser,
                    afterShowErrorMessage = afterShowErrorMessage,
                )
            } else {
                EventBus.getDefault().post(WebBrowserCancelledEvent())
            }
        }
    } else {
        executeSSO(
            context = context,
            ssoDef = ssoData,
            url = urlStringSSO,
            siteCatalyst = siteCatalyst,
            isWebView = isWebView,
            runInsteadOfExternalBrowser = runInsteadOfExternalBrowser,
            afterShowErrorMessage = afterShowErrorMessage,
        )
    }
}

/**
 * This private overload is selected by its SSODef parameter. Each SSODef case passes its own
 * confirm flag on as needsConfirm.
 */
private fun executeSSO(
    context: Context? = null,
    ssoDef: SSODef,
    url: String,
    siteCatalyst: SiteCatalystParameter? = null,
    isWebView: Boolean = false,
    runInsteadOfExternalBrowser: ((String) -> Unit)? = null,
    afterShowErrorMessage: (() -> Unit)? = null,
) {
    when (ssoDef) {
        is SSODef.NewFX ->
            requestSSOURLForNewFX(
                _context = context,
                url = url,
                siteCatalyst = siteCatalyst,
                needsConfirm = ssoDef.confirm,
                isWebView = isWebView,
                runInsteadOfExternalBrowser = runInsteadOfExternalBrowser,
                afterShowErrorMessage = afterShowErrorMessage,
            )
        is SSODef.ExistingFX ->
            requestSSOURLForExistingFX(
                context = context,
                url = url,
                siteCatalyst = siteCatalyst,
                needsConfirm = ssoDef.confirm,
                isWebView = isWebView,
                runInsteadOfExternalBrowser = runInsteadOfExternalBrowser,
                afterShowErrorMessage = afterShowErrorMessage,
            )
        is SSODef.RSHKClientPortal ->
            requestSSOURLForRSHKClientPortal(
                context = context,
                url = url,
                siteCatalyst = siteCatalyst,
                needsConfirm = ssoDef.confirm,
                isWebView = isWebView,
                runInsteadOfExternalBrowser = runInsteadOfExternalBrowser,
                afterShowErrorMessage = afterShowErrorMessage,
            )
    }
}

/**
 * A null _context falls back to App.context. When needsConfirm is set, the MOBILE_SYSTEM status
 * must succeed before the key is requested. A failed status with a null result only dismisses the
 * progress indicator and shows no error.
 */
fun requestSSOURLForNewFX(
    _context: Context? = null,
    url: String,
    siteCatalyst: SiteCatalystParameter? = null,
    needsConfirm: Boolean = true,
    isWebView: Boolean = false,
    runInsteadOfExternalBrowser: ((String) -> Unit)? = null,
    afterShowErrorMessage: (() -> Unit)? = null,
) {
    val context = _context ?: App.context

    if (App.isVillage) {
        errorSSO(
            context = context,
            errorMessage = getLocalized("MSG_2100"),
            isWebView = isWebView,
            afterShowErrorMessage = afterShowErrorMessage,
        )
        return
    }

    if (needsConfirm) {
        val api = APIGetSystemStatus(SecuritiesChannel.MOBILE_SYSTEM)
        App.showFullProgress(context)
        api { _, result, _ ->
            App.dismissFullProgress()
            if (result?.resultCode == APIResultCode.SUCCESS) {
                openSSOURL(
                    context = context,
                    ssosystem = SSOSystemCode.NEW_FX,
                    url = url,
                    siteCatalyst = siteCatalyst,
                    isWebView = isWebView,
                    runInsteadOfExternalBrowser = runInsteadOfExternalBrowser,
                    afterShowErrorMessage = afterShowErrorMessage,
                )
            } else {
                result?.let {
                    errorSSO(
                        context = context,
                        errorMessage = it.errorMessage(),
                        isWebView = isWebView,
                        afterShowErrorMessage = afterShowErrorMessage,
                    )
                }
            }
        }
    } else {
        openSSOURL(
            context = context,
            ssosystem = SSOSystemCode.NEW_FX,
            url = url,
            siteCatalyst = siteCatalyst,
            isWebView = isWebView,
            runInsteadOfExternalBrowser = runInsteadOfExternalBrowser,
            afterShowErrorMessage = afterShowErrorMessage,
        )
    }
}

/**
 * Same flow as the NewFX version, except that it checks WEB_SYSTEM status and the context is not
 * defaulted, so a null context reaches openSSOURL and errorSSO unchanged.
 */
fun requestSSOURLForExistingFX(
    context: Context?,
    url: String,
    siteCatalyst: SiteCatalystParameter? = null,
    needsConfirm: Boolean = true,
    isWebView: Boolean = false,
    runInsteadOfExternalBrowser: ((String) -> Unit)? = null,
    afterShowErrorMessage: (() -> Unit)? = null,
) {
    if (App.isVillage) {
        errorSSO(
            context = context,
            errorMessage = getLocalized("MSG_2100"),
            isWebView = isWebView,
            afterShowErrorMessage = afterShowErrorMessage,
        )
        return
    }
    if (needsConfirm) {
        val api = APIGetSystemStatus(SecuritiesChannel.WEB_SYSTEM)
        App.showFullProgress(context)
        api { _, result, _ ->
            App.dismissFullProgress()
            if (result?.resultCode == APIResultCode.SUCCESS) {
                openSSOURL(
                    context = context,
                    ssosystem = SSOSystemCode.EXISTING_FX,
                    url = url,
                    siteCatalyst = siteCatalyst,
                    isWebView = isWebView,
                    runInsteadOfExternalBrowser = runInsteadOfExternalBrowser,
                    afterShowErrorMessage = afterShowErrorMessage,
                )
            } else {
                result?.let {
                    errorSSO(
                        context = context,
                        errorMessage = it.errorMessage(),
                        isWebView = isWebView,
                        afterShowErrorMessage = afterShowErrorMessage,
                    )
                }
            }
        }
    } else {
        openSSOURL(
            context = context,
            ssosystem = SSOSystemCode.EXISTING_FX,
            url = url,
            siteCatalyst = siteCatalyst,
            isWebView = isWebView,
            runInsteadOfExternalBrowser = runInsteadOfExternalBrowser,
            afterShowErrorMessage = afterShowErrorMessage,
        )
    }
}

/**
 * Uses the MOBILE_SYSTEM status check like NewFX, but keeps a nullable context like ExistingFX.
 */
private fun requestSSOURLForRSHKClientPortal(
    context: Context?,
    url: String,
    siteCatalyst: SiteCatalystParameter? = null,
    needsConfirm: Boolean = true,
    isWebView: Boolean = false,
    runInsteadOfExternalBrowser: ((String) -> Unit)? = null,
    afterShowErrorMessage: (() -> Unit)? = null,
) {
    if (App.isVillage) {
        errorSSO(
            context = context,
            errorMessage = getLocalized("MSG_2100"),
            isWebView = isWebView,
            afterShowErrorMessage = afterShowErrorMessage,
        )
        return
    }
    if (needsConfirm) {
        val api = APIGetSystemStatus(SecuritiesChannel.MOBILE_SYSTEM)
        App.showFullProgress(context)
        api { _, result, _ ->
            App.dismissFullProgress()
            if (result?.resultCode == APIResultCode.SUCCESS) {
                openSSOURL(
                    context = context,
                    ssosystem = SSOSystemCode.RSHK_CLIENT_PORTAL,
                    url = url,
                    siteCatalyst = siteCatalyst,
                    isWebView = isWebView,
                    runInsteadOfExternalBrowser = runInsteadOfExternalBrowser,
                    afterShowErrorMessage = afterShowErrorMessage,
                )
            } else {
                result?.let {
                    errorSSO(
                        context = context,
                        errorMessage = it.errorMessage(),
                        isWebView = isWebView,
                        afterShowErrorMessage = afterShowErrorMessage,
                    )
                }
            }
        }
    } else {
        openSSOURL(
            context = context,
            ssosystem = SSOSystemCode.RSHK_CLIENT_PORTAL,
            url = url,
            siteCatalyst = siteCatalyst,
            isWebView = isWebView,
            runInsteadOfExternalBrowser = runInsteadOfExternalBrowser,
            afterShowErrorMessage = afterShowErrorMessage,
        )
    }
}

private fun openSSOURL(
    context: Context?,
    ssosystem: SSOSystemCode,
    url: String,
    siteCatalyst: SiteCatalystParameter? = null,
    isWebView: Boolean = false,
    runInsteadOfExternalBrowser: ((String) -> Unit)? = null,
    afterShowErrorMessage: (() -> Unit)? = null,
) {
    // When Logic returns no API object for this system, the function returns silently, with no
    // progress indicator and no error.
    val api = Logic.createAPIGetSSOKey(ssosystem) ?: return
    App.showFullProgress(context)
    api { _, result, message ->
        App.dismissFullProgress()
        // Only the first row is used. first() throws NoSuchElementException on an empty list, and
        // a row that is not an APIGetSSOKey.Row causes nothing to happen.
        if (result?.resultCode == APIResultCode.SUCCESS) {
            (result.rows.first() as? APIGetSSOKey.Row)?.let { ssoKey ->
                var urlString: String
                // The passkey flag is TRUE only when the user logged in with a passkey and is also
                // a member login.
                val passKeyStatus = if (App.isPassKeyLogin && App.isMemberLogin()) {
                    PassKeyLoginParameter.TRUE.value
                } else {
                    PassKeyLoginParameter.FALSE.value
                }
                // The EXISTING_FX template must hold four placeholders, in this order: SSO key,
                // encrypted risk-based session, encrypted device UUID, passkey flag. Each %@ is
                // turned into %s so String.format can fill them.
                if (ssosystem == SSOSystemCode.EXISTING_FX) {

                    val rrbsessionStr = getEncryptedRbauthSession(
                        App.instance.riskBasedAuthHelper.ssoRBAuthSession
                    )
                    val deviceUUDEncrypt = getEncryptedDeviceUUID()

                    urlString = String.format(
                        url.replace("%@", "%s"),
                        ssoKey.ssoKey,
                        rrbsessionStr,
                        deviceUUDEncrypt,
                        passKeyStatus
                    )
                } else {
                    urlString = url.replace("%@", "%s")
                    // Counts placeholders by splitting. For example, "x?k=%s&p=%s" splits into
                    // ["x?k=", "&p=", ""], so 3 − 1 = 2 and the key and passkey flag are inserted.
                    // Any other count replaces every %@ in the original url with the SSO key.
                    val argcNum = urlString.split("%s").size - 1
                    urlString = when (argcNum) {
                        2 -> String.format(urlString, ssoKey.ssoKey, passKeyStatus)
                        else -> url.replace("%@", ssoKey.ssoKey)
                    }
                }

                // Tracking is sent only after a successful key fetch, right before the destination
                // is opened.
                siteCatalyst?.let {
                    SiteCatalyst.shared.track(it)
                }

                // In web view mode the URL is handed over through App.setWebViewParameter and
                // RelayActivity; the activity starts only if context is an Activity, and a null
                // context makes the !! throw.
                if (isWebView) {
                    App.setWebViewParameter(urlString)
                    val intent = RelayActivity.createIntent(
                        context!!,
                        RelayTarget.WEB_VIEW
                    )
                    EventBus.getDefault().post(OpenEvent(NGFXViews.webView))
                    (context as? Activity)?.startActivityForResult(intent, 0)
                } else runInsteadOfExternalBrowser?.let {
                    it(urlString)
                } ?: run {
                    EventBus.getDefault().post(WebBrowserOpenEvent())
                    context?.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(urlString),
                        )
                    )
                }
            }
        } else {
            // On failure the callback's message is shown, not result.errorMessage(); a null
            // message means nothing is shown.
            message?.let {
                errorSSO(
                    context = context,
                    errorMessage = it,
                    isWebView = isWebView,
                    afterShowErrorMessage = afterShowErrorMessage,
                )
            }
        }
    }
}

/**
 * Reports an error in the same place the page would have opened. The web view receives the message
 * with an sso_error: prefix, where a null message becomes the text "null". Otherwise a dialog
 * shows the message, using an empty string for null.
 */
private fun errorSSO(
    context: Context?,
    errorMessage: String?,
    isWebView: Boolean,
    afterShowErrorMessage: (() -> Unit)?,
) {
    if (isWebView) {
        App.setWebViewParameter("sso_error:$errorMessage")
        val intent = RelayActivity.createIntent(
            context!!,
            RelayTarget.WEB_VIEW
        )
        EventBus.getDefault().post(OpenEvent(NGFXViews.webView))
        (context as? Activity)?.startActivityForResult(intent, 0)
    } else {
        App.showErrorMessage(context, errorMessage.orEmpty(), afterShowErrorMessage)
    }
}

/**
 * A null session is encrypted as an empty string, and a null result from Crypto becomes an empty
 * string, so the URL gets an empty value instead of failing.
 */
private fun getEncryptedRbauthSession(memberSessionId: String?): String {
    val key = KEY_SSO.toByteArray(Charsets.UTF_8)
    val rrbSession = memberSessionId ?: ""
    return Crypto.encryptSSO(key, rrbSession) ?: ""
}

/**
 * Encrypts the UUID stored in App.preferences with the same key as the session; a null result from
 * Crypto becomes an empty string.
 */
private fun getEncryptedDeviceUUID(): String {
    val key = KEY_SSO.toByteArray(Charsets.UTF_8)
    return Crypto.encryptSSO(key, App.preferences.uuid) ?: ""
}
