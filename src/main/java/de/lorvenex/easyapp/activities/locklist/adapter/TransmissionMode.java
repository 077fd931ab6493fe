/*
 * Names the transfer kinds, from idle through opening a door and moving keys, parameters, users
 * and events.
 */
package de.lorvenex.easyapp.activities.locklist.adapter;

public enum TransmissionMode {
    Idle,
    SetEncryptionKey,
    FactoryReset,
    DeleteAdminPhone,
    OpenDoor,
    DownloadParameter,
    UploadParameter,
    DownloadUser,
    UploadUser,
    DownloadEvents
}
