/*
 * Receives the Device whose lock list row was double-tapped, registered via
 * setDoubleTappedListener.
 */
package de.lorvenex.easyapp.activities.locklist.adapter;

import de.lorvenex.easyapp.data.devices.Device;

public interface LockRecyclerViewAdapterItemDoubleTappedListener {
    void onItemDoubleTapped(Device device);
}
