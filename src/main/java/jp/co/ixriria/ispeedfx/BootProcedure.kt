/*
 * Drives app startup as a step-by-step state machine that is meant to be run many times: each call
 * to process starts any request whose holder field is still null, then returns at the first step
 * that is still waiting on a request or on the user. A request callback posts NextBootProcessEvent
 * on success, or clears its holder and posts NetworkErrorEvent on failure so the next call sends
 * it again. Progress depends on process being called again after those events. All state lives in
 * this object's fields and stays until reset. The steps run in this order: URL list, system info
 * and connect flag, notice, maintenance, version, a batch of parallel fetches, app lock, and
 * finally the login or push hand-off.
 */
package jp.co.ixriria.ispeedfx

import android.os.Bundle
import jp.co.ixriria.ispeedfx.api.APIGetSymbolList
import jp.co.ixriria.ispeedfx.api.APIGetSystemData
import jp.co.ixriria.ispeedfx.api.HttpAPIClient
import jp.co.ixriria.ispeedfx.dialogs.VersionConfirmDialog
import jp.co.ixriria.ispeedfx.foundation.extension.showDialog
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetMultibandSetting
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetDownloadURL
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetVersionInfo
import jp.co.ixriria.ispeedfx.http.GetCheckDemoPromotionFlag
import jp.co.ixriria.ispeedfx.http.GetCheckSiteCatalyst
import jp.co.ixriria.ispeedfx.http.GetEmergencyInfo
import jp.co.ixriria.ispeedfx.http.GetMemberXML
import jp.co.ixriria.ispeedfx.http.GetReviewInfo
import jp.co.ixriria.ispeedfx.http.GetSystemConnectFlag
import jp.co.ixriria.ispeedfx.http.GetSystemInfo
import jp.co.ixriria.ispeedfx.http.GetURLList
import jp.co.ixriria.ispeedfx.http.GetVersionInfo
import jp.co.ixriria.ispeedfx.http.GetVisitorXML
import jp.co.ixriria.ispeedfx.http.GetWeekendFlag
import jp.co.ixriria.ispeedfx.http.HttpGetClient
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.Symbols
import org.greenrobot.eventbus.EventBus

object BootProcedure {
    private const val TAG = "BootProcedure"

    /**
     * One-shot step flags: each goes true once its step has run, so later calls skip that step
     * until reset clears it.
     */
    private var informationConfirmed = false
    private var maintenanceConfirmed = false
    /**
     * The OLD-version branch returns without setting this, so boot stays at the version step until
     * code elsewhere sets it to true.
     */
    var versionConfirmed = false // 最新でない時にユーザーが選択する
    private var reviewFlagRefreshed = false
    /**
     * Guards the final hand-off. reset does not clear it, so the login or push branch runs at most
     * once for the life of this object.
     */
    private var completed = false

    /**
     * Each request holder is null when its request has not started or has failed. Once set, it
     * keeps later calls from sending the same request again, and its isCompleted() drives the wait
     * gates.
     */
    private var getURLList: GetURLList? = null

    private var getSystemInfo: GetSystemInfo? = null
    private var getSystemConnectFlag: GetSystemConnectFlag? = null

    private var getVersionInfo: GetVersionInfo? = null

    private var getReviewInfo: GetReviewInfo? = null
    private var getWeekendFlag: GetWeekendFlag? = null
    private var getCheckSiteCatalyst: GetCheckSiteCatalyst? = null
    private var getMemberXML: GetMemberXML? = null
    private var getVisitorXML: GetVisitorXML? = null
    private var apiGetSystemData: APIGetSystemData? = null
    private var apiGetSymbolList: APIGetSymbolList? = null
    private var getCheckDemoPromotionFlag: GetCheckDemoPromotionFlag? = null
    var getEmergencyInfo: GetEmergencyInfo? = null


    /**
     * Clears the holders and flags so the next process call fetches and confirms again. It leaves
     * getURLList, getCheckDemoPromotionFlag, getEmergencyInfo and completed untouched, so those
     * are not sent or run again.
     */
    fun reset() {
        getSystemInfo = null
        getSystemConnectFlag = null

        getVersionInfo = null
        getReviewInfo = null
        getWeekendFlag = null
        getCheckSiteCatalyst = null
        getMemberXML = null
        getVisitorXML = null
        apiGetSystemData = null
        apiGetSymbolList = null

        informationConfirmed = false
        maintenanceConfirmed = false
        reviewFlagRefreshed = false
        versionConfirmed = false
    }

    fun process(activity: MainActivity) {
        if (!App.isBootComplete) {
            activity.showSplashScreen()
        }

        if (getURLList == null) {
            // The language picks the URL list file: "zh-CN" selects the Zh-Hans file, "zh-TW" the
            // Zh-Hant file, and any other value falls back to En.
            val path = when (App.preferences.language) {
                "zh-CN" -> "https://app-server.example/contents/smartphoneFX/system_info/urls-Zh-Hans.txt"
                "zh-TW" -> "https://app-server.example/contents/smartphoneFX/system_info/urls-Zh-Hant.txt"
                else -> "https://app-server.example/contents/smartphoneFX/system_info/urls-En.txt"
            }
            getURLList = GetURLList(path)
            // Any error here clears the holder so the list is fetched again. Success fills
            // App.URLs, which the API URLs and the download URL are read from.
            HttpGetClient.call(getURLList!!) { http ->
                if (http.isError) {
                    getURLList = null
                    EventBus.getDefault().post(NetworkErrorEvent())
                } else {
                    App.URLs = http.getMap()
                    API.apiURLs = Logic.getAPIURLs()

                    App.instance.setDownloadURL(NGAPIGetDownloadURL.Row().apply {
                        // getValue throws if the list lacks a DOWNLOAD_ANDROID entry.
                        url = App.URLs.getValue("DOWNLOAD_ANDROID")
                    })
                    EventBus.getDefault().post(NextBootProcessEvent())
                }
            }
        }
        // Every later request depends on the URL list, so nothing else starts while App.URLs is
        // empty. That covers both a pending download and a list that came back empty.
        if (App.URLs.isEmpty()) return

        /**
         * このサーバーへの通信はアプリを起動する度に行う
         */
        if (getSystemInfo == null) {
            getSystemInfo = GetSystemInfo()
            // Only a network error clears the holder here. Any other outcome stores getRow() and
            // moves boot on.
            HttpGetClient.call(getSystemInfo!!) { http ->
                if (http.isNetworkError) {
                    getSystemInfo = null
                    EventBus.getDefault().post(NetworkErrorEvent())
                } else {
                    App.instance.setSystemInfo(http.getRow())
                    EventBus.getDefault().post(NextBootProcessEvent())
                }
            }
        }

        /**
         * このサーバーへの通信はアプリを起動する度に行う
         */
        if (getSystemConnectFlag == null) {
            getSystemConnectFlag = GetSystemConnectFlag()
            HttpGetClient.call(getSystemConnectFlag!!) { http ->
                if (http.isNetworkError) {
                    getSystemConnectFlag = null
                    EventBus.getDefault().post(NetworkErrorEvent())
                } else {
                    App.instance.setSystemConnectFlag(http.getRow())
                    EventBus.getDefault().post(NextBootProcessEvent())
                }
            }
        }

        // The !! is safe to rely on because both holders were assigned earlier in this same call.
        // Boot waits here until both responses have arrived.
        if (!getSystemInfo!!.isCompleted()) return
        if (!getSystemConnectFlag!!.isCompleted()) return

        /**
         * お知らせを表示
         */
        if (!informationConfirmed) {
            // The notice step only runs when an emergency info row exists with flag 0. If the row
            // is missing or the flag is non-zero, informationConfirmed stays false and the check
            // repeats on later calls.
            val emergencyFlag: Int? = App.emergencyInfoRow?.emergencyFlag
            if (emergencyFlag != null && emergencyFlag == 0) {
                informationConfirmed = true

                val flag = App.shouldShowSystemInformation()
                if (flag) {
                    // Boot pauses while the notice is on screen, and its close callback posts the
                    // event that resumes process.
                    App.showSystemInformation(activity) {
                        EventBus.getDefault().post(NextBootProcessEvent())
                    }
                    return
                }
            }
        }

        /**
         * メンテナンス中を確認
         */
        if (!maintenanceConfirmed) {
            // Maintenance is checked once per reset. Closing the maintenance screen resets all
            // state and finishes the activity, so the next launch starts over.
            maintenanceConfirmed = true

            if (App.isUnderMaintenance) {
                App.isBootComplete = false
                App.showSystemMaintenance(activity) {
                    reset()
                    activity.finish()
                }
            }
        }
        // Kept outside the one-shot block so every later call also stops here while maintenance is
        // on.
        if (App.isUnderMaintenance) return

        if (getVersionInfo == null) {
            getVersionInfo = GetVersionInfo()
            HttpGetClient.call(getVersionInfo!!) { http ->
                if (http.isError) {
                    getVersionInfo = null
                    EventBus.getDefault().post(NetworkErrorEvent())
                } else {
                    App.instance.setVersionInfo(http.getRow())
                    EventBus.getDefault().post(NextBootProcessEvent())
                }
            }
        }

        if (!getVersionInfo!!.isCompleted()) return

        /**
         * 最新かそれ以外かを選択する
         */
        if (!versionConfirmed) {
            // The outcome depends on the version type. UNKNOWN shows the invalid-version screen
            // and stops. OLD shows the confirm dialog on every call until versionConfirmed becomes
            // true. Any other type passes straight through.
            when (App.versionInfoRow!!.versionType) {
                NGAPIGetVersionInfo.VersionType.UNKNOWN -> {
                    versionConfirmed = true

                    App.showVersionInvalid(activity)
                    return // 故にここで止める
                }
                NGAPIGetVersionInfo.VersionType.OLD -> {
                    VersionConfirmDialog.show(activity.supportFragmentManager)
                    return // ここで選択させるので終わり
                }
                else -> {
                    versionConfirmed = true
                }
            }
        }

        // バージョンが不正な場合はここで止める
        if (App.versionInfoRow!!.versionType == NGAPIGetVersionInfo.VersionType.UNKNOWN) return

        // The requests from here down to GetCheckDemoPromotionFlag are all sent in the same call
        // without waiting for each other. The gates further down then wait for the ones boot
        // needs.
        if (getReviewInfo == null) {
            getReviewInfo = GetReviewInfo()
            HttpGetClient.call(getReviewInfo!!) { http ->
                if (http.isNetworkError) {
                    getReviewInfo = null
                    EventBus.getDefault().post(NetworkErrorEvent())
                } else {
                    App.checkReviewFlagRow = http.getRow()
                    EventBus.getDefault().post(NextBootProcessEvent())
                }
            }
        }

        if (getWeekendFlag == null) {
            getWeekendFlag = GetWeekendFlag()
            HttpGetClient.call(getWeekendFlag!!) { http ->
                if (http.isNetworkError) {
                    getWeekendFlag = null
                    EventBus.getDefault().post(NetworkErrorEvent())
                } else {
                    App.weekendFlagRow = http.getRow()
                    EventBus.getDefault().post(NextBootProcessEvent())
                }
            }
        }

        if (getCheckSiteCatalyst == null) {
            getCheckSiteCatalyst = GetCheckSiteCatalyst()
            HttpGetClient.call(getCheckSiteCatalyst!!) { http ->
                if (http.isNetworkError) {
                    getCheckSiteCatalyst = null
                    EventBus.getDefault().post(NetworkErrorEvent())
                } else {
                    App.instance.setSitecatalyst(http.getRow())
                    EventBus.getDefault().post(NextBootProcessEvent())
                }
            }
        }
        if (getMemberXML == null) {
            getMemberXML = GetMemberXML()
            HttpGetClient.call(getMemberXML!!) { http ->
                if (http.isNetworkError) {
                    getMemberXML = null
                    EventBus.getDefault().post(NetworkErrorEvent())
                } else {
                    App.updateMemberDynamicMenu(http.getRow())
                    EventBus.getDefault().post(NextBootProcessEvent())
                }
            }
        }
        if (getVisitorXML == null) {
            getVisitorXML = GetVisitorXML()
            HttpGetClient.call(getVisitorXML!!) { http ->
                if (http.isNetworkError) {
                    getVisitorXML = null
                    EventBus.getDefault().post(NetworkErrorEvent())
                } else {
                    App.updateVisitorDynamicMenu(http.getRow())
                    EventBus.getDefault().post(NextBootProcessEvent())
                }
            }
        }

        if (apiGetSystemData == null) {
            apiGetSystemData = APIGetSystemData()
            HttpAPIClient.call(apiGetSystemData!!) { api ->
                if (api.isError()) {
                    apiGetSystemData = null
                    EventBus.getDefault().post(NetworkErrorEvent())
                } else {
                    // A response without an error is assumed to carry systemTime. If it is null,
                    // the !! throws.
                    App.now = api.systemTime!!
                    EventBus.getDefault().post(NextBootProcessEvent())
                }
            }
        }

        /**
         * Symbols を更新後に MultibandSetting を取得
         */
        if (apiGetSymbolList == null) {
            apiGetSymbolList = APIGetSymbolList()
            HttpAPIClient.call(apiGetSymbolList!!) { api ->
                if (api.isError()) {
                    apiGetSymbolList = null
                    EventBus.getDefault().post(NetworkErrorEvent())
                } else {
                    // The next boot event is posted before the multiband request, so boot can
                    // finish before multiBandSettingRows is set. A null multiband result is
                    // ignored, and no retry follows.
                    Symbols.updateSymbols(api.response)
                    EventBus.getDefault().post(NextBootProcessEvent())

                    // The multiband request uses the codes from the symbol table just updated by
                    // updateSymbols.
                    val codes = Symbols.symbols.keys.toList()
                    APIGetMultibandSetting(codes).apply {
                        isPollingAPI = false
                    }.invoke { api, result, _ ->
                        result ?: return@invoke
                        App.multiBandSettingRows = result.rows
                    }
                }
            }
        }

        // No gate below waits for this request, so boot can finish before the demo promotion flag
        // arrives.
        if (getCheckDemoPromotionFlag == null) {
            getCheckDemoPromotionFlag = GetCheckDemoPromotionFlag()
            HttpGetClient.call(getCheckDemoPromotionFlag!!) { http ->
                if (http.isNetworkError) {
                    getCheckDemoPromotionFlag = null
                    EventBus.getDefault().post(NetworkErrorEvent())
                } else {
                    App.checkDemoPromotionFlagRow = http.getRow()
                    EventBus.getDefault().post(NextBootProcessEvent())
                }
            }
        }

        // The app lock step needs the review info and the weekend flag, so it waits only for those
        // two responses, not for the rest of the batch.
        if (!getReviewInfo!!.isCompleted()) return
        if (!getWeekendFlag!!.isCompleted()) return

        // The app lock check (which refreshes the review flag when no lock is shown) needs both the
        // review info and the weekend flag, and runs once per reset.
        if (!reviewFlagRefreshed) {
            App.instance.applicationLock()
            reviewFlagRefreshed = true
        }

        // The rest of the batch must arrive before the activity is told that boot is complete.
        if (!getCheckSiteCatalyst!!.isCompleted()) return
        if (!getMemberXML!!.isCompleted()) return
        if (!getVisitorXML!!.isCompleted()) return
        if (!apiGetSystemData!!.isCompleted()) return
        if (!apiGetSymbolList!!.isCompleted()) return

        // Runs only while App.isBootComplete is false, so a repeat pass after boot does not call
        // onBootCompleted again.
        if (!App.isBootComplete) {
            activity.onBootCompleted()
        }

        // スタートアップのアラート＆プロモーション
        if (!App.isNotificationEnabled && !App.isAlertPromotionConfirmed) {
            activity.showAlertPromoForBoot()
            return
        }

        if (completed) return

        /**
         * 新着通知から起動された場合
         */
        if (activity.isStartByTFAPush) {
            // A launch from any of these push notifications marks boot complete without opening
            // the login screen. The member information value counts as a push launch whenever it
            // is non-zero.
            completed = true
        } else if (activity.isStartByExecutionPushHK) {
            completed = true
        } else if (activity.isStartByProfitAndLossPushHK) {
            completed = true
        } else if (activity.isStartByMemberInformationPushHK != 0) {
            completed = true
        } else {
            /**
             * 緊急告知を取得してログイン画面を表示
             */
            getEmergencyInfo = GetEmergencyInfo()
            // This callback never checks for errors. If emergencyInfoRow is null, the login screen
            // gets flag 0 and an empty title and message.
            HttpGetClient.call(getEmergencyInfo!!) { http ->
                App.instance.setEmergencyInfo(http.getRow())

                // 緊急告知のフラグ
                val flag: Int = App.emergencyInfoRow?.emergencyFlag ?: 0
                // 緊急告知のタイトル
                val title: String = App.emergencyInfoRow?.emergencyTitle ?: ""
                // 緊急告知の内容
                val message: String = App.emergencyInfoRow?.emergencyMessage ?: ""

                // The emergency values go to LoginFragment as arguments under the ArgumentKeys
                // constants.
                val arguments = Bundle().apply {
                    putInt(ArgumentKeys.EMERGENCY_FLAG, flag)
                    putString(ArgumentKeys.EMERGENCY_TITLE, title)
                    putString(ArgumentKeys.EMERGENCY_MESSAGE, message)
                }

                val loginFragment = LoginFragment().apply {
                    this.arguments = arguments
                }

                activity.rootView.showDialog(loginFragment)
            }

            // Set right after the request is sent, before its callback runs, so a later call
            // returns at the completed check and does not send the request again.
            completed = true
        }

        // Only reached in the call that sets completed, because every later call returns at the
        // completed check first.
        activity.trendLineMenuButtonStateResetSave(false) // MENUボタンと値をfalseにリセット
    }
}
