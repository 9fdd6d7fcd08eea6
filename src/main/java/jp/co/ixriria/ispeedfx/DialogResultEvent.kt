/*
 * Carries a dialog tag, a result Bundle that defaults to empty, and nullable request and result
 * codes that default to null.
 */
package jp.co.ixriria.ispeedfx

import android.os.Bundle

data class DialogResultEvent(val tag: String,
                        val data: Bundle = Bundle(),
                        val requestCode: Int? = null,
                        val resultCode: Int?= null)
