/*
 * Shows the chooser's contact history as clickable rows, each with a delete button. Each holder
 * remembers the position it was last bound to. A tap on the name opens the system contact picker
 * for the picker entry, or otherwise hands the contact to the activity to send the SMS. A tap on
 * delete asks the activity to remove that position.
 */
package com.peltanor.dashboard.widget;

import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltanor.dashboard.R;

import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> {
    private ContactChooserActivity mActivity;
    /**
     * The same list object as the activity's mContactHistory, so removals made there show up here
     * after notifyDataSetChanged.
     */
    private List<AutoDashContact> mContacts;

    public ContactListAdapter(ContactChooserActivity activity, List<AutoDashContact> contacts) {
        mActivity = activity;
        mContacts = contacts;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the layout
        View contactView = LayoutInflater.from(mActivity).inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        holder.bind(mContacts.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView contactName;
        public int itemPosition;
        public ImageView deleteButton;

        public ContactViewHolder(View itemView) {
            super(itemView);
            contactName = itemView.findViewById(R.id.contactName);
            deleteButton = itemView.findViewById(R.id.deleteButton);

            contactName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads through the activity's list at the stored position, which matches this
                    // adapter's list because both refer to the same object.
                    AutoDashContact contact = mActivity.mContactHistory.get(itemPosition);
                    // The picker entry is recognised only by its exact display name.
                    if (contact.name.equals("Select From Contacts...")) {
                        Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                        // Started through the activity with its request code, so the chosen
                        // contact comes back in ContactChooserActivity.onActivityResult.
                        mActivity.startActivityForResult(contactIntent, mActivity.SELECT_CONTACT_REQUEST);
                    } else {
                        mActivity.setContactInfo(contact);
                        mActivity.initiateSmsSequence();
                    }
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.deleteContact(itemPosition);
                }
            });
        }

        public void bind(AutoDashContact contact, int position) {
            if (contact.name.equals("Select From Contacts...")) {
                // The picker entry cannot be deleted from the list.
                deleteButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
            }
            contactName.setText(contact.name);
            // Updated on every bind, so after notifyDataSetChanged the click handlers use the
            // row's current position.
            itemPosition = position;
        }
    }
}
