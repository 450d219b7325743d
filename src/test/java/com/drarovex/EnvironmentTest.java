/*
 * Checks the environment that RuntimeManager builds for native code: paths, package name, locale
 * and languages, time zone, and flags that depend on whether the build is debuggable. It also
 * covers an app.env file in the cache directory that overrides values once while it is fresh, the
 * mapping of Chinese and Hebrew locales, and how LibraryLoader.load starts a debugger server or
 * clears the wait flags. Each test builds a new RuntimeManager, so changes to the locale, system
 * properties or application flags made before construction take effect.
 */
package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default locale is captured so that restore can put it back after tests that change it.
     */
    private final java.util.Locale locale = java.util.Locale.getDefault();

    @After
    public void restore() {
        java.util.Locale.setDefault(locale);
        System.clearProperty("drarovex.waitForAttach");
        System.clearProperty("drarovex.profile");
    }

    @Test
    public void describesTheAppToNativeCode() {
        Environment env = new RuntimeManager(app).getEnvironment();
        String cache = app.getCacheDir().getAbsolutePath();
        // Building a RuntimeManager also sets dexmaker.dexcache to the cache directory, the same
        // path that TMPDIR gets.
        assertEquals(cache, System.getProperty("dexmaker.dexcache"));
        assertEquals(cache, env.get(Environment.TMPDIR));
        assertEquals(app.getFilesDir().getAbsolutePath(), env.get(Environment.HOME));
        assertEquals(app.getPackageCodePath(), env.get(Environment.PACKAGE_CODE_PATH));
        assertEquals("com.nornenix.threezeroseventwo", env.get(Environment.PACKAGE_NAME));
        // Robolectric's default locale is en_US, giving "en_US" in underscore form and "en-US" as
        // a language tag.
        assertEquals("en_US", env.get(Environment.LOCALE));
        assertEquals("en-US", env.get(Environment.LANGUAGES));
        assertEquals(TimeZone.getDefault().getID(), env.get(Environment.TZ));
        // In a build that is not debuggable, NSUnrecognizedForwardingDisabled is "YES" and
        // DEBUG_BUILD is absent; the debuggable test below shows the reverse.
        assertEquals("YES", env.get(Environment.NSUNRECOGNIZEDFORWARDINGDISABLED));
        assertNull(env.get(Environment.DEBUG_BUILD));
    }

    @Test
    public void aDebuggableBuildTakesTheDebugPropertyFlags() {
        // Property values "false" and "" both give "YES", so only the presence of these properties
        // counts, not their value.
        System.setProperty("drarovex.waitForAttach", "false");
        System.setProperty("drarovex.profile", "");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Environment env = new RuntimeManager(app).getEnvironment();
        assertEquals("1", env.get(Environment.DEBUG_BUILD));
        assertEquals("YES", env.get(Environment.WAIT_FOR_ATTACH));
        assertEquals("YES", env.get(Environment.PROFILE));
        assertNull(env.get(Environment.EARLY_LIFECYCLE_DEBUG));
        assertNull(env.get(Environment.NSUNRECOGNIZEDFORWARDINGDISABLED));
    }

    @Test
    public void aFreshEnvFileIsReadOnceAndAStaleOneIgnored() throws Exception {
        File file = new File(app.getCacheDir(), "app.env");
        // The spaces around "=" are trimmed, and a line without "=" is skipped.
        Files.write(file.toPath(), "DEBUGGER_PORT = 5039\nno pair here\n".getBytes());
        assertEquals(5039, new RuntimeManager(app).getEnvironment().getInt(Environment.DEBUGGER_PORT));
        // A fresh file is deleted once it has been read, so it applies to one start only.
        assertFalse(file.exists());
        Files.write(file.toPath(), "DEBUGGER_PORT=5039\n".getBytes());
        // A file last modified a minute ago counts as stale: it is neither read nor deleted.
        file.setLastModified(System.currentTimeMillis() - 60000);
        assertNull(new RuntimeManager(app).getEnvironment().get(Environment.DEBUGGER_PORT));
        assertTrue(file.exists());
    }

    @Test
    public void chineseAndHebrewLocalesAreMapped() {
        // Chinese gives a script tag, zh-Hans for CN and SG and zh-Hant for TW and HK; "iw"
        // becomes he_IL; other locales keep underscore form.
        String[][] cases = {{"zh", "CN", "zh-Hans"}, {"zh", "TW", "zh-Hant"}, {"zh", "HK", "zh-Hant"},
                {"zh", "SG", "zh-Hans"}, {"iw", "IL", "he_IL"}, {"fr", "FR", "fr_FR"}};
        for (String[] c : cases) {
            java.util.Locale.setDefault(new java.util.Locale(c[0], c[1]));
            assertEquals(c[2], new RuntimeManager(app).getEnvironment().get(Environment.LOCALE));
        }
    }

    @Test
    public void theDebuggerServerStartsOnlyWhenItIsThere() throws Exception {
        RuntimeManager manager = new RuntimeManager(app);
        ArrayList<Library> libraries = manager.getLibraries();
        Environment env = manager.getEnvironment();
        env.put(Environment.WAIT_FOR_ATTACH, "1");
        // Both wait flags are set together with a port and a server path so that
        // LibraryLoader.load tries to start the server.
        env.put(Environment.EARLY_LIFECYCLE_DEBUG, "1");
        env.put(Environment.DEBUGGER_PORT, "5039");
        env.put(Environment.DEBUGGER_PATH, new File("../stubs/gdbserver").getAbsolutePath());
        LibraryLoader.load(libraries, env, manager);
        ProcessHandle server = null;
        // Polls child processes for up to about one second, looking for one whose arguments
        // include ":5039", the form that DebuggerSupport passes the port in.
        for (int i = 0; i < 100 && server == null; i++) {
            server = ProcessHandle.current().children().filter(p -> Arrays.asList(
                    p.info().arguments().orElse(new String[0])).contains(":5039")).findFirst().orElse(null);
            Thread.sleep(10);
        }
        // The server is stopped so that it does not outlive the test; if none was found, server is
        // null and the test fails here.
        server.destroy();
        assertEquals("1", env.get(Environment.WAIT_FOR_ATTACH));

        // With a server path that does not exist, load sets both wait flags to "0" instead of
        // starting anything.
        env.put(Environment.DEBUGGER_PATH, "/no/such/gdbserver");
        LibraryLoader.load(libraries, env, manager);
        assertEquals("0", env.get(Environment.WAIT_FOR_ATTACH));
        assertEquals("0", env.get(Environment.EARLY_LIFECYCLE_DEBUG));
    }
}
