/*
 * A callback run when a state is left.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine;

public interface SMStateExitHandler {
    public void onExit();
}
