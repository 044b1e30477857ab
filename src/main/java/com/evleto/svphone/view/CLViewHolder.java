/*
 * Holds one call-log row's views and fills them from a CLentry: a name or number, a round text
 * avatar, a direction icon and a "label, date" line. bind stores the entry as the holder's tag.
 * Clicks on the details area, info icon or avatar copy that tag onto the clicked view before
 * calling the listener, which can then tell which entry was tapped. The swipe content and hint
 * views are exposed through getters.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.CLentry;
import com.evleto.svphone.R;

public class CLViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    private final TextView number;
    private final TextView date;
    private final ImageView avatar;
    private final ImageView type;
    private final ImageView info;
    private final View details;
    private final View swipeAbleContent;
    private final ImageView swipeHint;
    private Object mTag = null;
    private UIListItemListener mListener = null;

    CLViewHolder(View view)
    {
        super(view);
        Context context = view.getContext();
        details = view.findViewById(R.id.cl_details);
        number = (TextView)view.findViewById(R.id.cl_name_number);
        date =  (TextView)view.findViewById(R.id.cl_type_date);
        avatar = (ImageView)view.findViewById(R.id.cl_avatar);
        type = (ImageView)view.findViewById(R.id.cl_type_image);
        info = (ImageView)view.findViewById(R.id.cl_info);
        UIUtils.setDrawableColorFilter(context, info, R.color.cl_avatartext_bg);
        swipeAbleContent = view.findViewById(R.id.cl_content_holder);
        swipeHint = (ImageView)view.findViewById(R.id.cl_swipe_hint);

        details.setOnClickListener(this);
        info.setOnClickListener(this);
        avatar.setOnClickListener(this);
    }

    CLViewHolder bind(CLentry entry)
    {
        String display;
        String image;
        Context context = number.getContext();

        // An entry whose name is exactly "Hidden" gets the localized hidden text and a "?" avatar.
        if (entry.name().equals("Hidden"))
        {
            display = context.getString(R.string.hidden);
            image = "?";
        }
        else
        {
            // The fallback order is a non-empty name with its avatar text, then the formatted
            // number with blank avatar text, then the hidden label when both are empty.
            if (entry.name().length() != 0)
            {
                display = entry.name();
                image = entry.avatar();
            }
            else
            {
                if (entry.number().length() != 0)
                {
                    display = entry.getFormattedNumber();
                    image = "";
                }
                else
                {
                    display = context.getString(R.string.hidden);
                    image = "?";
                }
            }
        }
        number.setText(display);
        UIUtils.setImageViewRoundText(context, avatar, image, R.color.cl_avatartext_bg);

        // It stays null when the entry is not incoming, outgoing or missed, which clears the icon
        // from the holder's previous binding. Incoming is checked first, so it wins when several
        // flags hold.
        Drawable drawable = null;

        if (entry.isIncoming())
        {
            drawable = UIUtils.getDrawable(context, R.drawable.ic_call_received_white_18dp, R.color.cl_type_incoming);
        } else if (entry.isOutgoing())
        {
            drawable = UIUtils.getDrawable(context, R.drawable.ic_call_made_white_18dp, R.color.cl_type_outgoing);
        } else if (entry.isMissed())
        {
            drawable = UIUtils.getDrawable(context, R.drawable.ic_call_missed_white_18dp, R.color.cl_type_missed);
        }

        type.setImageDrawable(drawable);

        String label = entry.getFormattedLabel();
        String dateStr = entry.getTimestampAsText();
        
        // Replaces the English word with its localized string. Only the first of "today" and
        // "yesterday" found in the text is replaced.
        if (dateStr.contains("today")) {
            dateStr = dateStr.replaceAll("today", context.getString(R.string.today));
        } else if (dateStr.contains("yesterday")) {
            dateStr = dateStr.replaceAll("yesterday", context.getString(R.string.yesterday));
        }
        
        // For example, label "Mobile" and date text "12:30" give "Mobile, 12:30"; an empty label
        // shows the date text alone.
        if (label.length() != 0)
        {
            date.setText(String.format("%s, %s", label, dateStr));
        }
        else
        {
            date.setText(dateStr);
        }

        // Kept so that onClick can attach this entry to the clicked view.
        mTag = entry;
        return this;
    }

    @Override
    public void onClick(View v)
    {
        // Clicks are ignored until setListener has been called.
        if (mListener == null)
            return;

        // set the CLentry for this entry to the UIListItemListener-derived object
        v.setTag(mTag);
        mListener.onClick(v);
    }

    void setTag(final Object tag)
    {
        // Replaces the entry stored by bind; the next bind overwrites it again.
        mTag = tag;
    }

    public Object getTag()
    {
        return mTag;
    }

    void setListener(UIListItemListener listener)
    {
        mListener = listener;
    }

    public View getSwipeAbleContent() {
        return swipeAbleContent;
    }

    public ImageView getSwipeHint() {
        return swipeHint;
    }
}
