package com.quaridex.callblocker.adapter;

import android.content.Context;
import android.os.AsyncTask;

import com.quaridex.callblocker.db.DBHelper;
import com.quaridex.callblocker.item.ListItem;

import java.util.ArrayList;

/**
 * Replaces all rows of one tab's table with the given list, off the main thread.
 */
public class DBAsyncTask extends AsyncTask<ArrayList<ListItem>, Void, Void> {
    private final int tabPosition;
    private final Context context;

    public DBAsyncTask(int tabPosition, Context context) {
        this.tabPosition = tabPosition;
        this.context = context;
    }

    @SafeVarargs
    @Override
    protected final Void doInBackground(ArrayList<ListItem>... lists) {
        DBHelper dbHelper = DBHelper.getDBInstance(context);
        dbHelper.deleteListAllRecordings(tabPosition);
        dbHelper.insertListRecordingAsList(tabPosition, lists[0]);
        return null;
    }
}
