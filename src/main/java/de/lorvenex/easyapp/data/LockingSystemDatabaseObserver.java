/*
 * Callback the database runs through notifyObserver, including after a restored backup replaces
 * its contents.
 */
package de.lorvenex.easyapp.data;

public interface LockingSystemDatabaseObserver {
    void reloadData();
}
