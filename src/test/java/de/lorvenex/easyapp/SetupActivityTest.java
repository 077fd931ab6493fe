/*
 * Exercises the settings screen opened from the lock list: options saved on leaving, a change of
 * language, and database backup and restore through pickers and content URIs. Helpers find a
 * settings row by its title text, drive spinners and the password dialog, and press the toolbar's
 * back arrow. stored() resets the app state and reads the options again, showing what reached
 * storage. Folder is a small document provider whose single created file goes into an in-memory
 * stream. restore() walks the whole restore flow, from the confirmation dialog and password to a
 * picked file served by the shadow content resolver, and returns the alert shown.
 */
package de.lorvenex.easyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

import de.lorvenex.easyapp.activities.setup.SetupActivity;
import de.lorvenex.easyapp.data.setup.BatteryDisplayMode;
import de.lorvenex.easyapp.data.setup.Globals;
import de.lorvenex.easyapp.data.setup.Language;
import de.lorvenex.easyapp.data.setup.RSSIDisplayOptions;
import de.lorvenex.easyapp.data.setup.SetupDatabase;
import de.lorvenex.easyapp.utils.LocaleHelper;
import de.lorvenex.easyapp.utils.parameter_list.EnumerationSpinner;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /**
     * Set at the start of each test; openSettings reads its lock list.
     */
    private AppWithLock app;

    /** Opens the settings from the lock list's menu. */
    private SetupActivity openSettings() {
        // The menu click makes the lock list start the settings for a result; that intent is taken
        // so SetupActivity is built with the same extras the app passes.
        shadowOf(app.lockList).clickMenuItem(R.id.appSettingsItem);
        Intent intent = shadowOf(app.lockList).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
    }

    /** The row showing the given title; a spinner row's title shows in its closed field. */
    private static View row(Activity setup, int title) {
        // Each child of the container is searched separately, and the first whose subtree shows
        // the title text is returned.
        LinearLayout rows = setup.findViewById(R.id.setupContainerLayout);
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // found is shared across rows, but it stays empty until a row matches, so the row
            // returned is the one holding the text.
            rows.getChildAt(i).findViewsWithText(found, setup.getString(title), View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return rows.getChildAt(i);
        }
        // No matching row fails the test with the missing title as message.
        throw new AssertionError(setup.getString(title));
    }

    /** Opens a spinner row's list, picks the entry and closes the list. */
    private static void choose(Activity setup, int title, int position) {
        EnumerationSpinner spinner = row(setup, title).findViewById(R.id.enumerationSpinner);
        // The list is opened before the selection is set.
        spinner.performClick();
        spinner.setSelection(position);
        // Focus coming back to the window plays the list closing after the pick.
        spinner.onWindowFocusChanged(true);
    }

    /** Types the password into the password dialog and presses OK; false if OK is disabled. */
    private static boolean enterPassword(String password) {
        // The latest dialog is the password dialog, and its focused view is the password field.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCurrentFocus()).setText(password);
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The && skips the click when OK is disabled, so an empty password returns false without
        // pressing anything.
        boolean pressed = ok.isEnabled() && ok.performClick();
        // Idling the main looper lets the work posted by OK run before the caller checks the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
        return pressed;
    }

    private static void backArrow(Activity setup) {
        // The toolbar's navigation arrow is an ImageButton child; each ImageButton found is
        // clicked.
        Toolbar toolbar = setup.findViewById(R.id.setupToolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
    }

    /** The options as a fresh start of the app reads them from its file. */
    private static Globals stored() throws Exception {
        // The reset drops the in-memory options, so setupParameters reads them back from storage.
        AppState.reset();
        return SetupDatabase.instance().setupParameters();
    }

    @Test
    public void optionsAreSavedWhenTheScreenIsLeftAndShownAgain() throws Exception {
        app = new AppWithLock();
        SetupActivity setup = openSettings();
        // Each click on a boolean row toggles it: hide out of range and double tap turn on,
        // vibrate on open turns off, as the saved values then show.
        row(setup, R.string.app_settings_hide_device_out_of_range).performClick();
        row(setup, R.string.app_settings_open_with_double_tap).performClick();
        row(setup, R.string.app_settings_vibrate_on_open).performClick();
        // spinnerPositionForValue turns the wanted value into its spinner position, so the test
        // does not depend on the order of the entries.
        choose(setup, R.string.app_settings_show_battery_state, BatteryDisplayMode.None.spinnerPositionForValue());
        choose(setup, R.string.app_settings_rssi_display_mode, RSSIDisplayOptions.Value.spinnerPositionForValue());
        backArrow(setup);
        // Leaving by the arrow both saves the options and finishes the screen.
        assertTrue(setup.isFinishing());
        Globals saved = stored();
        assertTrue(saved.hideDevicesOutOfRange && saved.openDeviceWithDoubleClick && !saved.vibrationOnLockOpen);
        assertEquals(BatteryDisplayMode.None, saved.batteryStateOptions);
        assertEquals(RSSIDisplayOptions.Value, saved.rssiDisplayOptions);

        // Shown again as saved; Back saves as the arrow does.
        setup = openSettings();
        // On reopening, the row's switch shows the saved value.
        assertTrue(((CheckBox) row(setup, R.string.app_settings_open_with_double_tap).findViewById(R.id.booleanEditItemSwitch)).isChecked());
        row(setup, R.string.app_settings_hide_device_out_of_range).performClick();
        // Back saves as the arrow does: hide out of range is off again while the battery choice
        // made earlier stays.
        setup.onBackPressed();
        assertTrue(setup.isFinishing());
        saved = stored();
        assertTrue(!saved.hideDevicesOutOfRange && saved.openDeviceWithDoubleClick);
        assertEquals(BatteryDisplayMode.None, saved.batteryStateOptions);
    }

    @Test
    public void aNewLanguageIsStoredAndTheScreenComesBackInIt() throws Exception {
        app = new AppWithLock();
        SetupActivity setup = openSettings();
        // Picking a language finishes the screen at once and stores the code "de".
        choose(setup, R.string.app_settings_language, Language.de.spinnerPositionForValue());
        assertTrue(setup.isFinishing());
        assertEquals("de", LocaleHelper.getStoredLanguage(setup));

        // The activity started next is the screen coming back; its toolbar title must equal the
        // German text read through a German configuration context.
        SetupActivity german = Robolectric.buildActivity(SetupActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        Configuration configuration = new Configuration();
        configuration.setLocale(Locale.GERMAN);
        assertEquals(setup.createConfigurationContext(configuration).getString(R.string.app_settings_title),
                ((Toolbar) german.findViewById(R.id.setupToolbar)).getTitle().toString());
    }

    /** Stands in for the documents app: one folder, whose new file is kept in memory. */
    public static class Folder extends ContentProvider {
        /**
         * TREE is handed back as the picked folder; FILE is the document the provider reports as
         * created in it.
         */
        static final Uri TREE = DocumentsContract.buildTreeDocumentUri("folder", "root");
        static final Uri FILE = DocumentsContract.buildDocumentUri("folder", "backup");
        /**
         * Static, so the test can read what the app wrote through FILE after the chooser answered.
         */
        static final ByteArrayOutputStream content = new ByteArrayOutputStream();

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers each query with one row holding the directory MIME type, which fits a
            // projection of a single column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{DocumentsContract.Document.MIME_TYPE_DIR});
            return cursor;
        }
        public Bundle call(String method, String arg, Bundle extras) {
            // Any provider call, such as a document being created, answers with FILE under
            // EXTRA_URI.
            Bundle created = new Bundle();
            created.putParcelable(DocumentsContract.EXTRA_URI, FILE);
            return created;
        }
        /**
         * The remaining operations are not needed and return empty results.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Restores from a picked file of the given name and content; returns the message shown. */
    private static String restore(SetupActivity setup, String password, String fileName, byte[] content) throws IOException {
        // Restoring first asks for confirmation; its positive button leads to the password dialog.
        row(setup, R.string.app_settings_database_restore).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The password must be accepted before the file picker is started.
        assertTrue(enterPassword(password));
        // The picker intent started for a result is kept so it can be answered below.
        Intent picker = shadowOf(setup).getNextStartedActivityForResult().intent;
        // The picked URI ends in fileName, so the file type check sees its extension, e.g. ".wdb"
        // or ".txt".
        Uri file = Uri.parse("content://downloads/" + fileName);
        // The content is written to a cache file first and then served through a read-only file
        // descriptor, as a document provider would.
        File served = new File(setup.getCacheDir(), fileName);
        Files.write(served.toPath(), content);
        // A document provider serves the picked file through a file descriptor.
        shadowOf(setup.getContentResolver()).registerInputStream(file,
                new ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY)));
        // Handing the picker result back with the URI starts the restore; the alert taken
        // afterwards is its outcome.
        shadowOf(setup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        return AppWithLock.takeAlertMessage();
    }

    @Test
    public void aBackupSavedInAPickedFolderRestoresTheLocksWithItsPasswordOnly() throws Exception {
        app = new AppWithLock();
        app.pairAsAdmin();
        // Registers Folder under the authority "folder", the one TREE and FILE are built with.
        Robolectric.setupContentProvider(Folder.class, "folder");
        // Writes the app makes to FILE land in Folder.content.
        shadowOf(app.lockList.getContentResolver()).registerOutputStream(Folder.FILE, Folder.content);
        // Adds a mounted primary storage volume rooted at the external files folder.
        shadowOf(app.lockList.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                app.lockList.getExternalFilesDir(null), "Phone", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        SetupActivity setup = openSettings();
        row(setup, R.string.app_settings_database_backup).performClick();
        // An empty password leaves OK disabled, so enterPassword returns false; "secret" is then
        // accepted.
        assertFalse(enterPassword(""));
        assertTrue(enterPassword("secret"));

        // The chooser shares the file written to the external files folder, with the folder picker beside it.
        Intent chooser = shadowOf(setup).getNextStartedActivityForResult().intent;
        // The chooser wraps the share intent under EXTRA_INTENT; its EXTRA_STREAM is the URI of
        // the backup file.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.lorvenex.wilkapp.provider", shared.getAuthority());
        // The shared URI's last segment names a file that exists in the external files folder.
        assertTrue(new File(setup.getExternalFilesDir(null), shared.getLastPathSegment()).exists());
        // The first initial intent offered beside the share target opens a document tree picker.
        Intent folderPicker = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folderPicker.getAction());
        // Answering the chooser with the tree URI makes the app create the backup in Folder and
        // write it into Folder.content.
        shadowOf(setup).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Folder.TREE));
        assertEquals(setup.getString(R.string.alert_database_backup_ready_message), AppWithLock.takeAlertMessage());

        byte[] backup = Folder.content.toByteArray();
        // The name is changed after the backup, so a successful restore shows by the name going
        // back to Front door.
        app.device().setName("Back door");
        assertEquals(setup.getString(R.string.alert_database_restore_wrong_password), restore(setup, "other", "backup.wdb", backup));
        // The right password with a .txt name is refused by file type, and the changed name is
        // kept.
        assertEquals(setup.getString(R.string.alert_database_restore_wrong_filetype), restore(setup, "secret", "backup.txt", backup));
        assertEquals("Back door", app.device().getName());
        assertEquals(setup.getString(R.string.alert_database_restore_success_message), restore(setup, "secret", "backup.wdb", backup));
        assertEquals("Front door", app.device().getName());
    }

    @Test
    public void aBackupChooserAnsweredOnAScreenMadeAnewIsTakenAndAFailedDriveWriteIsReported() throws Exception {
        app = new AppWithLock();
        app.pairAsAdmin();
        shadowOf(app.lockList.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                app.lockList.getExternalFilesDir(null), "Phone", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        shadowOf(app.lockList).clickMenuItem(R.id.appSettingsItem);
        // The controller is kept so the activity can be recreated while the chooser is open.
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class,
                shadowOf(app.lockList).getNextStartedActivityForResult().intent).setup();
        row(controller.get(), R.string.app_settings_database_backup).performClick();
        assertTrue(enterPassword("secret"));
        Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The phone is turned while the chooser is open; the person then leaves the chooser.
        controller.recreate();
        SetupActivity setup = controller.get();
        // A cancelled chooser with no data; a second backup is then started on the same screen.
        shadowOf(setup).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        row(setup, R.string.app_settings_database_backup).performClick();
        assertTrue(enterPassword("secret"));
        chooser = shadowOf(setup).getNextStartedActivityForResult().intent;
        // The picked URI's output stream throws IOException on each byte written.
        Uri drive = Uri.parse("content://com.google.android.apps.docs.storage/document/backup");
        shadowOf(setup.getContentResolver()).registerOutputStream(drive, new OutputStream() {
            public void write(int b) throws IOException { throw new IOException("No space left on the drive"); }
        });
        shadowOf(setup).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(drive));
        // The failed write ends in the backup error alert instead of the ready message.
        assertEquals(setup.getString(R.string.alert_database_backup_ready_error), AppWithLock.takeAlertMessage());
    }
}
