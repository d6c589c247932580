package com.quaridex.callblocker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quaridex.callblocker.R;
import com.quaridex.callblocker.item.DialogAddItem;

import java.util.ArrayList;

/**
 * The option list of the add and entry dialogs: an icon and a text a row.
 */
public class DialogAddAdapter extends ArrayAdapter<DialogAddItem> {

    public DialogAddAdapter(Context context, ArrayList<DialogAddItem> items) {
        super(context, R.layout.row_dialog_add, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(LayoutInflater.from(getContext()), convertView, parent,
                R.layout.row_dialog_add);
    }
}
