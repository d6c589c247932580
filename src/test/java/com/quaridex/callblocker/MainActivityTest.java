package com.quaridex.callblocker;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.quaridex.callblocker.adapter.LogAdapter;
import com.quaridex.callblocker.adapter.SelectableAdapter;
import com.quaridex.callblocker.db.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<String> shown(MainActivity activity, int recyclerViewId) {
        RecyclerView list = (RecyclerView) activity.findViewById(recyclerViewId);
        return names(((SelectableAdapter<?>) list.getAdapter()).getListItems());
    }

    private static RecyclerView.ViewHolder row(MainActivity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) activity.findViewById(R.id.recyclerview_blacklist)).findViewHolderForAdapterPosition(position);
    }

    private static void clickOnItem(int position) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
    }

    /** Menu add, then the given option, and the name and number typed into the custom dialog. */
    private static AlertDialog addCustom(MainActivity activity, int option, String name, String number) {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        clickOnItem(option);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.<EditText>findViewById(R.id.custom_name_text).setText(name);
        dialog.<EditText>findViewById(R.id.custom_number_text).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void tabsShowTheRowsOfTheirTablesAndReloadOnResume() {
        insert(0, "Spam", "111");
        insert(1, "Mom", "222");
        insert(2, "Spam", "111");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertEquals(Arrays.asList("Spam 111"), shown(activity, R.id.recyclerview_blacklist));
        assertEquals(Arrays.asList("Mom 222"), shown(activity, R.id.recyclerview_whitelist));
        assertEquals(Arrays.asList("Spam 111"), shown(activity, R.id.recyclerview_log));
        insert(0, "Other", "333");
        controller.pause().resume();
        assertEquals(Arrays.asList("Spam 111", "Other 333"), shown(activity, R.id.recyclerview_blacklist));
        insert(1, "Dad", "444");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) ((View) activity.findViewById(R.id.recyclerview_whitelist).getParent());
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(Arrays.asList("Mom 222", "Dad 444"), shown(activity, R.id.recyclerview_whitelist));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void customNumberIsAddedAndAnEmptyOneRefused() {
        MainActivity activity = start();

        AlertDialog dialog = addCustom(activity, 3, "", "");
        assertTrue(dialog.isShowing());
        assertEquals("Please enter a number", ShadowToast.getTextOfLatestToast());

        dialog = addCustom(activity, 3, "", "+1 555-0100");
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("+1 555-0100 15550100"), names(activity.getAdapter().getListItems()));
        assertEquals(Arrays.asList("+1 555-0100 15550100"), rows("Blacklist"));
        assertTrue(rows("Starts_With").isEmpty());

        addCustom(activity, 3, "+1 555-0100", "15550100");
        assertEquals("This number is already in the list", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows("Blacklist").size());
    }

    @Test
    public void startsWithEntryAlsoWritesStartsWith() {
        MainActivity activity = start();
        addCustom(activity, 2, "Premium", "1900");

        String time = activity.getAdapter().getItem(0).getTimeInMillis();
        assertEquals(Arrays.asList("Premium 1900"), rows("Blacklist"));
        android.database.Cursor cursor = DBHelper.getDBInstance(app).getAllItems("Starts_With");
        assertTrue(cursor.moveToFirst());
        assertEquals("1900", cursor.getString(0));
        assertEquals(time, cursor.getString(1));
        cursor.close();

        row(activity, 0).itemView.performClick();
        clickOnItem(2);
        assertTrue(rows("Blacklist").isEmpty());
        assertTrue(rows("Starts_With").isEmpty());
    }

    @Test
    public void entryDialogDialsMessagesAndDeletes() {
        insert(0, "Spam", "111");
        MainActivity activity = start();

        row(activity, 0).itemView.performClick();
        clickOnItem(0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:111", dial.getDataString());

        row(activity, 0).itemView.performClick();
        clickOnItem(1);
        assertEquals("sms:111", shadowOf(activity).getNextStartedActivity().getDataString());

        row(activity, 0).itemView.performClick();
        clickOnItem(2);
        assertTrue(activity.getAdapter().getListItems().isEmpty());
        assertTrue(rows("Blacklist").isEmpty());
    }

    @Test
    public void selectedEntriesAreDeletedTogether() {
        for (String name : new String[]{"A", "B", "C", "D"}) {
            insert(0, name, "1");
        }
        MainActivity activity = start();

        row(activity, 0).itemView.findViewById(R.id.contact_image).performClick();
        row(activity, 2).itemView.performLongClick();
        row(activity, 3).itemView.performClick();
        row(activity, 1).itemView.performClick();
        row(activity, 1).itemView.performClick();
        shadowOf(activity).clickMenuItem(R.id.action_delete);

        assertEquals(Arrays.asList("B 1"), names(activity.getAdapter().getListItems()));
        assertEquals(Arrays.asList("B 1"), rows("Blacklist"));
        assertEquals(0, activity.getAdapter().getSelectedItemCount());
    }

    @Test
    public void sortOrdersByNameBothWays() {
        insert(0, "bob", "2");
        insert(0, "Alice", "1");
        insert(0, "carl", "3");
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        assertEquals(Arrays.asList("Alice 1", "bob 2", "carl 3"), names(activity.getAdapter().getListItems()));
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        assertEquals(Arrays.asList("carl 3", "bob 2", "Alice 1"), names(activity.getAdapter().getListItems()));
    }

    @Test
    public void recreatedScreenStillOpensTheEntryDialogAndSorts() {
        insert(0, "Spam", "111");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();

        row(activity, 0).itemView.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        assertEquals(Arrays.asList("Spam 111"), names(activity.getAdapter().getListItems()));
    }

    @Test
    public void section3ExtraOpensTheLogTab() {
        Intent intent = new Intent(app, MainActivity.class).putExtra(app.getString(R.string.section3), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(activity.getAdapter() instanceof LogAdapter);
        assertEquals(0, ((ViewPager) start().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void shareMoreAppsAndFeedbackStartTheirIntents() {
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Call Blocker: market://details?id=com.quaridex.callblocker", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.action_more_apps);
        assertEquals("market://search?q=pub:quaridex", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .startsWith("mailto:info@support.example?subject=Call Blocker (com.quaridex.callblocker)"));
    }
}
