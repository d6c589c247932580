package com.quaridex.callblocker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The recent-calls picker's list: each row is drawn by its RecentCallItem.
 */
class RecentCallsListViewAdapter extends ArrayAdapter<RecentCallItem> {

    RecentCallsListViewAdapter(Activity activity, ArrayList<RecentCallItem> items) {
        super(activity, R.layout.row_contact, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(LayoutInflater.from(getContext()), parent, R.layout.row_contact);
    }
}
