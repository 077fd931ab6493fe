/*
 * Receives service messages and supplies, per callback kind, a map from characteristic UUID to the
 * subscribed service.
 */
package de.lorvenex.easyapp.ble;

import android.util.ArrayMap;

import java.util.UUID;

public interface BluetoothServiceProvider {
    enum CallbackType {
        CharWrite, CharRead, CharChanged, DescWrite
    }

    ArrayMap<UUID, BluetoothService> getSubscriberMap(CallbackType type);
    void onReceive(BluetoothServiceMessage message);
}
