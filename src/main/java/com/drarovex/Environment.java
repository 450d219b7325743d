/*
 * Holds string settings for the native runtime, seeded from a short-lived key=value file and
 * extended later with put calls. The constructor tries app.env in the cache directory, then
 * /data/local/tmp/<package>.env. A file is read only if it was modified within
 * DEBUGGER_ENVFILE_STALE_MILLIS, and it is deleted once read. Typed getters interpret the raw
 * strings, and the iterator exposes the keys so they can be copied elsewhere.
 */
package com.drarovex;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Environment implements Iterable<String> {

    private static final String TAG = "Environment";

    /**
     * All values are strings, and no path stores null, so get returns null only for absent keys.
     */
    private Map<String, String> mValues = new HashMap<String, String>();

    public static final String LOCALE = "LOCALE";
    public static final String LANGUAGES = "LANGUAGES";
    public static final String HOME = "HOME";
    public static final String CFFIXED_USER_HOME = "CFFIXED_USER_HOME";
    public static final String TMP = "TMP";
    public static final String TEMP = "TEMP";
    public static final String TMPDIR = "TMPDIR";
    public static final String TEMPDIR = "TEMPDIR";
    public static final String CACHEDIR = "CACHEDIR";
    public static final String EXTERNAL_CACHEDIR = "EXTERNAL_CACHEDIR";
    public static final String ANDROID_EXTERNAL_STORAGE = "ANDROID_EXTERNAL_STORAGE";
    public static final String ANDROID_DATA_DIRECTORY = "ANDROID_DATA_DIRECTORY";
    public static final String ANDROID_DOWNLOAD_DIRECTORY = "ANDROID_DOWNLOAD_DIRECTORY";
    public static final String OBBDIR = "OBBDIR";
    public static final String DEBUG_BUILD = "DEBUG_BUILD";
    public static final String EARLY_LIFECYCLE_DEBUG = "EARLY_LIFECYCLE_DEBUG";
    public static final String WAIT_FOR_ATTACH = "WAIT_FOR_ATTACH";
    public static final String DEBUGGER_PATH = "DEBUGGER_PATH";
    public static final String DEBUGGER_PORT = "DEBUGGER_PORT";
    public static final String PROFILE = "PROFILE";
    public static final String PACKAGE_NAME = "PACKAGE_NAME";
    public static final String PACKAGE_CODE_PATH = "PACKAGE_CODE_PATH";
    public static final String PACKAGE_RESOURCE_PATH = "PACKAGE_RESOURCE_PATH";
    public static final String TZ = "TZ";
    public static final String CFPROCESSPATH = "CFProcessPath";

    public static final String MALLOCSCRIBBLE = "MallocScribble";
    public static final String MALLOCGUARDEDGES = "MallocGuardEdges";
    public static final String NSUNRECOGNIZEDFORWARDINGDISABLED = "NSUnrecognizedForwardingDisabled";
    public static final String NSZOMBIEENABLED = "NSZombieEnabled";
    public static final String MALLOCCORRUPTIONABORT = "MallocCorruptionAbort";

    /**
     * A file older than these 30 seconds, or dated in the future, is ignored and left in place.
     */
    public static final long DEBUGGER_ENVFILE_STALE_MILLIS = 30000;

    public Environment(Context context) {
        final File debugEnvFile = new File(context.getCacheDir() + "/app.env");
        boolean loaded = load(debugEnvFile);
        // The fallback is tried only when the first file is missing, stale or failed to read.
        if (!loaded) {
            final File fallbackEnvFile = new File("/data/local/tmp/"+context.getPackageName()+".env");
            Log.d(TAG, "Environment was not found at "+debugEnvFile+" ... attempting load from "+fallbackEnvFile);
            loaded = load(fallbackEnvFile);
            if (!loaded) {
                Log.d(TAG, "Problem loading Environment file, so debugging may not work");
            }
        }
    }
    
    private boolean load(final File configFile) {
        boolean success = true;
        FileInputStream debugEnvFile = null;
        Map<String, String> debugEnv = new HashMap<String, String>();
        boolean loadedSuccessfully = false;
        if (configFile != null && configFile.exists()) {
            // A negative age means the modification time is in the future, and the file is treated
            // as stale.
            long ageMillis = System.currentTimeMillis() - configFile.lastModified();
            if (ageMillis >= 0L && ageMillis <= DEBUGGER_ENVFILE_STALE_MILLIS) {
                try {
                    debugEnvFile = new FileInputStream(configFile);
                    BufferedReader lineReader = new BufferedReader(new InputStreamReader(debugEnvFile, Charset.forName("UTF-8")));
                    String line;
                    while ((line = lineReader.readLine()) != null) {
                        Log.d(TAG, line);
                        // Splits on the first '=' only, so "A = b=c" gives key "A" and value
                        // "b=c". Lines without '=' are skipped, and a repeated key keeps its last
                        // value.
                        String[] keyValuePair = line.split("=", 2);
                        if (keyValuePair.length == 2) {
                            String key = keyValuePair[0].trim();
                            String value = keyValuePair[1].trim();
                            debugEnv.put(key, value);
                        }
                    }
                } catch (IOException e) {
                    success = false;
                } finally {
                    if (debugEnvFile != null) {
                        try {
                            debugEnvFile.close();
                        } catch (IOException e) {}
                    }
                }
                // Entries parsed before an IOException are still merged, and the file is deleted
                // even after a failed read, so it is consumed at most once.
                mValues.putAll(debugEnv);
                if (!configFile.delete()) {
                    Log.d(TAG, "Unable to unlink previous environment");
                }
                // True only for a fresh file read without an IOException.
                loadedSuccessfully = success;
            } else {
                Log.d(TAG, "Ignoring stale environment file...");
            }
        }

        return loadedSuccessfully;
    }

    public void put(String key, String value) {
        if (value != null) {
            mValues.put(key, value);
        }
    }

    public void put(String key, File value) {
        if (value != null) {
            mValues.put(key, value.getAbsolutePath());
        }
    }

    public String get(String key) {
        return mValues.get(key);
    }

    /**
     * Only 1, YES, yes, TRUE and true count as true; any other spelling, such as "True", and an
     * absent key give false.
     */
    public boolean getBoolean(String key) {
        String value = mValues.get(key);
        if (value != null) {
            return "1".equals(value) ||
                    "YES".equals(value) ||
                    "yes".equals(value) ||
                    "TRUE".equals(value) ||
                    "true".equals(value);
        }
        return false;
    }

    public int getInt(String name) {
        String value = mValues.get(name);
        // An absent key gives 0, and a value that is not a decimal int makes Integer.parseInt
        // throw NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    @Override
    public Iterator<String> iterator() {
        // Keys come out in HashMap order, which callers cannot rely on; values are read with get.
        return mValues.keySet().iterator();
    }
}
