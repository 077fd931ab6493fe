/*
 * Builds a SET_TOGGLE_MODE packet with one flag byte: 1 when on and 2 when off, not 0.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

public class LorvenexSetToggleModeCommandPacket extends SDCSCommandPacket {
    public LorvenexSetToggleModeCommandPacket(boolean on) {
        super(SDCSCommand.SET_TOGGLE_MODE);
        packet.put((byte)(on ? 1 : 2));
    }
}
