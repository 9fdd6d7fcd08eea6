/*
 * Downloads version strings, one per line, and classifies the built-in current version 2.23.3
 * against them. getRows records whether that version appears among the lines. It takes the last
 * non-empty line as the latest version. checkVersionType then picks LATEST, OLD, NEW or UNKNOWN
 * from those two facts. An empty body returns false and adds no row.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.ng.BaseRow
import kotlin.math.max

/**
 * バージョン情報取得 API
 */
class NGAPIGetVersionInfo : NGPseudoURLAPI() {
    enum class VersionType(var rawValue: String) {
        OLD("1"), // 旧バージョン
        LATEST("2"), // 最新バージョン
        NEW("3"), // 未リリースバージョン
        UNKNOWN("4") // 不明
    }

    init {
        this.url =
            if (App.isAmazonDevice) commonURL("VersionInfoAmazon") else commonURL("VersionInfoAndroid")
    }

    override fun HTTPMethod(): String {
        return "GET"
    }

    override fun getRows(text: String, rows: MutableList<BaseRow>): Boolean {
        if (text.isEmpty()) return false

        val row = Row()
        text.lines().forEach { line ->
            if ("2.23.3" == line) {
                row.isValidVersion = true
            }
            if (line.isNotEmpty()) {
                row.latestVersion = line
            }
        }

        row.versionType = checkVersionType("2.23.3", row)
        rows.add(row)
        return true
    }

    /**
     * A valid version gives LATEST when it equals latestVersion and OLD otherwise. Other versions
     * are compared part by part from the left. Against latest 2.22.9, current 2.23.3 becomes NEW
     * at the second part, and the later 9 > 3 is ignored because NEW is already set. Against
     * 2.24.0, the second part 24 > 23 gives UNKNOWN.
     */
    fun checkVersionType(currentVersion: String, row: Row): VersionType {
        if (row.isValidVersion) {
            // 現在のバージョンが有効な場合
            return if (currentVersion == row.latestVersion) {
                // 取得した最新バージョンと一致
                VersionType.LATEST
            } else {
                // 取得した最新バージョンと一致しない（取得失敗した場合も含む）
                VersionType.OLD
            }
        }

        // 現在のバージョンが有効でない場合、取得した最新バージョンから判断する
        var isNewVersion = VersionType.UNKNOWN
        val latestVersions = row.latestVersion.split(".").toMutableList()
        val currentVersions = currentVersion.split(".").toMutableList()
        val loopMax = max(latestVersions.size, currentVersions.size)
        // The shorter list is padded with "0" so both have loopMax entries. Latest 2.23 is read as
        // 2.23.0, so current 2.23.3 becomes NEW at the third part.
        while (latestVersions.size > currentVersions.size) {
            // 現在のバージョンのリストが短い場合、桁を補う
            currentVersions.add("0")
        }
        while (currentVersions.size > latestVersions.size) {
            // 取得した最新バージョンが短い場合、桁を補う（そんな事はあり得ないが一応）
            latestVersions.add("0")
        }

        for (index in 0 until loopMax) {
            val latestStr = latestVersions[index]
            val currentStr = currentVersions[index]
            val latest = latestStr.convertToIntOrNull()
            // Any part that convertToIntOrNull cannot read makes the whole result UNKNOWN.
            if (latest == null) {
                isNewVersion = VersionType.UNKNOWN
                break
            }

            val current = currentStr.convertToIntOrNull()
            if (current == null) {
                isNewVersion = VersionType.UNKNOWN
                break
            }

            // 各桁を比較して行く
            if ((latest > current) && !isNewVersion.equals(VersionType.NEW)) {
                // 最新バージョンが現在のバージョンより大きい桁があり、まだ未来のバージョンと判断されていない場合、
                // 不明と判定する
                isNewVersion = VersionType.UNKNOWN
                break
            }

            // 現在のバージョンが最新版より大きい桁がある場合、未来から来たバージョンと判定する
            if (current > latest) isNewVersion = VersionType.NEW
        }
        // When every part is equal, the result stays UNKNOWN.
        return isNewVersion
    }

    override fun initialRetryCount(): Int {
        return 1
    }

    override fun isBootProcessAPI(): Boolean {
        return true
    }

    class Row : BaseRow() {
        var isValidVersion: Boolean = false // 自アプリバージョンが有効なバージョンか否か
        var latestVersion: String = "" // 取得した最新バージョン（取得失敗時は空文字)
        var versionType: VersionType = VersionType.UNKNOWN // バージョン判定結果
    }
}
