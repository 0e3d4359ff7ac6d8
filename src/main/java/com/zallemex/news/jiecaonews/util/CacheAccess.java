/*
 * Stores bytes in files named by HashUtil.hash of a key or URL, using two shared helpers. One
 * reads a whole file into memory and the other copies a stream into a file. CacheManager keeps
 * serialized protobuf messages under the cache directory and parses them back as moment responses.
 * CacheUrlResolver manages a url_cache directory and an offline directory in app files: it moves
 * entries between them, serves offline copies, clears either one and picks the APK download
 * directory.
 */
package com.zallemex.news.jiecaonews.util;

import android.content.Context;
import android.os.Environment;

import com.google.protobuf.MessageLite;
import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holder of the protobuf key/value cache and the offline URL cache.
 */
public class CacheAccess {

    /**
     * Persistent key to protobuf bytes store; every instance shares one directory.
     */
    public static class CacheManager {
        private final File dir;

        private CacheManager(File dir) {
            this.dir = dir;
        }

        public static class Builder {
            public CacheManager build(Context context) {
                // The directory lives under the app cache directory, so the system may clear it
                // when space is low; get then returns null.
                return new CacheManager(new File(context.getCacheDir(), "pb_cache"));
            }
        }

        /**
         * Null when the key has no entry or the entry does not parse.
         */
        public PBAboutUGCMoment.PBUGCMomentResponse get(String key) {
            File file = fileFor(key);
            if (!file.exists()) {
                return null;
            }
            try {
                // Entries are always parsed as PBUGCMomentResponse. InvalidProtocolBufferException
                // is an IOException, so corrupt bytes give null.
                return PBAboutUGCMoment.PBUGCMomentResponse.parseFrom(readBytes(file));
            } catch (IOException e) {
                return null;
            }
        }

        public PBAboutUGCMoment.PBUGCMomentResponse getMomentResponse(String key) {
            return get(key);
        }

        public void put(String key, MessageLite message) {
            putBytes(key, message.toByteArray());
        }

        public void putMomentResponse(String key, PBAboutUGCMoment.PBUGCMomentResponse response) {
            put(key, response);
        }

        public void save(String key, MessageLite message) {
            put(key, message);
        }

        public void putBytes(String key, byte[] bytes) {
            try {
                // mkdirs runs before every write so that a cleared cache directory is recreated.
                // Write errors are logged and swallowed.
                dir.mkdirs();
                writeStream(fileFor(key), new ByteArrayInputStream(bytes));
            } catch (IOException e) {
                Logger.warn("CacheManager", "write failed: " + key);
            }
        }

        private File fileFor(String key) {
            // Hashing keeps any key usable as a file name, and equal keys always map to the same
            // file.
            return new File(dir, HashUtil.hash(key));
        }
    }

    /**
     * Maps URLs to files: a plain cache directory and an offline directory that keeps pages and
     * audio for reading without a network.
     */
    public static class CacheUrlResolver {

        private static File cacheDir() {
            // Uses the application context, so it needs no caller context.
            return new File(JieCaoApplication.getAppContext().getCacheDir(), "url_cache");
        }

        private static File offlineDir(Context context) {
            return new File(context.getFilesDir(), "offline");
        }

        private static File offlineFile(String url) {
            return new File(offlineDir(JieCaoApplication.getAppContext()), HashUtil.hash(url));
        }

        public static void clearCache() {
            deleteFiles(cacheDir());
        }

        public static void clearOfflineCache(Context context) {
            deleteFiles(offlineDir(context));
        }

        /**
         * Offline copies are fetched on Wi-Fi only.
         */
        public static boolean canCacheOffline(Context context) {
            // Every offline caching check below delegates here, so each one means that NetworkUtil
            // reports Wi-Fi.
            return NetworkUtil.isWifi(context);
        }

        public static boolean shouldCacheLinkedResources(Context context) {
            return canCacheOffline(context);
        }

        /**
         * Whether collected articles get cached for offline reading.
         */
        public static boolean shouldCache(Context context) {
            return canCacheOffline(context);
        }

        /**
         * True when a cached copy of the url existed and now sits in the offline directory.
         */
        public static boolean moveToOffline(String url) {
            File cached = new File(cacheDir(), HashUtil.hash(url));
            // Nothing to move when the URL was never cached.
            if (!cached.exists()) {
                return false;
            }
            File target = offlineFile(url);
            // The offline directory may not exist yet, and renameTo fails without its parent.
            target.getParentFile().mkdirs();
            return cached.renameTo(target);
        }

        public static boolean isOfflineCached(String url) {
            return offlineFile(url).exists();
        }

        public static void saveOffline(String url, InputStream in, String mimeType) throws IOException {
            File target = offlineFile(url);
            target.getParentFile().mkdirs();
            // Overwrites any earlier offline copy of the URL.
            writeStream(target, in);
        }

        /**
         * The offline copy as UTF-8 text, or null when there is none.
         */
        public static String readOffline(String url) {
            File file = offlineFile(url);
            if (!file.exists()) {
                return null;
            }
            try {
                // A read error gives null, the same as a missing file.
                return new String(readBytes(file), "UTF-8");
            } catch (IOException e) {
                return null;
            }
        }

        public static File getDownloadDir(Context context) {
            // External app storage can be unavailable, in which case getExternalFilesDir returns
            // null and an internal download folder is used.
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = new File(context.getFilesDir(), "download");
            }
            // Created on every call so that callers can write straight into the returned
            // directory.
            dir.mkdirs();
            return dir;
        }

        /**
         * The offline file path when the url has one, otherwise the url itself.
         */
        public static String resolve(Context context, String url) {
            // The check goes through the given context, while offlineFile uses the application
            // context. Both resolve to the same app files directory.
            File file = new File(offlineDir(context), HashUtil.hash(url));
            return file.exists() ? file.getAbsolutePath() : url;
        }

        private static void deleteFiles(File dir) {
            // listFiles returns null when the directory is missing, so clearing a never-created
            // cache does nothing. Only direct children are deleted, and a subdirectory with
            // content stays.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Reads the whole file into memory in 8 KB chunks, and the stream is closed even when a read
     * fails.
     */
    private static byte[] readBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void writeStream(File file, InputStream in) throws IOException {
        // Creates or truncates the file. The caller owns the input stream, which is not closed
        // here.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
