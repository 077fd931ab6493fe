/*
 * Holds one lock's identity, settings, per-user permissions and event log, and round-trips all of
 * it through JSON via the JSONObject constructor and toJSONObject. The setters for name, sound,
 * unlock time, Bluetooth option and continuous unlock mode mark unsaved parameter changes and
 * notify the parameter observers at once. The permission mutators only set the unsaved-permissions
 * flag and leave notifying the permission observers to the caller. Both flags are written to JSON
 * too, so pending changes survive a save and reload until a reset method clears them. Key material
 * and passphrases are looked up in DevicePassphraseManager by keyIndex or newKeyIndex.
 */
package de.lorvenex.easyapp.data.devices;

import de.lorvenex.easyapp.data.devices.events.Event;
import de.lorvenex.easyapp.data.users.Permission;
import de.lorvenex.easyapp.data.users.User;
import de.lorvenex.easyapp.data.users.UserRole;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lock. The uid is the MAC address without colons, stored upper-case. An rssi of 0 means the
 * lock is out of range. A keyIndex of null means the factory default key; newKeyIndex is a key
 * that was entered but not yet written to the lock.
 */
public class Device {
    private String uid;
    private String name;
    private DeviceType type;
    private DeviceBatteryState battery;
    /**
     * Package-private, unlike most fields, so code in this package can write it without going
     * through setRssi.
     */
    int rssi;
    private String version;
    private long updateTimestamp; // seconds since the epoch, 0 = never
    private int unlockTime;
    private boolean soundOn;
    private boolean continuousUnlockModeActive;
    private BluetoothOption bluetoothOption;
    private Integer keyIndex;
    private Integer newKeyIndex;
    private boolean hasUnsavedParameterChanges = false;
    private boolean hasUnsavedUserPermissionsChanges = false;
    /**
     * A CopyOnWriteArrayList iterates over a snapshot, so the loops below may remove or replace
     * entries while iterating without a ConcurrentModificationException.
     */
    CopyOnWriteArrayList<UserDevicePermission> userDevicePermissions = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Event> events = new CopyOnWriteArrayList<>();

    /**
     * Registrations are unique because the add methods use addIfAbsent, which compares with
     * equals.
     */
    private final CopyOnWriteArrayList<DeviceParameterObserver> parameterObservers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DeviceUserPermissionsObserver> userPermissionsObservers = new CopyOnWriteArrayList<>();

    public Device() {
        this("", "");
    }

    public Device(String uid, String name) {
        // uid must not be null; for example "aa11bb22cc33" is stored as "AA11BB22CC33".
        this.uid = uid.toUpperCase();
        this.name = name;
        type = DeviceType.Undefined;
        battery = DeviceBatteryState.Excellent;
        rssi = 0;
        version = "";
        updateTimestamp = 0;
        unlockTime = 6;
        soundOn = false;
        continuousUnlockModeActive = false;
        bluetoothOption = BluetoothOption.Standard;
        keyIndex = null;
        newKeyIndex = null;
    }

    /**
     * Only the uid is required; every other field falls back to its default, and a broken
     * permission or event entry is skipped, so one bad field does not discard the whole system.
     */
    public Device(JSONObject jsonObject) throws JSONException {
        // getString throws when "uid" is missing, the one case that aborts parsing. The delegated
        // constructor sets every default first, and the lines below overwrite only what the JSON
        // holds.
        this(jsonObject.getString("uid"), jsonObject.optString("name", ""));
        type = DeviceType.fromValue(jsonObject.optInt("type", DeviceType.Undefined.value()));
        battery = DeviceBatteryState.fromValue(jsonObject.optInt("battery", DeviceBatteryState.Excellent.value()));
        rssi = jsonObject.optInt("rssi", 0);
        version = jsonObject.optString("version", "");
        updateTimestamp = jsonObject.optLong("updateTimestamp", 0);
        unlockTime = jsonObject.optInt("unlockTime", 6);
        soundOn = jsonObject.optBoolean("soundOn", false);
        continuousUnlockModeActive = jsonObject.optBoolean("continuousUnlockModeActive", false);
        bluetoothOption = BluetoothOption.fromValue(jsonObject.optInt("bluetoothOption", BluetoothOption.Standard.value()));
        // Read through optInteger, so a missing key or a JSON null gives null rather than index 0.
        keyIndex = optInteger(jsonObject, "keyIndex");
        newKeyIndex = optInteger(jsonObject, "newKeyIndex");
        // Restoring the flags keeps changes that were pending when the device was saved.
        hasUnsavedParameterChanges = jsonObject.optBoolean("hasUnsavedParameterChanges", false);
        hasUnsavedUserPermissionsChanges = jsonObject.optBoolean("hasUnsavedUserPermissionsChanges", false);

        JSONArray permissionsJSON = jsonObject.optJSONArray("userDevicePermissions");
        if (permissionsJSON != null) {
            for (int i = 0; i < permissionsJSON.length(); i++) {
                try {
                    // Each entry is parsed on its own; a JSONException from one entry is printed
                    // and only that entry is skipped.
                    userDevicePermissions.add(new UserDevicePermission(permissionsJSON.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONArray eventsJSON = jsonObject.optJSONArray("events");
        if (eventsJSON != null) {
            for (int i = 0; i < eventsJSON.length(); i++) {
                try {
                    Event event = new Event(eventsJSON.getJSONObject(i));
                    // an unknown event code reads as null and could not be saved again
                    if (event.eventCode() != null) {
                        events.add(event);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // optInt would give 0 for a missing key, which is a real key index; null is the default key
    private static Integer optInteger(JSONObject jsonObject, String key) {
        // Both a missing key and an explicit JSON null, as written by toJSONObject, give null. A
        // value getInt cannot turn into an int is printed and also gives null.
        if (jsonObject.has(key) && !jsonObject.isNull(key)) {
            try {
                return jsonObject.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject deviceJSON = new JSONObject();

        // Upper-cased to match what the constructors store, so a reload yields the same uid.
        deviceJSON.put("uid",                              uid.toUpperCase());
        deviceJSON.put("name",                             name);
        deviceJSON.put("type",                             type.value());
        deviceJSON.put("battery",                          battery.value());
        deviceJSON.put("rssi",                             rssi);
        deviceJSON.put("version",                          version);
        deviceJSON.put("updateTimestamp",                  updateTimestamp);
        deviceJSON.put("unlockTime",                       unlockTime);
        deviceJSON.put("soundOn",                          soundOn);
        deviceJSON.put("continuousUnlockModeActive",       continuousUnlockModeActive);
        deviceJSON.put("bluetoothOption",                  bluetoothOption.value());
        // JSONObject.NULL keeps the key present, because org.json drops a key that is put with a
        // plain null; optInteger reads it back as null.
        deviceJSON.put("keyIndex",                         keyIndex == null ? JSONObject.NULL : keyIndex);
        deviceJSON.put("newKeyIndex",                      newKeyIndex == null ? JSONObject.NULL : newKeyIndex);
        deviceJSON.put("hasUnsavedParameterChanges",       hasUnsavedParameterChanges);
        deviceJSON.put("hasUnsavedUserPermissionsChanges", hasUnsavedUserPermissionsChanges);

        JSONArray permissionsJSON = new JSONArray();
        for (UserDevicePermission udp : userDevicePermissions) {
            permissionsJSON.put(udp.toJSONObject());
        }
        deviceJSON.put("userDevicePermissions", permissionsJSON);

        JSONArray eventsJSON = new JSONArray();
        for (Event event : events) {
            eventsJSON.put(event.toJSONObject());
        }
        deviceJSON.put("events", eventsJSON);

        return deviceJSON;
    }

    // Identity and lock parameters

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Like the other parameter setters, it marks unsaved changes and notifies the parameter
        // observers through parameterChanged.
        this.name = name;
        parameterChanged();
    }

    /**
     * The name with characters that are not allowed in file names replaced by '_'; the uid if
     * nothing is left.
     */
    public String cleanNameForFilePath() {
        // After trimming, each backslash, slash, colon, asterisk, question mark, quote, angle
        // bracket, pipe, control character or whitespace character becomes '_'. For example, "
        // Front Door: A " becomes "Front_Door__A", and an empty or all-blank name gives "".
        String clean = name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}\\s]", "_");
        return clean.isEmpty() ? uid : clean;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        // The setters for rssi, type, battery, version and timestamp neither set the unsaved flag
        // nor notify observers.
        this.rssi = rssi;
    }

    public DeviceType getType() {
        return type;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public DeviceBatteryState getBattery() {
        return battery;
    }

    public void setBattery(DeviceBatteryState battery) {
        this.battery = battery;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
        parameterChanged();
    }

    public int getUnlockTime() {
        return unlockTime;
    }

    public void setUnlockTime(int unlockTime) {
        this.unlockTime = unlockTime;
        parameterChanged();
    }

    public BluetoothOption getBluetoothOption() {
        return bluetoothOption;
    }

    public void setBluetoothOption(BluetoothOption bluetoothOption) {
        this.bluetoothOption = bluetoothOption;
        parameterChanged();
    }

    public boolean isContinuousUnlockModeActive() {
        return continuousUnlockModeActive;
    }

    public void setContinuousUnlockModeActive(boolean continuousUnlockModeActive) {
        this.continuousUnlockModeActive = continuousUnlockModeActive;
        parameterChanged();
    }

    private void parameterChanged() {
        // The flag is set before notifying, so observers already see hasUnsavedParameterChanges()
        // return true.
        hasUnsavedParameterChanges = true;
        notifyParameterObservers();
    }

    // Unsaved-change flags

    public boolean hasUnsavedParameterChanges() {
        return hasUnsavedParameterChanges;
    }

    public void setHasUnsavedParameterChanges() {
        // Sets the flag without notifying any observer.
        hasUnsavedParameterChanges = true;
    }

    public void resetHasUnsavedParameterChanges() {
        hasUnsavedParameterChanges = false;
    }

    public boolean hasUnsavedUserPermissionsChanges() {
        return hasUnsavedUserPermissionsChanges;
    }

    public void resetHasUnsavedUserPermissionsChanges() {
        hasUnsavedUserPermissionsChanges = false;
    }

    // User device permissions; uids compare ignoring case. Mutators set the unsaved flag but
    // leave notifying the observers to the caller.

    public CopyOnWriteArrayList<UserDevicePermission> getUserDevicePermissions() {
        // Returns the live list; changes made through it do not set the unsaved-permissions flag.
        return userDevicePermissions;
    }

    public UserDevicePermission userDevicePermissionForUser(User user) {
        // A null user, or a null uid in the next method, gives null instead of failing.
        if (user == null) return null;
        return userDevicePermissionForUserWithUid(user.getUid());
    }

    public UserDevicePermission userDevicePermissionForUserWithUid(String uid) {
        if (uid == null) return null;
        for (UserDevicePermission udp : userDevicePermissions) {
            // Returns the first match. Each stored entry must have a non-null user uid, or this
            // call throws.
            if (udp.getUserUid().equalsIgnoreCase(uid)) {
                return udp;
            }
        }
        return null;
    }

    public boolean hasUserDevicePermissionForUser(User user) {
        return userDevicePermissionForUser(user) != null;
    }

    public boolean isUserAdminForDevice(User user) {
        UserDevicePermission udp = userDevicePermissionForUser(user);
        // Checks only the role; the entry's Permission value is not consulted.
        return udp != null && udp.getRole() == UserRole.Admin;
    }

    /**
     * @return a new list of the entries with the given role, leaving out unpermitted ones
     */
    public ArrayList<UserDevicePermission> getPermittedUserDevicePermissionsForRole(UserRole role) {
        ArrayList<UserDevicePermission> result = new ArrayList<>();
        for (UserDevicePermission udp : userDevicePermissions) {
            // An entry counts only if its role matches and its permission is not Unpermitted.
            if (udp.getRole() == role && udp.getPermission() != Permission.Unpermitted) {
                result.add(udp);
            }
        }
        return result;
    }

    public ArrayList<String> userUids() {
        ArrayList<String> uids = new ArrayList<>();
        for (UserDevicePermission udp : userDevicePermissions) {
            uids.add(udp.getUserUid());
        }
        return uids;
    }

    /**
     * Replaces an existing entry for the same user in place, else appends.
     */
    public void addUserDevicePermission(UserDevicePermission userDevicePermission) {
        // The flag is set even when the new entry equals the one it replaces.
        hasUnsavedUserPermissionsChanges = true;
        // The indexed loop lets set(i) replace the entry at its old position, so list order is
        // kept.
        for (int i = 0; i < userDevicePermissions.size(); i++) {
            if (userDevicePermissions.get(i).getUserUid().equalsIgnoreCase(userDevicePermission.getUserUid())) {
                userDevicePermissions.set(i, userDevicePermission);
                return;
            }
        }
        userDevicePermissions.add(userDevicePermission);
    }

    public void updateUserPermissionForUserWithUid(String uid, Permission permission) {
        UserDevicePermission udp = userDevicePermissionForUserWithUid(uid);
        if (udp != null) {
            udp.setPermission(permission);
            // A uid with no entry leaves both the list and the flag unchanged.
            hasUnsavedUserPermissionsChanges = true;
        }
    }

    public void removeUserDevicePermission(UserDevicePermission userDevicePermission) {
        removeUserDevicePermissionForUserWithUid(userDevicePermission.getUserUid());
    }

    public void removeUserDevicePermissionForUserWithUid(String uid) {
        for (UserDevicePermission udp : userDevicePermissions) {
            // Removes every matching entry, not just the first, and sets the flag only if
            // something was removed. A null uid matches nothing, because equalsIgnoreCase(null) is
            // false.
            if (udp.getUserUid().equalsIgnoreCase(uid)) {
                userDevicePermissions.remove(udp);
                hasUnsavedUserPermissionsChanges = true;
            }
        }
    }

    // Events

    public List<Event> events() {
        // The live event list, not a copy.
        return events;
    }

    // Observers; adding an observer twice keeps one registration

    public void addParameterObserver(DeviceParameterObserver observer) {
        parameterObservers.addIfAbsent(observer);
    }

    public void removeParameterObserver(DeviceParameterObserver observer) {
        parameterObservers.remove(observer);
    }

    public void notifyParameterObservers() {
        // Observers are called synchronously on the caller's thread. Because iteration runs over a
        // snapshot, an observer may unregister itself during the callback.
        for (DeviceParameterObserver observer : parameterObservers) {
            observer.onDeviceParameterChanged();
        }
    }

    public void addUserDevicePermissionsObserver(DeviceUserPermissionsObserver observer) {
        userPermissionsObservers.addIfAbsent(observer);
    }

    public void removeUserDevicePermissionObserver(DeviceUserPermissionsObserver observer) {
        userPermissionsObservers.remove(observer);
    }

    public void notifyUserPermissionsObservers() {
        for (DeviceUserPermissionsObserver observer : userPermissionsObservers) {
            observer.onDeviceUserPermissionsChanged();
        }
    }

    // Crypto key

    public Integer getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(Integer keyIndex) {
        this.keyIndex = keyIndex;
    }

    public Integer getNewKeyIndex() {
        return newKeyIndex;
    }

    public void setNewKeyIndex(Integer newKeyIndex) {
        this.newKeyIndex = newKeyIndex;
    }

    /**
     * The active key only; a pending new key stays unused until the lock confirms it. Never null:
     * an index without a stored key falls back to the default key.
     */
    public byte[] currentCryptoKey() {
        DevicePassphraseManager manager = DevicePassphraseManager.instance();
        if (keyIndex == null) {
            return manager.defaultKey();
        }
        // An index with no stored key in the manager falls back to the default key.
        byte[] key = manager.keyForKeyIndex(keyIndex);
        return key != null ? key : manager.defaultKey();
    }

    /**
     * The passphrase of the pending key, else of the active key; "" when there is none.
     */
    public String passPhrase() {
        // The pending key wins over the active one: with keyIndex 3 and newKeyIndex 7, this
        // returns the passphrase for 7.
        Integer index = newKeyIndex != null ? newKeyIndex : keyIndex;
        if (index == null) return "";
        String passPhrase = DevicePassphraseManager.instance().passPhraseForKeyIndex(index);
        return passPhrase != null ? passPhrase : "";
    }

    /**
     * Like passPhrase, but the default passphrase when there is none.
     */
    public String passPhraseForGUI() {
        String passPhrase = passPhrase();
        // Only an empty result is replaced, so a missing passphrase shows the default one in the
        // GUI.
        return passPhrase.isEmpty() ? DevicePassphraseManager.instance().defaultPassPhrase() : passPhrase;
    }
}
