/*
 * Represents a door unlock duration in seconds as a selectable list entry, mapping the values 3 to
 * 240 onto spinner positions 0 to 237.
 */
package de.lorvenex.easyapp.data.devices;

import de.lorvenex.easyapp.utils.parameter_list.Enumeration;

public class UnlockTime implements Enumeration {
    int value = 6; // default value is 6 seconds
    private final int min= 3;
    private final int max= 240;

    public UnlockTime(int value) {
        this.value = value;
    }

    @Override
    public int spinnerPositionForValue() {
        // The position is the offset from the minimum: 6 seconds gives position 3.
        return (value-min);
    }

    @Override
    public Enumeration convertFromSpinnerPosition(int position) {
        return new UnlockTime(position+min);
    }

    public static UnlockTime fromSpinnerPosition(int position) {
        // Uses the literal 3, which has to match min so that this method and
        // convertFromSpinnerPosition agree.
        return new UnlockTime(position + 3);
    }

    @Override
    public int value() {
        return value;
    }

    /**
     * For the range 3 to 240 this gives 238 positions.
     */
    @Override
    public int count() {
        // min and max are both selectable
        return max-min+1;
    }

    @Override
    public String hint() {
        return "";
    }

    @Override
    public String toString() {
        return String.valueOf(value ) + " Sekunden";
    }
}
