/*
 * Receives an arbitrary value when it is notified.
 */
package de.lorvenex.easyapp.utils;

public interface Observer {
    void onNotify(Object value);
}
