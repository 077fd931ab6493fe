/*
 * Describes a choice list for EnumerationSpinnerAdapter: entry count, names, hints, and conversion
 * between values and spinner positions.
 */
package de.lorvenex.easyapp.utils.parameter_list;

public interface Enumeration {
    int count();
    int value();
    @Override
    String toString();
    String hint();
    int spinnerPositionForValue();
    Enumeration convertFromSpinnerPosition(int spinnerPosition);
}
