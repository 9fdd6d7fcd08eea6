/*
 * Holds a button's label, SSO url and optional SiteCatalystParameter for requestSSO.
 */
package jp.co.ixriria.ispeedfx.account

import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

class AccountRecordButton(val name: String, val url: String, val siteCatalystParameter: SiteCatalystParameter?)
