/*
 * Builds a placeholder packet tagged UNKNOWN_COMMAND that adds no payload beyond what the base
 * constructor writes.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

public class SDCSDummyCommandPacket extends SDCSCommandPacket {
    public SDCSDummyCommandPacket() {
        super(SDCSCommand.UNKNOWN_COMMAND);
    }
}
