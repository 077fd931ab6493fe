/*
 * Signals that the users upload can start. The evUsersUploadReady event has no payload and only
 * carries the GATT connection for the handler.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class LorvenexUsersUploadReadyEvent extends SMEvent {
    SDCSGatt sdcsGatt;

    public LorvenexUsersUploadReadyEvent(SDCSGatt sdcsGatt) {
        super(SMEventCode.evUsersUploadReady);
        this.sdcsGatt = sdcsGatt;
    }

    public SDCSGatt getSdcsGatt() {
        return sdcsGatt;
    }
}
