/*
 * Holds the icon resource and text for one dialog row and fills a row view with them. On first use
 * it inflates the given layout and stores a RecordHolder in the view's tag, so a recycled
 * convertView skips the findViewById lookups.
 */
package com.quaridex.callblocker.item;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaridex.callblocker.R;

public class DialogAddItem {
    private final int icon;
    private final String text;

    public DialogAddItem(int icon, String text) {
        this.icon = icon;
        this.text = text;
    }

    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, int resource) {
        View row = convertView;
        RecordHolder holder;

        if (row == null) {
            row = inflater.inflate(resource, parent, false);

            holder = new RecordHolder();
            holder.textView = row.findViewById(R.id.text_item);
            holder.iconView = row.findViewById(R.id.icon_item);

            row.setTag(holder);
        } else {
            holder = (RecordHolder) row.getTag();
        }

        holder.iconView.setImageResource(icon);
        holder.textView.setText(text);

        return row;
    }

    /**
     * Caches the row's two child views and is kept in the row's tag.
     */
    static class RecordHolder {
        ImageView iconView;
        TextView textView;
    }
}
