package de.lorvenex.easyapp;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import de.lorvenex.easyapp.activities.EasyAppBaseActivity;
import de.lorvenex.easyapp.utils.Alerts;
import de.lorvenex.easyapp.utils.Helper;
import de.lorvenex.easyapp.utils.LocaleHelper;

/**
 * The application: keeps the activity in the foreground, on which its alerts are shown.
 */
public class EasyApp extends Application {
    private volatile EasyAppBaseActivity currentActivity = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    public EasyAppBaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(EasyAppBaseActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void simpleMessageAlert(int title, int message, Helper.AlertButtonClickHandler handler) {
        EasyAppBaseActivity activity = currentActivity;
        if (activity == null) {
            Log.w("EasyApp", "No activity to show an alert on");
            return;
        }
        simpleMessageAlert(activity.getString(title), activity.getString(message), handler);
    }

    public void simpleMessageAlert(String title, String messageString, Helper.AlertButtonClickHandler handler) {
        EasyAppBaseActivity activity = currentActivity;
        if (activity == null) {
            Log.w("EasyApp", "No activity to show an alert on: " + title);
            return;
        }
        activity.runOnUiThread(() -> Alerts.simpleMessageAlert(activity, title, messageString, handler));
    }
}
