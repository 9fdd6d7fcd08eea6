/*
 * Three sealed SSODef variants, each passing its confirm flag to the base.
 */
package jp.co.ixriria.ispeedfx.foundation

sealed class SSODef(val confirm: Boolean) {
    class ExistingFX(confirm: Boolean) : SSODef(confirm)
    class RSHKClientPortal(confirm: Boolean) : SSODef(confirm)
    class NewFX(confirm: Boolean) : SSODef(confirm)
}
