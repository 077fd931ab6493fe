/*
 * Builds the door info tab for one device as a list of parameter rows: read-only state (battery,
 * type, last write time, version) and editable settings (name, sound, unlock time, Bluetooth
 * option, continuous unlock mode). Each edit is written straight to the Device, and the device
 * list is then saved to file. The options menu sends upload or download events carrying the
 * device's uid to the global state machine manager. processEvent refreshes the rows and the
 * last-write time when the matching result events arrive. As a parameter observer of the device,
 * the fragment invalidates the menu so that the upload icon is retinted to show unsaved changes.
 */
package de.lorvenex.easyapp.activities.device_settings.fragments.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.activities.device_settings.DeviceSettingsActivity;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventManager;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventReceiver;
import de.lorvenex.easyapp.data.devices.BluetoothOption;
import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.DeviceParameterObserver;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.utils.Alerts;
import de.lorvenex.easyapp.utils.AppHolder;
import de.lorvenex.easyapp.utils.Helper;
import de.lorvenex.easyapp.utils.Input.InputDialog;
import de.lorvenex.easyapp.utils.Input.InputDialogResultListener;
import de.lorvenex.easyapp.utils.parameter_list.BatteryParameter;
import de.lorvenex.easyapp.utils.parameter_list.BooleanParameter;
import de.lorvenex.easyapp.utils.parameter_list.BooleanParameterClickListener;
import de.lorvenex.easyapp.utils.parameter_list.BooleanParameterWithHint;
import de.lorvenex.easyapp.utils.parameter_list.EnumerationParameter;
import de.lorvenex.easyapp.utils.parameter_list.EnumerationParameterSelectListener;
import de.lorvenex.easyapp.utils.parameter_list.Header;
import de.lorvenex.easyapp.utils.parameter_list.Separator;
import de.lorvenex.easyapp.utils.parameter_list.Spacer;
import de.lorvenex.easyapp.utils.parameter_list.StringParameter;
import de.lorvenex.easyapp.utils.parameter_list.StringParameterClickListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DoorInfoTabFragment extends Fragment implements DeviceParameterObserver, SMEventReceiver 
{
    StringParameter doorName;
    BatteryParameter batteryParameter;
    StringParameter deviceType;
    StringParameter updateTimestamp;
    StringParameter version;
    
    BooleanParameter soundOnOpen;
    StringParameter unlockTimeParameter;
    BooleanParameterWithHint unlockMode;

    EnumerationParameter bleOptionParameter;
    
    /**
     * Looked up by the uid in the fragment arguments; it stays null when that uid is empty.
     */
    Device device;

    /**
     * Set in onCreateOptionsMenu, where the upload icon's tint is recomputed on every menu
     * rebuild.
     */
    MenuItem uploadMenuItem = null;
    
    /**
     * Kept from onCreateView so that the observer and event callbacks can call
     * invalidateOptionsMenu on it.
     */
    Activity activity = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
        
        View view = inflater.inflate(R.layout.act_device_settings_frag_door_info, container, false);

        // Throws if the "SELECTED_DEVICE" argument is missing. An empty uid skips building the
        // rows and leaves device null.
        String deviceUid = getArguments().getString("SELECTED_DEVICE");
        if (!deviceUid.isEmpty())
        {
            LinearLayout parent = view.findViewById(R.id.doorInfoTabLayout);

            device = Devices.instance().deviceWithUid(deviceUid);

            new Header(parent, getLayoutInflater(), getString(R.string.door_info_state_header_title));  
            
            doorName = new StringParameter(parent, getLayoutInflater(), getString(R.string.door_info_door_name_title), device.getName());
            doorName.setEditable(true);
            // Opens a text dialog prefilled with the current name. On confirm, the name goes to
            // the device, the row, the activity title and the saved device list.
            doorName.setOnClickListener(new StringParameterClickListener() {
                @Override
                public void onClick() 
                {
                    InputDialog inputDialog = new InputDialog (getContext(), getString(R.string.input_devicename_title), device.getName(), getString(R.string.door_info_door_name_title), new InputDialogResultListener() {
                        @Override
                        public void onInputDialogResult(String text) {
                            device.setName(text);
                            doorName.setValue(text);
                            ((DeviceSettingsActivity) getActivity()).setTitle(text);
                            Devices.instance().saveToFile();
                            // Both confirm and cancel end by setting the row editable again.
                            doorName.setEditable(true);
                        }

                        @Override
                        public void onInputDialogCancelled() {
                            doorName.setEditable(true);
                        }
                    });

                    // The validation mode and hint are set after the dialog is constructed but
                    // before it is shown.
                    inputDialog.setValidationMode(InputDialog.ValidationMode.DeviceName);
                    inputDialog.setHint(getString(R.string.input_devicename_general_hint));
                    inputDialog.show();
                }
            });

            batteryParameter = new BatteryParameter(parent, getLayoutInflater(), getString(R.string.door_info_battery_status_title), device.getBattery());
            
            deviceType = new StringParameter(parent, getLayoutInflater(), getString(R.string.door_info_lock_type_title), device.getType().toString());
            deviceType.setEditable(false);

            String  timeString = "-";
            // A timestamp of 0 is shown as "-". Otherwise the value is in seconds, so
            // 1,700,000,000 becomes 1,700,000,000,000 ms for Date.
            if (device.getUpdateTimestamp() != 0L) 
            {
                Date date = new Date(device.getUpdateTimestamp() * 1000L);
                // The pattern comes from a string resource and is applied in the default time
                // zone.
                DateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_time_formatter));
                dateFormat.setTimeZone(TimeZone.getDefault());
                timeString = dateFormat.format(date);
            }

            updateTimestamp = new StringParameter(parent, getLayoutInflater(), getString(R.string.door_info_last_write), timeString);
            updateTimestamp.setEditable(false);

            version = new StringParameter(parent, getLayoutInflater(), getString(R.string.door_info_version), device.getVersion());
            version.setEditable(false);
            
            new Separator(parent, getLayoutInflater());
            
            new Header(parent, getLayoutInflater(), getString(R.string.door_info_settings_header_title));

            soundOnOpen = new BooleanParameter(parent, getLayoutInflater(), getString(R.string.door_info_sound_on_unlock_title), device.isSoundOn());
            soundOnOpen.setChecked(device.isSoundOn());
            soundOnOpen.setOnClickListener(new BooleanParameterClickListener() {
                @Override
                public void onClick(boolean value) 
                {
                    // Each toggle updates the device and saves the device list to file right away.
                    device.setSoundOn(value);
                    Devices.instance().saveToFile();
                }
            });
            
            // The unlock time is inserted into a formatted string resource for display, while the
            // dialog below is prefilled with the bare number.
            unlockTimeParameter = new StringParameter(parent, getLayoutInflater(), getString(R.string.door_info_unlock_time_title), getString(R.string.door_info_unlock_time_value, device.getUnlockTime()));
            unlockTimeParameter.setEditable(true);
            unlockTimeParameter.setOnClickListener(new StringParameterClickListener() {
                @Override
                public void onClick() {
                    InputDialog inputDialog = new InputDialog (getContext(), getString(R.string.input_unlocktime_title), String.valueOf(device.getUnlockTime()), getString(R.string.door_info_unlock_time_title), new InputDialogResultListener() {
                        @Override
                        public void onInputDialogResult(String text) {
                            // Integer.parseInt throws NumberFormatException on text that is not a
                            // whole number; the dialog is given the UnlockTime validation mode
                            // before it is shown.
                            device.setUnlockTime(Integer.parseInt(text));
                            unlockTimeParameter.setValue(getString(R.string.door_info_unlock_time_value, device.getUnlockTime()));
                            Devices.instance().saveToFile();
                            unlockTimeParameter.setEditable(true);
                        }

                        @Override
                        public void onInputDialogCancelled() {
                            unlockTimeParameter.setEditable(true);
                        }
                    });

                    inputDialog.setValidationMode(InputDialog.ValidationMode.UnlockTime);
                    inputDialog.setHint(getString(R.string.input_unlocktime_hint));
                    inputDialog.show();
                }
            });
            
            // The selected list position is passed to BluetoothOption.fromValue, so the list's
            // order has to match the option values.
            bleOptionParameter = new EnumerationParameter(parent, getLayoutInflater(), getString(R.string.door_info_bluetooth_options_title), device.getBluetoothOption());
            bleOptionParameter.setOnSelectListener(new EnumerationParameterSelectListener() {
                @Override
                public void onSelect(int selectedPosition) {
                    device.setBluetoothOption(BluetoothOption.fromValue(selectedPosition));
                    Devices.instance().saveToFile();
                }
            });

            unlockMode = new BooleanParameterWithHint(parent, getLayoutInflater(), getString(R.string.door_info_toggle_mode_title), getString(R.string.door_info_toggle_mode_hint), device.isContinuousUnlockModeActive());
            unlockMode.setChecked(device.isContinuousUnlockModeActive());
            unlockMode.setOnClickListener(new BooleanParameterClickListener() {
                @Override
                public void onClick(boolean value) 
                {
                    // Like the other settings, the change is stored on the device and saved to
                    // file immediately.
                    device.setContinuousUnlockModeActive(value);
                    Devices.instance().saveToFile();
                }
            });

            new Spacer(parent, getLayoutInflater());

        }
        
        activity = getActivity();
        
        // Registered here and removed in onDestroy, when a device was looked up above.
        if (device != null)
            device.addParameterObserver(this);
        // Registered even when device is null; onDestroy removes it in every case.
        SMEventManager.getGlobalInstance().addEventReceiver(this);
        
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Unregisters from the global manager and from the device so that neither one calls into
        // this fragment after it is destroyed.
        SMEventManager.getGlobalInstance().removeEventReceiver(this);
        if (device != null)
            device.removeParameterObserver(this);
        super.onDestroy();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        inflater.inflate(R.menu.door_info_fragment_menu, menu);
        uploadMenuItem = menu.findItem(R.id.uploadDoorInfoItem);

        if (uploadMenuItem != null && device != null)
        {
            // The icon gets the upload-changes colour while the device has unsaved edits and the
            // title text colour otherwise. onDeviceParameterChanged and processEvent bring this
            // about by invalidating the menu.
            if (device.hasUnsavedParameterChanges())
            {
                uploadMenuItem.getIcon().setTint(getContext().getColor(R.color.uploadChangesColor));
            }
            else
            {
                uploadMenuItem.getIcon().setTint(getContext().getColor(R.color.titleTextColor));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case R.id.uploadDoorInfoItem:
            {
                // Disabling the item while the dialog is open stops a second tap from stacking
                // dialogs; both buttons enable it again.
                item.setEnabled(false);
                
                Alerts.simpleDecisionAlert(getContext(), getString(R.string.alert_upload_settings_title),
                        getString(R.string.alert_upload_settings_message),
                        new Helper.AlertButtonClickHandler() {
                            @Override
                            public void onOk() {
                                ((DeviceSettingsActivity) getActivity()).showOverlay(getString(R.string.notify_upload_device_settings, device.getName()));
                                // The overlay is shown before the upload event is sent for this
                                // device's uid. processEvent reacts to evParameterUploadReady.
                                SMEventManager.getGlobalInstance().sendEvent(new SMEvent(SMEventCode.evUploadParameterButtonPressed, device.getUid()));
                                item.setEnabled(true);
                            }

                            @Override
                            public void onCancel() {
                                item.setEnabled(true);
                            }
                        });
                
                return true;
            }

            case R.id.downloadDoorInfoItem:
            {
                item.setEnabled(false);
                
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

                alertDialog.setTitle(R.string.alert_download_settings_title);
                alertDialog.setMessage(R.string.alert_download_settings_message);
                alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        ((DeviceSettingsActivity) getActivity()).showOverlay(getString(R.string.notify_download_device_settings, device.getName()));
                        // Follows the same order as upload, overlay first and then the download
                        // event; evParameterDownloadReady in processEvent refreshes the rows.
                        SMEventManager.getGlobalInstance().sendEvent(new SMEvent(SMEventCode.evDownloadParameterButtonPressed, device.getUid()));
                        item.setEnabled(true);
                    }
                });
                
                alertDialog.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        item.setEnabled(true);
                    }
                });

                // Not cancelable, so the dialog closes only through Ok or Cancel, and each of
                // those enables the item again.
                alertDialog.setCancelable(false);

                alertDialog.show();
                
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onDeviceParameterChanged() 
    {
        // Rebuilding the menu reruns onCreateOptionsMenu, which retints the upload icon for the
        // current unsaved state.
        activity.invalidateOptionsMenu();
    }
    
    @Override
    public void processEvent(SMEvent event) 
    {
        // Refreshes the name, title, type, version, sound, unlock time, continuous mode and
        // Bluetooth option from the device; the battery and last-write rows keep their values.
        if (event.eventCode() == SMEventCode.evParameterDownloadReady)
        {
            doorName.setValue(device.getName());
            ((DeviceSettingsActivity) getActivity()).setTitle(device.getName());
            deviceType.setValue(device.getType().toString());
            version.setValue(device.getVersion());
            soundOnOpen.setChecked(device.isSoundOn());
            unlockTimeParameter.setValue(AppHolder.getString(R.string.door_info_unlock_time_value, device.getUnlockTime()));
            unlockMode.setChecked(device.isContinuousUnlockModeActive());
            // After the rows: their listeners see setChecked as an edit and mark the device.
            device.resetHasUnsavedParameterChanges();
            Devices.instance().saveToFile();

            // The menu is rebuilt after the reset, so the upload icon shows no pending changes.
            activity.invalidateOptionsMenu();
            bleOptionParameter.setSelected(device.getBluetoothOption());
        }
        else if (event.eventCode() == SMEventCode.evParameterUploadReady || event.eventCode() == SMEventCode.evUsersUploadReady || event.eventCode() == SMEventCode.evSetCryptoKeyResult)
        {
            // All three events update the last-write time, but only evParameterUploadReady clears
            // the unsaved-changes flag.
            if (event.eventCode() == SMEventCode.evParameterUploadReady)
            {
                device.resetHasUnsavedParameterChanges();
            }
            
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Stores the current time in whole seconds, so 1,700,000,123,456 ms becomes
            // 1,700,000,123. The UTC calendar does not change the epoch value.
            device.setUpdateTimestamp(calendar.getTimeInMillis() / 1000L);

            Date date = new Date(device.getUpdateTimestamp() * 1000L);
            // Here the time is formatted with a fixed SimpleDateFormat pattern in the default time
            // zone.
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
            dateFormat.setTimeZone(TimeZone.getDefault());
            updateTimestamp.setValue(dateFormat.format(date));

            // Rebuilds the menu so the upload icon reflects the flag after a parameter upload.
            activity.invalidateOptionsMenu();
        }
    }
}
