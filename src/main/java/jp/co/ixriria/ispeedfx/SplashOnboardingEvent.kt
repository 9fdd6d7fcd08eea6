/*
 * Main-message event that carries the SPLASH_ONBOARDING event type and nothing else.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.NGEventType

class SplashOnboardingEvent : MainMessageEvent(NGEventType.SPLASH_ONBOARDING)
