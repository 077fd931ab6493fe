/*
 * Reports the number of stored events as an evEventsCountResult event, with the int boxed as the
 * payload.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class LorvenexEventsCountResultEvent extends SMEvent {

    SDCSGatt sdcsGatt;

    public LorvenexEventsCountResultEvent(int eventCount) {
        super(SMEventCode.evEventsCountResult, new Integer(eventCount));
    }

    /**
     * Returns 0 when the payload is not an Integer, which a caller cannot tell apart from a real
     * count of zero.
     */
    public int getEventCount() {
        if (eventData() instanceof Integer)
            return ((Integer)eventData()).intValue();

        return 0;
    }

}
