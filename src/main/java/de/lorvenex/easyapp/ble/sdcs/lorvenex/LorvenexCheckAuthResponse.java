/*
 * Turns the first three bytes of an authorization reply into three permission flags and reports
 * whether any of them allows opening the door.
 */
package de.lorvenex.easyapp.ble.sdcs.lorvenex;

import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.responses.SDCSSimpleResponsePacket;

public class LorvenexCheckAuthResponse {
    Boolean releaseRights = false;
    Boolean releaseContinuouslyRights = false;
    Boolean adminRights = false;

    public LorvenexCheckAuthResponse(SDCSSimpleResponsePacket response) {
        // A flag is true only when its byte is exactly 1, so any other value, such as 2, counts as
        // false; an array shorter than three elements throws.
        this.releaseRights = (response.rawData()[0] == 1);
        this.releaseContinuouslyRights  = (response.rawData()[1] == 1);
        this.adminRights  = (response.rawData()[2] == 1);
    }

    public Boolean getAdminRights() {
        return adminRights;
    }

    public Boolean getReleaseContinuouslyRights() {
        return releaseContinuouslyRights;
    }

    public Boolean getReleaseRights() {
        return releaseRights;
    }

    public Boolean hasRightsToOpen() {
        return releaseRights | releaseContinuouslyRights | adminRights;
    }
}
