/*
 * Decides whether the running app passes an integrity check, and encrypts values into private
 * preferences with a keystore key. checkIntegrity drives the check: it hex-encodes a SHA-256 of
 * the single signing certificate through getSigningHash, matches it against expectedHashes, and
 * only then hashes each listed web asset through verifyAssets. All of these share toHex, so every
 * digest is compared as lowercase hex. Failures inside the checks turn into an empty string or
 * false rather than an exception, and the static cachedResult makes every later call return the
 * first answer.
 */
package app.license;

import android.content.Context;

public abstract class LicenseVerifier {

    public static Boolean cachedResult;
    public static String signatureHash = "";

    // Compares the SHA-256 of each bundled web asset with its expected hash
    public static boolean verifyAssets(Context ctx) {
        // One catch covers the whole loop, so a missing asset or a read error fails the check
        // instead of throwing.
        try {
            // A single 64 KiB buffer is reused for every file.
            byte[] buf = new byte[65536];
            for (String[] expected : fileHashes) {
                // A fresh digest per file keeps one file's bytes out of the next file's hash.
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
                // Listed paths are relative to the "public/" asset folder; try-with-resources
                // closes each stream even on a read error.
                try (java.io.InputStream is = ctx.getAssets().open("public/" + expected[0])) {
                    int n;
                    while ((n = is.read(buf)) > 0) md.update(buf, 0, n);
                }
                // Stops at the first mismatch; the case-sensitive compare works because toHex
                // emits lowercase.
                if (!toHex(md.digest()).equals(expected[1])) return false;
            }
            // Reached only when every listed file matched; an empty fileHashes would also give
            // true.
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Accepted signing-certificate digests as lowercase hex; checkIntegrity passes when any one
     * equals getSigningHash's output.
     */
    public static final String[] expectedHashes = {
            "3f9624cc540ca44a4c01dd5369929318f811f0d9f323f62f5cc4805079f19c2c",
            "71ff7c4abc62acc9f697b9fd5c2297f4e36d14db552ccc02c4bebaf7a65f74eb"
    };
    /**
     * Each row is {asset path under "public/", expected lowercase hex SHA-256}.
     */
    public static final String[][] fileHashes = {
        {"index.html", "bf2932cb9982ebf1d00394c4fd1717dede1ee19277ec53f2c06cd6a48afa6f92"},
        {"lib/om-home.js", "5f78ccc3ed7d82dbb8ddb1f5d2bd05eaf6732ff6294cbe8742e631c3c6074c16"},
        {"lib/om-mobile.js", "a9d817f74e8ea4fd801ee52c75668fafd439f59219b47277bebf4c91d0b46372"},
        {"lib/om-ed25519.js", "ec478138da11e8860b38f23a8721e1f58c333138b14f75865f7c46c46d33c2b7"},
        {"lib/om-shell.js", "0aab5b8dd8411a716a7e7e951945e45e45451a3adbfdf2282810ad74a0a0effe"},
        {"editors/word.html", "e48406e46179f0e8e011675d80e70ffae169ece2753e96371aea10d6df0a559d"},
        {"editors/excel.html", "e2c9b96518b189e573141749f0d20f71288f9ea15fcd9219bc8c2b2300f3dc62"},
        {"editors/slides.html", "6941c82f7a88b09d6906391b609cb463723b634e89171637cb5e141527bf35d5"},
        {"editors/pdf.html", "4aa9dcc885297180b4733a118cc7a0e6396f53296c3dcda046aa6907b88b9e1e"}
    };

    // Signing certificate and asset check; the result is cached after the first call
    public static synchronized boolean checkIntegrity(Context ctx) {
        // Both true and false are cached in a static, so a failed check is not retried while the
        // process lives; synchronized keeps two first calls from both computing.
        if (cachedResult != null) return cachedResult;
        // signatureHash is set as a side effect, before the asset check, and stays readable from
        // the static field.
        signatureHash = getSigningHash(ctx);
        boolean sigOk = false;
        for (String expected : expectedHashes) {
            if (expected.equals(signatureHash)) sigOk = true;
        }
        // The && short-circuits, so assets are hashed only when the signature matched.
        boolean result = sigOk && verifyAssets(ctx);
        cachedResult = result;
        return result;
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        // Formatter prints a negative byte as its unsigned value, e.g. -1 becomes "ff", so each
        // byte gives exactly two digits.
        for (byte b : data) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public static javax.crypto.SecretKey getLicenseKey() throws java.io.IOException, java.security.InvalidAlgorithmParameterException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException, java.security.UnrecoverableEntryException, java.security.cert.CertificateException {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
        // Loading with null is needed before the Android keystore can be queried.
        ks.load(null);
        // The key is generated once under a fixed alias; later calls read the stored entry.
        if (!ks.containsAlias("omegaoffice.license")) {
            javax.crypto.KeyGenerator kg = javax.crypto.KeyGenerator.getInstance(android.security.keystore.KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            kg.init(new android.security.keystore.KeyGenParameterSpec.Builder("omegaoffice.license", android.security.keystore.KeyProperties.PURPOSE_ENCRYPT | android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
            return kg.generateKey();
        }
        // Assumes the alias holds a secret-key entry; another entry type would throw
        // ClassCastException here.
        return ((java.security.KeyStore.SecretKeyEntry) ks.getEntry("omegaoffice.license", null)).getSecretKey();
    }

    // Stores the value as "iv:ciphertext", both Base64
    public static void storeEncrypted(Context ctx, String prefKey, String value) throws java.io.IOException, java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException, java.security.UnrecoverableEntryException, java.security.cert.CertificateException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher picks one, which is then read back with getIV for
        // storage.
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, getLicenseKey());
        byte[] encrypted = cipher.doFinal(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Base64 has no ':', so the stored string splits cleanly into IV and ciphertext, which
        // includes the GCM tag.
        String stored = android.util.Base64.encodeToString(cipher.getIV(), android.util.Base64.NO_WRAP) + ":" + android.util.Base64.encodeToString(encrypted, android.util.Base64.NO_WRAP);
        ctx.getSharedPreferences("om_secure", Context.MODE_PRIVATE).edit().putString(prefKey, stored).apply();
    }

    public static String getSigningHash(Context ctx) {
        try {
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            android.content.pm.Signature[] sigs;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                android.content.pm.SigningInfo signingInfo = pm.getPackageInfo(pkg, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                // On API 28 and later, more than one signer yields the empty hash, which the check
                // treats as a failure.
                if (signingInfo == null || signingInfo.hasMultipleSigners()) return "";
                sigs = signingInfo.getApkContentsSigners();
            } else {
                sigs = pm.getPackageInfo(pkg, android.content.pm.PackageManager.GET_SIGNATURES).signatures;
            }
            // Exactly one signature is required; zero, several or null all give the empty string.
            if (sigs != null && sigs.length == 1) {
                byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray());
                return toHex(hash);
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }
}
