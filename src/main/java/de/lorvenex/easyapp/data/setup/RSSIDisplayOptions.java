/*
 * Offers the two ways to show signal strength, as an icon or as a number. The int value doubles as
 * spinner position and as the code stored in the setup file, and labels come from string resources
 * via the app-wide context.
 */
package de.lorvenex.easyapp.data.setup;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.utils.AppHolder;
import de.lorvenex.easyapp.utils.parameter_list.Enumeration;

public enum RSSIDisplayOptions implements Enumeration
{
    Icon(0),
    Value(1);

    private final int value;

    RSSIDisplayOptions(int value) {
        this.value = value;
    }

    /**
     * Values other than 0 or 1 fall back to Icon, so a 5 read from an edited file shows the icon
     * form.
     */
    public static RSSIDisplayOptions fromValue(int value) {
        switch (value) {
            case 0: return Icon;
            case 1: return Value;
        }
        return Icon;
    }

    public int count() { return values().length; }
    public String hint() { return ""; }

    public RSSIDisplayOptions convertFromSpinnerPosition(int spinnerPosition) { return fromValue(spinnerPosition); }

    public int value() { return value; }

    public int spinnerPositionForValue() { return value; }

    public String toString() {
        switch (value) {
            case 0: return AppHolder.getContext().getString(R.string.rssi_display_option_symbols);
            case 1: return AppHolder.getContext().getString(R.string.rssi_display_option_values);
        }

        return AppHolder.getContext().getString(R.string.rssi_display_option_symbols);
    }
}
