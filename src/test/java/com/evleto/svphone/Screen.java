package com.evleto.svphone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evleto.svphone.view.DialpadButton;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import harness.Host;

/**
 * What the user sees of the running activity, and the views the user touches.
 */
final class Screen {

    private Screen() {
    }

    /** The shown views that match, in layout order. */
    static List<View> find(Predicate<View> match) {
        List<View> found = new ArrayList<>();
        find(Host.activity().getWindow().getDecorView(), match, found);
        return found;
    }

    private static void find(View view, Predicate<View> match, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (match.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), match, found);
            }
        }
    }

    static boolean shown(int id) {
        return !find(v -> v.getId() == id).isEmpty();
    }

    /** The shown view with this id (the first one). */
    @SuppressWarnings("unchecked")
    static <T extends View> T view(int id) {
        List<View> found = find(v -> v.getId() == id);
        if (found.isEmpty()) {
            throw new AssertionError("not shown: " + Host.app().getResources().getResourceEntryName(id));
        }
        return (T) found.get(0);
    }

    static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The shown texts. */
    static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View v : find(v -> v instanceof TextView)) {
            texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    /**
     * The texts that the view with this id shows from now on, each change once; the view may be
     * created later, by a fragment.
     */
    static List<String> record(int id) {
        List<String> texts = new ArrayList<>();
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(s.toString())) {
                    texts.add(s.toString());
                }
            }
        };
        for (View v : find(v -> v.getId() == id)) {
            texts.add(((TextView) v).getText().toString());
            ((TextView) v).addTextChangedListener(watcher);
        }
        ((FragmentActivity) Host.activity()).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                        TextView view = v.findViewById(id);
                        if (view != null) {
                            view.addTextChangedListener(watcher);
                        }
                    }
                }, true);
        return texts;
    }

    /** Taps the shown view with this id, then runs until things settle. */
    static void click(int id) {
        view(id).performClick();
        Host.run();
    }

    /** Taps the shown view with this text. */
    static void click(String text) {
        List<View> found = find(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        if (found.isEmpty()) {
            throw new AssertionError("not shown: " + text);
        }
        found.get(0).performClick();
        Host.run();
    }

    /** Taps a tab of the pager and lets the pager scroll to it. */
    static void tab(int position) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) view(R.id.tabs_container)).getChildAt(0);
        strip.getChildAt(position).performClick();
        Host.run();
        frame();
    }

    /** The display draws a frame of the window (drawing moves the views' scrolling on). */
    static void frame() {
        View decor = Host.activity().getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        Host.run();
    }

    /** The texts of the shown views with this id. */
    static List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        for (View v : find(v -> v.getId() == id)) {
            texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    /** Swipes the view to the right with a finger, as the touch screen reports it. */
    static void swipeRight(View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, at[0] + 10, y);
        for (int i = 1; i <= 10; i++) {
            Host.idle(10);
            touch(down, MotionEvent.ACTION_MOVE, at[0] + 10 + i * view.getWidth() / 12f, y);
        }
        touch(down, MotionEvent.ACTION_UP, at[0] + 10 + view.getWidth() * 10 / 12f, y);
        Host.idle(500);
    }

    private static void touch(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        Host.activity().dispatchTouchEvent(event);
        event.recycle();
        frame();
    }

    /** Types digits on the shown keypad. */
    static void dial(String digits) {
        for (char digit : digits.toCharArray()) {
            find(v -> v instanceof DialpadButton && String.valueOf(digit).equals(((DialpadButton) v).getDigit()))
                    .get(0).performClick();
            Host.run();
        }
    }
}
