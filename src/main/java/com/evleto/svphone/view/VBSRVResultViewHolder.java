/*
 * Row for one SRV result: the result's name plus a fixed round "VB" text avatar in the accent
 * colour. The avatar is built once per holder in the constructor because it is the same for every
 * row. bind stores the result as the tag. A tap on the row copies that tag onto the clicked view
 * and passes the view to the listener, if one is set.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.R;
import com.evleto.svphone.VBSRVResolver;
import com.evleto.svphone.drawable.TextDrawable;

class VBSRVResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView  name;
    private ImageView avatar;

    private UIListItemListener mListener;

    private Object mTag;

    VBSRVResultViewHolder(View itemView) {
        super(itemView);

        Context ctx = itemView.getContext();

        name = (TextView) itemView.findViewById(R.id.settings_vb_name);
        avatar = (ImageView) itemView.findViewById(R.id.settings_vb_avatar);

        int textColor = UIUtils.getColor(ctx, R.color.accent);

        // Bold round text drawable whose colour comes from the accent resource; rebinding the
        // holder reuses it.
        TextDrawable txtDrawable = TextDrawable.builder()
                .beginConfig()
                .bold()
                .endConfig().buildRound("VB", textColor);

        avatar.setImageDrawable(txtDrawable);

        itemView.setOnClickListener(this);
    }

    VBSRVResultViewHolder bind(VBSRVResolver.VBSRVResolverResult srvResult) {
        name.setText(srvResult.name());
        mTag = srvResult;

        return this;
    }

    /**
     * A tag set here lasts only until the next bind, which replaces it with the result.
     */
    VBSRVResultViewHolder setTag(Object tag) {
        mTag = tag;

        return this;
    }

    VBSRVResultViewHolder setListener(UIListItemListener listener) {
        mListener = listener;

        return this;
    }

    @Override
    public void onClick(View v) {
        // With no listener the tap is ignored.
        if (mListener == null) return;

        v.setTag(mTag);
        mListener.onClick(v);
    }
}
