/*
 * Wraps an authorization result as an evAuthorizationResult state-machine event. The GATT
 * connection it came from travels with it, so a handler can read both from one object.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class LorvenexAuthorizationResultEvent extends SMEvent {

    private final SDCSGatt sdcsGatt;

    public LorvenexAuthorizationResultEvent(SDCSGatt sdcsGatt, LorvenexAuthorizationResult authorizationResult) {
        super(SMEventCode.evAuthorizationResult, authorizationResult);
        this.sdcsGatt = sdcsGatt;
    }

    /**
     * Checks the payload type before casting. A null payload or one of another type returns null
     * instead of throwing.
     */
    public LorvenexAuthorizationResult lorvenexAuthorizationResult() {
        if (eventData() instanceof LorvenexAuthorizationResult)
            return (LorvenexAuthorizationResult) eventData();

        return null;
    }

    public SDCSGatt getSdcsGatt() {
        return sdcsGatt;
    }

}
