package com.quaridex.callblocker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.quaridex.callblocker.db.DBHelper;
import com.quaridex.callblocker.stubs.ShadowPhone;
import com.quaridex.callblocker.utils.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallReceiverTest extends AppTest {

    /** A call rings as the phone delivers it: the PHONE_STATE broadcast and the ringing state. */
    private TelephonyManager ringing(String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        return tm;
    }

    /** A call rings, then the hang-up. */
    private void ring(String number) {
        shadowOf(ringing(number)).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
    }

    private void set(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), value).commit();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String notificationText() {
        return String.valueOf(shadowOf(notifications().get(0)).getContentText());
    }

    @Test
    public void blacklistedNumberIsEndedNotifiedAndLogged() {
        insert(0, "Spam", "5551234");
        ring("+5551234");

        assertEquals(1, ShadowPhone.TELEPHONY.ended);
        Notification notification = notifications().get(0);
        ShadowNotification shown = shadowOf(notification);
        assertEquals("5551234 blocked", shown.getContentTitle());
        assertEquals("Block the Blacklist", shown.getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(app.getString(R.string.section3), false));
        assertEquals(Arrays.asList("Spam 5551234 End the call"), rows("Log"));
    }

    @Test
    public void blockingMethodOneSilencesInstead() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_blocking_method), "1").commit();
        insert(0, "Spam", "5551234");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager tm = ringing("5551234");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(0, ShadowPhone.TELEPHONY.ended);
        assertEquals(1, ShadowPhone.TELEPHONY.silenced);
        assertEquals("5551234 silenced", shadowOf(notifications().get(0)).getContentTitle());
        assertEquals(Arrays.asList("Spam 5551234 Silence the call"), rows("Log"));
    }

    @Test
    public void startsWithPrefixBlocks() {
        DBHelper.getDBInstance(app).insertStartWithRecording("1900", "1");
        ring("19005551234");
        ring("2900");

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        assertEquals(1, ReflectionHelpers.<Map<?, ?>>getField(shadowOf(tm), "phoneStateRegistrations").size());
        assertEquals(1, ShadowPhone.TELEPHONY.ended);
        assertEquals("Block the Blacklist - Starts with", notificationText());
    }

    @Test
    public void countryCodeStoredAtStartMatchesNumbersStoredWithOrWithoutIt() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("de");
        Robolectric.buildActivity(MainActivity.class).setup();
        ReflectionHelpers.setStaticField(Utilities.class, "countryCode", "");
        shadowOf(tm).setSimCountryIso("us");
        insert(0, "Spam", "5551234");
        insert(0, "Other", "496667777");
        ring("+495551234");
        ring("6667777");

        assertEquals(2, ShadowPhone.TELEPHONY.ended);
        assertEquals(Arrays.asList("Spam 495551234 End the call", "Other 6667777 End the call"), rows("Log"));
    }

    @Test
    public void numberWithoutDigitsIsBlockedOnlyWithThePrivateSetting() {
        ring("");
        assertEquals(0, ShadowPhone.TELEPHONY.ended);

        set(R.string.settings_block_private, true);
        ring(" ");
        ring("5551234");

        assertEquals(1, ShadowPhone.TELEPHONY.ended);
        assertEquals("Block private numbers", notificationText());
        assertEquals(Arrays.asList("Unavailable Unavailable End the call"), rows("Log"));
    }

    @Test
    public void blockAllSetOnTheSettingsScreenBlocksEveryCall() {
        ListView settings = Robolectric.buildActivity(SettingsActivity.class).setup().get().getListView();
        for (int i = 0; i < settings.getCount(); i++) {
            if (app.getString(R.string.settings_block_all).equals(((Preference) settings.getItemAtPosition(i)).getKey())) {
                settings.performItemClick(null, i, i);
            }
        }
        addContact("Ann", "5550001");
        ring("5550001");
        ring("5559999");

        assertEquals(2, ShadowPhone.TELEPHONY.ended);
        assertEquals("Block all calls", notificationText());
        assertEquals(Arrays.asList("Ann 5550001 End the call", "Unavailable 5559999 End the call"), rows("Log"));
    }

    @Test
    public void whitelistClearsABlockUnlessTurnedOff() {
        insert(0, "Both", "5551234");
        insert(1, "Both", "5551234");
        ring("5551234");
        assertEquals(0, ShadowPhone.TELEPHONY.ended);

        set(R.string.settings_allow_whitelist, false);
        ring("5551234");
        assertEquals(1, ShadowPhone.TELEPHONY.ended);
    }

    @Test
    public void contactsOnlyClearsABlockForAContact() {
        set(R.string.settings_block_all, true);
        set(R.string.settings_allow_only_contacts, true);
        addContact("Ann", "5550001");
        ring("5550001");
        assertEquals(0, ShadowPhone.TELEPHONY.ended);

        ring("5559999");
        assertEquals(1, ShadowPhone.TELEPHONY.ended);
    }

    @Test
    public void notificationsOffStillLogsAndLogOffWritesNoRow() {
        insert(0, "Spam", "5551234");
        set(R.string.settings_notification, false);
        ring("5551234");
        assertTrue(notifications().isEmpty());
        assertEquals(1, rows("Log").size());

        set(R.string.settings_notification, true);
        set(R.string.settings_enable_log, false);
        ring("5551234");
        assertEquals(2, ShadowPhone.TELEPHONY.ended);
        assertEquals(1, notifications().size());
        assertEquals(1, rows("Log").size());
    }

    @Test
    public void numberNoRuleMatchesIsLeftAlone() {
        insert(0, "Spam", "5551234");
        ring("5554321");

        assertEquals(0, ShadowPhone.TELEPHONY.ended);
        assertTrue(notifications().isEmpty());
        assertEquals(Collections.emptyList(), rows("Log"));
    }
}
