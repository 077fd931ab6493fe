package de.lorvenex.easyapp.data.devices;

/**
 * No arguments are passed. Implementers read the changed values from the device themselves.
 */
public interface DeviceParameterObserver {
    // This method is triggered when a parameter of the current device has been changed
    void onDeviceParameterChanged();
}
