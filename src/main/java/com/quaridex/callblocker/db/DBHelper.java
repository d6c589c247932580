/*
 * Owns the app's SQLite database. It has two list tables holding name, number, contact id and
 * time, a Log table that also stores a block method, and a Starts_With table holding only number
 * and time. One shared instance is handed out by getDBInstance and dropped by closeDBHelper.
 * Callers pass a tab position that Utilities.getTableName turns into a table name. No table has a
 * key column, so deleteItemByTime finds rows by their time string, and every public data method is
 * synchronized on the shared instance.
 */
package com.quaridex.callblocker.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quaridex.callblocker.item.ListItem;
import com.quaridex.callblocker.utils.Utilities;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * super() reads this before the constructor body overwrites it with the package versionCode.
     * onUpgrade compares oldVersion with the overwritten value.
     */
    private static int databaseVersion = 9;

    private static final String DATABASE_NAME = "CallBlocker.db";

    public static final String BLACKLIST_TABLE_NAME = "Blacklist";
    public static final String WHITELIST_TABLE_NAME = "Whitelist";
    public static final String LOG_TABLE_NAME = "Log";
    public static final String STARTS_WITH_TABLE_NAME = "Starts_With";

    public static final String LIST_COLUMN_NAME = "name";
    public static final String LIST_COLUMN_NUMBER = "number";
    public static final String LIST_COLUMN_CONTACT_ID = "contact_id";
    public static final String LIST_COLUMN_TIME = "time";
    public static final String LIST_COLUMN_BLOCK_METHOD = "block_method";

    private static DBHelper dbHelperInstance;

    /**
     * Uses the application context, so the shared helper holds no reference to a passed-in
     * Activity. The method is synchronized so that two threads cannot each create an instance.
     */
    public synchronized static DBHelper getDBInstance(Context context) {
        if (dbHelperInstance == null) {
            dbHelperInstance = new DBHelper(context.getApplicationContext());
        }
        return dbHelperInstance;
    }

    /**
     * Closes the open database and clears the instance, so the next getDBInstance call builds a
     * new helper.
     */
    public synchronized static void closeDBHelper() {
        if (dbHelperInstance != null) {
            dbHelperInstance.close();
            dbHelperInstance = null;
        }
    }

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, databaseVersion);

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            databaseVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            databaseVersion = 9;
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String query;

        // Runs only when the database file does not exist yet, and every column is TEXT.
        query = "CREATE TABLE " + BLACKLIST_TABLE_NAME + " " +
                "(" + LIST_COLUMN_NAME + " TEXT, " +
                LIST_COLUMN_NUMBER + " TEXT, " +
                LIST_COLUMN_CONTACT_ID + " TEXT, " +
                LIST_COLUMN_TIME + " TEXT )";
        db.execSQL(query);

        query = "CREATE TABLE " + WHITELIST_TABLE_NAME + " " +
                "(" + LIST_COLUMN_NAME + " TEXT, " +
                LIST_COLUMN_NUMBER + " TEXT, " +
                LIST_COLUMN_CONTACT_ID + " TEXT, " +
                LIST_COLUMN_TIME + " TEXT )";
        db.execSQL(query);

        query = "CREATE TABLE " + LOG_TABLE_NAME + " " +
                "(" + LIST_COLUMN_NAME + " TEXT, " +
                LIST_COLUMN_NUMBER + " TEXT, " +
                LIST_COLUMN_CONTACT_ID + " TEXT, " +
                LIST_COLUMN_TIME + " TEXT, " +
                LIST_COLUMN_BLOCK_METHOD + " TEXT )";
        db.execSQL(query);

        // Starts_With keeps only number and time. deleteItemByTime clears its rows together with
        // blacklist and whitelist rows that have the same time.
        query = "CREATE TABLE " + STARTS_WITH_TABLE_NAME + " " +
                "(" + LIST_COLUMN_NUMBER + " TEXT, " +
                LIST_COLUMN_TIME + " TEXT )";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String query;

        // IF NOT EXISTS lets this run on any older database, including one that already has the
        // table.
        if (oldVersion < databaseVersion) {
            query = "CREATE TABLE IF NOT EXISTS " + STARTS_WITH_TABLE_NAME + " " +
                    "(" + LIST_COLUMN_NUMBER + " TEXT, " +
                    LIST_COLUMN_TIME + " TEXT )";
            db.execSQL(query);
        }
    }

    /**
     * Stores an entry in the table for tabPosition. A null or empty name is replaced by the
     * number, so name "" with number "5551234" is saved with the name "5551234". The block method
     * is written only into Log, the only table with that column. Returns the new row id, or -1
     * from SQLiteDatabase.insert on failure.
     */
    private synchronized long insertListRecording(int tabPosition, String textName, String textNumber, String contact_id, String timeInMillis, String blockMethod) {
        String tableName = Utilities.getTableName(tabPosition);

        String text_name = textName;
        if (textName == null || textName.isEmpty()) {
            text_name = textNumber;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(LIST_COLUMN_NAME, text_name);
        contentValues.put(LIST_COLUMN_NUMBER, textNumber);
        contentValues.put(LIST_COLUMN_CONTACT_ID, contact_id);
        contentValues.put(LIST_COLUMN_TIME, timeInMillis);
        if (blockMethod != null && tableName.equals(LOG_TABLE_NAME)) {
            contentValues.put(LIST_COLUMN_BLOCK_METHOD, blockMethod);
        }

        return db.insert(tableName, null, contentValues);
    }

    public synchronized long insertListRecording(int tabPosition, ListItem listItem) {
        return insertListRecording(tabPosition, listItem.getTextName(), listItem.getTextNumber(), listItem.getContact_id(), listItem.getTimeInMillis(), listItem.getBlockMethod());
    }

    /**
     * Inserts each row in turn and returns only the result of the last insert. An empty list gives
     * -1, and failures of earlier inserts are not reported.
     */
    public synchronized long insertListRecordingAsList(int tabPosition, ArrayList<ListItem> rows) {
        long result = -1;

        for (ListItem listItem : rows) {
            result = insertListRecording(tabPosition, listItem);
        }

        return result;
    }

    public synchronized long insertStartWithRecording(String textNumber, String timeInMillis) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(LIST_COLUMN_NUMBER, textNumber);
        contentValues.put(LIST_COLUMN_TIME, timeInMillis);

        return db.insert(STARTS_WITH_TABLE_NAME, null, contentValues);
    }

    /**
     * The table name goes into the SQL exactly as given, and the caller owns the returned cursor
     * and must close it.
     */
    public synchronized Cursor getAllItems(String tableName) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT  * FROM " + tableName;

        return db.rawQuery(query, null);
    }

    public synchronized Cursor getListDataByNumber(int tabPosition, String textNumber, String code) {
        SQLiteDatabase db = this.getReadableDatabase();

        String tableName = Utilities.getTableName(tabPosition);

        String query = "SELECT * FROM " + tableName
                + " WHERE " + LIST_COLUMN_NUMBER + " = ?"
                + " OR " + LIST_COLUMN_NUMBER + " = ?"
                + " OR " + LIST_COLUMN_NUMBER + " = ?";

        // Matches the number in three forms. code is used as a regular expression and only its
        // first match anywhere is removed, so with code "1" the number "15551234" is looked up as
        // "15551234", "5551234" and "115551234". A null textNumber throws NullPointerException.
        return db.rawQuery(query, new String[]{textNumber, textNumber.replaceFirst(code, ""), code + textNumber});
    }

    public synchronized Integer deleteListAllRecordings(int tabPosition) {
        String tableName = Utilities.getTableName(tabPosition);

        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row, and the return value is the number of rows
        // deleted.
        return db.delete(tableName, null, null);
    }

    public synchronized Integer deleteItemByTime(int tabPosition, String timeInMillis) {
        String tableName = Utilities.getTableName(tabPosition);

        SQLiteDatabase db = this.getWritableDatabase();
        // For the blacklist and whitelist tables, Starts_With rows with the same time are deleted
        // too. LIKE on a plain digit string acts as an exact match, and the returned count covers
        // only the main table.
        if (tableName.equals(BLACKLIST_TABLE_NAME) || tableName.equals(WHITELIST_TABLE_NAME)) {
            db.delete(STARTS_WITH_TABLE_NAME,
                    LIST_COLUMN_TIME + " LIKE ?",
                    new String[]{timeInMillis});
        }
        return db.delete(tableName,
                LIST_COLUMN_TIME + " LIKE ?",
                new String[]{timeInMillis});
    }

}
