/*
 * Builds a SET_SOUND_ON_OPEN packet with one flag byte, 1 for on and 2 for off. It overrides
 * logging to print the payload in hex, followed by a readable label from a private enum that
 * mirrors those two codes.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import android.util.Log;

import de.lorvenex.easyapp.ble.sdcs.SDCSUtils;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

import java.nio.ByteBuffer;

public class LorvenexSetSoundOnOpenCommandPacket extends SDCSCommandPacket {

    public LorvenexSetSoundOnOpenCommandPacket(boolean soundOnOpen) {
        super(SDCSCommand.SET_SOUND_ON_OPEN);
        packet.put((byte)(soundOnOpen ? 1 : 2));
        // The enum value is kept only for the log text; the byte written above is derived
        // separately from the same boolean.
        this.soundOnOpen = LorvenexSoundOnOpen.get(soundOnOpen);
    }

    @Override
    public void log(String deviceId) {
        byte[] plainPacket = plainPacket();
        // The length is read from index 1 and the payload is copied from index 2, so for this
        // packet the log normally shows one data byte and its label.
        int len = plainPacket[1];

        if (len>0) {
            ByteBuffer bb = ByteBuffer.allocate(len);
            bb.put(plainPacket,2, len);

            Log.d("SDCSPacket", deviceId + " - Send " + sdcsCommand.toString() +
                    ": Len=" + len +
                    " Data=" + SDCSUtils.bytesToHex(bb.array(), true) +
                    " (" + soundOnOpen.toString() + ")");
        } else {
            Log.d("SDCSPacket", deviceId + " - Send " + sdcsCommand.toString() +
                    ": Len=" + len);
        }
    }

    /**
     * Maps the boolean to On (1) or Off (2), the same codes the constructor writes; the stored int
     * is not read in this class.
     */
    private enum LorvenexSoundOnOpen {
        On(1),
        Off(2);

        private final int value;

        LorvenexSoundOnOpen(int value) {
            this.value = value;
        }

        public static LorvenexSoundOnOpen get(boolean value) {
            return value ? On : Off;
        }

        @Override
        public String toString() {
            // Any value other than On prints Sound Off.
            switch (this) {
                case On:
                    return "Sound On";
                default:
                    return "Sound Off";
            }
        }
    }

    private LorvenexSoundOnOpen soundOnOpen;
}
