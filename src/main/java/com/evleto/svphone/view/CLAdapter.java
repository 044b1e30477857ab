/*
 * Feeds a RecyclerView from a CLCache and puts section header rows between the entries. Sections
 * are kept in a SparseArray keyed by their position in the combined list of entries plus headers.
 * getItemViewType, shouldHideDivider and section binding look positions up in that array. Entry
 * binding turns a combined position back into a cache index. getItemViewType returns only section
 * and item types, and each item holder is created with the adapter's listener.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.CLentry;
import com.evleto.svphone.R;
import com.evleto.svphone.timeline.CLCache;
import com.evleto.svphone.timeline.EventsManager;

public class CLAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FlexibleDividerDecoration.VisibilityProvider {
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_EMPTY = 3;
    private static final int TYPE_SECTION = 4;
    private final CLCache mCLCache;
    /**
     * The keys are combined positions, and valueAt walks them in ascending key order; both
     * position conversions below depend on that order.
     */
    private final SparseArray<EventsManager.EventSection> mHistorySections = new SparseArray<EventsManager.EventSection>();
    private UIListItemListener mEntryListener = null;

    public CLAdapter(CLCache cache, UIListItemListener listener) {
        mCLCache = cache;
        mEntryListener = listener;
    }
    
    public void setSections(EventsManager.EventSection[] sections) {
        mHistorySections.clear();
        // For example, sections with first positions 0 and 3 land at combined positions 0 and 4,
        // because the first header pushes every later row down by one.
        int offset = 0; // offset positions for the headers we're adding
        for (EventsManager.EventSection section : sections) {
            section.setSectionedPosition(section.getFirstPosition() + offset);
            mHistorySections.append(section.getSectionedPosition(), section);
            offset++;
        }
        // A full refresh is used, because inserting headers shifts every later position.
        notifyDataSetChanged();
    }
    
    public void clearSections() {
        mHistorySections.clear();
        notifyDataSetChanged();
    }
    
    private void onBindCLView(final RecyclerView.ViewHolder holder, int position) {
        // The cache is indexed without headers, so the headers before this row must be subtracted
        // first.
        position = getPositionFromSectionedPosition(position);
        CLViewHolder viewHolder = (CLViewHolder)holder;
        CLentry entry = mCLCache.get(position);
        viewHolder.bind(entry);
    }

    /**
     * Tells the FlexibleDividerDecoration whether to draw a divider for the view at the specified position.
     */
    @Override
    public boolean shouldHideDivider(int position, RecyclerView parent) {
        return isSectionPosition(position);
    }

    @Override
    public int getItemCount() {
        // An empty cache gives no rows, even when sections are set. Otherwise there is one row per
        // entry plus one per header.
        return (mCLCache.size() > 0 ? mCLCache.size() + mHistorySections.size() : 0);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HeaderViewHolder) {
            // nothing to bind
        } else if (holder instanceof EmptyViewHolder) {
            // nothing to bind
        } else if (holder instanceof SectionViewHolder) {
            // The position is looked up directly, because the keys are combined positions.
            EventsManager.EventSection section = mHistorySections.get(position);
            ((SectionViewHolder)holder).title.setText(section.getTitle());
        } else {
            onBindCLView(holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any position that is not a section key is treated as an entry.
        return isSectionPosition(position) ? TYPE_SECTION : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.clentry, parent, false);
            CLViewHolder holder = new CLViewHolder(v);
            // The listener is attached once when the holder is created, so it stays in place while
            // the holder is recycled.
            holder.setListener(mEntryListener);
            return holder;
        } else if (viewType == TYPE_EMPTY) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.evlist_empty, parent, false);
            return new EmptyViewHolder(v);
        } else if (viewType == TYPE_SECTION) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_subheader, parent, false);
            return new SectionViewHolder(v);
        } else { // TYPE_HEADER
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.calllist_header, parent, false);
            return new HeaderViewHolder(v);
        }
    }
    
    private boolean isSectionPosition(int position) {
        return mHistorySections.get(position) != null;
    }
    
    /**
     * Subtracts the number of headers at or before the given position. The loop stops at the first
     * header after it. With headers at 0 and 4, position 5 gives index 3 and position 2 gives
     * index 1.
     */
    private int getPositionFromSectionedPosition(int sectionedPosition) {
        int retval = sectionedPosition;
        int offset = 0;
        int i = 0;
        while (i < mHistorySections.size()) {
            if (mHistorySections.valueAt(i).getSectionedPosition() > sectionedPosition) {
                break;
            }
            offset--;
            ++i;
        }

        retval += offset;
        return retval;
    }

    /**
     * The reverse mapping: adds one for each section whose first raw position is at or before
     * rawPosition. With first positions 0 and 3, raw 3 gives 5 and raw 2 gives 3.
     */
    public int getSectionedPositionFromPosition(int rawPosition) {
        int retval = rawPosition;
        int offset = 0;
        int i = 0;
        while (i < mHistorySections.size()) {
            if (mHistorySections.valueAt(i).getFirstPosition() > rawPosition) {
                break;
            }
            offset++;
            ++i;
        }

        retval += offset;
        return retval;
    }

    private EventsManager.EventSectionType getSectionedPositionType(int position) {
        return EventsManager.EventSectionType.UNKNOWN;
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        SectionViewHolder(View view) {
            super(view);
            title = (TextView)view.findViewById(R.id.list_subheader_text);
        }
    }

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        ImageView img;

        EmptyViewHolder(View view) {
            super(view);
            Context context = view.getContext();
            img = (ImageView)view.findViewById(R.id.evlist_empty_image);
            // Tints the empty-state image with the accent color once, when the holder is built.
            UIUtils.setDrawableColorFilter(context, this.img, R.color.accent);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View view) {
            super(view);
        }
    }
}
