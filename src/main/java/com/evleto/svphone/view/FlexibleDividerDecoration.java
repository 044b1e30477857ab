/*
 * Draws a divider drawable under rows of a RecyclerView, taking the drawable from the theme's
 * android.R.attr.listDivider attribute. onDraw walks the attached children, skips those that
 * isHidden rejects, and paints the drawable into the rectangle that the subclass's getDividerBound
 * returns. isHidden is protected so that a subclass can skip the same rows when it reserves space
 * in getItemOffsets. This keeps the gaps and the drawn dividers in step.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A divider between list rows: the theme's list divider, with margins, hidden where the
 * {@link VisibilityProvider} says so.
 */
public abstract class FlexibleDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Tells whether the divider after a row is hidden.
     */
    public interface VisibilityProvider {
        /**
         * The position is an adapter position; isHidden never passes RecyclerView.NO_POSITION
         * here, because it checks for that first.
         */
        boolean shouldHideDivider(int position, RecyclerView parent);
    }

    /**
     * Null when the theme defines no list divider; onDraw then draws nothing, and subclasses must
     * check it before use.
     */
    protected final Drawable mDivider;
    protected final VisibilityProvider mVisibilityProvider;

    protected FlexibleDividerDecoration(Context context, VisibilityProvider visibilityProvider) {
        // The attribute is resolved against the context's theme; the TypedArray is recycled only
        // after getDrawable has read from it.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
        mVisibilityProvider = visibilityProvider;
    }

    protected boolean isHidden(View child, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        // A child that is being removed or is not yet bound has no adapter position, so it gets no
        // divider. With a null provider, every row that has a position shows one.
        return position == RecyclerView.NO_POSITION
                || (mVisibilityProvider != null && mVisibilityProvider.shouldHideDivider(position, parent));
    }

    /**
     * Called once per shown row during onDraw; the rectangle becomes the drawable's bounds as it
     * is, in the list's coordinates.
     */
    protected abstract Rect getDividerBound(View child, RecyclerView parent);

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        // Only the attached children are visited, so the cost follows the rows on screen, not the
        // adapter size.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!isHidden(child, parent)) {
                mDivider.setBounds(getDividerBound(child, parent));
                mDivider.draw(c);
            }
        }
    }
}
