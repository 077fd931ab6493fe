package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

/**
 * Error kinds carried as event data by SMConnectionErrorEvent; the constant order defines each
 * ordinal, so append new codes at the end.
 */
public enum SMConnectionErrorCode {
    ConnectionTimeout,  // Die Verbindung lässt sich nicht oder ausreichend schnell aufbauen
    ConnectionError,   // Die Verbindung wurde abgebrochen
    ServiceNotFound,    // Der Geräte-Service wird nicht gefunden
    AuthenticationError,  // Das gemeldete Passwort wurde von der Hardware abgewiesen
    MissingKeyError,    // Es ist kein Schlüssel hinterlegt
    ProgModeRequired,   // Die Einzelaktion kann nur ausgeführt werden, wenn sich das Gerät im Progmode befindet
    PacketFormatError   // Die ein empfangenes Datenpaket wurde nicht erwartet oder ist fehlerhaft
}
