/*
 * Translates the jar's classes.dex into JVM classes on the first lookup, then defines each one on
 * demand in a loader under the real loader's parent.
 */
package stubs;

import com.googlecode.d2j.dex.Dex2Asm;
import com.googlecode.d2j.node.DexFileNode;
import com.googlecode.d2j.reader.DexFileReader;

import dalvik.system.BaseDexClassLoader;

import org.objectweb.asm.ClassWriter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Host stand-in for Android's dex class loading: the JVM cannot run dex, so this Robolectric
 * shadow of BaseDexClassLoader translates the classes.dex of the loader's jar to JVM classes with
 * dex2jar and defines them in a loader under the DexClassLoader's parent.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    @RealObject
    private BaseDexClassLoader realLoader;
    private String dexPath;
    private ClassLoader translated;

    @Implementation
    protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
            ClassLoader[] sharedLibraryLoaders, ClassLoader[] sharedLibraryLoadersAfter,
            boolean isTrusted) {
        // Only dexPath is kept; the library search path is ignored, unlike Android's
        // BaseDexClassLoader, which uses it to find native libraries.
        this.dexPath = dexPath;
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            if (translated == null) {
                translated = translate();
            }
            return translated.loadClass(name);
        } catch (IOException | RuntimeException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private ClassLoader translate() throws IOException {
        Map<String, ClassWriter> classes = new HashMap<String, ClassWriter>();
        try (ZipFile jar = new ZipFile(dexPath)) {
            DexFileNode dex = new DexFileNode();
            new DexFileReader(jar.getInputStream(jar.getEntry("classes.dex"))).accept(dex);
            new Dex2Asm().convertDex(dex, className -> {
                ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                classes.put(className.replace('/', '.'), writer);
                return writer;
            });
        }
        return new ClassLoader(realLoader.getParent()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (!classes.containsKey(name)) {
                    throw new ClassNotFoundException(name);
                }
                byte[] bytes = classes.get(name).toByteArray();
                return defineClass(name, bytes, 0, bytes.length);
            }
        };
    }
}
