/*
 * Wraps an SMConnectionErrorCode as the payload of an evConnectionError event, with no GATT
 * connection attached.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class SMConnectionErrorEvent extends SMEvent {
    public SMConnectionErrorEvent(SMConnectionErrorCode errorCode) {
        super(SMEventCode.evConnectionError, errorCode);
    }
}
