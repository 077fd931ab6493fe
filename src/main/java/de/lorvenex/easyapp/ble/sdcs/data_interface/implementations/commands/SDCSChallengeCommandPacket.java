/*
 * Builds an AUTH_CHALLENGE packet whose payload is the challenge timestamp as a four-byte int, in
 * the byte order of the buffer.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

@SuppressWarnings("unused")
public class SDCSChallengeCommandPacket extends SDCSCommandPacket {
    public SDCSChallengeCommandPacket(int challengeTS) {
        super(SDCSCommand.AUTH_CHALLENGE);
        packet.putInt(challengeTS);
    }
}
