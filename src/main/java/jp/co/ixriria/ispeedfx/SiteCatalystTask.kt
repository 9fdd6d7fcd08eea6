/*
 * Sends one analytics hit per task run. On a background thread it builds a parameter map
 * describing the device, app version, user ID, screen size, page and login state. It then
 * form-encodes the map and POSTs it to the URL held by App.siteCatalystRow. getParameter assembles
 * the map, getNetworkName supplies the network part, and doInBackground makes the request; nothing
 * is returned.
 */
package jp.co.ixriria.ispeedfx

import android.content.Context
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.ixriria.ispeedfx.foundation.Hasher
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import kotlin.io.readText

class SiteCatalystTask(
    var pageName: String,
    var channel: String,
    var option: Map<String, String>? = null
) : AsyncTask<Void, Void, Unit>() {
    /**
     * Does nothing when no URL is configured or API.isOffline is true. The connect and read
     * timeouts are 10 seconds each, and the response body is read to the end before its stream is
     * closed.
     */
    override fun doInBackground(vararg params: Void?) {
        val siteCatalystUrl: URL? = App.siteCatalystRow?.siteCatalystURL
        if (siteCatalystUrl != null && !API.isOffline) {
            val parameter = getParameter(pageName, channel, option)
            (siteCatalystUrl.openConnection() as HttpURLConnection).apply {
                try {
                    useCaches = false
                    defaultUseCaches = false
                    allowUserInteraction = false
                    doInput = true
                    doOutput = true
                    requestMethod = "POST"
                    connectTimeout = 10000
                    readTimeout = 10000
                    connect()
                    // The body goes through a PrintStream after connect(), and it is flushed and
                    // closed before inputStream is requested, because asking for the input stream
                    // is what sends the request and waits for the response.
                    val os = PrintStream(outputStream)
                    var parametersAsString = ""
                    // Joins entries as URL-encoded (UTF-8) key=value pairs separated by "&" in the
                    // map's insertion order, e.g. {a=1, b=x&y} gives "a=1&b=x%26y".
                    parameter.forEach { (key: String, value: String) ->
                        val keyAndValue = "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
                        if (parametersAsString.isNotEmpty()) {
                            parametersAsString += "&"
                        }
                        parametersAsString += keyAndValue
                    }
                    os.print(parametersAsString)
                    os.flush()
                    os.close()
                    val inputStream = inputStream
                    val body = inputStream.bufferedReader().readText()
                    val debugRes = "res=${responseCode} $parametersAsString $body"
                    inputStream.close()
                } catch (e: Exception) {
                    // 送信失敗は無視する
                }
            }
        }
    }

    /**
     * Builds the map in insertion order. Entries from option_ are applied last, so they override
     * any fixed key; for example, option_ = {"channel" to "x"} replaces channel_ with "x".
     */
    private fun getParameter(pageName_: String, channel_: String, option_: Map<String,String>? = null): Map<String, String> {
        val parameters = mutableMapOf<String, String>()
        val networkName = getNetworkName()
        val deviceName = "${Build.MODEL}(${Build.PRODUCT})"
        val uid = App.preferences.uuid
        // With no active network the network part is empty, which gives "...;network=;uid=..." in
        // the user agent.
        val userAgentString = "iSPEEDFX/${BuildConfig.VERSION_NAME}(${Build.MODEL}/${Build.PRODUCT};Android/${Build.VERSION.RELEASE};network=$networkName;uid=$uid)"
        parameters["c1"] = userAgentString // ユーザーエージェント
        // Each v entry holds the text "D=" followed by its matching c key, rather than a copy of
        // the value.
        parameters["v1"] = "D=c1"
        parameters["c2"] = deviceName      // デバイス名
        parameters["v2"] = "D=c2"
        parameters["c3"] = networkName     // ネットワーク名
        parameters["v3"] = "D=c3"
        parameters["c7"] = BuildConfig.VERSION_NAME // アプリケーションバージョン
        parameters["v7"] = "D=c7"
        parameters["c11"] = uid            // 端末ID
        parameters["v11"] = "D=c11"
        val displaySize = "${SiteCatalyst.shared.displaySize.x}x${SiteCatalyst.shared.displaySize.y}"
        parameters["c21"] = displaySize    // 解像度
        parameters["v21"] = "D=c21"
        parameters["s"] = displaySize
        // vid is uid passed through Hasher.MD5String, while c11 keeps the raw uid.
        parameters["vid"] = Hasher.MD5String(uid)

        parameters["ce"] = "UTF-8"         // アプリケーション標準エンコード（漢字エンコード）
        parameters["pageName"] = pageName_ // ページ名を指定
        parameters["cc"] = "JPY"           // 通貨コード
        parameters["channel"] = channel_   // チャンネル属性
        // LIVE maps to "Member", DEMO to "Demo", and any other value to "Non-Member".
        parameters["server"] = when (App.loginStatus) {
            LoginStatus.LIVE -> "Member"
            LoginStatus.DEMO -> "Demo"
            else -> "Non-Member"
        }
        option_?.forEach { (pramName , pramValue) ->
            parameters[pramName] = pramValue
        }


        return parameters
    }

    /**
     * Returns the type name of the active network, or an empty string when the connectivity
     * service or an active network is unavailable.
     */
    private fun getNetworkName(): String {
        val cm = App.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val currentNetwork = cm?.activeNetworkInfo
        return currentNetwork?.typeName ?: ""
    }

    companion object {
        private var TAG: String = "SiteCatalystTaskTask"
    }
}
