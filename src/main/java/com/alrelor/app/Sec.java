/*
 * Encrypts short strings with AES-GCM under a 256-bit key kept in AndroidKeyStore, and checks
 * update URLs against one fixed domain. key loads or creates the key once and caches it for enc
 * and dec. enc produces ENC1:iv:ciphertext in Base64, and dec accepts that form while passing
 * other text through unchanged, so values stored before encryption remain readable. encBool and
 * decBool map booleans to the strings 1 and 0 on top of these.
 */
package com.alrelor.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM encryption with an AndroidKeyStore key. */
public final class Sec {
    private static final String ALIAS = "tdc_prefs_aes";
    private static final String PREFIX = "ENC1:";
    /**
     * Volatile so every thread sees the key once it is cached.
     */
    private static volatile SecretKey cachedKey;

    private Sec() {}

    private static SecretKey key() throws Exception {
        if (cachedKey != null) return cachedKey;
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyStore.Entry e = ks.getEntry(ALIAS, null);
        // No entry under the alias means first use, so a new GCM key without padding is generated
        // inside the keystore.
        if (e == null) {
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            cachedKey = kg.generateKey();
            return cachedKey;
        }
        cachedKey = ((KeyStore.SecretKeyEntry) e).getSecretKey();
        return cachedKey;
    }

    /** Encrypt plaintext; returns ENC1:base64(iv):base64(ct). Empty/null -> unchanged. */
    public static String enc(String s) {
        if (s == null || s.length() == 0) return s;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher picks a fresh one, which is read back afterwards
            // because decryption needs it.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] ct = c.doFinal(s.getBytes(StandardCharsets.UTF_8));
            byte[] iv = c.getIV();
            return PREFIX + Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(ct, Base64.NO_WRAP);
        } catch (Throwable t) {
            // On any failure the input comes back as plaintext, without the prefix.
            return s;
        }
    }

    /** Decrypt ENC1: payload; on any failure returns "" (never shows ciphertext). Non-ENC1 returned as-is. */
    public static String dec(String s) {
        if (s == null || s.length() == 0) return s;
        if (!s.startsWith(PREFIX)) return s;
        try {
            String body = s.substring(PREFIX.length());
            int colon = body.indexOf(':');
            // A missing colon gives -1 and an empty IV part gives 0; for ENC1:abc:def the IV text
            // is abc and the ciphertext is def.
            if (colon <= 0) return "";
            byte[] iv = Base64.decode(body.substring(0, colon), Base64.NO_WRAP);
            byte[] ct = Base64.decode(body.substring(colon + 1), Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // doFinal checks the 128-bit tag, so altered data or data from another key throws and
            // yields an empty string.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(c.doFinal(ct), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return "";
        }
    }

    public static String encBool(boolean b) { return enc(b ? "1" : "0"); }

    /** True only for https URLs whose host passes {@link #isSiteHost}. */
    public static boolean isSafeUpdateUrl(String u) {
        try {
            if (u == null || u.length() == 0) return false;
            URI uri = URI.create(u);
            if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
            return isSiteHost(uri.getHost());
        } catch (Throwable t) {
            return false;
        }
    }

    /** True only for the site's own domain or one of its subdomains. */
    public static boolean isSiteHost(String hst) {
        if (hst == null) return false;
        String h = hst.toLowerCase(Locale.US);
        // Only an exact match or a dot-bounded suffix passes, so a host such as othersite.example
        // fails.
        return h.equals("site.example") || h.endsWith(".site.example");
    }

    /** -1 when empty/undecryptable, else 1/0. */
    public static int decBool(String s) {
        String p = dec(s);
        // dec returns null only for null input; empty input comes back empty and maps to -1 below.
        if (p == null) return -1;
        if (p.equals("1")) return 1;
        if (p.equals("0")) return 0;
        return -1;
    }
}
