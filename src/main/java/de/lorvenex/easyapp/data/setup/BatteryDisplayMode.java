/*
 * Lists the three battery display choices. Each choice is tied to an int that serves as both its
 * stored value and its spinner position, and the enum maps ints and spinner positions back to
 * constants and to localized labels.
 */
package de.lorvenex.easyapp.data.setup;

import android.content.Context;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.utils.AppHolder;
import de.lorvenex.easyapp.utils.parameter_list.Enumeration;

public enum BatteryDisplayMode implements Enumeration
{
    All(0),
    InRange(1),
    None(2);

    private final int value;

    BatteryDisplayMode(int value) {
        this.value = value;
    }

    /**
     * Any int other than 1 or 2, negatives included, falls back to All, so a stored value or
     * spinner position never yields null.
     */
    public static BatteryDisplayMode fromValue(int value) {
        switch (value) {
            case 1: return InRange;
            case 2: return None;
        }
        
        return All;
    }

    public int count() { return values().length; }

    public BatteryDisplayMode convertFromSpinnerPosition(int spinnerPosition) {
        return fromValue(spinnerPosition);
    }

    public int value() { return value; }
    public int spinnerPositionForValue() { return value; }
    public String hint() { return ""; }

    /**
     * Uses the app-wide context from AppHolder, so a label can be built where the caller has no
     * context to pass.
     */
    public String toString() {
        return toString(AppHolder.getContext());
    }

    public  String toString(Context context) {
        switch (value) {
            case 1: return context.getString(R.string.battery_display_option_in_range);
            case 2: return context.getString(R.string.battery_display_option_none);
        }
        return context.getString(R.string.battery_display_option_all);
    }
}
