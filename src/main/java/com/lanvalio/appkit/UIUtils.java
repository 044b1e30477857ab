/*
 * Static helpers for views and graphics. They set the status bar colour and give its height,
 * resolve colour and drawable resources, and draw drawables into bitmaps. They also centre-crop
 * bitmaps, search view trees for views of a class, tint with an SRC_IN colour filter, and provide
 * a drawable of text on a circle. Colour-resource overloads resolve through getColor and end in
 * the overload that takes a colour int. Drawables are mutated before they are tinted.
 */
package com.lanvalio.appkit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * View, colour and drawable helpers. Colour arguments are colour resource ids unless the parameter
 * says {@link ColorInt}.
 */
public final class UIUtils {

    private UIUtils() {
    }

    public static void setStatusBarColor(Fragment fragment, @ColorRes int color) {
        // getActivity is null for a detached fragment; the Activity overload then does nothing.
        setStatusBarColor(fragment.getActivity(), color);
    }

    public static void setStatusBarColor(FragmentActivity activity, @ColorRes int color) {
        setStatusBarColor((Activity) activity, color);
    }

    private static void setStatusBarColor(Activity activity, @ColorRes int color) {
        // Window.setStatusBarColor exists from Lollipop; earlier releases are left as they are.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(getColor(activity, color));
        }
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // The platform dimension is found by name; an id of 0 means it is absent, and the height
        // is then 0.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getDisplayHeightPixels() {
        // Resources.getSystem gives the whole display's metrics, without needing a context.
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static @ColorInt int getColor(Context context, @ColorRes int color) {
        return ContextCompat.getColor(context, color);
    }

    /**
     * @return a mutable copy of the drawable (vector drawables included).
     */
    public static Drawable getDrawable(Context context, @DrawableRes int drawable) {
        // AppCompatResources also loads vector drawables on older releases; mutate lets a filter
        // on this drawable leave other users of the resource untouched.
        Drawable d = AppCompatResources.getDrawable(context, drawable);
        return d == null ? null : d.mutate();
    }

    /**
     * @return a mutable copy of the drawable, tinted with the colour.
     */
    public static Drawable getDrawable(Context context, @DrawableRes int drawable, @ColorRes int color) {
        Drawable d = getDrawable(context, drawable);
        if (d != null) {
            setDrawableColorFilter(context, d, color);
        }
        return d;
    }

    /**
     * Draws the drawable into a bitmap of its intrinsic size.
     */
    public static Bitmap getBitmap(Context context, @DrawableRes int drawable) {
        Drawable d = getDrawable(context, drawable);
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so such a drawable becomes a 1 x 1 bitmap.
        int w = Math.max(1, d.getIntrinsicWidth());
        int h = Math.max(1, d.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bitmap;
    }

    /**
     * Scales the source to cover width x height and crops its centre.
     *
     * @param reuse a bitmap of that size to draw into, or null for a new one
     */
    public static Bitmap centerCropBitmap(Bitmap reuse, Bitmap src, int width, int height) {
        // The reuse bitmap is used only when it is mutable and exactly width x height; otherwise a
        // new ARGB_8888 bitmap is made.
        Bitmap out = reuse != null && reuse.isMutable() && reuse.getWidth() == width && reuse.getHeight() == height
                ? reuse : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Example: a 400 x 200 source into 100 x 100 gives scale max(0.25, 0.5) = 0.5, a 200 x 200
        // crop at left 100, top 0, scaled down to 100 x 100.
        float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
        int cropW = Math.round(width / scale);
        int cropH = Math.round(height / scale);
        int left = (src.getWidth() - cropW) / 2;
        int top = (src.getHeight() - cropH) / 2;
        new Canvas(out).drawBitmap(src, new Rect(left, top, left + cropW, top + cropH),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * Finds, at any depth, the views of the class (a match is not searched further).
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> List<T> getChildren(ViewGroup parent, Class<? extends T> type) {
        List<T> children = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // A matching view is added but not searched further; other groups are searched depth
            // first in child order.
            if (type.isInstance(child)) {
                children.add((T) child);
            } else if (child instanceof ViewGroup) {
                children.addAll(UIUtils.<T>getChildren((ViewGroup) child, type));
            }
        }
        return children;
    }

    public static void setDrawableColorFilter(Context context, ImageView view, @ColorRes int color) {
        if (view.getDrawable() != null) {
            // The mutated drawable is set back on the view so that the tint stays off other views
            // sharing the same drawable state.
            view.setImageDrawable(view.getDrawable().mutate());
            setDrawableColorFilter(context, view.getDrawable(), color);
        }
    }

    public static void setDrawableColorFilter(Context context, Drawable drawable, @ColorRes int color) {
        setDrawableColorFilter(drawable, getColor(context, color));
    }

    public static void setDrawableColorFilter(Drawable drawable, @ColorInt int color) {
        // SRC_IN keeps the drawable's alpha and replaces its colours, so an icon becomes a
        // single-colour shape.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shows the text on a filled circle of the colour.
     */
    public static void setImageViewRoundText(Context context, ImageView view, String text, @ColorRes int color) {
        // The text is drawn in the regular weight.
        view.setImageDrawable(new RoundTextDrawable(text, getColor(context, color), false));
    }

    /**
     * Tints every image view inside the group, at any depth.
     */
    public static void setViewGroupIconColorFilter(Context context, ViewGroup group, @ColorRes int color) {
        // Image views without a drawable are skipped by setDrawableColorFilter.
        for (ImageView view : UIUtils.<ImageView>getChildren(group, ImageView.class)) {
            setDrawableColorFilter(context, view, color);
        }
    }

    /**
     * Sets the visibility of the group's direct children.
     */
    public static void setViewGroupChildrenVisibility(ViewGroup group, int visibility) {
        // Only direct children change; deeper views keep their own visibility.
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setVisibility(visibility);
        }
    }

    /**
     * A filled circle with centred white text, sized by its bounds.
     */
    public static class RoundTextDrawable extends Drawable {
        private final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String mText;

        public RoundTextDrawable(String text, @ColorInt int color, boolean bold) {
            // Null text is drawn as empty, so draw needs no null check.
            mText = text == null ? "" : text;
            mShapePaint.setColor(color);
            mTextPaint.setColor(0xFFFFFFFF);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect r = getBounds();
            // The circle is centred and fits the shorter side: bounds of 100 x 60 give radius 30.
            float radius = Math.min(r.width(), r.height()) / 2f;
            canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), radius, mShapePaint);
            // Text longer than two characters is smaller: with radius 30, the size is 21 instead
            // of 27.
            mTextPaint.setTextSize(radius * (mText.length() > 2 ? 0.7f : 0.9f));
            // Ascent is negative and descent positive, so subtracting their mean centres the
            // glyphs vertically: ascent -20 and descent 5 lower the baseline 7.5 below the centre.
            float y = r.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(mText, r.exactCenterX(), y, mTextPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mShapePaint.setAlpha(alpha);
            mTextPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Only the circle is filtered; the text stays white.
            mShapePaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // The corners outside the circle are transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
