/*
 * Robolectric test of the save picker: it lists a subfolder of the app's external files directory,
 * lets the user enter it and type a name, and on save finishes with RESULT_OK and the folder's
 * absolute path joined to the name.
 */
package com.PriveRio.FileDirectoryPicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveFilePickerTest
{
    @Test
    public void savingInAFolderReturnsItsPathWithTheName()
    {
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "backups");
        // mkdirs returns false when the folder already exists, so this fails if a folder is left
        // over from another run.
        assertTrue(folder.mkdirs());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveFilePicker.class);
        SaveFilePicker picker = Robolectric.buildActivity(SaveFilePicker.class, intent).setup().get();

        ListView folderList = picker.findViewById(R.id.pickerFolderList);
        // Item 0 being "backups" assumes the picker opens in the external files directory with
        // this folder listed first.
        assertEquals("backups", folderList.getAdapter().getItem(0));
        // A null view is enough here; position 0 enters "backups", which is why the saved path
        // below ends in "backups/x.wdb".
        folderList.performItemClick(null, 0, 0);
        ((EditText) picker.findViewById(R.id.pickerFileName)).setText("x.wdb");
        picker.findViewById(R.id.pickerSaveButton).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(folder.getAbsolutePath() + "/x.wdb",
                shadowOf(picker).getResultIntent().getStringExtra(SaveFilePicker.BUNDLE_SAVE_PATH));
    }
}
