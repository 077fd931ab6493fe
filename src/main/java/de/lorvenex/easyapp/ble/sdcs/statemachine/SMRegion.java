/*
 * A state that other states name as their region. Its transitions are checked before theirs.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine;

public class SMRegion extends SMState {

    public SMRegion(SMStateMachine stateMachine, String name) {
        super(stateMachine, name);
    }

}
