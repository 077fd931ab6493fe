package de.lorvenex.easyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.lorvenex.easyapp.activities.device_settings.DeviceSettingsActivity;
import de.lorvenex.easyapp.activities.device_settings.fragments.user.EditUserActivity;
import de.lorvenex.easyapp.activities.device_settings.fragments.user.UserTabFragment;
import de.lorvenex.easyapp.activities.device_settings.fragments.user.UserEditMode;
import de.lorvenex.easyapp.activities.device_settings.fragments.user.adapter.UserItemsRecyclerViewAdapter;
import de.lorvenex.easyapp.data.users.Permission;
import de.lorvenex.easyapp.data.users.TokenType;
import de.lorvenex.easyapp.data.users.UserRole;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.stubs.StandInLock;
import de.lorvenex.easyapp.utils.parameter_list.EnumerationSpinner;

@RunWith(RobolectricTestRunner.class)
public class UserTabTest {
    /**
     * Set by openUserTab and used by the other helpers, so each test calls it first.
     */
    private AppWithLock app;
    private DeviceSettingsActivity settings;

    /** The lock list's device settings for the stand-in lock, on its users tab; the key prompt is declined. */
    private void openUserTab(StandInLock.User... lockUsers) throws Exception {
        app = new AppWithLock();
        app.pairAsAdmin();
        // The users are put on the lock after pairing and before the settings open.
        for (StandInLock.User user : lockUsers) {
            app.lock.users.add(user);
        }
        settings = app.openLockSettings();
        // The key prompt shown when the settings open is declined with its negative button; the
        // following 100 ms let the screen settle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppWithLock.run(100);
    }

    /** Runs a menu item of the tab that asks first, confirms, and lets the transfer run. */
    private void transfer(int menuItem) {
        shadowOf(settings).clickMenuItem(menuItem);
        AppWithLock.takeAlertMessage();
        // 10000 ms of run time cover the whole exchange with the lock.
        AppWithLock.run(10000);
    }

    private UserTabFragment tab() {
        // The users tab is the first fragment of the settings activity.
        return (UserTabFragment) settings.getSupportFragmentManager().getFragments().get(0);
    }

    /** A list of the tab, laid out so that its rows exist. */
    private RecyclerView list(int id) {
        // Laying the list out makes findViewHolderForAdapterPosition find rows.
        return AppWithLock.laidOut(tab().getView().findViewById(id));
    }

    /**
     * Collects the view and every descendant that is an instance of type, depth first in child
     * order, so an index into the result follows the layout order.
     */
    private static List<View> views(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Picks an entry in a spinner of the edit screen (0 token type, 1 permission) as its closing popup reports it. */
    private static void select(Activity edit, int spinner, int position) {
        // Spinner 0 is the first EnumerationSpinner in that order and spinner 1 the second.
        EnumerationSpinner view = (EnumerationSpinner) views(edit.findViewById(R.id.userDetailsContainerLayout), EnumerationSpinner.class).get(spinner);
        view.setSelection(position);
        // The closed event comes after setSelection, so it reports the entry already set.
        view.performClosedEvent();
    }

    /** Taps a text field of the edit screen (0 name, 1 UID), which opens its input dialog. */
    private static void tapField(Activity edit, int field) {
        // Of the descendants with id editItemLayout, field are skipped and the next is clicked;
        // get() throws if there are too few.
        views(edit.findViewById(R.id.userDetailsContainerLayout), View.class).stream()
                .filter(v -> v.getId() == R.id.editItemLayout).skip(field).findFirst().get().performClick();
    }

    /** The edit screen the tab started last, created from its intent. */
    private EditUserActivity editScreen() {
        // peek leaves the started intent in the queue, so save can still take it with
        // getNextStartedActivityForResult.
        return Robolectric.buildActivity(EditUserActivity.class, shadowOf(settings).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** Saves the edit screen and hands its result to the tab. */
    private void save(EditUserActivity edit) {
        MenuItem item = ((Toolbar) edit.findViewById(R.id.userDetailsToolbar)).getMenu().findItem(R.id.user_edit_save);
        // Saving is only possible once the required fields are filled, so a disabled item fails
        // here.
        assertTrue(item.isEnabled());
        edit.onOptionsItemSelected(item);
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        // The request the tab started is answered with the edit screen's result code and intent,
        // as the system does when that screen finishes.
        shadowOf(settings).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    private static View row(RecyclerView list, int position) {
        // Throws if the row at that position is not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void addedUserIsUploadedWithItsPermission() throws Exception {
        openUserTab();
        shadowOf(settings).clickMenuItem(R.id.newUserItem);
        EditUserActivity edit = editScreen();
        tapField(edit, 0);
        // type enters text in the open input dialog; true means it was taken.
        assertTrue(AppWithLock.type("Anna"));
        select(edit, 0, 0);
        tapField(edit, 1);
        // The UID "12ab" reaches the lock padded to 14 upper-case hex digits, "000000000012AB".
        assertTrue(AppWithLock.type("12ab"));
        // Permission position 2 makes the lock user continuous, and the lock receives token type
        // 1.
        select(edit, 1, 2);
        save(edit);

        // The new user stays local, marked unsaved, until the upload.
        assertTrue(app.device().hasUnsavedUserPermissionsChanges());
        assertEquals("Anna", ((TextView) row(list(R.id.userCardsRecyclerView), 0).findViewById(R.id.userNameValue)).getText().toString());

        transfer(R.id.uploadPermissionsItem);
        assertEquals(1, app.lock.users.size());
        assertEquals("000000000012AB", app.lock.users.get(0).uid);
        assertEquals(1, app.lock.users.get(0).tokenType);
        assertTrue(app.lock.users.get(0).continuous);
        // The upload clears the unsaved flag.
        assertFalse(app.device().hasUnsavedUserPermissionsChanges());
        // The progress overlay is hidden again once the transfer ends.
        assertEquals(View.GONE, settings.findViewById(R.id.progress_overlay).getVisibility());
    }

    @Test
    public void aNameSuggestionPickedInACancelledDialogIsNotTakenForTheNameTypedLater() throws Exception {
        openUserTab();
        // A stored card user named Bert supplies the name suggestion.
        Users.instance().insertRawUserUid("0102030405060A", TokenType.Card, "Bert");
        shadowOf(settings).clickMenuItem(R.id.newUserItem);
        EditUserActivity edit = editScreen();
        // The card token type is chosen by passing its value as the position.
        select(edit, 0, TokenType.Card.value());
        tapField(edit, 1);
        assertTrue(AppWithLock.type("12ab"));
        tapField(edit, 0);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((AutoCompleteTextView) dialog.getCurrentFocus()).getOnItemClickListener().onItemClick(null, null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tapField(edit, 0);
        // The name typed after the cancelled dialog must be the one saved for the new user.
        assertTrue(AppWithLock.type("Carla"));
        save(edit);

        // Bert keeps his name and the new card user "C000000000012AB" is named Carla and holds a
        // permission on the device.
        assertEquals("Bert", Users.instance().getUserWithUid("C0102030405060A").getName());
        assertEquals("Carla", Users.instance().getUserWithUid("C000000000012AB").getName());
        assertTrue(app.device().hasUserDevicePermissionForUser(Users.instance().getUserWithUid("C000000000012AB")));
    }

    @Test
    public void downloadBringsTheLocksUsersIntoTheTab() throws Exception {
        openUserTab(new StandInLock.User(1, "0102030405060A", false), new StandInLock.User(2, "11223344556677", true));
        // Master and passage cards join the listed users; after the download the tab shows three
        // cards and two mobiles.
        app.lock.masterCard = "A1A2A3A4A5A6A7";
        app.lock.passageCard = "B1B2B3B4B5B6B7";
        transfer(R.id.downloadPermissionsItem);

        assertEquals(2, list(R.id.userMobilesRecyclerView).getAdapter().getItemCount());
        assertEquals(3, list(R.id.userCardsRecyclerView).getAdapter().getItemCount());
        // The lock user flagged continuous becomes ContinuouslyPermitted.
        assertEquals(Permission.ContinuouslyPermitted, app.device().userDevicePermissionForUserWithUid("M11223344556677").getPermission());
        // The master card gets the Master role, and the local user's mobile entry the Admin role.
        assertEquals(UserRole.Master, app.device().userDevicePermissionForUserWithUid("CA1A2A3A4A5A6A7").getRole());
        assertEquals(UserRole.Admin, app.device().userDevicePermissionForUserWithUid("M" + AppWithLock.localRawUid()).getRole());
        assertEquals(View.GONE, settings.findViewById(R.id.progress_overlay).getVisibility());
    }

    @Test
    public void swipedUserIsRemovedOnOkOnlyAndIsGoneFromTheLockAfterUpload() throws Exception {
        openUserTab(new StandInLock.User(1, "0102030405060A", false), new StandInLock.User(1, "0102030405060B", false));
        transfer(R.id.downloadPermissionsItem);
        RecyclerView cards = list(R.id.userCardsRecyclerView);
        RecyclerView.ViewHolder swiped = cards.findViewHolderForAdapterPosition(0);
        // The UID is kept to check later that this user is no longer on the lock.
        String swipedUid = ((UserItemsRecyclerViewAdapter.ViewHolder) swiped).getUserDevicePermission().getUserUid();

        // The swipe callback is called directly; declining its dialog with the negative button
        // must keep both rows.
        tab().onSwiped(swiped, ItemTouchHelper.LEFT, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppWithLock.run(100);
        assertEquals(2, cards.getAdapter().getItemCount());

        // Swiping again and taking the alert removes the row from the list.
        tab().onSwiped(swiped, ItemTouchHelper.LEFT, 0);
        AppWithLock.takeAlertMessage();
        assertEquals(1, cards.getAdapter().getItemCount());
        transfer(R.id.uploadPermissionsItem);
        assertEquals(1, app.lock.users.size());
        // The stored UID carries a prefix, so endsWith compares it with the raw UID on the lock.
        assertFalse(swipedUid.endsWith(app.lock.users.get(0).uid));
    }

    @Test
    public void tappedRowIsEditedAndTheAdminRowOnlyRestrictedly() throws Exception {
        openUserTab(new StandInLock.User(1, "0102030405060A", false));
        transfer(R.id.downloadPermissionsItem);
        // The first mobile row opens its editor in restricted mode.
        row(list(R.id.userMobilesRecyclerView), 0).findViewById(R.id.view_foreground).performClick();
        // Taking this intent out of the queue leaves the card row's intent next for editScreen.
        assertEquals(UserEditMode.RestrictedEdit.value(), shadowOf(settings).getNextStartedActivityForResult().intent.getIntExtra(EditUserActivity.EDIT_MODE, -1));

        row(list(R.id.userCardsRecyclerView), 0).findViewById(R.id.view_foreground).performClick();
        EditUserActivity edit = editScreen();
        assertEquals(UserEditMode.Edit.value(), edit.getIntent().getIntExtra(EditUserActivity.EDIT_MODE, -1));
        tapField(edit, 0);
        assertTrue(AppWithLock.type("Bea"));
        // Permission position 2 shows as ContinuouslyPermitted at the start of the row's UID text.
        select(edit, 1, 2);
        save(edit);

        View row = row(list(R.id.userCardsRecyclerView), 0);
        assertEquals("Bea", ((TextView) row.findViewById(R.id.userNameValue)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.userUidValue)).getText().toString().startsWith(Permission.ContinuouslyPermitted.toString()));
    }

    @Test
    public void uidAlreadyOnTheLockIsRefused() throws Exception {
        openUserTab();
        shadowOf(settings).clickMenuItem(R.id.newUserItem);
        EditUserActivity edit = editScreen();
        // A new mobile user given the phone's own raw UID clashes with an existing user.
        select(edit, 0, TokenType.Mobile.value());
        tapField(edit, 1);

        // The dialog refuses the UID, so type returns false.
        assertFalse(AppWithLock.type(AppWithLock.localRawUid()));
        // The open dialog must show the "UID exists" message among its text views.
        assertTrue(views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(v -> ((TextView) v).getText().toString().equals(edit.getString(R.string.user_view_id_exists))));
    }
}
