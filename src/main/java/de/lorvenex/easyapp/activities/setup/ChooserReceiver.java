/*
 * Remembers which app was picked in a system chooser by keeping the chosen component in a static
 * field, which the static getters read later; until a broadcast is handled they return null and
 * false.
 */
package de.lorvenex.easyapp.activities.setup;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class ChooserReceiver extends BroadcastReceiver {


    private static ComponentName componentName;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Missing extras or component, or an unknown package, throws here; the error is only
        // printed and the previously stored component stays.
        try {
            ComponentName componentName = (ComponentName) intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT);
            Log.d("ChooserReceiver", "Package-Name: " + componentName.getPackageName());
            PackageManager packageManager = context.getPackageManager();
            Log.d("ChooserReceiver", "Appname: " + (String)packageManager.getApplicationLabel(packageManager.getApplicationInfo(componentName.getPackageName(), PackageManager.GET_META_DATA)));

            ChooserReceiver.componentName = componentName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ComponentName getComponentName() {
        return componentName;
    }

    public static boolean isDocumentsUI() {
        // The null check lets this return false before any choice arrives.
        return componentName != null && !componentName.getPackageName().isEmpty() && componentName.getPackageName().equals("com.android.documentsui");
    }
}
