/*
 * Fans events out to registered receivers on the Android main thread. sendEvent only posts a task
 * to a main-looper Handler, so delivery happens later and in posting order, never inside the
 * sender's call. A static instance serves as the shared global bus, while each state machine also
 * creates its own manager.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class SMEventManager {
    private static SMEventManager globalInstance = new SMEventManager();
    private ArrayList<SMEventReceiver> eventReceivers = new ArrayList<SMEventReceiver>();
    protected Handler handler = new Handler(Looper.getMainLooper());

    public static SMEventManager getGlobalInstance() {
        return SMEventManager.globalInstance;
    }

    public void addEventReceiver(SMEventReceiver eventReceiver) {
        // Duplicates are skipped, so a receiver gets each event once.
        if(!this.eventReceivers.contains(eventReceiver)) {
            this.eventReceivers.add(eventReceiver);
        }

    }

    public void removeEventReceiver(SMEventReceiver eventReceiver) {
        this.eventReceivers.remove(eventReceiver);
    }

    public void sendEvent(final SMEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reads the live list when the task runs, so a receiver added after posting but
                // before the task runs still gets the event.
                for(SMEventReceiver eventReceiver: eventReceivers) {
                    eventReceiver.processEvent(event);
                }
            }
        });
    }
}
