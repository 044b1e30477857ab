/*
 * Lays out and draws a divider under each row of a vertical RecyclerView. getItemOffsets reserves
 * the divider's intrinsic height below every row that isHidden accepts, and getDividerBound places
 * the drawable in that gap, inset from the list's padding by the margins. The Builder gathers the
 * margins and the visibility provider, and build passes them to the private constructor, which
 * copies them once.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A horizontal divider below each row of a vertical list, made through its builder.
 */
public class HorizontalDividerItemDecoration extends FlexibleDividerDecoration {

    /**
     * Pixel insets added inside the list's left and right padding; 0 unless marginResId was
     * called.
     */
    private final int mMarginLeft;
    private final int mMarginRight;

    private HorizontalDividerItemDecoration(Builder builder) {
        super(builder.mContext, builder.mVisibilityProvider);
        mMarginLeft = builder.mMarginLeft;
        mMarginRight = builder.mMarginRight;
    }

    @Override
    protected Rect getDividerBound(View child, RecyclerView parent) {
        // Adding translationY makes the divider follow a row while it animates: bottom 200 with
        // translation -50 puts the divider's top at 150.
        int top = child.getBottom() + (int) child.getTranslationY();
        // Example: width 1080, padding 0, margins 48 and 16 give a divider from x 48 to x 1064.
        return new Rect(parent.getPaddingLeft() + mMarginLeft, top,
                parent.getWidth() - parent.getPaddingRight() - mMarginRight, top + mDivider.getIntrinsicHeight());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The gap is zero both when there is no drawable, which would otherwise be dereferenced,
        // and when the row is hidden, so space and drawing agree.
        outRect.set(0, 0, 0, mDivider == null || isHidden(view, parent) ? 0 : mDivider.getIntrinsicHeight());
    }

    public static class Builder {
        private final Context mContext;
        private int mMarginLeft = 0;
        private int mMarginRight = 0;
        private VisibilityProvider mVisibilityProvider = null;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder marginResId(@DimenRes int left, @DimenRes int right) {
            // getDimensionPixelSize rounds the dimension to whole pixels.
            mMarginLeft = mContext.getResources().getDimensionPixelSize(left);
            mMarginRight = mContext.getResources().getDimensionPixelSize(right);
            return this;
        }

        public Builder visibilityProvider(VisibilityProvider provider) {
            mVisibilityProvider = provider;
            return this;
        }

        /**
         * The builder's current values are read at each call, so one builder can make several
         * decorations.
         */
        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(this);
        }
    }
}
