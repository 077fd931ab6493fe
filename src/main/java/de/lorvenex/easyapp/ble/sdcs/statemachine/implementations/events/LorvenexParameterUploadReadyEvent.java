/*
 * Signals that the parameter upload can start. The evParameterUploadReady event has no payload and
 * only carries the GATT connection for the handler.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class LorvenexParameterUploadReadyEvent extends SMEvent {

    private SDCSGatt sdcsGatt = null;
    public LorvenexParameterUploadReadyEvent(SDCSGatt sdcsGatt) {
        super(SMEventCode.evParameterUploadReady);
        this.sdcsGatt = sdcsGatt;
    }

    public SDCSGatt getSdcsGatt() {
        return sdcsGatt;
    }

}
