package com.quaridex.callblocker.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import com.quaridex.callblocker.item.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters: keeps which positions are selected, and declares the list and table
 * operations that each adapter performs on its own table.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public boolean isSelected(int position) {
        return selectedItems.get(position);
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); ++i) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public abstract void addItem(ListItem listItem);

    public abstract void setListItems(ArrayList<ListItem> listItems);

    public abstract List<ListItem> getListItems();

    public abstract ListItem getItem(int position);

    public abstract void removeItem(int position);

    public abstract void removeItems(List<Integer> positions);
}
