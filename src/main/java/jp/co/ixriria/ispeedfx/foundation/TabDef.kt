/*
 * Holds one tab's image resource, title string resource, id and visitor flag.
 */
package jp.co.ixriria.ispeedfx.foundation

import androidx.annotation.StringRes

class TabDef (val imageResID: Int, @StringRes val titleResID: Int, val id: String,
              val visitorDisable: Boolean = false)
