/*
 * Single-method callback for being told that the lock list adapter's data changed.
 */
package de.lorvenex.easyapp.activities.locklist.adapter;

public interface LockRecyclerViewAdapterChangedListener {
    void onLockRecyclerViewAdapterChanged();
}
