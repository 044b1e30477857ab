/*
 * Hosts the app's main screens as child fragments and switches between a tabbed pager, a first-run
 * setup wizard and an in-call screen, keeping the displayed child in mUICurrent. Each switch
 * updates mUICurrent first and then commits a transaction on the child fragment manager that
 * replaces the displayed child in its container. Child screens navigate through the
 * UIBaseController callbacks, and call events come in through the call and wizard callbacks.
 * Static flags set by onIncomingCall decide whether the activity finishes when the call is
 * released. After recreation, retrieveChildrenUIBase re-binds the fields to the fragments the
 * manager restored.
 */
package com.evleto.svphone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.NetworkController;
import com.lanvalio.appkit.UIBase;
import com.evleto.svphone.cloud.Followme;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.telephony.VBRegistrationManager;
import com.evleto.svphone.view.UICallManager;
import com.evleto.svphone.view.UIWizardController;

import java.util.Map;

/**
 * MainActivity UI: Manage the navigation between goto screen and in-call screen
 *
 */
public class UIMain extends UIBase implements
        UIBase.UIBaseController,
        UICallManager,
        UIWizardController {

    static final String DTAG = "UIMain";

    /**
     * Extra to start the activity with
     */
    public static final String EXTRA_INCOMING_CALL = "com.evleto.svphone.UIMain.incoming_call";
    /**
     * Intent extras keys, also used to build the Bundle that onIncomingCall passes to UICall.
     */
    public static final String EXTRA_INCOMING_CALL_NUMBER = "com.evleto.svphone.UIMain.incoming_call_number";
    public static final String EXTRA_INCOMING_CALL_RESTRICTED = "com.evleto.svphone.UIMain.incoming_call_restricted";

    /**
     * Child screen currently shown. It stays null until onViewCreated or a recovery step picks
     * one.
     */
    private UIBase mUICurrent = null;

    private UIBase mUICall = null;
    private UIMainPager mUIMainPager = null;
    /**
     * Allocated only when the wizard is actually needed.
     */
    private UIWizard mUIWizard = null;

    /**
     * Static so that the static onIncomingCall can set them. They are read and cleared when the
     * call is released, so they describe only the latest incoming call.
     */
    private static boolean mIncomingCallInRestrictedMode = false;
    private static boolean mIncomingCallInBackgroundMode = false;

    private APPSettingsManager mAPPSettingsManager = null;
    private VBRegistrationManager mVBRegistrationManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(DTAG,"onCreate()");

        super.onCreate(savedInstanceState);

        Context context = getContext();

        mAPPSettingsManager = APPSettingsManager.getInstance(context);
        mVBRegistrationManager = VBRegistrationManager.getInstance(context);

        // On recreation the fragment manager has already restored the children, so re-bind to
        // them; Allocate below runs only for fields still null, which avoids duplicate instances.
        if (savedInstanceState != null) {
            Log.i(DTAG,"Saved instance not null - Do not create fragments again");
            retrieveChildrenUIBase();
        }

        if (mUIMainPager == null) {
            Log.i(DTAG,"Allocating new UIMainPager");
            mUIMainPager = UIBase.Allocate(UIMainPager.class, this);
        }

        if (mUICall == null) {
            Log.i(DTAG,"Allocating new UICall");
            mUICall = UIBase.Allocate(UICall.class, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_tabbed, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        Log.i(DTAG,"onViewCreated()");

        // If a current child was recovered, the restored fragment transaction already displays it,
        // so no new replace is committed.
        if (savedInstanceState != null) {
            Log.i(DTAG,"Saved instance not null - Restore UICurrent...");
            retrieveChildrenUIBase();

            // We have a current UI - do nothing here...
            if (mUICurrent != null) return;
        }

        // Becomes 1 only when the wizard was never shown and no line is registered. For example,
        // wizard not shown but one registration present leaves 0, so the pager is shown.
        int wizard = 0;

        if (!mAPPSettingsManager.getSettings().wizardShown()) {
            if (mVBRegistrationManager.registrationsEmpty()) {
                wizard = 1;
            }
        }

        // An ongoing call takes precedence over the wizard. The pager is set as the call screen's
        // parent, so leaving the call returns to it.
        if (PhoneService.hasCallOngoing()) {

            Log.i(DTAG,"Launch UICall screen - Call ongoing");
            mUICurrent = mUICall;
            mUICurrent.setUIBaseParentTag(mUIMainPager);
        }
        else if (wizard == 1) {
            mUIWizard = UIBase.Allocate(UIWizard.class, this);
            mUICurrent = mUIWizard;
        }
        else {
            mUICurrent = mUIMainPager;
        }

        // Not added to the back stack, so this first child is the root of the navigation history.
        FragmentTransaction ft = getUIBaseFragmentManager().beginTransaction();

        ft.replace(R.id.main_viewpager_dummy, mUICurrent, mUICurrent.getUIBaseTag());

        ft.commit();
    }

    @Override
    public void onResume() {
        Log.i(DTAG,"onResume()");
        super.onResume();

        // Shows the call screen when resuming during a call. onCallOngoing returns early if it is
        // already displayed.
        if (PhoneService.hasCallOngoing()) {
            Log.i(DTAG,"onResume while call onGoing...");
            onCallOngoing();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG,"onDestroy()");
        super.onDestroy();
    }

    /**
     * Returns true when the press is consumed. It is swallowed on the call screen, returns to the
     * parent for any other current child, and returns false only when nothing is current.
     */
    public boolean onBackPressed() {
        // Back button is ignored if the call is being shown
        if (mUICurrent instanceof UICall) {
            return true;
        }

        if (mUICurrent != null) {
            onUIBaseBackToParent(mUICurrent);
            return true;
        }

        return false;

    }

    // IMPLEMENTS UIBaseController

    @Override
    public void onUIBaseShowChild(UIBase parent, UIBase child) {

        // Puts the child into the parent's container and records it on the back stack under the
        // child's tag. The four animations are enter, exit, pop-enter and pop-exit.
        FragmentManager fm = getUIBaseFragmentManager();

        Log.i(DTAG,"PARENT UI " + parent + " request to show CHILD " + child);

        mUICurrent = child;

        FragmentTransaction ft = fm.beginTransaction()
                .addToBackStack(child.getUIBaseTag())
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(parent.getId(), child, child.getUIBaseTag());

        ft.commit();
    }

    @Override
    public void onUIBaseShowChild(UIBase parent, UIBase child, Map<View, String> sharedViews) {
        // Shared element views are ignored; this behaves like a plain child switch.
        onUIBaseShowChild(parent, child);
    }

    @Override
    public void onUIBaseBackToParent(UIBase child) {

        FragmentManager fm = getUIBaseFragmentManager();

        // The parent is looked up by the tag stored on the child. When it is not found, for
        // example when the pager itself is current, the pager is used.
        Fragment parent = fm.findFragmentByTag(child.getUIBaseParentTag());
        if (parent == null) {
            Log.w(DTAG,"PARENT UIBase is NULL - REPLACE WITH: " + mUIMainPager);
            parent = mUIMainPager;
        }

        Log.i(DTAG,"CHILD UI " + child + " request to go back to PARENT " + parent);

        mUICurrent = (UIBase) parent;

        // Pops the entry pushed by onUIBaseShowChild, then explicitly places the parent back into
        // the child's container.
        fm.popBackStack();
        fm.beginTransaction().replace(child.getId(),parent).commit();
    }

    @Override
    public FragmentManager getUIBaseFragmentManager() {
        return getChildFragmentManager();
    }

    // IMPLEMENTS UIWIZARDCONTROLLER

    @Override
    public void onWizardStart() {
        Log.i(DTAG,"Request to show wizard...");

        // Needs a current child, whose container receives the wizard. The wizard is not added to
        // the back stack.
        FragmentManager fm = getUIBaseFragmentManager();

        // Wizard is already running and displayed - do nothing
        if (mUICurrent instanceof UIWizard) {
            Log.i(DTAG,"Wizard already the current UI");
            return;
        }

        if (mUIWizard == null) {
            mUIWizard = UIBase.Allocate(UIWizard.class, this);
        }

        UIBase exUICurrent = mUICurrent;

        mUICurrent = mUIWizard;

        FragmentTransaction ft = fm.beginTransaction()
                .replace(exUICurrent.getId(),mUIWizard, mUIWizard.getUIBaseTag());

        ft.commit();
    }

    @Override
    public void onWizardTerminate() {
        Log.i(DTAG,"Wizard terminated");

        FragmentManager fm = getUIBaseFragmentManager();

        // The wizard must have been allocated, since its container is the one reused. Marking the
        // wizard as shown in persistent settings keeps onViewCreated from choosing it again.
        mUICurrent = mUIMainPager;

        UIMainPager.prepareSettingsDiscoverLaunch();

        mAPPSettingsManager.getSettings().setWizardShown(true);

        FragmentTransaction ft = fm.beginTransaction()
                .replace(mUIWizard.getId(),mUIMainPager, mUIMainPager.getUIBaseTag());

        ft.commit();
    }

    // IMPLEMENTS UICALLMANAGER

    public static void onIncomingCall(String pn, boolean bInRestricted) {
        Log.i(DTAG,"Request to prepare UI for Incoming call from " + pn + " - In Restricted Mode " + bInRestricted);

        // Extras go to UICall. Background mode is true when PhoneService reports that the call
        // started in BACKGROUND mode.
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_INCOMING_CALL, true);
        extras.putString(EXTRA_INCOMING_CALL_NUMBER, pn);
        extras.putBoolean(EXTRA_INCOMING_CALL_RESTRICTED, bInRestricted);

        mIncomingCallInRestrictedMode = bInRestricted;
        mIncomingCallInBackgroundMode = PhoneService.getCallStartMode() == PhoneService.CallStartMode.BACKGROUND;

        UICall.onIncomingCall(extras);
    }

    // IMPLEMENT INTENT HANDLERS

    public void onShowHistoryFromNotification(Intent intent) {
        Log.i(DTAG,"Request to show history from notification");

        // The pager instance handles history requests, while the in-call notification is forwarded
        // to a static UIMainPager method.
        mUIMainPager.onShowHistoryFromNotification(intent);
    }

    public void onLaunchFromInCallNotification(Intent intent) {
        Log.i(DTAG,"New intent from In Call notification");

        UIMainPager.onLaunchFromInCallNotification(intent);
    }

    // IMPLEMENTS VISIBILITY CHANGE NOTIFIED BY ACTIVITY

    public void onUIEnterForeground() {
        Log.i(DTAG,"onUIEnterForeground()");

        Context context = getContext();

        VBRegistration line = PhoneServiceBehaviorVB.getVBRegistration();
        Followme followme = Followme.getInstance(context);
        boolean networkAvailable = NetworkController.getInstance(context).networkAvailable();

        // Line details are refreshed only with network available, a registered line, no local
        // connection and no active call; otherwise nothing happens.
        if (networkAvailable && line != null) {
            if (!PhoneServiceBehaviorVB.isLocallyConnected() && !PhoneServiceBehaviorVB.isInCall()) {
                followme.fetchVBLineDetails(line);
            }
        }
    }

    // IMPLEMENTS CALLS

    @Override
    public void onCallOutgoing(String pn, String dn, boolean bInternal) {
        Log.i(DTAG,"Request to place outgoing call - Name: " + dn + " Number: " + pn);

        PhoneService pmgr = PhoneService.getInstance();

        // Check if call is indeed possible
        if (!pmgr.isCallPossible()) {
            Log.i(DTAG,"VoIP Call not possible");

            Toast toast = Toast.makeText(getContext(),
                    getString(R.string.NO_CALL_CURRENTLY_POSSIBLE),Toast.LENGTH_LONG);
            toast.show();

            return;
        }

        if (bInternal) {
            pmgr.outgoingInternalCall(pn, dn);
        }
        else {
            pmgr.outgoingCall(pn, dn);
        }

        // The call screen is opened right after the call is started.
        onCallOngoing();
    }

    public void onJoinCurrentCall() {
        Log.i(DTAG,"Request to join call...");

        PhoneService pmgr = PhoneService.getInstance();
        // Calls outgoingCall with no number or name, then shows the call screen.
        pmgr.outgoingCall(null,null);

        onCallOngoing();
    }

    @Override
    public void onCallPeerRelease(UIBase uiCall) {
        Log.i(DTAG,"Call released by Peer - from InCall screen");

        // A release by the peer finishes the activity only for a call taken in restricted mode.
        boolean bActivityFinish = mIncomingCallInRestrictedMode;

        mIncomingCallInRestrictedMode = false;
        mIncomingCallInBackgroundMode = false;

        closeUICall(uiCall);

        if (bActivityFinish) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onCallRelease(UIBase uiCall) {
        Log.i(DTAG,"Call released - from InCall screen");

        // A local release also finishes for background-started calls. For example, restricted
        // false and background true keeps the activity after a peer release but finishes it here.
        boolean bActivityFinish = mIncomingCallInRestrictedMode || mIncomingCallInBackgroundMode;

        mIncomingCallInRestrictedMode = false;
        mIncomingCallInBackgroundMode = false;

        closeUICall(uiCall);

        if (bActivityFinish) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    private void openUICall() {
        Log.i(DTAG,"Call ongoing - replace UI: " + mUICurrent + " with: " + mUICall);

        FragmentManager fm = getUIBaseFragmentManager();

        // The previous child becomes the call screen's parent, so closing returns there. Animation
        // id 0 means no animation for exit and pop-enter.
        UIBase uiParent = mUICurrent;

        mUICurrent = mUICall;
        mUICurrent.setUIBaseParentTag(uiParent);

        FragmentTransaction ft = fm.beginTransaction()
                .addToBackStack(mUICall.getUIBaseTag())
                .setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom)
                .replace(uiParent.getId(),mUICall, mUICall.getUIBaseTag());

        // Time to replace
        ft.commit();
    }

    private void closeUICall(UIBase uiCall) {
        // Adopts the instance handed back by the call screen. A fragment id of 0 means it sits in
        // no container, so close() is skipped and it simply becomes current.
        mUICall = uiCall;

        Log.i(DTAG, "[UICurrent] " + mUICurrent);
        Log.i(DTAG, "[UICall   ] " + mUICall);

        if (mUICall.getId() != 0) {
            ((UICall) mUICall).close();
        }
        else {
            Log.i(DTAG, "UIInCall has no visible parent");
            mUICurrent = mUICall;
        }
    }

    private void onCallOngoing() {
        // With no current child, recover one from the fragment manager and fall back to the pager,
        // which then becomes the call screen's parent.
        if (mUICurrent == null) {
            retrieveChildrenUIBase();

            if (mUICurrent == null) {
                mUICurrent = mUIMainPager;
            }
        }
        else if (mUICurrent instanceof UICall) {
            // Sanity check regarding UIInCall status - just in case
            Log.i(DTAG, "Call ongoing and UIInCall is already shown");
            // The call screen is already current, so any pending dismissal is cancelled instead of
            // pushing it a second time.
            mUICurrent.cancelDismiss();

            return;
        }

        openUICall();
    }

    private void retrieveChildrenUIBase() {
        FragmentManager fm = getUIBaseFragmentManager();

        // Restored children are looked up by their class names as tags. Each field keeps its old
        // instance when nothing is found.
        UIMainPager newInstance = (UIMainPager)fm.findFragmentByTag(UIMainPager.class.getName());

        if (newInstance != null) {
            Log.i(DTAG, "Reset new instance of UIMainPager - " + newInstance);
            mUIMainPager = newInstance;
            mUIMainPager.setUIBaseParentTag(this);
        }
        else {
            Log.i(DTAG, "Use old instance of UIMainPager " + mUIMainPager);
        }

        UICall newInstanceUIInCall = (UICall) fm.findFragmentByTag(UICall.class.getName());

        if (newInstanceUIInCall != null) {
            Log.i(DTAG, "Reset new instance of UIInCall - " + newInstanceUIInCall);
            mUICall = newInstanceUIInCall;
        }
        else {
            Log.i(DTAG, "Use old instance of UIInCall " + mUICall);
        }

        // A known current child is refreshed by its own tag. Otherwise the newest back-stack entry
        // is used, whose name is the tag given in addToBackStack.
        if (mUICurrent != null && mUICurrent.getUIBaseTag() != null) {
            UIBase newInstanceUICurrent = (UIBase) fm.findFragmentByTag(mUICurrent.getUIBaseTag());
            if (newInstanceUICurrent != null) {
                Log.i(DTAG, "Reset new instance of UICurrent");
                mUICurrent = newInstanceUICurrent;
            }
            else {
                Log.i(DTAG, "Use old instance of UICurrent");
            }
        }
        else if (fm.getBackStackEntryCount() > 0) {
            // No hope - use backstack to figure out the current UIBase
            Log.i(DTAG,"Fallback to get current UIBase by inspecting back stack");

            // With 2 entries, index 1 is the newest.
            String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

            Log.i(DTAG,"Last entry name: " + tag);

            if (tag != null && !tag.isEmpty()) {
                mUICurrent = (UIBase) fm.findFragmentByTag(tag);
            }
        }
        else {
            Log.i(DTAG,"Fallback to get current UIBase by checking UIMainPager/UICall");

            // Without a back stack, a call screen attached to a container (id above 0) wins over
            // the pager.
            if (mUICall != null && mUICall.getId() > 0) {
                mUICurrent = mUICall;
            }
            else if (mUIMainPager != null && mUIMainPager.getId() > 0) {
                mUICurrent = mUIMainPager;
            }
        }

        Log.i(DTAG,"UICurrent found: " + mUICurrent);
    }

    @Override
    public UIBaseController getUIBaseController() { return this; }

}
