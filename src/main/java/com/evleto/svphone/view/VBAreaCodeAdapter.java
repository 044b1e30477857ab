/*
 * Adapts a list of area code strings to a RecyclerView: each row is inflated from the area code
 * entry layout with the stored context, given the shared item listener, and bound to the string at
 * its position. setList swaps the whole list and refreshes every row.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.svphone.R;

import java.util.List;

/**
 * A {@link RecyclerView} adapter presenting a list of area codes to the user.
 */

public class VBAreaCodeAdapter extends RecyclerView.Adapter<VBAreaCodeViewHolder> {

    private List<String> mList;
    private final UIListItemListener mListener;
    /**
     * Not final, because setContext replaces it; only rows inflated afterwards use the new
     * context.
     */
    private Context mContext;

    public VBAreaCodeAdapter(final Context context,
                             final List<String> list,
                             final UIListItemListener listener) {
        this.mList = list;
        this.mListener = listener;
        this.mContext = context;
    }

    public void setContext(final Context context) {
        this.mContext = context;
    }

    @Override
    public VBAreaCodeViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        // The row is inflated against parent for its layout params but not attached, since
        // RecyclerView attaches it itself.
        final View view = LayoutInflater.from(this.mContext)
                                        .inflate(R.layout.voicebridge_areacode_entry, parent, false);
        return new VBAreaCodeViewHolder(view, this.mListener);
    }

    @Override
    public void onBindViewHolder(final VBAreaCodeViewHolder holder, final int position) {
        holder.bind(this.mList.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so after setList(null) no rows are shown and
        // onBindViewHolder is not called.
        return this.mList == null ? 0 : this.mList.size();
    }

    public void setList(final List<String> list) {
        this.mList = list;
        notifyDataSetChanged();
    }
}
