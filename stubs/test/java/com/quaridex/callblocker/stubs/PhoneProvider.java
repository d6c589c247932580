package com.quaridex.callblocker.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the phone's contacts and call-log providers, which Robolectric lacks: an in-memory
 * SQLite database, filled by insert, that answers the queries the app makes. Contacts are rows of
 * display_name and number (data1); calls are rows of number, name and date. A contact has no photo.
 */
public class PhoneProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
        db.execSQL("CREATE VIEW phones AS SELECT _id, _id AS contact_id, display_name, data1, data1 AS number,"
                + " data1 IS NOT NULL AS has_phone_number FROM contacts");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER)");
        return true;
    }

    private static boolean isCalls(Uri uri) {
        return uri.getPathSegments().get(0).equals("calls");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(isCalls(uri) ? "calls" : "contacts", null, values));
    }

    /**
     * content://call_log/calls, and of com.android.contacts: contacts, data/phones (by contact_id),
     * data/phones/filter/NUMBER and phone_lookup/NUMBER (by number), contacts/ID/photo (no row).
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.get(path.size() - 1).equals("photo")) {
            return new MatrixCursor(projection);
        }
        if (path.get(0).equals("phone_lookup") || path.contains("filter")) {
            selection = "data1 = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return db.query(isCalls(uri) ? "calls" : "phones", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
