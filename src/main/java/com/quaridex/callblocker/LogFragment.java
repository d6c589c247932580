/*
 * Lists the rows of the "Log" database table, each with its block method, in a RecyclerView that
 * supports swipe-to-refresh. onCreateView builds the first list and the adapter. onResume and
 * every swipe then clear and refill that same list object and notify the adapter, which keeps a
 * reference to it. The click listener is passed to the adapter only in onCreateView, so it has to
 * be set before the view is created.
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

import com.quaridex.callblocker.adapter.LogAdapter;
import com.quaridex.callblocker.db.DBHelper;
import com.quaridex.callblocker.item.ListItem;

import java.util.ArrayList;

public class LogFragment extends Fragment {

    /**
     * Null until onCreateView; refreshList needs it, which holds for onResume because the view is
     * created before the fragment resumes.
     */
    private LogAdapter adapter = null;
    private ArrayList<ListItem> listItems = new ArrayList<>();
    private SwipeRefreshLayout swipeContainer;
    private LogAdapter.ViewHolder.ClickListener clickListener;

    public static LogFragment newInstance() {
        return new LogFragment();
    }

    public void setClickListener( final LogAdapter.ViewHolder.ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recyclerview_log, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview_log);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter is given this exact list object, which is why refreshList mutates it rather
        // than reassigning it.
        listItems = createList(inflater.getContext());
        adapter = new LogAdapter(listItems, clickListener);

        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()  {
                refreshList();
                // Loading is synchronous, so the refresh indicator is cleared immediately after
                // it.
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
        // Reassigning the field instead would leave the adapter bound to the stale list.
        listItems.clear();
        listItems.addAll(createList(getContext()));
        adapter.notifyDataSetChanged();
    }

    public LogAdapter getAdapter(){
        return adapter;
    }

    /**
     * Builds one ListItem per row in cursor order, including the block_method column. A null or
     * empty cursor gives an empty list, and the cursor is closed before returning.
     */
    private ArrayList<ListItem> createList(final Context context){
        ArrayList<ListItem> items = new ArrayList<>();
        final DBHelper dbHelper = DBHelper.getDBInstance(context);
        final Cursor res = dbHelper.getAllItems("Log");

        if(res!=null) {
            if (res.moveToFirst()) {
                do {
                    String name = res.getString(res.getColumnIndex("name"));
                    String number = res.getString(res.getColumnIndex("number"));
                    String contact_id = res.getString(res.getColumnIndex("contact_id"));
                    String timeInMillis = res.getString(res.getColumnIndex("time"));
                    String blockMethod = res.getString(res.getColumnIndex("block_method"));

                    ListItem listItem = new ListItem(name, number, contact_id, timeInMillis, blockMethod);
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
