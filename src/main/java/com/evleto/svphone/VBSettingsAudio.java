/*
 * Settings screen for sounds and notifications: two switches turn notifications and the vibrator
 * on or off, and a single-choice list picks the ring tone. Each switch saves its setting and
 * recolors its icon and label through bindNotification or bindVibrator. Tapping a tone stops any
 * preview, saves the tone's location, starts ringing so it can be heard, and moves the check mark
 * to it. Most fields are static and are set in onCreate and onViewCreated, and the static helpers
 * read them. The tone list is built on the first onCreate and reused by later instances, and each
 * view build resets its check flags from the saved setting.
 */
package com.evleto.svphone;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.PhoneAudioManager;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VBSettingsAudio extends UIBase {

    private static final String DTAG = "VBSettingsAudio";

    private static UIBase mVBSettingsAudio;
    /**
     * Holds the hosting activity and is used by the static color helpers and by setupRingToneList.
     */
    private static Context mContext;
    private static AppCompatActivity mActivity;
    private static APPSettingsManager mAPPSettingsManager;
    private static Toolbar mToolbar;
    private static ImageView mNotificationAvatar;
    private static TextView mNotificationText;
    private static ImageView mVibratorAvatar;
    private static TextView mVibratorText;

    private static ViewGroup mRingToneViews;
    /**
     * The list cannot be changed, but each RingTone's isChecked flag can, so the check state lives
     * in these shared entries.
     */
    private static List<RingTone> mRingToneList;
    private static PhoneAudioManager mPhoneAudioManager;

    /**
     * A selectable tone. id is a raw resource id, or -1 for the system default. location is the
     * URI string that is saved and compared with the saved setting, and toString gives the name
     * for log lines.
     */
    private static final class RingTone {
        final int id;
        final String name;
        final String location;
        boolean isChecked;

        private RingTone(final int id, final String name, final String location) {
            this.id = id;
            this.name = name;
            this.isChecked = false;
            this.location = location;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final View.OnClickListener onRingToneSelected = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the RingTone attached when the entry view was built in onViewCreated.
            final RingTone newRingTone = (RingTone) view.getTag();

            Log.i(DTAG, "Selected ring tone " + newRingTone);

            final APPSettings settings = mAPPSettingsManager.getSettings();

            // Need to stop any selected ringtone
            mPhoneAudioManager.stopRinging();

            // If this is checked, then user clicked on the same tone
            if (newRingTone.isChecked) {
                return;
            }

            // Save selected ring tone
            settings.setRingTone(newRingTone.location);

            // Start the newly selected ringer (it plays the saved tone)
            mPhoneAudioManager.startRinging();

            // Remove checked state from list
            final List<View> ringToneChildren =
                    UIUtils.getChildren(mRingToneViews, RelativeLayout.class);
            for (final View ringToneChild : ringToneChildren) {
                final RingTone ringTone = (RingTone) ringToneChild.getTag();
                // Every entry is unchecked first and then the tapped one is checked, so only one
                // tone is shown as selected.
                ringTone.isChecked = false;
                setRingToneChecked(ringToneChild, ringTone.isChecked);
            }

            // Add checked state to this item
            newRingTone.isChecked = true;
            setRingToneChecked(view, newRingTone.isChecked);
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(DTAG, "onCreate()");

        // The activity is kept both as mActivity and as mContext, which the static helpers use.
        mActivity = (AppCompatActivity) getActivity();
        mContext = mActivity;
        mVBSettingsAudio = this;
        mAPPSettingsManager = APPSettingsManager.getInstance(mContext);
        mPhoneAudioManager = PhoneAudioManager.getInstance(mContext);

        if (mRingToneList == null) {
            // The list is built once and kept for later instances
            mRingToneList = Collections.unmodifiableList(setupRingToneList(mContext));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");
        return inflater.inflate(R.layout.settings_voicebridge_audio, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Log.i(DTAG, "onViewCreated()");

        final Context context = getContext();
        final APPSettings settings = mAPPSettingsManager.getSettings();

        // Automatically tints the drawable assigned to each UI item
        UIUtils.setViewGroupIconColorFilter(context, (ViewGroup) view, R.color.accent);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.settings);
        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onUIBaseBackToParent();
            }
        });
        // Joins three strings with single spaces to form the title.
        final String title =
                String.format("%s %s %s",
                        context.getString(R.string.menu_sounds),
                        context.getString(R.string.commercial_and_text),
                        context.getString(R.string.pref_notification));
        mToolbar.setTitle(title);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.toolbar_text));
        mToolbar.setBackgroundColor(getResources().getColor(R.color.primary));

        // Save handles on some relevant UI elements for later use
        mNotificationAvatar = (ImageView) view.findViewById(R.id.vb_settings_audio_notification_avatar);
        mNotificationText = (TextView) view.findViewById(R.id.vb_settings_audio_notification_name);

        final SwitchCompat notificationSwitch = (SwitchCompat)
                view.findViewById(R.id.vb_settings_audio_notification_switch);
        // The state is set before the listener is attached, so loading the saved value does not
        // write it back or trigger the listener.
        notificationSwitch.setChecked(settings.isNotificationEnabled());
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                settings.setNotificationEnabled(isChecked);
                bindNotification(isChecked);
            }
        });

        // Initially set some UI elements
        bindNotification(settings.isNotificationEnabled());

        // Save handles on some relevant UI elements for later use
        mVibratorAvatar = (ImageView) view.findViewById(R.id.vb_settings_audio_vibrator_avatar);
        mVibratorText = (TextView) view.findViewById(R.id.vb_settings_audio_vibrator_name);

        final SwitchCompat vibratorSwitch = (SwitchCompat)
                view.findViewById(R.id.vb_settings_audio_vibrator_switch);
        vibratorSwitch.setChecked(settings.isVibratorOn());
        vibratorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                settings.setVibratorOn(isChecked);
                bindVibrator(isChecked);
            }
        });

        // Initially set some UI elements
        bindVibrator(settings.isVibratorOn());

        // Save handles on some relevant UI elements for later use
        final String selectedRingTone = settings.getRingTone();
        mRingToneViews = (ViewGroup) view.findViewById(R.id.vb_settings_audio_ringtone_list);
        // Existing children are cleared so that building the view again does not add a second copy
        // of every entry.
        mRingToneViews.removeAllViews();
        for (final RingTone ringTone : mRingToneList) {
            // Set initial check state
            ringTone.isChecked = ringTone.location.equals(selectedRingTone);

            // Create view to hold ring tone information
            final View ringToneView = LayoutInflater.from(context).inflate(
                    R.layout.voicebridge_ringtone_entry, mRingToneViews, false);

            // Set ring tone information
            final TextView ringToneName = (TextView) ringToneView.findViewById(R.id.vb_ringtone_name);
            ringToneName.setText(ringTone.name);

            // Set callback on this view
            ringToneView.setTag(ringTone);
            ringToneView.setOnClickListener(onRingToneSelected);

            setRingToneChecked(ringToneView, ringTone.isChecked);

            // No divider needed before the first item
            if (mRingToneList.indexOf(ringTone) != 0) {
                // Add view with a divider line to separate items
                final View divider = LayoutInflater.from(context).inflate(
                        R.layout.vlist_item_divider, mRingToneViews, false);
                mRingToneViews.addView(divider);
            }

            // Add ring tone view
            mRingToneViews.addView(ringToneView);
        }
    }

    @Override
    public void onResume() {
        Log.i(DTAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");

        // Stops any preview started by a tap so it does not keep playing after the fragment is
        // destroyed.
        mPhoneAudioManager.stopRinging();

        super.onDestroy();
    }

    /**
     * A checked entry uses the list_item_text color and the accent tint, and an unchecked one uses
     * the disabled color for both. The text color is resolved here, while the tint is passed as a
     * resource id.
     */
    private static void setRingToneChecked(final View view, final boolean isChecked) {
        final int TextColor =
                mContext.getResources().getColor(
                        isChecked
                                ? R.color.list_item_text
                                : R.color.disabled);
        final int ImageColor = isChecked ? R.color.accent : R.color.disabled;

        final TextView textView = (TextView) view.findViewById(R.id.vb_ringtone_name);
        textView.setTextColor(TextColor);

        final ImageView avatar = (ImageView) view.findViewById(R.id.vb_ringtone_avatar);
        UIUtils.setDrawableColorFilter(mContext, avatar, ImageColor);
    }

    /**
     * Same coloring as the tone entries, applied to the vibrator row. It needs the handles set in
     * onViewCreated.
     */
    private static void bindVibrator(final boolean isChecked) {
        final int TextColor =
                mContext.getResources().getColor(
                        isChecked
                                ? R.color.list_item_text
                                : R.color.disabled);
        final int ImageColor = isChecked ? R.color.accent : R.color.disabled;

        UIUtils.setDrawableColorFilter(mContext, mVibratorAvatar, ImageColor);
        mVibratorText.setTextColor(TextColor);
    }

    /**
     * Same coloring for the notification row. It needs the handles set in onViewCreated and runs
     * both when the view is built and when the switch changes.
     */
    private static void bindNotification(final boolean isChecked) {
        final int TextColor =
                mContext.getResources().getColor(
                        isChecked
                                ? R.color.list_item_text
                                : R.color.disabled);
        final int ImageColor = isChecked ? R.color.accent : R.color.disabled;

        UIUtils.setDrawableColorFilter(mContext, mNotificationAvatar, ImageColor);
        mNotificationText.setTextColor(TextColor);
    }

    /**
     * Builds seven tones in display order. The first is the system default ringtone with id -1.
     * The others are android.resource URIs made from the package name and a raw resource id, which
     * also serves as the tone's id.
     */
    private static List<RingTone> setupRingToneList(final Context context) {
        final List<RingTone> ringToneList = new ArrayList<>();

        String name = context.getString(R.string.pref_phone);
        // This URI string is what gets saved and later compared with the saved setting when the
        // phone's default tone is chosen.
        final String defaultTonePath = Settings.System.DEFAULT_RINGTONE_URI.toString();
        ringToneList.add(new RingTone(-1, name, defaultTonePath));

        name = context.getString(R.string.pref_ringtone_lemon);
        String path = Uri.parse("android.resource://" + mContext.getPackageName() + "/" +
                                R.raw.lemon_time_ringtone_mono).toString();
        ringToneList.add(new RingTone(R.raw.lemon_time_ringtone_mono, name, path));

        name = context.getString(R.string.pref_ringtone_moon);
        path = Uri.parse("android.resource://" + mContext.getPackageName() + "/" +
                         R.raw.moon_steps_ringtone_mono).toString();
        ringToneList.add(new RingTone(R.raw.moon_steps_ringtone_mono, name, path));

        name = context.getString(R.string.pref_ringtone_tonic);
        path = Uri.parse("android.resource://" + mContext.getPackageName() + "/" +
                         R.raw.tonic_fission_ringtone_mono).toString();
        ringToneList.add(new RingTone(R.raw.tonic_fission_ringtone_mono, name, path));

        name = context.getString(R.string.pref_ringtone_vibrator);
        path = Uri.parse("android.resource://" + mContext.getPackageName() + "/" +
                         R.raw.vibrator_ringtone_mono).toString();
        ringToneList.add(new RingTone(R.raw.vibrator_ringtone_mono, name, path));

        name = context.getString(R.string.pref_ringtone_voice);
        path = Uri.parse("android.resource://" + mContext.getPackageName() + "/" +
                         R.raw.voice_mixture_ringtone_mono).toString();
        ringToneList.add(new RingTone(R.raw.voice_mixture_ringtone_mono, name, path));

        name = context.getString(R.string.voicebridge_ringtone_dummy);
        path = Uri.parse("android.resource://" + mContext.getPackageName() + "/" +
                R.raw.oldstyle_ringtone).toString();
        ringToneList.add(new RingTone(R.raw.oldstyle_ringtone, name, path));

        return ringToneList;
    }

}
