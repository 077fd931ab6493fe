/*
 * Keeps one process-wide locking system in memory, loaded on first use from an app-private JSON
 * file or its backup copy, and saves it to both files. It also produces and restores encrypted
 * backups protected by a secret. Export strips the local user and pending per-device state. Import
 * replaces the in-memory system, hands its users and devices to the Users and Devices singletons,
 * adds the local user back and tells registered observers to reload. The remaining accessors pass
 * straight through to the held LockingSystem.
 */
package de.lorvenex.easyapp.data;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.users.User;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.utils.AppHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class LockingSystemDatabase {
    /**
     * Both files sit in the app's files directory; save writes both, and the constructor reads the
     * backup only when the main file yields nothing.
     */
    static final String LOCKING_SYSTEM_DATABASE_FILE_NAME = "lorvenex_locking_system.json";
    static final String LOCKING_SYSTEM_DATABASE_BACKUP_FILE_NAME = "lorvenex_locking_system.bak";
    /**
     * Created on the first call to instance(); after construction lockingSystem is never null.
     */
    private static LockingSystemDatabase instance;
    private LockingSystem lockingSystem;

    private ArrayList<LockingSystemDatabaseObserver> observers = new ArrayList<>();

    /**
     * Falls back in order: main file, then backup file, then an empty system; a missing,
     * unreadable or unparsable main file all lead to the backup.
     */
    private LockingSystemDatabase() {

        Log.d("LockingSystemDatabase", "Loading databse");
        this.lockingSystem = loadLockingSystem(LOCKING_SYSTEM_DATABASE_FILE_NAME);

        if (this.lockingSystem == null) {
            Log.d("LockingSystemDatabase", "Loading shadow databse");
            this.lockingSystem = loadLockingSystem(LOCKING_SYSTEM_DATABASE_BACKUP_FILE_NAME);

            if (this.lockingSystem == null) {
                this.lockingSystem = new LockingSystem();
            }
        }
    }

    public void addObserver(LockingSystemDatabaseObserver observer) {
        this.observers.add(observer);
    }

    /**
     * Calls reloadData on each observer in the order they were added; this class offers no way to
     * remove an observer.
     */
    public void notifyObserver() {
        for (LockingSystemDatabaseObserver observer : this.observers) {
            observer.reloadData();
        }
    }

    /**
     * The first call creates the instance, which also reads the files; later calls return the same
     * object.
     */
    public static LockingSystemDatabase instance() {
        if (instance == null) {
            instance = new LockingSystemDatabase();
        }
        return instance;
    }

    /**
     * Returns null when the file is absent, cannot be read or does not parse as a JSON object, so
     * the constructor can try its next source.
     */
    private LockingSystem loadLockingSystem(String file) {
        File f = new File(AppHolder.getContext().getFilesDir(), file);

        if (!f.exists()) { return null; }

        BufferedReader inputReader = null;
        try {
            inputReader = new BufferedReader(new InputStreamReader(
                    AppHolder.getContext().openFileInput(file)));

            StringBuffer strBuffer = new StringBuffer();
            char[] inputBuffer = new char[1024];
            int charRead;

            // read returns -1 at the end of the stream, which ends the loop; only the characters
            // actually read are appended from the 1024-char buffer.
            while ((charRead = inputReader.read(inputBuffer)) > 0) {
                strBuffer.append(inputBuffer, 0, charRead);
            }
            inputReader.close();

            return new LockingSystem(new JSONObject(strBuffer.toString()));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the same serialized content to the main file and then to the backup. An IOException
     * on either write returns false; if it happens during the backup write, the main file has
     * already been replaced.
     */
    public boolean save() {
        try {
            FileOutputStream ofstream = AppHolder.getContext().openFileOutput(LOCKING_SYSTEM_DATABASE_FILE_NAME, Context.MODE_PRIVATE);
            ofstream.write(this.lockingSystem.asJSONObject().toString().getBytes());
            ofstream.close();

            ofstream = AppHolder.getContext().openFileOutput(LOCKING_SYSTEM_DATABASE_BACKUP_FILE_NAME, Context.MODE_PRIVATE);
            ofstream.write(this.lockingSystem.asJSONObject().toString().getBytes());
            ofstream.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Pretty-prints with a four-space indent and returns an empty string when toString(4) throws
     * JSONException.
     */
    public String asJSONString() {
        JSONObject vams = this.lockingSystem.asJSONObject();
        try {
            return vams.toString(4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public byte[] getBackupData(String secret) {
        try {
            // Round-trips the data through JSON to get a separate copy, so the removals below
            // leave the held system untouched.
            LockingSystem sharedSystem = new LockingSystem(new JSONObject(this.asJSONString()));

            User localUser = Users.instance().getLocalUser();
            // Removes only the first user whose uid matches the local user's uid, ignoring case.
            for (int i=0; i<sharedSystem.users().size(); i++) {
                if (sharedSystem.users().valueAt(i).getUid().equalsIgnoreCase(localUser.getUid())) {
                    sharedSystem.users().removeAt(i);
                    break;
                }
            }

            // Each device also loses the local user's permission entry, its unsaved-change flags
            // and its new key index before export.
            for (Device d : sharedSystem.devices()) {
                d.removeUserDevicePermissionForUserWithUid(localUser.getUid());
                d.resetHasUnsavedParameterChanges();
                d.resetHasUnsavedUserPermissionsChanges();
                d.setNewKeyIndex(null);
            }

            String content = sharedSystem.asJSONObject().toString(4);

            // Both the AES key and the IV are the 16-byte MD5 digest of the secret's
            // default-charset bytes, giving AES-128; restoreBackupData must derive them the same
            // way to decrypt.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            SecretKeySpec key = new SecretKeySpec(digest.digest(secret.getBytes()), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(digest.digest(secret.getBytes())));
            return cipher.doFinal(content.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decryption and JSON parsing both run before the held system is replaced, so a wrong secret
     * or damaged data that throws there returns false and leaves the current data in place.
     */
    public boolean restoreBackupData(String secret, byte[] encryptedContent) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            SecretKeySpec key = new SecretKeySpec(digest.digest(secret.getBytes()), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(digest.digest(secret.getBytes())));
            byte[] contentBytes = cipher.doFinal(encryptedContent);

            String jsonData = new String(contentBytes, "UTF-8");
            LockingSystem sharedSystem = new LockingSystem(new JSONObject(jsonData));

            // The local user is read before setUsers replaces the Users data and is then added
            // back, because exported backups omit that user.
            User localUser = Users.instance().getLocalUser();
            this.lockingSystem = sharedSystem;
            Users.instance().setUsers(this.lockingSystem.users());
            Users.instance().addUser(localUser);
            Devices.instance().setDevices(this.lockingSystem.devices());
            // Observers are notified only after Users and Devices have been updated; the restored
            // data is not written to disk here.
            this.notifyObserver();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * These accessors return the held system's own collections; the setters below replace them
     * without saving or notifying observers.
     */
    public ArrayList<Device> devices() {
        return this.lockingSystem.devices();
    }

    public ArrayMap<String, User> users() {
        return this.lockingSystem.users();
    }

    public void setData(ArrayList<Device> devices, ArrayMap<String, User> users) {
        this.lockingSystem.setDevices(devices);
        this.lockingSystem.setUsers(users);
    }

    public void setUsers(ArrayMap<String, User> users) {
        this.lockingSystem.setUsers(users);
    }

    public void setDevices(ArrayList<Device> devices) {
        this.lockingSystem.setDevices(devices);
    }
}
