/*
 * Loads an encrypted configuration profile either from the app's private files, where saveProfile
 * and saveSignature write it, or from raw resources bundled with the package. It checks an RSA
 * SHA-256 signature over the encrypted bytes, decrypts them with AES-CBC and parses the resulting
 * JSON into a ConfigurationProfile. The public getters all go through getProfile, which prefers
 * the downloaded copy and falls back to the embedded one. A profile is accepted only if its API
 * key matches the one given to setApiKey, its status is "valid" and it has not expired. Nothing is
 * cached, so every getter call rereads, reverifies, decrypts and reparses.
 */
package com.obrorix.empalink;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores and validates the EmpaLink configuration profiles
 */
public class EmpaConfigStore {
    private final String logTag = "EmpaConfManager";
    /**
     * Compared against the profile header's apiKey; while this is null, getValidProfile returns
     * null for both sources, so setApiKey must be called before any getter.
     */
    private String apiKey;
    /**
     * Supplies the internal files directory and the package resources that every read and write
     * goes through.
     */
    private Context context;

    public EmpaConfigStore(Context context) {
        this.context = context;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Builds the RSA verification key from a fixed Base64 X.509 SubjectPublicKeyInfo encoding; if
     * the algorithm or key spec fails, the stack trace is printed and null is returned.
     */
    private PublicKey loadPublicKey() {
        byte[] modulus = Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA+PnxREL2bQ/yOVTMWrJfABA0W2XbVmW7knfWCsgNpiJw+bdifDeL+9KVy49xCl5VeIBV75wIg4Dl3tm5Zx20bgPPJTJ2gAbXHeLvfGDzRWUBFcfcZogrzQuT0NCxKnZjB65/SDX31tnoJ1Q6vp+jkmrp5ZHJwECIG3aDRQgdzl4jm0gWPL4xIbBUetNudRbxAmpA5wRdVSyPUofDqhAsMzxW94/9RXAc1pBUpx3WbhNL/2iZKWNcDWM9rrqAtqXbEeNdCPpmdf1/LpIP0+Fv8INb7gnCg+rDir1ubk/d9g3Uhb9NLxuikRrhNkWKNAnRa+VP82X7rOc1aiBG40ZN2wIDAQAB",Base64.DEFAULT);
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(modulus);
        PublicKey pubKey = null;
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            pubKey = kf.generatePublic(pubKeySpec);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return pubKey;
    }

    /**
     * Saves the copy of an encoded configuration profile
     *
     * @param empaconf An AES-encoded byte array
     */
    public void saveProfile(byte[] empaconf) {
        // Overwrites any earlier "profile" file in internal storage, the same name
        // readProfileBytes reads for DOWNLOADED; errors are printed rather than thrown, so the
        // caller gets no failure signal.
        File empaconfFile = new File(context.getFilesDir(), "profile");
        try {
            FileOutputStream fos = new FileOutputStream(empaconfFile);
            fos.write(empaconf);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the copy of the signature of the downloaded configuration profile.
     *
     * @param signature the signature of the downloaded configuration profile
     */
    public void saveSignature(byte[] signature) {
        // Writes to "signature", which readSignatureBytes reads; loadProfile needs both files
        // present, so saving a profile without its signature leaves the downloaded source
        // rejected.
        File signatureFile = new File(context.getFilesDir(), "signature");
        try {
            FileOutputStream fos = new FileOutputStream(signatureFile);
            fos.write(signature);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For EMBEDDED, getIdentifier returns 0 when no raw resource named profile is bundled, so a
     * nonzero id means one exists.
     */
    private boolean profileExists(ProfileSource type) {
        boolean result = false;
        switch(type) {
            case DOWNLOADED:
                File empaconf = new File(context.getFilesDir(), "profile");
                result = empaconf.exists();
                break;
            case EMBEDDED:
                int empaconfId = context.getResources().getIdentifier("raw/profile", "raw", context.getPackageName());
                result =  empaconfId != 0;
                break;
        }
        return result;
    }

    private boolean signatureExists(ProfileSource type) {
        boolean result = false;
        switch(type) {
            case DOWNLOADED:
                File signature = new File(context.getFilesDir(), "signature");
                result = signature.exists();
                break;
            case EMBEDDED:
                int signatureId = context.getResources().getIdentifier("raw/signature", "raw", context.getPackageName());
                result =  signatureId != 0;
                break;
        }
        return result;
    }

    /**
     * Returns null when the source is absent or cannot be opened or read; loadProfile treats null
     * as no profile for that source.
     */
    private byte[] readProfileBytes(ProfileSource type) {
        byte[] empaConfBytes = null;
        InputStream empaconfIs = null;
        if (type == ProfileSource.DOWNLOADED) {
            if (profileExists(ProfileSource.DOWNLOADED)) {
                try {
                    empaconfIs = new FileInputStream(new File(context.getFilesDir(), "profile"));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (type == ProfileSource.EMBEDDED) {
            if (profileExists(ProfileSource.EMBEDDED)) {
                try {
                    empaconfIs = context.getResources().openRawResource(context.getResources().getIdentifier("raw/profile", "raw", context.getPackageName()));
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        if (empaconfIs != null) {
            try {
                DataInputStream empaconfDis = new DataInputStream(empaconfIs);
                // The array length is whatever available() reports before reading, and readFully
                // then fills exactly that many bytes; for a 4096-byte file with nothing consumed
                // yet, that gives a 4096-byte array.
                empaConfBytes = new byte[empaconfDis.available()];
                empaconfDis.readFully(empaConfBytes);
                empaconfDis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return empaConfBytes;
    }

    /**
     * Mirrors readProfileBytes for the signature, with the same null-on-absence or failure rule.
     */
    private byte[] readSignatureBytes(ProfileSource type) {
        byte[] signature = null;
        InputStream empaconfSigIs = null;
        if (type == ProfileSource.DOWNLOADED) {
            if (signatureExists(ProfileSource.DOWNLOADED)) {
                try {
                    empaconfSigIs = new FileInputStream(new File(context.getFilesDir(), "signature"));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (type == ProfileSource.EMBEDDED) {
            if (signatureExists(ProfileSource.EMBEDDED)) {
                try {
                    empaconfSigIs = context.getResources().openRawResource(context.getResources().getIdentifier("raw/signature", "raw", context.getPackageName()));
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        if (empaconfSigIs != null) {
            try {
                DataInputStream empaconfSigDis = new DataInputStream(empaconfSigIs);
                signature = new byte[empaconfSigDis.available()];
                empaconfSigDis.readFully(signature);
                empaconfSigDis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return signature;
    }

    /**
     * Returns null unless both byte arrays exist and the signature verifies. Verification runs
     * over the encrypted bytes before any decryption, so nothing is decrypted until the signature
     * checks out. Any exception during verification leaves verifies false.
     */
    private ConfigurationProfile loadProfile(ProfileSource type) {
        ConfigurationProfile profile = null;
        boolean verifies = false;

        byte[] empaconf = readProfileBytes(type);
        byte[] empasign = readSignatureBytes(type);
        if ((empaconf != null) && (empasign != null)) {
            try {
                Signature sig = Signature.getInstance("SHA256withRSA");
                sig.initVerify(loadPublicKey());
                sig.update(empaconf);
                verifies = sig.verify(empasign);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            }
        }
        if (verifies) {
            String empaconf_plain = null;
            try {
                // The AES key is the bytes of a fixed string literal in the platform default
                // charset, and the IV is a fixed literal as well.
                Key key = new SecretKeySpec("YOUR_32_BYTE_AES_KEY_PLACEHOLDER".getBytes(), "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".getBytes()));

                // update may hold back the last block, which doFinal returns with the PKCS7
                // padding removed. For example, 48 ciphertext bytes with 5 padding bytes give 32
                // bytes from update and 11 from doFinal, so 43 plaintext bytes are joined below.
                byte[] beginning = cipher.update(empaconf);
                byte[] end = cipher.doFinal();

                byte[] plainText = new byte[beginning.length + end.length];
                System.arraycopy(beginning, 0, plainText, 0, beginning.length);
                System.arraycopy(end, 0, plainText, beginning.length, end.length);
                empaconf_plain = new String(plainText);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
            // If decryption threw, empaconf_plain is still null and parseProfile returns an empty
            // profile; its null apiKey never matches, so getValidProfile rejects it.
            profile = parseProfile(empaconf_plain);
        }
        return profile;
    }

    /**
     * Never returns null. For null or empty text it returns an empty profile. For malformed JSON,
     * a missing key or an unparsable date, it discards any fields already filled and returns a
     * fresh empty profile, so a non-null apiKey means every field was parsed.
     */
    ConfigurationProfile parseProfile(String empaconf_plain) {
        ConfigurationProfile profile;
        try {
            profile = new ConfigurationProfile();
            if (!TextUtils.isEmpty(empaconf_plain)) {
                JSONObject jelement = new JSONObject(empaconf_plain);
                JSONObject headerObj = jelement.getJSONObject("header");
                profile.apiKey = headerObj.getString("apiKey");
                profile.status = headerObj.getString("status");
                String createdString = headerObj.getString("created");
                String expiresString = headerObj.getString("expires");
                // Both dates use the "yyyy-MM-dd HH:mm" pattern read as UTC, so the device time
                // zone does not shift the expiry; text with seconds or another layout causes a
                // ParseException and an empty profile.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                profile.created = df.parse(createdString);
                profile.expires = df.parse(expiresString);

                JSONObject configurationObj = jelement.getJSONObject("configuration");
                JSONArray devicesJArray = configurationObj.getJSONArray("devices");
                for (int i = 0; i < devicesJArray.length(); i++) {
                    // Lowercased before storing, so "AB" is kept as "ab" and lookups in the
                    // returned set match only lowercase forms; duplicate IDs collapse into one
                    // entry.
                    String allowedDeviceId = devicesJArray.getString(i).toLowerCase();
                    profile.devices.add(allowedDeviceId);
                }
                // Read from configuration.behavior; a missing object or key throws JSONException
                // and empties the whole profile.
                profile.sessionLength = configurationObj.getJSONObject("behavior").getLong("sessionLength");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            profile = new ConfigurationProfile();
        } catch (ParseException e) {
            e.printStackTrace();
            profile = new ConfigurationProfile();
        }
        return profile;
    }

    /**
     * Checks run in order. A null profile, a null apiKey or a key mismatch returns null without
     * looking at the status. A matching key with any status other than "valid" throws. Otherwise
     * the profile is returned only while the current time is strictly before expires.
     */
    private ConfigurationProfile getValidProfile(ProfileSource type) throws ConfigurationProfileException {
        ConfigurationProfile profile = loadProfile(type);
        if ((profile != null) && (apiKey != null) && apiKey.equals(profile.apiKey)) {
            if (!"valid".equals(profile.status)) {
                throw new ConfigurationProfileException("Profile status not valid");
            }
            Date today = new Date();
            // expires is non-null here because a matching apiKey implies parsing completed; an
            // expiry equal to the current instant already yields null.
            if (today.before(profile.expires)) {
                return profile;
            }
        }
        return null;
    }

    private boolean hasValidProfile(ProfileSource type) throws ConfigurationProfileException {
        ConfigurationProfile profile = getValidProfile(type);
        return profile != null;
    }

    /**
     * Indicates if the current profile is valid or not
     *
     * @return True if the profile is valid
     */
    public boolean isProfileValid() {
        try {
            // EMBEDDED is checked only when DOWNLOADED is not valid, and an invalid-status
            // exception from the downloaded profile ends the check with false without trying the
            // embedded one.
            return (hasValidProfile(ProfileSource.DOWNLOADED)) || (hasValidProfile(ProfileSource.EMBEDDED));
        } catch (ConfigurationProfileException e) {
            return false;
        }
    }

    /**
     * Gets the configuration profile
     *
     * @return The current valid profile or null if no profile is present or valid
     */
    public ConfigurationProfile getProfile() {
        ConfigurationProfile profile = null;
        try {
            // As in isProfileValid, an exception from the downloaded profile skips the embedded
            // fallback and leaves profile null.
            profile = getValidProfile(ProfileSource.DOWNLOADED);
            if (profile == null) {
                profile = getValidProfile(ProfileSource.EMBEDDED);
            }
        } catch (ConfigurationProfileException e) {
            // a profile with an invalid status yields no profile
        }
        return profile;
    }

    /**
     * Gets the set of allowed device IDs
     *
     * @return The allowed device IDs, or null if there is no valid profile
     */
    public HashSet<String> getAllowedDeviceIds() {
        ConfigurationProfile profile = getProfile();
        // The set comes from a profile rebuilt on this call, so callers get a fresh set each time.
        return profile != null ? profile.devices : null;
    }

    /**
     * Gets the session length from the profile
     *
     * @return The session length, or 0 if there is no valid profile
     */
    public long getSessionLength() {
        ConfigurationProfile profile = getProfile();
        // Zero is also what a profile gets if sessionLength was never parsed, but such a profile
        // never passes getValidProfile.
        return profile != null ? profile.sessionLength : 0;
    }

    /**
     * The two places a profile and signature pair can be read from: internal storage or bundled
     * raw resources.
     */
    private enum ProfileSource {
        DOWNLOADED, EMBEDDED
    }

    /**
     * Holds the parsed header and configuration; the constructor creates the devices set, so
     * devices is never null on a new instance.
     */
    static class ConfigurationProfile {
        String apiKey;
        String status;
        Date created;
        Date expires;
        long sessionLength;
        HashSet<String> devices;

        ConfigurationProfile() {
            devices = new HashSet<>();
        }

        /**
         * Compares the same six fields that hashCode hashes, treating two null references as
         * equal, and requires the exact same class.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ConfigurationProfile empaConf = (ConfigurationProfile) o;
            return (sessionLength == empaConf.sessionLength) &&
                    devices.equals(empaConf.devices) &&
                    ((apiKey != null) ? (apiKey.equals(empaConf.apiKey)) : (empaConf.apiKey == null)) &&
                    ((created != null) ? (created.equals(empaConf.created)) : (empaConf.created == null)) &&
                    ((expires != null) ? (expires.equals(empaConf.expires)) : (empaConf.expires == null)) &&
                    ((status != null) ? (status.equals(empaConf.status)) : (empaConf.status == null));
        }

        @Override
        public int hashCode() {
            int result = (apiKey != null) ? apiKey.hashCode() : 0;
            result = 31 * result + ((status != null) ? status.hashCode() : 0);
            result = 31 * result + ((created != null) ? created.hashCode() : 0);
            result = 31 * result + ((expires != null) ? expires.hashCode() : 0);
            // Folds the long into an int by XOR of its high and low halves, the same as
            // Long.hashCode; for example, a sessionLength of 5 contributes 5.
            result = 31 * result + (int) (sessionLength ^ (sessionLength >>> 32));
            result = 31 * result + devices.hashCode();
            return result;
        }
    }
}
