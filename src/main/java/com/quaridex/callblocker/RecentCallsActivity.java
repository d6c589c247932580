/*
 * Lists recent call-log entries and returns the user's selection to the caller. A nested list
 * fragment starts a background task that queries the call log, looks up a contact ID for each
 * number, drops duplicates and then publishes the result to the static list and the list adapter.
 * The selection lives in the shared RecentCallItem.selectedRecentCalls field. It is seeded from
 * the launching intent on a fresh start and written into the result intent whenever the user
 * leaves through Up or Back. On recreation, the list is reused if a load has already finished.
 */
package com.quaridex.callblocker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import com.quaridex.callblocker.utils.Utilities;

import java.util.ArrayList;

/**
 * Screen that lists up to 200 recent call-log entries and hands the caller's selection back
 * through the result intent under the Utilities.SELECTED_CONTACTS extra key.
 */
public class RecentCallsActivity extends AppCompatActivity {
    /**
     * Static, so the loaded list survives recreation of the activity and fragment; each new launch
     * of the screen clears it, so the call log is queried again.
     */
    private static ArrayList<RecentCallItem> recentCallsList;

    /**
     * Tag under which the fragment is placed in android.R.id.content.
     */
    private final static String RECENT_CALLS_FRAGMENT_TAG = "recent_calls_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null state means a fresh launch rather than recreation after a configuration change.
        if (savedInstanceState == null) {
            // Clearing the list makes the fragment's onCreate start a new query instead of reusing
            // stale rows.
            recentCallsList = null;
            // The selection is loaded from the launching intent once; a later resume keeps what the
            // user checked since.
            Bundle extras = getIntent().getExtras();
            // When the intent has no extras, the shared selection field keeps whatever value it
            // already held.
            if(extras != null) {
                RecentCallItem.selectedRecentCalls = extras.getParcelableArrayList(Utilities.SELECTED_CONTACTS);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);   // Set back arrow icon
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The span covers the whole title, from 0 to its length, so the entire title is drawn
        // white.
        Spannable text = new SpannableString(actionBar.getTitle());
        text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);

        // replace rather than add, so on recreation the restored fragment is swapped for a new
        // one, whose onCreate then reuses the static list if it is already loaded.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new RecentCallsFragment(), RECENT_CALLS_FRAGMENT_TAG).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu show, though nothing is inflated into it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The result is set before finish() so that the selection is delivered to the caller.
        if(item.getItemId() == android.R.id.home) {
            returnToParentActivity();
            finish();
            ret = true;
        }else{
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed(), which finishes the activity.
        returnToParentActivity();
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Packs the shared selection, which may be null, under Utilities.SELECTED_CONTACTS with
     * RESULT_OK.
     */
    private void returnToParentActivity() {
        Intent intent = new Intent();
        Bundle extras = new Bundle();

        extras.putParcelableArrayList(Utilities.SELECTED_CONTACTS, RecentCallItem.selectedRecentCalls);
        intent.putExtras(extras);
        setResult(RESULT_OK, intent);
    }

    /**
     * Shows the loaded list; it either starts the load or, if the static list is already filled,
     * binds it straight away.
     */
    public static class RecentCallsFragment extends ListFragment {
        /**
         * Cached host activity, refreshed in onResume and used by onPostExecute to build the
         * adapter.
         */
        private Activity activity;

        /**
         * Appends " limit 200 " to the default order, so the ORDER BY argument also caps the query
         * at 200 rows.
         */
        static final String SORT_ORDER = String.format("%s limit 200 ", CallLog.Calls.DEFAULT_SORT_ORDER);
        /**
         * The loop reads NUMBER and CACHED_NAME by column name, so the column order here does not
         * matter.
         */
        private static final String[] PROJECTION = new String[] {
                CallLog.Calls._ID,
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE,
        };
        private static final String[] PROJECTION_CONTACTS = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID};

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = getActivity();

            // The call log is read on each new launch of the screen; a recreated fragment reuses the
            // static list once a load has finished.
            if(recentCallsList == null) {
                // The task's result reaches onPostExecute on the main thread, which sets the
                // adapter.
                new LoadRecentCallsAsync().execute();
            }else{
                RecentCallsListViewAdapter recentCallsListViewAdapter = new RecentCallsListViewAdapter(getActivity(), RecentCallsActivity.recentCallsList);
                setListAdapter(recentCallsListViewAdapter);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            activity = getActivity();
        }

        /**
         * Inner, not static, so it can call the fragment's getActivity() and setListAdapter().
         */
        class LoadRecentCallsAsync extends AsyncTask<Void, Void, ArrayList<RecentCallItem>> {
            @Override
            protected ArrayList<RecentCallItem> doInBackground(Void... params) {
                // The list is built here and becomes the static list only when complete, in
                // onPostExecute.
                ArrayList<RecentCallItem> recentCalls = new ArrayList<>();

                // A detached fragment yields null here, and the task then returns an empty list.
                Context context = getActivity();
                if (context != null) {
                    boolean permission = true;
                    // Below Android M, permissions are granted at install, so the check is
                    // skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        permission = (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
                    if (permission) {
                        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, PROJECTION, null, null, SORT_ORDER);
                        if (cursor != null && cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                String recentCallNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                                String recentCallName = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                                String recentCallId = null;

                                // Filters the phone data by the encoded number; the CONTACT_ID of
                                // the first match is used, and with no match the ID stays null.
                                Uri contactUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(recentCallNumber));
                                Cursor cur = context.getContentResolver().query(contactUri, PROJECTION_CONTACTS, null, null, null);
                                if (cur != null && cur.moveToFirst())
                                    recentCallId = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                                if (cur != null && !cur.isClosed())
                                    cur.close();

                                RecentCallItem recentCallItem = new RecentCallItem(recentCallId, recentCallName, recentCallNumber);
                                // Equality is whatever RecentCallItem.equals defines, so the first
                                // occurrence in sort order is kept, and later repeats of the same
                                // caller are dropped.
                                if (!recentCalls.contains(recentCallItem))
                                    recentCalls.add(recentCallItem);
                            }
                        }
                        if (cursor != null && !cursor.isClosed())
                            cursor.close();
                    }
                }
                return recentCalls;
            }

            @Override
            protected void onPostExecute(ArrayList<RecentCallItem> contacts) {
                super.onPostExecute(contacts);
                // Stored statically so that a recreated fragment can bind it without querying
                // again.
                RecentCallsActivity.recentCallsList = contacts;
                // Falls back to getActivity() if the cached reference was never set.
                if(activity == null)
                    activity = getActivity();
                RecentCallsListViewAdapter recentCallsListViewAdapter = new RecentCallsListViewAdapter(activity, contacts);
                setListAdapter(recentCallsListViewAdapter);
            }
        }
    }
}
