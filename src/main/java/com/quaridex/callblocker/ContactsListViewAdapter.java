package com.quaridex.callblocker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The contacts picker's list: each row is drawn by its ContactItem.
 */
class ContactsListViewAdapter extends ArrayAdapter<ContactItem> {

    enum RowType {
        LIST_ITEM
    }

    ContactsListViewAdapter(Activity activity, ArrayList<ContactItem> items) {
        super(activity, R.layout.row_contact, items);
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(LayoutInflater.from(getContext()), parent, R.layout.row_contact);
    }
}
