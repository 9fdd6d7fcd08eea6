/*
 * Runs one API request on a background thread and turns the HTTP reply into an APIResult for the
 * UI thread. doInBackground calls requestContent, which builds the URL, applies the shared
 * language, timeouts and headers, sends the parameters and reads the body. The reply is then
 * parsed either by a pseudo-URL API's own getRows or by parseRecordData, which checks the header
 * row of FXAPI.parse output. On failure the API may be handed back to APIInvoker.shared for a
 * retry, driven by retryCount. onPostExecute then posts EventBus events for communication, session
 * or document errors, stores the result in resultData and passes it to the listener.
 */
package jp.co.ixriria.ispeedfx.fxapi

import android.os.AsyncTask
import android.os.Build
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.CommunicationFailedEvent
import jp.co.ixriria.ispeedfx.ConfirmDocumentEvent
import jp.co.ixriria.ispeedfx.DisableInternetAccessEvent
import jp.co.ixriria.ispeedfx.SessionExpiredEvent
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ImportantNotificationFlagCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.util.FXAPI
import org.greenrobot.eventbus.EventBus

/**
 * API通信用タスク
 */
class APITask(api: API, listener: APITaskListener?) :
        AsyncTask<Void, Int, APIResult>() {

    /**
     * The request being run; requestContent writes into its parameter map, so the added lang entry
     * stays there after the task ends.
     */
    var api: API
    val invokeID: Int
        get() = api.invokeID
    var listenerID: Int = 0
    var listener: APITaskListener? = null
    /**
     * Copied onto every successful result built in parseRecordData.
     */
    var isSnapshot = true
    /**
     * A value above zero makes a failed request get re-executed by APIInvoker and holds back the
     * user-facing network error in onPostExecute; a FileNotFoundException resets it to 0.
     */
    var retryCount = 0
    /**
     * Set in onPostExecute just before the listener call, so it stays null until then and also
     * stays null for DISCARD results.
     */
    var resultData: APIResult? = null

    init {
        this.api = api
        this.listener = listener
        this.retryCount = this.api.initialRetryCount()
    }

    @Throws(IOException::class)
    fun requestContent(): Pair<String, HttpURLConnection> {
        // getApiURL returns null when the API has no URL of its own and no shared "HTTPAPI" base
        // exists; the IOException makes doInBackground treat this as a network failure.
        val url = getApiURL(api) ?: throw IOException()

        val lang = API.lang
        if (lang != null) {
            api.parameter["lang"] = lang
        }

        // The start time is kept only in dump mode, and market info requests are left out; the end
        // time is set in onPostExecute.
        if (API.useDump && api !is APIGetMarketInfo) {
            api.requestBeginTime = System.currentTimeMillis()
        }

        val method = api.HTTPMethod()
        val con = url.openConnection() as HttpURLConnection

        con.useCaches = false
        con.defaultUseCaches = false
        con.allowUserInteraction = false
        con.doInput = true
        con.requestMethod = method
        // timeout() is taken in seconds, so a timeout of 30 gives 30000 ms for both connecting and
        // reading.
        con.connectTimeout = api.timeout().toInt() * 1000
        con.readTimeout = api.timeout().toInt() * 1000

        con.setRequestProperty("User-Agent", "iSPEEDFX/2.23.3/${Build.VERSION.RELEASE}/${Build.MODEL}/${Build.PRODUCT}/Android")

        // 他チャネル認証APIのときはフォーム形式で送信する
        val isRBAuthForOtherChannel = api is NGAPIRBAuthForOtherChannel

        // Only other-channel authentication declares a form body.
        if (isRBAuthForOtherChannel) {
            con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }

        // The body stream is opened only when parameters exist, so a request without parameters
        // sends no body. The JVM's HttpURLConnection refuses outputStream unless doOutput is set
        // before connecting; Android allows it either way.
        con.doOutput = api.parameter.isNotEmpty()
        con.connect()

        // パラメータがあるとき送信
        if (api.parameter.isNotEmpty()) {
            // The body is the parameter map joined by createParameter.
            val out = PrintStream(con.outputStream)
            // ログインAPIと他チャネル認証APIのときはURLエンコードする
            val param = createParameter(api.parameter, api is APILogin || isRBAuthForOtherChannel)
            out.print(param)
            out.close()
        }

        // 他チャネル認証/他チャネルリスクジャッジAPIはエラー時もレスポンス本文を読む
        val httpInputStream = if (!isRBAuthForOtherChannel && api !is NGAPIGetRiskJudgeOtherChannel) {
            con.inputStream
        } else {
            runCatching { con.inputStream }.getOrElse {
                con.errorStream
            }
        }

        // The whole body is read as text, and the stream is closed even when reading throws.
        val content = try {
            httpInputStream.bufferedReader().readText()
        } finally {
            httpInputStream.close()
        }

        // The connection is returned so the caller can read its response code.
        return Pair(content, con)
    }

    @Throws(MalformedURLException::class)
    private fun getApiURL(api: API): URL? {
        val url: URL?
        if (api is NGPseudoURLAPI) {
            url = URL(api.url)
        } else if (api.apiURL != null) {
            url = URL("${api.apiURL}${api.name()}")
        } else {
            url = API.apiURLs["HTTPAPI"]?.let {
                URL("$it${api.name()}")
            }
        }
        return url
    }

    @Throws(UnsupportedEncodingException::class)
    fun createParameter(parameterList: Map<String, String>, useEncoding: Boolean) : String {
        var result = ""
        parameterList.forEach{(key, value) ->
            if(result.isNotEmpty()) {
                result += "&"
            }
            result += if(useEncoding) """$key=${URLEncoder.encode(value, "UTF-8")}""" else "$key=$value"
        }

        return result
    }

    override fun doInBackground(vararg params: Void?): APIResult {
        val con: HttpURLConnection
        var content = ""
        try {
            val pair =  requestContent()
            content = pair.first
            con = pair.second
        } catch (e: FileNotFoundException) {
            if (api is NGPseudoURLAPI && (api as NGPseudoURLAPI).checkStatusCode(404)) {
                val rows = ArrayList<BaseRow>()
                (api as NGPseudoURLAPI).getRows("", rows)
                return APIResult(rows = rows)
            }
            retryCount = 0
            return APIResult(ErrorReason.NETWORK)
        } catch (e: Exception) {
            // For other failures such as timeouts, polling APIs and APIs with retries left are
            // rescheduled with the current retryCount unless the task is cancelled; this task
            // still returns its own result.
            if (!isCancelled && (api.isPollingAPI || retryCount > 0)) {
                APIInvoker.shared.reExecute(api, retryCount)
            }

            // 複数回失敗した場合に ProgressBar が消えないため返却し onPostExecute で鎮める
            if (api.isBootProcessAPI() && retryCount > 0) {
                // DISCARD makes onPostExecute return early, so the listener is not called for this
                // attempt.
                return APIResult(ErrorReason.DISCARD)
            }

            return APIResult(ErrorReason.NETWORK)
        }

        // ログアウトの場合は正常として抜ける
        if (api is APILogout) {
            // Logout counts as success whatever the status code or body.
            APIInvoker.deleteCookie()
            return APIResult(ErrorReason.SUCCESS)
        }

        val statusCode = con.responseCode
        val result: APIResult
        if (api is NGPseudoURLAPI) {
            // HTTPAPI 形式
            val rows = ArrayList<BaseRow>()
            // A 2xx body goes to the API's getRows; a false return gives ILLEGAL_RESPONSE.
            if(statusCode in 200..299) {
                result = if ((api as NGPseudoURLAPI).getRows(content, rows)) {
                    APIResult(rows = rows)
                }else{
                    APIResult(ErrorReason.ILLEGAL_RESPONSE)
                }
            }else{
                // A non-2xx status that checkStatusCode accepts still yields rows built from empty
                // content.
                result = if ((api as NGPseudoURLAPI).checkStatusCode(statusCode)) {
                    // 空パラメータを行データとして与えてマージを促す
                    (api as NGPseudoURLAPI).getRows("", rows)
                    APIResult(rows = rows)
                }else{
                    APIResult(ErrorReason.ILLEGAL_RESPONSE)
                }
            }
        } else if (statusCode in 200..299) {
            // 200系のレスポンス
            result = parseRecordData(content)
        } else {
            // 400系または500系のエラーコード
            result = APIResult(ErrorReason.NETWORK)
        }

        return result
    }

    fun parseRecordData(text: String?): APIResult {
        // A null text gives ILLEGAL_RESPONSE.
        text ?: return APIResult(ErrorReason.ILLEGAL_RESPONSE)

        val parsed = FXAPI.parse(text)
        val columns = parsed.body
        var result = APIResult(ErrorReason.ILLEGAL_RESPONSE)
        // Every path ends in a break, so the loop body runs once and break acts as an early exit.
        while(true) {
            if (parsed.head.isEmpty()) {
                result = APIResult(ErrorReason.ILLEGAL_RESPONSE)
                break
            }

            val rowCount = parsed.head.size
            // A 3- or 4-column head is a result header: column 0 is the result code, column 1 the
            // status and column 2 the version date.
            if (rowCount == 4 || rowCount == 3) {
                val code = APIResultCode.fromCodeString(parsed.head[0])
                val version = NGDate.dateFromString(parsed.head[2])
                if (code == null) {
                    // An unrecognised code leaves the result at ILLEGAL_RESPONSE.
                    break
                }
                val status = parsed.head[1]
                if (code == APIResultCode.SUCCESS) {
                    // 正常の場合
                    val rows = ArrayList<BaseRow>()
                    if (api.getRows(parsed.body, rows)) {
                        result = APIResult(code, version, status, rows)
                        result.isSnapshot = isSnapshot
                    } else {
                        result = APIResult(ErrorReason.ILLEGAL_RESPONSE)
                    }
                } else {
                    // Optional leading digits are split from the text: "1234 text" gives statusInt
                    // from "1234" and message "text", while "E001 text" leaves group 1 empty and
                    // the whole string as the message.
                    val messageMatch = Regex("""^([0-9]+)?\s?(.*)$""").matchEntire(parsed.head[1])

                    if (messageMatch != null) {
                        val statusInt = messageMatch.groupValues.get(1).convertToInt()
                        val message = messageMatch.groupValues.get(2)
                        result = APIResult(code, version, ErrorReason.SERVER, statusInt, message)
                    } else {
                        result = APIResult(ErrorReason.ILLEGAL_RESPONSE)
                    }
                }
            } else {
                // ヘッダー行が3列・4列以外の場合
                if (api.needsHeaderCheck) {
                    result = APIResult(ErrorReason.ILLEGAL_RESPONSE)
                } else {
                    // ヘッダー行も含めて行データとして扱う
                    val separatedList = mutableListOf<List<String>>()
                    // For example, a 5-column first line is passed to getRows as the first data
                    // row, ahead of the body rows.
                    separatedList.add(parsed.head)
                    for (row in columns) {
                        separatedList.add(row)
                    }

                    val rows = ArrayList<BaseRow>()
                    if (api.getRows(separatedList, rows)) {
                        result = APIResult(rows = rows)
                        result.isSnapshot = isSnapshot
                    } else {
                        result = APIResult(ErrorReason.ILLEGAL_RESPONSE)
                    }
                }
            }
            break
        }

        return result
    }

    /**
     * Runs on the UI thread after doInBackground returns.
     */
    override fun onPostExecute(result: APIResult) {
        if (API.useDump) {
            api.requestEndTime = System.currentTimeMillis()
        }

        // 上位モジュールへの通知が必要ない判断の場合は早期に抜ける
        if (result.errorReason == ErrorReason.DISCARD) {
            return
        }

        // The four RB and other-channel APIs skip the shared error handling, and only results for
        // which isNotification() is true reach it; the listener is still called either way.
        if (api !is NGAPIGetRBSettingForFX
                && api !is NGAPIGetRBSettings
                && api !is NGAPIRBAuthForOtherChannel
                && api !is NGAPIGetRiskJudgeOtherChannel
                && result.isNotification()) {
            when (result.errorReason) {
                ErrorReason.CONNECTION -> {
                    EventBus.getDefault().post(CommunicationFailedEvent())
                    // The invokeID is recorded so that later NETWORK errors for the same API also
                    // raise the failure event.
                    APIInvoker.shared.addErrorTask(api.invokeID)
                }
                ErrorReason.NETWORK -> {
                    if (APIInvoker.shared.errorTasks.contains(api.invokeID)) {
                        EventBus.getDefault().post(CommunicationFailedEvent())
                    } else if (!api.isPollingAPI && retryCount <= 0) {
                        // ネットワークエラーは単発のエラーでは明示エラーを出さない
                        // リクエストを再度投げ直すときは出さない
                        if (api !is APIGetMultiChart && !api.ignoreNetworkError() && api.handler == null) {
                            EventBus.getDefault().post(DisableInternetAccessEvent(api.name()))
                        }
                    }

                    if (api.isPollingAPI) {
                        // Polling APIs are recorded as error tasks instead of reporting to a
                        // handler.
                        APIInvoker.shared.addErrorTask(api.invokeID)
                    } else {
                        if (retryCount <= 0) {
                            api.handler?.invoke(api, null, "MSG_1100".localized)
                        }
                    }
                }
                else -> {
                    if (result.errorCode == APIMessageCode.REQUIRE_CONFIRM_DOCUMENT.rawValue) {
                        // Without a login account onPostExecute returns here, so resultData stays
                        // unset and the listener is not called.
                        val loginAccount = App.loginAccount ?: return

                        // 重要通知確認フラグ有
                        loginAccount.importantNotificationFlag = ImportantNotificationFlagCode.EXISTS_IMPORTANT_NOTIFICATION
                        EventBus.getDefault().post(ConfirmDocumentEvent())
                    } else {
                        // Any other error reaching this branch is treated as session expiry: all
                        // APIs are stopped and the event is posted, unless the task or API was
                        // cancelled.
                        if (!isCancelled && !api.isCancelled) {
                            APIInvoker.shared.stopAllAPIs()
                            EventBus.getDefault().post(SessionExpiredEvent())
                        }
                    }
                }
            }
        }

        // Stored before the callback so the listener can also read it from the task.
        resultData = result
        listener?.onReceiveResult(this, result)
    }

    companion object {
        private var TAG = "APITask"
    }

    /**
     * Called on the UI thread with the finished task and its result, unless the result was
     * discarded.
     */
    interface APITaskListener {
        fun onReceiveResult(task: APITask, result: APIResult)
    }
}
