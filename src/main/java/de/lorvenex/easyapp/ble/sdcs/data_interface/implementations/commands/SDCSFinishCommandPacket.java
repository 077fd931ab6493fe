/*
 * Builds an AUTH_FINISH packet that carries the response timestamp as a four-byte int, in the byte
 * order of the buffer.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

@SuppressWarnings("unused")
public class SDCSFinishCommandPacket extends SDCSCommandPacket {
    public SDCSFinishCommandPacket(int responseTS) {
        super(SDCSCommand.AUTH_FINISH);
        packet.putInt(responseTS);
    }
}
