package de.lorvenex.easyapp.data.devices;

/**
 * No arguments are passed. Implementers query the changed permissions themselves.
 */
public interface DeviceUserPermissionsObserver {
    // This method is triggered when a parameter of a user device association has been changed on
    // the current device
    void onDeviceUserPermissionsChanged();
}
