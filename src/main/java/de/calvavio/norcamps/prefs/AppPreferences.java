/*
 * A SharedPreferences that stores every key and value as Base64 AES ciphertext in the "nr_prefs"
 * file. The constructor must run first: it opens the store and loads or creates the AES key. That
 * key is kept under a name derived by PBKDF2 from the package name and the device's ANDROID_ID.
 * Both the store and the key are static, so every instance and every PrefsEditor share them.
 * Writes convert all primitives to text before encrypting, and getters parse the decrypted text
 * back, turning parse failures into ClassCastException.
 */
package de.calvavio.norcamps.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AppPreferences implements SharedPreferences {
    /**
     * Opened once by the first constructor and reused after that; PrefsEditor reads it directly.
     */
    private static SharedPreferences prefs;
    /**
     * Raw AES key bytes used by encrypt and decrypt; each constructor call reloads it from the
     * store.
     */
    private static byte[] key;

    /**
     * Wraps an editor of the underlying store and encrypts each key and value before handing it
     * on; apply and commit pass straight through.
     */
    public static class PrefsEditor implements Editor {
        private Editor delegate;

        /**
         * Relies on the static prefs, so an AppPreferences must have been built before edit() is
         * called.
         */
        private PrefsEditor() {
            this.delegate = prefs.edit();
        }

        @TargetApi(9)
        public void apply() {
            this.delegate.apply();
        }

        public Editor clear() {
            this.delegate.clear();
            return this;
        }

        public boolean commit() {
            return this.delegate.commit();
        }

        public Editor putBoolean(String key, boolean value) {
            // Booleans, floats, ints and longs are all stored as encrypted strings, so the
            // matching getter must parse the same text form back.
            this.delegate.putString(encrypt(key), encrypt(Boolean.toString(value)));
            return this;
        }

        public Editor putFloat(String key, float value) {
            this.delegate.putString(encrypt(key), encrypt(Float.toString(value)));
            return this;
        }

        public Editor putInt(String key, int value) {
            this.delegate.putString(encrypt(key), encrypt(Integer.toString(value)));
            return this;
        }

        public Editor putLong(String key, long value) {
            this.delegate.putString(encrypt(key), encrypt(Long.toString(value)));
            return this;
        }

        public Editor putString(String key, String value) {
            this.delegate.putString(encrypt(key), encrypt(value));
            return this;
        }

        @TargetApi(11)
        public Editor putStringSet(String key, Set<String> values) {
            // Each element is encrypted on its own. Elements that encrypt to the same text, or
            // that fail to encrypt and become null, collapse into one entry of the set.
            Set<String> encValues = new HashSet(values.size());
            for (String value : values) {
                encValues.add(encrypt(value));
            }
            this.delegate.putStringSet(encrypt(key), encValues);
            return this;
        }

        public Editor remove(String key) {
            // Removal needs the same ciphertext the entry was stored under; see contains.
            this.delegate.remove(encrypt(key));
            return this;
        }
    }

    public AppPreferences(Context context) {
        if (prefs == null) {
            // The application's private "nr_prefs" file; a context is needed only the first time.
            prefs = context.getSharedPreferences("nr_prefs", Context.MODE_PRIVATE);
        }
        try {
            // The derived text is used as the preference name for the stored key, so it has to
            // come out the same on every start for the key to be found again.
            String secret_key = derivePassword(context);
            String storedKey = prefs.getString(secret_key, null);
            // First run, or a changed derived name: a new random key is generated and committed
            // synchronously, and entries encrypted with an earlier key will then fail to decrypt.
            if (storedKey == null) {
                storedKey = generateKey();
                prefs.edit().putString(secret_key, storedKey).commit();
            }
            key = base64Decode(storedKey);
        } catch (Exception e) {
            // Any failure while deriving, generating or decoding the key ends construction with an
            // unchecked exception, so no instance is left with an unset key.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] base64Decode(String value) {
        // The flags match base64Encode, so text written without padding or line breaks decodes
        // back exactly.
        return Base64.decode(value, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String base64Encode(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Null and empty strings are returned unchanged. Otherwise the text is Base64-decoded and
     * decrypted with the shared key, and the bytes are read as UTF-8.
     */
    private static String decrypt(String value) {
        if (value != null) {
            try {
                if (value.length() != 0) {
                    Cipher c = Cipher.getInstance("AES");
                    // A wrong key or malformed data yields null.
                    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                    return new String(c.doFinal(base64Decode(value)), "UTF-8");
                }
            } catch (Exception e) {
                Log.w(AppPreferences.class.getName(), "decrypt", e);
                return null;
            }
        }
        // Reached only for null or empty input.
        return value;
    }

    /**
     * PBKDF2 with HMAC-SHA1 over the package name plus a fixed suffix, salted with the ANDROID_ID
     * bytes, 1000 iterations and 256 bits of output, returned as Base64. The same package on the
     * same device always gives the same name.
     */
    private static String derivePassword(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException {
        char[] password = (context.getPackageName() + "<password-suffix>").toCharArray();
        byte[] ss = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes();
        KeySpec keySpec = new PBEKeySpec(password, ss, 1000, 256);
        return base64Encode(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded());
    }

    /**
     * Mirror of decrypt: null and empty pass through unchanged, other text is UTF-8 encoded,
     * encrypted and Base64-encoded. Any exception is logged and gives null.
     */
    private static String encrypt(String value) {
        if (value != null) {
            try {
                if (value.length() != 0) {
                    Cipher c = Cipher.getInstance("AES");
                    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                    return base64Encode(c.doFinal(value.getBytes("UTF-8")));
                }
            } catch (Exception e) {
                Log.w(AppPreferences.class.getName(), "encrypt", e);
                return null;
            }
        }
        return value;
    }

    /**
     * Tries a 256-bit AES key and falls back to 192 and then 128 bits if initialising fails. The
     * key is returned as unpadded Base64 for storage.
     */
    private static String generateKey() throws NoSuchAlgorithmException {
        SecureRandom srand = new SecureRandom();
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        try {
            keyGen.init(256, srand);
        } catch (Exception e) {
            try {
                keyGen.init(192, srand);
            } catch (Exception e2) {
                keyGen.init(128, srand);
            }
        }
        return base64Encode(keyGen.generateKey().getEncoded());
    }

    /**
     * Lookups re-encrypt the plain key name, so they find an entry only when encrypting the same
     * name again gives the same text it was stored under.
     */
    public boolean contains(String key) {
        return prefs.contains(encrypt(key));
    }

    public PrefsEditor edit() {
        return new PrefsEditor();
    }

    /**
     * Decrypts every stored key and value to text. decrypt returns null instead of throwing, so
     * entries it cannot read end up under a null key or with a null value, and several unreadable
     * keys overwrite one another in the map. String sets arrive as their toString text.
     */
    public Map<String, String> getAll() {
        Map<String, ?> entries = prefs.getAll();
        Map<String, String> map = new HashMap(entries.size());
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            try {
                map.put(decrypt((String) entry.getKey()), decrypt(entry.getValue().toString()));
            } catch (Exception e) {
            }
        }
        return map;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // A missing entry gives the default without any decryption.
        String v = prefs.getString(encrypt(key), null);
        if (v == null) {
            return defaultValue;
        }
        try {
            return Boolean.parseBoolean(decrypt(v));
        } catch (NumberFormatException e) {
            // A parse failure is reported as ClassCastException, the exception SharedPreferences
            // uses for a value of the wrong type.
            throw new ClassCastException(e.getMessage());
        }
    }

    public float getFloat(String key, float defaultValue) {
        String v = prefs.getString(encrypt(key), null);
        if (v == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(decrypt(v));
        } catch (NumberFormatException e) {
            throw new ClassCastException(e.getMessage());
        }
    }

    public int getInt(String key, int defaultValue) {
        String v = prefs.getString(encrypt(key), null);
        if (v == null) {
            return defaultValue;
        }
        try {
            // If decrypt returns null, parseInt throws NumberFormatException, which also ends as
            // ClassCastException.
            return Integer.parseInt(decrypt(v));
        } catch (NumberFormatException e) {
            throw new ClassCastException(e.getMessage());
        }
    }

    public long getLong(String key, long defaultValue) {
        String v = prefs.getString(encrypt(key), null);
        if (v == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(decrypt(v));
        } catch (NumberFormatException e) {
            throw new ClassCastException(e.getMessage());
        }
    }

    public String getString(String key, String defaultValue) {
        String v = prefs.getString(encrypt(key), null);
        // Returns null, not the default, when the stored text cannot be decrypted.
        return v != null ? decrypt(v) : defaultValue;
    }

    @TargetApi(11)
    public Set<String> getStringSet(String key, Set<String> defaultValues) {
        // A missing set gives defaultValues. Each element is decrypted separately, and elements
        // that fail become a single null entry.
        Set<String> encValues = prefs.getStringSet(encrypt(key), null);
        if (encValues == null) {
            return defaultValues;
        }
        Set<String> values = new HashSet(encValues.size());
        for (String encValue : encValues) {
            values.add(decrypt(encValue));
        }
        return values;
    }

    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // The listener is registered on the underlying store, so any key it receives is the
        // encrypted name.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
