/*
 * One edge from a source state to a target state. It has an optional trigger code, guard, action
 * and event code to emit, either locally or globally. isTriggered decides whether it fires, and
 * SMStateMachine reads the other fields when it fires.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine;

public class SMStateTransition {
    private SMState targetState;
    private SMState sourceState;
    private SMStateTransitionAction action = null;
    private SMStateTransitionGuard guard = null;
    private SMEventCode triggerEventCode = null;
    private SMEventCode sendEventCode = null;
    /**
     * False sends the emitted event on the machine's own manager. True sends it on the global
     * instance.
     */
    private Boolean sendEventIsGlobal = false;

    public SMStateTransition(SMState source, SMState target) {
        this.sourceState = source;
        this.targetState = target;
    }

    public Boolean isTriggered(SMEventCode eventCode) {
        // A null trigger matches any code. The guard is only evaluated when the code matches, so
        // with trigger X and event Y the result is false and the guard is never called.
        if((this.triggerEventCode == null || this.triggerEventCode == eventCode) && (this.guard == null || this.guard.guard())) {
            return true;
        } else {
            return false;
        }
    }

    public void setAction(SMStateTransitionAction action) {
        this.action = action;
    }

    public void setGuard(SMStateTransitionGuard guard) {
        this.guard = guard;
    }

    public void setTriggerEventCode(SMEventCode eventCode) {
        this.triggerEventCode = eventCode;
    }

    /**
     * Also resets the target to the machine's own manager.
     */
    public void setSendEventCode(SMEventCode eventCode) {
        this.sendEventCode = eventCode;
        this.sendEventIsGlobal = false;
    }

    public void setSendEventCode(SMEventCode eventCode, Boolean isGlobal) {
        this.sendEventCode = eventCode;
        this.sendEventIsGlobal = isGlobal;
    }

    public SMEventCode sendEventCode() {
        return this.sendEventCode;
    }

    public Boolean sendEventIsGlobal() {
        return this.sendEventIsGlobal;
    }

    public SMState targetState() {
        return this.targetState;
    }

    public SMState sourceState() {
        return this.sourceState;
    }

    public SMStateTransitionAction action() {
        return this.action;
    }

    public SMStateTransitionGuard guard() {
        return this.guard;
    }

}
