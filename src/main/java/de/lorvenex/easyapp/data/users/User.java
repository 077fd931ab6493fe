/*
 * Holds one token owner: a display name, a token type, a flag marking this device's own user, and
 * a uid whose first character is M for mobile devices or C for any card type. The prefix is
 * recomputed from the token type each time the uid is read. It converts to and from JSON with the
 * keys uid, name, tokenType and isLocalUser.
 */
package de.lorvenex.easyapp.data.users;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.ble.sdcs.SDCSUtils;
import de.lorvenex.easyapp.utils.AppHolder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable
{
    String name, uid;
    TokenType tokenType;
    boolean isLocalUser = false;

    public User() {
        name = new String();
        uid = new String();
        tokenType = TokenType.Mobile;
    }

    public User(String uid, String name, TokenType tokenType) {
        this.name = name;
        this.tokenType = tokenType;
        // tokenType is assigned first because setUid reads it to choose the prefix, and a
        // 14-character raw uid becomes 15 characters once the prefix is added.
        setUid(uid.toUpperCase());
        isLocalUser = false;
    }

    public User(JSONObject jsonObject) throws JSONException {
        // The JSON uid is uppercased but does not pass through setUid, so it must already carry
        // its prefix.
        uid = jsonObject.getString("uid").toUpperCase();
        name = jsonObject.getString("name");
        tokenType = TokenType.fromValue(jsonObject.getInt("tokenType"));
        isLocalUser = jsonObject.getBoolean("isLocalUser");
    }

    public JSONObject toJSONObject() throws JSONException{
        JSONObject userJSON = new JSONObject();

        userJSON.put("name",        name);
        userJSON.put("tokenType",   tokenType.value());
        userJSON.put("uid",         uid.toUpperCase()); // just to be sure...
        userJSON.put("isLocalUser", isLocalUser);

        return userJSON;
    }

    public String getName() {return name;}

    public String userNameForGUI() {
        // An empty name shows the unknown-user text even for system cards, while a named
        // programming or passage card shows its type label instead of its name.
        if (name.isEmpty()) {
            return AppHolder.getContext().getString(R.string.system_unknown_user);
        } else {
            switch (tokenType) {
                case ProgrammingCard:
                case PassageCard:
                    return tokenType.toString();
                default:
                    return name;
            }
        }
    }

    @Override
    public String toString() {
        return userNameForGUI();
    }

    public void setName(String name) {this.name = name;}
    public TokenType getTokenType() { return tokenType; }
    public void setTokenType(TokenType tokenType) { this.tokenType = tokenType; }

    // returns 15 character uid including leading M for mobile devices and C for cards
    public String getUid() {
        if (uid.isEmpty()) return uid;

        if (tokenType == TokenType.Mobile) {
            // Keeps the last 14 characters and prefixes them again from the current type, so
            // changing the type rewrites the stored uid. For example, C00AB… on a Mobile user
            // becomes M00AB…. The uid needs at least 14 characters.
            uid = "M" + uid.toUpperCase().substring(uid.length()  - 14);
        } else {
            uid = "C" + uid.toUpperCase().substring(uid.length()  - 14);
        }
        return uid;
    }

    public void setUid(String uid) {
        // if uid already contains M or C as the 1st character
        if (uid.length() == 15) {
            this.uid = uid;
        } else {
            // Here only Card gets C; ProgrammingCard and PassageCard get M until getUid prefixes
            // them again.
            if (tokenType == TokenType.Card) {
                this.uid = "C" + uid.toUpperCase();
            } else {
                this.uid = "M" + uid.toUpperCase();
            }
        }
    }

    public String getUidForGUI() {
        if (uid.isEmpty()) return uid;

        return getUid().substring(1);
    }

    public byte[] uidToArray() {
        return SDCSUtils.hexToBytes(getUidForGUI());
    }

    public Boolean isLocalUser() {return isLocalUser;}

    public void setIsLocalUser(Boolean localUser) {isLocalUser = localUser;}

    public Boolean isSystemCard() {
        return tokenType == TokenType.ProgrammingCard ||
                tokenType == TokenType.PassageCard ? true : false;
    }
}
