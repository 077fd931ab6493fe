/*
 * Names the kinds of locking device by numeric code, converts codes back to types, and gives a
 * localized label for each type.
 */
package de.lorvenex.easyapp.data.devices;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.utils.AppHolder;

public enum DeviceType {
    Undefined(0),
    Cylinder(1),
    Reader(2),
    Fitting(3);

    private final int value;

    DeviceType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static DeviceType fromValue(int value) {
        switch (value) {
            case 0: return DeviceType.Undefined;
            case 1: return DeviceType.Cylinder;
            case 2: return DeviceType.Reader;
            case 3: return DeviceType.Fitting;
            // Unknown codes, such as 7, become Undefined just like code 0.
            default: return DeviceType.Undefined;
        }
    }

    @Override
    public String toString() {
        switch (this.value) {
            case 1: return AppHolder.getContext().getString(R.string.door_info_lock_type_cylinder);
            case 2: return AppHolder.getContext().getString(R.string.door_info_lock_type_reader);
            case 3: return AppHolder.getContext().getString(R.string.door_info_lock_type_fitting);
            // Undefined has no label of its own and shows as an empty string.
            default: return "";
        }
    }
}
