package com.evleto.svphone;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import harness.Host;

/**
 * The settings pages as the user reaches them: the pager's settings menu, then a settings row.
 */
final class Pages {

    private Pages() {
    }

    /** The settings menu, opened from the pager's toolbar when not shown yet. */
    static View settings() {
        if (shown(UIMainSettings.class) == null) {
            Toolbar toolbar = shown(UIMainPager.class).findViewById(R.id.toolbar);
            toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
            Host.run();
        }
        return shown(UIMainSettings.class);
    }

    /** Taps the settings row; returns the page's view. */
    static View open(int button, Class<? extends Fragment> page) {
        settings().findViewById(button).performClick();
        Host.run();
        return shown(page);
    }

    /** The view of the resumed page of that class, or null. */
    static View shown(Class<? extends Fragment> page) {
        return find(((FragmentActivity) Host.activity()).getSupportFragmentManager(), page);
    }

    private static View find(FragmentManager fm, Class<? extends Fragment> page) {
        for (Fragment f : fm.getFragments()) {
            View view = page.isInstance(f) && f.isResumed() ? f.getView() : find(f.getChildFragmentManager(), page);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
