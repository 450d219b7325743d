/*
 * Loads native libraries in list order, optionally starting a debugger server first. Once the
 * first library is loaded, it copies every Environment entry into native code and calls native
 * init. Listener callbacks come before and after each library load.
 */
package com.drarovex;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LibraryLoader {

    private static final String TAG = "LibraryLoader";

    public static interface LoadListener {
        void onPreLoad(Library library);
        void onLoad(Library library);
    }

    public static class CorruptedAPKException extends IOException {

        public CorruptedAPKException(String reason) {
            super(reason);
        }
    }

    public static class InvalidArchitectureException extends IOException {

        private String mAbi;

        public InvalidArchitectureException(String reason, String abi) {
            super(reason);
            mAbi = abi;
        }

        public String getAbi() {
            return mAbi;
        }
    }

    public static void load(ArrayList<Library> libraries, Environment environment, LoadListener listener) throws IOException {
        if (environment.getBoolean(Environment.WAIT_FOR_ATTACH)) {
            Log.d(TAG, "WAIT_FOR_ATTACH = true");
        }
        // Set to false if the debugger cannot be started
        boolean debugReady = environment.getBoolean(Environment.WAIT_FOR_ATTACH);
        if (debugReady) {
            String debuggerExecutable = environment.get(Environment.DEBUGGER_PATH);
            if (debuggerExecutable != null && new File(debuggerExecutable).exists()) {
                Log.d(TAG, "Starting debugger service");
                DebuggerSupport.startGdbServer(debuggerExecutable, environment.getInt(Environment.DEBUGGER_PORT));
            } else {
                debugReady = false;
            }
        }

        if (!debugReady) {
            // No debugger is running, so disable attach.
            environment.put(Environment.WAIT_FOR_ATTACH, "0");
            environment.put(Environment.EARLY_LIFECYCLE_DEBUG, "0");
        }

        // An empty list fails here with IndexOutOfBoundsException before anything loads.
        if (!libraries.get(0).getName().equals("libv.so")) {
            throw new IllegalArgumentException("libraries must have v as its first element");
        }
        for (Library library: libraries) {
            listener.onPreLoad(library);
            library.load();
            // The native debugWait, setenv and init run only after the first library is loaded,
            // and every value is set before init runs.
            if (library == libraries.get(0)) {
                if (environment.getBoolean(Environment.EARLY_LIFECYCLE_DEBUG)) {
                    Log.d(TAG, "Waiting for debugger to attach...");
                    debugWait();
                }
                for (String key: environment) {
                    setenv(key, environment.get(key));
                }
                init();
            }
            // An exception from any step ends the loop, and later libraries are not loaded.
            listener.onLoad(library);
        }
    }

    public static native void setenv(String key, String value);
    private static native void init();
    private static native void debugWait();
}
