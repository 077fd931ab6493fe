/*
 * Carries one user entry read from the device as an evUserGetResult event, together with the GATT
 * connection it came from.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class LorvenexUserGetResultEvent extends SMEvent {

    SDCSGatt sdcsGatt;
    public LorvenexUserGetResultEvent(SDCSGatt sdcsGatt, LorvenexUserGetResult result) {
        super(SMEventCode.evUserGetResult, result);
        this.sdcsGatt = sdcsGatt;
    }

    public SDCSGatt getSdcsGatt() {
        return sdcsGatt;
    }

    /**
     * Unchecked cast: a payload of another type throws ClassCastException, and a null payload
     * returns null.
     */
    public LorvenexUserGetResult lorvenexUserGetResult() {
        return (LorvenexUserGetResult) eventData();
    }

}
