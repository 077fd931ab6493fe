/*
 * Builds a SET_CYLINDER_NAME packet from the UTF-8 bytes of a name. It overrides logging to print
 * that payload as hex, with the readable name kept in a field next to it.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import android.util.Log;

import de.lorvenex.easyapp.ble.sdcs.SDCSUtils;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class LorvenexSetDeviceNameCommandPacket extends SDCSCommandPacket {
    private String name;

    public LorvenexSetDeviceNameCommandPacket(String name) throws UnsupportedEncodingException {
        super(SDCSCommand.SET_CYLINDER_NAME);
        packet.put(name.getBytes("UTF-8"));

        this.name = name;
    }

    @Override
    public void log(String deviceId) {
        byte[] plainPacket = plainPacket();
        // The length is read from index 1 and the payload starts at index 2, so a 5-byte name logs
        // bytes 2 to 6.
        int len = plainPacket[1];

        // Index 1 holds a signed byte, so a length above 127 reads as negative and takes the
        // branch that logs no data.
        if (len>0) {
            ByteBuffer bb = ByteBuffer.allocate(len);
            bb.put(plainPacket,2, len);

            Log.d("SDCSPacket", deviceId + " - Send " + SDCSCommand.SET_CYLINDER_NAME.toString() +
                    ": Len=" + len +
                    " Data=" + SDCSUtils.bytesToHex(bb.array(), true) +
                    " (" + name + ")");
        } else {
            Log.d("SDCSPacket", deviceId + " - Send " + SDCSCommand.SET_CYLINDER_NAME.toString() +
                    ": Len=" + len);
        }

    }
}
