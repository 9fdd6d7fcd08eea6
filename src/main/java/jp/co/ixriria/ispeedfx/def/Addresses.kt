/*
 * Holds fixed endpoint addresses and derives the rest from the keyed list in App.URLs. Each getter
 * reads App.URLs, App.preferences or Logic again on every access, so its value follows whatever
 * list and book type are current when it is read.
 */
package jp.co.ixriria.ispeedfx.def

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Logic

object Addresses {

    // urls.txtを取得する元のURL
    const val URLS_ZH_TW = "https://fx-usd.fxbroker.example/contents/smartphoneFX/system_info/urls-Zh-Hant.txt"
    const val URLS_ZH_CN = "https://fx-usd.fxbroker.example/contents/smartphoneFX/system_info/urls-Zh-Hans.txt"
    const val URLS_EN = "https://fx-usd.fxbroker.example/contents/smartphoneFX/system_info/urls-En.txt"

    const val INDEX_APIURL = ""

    const val CONTACT_US_URL_ZH_TW = "https://www.fxbroker.example/about-us/contact-us"
    const val CONTACT_US_URL_ZH_CN = "https://www.fxbroker.example/zh-hans/about-us/contact-us"
    const val CONTACT_US_URL_EN = "https://www.fxbroker.example/en/about-us/contact-us"

    const val CHARTFOLIO_URL = ""
    const val CHARTFOLIO_KEY = ""

    const val LIVE_APIURL = ""
    const val DEMO_APIURL = ""

    /**
     * The URL list (App.URLs), as the getters below read it.
     */
    val URLs get() = App.URLs
    val SOCKET_APIURL: String
        get() {
            // The book type picks the socket key: "HKD" gives "SOCKET_APIURL_HKD", and any other
            // value, USD included, falls back to "SOCKET_APIURL_USD".
            val key = when (App.preferences.bookType) {
                Def.BOOK_TYPE_HKD -> "SOCKET_APIURL_HKD"
                else -> "SOCKET_APIURL_USD"
            }
            return App.URLs.getValue(key)
        }
    val YOUTUBE_API_KEY: String get() =  App.URLs.getValue("YOUTUBEAPIKEY")
    val YOUTUBE_PLAYLISTID: String get() =  App.URLs.getValue("YOUTUBEPLAYLIST")
    /**
     * LIVE_URLS, DEMO_URLS and VISITOR_URLS all call the same Logic.getAPIURLs() on every read.
     */
    val LIVE_URLS get() = Logic.getAPIURLs()
    val DEMO_URLS get() = Logic.getAPIURLs()
    val VISITOR_URLS get() = Logic.getAPIURLs()
    /**
     * Always reads the USD live entry, whatever the book type, using indexing rather than
     * getValue.
     */
    val VISITOR_APIURL get() = App.URLs["LIVE_APIURL_USD"]
}
