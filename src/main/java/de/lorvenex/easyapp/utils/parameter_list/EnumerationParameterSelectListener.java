/*
 * Receives the selected spinner position each time the dropdown closes.
 */
package de.lorvenex.easyapp.utils.parameter_list;

public interface EnumerationParameterSelectListener {
    void onSelect(int selectedIndex);
}
