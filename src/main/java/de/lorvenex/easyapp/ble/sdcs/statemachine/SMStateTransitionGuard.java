/*
 * An extra condition checked after the trigger code has matched.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine;

public interface SMStateTransitionGuard {
    public boolean guard();
}
