/*
 * Maps process code "1" to UPDATE and "2" to DELETE, and fromCodeString returns null for any other
 * text.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class InfoProcessKbnCode(val codeString: String) {
    UPDATE("1"),
    DELETE("2");

    companion object {
        fun fromCodeString(codeString: String): InfoProcessKbnCode? {
            if (codeString == UPDATE.codeString) return UPDATE
            if (codeString == DELETE.codeString) return DELETE
            return null
        }
    }
}
