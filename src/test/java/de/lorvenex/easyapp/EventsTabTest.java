/*
 * Robolectric tests of the settings screen's events tab. The first download call builds the app,
 * makes the local user admin, opens settings and selects tab 2. Every call then appends events to
 * the lock and runs the events download from the menu. Later calls reuse the same screen, so the
 * listed events accumulate. Rows are read from the RecyclerView after it is laid out again, with
 * child 0 as the top row.
 */
package de.lorvenex.easyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Scanner;

import de.lorvenex.easyapp.activities.device_settings.DeviceSettingsActivity;
import de.lorvenex.easyapp.activities.device_settings.fragments.events.EventDetailsActivity;
import de.lorvenex.easyapp.activities.device_settings.fragments.user.EditUserActivity;
import de.lorvenex.easyapp.activities.device_settings.fragments.user.UserEditMode;
import de.lorvenex.easyapp.data.devices.DeviceBatteryState;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.stubs.StandInLock;

@RunWith(RobolectricTestRunner.class)
public class EventsTabTest {
    /**
     * The app shows events of this card under the user uid "C" followed by it, as the exported
     * file and the added user show.
     */
    private static final String CARD = "04A1B2C3D4E5F6";

    /**
     * Stays null until the first download. JUnit builds a new instance of this class for each
     * test, so each test gets its own app.
     */
    private AppWithLock app;
    private DeviceSettingsActivity settings;

    /** Opens the lock's settings from the lock list on the events tab and downloads the lock's events. */
    private void download(StandInLock.Event... events) throws Exception {
        if (app == null) {
            app = new AppWithLock();
            app.pairAsAdmin();
            settings = app.openLockSettings();
            AppWithLock.takeAlertMessage(); // no crypto key yet: the offer to set one
            ((TabLayout) settings.findViewById(R.id.settingsActivityTabLayout)).getTabAt(2).select();
        }
        // A download empties the lock's list, as the first test checks, so each call sends only
        // its own events.
        java.util.Collections.addAll(app.lock.events, events);
        shadowOf(settings).clickMenuItem(R.id.downloadEventsItem);
        AppWithLock.takeAlertMessage();
        AppWithLock.run(20000);
    }

    private RecyclerView list() {
        // The list is laid out on every call, so its rows show the adapter's current contents,
        // including after filtering.
        return AppWithLock.laidOut(settings.findViewById(R.id.eventsRecyclerView));
    }

    private String row(int position) {
        return ((TextView) list().getChildAt(position).findViewById(R.id.eventCode)).getText().toString();
    }

    @Test
    public void downloadedEventsAreListedFilteredAndKeptAfterARestart() throws Exception {
        // The newest event is the 0xFF one on 2 March with last argument 2, so after this download
        // the battery is Good. The 3 March event below, with 1, turns it to Sufficient.
        download(new StandInLock.Event(CARD, 0x00, 2024, 3, 1, 8, 15, 3),
                new StandInLock.Event(CARD, 0x03, 2024, 3, 1, 9, 30, 3),
                new StandInLock.Event(AppWithLock.localRawUid(), 0xFF, 2024, 3, 2, 17, 5, 2));
        assertEquals(3, list().getChildCount());
        // Row 0 is the newest event, the 0xFF one of 2 March, so the list is shown newest first.
        assertEquals("Unknown event", row(0));
        assertEquals(View.GONE, settings.findViewById(R.id.progress_overlay).getVisibility());
        assertEquals(0, app.lock.events.size());
        assertEquals(DeviceBatteryState.Good, app.device().getBattery()); // the newest event's

        download(new StandInLock.Event(CARD, 0x00, 2024, 3, 3, 7, 0, 1));
        assertEquals(4, list().getChildCount());
        assertEquals("Door opened", row(0)); // a later download goes above, newest first
        assertEquals("Unknown event", row(1));

        SearchView search = (SearchView) ((Toolbar) settings.findViewById(R.id.settingsToolbar)).getMenu().findItem(R.id.searchEventItem).getActionView();
        // Passing false does not submit the query, yet the list is still filtered: only the 0x03
        // event, "Access denied", matches.
        search.setQuery("denied", false);
        assertEquals(1, list().getChildCount());
        assertEquals("Access denied", row(0));

        // reset drops the singletons, so Devices reads from storage again. The four events and the
        // last battery state must still be there.
        AppState.reset();
        assertEquals(4, Devices.instance().deviceWithUid(AppWithLock.LOCK_UID).events().size());
        assertEquals(DeviceBatteryState.Sufficient, Devices.instance().deviceWithUid(AppWithLock.LOCK_UID).getBattery());
    }

    @Test
    public void sendWritesTheEventListAndOffersItByMail() throws Exception {
        download(new StandInLock.Event(CARD, 0x00, 2024, 3, 1, 8, 15, 3),
                new StandInLock.Event(CARD, 0x03, 2024, 3, 1, 9, 30, 3));
        // A mail activity is registered with an ACTION_SEND filter in the default category, so the
        // send resolves and is recorded as started.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(mail);
        // Robolectric resolves the ACTION_SEND itself, not its mailto selector.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(mail, send);

        shadowOf(settings).clickMenuItem(R.id.sendEventsItem);
        Intent sent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The intent is ACTION_SEND with a selector whose data uses the mailto scheme, which
        // restricts the choice to mail apps.
        assertEquals("mailto", sent.getSelector().getData().getScheme());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The delimiter "\\A" matches only at the start of input, so next() returns the whole
        // file.
        String file = new Scanner(settings.getContentResolver().openInputStream(uri), "UTF-8").useDelimiter("\\A").next();
        String n = System.lineSeparator();
        // The file starts with a byte-order mark. It lists the events newest first, one per line
        // with the platform line separator, in semicolon-separated fields: date, time, event,
        // user, uid and battery.
        assertEquals("\uFEFF01.03.2024;09:30;Access denied;Unknown user;C" + CARD + ";Excellent" + n
                + "01.03.2024;08:15;Door opened;Unknown user;C" + CARD + ";Excellent" + n, file);
    }

    @Test
    public void anEventOfAnUnknownUserOffersAddingThatUser() throws Exception {
        download(new StandInLock.Event(CARD, 0x03, 2024, 3, 1, 9, 30, 3));
        // Clicking the row only records the details intent, so the activity is built from it here.
        list().getChildAt(0).performClick();
        Intent detailsIntent = shadowOf(settings).getNextStartedActivity();
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, detailsIntent).setup().get();
        LinearLayout rows = details.findViewById(R.id.eventDetailsContainerLayout);
        // Row 2 shows date and time in one value. Row 5's add button is visible because no user
        // has this card's uid yet.
        assertEquals("01.03.2024, 09:30", ((TextView) rows.getChildAt(2).findViewById(R.id.editItemValue)).getText().toString());
        View add = rows.getChildAt(5).findViewById(R.id.actionButton);
        assertEquals(View.VISIBLE, add.getVisibility());

        add.performClick();
        Intent editIntent = shadowOf(details).getNextStartedActivity();
        // With -1 as the default, a missing extra fails the assert.
        assertEquals(UserEditMode.RestrictedNew.value(), editIntent.getIntExtra("USER_EDIT_MODE", -1));
        EditUserActivity edit = Robolectric.buildActivity(EditUserActivity.class, editIntent).setup().get();
        ((LinearLayout) edit.findViewById(R.id.userDetailsContainerLayout)).getChildAt(1).performClick();
        assertTrue(AppWithLock.type("Anna"));
        shadowOf(edit).clickMenuItem(R.id.user_edit_save);
        // Robolectric does not pass results between activities, so the edit screen's result is
        // handed to the details screen here.
        shadowOf(details).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        // The added user gets the uid "C" plus the card and a permission on this lock.
        assertEquals("Anna", Users.instance().getUserWithUid("C" + CARD).getName());
        assertTrue(app.device().hasUserDevicePermissionForUser(Users.instance().getUserWithUid("C" + CARD)));
    }
}
