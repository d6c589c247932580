/*
 * Hosts the contact picker. It receives the current selection as a parcelable list in its intent
 * extras and shows phone contacts in a list fragment. It sends the possibly changed selection back
 * with RESULT_OK when the user leaves by the up arrow or back. Contacts are loaded off the main
 * thread by an AsyncTask and cached in a static list. A recreated activity (non-null saved state)
 * reuses the cached contacts and the existing selection rather than querying and resetting them.
 * Selections live in ContactItem.selectedContacts, which the rows update and
 * returnToParentActivity reads.
 */
package com.quaridex.callblocker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class ContactsActivity extends AppCompatActivity {

    /**
     * Static cache of loaded contacts, shared across activity and fragment instances; null means
     * the fragment must run a fresh load.
     */
    private static ArrayList<ContactItem> contactsList;
    private static final String CONTACTS_FRAGMENT_TAG = "contacts_fragment";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start is the cache cleared and the selection taken from the intent. The
        // launching intent must carry extras, since getExtras() is dereferenced directly.
        if (savedInstanceState == null) {
            contactsList = null;
            ContactItem.selectedContacts = getIntent().getExtras().getParcelableArrayList(Utilities.SELECTED_CONTACTS);
        }

        final ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;

        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Recolours the existing title white by spanning its full length.
        Spannable text = new SpannableString(actionBar.getTitle());
        text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content,
                        new ContactsActivity.FilterContactsFragment(),
                        CONTACTS_FRAGMENT_TAG)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result;

        if (item.getItemId() == android.R.id.home) {
            // The result has to be set before finish so the caller receives the selection.
            returnToParentActivity();
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Set before super, which closes the activity, so the result is already in place when it
        // finishes.
        returnToParentActivity();
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void returnToParentActivity() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Passes back the shared selection list itself; if the intent carried none, it is returned
        // as null.
        bundle.putParcelableArrayList(Utilities.SELECTED_CONTACTS, ContactItem.selectedContacts);
        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);
    }

    public static class FilterContactsFragment extends ListFragment {
        private Activity activity;

        /**
         * Only the contact id, primary display name and has-phone-number flag are read from each
         * contact row.
         */
        private static final String[] PROJECTION = {
                ContactsContract.Contacts._ID,
                ContactsContract.Data.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
        };

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            activity = getActivity();

            // Reuses the cached contacts when present, for example after a rotation, instead of
            // querying again.
            if (contactsList == null) {
                new LoadContactsAsync().execute();
            } else {
                ContactsListViewAdapter contactsListViewAdapter = new ContactsListViewAdapter(getActivity(), contactsList);
                setListAdapter(contactsListViewAdapter);
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // Kept current so onPostExecute builds its adapter with the activity the fragment is
            // attached to.
            activity = getActivity();
        }

        class LoadContactsAsync extends AsyncTask<Void, Void, ArrayList<ContactItem> > {

            @Override
            protected ArrayList<ContactItem> doInBackground(final Void... params) {
                ArrayList<ContactItem> contacts = new ArrayList<>();
                Context ctx = getActivity();
                // If the fragment is already detached there is no context, and an empty list is
                // returned.
                if (ctx != null) {
                    ContentResolver cr = ctx.getContentResolver();
                    // Contacts are read sorted by display name ascending. Each one with a phone
                    // number then triggers a second query for its phone rows.
                    Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, null, null, "display_name ASC ");
                    if (cursor != null && (cursor.getCount() > 0)) {
                        while (cursor.moveToNext()) {
                            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_PRIMARY));
                            String address = "";
                            // The flag is read as a string and parsed. Contacts whose flag is 0
                            // are skipped entirely and never appear in the picker.
                            int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)));
                            if (hasPhoneNumber > 0) {
                                Cursor phones = ctx.getContentResolver().query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                        new String[]{contactId},
                                        null);
                                // Only the first phone row's number is taken, so a contact with
                                // several numbers appears once. If no row comes back, the number
                                // stays empty.
                                if (phones != null && phones.moveToFirst()) {
                                    address = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                }
                                if (phones != null && !phones.isClosed()) {
                                    phones.close();
                                }

                                ContactItem contactItem = new ContactItem(
                                        contactId,
                                        contactName,
                                        address);
                                contacts.add(contactItem);
                            }
                        }
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                return contacts;
            }

            @Override
            protected void onPostExecute(final ArrayList<ContactItem>  contacts) {
                super.onPostExecute(contacts);
                // Cached before the adapter is built, so a later recreation of the fragment skips
                // the query.
                contactsList = contacts;

                if(activity == null) {
                    activity = getActivity();
                }

                ContactsListViewAdapter contactsListViewAdapter = new ContactsListViewAdapter(activity, contacts);
                setListAdapter(contactsListViewAdapter);
            }
        }
    }
}
