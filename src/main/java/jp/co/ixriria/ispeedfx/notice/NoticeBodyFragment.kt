/*
 * Shows the full text of one notice picked from a list that arrives in the fragment arguments as
 * save strings, and lets the user step through that list with the Previous and Next toolbar
 * buttons. Each time the screen starts or the index changes, refresh fills the headline and date
 * from the cached list row and requests the body, which onReceiveResult fills in later.
 * onReceiveResult also marks an unread notice as read and then reloads the unread count held in
 * App. The remove button asks for confirmation, deletes the notice on the server and closes the
 * screen with RESULT_OK.
 */
package jp.co.ixriria.ispeedfx.notice

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYMDHM
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetInfoBody
import jp.co.ixriria.ispeedfx.fxapi.APIGetInfoList
import jp.co.ixriria.ispeedfx.fxapi.assignFromSaveString
import jp.co.ixriria.ispeedfx.fxapi.APIGetUnreadCnt
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.APIUpdInfoRead
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.DeleteControlFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.InfoProcessKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ReadStatusCode
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.NGButton
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import kotlin.math.max
import kotlin.math.min

class NoticeBodyFragment : NGFragment() {

    private var headerArea : ViewGroup? = null
    private var bodyArea : ScrollView? = null
    private var footerArea : ViewGroup? = null
    private var header : TextView? = null
    private var body : TextView? = null
    private var date : TextView? = null
    private var removeButton : Button? = null

    override val layoutID: Int get() = R.layout.fragment_notice_body

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.headerArea = view.findViewById(R.id.header_area)
        this.bodyArea = view.findViewById(R.id.content_area)
        this.footerArea = view.findViewById(R.id.footer_area)
        this.removeButton = view.findViewById(R.id.remove)

        this.header = view.findViewById(R.id.header)
        this.body = view.findViewById(R.id.content)
        this.date = view.findViewById(R.id.date)

        // The dialog callback gets true only when the user confirms. The delete is sent for the
        // row at the current index, not the one shown when the dialog opened.
        this.removeButton?.setOnClickListener {
            App.showOkCancelMessage(context, "", getLocalized("MSG_1556")) {
                if (it) {
                    // In village mode the delete is refused with a message and no request is sent.
                    if (App.isVillage) {
                        showErrorMessage(
                            context,
                            getLocalized("MSG_2100")
                        )
                        return@showOkCancelMessage
                    }
                    val row = records.getOrNull(index) ?: return@showOkCancelMessage
                    // This repeats the check behind the button's enabled state in refresh, so a
                    // row whose flag is not ALLOWED is never sent for deletion.
                    if (row.deleteFlag != DeleteControlFlagCode.ALLOWED) {
                        return@showOkCancelMessage
                    }

                    APIUpdInfoRead(row.informationNo, InfoProcessKbnCode.DELETE).invoke { _, _, error ->
                        if (error != null) {
                            showErrorMessage(context, error)
                        } else {
                            // NoticeFragment reloads its list when it gets RESULT_OK, so the
                            // deleted notice drops out of it.
                            finish(Activity.RESULT_OK)
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Because run is inline, each return here leaves onCreate itself. Missing arguments or a
        // missing list therefore also skip the tracking call below.
        run {
            val args= arguments ?: return
            val array = args.getStringArrayList(ArgumentKeys.LIST) ?: return
            for (s in array) {
                val tmp = APIGetInfoList.Row()
                val ok = tmp.assignFromSaveString(s)
                if (ok) {
                    records.add(tmp)
                } else {
                    // A string that cannot be parsed back into a row closes the screen.
                    finish()
                }
            }

            // A saved index takes precedence over the argument, so a recreated screen reopens on
            // the notice the user had moved to rather than the one first tapped.
            index = savedInstanceState?.getInt(ArgumentKeys.INDEX) ?: args.getInt(ArgumentKeys.INDEX)
        }

        SiteCatalyst.shared?.track("menu:info:detail", "menu")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ArgumentKeys.INDEX, index)
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()

        this.headerArea?.setBackgroundColor(Skin.strongBG)
        this.bodyArea?.setBackgroundColor(Skin.basicBG)
        this.footerArea?.setBackgroundColor(Skin.strongBG)

        this.header?.setTextColor(Skin.strong)
        this.body?.setTextColor(Skin.basic)
        this.date?.setTextColor(Skin.light)
    }

    override fun onStart() {
        super.onStart()
        refresh()
    }

    override fun onStop() {
        super.onStop()
        // Resetting the ID means a result for a request sent before the stop no longer matches in
        // onReceiveResult. onStart then sends a fresh request through refresh.
        invokeID = 0
    }

    override fun titleType() = TitleType.TEXT
    override fun titleText() = getLocalized("NoticeBody")

    /**
     * Position in records of the notice on screen. -1 until onCreate reads it, and refresh shows
     * nothing while it is out of range.
     */
    private var index : Int = -1

    /**
     * With 3 records and index 2, Previous is enabled (2 > 0) and Next is disabled (2 < 2 fails).
     * With no records, both are disabled.
     */
    override fun rightBarButtons() : List<BarButtonDefinition> {
        val prev = (index > 0)
        val next = (index < records.size -1)
        return listOf(
            BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Previous"), prev),
            BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Next"), next)
        )
    }

    /**
     * The parameter index is the tapped button's position (0 is Previous, 1 is Next), while
     * this.index is the notice position. The new position is clamped so it stays within records.
     */
    override fun onTapRightBarButton(toolbar : NGToolbar, index : Int) {
        val button = toolbar.rightButtons[index] as NGButton? ?: return
        if (!button.isEnabled) {
            return
        }

        when (index) {
            0 -> {
                this.index = max(this.index - 1, 0)
                refresh()
            }
            1 -> {
                this.index = min(this.index + 1, records.size - 1)
                refresh()
            }
        }
    }

    /**
     * ID of the latest body request, which onReceiveResult compares against to ignore older
     * responses.
     */
    private var invokeID = 0
    private var displayIndex = 0

    private val records = mutableListOf<APIGetInfoList.Row>()

    override fun onReceiveResult(api : API, result : APIResult) {
        if (api.invokeID != invokeID) {
            return
        }

        // The index stored by refresh is used instead of the current field, so the checks and the
        // read marking apply to the record the body was requested for.
        val index = api.extraObject as? Int ?: return
        val request = records.getOrNull(index) ?: return

        val informationNo = request.informationNo
        val row = result.rows.firstOrNull() as? APIGetInfoBody.Row ?: return

        this.displayIndex = index
        // Turns each two-character backslash-n sequence in the body into a real line break.
        this.body?.text = row.informationBody.replace("\\n", "\n")

        // Notices are marked read only when they were unread and the app is not in village mode.
        // Errors from this request are ignored.
        if ((request.unreadFlag == ReadStatusCode.UNREAD) && !App.isVillage) {
            APIUpdInfoRead(informationNo, InfoProcessKbnCode.UPDATE).invoke { _, _, _ ->
                val code = App.loginID
                // Without a login ID the unread count is not refetched.
                if (App.loginID.isEmpty()) {
                    return@invoke
                }
                APIGetUnreadCnt(code).invoke { _, result, _ ->
                    val row = result?.rows?.first() as? APIGetUnreadCnt.Row ?: return@invoke
                    App.unreadCountRow = row
                }
            }
        }
    }

    override fun onError(api: API, error: String) {
        showErrorMessage(error)
    }

    private fun refresh() {
        // An out-of-range index leaves the screen as it is and sends no request.
        val row = records.getOrNull(index) ?: return

        val request = APIGetInfoBody(row.informationNo)
        // The index travels with the request so onReceiveResult can match the body to its record.
        request.extraObject = index
        this.invokeID = this.invokeAPI(request)

        header?.text = row.headLine
        date?.text = row.update.toStringYMDHM()

        // Deletion is offered only for rows whose flag is ALLOWED.
        removeButton?.isEnabled = (row.deleteFlag == DeleteControlFlagCode.ALLOWED)

        refreshNextPrevious()
    }

    private fun refreshNextPrevious() {
        refreshToolBar()
    }

    override fun enableBackNavigation() = true
}
