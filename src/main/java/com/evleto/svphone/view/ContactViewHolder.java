/*
 * Shows a contact row with a name and a round text avatar. Clicks and long clicks on the avatar,
 * name and info icon all go to one listener. Before each call the bound contact is copied onto the
 * clicked view as its tag, so the listener can tell which contact was hit.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.ContactsManager;
import com.evleto.svphone.R;

public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
{
    private ImageView avatar;
    private TextView name;
    private ImageView info;
    private Object mTag = null;
    private UIListItemListener mListener = null;

    public ContactViewHolder(View view)
    {
        super(view);
        Context context = view.getContext();
        avatar = (ImageView)view.findViewById(R.id.contact_avatar);
        name = (TextView)view.findViewById(R.id.contact_display_name);
        info = (ImageView)view.findViewById(R.id.contact_info);
        // Tints the info icon with the accent color once, when the holder is built.
        UIUtils.setDrawableColorFilter(context, info, R.color.accent);

        avatar.setOnClickListener(this);
        avatar.setOnLongClickListener(this);

        name.setOnClickListener(this);
        name.setOnLongClickListener(this);

        info.setOnClickListener(this);
        info.setOnLongClickListener(this);
    }

    public ContactViewHolder bind(ContactsManager.CTEntry entry)
    {
        Context context = avatar.getContext();
        name.setText(entry.getDisplayName());
        UIUtils.setImageViewRoundText(context, avatar, entry.getAvatar(), R.color.accent);

        // Kept for the click handlers and replaced on each bind as the holder is recycled.
        mTag = entry;
        return this;
    }

    @Override
    public void onClick(View v)
    {
        if (mListener == null)
        {
            return;
        }
        v.setTag(mTag);
        mListener.onClick(v);
    }

    @Override
    public boolean onLongClick(View v)
    {
        // Without a listener, a long click returns false, so the event stays unconsumed and the
        // platform handles it normally.
        if (mListener == null)
        {
            return false;
        }
        v.setTag(mTag);
        return mListener.onLongClick(v);
    }

    public void setTag(final Object tag)
    {
        mTag = tag;
    }

    public void setListener(UIListItemListener listener)
    {
        mListener = listener;
    }
}
