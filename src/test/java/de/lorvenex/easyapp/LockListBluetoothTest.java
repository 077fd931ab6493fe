package de.lorvenex.easyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.DevicePassphraseManager;
import de.lorvenex.easyapp.data.devices.DeviceType;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.users.UserRole;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.stubs.StandInLock;

@RunWith(RobolectricTestRunner.class)
public class LockListBluetoothTest {

    /**
     * Formats a string resource of the running application with the given arguments, so expected
     * alerts follow the app's own resources instead of hard-coded text.
     */
    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void opensTheDoorOfTheLockInRange() throws Exception {
        AppWithLock app = new AppWithLock();
        // Puts the phone's own raw UID on the lock's user list so the lock accepts it; without
        // this, the open attempt would not reach a released door.
        app.lock.users.add(new StandInLock.User(2, AppWithLock.localRawUid(), false));
        app.open();
        assertEquals(1, app.lock.doorsOpened);
        // The success alert is formatted with the lock's name, "Front door".
        assertEquals(string(R.string.open_result_released, "Front door"), AppWithLock.takeAlertMessage());
    }

    @Test
    public void aLockWhoseKeyTheAppDoesNotKnowIsRefusedAfterEveryKeyWasTried() throws Exception {
        AppWithLock app = new AppWithLock();
        app.lock.users.add(new StandInLock.User(2, AppWithLock.localRawUid(), false));
        // Points the device at a stored passphrase that no longer matches the lock, so the first
        // attempt fails and the remaining keys are tried in turn.
        app.device().setKeyIndex(DevicePassphraseManager.instance().insertPassPhrase("old passphrase"));
        app.lock.setPassphrase("new passphrase");
        app.open();
        // The Device's key, then the stored key and the default key of the key loop.
        assertEquals(Arrays.asList("AC", "AC", "AC"), app.lock.frames);
        // All three attempts failed, so the door stays shut and the authentication error is shown
        // instead of the released message.
        assertEquals(0, app.lock.doorsOpened);
        assertEquals(string(R.string.connection_error_authentication), AppWithLock.takeAlertMessage());
    }

    @Test
    public void aLinkLostJustAfterTheCheckOfAnUnknownUserDoesNotKeepTheLockFromOpeningLater() throws Exception {
        AppWithLock app = new AppWithLock();
        // The lock does not know the local user yet, and goes out of range just as it answers the check.
        app.lockList.findViewById(R.id.openLockButton).performClick();
        // Runs main-looper tasks one at a time until that frame appears, with a 5000 ms cap on the
        // uptime clock so the loop cannot hang if the frame never comes.
        long end = SystemClock.uptimeMillis() + 5000;
        while (!app.lock.frames.contains("CA") && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The link is cut right after that frame; the following 10000 ms let the app notice and
        // show the interruption alert.
        app.lock.dropLink();
        AppWithLock.run(10000);
        assertEquals(string(R.string.alert_connection_interrupted_message), AppWithLock.takeAlertMessage());
        // Back in range, with the user added.
        app.lock.users.add(new StandInLock.User(2, AppWithLock.localRawUid(), false));
        // Advertising again at -60 brings the lock back into range; the door must then open, so
        // the lost link left nothing behind that blocks a later attempt.
        app.lock.advertise(-60);
        app.open();
        assertEquals(1, app.lock.doorsOpened);
    }

    @Test
    public void theKeyLoopFindsTheStoredPassphraseOfTheLockAndKeepsItsIndex() throws Exception {
        AppWithLock app = new AppWithLock();
        app.lock.users.add(new StandInLock.User(2, AppWithLock.localRawUid(), false));
        // The lock's passphrase is inserted first and another one after it, so the key loop must
        // find the right stored entry by trying it.
        int index = DevicePassphraseManager.instance().insertPassPhrase("lock passphrase");
        DevicePassphraseManager.instance().insertPassPhrase("other passphrase");
        app.lock.setPassphrase("lock passphrase");
        app.open();
        assertEquals(1, app.lock.doorsOpened);
        // After the reset the device is looked up again, so the assertion checks the key index
        // that survived the reset rather than an in-memory value.
        AppState.reset();
        assertEquals(Integer.valueOf(index), Devices.instance().deviceWithUid(AppWithLock.LOCK_UID).getKeyIndex());
    }

    @Test
    public void firstContactAsAdminInProgrammingModeDownloadsTheLocksData() throws Exception {
        AppWithLock app = new AppWithLock();
        // The local user as the lock's admin, together with programming mode, leads to the
        // download offer instead of an opening.
        app.lock.adminUid = AppWithLock.localRawUid();
        app.lock.progMode = true;
        app.lock.name = "Back door";
        app.lock.lockType = DeviceType.Reader.value();
        app.lock.version = "FM0002-1-07";
        // A card user whose raw UID is expected back with a "C" in front and the User role after
        // the download.
        app.lock.users.add(new StandInLock.User(1, "04A1B2C3D4E5F6", true));
        app.open();
        // First contact shows the download decision alert; the 10000 ms after it let the download
        // finish.
        assertEquals(string(R.string.alert_download_decision_message), AppWithLock.takeAlertMessage());
        AppWithLock.run(10000);
        Device device = app.device();
        assertEquals("Back door", device.getName());
        assertEquals(DeviceType.Reader, device.getType());
        assertEquals("FM0002-1-07", device.getVersion());
        assertEquals(UserRole.User, device.userDevicePermissionForUserWithUid("C04A1B2C3D4E5F6").getRole());
        assertTrue(device.isUserAdminForDevice(Users.instance().getLocalUser()));
        // Downloading the lock's data must not open the door.
        assertEquals(0, app.lock.doorsOpened);
    }

    @Test
    public void aPairedLockThatFellOutOfRangeIsRefused() throws Exception {
        AppWithLock app = new AppWithLock();
        // Unpaired locks out of range leave the list; a paired one stays, dimmed.
        app.pairAsAdmin();
        AppWithLock.run(31000);
        app.open();
        assertEquals(string(R.string.alert_out_of_range_message, "Front door"), AppWithLock.takeAlertMessage());
        // No frame at all may be sent to a lock the app already holds out of range.
        assertTrue(app.lock.frames.isEmpty());
    }
}
