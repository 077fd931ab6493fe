/*
 * Plain holder for one user entry read from the device: its position, token type, permission and
 * uid. The values are exposed through getters, and LorvenexUserGetResultEvent carries this object
 * as its payload.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.data.users.Permission;
import de.lorvenex.easyapp.data.users.TokenType;

public class LorvenexUserGetResult {
    /**
     * These fields are package-private and not final, so code in this package can change them
     * after construction.
     */
    int position;
    TokenType tokenType;
    Permission permission;
    String uid;

    public LorvenexUserGetResult(int position, TokenType tokenType, Permission permission, String uid) {
        this.position = position;
        this.tokenType = tokenType;
        this.permission = permission;
        this.uid = uid;
    }

    public int getPosition() {
        return position;
    }

    public Permission getPermission() {
        return permission;
    }

    public String getUid() {
        return uid;
    }

    public TokenType getTokenType() {
        return tokenType;
    }
}
