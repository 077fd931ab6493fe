/*
 * Holds a locking system's devices as a list and its users as a map keyed by uid. It is built from
 * a JSON object with "users" and "devices" arrays and written back to the same shape. Parsing
 * passes each array element to the User or Device constructor, and asJSONObject reverses this
 * through their toJSONObject methods.
 */
package de.lorvenex.easyapp.data;

import android.util.ArrayMap;
import android.util.Log;

import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.users.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockingSystem {
    private ArrayList<Device> devices = new ArrayList<>();
    private ArrayMap<String, User> users = new ArrayMap<>();

    public LockingSystem() {
    }

    /**
     * A missing or non-array "users" or "devices" key leaves that collection empty; an element
     * that is not a JSON object makes getJSONObject throw JSONException.
     */
    public LockingSystem(JSONObject lorvenexVAMS) throws JSONException {
        JSONArray usersJson = lorvenexVAMS.optJSONArray("users");
        JSONArray devicesJson = lorvenexVAMS.optJSONArray("devices");

        if (usersJson != null) { this.users = usersFromJson(usersJson); }
        if (devicesJson != null) { this.devices = devicesFromJson(devicesJson); }

        Log.d("Users", this.users().toString());
        Log.d("Devices", this.devices().toString());
    }

    /**
     * Returns the live list, not a copy, so callers change this system's data directly.
     */
    public ArrayList<Device> devices() {
        return devices;
    }

    public void setDevices(ArrayList<Device> devices) {
        this.devices = devices;
    }

    public ArrayMap<String, User> users() {
        return users;
    }

    public void setUsers(ArrayMap<String, User> users) {
        this.users = users;
    }

    /**
     * Users that share a uid overwrite each other: for two entries with uid A, only the later one
     * is kept.
     */
    private static ArrayMap<String, User> usersFromJson(JSONArray usersJson) throws JSONException {
        ArrayMap<String, User> userList = new ArrayMap<>();

        for (int i=0; i<usersJson.length(); i++) {
            User user = new User(usersJson.getJSONObject(i));
            userList.put(user.getUid(), user);
        }
        return userList;
    }

    private static ArrayList<Device> devicesFromJson(JSONArray devicesJson) throws JSONException {
        ArrayList<Device> deviceList = new ArrayList<>();

        for (int i=0; i<devicesJson.length(); i++) {
            deviceList.add(new Device(devicesJson.getJSONObject(i)));
        }
        return deviceList;
    }

    /**
     * Users are written in the map's index order, not their original input order. On JSONException
     * the error is logged and null is returned, so callers must be ready for null.
     */
    public JSONObject asJSONObject() {
        try {
            JSONObject vams = new JSONObject();

            JSONArray usersJsonArray = new JSONArray();
            for (int i=0; i<users.size();i++) {
                usersJsonArray.put(users.valueAt(i).toJSONObject());
            }

            JSONArray devicesJsonArray = new JSONArray();
            for (int i=0; i<devices.size(); i++) {
                devicesJsonArray.put(devices.get(i).toJSONObject());
            }

            vams.put("devices", devicesJsonArray);
            vams.put("users", usersJsonArray);
            return vams;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
