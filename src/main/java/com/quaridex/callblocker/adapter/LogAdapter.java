/*
 * Adapter for a RecyclerView of logged calls; each add and remove is mirrored into DBHelper under
 * type code 2. Each row shows a name, number, block method, and the time and date derived from the
 * item's millisecond string. Selection state from SelectableAdapter decides the icon and overlay.
 * The Context taken in onCreateViewHolder serves the database calls, toasts and photo lookups.
 * Clicks go to a ClickListener by adapter position; tapping the icon counts as a long press.
 * removeItems sorts positions in descending order and removes runs of consecutive positions
 * together.
 */
package com.quaridex.callblocker.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaridex.callblocker.R;
import com.quaridex.callblocker.db.DBHelper;
import com.quaridex.callblocker.item.ListItem;
import com.quaridex.callblocker.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LogAdapter extends SelectableAdapter<LogAdapter.ViewHolder> {
    private List<ListItem> listItems;
    private final ViewHolder.ClickListener clickListener;
    private Context context;

    public LogAdapter(List<ListItem> items, ViewHolder.ClickListener cl) {
        listItems = items;
        clickListener = cl;
    }

    @Override
    public LogAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Captured here for later database calls, toasts and contact photo lookups.
        context = viewGroup.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.row_log_list, viewGroup, false);
        return new ViewHolder(v, clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        ListItem listItem = listItems.get(i);
        viewHolder.textViewName.setText(listItem.getTextName());
        // Selected state lets the name scroll if the layout uses marquee ellipsizing.
        viewHolder.textViewName.setSelected(true);
        viewHolder.textViewNumber.setText(listItem.getTextNumber());
        viewHolder.textViewBlockMethod.setText(listItem.getBlockMethod());

        String timeInMillis = listItem.getTimeInMillis();
        // The time string is parsed as epoch milliseconds and formatted twice, once as a time and
        // once as a date. With no time, both fields are blanked, so a recycled row shows no stale
        // values.
        if(timeInMillis != null) {
            viewHolder.textViewTime.setText(Utilities.getTimeStringFromMilisec(Long.parseLong(timeInMillis)));
            viewHolder.textViewDate.setText(Utilities.getDateStringFromMilisec(Long.parseLong(timeInMillis)));
        }else {
            viewHolder.textViewTime.setText("");
            viewHolder.textViewDate.setText("");
        }

        // Recycled views are cleared first so that an older image does not linger.
        viewHolder.iconView.setImageResource(android.R.color.transparent);
        // The order of checks is: the check box for a selected row, then a placeholder when there
        // is no contact ID, then the contact's photo if one exists.
        if(isSelected(i))
            viewHolder.iconView.setImageResource(R.drawable.ic_check_box_black_24dp);
        else if(listItem.getContact_id() == null)
            viewHolder.iconView.setImageResource(R.drawable.ic_account_box_black_24dp);
        else {
            Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(listItem.getContact_id()));
            Uri contactUri = Uri.withAppendedPath(personUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            // The stream only tests whether a photo exists; it is closed straight away, and the
            // view loads the photo URI instead.
            InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), personUri);
            if (is != null) {
                viewHolder.iconView.setImageURI(contactUri);
                try {
                    is.close();
                } catch (IOException ignored) {}
            } else
                viewHolder.iconView.setImageResource(R.drawable.ic_account_box_black_24dp);
        }

        viewHolder.selectedOverlay.setVisibility(isSelected(i) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public void addItem(ListItem listItem) {
        // Duplicates are decided by ListItem.equals. Only a new item is appended, shown and then
        // inserted with type code 2.
        if(!listItems.contains(listItem)) {
            listItems.add(listItem);
            notifyDataSetChanged();
            long id = DBHelper.getDBInstance(context).insertListRecording(2, listItem);
            // A negative row ID from the insert is reported with a toast.
            if (id < 0)
                Utilities.showToast(context, "Error!");
        }else{
            Utilities.showToast(context, context.getString(R.string.duplicate_number));
        }
    }

    @Override
    public void setListItems(ArrayList<ListItem> listItems) {
        // Swaps the backing list and passes it to DBAsyncTask with the same type code 2.
        this.listItems = listItems;
        DBAsyncTask dbAsyncTask = new DBAsyncTask(2, context);
        dbAsyncTask.execute(listItems);
        notifyDataSetChanged();
    }

    @Override
    public List<ListItem> getListItems() {
        return listItems;
    }

    @Override
    public ListItem getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public void removeItem(int position) {
        DBHelper dbHelper = DBHelper.getDBInstance(context);
        // The database row is found by the item's time value, so it is read before the item is
        // removed from the list.
        dbHelper.deleteItemByTime(2, getItem(position).getTimeInMillis());
        listItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void removeItems(List<Integer> positions) {
        // Reverse-sort the list
        Collections.sort(positions, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return rhs - lhs;
            }
        });

        // Split the list in ranges
        while (!positions.isEmpty()) {
            // Worked example: [1,2,3,6] sorts to [6,3,2,1]. 3 is not 6-1, so 6 goes alone, and
            // then 3,2,1 becomes removeRange(1,3). Going highest first keeps the remaining indices
            // valid.
            if (positions.size() == 1) {
                removeItem(positions.get(0));
                positions.remove(0);
            } else {
                int count = 1;
                while (positions.size() > count && positions.get(count).equals(positions.get(count - 1) - 1)) {
                    ++count;
                }

                if (count == 1) {
                    removeItem(positions.get(0));
                } else {
                    // In a descending run, the last entry is the lowest position, which is where
                    // the range starts.
                    removeRange(positions.get(count - 1), count);
                }

                for (int i = 0; i < count; ++i) {
                    positions.remove(0);
                }
            }
        }
    }
    private void removeRange(int positionStart, int itemCount) {
        DBHelper dbHelper = DBHelper.getDBInstance(context);
        // The list shifts after each removal, so the same index is read and removed itemCount
        // times.
        for (int i = 0; i < itemCount; ++i) {
            dbHelper.deleteItemByTime(2, getItem(positionStart).getTimeInMillis());
            listItems.remove(positionStart);
        }
        notifyItemRangeRemoved(positionStart, itemCount);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        private final TextView textViewName;
        private final TextView textViewNumber;
        private final TextView textViewBlockMethod;
        private final TextView textViewTime;
        private final TextView textViewDate;
        private final ImageView iconView;
        private final View selectedOverlay;
        private final ClickListener listener;

        ViewHolder(View v, ClickListener listener) {
            super(v);
            textViewName = v.findViewById(R.id.contact_name);
            textViewNumber = v.findViewById(R.id.contact_number);
            textViewBlockMethod = v.findViewById(R.id.block_method);
            textViewTime = v.findViewById(R.id.time);
            textViewDate = v.findViewById(R.id.date);
            iconView = v.findViewById(R.id.contact_image);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View iconV) {
                    // Passes the whole row view to the long-press handler, so tapping the icon
                    // behaves like a long press.
                    onLongClick(v);
                }
            });

            selectedOverlay = v.findViewById(R.id.selected_overlay);
            this.listener = listener;

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position may be RecyclerView.NO_POSITION while the layout is changing, and it is
            // passed on unchanged.
            if(listener != null)
                listener.onItemClicked(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false when no listener is set, which leaves the long press unconsumed.
            return listener != null && listener.onItemLongClicked(getAdapterPosition());
        }

        public interface ClickListener {
            void onItemClicked(int position);
            boolean onItemLongClicked(int position);
        }
    }
}
