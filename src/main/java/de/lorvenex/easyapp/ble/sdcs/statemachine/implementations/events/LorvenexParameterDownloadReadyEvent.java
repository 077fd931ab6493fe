/*
 * Signals that the parameter download can start. The evParameterDownloadReady event has no payload
 * and only carries the GATT connection for the handler.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class LorvenexParameterDownloadReadyEvent extends SMEvent {

    private SDCSGatt sdcsGatt = null;
    public LorvenexParameterDownloadReadyEvent(SDCSGatt sdcsGatt) {
        super(SMEventCode.evParameterDownloadReady);
        this.sdcsGatt = sdcsGatt;
    }

    public SDCSGatt getSdcsGatt() {
        return sdcsGatt;
    }
}
