/*
 * Feeds the supported-country collection into a RecyclerView, one row per entry, each row a
 * VBCountryViewHolder that forwards taps to the single listener given at construction. Rows are
 * inflated with the stored context, which setContext can swap. The row count and each entry are
 * read from the collection at the moment they are needed, so it must not be null.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.svphone.R;
import com.evleto.svphone.telephony.VBSupportedCountries;

public class VBCountryAdapter extends RecyclerView.Adapter<VBCountryViewHolder> {

    private final VBCountrySelectListener mListener;
    private final VBSupportedCountries    mCountries;

    private Context mContext;

    public VBCountryAdapter(Context context, VBSupportedCountries supportedCountries, VBCountrySelectListener listener) {
        mContext = context;
        mCountries = supportedCountries;
        mListener = listener;
    }

    /**
     * Only rows inflated after this call use the new context; existing holders keep their views.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return mCountries.size();
    }

    @Override
    public void onBindViewHolder(VBCountryViewHolder holder, int position) {
        holder.bind(mCountries.get(position));
    }

    @Override
    public VBCountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.voicebridge_country_entry, parent, false);
        return new VBCountryViewHolder(v, mListener);
    }
}
