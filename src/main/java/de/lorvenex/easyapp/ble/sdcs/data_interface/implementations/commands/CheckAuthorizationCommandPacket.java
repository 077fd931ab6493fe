/*
 * Builds a CHECK_AUTHORIZATION command packet whose payload is the given user UID bytes, added to
 * the buffer the base class prepares.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

public class CheckAuthorizationCommandPacket extends SDCSCommandPacket {
    public CheckAuthorizationCommandPacket(byte[] userUid) {
        super(SDCSCommand.CHECK_AUTHORIZATION);
        packet.put(userUid);
    }
}
