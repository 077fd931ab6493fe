/*
 * Builds 19-byte command packets for the lock and applies AES-CBC to them. The constructor writes
 * the opcode and length, and subclasses fill the payload. encryptPacket computes a CRC over the
 * plain bytes, keeps a plain copy for logging, encrypts the 16 payload bytes in place and appends
 * the CRC. decryptPacket decrypts a received block in place and records whether its CRC matched. A
 * single Cipher is shared by all packets and is created only by encryptPacket.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface;

import android.util.Log;

import de.lorvenex.easyapp.ble.sdcs.SDCSUtils;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.SDCSChallengeCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.SDCSFinishCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.SDCSSimpleCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.responses.SDCSSimpleResponsePacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class SDCSCommandPacket {
    /**
     * Layout is byte 0 opcode, byte 1 payload length, bytes 2..17 payload and byte 18 CRC;
     * little-endian order means multi-byte values written by subclasses go low byte first.
     */
    protected ByteBuffer packet;
    protected SDCSCommand sdcsCommand;
    protected boolean encrypted = false;
    protected boolean crcOK = false;

    protected ByteBuffer plainPacket;

    /**
     * Shared across instances and created lazily in encryptPacket, so decryptPacket needs some
     * packet to have been encrypted first.
     */
    private static Cipher mCipher;

    public SDCSCommandPacket(SDCSCommand command) {
        this.sdcsCommand = command;
        packet = ByteBuffer.allocate(19);
        packet.order(ByteOrder.LITTLE_ENDIAN);
        packet.put(command.getValue());
        packet.put(command.getLength());
    }

    protected void decryptPacket(SecretKeySpec secretKeySpec, IvParameterSpec iv) throws JunoCommandCipherException {
        try {
            mCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);

            ByteBuffer cipherBlock = ByteBuffer.allocate(16);
            // Offset 3 skips the leading bytes, and the 16 bytes form exactly one AES block, which
            // NoPadding requires.
            cipherBlock.put(packet.array(), 3, 16);
            byte[] plainBlock = mCipher.doFinal(cipherBlock.array());

            // Rewinding and then positioning at 3 writes the plain block back over the ciphertext
            // it came from.
            packet.rewind();
            packet.position(3);
            packet.put(plainBlock);

            // The CRC runs over bytes 0..18 and is checked against the byte at index 19, so the
            // response must hold 20 bytes.
            int crc = SDCSCRC.calculate(Polynomial.CCITT, packet(), 19);
            int packetCRC = packet.get(19) & 0xFF;
            if (crc == packetCRC) {
                crcOK = true;
            } else {
                crcOK = false;
            }

            // Marks the buffer as holding plain bytes whatever the CRC outcome; crcOK carries the
            // integrity result separately.
            encrypted = false;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
            // The message comes out as "Cipher exception in parameter " followed by the original
            // exception text.
            throw new JunoCommandCipherException("Cipher exception", e.toString());
        }
    }

    public synchronized void encryptPacket(SecretKeySpec secretKeySpec, IvParameterSpec iv) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        if (mCipher == null)
            mCipher = Cipher.getInstance("AES/CBC/NoPadding");

        try {
            // Bytes 2..17 are encrypted; the CRC of the plain packet is appended unencrypted
            mCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);

            // The CRC covers opcode, length and the 16 payload bytes, indexes 0..17, before any
            // encryption.
            int packetLength = 18;
            int crc = SDCSCRC.calculate(Polynomial.CCITT, packet(), packetLength);

            // plainPacket mirrors the final layout unencrypted, 18 bytes plus the CRC, and it is
            // what log() prints.
            plainPacket = ByteBuffer.allocate(19);
            plainPacket.put(packet.array(), 0, packetLength);
            plainPacket.put((byte) crc);

            ByteBuffer plainBlock = ByteBuffer.allocate(16);
            plainBlock.put(packet.array(), 2, 16);
            byte[] cipherBlock = mCipher.doFinal(plainBlock.array());

            // The 16 ciphertext bytes overwrite indexes 2..17 and leave the position at 18, so the
            // CRC lands in the last byte.
            packet.position(2);
            packet.put(cipherBlock);

            packet.put((byte) crc);

            encrypted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SDCSCommandPacket buildChallenge(SecretKeySpec secretKeySpec, IvParameterSpec iv, int ts) {
        SDCSCommandPacket commandPacket = new SDCSChallengeCommandPacket(ts);
        try {
            commandPacket.encryptPacket(secretKeySpec, iv);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
            commandPacket = null;
        }

        return commandPacket;
    }

    public static SDCSCommandPacket buildFinish(SecretKeySpec secretKeySpec, IvParameterSpec iv, int ts) {
        SDCSCommandPacket commandPacket = new SDCSFinishCommandPacket(ts);
        try {
            commandPacket.encryptPacket(secretKeySpec, iv);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
            commandPacket = null;
        }

        return commandPacket;
    }

    /**
     * Null input gives null; otherwise the raw bytes go to SDCSSimpleCommandPacket, whose
     * constructor may throw JunoCommandInvalidDataException.
     */
    public static SDCSCommandPacket buildPacket(byte[] rawPacketData) throws JunoCommandInvalidDataException {
        SDCSCommandPacket commandPacket = null;

        if (rawPacketData != null) {
            commandPacket = new SDCSSimpleCommandPacket(rawPacketData);
        }

        return commandPacket;
    }

    public static SDCSSimpleResponsePacket parsePacket(SecretKeySpec secretKeySpec, IvParameterSpec iv, byte[] rawPacketData) throws JunoCommandCipherException {
        return new SDCSSimpleResponsePacket(secretKeySpec, iv, rawPacketData);
    }

    protected int parseAsInt(String s) throws JunoCommandParameterException {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new JunoCommandParameterException("Invalid integer parameter", s);
        }
    }

    /**
     * Parses as a short and keeps the low 8 bits, so "255" gives 0xFF and "300" gives 44;
     * non-numeric text or text outside the short range throws.
     */
    protected byte parseAsUnsignedByte(String param) throws JunoCommandParameterException {
        short s;

        try {
            s = Short.parseShort(param);
        } catch (NumberFormatException e) {
            throw new JunoCommandParameterException("Invalid byte parameter", param);
        }

        return (byte) s;
    }

    protected short parseAsShort(String param) throws JunoCommandParameterException {
        try {
            return Short.parseShort(param);
        } catch (NumberFormatException e) {
            throw new JunoCommandParameterException("Invalid short parameter", param);
        }
    }

    public static class JunoCommandParameterException extends Exception {
        public JunoCommandParameterException(String message, String param) {
            super(message + " in parameter " + param);
        }
    }

    public static class JunoCommandCipherException extends Exception {
        public JunoCommandCipherException(String message, String exception) {
            super(message + " in parameter " + exception);
        }
    }

    public static class JunoCommandInvalidDataException extends Exception {
        public JunoCommandInvalidDataException(String message) {
            super(message);
        }
    }

    public SDCSCommand command() {
        return sdcsCommand;
    }

    /**
     * Rewinds first so the next relative write starts at the opcode; the returned array is the
     * buffer's live backing store.
     */
    public byte[] packet() {
        packet.rewind();
        return packet.array();
    }

    public ByteBuffer buffer() {
        return packet;
    }

    /**
     * Only encryptPacket sets plainPacket, so this needs a prior encryption that got past init.
     */
    public byte[] plainPacket() {
        plainPacket.rewind();
        return plainPacket.array();
    }

    public void log(String deviceAddress) {
        byte[] buffer = plainPacket();
        SDCSCommand junoCommand = SDCSCommand.fromValue(buffer[0]);
        // The length comes from byte 1 and selects that many payload bytes starting at index 2,
        // e.g. 4 bytes (2..5) for AUTH_CHALLENGE.
        int length = buffer[1];

        de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.responses.SDCSStatusCode.fromValue(buffer[2]);

        if (length > 0) {
            ByteBuffer data = ByteBuffer.allocate(length);
            data.put(buffer, 2, length);

            Log.d("SDCSPacket", deviceAddress + " - Send " + junoCommand.toString() + ": Len=" + length + " Data=" + SDCSUtils.bytesToHex(data.array(), true));
        } else {
            Log.d("SDCSPacket", deviceAddress + " - Send " + junoCommand.toString() + ": Len=" + length);

        }
    }
}
