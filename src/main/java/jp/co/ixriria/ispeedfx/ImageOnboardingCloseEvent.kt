/*
 * A MainMessageEvent of type IMAGE_ONBOARDING_CLOSE whose body is empty and adds no data.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.NGEventType

class ImageOnboardingCloseEvent : MainMessageEvent(NGEventType.IMAGE_ONBOARDING_CLOSE) {
}
