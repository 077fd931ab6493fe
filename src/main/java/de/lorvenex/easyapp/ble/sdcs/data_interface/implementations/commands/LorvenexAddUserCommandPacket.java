/*
 * Builds an ADD_USER_PERMISSION packet from a user's device permission, writing a token-type byte,
 * then the permission's UID bytes, then a persistence flag, in that order.
 */
package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;
import de.lorvenex.easyapp.data.devices.UserDevicePermission;
import de.lorvenex.easyapp.data.users.Permission;
import de.lorvenex.easyapp.data.users.TokenType;
import de.lorvenex.easyapp.data.users.Users;

public class LorvenexAddUserCommandPacket extends SDCSCommandPacket {

    public LorvenexAddUserCommandPacket(UserDevicePermission permission) {
        super(SDCSCommand.ADD_USER_PERMISSION);

        byte[] uid = permission.uidToArray();
        // Token type comes from the shared user registry, looked up by the permission's user UID:
        // Card gives 1 and any other type gives 2.
        byte tokenType = (byte) (Users.instance()
                .getUserWithUid(permission.getUserUid())
                .getTokenType() == TokenType.Card ? 1 : 2);
        // Only ContinuouslyPermitted gives 1; every other permission gives 0.
        byte persistPermission = (byte) (permission.getPermission() != Permission.ContinuouslyPermitted ? 0 : 1);

        packet.put(tokenType);
        packet.put(uid);
        packet.put(persistPermission);
    }
}
