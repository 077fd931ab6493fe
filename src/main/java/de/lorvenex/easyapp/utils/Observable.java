/*
 * Lets observers register and receive pushed values.
 */
package de.lorvenex.easyapp.utils;

public interface Observable {
    void addObserver(Observer observer);
    void notifyObserver(Object value);
}
