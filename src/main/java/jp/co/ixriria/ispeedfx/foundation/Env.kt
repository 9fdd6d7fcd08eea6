/*
 * Reads three bundled JSON resources once, holding environment, skin and chart settings, into
 * plain Kotlin maps and lists. A single shared instance answers typed lookups by key. Skin values
 * come from the base "Black" skin with the chosen skin laid over it, and a skin value beginning
 * with "@" refers to another skin key. A parse failure in any resource ends the process.
 */
package jp.co.ixriria.ispeedfx.foundation

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.ColorFactory
import jp.co.ixriria.ispeedfx.util.StreamReaderTool
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.system.exitProcess

class Env {
    companion object {
        /**
         * Building this instance reads all three resources, so a bad resource stops the process on
         * first use of Env.
         */
        private val instance = Env()

        fun any(key: String): Any {
            return instance.any(key)
        }

        fun intList(key: String): List<Int> {
            // A value that is not a list gives an empty list. Int elements are kept, Double
            // elements are truncated and others are dropped, so [1, 2.9, "x"] gives [1, 2]. A
            // missing key still throws in any.
            return (any(key) as? List<Any>?)
                ?.mapNotNull { when (it) {
                    is Int -> it
                    is Double -> it.toInt()
                    else -> null
                } }
                ?: listOf()
        }

        fun doubleList(key: String): List<Double> {
            return (any(key) as? List<Any>?)
                ?.mapNotNull { when (it) {
                    is Int -> it.toDouble()
                    is Double -> it
                    else -> null
                } }
                ?: listOf()
        }

        /**
         * 指定のキーのListを文字列のListとして返す
         */
        fun stringList(key: String): List<String> {
            // Every element is kept as text, so [1, true] gives ["1", "true"].
            return (any(key) as? List<Any>?)
                ?.mapNotNull { when (it) {
                    is String -> it
                    else -> it.toString()
                } }
                ?: listOf()
        }

        fun string(key: String): String {
            return instance.string(key)
        }

        fun int_(key: String): Int {
            return instance.int_(key)
        }

        fun boolean_(key: String): Boolean {
            return instance.boolean_(key)
        }

        /**
         * int and boolean are aliases of int_ and boolean_ with identical behaviour.
         */
        fun int(key: String): Int = int_(key)
        fun boolean(key: String): Boolean = boolean_(key)

        fun color(key: String): Int {
            return instance.color(key)
        }

        fun defaults(key: String): Any? {
            // Returns null when the key is absent inside "Defaults", but throws if the environment
            // has no "Defaults" entry at all, because any uses !!.
            return (instance.any("Defaults") as? Map<String, Any?>)?.get(key)
        }

        fun skinColor(key: String): Int {
            return instance.skinColor(key)
        }

        fun skinString(key: String): String {
            return instance.skinString(key)
        }

        fun chartSkinColor(key: String): Int {
            return instance.chartSkinColor(key)
        }

        fun setSkin(skinName: String) {
            instance.setSkin(skinName)
        }

    }

    /**
     * This is the skin the constructor applies through setSkin.
     */
    private var skinName: String = "Classic"
    private var chartSkinName: String = "Black"// default is "Black"
    var envData = mutableMapOf<String, Any?>()
    var skinData = mutableMapOf<String, Any?>()
    var chartData = mutableMapOf<String, Any?>()
    var currentSkinData: Map<String, Any?> = mapOf()
    var currentChartSkinData: Map<String, Any?> = mapOf()

    /**
     * Order matters: setSkin reads skinData and chartData, so both must be loaded before it runs.
     */
    init {
        readEnv()
        readSkin()
        readChartData()
        setSkin(this.skinName)
    }

    private fun any(key: String): Any {
        // A missing key throws NullPointerException instead of returning null.
        return envData[key]!!
    }

    private fun int_(key: String): Int {
        // The cast fails if the value was stored as a Double such as 3.0, or is missing.
        return envData[key] as Int
    }

    private fun boolean_(key: String): Boolean {
        return envData[key] as Boolean
    }

    private fun string(key: String): String {
        // A missing key yields the text "null", not an empty string.
        return envData[key].toString()
    }

    private fun color(key: String): Int {
        return ColorFactory.fromString(string(key))
    }

    private fun skinString(key: String): String {
        // A missing skin key gives "", which ColorFactory then receives as is.
        return (currentSkinData[key] ?: "").toString()
    }

    private fun chartSkinString(key: String): String {
        return (currentChartSkinData[key] ?: "").toString()
    }

    private fun skinColor(key: String): Int {
        var retColor = skinString(key)

        // "@" で始まる値は別キーへの参照
        return if (retColor.isNotEmpty() && retColor[0] == '@') {
            // For example, the value "@Base" resolves the key "Base", and that value can itself be
            // another reference.
            skinColor(retColor.substring(1))
        } else {
            ColorFactory.fromString(retColor)
        }
    }

    private fun chartSkinColor(key: String): Int {
        return ColorFactory.fromString(chartSkinString(key))
    }

    /**
     * Nested objects become read-only maps and arrays become lists. Long values throw, and the
     * readers turn that into process exit. Any other type, such as the JSON null marker, becomes
     * false.
     */
    private fun convertJSONValue(jsonValue: Any): Any = when (jsonValue) {
        is Boolean,
        is String,
        is Int,
        is Double -> jsonValue
        is Long -> throw Exception("Long type is not supported")
        is JSONArray -> (0 until jsonValue.length())
            .map { convertJSONValue(jsonValue[it]) }
            .toList()
        is JSONObject -> mutableMapOf<String, Any?>().run {
            appendJSONObject(jsonValue, this)
            toMap()
        }
        else -> false
    }

    private fun appendJSONObject(jsonObject: JSONObject, toMap: MutableMap<String, Any?>) {
        for (key in jsonObject.keys()) {
            val value = jsonObject.get(key)
            toMap[key] = convertJSONValue(value!!)
        }
    }

    /**
     * JSONファイルの読み込み
     */
    private fun readEnv() {
        val jsonString = StreamReaderTool.getTextFromRawResource(R.raw.environ)
        envData.clear()

        try {
            val jsonObject = JSONObject(jsonString)
            // "Use" names the top-level object that holds the active environment. Its optional
            // "import" object is copied first, so keys in the used object overwrite imported ones.
            // Only one level of import is followed.
            val use = jsonObject.getJSONObject(jsonObject.getString("Use"))

            val import = use.optString("import", "")
            if (import != "") {
                val importEnv = jsonObject.getJSONObject(import)
                appendJSONObject(importEnv, envData)
            }
            appendJSONObject(use, envData)

        } catch (e: JSONException) {
            // There is no fallback configuration: any parse or conversion error ends the process
            // with status 1.
            exitProcess(1)
        } catch (e: Exception) {
            exitProcess(1)
        }
    }

    private fun readSkin() {
        val jsonString = StreamReaderTool.getTextFromRawResource(R.raw.skin)
        skinData.clear()

        try {
            val jsonObject = JSONObject(jsonString)
            appendJSONObject(jsonObject, skinData)

        } catch (e: JSONException) {
            exitProcess(1)
        } catch (e: Exception) {
            exitProcess(1)
        }
    }

    private fun readChartData() {
        val jsonString = StreamReaderTool.getTextFromRawResource(R.raw.chart)
        chartData.clear()

        try {
            val jsonObject = JSONObject(jsonString)
            appendJSONObject(jsonObject, chartData)

        } catch (e: JSONException) {
            exitProcess(1)
        } catch (e: Exception) {
            exitProcess(1)
        }
    }

    /**
     * An unknown skinName leaves only the "Black" values, since the overlay step is skipped when
     * no map is found.
     */
    fun setSkin(skinName: String) {
        // Set基本の"Black"
        val comp = mutableMapOf<String,Any?>()
        val black = skinData["Black"]
        if (black is Map<*, *>) {
            black.forEach{ (key, value) ->
                comp[key as String] = value
            }
        }

        // Set 追加の"skinName"
        val skinData = this.skinData[skinName]
        if (skinData is Map<*, *>) {
            skinData.forEach{ (key, value) ->
                comp[key as String] = value
            }
        }

        this.currentSkinData = comp
        // The chart skin is always the "Classic" entry under chartData["Skin"], whatever skinName
        // is. A missing entry throws at these casts.
        this.currentChartSkinData = (chartData["Skin"] as Map<String, Any>)["Classic"] as Map<String, Any>
    }
}
