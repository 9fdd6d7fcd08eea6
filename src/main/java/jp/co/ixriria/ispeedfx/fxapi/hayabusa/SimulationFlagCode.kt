/*
 * Parses the simulation flag: "1" gives SIMULATION, "0" gives NORMAL, and any other string gives
 * null instead of NORMAL.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class SimulationFlagCode(val codeString: String) {
    SIMULATION("1"),
    NORMAL("0");

    companion object {
        fun fromCodeString(codeString: String): SimulationFlagCode? = when (codeString) {
            SIMULATION.codeString -> SIMULATION
            NORMAL.codeString -> NORMAL
            else -> null
        }
    }
}
