/*
 * Carries one downloaded event record as an evEventDownloadResult event, together with the GATT
 * connection it came from.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class LorvenexEventGetResultEvent extends SMEvent {

    SDCSGatt sdcsGatt;
    public LorvenexEventGetResultEvent(SDCSGatt sdcsGatt, LorvenexEventGetResult eventGetResult) {
        // The payload is stored untyped in the base event, which is why the getter below has to
        // cast it back.
        super(SMEventCode.evEventDownloadResult, eventGetResult);
        this.sdcsGatt = sdcsGatt;
    }

    public SDCSGatt getSdcsGatt() {
        return sdcsGatt;
    }

    public LorvenexEventGetResult lorvenexEventGetResult() {
        // Unchecked cast: a non-LorvenexEventGetResult payload throws ClassCastException; a null
        // payload returns null.
        return ((LorvenexEventGetResult) eventData());
    }

}
