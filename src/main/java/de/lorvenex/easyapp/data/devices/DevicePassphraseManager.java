/*
 * Keeps the user's device passphrases in a JSON array file in app-private storage, each entry
 * encrypted with an AES-GCM key held in the Android Keystore and then Base64-encoded. The single
 * instance loads the file and creates the Keystore key on the first call to instance(). Later
 * calls insert passphrases, read them back by index, and derive 16-byte device keys from them with
 * MD5. A passphrase's position in the list is the key index handed out by insertPassPhrase, and
 * index -1 stands for the built-in default key.
 */
package de.lorvenex.easyapp.data.devices;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.ble.sdcs.SDCSUtils;
import de.lorvenex.easyapp.utils.Alerts;
import de.lorvenex.easyapp.utils.AppHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;

public class DevicePassphraseManager {
    private   static final String KEYS_DATABASE_FILE_NAME = "lorvenex_keys.json";
    private   static final String KEY_ALIAS = "lorvenex_easy_app";
    private   static DevicePassphraseManager instance = null;
    /**
     * Returned as-is by defaultKey and by keyForKeyIndex(-1), so every caller receives this same
     * array instance.
     */
    private   final byte[] DEFAULT_KEY = SDCSUtils.hexToBytes("30313233343536373839414243444546"); // convert string representation of the demo passhrase to its bytewise representation
    // Stored entries without their own IV were encrypted with this unchangable IV; it is only used
    // to read such entries, new entries carry a random IV in front of the ciphertext
    private   final byte[] FIXED_IV = SDCSUtils.hexToBytes("303132333435363738394142");
    /**
     * Length of the random nonce stored in front of each new ciphertext; 12 bytes is the standard
     * GCM nonce size.
     */
    private   static final int IV_LENGTH = 12;
    /**
     * GCM appends a 128-bit tag, matching the 128 passed to every GCMParameterSpec here; together
     * with IV_LENGTH it sets the 28-byte minimum for the IV-prefixed layout.
     */
    private   static final int GCM_TAG_BYTES = 16;
    private   final SecureRandom random = new SecureRandom();
    private   KeyStore keyStore = null;

    /**
     * Encrypted, Base64-encoded entries in file order; an entry's position is its key index, and
     * entries are only appended here, so existing indexes stay stable.
     */
    private ArrayList<String> keys = new ArrayList<>();

    private DevicePassphraseManager() {
        File file = new File(AppHolder.getContext().getFilesDir(), KEYS_DATABASE_FILE_NAME);
        if (file.exists()) {
            // Reads the whole file in 1024-char chunks before parsing, because JSONArray needs the
            // complete text.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(AppHolder.getContext().openFileInput(KEYS_DATABASE_FILE_NAME)))) {
                char ch[] = new char[1024];
                int count;
                StringBuffer fileData = new StringBuffer();
                while( (count = bufferedReader.read(ch)) > 0) {
                    fileData.append(ch, 0, count);
                }
                JSONArray data_array = new JSONArray(fileData.toString());
                for(int i = 0; i < data_array.length(); i++) {
                    keys.add(data_array.getString(i));
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // The unreadable file is kept aside, so that the next save does not overwrite the stored passphrases
                file.renameTo(new File(file.getPath() + ".unreadable"));
                Alerts.simpleMessageAlert(AppHolder.getContext(), "Loading Passphrases Error",
                        e.toString(), null);
            }
        } else {
            // With no file yet, the empty list is written out as an empty JSON array, so the file
            // exists for later loads.
            save();
        }

        // Runs after loading, and failures here are only printed. keyStore may then be null or
        // unusable, and every later encode or decode fails inside its own try and yields an empty
        // string.
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // The key is created once and then reused from the Keystore on later launches, so
            // previously stored entries stay decryptable.
            if(!keyStore.containsAlias(KEY_ALIAS)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .build());
                keyGenerator.generateKey();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Key getSecretKey(Context context) throws Exception{
        return keyStore.getKey(KEY_ALIAS, null);
    }

    /**
     * Each call draws a fresh 12-byte IV, so the same passphrase encrypts to different text every
     * time. The output is the IV followed by ciphertext and tag; for example, a 5-byte passphrase
     * gives 12 + 5 + 16 = 33 bytes before Base64. On any failure an alert is shown and the empty
     * string is returned.
     */
    private String encodePassphrase(String data) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(AppHolder.getContext()), new GCMParameterSpec(128, iv));
            byte[] cipherBytes = cipher.doFinal(data.getBytes("UTF-8"));
            byte[] output = new byte[iv.length + cipherBytes.length];
            System.arraycopy(iv, 0, output, 0, iv.length);
            System.arraycopy(cipherBytes, 0, output, iv.length, cipherBytes.length);
            return Base64.encodeToString(output, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            Alerts.simpleMessageAlert(AppHolder.getContext(), "Encoding Passphrase Error",
                    e.toString(), null);
            return "";
        }
    }

    /**
     * Tries the IV-prefixed layout first and falls back to the fixed IV over the whole buffer when
     * the entry is too short or fails authentication. For example, a 5-byte passphrase stored
     * without an IV is 21 bytes, below the 28-byte minimum, so it goes straight to the fixed-IV
     * path. A 33-byte entry in the new layout decrypts on the first try.
     */
    private String decodePassphrase(String encodedData) {
        try {
            byte[] cipherBytes = Base64.decode(encodedData, Base64.DEFAULT);
            Key key = getSecretKey(AppHolder.getContext());
            byte[] plainBytes = null;
            if (cipherBytes.length >= IV_LENGTH + GCM_TAG_BYTES) {
                try {
                    plainBytes = decrypt(key, Arrays.copyOf(cipherBytes, IV_LENGTH), cipherBytes,
                            IV_LENGTH, cipherBytes.length - IV_LENGTH);
                } catch (GeneralSecurityException e) {
                    // A tag mismatch means the entry may be in the layout without an IV prefix, so
                    // the fixed IV is tried next instead of failing.
                    plainBytes = null;
                }
            }
            if (plainBytes == null) {
                plainBytes = decrypt(key, FIXED_IV, cipherBytes, 0, cipherBytes.length);
            }
            return new String(plainBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            Alerts.simpleMessageAlert(AppHolder.getContext(), "Decoding Passphrase Error",
                    e.toString(), null);
            return "";
        }
    }

    /**
     * Decrypts length bytes starting at offset; GCM checks the tag and throws if the data, key or
     * IV do not match.
     */
    private byte[] decrypt(Key key, byte[] iv, byte[] data, int offset, int length) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        return cipher.doFinal(data, offset, length);
    }


    /**
     * The constructor's file load and Keystore setup run here on the first call, on the calling
     * thread.
     */
    public static DevicePassphraseManager instance() {
        if (instance == null) {
            instance = new DevicePassphraseManager();
        }
        return instance;
    }

    /**
     * Builds and returns a JSONARRAY representation out of all stored keys
     *
     * @return JSONARRAY representation of all stored keys
     */
    private JSONArray asJSONArray() {
        JSONArray jsonArray = new JSONArray();
        for (String key : keys) {
            jsonArray.put(key);
        }
        return jsonArray;
    }

    /**
     * Overwrites the whole file with the current list; failures are only printed, so an unsaved
     * insert lives only in memory.
     */
    private void save() {
        try {
            FileOutputStream fos = AppHolder.getContext().openFileOutput(KEYS_DATABASE_FILE_NAME, Context.MODE_PRIVATE);
            fos.write(asJSONArray().toString().getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int keyCount() {
        return keys.size();
    }

    public byte[] defaultKey() {
        return DEFAULT_KEY;
    }

    public String defaultPassPhrase() {
        return AppHolder.getString(R.string.default_key);
    }

    /**
     * Returns null past the end of the list, the decrypted text otherwise, or the empty string if
     * decryption fails. A negative index is not caught and makes keys.get throw.
     */
    public String passPhraseForKeyIndex(int index) {
        if(index>= keys.size()) return null;
        return decodePassphrase(keys.get(index));
    }

    // Note, that this implementation will recalculate the key with  MD5 every time is called, consider keeping
    // the key data in memory for faster access.
    public byte[] keyForKeyIndex(int index) {
        // -1 selects the fixed default key instead of a stored passphrase.
        if(index == -1) return defaultKey();
        if(index < keys.size()) {
            try {
                // The key is the 16-byte MD5 digest of the decoded passphrase's bytes in the
                // platform default charset. Any negative index other than -1 throws inside get and
                // ends in the catch, giving an alert and null.
                return MessageDigest.getInstance("MD5").digest(decodePassphrase(keys.get(index)).getBytes());
            } catch (Exception e) {
                e.printStackTrace();
                Alerts.simpleMessageAlert(AppHolder.getContext(), "Get KeyForIndex Error",
                        e.getMessage(), null);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * @param newKey passphrase to store
     * @return the KeyIndex of the inserted key. If the key was already in the database
     * the existing entry is returned. New keys are saved immediately
     */
    public int insertPassPhrase(String newKey) {
        // Entries must be decrypted to compare them, because random IVs make two encodings of the
        // same passphrase differ; this costs one decryption per stored entry.
        for (int i =0; i < keys.size(); i++) {
            if (decodePassphrase(keys.get(i)).equals(newKey)) {
                return i;
            }
        }
        // Appended at the end, so the new index is size minus one and earlier indexes do not
        // shift.
        keys.add(encodePassphrase(newKey));
        save();
        return keys.size() - 1;
    }

}
