/*
 * Lists the permission states a device can have for the user, with a numeric code for each state,
 * conversion from a code, and a localized label.
 */
package de.lorvenex.easyapp.data.devices;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.utils.AppHolder;

public enum DeviceState
{
    PermissionValid(0),
    PermissionValidContinuous(1),
    PairingNeeded(2),
    PermissionInvalid(3),
    /**
     * -1 marks a state that no known code maps to; fromValue returns it for every unlisted number.
     */
    Undefined(-1);

    private int value;

    DeviceState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static DeviceState fromValue(int value) {
        switch (value) {
            case 0: return PermissionValid;
            case 1: return PermissionValidContinuous;
            case 2: return PairingNeeded;
            case 3: return PermissionInvalid;
            default: return Undefined;
        }
    }

    @Override
    public String toString() {
        // Switches on the numeric code, so Undefined with -1 reaches the default and shows the
        // unknown-user label.
        switch (this.value) {
            case 0: return AppHolder.getContext().getString(R.string.permitted);
            case 1: return AppHolder.getContext().getString( R.string.continuously_permitted);
            case 2: return AppHolder.getContext().getString(R.string.pairing_needed);
            case 3: return AppHolder.getContext().getString(R.string.unpermitted);
            default: return AppHolder.getContext().getString(R.string.system_unknown_user);
        }
    }
}
