/*
 * Shows a list of SRV resolver results, one VBSRVResultViewHolder row per entry. Each bind sets
 * the row's name and tag from the result and attaches the single shared listener. The list is
 * fixed at construction and read on demand, so it must not be null, and any change to its contents
 * needs the caller to notify the adapter.
 */
package com.evleto.svphone.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.svphone.R;
import com.evleto.svphone.VBSRVResolver;

import java.util.List;

public class VBSRVResultAdapter extends RecyclerView.Adapter<VBSRVResultViewHolder> {

    private final List<VBSRVResolver.VBSRVResolverResult> mList;
    private final UIListItemListener mListener;

    public VBSRVResultAdapter(List<VBSRVResolver.VBSRVResolverResult> voiceBridges, UIListItemListener listener) {
        mList = voiceBridges;
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onBindViewHolder(VBSRVResultViewHolder holder, int position) {
        // bind returns the holder, which lets setListener be chained. The listener is reattached
        // on every bind.
        holder.bind(mList.get(position))
               .setListener(mListener);
    }

    @Override
    public VBSRVResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.settings_voicebridge_discover_entry, parent, false);
        return new VBSRVResultViewHolder(itemView);
    }
}
