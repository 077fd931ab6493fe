/*
 * Builds a FINISH_PROG_MODE command packet that adds no payload beyond what the base
 * SDCSCommandPacket constructor writes.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

public class LorvenexFinishProgModeCommandPacket extends SDCSCommandPacket {
    public LorvenexFinishProgModeCommandPacket() {
        super(SDCSCommand.FINISH_PROG_MODE);
    }
}
