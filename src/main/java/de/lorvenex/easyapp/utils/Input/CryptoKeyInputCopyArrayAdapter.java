/*
 * Supplies the dropdown of devices whose key can be copied into the key input. The constructor
 * builds a fixed list. It starts with a "-" placeholder at position 0, then adds each device the
 * user administers, other than currentDevice, that has a new or a current key index. getCount,
 * getItem and getView read this private list and not the ArrayAdapter's own storage. getView shows
 * each device name, reusing convertView when it is given.
 */
package de.lorvenex.easyapp.utils.Input;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.users.User;

import java.util.ArrayList;

public class CryptoKeyInputCopyArrayAdapter extends ArrayAdapter {

    ArrayList<Device> devices = new ArrayList<>();

    public CryptoKeyInputCopyArrayAdapter(Context context, User user, Device currentDevice) {
        super(context, R.layout.autocomplete_copykey_input_list_item);
        Device empty = new Device();
        empty.setName("-");
        devices.add(empty);
        for (Device d : Devices.instance().devices(Devices.DeviceListFilter.All)) {
            // `d != currentDevice` compares references, so only the same Device object is
            // excluded. The key-index check ensures that a copy selection can always resolve an
            // index.
            if((d.isUserAdminForDevice(user) && d != currentDevice) && (d.getNewKeyIndex() != null || d.getKeyIndex() != null)){
                devices.add(d);
            }
        }
    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public Device getItem(int index) {
        return this.devices.get(index);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // An inflated row is reused when Android passes one back, and only its name text is
        // overwritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.autocomplete_copykey_input_list_item, parent, false);
        }
        Device device = this.devices.get(position);
        TextView deviceName = convertView.findViewById(R.id.deviceNameTextView);
        deviceName.setText(device.getName());
        return convertView;
    }

}
