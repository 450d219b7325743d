/*
 * Checks that creating the application loads its native libraries, each with a preload callback
 * followed by a load callback.
 */
package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.HostApplication;

@RunWith(RobolectricTestRunner.class)
public class BasicRuntimeApplicationTest {
    @Test
    public void onCreateLoadsTheNativeLibrariesIntoTheApplication() {
        // Robolectric creates the application from the manifest before the test runs, so its
        // onCreate has already done the loading by this point.
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        // The expected order puts each library after the ones before it in the list, starting with
        // libv.
        assertEquals(Arrays.asList("preload libv.so", "load libv.so", "preload libcxx.so",
                "load libcxx.so", "preload libSystem.so", "load libSystem.so",
                "preload libApplication.so", "load libApplication.so"), app.loaded);
        assertTrue(app.failures.isEmpty());
    }
}
