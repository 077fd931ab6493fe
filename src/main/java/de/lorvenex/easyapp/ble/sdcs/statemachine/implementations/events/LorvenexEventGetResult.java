/*
 * Plain holder for one logged device event: a uid, an event code, its timestamp and the battery
 * state. The values are handed out unchanged through getters, and LorvenexEventGetResultEvent
 * carries this object as its payload.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.data.devices.DeviceBatteryState;
import de.lorvenex.easyapp.data.devices.events.EventCode;
import de.lorvenex.easyapp.data.devices.events.EventDateTime;

public class LorvenexEventGetResult {
    /**
     * These fields are package-private and not final, so other classes in this package can change
     * them after construction.
     */
    String uid;
    EventCode eventCode;
    EventDateTime eventDateTime;
    DeviceBatteryState batteryState;

    public LorvenexEventGetResult(String uid, EventCode eventCode, EventDateTime eventDateTime, DeviceBatteryState batteryState) {
        this.uid = uid;
        this.eventCode = eventCode;
        this.eventDateTime = eventDateTime;
        this.batteryState = batteryState;
    }

    public String getUid() {
        return uid;
    }

    public EventCode getEventCode() {
        return eventCode;
    }

    public EventDateTime getEventDateTime() {
        return eventDateTime;
    }

    public DeviceBatteryState getBatteryState() {
        return batteryState;
    }
}
