/*
 * Maps the single status byte of the lock protocol to named results and back, and converts between
 * those results and their names as text. fromValue and fromString both fall back to
 * UNKNOWN_STATUS. Its own value, 0xFF, has no case of its own, so unmatched bytes, unmatched names
 * and null all end there.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface;

public enum SDCSStatusCode {
    OPERATION_OK(0x00),
    MEMORY_FULL(0xEF),
    FORMAT_ERROR(0xFE),
    AUTHENTICATION_ERROR(0xAE),
    NO_SUCH_KEY(0x40),
    NO_SUCH_GROUP(0x41),
    ACCESS_DENIED(0xAD),
    ACCESS_GRANTED(0xA6),
    KEY_BLACKLISTED(0xAB),
    INCOMPLETE_COMMAND(0x1C),
    COMMAND_INVALID(0xC1),
    INVALID_VALUE(0x1F),
    UNKNOWN_STATUS(0xFF);

    /**
     * Held as an int from 0x00 to 0xFF; toByte narrows it, so 0xAE, for example, is sent as -82.
     */
    private final int value;

    SDCSStatusCode(int value) {
        this.value = value;
    }

    public byte toByte() {
        return (byte) this.value;
    }

    /**
     * Masking with 0xFF lets a signed byte such as -82 and the int 0xAE both resolve to
     * AUTHENTICATION_ERROR, so toByte() round-trips through here.
     */
    public static SDCSStatusCode fromValue(int byteValue) {
        switch (byteValue & 0xFF) {
            case 0x00:
                return OPERATION_OK;
            case 0xEF:
                return MEMORY_FULL;
            case 0xFE:
                return FORMAT_ERROR;
            case 0xAE:
                return AUTHENTICATION_ERROR;
            case 0x40:
                return NO_SUCH_KEY;
            case 0x41:
                return NO_SUCH_GROUP;
            case 0xAD:
                return ACCESS_DENIED;
            case 0xA6:
                return ACCESS_GRANTED;
            case 0xAB:
                return KEY_BLACKLISTED;
            case 0x1C:
                return INCOMPLETE_COMMAND;
            case 0xC1:
                return COMMAND_INVALID;
            case 0x1F:
                return INVALID_VALUE;
            default:
                return UNKNOWN_STATUS;
        }
    }

    /**
     * Matching is exact and case-sensitive, and each string is the constant's own name, so
     * fromString(asString()) returns the same constant for every entry.
     */
    public static SDCSStatusCode fromString(String s) {
        if (s == null) return SDCSStatusCode.UNKNOWN_STATUS;

        switch (s) {
            case "OPERATION_OK":
                return OPERATION_OK;
            case "MEMORY_FULL":
                return MEMORY_FULL;
            case "FORMAT_ERROR":
                return FORMAT_ERROR;
            case "AUTHENTICATION_ERROR":
                return AUTHENTICATION_ERROR;
            case "NO_SUCH_KEY":
                return NO_SUCH_KEY;
            case "NO_SUCH_GROUP":
                return NO_SUCH_GROUP;
            case "ACCESS_DENIED":
                return ACCESS_DENIED;
            case "ACCESS_GRANTED":
                return ACCESS_GRANTED;
            case "KEY_BLACKLISTED":
                return KEY_BLACKLISTED;
            case "INCOMPLETE_COMMAND":
                return INCOMPLETE_COMMAND;
            case "COMMAND_INVALID":
                return COMMAND_INVALID;
            case "INVALID_VALUE":
                return INVALID_VALUE;
            default:
                return UNKNOWN_STATUS;
        }
    }

    /**
     * Switches on the stored byte rather than the constant, giving the same text as name() for
     * each constant; UNKNOWN_STATUS reaches its text through the default branch.
     */
    public String asString() {
        switch (this.value) {
            case 0x00:
                return "OPERATION_OK";
            case 0xEF:
                return "MEMORY_FULL";
            case 0xFE:
                return "FORMAT_ERROR";
            case 0xAE:
                return "AUTHENTICATION_ERROR";
            case 0x40:
                return "NO_SUCH_KEY";
            case 0x41:
                return "NO_SUCH_GROUP";
            case 0xAD:
                return "ACCESS_DENIED";
            case 0xA6:
                return "ACCESS_GRANTED";
            case 0xAB:
                return "KEY_BLACKLISTED";
            case 0x1C:
                return "INCOMPLETE_COMMAND";
            case 0xC1:
                return "COMMAND_INVALID";
            case 0x1F:
                return "INVALID_VALUE";
            default:
                return "UNKNOWN_STATUS";
        }
    }
}
