/*
 * Lists VBDevice entries in a RecyclerView. On every bind it sets the row's tag, listener, name
 * and connection colouring, and it marks only the first row with an accent done icon. setList
 * swaps the list, and a null list shows zero rows. As divider visibility provider it never hides a
 * divider.
 */
package com.evleto.svphone.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.svphone.R;
import com.evleto.svphone.telephony.VBDevice;

import java.util.List;

public class VBDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        FlexibleDividerDecoration.VisibilityProvider {

    private List<VBDevice>     mList;
    private UIListItemListener mListener;

    public VBDeviceAdapter(List<VBDevice> list, UIListItemListener listener) {
        mList = list;
        mListener = listener;
    }

    /**
     * Only the reference changes. Nothing here calls notifyDataSetChanged, so the shown rows
     * update only when the caller notifies the adapter.
     */
    public void setList(List<VBDevice> list) {
        mList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.voicebridge_device_entry, parent, false);

        return new VBDeviceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates nothing but VBDeviceViewHolder,
        // whatever the view type.
        VBDeviceViewHolder vbDeviceViewHolder = (VBDeviceViewHolder) holder;
        VBDevice device = mList.get(position);

        vbDeviceViewHolder.setTag(device);
        // Set on every bind, since the holder is created without a listener.
        vbDeviceViewHolder.setListener(mListener);
        vbDeviceViewHolder.setName(device.getDisplayName());

        // Only the row at position 0 gets the done icon tinted in accent. A recycled holder
        // bound to another row loses it.
        if (position == 0) {
            vbDeviceViewHolder.setInfoDrawable(R.drawable.ic_done_white_24dp, R.color.accent);
        } else {
            vbDeviceViewHolder.clearInfoDrawable();
        }

        // Runs after the info icon is chosen. It tints the avatar and the info view in accent or
        // in the disabled colour, and colours the name to match.
        vbDeviceViewHolder.setConnected(device.isConnected());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return (mList == null) ? (0) : (mList.size());
    }

    @Override
    public boolean shouldHideDivider(int position, RecyclerView parent) {
        // Every divider stays visible.
        return false;
    }
}
