/*
 * Runs a state machine driven by events from an SMEventManager. Each delivered event is matched
 * first against the current state's region, then against the state itself, and the first firing
 * transition is executed. A transition runs the source's exit, the action, the posting of any
 * outgoing event and the target's entry, then updates currentState. Outgoing events are only
 * posted, so they are handled after the transition has finished. Until start is called,
 * currentState is null and every event is ignored.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine;

import java.util.ArrayList;

public class SMStateMachine implements SMEventReceiver {
    private SMEventManager eventManager;
    private ArrayList<SMStateMachine> eventObservers;
    private ArrayList<SMState> states;
    private ArrayList<SMRegion> regions;
    private SMState currentState = null;
    protected SMState initialState = null;

    public SMStateMachine() {
        // Each machine registers with its own manager, so locally sent events come back to it.
        this.eventManager = new SMEventManager();
        this.eventManager.addEventReceiver(this);
        this.eventObservers = new ArrayList<SMStateMachine>();
        this.states = new ArrayList<SMState>();
        this.regions = new ArrayList<SMRegion>();
        this.initialState = new SMState(this, "Initial");
    }

    /**
     * Only the field is replaced. The earlier manager keeps this machine registered as well.
     */
    public void attachToEventManager(SMEventManager eventManager) {
        this.eventManager = eventManager;
        eventManager.addEventReceiver(this);
    }

    /**
     * Processing a null event right away lets transitions with no trigger code leave the initial
     * state at once. The initial state's entry handler is not called.
     */
    public void start() {
        this.currentState = this.initialState;
        processEvent(null);
    }

    /**
     * Exit is called on the transition's own source state, which for a region transition is
     * whatever state that transition was built with.
     */
    private void transit(SMStateTransition stateTransition) {
        stateTransition.sourceState().exit();
        if (stateTransition.action() != null) {
            stateTransition.action().action();
        }
        if(stateTransition.sendEventCode() != null) {
            if(stateTransition.sendEventIsGlobal()) {
                SMEventManager.getGlobalInstance().sendEvent(new SMEvent(stateTransition.sendEventCode()));
            } else {
                eventManager.sendEvent(new SMEvent(stateTransition.sendEventCode()));
            }
        }
        stateTransition.targetState().entry();
        // Because posted events run later on the main looper, they see currentState already set to
        // the target.
        this.currentState = stateTransition.targetState();
    }

    @Override
    public void processEvent(SMEvent event) {
        if(this.currentState != null) {
            if(this.currentState.region() != null) {
                // A region transition takes priority, and the state's own transitions are then
                // skipped.
                SMStateTransition regionTransition = this.currentState.region().processEvent((event == null)?null:event.eventCode());
                if(regionTransition != null) {
                    transit(regionTransition);
                    return;
                }
            }

            SMStateTransition transition = this.currentState.processEvent((event!=null)?event.eventCode():null);
            if(transition != null) {
                transit(transition);
            }
        }
    }

}
