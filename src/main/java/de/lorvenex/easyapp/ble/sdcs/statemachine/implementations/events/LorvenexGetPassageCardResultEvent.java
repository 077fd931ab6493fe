/*
 * Delivers a passage card uid as an evGetPassageCardResult event, together with the GATT
 * connection it came from.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class LorvenexGetPassageCardResultEvent extends SMEvent {

    SDCSGatt sdcsGatt;

    public LorvenexGetPassageCardResultEvent(SDCSGatt sdcsGatt, String uid) {
        super(SMEventCode.evGetPassageCardResult, uid);
        this.sdcsGatt = sdcsGatt;
    }

    public SDCSGatt getSdcsGatt() {
        return sdcsGatt;
    }

    /**
     * Unchecked cast: a null payload returns null, and a payload of another type throws
     * ClassCastException.
     */
    public String getUid() {
        return (String) eventData();
    }

}
