/*
 * Binds a list of ListItem rows to RecyclerView rows that show a name, a number and an icon. The
 * icon is a selection check box, the contact's photo or a default account image. Selection state
 * comes from SelectableAdapter through isSelected, and taps reach the ClickListener given at
 * construction as adapter positions. Each change to the list is repeated in the database through
 * DBHelper with tab position 1, and deletions find their rows by the item's time value. The
 * Context used for the database and for toasts is captured in onCreateViewHolder, so addItem,
 * setListItems and the remove methods need a view holder to have been created first.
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

public class WhitelistAdapter extends SelectableAdapter<WhitelistAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so this list and the caller's list are the same object;
     * setListItems swaps in another list.
     */
    private List<ListItem> listItems;
    private final ViewHolder.ClickListener clickListener;
    /**
     * Null until onCreateViewHolder runs, and every database and toast call below reads it.
     */
    private Context context;

    public WhitelistAdapter(List<ListItem> listRecord, ViewHolder.ClickListener listener) {
        this.listItems = listRecord;
        clickListener = listener;
    }

    /**
     * Caches the row's views and turns clicks into adapter positions for the listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView textViewName;
        private final TextView textViewNumber;
        private final ImageView iconView;
        private final View selectedOverlay;

        private final ClickListener listener;


        ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            textViewName = itemView.findViewById(R.id.contact_name);
            textViewNumber = itemView.findViewById(R.id.contact_number);
            iconView = itemView.findViewById(R.id.contact_image);
            // A tap on the icon is routed to onLongClick, so it asks for selection the same way a
            // long press on the row does.
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder.this.onLongClick(itemView);
                }
            });
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);

            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION while a layout is pending,
            // and that value is passed on unchanged.
            if (listener != null) listener.onItemClicked(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns false when there is no listener, so the long press is not consumed.
            return listener != null && listener.onItemLongClicked(getAdapterPosition());
        }


        public interface ClickListener {
            void onItemClicked(int position);

            boolean onItemLongClicked(int position);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        context = viewGroup.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.row_list, viewGroup, false);
        return new ViewHolder(itemView, clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        ListItem listItem = listItems.get(position);

        viewHolder.textViewName.setText(listItem.getTextName());
        viewHolder.textViewNumber.setText(listItem.getTextNumber());
        // Clears the recycled holder's previous image before one of the three branches below sets
        // a new one.
        viewHolder.iconView.setImageResource(android.R.color.transparent);

        if (isSelected(position)) {
            viewHolder.iconView.setImageResource(R.drawable.ic_check_box_black_24dp);

        } else if (listItem.getContact_id() == null) {
            viewHolder.iconView.setImageResource(R.drawable.ic_account_box_black_24dp);

        } else {
            // Long.valueOf throws NumberFormatException if the stored contact id is not numeric.
            Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(listItem.getContact_id()));
            Uri photo = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            // The stream is opened only to test whether the contact has a photo, and closed again;
            // the image itself is loaded from the photo URI.
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), person);

            if (inputStream != null) {
                viewHolder.iconView.setImageURI(photo);
                try {
                    inputStream.close();
                } catch (IOException ignored) {}
            } else {
                viewHolder.iconView.setImageResource(R.drawable.ic_account_box_black_24dp);
            }
        }

        // INVISIBLE rather than GONE keeps the overlay's space in the layout in both states.
        viewHolder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }


    @Override
    public void addItem(ListItem listItem) {
        // contains relies on ListItem.equals, where null fields match anything. For an item that
        // counts as equal, only the duplicate toast is shown and nothing is stored.
        if (!listItems.contains(listItem)) {
            listItems.add(listItem);
            notifyDataSetChanged();

            DBHelper dbHelper = DBHelper.getDBInstance(context);
            // SQLiteDatabase.insert returns -1 on failure, and by then the item is already in the
            // shown list.
            long id = dbHelper.insertListRecording(1, listItem);
            if (id < 0) {
                Utilities.showToast(context, "Error!");
            }
        } else {
            Utilities.showToast(context, context.getString(R.string.duplicate_number));
        }
    }


    @Override
    public void setListItems(ArrayList<ListItem> rows) {
        // The adapter now shares the caller's ArrayList. The rows are passed to DBAsyncTask for
        // tab position 1, while the view refresh below happens at once.
        listItems = rows;

        DBAsyncTask dbAsyncTask = new DBAsyncTask(1, context);
        dbAsyncTask.execute(rows);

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
        // The database row is found by the item's time, so the time must be read before the list
        // entry is removed.
        dbHelper.deleteItemByTime(1, getItem(position).getTimeInMillis());

        listItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void removeItems(List<Integer> positions) {
        // Sorts the caller's list in place, highest position first, and the loop below empties
        // that list. Removing from the top down keeps the lower positions that are still waiting
        // valid.
        Collections.sort(positions, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return rhs - lhs;
            }
        });

        // Positions are sorted descending; runs of consecutive positions are removed as one range
        while (!positions.isEmpty()) {
            if (positions.size() == 1) {
                removeItem(positions.get(0));
                positions.remove(0);
            } else {
                int count = 1;
                // Counts how many following entries are each exactly one below the entry before.
                // For [5, 4, 3, 1] the run is 5, 4, 3, so count becomes 3 and removeRange(3, 3)
                // drops positions 3 to 5. The next pass removes 1 on its own.
                while (positions.size() > count && positions.get(count).equals(positions.get(count - 1) - 1)) {
                    ++count;
                }

                if (count == 1) {
                    removeItem(positions.get(0));
                } else {
                    removeRange(positions.get(count - 1), count);
                }

                for (int i = 0; i < count; ++i) {
                    positions.remove(0);
                }
            }
        }
    }

    /**
     * Removes itemCount rows starting at positionStart and sends one range notification. Each
     * removal shifts the next row down to positionStart, so every pass reads and removes the same
     * index, deleting that row's database entry by its time first.
     */
    private void removeRange(int positionStart, int itemCount) {
        DBHelper dbHelper = DBHelper.getDBInstance(context);

        for (int i = 0; i < itemCount; ++i) {
            dbHelper.deleteItemByTime(1, getItem(positionStart).getTimeInMillis());
            listItems.remove(positionStart);
        }
        notifyItemRangeRemoved(positionStart, itemCount);
    }

}
