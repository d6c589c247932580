/*
 * Robolectric tests of the main screen's add flow, from the add dialog into a picker activity and
 * back. pick builds MainActivity and chooses a tab and a dialog option; open takes the picker
 * start this caused, relaunches that intent and lays out the picker's rows; back sends the
 * picker's result to the main screen. Each test calls them in that order, carrying the picker's
 * controller from open to back in the started list.
 */
package com.quaridex.callblocker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.provider.CallLog;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PickersTest extends AppTest {

    /** The tab's menu add, then the given option of the add dialog. */
    private static MainActivity pick(int tab, int option) {
        // setup() takes the activity through creation to resume, so the pager and the options menu
        // exist before the tab switch and the menu click.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        shadowOf(activity).clickMenuItem(R.id.action_add);
        // The add action must have shown a dialog; option is the index of its item, 0 or 1 in
        // these tests.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        return activity;
    }

    /** Starts the picker that the main screen asked for, and gives its rows. */
    private static ListView open(MainActivity main, Class<? extends AppCompatActivity> picker, String tag, List<ActivityController<?>> started) {
        // Peeking leaves the request queued, so back() can still take it later with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(picker.getName(), request.intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain(); // the intent reaches the picker through a parcel, as on a phone
        request.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(picker, Intent.CREATOR.createFromParcel(parcel)).setup();
        // Runs work posted to the main thread during setup, so the rows are in place before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        started.add(controller);
        ListView list = ((ListFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag)).getListView();
        // A ListView has no child views until measured and laid out; getChildAt then counts only
        // the rows that fit in 480 by 800, which these short lists do.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Back from the picker, after it went to the background and came back: its result goes to the main screen. */
    private static void back(MainActivity main, ActivityController<?> controller) {
        // Because of this trip through pause, stop, restart and resume, the result sent back must
        // still hold rows checked before the picker left the screen.
        Activity picker = controller.pause().stop().restart().start().resume().get();
        picker.onBackPressed();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // receiveResult matches the request's intent to its request code and hands the picker's
        // result code and data to the main screen's result handling.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * row is the index of a laid-out child view, so it matches the list position only while the
     * list is scrolled to its top.
     */
    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static CheckBox check(ListView list, int row) {
        return (CheckBox) list.getChildAt(row).findViewById(R.id.button_check);
    }

    @Test
    public void contactsPickedOnTheBlacklistTabReplaceTheList() {
        // Bob is added first, yet the picker shows Ann at row 0; Ann, already listed, starts
        // checked, and clicking Bob gives both names on return.
        addContact("Bob", "5550002");
        addContact("Ann", "5550001");
        insert(0, "Ann", "5550001");
        MainActivity main = pick(0, 0);
        List<ActivityController<?>> started = new ArrayList<>();
        ListView list = open(main, ContactsActivity.class, "contacts_fragment", started);

        assertEquals(2, list.getChildCount());
        assertEquals("Ann", text(list, 0, R.id.contact_name));
        assertTrue(check(list, 0).isChecked());
        assertFalse(check(list, 1).isChecked());
        check(list, 1).performClick();
        back(main, started.get(0));

        assertEquals(Arrays.asList("Ann 5550001", "Bob 5550002"), names(main.getAdapter().getListItems()));
        assertEquals(Arrays.asList("Ann 5550001", "Bob 5550002"), rows("Blacklist"));
    }

    @Test
    public void recentCallsShowANumberOnceAndAPickedOneLandsInTheWhitelist() {
        addContact("Ann", "5550001");
        // Each call is number, cached name and date; 5550001 comes twice, at dates 3 and 1, and
        // 5559999 has no name.
        String[][] calls = {{"5550001", "Ann", "3"}, {"5559999", null, "2"}, {"5550001", "Ann", "1"}};
        for (String[] call : calls) {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, call[0]);
            values.put(CallLog.Calls.CACHED_NAME, call[1]);
            values.put(CallLog.Calls.DATE, Long.valueOf(call[2]));
            app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        }
        MainActivity main = pick(1, 1);
        List<ActivityController<?>> started = new ArrayList<>();
        ListView list = open(main, RecentCallsActivity.class, "recent_calls_fragment", started);

        // Three calls give two rows, since the repeated number is shown once; the nameless number
        // shows itself in the name field.
        assertEquals(2, list.getChildCount());
        assertEquals("5559999", text(list, 1, R.id.contact_name));
        check(list, 1).performClick();
        back(main, started.get(0));

        assertEquals(Arrays.asList("5559999 5559999"), names(main.getAdapter().getListItems()));
        assertEquals(Arrays.asList("5559999 5559999"), rows("Whitelist"));
    }

    @Test
    public void contactsPickerOpensOnlyOnceThePermissionIsGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = pick(0, 0);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // The permission request is recorded as a started activity; taking it here empties the
        // queue for the checks below.
        shadowOf(main).getNextStartedActivityForResult(); // the permission dialog

        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(main).peekNextStartedActivityForResult());

        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ContactsActivity.class.getName(), intent.getComponent().getClassName());
    }
}
