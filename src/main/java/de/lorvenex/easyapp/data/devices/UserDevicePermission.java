/*
 * Holds one user's role and permission on a device, keyed by a uid stored in upper case. It
 * converts to and from a JSON object with the keys userUid, role and permission. Role and
 * permission travel as their numeric value() and come back through fromValue, so the JSON
 * constructor reads exactly what toJSONObject writes.
 */
package de.lorvenex.easyapp.data.devices;

import de.lorvenex.easyapp.ble.sdcs.SDCSUtils;
import de.lorvenex.easyapp.data.users.Permission;
import de.lorvenex.easyapp.data.users.UserRole;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDevicePermission implements Serializable {
    String userUid;
    UserRole role;
    Permission permission;

    public UserDevicePermission() {
        // The default uid has the same shape as real ones, a prefix letter followed by 14 hex
        // characters, so uidToArray works on it.
        userUid = "M00000000000000";
        role = UserRole.User;
        permission = Permission.Unpermitted;
    }

    public UserDevicePermission(JSONObject jsonObject) throws JSONException {
        userUid = jsonObject.getString("userUid").toUpperCase();
        role = UserRole.fromValue(jsonObject.getInt("role"));
        permission = Permission.fromValue(jsonObject.getInt("permission"));
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userUid", userUid.toUpperCase());
        jsonObject.put("role", role.value());
        jsonObject.put("permission", permission.value());
        return jsonObject;
    }

    public String getUserUid() {
        return userUid.toUpperCase();
    }

    /**
     * For example, "M00000000000000" passes its last 14 characters to SDCSUtils.hexToBytes. An
     * empty uid makes substring(1) throw StringIndexOutOfBoundsException.
     */
    public byte[] uidToArray() {
        // remove first letter M or C as this is just a representation for the mobile or card
        return SDCSUtils.hexToBytes(userUid.substring(1));
    }

    public void setUserUid(String userUid) {
        this.userUid = userUid.toUpperCase();
    }

    public UserRole getRole() {
        return role;
    }

    public void setRole(UserRole role) {
        this.role = role;
    }

    public Permission getPermission() {
        return permission;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserDevicePermission that = (UserDevicePermission) o;
        // The uid is compared ignoring case, while role and permission must be the identical enum
        // constants.
        return (userUid.compareToIgnoreCase(that.userUid) == 0) &&
                (role == that.role) &&
                (permission == that.permission);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userUid, role, permission);
    }
}
