/*
 * Callback, with no arguments, that ActionParameter calls when its row is tapped.
 */
package de.lorvenex.easyapp.utils.parameter_list;

public interface ActionParameterClickListener {
    void onClick();
}
