/*
 * Preference item that adds nothing to base PreferenceItem behavior.
 */
package jp.co.ixriria.ispeedfx.preferences

class PreferencesLeftMenuTabItem(): PreferenceItem()
