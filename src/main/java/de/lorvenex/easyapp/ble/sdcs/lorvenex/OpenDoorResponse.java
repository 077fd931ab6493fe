/*
 * Reads a door-open reply: the door counts as released when the packet's first byte is above zero.
 */
package de.lorvenex.easyapp.ble.sdcs.lorvenex;

import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.responses.SDCSSimpleResponsePacket;

public class OpenDoorResponse {
    Boolean hasReleased = false;

    public OpenDoorResponse(SDCSSimpleResponsePacket response) {
        this.hasReleased = response.rawData()[0] > 0;
    }

    public Boolean getHasReleased() {
        return hasReleased;
    }
}
