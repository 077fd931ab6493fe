/*
 * Builds the settings tab for one device, chosen by the uid passed in the fragment arguments, as a
 * vertical list of rows: set the crypto key, transfer it, transfer admin rights, and reset to
 * factory defaults. Each device action asks for confirmation, shows the activity's overlay and
 * sends an event to the global state-machine event manager. The fragment registers itself with
 * that manager when its view is built and removes itself in onDestroy. Result events come back
 * through processEvent, which either promotes the pending key index or closes the activity.
 */
package de.lorvenex.easyapp.activities.device_settings.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.DevicePassphraseManager;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.utils.Alerts;
import de.lorvenex.easyapp.utils.Helper;
import de.lorvenex.easyapp.utils.Input.CryptoKeyInputDialog;
import de.lorvenex.easyapp.utils.Input.InputDialogResultListener;
import de.lorvenex.easyapp.utils.parameter_list.ActionParameter;
import de.lorvenex.easyapp.utils.parameter_list.ActionParameterClickListener;
import de.lorvenex.easyapp.utils.parameter_list.Header;
import de.lorvenex.easyapp.utils.parameter_list.StringParameter;
import de.lorvenex.easyapp.utils.parameter_list.StringParameterClickListener;

public class SettingsTabFragment extends Fragment implements SMEventReceiver {

    public final String VERSION = "V0.01.01";
    /**
     * Set once in onCreateView and read by every click handler and by processEvent.
     */
    Device device;
    /**
     * Kept as fields because the key-dialog callback and processEvent update the transfer row
     * after onCreateView has returned.
     */
    ActionParameter transferCryptoKeyParameter, transferAdminParameter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.act_device_settings_frag_settings, container, false);
        LinearLayout layout = rootView.findViewById(R.id.settingsInfoTabLayout);

        // The rows below call methods on device straight away, so the argument is expected to hold
        // a non-empty uid that resolves to a known device.
        String uid = getArguments().getString("SELECTED_DEVICE");
        if (!uid.isEmpty()) {
            device =  Devices.instance().deviceWithUid(uid);
        }

        new Header(layout, getLayoutInflater(), getString(R.string.options_view_system_security_header));
        final StringParameter setCryptoKeyParameter = new StringParameter(layout, getLayoutInflater(), getString(R.string.options_view_cryptokey_set), device.passPhraseForGUI());
        setCryptoKeyParameter.setEditable(true);
        // This listener only runs on a click, after the transfer row has been assigned further
        // down, so the callback can use transferCryptoKeyParameter.
        setCryptoKeyParameter.setOnClickListener(new StringParameterClickListener() {
            @Override
            public void onClick() {
                CryptoKeyInputDialog dlg = new CryptoKeyInputDialog(getContext(), device, getString(R.string.alert_cryptokey_input_title), getString(R.string.alert_cryptokey_input_message), device.passPhrase(), new InputDialogResultListener(){
                    @Override
                    public void onInputDialogResult(String result) {
                        // An empty entry clears both the active and the pending key index. Any
                        // other text is stored through the passphrase manager, and its index is
                        // kept only as the pending key. The active index changes only when the
                        // device confirms the transfer in processEvent.
                        if (result.isEmpty()) {
                            device.setKeyIndex(null);
                            device.setNewKeyIndex(null);
                        } else {
                            int newIndex = DevicePassphraseManager.instance().insertPassPhrase(result);
                            device.setNewKeyIndex(newIndex);
                        }
                        // Saves the changed indices before the rows are refreshed, so the stored
                        // device list matches what the screen shows.
                        Devices.instance().saveToFile();
                        setCryptoKeyParameter.setValue(device.passPhraseForGUI());
                        // The transfer row is enabled and highlighted exactly while a pending
                        // index exists. For example, after an empty entry both indices are null,
                        // so the row is disabled and shown plain.
                        transferCryptoKeyParameter.setEditable((device.getNewKeyIndex()!= null));
                        transferCryptoKeyParameter.highlightTitle((device.getNewKeyIndex()!= null));
                        // Offers to send the key to the device right away, so the user does not
                        // have to press the transfer row separately.
                        transferKeyPhrase();
                        setCryptoKeyParameter.setEditable(true);
                    }
                    @Override
                    public void onInputDialogCancelled() {
                        setCryptoKeyParameter.setEditable(true);
                    }
                });
                dlg.show();
            }
        });

        transferCryptoKeyParameter = new ActionParameter(layout, getLayoutInflater(), getString(R.string.options_view_cryptokey_transfer));
        transferCryptoKeyParameter.setClickListener(new ActionParameterClickListener() {
            @Override
            public void onClick() {
                // Disables the row while the confirmation is set up, then enables and highlights
                // it again according to whether a key is still pending.
                transferCryptoKeyParameter.setEditable(false);
                transferCryptoKeyParameter.highlightTitle((device.getNewKeyIndex()!= null));
                transferKeyPhrase();
                transferCryptoKeyParameter.setEditable( (device.getNewKeyIndex()!= null));
                transferCryptoKeyParameter.highlightTitle((device.getNewKeyIndex()!= null));
            }
        });
        // Sets the initial state so the row is active only if a key is already waiting to be
        // transferred when the screen opens.
        transferCryptoKeyParameter.setEditable((device.getNewKeyIndex()!= null));
        transferCryptoKeyParameter.highlightTitle((device.getNewKeyIndex()!= null));

        // Inflated without a parent and added by hand, so it is placed between the security rows
        // and the advanced header.
        View separator = inflater.inflate(R.layout.param_item_separator, null, false);
        layout.addView(separator);

        new Header(layout, getLayoutInflater(), getString(R.string.options_view_advanced_header));

        transferAdminParameter = new ActionParameter(layout, getLayoutInflater(), getString(R.string.options_view_transfer_admin_rights));
        transferAdminParameter.setClickListener(new ActionParameterClickListener() {
            @Override
            public void onClick() {
                // On OK, the overlay is shown and the admin-deletion event is sent. The matching
                // result event is handled in processEvent, which closes the activity.
                Alerts.simpleDecisionAlert(getContext(), getString(R.string.alert_transfer_admin_rights_title), getString(R.string.alert_transfer_admin_rights_message, device.getName()), new Helper.AlertButtonClickHandler() {
                    @Override
                    public void onOk() {
                        ((DeviceSettingsActivity) getActivity()).showOverlay(getString(R.string.notify_transfer_admin_rights, device.getName()));
                        SMEventManager.getGlobalInstance().sendEvent(new SMEvent(SMEventCode.evDeleteAdminPhoneButtonPressed, device.getUid()));
                        transferAdminParameter.setEditable(true);
                    }

                    @Override
                    public void onCancel() {
                        transferAdminParameter.setEditable(true);
                    }
                });
            }
        });

        // Declared final so the anonymous alert handler can re-enable this local row.
        final ActionParameter factoryResetParameter = new ActionParameter(layout, getLayoutInflater(), getString(R.string.options_view_reset_to_factory_defaults));
        factoryResetParameter.setClickListener(new ActionParameterClickListener() {
            @Override
            public void onClick() {
                Alerts.simpleDecisionAlert(getContext(), getString(R.string.alert_reset_to_factory_settings_title), getString(R.string.alert_reset_to_factory_settings_message, device.getName()), new Helper.AlertButtonClickHandler() {
                    @Override
                    public void onOk() {
                        ((DeviceSettingsActivity) getActivity()).showOverlay(getString(R.string.notify_do_factory_reset, device.getName()));
                        // The event carries the device uid so the state machine knows which device
                        // to reset.
                        SMEventManager.getGlobalInstance().sendEvent(new SMEvent(SMEventCode.evFactoryResetButtonPressed, device.getUid()));
                        factoryResetParameter.setEditable(true);
                    }

                    @Override
                    public void onCancel() {
                        factoryResetParameter.setEditable(true);
                    }
                });
            }
        });

        // Registration comes after all rows exist, so processEvent can use
        // transferCryptoKeyParameter. It is paired with the removal in onDestroy.
        SMEventManager.getGlobalInstance().addEventReceiver(this);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregisters so the global manager stops delivering events to this fragment once it is
        // destroyed.
        SMEventManager.getGlobalInstance().removeEventReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings_fragment_menu, menu);
    }

    @Override
    public void processEvent(SMEvent evt) {
        // Only three event codes are handled here, and all others are ignored. A key result moves
        // the pending index into the active one. For example, newKeyIndex 3 becomes keyIndex 3 and
        // newKeyIndex becomes null, so the transfer row is then disabled.
        if (evt.eventCode() == SMEventCode.evSetCryptoKeyResult) {
            device.setKeyIndex(device.getNewKeyIndex());
            device.setNewKeyIndex(null);
            Devices.instance().saveToFile();
            transferCryptoKeyParameter.setEditable((device.getNewKeyIndex()!= null));
            transferCryptoKeyParameter.highlightTitle((device.getNewKeyIndex()!= null));
        } else if (evt.eventCode() == SMEventCode.evFactoryResetResult) {
            // After a factory reset or an admin deletion, the screen is closed by finishing the
            // hosting activity.
            getActivity().finish();
        } else if (evt.eventCode() == SMEventCode.evDeleteAdminPhoneResult) {
           getActivity().finish();
        }
    }

    /**
     * Asks for confirmation before sending the encryption-key event. Cancelling does nothing, so
     * the pending index stays and the transfer row remains available to try again.
     */
    private void transferKeyPhrase()  {
        Alerts.simpleDecisionAlert(getContext(), getString(R.string.alert_transfer_cryptokey_title), getString(R.string.alert_transfer_cryptokey_message), new Helper.AlertButtonClickHandler() {
            @Override
            public void onOk() {
                ((DeviceSettingsActivity) getActivity()).showOverlay(getString(R.string.notify_transfer_cryprokey, device.getName()));
                SMEventManager.getGlobalInstance().sendEvent(new SMEvent(SMEventCode.evSetEncryptionKeyButtonPressed, device.getUid()));
            }

            @Override
            public void onCancel() {
            }
        });

    }
}
