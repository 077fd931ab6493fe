/*
 * Robolectric tests of the lock settings screen. Each test builds an AppWithLock, makes the local
 * user admin and opens settings from the lock list's menu. The first alert, which offers to set a
 * crypto key, is dismissed before anything else. The tests drive the screen through menu handlers,
 * rows found by their titles and input dialogs, and let looper time run so each Bluetooth exchange
 * finishes. They then compare the app's Device, the lock object's fields and the stored keys.
 */
package de.lorvenex.easyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import de.lorvenex.easyapp.activities.device_settings.DeviceSettingsActivity;
import de.lorvenex.easyapp.activities.device_settings.fragments.info.DoorInfoTabFragment;
import de.lorvenex.easyapp.activities.device_settings.fragments.settings.SettingsTabFragment;
import de.lorvenex.easyapp.data.devices.BluetoothOption;
import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.DevicePassphraseManager;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.stubs.StandInLock;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    /** A text field whose keyboard shows the typed characters plainly and neither suggests nor learns words. */
    private static final int PLAIN_TEXT_FIELD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

    /**
     * Resolves the string through the current test's Application, so expected texts follow the
     * app's resources and are not copied into the tests.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Returns the first attached fragment of the given class, or null. Callers use the result
     * directly, so a tab that is not attached yet fails with a NullPointerException.
     */
    private static <T extends Fragment> T tab(DeviceSettingsActivity settings, Class<T> type) {
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Taps the parameter row with the given title. */
    private static void tapRow(View root, String title) {
        // Searches the whole view tree depth first and clicks the direct parent of each TextView
        // whose text matches, so a row's title must sit directly inside the view that handles the
        // click. Every match is clicked.
        if (root instanceof TextView && title.equals(((TextView) root).getText().toString())) {
            ((View) root.getParent()).performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                tapRow(((ViewGroup) root).getChildAt(i), title);
            }
        }
    }

    @Test
    public void parametersComeDownFromTheLockAndGoBackUp() throws Exception {
        AppWithLock app = new AppWithLock();
        app.pairAsAdmin();
        // These values are set in the lock before the screen opens, so the download can be seen
        // replacing the device's values with them.
        app.lock.name = "Back door";
        app.lock.releaseTime = 9;
        app.lock.soundOn = false;
        app.lock.toggleMode = true;
        // After the download these bytes must appear as BluetoothOption.HighPerformance. The row
        // edits below leave them alone, so the upload must send them back unchanged.
        app.lock.bluetoothParameter = new byte[]{0x00, 0x6A, 0x03};
        DeviceSettingsActivity settings = app.openLockSettings();
        // No key yet: the screen asks for one and moves to the options tab.
        assertEquals(string(R.string.alert_change_crypto_key_message), AppWithLock.takeAlertMessage());
        assertEquals(3, ((ViewPager) settings.findViewById(R.id.pager)).getCurrentItem());

        DoorInfoTabFragment doorInfo = tab(settings, DoorInfoTabFragment.class);
        // The fragment's menu handler is called directly. The confirmation alert is then accepted
        // with its first button, and 10 s of looper time let the download finish.
        doorInfo.onOptionsItemSelected(new RoboMenuItem(R.id.downloadDoorInfoItem));
        AppWithLock.takeAlertMessage();
        AppWithLock.run(10000);
        assertEquals("Back door", app.device().getName());
        assertEquals(9, app.device().getUnlockTime());
        assertFalse(app.device().isSoundOn());
        assertTrue(app.device().isContinuousUnlockModeActive());
        assertEquals(BluetoothOption.HighPerformance, app.device().getBluetoothOption());
        // The toolbar shows the downloaded name, not the name "Front door" the lock was created
        // with.
        assertEquals("Back door", ((Toolbar) settings.findViewById(R.id.settingsToolbar)).getTitle().toString());
        assertFalse(app.device().hasUnsavedParameterChanges());
        // A hidden progress overlay shows the screen has left its busy state after the transfer.
        assertEquals(View.GONE, settings.findViewById(R.id.progress_overlay).getVisibility());

        View rows = doorInfo.getView();
        tapRow(rows, string(R.string.door_info_door_name_title));
        assertEquals(PLAIN_TEXT_FIELD, ((TextView) ShadowDialog.getLatestDialog().getCurrentFocus()).getInputType());
        // type returns whether OK was enabled and pressed, which means the dialog accepted the
        // text.
        assertTrue(AppWithLock.type("Side door"));
        tapRow(rows, string(R.string.door_info_unlock_time_title));
        assertTrue(AppWithLock.type("12"));
        // A one-element array lets the lambda count calls, since a captured local must be
        // effectively final.
        int[] changes = {0};
        app.device().addParameterObserver(() -> changes[0]++);
        tapRow(rows, string(R.string.door_info_sound_on_unlock_title));
        // The observer is registered after the name and time edits, so the count covers only the
        // sound tap: exactly one change per tap.
        assertEquals(1, changes[0]); // one tap, one change
        // Tapping sound (false to true) and toggle mode (true to false) flips both, which the
        // upload assertions check as soundOn true and toggleMode false.
        tapRow(rows, string(R.string.door_info_toggle_mode_title));
        assertTrue(app.device().hasUnsavedParameterChanges());

        doorInfo.onOptionsItemSelected(new RoboMenuItem(R.id.uploadDoorInfoItem));
        AppWithLock.takeAlertMessage();
        AppWithLock.run(10000);
        assertEquals("Side door", app.lock.name);
        assertEquals(12, app.lock.releaseTime);
        assertTrue(app.lock.soundOn);
        assertFalse(app.lock.toggleMode);
        assertArrayEquals(new byte[]{0x00, 0x6A, 0x03}, app.lock.bluetoothParameter);
        assertFalse(app.device().hasUnsavedParameterChanges());
    }

    @Test
    public void aNewCryptoKeyGoesToTheLockAndOpensItNextTime() throws Exception {
        AppWithLock app = new AppWithLock();
        app.pairAsAdmin();
        // A second lock the local user also administers, with a passphrase already stored, so the
        // key dialog's copy list has an entry to offer.
        Device garage = new Device("AABBCCDDEE02", "Garage");
        // Reuses the lock's admin permission of the local user, making that user admin of the
        // second lock too.
        garage.addUserDevicePermission(app.device().userDevicePermissionForUser(Users.instance().getLocalUser()));
        garage.setKeyIndex(DevicePassphraseManager.instance().insertPassPhrase("Garage12345"));
        Devices.instance().appendDevice(garage);
        DeviceSettingsActivity settings = app.openLockSettings();
        AppWithLock.takeAlertMessage();

        tapRow(tab(settings, SettingsTabFragment.class).getView(), string(R.string.options_view_cryptokey_set));
        // "abc" is refused, OK stays disabled, and the dialog stays open for the steps below.
        assertFalse(AppWithLock.type("abc"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The copy list offers the key of the other lock the local user administers.
        AutoCompleteTextView input = (AutoCompleteTextView) dialog.getCurrentFocus();
        assertEquals(PLAIN_TEXT_FIELD, input.getInputType());
        assertEquals(2, input.getAdapter().getCount());
        // The listener is called directly with null views. Position 1 is the second lock's key, as
        // the next assert shows by the filled-in passphrase.
        input.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals("Garage12345", input.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppWithLock.run(100);
        // The first alert after OK is dismissed unchecked. The next one must be the transfer
        // confirmation, and takeAlertMessage accepts it.
        AppWithLock.takeAlertMessage();
        assertEquals(string(R.string.alert_transfer_cryptokey_message), AppWithLock.takeAlertMessage());
        AppWithLock.run(10000);
        // After the transfer no new key index is pending, the device uses the second lock's key
        // index, and the lock holds that key's bytes.
        assertNull(app.device().getNewKeyIndex());
        assertArrayEquals(DevicePassphraseManager.instance().keyForKeyIndex(garage.getKeyIndex()), app.lock.key);
        assertEquals(garage.getKeyIndex(), app.device().getKeyIndex());

        // The lock list comes back through restart and resume, as when settings closes on a phone.
        settings.finish();
        app.lockListController.restart().resume();
        // Programming mode is off and the recorded frames are cleared, so only this opening is
        // counted.
        app.lock.progMode = false;
        app.lock.frames.clear();
        app.open();
        assertEquals(1, app.lock.doorsOpened);
        // One door opening with exactly one "AC" frame shows the lock accepted the key it was
        // given.
        assertEquals(1, Collections.frequency(app.lock.frames, "AC"));
    }

    @Test
    public void anUnreadableKeyFileIsNotOverwritten() throws Exception {
        // The stored keys were written only partly.
        String partlyWritten = "[\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA\",\"AAAA";
        // The file is written before AppWithLock is built, so the cut-off content is on disk when
        // the app starts.
        File keyFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lorvenex_keys.json");
        Files.write(keyFile.toPath(), partlyWritten.getBytes());
        AppWithLock app = new AppWithLock();
        app.pairAsAdmin();
        DeviceSettingsActivity settings = app.openLockSettings();
        AppWithLock.takeAlertMessage();
        tapRow(tab(settings, SettingsTabFragment.class).getView(), string(R.string.options_view_cryptokey_set));
        assertTrue(AppWithLock.type("Secret12345"));
        assertEquals(string(R.string.alert_cryptokey_save_warning_message), AppWithLock.takeAlertMessage());
        // The new key is stored, and the unreadable keys stay on disk.
        assertEquals(1, DevicePassphraseManager.instance().keyCount());
        // Every file in the folder is checked, since the unreadable content may be kept under
        // another name. The test passes if any file still holds it byte for byte.
        boolean kept = false;
        for (File file : keyFile.getParentFile().listFiles()) {
            kept |= partlyWritten.equals(new String(Files.readAllBytes(file.toPath())));
        }
        assertTrue(kept);
    }

    /** Runs an action of the options tab, confirmed; the screen closes and the local user is no longer admin. */
    private static void runOptionToTheEnd(AppWithLock app, int title) {
        app.pairAsAdmin();
        DeviceSettingsActivity settings = app.openLockSettings();
        AppWithLock.takeAlertMessage();
        // The option row is tapped by its title. Its confirmation is accepted, and 10 s let the
        // exchange with the lock finish.
        tapRow(tab(settings, SettingsTabFragment.class).getView(), string(title));
        AppWithLock.takeAlertMessage();
        AppWithLock.run(10000);
        // Afterwards the screen is finishing, the device no longer lists the local user as admin,
        // and the lock has no admin uid.
        assertTrue(settings.isFinishing());
        assertFalse(app.device().isUserAdminForDevice(Users.instance().getLocalUser()));
        assertNull(app.lock.adminUid);
    }

    @Test
    public void adminRightsTransferRemovesTheLocalAdmin() throws Exception {
        AppWithLock app = new AppWithLock();
        runOptionToTheEnd(app, R.string.options_view_transfer_admin_rights);
    }

    @Test
    public void factoryResetForgetsTheLock() throws Exception {
        AppWithLock app = new AppWithLock();
        // The lock and the app share a non-default passphrase before the reset. After the reset
        // the lock is back on DEFAULT_KEY, and the device has neither permissions nor a key index.
        app.lock.setPassphrase("Secret12345");
        app.device().setKeyIndex(DevicePassphraseManager.instance().insertPassPhrase("Secret12345"));
        runOptionToTheEnd(app, R.string.options_view_reset_to_factory_defaults);
        assertArrayEquals(StandInLock.DEFAULT_KEY, app.lock.key);
        assertTrue(app.device().getUserDevicePermissions().isEmpty());
        assertNull(app.device().getKeyIndex());
    }

    @Test
    public void aTransferTheLockRefusesEndsWithTheProgrammingModeMessage() throws Exception {
        AppWithLock app = new AppWithLock();
        app.pairAsAdmin();
        // The lock is out of programming mode, so the download is refused.
        app.lock.progMode = false;
        DeviceSettingsActivity settings = app.openLockSettings();
        AppWithLock.takeAlertMessage();
        DoorInfoTabFragment doorInfo = tab(settings, DoorInfoTabFragment.class);
        // Two attempts: the first is refused for the missing programming mode, the second runs
        // after the lock has a different admin uid and programming mode is back on. Both must end
        // with the programming mode message and a hidden overlay.
        for (int attempt = 0; attempt < 2; attempt++) {
            doorInfo.onOptionsItemSelected(new RoboMenuItem(R.id.downloadDoorInfoItem));
            AppWithLock.takeAlertMessage();
            AppWithLock.run(10000);
            assertEquals(string(R.string.connection_error_prog_mode_required), AppWithLock.takeAlertMessage());
            assertEquals(View.GONE, settings.findViewById(R.id.progress_overlay).getVisibility());
            // Then the local user is no longer the lock's admin.
            app.lock.progMode = true;
            app.lock.adminUid = "00000000000001";
        }
    }
}
