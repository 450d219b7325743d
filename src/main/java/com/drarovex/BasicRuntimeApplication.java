/*
 * Builds a RuntimeManager as soon as the base context is attached, then in onCreate decides
 * whether to load native libraries and pass this Application to native code. A system property
 * decides if it is set; otherwise the manager's metadata decides. The library callbacks do nothing
 * except print load failures.
 */
package com.drarovex;

import android.app.Application;
import android.content.Context;

import java.io.IOException;

public class BasicRuntimeApplication extends Application implements RuntimeApplication {
    private RuntimeManager mRuntimeManager;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Created here rather than in onCreate, so getRuntimeManager already returns it when
        // onCreate runs.
        mRuntimeManager = new RuntimeManager(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        boolean loadNativeLibrariesOnApplicationCreate;
        String loadNativeLibrariesOnApplicationCreateString =
            System.getProperty("drarovex.loadNativeLibrariesOnApplicationCreate");
        // The property overrides metadata, and Boolean.parseBoolean accepts only "true" in any
        // letter case, so "yes" or "1" turns loading off.
        if (loadNativeLibrariesOnApplicationCreateString != null) {
            loadNativeLibrariesOnApplicationCreate =
                Boolean.parseBoolean(loadNativeLibrariesOnApplicationCreateString);
        } else {
            // Without the property, an absent metadata key defaults to loading.
            loadNativeLibrariesOnApplicationCreate =
                mRuntimeManager.getMetaData().getBoolean("loadNativeLibrariesOnApplicationCreate", true);
        }
        if (loadNativeLibrariesOnApplicationCreate) {
            mRuntimeManager.loadLibraries();
            try {
                nativeSetSharedApplication(this);
            } catch (UnsatisfiedLinkError e) {
                // A missing native function is ignored.
            }
        }
    }

    @Override
    public void onLibraryPreload(Library library) {
    }

    @Override
    public void onLibraryLoad(Library library) {
    }

    @Override
    public void onLibraryLoadFailure(IOException e) {
        e.printStackTrace();
    }

    @Override
    public RuntimeManager getRuntimeManager() {
        return mRuntimeManager;
    }

    private static native void nativeSetSharedApplication(Application application);
}
