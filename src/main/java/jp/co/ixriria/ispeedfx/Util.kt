/*
 * Stateless helpers that lock an activity's orientation, look up an installed package and compare
 * dotted version strings.
 */
package jp.co.ixriria.ispeedfx

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration

object Util {
    /**
     * Locks to landscape only when the current configuration is landscape; any other orientation
     * value, including undefined, locks to portrait.
     */
    fun fixScreenOrientation(activity: Activity) {
        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Returns null instead of throwing when the named package is not installed.
     */
    fun getPackageInfo(packageName: String): PackageInfo? {
        val packageManager = App.instance.packageManager
        return try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (err: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Compares part by part and treats missing or non-numeric parts as 0. For example, "1.10" vs
     * "1.9" is positive because 10 > 9, and "1.0" vs "1" gives 0. The result is negative, zero or
     * positive, like compareTo.
     */
    fun compareVersionName(v1: String, v2: String): Int {
        val ver1 = v1.split(".")
        val ver2 = v2.split(".")
        val count = maxOf(ver1.size, ver2.size)
        for (i in 0 until count) {
            val ver1Num = ver1.getOrNull(i)?.toIntOrNull() ?: 0
            val ver2Num = ver2.getOrNull(i)?.toIntOrNull() ?: 0
            val result = ver1Num.compareTo(ver2Num)
            if (result != 0)
                return result
        }
        return 0
    }
}
