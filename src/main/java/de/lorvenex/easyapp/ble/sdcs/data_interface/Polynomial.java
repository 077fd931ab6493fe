/*
 * Lists generator polynomials for an 8-bit CRC, each held as the low byte that SDCSCRC XORs into
 * its shifted register.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface;

public enum Polynomial {
    INVALID(0x00),

    CRC8(0xD5),
    CCITT(0x07),
    DALLAS_MAXIM(0x31),
    SAE_J1850(0x1D),
    WCDMA(0x9B);

    private final int value;

    Polynomial(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    public static Polynomial fromString(String s)
    {
        switch(s)
        {
            // Any name not listed falls to INVALID through the default placed before it, and a
            // null string makes the String switch throw NullPointerException.
            default:
            case "INVALID": return INVALID;
            case "CRC8": return CRC8;
            case "CCITT": return CCITT;
            case "DALLAS_MAXIM": return DALLAS_MAXIM;
            case "SAE_J1850": return SAE_J1850;
            case "WCDMA": return WCDMA;
        }
    }
}
