/*
 * Builds a packet for any given command with raw payload bytes copied in. Null or empty data
 * leaves the payload empty instead of failing.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

public class SDCSCommandPacketFromByteBuffer extends SDCSCommandPacket {
    public SDCSCommandPacketFromByteBuffer(SDCSCommand sdcsCommand, byte[] data) {
        super(sdcsCommand);
        if (data != null && data.length != 0) packet.put(data);
    }
}
