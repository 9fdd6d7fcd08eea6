/*
 * Suspending handler that maps an order risk-based auth state to an action on
 * app.riskBasedAuthHelper. Showing the web view takes precedence over starting polling, and
 * otherwise nothing happens.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.auth.OrderRiskBasedAuthState

internal class OrderRiskBasedAuthStateHandler(private val app: App) {

    internal suspend operator fun invoke(state: OrderRiskBasedAuthState) {
        when {
            state.shouldShowOrderRBWebView() ->
                app.riskBasedAuthHelper.showOrderRiskBasedAuthWebView()

            state.shouldStartOrderRBPolling() ->
                app.riskBasedAuthHelper.startOrderRBPolling()

            else -> {}
        }
    }

}
