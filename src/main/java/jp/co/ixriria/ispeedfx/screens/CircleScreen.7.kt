package jp.co.ixriria.ispeedfx.screens

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed1
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed2
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed3
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed4
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed5
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed6
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed7
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed8
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage1
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage2
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage3
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage4
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage5
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage6
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage7
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage8
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialTextView
import jp.co.ixriria.ispeedfx.CustomAdapter
import jp.co.ixriria.ispeedfx.WalkThroughType
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.CircleMeterBuyOrderEvent
import jp.co.ixriria.ispeedfx.ng.CircleMeterSellOrderEvent
import jp.co.ixriria.ispeedfx.ng.CircleStreamingButton
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.order.ChartConfigEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Hosts the circle meter screen, its tutorial pager with indicator dots, the disclaimer overlay
 * and streaming buy/sell orders.
 */
class CircleScreen : NGFragment() {
	var currentViewPage = 0
	private var isDisclaimerChecked = false
	
	// Order
	private var buyButton: CircleStreamingButton? = null
	private var sellButton: CircleStreamingButton? = null
	
	// Data
	private var currencyPairCode = 0 // selected currency
	private var period: Period? = null
	private var bidAsk: BidAsk? = null
	
	/**
	 * Shows the tutorial overlay from page 0. Old pages and dots are removed first, so calling
	 * this again does not stack duplicate indicator dots.
	 */
	fun setTutorial() {
		tutorial_frame_over!!.visibility = View.VISIBLE
		currentViewPage = 0
		
		circle_meter_tutorial_view_pager!!.removeAllViews()
		tutorial_indicator!!.removeAllViews()
		val indicators = requireView().findViewById<LinearLayout>(R.id.tutorial_indicator)
		// Filled by the dot loop below. The listener reads it only when a page changes, so by then
		// it holds one dot per walkthrough type.
		val indicatorViewList = ArrayList<View>()
		
		val adapter =
			CustomAdapter(
				childFragmentManager
			)
		circleMeterTutorialViewPager =
			requireView().findViewById<View>(R.id.circle_meter_tutorial_view_pager) as ViewPager
		circleMeterTutorialViewPager!!.adapter = adapter
		// set localized texts
		prev_indicator_button!!.text = getLocalized("TutorialPrev")
		next_indicator_button!!.text = getLocalized("TutorialNext")
		tutorial_skip_button!!.text = getLocalized("TutorialSkip")
		
		setPrevIndicatorButtonInActive()
		setNextIndicatorButtonActive()
		setSkipIndicatorButtonActive()
		
		// While CircleMeterTutorialFragment.buttonCall is set, the text and animation steps are
		// skipped for that change. The flag is cleared once scrolling settles.
		circleMeterTutorialViewPager!!.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
			override fun onPageScrollStateChanged(state: Int) {
				super.onPageScrollStateChanged(state)
				// Runs after onPageSelected has already stored the new page in currentViewPage, so
				// the animation targets the page that settled.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					if (!CircleMeterTutorialFragment.buttonCall) {
						pageScrollStateChangedAnimation(currentViewPage)
					}
					// Page 0 has no case in pageScrollStateChangedAnimation, so its shown flag is
					// set here on every settle.
					isPageShowed1 = true
					CircleMeterTutorialFragment.buttonCall = false
				}
			}
			
			override fun onPageSelected(position: Int) {
				super.onPageSelected(position)
				if (!CircleMeterTutorialFragment.buttonCall) {
					pageSelectedMessageSet(position)
				}
				currentViewPage = position
				for (i in indicatorViewList.indices) {
					if (i == position) {
						indicatorViewList[i]
							.setBackgroundResource(R.drawable.tutorial_indicator_selected_dot)
					} else {
						indicatorViewList[i]
							.setBackgroundResource(R.drawable.tutorial_indicator_default_dot)
					}
				}
				
				// Only the prev button is disabled on page 0. On the last page the skip button is
				// hidden and the next button is relabelled with "TutorialLast".
				if (position == 0) {
					prev_indicator_button!!.isEnabled = false
					setPrevIndicatorButtonInActive()
				} else {
					if (position == indicatorViewList.size - 1) {
						next_indicator_button!!.text = getLocalized("TutorialLast")
						setSkipIndicatorButtonInActive()
					} else {
						prev_indicator_button!!.isEnabled = true
						next_indicator_button!!.text = getLocalized("TutorialNext")
						setSkipIndicatorButtonActive()
						setPrevIndicatorButtonActive()
					}
				}
			}
			
		})
		
		// One dot per WalkThroughType value. Only dot 0 starts selected, matching currentViewPage
		// = 0. Size is 20 dp, while the side margins of 10 are raw pixels.
		for (i in	WalkThroughType.values().indices) {
			val dot = View(context)
			if (i == 0) {
				dot.setBackgroundResource(R.drawable.tutorial_indicator_selected_dot)
				
				val width = dpToPx(20)
				val height = dpToPx(20)
				val param = LinearLayout.LayoutParams(width, height)
				param.gravity = Gravity.CENTER
				param.setMargins(10, 0, 10, 0)
				dot.layoutParams = param
			} else {
				dot.setBackgroundResource(R.drawable.tutorial_indicator_default_dot)
				
				val width = dpToPx(20)
				val height = dpToPx(20)
				val param = LinearLayout.LayoutParams(width, height)
				param.gravity = Gravity.CENTER
				param.setMargins(10, 0, 10, 0)
				dot.layoutParams = param
			}
			indicators.addView(dot)
			indicatorViewList.add(dot)
		}
	}
	
	/**
	 * A page not yet marked shown gets its message through setShowText. A page already marked
	 * shown gets the message set as plain text.
	 */
	fun pageSelectedMessageSet(position: Int) {
		when (position) {
			0 ->
				if (!isPageShowed1) {
					tutorialTextView!!.setShowText(tutorialMessage1)
				} else {
					tutorialTextView!!.text = tutorialMessage1
				}
			
			1 ->
				if (!isPageShowed2) {
					tutorialTextView!!.setShowText(tutorialMessage2)
				} else {
					tutorialTextView!!.text = tutorialMessage2
				}
			
			2 ->
				if (!isPageShowed3) {
					tutorialTextView!!.setShowText(tutorialMessage3)
				} else {
					tutorialTextView!!.text = tutorialMessage3
				}
			
			3 ->
				if (!isPageShowed4) {
					tutorialTextView!!.setShowText(tutorialMessage4)
				} else {
					tutorialTextView!!.text = tutorialMessage4
				}
			
			4 ->
				if (!isPageShowed5) {
					tutorialTextView!!.setShowText(tutorialMessage5)
				} else {
					tutorialTextView!!.text = tutorialMessage5
				}
			
			5 ->
				if (!isPageShowed6) {
					tutorialTextView!!.setShowText(tutorialMessage6)
				} else {
					tutorialTextView!!.text = tutorialMessage6
				}
			
			6 ->
				if (!isPageShowed7) {
					tutorialTextView!!.setShowText(tutorialMessage7)
				} else {
					tutorialTextView!!.text = tutorialMessage7
				}
			
			7 ->
				if (!isPageShowed8) {
					tutorialTextView!!.setShowText(tutorialMessage8)
				} else {
					tutorialTextView!!.text = tutorialMessage8
				}
		}
	}
	
	/**
	 * Sets the page's message and marks the page shown, so later visits take the plain-text path.
	 */
	fun pageSelectedMessageShow(position: Int) {
		when (position) {
			0 -> {
				tutorialTextView!!.text = tutorialMessage1
				isPageShowed1 = true
			}
			1 -> {
				tutorialTextView!!.text = tutorialMessage2
				isPageShowed2 = true
			}
			2 -> {
				tutorialTextView!!.text = tutorialMessage3
				isPageShowed3 = true
			}
			3 -> {
				tutorialTextView!!.text = tutorialMessage4
				isPageShowed4 = true
			}
			4 -> {
				tutorialTextView!!.text = tutorialMessage5
				isPageShowed5 = true
			}
			5 -> {
				tutorialTextView!!.text = tutorialMessage6
				isPageShowed6 = true
			}
			6 -> {
				tutorialTextView!!.text = tutorialMessage7
				isPageShowed7 = true
			}
			7 -> {
				tutorialTextView!!.text = tutorialMessage8
				isPageShowed8 = true
			}
		}
	}
	
	/**
	 * Animates each page's text at most once, marking it shown. Page 0 and positions outside 1..7
	 * do nothing here.
	 */
	fun pageScrollStateChangedAnimation(position: Int) {
		when (position) {
			1 -> if (!isPageShowed2) {
				tutorialTextView!!.startAnimation()
				isPageShowed2 = true
			}
			2 -> if (!isPageShowed3) {
				tutorialTextView!!.startAnimation()
				isPageShowed3 = true
			}
			3 -> if (!isPageShowed4) {
				tutorialTextView!!.startAnimation()
				isPageShowed4 = true
			}
			4 -> if (!isPageShowed5) {
				tutorialTextView!!.startAnimation()
				isPageShowed5 = true
			}
			5 -> if (!isPageShowed6) {
				tutorialTextView!!.startAnimation()
				isPageShowed6 = true
			}
			6 -> if (!isPageShowed7) {
				tutorialTextView!!.startAnimation()
				isPageShowed7 = true
			}
			7 -> if (!isPageShowed8) {
				tutorialTextView!!.startAnimation()
				isPageShowed8 = true
			}
		}
	}
	
	fun setPrevIndicatorButtonActive() {
		prev_indicator_button!!.setTextColor(Color.parseColor("#FFFFFF"))
		prev_indicator_button!!.setBackgroundResource(R.drawable.circlemeter_tutorial_button_active)
	}
	
	fun setPrevIndicatorButtonInActive() {
		prev_indicator_button!!.setTextColor(Color.parseColor("#f2f2f2"))
		prev_indicator_button!!.setBackgroundResource(R.drawable.circlemeter_tutorial_button_inactive)
	}
	
	fun setNextIndicatorButtonActive() {
		next_indicator_button!!.setTextColor(Color.parseColor("#FFFFFF"))
		next_indicator_button!!.setBackgroundResource(R.drawable.circlemeter_tutorial_button_active)
	}
	
	fun setNextIndicatorButtonInActive() {
		next_indicator_button!!.setTextColor(Color.parseColor("#f2f2f2"))
		next_indicator_button!!.setBackgroundResource(R.drawable.circlemeter_tutorial_button_inactive)
	}
	
	fun setSkipIndicatorButtonActive() {
		tutorial_skip_button!!.visibility = View.VISIBLE
		tutorial_skip_button!!.setTextColor(Color.parseColor("#FFFFFF"))
		tutorial_skip_button!!.setBackgroundResource(R.drawable.circlemeter_tutorial_button_active)
	}
	
	/**
	 * Unlike the prev and next buttons, skip is hidden with GONE rather than restyled.
	 */
	fun setSkipIndicatorButtonInActive() {
		tutorial_skip_button!!.visibility = View.GONE
	}
	
	/**
	 * Clears every shown flag, so the next tutorial run reveals and animates each page again.
	 */
	fun resetTutorial() {
		isPageShowed1 = false
		isPageShowed2 = false
		isPageShowed3 = false
		isPageShowed4 = false
		isPageShowed5 = false
		isPageShowed6 = false
		isPageShowed7 = false
		isPageShowed8 = false
	}
	
	fun setDisclaimer() {
		// Once checked, the overlay stays hidden. Otherwise it is filled with localized text and
		// the current currency pair before being shown.
		if (isDisclaimerChecked) {
			disclaimer_frame_over!!.visibility = View.GONE
		} else {
			disclaimer_title_text!!.text = getLocalized("CircleMeterDisclaimerTitle")
			disclaimer_message_text!!.text = getLocalized("CircleMeterDisclaimerMessage")
			horizontalCurrencyPairViewDummy!!.currencyPairCode = currencyPairCode
			chart_form_image_dummy!!.setImageResource(R.drawable.chartform11)
			chart_form_text_dummy!!.text = getLocalized("ChartFormText11")
			disclaimer_frame_over!!.visibility = View.VISIBLE
		}
	}
	
	override fun onLogin() {
		super.onLogin()
		startAPI()
		setCurrencyPairCode()
		setOrderableQuantity()
	}
	
	/*
   * Order
   * */
	@Subscribe
	fun onEvent(ev: CircleMeterSellOrderEvent) {
		// The login check comes first, so a logged-out user sees the login dialog rather than the
		// order-lock prompt.
		if (!App.isLogin()) {
			App.showLoginDialog()
			return
		}
		if (App.isOrderLocked()) {
			confirmOrderLock()
			return
		}
		// A rate of 0.0 or NaN is ignored and no order is sent.
		if (sellButton!!.rate != 0.0 && !sellButton!!.rate.isNaN()) {
			doASStreamingOrder(BuySellCode.SELL, sellButton!!.rate)
		}
	}
	
	@Subscribe
	fun onEvent(ev: CircleMeterBuyOrderEvent) {
		if (!App.isLogin()) {
			App.showLoginDialog()
			return
		}
		
		if (App.isOrderLocked()) {
			confirmOrderLock()
			return
		}
		
		// Same guard as the sell side: a 0.0 or NaN rate sends no buy order.
		if (buyButton!!.rate != 0.0 && !buyButton!!.rate.isNaN()) {
			doASStreamingOrder(BuySellCode.BUY, buyButton!!.rate)
		}
	}
	
	/*
   * Dialog
   * */
	override fun onDialogResult(tag: String, result: Bundle?) {
		super.onDialogResult(tag, result)
		// A null result returns before track(). So does an unknown period below.
		if (result == null) return
		if (tag == "SymbolSelectDialog") {
			val newCurrencyPairCode = (result.getInt("result"))
			// Reset even when the same pair is chosen again, though the target is updated only on
			// an actual change.
			resetCurrentHighLowRate()
			
			if (newCurrencyPairCode != currencyPairCode) {
				updateTarget(newCurrencyPairCode, period, bidAsk)
			}
		} else if (tag == "PeriodSelectDialog") {
			val newPeriod = Period.init(result.getInt("result")) ?: return
			
			if (newPeriod != period) updateTarget(currencyPairCode, newPeriod, bidAsk)
		}
		// Reached for every non-null result, including tags handled by neither branch.
		track()
	}
	
	//Settings
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: ChartConfigEvent) {
		save()
		updateMiniChart(model.chartData)
		track()
	}
}
