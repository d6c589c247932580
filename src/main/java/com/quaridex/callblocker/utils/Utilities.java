/*
 * Static helpers shared by the activities and the call receiver: tab-to-table mapping, timestamp
 * formatting, store, share, email, dial and SMS intents, the item-action and add-to-list dialogs,
 * and the SIM's country calling code. The dialog helpers cast the Context to Activity or
 * MainActivity, so they must be called with an activity. The add flows either request runtime
 * permissions or start ContactsActivity or RecentCallsActivity for a result, using the tab
 * position as the request code. The country code is cached in a static field and in default shared
 * preferences.
 */
package com.quaridex.callblocker.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaridex.callblocker.ContactsActivity;
import com.quaridex.callblocker.MainActivity;
import com.quaridex.callblocker.R;
import com.quaridex.callblocker.RecentCallsActivity;
import com.quaridex.callblocker.adapter.DialogAddAdapter;
import com.quaridex.callblocker.adapter.SelectableAdapter;
import com.quaridex.callblocker.db.DBHelper;
import com.quaridex.callblocker.item.DialogAddItem;
import com.quaridex.callblocker.item.ListItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Utilities {

    /**
     * Process-wide cache in which the empty string means "not resolved". A lookup that finds no
     * match and returns empty is therefore repeated on the next call.
     */
    private static String countryCode = "";

    public static final boolean IS_GOOGLE = true;
    public static final String SELECTED_CONTACTS = "com.quaridex.callblocker.selectedcontacts";
    /**
     * Request codes passed to requestPermissions, so the activity receiving the result can tell
     * whether the contacts flow or the recent-calls flow asked.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 123;
    public static final int MY_PERMISSIONS_REQUEST_READ_CALL_LOG = 456;
    private static final String COUNTRY_CODE_KEY = "country_code";

    /**
     * Tab 0 maps to Blacklist and 1 to Whitelist. Every other value, including negatives, falls
     * through to Log.
     */
    public static String getTableName(final int tabPosition) {
        String tableName;
        switch (tabPosition) {
            case 0:
                tableName = "Blacklist";
                break;
            case 1:
                tableName = "Whitelist";
                break;
            default:
                tableName = "Log";
        }
        return tableName;
    }

    /**
     * Formats in the device's default locale and time zone. A fresh SimpleDateFormat per call
     * means no formatter instance is shared between threads.
     */
    public static String getDateStringFromMilisec(long milisec) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milisec);
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy");
        return dateFormat.format(cal.getTime());
    }

    /**
     * Uses a 24-hour clock, so 90 minutes after local midnight formats as "01:30".
     */
    public static String getTimeStringFromMilisec(long milisec) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milisec);
        DateFormat dateFormat = new SimpleDateFormat("HH:mm");
        return dateFormat.format(cal.getTime());
    }

    /**
     * Opens a store search for the publisher segment that getPubName cuts from the package name.
     * If no app handles market: URIs, startActivity throws ActivityNotFoundException.
     */
    public static void moreGames(Context context){
        context.startActivity(
                new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=pub:" + getPubName(context))
                )
        );
    }

    /**
     * The app name comes from the application's label resource. The shared text is that name plus
     * a store details link for this package, sent through a chooser with an empty title.
     */
    public static void share(Context context){
        int stringId = context.getApplicationInfo().labelRes;
        String appName = context.getString(stringId);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, appName+ ": market://details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(shareIntent, ""));
    }

    /**
     * The subject is the app name followed by the package name in parentheses, and the body is
     * left empty.
     */
    public static void sendEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String subject = context.getResources().getString(R.string.app_name) + " (" + context.getPackageName() + ")";
        Uri data = Uri.parse("mailto:info@support.example?subject=" + subject + "&body=");
        intent.setData(data);
        context.startActivity(intent);
    }

    /**
     * This takes the segment after the first "com." up to the next dot. For
     * "com.quaridex.callblocker" it gives "quaridex". A package without "com." or without a
     * following dot gives wrong slicing or throws.
     */
    private static String getPubName(Context context) {
        String packageName = context.getPackageName();
        packageName = packageName.substring(packageName.indexOf("com.")+4);
        return packageName.substring(0, packageName.indexOf("."));
    }

    /**
     * Row order must match the which indices handled in showOnItemClickDialog: 0 call, 1 message,
     * 2 delete.
     */
    private static DialogAddAdapter createDialogOnItemClick(final Context context) {
        ArrayList<DialogAddItem> items = new ArrayList<DialogAddItem>();

        Resources res = context.getResources();

        items.add(new DialogAddItem(R.drawable.ic_call_black_24dp, res.getString(R.string.call)));
        items.add(new DialogAddItem(R.drawable.ic_textsms_black_24dp, res.getString(R.string.message)));
        items.add(new DialogAddItem(R.drawable.ic_delete_black_24dp, res.getString(R.string.action_delete)));

        return new DialogAddAdapter(context, items);
    }

    /**
     * The adapter must be non-null and position valid, because the title reads the item's name and
     * number when the dialog is built. For example, an item named "Home" with number "12345" shows
     * as "Home (12345)".
     */
    public static void showOnItemClickDialog(final Context context,
                                             final SelectableAdapter adapter,
                                             final int position) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0:
                        callItem(context, adapter, position);
                        break;

                    case 1:
                        messageItem(context, adapter, position);
                        break;

                    case 2:
                        // Deleting goes through the adapter, so the visible list and whatever
                        // storage removeItem updates change together.
                        if (adapter != null) {
                            adapter.removeItem(position);
                        }
                        break;

                    default:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View titleView = View.inflate(context, R.layout.dialog_title, null);
        TextView titleText = titleView.findViewById(R.id.dialog_title_text);
        String text = adapter.getItem(position).getTextName() + " (" + adapter.getItem(position).getTextNumber() + ")";
        titleText.setText(text);

        builder.setCustomTitle(titleView);
        builder.setAdapter(createDialogOnItemClick(context), dialogClickListener);

        // The empty listener still lets the cancel button dismiss the dialog.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }
        );

        builder.create().show();
    }

    /**
     * Row order must match the which cases in showAddToListDialog: 0 contacts, 1 recent calls, 2
     * starts-with, 3 custom.
     */
    private static DialogAddAdapter createDialogAddAdapter(Context context) {
        ArrayList<DialogAddItem> items = new ArrayList<>();
        Resources res = context.getResources();

        items.add(new DialogAddItem(R.drawable.ic_account_box_black_24dp,
                res.getString(R.string.title_activity_contacts)));
        items.add(new DialogAddItem(R.drawable.ic_call_black_24dp,
                res.getString(R.string.title_activity_recent_calls)));
        items.add(new DialogAddItem(R.drawable.ic_forward_black_24dp,
                res.getString(R.string.starts_with)));
        items.add(new DialogAddItem(R.drawable.ic_create_black_24dp,
                res.getString(R.string.custom)));
        return new DialogAddAdapter(context, items);
    }

    public static void showAddToListDialog(final Context context, final int tabPosition) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Before Android M, permissions are granted at install time, so the
                        // contacts screen opens directly. From M on, a click without the
                        // permission only requests it and does not open the screen.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                                    != PackageManager.PERMISSION_GRANTED) {
                                String[] permissions = {Manifest.permission.READ_CONTACTS};
                                requestPermission(context, permissions, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                            } else {
                                showContacts(context, tabPosition);
                            }
                        } else {
                            showContacts(context, tabPosition);
                        }
                        break;

                    case 1:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The recent-calls screen needs both contacts and call-log access. If
                            // either is missing, both are requested together under the call-log
                            // request code.
                            if ((context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                                    != PackageManager.PERMISSION_GRANTED)
                                    || (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                                    != PackageManager.PERMISSION_GRANTED)) {
                                String[] permissions = {Manifest.permission.READ_CONTACTS,
                                        Manifest.permission.READ_CALL_LOG};
                                requestPermission(context, permissions, MY_PERMISSIONS_REQUEST_READ_CALL_LOG);
                            } else {
                                showRecentCalls(context, tabPosition);
                            }
                        } else {
                            showRecentCalls(context, tabPosition);
                        }
                        break;

                    case 2:
                        // Both custom choices share showCustom. The title string alone later
                        // decides whether the number is also saved as a starts-with prefix.
                        showCustom(context, context.getString(R.string.starts_with));
                        break;

                    case 3:
                        showCustom(context, context.getString(R.string.custom));
                        break;

                    default:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View titleView = View.inflate(context, R.layout.dialog_title, null);

        ImageView titleImage = titleView.findViewById(R.id.dialog_title_image);
        titleImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_black_24dp));

        TextView titleText = titleView.findViewById(R.id.dialog_title_text);
        titleText.setText(context.getString(R.string.add_from));

        builder.setCustomTitle(titleView);
        builder.setAdapter(createDialogAddAdapter(context), dialogClickListener);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

        builder.create().show();
    }

    /**
     * ACTION_DIAL only fills in the dialer and does not place the call. The trimmed number is
     * URI-encoded, so "+44 1" becomes "%2B44%201".
     */
    private static void callItem(final Context context, final SelectableAdapter adapter, final int position) {
        String number = adapter.getItem(position).getTextNumber();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + Uri.encode(number.trim())));
        context.startActivity(intent);
    }

    /**
     * Opens the messaging app through an sms: URI, with the number trimmed and encoded the same
     * way as in callItem.
     */
    private static void messageItem(final Context context, final SelectableAdapter adapter, final int position) {
        String number = adapter.getItem(position).getTextNumber();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:" + Uri.encode(number.trim())));
        context.startActivity(intent);
    }

    /**
     * The Context must be a MainActivity, and getListItems must return an ArrayList for the cast
     * to succeed. The current list goes along as the SELECTED_CONTACTS extra, and the tab position
     * is the request code.
     */
    public static void showContacts(Context context, int tabPosition) {
        MainActivity mainActivity = (MainActivity)context;
        List<ListItem> listItems = mainActivity.getAdapter().getListItems();
        Intent intent = new Intent(context, ContactsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(SELECTED_CONTACTS, (ArrayList<ListItem>)listItems);
        intent.putExtras(bundle);
        mainActivity.startActivityForResult(intent, tabPosition);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void requestPermission(Context context, String[] permissions, int requestCode) {
        Activity activity = (Activity)context;
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Same contract as showContacts: a MainActivity context, an ArrayList of current items as the
     * extra, and the tab position as the request code.
     */
    public static void showRecentCalls(Context context, int tabPosition) {
        MainActivity mainActivity = (MainActivity)context;
        List<ListItem> listItems = mainActivity.getAdapter().getListItems();
        Intent intent = new Intent(context, RecentCallsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(SELECTED_CONTACTS, (ArrayList<ListItem>)listItems);
        intent.putExtras(bundle);
        mainActivity.startActivityForResult(intent, tabPosition);
    }

    private static void showCustom(final Context context, final String title) {
        final AlertDialog.Builder dialogCustom = new AlertDialog.Builder(context);

        View titleView = View.inflate(context, R.layout.dialog_title, null);

        ImageView titleImage = titleView.findViewById(R.id.dialog_title_image);
        titleImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_create_black_24dp));

        TextView titleText = titleView.findViewById(R.id.dialog_title_text);
        titleText.setText(title);

        dialogCustom.setCustomTitle(titleView);

        final View textEntryView = View.inflate(context, R.layout.custom_dialog, null);
        final EditText nameText = textEntryView.findViewById(R.id.custom_name_text);
        final EditText numberText = textEntryView.findViewById(R.id.custom_number_text);

        nameText.requestFocus();
        dialogCustom.setView(textEntryView);

        dialogCustom.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(
                        android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });

        final AlertDialog d = dialogCustom.create();
        // the positive button's listener is replaced so the dialog stays open on invalid input
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String name = nameText.getText().toString();
                        String number = numberText.getText().toString();
                        // An empty name falls back to the number, so name "" with number "555"
                        // stores "555" as both.
                        if (name.isEmpty()) {
                            name = number;
                        }
                        // An empty number keeps the dialog open, shows an error toast and turns
                        // the number field's hint red.
                        if (!number.isEmpty()) {
                            MainActivity mainActivity = (MainActivity)context;
                            SelectableAdapter adapter = mainActivity.getAdapter();
                            ListItem listItem = new ListItem(name, number, null,
                                    String.valueOf(System.currentTimeMillis()), null);
                            // The item goes into the visible adapter first. Only the starts-with
                            // dialog also inserts the number as a prefix row with the same
                            // timestamp, and a negative insert id produces an error toast after
                            // the dialog has closed.
                            adapter.addItem(listItem);
                            d.dismiss();
                            if (title.equals(context.getString(R.string.starts_with))) {
                                DBHelper dbHelper = DBHelper.getDBInstance(context);
                                if (dbHelper.insertStartWithRecording(number, listItem.getTimeInMillis()) < 0) {
                                    Utilities.showToast(context, "Error!");
                                }
                            }
                        } else {
                            Utilities.showToast(context, context.getString(R.string.error_number));
                            numberText.setHintTextColor(Color.RED);
                        }
                    }
                });
            }
        });
        d.show();
    }

    /**
     * A null context is ignored. Any other context must be an Activity, and runOnUiThread makes
     * the helper callable from a background thread.
     */
    public static void showToast(final Context context, final String message){
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Each CountryCodes entry is split on commas. The first field is taken as the dialing code and
     * the second is compared with the SIM's uppercased ISO country. The first match wins, and no
     * match returns an empty string.
     */
    private static String findCountryCode(Context context) {
        TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = "";
        String countryID = tmgr.getSimCountryIso().toUpperCase();
        String[] countryCodes = context.getResources().getStringArray(R.array.CountryCodes);
        for (int i=0; i < countryCodes.length; i++) {
            String[] g = countryCodes[i].split(",");
            if (g[1].trim().equals(countryID.trim())) {
                countryCode = g[0];
                break;
            }
        }
        return countryCode;
    }

    /**
     * Does nothing once the cache is set. Otherwise it queries the SIM and saves the result, even
     * an empty one, to preferences asynchronously through apply.
     */
    public static void setCoutryCode(Context context) {
        if (countryCode.isEmpty()) {
            countryCode = findCountryCode(context);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(COUNTRY_CODE_KEY, countryCode);
            editor.apply();
        }
    }

    /**
     * On a cache miss, a stored preference wins over the SIM. findCountryCode is still evaluated
     * as the default argument on every miss, even when a stored value exists.
     */
    public static String getCountryCode(Context context) {
        if (countryCode.isEmpty()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            countryCode = prefs.getString(COUNTRY_CODE_KEY, findCountryCode(context));
        }
        return countryCode;
    }
}
