/*
 * Groups a received signal strength in dBm into six ordered levels and maps each level to a
 * connection-quality icon. A reading of exactly 0 is treated as no signal at all.
 */
package de.lorvenex.easyapp.data.devices;

import de.lorvenex.easyapp.R;

public enum DeviceRSSI {
    OutOfRange(0),
    VeryLow(1),
    Low(2),
    Medium(3),
    High(4),
    VeryHigh(5);

    /**
     * Upper bounds for each level, compared with strict less-than in fromDB.
     */
    private static final int VERY_LOW_THRESHOLD = -85;
    private static final int LOW_THRESHOLD = -75;
    private static final int MEDIUM_THRESHOLD = -65;
    private static final int HIGH_THRESHOLD = -55;

    private final int value;

    DeviceRSSI(int value) {
        this.value = value;
    }

    public static DeviceRSSI fromValue(int value) {
        switch (value) {
            case 0: return OutOfRange;
            case 1: return VeryLow;
            case 2: return Low;
            case 3: return Medium;
            case 4: return High;
            case 5: return VeryHigh;
            default: return OutOfRange;
        }
    }

    /**
     * Checks run from the weakest level upward, so the first bound the reading is below wins. For
     * example, -80 is not below -85 but is below -75, giving Low. -55 is below none of the bounds
     * and gives VeryHigh, as does any positive reading.
     */
    public static DeviceRSSI fromDB(int rssi) {
        if (rssi == 0) return OutOfRange;
        if (rssi < VERY_LOW_THRESHOLD) return VeryLow;
        if (rssi < LOW_THRESHOLD) return Low;
        if (rssi < MEDIUM_THRESHOLD) return Medium;
        if (rssi < HIGH_THRESHOLD) return High;
        return VeryHigh;
    }

    public int value() {
        return value;
    }

    /**
     * OutOfRange returns 0 instead of a drawable id, so callers get no icon for it.
     */
    public int toResourceIdfromDB() {
        switch (this) {
            case OutOfRange: return 0;
            case VeryLow: return R.drawable.ic_appbar_connection_quality_1;
            case Low: return R.drawable.ic_appbar_connection_quality_2;
            case Medium: return R.drawable.ic_appbar_connection_quality_3;
            case High: return R.drawable.ic_appbar_connection_quality_4;
            case VeryHigh: return R.drawable.ic_appbar_connection_quality_5;
        }
        return 0;
    }
}
