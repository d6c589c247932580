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
 * One number of the call log in the recent-calls picker. The id is the contact that owns the
 * number, or null where none does.
 */
class RecentCallItem {

    static ArrayList<ListItem> selectedRecentCalls = new ArrayList<>();
    private final String id;
    private final String name;
    private final String number;

    RecentCallItem(final String id, final String name, final String number) {
        this.id = id;
        this.name = name == null ? number : name;
        this.number = number;
    }

    public View getView(final LayoutInflater inflater, final ViewGroup parent, final int layoutResourceId) {
        View row = inflater.inflate(layoutResourceId, parent, false);

        ImageView image = row.findViewById(R.id.contact_image);
        image.setBackgroundResource(R.drawable.ic_account_box_black_24dp);
        if (id != null) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id));
            image.setImageURI(Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY));
        }
        ((TextView) row.findViewById(R.id.contact_name)).setText(name);
        ((TextView) row.findViewById(R.id.contact_number)).setText(number);

        final ListItem listItem = new ListItem(name, number, id, String.valueOf(System.currentTimeMillis()), null);
        CheckBox checkBox = row.findViewById(R.id.button_check);
        checkBox.setChecked(selectedRecentCalls != null && selectedRecentCalls.contains(listItem));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (selectedRecentCalls != null) {
                    if (isChecked && !selectedRecentCalls.contains(listItem)) {
                        selectedRecentCalls.add(listItem);
                    } else if (!isChecked) {
                        selectedRecentCalls.remove(listItem);
                    }
                }
            }
        });

        return row;
    }

    /**
     * Equal numbers make equal items, so one number is listed once however often it called.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof RecentCallItem && number.equals(((RecentCallItem) object).number);
    }

    @Override
    public int hashCode() {
        return number.hashCode();
    }
}
