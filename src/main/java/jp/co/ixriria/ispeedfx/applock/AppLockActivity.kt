/*
 * Locks the app behind either a biometric prompt or a pattern fragment, and also hosts pattern
 * registration. Intent extras set the mode and flags. In INPUT mode with BIOMETRICS the prompt is
 * built in onCreate and shown on every onStart; PATTERN and REGISTER_PATTERN modes add a
 * PatternLockFragment instead. Outcomes arrive as EventBus events (registered only between onStart
 * and onStop), biometric callbacks or the device-credential result, and each event handler sets
 * the result and finishes. App.processingAppLock is set while an unlock runs and cleared, with
 * App.lastUnlockedTime recorded, on completion.
 */
package jp.co.ixriria.ispeedfx.applock

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import com.google.android.gms.common.util.concurrent.HandlerExecutor
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.DialogResultEvent
import jp.co.ixriria.ispeedfx.dialogs.SimpleMessageDialog
import jp.co.ixriria.ispeedfx.dialogs.TwoChoicesMessageDialog
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.AppLock
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val TAG = "AppLockActivity"

private const val ERROR_TAG = "AuthenticationError"

/**
 * Request code for the device credential screen; onActivityResult matches on it.
 */
private const val DEVICE_CREDENCIAL_CODE: Int = 1

class AppLockActivity : AppCompatActivity() {

	/**
	 * Replaced in onCreate from the "mode" extra; INPUT's code is the fallback when that extra is
	 * absent.
	 */
	var mode: LockFragmentMode = LockFragmentMode.INPUT

	/**
	 * When false, cancel outcomes are ignored and Back sends the user to the home screen instead
	 * of closing the lock.
	 */
	var cancellable: Boolean = false

	var needNotification = false

	/**
	 * Tracked so that a cancel error arriving while paused does not finish the activity.
	 */
	private var isResumed = false

	/**
	 * Non-null only in INPUT mode with BIOMETRICS, so showBiometricInput is a no-op otherwise.
	 */
	private var biometricPrompt: BiometricPrompt? = null

	private val biometricCallback = object : BiometricPrompt.AuthenticationCallback() {

		override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
			when (errorCode) {
				BiometricPrompt.ERROR_CANCELED,
				BiometricPrompt.ERROR_USER_CANCELED -> {
					if (cancellable && isResumed) {
						onEvent(AppLockCancelEvent())
					}
				}

				// The negative button is only set below API 29, so this fallback to the keyguard
				// screen happens only there.
				BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
					// ネガティブボタンが押された場合はデバイスの認証画面を表示する
					val mKeyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
					val confirmIntent = mKeyguardManager.createConfirmDeviceCredentialIntent(null,null)
					// The outcome comes back through onActivityResult under
					// DEVICE_CREDENCIAL_CODE.
					startActivityForResult(confirmIntent!!, DEVICE_CREDENCIAL_CODE)
				}

				else -> {
					// Both dialogs use ERROR_TAG, so the choice returns as a DialogResultEvent;
					// the non-cancellable variant offers only Retry.
					if (cancellable) {
						TwoChoicesMessageDialog.show(supportFragmentManager,
							ERROR_TAG,
							"AppLock".getLocalized(),
							"$errString",
							"Retry".getLocalized(),
							"Cancel".getLocalized())
					} else {
						SimpleMessageDialog.show(supportFragmentManager,
							ERROR_TAG,
							"AppLock".getLocalized(),
							"$errString",
							"Retry".getLocalized())
					}
				}
			}
		}

		override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
			// Shares the pattern unlock's completion path, so the unlock time is recorded the same
			// way.
			onEvent(AppLockCompleteEvent())
		}

		override fun onAuthenticationFailed() {
			// 生体認証が一致しなかった場合は何もしない
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_app_lock)

		// An unknown code gives null and onCreate returns early, leaving no fragment, no prompt
		// and no insets listener.
		val mode = LockFragmentMode.fromCode(intent?.getIntExtra("mode", this.mode.code))
		if (mode == null) { return }

		this.mode = mode
		this.cancellable = intent?.getBooleanExtra("cancellable", false) ?: false
		this.needNotification = intent?.getBooleanExtra("needNotification", this.needNotification) ?: false

		if (mode == LockFragmentMode.INPUT && App.preferences.appLock == AppLock.BIOMETRICS) {
			biometricPrompt = BiometricPrompt(
				this,
				HandlerExecutor(mainLooper),
				biometricCallback)
		}

		// After recreation the fragment manager restores its fragments, so adding them again would
		// duplicate them.
		if (savedInstanceState == null) {
			val bundle = Bundle()

			val frag =
				when (mode) {
					LockFragmentMode.REGISTER_PATTERN -> {
						PatternLockFragment().apply {
							// The activity's REGISTER_PATTERN mode is passed to the fragment as
							// REGISTER (code 1).
							bundle.putInt("mode", LockFragmentMode.REGISTER.code)
							bundle.putBoolean("needNotification", this@AppLockActivity.needNotification)
							this.arguments = bundle
						}
					}

					LockFragmentMode.INPUT -> {
						when (App.preferences.appLock) {
							AppLock.BIOMETRICS -> {
								// Cleared only by the AppLockCompleteEvent handler, so a cancel
								// leaves it set.
								App.processingAppLock = true
								null // Biometricsを使うので、Fragmentは使用しない
							}

							AppLock.PATTERN -> {
								App.processingAppLock = true
								PatternLockFragment().apply {
									bundle.putInt("mode", LockFragmentMode.INPUT.code)
									bundle.putBoolean("cancellable", this@AppLockActivity.cancellable)
									// Always true for pattern input, whatever the needNotification
									// extra said.
									bundle.putBoolean("needNotification", true)
									this.arguments = bundle
								}
							}

							else -> null
						}
					}

					else -> null
				}

			if (frag != null) {
				val transaction = supportFragmentManager.beginTransaction()
				// A DialogFragment is added by tag without a container; other fragments go into
				// the content view.
				if (frag is DialogFragment) {
					transaction.add(frag, "dialog")
				} else {
					transaction.add(androidx.biometric.R.id.content, frag)
				}
				transaction.commit()
			}
		}

		// Pads the content view by the system bar insets so the lock UI is not drawn under them.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(androidx.biometric.R.id.content)!!) { view: View, insets: WindowInsetsCompat ->
			val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
			view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
			insets
		}
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
		// While registering or cancellable, keys behave normally; otherwise Back goes home and the
		// lock stays in the task.
		return if (this.mode == LockFragmentMode.REGISTER_PATTERN || this.cancellable) {
			super.onKeyDown(keyCode, event)
		} else {
			when (keyCode) {
				KeyEvent.KEYCODE_BACK -> {
					val i = Intent(Intent.ACTION_MAIN)
					i.addCategory(Intent.CATEGORY_HOME)
					i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
					startActivity(i)
					true
				}

				else -> super.onKeyDown(keyCode, event)
			}
		}
	}

	override fun onStart() {
		super.onStart()
		EventBus.getDefault().register(this)

		// Runs on every start, so returning to the foreground prompts again.
		if (mode == LockFragmentMode.INPUT && App.preferences.appLock == AppLock.BIOMETRICS) {
			showBiometricInput()
		}
	}

	override fun onStop() {
		super.onStop()
		EventBus.getDefault().unregister(this)
	}

	override fun onResume() {
		super.onResume()
		isResumed = true
	}

	override fun onPause() {
		super.onPause()
		isResumed = false
	}

	@Subscribe
	fun onEvent(ev: AppLockSetEvent) {
		// Registration finishes with RESULT_OK but does not touch the unlock time or processing
		// flag.
		setResult(Activity.RESULT_OK)
		finish()
	}

	@Subscribe
	fun onEvent(ev: AppLockCompleteEvent) {
		App.lastUnlockedTime = System.currentTimeMillis()
		App.processingAppLock = false
		setResult(Activity.RESULT_OK)
		finish()
	}

	@Subscribe
	fun onEvent(ev: AppLockCancelEvent) {
		setResult(Activity.RESULT_CANCELED)
		finish()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		when (requestCode) {
			DEVICE_CREDENCIAL_CODE -> {
				// DEVICE_CREDENCIALによるパスコード入力完了時の処理
				when (resultCode) {
					Activity.RESULT_OK -> {
						// 認証成功
						onEvent(AppLockCompleteEvent())
					}

					else -> {
						// When not cancellable, a failed or abandoned credential entry does
						// nothing here.
						if (cancellable) {
							onEvent(AppLockCancelEvent())
						}
					}
				}
			}

			else -> { }
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: DialogResultEvent) {
		if (ev.tag == ERROR_TAG) {
			val resultCode = ev.resultCode
			// A null result code, meaning no button was reported, is treated like Cancel.
			if (resultCode == null || resultCode != DialogInterface.BUTTON_POSITIVE) {
				// CancelボタンをTapしたのでPinをキャンセルする
				if (cancellable) {
					onEvent(AppLockCancelEvent())
				}
			} else {
				// Retryボタンが押されたので再試行する
				showBiometricInput()
			}
		}
	}

	//region biometric
	private fun showBiometricInput() {
		val bp = biometricPrompt ?: return

		// Posted to the main looper so that authenticate runs after the current lifecycle step or
		// callback returns.
		Handler(mainLooper).post {
			val promptInfo = BiometricPrompt.PromptInfo.Builder()
				.setTitle("AppLock".getLocalized())
				.setDescription("UseBiometric".getLocalized())
				.apply {
					if (Build.VERSION.SDK_INT >= 29) {
						// From API 29 the device credential is offered inside the prompt itself,
						// so no negative button is set.
						setDeviceCredentialAllowed(true)
					} else {
						setNegativeButtonText(getString(R.string.confirm_device_credential_password))
					}
				}
				.build()
			bp.authenticate(promptInfo)
		}
	}
	//endregion
}
