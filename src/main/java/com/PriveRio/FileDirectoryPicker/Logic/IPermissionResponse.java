package com.PriveRio.FileDirectoryPicker.Logic;

/**
 * Interface methods used to communicate with the file explorer library. This is used
 * for when requesting storage permissions.
 */
public interface IPermissionResponse
{
    /**
     * This method is called when the permission is granted.
     */
    void permissionGranted();

    /**
     * This method is called when permission is denied. Advise to the user that they have to
     * grant permission for Read / Write external storage in order to access files.
     */
    void permissionDenied();

    /**
     * If an invalid permission was requested then we return an error by calling this method.
     */
    void invalidPermissionRequested();
}
