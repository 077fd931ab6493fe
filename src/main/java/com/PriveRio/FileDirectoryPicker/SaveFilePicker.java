/*
 * Screen for picking where to save a file: it builds on BasePicker, loads its own layout and
 * toolbar, then sets the picker mode and calls the shared init().
 */
package com.PriveRio.FileDirectoryPicker;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

/**
 * File picker used when wanting to save a file.
 */
public class SaveFilePicker extends BasePicker
{
    public static final String BUNDLE_SAVE_PATH = "SavePath";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.save_file_picker);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The mode is assigned before init() runs, so the inherited setup that follows sees
        // SaveFileDialog.
        pickerMode = PickerMode.SaveFileDialog;

        init();
    }
}
