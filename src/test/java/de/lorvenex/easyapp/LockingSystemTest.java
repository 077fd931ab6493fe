/*
 * Checks how stored locks survive a restart of the lock list, the app going to the background, and
 * a password-protected backup round trip. storedLock builds a device with an Admin permission for
 * the local user, a card user, one event, unsaved changes and both key indexes, appends it to
 * Devices and saves the file. Tests compare the device's JSON before and after, read the list's
 * rows, or call AppState.reset() to see what reached storage.
 */
package de.lorvenex.easyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.lorvenex.easyapp.data.LockingSystemDatabase;
import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.DeviceBatteryState;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.devices.UserDevicePermission;
import de.lorvenex.easyapp.data.devices.events.Event;
import de.lorvenex.easyapp.data.devices.events.EventCode;
import de.lorvenex.easyapp.data.devices.events.EventDateTime;
import de.lorvenex.easyapp.data.users.Permission;
import de.lorvenex.easyapp.data.users.TokenType;
import de.lorvenex.easyapp.data.users.User;
import de.lorvenex.easyapp.data.users.UserRole;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.stubs.StandInLock;

@RunWith(RobolectricTestRunner.class)
public class LockingSystemTest {

    /**
     * Sets only the user's UID, role and permission on a new entry; the remaining fields keep
     * their defaults.
     */
    private static UserDevicePermission permission(User user, UserRole role, Permission permission) {
        UserDevicePermission userDevicePermission = new UserDevicePermission();
        userDevicePermission.setUserUid(user.getUid());
        userDevicePermission.setRole(role);
        userDevicePermission.setPermission(permission);
        return userDevicePermission;
    }

    /** A lock the local user administers, with another user, an event, unsaved changes and both key indexes. */
    private static Device storedLock(String uid, String name) {
        User me = Users.instance().getLocalUser();
        // insertRawUserUid returns the card user whose UID is used below in both the permission
        // and the event.
        User card = Users.instance().insertRawUserUid("00000000000A01", TokenType.Card, "Anna");
        Device device = new Device(uid, name);
        device.addUserDevicePermission(permission(me, UserRole.Admin, Permission.ContinuouslyPermitted));
        device.addUserDevicePermission(permission(card, UserRole.User, Permission.Permitted));
        // Event code 0x10 with a fixed date and Good battery, attributed to the card user, gives
        // the backup test exactly one event to count.
        device.events().add(new Event(EventCode.fromValue(0x10), new EventDateTime(2024, 5, 6, 7, 8), DeviceBatteryState.Good, card.getUid()));
        device.setUnlockTime(9);
        // Key index 0 and new key index 1; after a backup restore the first is expected to stay
        // and the second to be null.
        device.setKeyIndex(0);
        device.setNewKeyIndex(1);
        Devices.instance().appendDevice(device);
        // Saving right after appending writes the lock to disk, so a new lock list or a reset
        // reads it back.
        Devices.instance().saveToFile();
        return device;
    }

    @Test
    public void locksAreKeptAcrossRestartsAndListedByNameStateAndSignal() throws Exception {
        AppWithLock app = new AppWithLock();
        // The JSON string of the fresh lock is the reference the restored copy must equal
        // character for character.
        String saved = storedLock("AABBCCDDEE02", "Back door").toJSONObject().toString();
        // The first lock list is taken down through pause, stop and destroy before a second
        // AppWithLock is built, as a real restart would do.
        app.lockListController.pause().stop().destroy();

        app = new AppWithLock();
        Device restored = Devices.instance().deviceWithUid("AABBCCDDEE02");
        assertEquals(saved, restored.toJSONObject().toString());
        // Both unsaved-change flags outlive the restart, unlike after a backup restore.
        assertTrue(restored.hasUnsavedParameterChanges() && restored.hasUnsavedUserPermissionsChanges());

        // The stored lock comes into range with a stronger signal than the first one.
        new StandInLock("AA:BB:CC:DD:EE:02", "Back door").advertise(-40);
        // 100 ms let the scan result reach the list before it is read.
        AppWithLock.run(100);
        // laidOut lays the RecyclerView out so rows exist as children; child 0 is the top row.
        RecyclerView list = AppWithLock.laidOut(app.lockList.findViewById(R.id.lockRecyclerView));
        TextView firstName = list.getChildAt(0).findViewById(R.id.lockName);
        TextView firstState = list.getChildAt(0).findViewById(R.id.stateText);
        assertEquals("Back door", firstName.getText().toString());
        // The state text reads the administrator label because the local user holds an Admin
        // permission on this lock.
        assertEquals(app.lockList.getString(R.string.administrator), firstState.getText().toString());
        // Front door, with the weaker signal, comes second.
        assertEquals("Front door", ((TextView) list.getChildAt(1).findViewById(R.id.lockName)).getText().toString());
    }

    @Test
    public void goingToTheBackgroundForgetsUnpairedLocksAndSavesTheOthers() throws Exception {
        AppWithLock app = new AppWithLock();
        // A second lock, never paired, comes into range.
        new StandInLock("AA:BB:CC:DD:EE:02", "Back door").advertise(-40);
        AppWithLock.run(100);
        app.pairAsAdmin(); // saves both locks
        // A turned phone makes the lock list anew; the old one no longer watches the app.
        app.lockListController.recreate();
        // The count stays at one after recreate, so the old list's observer is no longer
        // registered on the process lifecycle.
        assertEquals(1, ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount());
        // Pause and stop send the app to the background; the following 1000 ms let the saving run.
        app.lockListController.pause().stop();
        AppWithLock.run(1000);

        AppState.reset();
        // After the reset the unpaired lock is gone while the paired one is still stored.
        assertNull(Devices.instance().deviceWithUid("AABBCCDDEE02"));
        assertNotNull(Devices.instance().deviceWithUid(AppWithLock.LOCK_UID));
    }

    @Test
    public void backupRestoresOnlyWithItsPasswordAndWithoutTheLocalUsersPermissions() throws Exception {
        // Starts from a reset state before the lock is stored.
        AppState.reset();
        storedLock("AABBCCDDEE02", "Back door");
        User me = Users.instance().getLocalUser();
        // The backup bytes are bound to "secret1"; restoring them needs the same password.
        byte[] backup = LockingSystemDatabase.instance().getBackupData("secret1");

        // A wrong password makes restoreBackupData return false.
        assertFalse(LockingSystemDatabase.instance().restoreBackupData("secret2", backup));
        assertTrue(LockingSystemDatabase.instance().restoreBackupData("secret1", backup));

        Device restored = Devices.instance().deviceWithUid("AABBCCDDEE02");
        // The local user's Admin permission is not restored, leaving only the card user's entry.
        assertNull(restored.userDevicePermissionForUser(me));
        assertEquals(1, restored.getUserDevicePermissions().size());
        assertEquals(1, restored.events().size());
        // The restored device carries no unsaved-change flags and no pending new key index, while
        // the current key index 0 is kept.
        assertFalse(restored.hasUnsavedParameterChanges() || restored.hasUnsavedUserPermissionsChanges());
        assertEquals(Integer.valueOf(0), restored.getKeyIndex());
        assertNull(restored.getNewKeyIndex());
        // The local user after the restore is the same as before it.
        assertEquals(me, Users.instance().getLocalUser());
    }
}
