/*
 * Receives the checkbox's new state after each change in BooleanParameter.
 */
package de.lorvenex.easyapp.utils.parameter_list;

public interface BooleanParameterClickListener {
    void onClick(boolean newValue);
}
