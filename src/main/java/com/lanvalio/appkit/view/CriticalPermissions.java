/*
 * A full-height bottom sheet that asks the user about critical permissions by showing one of two
 * stacked panels. The rationale panel has a title, help text, an icon, and dismiss and settings
 * buttons. The pre-rationale panel has an icon, help text and a request button. The view hands its
 * own hideable BottomSheetBehavior, created in the hidden state, to the parent CoordinatorLayout
 * through getBehavior, and expand and hide drive that behavior directly. All buttons share one
 * click handler that forwards to the listener, and the state callback puts the default status bar
 * color back once the sheet is hidden; status bar coloring needs a fragment or an activity, and
 * the fragment is used when both are set.
 */
package com.lanvalio.appkit.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.transition.Fade;
import android.support.transition.TransitionManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.R;
import com.lanvalio.appkit.UIUtils;

public class CriticalPermissions extends FrameLayout implements CoordinatorLayout.AttachedBehavior {

    private static final String DTAG = CriticalPermissions.class.getSimpleName();

    /**
     * Created in the constructor and returned from getBehavior, so no behavior has to be declared
     * in the layout for this view.
     */
    private final BottomSheetBehavior mBottomsheetBehavior;

    // Default statusbar color
    @ColorRes private int mStatusBarDefaultColor = R.color.colorStatusBar;

    /**
     * Receives the button clicks; while it is null, each click is logged and dropped.
     */
    private CriticalPermissionsListener mListener = null;

    /**
     * Preferred target for status bar color changes; mActivity is used only when this is null.
     */
    private Fragment mFragment = null;
    private FragmentActivity mActivity = null;

    /**
     * The rationale and pre-rationale containers share the same space; onShowRationale and
     * onShowPreRationale keep one VISIBLE and the other INVISIBLE, and isShowingRationale reads
     * that visibility to choose the color expand applies.
     */
    private final ViewGroup mRationaleContainer;
    private final TextView mTitle;
    private final TextView mHelp;
    private final ImageView mIcon1;
    private final View mDismissBtn;
    private final View mSettingsBtn;

    private final ViewGroup mPreRationaleContainer;
    private final ImageView mPreRationaleIcon;
    private final TextView mPreRationaleHelp;
    private final View mPreRationaleRequestBtn;

    /**
     * Matches the clicked view by id against the three buttons: dismiss goes to onPermissionsAck,
     * settings to onPermissionsSettingsShow and the pre-rationale request button to
     * onPermissionsRequest, while a view with any other id does nothing.
     */
    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override public void onClick( View v ) {
            if ( mListener == null ) {
                Log.i(DTAG, "Listener is NULL");
                return;
            }

            int viewId = v.getId();
            if ( viewId == mDismissBtn.getId() ) {
                mListener.onPermissionsAck();
            }
            else if ( viewId == mSettingsBtn.getId() ) {
                mListener.onPermissionsSettingsShow();
            }
            else if ( viewId == mPreRationaleRequestBtn.getId() ) {
                mListener.onPermissionsRequest();
            }
        }
    };

    /**
     * Routes the three settled states to the private hooks and every slide offset to
     * onBottomSheetDragging; dragging and settling states fall to the default branch and are
     * ignored.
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

    public CriticalPermissions( Context context ) {
        this( context, null );
    }

    public CriticalPermissions( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public CriticalPermissions( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );

        // Every findViewById below looks up ids from this inflated layout, so the casts and
        // listener calls rely on those views existing in it.
        LayoutInflater.from( context ).inflate( R.layout.appkit_critical_permissions_bottomsheet, this );

        mRationaleContainer = (ViewGroup) findViewById( R.id.appkit_critical_permissions_container );
        mTitle = (TextView) mRationaleContainer.findViewById( R.id.appkit_critical_permissions_header_title );
        mHelp = (TextView) mRationaleContainer.findViewById( R.id.appkit_critical_permissions_header_content );
        mIcon1 = (ImageView) mRationaleContainer.findViewById( R.id.appkit_critical_permissions_illustrator_icon1 );
        mDismissBtn = mRationaleContainer.findViewById( R.id.appkit_critical_permissions_btn_understood );
        mSettingsBtn = mRationaleContainer.findViewById( R.id.appkit_critical_permissions_btn_settings );

        mPreRationaleContainer = (ViewGroup) findViewById( R.id.appkit_critical_permissions_prerationale_container );
        mPreRationaleIcon = (ImageView) mPreRationaleContainer.findViewById( R.id.appkit_critical_permissions_prerationale_header_icon );
        mPreRationaleHelp = (TextView) mPreRationaleContainer.findViewById( R.id.appkit_critical_permissions_prerationale_help );
        mPreRationaleRequestBtn = mPreRationaleContainer.findViewById( R.id.appkit_critical_permissions_prerationale_request_btn );

        // The view's attrs are read by the behavior too, but hideable and the hidden state are
        // then forced so the sheet always starts off screen.
        mBottomsheetBehavior = new BottomSheetBehavior(context, attrs);
        mBottomsheetBehavior.setHideable(true);
        mBottomsheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mBottomsheetBehavior.setBottomSheetCallback(mBottomSheetCallback);

        findViewById( R.id.appkit_critical_permissions_illustrator_icon1_container ).setOnClickListener( mOnClickListener );
        mDismissBtn.setOnClickListener( mOnClickListener );
        mSettingsBtn.setOnClickListener( mOnClickListener );
        mPreRationaleRequestBtn.setOnClickListener( mOnClickListener );

        // Makes the rationale panel the initial face: it is brought to front and made VISIBLE
        // while the pre-rationale panel becomes INVISIBLE.
        onShowRationale();
    }

    /**
     * CoordinatorLayout takes the behavior from here, so the one created in the constructor
     * controls dragging and state.
     */
    @Override public CoordinatorLayout.Behavior getBehavior() {
        return mBottomsheetBehavior;
    }

    public CriticalPermissions setActivity( FragmentActivity activity ) {
        mActivity = activity;
        return this;
    }

    protected FragmentActivity getActivity() {
        return mActivity;
    }

    public CriticalPermissions setFragment( Fragment fragment ) {
        mFragment = fragment;
        return this;
    }

    protected Fragment getFragment() {
        return mFragment;
    }

    /**
     * Takes a color resource id, not a color value; it is only applied once the sheet reaches the
     * hidden state.
     */
    public CriticalPermissions setStatusBarDefaultColor( @ColorRes int colorResId ) {
        mStatusBarDefaultColor = colorResId;
        return this;
    }

    public CriticalPermissions setListener( CriticalPermissionsListener listener ) {
        mListener = listener;
        return this;
    }

    /**
     * Passing the library's empty string resource hides the title, so callers can drop it without
     * a separate visibility call; any other id makes it VISIBLE again.
     */
    public CriticalPermissions setTitle( @StringRes int resId ) {
        mTitle.setText( resId );
        mTitle.setVisibility( resId == R.string.APPKIT_EMPTY
                                                         ? View.GONE
                                                         : View.VISIBLE );
        return this;
    }

    /**
     * A null title is set as empty text and the view becomes GONE; an empty but non-null string
     * still leaves it VISIBLE.
     */
    public CriticalPermissions setTitle( String title ) {
        mTitle.setText( title == null ? "" : title );
        mTitle.setVisibility( title == null
                                   ? View.GONE
                                   : View.VISIBLE );
        return this;
    }

    public CriticalPermissions setHelp( @StringRes int resId ) {
        mHelp.setText( resId );
        return this;
    }

    public CriticalPermissions setHelp( @StringRes int resId, Object... formatArgs ) {
        // Formats through Context.getString, then reuses the String overload, so a format that
        // does not match the arguments throws here.
        return setHelp( getContext().getString( resId, formatArgs ) );
    }

    public CriticalPermissions setHelp( String help ) {
        mHelp.setText( help == null ? "" : help );
        return this;
    }

    public CriticalPermissions setIcon1( @DrawableRes int drawerResId ) {
        mIcon1.setImageResource( drawerResId );
        return this;
    }

    public CriticalPermissions setIcon1( Drawable drawable ) {
        mIcon1.setImageDrawable( drawable );
        return this;
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the rest of the panel does not shift
     * when it is hidden.
     */
    public CriticalPermissions setDismissAvailable( boolean visible ) {
        mDismissBtn.setVisibility( visible
                                       ? View.VISIBLE : View.INVISIBLE );
        return this;
    }

    public CriticalPermissions setPreRationaleIcon( @DrawableRes int drawableRes ) {
        mPreRationaleIcon.setImageResource( drawableRes );
        return this;
    }

    public CriticalPermissions setPreRationaleIcon( Drawable drawable ) {
        mPreRationaleIcon.setImageDrawable( drawable );
        return this;
    }

    public CriticalPermissions setPreRationaleHelp( @StringRes int resId ) {
        mPreRationaleHelp.setText( resId );
        return this;
    }

    public CriticalPermissions setPreRationaleHelp( @StringRes int resId, Object... formatArgs ) {
        return setPreRationaleHelp( getContext().getString( resId, formatArgs ) );
    }

    public CriticalPermissions setPreRationaleHelp( String help ) {
        mPreRationaleHelp.setText( help == null ? "" : help );
        return this;
    }

    /**
     * Swaps panels at once, fading only if the sheet is already expanded; it does not open the
     * sheet, so callers chain expand after it.
     */
    public CriticalPermissions showRationale() {
        onShowRationale();
        return this;
    }

    public CriticalPermissions showPreRationale() {
        onShowPreRationale();
        return this;
    }

    /**
     * Calculate the position of the child container to offset of the system status bar height.
     * @return the {@link CriticalPermissions} to allow chaining calls...
     */
    public CriticalPermissions offsetStatusBar() {
        // The height is added to whatever top padding exists, so each call pushes the content down
        // again: with 0 top padding and a 24 px status bar, the first call gives 24 and a second
        // gives 48.
        int offset = UIUtils.getStatusBarHeight( getContext() );

        setPadding( getPaddingLeft(),
                    getPaddingTop() + offset,
                    getPaddingRight(),
                    getPaddingBottom() );

        return this;
    }

    /**
     * Colors the status bar to match the visible panel before opening; with neither fragment nor
     * activity set, the color stays unchanged but the sheet still expands.
     */
    public void expand() {
        // Determine our target "statusBar" color depending on which screen is active...
        int statusBarColor = isShowingRationale()
                             ? R.color.critical_permissions_bg
                             : R.color.critical_permissions_prerationale_statusBar;
        if ( mFragment != null ) {
            UIUtils.setStatusBarColor( mFragment, statusBarColor );
        }
        else if ( mActivity != null ) {
            UIUtils.setStatusBarColor( mActivity, statusBarColor);
        }

        int displayHeight = UIUtils.getDisplayHeightPixels();

        // A peek height equal to the display height makes even the collapsed position fill the
        // screen, and turning hideable off stops the user swiping the sheet away; hide undoes
        // both.
        mBottomsheetBehavior.setPeekHeight(displayHeight);
        mBottomsheetBehavior.setHideable(false);
        mBottomsheetBehavior.setState( BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Clears the peek height and re-enables hiding before asking for STATE_HIDDEN; the default
     * status bar color comes back later, in the callback, once the hidden state is reached.
     */
    public void hide() {
        mBottomsheetBehavior.setPeekHeight(0);
        mBottomsheetBehavior.setHideable(true);
        mBottomsheetBehavior.setState( BottomSheetBehavior.STATE_HIDDEN);
    }

    public boolean isVisible() {
        // Counts only collapsed and expanded as visible; hidden, dragging and settling all give
        // false.
        return mBottomsheetBehavior == null
               ? getVisibility() == View.VISIBLE
               : isCollapsed() || isExpanded();
    }

    public boolean isExpanded() {
        return mBottomsheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public boolean isCollapsed() {
        return mBottomsheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED;
    }

    public boolean isHidden() {
        return mBottomsheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN;
    }

    /**
     * Restores the default status bar color, preferring the fragment over the activity; nothing
     * changes when neither is set.
     */
    private void onBottomSheetHidden() {
        if ( mFragment != null ) {
            UIUtils.setStatusBarColor( mFragment, mStatusBarDefaultColor );
        }
        else if ( mActivity != null ) {
            UIUtils.setStatusBarColor( mActivity, mStatusBarDefaultColor );
        }
    }

    private void onBottomSheetCollapsed() {

    }

    private void onBottomSheetExpanded() {

    }

    private void onBottomSheetDragging( float percent ) {

    }

    private void onShowPreRationale() {
        // The fade has to begin before the z-order and visibility changes so TransitionManager can
        // capture the old state and animate the swap; on a hidden or collapsed sheet the panels
        // switch without animation.
        if ( isExpanded() ) {
            TransitionManager.beginDelayedTransition( this, new Fade().setDuration( 250L ) );
        }

        // Moving the container to the end of the child order draws it above the other panel;
        // requestLayout and invalidate apply the new order.
        bringChildToFront( mPreRationaleContainer );
        requestLayout();
        invalidate();

        mRationaleContainer.setVisibility( View.INVISIBLE );
        mPreRationaleContainer.setVisibility( View.VISIBLE );
    }

    private void onShowRationale() {
        if ( isExpanded() ) {
            TransitionManager.beginDelayedTransition( this, new Fade().setDuration( 250L ) );
        }

        bringChildToFront( mRationaleContainer );
        requestLayout();
        invalidate();

        mPreRationaleContainer.setVisibility( View.INVISIBLE );
        mRationaleContainer.setVisibility( View.VISIBLE );
    }

    private boolean isShowingRationale() {
        return mRationaleContainer.getVisibility() == View.VISIBLE;
    }
}
