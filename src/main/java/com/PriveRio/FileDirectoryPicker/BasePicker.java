package com.PriveRio.FileDirectoryPicker;

import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shared picker screen: browses the folders below the app's external files folder. In save mode
 * the user picks a folder and types a file name; the chosen path is returned to the caller.
 */
public abstract class BasePicker extends AppCompatActivity
{
    protected enum PickerMode
    {
        SaveFileDialog
    }

    protected PickerMode pickerMode;

    private File rootDirectory;
    private File currentDirectory;
    private TextView currentPathText;
    private Button upButton;
    private ArrayAdapter<String> folderAdapter;

    /**
     * Sets up the views of the layout; call after setContentView and after setting pickerMode.
     */
    protected void init()
    {
        setTitle(R.string.picker_save_title);

        currentPathText = findViewById(R.id.pickerCurrentPath);
        upButton = findViewById(R.id.pickerUpButton);
        ListView folderList = findViewById(R.id.pickerFolderList);
        EditText fileNameText = findViewById(R.id.pickerFileName);

        folderAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        folderList.setAdapter(folderAdapter);
        folderList.setOnItemClickListener((parent, view, position, id) ->
                showDirectory(new File(currentDirectory, folderAdapter.getItem(position))));

        upButton.setOnClickListener(v -> showDirectory(currentDirectory.getParentFile()));

        findViewById(R.id.pickerSaveButton).setOnClickListener(v -> {
            String fileName = fileNameText.getText().toString().trim();
            if (fileName.isEmpty())
            {
                fileNameText.setError(getString(R.string.picker_file_name_missing));
                return;
            }
            Intent result = new Intent();
            result.putExtra(SaveFilePicker.BUNDLE_SAVE_PATH, currentDirectory.getAbsolutePath() + "/" + fileName);
            setResult(RESULT_OK, result);
            finish();
        });

        rootDirectory = getExternalFilesDir(null);
        showDirectory(rootDirectory);
    }

    /**
     * Shows the folders of the given directory. The user stays inside the app's external files
     * folder, the only one the app may write to without storage permission.
     */
    private void showDirectory(File directory)
    {
        currentDirectory = directory;
        currentPathText.setText(directory.getAbsolutePath());
        upButton.setEnabled(!directory.equals(rootDirectory));

        List<String> folders = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    folders.add(file.getName());
                }
            }
        }
        Collections.sort(folders);

        folderAdapter.clear();
        folderAdapter.addAll(folders);
    }
}
