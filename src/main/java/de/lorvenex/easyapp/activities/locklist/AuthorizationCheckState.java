package de.lorvenex.easyapp.activities.locklist;

/**
 * The result of an authorization check, telling how the local pairing or permissions changed.
 */
public enum AuthorizationCheckState {
    NotChanged,                 // Nothing about authorization changed
    PairedAsUser,               // Now paired as user
    PairedAsAdmin,              // Now paired as admin
    PairedAsAdminWithDownload,  // Now paired as admin
    PermissionsUpdated,         // User permissions updated
    Error                       // There was an error
}
