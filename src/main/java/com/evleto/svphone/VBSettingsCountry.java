/*
 * Lets the user view and change the country of the paired base. The adapter and area-codes child
 * screen are built once in onCreate. The view is wired in onViewCreated and bound from the country
 * manager and the current registration. Picking a row goes through the select listener to
 * onUIVBCountrySelected, which updates the manager, the views, the saved registration and the
 * cloud. onResume subscribes to line status events and asks the cloud for line details, and each
 * line event rebinds the current country and redraws the list.
 */
package com.evleto.svphone;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;
import com.lanvalio.jbsip.VoIPNotifyLine;
import com.evleto.svphone.cloud.CloudManager;
import com.evleto.svphone.telephony.VBCountry;
import com.evleto.svphone.telephony.VBCountryManager;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.util.ToastUtils;
import com.evleto.svphone.view.HorizontalDividerItemDecoration;
import com.evleto.svphone.view.VBCountryAdapter;
import com.evleto.svphone.view.VBCountrySelectListener;

public class VBSettingsCountry extends UIBase
{
    private static final String   DTAG = "VBSettingsCountry";
    private              TextView mCurrentCountryText;
    /**
     * Child screen for area codes, allocated once and opened from the area-codes info icon.
     */
    private              VBSettingsAreaCodes mVBSettingsAreaCodes;
    private              ImageView mCurrentCountryInfo;
    private              View      mCurrentCountryAreaCodesDivider;
    private              View      mCurrentCountryAreaCodesContainer;
    private              TextView  mCurrentCountryAreaCodesText;
    /**
     * Built on the first onCreate only; later onCreate calls keep this adapter and its country
     * list and just hand it the new context.
     */
    private              VBCountryAdapter mVBCountryAdapter = null;
    /**
     * Shared source of the supported countries and the selected country, read when binding and
     * written when a row is picked.
     */
    private              VBCountryManager mVBCountryManager;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(DTAG, "onCreate()");

        Context context  = getContext();
        mVBCountryManager = VBCountryManager.getInstance(context);

        if (mVBCountryAdapter == null)
            mVBCountryAdapter = new VBCountryAdapter(context, mVBCountryManager.getVBSupportedCountries(), mVBCountrySelectListener);
        else
            mVBCountryAdapter.setContext(context);

        if(mVBSettingsAreaCodes == null)
            mVBSettingsAreaCodes = UIBase.Allocate(VBSettingsAreaCodes.class, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(DTAG, "onCreatedView()");
        return inflater.inflate(R.layout.settings_voicebridge_country, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i(DTAG, "onViewCreated()");

        Context context = getContext();
        // May be null when there is no registration; bindCurrentCountry then leaves the area-codes
        // text empty.
        VBRegistration registration = PhoneServiceBehaviorVB.getVBRegistration(context);

        /*
         * Adjust the Toolbar properties
         */
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.settings);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onUIBaseBackToParent();
            }
        });
        toolbar.setTitle(getText(R.string.Country));
        toolbar.setTitleTextColor(getResources().getColor(R.color.toolbar_text));
        toolbar.setBackgroundColor(getResources().getColor(R.color.primary));

        RecyclerView voicebridge_country_list  = (RecyclerView)view.findViewById(R.id.voicebridge_country_list);
        LinearLayoutManager voicebridge_layout = new LinearLayoutManager(context);
        voicebridge_layout.setOrientation(LinearLayoutManager.VERTICAL);
        voicebridge_country_list.setLayoutManager(voicebridge_layout);
        voicebridge_country_list.setAdapter(mVBCountryAdapter);
        // Divider between rows, inset by the start and end margin dimensions.
        voicebridge_country_list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context)
                                                   .marginResId(R.dimen.list_item_divider_marginStart, R.dimen.list_item_divider_marginEnd)
                                                   .build());

        mCurrentCountryText             = (TextView)view.findViewById(R.id.settings_country_current);
        mCurrentCountryInfo             = (ImageView)view.findViewById(R.id.settings_country_current_info);
        mCurrentCountryAreaCodesDivider = view.findViewById(R.id.settings_country_areacodes_divider);
        mCurrentCountryAreaCodesContainer = view.findViewById(R.id.settings_country_areacodes_container);
        mCurrentCountryAreaCodesText      = (TextView)view.findViewById(R.id.settings_country_areacodes);

        view.findViewById(R.id.settings_country_areacodes_info).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onUIBaseShowChild(mVBSettingsAreaCodes);
            }
        });
        // First bind uses the country the manager already holds, so the header is filled before
        // any selection or line event.
        bindCurrentCountry(mVBCountryManager.getCurrentVBCountry(), registration);

    }

    @Override
    public void onResume()
    {
        Log.i(DTAG, "onResume()");
        super.onResume();
        // Registered on every resume but removed only in onDestroy.
        PhoneService.registerLineStatusEventListener(mLineStatusEventListener);
        // Fires a cloud request for line details; it returns silently when the base is not locally
        // reachable or there is no registration.
        sendVBLineInfoReq();
    }

    @Override
    public void onDestroy()
    {
        Log.i(DTAG, "onDestroy()");
        PhoneService.unregisterLineStatusEventListener(mLineStatusEventListener);
        super.onDestroy();
    }

    /**
     * Fills the header from a country and an optional registration. vbCountry must not be null,
     * because its name is read at once. The area-code rows are shown or hidden by the country's
     * hasAreaCodes flag, not by whether the registration holds any codes.
     */
    private void bindCurrentCountry(VBCountry vbCountry, VBRegistration registration)
    {
        Context context = getContext();
        mCurrentCountryText.setText(vbCountry.getName());
        UIUtils.setDrawableColorFilter(context, mCurrentCountryInfo, R.color.accent);

        // Joins the registration's area codes with ", ", so codes 212 and 646 give "212, 646"; a
        // null registration gives null text.
        String areacodes = registration == null ? null : TextUtils.join(", ", registration.areaCodes());
        mCurrentCountryAreaCodesText.setText(areacodes);

        if(vbCountry.hasAreaCodes())
        {
            mCurrentCountryAreaCodesDivider.setVisibility(View.VISIBLE);
            mCurrentCountryAreaCodesContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            mCurrentCountryAreaCodesDivider.setVisibility(View.GONE);
            mCurrentCountryAreaCodesContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Listener notified when the user selects a VB Country in the list.
     */
    private final VBCountrySelectListener mVBCountrySelectListener = new VBCountrySelectListener()
    {
        @Override
        public void onVBCountrySelected(final View view)
        {
            // Each row view carries its VBCountry as its tag, so the tapped view maps straight
            // back to the country.
            VBCountry selected = (VBCountry) view.getTag();
            onUIVBCountrySelected(selected);
        }
    };

    /**
     * UI element has been selected, we now change the state and store the settings
     * @param vbCountry the selected VBCountry UI element
     */
    private void onUIVBCountrySelected(final VBCountry vbCountry)
    {
        Log.i(DTAG, "Selected Country: " + vbCountry);
        Context context = getContext();

        // Both guards show a toast and return before any state is touched. Local reachability is
        // checked first, then whether a registration exists.
        if (!PhoneServiceBehaviorVB.isLocallyConnected())
        {
            Log.i(DTAG, "VB not reachable to set VB Country");
            ToastUtils.showVBNotDirectlyConnected(context);
            return;
        }

        VBRegistration registration = PhoneServiceBehaviorVB.getVBRegistration();
        if(registration == null)
        {
            Log.i(DTAG, "Request to set Country while not connected");
            ToastUtils.showShortDurationMsg(context, R.string.pref_system_network_not_connected);
            return;
        }

        // Order matters. The manager is updated before the rebind and adapter refresh so they read
        // the new choice. The ISO name is saved on the registration before that same registration
        // is sent to the cloud.
        mVBCountryManager.setCurrentVBCountry(vbCountry);
        bindCurrentCountry(vbCountry, registration);
        mVBCountryAdapter.notifyDataSetChanged();
        registration.setBaseCountry(vbCountry.getIsoName()).save();
        CloudManager cloudManager = CloudManager.getInstance(context);
        cloudManager.sendUpdateCountryCode(registration);
    }

    /**
     * Has the same two guards as a selection, but only logs, since it runs from onResume without a
     * user action.
     */
    private void sendVBLineInfoReq()
    {
        if (!PhoneServiceBehaviorVB.isLocallyConnected())
        {
            Log.i(DTAG, "VB not reachable to set VB Country");
            return;
        }

        VBRegistration registration = PhoneServiceBehaviorVB.getVBRegistration();
        if(registration == null)
        {
            Log.i(DTAG, "VBRegistration empty - VBLine info req not sent");
            return;
        }

        Context context = getContext();
        CloudManager cloudManager = CloudManager.getInstance(context);

        cloudManager.fetchVBLineDetails(registration);
    }

    private final PhoneService.LineStatusEventListener mLineStatusEventListener = new PhoneService.LineStatusEventListener()
    {
        @Override
        public void onLineStatusEvent(VoIPNotifyLine notifyLine)
        {
            // Re-reads the registration on each event rather than caching it, so area codes
            // reflect the latest registration.
            VBRegistration registration = PhoneServiceBehaviorVB.getVBRegistration(getContext());
            bindCurrentCountry(mVBCountryManager.getCurrentVBCountry(), registration);
            // Redraws all rows so the list matches the current country again.
            mVBCountryAdapter.notifyDataSetChanged();
        }
    };
}
