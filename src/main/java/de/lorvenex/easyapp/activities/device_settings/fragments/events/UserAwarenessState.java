/*
 * Declares three plain enum constants with no fields or methods.
 */
package de.lorvenex.easyapp.activities.device_settings.fragments.events;

public enum UserAwarenessState {
    NotInDatabase,
    NotInDevice,
    WellKnown
}
