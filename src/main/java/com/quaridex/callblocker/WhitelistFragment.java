/*
 * Shows the rows of the "Whitelist" database table in a RecyclerView with swipe-to-refresh. The
 * list is read in onCreateView, and it is read again on every onResume and every pull-down. So on
 * the first display the table is queried twice. refreshList clears and refills the same ArrayList
 * instance that the adapter holds, so notifyDataSetChanged shows the new rows without a new
 * adapter. The click listener is passed to the adapter at construction, so setClickListener has to
 * run before onCreateView to take effect.
 */
package com.quaridex.callblocker;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaridex.callblocker.adapter.WhitelistAdapter;
import com.quaridex.callblocker.db.DBHelper;
import com.quaridex.callblocker.item.ListItem;

import java.util.ArrayList;

public class WhitelistFragment extends Fragment {
    /**
     * Null until onCreateView runs, and refreshList dereferences it.
     */
    private WhitelistAdapter adapter = null;
    private ArrayList<ListItem> listItems = new ArrayList<>();
    private WhitelistAdapter.ViewHolder.ClickListener clickListener;
    private SwipeRefreshLayout swipeContainer;

    public static WhitelistFragment newInstance() {
        return new WhitelistFragment();
    }

    public void setClickListener(WhitelistAdapter.ViewHolder.ClickListener cl) {
        clickListener = cl;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.recyclerview_whitelist, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview_whitelist);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // This instance becomes the adapter's backing list, and refreshList then mutates it in
        // place.
        listItems = createList(inflater.getContext());
        adapter = new WhitelistAdapter(listItems, clickListener);

        //Initialize the SwipeRefreshLayout
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload is synchronous, so the spinner can be stopped right after it returns.
                refreshList();
                swipeContainer.setRefreshing(false);
            }
        });

        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    private void refreshList() {
        // Clearing and adding rather than reassigning keeps the adapter pointing at the same list.
        listItems.clear();
        listItems.addAll(createList(getContext()));
        adapter.notifyDataSetChanged();
    }

    public WhitelistAdapter getAdapter() {
        return adapter;
    }

    /**
     * Builds one ListItem per row from the name, number, contact_id and time columns, passing null
     * as the last constructor argument.
     */
    private ArrayList<ListItem> createList(Context context) {
        ArrayList<ListItem> items = new ArrayList<>();

        DBHelper dbHelper = DBHelper.getDBInstance(context);
        Cursor res = dbHelper.getAllItems("Whitelist");
        // moveToFirst() is false for an empty table, which gives an empty list.
        if (res != null && res.moveToFirst()) {
            do {
                String name = res.getString(res.getColumnIndex("name"));
                String number = res.getString(res.getColumnIndex("number"));
                String contact_id = res.getString(res.getColumnIndex("contact_id"));
                String timeInMillis = res.getString(res.getColumnIndex("time"));
                ListItem listItem = new ListItem(name, number, contact_id, timeInMillis, null);
                items.add(listItem);
            } while (res.moveToNext());
        }

        if (res != null && !res.isClosed())
            res.close();

        return items;
    }
}
