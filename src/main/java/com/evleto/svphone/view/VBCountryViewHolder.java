/*
 * Shows one country row: a round badge with the ISO name, the country name, and a flag icon that
 * appears only when the country is not in compat mode. bind stores the country as the tag. A tap
 * anywhere on the row copies that tag onto the clicked view and calls onVBCountrySelected.
 */
package com.evleto.svphone.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.R;
import com.evleto.svphone.telephony.VBCountry;

class VBCountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView  mCountry    = null;
    private ImageView mIsoCountry = null;
    private ImageView mInfo       = null;

    private VBCountrySelectListener mListener = null;
    private Object                  mTag      = null;

    VBCountryViewHolder(View view, VBCountrySelectListener listener) {
        super(view);

        mCountry = (TextView) view.findViewById(R.id.settings_vb_country);
        mIsoCountry = (ImageView) view.findViewById(R.id.settings_vb_isocountry);
        mInfo = (ImageView) view.findViewById(R.id.settings_vb_info);
        mListener = listener;

        // The whole row is the click target, not its child views.
        view.setOnClickListener(this);
    }

    public void bind(VBCountry country) {
        UIUtils.setImageViewRoundText(mCountry.getContext(), mIsoCountry, country.getIsoName()
                , R.color.accent);
        mCountry.setText(country.getName());
        // Compat-mode countries get no icon. Clearing it matters because a recycled holder may
        // still show the flag from an earlier row.
        if (country.isInCompatMode()) {
            mInfo.setImageDrawable(null);
        } else {
            mInfo.setImageResource(R.drawable.ic_flag_triangle_accent_24dp);
        }

        setTag(country);
    }

    @Override
    public void onClick(View v) {
        // With no listener the tap is ignored.
        if (mListener == null) return;

        v.setTag(mTag);
        mListener.onVBCountrySelected(v);
    }

    public void setTag(Object tag) {
        mTag = tag;
    }
}
