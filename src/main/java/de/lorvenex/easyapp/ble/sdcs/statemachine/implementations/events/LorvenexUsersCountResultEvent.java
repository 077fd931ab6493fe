/*
 * Reports how many users the device holds as an evUsersCountResult event, together with the GATT
 * connection. The byte count is boxed as the payload.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class LorvenexUsersCountResultEvent extends SMEvent {

    SDCSGatt sdcsGatt;

    public LorvenexUsersCountResultEvent(SDCSGatt sdcsGatt, byte count) {
        super(SMEventCode.evUsersCountResult, new Byte(count));
        this.sdcsGatt = sdcsGatt;
    }

    /**
     * Returns 0 when the payload is not a Byte. The value is signed, so a raw count above 127
     * reads as negative; for example, 200 gives -56.
     */
    public byte getUsersCount() {
        if (eventData() instanceof Byte)
            return ((Byte)eventData()).byteValue();

        return 0;
    }

    public SDCSGatt getSdcsGatt() {
        return sdcsGatt;
    }
}
