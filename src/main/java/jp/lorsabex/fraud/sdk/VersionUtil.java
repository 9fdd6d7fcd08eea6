/*
 * Produces version strings for the running system. getCurrentVersionString maps the device API
 * level to a fixed human-readable label and returns null for levels it does not list.
 * getWebViewVersionString asks AndroidX WebKit for the current WebView provider package and
 * returns its versionName, or an empty string when no package is reported.
 */
package jp.lorsabex.fraud.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.webkit.WebViewCompat;

public class VersionUtil {
    // Android OSの世代を線形に増加する数字から世代名へ変換
    public static String getCurrentVersionString() {
        // Switches on the runtime API level. For example, 33 returns "Android 13.0 Tiramisu" and
        // 32 returns "Android 12L Snow Cone".
        switch (Build.VERSION.SDK_INT) {
            case 26:
                return "Android 8.0 Oreo";
            case 27:
                return "Android 8.1 Oreo MR1";
            case 28:
                return "Android 9.0 Pie";
            case 29:
                return "Android 10.0 Quince Tart";
            case 30:
                return "Android 11.0 Red Velvet Cake";
            case 31:
                return "Android 12.0 Snow Cone";
            case 32:
                return "Android 12L Snow Cone";
            case 33:
                return "Android 13.0 Tiramisu";
            case 34:
                return "Android 14.0 Upside Down Cake";
            case 35:
                return "Android 15.0 Vanilla Ice Cream";
            case 36:
                return "Android 16.0 Baklava";
            default:
                // API levels 25 and below, and anything above 36, fall here, so callers must
                // handle null.
                return null;
        }
    }

    // WebViewのバージョンを取得
    public static String getWebViewVersionString(Context context) {
        PackageInfo pkgInfo = WebViewCompat.getCurrentWebViewPackage(context);
        // An empty string, not null, signals that no WebView package was reported.
        if (pkgInfo == null) return "";
        return pkgInfo.versionName;
    }
}
