/*
 * State-machine event with code evFactoryResetResult that carries the SDCSGatt connection it
 * concerns, so whoever handles the event can read that connection back.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class LorvenexFactoryResetResultEvent extends SMEvent {
    SDCSGatt sdcsGatt;

    public LorvenexFactoryResetResultEvent(SDCSGatt sdcsGatt) {
        super(SMEventCode.evFactoryResetResult);
        this.sdcsGatt = sdcsGatt;
    }

    public SDCSGatt getSdcsGatt() {
        return sdcsGatt;
    }
}
