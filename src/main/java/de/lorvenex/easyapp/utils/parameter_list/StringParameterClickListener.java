/*
 * Called with no arguments when a StringParameter row is tapped.
 */
package de.lorvenex.easyapp.utils.parameter_list;

public interface StringParameterClickListener {
    void onClick();
}
