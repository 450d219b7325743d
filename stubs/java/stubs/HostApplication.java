/*
 * Records preload, load and failure callbacks and the loading thread in copy-on-write lists, and
 * points nativeLibraryDir at ./native.
 */
package stubs;

import android.content.Context;

import com.drarovex.BasicRuntimeApplication;
import com.drarovex.Library;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in for the installer, set for every run in robolectric.properties. Robolectric leaves
 * nativeLibraryDir null, which an installed app never has: this points it at the stand-in native
 * libraries that stubs/native/build.sh makes, before the application's onCreate. It also records
 * the load callbacks that reach the application.
 */
public class HostApplication extends BasicRuntimeApplication {
    public final List<String> loaded = new CopyOnWriteArrayList<String>();
    public final List<IOException> failures = new CopyOnWriteArrayList<IOException>();
    public volatile Thread loadThread;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        getApplicationInfo().nativeLibraryDir = new File("native").getAbsolutePath();
    }

    @Override
    public void onLibraryPreload(Library library) {
        loaded.add("preload " + library.getName());
    }

    @Override
    public void onLibraryLoad(Library library) {
        loaded.add("load " + library.getName());
        loadThread = Thread.currentThread();
    }

    @Override
    public void onLibraryLoadFailure(IOException e) {
        super.onLibraryLoadFailure(e);
        failures.add(e);
    }
}
