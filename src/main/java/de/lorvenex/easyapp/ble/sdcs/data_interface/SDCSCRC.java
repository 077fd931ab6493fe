/*
 * Computes an MSB-first 8-bit CRC from a 256-entry lookup table, starting from zero with no final
 * XOR. On first use, calculate builds the table through the private constructor, then folds each
 * data byte through it.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface;

public class SDCSCRC {
    private static SDCSCRC junoCRC;
    private static int[] table;

    private void generateTable(Polynomial polynomial) {
        table = new int[256];

        for (int i = 0; i < 256; i++) {
            int value = i;
            for (int j = 0; j < 8; j++) {
                if ((value & 0x80) != 0) {
                    value = ((value << 1) ^ polynomial.value());
                } else {
                    value = value << 1;
                }
            }
            // Each entry is the byte shifted eight times with feedback: entry 1 reaches 0x80 after
            // seven shifts, and the eighth shift turns it into the polynomial itself, 0x07 for
            // CCITT.
            table[i] = (value & 0xFF);
        }
    }

    private SDCSCRC(Polynomial polynomial) {
        if (table == null) {
            generateTable(polynomial);
        }
    }

    // The lookup table is built once, from the polynomial of the first call
    public static int calculate(Polynomial polynomial, byte[] data, int length) {
        if (junoCRC == null) {
            junoCRC = new SDCSCRC(polynomial);
        }

        int crc = 0;
        int i;
        for (i = 0; i < length; i++) {
            int b = data[i] & 0xFF;
            crc = (table[crc ^ b] & 0xFF);
        }
        return crc;
    }
}
