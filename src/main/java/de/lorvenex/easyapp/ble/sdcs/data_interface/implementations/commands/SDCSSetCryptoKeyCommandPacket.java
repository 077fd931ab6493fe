/*
 * Builds a SET_ENCRYPTION_KEY packet whose payload is the given key bytes, appended as they are,
 * with no length check here.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

public class SDCSSetCryptoKeyCommandPacket extends SDCSCommandPacket {
    public SDCSSetCryptoKeyCommandPacket(byte[] key) {
        super(SDCSCommand.SET_ENCRYPTION_KEY);
        packet.put(key);
    }
}
