/*
 * Holds one device row: avatar, name, info icon, and a swipeable content area with a swipe hint
 * that other code reaches through the getters. The adapter gives it a tag, a listener, a name, an
 * optional tinted info icon and the connection state. A tap on the row hands the tag to the
 * listener through the clicked view's tag. The holder keeps no defaults of its own, so each bind
 * must set everything an earlier row may have changed.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.R;

public final class VBDeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ImageView avatar;
    private final TextView name;
    private final ImageView info;
    private final View swipeAbleContent;
    private final ImageView swipeHint;

    private Object mTag = null;
    private UIListItemListener mListener = null;

    public VBDeviceViewHolder(View view) {
        super(view);

        avatar = (ImageView) view.findViewById(R.id.vb_device_avatar);
        name = (TextView) view.findViewById(R.id.vb_device_name);
        info = (ImageView) view.findViewById(R.id.vb_device_info);
        swipeAbleContent = view.findViewById(R.id.vb_device_content_holder);
        swipeHint = (ImageView) view.findViewById(R.id.vb_device_swipe_hint);

        view.setClickable(true);
        view.setOnClickListener(this);
    }

    public void setName(String text) {
        name.setText(text);
    }

    public void setListener(UIListItemListener listener) {
        mListener = listener;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    /**
     * For example, connected=false uses the disabled colour for the name text, avatar and info
     * icon. connected=true uses list_item_text for the name and accent for both images.
     */
    public void setConnected(boolean connected) {
        Context ctx = name.getContext();
        int textColor = ctx.getResources().getColor(connected
                ? R.color.list_item_text : R.color.disabled);

        UIUtils.setDrawableColorFilter(ctx, avatar,
                connected ? R.color.accent: R.color.disabled);
        name.setTextColor(textColor);
        UIUtils.setDrawableColorFilter(ctx, info,
                connected ? R.color.accent: R.color.disabled);
    }

    /**
     * Loads the drawable resource, applies the colour resource as a filter, then shows it in the
     * info view.
     */
    public void setInfoDrawable(int drawableID, int colorID) {
        Context ctx = name.getContext();
        Resources res = ctx.getResources();
        Drawable drawable = res.getDrawable(drawableID);

        UIUtils.setDrawableColorFilter(ctx, drawable, colorID);
        info.setImageDrawable(drawable);
    }

    /**
     * Leaves the info view empty, so a recycled row does not keep an icon from a previous binding.
     */
    public void clearInfoDrawable() {
        info.setImageDrawable(null);
    }

    @Override
    public void onClick(View v) {
        // With no listener the tap is ignored.
        if (mListener == null) return;

        v.setTag(mTag);
        mListener.onClick(v);
    }

    /**
     * Exposed for code outside this class; nothing here reads or moves these views.
     */
    public View getSwipeAbleContent() {
        return swipeAbleContent;
    }

    public ImageView getSwipeHint() {
        return swipeHint;
    }
}
