/*
 * Reads the first four bytes of a device's simple response as four rights flags. From those flags
 * it derives a permission level and a user role.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.responses.SDCSSimpleResponsePacket;
import de.lorvenex.easyapp.data.users.Permission;
import de.lorvenex.easyapp.data.users.UserRole;

public class LorvenexAuthorizationResult {

    private final boolean releaseRights;
    private final boolean toggleRights;
    private final boolean adminRights;
    private final boolean progModeActive;


    /**
     * Each flag is set only when its byte equals exactly 1, so values such as 2 or 0xFF read as
     * false. A raw array shorter than four bytes throws ArrayIndexOutOfBoundsException.
     */
    public LorvenexAuthorizationResult(SDCSSimpleResponsePacket sdcsResponse) {
        this.releaseRights  = sdcsResponse.rawData()[0] == 1;
        this.toggleRights   = sdcsResponse.rawData()[1] == 1;
        this.adminRights    = sdcsResponse.rawData()[2] == 1;
        this.progModeActive = sdcsResponse.rawData()[3] == 1;
    }

    public boolean hasReleaseRights() {
        return releaseRights;
    }

    public boolean hasToggleRights() {
        return toggleRights;
    }

    public boolean hasAdminRights() {
        return adminRights;
    }

    public boolean isProgModeActive() {
        return progModeActive;
    }

    /**
     * Ignores progModeActive, so it is true exactly when getPermission returns Unpermitted.
     */
    public boolean isUnpermitted() {
        return !releaseRights && !toggleRights && !adminRights;
    }

    /**
     * Admin or toggle rights outrank release rights. With release, toggle and admin bytes 1,1,0
     * this returns ContinuouslyPermitted, 1,0,0 gives Permitted, and 0,0,0 gives Unpermitted.
     */
    public Permission getPermission() {
        if (adminRights || toggleRights)
            return Permission.ContinuouslyPermitted;

        if (releaseRights)
            return Permission.Permitted;

        return Permission.Unpermitted;
    }

    /**
     * Only the admin byte decides the role, so toggle rights alone still give User.
     */
    public UserRole getRole() {
        if (adminRights)
            return UserRole.Admin;

        return UserRole.User;
    }

}
