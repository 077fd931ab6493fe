/*
 * Signals that the event download can start. The evEventsDownloadReady event has no payload and
 * only carries the GATT connection for the handler to use.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class LorvenexEventsDownloadReadyEvent extends SMEvent {
    private SDCSGatt sdcsGatt = null;
    public LorvenexEventsDownloadReadyEvent(SDCSGatt sdcsGatt) {
        super(SMEventCode.evEventsDownloadReady);
        this.sdcsGatt = sdcsGatt;
    }

    public SDCSGatt getSdcsGatt() {
        return sdcsGatt;
    }

}
