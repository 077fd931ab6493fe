/*
 * Builds modal Android dialogs: a decision with OK and Cancel, a message with only OK, warnings
 * about the admin device limit, and a prompt to accept the terms and privacy statement. Button
 * presses go to an optional Helper.AlertButtonClickHandler through onOk or onCancel, and the
 * callback is skipped when the handler is null. The device-limit check compares the local user's
 * admin device count with the configured limit. It saves an exceeded flag before it warns.
 */
package de.lorvenex.easyapp.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.setup.SetupDatabase;
import de.lorvenex.easyapp.data.users.User;
import de.lorvenex.easyapp.data.users.Users;

public class Alerts {
    public static void simpleDecisionAlert(Context ctx, String title, String message, Helper.AlertButtonClickHandler clickHandler) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (clickHandler != null) {
                    clickHandler.onOk();
                }
            }

        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (clickHandler != null) {
                    clickHandler.onCancel();
                }
            }
        });
        // Back and outside taps cannot close the dialog, so the user has to close it with one of
        // the two buttons, and that button reports to the handler.
        alert.setCancelable(false);
        alert.show();
    }

    public static void simpleMessageAlert(Context ctx, String title, String message, Helper.AlertButtonClickHandler clickHandler) {
        // Any exception from building or showing the dialog is printed and swallowed, so the
        // handler is then never called and the caller gets no signal.
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            alert.setTitle(title);
            alert.setMessage(message);
            alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                if (clickHandler != null) {
                    clickHandler.onOk();
                }
            });
            alert.setCancelable(false);
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The resource ids are resolved through ctx before delegating, outside the try block, so an
     * unknown id throws to the caller instead of being swallowed.
     */
    public static void simpleMessageAlert(Context ctx, int title, int message, Helper.AlertButtonClickHandler clickHandler) {
        simpleMessageAlert(ctx,ctx.getString(title),ctx.getString(message),clickHandler);
    }

    /**
     * Does nothing without a local user. Example with limit 5: a count of 5 shows the "reached"
     * message, a count of 6 sets and saves the exceeded flag and shows the "exceeded" message, and
     * a count of 4 shows nothing.
     */
    public static void checkSupportedDeviceLimit(Context ctx){
        User localUser = Users.instance().getLocalUser();
        if(localUser != null){
            int devicesCount = Devices.instance().devicesCountForUserAsAdmin(localUser);
            int limit = SetupDatabase.instance().setupParameters().supportedDeviceCountLimit;
            if(devicesCount == limit){
                Alerts.simpleMessageAlert(ctx, AppHolder.getString(R.string.alert_admin_reached_max_device_title), AppHolder.getString(R.string.alert_admin_reached_max_device_message),null);
            }
            else if(devicesCount > limit){
                // The file is written only when the flag first turns true, so repeated checks
                // above the limit do not save again.
                if(!SetupDatabase.instance().setupParameters().supportedDeviceCountLimitExceeded){
                    SetupDatabase.instance().setupParameters().supportedDeviceCountLimitExceeded = true;
                    SetupDatabase.instance().saveToFile();
                }
                Alerts.simpleMessageAlert(ctx, AppHolder.getString(R.string.alert_admin_exceeded_max_device_title), AppHolder.getString(R.string.alert_admin_exceeded_max_device_message),null);
            }
        }
    }

    /**
     * The neutral button is the accept action and calls onOk. The positive and negative buttons
     * are turned into links to the terms and privacy pages. Going back cancels the dialog and
     * calls onCancel.
     */
    public static void showPrivacyDialog(Context ctx,Helper.AlertButtonClickHandler handler) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);

        alertBuilder.setTitle(ctx.getString(R.string.alert_accept_terms_and_privacy_title));
        alertBuilder.setMessage(ctx.getString(R.string.alert_accept_terms_and_privacy_message));

        alertBuilder.setNeutralButton(R.string.accept, (dialog, whichButton) -> {
            if (handler != null) {
                handler.onOk();
            }
        });

        // These empty listeners only create the two buttons. Their real click behaviour is
        // installed in the show listener below.
        alertBuilder.setPositiveButton(R.string.app_settings_terms_of_use,(dialog, whichButton) -> {});
        alertBuilder.setNegativeButton(R.string.app_settings_privacy_statement,(dialog, whichButton) -> {});
        // Back can cancel and reaches the cancel listener at 113, but touches outside the dialog
        // cannot close it.
        alertBuilder.setCancelable(true);
        AlertDialog dialog = alertBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        // replace the default click handling so the links open without dismissing the dialog
        dialog.setOnShowListener(dialogInterface -> {
            // getButton returns the buttons only after the dialog is shown, which is why the
            // listeners are replaced in the show listener and not earlier.
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ctx.getString(R.string.app_settings_terms_of_use_url)));
                ctx.startActivity(browserIntent);
            });
            Button c = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            c.setOnClickListener(view -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ctx.getString(R.string.app_settings_privacy_statement_url)));
                ctx.startActivity(browserIntent);
            });
        });
        dialog.setOnCancelListener(dialogInterface -> {
            if (handler != null) {
                handler.onCancel();
            }
        });
        dialog.show();
    }
}
