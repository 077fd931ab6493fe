/*
 * Enumerates the BLE communication steps, each with an int code, and resolves codes back to
 * constants through a static map filled once when the enum loads.
 */
package de.lorvenex.easyapp.data.setup;

import java.util.HashMap;
import java.util.Map;

public enum LastCommunicationAction
{
    Idle(0),
    UserPermissionUpload(1),
    UserPermissionDownload(2),
    DeviceParameterUpload(3),
    DeviceParameterDownload(4),
    EventDownload(5),
    CommunicationKeyUpload(6),
    DeleteAdminPhone(7),
    FactoryReset(8),
    Active(9),
    ;

    private static Map map = new HashMap();

    static {
        for (LastCommunicationAction type : LastCommunicationAction.values()) {
            map.put(type.value, type);
        }
    }

    private final int value;

    LastCommunicationAction(int value) {
        this.value = value;
    }

    /**
     * Returns null for any code outside 0 to 9.
     */
    public static LastCommunicationAction fromValue(int value) {
        return (LastCommunicationAction) map.get(value);
    }

    public int getValue() { return value; }
}
