/*
 * Binds one area-code string into a list row and reports taps on either the code text or its info
 * icon to a shared listener. bind stores the area code as the row's tag, so a tag given through
 * setTag lasts only until the next bind. On a tap, onClick copies that tag onto the clicked view
 * just before calling the listener, which lets the listener read the area code from the view.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.R;

public class VBAreaCodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final UIListItemListener mListener;
    private TextView  mAreaCode;
    private ImageView mInfo;

    private Object mTag;

    public VBAreaCodeViewHolder(View view, UIListItemListener listener) {
        super(view);

        mListener = listener;
        mAreaCode = (TextView) view.findViewById(R.id.voicebridge_areacode_name);
        mInfo = (ImageView) view.findViewById(R.id.voicebridge_areacode_info);

        mAreaCode.setOnClickListener(this);
        mInfo.setOnClickListener(this);
    }

    public VBAreaCodeViewHolder setTag(Object newTag) {
        mTag = newTag;

        return this;
    }

    public void bind(String areaCode) {
        Context context = mAreaCode.getContext();
        mAreaCode.setText(areaCode);
        // Tints the info icon with the accent colour on each bind.
        UIUtils.setDrawableColorFilter(context, mInfo , R.color.accent);
        mTag = areaCode;
    }

    @Override
    public void onClick(View v) {
        // Without a listener a tap is simply dropped.
        if (mListener == null) return;

        v.setTag(mTag);
        mListener.onClick(v);
    }
}
