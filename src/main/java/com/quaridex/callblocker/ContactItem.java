/*
 * Represents one phone contact and inflates its row for the contact picker, with a checkbox
 * mirrored into the shared static selectedContacts list. Checking a row adds a ListItem built from
 * the contact, and unchecking removes it. The list therefore carries selections across rows and is
 * what the picker hands back.
 */
package com.quaridex.callblocker;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaridex.callblocker.item.ListItem;

import java.util.ArrayList;

/**
 * Customized contact item Class
 * Customized to show our own items and used to be inserted to list view
 *
 */
class ContactItem {

    /**
     * Shared by every ContactItem; ContactsActivity replaces it from its intent extras and returns
     * it as its result. It may be null, which the checks in getView allow for.
     */
    static ArrayList<ListItem> selectedContacts = new ArrayList<>();
    private final String  contactId;
    private final String contactName;
    private final String contactNumber;

    public ContactItem(final String contactId, final String contactName, final String contactNumber) {
        super();

        this.contactId = contactId;
        // A contact with no display name shows its number in the name field instead; for example,
        // a null name with number "555" gives the name "555".
        this.contactName = contactName == null ? contactNumber : contactName;
        this.contactNumber = contactNumber;
    }

    public int getViewType() {
        return ContactsListViewAdapter.RowType.LIST_ITEM.ordinal();
    }

    public View getView(final LayoutInflater inflater, final ViewGroup parent, final int layoutResourceId) {
        View row = inflater.inflate(layoutResourceId, parent, false);

        RecordHolder holder = new RecordHolder();
        holder.contactImage = row.findViewById(R.id.contact_image);

        // contactId must parse as a long, as the _ID column from the contacts query does. The
        // photo directory under that contact's URI is then loaded into the image, on top of the
        // placeholder background.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        holder.contactImage.setBackgroundResource(R.drawable.ic_account_box_black_24dp);
        holder.contactImage.setImageURI(photoUri);

        holder.contactNameView = row.findViewById(R.id.contact_name);
        holder.contactNumberView = row.findViewById(R.id.contact_number);
        holder.checkBox = row.findViewById(R.id.button_check);

        // The time field is stamped with the current time; matching this item against the saved
        // selection goes through ListItem's equality.
        final ListItem contactListItem = new ListItem(contactName, contactNumber, contactId, String.valueOf(System.currentTimeMillis()), null);

        // The box is only ever set to checked here, never unchecked, because each call inflates a
        // brand-new row view.
        if (selectedContacts != null && selectedContacts.contains(contactListItem)) {
                holder.checkBox.setChecked(true);
        }

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (selectedContacts != null) {
                    // The contains check stops the same contact from being added twice if the box
                    // is turned on again.
                    if (isChecked && !selectedContacts.contains(contactListItem)) {
                        selectedContacts.add(contactListItem);
                    } else if (!isChecked) {
                        selectedContacts.remove(contactListItem);
                    }
                }
            }
        });

        holder.contactNameView.setText(contactName);
        holder.contactNumberView.setText(contactNumber);

        return row;
    }

    @Override
    public String toString() {
        return this.contactId + ':' + this.contactName + ':' + this.contactNumber;
    }

    class RecordHolder {
        ImageView contactImage;
        TextView contactNameView;
        TextView contactNumberView;
        CheckBox checkBox;
    }
}
