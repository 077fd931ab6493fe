/*
 * Builds a GET_USER_AT_POS request that carries the position as a single byte.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

public class LorvenexGetUserAtPositionCommandPacket extends SDCSCommandPacket {
    public LorvenexGetUserAtPositionCommandPacket(int position) {
        super(SDCSCommand.GET_USER_AT_POS);

        // The cast keeps only the low eight bits, so position 300 goes out as 44.
        packet.put((byte) position);
    }
}
