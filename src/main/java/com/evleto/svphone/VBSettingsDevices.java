/*
 * Lists the devices registered on the paired base and lets the user rename them or unregister
 * them. bindViews is the central step: it runs on view creation and on every registration change
 * or removal. It shows the base name or "not paired", adds this Android device when the
 * registration has no devices, and marks only the first entry as connected, using the local
 * connection. When locally connected it asks the cloud for the device list, and mVBDevicesListener
 * swaps in the fetched list for the same registration. Tapping a row opens a reused rename dialog.
 * Swiping any row but the first, while locally connected, opens an unregister dialog that removes
 * the device locally and in the cloud. Both listeners are registered in onResume and removed in
 * onDestroy.
 */
package com.evleto.svphone;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.cloud.CloudManager;
import com.evleto.svphone.telephony.VBDevice;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.telephony.VBRegistrationManager;
import com.evleto.svphone.telephony.VBRegistrationManagerListener;
import com.evleto.svphone.telephony.VBRegistrationParam;
import com.evleto.svphone.view.HorizontalDividerItemDecoration;
import com.evleto.svphone.view.UIListItemListener;
import com.evleto.svphone.view.VBDeviceAdapter;
import com.evleto.svphone.view.VBDeviceViewHolder;

import java.util.List;

public class VBSettingsDevices extends UIBase
{
    private static final String DTAG = "VBSettingsDevices";
    /**
     * Registration being shown; null means not paired. Re-read from PhoneServiceBehaviorVB on view
     * creation and on every registration callback.
     */
    private VBRegistration mVBRegistration = null;
    /**
     * The registration's own device list, also handed to the adapter. Index 0 is treated as this
     * device by bindViews, the fetch listener and the swipe handler, and the unregister confirm
     * removes entries from it directly.
     */
    private List<VBDevice> mVBDevices = null;
    private TextView mCurrentVBText;
    private RecyclerView mRecyclerView;
    /**
     * Rename and unregister dialogs are built in onViewCreated and reused; their button handlers
     * are replaced each time one is shown so they capture the current device.
     */
    private Dialog mRenameDialog;
    private Dialog mUnregisterDialog;
    private View mUnregisterView;
    private EditText mDeviceNameText;
    private CloudManager mCloudManager;
    private TextInputLayout mDeviceNameTextWrapper;
    private final EntrySelectedListener mEntrySelectedListener = new EntrySelectedListener();
    /**
     * Rebinds the views when the VB registration changes or is removed
     */
    private final VBRegistrationListener mVBRegistrationListener = new VBRegistrationListener()
    {
        @Override
        public void onVBRegistrationChanged(VBRegistration registration, VBRegistrationState vbRegState)
        {
            Log.i(DTAG, "VBRegistration changed");

            Context context = getContext();
            // Ignores the passed registration and its state and re-reads the current one, so both
            // callbacks rebind from the same source.
            mVBRegistration = PhoneServiceBehaviorVB.getVBRegistration(context);
            bindViews(mVBRegistration);
        }

        @Override
        public void onVBRegistrationRemoved(VBRegistration vbReg)
        {
            Log.i(DTAG, "VBRegistration removed");
            Context context = getContext();
            mVBRegistration = PhoneServiceBehaviorVB.getVBRegistration(context);
            bindViews(mVBRegistration);
        }
    };

    /**
     * Shows the base's list once a fetch has replaced the registration's cached devices
     */
    private final VBRegistrationManagerListener mVBDevicesListener = new VBRegistrationManagerListener()
    {
        public void onVBParametersChanged(VBRegistration vbr, VBRegistrationParam param) {}
        public void onVBRegistrationRemoved(VBRegistration vbr) {}
        public void onVBDeviceRemoved(VBRegistration vbr, VBDevice vbDev) {}
        public void onVBDevicesChanged(VBRegistration vbr)
        {
            // Ignores device updates for any registration other than the one on screen.
            if (mVBRegistration == null || !mVBRegistration.equals(vbr))
                return;
            List<VBDevice> devices = vbr.getDevices();
            // A null or empty result is dropped, so the list keeps what bindViews put there,
            // including the locally added device.
            if (devices == null || devices.isEmpty())
                return;
            mVBDevices = devices;
            // Adapter is pointed at the new list before the connected flags are reset and the rows
            // redrawn.
            mVBDeviceAdapter.setList(mVBDevices);
            // Marked as bindViews marks them: only index 0, this device, by the local connection
            for (VBDevice device : mVBDevices)
                device.setConnected(false);
            mVBDevices.get(0).setConnected(PhoneServiceBehaviorVB.isLocallyConnected());
            mVBDeviceAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Created once in onCreate with no list; onViewCreated and bindViews supply the list later.
     */
    private VBDeviceAdapter mVBDeviceAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");
        Context context = getContext();
        mCloudManager = CloudManager.getInstance(context);

        if (mVBDeviceAdapter == null)
            mVBDeviceAdapter = new VBDeviceAdapter(null, mEntrySelectedListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(DTAG, "onCreateView()");
        return inflater.inflate(R.layout.settings_voicebridge_devices, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i(DTAG, "onViewCreated()");

        Context context = getContext();
        Resources resources = context.getResources();
        mVBRegistration = PhoneServiceBehaviorVB.getVBRegistration(context);
        if(mVBRegistration != null)
            mVBDevices = mVBRegistration.getDevices();
        else
            mVBDevices = null;

        // Gives the adapter the raw registration list first; bindViews right after may replace it
        // or add this device.
        mVBDeviceAdapter.setList(mVBDevices);

        /*
         * Adjust the Toolbar properties
         */
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.settings);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // go back to the parent after a short delay
                v.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onUIBaseBackToParent();
                    }
                }, 100);
            }
        });
        toolbar.setTitle(getText(R.string.menu_devices));
        toolbar.setTitleTextColor(resources.getColor(R.color.toolbar_text));
        toolbar.setBackgroundColor(resources.getColor(R.color.primary));

        mCurrentVBText = (TextView) view.findViewById(R.id.vb_devices_vbname);
        // Default header, overwritten by bindViews with the base name whenever a registration
        // exists.
        mCurrentVBText.setText(getResources().getText(R.string.not_paired));
        UIUtils.setDrawableColorFilter(context, (ImageView) view.findViewById(R.id.vb_devices_empty_image), R.color.accent);

        //-------------------------
        // Prepare the VBDevice rename dialog
        View renameDevice = LayoutInflater.from(context).inflate(R.layout.voicebridge_device_rename_dialog, null);
        UIUtils.setDrawableColorFilter(context, (ImageView) renameDevice.findViewById(R.id.vb_device_rename_avatar), R.color.accent);

        mDeviceNameTextWrapper = (TextInputLayout) renameDevice.findViewById(R.id.vb_device_rename_name_wrapper);
        mDeviceNameTextWrapper.setHint(getString(R.string.other_name));
        // Error text is set but disabled, so the field starts clean. An empty name on confirm
        // enables the error, and the text watcher disables it again.
        mDeviceNameTextWrapper.setError(getString(R.string.other_name));
        mDeviceNameTextWrapper.setErrorEnabled(false);

        mDeviceNameText = (EditText) renameDevice.findViewById(R.id.vb_device_rename_name);
        mDeviceNameText.addTextChangedListener(mEditTextWatcher);

        mRenameDialog = new Dialog(context, R.style.Dialog);
        mRenameDialog.setContentView(renameDevice);

        //-------------------------
        // Prepare the VBDevice unregister dialog
        mUnregisterView = LayoutInflater.from(context).inflate(R.layout.voicebridge_device_unregister_dialog, null);

        mUnregisterDialog = new Dialog(context, R.style.APPKITDialog);
        mUnregisterDialog.setContentView(mUnregisterView);

        //-------------------------
        // Prepare the VBDevice list
        mRecyclerView = (RecyclerView) view.findViewById(R.id.vb_devices_list);
        LinearLayoutManager devices_layout = new LinearLayoutManager(context);
        devices_layout.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(devices_layout);
        mRecyclerView.setAdapter(mVBDeviceAdapter);
        // The adapter acts as visibility provider, so it decides which rows get a divider.
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context)
                                                .marginResId(R.dimen.cl_divider_leftmagin, R.dimen.cl_divider_rightmagin)
                                                .visibilityProvider(mVBDeviceAdapter)
                                                .build());

        // Attaches the swipe-to-unregister handler defined at the end of the class.
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        // Binding runs after the dialogs and list exist, because bindViews uses mRecyclerView and
        // the adapter.
        bindViews(mVBRegistration);
    }

    @Override
    public void onResume()
    {
        Log.i(DTAG, "onResume()");
        super.onResume();

        // Transparent when there are no devices, list_bg otherwise. This repeats the colour choice
        // bindViews makes, since the list may have changed by the time the screen resumes.
        boolean bgTransparent = (mVBDevices == null || mVBDevices.isEmpty());
        int colorResource = bgTransparent ? android.R.color.transparent : R.color.list_bg;
        int bgColor       = getResources().getColor(colorResource);
        mRecyclerView.setBackgroundColor(bgColor);

        // Both listeners are added on every resume and removed only in onDestroy.
        PhoneServiceBehaviorVB.registerVBRegistrationListener(mVBRegistrationListener);
        VBRegistrationManager.registerVBRegistrationChangeListener(mVBDevicesListener);
    }

    @Override
    public void onDestroy()
    {
        Log.i(DTAG, "onDestroy()");
        PhoneServiceBehaviorVB.unregisterVBRegistrationListener(mVBRegistrationListener);
        VBRegistrationManager.unregisterVBRegistrationChangeListener(mVBDevicesListener);
        super.onDestroy();
    }

    private void bindViews(VBRegistration reg)
    {
        Log.i(DTAG, "Request to bind view for " + reg);

        Context context = getContext();
        // With no registration the current device list and adapter are cleared, and the header
        // and background change.
        if (reg == null)
        {
            // Clearing mVBDevices also makes taps and swipe lookups treat every row as unknown.
            mVBDevices = null;
            mVBDeviceAdapter.setList(null);
            mVBDeviceAdapter.notifyDataSetChanged();
            mCurrentVBText.setText(context.getResources().getText(R.string.not_paired));
            mRecyclerView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            return;
        }

        mRecyclerView.setBackgroundColor(context.getResources().getColor(R.color.list_bg));
        mCurrentVBText.setText(reg.basename());

        mVBDevices = reg.getDevices();
        /*
         * VBRegistration has empty device list to RecyclerView
         * Nothing is shown to the user. Add the Android device.
         */
        if (mVBDevices == null || mVBDevices.isEmpty())
        {
            // Fallback entry for this device when the registration lists none. With uuid 42 and no
            // stored name it adds "android 42", internal number "INT42", type "ip".
            String name = reg.getDevname();
            String uuid = reg.devuuid();
            String internalNumber = "INT" + uuid;
            String type = "ip";
            if (name == null || name.isEmpty())
                name = "android " + reg.devuuid();

            reg.addDevice(name, uuid, type, internalNumber);
            mVBDevices = reg.getDevices();
        }

        // All entries start disconnected, and only index 0 then takes the local connection state.
        // This is why the list must be non-empty here, which the fallback above ensures.
        mVBDeviceAdapter.setList(mVBDevices);
        for (VBDevice device : mVBDevices)
            device.setConnected(false);

        boolean isSelfConnected = PhoneServiceBehaviorVB.isLocallyConnected();
        mVBDevices.get(0).setConnected(isSelfConnected);
        mVBDeviceAdapter.notifyDataSetChanged();

        // The cloud device fetch only runs while locally connected. Its result reaches the screen
        // through mVBDevicesListener, not through this method.
        if(!isSelfConnected)
            return;

        mCloudManager.fetchVBDevices(reg);
    }

    /**
     * @param device The VBDevice entry corresponding to which rename dialog should be displayed
     */
    private void showDeviceRenameDialog(final VBDevice device)
    {
        // Handlers are set on the shared dialog views on each call, so confirm acts on the device
        // passed in this time.
        final Context mContext = getContext();

        // Need to reset the text for fresh start
        mDeviceNameText.setText(device.getDisplayName());

        ((TextView) mRenameDialog.findViewById(R.id.vb_device_rename_dialod_cancel)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mRenameDialog.dismiss();
            }
        });

        ((TextView) mRenameDialog.findViewById(R.id.vb_device_rename_dialod_confirm)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty name keeps the dialog open and shows the error; whitespace-only names
                // are not rejected here.
                String name = mDeviceNameText.getText().toString();
                if (name.isEmpty())
                {
                    mDeviceNameTextWrapper.setError(mContext.getString(R.string.other_name));
                    mDeviceNameTextWrapper.setErrorEnabled(true);
                    return;
                }

                // The dialog closes before the rename, which itself does nothing when the name is
                // unchanged.
                mRenameDialog.dismiss();
                onDeviceRename(device, name);
            }
        });

        mRenameDialog.show();
    }

    /**
     * Compares with the current display name to skip no-op renames. Otherwise it updates the name
     * through mVBRegistration and redraws the list.
     */
    private void onDeviceRename(VBDevice device, String name)
    {
        Log.i(DTAG, "Request to rename " + device);

        String deviceName = device.getDisplayName();
        if (deviceName.equals(name))
            return;

        mVBRegistration.setDeviceDisplayName(device, name);

        mVBDeviceAdapter.notifyDataSetChanged();
    }

    private void showUnregisterDialog(final VBDevice device)
    {
        Context context = getContext();

        String msg = context.getString(R.string.alert_unregister_device_msg);
        // Puts the device's display name into the message resource's format placeholder.
        msg = String.format(msg, device.getDisplayName());
        ((TextView) mUnregisterView.findViewById(R.id.vb_device_unregister_dialod_content)).setText(msg);

        TextView button_cancel = (TextView) mUnregisterView.findViewById(R.id.vb_device_unregister_dialod_cancel);
        button_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mVBDeviceAdapter.notifyDataSetChanged(); // We could be in the midst of a swipe
                mUnregisterDialog.dismiss();
            }
        });

        TextView button_confirm = (TextView) mUnregisterView.findViewById(R.id.vb_device_unregister_dialod_confirm);

        button_confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mVBDevices.remove(device); // Remove locally without waiting for the cloud response
                mVBDeviceAdapter.notifyDataSetChanged();
                // Sent with the screen's current registration after the local removal and redraw.
                mCloudManager.unregisterVBDevice(mVBRegistration, device);
                mUnregisterDialog.dismiss();
            }
        });

        mUnregisterDialog.show();
    }

    /**
     * Row tap handler. A tap on a device no longer in the current list is ignored. A long press
     * returns false, so it is not consumed.
     */
    private final class EntrySelectedListener extends UIListItemListener
    {
        @Override
        public void onClick(View v)
        {
            VBDevice vbDevice = (VBDevice) v.getTag();
            if (mVBDevices == null || !mVBDevices.contains(vbDevice))
                return;

            Log.i(DTAG, "Selected device " + vbDevice);

            showDeviceRenameDialog(vbDevice);
        }

        @Override
        public boolean onLongClick(View v)
        {
            return false;
        }
    }

    private final TextWatcher mEditTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // Clears the error only while the field has focus. A setText from code while unfocused
            // leaves the error state as it is.
            if(mDeviceNameText.isFocused())
                mDeviceNameTextWrapper.setErrorEnabled(false);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){}

        @Override
        public void afterTextChanged(Editable s){}
    };


    /**
     * No drag directions (0) and swipes both ways, so rows can be swiped but never reordered.
     */
    private final ItemTouchHelper mItemTouchHelper  = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT)
    {
        @Override
        public boolean onMove(RecyclerView mRecyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1)
        {
            // Reordering is never accepted.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i)
        {
            final VBDevice vbDevice = (VBDevice) ((VBDeviceViewHolder) viewHolder).getTag();
            int position = mVBDevices.indexOf(vbDevice);
            // Index -1 means the swiped row's device is not in the current list, for example after
            // a rebind; nothing is changed.
            if (position == -1)
            {
                Log.w(DTAG, "[BUG] request to remove unknown VBDevice entry with swipe");
                return;
            }

            // The first entry corresponds to this device
            if(position == 0)
            {
                Log.i(DTAG, "Skip unregister dialog show - Do not delete self");
                return;
            }

            boolean isLocallyConnected = PhoneServiceBehaviorVB.isLocallyConnected();
            // The connection is checked again at swipe end. If it dropped, the redraw brings the
            // swiped row back instead of opening the dialog.
            if(isLocallyConnected)
                showUnregisterDialog(vbDevice);
            else
            {
                Log.i(DTAG, "Skip unregister dialog show - Not locally connected");
                mVBDeviceAdapter.notifyDataSetChanged();
            }
        }

        // Swiping is disabled for every row while the base is not locally connected.
        @Override
        public boolean isItemViewSwipeEnabled()
        {
            // Only allow swipe when the VB is locally connected
            boolean isLocallyConnected = PhoneServiceBehaviorVB.isLocallyConnected();
            return isLocallyConnected;
        }

        // Custom swipe drawing. Unknown rows and the first row get no drawing at all, so they stay
        // in place. Non-swipe states use the default drawing. During a swipe only the content
        // layer moves, and the hint is pinned to the side being revealed.
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
        {
            VBDeviceViewHolder holder = (VBDeviceViewHolder) viewHolder;
            VBDevice vbDevice         = (VBDevice) holder.getTag();

            if(!mVBDevices.contains(vbDevice))
                return;

            int position = mVBDevices.indexOf(vbDevice);
            if(position == 0)
                return;

            if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE)
            {
                super.onChildDraw(c, recyclerView, holder, dX, dY, actionState, isCurrentlyActive);
                return;
            }

            RelativeLayout.LayoutParams hintParams = (RelativeLayout.LayoutParams) holder.getSwipeHint().getLayoutParams();
            // Swiping right (dX > 0) puts the hint at the start edge, and swiping left puts it at
            // the end. For dX = 120 the hint sits at the start and the content shifts 120 pixels
            // right.
            if (dX > 0)
            {
                hintParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                hintParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            }
            else
            {
                hintParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                hintParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            }

            holder.getSwipeHint().setLayoutParams(hintParams);
            holder.getSwipeAbleContent().setTranslationX(dX);
        }

        // Resets only the content translation, since onChildDraw moved nothing else during a
        // swipe.
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            VBDeviceViewHolder holder = (VBDeviceViewHolder) viewHolder;
            holder.getSwipeAbleContent().setTranslationX(0);
        }
    });
}
