/*
 * Builds a SET_RELEASE_TIME command packet whose single payload byte is the given release time,
 * unchanged.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

public class LorvenexSetReleaseTimeCommandPacket extends SDCSCommandPacket {
    public LorvenexSetReleaseTimeCommandPacket(byte releaseTime) {
        super(SDCSCommand.SET_RELEASE_TIME);
        packet.put(releaseTime);
    }
}
