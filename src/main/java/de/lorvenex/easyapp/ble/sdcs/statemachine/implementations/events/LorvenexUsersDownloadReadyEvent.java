/*
 * Signals that the users download can start. The evUsersDownloadReady event has no payload and
 * only carries the GATT connection for the handler.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class LorvenexUsersDownloadReadyEvent extends SMEvent {
    SDCSGatt sdcsGatt;

    public LorvenexUsersDownloadReadyEvent(SDCSGatt sdcsGatt) {
        super(SMEventCode.evUsersDownloadReady);
        this.sdcsGatt = sdcsGatt;
    }

    public SDCSGatt getSdcsGatt() {
        return sdcsGatt;
    }
}
