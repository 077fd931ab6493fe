/*
 * Reports progress as an evProgress event whose payload is a boxed percentage int. No range is
 * enforced, so values outside 0 to 100 pass through unchanged.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;

public class SMProgressEvent extends SMEvent {

    public SMProgressEvent(int progressInPercent) {
        super(SMEventCode.evProgress, new Integer(progressInPercent));
    }

    /**
     * Returns 0 when the payload is not an Integer, which looks the same as real progress of zero.
     */
    public int getProgress() {
        if (eventData() instanceof Integer)
            return ((Integer) eventData()).intValue();

        return 0;
    }
}
