/*
 * Shows an account row that holds a single button. onInitRow finds the button and turns off row
 * selection, and setButton then labels it with the localized record name and sends its clicks to
 * App.requestSSO with the record's url and parameter.
 */
package jp.co.ixriria.ispeedfx.account

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

class AccountButtonRow : AccountRow {

    var button: Button? = null

    companion object {
        /**
         * Set to 60 dp, twice AccountRow's 30 dp; this companion value is separate from the
         * parent's and does not replace it.
         */
        val rowHeight = dpToPx(60)
    }

    constructor(context: Context) :super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onInitRow() {
        super.onInitRow()
        canSelectRow = false
        button = findViewById<Button>(R.id.button)
    }

    /**
     * Call this only after onInitRow; until then button is null and both lines skip silently.
     */
    fun setButton(rec: AccountRecordButton) {
        button?.text = rec.name.getLocalized()
        button?.setOnClickListener { App.requestSSO(context, rec.url, rec.siteCatalystParameter) }
    }
}
