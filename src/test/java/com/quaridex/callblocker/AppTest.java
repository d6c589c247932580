package com.quaridex.callblocker;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.quaridex.callblocker.db.DBHelper;
import com.quaridex.callblocker.item.ListItem;
import com.quaridex.callblocker.stubs.PhoneProvider;
import com.quaridex.callblocker.stubs.PhoneRunner;
import com.quaridex.callblocker.stubs.ShadowPhone;
import com.quaridex.callblocker.utils.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a phone runs it: permissions granted, the contacts and call-log stand-ins
 * registered, and background tasks run at once. Static state is reset after each test.
 */
@RunWith(PhoneRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PhoneProvider.class, CallLog.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetStatics() {
        DBHelper.closeDBHelper();
        ReflectionHelpers.setStaticField(Utilities.class, "countryCode", "");
        ReflectionHelpers.setStaticField(ContactsActivity.class, "contactsList", null);
        ReflectionHelpers.setStaticField(RecentCallsActivity.class, "recentCallsList", null);
        ContactItem.selectedContacts = new ArrayList<>();
        RecentCallItem.selectedRecentCalls = new ArrayList<>();
        ShadowPhone.TELEPHONY.ended = 0;
        ShadowPhone.TELEPHONY.silenced = 0;
    }

    protected void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("data1", number);
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    protected void insert(int tab, String name, String number) {
        DBHelper.getDBInstance(app).insertListRecording(tab, new ListItem(name, number, null, String.valueOf(System.nanoTime()), null));
    }

    /** Each row of the table as "name number", or "name number method" in Log. */
    protected List<String> rows(String table) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = DBHelper.getDBInstance(app).getAllItems(table);
        while (cursor.moveToNext()) {
            String row = cursor.getString(cursor.getColumnIndex("name")) + " " + cursor.getString(cursor.getColumnIndex("number"));
            rows.add(table.equals("Log") ? row + " " + cursor.getString(cursor.getColumnIndex("block_method")) : row);
        }
        cursor.close();
        return rows;
    }

    protected static List<String> names(List<ListItem> items) {
        List<String> names = new ArrayList<>();
        for (ListItem item : items) {
            names.add(item.getTextName() + " " + item.getTextNumber());
        }
        return names;
    }
}
