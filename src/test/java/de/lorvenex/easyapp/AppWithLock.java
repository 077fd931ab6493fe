package de.lorvenex.easyapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import de.lorvenex.easyapp.activities.device_settings.DeviceSettingsActivity;
import de.lorvenex.easyapp.activities.locklist.OpenLockActivity;
import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.devices.UserDevicePermission;
import de.lorvenex.easyapp.data.setup.Globals;
import de.lorvenex.easyapp.data.users.Permission;
import de.lorvenex.easyapp.data.users.UserRole;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.stubs.StandInKeyStore;
import de.lorvenex.easyapp.stubs.StandInLock;

/**
 * The app started on its lock list, with Bluetooth on, the scan permitted and one stand-in lock in
 * range, as a person finds it on a phone next to a lock.
 */
public class AppWithLock {
    public static final String LOCK_ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * The address without its colons; device() finds the lock by this uid.
     */
    public static final String LOCK_UID = "AABBCCDDEE01";

    public final StandInLock lock;
    public final ActivityController<OpenLockActivity> lockListController;
    public final OpenLockActivity lockList;

    public AppWithLock() throws Exception {
        // Comes first, so that every singleton used below belongs to this test's Application.
        AppState.reset();
        StandInKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The lock list's scan needs both the location permission and an enabled adapter.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Globals.setHasAcceptedPrivacyPolicy(app, true);
        lock = new StandInLock(LOCK_ADDRESS, "Front door");
        lockListController = Robolectric.buildActivity(OpenLockActivity.class).setup();
        lockList = lockListController.get();
        // The lock starts advertising only once the list exists; the 100 ms let the list take it
        // up.
        lock.advertise(-60);
        run(100);
    }

    /** Lets the given time pass on the main looper, in small steps as a phone's clock does. */
    public static void run(long milliseconds) {
        // Time goes in 50 ms steps and rounds up to whole steps: 120 ms runs three steps, 150 ms.
        for (long passed = 0; passed < milliseconds; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public Device device() {
        return Devices.instance().deviceWithUid(LOCK_UID);
    }

    /** The local user's uid without its one-letter prefix, as the lock stores it. */
    public static String localRawUid() {
        // Drops the first character: a uid "X123" gives "123".
        return Users.instance().getLocalUser().getUid().substring(1);
    }

    /** Makes the local user the lock's administrator, in the lock and in the app, with the lock in programming mode. */
    public void pairAsAdmin() {
        lock.adminUid = localRawUid();
        lock.progMode = true;
        UserDevicePermission admin = new UserDevicePermission();
        admin.setUserUid(Users.instance().getLocalUser().getUid());
        admin.setRole(UserRole.Admin);
        admin.setPermission(Permission.ContinuouslyPermitted);
        device().addUserDevicePermission(admin);
        // The permission counts as already saved, so the app holds no pending permission changes
        // before it is written to file.
        device().resetHasUnsavedUserPermissionsChanges();
        Devices.instance().saveToFile();
    }

    /** Taps the lock list's open button and waits until the connection is over. */
    public void open() {
        lockList.findViewById(R.id.openLockButton).performClick();
        // Ten seconds of looper time is the budget for the whole connection.
        run(10000);
    }

    /** Opens the lock settings from the lock list's menu, as its admin does; the lock list stays beneath, stopped. */
    public DeviceSettingsActivity openLockSettings() {
        shadowOf(lockList).clickMenuItem(R.id.deviceSettingsItem);
        Intent intent = shadowOf(lockList).getNextStartedActivity();
        // Robolectric does not start the next activity itself, so the list is paused and stopped
        // as the platform would, and the settings screen is built by hand.
        lockListController.pause().stop();
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup().get();
        run(100);
        return settings;
    }

    /** Lays a list out, so that its rows exist. */
    public static RecyclerView laidOut(RecyclerView list) {
        // measure(0, 0) asks for an unconstrained size; the 1000 by 2000 layout then creates only
        // the rows that fit in it.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** Types into the input dialog shown last and presses OK if that is enabled; tells whether it was. */
    public static boolean type(String text) {
        // The last dialog must be an appcompat one whose focused view is its text field.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCurrentFocus()).setText(text);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A disabled OK means the dialog refuses the text; the dialog then stays open for the
        // caller.
        if (ok.isEnabled()) {
            ok.performClick();
            run(100);
        }
        return ok.isEnabled();
    }

    /** The message of the dialog shown last, or null; the dialog is closed with its first button. */
    public static String takeAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none, so a second call without a new dialog returns null.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Closing it here lets the next call see the following dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        return message;
    }
}
