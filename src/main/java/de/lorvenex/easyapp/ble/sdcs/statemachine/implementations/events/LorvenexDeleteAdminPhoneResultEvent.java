/*
 * Carries the Integer result of a delete-admin-phone operation as an evDeleteAdminPhoneResult
 * event, together with the GATT connection. This class adds no typed getter for the result, so it
 * is read through the base class's eventData().
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class LorvenexDeleteAdminPhoneResultEvent extends SMEvent {

    SDCSGatt sdcsGatt;

    public LorvenexDeleteAdminPhoneResultEvent(SDCSGatt sdcsGatt, Integer result) {
        super(SMEventCode.evDeleteAdminPhoneResult, result);
        this.sdcsGatt = sdcsGatt;
    }

    public SDCSGatt getSdcsGatt() {
        return sdcsGatt;
    }

}
