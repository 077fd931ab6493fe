/*
 * Four edit modes for the user screen, each with a fixed int so it can be passed as an intent
 * extra.
 */
package de.lorvenex.easyapp.activities.device_settings.fragments.user;

public enum UserEditMode {
    New (0),
    Edit (1),
    RestrictedNew (2),
    RestrictedEdit (3);

    private final int value;

    UserEditMode(int newValue) {
        value = newValue;
    }

    public int value() { return value; }

    /**
     * Any value outside 0 to 3 falls back to New.
     */
    public static UserEditMode fromValue(int value) {
        switch (value) {
            case 0: return New;
            case 1: return Edit;
            case 2: return RestrictedNew;
            case 3: return RestrictedEdit;
        }
        return New;
    }
}
