/*
 * Stand-in for DragLinearLayout (com.jmedeisis.draglinearlayout), which no registry serves. A vertical
 * LinearLayout whose draggable children follow the finger once a drag starts on their handle; when the
 * dragged child passes half of a draggable neighbour the two swap places and the swap listener is told
 * (dragged view and position first). Dragging near the edge of the container scroll view scrolls it.
 */
package com.jmedeisis.draglinearlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.WeakHashMap;

public class DragLinearLayout extends LinearLayout {
    public interface OnViewSwapListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    private final WeakHashMap<View, View> draggables = new WeakHashMap<>();
    private final int touchSlop;

    private OnViewSwapListener swapListener;
    private ScrollView containerScrollView;

    private View dragged;
    private float downY, shift;

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnViewSwapListener(OnViewSwapListener swapListener) {
        this.swapListener = swapListener;
    }

    public void setContainerScrollView(ScrollView scrollView) {
        containerScrollView = scrollView;
    }

    /**
     * A touch down on the handle starts detecting a drag of the child.
     */
    public void setViewDraggable(View child, View dragHandle) {
        draggables.put(child, dragHandle);
        dragHandle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                startDetectingDrag(child);
            return false;
        });
    }

    private void startDetectingDrag(View child) {
        if (child.getParent() == this && draggables.containsKey(child)) {
            dragged = child;
            shift = 0;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null && Math.abs(ev.getY() - downY) > touchSlop) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return dragged != null;
            case MotionEvent.ACTION_MOVE:
                if (dragged == null) return false;
                onDrag(ev);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = dragged != null;
                endDrag();
                return handled;
        }
        return false;
    }

    private void onDrag(MotionEvent ev) {
        float offset = ev.getY() - downY - shift;

        while (true) {
            int index = indexOfChild(dragged);
            View next = getChildAt(index + 1), previous = getChildAt(index - 1);

            if (next != null && draggables.containsKey(next) && offset > next.getHeight() / 2f) {
                swap(index, next, index + 1);
                shift += next.getHeight();
                offset -= next.getHeight();
            } else if (previous != null && draggables.containsKey(previous) && offset < -previous.getHeight() / 2f) {
                swap(index, previous, index - 1);
                shift -= previous.getHeight();
                offset += previous.getHeight();
            } else break;
        }

        // The dragged child itself is shifted by translation with no drop shadow, whereas the
        // library draws a shadowed image of it above the other children.
        dragged.setTranslationY(offset);

        if (containerScrollView != null) {
            int[] loc = new int[2];
            containerScrollView.getLocationOnScreen(loc);
            float y = ev.getRawY() - loc[1];
            int edge = containerScrollView.getHeight() / 8;

            // Scrolls by a fixed step only as move events arrive, so a finger held still at the
            // edge stops it; the library keeps scrolling while the drag rests near the edge.
            if (y < edge) containerScrollView.scrollBy(0, -edge / 4);
            else if (y > containerScrollView.getHeight() - edge) containerScrollView.scrollBy(0, edge / 4);
        }
    }

    private void swap(int draggedPosition, View other, int otherPosition) {
        if (swapListener != null)
            swapListener.onSwap(dragged, draggedPosition, other, otherPosition);

        // The other view takes the dragged view's place
        removeView(other);
        // The neighbour jumps to its new slot at once, where the library animates it there.
        addView(other, draggedPosition);
    }

    private void endDrag() {
        if (dragged != null)
            dragged.setTranslationY(0);
        dragged = null;
    }
}
