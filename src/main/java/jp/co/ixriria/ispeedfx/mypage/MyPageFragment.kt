/*
 * Shows a fixed number of pages in a swipeable pager, with a strip of page names above it that
 * shows three names at a time and follows that pager, plus an edit mode in which the current
 * page's panels and name can be changed. During a swipe the page pager fake-drags the name strip,
 * and when the swipe settles it calls selectPage. Taps on the strip also call selectPage, which
 * moves both pagers. The strip holds three copies of every name so it can wrap around, and it is
 * kept on its middle copy. Names live in pageNames and the global store, and toggling
 * isPanelEditing saves a changed name, refreshes the toolbar and swaps the strip for the text
 * field.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.def.MyPageDef
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.TabChangedEvent
import jp.co.ixriria.ispeedfx.ng.ViewState

import org.greenrobot.eventbus.Subscribe

/**
 * マイページ
 */
class MyPageFragment : NGFragment() {

    /**
     * Main pager with one MyPageOnePageFragment per page. It is null until onViewCreated finds it,
     * so every use goes through a null check.
     */
    var viewPager: MyPageLoopViewPager? = null
    /**
     * Name strip with numberOfMyPages * 3 items, each a third of the width. Item i shows page i %
     * numberOfMyPages, and the centred item is currentItem + 1.
     */
    var nameViewPager: ViewPager? = null
    var nameEdit: EditText? = null
    /**
     * Page names keyed by page index 0 until numberOfMyPages. Filled in onCreate and updated when
     * editing ends.
     */
    var pageNames: MutableMap<Int, String> = mutableMapOf()
    /**
     * Stays false until the first posted selectPage has run. Until then
     * PagerAdapter.setPrimaryItem does not overwrite the saved ViewState.myPageIndex with the
     * pager's initial position.
     */
    var isFirstSelection: Boolean = false

    /**
     * Shared registry that PagerAdapter.getItem fills, keyed by page position.
     */
    val pageFragments: Map<Int, MyPageOnePageFragment>
        get() = App.myPageFragments

    /**
     * The fragment most recently passed to setPrimaryItem, or null before the adapter exists.
     */
    val currentMyPage: MyPageOnePageFragment?
        get() = (this.viewPager?.adapter as? MyPageFragment.PagerAdapter)?.primaryFragment

    private val numberOfMyPages: Int = Env.int_("NumberOfMyPages")

    /**
     * Loads each saved name. When a name is missing, the localized default is formatted with the
     * one-based number, so page 0 gets 1.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val globalStore = App.globalStore
        for (i in 0 until this.numberOfMyPages) {
            pageNames[i] = globalStore.string(
                StoreKeys.MY_PAGE_NAME.format(*arrayOf<Any?>(i)),
                String.format("MyPageDefaultName".localized, i + 1)
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        App.log("onViewCreated (MyPage state=${savedInstanceState != null})")

        this.viewPager = view.findViewById(R.id.pager)
        this.nameViewPager = view.findViewById(R.id.name_view_pager)
        this.nameEdit = view.findViewById(R.id.name_edit)

        this.updateSkin()

        // Posted so the pagers are set up after the current layout pass. Restoring the saved page
        // comes before isFirstSelection is set, so that initial selection is not saved back.
        Handler().post {
            this.setupPager()
            this.setupNamePager()
            this.selectPage(ViewState.myPageIndex, false)
            this.isFirstSelection = true
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()

        // Drops focus from the name field so it does not keep the keyboard when the fragment
        // returns.
        this.nameEdit?.clearFocus()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        try {
            // commit can throw IllegalStateException, for example once the state has been saved.
            // That case is swallowed, and the fragment is then not removed here.
            parentFragmentManager.beginTransaction().remove(this).commit()
        } catch (e: IllegalStateException) {
            // ignore
        }
    }

    private fun setupPager() {
        // Runs at most once per view: it returns when there is no pager, when an adapter is
        // already set, or when the fragment is not attached.
        val viewPager = this.viewPager ?: return
        if (viewPager.adapter != null) {
            return
        }
        if (!this.isAdded) return

        App.log("setupPager")
        viewPager.adapter = this.PagerAdapter(this.childFragmentManager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            private var offsetX = 0f

            // The name strip's pages are a third as wide, so it moves by a third of the main
            // pager's offset. offsetX keeps the last applied value, so only the difference is
            // dragged. Example with width 900: swiping forward with offsets 300 and then 450 gives
            // fakeDragBy(-100) and then fakeDragBy(-50).
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // nameViewPagerも追従させる
                val ofs = when (position < viewPager.currentItem) {
                    // When scrolling back toward the previous page, position is the page on the
                    // left. Subtracting the width turns the offset into a negative distance from
                    // the current page.
                    true -> positionOffsetPixels - viewPager.width
                    false -> positionOffsetPixels
                }
                this@MyPageFragment.nameViewPager?.let {
                    if (it.isFakeDragging) {
                        it.fakeDragBy(offsetX - ofs / 3f)
                        offsetX = ofs / 3f
                    }
                }
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
                when (state) {
                    ViewPager.SCROLL_STATE_IDLE -> {
                        // Nothing to do.
                    }

                    // A real drag on the main pager starts a fake drag on the strip and resets the
                    // accumulated offset, so onPageScrolled starts from zero.
                    ViewPager.SCROLL_STATE_DRAGGING -> {
                        App.log("dragging " + viewPager.isFakeDragging + " ========================= ")
                        this@MyPageFragment.nameViewPager?.let {
                            if (!it.isFakeDragging) {
                                it.beginFakeDrag()
                                offsetX = 0f
                            }
                        }
                    }
                    // The fake drag has to end before selectPage. Otherwise setCurrentItem would
                    // act on a strip that is still being dragged.
                    ViewPager.SCROLL_STATE_SETTLING -> {
                        App.log("settling " + viewPager.isFakeDragging)

                        // FakeDragを終わらせる
                        this@MyPageFragment.nameViewPager?.let {
                            if (it.isFakeDragging) {
                                it.endFakeDrag()
                            }
                        }

                        selectPage(viewPager.currentItem, true)
                    }
                }
            }
        })
    }

    /**
     * ページ選択を同期する
     *
     * @param page      変更するページ
     * @param animated  アニメーション有無
     */
    fun selectPage(page: Int, animated: Boolean = false) {
        // Centres page on the name strip, marks its name as selected and moves the main pager if
        // it is on a different page. Does nothing before the strip exists.
        val nameViewPager = this.nameViewPager ?: return

        App.log("selectPage $page $animated")

        val currentIndex = nameViewPager.currentItem
        // Putting page + N - 1 as the strip's current item centres page on the middle copy. With N
        // = 5, page 0 gives 4, so items 4, 5 and 6 are shown and 5 is centred.
        val nameIndex = page + this.numberOfMyPages - 1
        App.log("@@@ bbb $currentIndex -> $nameIndex (page=$page)")
        // Wraparound steps go to the neighbouring copy, so the strip moves one item instead of
        // back across the whole band. With N = 5, going from page 4 (item 8) to page 0 targets
        // item 9 rather than 4. Going from page 0 (item 4) to page 4 targets item 3 rather than 8.
        val nameIndex2 = when (currentIndex - this.numberOfMyPages + 1 == nameIndex) {
            true -> nameIndex + this.numberOfMyPages
            else -> {
                when (currentIndex + this.numberOfMyPages - 1 == nameIndex) {
                    true -> nameIndex - this.numberOfMyPages
                    else -> nameIndex
                }
            }
        }

        App.log("@@@ $currentIndex -> $nameIndex2 (page=$page)")
        nameViewPager.setCurrentItem(nameIndex2, animated)

        (nameViewPager.adapter as? NamePagerAdapter)?.nameViews?.let { views ->
            views.forEach {
                val view = it.value
                val index = view.tag as? Int
                it.value.pageSelected = index == page
            }
        }

        // Only moves the main pager when it differs, which avoids a loop when this call came from
        // the main pager settling.
        if (this.viewPager?.currentItem != page) {
            this.viewPager?.setCurrentItem(page, true)
        }
    }

    private fun setupNamePager() {
        val nameViewPager = this.nameViewPager ?: return

        // nameViewPagerのセットアップ
        val adapter = this.NamePagerAdapter()
        nameViewPager.adapter = adapter
        // A high enough limit keeps every name view attached, so the tap hit test below can find
        // any visible name.
        nameViewPager.offscreenPageLimit = this.numberOfMyPages * 3
        // Starts with page 0 centred in the middle copy.
        nameViewPager.currentItem = this.numberOfMyPages - 1
        val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                var found: Int? = null
                // Converts the tap to the strip's scrolled coordinates, which are the coordinates
                // the child views' left and right are in.
                val x = e.x + nameViewPager.scrollX
                adapter.nameViews.forEach {
                    val v = it.value
                    if (v.left <= x && x < v.right) {
                        found = it.value.tag as? Int
                    }
                }
                found?.let {
                    this@MyPageFragment.selectPage(found!!, true)
                }
                // Returning false leaves the event unconsumed by this listener.
                return false
            }
        })
        nameViewPager.setOnTouchListener { v, event -> detector.onTouchEvent(event) }

        // ページが変更された
        nameViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Keeps the current item within N - 1 to 2N - 2 by jumping one copy without animation.
            // The same page stays centred. With N = 5, item 3 jumps to 8 and item 9 jumps to 4.
            override fun onPageSelected(position: Int) {
                App.log("onPageSelected $position")

                // ページあふれ 前後にずらす
                if (position < this@MyPageFragment.numberOfMyPages - 1) {
                    nameViewPager.setCurrentItem(position + this@MyPageFragment.numberOfMyPages, false)
                } else if (this@MyPageFragment.numberOfMyPages * 2 - 1 <= position) {
                    nameViewPager.setCurrentItem(position - this@MyPageFragment.numberOfMyPages, false)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    override fun titleType(): NGFragment.TitleType = NGFragment.TitleType.TEXT

    override fun titleText(): String = "MyPage".localized

    /**
     * While editing, the left button shows the template dialog instead of the default action.
     */
    override fun enableAlertLeftButton(): Boolean = !this.isPanelEditing

    override fun rightBarButtons(): List<NGFragment.BarButtonDefinition>? {
        return listOf(
            when (this.isPanelEditing) {
                true -> NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.TEXT, "Done".localized)
                false -> NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.TEXT, "Edit".localized)
            }
        )
    }

    override fun leftBarButtons(): List<NGFragment.BarButtonDefinition>?{
        return when (this.isPanelEditing) {
            true -> listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.TEXT, "Restore".localized))
            false -> null
        }
    }

    /**
     * When leaving edit mode, a blank field falls back to the hint, which holds the name from
     * before editing. A name that is empty or longer than MyPage.MAXIMUM_PAGE_NAME_LENGTH shows an
     * error, and edit mode stays on.
     */
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        if (this.isPanelEditing) {
            val name = this.nameEdit?.text?.toString() ?: ""
            val newName = when (name.isEmpty()) {
                true -> this.nameEdit?.hint?.toString() ?: ""
                else -> name
            }

            if (newName.isEmpty() || MyPage.MAXIMUM_PAGE_NAME_LENGTH < newName.length) {
                this.showErrorMessage("MSG_2000".localized)
                return
            }
        }

        this.isPanelEditing = !this.isPanelEditing
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        val context = this.context ?: return

        if (this.enableAlertLeftButton()) {
            super.onTapLeftBarButton(toolbar, index)
        } else {
            // テンプレートを適用
            val templates = MyPageDef.TEMPLATES

            if (!this.isPanelEditing) {
                return
            }

            val builder = AlertDialog.Builder(context)

            // If any template lacks a String "name", a system error is shown and no dialog opens.
            val names: MutableList<String> = ArrayList()
            for (template in templates) {
                val name = template["name"] as? String
                if (name == null) {
                    this.showSystemError()
                    return
                }
                names.add(name)
            }
            // which is the position in names, which matches the order of templates.
            builder.setItems(names.toTypedArray()) { _, which ->
                val template = templates[which]
                this.restoreTemplate(template)
            }
            builder.setNegativeButton("Cancel".localized) { _, _ ->
            }

            builder.setTitle("MSG_9006".localized)
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * @param ev タブ変更イベント
     */
    @Subscribe
    fun onEvent(ev: TabChangedEvent) {
        // Changing tabs leaves edit mode, which also saves the name through the setter.
        if (this.isPanelEditing) {
            this.isPanelEditing = false
        }
    }

    /**
     * テンプレートを復元する
     *
     * @param template 復元に使用するテンプレート
     */
    fun restoreTemplate(template: Map<String, Any>) {
        // Asks for confirmation, then applies the template to the current page. The callback is
        // only acted on when it reports success: it writes the template's name into the field and
        // leaves edit mode, and that saves the name.
        this.showOkCancelMessage("MSG_9005".localized) { isOK ->
            if (isOK) {
                this.currentMyPage?.restoreTemplate(template) { name: String, isSucceeded: Boolean ->
                    if (isSucceeded) {
                        this.nameEdit?.setText(name, TextView.BufferType.NORMAL)
                        this.isPanelEditing = false
                    }
                }
            }
        }
    }

    /**
     * パネル編集中かどうか。変更するとマイページ編集モードを切り替える
     */
    var isPanelEditing: Boolean = false
        set(value) {
            // Turning off when already off returns early, so nothing is saved. Setting true while
            // already true still runs the rest again.
            if (!field && !value) {
                // 編集中でなければ解除は不要
                return
            }

            // The value is stored before the view check. Without a pager the mode changes but no
            // view, name or toolbar update happens.
            field = value

            // 表示切替
            val viewPager = this.viewPager ?: return

            // スクロール不可
            viewPager.isEnableScroll = !value

            val currentIndex = viewPager.currentItem

            var currentName = ""
            // currentName is only read when a current page fragment exists, and it is looked up by
            // the main pager's index.
            this.currentMyPage?.let {
                it.setPanelEditing(value, true)
                currentName = this.pageNames[currentIndex] ?: ""
            }

            val anim = ValueAnimator.ofFloat(0f, 1f)
            if (value) {
                // The old name goes into both text and hint, so clearing the field falls back to
                // the old name when editing ends.
                this.nameEdit?.setText(currentName, TextView.BufferType.NORMAL) // 既存のマイページ名をセット
                this.nameEdit?.hint = currentName
                this.nameEdit?.alpha = 0.0f
                this.nameEdit?.visibility = View.VISIBLE
                this.nameEdit?.requestFocus()
            } else {
                val text = this.nameEdit?.text?.toString()
                val newName = when (text.isNullOrEmpty()) {
                    true -> this.nameEdit?.hint?.toString() ?: "マイページ"
                    false -> text
                }
                // The new name goes to pageNames, to all three strip copies of the page, and to
                // the store, which is committed at once.
                this.currentMyPage?.let { page ->
                    this.pageNames[currentIndex] = newName

                    (this.nameViewPager?.adapter as? NamePagerAdapter)?.let {adapter ->
                        adapter.nameViews.forEach {
                            if (it.value.tag == page.pageIndex) {
                                it.value.name = newName
                            }
                        }
                    }

                    val globalStore = App.globalStore
                    globalStore.set(StoreKeys.MY_PAGE_NAME.format(*arrayOf<Any?>(currentIndex)), newName)
                    globalStore.commit()
                }

                this.nameViewPager?.alpha = 0.0f
                this.nameViewPager?.visibility = View.VISIBLE
                // Leaving edit mode calls track on the current page again.
                this.currentMyPage?.track()
            }
            // Cross-fades the strip and the name field. Entering edit mode fades the strip out and
            // the field in, and leaving does the reverse.
            anim.addUpdateListener { animation ->
                val v = animation.animatedValue as Float
                when (value) {
                    true -> {
                        this@MyPageFragment.nameViewPager?.alpha = (1.0f - v)
                        this@MyPageFragment.nameEdit?.alpha = v
                    }
                    else -> {
                        this@MyPageFragment.nameViewPager?.alpha = v
                        this@MyPageFragment.nameEdit?.alpha = (1.0f - v)
                    }
                }
            }
            anim.addListener(object : AnimatorListenerAdapter() {
                // Once the fade ends, the faded-out view is made invisible. When leaving edit mode
                // the keyboard is also hidden.
                override fun onAnimationEnd(animation: Animator) {
                    when (value) {
                        true -> this@MyPageFragment.nameViewPager?.visibility = View.INVISIBLE
                        else -> {
                            this@MyPageFragment.nameEdit?.visibility = View.INVISIBLE

                            // キーボードを隠す
                            val manager = (this@MyPageFragment.context as? Activity)
                                ?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            manager.hideSoftInputFromWindow(this@MyPageFragment.view?.windowToken, 0)
                        }
                    }
                }
            })
            // With a duration of 0, the end values take effect at once, so the switch is
            // immediate.
            anim.duration = 0
            anim.start()

            // Swaps the bar buttons between Edit and Done and shows or hides Restore.
            this.refreshToolBar()
        }

    /**
     * Only the primary fragment is resumed, because of BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT.
     */
    private inner class PagerAdapter(manager: FragmentManager) : FragmentStatePagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        var primaryFragment: MyPageOnePageFragment? = null
        /**
         * Ensures the first primary fragment is tracked once, even when its position matches the
         * saved index.
         */
        var isSendSiteCatalyst = false

        /**
         * Called repeatedly by the pager. track runs when the position differs from the saved
         * index. The index is then saved, but only after the first selection, so the comparison
         * uses the previous value.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            super.setPrimaryItem(container, position, `object`)
            this.primaryFragment = `object` as? MyPageOnePageFragment
            if (ViewState.myPageIndex != position) {
                this.primaryFragment?.track()
            }
            if (this@MyPageFragment.isFirstSelection) {
                this@MyPageFragment.context?.let {
                    ViewState.myPageIndex = position
                    ViewState.save(it)
                }
            }
            if (!this.isSendSiteCatalyst) {
                this.primaryFragment?.track()
                this.isSendSiteCatalyst = true
            }
        }

        override fun getCount(): Int = this@MyPageFragment.numberOfMyPages

        /**
         * Each created fragment gets its index as an argument and replaces any earlier registry
         * entry for that position.
         */
        override fun getItem(position: Int): Fragment {
            return MyPageOnePageFragment().also { fragment ->
                val args = Bundle()
                args.putInt(ArgumentKeys.INDEX, position)
                fragment.arguments = args
                App.myPageFragments[position] = fragment
            }
        }
    }

    private inner class NamePagerAdapter : androidx.viewpager.widget.PagerAdapter() {
        var nameViews: MutableMap<Int, MyPageNameView> = mutableMapOf()

        /**
         * Builds all 3N views up front and reuses them. Each view is tagged with its page index i
         * % N. Missing names get the default and are written back to pageNames.
         */
        init {
            for (i in 0 until this.count) {
                val view = MyPageNameView(App.context)
                view.tag = i % this@MyPageFragment.numberOfMyPages
                val name = this@MyPageFragment.pageNames[i % this@MyPageFragment.numberOfMyPages]
                    ?: String.format("MyPageDefaultName".localized, i % this@MyPageFragment.numberOfMyPages + 1)
                this@MyPageFragment.pageNames[i % this@MyPageFragment.numberOfMyPages] = name
                view.name = name
                this.nameViews[i] = view
            }
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean = view.equals(obj)

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            (`object` as? MyPageNameView)?.let { container.removeView(it) }
        }

        /**
         * Adds the prebuilt view for the position instead of creating a new one, and destroyItem
         * only removes it from the container.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = this.nameViews[position]!!
            container.addView(view)
            return view
        }

        /**
         * A third of the width each, so three names are visible at once.
         */
        override fun getPageWidth(position: Int): Float = 1f / 3f

        override fun getCount(): Int = this@MyPageFragment.numberOfMyPages * 3
    }

    override val layoutID: Int get() = R.layout.fragment_my_page

    override fun onUpdateSkin() {

    }
}
