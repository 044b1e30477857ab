/*
 * Binds contact entries to ContactViewHolder rows inflated from contact_entry. Each holder gets
 * the shared item listener when it is created.
 */
package com.evleto.svphone.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evleto.svphone.ContactsManager;
import com.evleto.svphone.R;

import java.util.List;

/**
 * Contact rows of the contacts page and the contact search.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactViewHolder> {

    /**
     * The caller's list is held as is, not copied, so its changes show only after the adapter is
     * notified.
     */
    private List<ContactsManager.CTEntry> mContacts;
    private final UIListItemListener mListener;

    public ContactsAdapter(List<ContactsManager.CTEntry> contacts, UIListItemListener listener) {
        mContacts = contacts;
        mListener = listener;
    }

    /**
     * Replaces the list; the caller notifies the change.
     */
    public void setList(List<ContactsManager.CTEntry> contacts) {
        // RecyclerView keeps the old item count until the caller calls a notify method.
        mContacts = contacts;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ContactViewHolder holder = new ContactViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_entry, parent, false));
        // Set once per holder rather than per bind, as holders are reused across positions.
        holder.setListener(mListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        holder.bind(mContacts.get(position));
    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }
}
