/*
 * Carries an open-door outcome as an evOpenDoorResult event, together with the GATT connection it
 * came from.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class LorvenexOpenDoorResultEvent extends SMEvent {

    SDCSGatt sdcsGatt;

    public LorvenexOpenDoorResultEvent(SDCSGatt sdcsGatt, LorvenexOpenDoorResult lorvenexOpenDoorResult) {
        // The payload is stored untyped in the base event, so the getter below must check its type
        // again when reading it back.
        super(SMEventCode.evOpenDoorResult, lorvenexOpenDoorResult);
        this.sdcsGatt = sdcsGatt;
    }

    public SDCSGatt getSdcsGatt() {
        return sdcsGatt;
    }

    /**
     * Returns null instead of throwing when the payload is not a LorvenexOpenDoorResult.
     */
    public LorvenexOpenDoorResult lorvenexOpenDoorResult() {
        if (eventData() instanceof LorvenexOpenDoorResult)
            return (LorvenexOpenDoorResult) eventData();

        return null;

    }

}
