/*
 * Shows the rows of the "Blacklist" database table in a RecyclerView that supports
 * swipe-to-refresh. onCreateView builds the first list and the adapter. Each later refresh, from
 * onResume or a swipe, clears and refills that same listItems object and notifies the adapter,
 * which keeps a reference to it. The click listener is handed to the adapter only in onCreateView,
 * so it must be set before the view is created.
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

import com.quaridex.callblocker.adapter.BlackListAdapter;
import com.quaridex.callblocker.db.DBHelper;
import com.quaridex.callblocker.item.ListItem;

import java.util.ArrayList;

public class BlacklistFragment extends Fragment {

    /**
     * Stays null until onCreateView runs; refreshList dereferences it, which works from onResume
     * because the fragment lifecycle creates the view before resuming.
     */
    private BlackListAdapter adapter = null;
    private ArrayList<ListItem> listItems = new ArrayList<>();

    private SwipeRefreshLayout swipeContainer;
    private BlackListAdapter.ViewHolder.ClickListener clickListener;

    public static BlacklistFragment newInstance() {
        return new BlacklistFragment();
    }

    public void setClickListener( final BlackListAdapter.ViewHolder.ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recyclerview_blacklist, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview_blacklist);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter keeps this exact list object, which is why refreshList later clears and
        // refills it instead of replacing it.
        listItems = createList(inflater.getContext());
        adapter = new BlackListAdapter(listItems, clickListener);

        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()  {
                refreshList();
                // The reload runs synchronously on this thread, so the spinner can be stopped
                // straight after it.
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
        // Cleared and refilled in place because the adapter holds this same list; assigning a new
        // list to the field would leave the adapter showing the old rows.
        listItems.clear();
        listItems.addAll(createList(getContext()));
        adapter.notifyDataSetChanged();
    }

    public BlackListAdapter getAdapter(){
        return adapter;
    }

    /**
     * Reads every row of the table into a ListItem, in cursor order, with a null block method
     * because blacklist rows carry none. A null or empty cursor yields an empty list, and the
     * cursor is closed before returning.
     */
    private ArrayList<ListItem> createList(final Context context){
        ArrayList<ListItem> items = new ArrayList<>();
        final DBHelper dbHelper = DBHelper.getDBInstance(context);
        final Cursor res = dbHelper.getAllItems("Blacklist");

        if(res!=null) {
            if (res.moveToFirst()) {
                do {
                    String name = res.getString(res.getColumnIndex("name"));
                    String number = res.getString(res.getColumnIndex("number"));
                    String contact_id = res.getString(res.getColumnIndex("contact_id"));
                    String timeInMillis = res.getString(res.getColumnIndex("time"));


                    ListItem listItem = new ListItem(name, number, contact_id, timeInMillis, null);
                    items.add(listItem);
                }
                while (res.moveToNext());
            }
        }

        if(res!=null && !res.isClosed()) {
            res.close();
        }

        return items;
    }
}
