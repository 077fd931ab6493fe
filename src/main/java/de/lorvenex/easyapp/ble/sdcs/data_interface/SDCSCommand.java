/*
 * Defines the opcodes of the lock command set and pairs each opcode byte with the payload length a
 * request carries. SDCSCommandPacket writes getValue() and getLength() as the first two bytes of
 * every packet. fromValue turns an opcode read from a packet back into a constant and falls back
 * to UNKNOWN_COMMAND.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface;

public enum SDCSCommand {
    /**
     * The second argument is the payload byte count written at index 1 of a packet; the largest,
     * 16, exactly fills bytes 2..17, which encryption covers.
     */
    AUTH_CHALLENGE(0xAC, 4),
    AUTH_FINISH(0xAF, 4),
    CHECK_AUTHORIZATION(0xCA, 7),
    OPEN_DOOR(0x0D, 1),
    FINISH_PROG_MODE(0xF9, 0),
    FAILURE_DETAIL(0xFD, 1),

    /**
     * Getters take no parameters, while each matching setter sits one opcode below, e.g. 0x39 and
     * 0x38.
     */
    GET_CYLINDER_NAME(0x31, 0),
    GET_LOCK_TYPE(0x10, 0),
    GET_CYLINDER_VERSION(0x11, 0),
    GET_SOUND_ON_OPEN(0x39, 0),
    GET_RELEASE_TIME(0x37, 0),
    GET_BLUETOOTH_PARAMETER(0x23, 0),
    GET_TOGGLE_MODE(0x35, 0),

    SET_DATE_TIME(0x32, 7),
    SET_CYLINDER_NAME(0x30, 16),
    SET_SOUND_ON_OPEN(0x38, 1),
    SET_RELEASE_TIME(0x36, 1),
    SET_BLUETOOTH_PARAMETER(0x22, 3),
    SET_TOGGLE_MODE(0x34, 1),

    GET_NUMBER_OF_USERS(0x45, 0),
    GET_MASTER_CARD(0x12, 0),
    GET_ADMIN_UID(0x41, 0),
    GET_PASSAGE_CARD(0x43, 0),
    GET_USER_AT_POS(0x47, 1),
    REMOVE_ALL_USER_PERMISSIONS(0xD4, 0),

    SET_ADMIN_UID(0x40, 7),
    SET_PASSAGE_CARD(0x42, 7),
    ADD_USER_PERMISSION(0x46, 9),

    GET_NUMBER_OF_EVENTS(0x50, 0),
    GET_EVENT_AT_POS(0x51, 2),
    REMOVE_ALL_EVENTS(0xD5, 0),

    DELETE_ADMIN_PHONE(0xD2, 0),
    FACTORY_RESET(0xD0, 0),

    SET_ENCRYPTION_KEY(0xA5, 16),

    /**
     * Opcode 0x00 has no case in fromValue, so this constant is reached only as the fallback for
     * unmatched bytes, 0x00 among them.
     */
    UNKNOWN_COMMAND(0x00, 0x00);

    private int value;
    private int length;

    SDCSCommand(int value, int length) {
        this.value = value;
        this.length = length;
    }

    /**
     * Narrows to a signed byte, so opcodes at 0x80 and above come out negative, e.g. 0xAC becomes
     * -84.
     */
    public byte getValue() {
        return (byte) value;
    }

    /**
     * Every length in the table is at most 16, so the cast never changes it.
     */
    public byte getLength() {
        return (byte) length;
    }

    /**
     * Accepts a signed byte or an int; masking with 0xFF makes -84 and 0xAC both resolve to
     * AUTH_CHALLENGE, so getValue() round-trips through this method.
     */
    public static SDCSCommand fromValue(int byteValue) {
        switch (byteValue & 0xFF) {
            case 0xAC:
                return AUTH_CHALLENGE;
            case 0xAF:
                return AUTH_FINISH;
            case 0xCA:
                return CHECK_AUTHORIZATION;
            case 0x0D:
                return OPEN_DOOR;
            case 0xF9:
                return FINISH_PROG_MODE;
            case 0xFD:
                return FAILURE_DETAIL;

            case 0x31:
                return GET_CYLINDER_NAME;
            case 0x10:
                return GET_LOCK_TYPE;
            case 0x11:
                return GET_CYLINDER_VERSION;
            case 0x39:
                return GET_SOUND_ON_OPEN;
            case 0x37:
                return GET_RELEASE_TIME;
            case 0x23:
                return GET_BLUETOOTH_PARAMETER;
            case 0x35:
                return GET_TOGGLE_MODE;

            case 0x32:
                return SET_DATE_TIME;
            case 0x30:
                return SET_CYLINDER_NAME;
            case 0x38:
                return SET_SOUND_ON_OPEN;
            case 0x36:
                return SET_RELEASE_TIME;
            case 0x22:
                return SET_BLUETOOTH_PARAMETER;
            case 0x34:
                return SET_TOGGLE_MODE;

            case 0x45:
                return GET_NUMBER_OF_USERS;
            case 0x12:
                return GET_MASTER_CARD;
            case 0x41:
                return GET_ADMIN_UID;
            case 0x43:
                return GET_PASSAGE_CARD;
            case 0x47:
                return GET_USER_AT_POS;
            case 0xD4:
                return REMOVE_ALL_USER_PERMISSIONS;

            case 0x40:
                return SET_ADMIN_UID;
            case 0x42:
                return SET_PASSAGE_CARD;
            case 0x46:
                return ADD_USER_PERMISSION;

            case 0x50:
                return GET_NUMBER_OF_EVENTS;
            case 0x51:
                return GET_EVENT_AT_POS;
            case 0xD5:
                return REMOVE_ALL_EVENTS;

            case 0xD2:
                return DELETE_ADMIN_PHONE;
            case 0xD0:
                return FACTORY_RESET;

            case 0xA5:
                return SET_ENCRYPTION_KEY;
        }

        // Unlisted opcodes map here instead of throwing, so callers must compare against
        // UNKNOWN_COMMAND.
        return UNKNOWN_COMMAND;
    }
}
