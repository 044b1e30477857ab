/*
 * Specializes the permission sheet for fine location access. request walks a fixed chain of checks
 * through PermissionUtils and opens the sheet with the matching panel, returning true only when
 * the permission is already granted. The view installs its own listener and makes the public
 * setListener a no-op. As a result, the settings button opens either the system location settings
 * or this app's details page, depending on the last state set, and the request button records the
 * pre-rationale as shown before asking the system.
 */
package com.lanvalio.appkit.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.R;
import com.lanvalio.appkit.permissions.PermissionUtils;

public class LocationPermission extends CriticalPermissions {

    private static final String DTAG = LocationPermission.class.getSimpleName();

    private final PermissionUtils mPermissionUtils;

    /**
     * Set by setLocationOff and cleared by setLocationDenied; read when the settings button is
     * pressed to pick the settings screen.
     */
    private boolean isLocationOff = false;
    /**
     * When true, request shows the pre-rationale panel before the first system prompt, until
     * PermissionUtils reports it as shown.
     */
    private boolean usePreRationale = false;

    private final CriticalPermissionsListener mCriticalPermissionsListener = new CriticalPermissionsListener() {
        @Override void onPermissionsSettingsShow() {
            if ( isLocationOff ) {
                showMainLocationSettings();
            }
            else {
                showAppLocationSettings();
            }
        }

        @Override void onPermissionsRequest() {
            onPermissionRequest();
        }
    };

    // not allowed to set listener
    @Override public LocationPermission setListener( CriticalPermissionsListener listener ) {
        // Returns without storing anything, so the internal listener installed in the constructor
        // stays in place.
        return this;
    }

    public LocationPermission( Context context ) {
        this( context, null );
    }

    public LocationPermission( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public LocationPermission( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );

        mPermissionUtils = PermissionUtils.getInstance( context );

        // Hides the dismiss button so only settings and request remain; super.setListener is
        // needed because this class's override ignores its argument.
        setDismissAvailable( false );
        super.setListener( mCriticalPermissionsListener );
    }

    /*
     * Simple setters and modifiers
     */
    public LocationPermission setLocationOff() {
        // Each state setter also switches to the rationale panel, so a chained expand shows it
        // with the matching icon.
        isLocationOff = true;
        setIcon1( R.drawable.ic_location_off_white_24dp );
        showRationale();
        return this;
    }

    public LocationPermission setLocationDenied() {
        isLocationOff = false;
        setIcon1( R.drawable.ic_location_on_white_24dp );
        showRationale();
        return this;
    }

    public LocationPermission setRationale( @StringRes int resId ) {
        setHelp( resId );
        return this;
    }

    public LocationPermission setRationale( @StringRes int resId, Object... formatArgs ) {
        setHelp( resId, formatArgs );
        return this;
    }

    public LocationPermission setRationale( String text ) {
        setHelp( text );
        return this;
    }

    @Override
    public LocationPermission setPreRationaleHelp( @StringRes int resId ) {
        super.setPreRationaleHelp( resId );
        return this;
    }

    @Override
    public LocationPermission setPreRationaleHelp( @StringRes int resId, Object... formatArgs ) {
        super.setPreRationaleHelp( resId, formatArgs );
        return this;
    }

    @Override
    public LocationPermission setPreRationaleHelp( String help ) {
        super.setPreRationaleHelp( help );
        return this;
    }

    public LocationPermission setUsePreRationale( boolean usePreRationale ) {
        this.usePreRationale = usePreRationale;
        return this;
    }

    /*
     * Request
     */
    public boolean request() {
        Fragment frag = getFragment();

        // Location services are checked before the grant, so an app holding the permission still
        // gets the sheet and false while location is switched off.
        if ( !mPermissionUtils.isLocationEnabled() ) {
            Log.i( DTAG, "Location disabled" );
            setLocationOff().expand();

            // Marks the pre-rationale as shown while location is off, so once the user enables
            // location the pre-rationale branch below is passed over.
            if ( usePreRationale && !mPermissionUtils.fineLocationRationaleShown() ) {
                mPermissionUtils.setFineLocationRationaleShown();
            }

            return false;
        }

        if ( mPermissionUtils.hasFineLocationGranted() ) {
            Log.i( DTAG, "Location permission granted" );
            hide();
            return true;
        }

        // Checked before the pre-rationale so a user who chose never to be asked goes straight to
        // the rationale with its settings button.
        if ( mPermissionUtils.hasFineLocationNeverAsk( frag ) ) {
            Log.i( DTAG, "User asked to never request location permission" );
            setLocationDenied().expand();
            return false;
        }

        // Act like the device never asked before...
        if ( usePreRationale && !mPermissionUtils.fineLocationRationaleShown() ) {
            Log.i( DTAG, "Showing Pre-Rationale" );
            showPreRationale().expand();
            return false;
        }

        // @todo should we show a prerationale card always to make the user understanding why it's needed?
        if ( mPermissionUtils.shouldShowFineLocationRationale( frag )) {
            Log.i( DTAG, "Location permission rationale should be shown" );
            setLocationDenied().expand();
            return false;
        }

        // Reached only when no panel applies; the sheet is left as it is and the system prompt
        // decides, so false is returned.
        Log.i( DTAG, "Requesting location permission" );
        mPermissionUtils.requestFineLocation( frag );
        return false;
    }

    /**
     * Runs from the pre-rationale request button; the flag is stored before the fragment check, so
     * the next request call skips the pre-rationale even when no request could be made.
     */
    private void onPermissionRequest() {
        Log.i( DTAG, "PreRationale shown, requesting permission..." );
        mPermissionUtils.setFineLocationRationaleShown();

        Fragment frag = getFragment();
        if ( frag != null ) {
            mPermissionUtils.requestFineLocation( frag );
        }
        else {
            Log.w( DTAG, "Fragment not set, unable request permission" );
        }
    }

    /*
     * Launch OS Settings
     */

    private void showAppLocationSettings() {
        // Settings Details
        Intent toSettings = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
        toSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
        // The package scheme with this app's package name opens this app's details screen; the
        // request code is 0 and launch failures are swallowed.
        toSettings.setData( Uri.fromParts( "package", getContext().getPackageName(), null ) );

        if ( getFragment() != null ) {
            try {
                getFragment().startActivityForResult( toSettings, 0 );
            }
            catch ( Throwable e ) {
                // Ignored
            }
        }
        else if ( getActivity() != null ) {
            try {
                getActivity().startActivityForResult( toSettings, 0 );
            }
            catch ( Throwable e ) {
                // Ignored
            }
        }
        else {
            Log.e( DTAG, "Request to get App location settings while fragment or activity not set!" );
        }
    }

    /**
     * Opens the system-wide location source screen, reached when location services are off; unlike
     * the app details path, launch failures are logged.
     */
    private void showMainLocationSettings() {
        Intent toSettings = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );

        if ( getFragment() != null ) {
            try {
                getFragment().startActivityForResult( toSettings, 0 );
            }
            catch ( Throwable e ) {
                Log.e( DTAG, "Exception while launching settings", e );
            }
        }
        else if ( getActivity() != null ) {
            try {
                getActivity().startActivityForResult( toSettings, 0 );
            }
            catch ( Throwable e ) {
                Log.e( DTAG, "Exception while launching settings", e );
            }
        }
        else {
            Log.e( DTAG, "Request to get App location settings while fragment or activity not set!" );
        }
    }
}
