/*
 * Reads one response frame from a device. Byte 0 selects the command, byte 1 is the length and
 * byte 2 is the status code. The command and status are taken from the frame as passed in, before
 * decryptPacket runs. The whole frame is then wrapped in a little-endian buffer and passed with
 * the key and IV to the superclass's decryptPacket. All later accessors read that buffer by
 * absolute index, and the payload starts at index 3.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.responses;

import android.util.Log;

import de.lorvenex.easyapp.ble.sdcs.SDCSUtils;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SDCSSimpleResponsePacket extends SDCSCommandPacket {
    protected short rawCommandValue;
    protected SDCSStatusCode junoStatusCode;
    protected String value = null;

    /**
     * rawData must hold at least three bytes, because indices 0 and 2 are read before anything
     * else.
     */
    public SDCSSimpleResponsePacket(SecretKeySpec secretKey, IvParameterSpec iv, byte[] rawData) throws JunoCommandCipherException {
        super(SDCSCommand.fromValue(rawData[0]));
        this.rawCommandValue = rawData[0];
        this.junoStatusCode = SDCSStatusCode.fromValue(rawData[2]);
        packet = ByteBuffer.wrap(rawData);
        packet.order(ByteOrder.LITTLE_ENDIAN);

        this.decryptPacket(secretKey, iv);
        // Resets the buffer position to zero, so any later relative read starts at the beginning
        // of the frame.
        packet.rewind();
    }

    public short rawCommandValue() {
        return rawCommandValue;
    }

    public SDCSCommand command() {
        return SDCSCommand.fromValue(rawCommandValue());
    }

    public boolean hasValue() {
        return value != null;
    }

    public String value() {
        return value;
    }

    public SDCSStatusCode statusCode() {
        return junoStatusCode;
    }

    /**
     * The signed length byte is widened to short, so a value above 0x7F comes back negative.
     */
    public short dataSize() {
        return packet.get(1);
    }

    public short crc() {
        return packet.get(19);
    }

    /**
     * Copies from index 3 up to, but not including, index length+2. A length byte of 5 gives
     * indices 3 to 6, which is four bytes (length-1), the same count that log prints.
     */
    public byte[] rawData() {
        return Arrays.copyOfRange(packet.array(), 3, packet.get(1)+2);
    }

    /**
     * Offsets are relative to the payload, and end is inclusive. For example, start 0 and end 3
     * copy frame indices 3 to 6.
     */
    public byte[] rawData(int start, int end) {
        return Arrays.copyOfRange(packet.array(), 3+start, end+3+1);
    }


    public void log(String address) {
        byte[] packet = packet();
        SDCSCommand command = SDCSCommand.fromValue(packet[0]);
        byte length = packet[1];
        SDCSStatusCode statusCode = SDCSStatusCode.fromValue(packet[2]);
        String dataStr = "";
        switch(command) {
            case GET_CYLINDER_NAME:
                // Strips the trailing NUL padding from the name.
                dataStr = (new String(this.rawData(), StandardCharsets.UTF_8)).replaceAll("\\x00+$","");
                break;
            case GET_SOUND_ON_OPEN:
                // Reads "Sound On" only when a payload exists and its first byte equals 1.
                dataStr = new String((length > 1 && this.rawData()[0]==1) ? "Sound On" : "Sound Off");
                break;

        }
        // A length of 1 or less means there are no payload bytes after the status. Otherwise
        // length-1 bytes starting at index 3 are hex-dumped.
        if(length > 1) {
            ByteBuffer dataArray = ByteBuffer.allocate(length-1);
            dataArray.put(packet, 3, length-1);
            Log.d("SDCSPacket", address + " - Received " +  command.toString() + ": Len=" + length + " Status=" + statusCode.toString() + " Data=" + SDCSUtils.bytesToHex(dataArray.array(), true) + " (" + dataStr + ")");
        } else {
            Log.d("SDCSPacket", address + " - Received " +  command.toString() + ": Len=" + length + " Status=" + statusCode.toString());
        }

    }


}
