/*
 * Wraps one SharedPreferences file in typed getters and batched setters, reached through the
 * shared instance after Store.init binds the file. Before init, getters return null or their
 * default and setters do nothing. Setters add to one pending editor, which is written only by
 * commit (asynchronous apply) or syncCommit (blocking commit). Until then, getters read the stored
 * file and do not see pending writes. Doubles, lists and maps are stored as strings: toString text
 * for doubles, JSON for lists and maps.
 */
package jp.co.ixriria.ispeedfx.foundation

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Store {
    companion object {
        /**
         * Single instance shared by all callers, so they share one pending editor and batch.
         */
        val shared = Store()

        fun init(context: Context, name: String) {
            shared.sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        }
    }

    private var sharedPreferences: SharedPreferences? = null
    /**
     * Created lazily by prepareSet and cleared by commit or syncCommit, so later setters start a
     * new batch.
     */
    private var editor: SharedPreferences.Editor? = null

    operator fun set(key: String, value: Int) {
        prepareSet { it.putInt(key, value) }
    }

    fun int(key: String): Int? {
        return sharedPreferences?.let {
            // The contains check tells a stored 0 apart from a missing key: stored 0 returns 0,
            // missing returns null.
            if (it.contains(key)) {
                it.getInt(key, 0)
            } else {
                null
            }
        }
    }

    fun int(key: String, defaultValue: Int): Int {
        // The default is used both when the key is absent and before init.
        return int(key) ?: defaultValue
    }

    operator fun set(key: String, value: Boolean) {
        prepareSet { it.putBoolean(key, value) }
    }

    fun boolean(key: String): Boolean? {
        return sharedPreferences?.let { if (it.contains(key)) it.getBoolean(key, false) else null }
    }

    fun boolean(key: String, defaultValue: Boolean): Boolean {
        return boolean(key) ?: defaultValue
    }

    operator fun set(key: String, value: Double) {
        // SharedPreferences has no double type, so 1.5 is stored as the string "1.5" and parsed
        // back by double().
        prepareSet { it.putString(key, value.toString()) }
    }

    fun double(key: String): Double? {
        return sharedPreferences?.let {
            // A stored string that does not parse, such as "abc", gives null, so the defaulted
            // overload returns its default.
            if (it.contains(key)) it.getString(key, "")?.let { str -> str.toDoubleOrNull() } else null
        }
    }

    fun double(key: String, defaultValue: Double): Double {
        return double(key) ?: defaultValue
    }

    operator fun set(key: String, value: String) {
        prepareSet { it.putString(key, value) }
    }

    fun string(key: String): String? {
        return sharedPreferences?.let { if (it.contains(key)) it.getString(key, "") else null }
    }

    fun string(key: String, defaultValue: String): String {
        return string(key) ?: defaultValue
    }

    operator fun set(key: String, value: Long) {
        prepareSet { it.putLong(key, value) }
    }

    fun long(key: String): Long? {
        return sharedPreferences?.let { if (it.contains(key)) it.getLong(key, 0) else null }
    }

    fun long(key: String, defaultValue: Long): Long {
        return long(key) ?: defaultValue
    }

    operator fun set(key: String, value: List<Any>) {
        prepareSet {
            val array = JSONArray()
            for (item in value) {
                array.put(item)
            }
            it.putString(key, array.toString())
        }
    }

    fun list(key: String): List<Any>? {
        val str = sharedPreferences?.let { if (it.contains(key)) it.getString(key, "") else null }
            ?: return null
        // Unparseable content is treated as absent
        val array = try {
            JSONArray(str)
        } catch (e: JSONException) {
            null
        } ?: return null
        val list = ArrayList<Any>()
        for (i in 0 until array.length()) {
            // Elements come back as JSON parsing types them, which may differ from the types
            // passed to the setter.
            list.add(array.get(i))
        }
        return list
    }

    fun list(key: String, defaultValue: List<Any>): List<Any> {
        return list(key) ?: defaultValue
    }

    @Throws(JSONException::class)
    operator fun set(key: String, value: Map<String, Any>) {
        prepareSet {
            val obj = JSONObject()
            for ((k, v) in value) {
                // JSONObject.put can throw JSONException, for example on a NaN double, and the
                // exception leaves this setter.
                obj.put(k, v)
            }
            it.putString(key, obj.toString())
        }
    }

    @Throws(JSONException::class)
    fun map(key: String): Map<String, Any>? {
        val str = sharedPreferences?.let { if (it.contains(key)) it.getString(key, "") else null }
            ?: return null
        // Unparseable content is treated as absent
        val obj = try {
            JSONObject(str)
        } catch (e: JSONException) {
            null
        } ?: return null
        // Keys keep the order in which obj.keys() yields them.
        val map = LinkedHashMap<String, Any>()
        for (k in obj.keys()) {
            map[k] = obj.get(k)
        }
        return map
    }

    fun contains(key: String): Boolean {
        // Returns false before init, because no preferences are bound.
        return sharedPreferences?.contains(key) ?: false
    }

    fun remove(key: String) {
        prepareSet { it.remove(key) }
    }

    fun commit() {
        // apply writes in the background, and clearing the editor ends the batch.
        editor?.apply()
        editor = null
    }

    fun syncCommit() {
        // commit blocks until the batch is written.
        editor?.commit()
        editor = null
    }

    private inline fun prepareSet(action: (editor: SharedPreferences.Editor) -> Unit) {
        // Without a bound file the action never runs, so a set before init is dropped.
        sharedPreferences?.let {
            if (editor == null) {
                editor = it.edit()
            }
            action(editor!!)
        }
    }

    // No account is stored; always returns null
    fun getAccount(service: String): Pair<String, String>? {
        return null
    }
}
