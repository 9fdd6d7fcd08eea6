/*
 * Adds to index rows a category looked up from their resolved index name.
 */
@file:JvmName("HycosGetIndexesKt")

package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.IndexCategory

fun HycosGetIndexes.Row.getCategory(): IndexCategory? {
    return IndexCategory.fromCode(indexNameCode)
}
