package jp.co.ixriria.ispeedfx.util

import jp.co.ixriria.ispeedfx.foundation.Env

class SiteCatalystData {
    var isEnabled: Boolean = Env.boolean("Sitecatalyst")
    var isEnabledDump: Boolean =  Env.boolean("SitecatalystDump")

    companion object {
        var shared: SiteCatalystData = SiteCatalystData()
    }
}
