/*
 * Blocks or silences incoming calls according to the user's preferences and logs each blocked
 * call. Each broadcast swaps in a fresh phone-state listener. On the first RINGING event of a
 * call, the listener normalizes the number and runs it through isBlockedNumber. If blocked,
 * endCall hangs up or silences, showNotification posts an alert and logBlocked writes a record.
 * The static fields isChecked and ringerMode are shared by every listener, so a ring is handled
 * once and a silenced ringer can be restored at IDLE. The field message carries the reason from
 * isBlockedNumber to the notification body, so the check must run before showNotification.
 */
package com.quaridex.callblocker.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.quaridex.callblocker.MainActivity;
import com.quaridex.callblocker.R;
import com.quaridex.callblocker.db.DBHelper;
import com.quaridex.callblocker.item.ListItem;
import com.quaridex.callblocker.utils.Utilities;

import java.lang.reflect.Method;

public class CallReceiver extends BroadcastReceiver {

    /**
     * Set once a ringing call has been evaluated and cleared by every non-RINGING state. It is
     * static, so it outlives the receiver and listener instances that each broadcast replaces.
     */
    private static boolean isChecked = false;

    /**
     * The one registered listener; each broadcast replaces it, so listeners do not pile up.
     */
    private static ThePhoneListener phoneListener;

    /**
     * The ringer mode in force before a call was silenced, restored when the phone goes idle; -1
     * when nothing is to be restored.
     */
    private static int ringerMode = -1;

    /**
     * Assigned in onReceive and read later by endCall, which reaches it through the receiver
     * instance that created the inner listener.
     */
    private TelephonyManager tmgr;

    /**
     * Reason text written by isBlockedNumber and used as the notification body. isBlockedNumber
     * resets it to empty before each check.
     */
    private String message = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast unregisters the previous listener and registers a new one on the same
        // manager. isChecked is what keeps a single ring from being handled more than once.
        tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneListener != null) {
            tmgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        phoneListener = new ThePhoneListener(context);
        tmgr.listen(phoneListener , PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Non-static inner class, so each listener uses the tmgr and message fields of the receiver
     * that created it.
     */
    class ThePhoneListener extends PhoneStateListener {
        private final Context context;
        private final SharedPreferences prefs;

        private final DBHelper dbHelper;

        private String countryCode = "";

        public ThePhoneListener(Context context) {
            this.context = context;
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
            this.dbHelper = DBHelper.getDBInstance(context);
            // Resolved once per listener and reused for every list lookup.
            // Utilities.getCountryCode also caches it statically.
            countryCode = Utilities.getCountryCode(context);
        }

        /**
         * IDLE and any other state clear isChecked, so the next ringing call is evaluated again;
         * IDLE also restores a ringer mode that a silenced call changed. Only the first RINGING
         * event of a call does any work.
         */
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    isChecked = false;
                    if (ringerMode >= 0) {
                        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(ringerMode);
                        ringerMode = -1;
                    }
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    if (!isChecked) {
                        // A null, empty or single-space number becomes the localized "unavailable"
                        // text, so the later string operations never see null. The digit tests in
                        // isBlockedNumber and logBlocked then decide how that text is treated.
                        if (incomingNumber == null || incomingNumber.isEmpty() || incomingNumber.equals(" ")) {
                            incomingNumber = context.getString(R.string.unavailable);
                        }
                        // Only the first plus sign is removed, so "+441234" becomes "441234"
                        // before any list or contacts lookup.
                        incomingNumber = incomingNumber.replaceFirst("\\+", "");
                        if (isBlockedNumber(context, incomingNumber, countryCode)) {
                            // The text from endCall becomes the notification title: the number
                            // plus "blocked" or "silenced", or "Error" on failure. The reason left
                            // in message by isBlockedNumber becomes the body.
                            String notificationMessage = endCall(incomingNumber);
                            if (prefs.getBoolean(context.getString(R.string.settings_notification), true)) {
                                showNotification(context, notificationMessage, message);
                            }
                            if (prefs.getBoolean(context.getString(R.string.settings_enable_log), true)) {
                                logBlocked(incomingNumber);
                            }
                        }
                        // Set even when the number was allowed, so repeated RINGING callbacks for
                        // the same call skip the whole evaluation until another state clears it.
                        isChecked = true;
                    }
                    break;

                default:
                    isChecked = false;
                    break;
            }
        }

        /**
         * The name starts as "unavailable" and is replaced by the blacklist entry's name if one
         * exists. A device contact's display name then overrides it when the contacts provider
         * finds the number. Returns the row id from insertListRecording for list index 2, which
         * getTableName maps to "Log".
         */
        private long logBlocked(String blockedNumber) {
            String blockedName;

            String[] projection = new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.HAS_PHONE_NUMBER,
                    ContactsContract.PhoneLookup._ID
            };

            assert blockedNumber != null;
            String blockedId = null;
            blockedName = context.getString(R.string.unavailable);

            // List index 0 is the blacklist in getTableName's numbering. The cursor is closed
            // right after reading, whether or not a row was found.
            Cursor res = dbHelper.getListDataByNumber(0, blockedNumber, countryCode);

            if ((res != null) && res.moveToFirst()) {
                blockedName = res.getString( res.getColumnIndex("name"));
            }

            if ((res != null) && !res.isClosed()) {
                res.close();
            }

            // The contacts provider is queried only when the number has at least one digit. A
            // textual placeholder therefore keeps the fallback name and a null contact id.
            if (blockedNumber.matches(".*\\d+.*")) {
                Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(blockedNumber));

                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            blockedId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                            blockedName = cursor.getString(
                                    cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        }
                    }
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } finally {
                    if ((cursor != null) && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            // The blocking-method preference is stored as a string index into pref_block_methods,
            // so "1" picks the second label. endCall reads the same value to choose silencing.
            int blockMethod = Integer.parseInt(prefs.getString(context.getString(R.string.settings_blocking_method), "0"));
            String[] blockMethods = context.getResources().getStringArray(R.array.pref_block_methods);

            // The timestamp is stored as a millisecond string, the same form showCustom uses for
            // manual entries.
            ListItem listItem = new ListItem(blockedName, blockedNumber, blockedId,
                    String.valueOf(System.currentTimeMillis()), blockMethods[blockMethod]);

            return DBHelper.getDBInstance(context).insertListRecording(2, listItem);
        }

        /**
         * Decides in stages, and each stage sees the earlier verdict: block-all, then the
         * blacklist (exact match first, then any starts-with prefix), then digitless numbers when
         * private blocking is on. Only a number already marked for blocking reaches the whitelist
         * and contacts-only stages, which can release it. message ends up holding the reason from
         * the last stage that changed the verdict.
         */
        private boolean isBlockedNumber(Context context, String incomingNumber, String coutryCode) {
            boolean blockIt = false;

            boolean isBlacklistPrefChecked = prefs.getBoolean(context.getString(R.string.settings_block_blacklist), true);
            boolean isWhitelistPrefChecked = prefs.getBoolean(context.getString(R.string.settings_allow_whitelist), true);
            boolean isContactsPrefChecked = prefs.getBoolean(context.getString(R.string.settings_allow_only_contacts), false);
            boolean isUnknownPrefChecked = prefs.getBoolean(context.getString(R.string.settings_block_private), false);
            boolean isBlockAllPrefChecked = prefs.getBoolean(context.getString(R.string.settings_block_all), false);

            message = "";
            // if Block All
            if (isBlockAllPrefChecked) {
                blockIt = true;
                message = context.getString(R.string.pref_title_block_all);
            }

            // check if enabled blacklist
            Cursor cursor;
            if (isBlacklistPrefChecked && !blockIt) {
                cursor = dbHelper.getListDataByNumber(0, incomingNumber, coutryCode);
                if ((cursor != null) && cursor.moveToFirst()) {
                    blockIt = true;
                    message = context.getString(R.string.pref_title_block_blacklist);
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Prefix rows are scanned in stored order and the first stored number that
                    // begins the incoming one wins. For example, a prefix "44" matches "441234"
                    // and stops the scan.
                    cursor = dbHelper.getAllItems("Starts_With");
                    if ((cursor != null) && cursor.moveToFirst()) {
                        do {
                            String number = cursor.getString(cursor.getColumnIndex("number"));
                            if (incomingNumber.startsWith(number)) {
                                blockIt = true;
                                message = context.getString(R.string.pref_title_block_blacklist) + " - " +
                                        context.getString(R.string.starts_with);
                                break;
                            }
                        } while (cursor.moveToNext());
                    }
                }
                // The first cursor is closed above before the prefix query replaces it; the last one
                // assigned is closed here.
                if ((cursor != null) && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // if Unknown is blocked
            if (isUnknownPrefChecked && !blockIt) {
                // A number with no digit at all, such as the "unavailable" placeholder, counts as
                // private here.
                if (!incomingNumber.matches(".*\\d+.*")) {
                    blockIt = true;
                    message = context.getString(R.string.pref_title_block_private);
                }
            }

            // check if enabled whitelist
            if (isWhitelistPrefChecked && blockIt) {
                Cursor cursor1 = dbHelper.getListDataByNumber(1, incomingNumber, countryCode);
                if ((cursor1 != null) && cursor1.moveToFirst()) {
                    blockIt = false;
                    message = context.getString(R.string.pref_title_allow_whitelist);
                }
                if ((cursor1 != null) && !cursor1.isClosed()) {
                    cursor1.close();
                }
            }

            // check if enabled contacts only
            if (isContactsPrefChecked && blockIt) {
                String[] projection = new String[] {ContactsContract.PhoneLookup._ID};
                // Numbers without a digit skip the contacts lookup and keep whatever verdict the
                // earlier stages gave.
                if (incomingNumber.matches(".*\\d+.*")) {
                    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(incomingNumber));

                    Cursor cursor1 = null;
                    try {
                        cursor1 = context.getContentResolver().query(contactUri, projection, null, null, null);
                        if (cursor1 != null) {
                            if (cursor1.moveToFirst()) {
                                long contactId = Long.getLong(cursor1.getString(
                                        cursor1.getColumnIndex(ContactsContract.PhoneLookup._ID)), -1L);
                                if (contactId < 0L) {
                                    blockIt = false;
                                    message = context.getString(R.string.pref_title_allow_only_contacts);
                                }
                            }
                        }
                    } catch (IllegalArgumentException e){
                        e.printStackTrace();
                    } finally {
                        if ((cursor1 != null) && !cursor1.isClosed()) {
                            cursor1.close();
                        }
                    }
                }
            }
            
            return blockIt;
        }

        @SuppressWarnings("deprecation")
        private void showNotification(Context context, String title, String text) {
            // Tapping the notification opens MainActivity with the section3 extra set to true, and
            // auto-cancel removes it on tap. The fixed id 0 means each new block replaces the
            // previous notification instead of adding another.
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra(context.getString(R.string.section3), true);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
            Notification n = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true).build();

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, n);
        }

        /**
         * Calls the hidden getITelephony method of TelephonyManager through reflection, then
         * silences or ends the call according to the blocking-method preference. Any exception,
         * including reflection failures, is caught, and the result becomes the text "Error".
         */
        private String endCall(String incomingNumber) {
            String message;
            try {
                Class<?> c = Class.forName(tmgr.getClass().getName());
                Method m = c.getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                ITelephony telephony = (ITelephony)m.invoke(tmgr);

                int blockingMethod = Integer.parseInt(prefs.getString(context.getString(R.string.settings_blocking_method), "0"));
                if (blockingMethod == 1) {
                    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    // The ringer mode change is global to the device; the mode before it is kept
                    // and restored when the phone goes idle.
                    if (ringerMode < 0) {
                        // Only the first silenced call saves the mode. A second silenced call
                        // before IDLE would otherwise record SILENT as the mode to restore.
                        ringerMode = audioManager.getRingerMode();
                    }
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    telephony.silenceRinger();
                    message = incomingNumber + " " + context.getString(R.string.silenced);
                } else {
                    telephony.endCall();
                    message = incomingNumber + " " + context.getString(R.string.blocked);
                }
            } catch (Exception e) {
                e.printStackTrace();
                message = "Error";
            }
            return message;
        }

    }

}
