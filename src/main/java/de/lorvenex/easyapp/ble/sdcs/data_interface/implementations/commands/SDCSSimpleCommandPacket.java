/*
 * Creates a packet either from a command alone, or by re-reading raw bytes laid out as a command
 * byte, a length byte, and then that many payload bytes.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SDCSSimpleCommandPacket extends SDCSCommandPacket {
    public SDCSSimpleCommandPacket(SDCSCommand junoCommand) {
        super(junoCommand);
    }

    public SDCSSimpleCommandPacket(byte[] bytes) throws JunoCommandInvalidDataException {
        super(SDCSCommand.UNKNOWN_COMMAND);

        if (bytes.length < 2) throw new JunoCommandInvalidDataException("Not enough data in array!");
        // The array must be exactly two header bytes plus the declared length: length 3 with three
        // trailing bytes passes, while two or four trailing bytes throw.
        if (bytes.length != 2 + bytes[1]) throw new JunoCommandInvalidDataException("Not enough data in array!");

        // Replaces the base buffer with a fresh 19-byte little-endian one, so any payload longer
        // than 17 bytes overflows it.
        packet = ByteBuffer.allocate(19);
        packet.order(ByteOrder.LITTLE_ENDIAN);

        packet.put(bytes[0]);
        packet.put(bytes[1]);
        int len = bytes[1];
        if (len > 0) packet.put(bytes, 2, len);
    }
}
