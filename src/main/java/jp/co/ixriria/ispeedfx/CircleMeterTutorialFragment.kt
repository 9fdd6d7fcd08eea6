/*
 * Shows one page of the walkthrough tutorial. onViewCreated reads the page ordinal from the
 * arguments, maps it to a WalkThroughType and fills the image and text view. The text comes from
 * localized strings in the companion object. The companion's isPageShowed flags and buttonCall,
 * which no code here assigns, decide whether page one animates and whether the other pages set
 * their text. The companion also holds the most recently bound text view, shared by all instances.
 */
package jp.co.ixriria.ispeedfx

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

class CircleMeterTutorialFragment : Fragment() {
  companion object {
    const val TAG = "CircleMeterTutorialFragmentFragment"
    /**
     * Overwritten by every initWalkThroughPage call, so it always refers to the page initialised
     * last. Reading it before any page is initialised throws.
     */
    lateinit var tutorialTextView: CharAnimationTextView
    /**
     * These are resolved once, when the companion is first used, so a later locale change does not
     * update them.
     */
    val tutorialMessage1 = getLocalized("tutorialMessage1")
    val tutorialMessage2 = getLocalized("tutorialMessage2")
    val tutorialMessage3 = getLocalized("tutorialMessage3")
    val tutorialMessage4 = getLocalized("tutorialMessage4")
    val tutorialMessage5 = getLocalized("tutorialMessage5")
    val tutorialMessage6 = getLocalized("tutorialMessage6")
    val tutorialMessage7 = getLocalized("tutorialMessage7")
    val tutorialMessage8 = getLocalized("tutorialMessage8")
    var buttonCall = false
    var isPageShowed1 = false
    var isPageShowed2 = false
    var isPageShowed3 = false
    var isPageShowed4 = false
    var isPageShowed5 = false
    var isPageShowed6 = false
    var isPageShowed7 = false
    var isPageShowed8 = false
  }

  var walkThroughType: WalkThroughType? = null

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? = inflater.inflate(R.layout.fragment_tutorial, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Without the WalkThroughTypeKey argument nothing is set, and the page stays as inflated.
    arguments
        ?.takeIf { it.containsKey(WalkThroughTypeKey) }
        ?.let { bundle ->
          walkThroughType =
              WalkThroughType.values()
                  .filter { it.ordinal == bundle.getInt(WalkThroughTypeKey) }
                  .first()
          initWalkThroughPage(view)
        }
  }

  fun initWalkThroughPage(argView: View) {
    val tutorialImage = argView.findViewById<ImageView>(R.id.tutorial_image)!!
    tutorialTextView = argView.findViewById(R.id.tutorial_textView)

    // The else branch leaves the view untouched for any other value.
    when (walkThroughType) {
      WalkThroughType.one -> {
        tutorialImage.setImageResource(R.drawable.tutorial1)
        tutorialTextView.setShowText(tutorialMessage1)
        // Page one animates only when it is not yet marked shown and buttonCall is false.
        // Otherwise the full message appears at once.
        if (!isPageShowed1 && !buttonCall) {
          tutorialTextView.startAnimation()
        } else {
          tutorialTextView.setText(tutorialMessage1)
        }
      }
      WalkThroughType.two -> {
        tutorialImage.setImageResource(R.drawable.tutorial2)
        // The other pages never animate here. They set their text only when already marked shown
        // and buttonCall is false; otherwise the view keeps the text the layout gave it.
        if (isPageShowed2 && !buttonCall) {
          tutorialTextView.setText(tutorialMessage2)
        }
      }
      WalkThroughType.three -> {
        tutorialImage.setImageResource(R.drawable.tutorial3)
        if (isPageShowed3 && !buttonCall) {
          tutorialTextView.setText(tutorialMessage3)
        }
      }
      WalkThroughType.four -> {
        tutorialImage.setImageResource(R.drawable.tutorial4)
        if (isPageShowed4 && !buttonCall) {
          tutorialTextView.setText(tutorialMessage4)
        }
      }
      WalkThroughType.five -> {
        tutorialImage.setImageResource(R.drawable.tutorial5)
        if (isPageShowed5 && !buttonCall) {
          tutorialTextView.setText(tutorialMessage5)
        }
      }
      WalkThroughType.six -> {
        tutorialImage.setImageResource(R.drawable.tutorial6)
        if (isPageShowed6 && !buttonCall) {
          tutorialTextView.setText(tutorialMessage6)
        }
      }
      WalkThroughType.seven -> {
        tutorialImage.setImageResource(R.drawable.tutorial7)
        if (isPageShowed7 && !buttonCall) {
          tutorialTextView.setText(tutorialMessage7)
        }
      }
      WalkThroughType.eight -> {
        tutorialImage.setImageResource(R.drawable.tutorial8)
        if (isPageShowed8 && !buttonCall) {
          tutorialTextView.setText(tutorialMessage8)
        }
      }
      else -> {}
    }
  }
}
