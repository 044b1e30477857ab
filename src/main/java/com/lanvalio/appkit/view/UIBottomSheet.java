/*
 * A general-purpose bottom sheet that inflates a fixed layout into itself and supplies a hideable
 * BottomSheetBehavior, created hidden, to its CoordinatorLayout parent. The behavior's state
 * callback feeds private handlers. These put the default status bar color back when the sheet is
 * collapsed or hidden, and they pass every collapse, expand, hide and slide event to the listener
 * with this view as the source. Of the public methods, only hide changes the sheet's state.
 */
package com.lanvalio.appkit.view;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lanvalio.appkit.R;
import com.lanvalio.appkit.UIUtils;

public class UIBottomSheet extends FrameLayout implements CoordinatorLayout.AttachedBehavior {

    /**
     * Optional; each handler checks it for null before calling it.
     */
    private UIBottomSheetListener mListener = null;
    /**
     * Used in preference to mActivity when restoring the status bar color.
     */
    private Fragment mFragment = null;
    private FragmentActivity mActivity = null;

    @ColorRes private int mDefaultStatusBarColor = R.color.colorStatusBar;
    @ColorRes private int mExpandedStatusBarColor = R.color.colorAccent;

    private boolean mIsUserHideAble = true;
    private int mPeekHeight = 0;

    private final BottomSheetBehavior mBottomsheetBehavior;
    /**
     * Maps the settled states to handlers; dragging and settling fall to the default branch, while
     * every slide offset is forwarded.
     */
    private final BottomSheetBehavior.BottomSheetCallback mBottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override public void onStateChanged( @NonNull View bottomSheet, int newState ) {
            switch ( newState ) {
                case BottomSheetBehavior.STATE_COLLAPSED:
                    onBottomSheetCollapsed();
                    break;
                case BottomSheetBehavior.STATE_EXPANDED:
                    onBottomSheetExpanded();
                    break;
                case BottomSheetBehavior.STATE_HIDDEN:
                    onBottomSheetHidden();
                    break;
                default:
                    break;
            }
        }

        @Override public void onSlide( @NonNull View bottomSheet, float slideOffset ) {
            onBottomSheetDragging( slideOffset );
        }
    };

    /**
     * There is no single-argument constructor, so code creating this view must pass an
     * AttributeSet, which may be null.
     */
    public UIBottomSheet(Context context, AttributeSet attrs) {
        this( context, attrs, 0 );
    }

    public UIBottomSheet(Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );

        // With attachToRoot set to true, the layout's views become children of this FrameLayout.
        LayoutInflater.from( context ).inflate( R.layout.appkit_bottomsheet, this, true );

        // The view's attrs are read by the behavior as well, then hideable and the hidden state
        // are set so the sheet starts off screen.
        mBottomsheetBehavior = new BottomSheetBehavior( context, attrs );
        mBottomsheetBehavior.setHideable( true );
        mBottomsheetBehavior.setState( BottomSheetBehavior.STATE_HIDDEN );
        mBottomsheetBehavior.setBottomSheetCallback( mBottomSheetCallback );
    }

    @Override public CoordinatorLayout.Behavior getBehavior() {
        return mBottomsheetBehavior;
    }

    protected FragmentActivity getActivity() {
        return mActivity;
    }

    public UIBottomSheet setFragment( Fragment fragment ) {
        mFragment = fragment;
        return this;
    }

    protected Fragment getFragment() {
        return mFragment;
    }

    /**
     * Calculate the position of the child container to offset of the system status bar height.
     * @return the {@link UIBottomSheet} to allow chaining calls...
     */
    public UIBottomSheet offsetStatusBar() {
        // Each call adds the height again: with 0 px top padding and a 24 px status bar, the first
        // call gives 24 and a second gives 48.
        int statusBarHeight = UIUtils.getStatusBarHeight( getContext() );

        // Padding keeps the view's existing padding and adds the status-bar height to the top.
        setPadding( getPaddingLeft(), getPaddingTop() + statusBarHeight, getPaddingRight(), getPaddingBottom() );

        return this;
    }

    public UIBottomSheet setDefaultStatusBarColor(@ColorRes int statusBarColor) {
        mDefaultStatusBarColor = statusBarColor;
        return this;
    }

    public UIBottomSheet setExpandedStatusBarColor(@ColorRes int statusBarColor ) {
        mExpandedStatusBarColor = statusBarColor;
        return this;
    }

    public UIBottomSheet setUserHideable( boolean userHideable ) {
        mIsUserHideAble = userHideable;
        return this;
    }

    public UIBottomSheet setPeekHeight( int height ) {
        mPeekHeight = height;
        return this;
    }

    public void hide() {
        // A peek height of 0 and hideable true let the behavior reach STATE_HIDDEN; the color and
        // listener updates follow in the callback.
        mBottomsheetBehavior.setPeekHeight(0);
        mBottomsheetBehavior.setHideable(true);
        mBottomsheetBehavior.setState( BottomSheetBehavior.STATE_HIDDEN);
    }

    public UIBottomSheet setListener( UIBottomSheetListener listener ) {
        mListener = listener;
        return this;
    }

    /**
     * The fragment wins over the activity; with neither set, only the listener is told.
     */
    private void onBottomSheetHidden() {
        if ( mFragment != null ) {
            UIUtils.setStatusBarColor( mFragment, mDefaultStatusBarColor );
        }
        else if ( mActivity != null ) {
            UIUtils.setStatusBarColor( mActivity, mDefaultStatusBarColor );
        }

        if ( mListener != null ) {
            mListener.onBottomSheetHidden( this );
        }
    }

    /**
     * Collapsing restores the default color just as hiding does, then informs the listener.
     */
    private void onBottomSheetCollapsed() {
        if ( mFragment != null ) {
            UIUtils.setStatusBarColor( mFragment, mDefaultStatusBarColor );
        }
        else if ( mActivity != null ) {
            UIUtils.setStatusBarColor( mActivity, mDefaultStatusBarColor );
        }

        if ( mListener != null ) {
            mListener.onBottomSheetCollapsed( this );
        }
    }

    /**
     * Expanding only notifies the listener; the status bar color is left as it was.
     */
    private void onBottomSheetExpanded() {
        if ( mListener != null ) {
            mListener.onBottomSheetExpanded( this );
        }
    }

    /**
     * The slide offset from BottomSheetBehavior is passed through unchanged, running from -1 when
     * hidden, through 0 when collapsed, to 1 when expanded.
     */
    private void onBottomSheetDragging( float percent ) {
        if ( mListener != null ) {
            mListener.onBottomSheetDragging( this, percent );
        }
    }
}
