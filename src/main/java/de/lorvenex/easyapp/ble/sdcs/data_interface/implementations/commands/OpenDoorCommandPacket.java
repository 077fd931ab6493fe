/*
 * Builds an OPEN_DOOR packet with one byte, 1 for continuous release and 0 otherwise; the argument
 * must not be null, because unboxing a null Boolean throws.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

public class OpenDoorCommandPacket extends SDCSCommandPacket {
    public OpenDoorCommandPacket(Boolean continuousRelease) {
        super(SDCSCommand.OPEN_DOOR);
        packet.put(continuousRelease ? (byte) 1 : (byte) 0);
    }
}
