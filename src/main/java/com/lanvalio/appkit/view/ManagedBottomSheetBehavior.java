/*
 * A BottomSheetBehavior whose drag handling hangs on one flag: while it is true, each override
 * defers to the base class unchanged; while it is false, touch and nested-scroll events are
 * answered here without reaching the base class, so the sheet does not move.
 */
package com.lanvalio.appkit.view;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

@SuppressWarnings("unused")
public class ManagedBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Starts true; while false, onTouchEvent, onStartNestedScroll and onNestedPreFling return true
     * and onNestedPreScroll and onStopNestedScroll do nothing.
     */
    private boolean isDraggingEnabled = true;

    public ManagedBottomSheetBehavior() {
    }

    public ManagedBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public boolean onTouchEvent( CoordinatorLayout parent, V child, MotionEvent event ) {
        // Returning true reports the event as handled, so with dragging off the gesture ends here
        // rather than moving the sheet.
        return !isDraggingEnabled || super.onTouchEvent( parent, child, event );
    }

    @Override public boolean onStartNestedScroll( CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes ) {
        return !isDraggingEnabled || super.onStartNestedScroll( coordinatorLayout, child, directTargetChild, target, nestedScrollAxes );
    }

    @Override public void onNestedPreScroll( CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed ) {
        if ( isDraggingEnabled ) {
            super.onNestedPreScroll( coordinatorLayout, child, target, dx, dy, consumed );
        }
    }

    @Override public void onStopNestedScroll( CoordinatorLayout coordinatorLayout, V child, View target ) {
        if ( isDraggingEnabled ) {
            super.onStopNestedScroll( coordinatorLayout, child, target );
        }
    }

    @Override public boolean onNestedPreFling( CoordinatorLayout coordinatorLayout, V child, View directTargetChild, float velocityX, float velocityY ) {
        return !isDraggingEnabled || super.onNestedPreFling( coordinatorLayout, child, directTargetChild, velocityX, velocityY );
    }
}
