/*
 * Base indicator settings that save to an empty map and ignore restored data; subclasses override
 * both.
 */
package jp.co.ixriria.ispeedfx.chart

open class TechnicalConfig {
    open fun save(): Map<String, Any?> {
        return emptyMap()
    }
    open fun restore(data: Map<String, Any?>) { }
}
