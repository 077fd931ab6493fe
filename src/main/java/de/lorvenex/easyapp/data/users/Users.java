package de.lorvenex.easyapp.data.users;

import android.util.ArrayMap;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.ble.sdcs.SDCSUtils;
import de.lorvenex.easyapp.data.LockingSystemDatabase;
import de.lorvenex.easyapp.utils.AppHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Process-wide singleton over the user map shared with LockingSystemDatabase; the lazy init is
 * unsynchronized.
 */
public class Users {

    private static Users instance = null;

    private ArrayMap<String, User> users;

    private Users() {
        // users are taken from the locking system database
        users = LockingSystemDatabase.instance().users();
    }

    /**
     * Every call re-checks for an empty map and then adds a fresh local user, which is also saved
     * to the database.
     */
    public static Users instance() {
        if (instance == null) {
            instance = new Users();
        }

        // fill with dummy user if users are empty
        if (instance.users.size() == 0) {
            User user = new User(createUserUid(),
                    AppHolder.getString(R.string.me),
                    TokenType.Mobile);
            // set this user as local user
            user.setIsLocalUser(true);
            instance.addUser(user);
        }

        return instance;
    }

    /**
     * Create a user UID (without the M/C prefix), which looks like this:
     * 00 TT TT TT TT TT RR
     * 00 = first byte is always zero
     * following 5 bytes represent the system time of the creating mobile device
     * (to get a kind of uniqueness among IDs created by different mobile devices)
     * last byte is random
     *
     * @return new user UID as String
     */
    private static String createUserUid() {
        long milliSeconds =
            Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();

        byte[] randomBytes = new byte[1];
        ThreadLocalRandom.current().nextBytes(randomBytes);

        // step 1: create ID bytes
        byte[] idAsBytes = new byte[7];
        idAsBytes[0] = 0x00;
        // Stores the low 5 bytes of the millisecond time, least significant byte first, in bytes
        // 1..5. 5 bytes cover about 34.8 years before wrapping.
        for (int i = 1; i < 6; i++) {
            idAsBytes[i] = (byte)(milliSeconds & 0xFF);
            milliSeconds = milliSeconds >> 8;
        }
        // The single random byte separates uids created in the same millisecond, leaving 256
        // possible values.
        idAsBytes[6] = randomBytes[0];

        // step 2: convert to string
        return SDCSUtils.bytesToHex(idAsBytes, false); // don't add spaces
    }

    public List<User> asList(){
        List<User> list = new ArrayList<>();
        for (int i = 0; i < users.size(); i++) {
            list.add(users.valueAt(i));
        }
        return list;
    }

    /**
     * Always returns true; it has no failure result.
     */
    public boolean saveToFile(){
        LockingSystemDatabase.instance().setUsers(this.users);
        LockingSystemDatabase.instance().save();
        return true;
    }

    /**
     * Replaces the map without saving; call saveToFile to persist it.
     */
    public void setUsers(ArrayMap<String, User> users){        this.users = users;    }

    public ArrayMap<String, User> getUsersForType(TokenType type) {
        ArrayMap<String, User> usersForType = new ArrayMap<>();

        for (int i = 0; i < users.size(); i++) {
            if (users.valueAt(i).tokenType == type) {
                // Keys on the raw uid field, not on getUid, so the prefix is not normalized here.
                usersForType.put(users.valueAt(i).uid, users.valueAt(i));
            }
        }
        return usersForType;
    }

    /**
     * The lookup needs the fully prefixed uid, because that is the map key.
     */
    public User getUserWithUid(String uid) {return users.get(uid);}

    public void addUser(User user){
        // getUid normalizes the stored uid before it is used as the key, so the key carries the
        // prefix that matches the token type.
        users.put(user.getUid(), user);
        saveToFile();
    }

    /**
     * Returns the existing user when the prefixed uid matches, ignoring case; the type is updated
     * only when a name is given.
     */
    public User insertRawUserUid(String rawUid, TokenType t, String userName) {
        String uid;
        if (t == TokenType.Mobile) {
            uid = "M" + rawUid.toUpperCase();
        } else {
            // every card type gets the C prefix
            uid = "C" + rawUid.toUpperCase();
        }

        for(int i = 0; i < users.size(); i++) {
            User checkUser = users.valueAt(i);
            if (checkUser.getUid().equalsIgnoreCase(uid)) {
                // user already exists, update name and type if a name is provided
                if (userName != null && !userName.isEmpty()) {
                    checkUser.setName(userName);
                    checkUser.setTokenType(t);
                    saveToFile();
                }
                return checkUser;
            }
        }
        User newUser = new User();
        // setUid runs while the default Mobile type is still set; a 14-character raw uid plus its
        // prefix is 15 characters, so it is kept as built.
        newUser.setUid(uid);
        newUser.setTokenType(t);
        if (userName != null && !userName.isEmpty()) {
            newUser.setName(userName);
        }
        addUser(newUser);
        saveToFile();
        return newUser;
    }

    /**
     * Unlike insertRawUserUid, this does not upper-case the raw uid.
     */
    public static String uidFromRawUidAndTokenType(String rawUid, TokenType tokenType) {
        String uid;
        if (tokenType == TokenType.Mobile) {
            uid = "M" + rawUid;
        } else {
            uid = "C" + rawUid;
        }
        return uid;
    }

    public boolean userExists(User user) {
        if (users.containsKey(user.getUid())) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first local user in map order, or null if none exists.
     */
    public User getLocalUser() {
        for (int i=0; i<users.size(); i++)
            if (users.valueAt(i).isLocalUser()) {
                return users.valueAt(i);
            }
        return null;
    }

    public ArrayMap<String, User> users() {
        return users;
    }
}
