/*
 * A preference item that adds nothing and keeps every PreferenceItem default.
 */
package jp.co.ixriria.ispeedfx.preferences

class PreferencesASStreaming : PreferenceItem()
