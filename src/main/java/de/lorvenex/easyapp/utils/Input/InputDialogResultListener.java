/*
 * Callback pair through which InputDialog reports the confirmed text or a cancel.
 */
package de.lorvenex.easyapp.utils.Input;

public interface InputDialogResultListener {
    void onInputDialogResult(String value);
    void onInputDialogCancelled();
}
