// Stand-in for DragLinearLayout (com.jmedeisis.draglinearlayout), which no package registry serves:
// a vertical LinearLayout whose children can be reordered by dragging each one's handle, with a
// swap listener and scrolling of the ScrollView that holds it.
package com.jmedeisis.draglinearlayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class DragLinearLayout extends LinearLayout {
    public interface OnViewSwapListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    private OnViewSwapListener swapListener;
    private ScrollView containerScrollView;

    private View dragged;
    private float startRawY;
    private int startTop;
    private int startScrollY;

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnViewSwapListener(OnViewSwapListener listener) {
        swapListener = listener;
    }

    /** The ScrollView around this layout, scrolled while a row is dragged near its edges. */
    public void setContainerScrollView(ScrollView scrollView) {
        containerScrollView = scrollView;
    }

    /** Adds child at the end and lets it be dragged by dragHandle (a view inside child). */
    public void addDragView(View child, View dragHandle) {
        addView(child);
        setViewDraggable(child, dragHandle);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setViewDraggable(final View child, View dragHandle) {
        if (dragHandle == null) {
            return;
        }
        dragHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (dragged != null || indexOfChild(child) < 0) {
                            return false;
                        }
                        startDrag(child, event.getRawY());
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (dragged == child) {
                            drag(event.getRawY());
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragged == child) {
                            endDrag();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    private void startDrag(View child, float rawY) {
        dragged = child;
        startRawY = rawY;
        startTop = layoutTop(indexOfChild(child));
        startScrollY = containerScrollView != null ? containerScrollView.getScrollY() : 0;
        child.animate().cancel();
        child.setTranslationY(0);
        child.setPressed(true);
    }

    private void drag(float rawY) {
        View child = dragged;
        scrollContainer(child);
        int scrolled = containerScrollView != null ? containerScrollView.getScrollY() - startScrollY : 0;
        float top = startTop + (rawY - startRawY) + scrolled;
        top = Math.max(getPaddingTop(), Math.min(top, layoutTop(getChildCount()) - child.getHeight()));
        float center = top + child.getHeight() / 2f;

        int index = indexOfChild(child);
        // A row passes a neighbour once its centre reaches the neighbour's centre. The neighbour is
        // moved, never the dragged row, so the handle keeps its touch.
        while (index + 1 < getChildCount() && center >= layoutTop(index + 1) + getChildAt(index + 1).getHeight() / 2f) {
            swap(index + 1, index);
            index++;
        }
        while (index > 0 && center <= layoutTop(index - 1) + getChildAt(index - 1).getHeight() / 2f) {
            swap(index - 1, index);
            index--;
        }
        child.setTranslationY(top - layoutTop(index));
    }

    /** Moves the neighbour at from to position to (the dragged row's place), then tells the listener. */
    private void swap(int from, int to) {
        View neighbour = getChildAt(from);
        int draggedPosition = to;
        removeViewAt(from);
        addView(neighbour, to);
        if (swapListener != null) {
            swapListener.onSwap(dragged, draggedPosition, neighbour, from);
        }
    }

    private void endDrag() {
        View child = dragged;
        dragged = null;
        child.setPressed(false);
        child.animate().translationY(0).setDuration(150).start();
    }

    /** Scrolls the container a step when the dragged row reaches the top or bottom of what it shows. */
    private void scrollContainer(View child) {
        ScrollView scrollView = containerScrollView;
        if (scrollView == null) {
            return;
        }
        int offset = 0;
        for (View v = this; v != null && v != scrollView && v.getParent() instanceof View; v = (View) v.getParent()) {
            offset += v.getTop();
        }
        float rowTop = offset + layoutTop(indexOfChild(child)) + child.getTranslationY() - scrollView.getScrollY();
        float rowBottom = rowTop + child.getHeight();
        int step = Math.max(1, child.getHeight() / 4);
        if (rowTop < 0) {
            scrollView.scrollBy(0, -step);
        } else if (rowBottom > scrollView.getHeight()) {
            scrollView.scrollBy(0, step);
        }
    }

    /** Where the child at index lies once laid out: the heights and margins of the rows above it. */
    private int layoutTop(int index) {
        int top = getPaddingTop();
        for (int i = 0; i < index && i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) {
                continue;
            }
            top += c.getHeight();
            if (c.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
                top += lp.topMargin + lp.bottomMargin;
            }
        }
        if (index < getChildCount() && getChildAt(index).getLayoutParams() instanceof MarginLayoutParams) {
            top += ((MarginLayoutParams) getChildAt(index).getLayoutParams()).topMargin;
        }
        return top;
    }
}
