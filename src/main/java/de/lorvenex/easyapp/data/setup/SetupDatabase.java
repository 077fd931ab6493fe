/*
 * Keeps one shared Globals instance loaded from a JSON file in the app's private files directory.
 * The first call to instance() reads and parses the file. When the file is missing, unreadable or
 * incomplete, it starts from the Globals defaults and writes those back at once, so later launches
 * find a valid file. Callers change fields through setupParameters() and must call saveToFile to
 * persist them, which serializes the nine stored fields to the same file.
 */
package de.lorvenex.easyapp.data.setup;

import android.content.Context;
import android.util.Log;

import de.lorvenex.easyapp.utils.AppHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupDatabase {

    /**
     * Replaced by the parsed values when loading succeeds; otherwise it keeps these defaults.
     */
    private Globals setupParameters = new Globals();

    static final String SETUP_DATABASE_FILE_NAME = "setup_database.json";

    private static SetupDatabase instance;

    /**
     * Builds the singleton lazily on the first call; later calls return the same object without
     * touching the file.
     */
    public static SetupDatabase instance() {

        if (instance == null) {
            File file = new File(AppHolder.getContext().getFilesDir(), SETUP_DATABASE_FILE_NAME);
            if (file.exists()) {

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(AppHolder.getContext().openFileInput(SETUP_DATABASE_FILE_NAME)))) {

                    StringBuffer buffer = new StringBuffer();

                    char[] chars = new char[1024];
                    int read;
                    // Reads in 1024-char chunks until read returns -1 at end of file, appending
                    // only the chars actually read.
                    while ((read = reader.read(chars)) > 0) {
                        buffer.append(chars, 0, read);
                    }

                    JSONObject jsonObj = new JSONObject(buffer.toString());

                    instance = new SetupDatabase(jsonObj);
                    Log.d("SetupDatabase", SETUP_DATABASE_FILE_NAME + ": " + instance.toString());

                } catch (IOException e) {
                    e.printStackTrace();
                    // instance is assigned before saveToFile because saveToFile itself calls
                    // instance(); if instance were still null, that call would start loading
                    // again.
                    instance = new SetupDatabase();
                    instance.saveToFile();
                } catch (JSONException e) {
                    e.printStackTrace();
                    instance = new SetupDatabase();
                    instance.saveToFile();
                }

            }
            else {
                instance = new SetupDatabase();
                instance.saveToFile();
            }
        }

        return instance;
    }

    private SetupDatabase() {
    }

    private SetupDatabase(JSONObject jsonSetupParameters) throws JSONException {
        setupParameters = setupFromJson(jsonSetupParameters);
    }

    /**
     * Each getter throws JSONException when its key is missing or cannot be converted, so one
     * absent key discards the whole file and instance() falls back to defaults.
     * serviceDiscoveryDelay is not stored and stays at 200.
     */
    private static Globals setupFromJson(JSONObject jsonSetupParameters) throws JSONException {

        Globals setupParameters = new Globals();
        setupParameters.batteryStateOptions = BatteryDisplayMode.fromValue(jsonSetupParameters.getInt("batteryStateOptions"));
        setupParameters.hideDevicesOutOfRange = jsonSetupParameters.getBoolean("hideDevicesOutOfRange");
        setupParameters.rssiDisplayOptions = RSSIDisplayOptions.fromValue(jsonSetupParameters.getInt("rssiDisplayOptions"));
        setupParameters.openDeviceWithDoubleClick = jsonSetupParameters.getBoolean("openDeviceWithDoubleClick");
        setupParameters.vibrationOnLockOpen = jsonSetupParameters.getBoolean("vibrationOnLockOpen");
        setupParameters.deviceLostTimeout = jsonSetupParameters.getLong("deviceLostTimeout");
        setupParameters.supportedDeviceCountLimit = jsonSetupParameters.getInt("supportedDeviceCountLimit");
        setupParameters.supportedDeviceCountLimitExceeded = jsonSetupParameters.getBoolean("supportedDeviceCountLimitExceeded");
        setupParameters.supportedUserCountLimit = jsonSetupParameters.getInt("supportedUserCountLimit");

        return setupParameters;
    }

    /**
     * A failing put is only printed, and the object is returned with the keys added so far.
     */
    private JSONObject asJSONObject(){

        JSONObject obj = new JSONObject();
        try {
            obj.put("batteryStateOptions", setupParameters.batteryStateOptions.value());
            obj.put("hideDevicesOutOfRange", setupParameters.hideDevicesOutOfRange);
            obj.put("rssiDisplayOptions", setupParameters.rssiDisplayOptions.value());
            obj.put("openDeviceWithDoubleClick", setupParameters.openDeviceWithDoubleClick);
            obj.put("vibrationOnLockOpen", setupParameters.vibrationOnLockOpen);
            obj.put("deviceLostTimeout", setupParameters.deviceLostTimeout);
            obj.put("supportedDeviceCountLimit", setupParameters.supportedDeviceCountLimit);
            obj.put("supportedDeviceCountLimitExceeded", setupParameters.supportedDeviceCountLimitExceeded);
            obj.put("supportedUserCountLimit", setupParameters.supportedUserCountLimit);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public Globals setupParameters() {
        return setupParameters;
    }

    /**
     * Serializes the singleton returned by instance() and overwrites the file in MODE_PRIVATE.
     * Returns true once the bytes are written, and false if opening or writing throws an
     * IOException.
     */
    public boolean saveToFile() {

        try (FileOutputStream file = AppHolder.getContext().openFileOutput(SETUP_DATABASE_FILE_NAME, Context.MODE_PRIVATE)) {
            file.write(SetupDatabase.instance().asJSONObject().toString().getBytes());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
