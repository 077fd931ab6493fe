/*
 * Builds a settings screen row by row from parameter views and seeds each row from the
 * SetupDatabase singleton or the stored language. Row values go back into SetupDatabase and are
 * saved when the user leaves through the toolbar arrow or the back button, or when a new language
 * is picked. Backup asks for a password and writes the encrypted database to a staged file. It
 * then opens a chooser that offers email targets and a folder picker, and onActivityResult writes
 * the chosen copy and deletes the staged file. Restore asks for confirmation and a password, opens
 * a file picker, reads the whole file and hands it to LockingSystemDatabase.
 */
package de.lorvenex.easyapp.activities.setup;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.activities.EasyAppBaseActivity;
import de.lorvenex.easyapp.data.LockingSystemDatabase;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.setup.BatteryDisplayMode;
import de.lorvenex.easyapp.data.setup.Globals;
import de.lorvenex.easyapp.data.setup.Language;
import de.lorvenex.easyapp.data.setup.RSSIDisplayOptions;
import de.lorvenex.easyapp.data.setup.SetupDatabase;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.utils.Alerts;
import de.lorvenex.easyapp.utils.AppHolder;
import de.lorvenex.easyapp.utils.Helper;
import de.lorvenex.easyapp.utils.Input.InputDialog;
import de.lorvenex.easyapp.utils.Input.InputDialogResultListener;
import de.lorvenex.easyapp.utils.LocaleHelper;
import de.lorvenex.easyapp.utils.parameter_list.ActionParameter;
import de.lorvenex.easyapp.utils.parameter_list.ActionParameterClickListener;
import de.lorvenex.easyapp.utils.parameter_list.BooleanParameter;
import de.lorvenex.easyapp.utils.parameter_list.BooleanParameterWithHint;
import de.lorvenex.easyapp.utils.parameter_list.EnumerationParameter;
import de.lorvenex.easyapp.utils.parameter_list.EnumerationParameterSelectListener;
import de.lorvenex.easyapp.utils.parameter_list.Header;
import de.lorvenex.easyapp.utils.parameter_list.Separator;
import de.lorvenex.easyapp.utils.parameter_list.Spacer;
import de.lorvenex.easyapp.utils.parameter_list.StringParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Settings activity whose onCreate lays out every row. The row views are kept in fields so that
 * updateSettingsDatabase can read their current values when the screen is left.
 */
public class SetupActivity extends EasyAppBaseActivity {

    /**
     * Rows that updateSettingsDatabase reads back. languageView is not read there, because a
     * language choice takes effect at once in its own listener.
     */
    BooleanParameter hideDevicesOutOfRangeView;
    BooleanParameter openDeviceWithDoubleClickView;
    BooleanParameter vibrationOnLockOpenView;
    EnumerationParameter batteryDisplayOptionsView;
    EnumerationParameter rssiDisplayOptionsView;
    EnumerationParameter languageView;

    /**
     * Set in onCreate before any row reads setupParameters(). updateSettingsDatabase writes into
     * the same parameters object and then calls saveToFile.
     */
    SetupDatabase setupDatabase;
    /**
     * Built fresh on each databaseBackup call and handed to the chooser as an extra initial entry
     * next to the email targets.
     */
    Intent openDocumentTreeIntent;
    /**
     * Staged backup file written by databaseBackup and deleted after the backup chooser returns.
     * It stays null until the first backup in this instance.
     */
    File tempBackupFile;
    /**
     * Holds the last text entered in the backup or restore key dialog. onActivityResult reads it
     * again when the picker returns, so it must still hold the key the user meant for that
     * operation.
     */
    private String databaseEncryptionPassword;
    
    private boolean languageChanged = false;

    /**
     * Request codes that onActivityResult uses to tell the backup chooser result from the restore
     * picker result, so the two values must differ.
     */
    static final int DATABASE_BACKUP_CHOOSER_INTENT = 1;
    static final int DATABASE_RESTORE_CHOOSER_INTENT = 2;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setup);

        // Setup Toolbar
        Toolbar toolbar = findViewById(R.id.setupToolbar);
        setSupportActionBar(toolbar);   // This needs to be called before getSupportActionBar().setDisplayShowTitleEnabled(false)
        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }

        // Must be assigned before the rows below, which read their initial values from
        // setupParameters().
        setupDatabase = SetupDatabase.instance();

        toolbar.setTitle(R.string.app_settings_title);
        toolbar.setTitleTextColor(getColor(R.color.titleTextColor));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        final LinearLayout setupContainerLayout = findViewById(R.id.setupContainerLayout);

        // top spacer
        new Spacer(setupContainerLayout, getLayoutInflater());
        
        // Header Display Options
        Header displayOptionsHeader = new Header(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_header_display));

        // The enum settings are passed as enum values, while getCurrentValue later returns an int
        // that updateSettingsDatabase turns back into an enum with fromValue.
        hideDevicesOutOfRangeView = new BooleanParameter(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_hide_device_out_of_range), setupDatabase.setupParameters().hideDevicesOutOfRange);
        batteryDisplayOptionsView = new EnumerationParameter(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_show_battery_state), setupDatabase.setupParameters().batteryStateOptions);
        rssiDisplayOptionsView = new EnumerationParameter(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_rssi_display_mode), setupDatabase.setupParameters().rssiDisplayOptions);

        //get stored setting for current locale
        Language currentLanguage = Language.fromString(LocaleHelper.getStoredLanguage(this));
        Log.d("Current Language", currentLanguage.toString());
        
        languageView = new EnumerationParameter(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_language), currentLanguage);
        languageView.setOnSelectListener(new EnumerationParameterSelectListener() {
            @Override
            public void onSelect(int value) {
                // The selected int is mapped back to a Language and compared with the value
                // captured when the screen was built. Picking the language already in use returns
                // early, so no restart happens.
                Language selectedLanguage = Language.fromValue(value);
                //do not update locale, if language has not been changed
                if (selectedLanguage == currentLanguage) return;

                // The returned context is only used to log the title string in the new locale. The
                // visible rows keep the strings they were built with.
                Context ctx = LocaleHelper.setLocale(SetupActivity.this, selectedLanguage.toLanguageTag());

                Resources resources = ctx.getResources();
                String newString = resources.getString(R.string.app_settings_title);
                Log.d("Language", newString);
                
                //finish current instance of SetupActivity
                updateSettingsDatabase();
                finish();
                
                //start new instance of SetupActivity
                Intent intent = new Intent(SetupActivity.this, SetupActivity.class);
                // A new SetupActivity is started so that all row labels are fetched again under
                // the new locale.
                startActivity(intent);

                // reset app singletons
                AppHolder.reset();
            }
        });

        // Separator
        new Separator(setupContainerLayout, getLayoutInflater());

        // Header advanced
        Header advancedHeader = new Header(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_header_advanced));

        openDeviceWithDoubleClickView = new BooleanParameter(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_open_with_double_tap), setupDatabase.setupParameters().openDeviceWithDoubleClick);

        // Without a vibrator, the row shows a hint and is forced unchecked and locked.
        // updateSettingsDatabase only copies this row's value when the Vibrator service reports
        // hardware, so the forced false never overwrites the stored setting.
        if (Globals.hasVibrator(this)) {
            vibrationOnLockOpenView = new BooleanParameter(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_vibrate_on_open), setupDatabase.setupParameters().vibrationOnLockOpen);
        }
        else {
            vibrationOnLockOpenView = new BooleanParameterWithHint(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_vibrate_on_open), getString(R.string.app_settings_vibration_not_available), setupDatabase.setupParameters().vibrationOnLockOpen);
            vibrationOnLockOpenView.setChecked(false);
            vibrationOnLockOpenView.setEditable(false);
        }

        // Database backup / restore
        new Separator(setupContainerLayout, getLayoutInflater());
        Header databaseHeader = new Header(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_header_backup));
        // The backup row appears only when the local user administers at least one device. The
        // restore row below is always shown.
        if(!Devices.instance().devicesForUserAsAdmin(Users.instance().getLocalUser()).isEmpty()) {
            // Backup
            final ActionParameter databaseBackupParameter = new ActionParameter(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_database_backup));
            // Both dialog outcomes call setEditable(true) on the row, so the row is editable again
            // however the dialog closes.
            databaseBackupParameter.setClickListener(new ActionParameterClickListener() {
                @Override
                public void onClick() {
                    InputDialog inputDialog = new InputDialog(SetupActivity.this,
                            getString((R.string.input_database_backup_title)),
                            "",
                            getString((R.string.options_view_database_cryptokey)),
                            new InputDialogResultListener() {
                                @Override
                                public void onInputDialogResult(String result) {
                                    // Stored before databaseBackup runs, because databaseBackup
                                    // and the later chooser result both read the key from this
                                    // field.
                                    SetupActivity.this.databaseEncryptionPassword = result;
                                    databaseBackup();
                                    databaseBackupParameter.setEditable(true);
                                }

                                @Override
                                public void onInputDialogCancelled() {
                                    databaseBackupParameter.setEditable(true);
                                }
                            });
                    inputDialog.setHint(SetupActivity.this.getString(R.string.input_database_encryptionkey_general_hint));
                    // Backup validates with the encryption-key mode, while restore below uses the
                    // decryption-key mode.
                    inputDialog.setValidationMode(InputDialog.ValidationMode.DatabaseEncryptionKey);
                    inputDialog.show();
                }
            });
        }

        // Restore
        final ActionParameter databaseRestoreParameter =  new ActionParameter(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_database_restore));
        databaseRestoreParameter.setClickListener(new ActionParameterClickListener() {
            @Override
            public void onClick() {
                // Ask for confirmation before restoring
                Alerts.simpleDecisionAlert(SetupActivity.this, getString(R.string.alert_database_restore_title), getString(R.string.alert_database_restore_message), new Helper.AlertButtonClickHandler() {
                    @Override
                    public void onOk() {
                        InputDialog inputDialog =  new InputDialog(SetupActivity.this,
                                getString(R.string.input_database_decryptionkey_title),
                                "",
                                getString(R.string.options_view_database_cryptokey),
                                new InputDialogResultListener() {
                                    @Override
                                    public void onInputDialogResult(String result) {
                                        // databaseRestore only opens the file picker. The key
                                        // stored here is used later in onActivityResult, once a
                                        // file has been picked.
                                        SetupActivity.this.databaseEncryptionPassword = result;
                                        databaseRestore();
                                        databaseRestoreParameter.setEditable(true);
                                    }

                                    @Override
                                    public void onInputDialogCancelled() {
                                        databaseRestoreParameter.setEditable(true);
                                    }
                                });
                        inputDialog.setHint(SetupActivity.this.getString(R.string.input_database_decryptionkey_general_hint));
                        inputDialog.setValidationMode(InputDialog.ValidationMode.DatabaseDecryptionKey);
                        inputDialog.show();
                    }

                    @Override
                    public void onCancel() {
                        databaseRestoreParameter.setEditable(true);
                    }
                });
            }
        });

        // Separator
        Separator databaseSeparator = new Separator(setupContainerLayout, getLayoutInflater());

        // Header Service
        Header serviceHeader = new Header(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_header_service));

        // This row and the privacy, imprint and terms rows all open a URL from string resources
        // with ACTION_VIEW and then make the row editable again.
        final ActionParameter showManualView = new ActionParameter(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_manual_download));
        showManualView.setClickListener(new ActionParameterClickListener() {
            @Override
            public void onClick() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getString(R.string.app_settings_manual_download_url)));
                startActivity(browserIntent);
                showManualView.setEditable(true);
            }
        });

        // contact
        final ActionParameter contactView =  new ActionParameter(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_contact_lorvenex));
        contactView.setClickListener(new ActionParameterClickListener() {
            @Override
            public void onClick() {
                // SENDTO with a mailto URI limits the targets to mail apps. The resolveActivity
                // check skips startActivity when no app can handle it, and the row is made
                // editable again either way.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + getString(R.string.app_settings_contact_email_address))); // only email apps should handle this
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_settings_contact_email_subject));
                if (emailIntent.resolveActivity(AppHolder.getContext().getPackageManager()) != null) {
                    startActivity(emailIntent);
                }
                contactView.setEditable(true);
            }
        });

        // Separator
        Separator serviceSeparator = new Separator(setupContainerLayout, getLayoutInflater());

        // Header Info
        Header infoHeader = new Header(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_header_info));

        // Privacy statement
        final ActionParameter showPrivacyView = new ActionParameter(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_privacy_statement));
        showPrivacyView.setClickListener(new ActionParameterClickListener() {
            @Override
            public void onClick() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getString(R.string.app_settings_privacy_statement_url)));
                startActivity(browserIntent);
                showPrivacyView.setEditable(true);
            }
        });

        // Imprint
        final ActionParameter showImprintView = new ActionParameter(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_imprint));
        showImprintView.setClickListener(new ActionParameterClickListener() {
            @Override
            public void onClick() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getString(R.string.app_settings_imprint_url)));
                startActivity(browserIntent);
                showImprintView.setEditable(true);
            }
        });

        // Terms of use
        final ActionParameter showToUView = new ActionParameter(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_terms_of_use));
        showToUView.setClickListener(new ActionParameterClickListener() {
            @Override
            public void onClick() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getString(R.string.app_settings_terms_of_use_url)));
                startActivity(browserIntent);
                showToUView.setEditable(true);
            }
        });

        // Separator
        Separator infoSeparator = new Separator(setupContainerLayout, getLayoutInflater());

        // Header System
        Header systemHeader = new Header(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_header_system));

        // UID
        String uidValueString = Users.instance().getLocalUser().getUidForGUI();
        // Read-only row that shows the local user's UID as getUidForGUI formats it.
        StringParameter uidParameter = new StringParameter(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_uid), uidValueString);
        uidParameter.setEditable(false);

        // Version
        String versionValueString = "1.0.11-example (Build 70)";
        // Adds a trailing marker when the supported device count limit is exceeded, so the row
        // then reads "1.0.11-example (Build 70)*".
        if (SetupDatabase.instance().setupParameters().supportedDeviceCountLimitExceeded) {
            versionValueString += "*";
        }
        StringParameter versionParameter = new StringParameter(setupContainerLayout, getLayoutInflater(), getString(R.string.app_settings_version), versionValueString);
        versionParameter.setEditable(false);

        // End Spacer
        new Spacer(setupContainerLayout, getLayoutInflater());
        // The toolbar arrow saves all settings, returns RESULT_OK with an empty intent and closes
        // the screen.
        toolbar.setNavigationOnClickListener( (View view) -> {
            updateSettingsDatabase();

            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        });
    }
    
    private void acceptPrivacyPolicy(boolean acceptPrivacyPolicy) {
        Globals.setHasAcceptedPrivacyPolicy(this, acceptPrivacyPolicy);
    }
    
    private void setVibratorAvailable(boolean vibratorAvailable) {
        Globals.setHasVibrator(this, vibratorAvailable);
    }

    /**
     * Opens a dialog prefilled with the current delay. Unlike the other settings, a result is
     * parsed, shown in the row and saved at once. parseInt throws on non-numeric text, and the
     * dialog is set to Number validation before it is shown.
     */
    private void editServiceDiscoveryDelay(final StringParameter serviceDiscoveryDelayView) {
        InputDialog inputDialog =  new InputDialog(this, "ServiceDiscovery Delay",
                String.valueOf(SetupDatabase.instance().setupParameters().serviceDiscoveryDelay),
                "ServiceDiscovery Delay",
                new InputDialogResultListener() {
                    @Override
                    public void onInputDialogResult(String result) {
                        SetupDatabase.instance().setupParameters().serviceDiscoveryDelay = Integer.parseInt(result);
                        serviceDiscoveryDelayView.setValue(String.valueOf(SetupDatabase.instance().setupParameters().serviceDiscoveryDelay));
                        SetupDatabase.instance().saveToFile();
                        serviceDiscoveryDelayView.setEditable(true);
                    }

                    @Override
                    public void onInputDialogCancelled() {
                        serviceDiscoveryDelayView.setEditable(true);
                    }
                });
        inputDialog.setValidationMode(InputDialog.ValidationMode.Number);
        inputDialog.show();
    }

    /**
     * Copies the current row values into setupParameters and persists them with saveToFile. The
     * language is not part of this; its listener stores it through LocaleHelper.
     */
    private void updateSettingsDatabase() {
        setupDatabase.setupParameters().hideDevicesOutOfRange = hideDevicesOutOfRangeView.getCurrentValue();
        setupDatabase.setupParameters().openDeviceWithDoubleClick = openDeviceWithDoubleClickView.getCurrentValue();
        // Checks the Vibrator system service, not Globals. When no vibrator is present, the stored
        // vibrationOnLockOpen value is left as it was.
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if(vibrator != null && vibrator.hasVibrator()) {
            setupDatabase.setupParameters().vibrationOnLockOpen = vibrationOnLockOpenView.getCurrentValue();
        }
        // getCurrentValue returns an int here, which fromValue maps back to the matching enum
        // constant.
        setupDatabase.setupParameters().batteryStateOptions = BatteryDisplayMode.fromValue(batteryDisplayOptionsView.getCurrentValue());
        setupDatabase.setupParameters().rssiDisplayOptions = RSSIDisplayOptions.fromValue(rssiDisplayOptionsView.getCurrentValue());
        
        setupDatabase.saveToFile();
    }

    /**
     * Resolves the activity that would handle the given intent and returns null when there is
     * none. The new intent carries only that component and the data URI, so the action, type and
     * extras of the input are not copied. The LabeledIntent uses this app's package with the given
     * label and icon.
     */
    public LabeledIntent getLabelintent(Intent in, String name, int icon) {
        ComponentName cn=in.resolveActivity(getPackageManager());

        if (cn==null) {
            return(null);
        }

        Intent i=new Intent();

        i.setComponent(cn);
        i.setData(in.getData());

        return(new LabeledIntent(i, getPackageName(), name, icon));
    }

    private void databaseBackup() {
        File backup_folder = AppHolder.getContext().getExternalFilesDir(null);

        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd-HHmmss-");

        String date = dateformat.format(c.getTime());
        dateformat.setTimeZone(TimeZone.getTimeZone("GMT+1"));

        // The file name is a timestamp prefix from the pattern above followed by
        // "example_backup.wdb". It is placed in the app's external files folder.
        tempBackupFile = new File(AppHolder.getContext().getExternalFilesDir(null), date + "example_backup.wdb");

        // Encrypts the database with the key just entered. The same call runs again in
        // onActivityResult when the backup goes to a picked location.
        byte[] backupData = LockingSystemDatabase.instance().getBackupData(this.databaseEncryptionPassword);

        // On a write failure the method logs and returns before any chooser opens, so
        // tempBackupFile may be left set to a missing or partial file.
        try (FileOutputStream outputStream = new FileOutputStream(tempBackupFile)) {
            outputStream.write(backupData);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The email share intent has the message/rfc822 type, the backup title as subject and a
        // read grant flag for the attached stream.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_settings_database_backup));
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser is only opened when the staged file exists. FileProvider turns the file into
        // a content URI that other apps can be granted access to.
        if (tempBackupFile.exists()) {
            Uri backupUri = FileProvider.getUriForFile(this, "de.lorvenex.wilkapp.provider", tempBackupFile);
            emailIntent.putExtra(Intent.EXTRA_STREAM, backupUri);

            // Below Android Q a plain ACTION_OPEN_DOCUMENT_TREE intent is used. From Q on, the
            // primary storage volume builds the tree intent so the picker starts on that volume.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                openDocumentTreeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            } else {
                StorageManager manager = (StorageManager) getSystemService(STORAGE_SERVICE);
                StorageVolume primaryStorageVolume = manager.getPrimaryStorageVolume();
                openDocumentTreeIntent = primaryStorageVolume.createOpenDocumentTreeIntent();
            }

            // Picker extras: the SHOW_ADVANCED key asks the picker to show device storage,
            // local-only limits it to local storage, and the title reuses the backup dialog title.
            openDocumentTreeIntent.putExtra("android.content.extra.SHOW_ADVANCED", true);

            // only show local devices
            openDocumentTreeIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            openDocumentTreeIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.input_database_backup_title));

            // The chooser reports the picked component to ChooserReceiver through this
            // PendingIntent's IntentSender. onActivityResult later asks
            // ChooserReceiver.isDocumentsUI() to decide whether to show a cancel message.
            final Intent chooserReceiverIntent = new Intent(this, ChooserReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, chooserReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent chooserIntent = Intent.createChooser(emailIntent, getString(R.string.input_database_backup_title), pendingIntent.getIntentSender());
            // Adds the folder picker as an extra entry in the chooser, next to the email apps that
            // match emailIntent.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {openDocumentTreeIntent});

            // Grants read and write access on the staged file's URI to every package that resolves
            // the chooser intent, so the target the user picks can open the attachment.
            List<ResolveInfo> resInfoList =
                    getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, backupUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // The result arrives in onActivityResult under DATABASE_BACKUP_CHOOSER_INTENT, where
            // the staged file is deleted.
            startActivityForResult(chooserIntent, DATABASE_BACKUP_CHOOSER_INTENT);
        }
    }

    /**
     * Opens a picker for any openable file of any type. The file extension and the decryption key
     * are only checked once the picker returns in onActivityResult.
     */
    private void databaseRestore() {
        Intent chooseFile;
        Intent intent;
        chooseFile = new Intent(Intent.ACTION_GET_CONTENT);

        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFile.putExtra("android.content.extra.SHOW_ADVANCED", true);
        chooseFile.setType("*/*");
        intent = Intent.createChooser(chooseFile, "File");

        startActivityForResult(intent, DATABASE_RESTORE_CHOOSER_INTENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DATABASE_BACKUP_CHOOSER_INTENT) {
            Log.d("SetupActivity", "ResultCode " + resultCode);
            if (data != null) {
                Uri uri = data.getData();
                // An OK result with a data URI means a location was picked, as the folder picker
                // returns one. Other results only lead to the cancel check below.
                if (resultCode == RESULT_OK && uri != null && uri instanceof Uri) {
                    // When Helper.isGoogleDriveUri accepts the URI, the freshly encrypted bytes
                    // are written straight into it. In this branch only a failure shows an alert.
                    if(Helper.isGoogleDriveUri(uri)) {
                        ContentResolver cr = this.getContentResolver();
                        try (OutputStream os = cr.openOutputStream(uri)) {
                            byte[] backupData = LockingSystemDatabase.instance().getBackupData(this.databaseEncryptionPassword);
                            os.write(backupData);
                        } catch (IOException e) {
                            Alerts.simpleMessageAlert(this,
                                    getString(R.string.input_database_backup_title),
                                    getString(R.string.alert_database_backup_ready_error), null);
                            e.printStackTrace();
                        }
                    } else {
                        // Otherwise the URI is treated as a document tree. A non-directory result
                        // shows the backup error alert.
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(this, uri);
                        if (pickedDir.isDirectory()) {
                            Calendar c = Calendar.getInstance();
                            SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd-HHmmss-");

                            String date = dateformat.format(c.getTime());
                            dateformat.setTimeZone(TimeZone.getTimeZone("GMT+1"));
                            // Builds the tree's root document URI, then creates a new "text/wdb"
                            // document there named with the timestamp prefix and "example_backup".
                            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                                    DocumentsContract.getTreeDocumentId(uri));

                            try {
                                docUri = DocumentsContract.createDocument(this.getContentResolver(),
                                        docUri, "text/wdb", date + "example_backup");
                                byte[] backupData = LockingSystemDatabase.instance().getBackupData(this.databaseEncryptionPassword);
                                // Closed before the message is shown; after a failed write the try closes it.
                                try (OutputStream os = this.getContentResolver().openOutputStream(docUri)) {
                                    os.write(backupData);
                                    os.close();
                                    Alerts.simpleMessageAlert(this,
                                            getString(R.string.alert_database_backup_ready_title),
                                            getString(R.string.alert_database_backup_ready_message), null);
                                } catch (IOException e) {
                                    Alerts.simpleMessageAlert(this,
                                            getString(R.string.input_database_backup_title),
                                            getString(R.string.alert_database_backup_ready_error), null);
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                Alerts.simpleMessageAlert(this,
                                        getString(R.string.input_database_backup_title),
                                        getString(R.string.alert_database_backup_ready_error), null);
                                e.printStackTrace();
                            }
                        } else {
                            Alerts.simpleMessageAlert(this,
                                    getString(R.string.input_database_backup_title),
                                    getString(R.string.alert_database_backup_ready_error), null);
                        }
                    }
                } else if (ChooserReceiver.isDocumentsUI()){
                    Alerts.simpleMessageAlert(this,
                            getString(R.string.input_database_backup_title),
                            getString(R.string.alert_database_restore_canceled), null);
                }
            }

            // Runs for every backup chooser result, whether the user saved, cancelled or picked
            // another target, so the staged file in the app's external files folder is removed
            // once the chooser has returned. A screen made anew while the chooser was open no longer
            // knows the staged file.
            if (tempBackupFile != null && tempBackupFile.exists()) {
                tempBackupFile.delete();
            }
        } else if (requestCode == DATABASE_RESTORE_CHOOSER_INTENT) {
            if (resultCode == RESULT_OK) {
                try {
                    // A null data intent or URI throws here. The generic catch below handles it
                    // and shows the wrong-file-type alert.
                    Log.d("Database restore", data.getData().getPath());
                    Log.d("Database restore", data.getData().getLastPathSegment());

                    // The check uses the text after the last dot. "backup.wdb" gives ".wdb" and
                    // passes, "backup.txt" gives ".txt" and is rejected. A segment without any dot
                    // gives extPos -1, which skips the check and goes on to the read.
                    String filename = data.getData().getLastPathSegment();
                    if (filename != null) {
                        int extPos = filename.lastIndexOf(".");

                        if (extPos >= 0 && extPos < filename.length()) {
                            String filetype = filename.substring(extPos);
                            if (filetype != null && !filetype.isEmpty()) {
                                if (!filetype.equalsIgnoreCase(".wdb")) {
                                    Alerts.simpleMessageAlert(this, getString(R.string.alert_database_restore_error_title),
                                            getString(R.string.alert_database_restore_wrong_filetype), null);
                                    return;
                                }
                            }
                        }
                    }

                    InputStream is = this.getContentResolver().openInputStream(data.getData());

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    // Reads the whole file into memory in chunks of 0x4000 bytes (16384) until
                    // read returns -1.
                    int bufferSize = 0x4000;
                    int bytesRead;
                    byte[] data_buffer = new byte[bufferSize];

                    while ((bytesRead = is.read(data_buffer, 0, data_buffer.length)) != -1) {
                        buffer.write(data_buffer, 0, bytesRead);
                    }
                    is.close();

                    // A false result from restoreBackupData is reported as a wrong key. A true
                    // result reports success.
                    if (LockingSystemDatabase.instance().restoreBackupData(this.databaseEncryptionPassword, buffer.toByteArray())) {
                        Alerts.simpleMessageAlert(this, getString(R.string.alert_database_restore_success_title),
                                getString(R.string.alert_database_restore_success_message), null);
                        return;
                    } else {
                        Alerts.simpleMessageAlert(this, getString(R.string.alert_database_restore_error_title),
                                getString(R.string.alert_database_restore_wrong_password), null);
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Alerts.simpleMessageAlert(this, getString(R.string.alert_database_restore_error_title),
                            getString(R.string.alert_database_restore_wrong_filetype), null);
                }

            } else {
                Alerts.simpleMessageAlert(this, getString(R.string.alert_database_restore_error_title),
                        getString(R.string.alert_database_restore_canceled), null);
            }
        }

        // Reached after the backup branch and the restore error paths. The return statements in
        // the restore branch skip this call.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Saves all settings, as the toolbar's back arrow does, and returns RESULT_OK.
        updateSettingsDatabase();

        // setResult must come before super.onBackPressed, which finishes the activity and passes
        // this result back to the caller.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
}
