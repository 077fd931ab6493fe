/*
 * Maps the single status byte of a response to a named code and back. UNKNOWN_STATUS catches any
 * byte or name not listed. fromValue and toByte convert to and from the wire byte, and fromString
 * and asString convert to and from the constant's name. The table is repeated in the constructor
 * arguments and in all three switches, so adding a code means updating all four places.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.responses;

public enum SDCSStatusCode {

    OPERATION_OK (0x00),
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
     * Holds the unsigned wire value, from 0 to 0xFF.
     */
    private final int value;
    private SDCSStatusCode(int value) {
        this.value = value;
    }

    /**
     * The narrowing cast gives a signed byte, so 0xEF becomes -17. fromValue masks it back to
     * 0xEF.
     */
    public byte toByte() {
        return (byte)this.value;
    }

    public static SDCSStatusCode fromValue(int value) {
        // The mask turns a sign-extended byte such as rawData[2] = -17 into 0xEF, so that it
        // matches the case labels.
        value = value & 0xFF;
        switch(value) {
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
     * Matching is exact and case-sensitive. Null and any unlisted text give UNKNOWN_STATUS.
     */
    public static SDCSStatusCode fromString(String state) {
        if(state == null) {
            return UNKNOWN_STATUS;
        }

        switch(state) {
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
     * Returns the same text as the constant's name. The switch is on the byte value, so
     * UNKNOWN_STATUS (0xFF) reaches the default case.
     */
    public String asString() {
        switch(this.value) {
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
