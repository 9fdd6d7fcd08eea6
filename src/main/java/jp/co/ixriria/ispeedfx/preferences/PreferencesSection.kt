/*
 * Item holding only a fixed title, which PreferencesFragment draws as a section header.
 */
package jp.co.ixriria.ispeedfx.preferences

class PreferencesSection(private val _title: String): PreferenceItem() {
    override val title: String get() = _title
}
