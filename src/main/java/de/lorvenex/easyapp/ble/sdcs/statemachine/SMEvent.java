/*
 * Carries an event code and an optional payload from a sender through SMEventManager to its
 * receivers. There are no setters, and the one-argument constructor leaves the payload null.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine;

public class SMEvent {
    private SMEventCode eventCode;
    private Object eventData;

    public SMEvent(SMEventCode eventCode, Object eventData) {
        this.eventCode = eventCode;
        this.eventData = eventData;
    }

    public SMEvent(SMEventCode eventCode) {
        this.eventCode = eventCode;
        this.eventData = null;
    }

    public SMEventCode eventCode() {
        return this.eventCode;
    }

    public Object eventData() {
        return this.eventData;
    }

}
