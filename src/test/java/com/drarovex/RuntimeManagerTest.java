/*
 * Tests how RuntimeManager finds the app's native libraries and orders each after the ones it
 * needs, how Library reads DT_NEEDED names from ELF files, and how loading falls back to APK
 * copies by ABI. Libraries come from the native directory that HostApplication sets, or from a
 * temporary directory of symlinks and hand-made ELF files assigned to nativeLibraryDir. Other
 * tests cover a patched copy used only in debuggable builds, names requested from the manifest,
 * failures reported to the application, and loading on a secondary thread. Build.CPU_ABI is
 * changed through reflection and restored after every test.
 */
package com.drarovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.HostApplication;

@RunWith(RobolectricTestRunner.class)
public class RuntimeManagerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
    /**
     * The real ABI is kept so that restoreAbi can put it back; static fields set through
     * reflection otherwise leak into later tests.
     */
    private final String abi = Build.CPU_ABI;

    @After
    public void restoreAbi() {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
    }

    private static List<String> names(List<Library> libraries) {
        List<String> names = new ArrayList<String>();
        for (Library library : libraries) {
            names.add(library.getName());
        }
        return names;
    }

    @Test
    public void librariesComeAfterTheOnesTheyNeedWithLibvFirst() throws Exception {
        RuntimeManager manager = new RuntimeManager(app);
        ArrayList<Library> libraries = manager.getLibraries();
        List<String> names = names(libraries);
        // libv comes first, then each library after the ones it needs.
        assertEquals(Arrays.asList("libv.so", "libcxx.so", "libSystem.so", "libApplication.so"), names);
        for (Library library : libraries) {
            for (String needed : library.getLinkages()) {
                // Needed names outside the list, such as system libraries, are not checked.
                assertTrue(!names.contains(needed) || names.indexOf(needed) < names.indexOf(library.getName()));
            }
        }
        // Reversed, the list breaks the dependency order, and LibraryLoader.load rejects it with
        // IllegalArgumentException instead of reordering it.
        Collections.reverse(libraries);
        assertThrows(IllegalArgumentException.class,
                () -> LibraryLoader.load(libraries, manager.getEnvironment(), manager));
    }

    /** Links the stand-in preloads (libv, libcxx, libSystem) into dir. */
    private static void preloads(File dir) throws IOException {
        for (String name : new String[]{"libv.so", "libcxx.so", "libSystem.so"}) {
            // The symlinks point at the built libraries under native, resolved against the working
            // directory, so the preloads exist in every temporary directory.
            Files.createSymbolicLink(new File(dir, name).toPath(), Paths.get("native", name).toAbsolutePath());
        }
    }

    /** Writes dir/name as a 32-bit little-endian ELF file that needs the given libraries. */
    private static File elf32(File dir, String name, String... needed) throws IOException {
        // The header fields give 32-bit little-endian, program headers at offset 52, 32 bytes
        // each, and two of them.
        ByteBuffer elf = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        elf.putInt(0, 0x464c457f).put(4, (byte) 1).put(5, (byte) 1);
        elf.putInt(28, 52).putShort(42, (short) 32).putShort(44, (short) 2);
        // The PT_LOAD maps virtual address 0x1000 to file offset 0 for all 256 bytes, so DT_STRTAB
        // can be given as an address.
        elf.putInt(52, 1).putInt(56, 0).putInt(60, 0x1000).putInt(68, 256); // PT_LOAD at 0x1000
        elf.putInt(84, 2).putInt(88, 116); // PT_DYNAMIC
        // The string table starts after the dynamic section: n DT_NEEDED entries plus DT_STRTAB
        // and DT_NULL, 8 bytes each; two names give 116 + 32 = 148.
        int strings = 116 + 8 * (needed.length + 2);
        elf.position(116);
        // Offsets start at 1 because the table's first byte is a NUL; e.g. "libfoo.so" gets 1 and
        // "libbar.so" gets 11.
        int offset = 1;
        for (String library : needed) {
            elf.putInt(1).putInt(offset); // DT_NEEDED
            offset += library.length() + 1;
        }
        elf.putInt(5).putInt(0x1000 + strings).putLong(0); // DT_STRTAB, then DT_NULL
        // String.join places a NUL between names; the last name is ended by the zero-filled rest
        // of the 256-byte buffer, so the names must fit in it.
        elf.put((byte) 0).put(String.join("\0", needed).getBytes());
        File file = new File(dir, name);
        Files.write(file.toPath(), elf.array());
        return file;
    }

    @Test
    public void linkagesAreReadFrom32BitElfFilesToo() throws Exception {
        File file = elf32(temp.getRoot(), "lib32.so", "libfoo.so", "libbar.so");
        assertArrayEquals(new String[]{"libfoo.so", "libbar.so"}, Library.get(file.getPath(), null).getLinkages());
    }

    @Test
    public void librariesThatNeedEachOtherAreBothOrdered() throws Exception {
        File dir = temp.newFolder();
        preloads(dir);
        // libApplication and libfoo need each other; the ordering still returns both, after the
        // three preloads.
        elf32(dir, "libApplication.so", "libfoo.so", "libv.so");
        elf32(dir, "libfoo.so", "libApplication.so");
        app.getApplicationInfo().nativeLibraryDir = dir.getPath();
        List<String> names = names(new RuntimeManager(app).getLibraries());
        assertEquals(Arrays.asList("libv.so", "libcxx.so", "libSystem.so"), names.subList(0, 3));
        assertTrue(names.containsAll(Arrays.asList("libApplication.so", "libfoo.so")));
    }

    @Test
    public void aCopyThatCannotLoadFallsBackToTheApkCopiesInAbiOrder() throws Exception {
        // The x86 ABI decides which APK copy is tried first.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        File dir = temp.newFolder();
        preloads(dir);
        // The installed copy is not a valid library, so System.load fails and the fallbacks are
        // tried.
        Files.write(new File(dir, "libApplication.so").toPath(), "not a library".getBytes());
        File apk = temp.newFile("app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/.drarovex/lib/x86/libApplication.so"));
            zip.write("not a library either".getBytes());
            zip.putNextEntry(new ZipEntry("assets/.drarovex/lib/armeabi-v7a/libApplication.so"));
            zip.write(Files.readAllBytes(Paths.get("native", "libApplication.so")));
        }
        // APK copies are written under lib/<abi> relative to the working directory; deleting them
        // first shows that this load wrote both.
        File x86 = new File("lib/x86/libApplication.so");
        File armeabiV7a = new File("lib/armeabi-v7a/libApplication.so");
        x86.delete();
        armeabiV7a.delete();
        app.getApplicationInfo().nativeLibraryDir = dir.getPath();
        app.getApplicationInfo().sourceDir = apk.getPath();

        ArrayList<Library> libraries = new RuntimeManager(app).getLibraries();
        libraries.get(names(libraries).indexOf("libApplication.so")).load();
        // Both files exist, so the x86 copy, which also fails, was written and tried before the
        // armeabi-v7a copy that loads.
        assertTrue(x86.isFile());
        assertTrue(armeabiV7a.isFile());

        // A library with no fallbacks that fails to load throws IOException.
        Library alone = Library.get(new File(dir, "libApplication.so").getPath(), null);
        assertThrows(IOException.class, alone::load);
    }

    @Test
    public void aPatchedCopyWinsOnlyInADebuggableBuild() throws Exception {
        File patch = new File(app.getDir("external_patch", Context.MODE_PRIVATE),
                "current/lib/armeabi-v7a/libApplication.so");
        patch.getParentFile().mkdirs();
        // The patch is a copy of libv, which does not need libSystem, so its linkages tell it
        // apart from the real libApplication.
        Files.copy(Paths.get("native", "libv.so"), patch.toPath());
        RuntimeManager manager = new RuntimeManager(app);
        String[] application = {"Application"};
        // In a build that is not debuggable, the installed libApplication is used, and it needs
        // libSystem.
        assertTrue(Arrays.asList(manager.getLibraries(application).get(0).getLinkages()).contains("libSystem.so"));
        // The same manager picks up the flag on the next call, so getLibraries checks it each time
        // rather than caching it.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(Arrays.asList(manager.getLibraries(application).get(0).getLinkages()).contains("libSystem.so"));
    }

    @Test
    public void namedLibrariesComeFromTheManifestIfInstalled() throws Exception {
        RuntimeManager manager = new RuntimeManager(app);
        assertArrayEquals(new String[]{"v", "cxx", "System", "Application"}, manager.getLibraryNames());
        // A name that is not installed is dropped; the others keep the requested order.
        assertEquals(Arrays.asList("libv.so", "libApplication.so"),
                names(manager.getLibraries(new String[]{"v", "missing", "Application"})));
    }

    @Test
    public void aFailedLoadReachesTheApplicationAndALaterCallTriesAgain() {
        RuntimeManager manager = new RuntimeManager(app);
        app.loaded.clear();
        // An unsupported ABI makes loadLibraries report an InvalidArchitectureException through
        // onLibraryLoadFailure and load nothing.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        manager.loadLibraries();
        assertEquals("mips", ((LibraryLoader.InvalidArchitectureException) app.failures.get(0)).getAbi());
        assertTrue(app.loaded.isEmpty());
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        // Nothing is remembered from the failed call, so a second call with a supported ABI loads
        // normally.
        manager.loadLibraries();
        assertTrue(app.loaded.contains("load libApplication.so"));
    }

    @Test
    public void loadsOnASecondaryThreadWhenTheMetaDataSaysSo() throws Exception {
        RuntimeManager manager = new RuntimeManager(app);
        // The meta-data flag sends loading to another thread; the test polls for up to about five
        // seconds and then checks which thread ran onLibraryLoad.
        manager.getMetaData().putBoolean("LoadLibrariesOnSecondaryThread", true);
        app.loaded.clear();
        manager.loadLibraries();
        for (int i = 0; i < 500 && !app.loaded.contains("load libApplication.so"); i++) {
            Thread.sleep(10);
        }
        assertTrue(app.loaded.contains("load libApplication.so"));
        assertNotSame(Thread.currentThread(), app.loadThread);
    }
}
