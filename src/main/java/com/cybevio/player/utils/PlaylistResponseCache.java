/*
 * Keeps playlist response strings on disk between runs, one file per key, in a subfolder of the
 * app cache directory. Each file name is the SHA-256 hex of the key. put gzips the text and writes
 * it through EncryptedFile, and get reverses both steps. Both use one master key that is created
 * lazily and shared. initialize must be called first; until then get returns null and put does
 * nothing. Entries older than twelve hours are ignored by get but stay on disk until they are
 * overwritten or clear runs.
 */
package com.cybevio.player.utils;

import android.content.Context;
import android.util.Log;

import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKey;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Encrypted, gzip-compressed disk cache for raw playlist responses. Uses the Android Keystore master key via
 * {@link EncryptedFile}; any failure while reading or writing is logged and the cache is skipped.
 */
public final class PlaylistResponseCache {

    private static final String TAG = "PlaylistResponseCache";
    private static final String CACHE_DIR = "playlist_responses";
    /**
     * Twelve hours in milliseconds.
     */
    private static final long MAX_AGE_MS = 12L * 60L * 60L * 1000L;

    /**
     * Holds the application context, not the caller's context, so that no shorter-lived object is
     * kept alive.
     */
    private static volatile Context appContext;

    /**
     * Built once on first use and published through the volatile field under double-checked
     * locking.
     */
    private static volatile MasterKey masterKey;

    private PlaylistResponseCache() {
    }

    public static void initialize(final Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Returns null when the cache is uninitialized, the file is missing or expired, or anything
     * fails, including decryption or gzip errors, because the catch takes every Throwable.
     */
    public static String get(final String cacheKey) {
        final Context context = appContext;
        if (context == null) {
            return null;
        }
        try {
            final File file = fileFor(context, cacheKey);
            if (!file.exists()) {
                return null;
            }
            // Age comes from the file's modification time, which put sets right after writing.
            final long age = System.currentTimeMillis() - file.lastModified();
            if (age > MAX_AGE_MS) {
                Log.d(TAG, "Cached response expired");
                return null;
            }
            final long startedAt = System.currentTimeMillis();
            final EncryptedFile encryptedFile = encryptedFile(context, file);
            // Reading decrypts first and then decompresses, the reverse of the write order in put.
            try (InputStream input = encryptedFile.openFileInput();
                 GZIPInputStream gzipInput = new GZIPInputStream(new BufferedInputStream(input, 64 * 1024));
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = gzipInput.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                final String json = new String(out.toByteArray(), StandardCharsets.UTF_8);
                Log.d(TAG, "Cache hit age=" + (age / 1000L)
                        + "s chars=" + json.length()
                        + " readMs=" + (System.currentTimeMillis() - startedAt));
                return json;
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "Failed to read cached playlist response", throwable);
            return null;
        }
    }

    /**
     * A null or empty string is never stored, so get cannot return an empty cached value.
     */
    public static void put(final String cacheKey, final String json) {
        final Context context = appContext;
        if (context == null || json == null || json.length() == 0) {
            return;
        }
        try {
            final long startedAt = System.currentTimeMillis();
            final File file = fileFor(context, cacheKey);
            final File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            // EncryptedFile refuses to open an existing file for output, so an older entry goes first.
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            // The file was deleted just above, so EncryptedFile can open it for output even when
            // an older entry existed.
            final EncryptedFile encryptedFile = encryptedFile(context, file);
            try (FileOutputStream output = encryptedFile.openFileOutput();
                 GZIPOutputStream gzipOutput = new GZIPOutputStream(output)) {
                gzipOutput.write(json.getBytes(StandardCharsets.UTF_8));
            }
            //noinspection ResultOfMethodCallIgnored
            file.setLastModified(System.currentTimeMillis());
            Log.d(TAG, "Cached playlist response chars=" + json.length()
                    + " writeMs=" + (System.currentTimeMillis() - startedAt));
        } catch (Throwable throwable) {
            Log.e(TAG, "Failed to save playlist response cache", throwable);
        }
    }

    /**
     * Uses its own context argument, so it works even before initialize. All files are deleted,
     * then the folder; listFiles returns null when the folder cannot be listed.
     */
    public static void clear(final Context context) {
        if (context == null) {
            return;
        }
        final File dir = new File(context.getCacheDir(), CACHE_DIR);
        if (!dir.exists()) {
            return;
        }
        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
        //noinspection ResultOfMethodCallIgnored
        dir.delete();
        Log.d(TAG, "Cleared playlist response cache");
    }

    /**
     * Hashing keeps the file name a fixed length made of hex characters, whatever characters the
     * key contains.
     */
    private static File fileFor(final Context context, final String cacheKey) {
        final File dir = new File(context.getCacheDir(), CACHE_DIR);
        return new File(dir, sha256(cacheKey) + ".enc");
    }

    /**
     * Each call builds a new EncryptedFile wrapper, but the master key is reused across calls.
     */
    private static EncryptedFile encryptedFile(final Context context, final File file) throws Exception {
        MasterKey key = masterKey;
        if (key == null) {
            synchronized (PlaylistResponseCache.class) {
                key = masterKey;
                if (key == null) {
                    key = new MasterKey.Builder(context)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                            .build();
                    masterKey = key;
                }
            }
        }
        return new EncryptedFile.Builder(
                context,
                file,
                key,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build();
    }

    /**
     * Returns 64 lowercase hex characters. If SHA-256 is unavailable, it falls back to the decimal
     * hashCode, which can be negative.
     */
    private static String sha256(final String value) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            final StringBuilder builder = new StringBuilder(hash.length * 2);
            for (final byte byteValue : hash) {
                // Masking with 0xFF stops sign extension, so a byte of -1 formats as "ff" rather
                // than a long negative value.
                builder.append(String.format("%02x", byteValue & 0xFF));
            }
            return builder.toString();
        } catch (Exception exception) {
            return String.valueOf(value.hashCode());
        }
    }
}
