package de.lorvenex.easyapp.data.devices;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.utils.AppHolder;
import de.lorvenex.easyapp.utils.parameter_list.Enumeration;

/**
 *
 * LowestPower: {@code 1285ms}
 * LowPower: {@code 1022.5ms}
 * Standard: {@code 852.5ms}
 * HighPerformance: {@code 546.25ms}
 * HighestPerformance: {@code 318.75ms}
 *
 * Bundle various states of PROXIMITY and ADVERTISING (i.e.: a combination of advertising interval
 * and Power) for easier recognition by the user.
 * Additionally, provides toString for user-readable text representation
 * Note, that: 1 time tick equals 0.625 ms
 */
public enum BluetoothOption implements Enumeration {
    /**
     * These values are also the spinner positions and the fromValue keys, so they must stay 0..4
     * in declaration order.
     */
    LowestPower(0),
    LowPower(1),
    Standard(2),
    HighPerformance(3),
    HighestPerformance(4);

    private final int value;

    BluetoothOption(int value) {
        this.value = value;
    }

    /**
     * Unknown values fall back to Standard and do not fail.
     */
    public static BluetoothOption fromValue(int value) {
        switch (value) {
            case 0:
                return BluetoothOption.LowestPower;
            case 1:
                return BluetoothOption.LowPower;
            case 2:
                return BluetoothOption.Standard;
            case 3:
                return BluetoothOption.HighPerformance;
            case 4:
                return BluetoothOption.HighestPerformance;
            default:
                return BluetoothOption.Standard;
        }
    }

    @Override
    public int value() {
        return value;
    }

    /**
     * Position equals value, so convertFromSpinnerPosition can map back through fromValue.
     */
    @Override
    public int spinnerPositionForValue() {
        return value;
    }

    @Override
    public int count() {
        return BluetoothOption.values().length;
    }

    @Override
    public BluetoothOption convertFromSpinnerPosition(int position) {
        return BluetoothOption.fromValue(position);
    }

    /**
     * String representation for the advertising mode, for user displays
     * @return string representation
     */
    @Override
    public String toString() {

        return toString(this);
    }

    static String toString(BluetoothOption btmode) {
        switch (btmode) {
            case LowestPower: return AppHolder.getString(R.string.door_info_bluetooth_option_lowest_power);
            case LowPower: return AppHolder.getString(R.string.door_info_bluetooth_option_low_power);
            case Standard: return AppHolder.getString(R.string.door_info_bluetooth_option_balanced);
            case HighPerformance: return AppHolder.getString(R.string.door_info_bluetooth_option_high_performance);
            case HighestPerformance: return AppHolder.getString(R.string.door_info_bluetooth_option_highest_performance);
        }
        return AppHolder.getString(R.string.door_info_bluetooth_option_balanced);
    }

    /**
     * Power that is required by a certain ADVERTISING mode
     * @return power constant for the selected advertising mode
     */
    public byte power() {
        switch (this) {
            case LowestPower: return 0x3;
            case LowPower: return 0x2;
            case Standard: return 0x1;
            // HighPerformance and HighestPerformance share power 0x0, so fromPowerValue maps 0x0
            // back to HighestPerformance only. The interval tells the two apart.
            case HighPerformance: return 0x0;
            case HighestPerformance: return 0x0;
        }
        return 0x1;
    }

    /**
     * Maps advertising interval values to supported advertising modes
     *
     * @param advertisingIntervalTicks ADVERTISING interval in time ticks, not in ms.
     * @return One of the supported ADVERTISING modes.
     */
    public static BluetoothOption fromAdvertisingIntervalTicks(int advertisingIntervalTicks) {
        // Each bound is one mode's own tick count (318.75 ms = 510, 546.25 ms = 874, 852.5 ms =
        // 1364, 1022.5 ms = 1636), so advertisingInterval values map back to their mode. A value
        // between two modes goes to the longer interval. For example, 960 ticks gives Standard.
        if (advertisingIntervalTicks <= 510) {
            return BluetoothOption.HighestPerformance;
        } else if (advertisingIntervalTicks <= 874) {
            return BluetoothOption.HighPerformance;
        } else if (advertisingIntervalTicks <= 1364) {
            return BluetoothOption.Standard;
        } else if (advertisingIntervalTicks <= 1636) {
            return BluetoothOption.LowPower;
        } else {
            return BluetoothOption.LowestPower;
        }
    }



    /**
     * Map POWER mode identifiers to {@see BluetoothOption}
     * @param power Advertising mode characterized through a power identifier
     * @return One of the supported ADVERTISING modes.
     */
    public static BluetoothOption fromPowerValue(byte power) {
        if (power == 0x0) {
            return BluetoothOption.HighestPerformance;
        } else if (power == 0x01) {
            return BluetoothOption.Standard;
        } else if (power == 0x02) {
            return BluetoothOption.LowPower;
        } else if (power == 0x03) {
            return BluetoothOption.LowestPower;
        } else {
            return BluetoothOption.LowestPower;
        }
    }

    /**
     * Retrieve ADVERTISING interval this bluetooth option corresponds to, given as value in BLE
     * timeticks (i.e. 0.625ms multiples)
     * @return Interval this bluetooth option corresponds to, given as value in BLE timeticks
     */
    public byte[] advertisingInterval() {
        // The two bytes hold a tick count, low byte first, as built by toBLETimeTicks.
        switch (this) {
            case LowestPower: return toBLETimeTicks(1285.0);
            case LowPower: return toBLETimeTicks(1022.5);
            case Standard: return toBLETimeTicks(852.5);
            case HighPerformance: return toBLETimeTicks(546.25);
            case HighestPerformance: return toBLETimeTicks(318.75);
        }
        return toBLETimeTicks(852.5);
    }

    /**
     * helper function to convert a millisecond value to a BLE Timetick representation
     * @param ms time in milliseconds
     * @return time ticks as two bytes, least significant byte first
     */
    private byte[] toBLETimeTicks(double ms) {
        // The division truncates toward zero. All five mode intervals divide evenly, e.g. 852.5 /
        // 0.625 = 1364.
        int timeticks = (int) (ms / 0.625) ;
        // Little-endian: 1364 = 0x0554 gives {0x54, 0x05}. Only the low 16 bits are kept, so
        // counts above 65535 would wrap.
        return new byte[] { (byte)(timeticks & 255), (byte)(timeticks >> 8) };
    }

    @Override
    public String hint() {
        return "";
    }
}
