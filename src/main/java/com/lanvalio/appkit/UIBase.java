/*
 * A base fragment that keeps its own key/value Bundle, saved under an internal key in
 * onSaveInstanceState and merged back in onCreate, so stored values survive fragment recreation.
 * Navigation to a child or back to the parent is handed to a UIBaseController found through the
 * ancestor fragments. A back-to-parent request made while paused is recorded in the bundle and
 * replayed on the next onResume.
 */
package com.lanvalio.appkit;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import java.util.Map;

public class UIBase extends Fragment
{
    public interface UIBaseController {
        FragmentManager getUIBaseFragmentManager();

        void onUIBaseShowChild(UIBase parent, UIBase child);

        void onUIBaseShowChild(UIBase parent, UIBase child, Map<View, String> sharedViews);

        void onUIBaseBackToParent(UIBase child);
    }

    private static final String INTERNAL_BUNDLE_KEY = "com.lanvalio.appkit.UIBase.internal.bundle";
    private static final String PARENT_TAG_KEY = "com.lanvalio.appkit.UIBase.internal.parent";
    private static final String REQUESTED_DISMISS_KEY = "com.lanvalio.appkit.UIBase.internal.dismiss";
    private final Bundle mBundle = new Bundle();
    private UIBaseController mUIBaseController = null;
    private boolean isInForeground = false;

    /**
     * Creates the fragment through its public no-argument constructor and records the parent's
     * tag; instantiation failures are logged and return null, so callers must check the result.
     */
    public static <T extends UIBase> T Allocate(Class<T> type, UIBase parent)
    {
        T newFragment = null;
        try {
            newFragment = type.newInstance();
            if (parent != null) {
                newFragment.putString(PARENT_TAG_KEY, parent.getUIBaseTag());
            }

        }
        catch (java.lang.InstantiationException ie) {
            Log.e("UIBase", "Unable to allocate UIBase - InstantiationException", ie);
        }
        catch (IllegalAccessException ie) {
            Log.e("UIBase", "Unable to allocate UIBase - IllegalAccessException e)", ie);
        }
        return newFragment;
    }

    public String toStringBundle() {
        return mBundle.toString();
    }

    /**
     * Drops a back-to-parent request recorded while the fragment was paused.
     */
    public void cancelDismiss() {
        mBundle.putBoolean(REQUESTED_DISMISS_KEY, false);
    }

    public UIBase setStatusBarColor(int color)
    {
        UIUtils.setStatusBarColor(this, color);
        return this;
    }

    /**
     * Adds the status bar height to the current top padding, so calling it twice on the same view
     * offsets it twice.
     */
    protected void offsetStatusBar(View v)
    {
        int sh = UIUtils.getStatusBarHeight(v.getContext());
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + sh, v.getPaddingRight(), v.getPaddingBottom());
    }

    public String getUIBaseParentTag() {
        return mBundle.getString(PARENT_TAG_KEY);
    }

    public void setUIBaseParentTag(UIBase parent) {
        mBundle.putString(PARENT_TAG_KEY, parent.getUIBaseTag());
    }

    /**
     * The tag is the class name, so every instance of one subclass has the same tag.
     */
    public String getUIBaseTag() {
        return this.getClass().getName();
    }

    /**
     * Returns the cached controller, or else the first one found walking up the ancestor
     * fragments. Each ancestor is cast to UIBase, so every ancestor in the chain must be one.
     * Returns null when no ancestor has a controller.
     */
    public UIBaseController getUIBaseController() {
        UIBaseController controller;

        if ((controller = mUIBaseController) != null) {
            return controller;
        }

        for (UIBase parentUIBase = (UIBase)getParentFragment(); parentUIBase != null; parentUIBase = (UIBase) parentUIBase.getParentFragment()) {
            if (parentUIBase.getUIBaseController() != null) {
                mUIBaseController = parentUIBase.getUIBaseController();
                break;
            }
        }

        return mUIBaseController;
    }

    /**
     * In the foreground the controller handles the request at once; otherwise it is stored in the
     * bundle and onResume replays it.
     */
    protected void onUIBaseBackToParent(){
        if (isInForeground)
            getUIBaseController().onUIBaseBackToParent(this);
        else
            mBundle.putBoolean(REQUESTED_DISMISS_KEY, true);
    }

    protected void onUIBaseShowChild(UIBase child) {
        getUIBaseController().onUIBaseShowChild(this, child);
    }

    protected void onUIBaseShowChild(UIBase child, Map<View, String> sharedViews) {
        getUIBaseController().onUIBaseShowChild(this, child, sharedViews);
    }

    /**
     * Typed accessors onto the saved bundle; missing keys give Bundle defaults such as false, 0 or
     * null.
     */
    public void putBoolean(String key, boolean value){mBundle.putBoolean(key, value);}

    public boolean getBoolean(String key){return mBundle.getBoolean(key);}

    public void putBundle(String key, Bundle value){mBundle.putBundle(key, value);}

    public Bundle getBundle(String key){return mBundle.getBundle(key);}

    public void putInt(String key, int value){mBundle.putInt(key, value);}

    public int getInt(String key){return mBundle.getInt(key);}

    public void putFloat(String key, float value){mBundle.putFloat(key, value);}

    public float getFloat(String key){return mBundle.getFloat(key);}

    public void putDouble(String key, Double value){mBundle.putDouble(key, value);}

    public Double getDouble(String key){return mBundle.getDouble(key);}

    public void putString(String key, String value){mBundle.putString(key, value);}

    public String getString(String key){return mBundle.getString(key);}

    public Object getKey(String key){return mBundle.get(key);}

    public boolean containsKey(String key){return mBundle.containsKey(key);}

    public void removeKey(String key){mBundle.remove(key);}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Merges rather than replaces, so values put before onCreate, such as the parent tag from
        // Allocate, stay unless the saved bundle holds the same key.
        if (savedInstanceState != null) {
            Bundle inBundle = savedInstanceState.getBundle(INTERNAL_BUNDLE_KEY);
            if (inBundle != null) {
                mBundle.putAll(inBundle);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        isInForeground = true;
        // The flag is cleared before posting so the replay runs once; posting delays it until
        // onResume has returned.
        if (mBundle.getBoolean(REQUESTED_DISMISS_KEY)) {
            mBundle.putBoolean(REQUESTED_DISMISS_KEY, false);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onUIBaseBackToParent();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Back requests made from now on are stored instead of sent to the controller.
        isInForeground = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(INTERNAL_BUNDLE_KEY, mBundle);
    }

    @Override
    public void onDestroy() {
        // A pending dismissal is dropped when the fragment is destroyed.
        mBundle.putBoolean(REQUESTED_DISMISS_KEY, false);
        super.onDestroy();
    }

    public boolean isInForeground() {
        return isInForeground;
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    public void onUIBaseEnterForeground() {

    }
}
