/*
 * Runs two risk-based authentication flows, one after login and one for orders, and publishes
 * their progress as a single combined StateFlow. startRiskBasedAuth fetches an SSO key when login
 * succeeded, then sends NGAPIRBAuthForOtherChannel. An OK reply stores the member session and the
 * statuses, and a CONFIRMING or RISK login status starts polling NGAPIGetRiskJudgeOtherChannel up
 * to pollingCount times, opening the web view on RISK. Order polling reuses the stored
 * OrderRBInfo: it checks once a minute and sends a request only when 25 minutes have passed since
 * sessionTime. Most polling entry points first check isLiveLogin() and reset when it is false, and
 * the reset variants differ only in whether they also clear the settings and ssoRBAuthSession.
 */
package jp.co.ixriria.ispeedfx.auth

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Logic
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.fxapi.APIGetSSOKey
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetRiskJudgeOtherChannel
import jp.co.ixriria.ispeedfx.fxapi.NGAPIRBAuthForOtherChannel
import jp.co.ixriria.ispeedfx.fxapi.RBAuthActionType
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.SSOSystemCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ログインRiskBase認証と発注RiskBase認証のヘルパークラス
 */
class RiskBasedAuthHelper {

    /**
     * 送信フラグ [riskBasedSendFlag]
     */
    var riskBasedSendFlag: Boolean = DEFAULT_RISK_BASED_SEND_FLAG
        /**
         * Written only by setRBSettings and resetRBSettings, so outside code can read the flag but
         * not change it.
         */
        private set

    /**
     * ポーリング間隔 [pollingInterval]
     */
    private var pollingInterval: Long = DEFAULT_POLLING_INTERVAL.toLong()

    /**
     * ポーリング回数 [pollingCount]
     */
    private var pollingCount: Int = DEFAULT_POLLING_COUNT

    /**
     * 現在のログインリスク状態 [currentRiskJudgeStatus]
     */
    private var currentRiskJudgeStatus: RiskJudgeStatus? = null

    /**
     * 現在の発注リスク状態 [currentRiskJudgeStatusOrder]
     */
    private var currentRiskJudgeStatusOrder: RiskJudgeStatus? = null

    /**
     * 発注のポーリング情報 [orderPollingInfo]
     */
    private var orderPollingInfo: OrderPollingInfo? = null

    /**
     * ログインのポーリング情報 [PollingInfo.memberSessionId]
     */
    private var pollingInfo: PollingInfo? = null

    /**
     * リスクベース認証のセッションIDを保持する
     */
    var ssoRBAuthSession: String? = null
        /**
         * Set from the member session of an OK risk-based reply; it is cleared when a new
         * authentication starts and by reset().
         */
        private set

    /**
     * is live login event
     */
    var isLiveLogin: () -> Boolean = { false }

    /**
     * open web view event
     */
    var openWebView: (String, Boolean) -> Unit = { _, _ -> }

    /**
     * WebView情報 [webViewInfo]
     */
    private var webViewInfo: WebViewInfo? = null

    /**
     * 発注RB情報を保持するストリームの実体[_orderRBInfo]
     *
     * _から始まる変数はprivate変数
     */
    private val _orderRBInfo = MutableStateFlow<OrderRBInfo?>(null)

    /**
     * ログインのリスクベース認証済ステータスを保持するストリームの実体[_hasFinishedLoginRiskBasedAuth]
     */
    private val _hasFinishedLoginRiskBasedAuth = MutableStateFlow(false)

    /**
     * 発注のリスクベース認証の必要有無を保持するストリームの実体[_shouldDoOrderRiskBasedAuth]
     */
    private val _shouldDoOrderRiskBasedAuth = MutableStateFlow(false)

    /**
     * 発注のリスクベース認証のWebView表示の必要有無を保持するストリーム実体[_shouldShowOrderRiskBasedAuthWebView]
     */
    private val _shouldShowOrderRiskBasedAuthWebView = MutableStateFlow(false)

    /**
     * 発注のリスクベースのポーリングをしているか否かを保持するストリームの実体[_hasStartedOrderPolling]
     */
    private val _hasStartedOrderPolling = MutableStateFlow(false)

    /**
     * [combine] を使って複数の値をひとまとめにしたStateFlow
     */
    val state = combine(
        _orderRBInfo,
        _hasFinishedLoginRiskBasedAuth,
        _shouldDoOrderRiskBasedAuth,
        _shouldShowOrderRiskBasedAuthWebView,
        _hasStartedOrderPolling
    ) { orderRBInfo, hasFinishedLoginRiskBasedAuth, shouldDoOrderRiskBasedAuth, shouldShowOrderRiskBasedAuthWebView, hasStartedOrderPolling ->
        OrderRiskBasedAuthState(
            info = orderRBInfo,
            hasFinishedLoginRiskBasedAuth = hasFinishedLoginRiskBasedAuth,
            shouldDoOrderRiskBasedAuth = shouldDoOrderRiskBasedAuth,
            shouldShowOrderRiskBasedAuthWebView = shouldShowOrderRiskBasedAuthWebView,
            hasStartedOrderRBPolling = hasStartedOrderPolling
        )
    }.stateIn(
        scope = CoroutineScope(Dispatchers.IO),
        // 購読者がいなくなってから5秒後に更新を停止する
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = OrderRiskBasedAuthState(
            info = null,
            hasFinishedLoginRiskBasedAuth = false,
            shouldDoOrderRiskBasedAuth = false,
            shouldShowOrderRiskBasedAuthWebView = false,
            hasStartedOrderRBPolling = false
        )
    )

    /**
     * AppStateから来る、該当機能で使用するデータの情報を設定する
     */
    fun setRBSettings(riskBasedSendFlag: Boolean, pollingInterval: Int, pollingCount: Int) {
        // These values outlive resetWithoutRBSettingsAndSsoRBAuthSession, so settings given before
        // startRiskBasedAuth remain in force for the polling it starts.
        this.riskBasedSendFlag = riskBasedSendFlag
        // Stored as Long because it is passed to PollingInfo.execute as the wait before the next
        // login poll.
        this.pollingInterval = pollingInterval.toLong()
        this.pollingCount = pollingCount
    }

    /**
     * RiskBasedAuthForOtherChannelリクエストを実行して、処理をポーリングを始める
     *
     * @param loginSucceeded ログイン結果（成功/失敗はBoolean）
     * @param loginId ログインID
     * @param deviceUUID デバイスUUID
     * @param lorsabexSessionId CaulisのセッションID
     *
     */
    fun startRiskBasedAuth(
        loginSucceeded: Boolean,
        loginId: String,
        deviceUUID: String,
        lorsabexSessionId: String
    ) {
        // Stops any login or order polling still running from an earlier attempt and returns every
        // flow to its initial value, while keeping the settings from setRBSettings.
        resetWithoutRBSettingsAndSsoRBAuthSession()
        clearSsoRBAuthSession()

        /**
         * ログインが失敗した場合
         */
        if (!loginSucceeded) {
            authOtherChannel(
                loginResult = loginSucceeded,
                loginId = loginId,
                deviceUUID = deviceUUID,
                lorsabexSessionId = lorsabexSessionId,
            )
            return
        }

        // When the factory returns null, or the call ends in an error, a null result or a blank
        // key, the risk-based request is never sent and the state stays reset.
        Logic.createAPIGetSSOKey(SSOSystemCode.EXISTING_FX)?.invoke { _, result, error ->
            if (error != null) {
                // エラーの場合は何もしない
                return@invoke
            }

            if (result == null) {
                // エラーの場合は何もしない
                return@invoke
            }
            // Only the first row is used, and it must be an APIGetSSOKey.Row for its key to be
            // read.
            val ssoKey = (result.rows?.firstOrNull() as? APIGetSSOKey.Row)?.ssoKey
            if (ssoKey.isNullOrBlank()) {
                return@invoke
            }

            authOtherChannel(
                loginResult = loginSucceeded,
                loginId = loginId,
                deviceUUID = deviceUUID,
                lorsabexSessionId = lorsabexSessionId,
                lorsabexSsoKey = ssoKey
            )
        }
    }

    /**
     * リスクベース認証
     *
     * [NGAPIRBAuthForOtherChannel]を実行して戻り値を処理をする
     *
     * @param loginResult ログイン結果（成功/失敗はBoolean）
     * @param loginId ログインID
     * @param deviceUUID デバイスUUID
     * @param lorsabexSessionId CaulisのセッションID
     * @param lorsabexSsoKey SSOキー
     */
    private fun authOtherChannel(
        loginResult: Boolean,
        loginId: String,
        deviceUUID: String,
        lorsabexSessionId: String,
        lorsabexSsoKey: String? = null,
    ) {
        // logindigest carries the SSO key only on the success path; the failure path passes the
        // null default.
        NGAPIRBAuthForOtherChannel(
            loginId = loginId,
            actionType = if (loginResult) {
                RBAuthActionType.LOGIN_SUCCEEDED
            } else {
                RBAuthActionType.LOGIN_FAILED
            },
            deviceUUID = deviceUUID,
            lorsabexSessionId = lorsabexSessionId,
            passKeyLogin = App.isPassKeyLogin,
            logindigest = lorsabexSsoKey
        ).invoke { _, result, error ->
            if (result == null) {
                // エラーの場合は何もしない
                return@invoke
            }
            // エラーの場合は何もしない
            if (error != null) {
                return@invoke
            }
            // For a failed login the call is only a report, so its reply never changes state.
            if (!loginResult) {
                return@invoke
            }
            val row = result.rows.firstOrNull() as? NGAPIRBAuthForOtherChannel.Row
            if (row == null) {
                return@invoke
            }
            // Any result other than OK leaves the state as reset by startRiskBasedAuth, with no
            // session recorded.
            if (row.result != RBAuthResult.OK) {
                return@invoke
            }

            // リスクベース認証のセッション情報をセット
            setOrderRBInfo(row.memberSessionId)

            // ログインと発注のリスクステータスをセットし、stateを更新
            setRiskJudgeStatusAndUpdateState(
                row.riskJudgeStatus, row.riskJudgeStatusOrder
            )

            // Set after the flows are updated, so the same member session id feeds both
            // OrderRBInfo and this property.
            ssoRBAuthSession = row.memberSessionId

            val riskJudgeStatus = row.riskJudgeStatus

            // ログインのリスクベース認証が確認中またはリスクありの場合のみポーリングする
            if (riskJudgeStatus != RiskJudgeStatus.CONFIRMING && riskJudgeStatus != RiskJudgeStatus.RISK) {
                return@invoke
            }

            // A null member session id ends the flow here, because polling has nothing to query
            // with.
            startPolling(row.memberSessionId ?: return@invoke)
        }
    }

    /**
     * ログインでのリスクベース認証のポーリングを実行して戻り値を処理をする(NGAPIGetRiskJudgeOtherChannel)
     *
     * @param memberSessionId リスクベース認証seesionID
     *
     */
    private fun startPolling(memberSessionId: String) {
        // Cancels any earlier chain first, so only one login polling chain runs at a time.
        resetPolling()

        //ライブ口座でログイン済みか確認する
        if (!isLiveLogin()) {
            return
        }

        // pollingInfo holds the chain's state; clearing it to null is how the rest of the class
        // stops the loop.
        pollingInfo = PollingInfo(memberSessionId)

        executePolling()
    }

    /**
     * ログインでのリスクベース認証のポーリング実行をリセットし、
     * ポーリング情報をリセットする
     */
    fun resetPolling() {
        // resetPolling can be called at any time and does nothing when no chain exists.
        pollingInfo?.stopPolling()
        pollingInfo = null
    }

    /**
     * ログインでのリスクベース認証のポーリングを実行して戻り値を処理をする
     *
     */
    private fun executePolling() {
        // ライブ口座でログイン済みか
        if (!isLiveLogin()) {
            // Checked before every request, because each scheduled repeat re-enters this method.
            resetPolling()
            return
        }

        val memberSessionId = pollingInfo?.memberSessionId ?: return

        NGAPIGetRiskJudgeOtherChannel(
            memberSessionId = memberSessionId
        ).invoke { _, result, _ ->

            // ライブ口座でログイン済みか再度確認する
            if (!isLiveLogin()) {
                // Checked again after the reply, because the user may have left the live login
                // while the request was in flight.
                resetPolling()
                return@invoke
            }

            // ログインにおけるリスク判定のポーリング
            val pollingInfo = this.pollingInfo ?: return@invoke
            // The count grows for every reply, including one without a usable row, so failed
            // responses also use up attempts.
            pollingInfo.countUp()

            val row = result?.rows?.firstOrNull() as? NGAPIGetRiskJudgeOtherChannel.Row
            if (row != null) {
                // リスク判定状態をセットし、stateを更新
                setRiskJudgeStatusAndUpdateState(
                    row.riskJudgeStatus, row.riskJudgeStatusOrder
                )

                // Example: CONFIRMING falls through to the count check; RISK opens the login web
                // view and stops; any other status, including null, marks login as finished and
                // stops.
                when (row.riskJudgeStatus) {
                    RiskJudgeStatus.CONFIRMING -> {
                        // ログインのリスクベース認証待ちの場合は、この後に処理を続ける
                    }

                    // On RISK, webViewInfo is recorded before openWebView, so onWebViewResume and
                    // clearWebViewInfo can match the view that was opened.
                    RiskJudgeStatus.RISK -> {
                        //ネイティブのWebview画面をだす
                        webViewInfo = WebViewInfo(
                            memberSessionId = memberSessionId,
                            isLoginRB = true
                        )

                        // WebViewを開く
                        openWebView(memberSessionId, true)
                        resetPolling()
                        return@invoke
                    }

                    else -> {
                        // ログインのリスクベース認証完了を反映する
                        setHasFinishedLoginRiskBasedAuth(true)
                        resetPolling()
                        return@invoke
                    }
                }
            }

            // 設けられているポーリング回数分リクエストが行われたら、ポーリング情報をリセットして処理を終了する
            if (pollingInfo.currentPollingCount >= pollingCount) {
                resetPolling()
                return@invoke
            }

            // ループ処理
            this.pollingInfo?.execute(pollingInterval) {
                // The next round goes through executePolling again, so it repeats the live-login
                // and null-chain checks.
                executePolling()
            }
        }
    }

    /**
     * 発注のリスクベース認証のポーリング処理を開始する
     */
    fun startOrderRBPolling() {
        // ライブ口座でログイン済みか確認する
        if (!isLiveLogin()) {
            reset()
            return
        }

        // Marked as started even when no OrderRBInfo exists yet, in which case nothing is polled.
        _hasStartedOrderPolling.value = true

        val orderRBInfo = _orderRBInfo.value ?: return
        // The member session and its last refresh time are copied from the stored OrderRBInfo when
        // the order chain is created.
        orderPollingInfo = OrderPollingInfo(
            memberSessionId = orderRBInfo.memberSessionId,
            sessionTime = orderRBInfo.sessionTime
        )

        requestOrderRBPollingIfNeed()
    }

    /**
     * sessionTimeから25分経過しているとき、requestOrderRBPollingをsessionTimeが25分以内の時、sleepOrderRBPollingIntervalを行う
     */
    fun requestOrderRBPollingIfNeed() {
        // ライブ口座でログイン済みか確認する
        if (!isLiveLogin()) {
            reset()
            return
        }

        val sessionTime = _orderRBInfo.value?.sessionTime ?: return
        // Example: with sessionTime at 0, a check at 24 minutes waits another minute, and a check
        // at 25 minutes or later sends the request.
        if (getCurrentTime() - sessionTime >= ORDER_RB_REQUEST_POLLING_INTERVAL) {
            requestOrderRBPolling()
        } else {
            sleepOrderRBPollingInterval()
        }
    }

    /**
     * 有効時間25分のRBログインセッションIDを有効とするために、リスクベース認証のポーリングをし、戻り値を処理する
     */
    fun requestOrderRBPolling() {
        // ライブ口座でログイン済みか確認する
        if (!isLiveLogin()) {
            reset()
            return
        }

        // A null OrderRBInfo ends the call silently, which happens after any reset.
        val memberSessionId = _orderRBInfo.value?.memberSessionId ?: return

        NGAPIGetRiskJudgeOtherChannel(memberSessionId).invoke { _, result, error ->
            if (error != null) {
                // システムエラーの場合は処理を終了
                resetOrderRBPolling()
                return@invoke
            }

            // A reply without a usable row neither refreshes sessionTime nor schedules another
            // check.
            val row = result?.rows?.firstOrNull() as? NGAPIGetRiskJudgeOtherChannel.Row
                ?: return@invoke

            // ポーリング結果本文の検査
            if (row.result == RBAuthResult.OK &&
                row.riskJudgeStatusOrder != RiskJudgeStatus.RISK
            ) {
                // リスク判定なし
                resetOrderRBPolling()
                return@invoke
            }

            // Renewing sessionTime restarts the 25-minute window, so the next request is due 25
            // minutes after this reply.
            updateSessionTime()
            sleepOrderRBPollingInterval()
        }
    }

    /**
     * 発注のポーリング間隔だけ待機してから、再度リクエストの要否を判定する
     */
    private fun sleepOrderRBPollingInterval() {
        // The safe-call assignment evaluates launch only while orderPollingInfo exists, so after
        // resetOrderRBPolling sets it to null no further wait is scheduled.
        orderPollingInfo?.job = orderPollingInfo?.coroutineScope?.launch {
            try {
                // ORDER_POLLING_INTERVAL is 60,000 ms, so each wait lasts one minute before
                // requestOrderRBPollingIfNeed decides again.
                delay(ORDER_POLLING_INTERVAL)
                requestOrderRBPollingIfNeed()
            } catch (e: Throwable) {
                // A cancelled job throws CancellationException out of delay, and this catch only
                // logs it, so cancellation ends the chain quietly.
                App.logD(TAG, "sleepOrderRBPollingInterval() error:$e")
            }
        }
    }

    /**
     * 発注のリスクベース認証のポーリング処理を終了する
     */
    fun stopOrderRBPolling() {
        // ライブ口座でログイン済みか確認する
        if (!isLiveLogin()) {
            reset()
            return
        }

        // Cancels only the running job and keeps orderPollingInfo, which is what lets
        // restartOrderRBPolling resume later.
        orderPollingInfo?.cancel()
    }

    /**
     * 発注のリスクベース認証のポーリング処理を再開する
     */
    fun restartOrderRBPolling() {
        // ライブ口座でログイン済みか確認する
        if (!isLiveLogin()) {
            reset()
            return
        }

        // Returns if the chain was reset or the order web view is flagged to be shown, because
        // showing that view stops polling on purpose.
        if (orderPollingInfo == null || _shouldShowOrderRiskBasedAuthWebView.value) {
            return
        }
        requestOrderRBPollingIfNeed()
    }

    /**
     * 発注のリスクベース認証のポーリング処理をリセットする
     */
    private fun resetOrderRBPolling() {
        // Unlike stopOrderRBPolling, this also drops orderPollingInfo, so neither restart nor a
        // pending wait can continue the chain.
        orderPollingInfo?.cancel()
        orderPollingInfo = null
    }

    /**
     * True only after onWebViewResume has matched the web view currently recorded.
     */
    fun isShowWebView(): Boolean {
        return webViewInfo?.isShow == true
    }

    /**
     * 発注のリスクベース認証画面を表示する
     */
    fun showOrderRiskBasedAuthWebView() {
        // ポーリング処理を停止する
        resetOrderRBPolling()

        // Polling is stopped before this check, so a missing OrderRBInfo still leaves order
        // polling stopped with no web view.
        val memberSessionId = _orderRBInfo.value?.memberSessionId ?: return

        webViewInfo = WebViewInfo(
            memberSessionId = memberSessionId,
            isLoginRB = false
        )

        // WebViewを開く
        openWebView(memberSessionId, false)
    }

    /**
     * Marks the recorded web view as shown only when both the session id and the login/order kind
     * match; a callback from any other view is ignored.
     */
    fun onWebViewResume(
        memberSessionId: String?,
        isLoginRB: Boolean?
    ) {
        webViewInfo?.let { webViewInformationInProgress ->
            val isNowWebViewInCallback =
                webViewInformationInProgress.memberSessionId == memberSessionId
                        && webViewInformationInProgress.isLoginRB == isLoginRB
            if (isNowWebViewInCallback) {
                webViewInfo = webViewInformationInProgress.copy(isShow = true)
            }
        }
    }

    /**
     * With a session id given, the recorded view is dropped only when its id matches; with none
     * given, it is dropped unconditionally.
     */
    fun clearWebViewInfo(
        memberSessionId: String? = null,
        isLoginRB: Boolean? = null
    ) {
        if (memberSessionId != null) {
            // isLoginRBに関わらず、memberSessionIdにヒットする場合のみWebView情報を破棄する
            if (webViewInfo?.memberSessionId == memberSessionId) {
                webViewInfo = null
            }
        } else {
            // memberSessionIdに関わらず、WebView情報を破棄する
            webViewInfo = null
        }

        // true is the login web view ending, false the order web view ending, and null resets
        // everything including ssoRBAuthSession.
        when (isLoginRB) {
            true -> {
                // ログインRBが完了したことを反映する
                setHasFinishedLoginRiskBasedAuth(true)
                // 発注RBが不要な場合、SSOセッション以外をリセットする
                if (_shouldDoOrderRiskBasedAuth.value.not()) {
                    resetWithoutSsoRBAuthSession()
                }
            }

            false -> {
                // 発注RBの完了。SSOセッション以外をリセットする
                resetWithoutSsoRBAuthSession()
            }

            else -> {
                //　全てを初期化する
                reset()
            }
        }
    }

    /**
     * Restores the defaults: send flag true, 5,000 ms interval and 3 polls.
     */
    fun resetRBSettings() {
        riskBasedSendFlag = DEFAULT_RISK_BASED_SEND_FLAG
        pollingInterval = DEFAULT_POLLING_INTERVAL.toLong()
        pollingCount = DEFAULT_POLLING_COUNT
    }

    /**
     * Stops both polling chains and returns every flow to the state's initial values, while
     * keeping the settings and ssoRBAuthSession.
     */
    private fun resetWithoutRBSettingsAndSsoRBAuthSession() {
        resetPolling()
        resetOrderRBPolling()

        currentRiskJudgeStatus = null
        currentRiskJudgeStatusOrder = null
        _orderRBInfo.value = null
        _hasFinishedLoginRiskBasedAuth.value = false
        _shouldDoOrderRiskBasedAuth.value = false
        _shouldShowOrderRiskBasedAuthWebView.value = false
        _hasStartedOrderPolling.value = false
    }

    /**
     * Also restores the default settings, so a later flow uses them unless setRBSettings is called
     * again.
     */
    private fun resetWithoutSsoRBAuthSession() {
        resetRBSettings()
        resetWithoutRBSettingsAndSsoRBAuthSession()
    }

    /**
     * The only reset that also clears ssoRBAuthSession.
     */
    fun reset() {
        resetWithoutSsoRBAuthSession()
        clearSsoRBAuthSession()
    }

    /**
     * リスクベース認証のステータスをセットして、ストリームを更新する
     *
     * @param riskJudgeStatus ログインのリスクベース認証のステータス
     * @param riskJudgeStatusOrder 発注のリスクベース認証のステータス
     */
    fun setRiskJudgeStatusAndUpdateState(
        riskJudgeStatus: RiskJudgeStatus?,
        riskJudgeStatusOrder: RiskJudgeStatus?
    ) {
        // These fields are overwritten on every call, including with null.
        currentRiskJudgeStatus = riskJudgeStatus
        currentRiskJudgeStatusOrder = riskJudgeStatusOrder

        // Example: a login status of RISK_VERIFIED sets the finished flag; CONFIRMING or RISK
        // leave it as it was, and nothing here sets it back to false.
        when (riskJudgeStatus) {
            // ログインのリスクベース認証が完了した場合
            RiskJudgeStatus.NO_RISK,
            RiskJudgeStatus.RISK_VERIFIED,
            RiskJudgeStatus.EXCLUDED -> {
                setHasFinishedLoginRiskBasedAuth(true)
            }

            else -> {}
        }

        when (riskJudgeStatusOrder) {
            // A RISK order status raises the flag; no branch here lowers it again.
            RiskJudgeStatus.RISK -> {
                // 発注のリスクベース認証が必要な場合
                setShouldDoOrderRiskBasedAuth(true)
            }

            else -> {
                // 発注のリスクベース認証は行わない、ただし、すでに開始されている場合は終了する
                if (_shouldDoOrderRiskBasedAuth.value && _hasStartedOrderPolling.value) {
                    resetOrderRBPolling()
                }
            }
        }
    }

    private fun clearSsoRBAuthSession() {
        ssoRBAuthSession = null
    }

    /**
     * リスクベース認証のセッション情報をセットして、ストリームを更新する
     */
    private fun setOrderRBInfo(memberSessionId: String?) {
        // A null id clears OrderRBInfo, so order polling has nothing to work from afterwards.
        _orderRBInfo.value = if (memberSessionId == null) {
            null
        } else {
            // sessionTime starts at the moment of the successful reply, which begins the first
            // 25-minute window.
            OrderRBInfo(
                memberSessionId = memberSessionId,
                sessionTime = getCurrentTime()
            )
        }
    }

    /**
     * sessionTimeを現在時刻に更新する
     */
    private fun updateSessionTime() {
        // Does nothing when OrderRBInfo is null, because the safe call yields null again.
        _orderRBInfo.value = _orderRBInfo.value?.copy(
            sessionTime = getCurrentTime()
        )
    }

    /**
     * ログインのリスクベース認証ステータスを保持するストリームを更新する
     */
    private fun setHasFinishedLoginRiskBasedAuth(hasFinishedLoginRiskBasedAuth: Boolean) {
        _hasFinishedLoginRiskBasedAuth.value = hasFinishedLoginRiskBasedAuth
    }

    /**
     * 発注のリスクベース認証ステータスを保持するストリームを更新する
     */
    private fun setShouldDoOrderRiskBasedAuth(shouldDoOrderRiskBasedAuth: Boolean) {
        _shouldDoOrderRiskBasedAuth.value = shouldDoOrderRiskBasedAuth
    }

    /**
     * 発注のリスクベース認証のWebView表示の必要有無を保持するストリームを更新する
     */
    fun setShouldShowOrderRiskBasedAuthWebView(shouldShowOrderRiskBasedAuthWebView: Boolean) {
        // Public because callers decide when the order web view should be shown;
        // restartOrderRBPolling will not resume while it is true.
        _shouldShowOrderRiskBasedAuthWebView.value = shouldShowOrderRiskBasedAuthWebView
    }

    companion object {
        private const val KEY_WEB_VIEW_URL = "RiskBasedWebView"
        private const val ORDER_FLAG_PARAMETER = "&orderFlg=1"

        /**
         * Compared with getCurrentTime() minus sessionTime to decide whether an order polling
         * request is due.
         */
        const val ORDER_RB_REQUEST_POLLING_INTERVAL = 1_500_000L // 25分
        const val ORDER_POLLING_INTERVAL = 60_000L // 1分

        /**
         * [KEY_WEB_VIEW_URL]をもとにWebViewのURLを生成する
         *
         * @param memberSessionId リスクベース認証 response データ区分ごとの詳細内容「SessionID」
         * @param isLoginRB ログインRBの場合trueを設定
         * @return WebViewのURL
         */
        fun getWebViewUrl(memberSessionId: String, isLoginRB: Boolean): String {
            val webViewUrl =
                String.format(Addresses.LIVE_URLS[KEY_WEB_VIEW_URL]!!, memberSessionId)
            return if (isLoginRB) {
                webViewUrl
            } else {
                // The order variant is the same URL with ORDER_FLAG_PARAMETER appended as is.
                webViewUrl + ORDER_FLAG_PARAMETER
            }
        }

        /**
         * 送信可能フラグ
         */
        const val DEFAULT_RISK_BASED_SEND_FLAG = true

        /**
         * ポーリング間隔のデフォルト値
         */
        const val DEFAULT_POLLING_INTERVAL = 5_000

        /**
         * ポーリング回数のデフォルト値
         */
        const val DEFAULT_POLLING_COUNT = 3

        private const val TAG = "RiskBasedAuthHelper"
    }
}
