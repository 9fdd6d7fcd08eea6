/*
 * Main-message event that carries the TRADING_CHART_ONBOARDING_CLOSE event type and nothing else.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.NGEventType

class TradingChartOnboardingCloseEvent : MainMessageEvent(NGEventType.TRADING_CHART_ONBOARDING_CLOSE)
