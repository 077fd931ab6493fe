/*
 * A named state holding an ordered list of outgoing transitions, optional entry and exit
 * callbacks, and an optional enclosing region. SMStateMachine asks it for the transition that
 * fires on an event, then calls exit on the source and entry on the target.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine;

import java.util.ArrayList;

public class SMState {
    private String name;
    private ArrayList<SMStateTransition> transitions;
    /**
     * When this stays null, only the state's own transitions are consulted.
     */
    private SMRegion region = null;
    private SMStateMachine stateMachine;
    private SMStateExitHandler stateExitHandler = null;
    private SMStateEntryHandler stateEntryHandler = null;

    public SMState(SMStateMachine stateMachine, String name) {
        this.transitions = new ArrayList<SMStateTransition>();
        this.stateMachine = stateMachine;
        this.name = name;
    }

    public SMState(SMStateMachine stateMachine, String name, SMRegion region) {
        this(stateMachine, name);
        this.region = region;
    }

    public void addTransition(SMStateTransition stateTransition) {
        this.transitions.add(stateTransition);
    }

    public void addTransitions(ArrayList<SMStateTransition> stateTransitions) {
        this.transitions.addAll(stateTransitions);
    }

    public void setStateEntryHandler(SMStateEntryHandler stateEntryHandler) {
        this.stateEntryHandler = stateEntryHandler;
    }

    /**
     * With no handler set, entry does nothing, and the same holds for exit.
     */
    public void entry() {
        if(this.stateEntryHandler != null)
            this.stateEntryHandler.onEntry();
    }

    public void setStateExitHandler(SMStateExitHandler stateExitHandler) {
        this.stateExitHandler = stateExitHandler;
    }

    public void exit() {
        if(this.stateExitHandler != null)
            this.stateExitHandler.onExit();
    }

    public SMRegion region() {
        return this.region;
    }

    /**
     * The first firing transition in insertion order wins. A transition with no trigger and no
     * guard fires on every code, null included, so it hides any transitions added after it.
     * Returns null when none fires, and the state stays current.
     */
    public SMStateTransition processEvent(SMEventCode eventCode) {
        for(SMStateTransition transition: transitions) {
            if(transition.isTriggered(eventCode)) {
                return transition;
            }
        }
        return null;
    }
}
