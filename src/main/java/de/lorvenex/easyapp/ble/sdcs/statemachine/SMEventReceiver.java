/*
 * The callback that SMEventManager invokes on the main thread for each delivered event.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine;

public interface SMEventReceiver {
    public void processEvent(SMEvent event);
}
