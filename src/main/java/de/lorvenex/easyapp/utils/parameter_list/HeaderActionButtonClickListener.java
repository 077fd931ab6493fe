/*
 * Called with no arguments when the header's action button is tapped.
 */
package de.lorvenex.easyapp.utils.parameter_list;

public interface  HeaderActionButtonClickListener {
    void onClick();
}
