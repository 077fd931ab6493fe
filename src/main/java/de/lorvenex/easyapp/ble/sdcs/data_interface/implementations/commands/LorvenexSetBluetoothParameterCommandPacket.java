/*
 * Builds a SET_BLUETOOTH_PARAMETER packet holding the option's power value followed by the first
 * two entries of its advertising interval array.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;
import de.lorvenex.easyapp.data.devices.BluetoothOption;

public class LorvenexSetBluetoothParameterCommandPacket extends SDCSCommandPacket {
    public LorvenexSetBluetoothParameterCommandPacket(BluetoothOption option) {
        super(SDCSCommand.SET_BLUETOOTH_PARAMETER);
        packet.put(option.power());
        // Only indices 0 and 1 are read, so the interval array must hold at least two entries.
        packet.put(option.advertisingInterval()[0]);
        packet.put(option.advertisingInterval()[1]);
    }
}
