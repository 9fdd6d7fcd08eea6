/*
 * Declares the callback an adapter uses to ask its owner to collapse a group.
 */
package jp.co.ixriria.ispeedfx.service

interface SymbolListSettingExpandableListAdapterListener {
    fun closeGroup(groupPosition: Int)
}
