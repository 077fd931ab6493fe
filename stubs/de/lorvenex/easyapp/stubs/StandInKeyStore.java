// Stand-in for Android's key store, used by the tests and by the start command: Robolectric has no
// "AndroidKeyStore" provider, which DevicePassphraseManager needs. install() registers a JCA provider
// of that name with an in-memory KeyStore and an AES KeyGenerator that stores its key under the
// KeyGenParameterSpec's alias. It offers only what DevicePassphraseManager calls.
package de.lorvenex.easyapp.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys live in one static map shared by every instance of this provider, so they last only as long
 * as the JVM and can only be created through the generator. This differs from Android's key store,
 * which keeps keys on the device across restarts.
 */
public class StandInKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The stored keys, shared by every KeyStore and KeyGenerator of this provider. */
    static final Map<String, Key> keys = new HashMap<>();

    public StandInKeyStore() {
        super(NAME, "1.0", "In-memory stand-in for Android's key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /**
     * Registers the provider unless this very class is registered already; a provider of the same
     * name from another class loader (an earlier Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == StandInKeyStore.class) {
            return;
        }
        Security.removeProvider(NAME);
        Security.addProvider(new StandInKeyStore());
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            synchronized (keys) {
                return keys.containsKey(alias);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            synchronized (keys) {
                return keys.get(alias);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        /**
         * Deleting throws here, whereas Android's key store removes the entry.
         */
        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (keys) {
                return Collections.enumeration(keys.keySet());
            }
        }

        @Override
        public int engineSize() {
            synchronized (keys) {
                return keys.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static class Generator extends KeyGeneratorSpi {
        private String alias;
        private int keySize;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            // Only the alias and key size are taken from the spec. The purposes, block modes and
            // user-authentication rules that Android's key store would enforce are ignored.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("Not initialized");
            }
            byte[] bytes = new byte[keySize / 8];
            random.nextBytes(bytes);
            // The key is a SecretKeySpec whose raw bytes getEncoded returns, whereas keys from
            // Android's key store do not expose their material.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            synchronized (keys) {
                keys.put(alias, key);
            }
            return key;
        }
    }
}
