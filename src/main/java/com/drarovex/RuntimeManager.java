/*
 * Finds the app's native libraries, orders them by their link dependencies, builds the environment
 * variables for the native runtime and hands both to LibraryLoader. loadLibraries, directly or on
 * a new thread, calls loadLibrariesInternal, which runs getLibraries, then getEnvironment, then
 * LibraryLoader.load with this object as listener. A library is looked up in a debug-only external
 * patch directory or the installed native library directory, and it may carry a chain of fallbacks
 * for other ABIs, taken from APK assets in the order given by getFallbackAbis. Three preload
 * libraries are loaded as soon as they are found; the Application library and its transitive
 * linkages are then collected and sorted so that dependencies come first. Load events and failures
 * are forwarded to the RuntimeApplication behind the context.
 */
package com.drarovex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RuntimeManager implements LibraryLoader.LoadListener {
    private static final String TAG = "RuntimeManager";

    private static final String ASSETS_LIB_PATH_FMT = "%s";
    private static final String STANDARD_LIB_PATH_FMT = "lib/%s";
    private static final String UNPACKED_PATCH_DIRECTORY_NAME = "current";

    /**
     * Base name of the root library; getLibraries(ZipFile) throws CorruptedAPKException if
     * libApplication.so cannot be found, then follows its linkages.
     */
    public static final String APPLICATION_LIB_NAME = "Application";
    public static final String BASE_LIB_NAME = "v";

    /**
     * These are resolved and loaded in this order before anything else, and each must exist or
     * loading stops with CorruptedAPKException; they also stay in the sorted result list.
     */
    private static final String[] ORDERED_PRELOAD_LIBS = {"v", "cxx", "System"};

    private Context mCtx = null;
    private Bundle mMetaData = null;

    private boolean mLoaded = false;

    public RuntimeManager(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Reads and caches the manifest meta-data. If the package lookup fails or the manifest has no
     * meta-data, an empty Bundle is cached instead, so callers never get null and the lookup is
     * not retried.
     */
    public Bundle getMetaData() {
        if (mMetaData == null) {
            try {
                mMetaData = mCtx.getPackageManager()
                                .getApplicationInfo(mCtx.getPackageName(),
                                                    PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (mMetaData == null) {
            mMetaData = new Bundle();
        }
        return mMetaData;
    }

    public String[] getLibraryNames() {
        // The value is a whitespace-separated list, so "foo bar" gives {"foo", "bar"}; with no
        // entry the result is an empty array.
        String libsString = getMetaData().getString("android.app.libs");
        return libsString == null ? new String[0] : libsString.split("\\s+");
    }

    /**
     * Resolves the full dependency-ordered set, and as a side effect loads the preload libraries.
     */
    public ArrayList<Library> getLibraries() throws IOException {
        ZipFile zip = new ZipFile(mCtx.getApplicationInfo().sourceDir);
        return getLibraries(zip);
    }

    /**
     * Resolves only the named libraries, in the given order, without following linkages; names
     * that cannot be found are left out rather than reported.
     */
    public ArrayList<Library> getLibraries(String[] libsToLoad) throws IOException {
        try (ZipFile zip = new ZipFile(mCtx.getApplicationInfo().sourceDir)) {
            return getLibraries(zip, libsToLoad);
        }
    }

    /**
     *  @internal
     *
     *  Function to search for a library inside the APKs.
     *
     *  @param library the library name
     */
    private Library getLibrary(String library, String[] fallbackABIs, File externalPatchDir,
            Map<String, ZipEntry> zipEntries, ZipFile zip) throws IOException {
        // The patched copy lives under lib/<device ABI>/ in the external patch directory, e.g.
        // lib/x86/libfoo.so for "foo".
        File externalLibrary = null;
        if (externalPatchDir != null) {
            externalLibrary = new File(externalPatchDir,
                    String.format("lib/%s/%s",
                            Build.CPU_ABI,
                            System.mapLibraryName(library)));
        }

        Library selected = null;
        // A patched copy wins only on debuggable builds; otherwise the installed copy in
        // nativeLibraryDir is used. If neither gives a Library, null is returned and no fallback
        // is searched.
        if (isDebuggable() && externalLibrary != null && externalLibrary.exists()) {
            selected = Library.get(externalLibrary.getAbsolutePath(), null);
        } else {
            selected = Library.get(mCtx.getApplicationInfo().nativeLibraryDir + "/" +
                    System.mapLibraryName(library), null);
        }
        if (selected != null) {
            // Each found fallback is chained onto the previous one
            Library current = selected;
            // Every ABI in fallbackABIs is tried in order and every hit is linked after the last
            // one, so on x86 a primary libfoo.so can end up chained to x86, then armeabi-v7a, then
            // armeabi copies; a missing ABI is skipped without breaking the chain.
            for (String fallbackABI : fallbackABIs) {
                Library fallback = null;
                File fallbackExternalLibrary = null;
                if (externalPatchDir != null) {
                    fallbackExternalLibrary = new File(externalPatchDir,
                            String.format("lib/%s/%s",
                                    fallbackABI, System.mapLibraryName(library)));
                }
                if (isDebuggable() && fallbackExternalLibrary != null &&
                        fallbackExternalLibrary.exists()) {
                    fallback = Library.get(fallbackExternalLibrary.getAbsolutePath(), null);
                } else {
                    // Without a patched fallback, the copy must be stored in the APK under
                    // assets/.drarovex/lib/<abi>/; entries are matched by exact name through the
                    // prebuilt map.
                    ZipEntry zipEntry = zipEntries.get(String.format("assets/.drarovex/lib/%s/%s",
                            fallbackABI, System.mapLibraryName(library)));
                    if (zipEntry != null) {
                        // This copy is handed over as a stream from the APK together with its ABI,
                        // and the path passed is the absolute form of the relative path lib/<abi>.
                        fallback = Library.get(
                                new File(String.format(STANDARD_LIB_PATH_FMT, fallbackABI)).
                                        getAbsolutePath(),
                                zip.getInputStream(zipEntry), fallbackABI);
                    }
                }
                if (fallback != null) {
                    current.setFallback(fallback);
                    current = fallback;
                }
            }
            return selected;
        } else {
            return null;
        }
    }

    /**
     * Lists the device ABI first, then older ABIs it can also run; any ABI other than these three,
     * such as arm64-v8a, makes resolution fail at once.
     */
    private String[] getFallbackAbis() throws IOException {
        if (Build.CPU_ABI.equals("armeabi-v7a")) {
            return new String[]{
                    String.format(ASSETS_LIB_PATH_FMT, "armeabi-v7a"),
                    String.format(ASSETS_LIB_PATH_FMT, "armeabi")
            };
        } else if (Build.CPU_ABI.equals("armeabi")) {
            return new String[]{
                    String.format(ASSETS_LIB_PATH_FMT, "armeabi")
            };
        } else if (Build.CPU_ABI.equals("x86")) {
            return new String[]{
                    String.format(ASSETS_LIB_PATH_FMT, "x86"),
                    String.format(ASSETS_LIB_PATH_FMT, "armeabi-v7a"),
                    String.format(ASSETS_LIB_PATH_FMT, "armeabi")
            };
        } else {
            throw new LibraryLoader.InvalidArchitectureException(String.format(
                    "No libraries supported for the host architecture %s.", Build.CPU_ABI),
                    Build.CPU_ABI);
        }
    }

    /**
     * Debuggable builds only; for release builds null is returned and getLibrary never looks for
     * patched files.
     */
    private File getExternalPatchDir() {
        return isDebuggable()
                ? new File(mCtx.getDir("external_patch", Context.MODE_PRIVATE),
                UNPACKED_PATCH_DIRECTORY_NAME)
                : null;
    }

    /**
     * Directories are dropped so the map holds only files keyed by their full path inside the APK,
     * allowing lookups by exact name.
     */
    private Map<String, ZipEntry> getZipEntries(ZipFile zip) {
        Map<String, ZipEntry> zipEntries = new HashMap<String, ZipEntry>();
        Enumeration<? extends ZipEntry> entriesEnumeration = zip.entries();
        while (entriesEnumeration.hasMoreElements()) {
            ZipEntry ze = entriesEnumeration.nextElement();
            if (!ze.isDirectory()) {
                zipEntries.put(ze.getName(), ze);
            }
        }
        return zipEntries;
    }

    /**
     * The fallback list, entry map and patch directory are computed once and shared by every
     * lookup in the loop.
     */
    private ArrayList<Library> getLibraries(ZipFile zip, String[] libs) throws IOException {
        ArrayList<Library> libraries = new ArrayList<Library>();

        String[] fallbackAbis = getFallbackAbis();

        Map<String, ZipEntry> zipEntries = getZipEntries(zip);

        File externalPatchDir = getExternalPatchDir();

        for (int i = 0; i < libs.length; i++) {
            Library library = getLibrary(libs[i], fallbackAbis, externalPatchDir, zipEntries, zip);
            if (library != null) {
                libraries.add(library);
            }
        }

        return libraries;
    }

    private void addDependencies(HashSet<String> linked, HashMap<String, Library> librariesMap,
                                 Library library, String[] fallbackAbis, File externalPatchDir,
                                 Map<String, ZipEntry> zipEntries, ZipFile zip)
            throws IOException {
        // Walks linkages depth first; a name is added to linked before recursing, so a cycle such
        // as a needing b and b needing a ends instead of recursing forever.
        for (String name : library.getLinkages()) {
            // Linkage names carry the file form, so "libfoo.so" becomes "foo" for getLibrary,
            // while the untrimmed name is the key in linked and librariesMap, matching the "lib" +
            // name + ".so" keys used for the roots.
            String trimmedName = name.substring("lib".length(), name.length() - ".so".length());
            if (!linked.contains(name)) {
                Library dependency = null;
                try {
                    dependency = getLibrary(trimmedName, fallbackAbis, externalPatchDir, zipEntries, zip);
                } catch (IOException e) {
                    // an unreadable dependency is skipped
                }
                // A linkage that cannot be resolved, such as a system library, is left out of
                // linked and the map, so the sort below never waits for it.
                if (dependency != null) {
                    librariesMap.put(name, dependency);
                    linked.add(name);
                    addDependencies(linked, librariesMap, dependency, fallbackAbis, externalPatchDir, zipEntries, zip);
                }
            }
        }
    }

    // Construct a stable list of libraries ordered by the DAG of their dependencies.
    private ArrayList<Library> getLibraries(ZipFile zip) throws IOException {
        HashMap<String, Library> librariesMap = new HashMap<String, Library>();
        HashSet<String> linked = new HashSet<String>();
        String[] fallbackAbis = getFallbackAbis();

        Map<String, ZipEntry> zipEntries = getZipEntries(zip);

        File externalPatchDir = getExternalPatchDir();

        // Load minimum libraries needed for library load
        for (String libName : ORDERED_PRELOAD_LIBS) {
            Library library = getLibrary(libName, fallbackAbis, externalPatchDir, zipEntries, zip);
            // Keys use the file-name form so that linkage lists from other libraries match them.
            String name = "lib" + libName + ".so";
            if (library == null) {
                throw new LibraryLoader.CorruptedAPKException("Missing " + name);
            }
            linked.add(name);
            librariesMap.put(name, library);
            // Each preload library is loaded immediately, before the next one is looked up.
            library.load();
        }

        // Resolve Application library and its dependencies
        {
            Library library = getLibrary(APPLICATION_LIB_NAME, fallbackAbis, externalPatchDir, zipEntries, zip);
            String name = "lib" + APPLICATION_LIB_NAME + ".so";
            if (library == null) {
                throw new LibraryLoader.CorruptedAPKException("Missing " + name);
            }
            linked.add(name);
            librariesMap.put(name, library);
            // Everything reachable from the Application library is added to linked and
            // librariesMap, next to the preload libraries already there.
            addDependencies(linked, librariesMap, library, fallbackAbis, externalPatchDir, zipEntries, zip);
        }

        ArrayList<Library> libraries = new ArrayList<>();
        {
            // Only the sorting below is timed; the elapsed time goes to the debug log in seconds.
            long timestamp = System.currentTimeMillis();
            // Each pass takes one library none of whose linkages are still in linked, removes it
            // and appends it, so every library lands after the dependencies that were resolved for
            // it. Linkages that were never added to linked, such as system libraries, do not block
            // a library. When every library left waits on another (libraries that need each
            // other), one of them is taken as it is.
            while (!linked.isEmpty()) {
                // Taking the size before the pass shows whether the pass removed anything.
                int left = linked.size();
                // HashSet iteration order is not fixed, so among libraries that are ready at the
                // same time the output order can vary; only the dependency order is kept.
                for (String name : linked) {
                    Library library = librariesMap.get(name);
                    boolean hasDependency = false;
                    for (String depend : library.getLinkages()) {
                        if (linked.contains(depend)) {
                            hasDependency = true;
                            break;
                        }
                    }
                    if (!hasDependency) {
                        // The break right after removing is needed: carrying on the for-each over
                        // linked after a remove would throw ConcurrentModificationException. Each
                        // pass therefore takes at most one library.
                        linked.remove(name);
                        libraries.add(library);
                        break;
                    }
                }
                // With a and b linking each other, no pass frees either, so one is taken here; the
                // other then has no remaining linkage in linked and is taken by the next pass.
                if (linked.size() == left) {
                    String name = linked.iterator().next();
                    linked.remove(name);
                    libraries.add(librariesMap.get(name));
                }
            }
            float elapsed = (System.currentTimeMillis() - timestamp) / 1000.0f;
            Log.d("RuntimeService", "searching for libs took " + elapsed + "s");
        }

        return libraries;
    }

    private boolean isDebuggable() {
        return (mCtx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Only whether the JVM property is present matters; any value, even an empty one, turns the
     * variable on as "YES".
     */
    private void setBooleanFromProperty(Environment env, String property, String key) {
        if (System.getProperty(property) != null) {
            env.put(key, "YES");
        }
    }

    public Environment getEnvironment() {
        // Sets a process-wide system property as a side effect, on every call, before the
        // environment is built.
        System.setProperty("dexmaker.dexcache", mCtx.getCacheDir().getAbsolutePath());

        Environment env = new Environment(mCtx);

        // Debug builds get DEBUG_BUILD and may opt into the two debug switches; release builds
        // always disable unrecognized-selector forwarding instead.
        if (isDebuggable()) {
            env.put("DEBUG_BUILD", "1");
            setBooleanFromProperty(env, "drarovex.earlyLifecycleDebug", "EARLY_LIFECYCLE_DEBUG");
            setBooleanFromProperty(env, "drarovex.waitForAttach", "WAIT_FOR_ATTACH");
        } else {
            env.put("NSUnrecognizedForwardingDisabled", "YES");
        }

        setBooleanFromProperty(env, "drarovex.profile", "PROFILE");
        setBooleanFromProperty(env, "drarovex.NSZombies",
                               "NSZombieEnabled");
        setBooleanFromProperty(env, "drarovex.malloc.abortOnCorruption", "MallocCorruptionAbort");
        setBooleanFromProperty(env, "drarovex.malloc.guardEdges", "MallocGuardEdges");
        setBooleanFromProperty(env, "drarovex.malloc.scribble", "MallocScribble");

        String locale = Locale.getDefault();
        // The exact zh_CN, zh_TW and zh_HK cases must come before the "zh" prefix test; any other
        // Chinese locale, such as zh_SG, falls through to zh-Hans.
        if (locale.equals("zh_CN")) {
            locale = "zh-Hans";
        } else if (locale.equals("zh_TW")) {
            locale = "zh-Hant";
        } else if (locale.equals("zh_HK")) {
            locale = "zh-Hant";
        } else if (locale.charAt(0) == 'z' && locale.charAt(1) == 'h') {
            locale = "zh-Hans";
        } else if (locale.equals("iw_IL")) {
            // Android reports Hebrew with the legacy code "iw".
            locale = "he_IL";
        }
        env.put("LOCALE", locale);
        env.put("LANGUAGES", Locale.languages());
        env.put("TZ", TimeZone.getDefault().getID());

        // Several aliases point at the same cache directory so that code reading any one of these
        // names finds it.
        env.put("HOME", mCtx.getFilesDir());
        env.put("TMP", mCtx.getCacheDir());
        env.put("TEMP", mCtx.getCacheDir());
        env.put("TMPDIR", mCtx.getCacheDir());
        env.put("TEMPDIR", mCtx.getCacheDir());
        env.put("CACHEDIR", mCtx.getCacheDir());
        env.put("EXTERNAL_CACHEDIR", mCtx.getExternalCacheDir());
        // getObbDir only exists from API 11; on older releases the path is built by hand as
        // Android/obb/<package name> under external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            env.put("OBBDIR", mCtx.getObbDir());
        else
            env.put("OBBDIR", new File(android.os.Environment.getExternalStorageDirectory(),
                                        "Android/obb/" + mCtx.getPackageName()));

        env.put("PACKAGE_CODE_PATH", mCtx.getPackageCodePath());
        env.put("PACKAGE_RESOURCE_PATH", mCtx.getPackageResourcePath());
        env.put("PACKAGE_NAME", mCtx.getPackageName());

        env.put("ANDROID_DATA_DIRECTORY", android.os.Environment.getDataDirectory());
        env.put("ANDROID_DOWNLOAD_DIRECTORY", android.os.Environment.getDownloadCacheDirectory());
        env.put("ANDROID_EXTERNAL_STORAGE", android.os.Environment.getExternalStorageDirectory());

        env.put("CFFIXED_USER_HOME", mCtx.getFilesDir());

        // The code path and package name are joined as a path, so code path P and package N give
        // P/N.
        env.put("CFProcessPath", new File(mCtx.getPackageCodePath(), mCtx.getPackageName()));

        return env;
    }

    /**
     * When the LoadLibrariesOnSecondaryThread meta-data flag is true, loading runs on a new thread
     * and this call returns without waiting; otherwise it loads on the calling thread before
     * returning.
     */
    public void loadLibraries() {
        synchronized (this) {
            if (getMetaData().getBoolean("LoadLibrariesOnSecondaryThread", false)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadLibrariesInternal();
                    }
                }).start();
            } else {
                loadLibrariesInternal();
            }
        }
    }

    private void loadLibrariesInternal() {
        // mLoaded is set only after LibraryLoader.load returns. After a failure it stays false, so
        // a later call tries again.
        if (!mLoaded) {
            try {
                // The no-argument getLibraries is used, so the preload libraries are loaded here
                // and the list comes back in dependency order.
                ArrayList<Library> libraries = getLibraries();
                if (libraries.size() == 0) {
                    throw new LibraryLoader.CorruptedAPKException("No libraries found in application");
                }
                Environment env = getEnvironment();
                // Libraries are passed in list order with this object as listener, which receives
                // onPreLoad and onLoad for each one.
                LibraryLoader.load(libraries, env, this);
                mLoaded = true;
            } catch (IOException e) {
                ((RuntimeApplication) mCtx.getApplicationContext()).onLibraryLoadFailure(e);
            }
        }
    }

    /**
     * The application context must be a RuntimeApplication, or this cast throws
     * ClassCastException; onLoad and the load-failure path rely on the same cast.
     */
    @Override
    public void onPreLoad(Library library) {
        ((RuntimeApplication) mCtx.getApplicationContext()).onLibraryPreload(library);
    }

    @Override
    public void onLoad(Library library) {
        ((RuntimeApplication) mCtx.getApplicationContext()).onLibraryLoad(library);
    }
}
