/*
 * Holds the app's setup parameters as mutable public fields with built-in defaults, and separately
 * offers static getters and setters for flags kept in the default SharedPreferences. SetupDatabase
 * creates an instance, overwrites the fields it stores in its JSON file and writes them back, so
 * fields it does not store keep the defaults given here. Each static setter opens an editor, puts
 * one key and calls apply, which commits asynchronously without reporting failure.
 */
package de.lorvenex.easyapp.data.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.lorvenex.easyapp.utils.Helper;

public class Globals {

    public boolean hideDevicesOutOfRange = false;
    public BatteryDisplayMode batteryStateOptions = BatteryDisplayMode.All;
    public RSSIDisplayOptions rssiDisplayOptions = RSSIDisplayOptions.Icon;
    public boolean openDeviceWithDoubleClick = false;
    public boolean vibrationOnLockOpen = true;
    public int supportedDeviceCountLimit = 25;
    /**
     * SetupDatabase reads and writes this together with the limit, so it survives restarts.
     */
    public boolean supportedDeviceCountLimitExceeded = false;
    public int supportedUserCountLimit = 250;

    /**
     * SetupDatabase does not store this field, so each new Globals starts at 200.
     */
    public int serviceDiscoveryDelay = 200;

    public long deviceLostTimeout = 30000; // in milliseconds... i.e. 30 seconds

    private static final String HAS_ACCEPTED_PRIVACY_POLICY = "Application.Privacy.Accepted";
    private static final String DOESNT_NEED_LOCATION_SERVICE = "Application.Advanced.DoesntNeedLocationService";
    private static final String LAST_COMMUNICATION_ACTION = "Application.BLE.LastAction";
    private static final String DEBUG_DEVICE_HAS_VIBRATOR = "Application.Debug.HasVibrator";
    private static final String SERVICE_DISCOVERY_DELAY = "Application.Debug.ServiceDiscoveryDelay";

    /**
     * Returns false until setDoesntNeedLocationService has stored a value.
     */
    public static boolean getDoesntNeedLocationService(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DOESNT_NEED_LOCATION_SERVICE, false);
    }

    public static void setDoesntNeedLocationService(Context context, boolean doesntNeedLocationService) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(DOESNT_NEED_LOCATION_SERVICE, doesntNeedLocationService);
        editor.apply();
    }

    /**
     * With nothing stored, the default 0 maps to Idle. A stored int with no matching constant
     * gives null from LastCommunicationAction.fromValue.
     */
    public static LastCommunicationAction getLastCommunicationAction(Context context) {
        int action = PreferenceManager.getDefaultSharedPreferences(context).getInt(LAST_COMMUNICATION_ACTION, 0);
        return LastCommunicationAction.fromValue(action);
    }

    public static void setLastCommunicationAction(Context context, LastCommunicationAction lastCommunicationAction) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(LAST_COMMUNICATION_ACTION, lastCommunicationAction.getValue());
        editor.apply();
    }

    /**
     * Returns false until setHasAcceptedPrivacyPolicy(context, true) has been called.
     */
    public static boolean hasAcceptedPrivacyPolicy(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(HAS_ACCEPTED_PRIVACY_POLICY, false);
    }

    public static void setHasAcceptedPrivacyPolicy(Context context, boolean hasAcceptedPrivacyPolicy) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(HAS_ACCEPTED_PRIVACY_POLICY, hasAcceptedPrivacyPolicy);
        editor.apply();
    }

    /**
     * Answers from Helper.hasVibrator; the context argument is not read.
     */
    public static boolean hasVibrator(Context context) {
        return Helper.hasVibrator();
    }

    public static void setHasVibrator(Context context, boolean hasVibrator) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(DEBUG_DEVICE_HAS_VIBRATOR, hasVibrator);
        editor.apply();
    }

}
