/*
 * Holds the app's list of locking devices as one shared instance, taken from LockingSystemDatabase
 * on first use. Methods look up, filter, sort and remove devices in that in-memory list, and
 * changes reach storage only when saveToFile pushes the list back to the database and saves it.
 * resetRSSIValues and the two removeDevicesWithout methods save by themselves. appendDevice,
 * removeDeviceWithUid, setDevices and sort leave saving to the caller. An RSSI of 0 means the
 * device currently has no signal.
 */
package de.lorvenex.easyapp.data.devices;

import de.lorvenex.easyapp.data.LockingSystemDatabase;
import de.lorvenex.easyapp.data.users.Permission;
import de.lorvenex.easyapp.data.users.User;
import de.lorvenex.easyapp.data.users.Users;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Devices {
    private static Devices instance = null;
    private ArrayList<Device> devices = null;


    private Devices() {
        devices = LockingSystemDatabase.instance().devices();
    }

    public static Devices instance() {
        if (instance == null) {
            instance = new Devices();
        }
        return instance;
    }

    /**
     * Always reports true; the result does not reflect whether the database save worked.
     */
    public boolean saveToFile() {
        LockingSystemDatabase.instance().setDevices(devices);
        LockingSystemDatabase.instance().save();
        return true;
    }

    /**
     * Replaces the list without passing it to the database; a later saveToFile does that.
     */
    public void setDevices(ArrayList<Device> devices) {
        this.devices = devices;
    }

    public void sort() {
        // Devices with a signal come first, strongest (least negative) first, and all devices at
        // RSSI 0 go last; for example, -60, 0, -80 becomes -60, -80, 0. Ties return 0, and
        // Collections.sort is stable, so equal devices keep their order.
        Collections.sort(devices, new Comparator<Device>() {
            @Override
            public int compare(Device lhs, Device rhs) {

                // put devices without rssi more downwards
                if (lhs.getRssi() != 0 && rhs.getRssi() == 0) {
                    return -1;
                }
                if(lhs.getRssi() == 0 && rhs.getRssi() != 0) {
                    return 1;
                }
                // Reached only when both RSSI values are zero or both are non-zero; two zeros fall
                // through to 0.
                if (lhs.getRssi() != 0) {
                    if (lhs.getRssi() < rhs.getRssi()) {
                        return 1;
                    } else if (lhs.getRssi() > rhs.getRssi()) {
                        return -1;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Returns null past the end; a negative position is not checked and makes get throw.
     */
    public Device getDevice(int position) {
        if(position < devices.size()) {
            return devices.get(position);
        } else {
            return null;
        }
    }

    /**
     * Marks every device as out of range and persists that at once.
     */
    public void resetRSSIValues() {
        for (Device device : devices) {
            device.rssi = 0;
        }
        saveToFile();
    }

    /**
     * Linear search that returns the first match, or null if there is none.
     */
    public Device deviceWithUid(String uid) {
        for (Device d : devices) {
            if (d.getUid().equals(uid)) {
                return d;
            }
        }
        return null;
    }

    public void appendDevice(Device device) {
        devices.add(device);
    }

    /**
     * Returns right after the removal, which keeps the for-each loop from continuing over the
     * changed list and throwing ConcurrentModificationException; only the first matching device is
     * removed.
     */
    public void removeDeviceWithUid(String uid) {
        for (Device d : devices) {
            if (d.getUid().equals(uid)){
                devices.remove(d);
                return;
            }
        }
    }

    public int length() {
        return devices.size();
    }

    /**
     * The filtered cases build new lists. All falls through and returns the backing list itself,
     * so changes to that result change this store.
     */
    public ArrayList<Device> devices(DeviceListFilter filterType) {
        switch (filterType) {
            // Remove Devices that have currently no signal
            case InRange: {
                ArrayList<Device> filtered_list = new ArrayList<>();
                for (Device device : devices) {
                    if (device.getRssi() != 0) {
                        filtered_list.add(device);
                    }
                }
                return filtered_list;
            }
            // Keeps all Devices in range and also those that are out of range but still have permis-
            // sions defined in the app
            case InRangeOrWithPermission: {
                User localUser = Users.instance().getLocalUser();
                ArrayList<Device> filtered_list = new ArrayList<>();
                for (Device device : devices) {
                    if (device.getRssi() != 0) {
                        filtered_list.add(device);
                    } else {
                        // An out-of-range device is kept only if the local user has a permission
                        // entry for it that is not Unpermitted.
                        UserDevicePermission perm = device.userDevicePermissionForUser(localUser);
                        if(perm != null && perm.permission != Permission.Unpermitted) {
                            filtered_list.add(device);
                        }
                    }
                }
                return filtered_list;
            }
        }
        return devices;
    }

    /**
     * Uses the same admin check as devicesCountForUserAsAdmin, so that count equals the size of
     * this list.
     */
    public ArrayList<Device> devicesForUserAsAdmin(User admin) {
        ArrayList<Device> ownedDevices = new ArrayList<>();
        for (Device device: devices) {
            if (device.isUserAdminForDevice(admin)) {
                ownedDevices.add(device);
            }
        }
        return ownedDevices;
    }

    public int devicesCountForUserAsAdmin(User admin) {
        int count = 0;
        for (Device device: devices) {
            if (device.isUserAdminForDevice(admin)) {
                count ++;
            }
        }
        return count;
    }


    public void removeDevicesWithoutLocalPermission() {
        User localUser = Users.instance().getLocalUser();
        // Walks from the end, so removing index i does not shift devices that are not yet checked.
        for (int i = devices.size()-1; i >= 0; i--) {
            if (!devices.get(i).hasUserDevicePermissionForUser(localUser)) {
                devices.remove(i);
            }

        }
        saveToFile();
    }

    public void removeDevicesWithoutPermissions() {
        for (int i = devices.size()-1; i >= 0; i--) {
            // Drops devices whose permission list is empty for every user, not just for the local
            // one.
            if (devices.get(i).userDevicePermissions.size() == 0) {
                devices.remove(i);
            }

        }
        saveToFile();
    }

    // Sample lock data
    static final String LockNames [] = { "Gartentor Hinten", "Eingangsbereich", "Schuppen", "Wochenendhaus"};
    /**
     * Parallel arrays: index i in each one describes the same sample lock, so all of them must
     * keep four entries in the same order.
     */
    static final int LockRSSI [] = { 0, 0, 0, 0 };
    static final String LockUIDs [] = { "00123456789012", "00234567890123", "345678901234", "456789012345"};
    static final DeviceState LockStates [] = { DeviceState.PermissionValid, DeviceState.PermissionValid, DeviceState.PermissionValid, DeviceState.PermissionInvalid};
    static final DeviceType LockTypes [] = { DeviceType.Cylinder, DeviceType.Cylinder, DeviceType.Cylinder, DeviceType.Cylinder};
    static final DeviceBatteryState LockBattValues[] = { DeviceBatteryState.Excellent, DeviceBatteryState.Good, DeviceBatteryState.Sufficient, DeviceBatteryState.Poor};
    static final String LockVersions [] = { "FM0001-4-02", "FM0001-4-02", "FM0001-4-02", "FM0001-4-02" };
    static final long LockUpdateTimestamps [] = { 1494979200000L, 1501459200000L, 1494979200000L, 1501459200000L };
    static final int LockUnlockTimes[] = { 6, 6, 6, 6};
    static final boolean LockUnlockMode[] = {false, false, false, false};
    static final boolean LockSoundMode[] = {false, false, false, false};
    static final BluetoothOption LockBLEParameter[] = { BluetoothOption.Standard, BluetoothOption.LowPower, BluetoothOption.Standard, BluetoothOption.HighPerformance};


    /**
     * Selects which subset devices(filter) returns; All returns the whole list.
     */
    public enum DeviceListFilter {
        All,
        InRange,
        InRangeOrWithPermission
    }
 }
