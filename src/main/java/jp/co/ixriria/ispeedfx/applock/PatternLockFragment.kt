/*
 * Runs a pattern lock screen that either registers a new pattern in two matching passes or checks
 * an entered pattern against the saved one. The `status` setter drives the screen: each assignment
 * reconfigures the buttons, title and input view, and the success states save preferences or post
 * EventBus events. `PatternInputView` reports finished patterns to `onInputPattern`, which moves
 * `status` forward; the buttons and the delayed reset in `warn` move it as well. `onCreate` reads
 * `mode` from the arguments, and `onViewCreated` binds the views and only then sets the first
 * status, because the setter does nothing while `patternInputView` is null.
 */
package jp.co.ixriria.ispeedfx.applock

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.biometric.R

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.AppLock
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar

import org.greenrobot.eventbus.EventBus

class PatternLockFragment : NGFragment(), PatternInputView.Listener
{
    var cancelButton: Button? = null
    var okButton: Button? = null

    var forgotButton: LinearLayout? = null

    var cancellable: Boolean = false
    var mode: LockFragmentMode = LockFragmentMode.INPUT
        set(value)
        {
            field = value
        }

    var titleLabel: TextView? = null

    var patternInputView: PatternInputView? = null
    var firstRegisterPattern: Array<Int>? = null
    // The `when` checks the value just stored; an assignment made before the views are bound keeps
    // the value but changes nothing on screen.
    var status: LockStatus = LockStatus.UNKNOWN
        set(value)
        {
            field = value
            val pattern = patternInputView ?: return
            when (status)
            {
                LockStatus.REGISTER1ST ->
                {
                    pattern.clear()
                    // Dropping the earlier first pass makes any restart, including Revert, begin
                    // registration from scratch.
                    firstRegisterPattern = null
                    okButton?.isEnabled = false
                    cancelButton?.isEnabled = false
                    forgotButton?.visibility = View.INVISIBLE
                    pattern.isInputEnabled = true
                    titleLabel?.text = "PatternLockRegister1".getLocalized()
                }
                LockStatus.REGISTER1ST_CONFIRM ->
                {
                    okButton?.isEnabled = true
                    cancelButton?.isEnabled = true
                    pattern.isInputEnabled = false
                    titleLabel?.text = "PatternLockRegister1Confirm".getLocalized()
                }
                LockStatus.REGISTER2ND ->
                {
                    pattern.clear()
                    okButton?.isEnabled = false
                    cancelButton?.isEnabled = true
                    pattern.isInputEnabled = true
                    titleLabel?.text = "PatternLockRegister2".getLocalized()
                }
                LockStatus.REGISTER_NG ->
                {
                    titleLabel?.text =
                        "PatternLockRegister2NG".getLocalized()
                    warn()
                }
                LockStatus.REGISTER_OK ->
                {
                    // Saves the digits of `pattern`, which `onInputPattern` has just set to the
                    // confirmed value before switching to REGISTER_OK.
                    App.preferences.patternLock.password = getPatternString()
                    App.preferences.appLock = AppLock.PATTERN
                    App.preferences.save()
                    App.preferences.saveAccount()
                    EventBus.getDefault().post(AppLockSetEvent())
                }
                LockStatus.INPUT ->
                {
                    pattern.clear()
                    forgotButton?.visibility = View.VISIBLE
                    okButton?.visibility = View.INVISIBLE
                    cancelButton?.visibility = View.INVISIBLE
                    pattern.isInputEnabled = true
                    titleLabel?.text = "PatternLockInput".getLocalized()
                }
                LockStatus.INPUT_OK ->
                {
                    EventBus.getDefault().post(AppLockCompleteEvent())
                }
                LockStatus.INPUT_NG ->
                {
                    titleLabel?.text = "PatternLockInputNG".getLocalized()
                    warn()
                }
                else ->
                {
                }
            }

        }

    var needNotification: Boolean = false
    var pattern: Array<Int> = arrayOf()
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // With no arguments at all, `mode` keeps its default of INPUT and both flags stay false.
        val arg = this.arguments ?: return
        // `Bundle.getInt` gives 0 for a missing key; whenever `fromCode` returns null for the
        // code, the hosting activity is closed.
        val mode = arg.getInt("mode").let {
            return@let LockFragmentMode.fromCode(it)
        }
        if (mode == null)
        {
            this.activity?.finish()
            return
        }

        if (arg.containsKey("needNotification"))
        {
            needNotification = arg.getBoolean("needNotification")
        }
        if (arg.containsKey("cancellable"))
        {
            cancellable = arg.getBoolean("cancellable")
        }
        this.mode = mode

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        titleLabel = view.findViewById(R.id.message)
        patternInputView =
            view.findViewById(jp.co.welvevik.ispeed_fx.R.id.pattern_input)
        okButton =
            view.findViewById(jp.co.welvevik.ispeed_fx.R.id.ok)
        cancelButton =
            view.findViewById(jp.co.welvevik.ispeed_fx.R.id.cancel)
        forgotButton =
            view.findViewById(jp.co.welvevik.ispeed_fx.R.id.forgot)

        setupButtons()
        setupPatternInput()

        // Any other mode leaves `status` at UNKNOWN, so the controls are never configured.
        when (mode)
        {
            LockFragmentMode.REGISTER -> status = LockStatus.REGISTER1ST
            LockFragmentMode.INPUT -> status = LockStatus.INPUT
            else -> Unit
        }
    }

    private fun setupButtons()
    {
        okButton?.text = "Decide".getLocalized()
        cancelButton?.text = "Revert".getLocalized()
        // OK acts only after the first pattern has been drawn and accepts it, asking for the
        // second pass.
        okButton?.setOnClickListener {
            when (this.status)
            {
                LockStatus.REGISTER1ST_CONFIRM ->
                {
                    status = LockStatus.REGISTER2ND
                }
                else ->
                {

                }
            }
        }
        // Revert throws away the first pass and restarts registration from either confirmation
        // step.
        cancelButton?.setOnClickListener {
            when (this.status)
            {
                LockStatus.REGISTER1ST_CONFIRM,
                LockStatus.REGISTER2ND ->
                {
                    status = LockStatus.REGISTER1ST
                }
                else ->
                {

                }
            }
        }

        forgotButton?.isClickable = true
        // After the user confirms the dialog, the app is reset to factory defaults.
        forgotButton?.setOnClickListener {
            App.showOkCancelMessage(
                context,
                "Confirm".getLocalized(),
                "MSG_9000".getLocalized()
            ) {
                if (it)
                {
                    App.resetFactoryDefault()
                }
            }
        }
    }

    private fun setupPatternInput()
    {
        val pattern = this.patternInputView ?: return
        pattern.listener = this
    }

    // Disables both buttons and shows the warning state for 1500 ms, then returns to the retry
    // state: REGISTER_NG goes back to REGISTER2ND and INPUT_NG goes back to INPUT. If the status
    // has changed in the meantime, only the warning is cleared.
    private fun warn()
    {
        okButton?.isEnabled = false
        cancelButton?.isEnabled = false
        patternInputView?.isWarning = true
        Handler().postDelayed({
            patternInputView?.isWarning = false
            when (status)
            {
                LockStatus.REGISTER_NG ->
                {
                    status = LockStatus.REGISTER2ND
                }
                LockStatus.INPUT_NG ->
                {
                    status = LockStatus.INPUT
                }
                else ->
                {
                }
            }
        }, 1500)
    }

    // Input is handled only in the three states that accept drawing. The first pass is stored for
    // confirmation, the second must equal it, and in INPUT the drawing is checked against the
    // saved password string.
    override fun onInputPattern(patternInput: PatternInputView, value: Array<Int>)
    {
        when (status)
        {
            LockStatus.REGISTER1ST ->
            {
                firstRegisterPattern = value
                status = LockStatus.REGISTER1ST_CONFIRM
            }
            LockStatus.REGISTER2ND ->
            {
                // This covers a second pass that arrives without a stored first pass; registration
                // restarts instead of comparing against null.
                if (firstRegisterPattern == null)
                {
                    status = LockStatus.REGISTER1ST
                    return
                }
                // `contentEquals` compares the arrays element by element, so [1,2,5] matches
                // [1,2,5] but not [1,5,2].
                if (firstRegisterPattern!!.contentEquals(value))
                {
                    pattern = value
                    status = LockStatus.REGISTER_OK
                } else
                {
                    status = LockStatus.REGISTER_NG
                }
            }
            LockStatus.INPUT ->
            {
                pattern = value
                // The saved password and the new drawing are compared as digit strings; [0,4,8]
                // becomes "048".
                status =
                    if (App.preferences.patternLock.password == getPatternString()) LockStatus.INPUT_OK else LockStatus.INPUT_NG
            }
            else ->
            {

            }
        }
    }

    override val layoutID: Int get()
    {
        return jp.co.welvevik.ispeed_fx.R.layout.fragment_pattern_lock
    }

    // Builds the digits from the first registration pass rather than from `pattern`; it returns
    // null before that pass or after a restart.
    fun getPatternCode(): String?
    {
        val bp = firstRegisterPattern ?: return null
        var result = ""
        bp.forEach {
            result += it.toString()
        }
        return result
    }

    override fun titleType(): NGFragment.TitleType
    {
        return NGFragment.TitleType.TEXT
    }

    override fun titleText(): String?
    {
        return "PatternLock".getLocalized()
    }

    override fun rightBarButtons(): List<NGFragment.BarButtonDefinition>?
    {
        // The Close button appears while registering or when the caller allowed cancelling;
        // otherwise no right button is shown.
        if (mode == LockFragmentMode.REGISTER || cancellable)
        {
            return listOf(
                NGFragment.BarButtonDefinition(
                    NGToolbar.BarButtonType.TEXT,
                    "Close".getLocalized()
                )
            )
        }
        return null
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int)
    {
        if (mode == LockFragmentMode.REGISTER)
        {
            this.activity?.finish()
        } else if (cancellable)
        {
            this.activity?.finish()
        }
    }

    // Concatenates the values with no separator, so [3,1,4] gives "314"; an empty pattern gives an
    // empty string.
    fun getPatternString(): String
    {
        return pattern.foldIndexed("") { index, total, next ->
            total + next.toString()
        }
    }
}
