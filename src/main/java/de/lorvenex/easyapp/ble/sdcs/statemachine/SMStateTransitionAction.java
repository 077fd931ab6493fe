/*
 * Work run during a transition, after the source exits and before the target is entered.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine;

public interface SMStateTransitionAction {
    public void action();
}
