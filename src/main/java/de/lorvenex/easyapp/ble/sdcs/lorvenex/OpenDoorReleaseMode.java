/*
 * Two door release modes, each carrying a one-byte code: 0 or 1.
 */
package de.lorvenex.easyapp.ble.sdcs.lorvenex;

public enum OpenDoorReleaseMode {
    TimedRelease(0),
    ContinuousRelease(1);

    private int value;

    OpenDoorReleaseMode(int value) {
        this.value = value;
    }

    public byte getValue() {
        return (byte) value;
    }
}
