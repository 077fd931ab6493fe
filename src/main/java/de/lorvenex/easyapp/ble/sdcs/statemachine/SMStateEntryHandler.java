/*
 * A callback run when a state is entered.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine;

public interface SMStateEntryHandler {
    public void onEntry();
}
