/*
 * Launches an external debugger server process that is told to attach to the current process id
 * and to listen on the given port.
 */
package com.drarovex;

import android.util.Log;

import java.io.IOException;

public class DebuggerSupport {
    private static final String TAG = "DebuggerSupport";

    /** Starts the debugger server at path in the background, attached to this process. */
    public static void startGdbServer(String path, int port) throws IOException {
        String pid = String.valueOf(android.os.Process.myPid());
        Log.d(TAG, "Starting " + path + " on port " + port + " for pid " + pid);
        // The process is started and left running; it is not waited on and its handle is not kept.
        new ProcessBuilder(path, ":" + port, "--attach", pid).start();
    }
}
