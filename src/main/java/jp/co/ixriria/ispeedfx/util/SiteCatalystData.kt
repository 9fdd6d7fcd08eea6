/*
 * Holds two tracking flags read from Env when an instance is built, plus a replaceable shared
 * instance.
 */
package jp.co.ixriria.ispeedfx.util

import jp.co.ixriria.ispeedfx.foundation.Env

class SiteCatalystData {
    var isEnabled: Boolean = Env.boolean_("Sitecatalyst")
    var isEnabledDump: Boolean =  Env.boolean_("SitecatalystDump")

    companion object {
        var shared: SiteCatalystData = SiteCatalystData()
    }
}
