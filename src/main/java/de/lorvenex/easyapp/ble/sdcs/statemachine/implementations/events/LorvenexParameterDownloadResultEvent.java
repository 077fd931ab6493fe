/*
 * Reports the result of one parameter download step as an evParameterDownloadResult event. It
 * keeps the GATT connection and the SDCSCommand alongside an untyped payload.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class LorvenexParameterDownloadResultEvent extends SMEvent {

    private final SDCSGatt sdcsGatt;
    SDCSCommand command;

    /**
     * eventData is passed through as given, so its type depends on the caller. This class offers
     * no typed getter for it.
     */
    public LorvenexParameterDownloadResultEvent(SDCSGatt sdcsGatt, SDCSCommand command, Object eventData) {
        super(SMEventCode.evParameterDownloadResult, eventData);
        this.command = command;
        this.sdcsGatt = sdcsGatt;
    }

    public SDCSGatt getSdcsGatt() {
        return sdcsGatt;
    }

    public SDCSCommand getCommand() {
        return this.command;
    }

}
