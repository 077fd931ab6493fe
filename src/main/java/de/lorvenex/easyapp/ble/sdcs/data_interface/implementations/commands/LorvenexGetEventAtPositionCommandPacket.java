/*
 * Builds a GET_EVENT_AT_POS request whose payload is the position as a full four-byte int, in the
 * byte order of the base buffer.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

public class LorvenexGetEventAtPositionCommandPacket extends SDCSCommandPacket {

    public LorvenexGetEventAtPositionCommandPacket(int position) {
        super(SDCSCommand.GET_EVENT_AT_POS);
        packet.putInt(position);
    }
}
