/*
 * Maps a device's battery level onto four ordered grades and turns a grade into the matching
 * app-bar icon and a localized label. Levels arrive either as a stored grade number through
 * fromValue or as a raw battery reading through fromBatteryValue, and both fall back to a fixed
 * grade on out-of-range input.
 */
package de.lorvenex.easyapp.data.devices;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.utils.AppHolder;

public enum DeviceBatteryState {
    Poor(0),
    Sufficient(1),
    Good(2),
    Excellent(3);

    private final int value;

    DeviceBatteryState(int value) {
        this.value = value;
    }

    /**
     * Any number outside 0 to 3 yields Excellent, not Poor; for example fromValue(7) returns
     * Excellent.
     */
    public static DeviceBatteryState fromValue(int value) {
        switch (value) {
            case 0: return DeviceBatteryState.Poor;
            case 1: return DeviceBatteryState.Sufficient;
            case 2: return DeviceBatteryState.Good;
            case 3: return DeviceBatteryState.Excellent;
            default: return DeviceBatteryState.Excellent;
        }
    }

    /**
     * Thresholds are strict: a reading of 3 or more is Excellent, 2 is Good, 1 is Sufficient, and
     * 0 or any negative reading is Poor.
     */
    public static DeviceBatteryState fromBatteryValue(int battery) {
        if(battery > 2) return DeviceBatteryState.Excellent;
        else if (battery > 1) return DeviceBatteryState.Good;
        else if (battery > 0) return DeviceBatteryState.Sufficient;
        else return DeviceBatteryState.Poor;
    }

    public int value() {
        return value;
    }

    /**
     * Poor (value 0) has no case of its own and reaches the default, so it gets the battery_0
     * icon.
     */
    public int toResourceId() {
        switch (this.value) {
            case 1: return R.drawable.ic_appbar_battery_1;
            case 2: return R.drawable.ic_appbar_battery_2;
            case 3: return R.drawable.ic_appbar_battery_3;
            default: return R.drawable.ic_appbar_battery_0;
        }
    }

    @Override
    public String toString() {
        switch (this.value) {
            case 1: return  AppHolder.getContext().getString( R.string.battery_level_sufficient);
            case 2: return AppHolder.getContext().getString(R.string.battery_level_good);
            case 3: return AppHolder.getContext().getString(R.string.battery_level_excellent);
            default: return AppHolder.getContext().getString( R.string.battery_level_poor);
        }
    }
}
