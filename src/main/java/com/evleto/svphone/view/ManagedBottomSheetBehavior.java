/*
 * Extends the support library bottom sheet so dragging can be switched off at runtime through
 * setDraggingEnabled, which returns this for chaining. Each touch and nested-scroll callback
 * checks the one flag, and while it is false the superclass is never reached, so the sheet keeps
 * its current state. The flag starts true, so a fresh instance behaves exactly like
 * BottomSheetBehavior.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Scrolling custom support object.
 * Possibility to disable or enable scrolling/dragging.
 */

public class ManagedBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Read on every callback, so a change takes effect from the next touch or nested-scroll event.
     */
    private boolean isDraggingEnabled = true;

    public ManagedBottomSheetBehavior() {
        super();
    }

    public ManagedBottomSheetBehavior(final Context context,
                                      final AttributeSet attrs) {
        super(context, attrs);
    }

    public ManagedBottomSheetBehavior<V> setDraggingEnabled(final boolean draggingEnabled) {
        this.isDraggingEnabled = draggingEnabled;
        return this;
    }

    @Override
    public boolean onTouchEvent(final CoordinatorLayout parent,
                                final V child,
                                final MotionEvent event) {
        // When disabled this returns true without calling super, so the touch is reported as
        // handled and the sheet does not move; when enabled the superclass result is returned
        // unchanged.
        return !this.isDraggingEnabled || super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout,
                                       final V child,
                                       final View directTargetChild,
                                       final View target,
                                       final int nestedScrollAxes) {
        // Accepting the nested scroll while disabled (returning true) keeps the scrolling child's
        // events coming to this behavior, where onNestedPreScroll then ignores them.
        return !this.isDraggingEnabled || super.onStartNestedScroll(coordinatorLayout, child,
                                                                    directTargetChild, target,
                                                                    nestedScrollAxes);
    }

    @Override
    public void onNestedPreScroll(final CoordinatorLayout coordinatorLayout,
                                  final V child,
                                  final View target,
                                  final int dx,
                                  final int dy,
                                  final int[] consumed) {
        // Skipping super leaves consumed untouched, so the nested child keeps the whole scroll
        // delta and the sheet stays put.
        if (this.isDraggingEnabled) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        }
    }

    @Override
    public void onStopNestedScroll(final CoordinatorLayout coordinatorLayout,
                                   final V child,
                                   final View target) {
        // Paired with the pre-scroll guard: while disabled the superclass sees neither the scroll
        // nor its end.
        if (this.isDraggingEnabled) {
            super.onStopNestedScroll(coordinatorLayout, child, target);
        }
    }

    @Override
    public boolean onNestedPreFling(final CoordinatorLayout coordinatorLayout,
                                    final V child,
                                    final View directTargetChild,
                                    final float velocityX,
                                    final float velocityY) {
        // Returning true while disabled reports the fling as consumed before the child gets it, so
        // the content does not fling and the superclass never sees it.
        return !this.isDraggingEnabled || super.onNestedPreFling(coordinatorLayout, child,
                                                                 directTargetChild, velocityX,
                                                                 velocityY);
    }
}
