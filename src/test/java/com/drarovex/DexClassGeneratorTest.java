/*
 * Exercises DexClassGenerator's sequence of registering a class, its interfaces and native
 * methods, emitting its dex and loading it. Under Robolectric, ShadowBaseDexClassLoader turns the
 * emitted dex into JVM classes, so the generated classes can be inspected with reflection.
 */
package com.drarovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class DexClassGeneratorTest {
    /**
     * Has two public constructors and one private one; the generated subclass is expected to
     * expose only the two public ones.
     */
    public static class Base {
        public Base() {
        }

        public Base(int count, String name) {
        }

        private Base(String name) {
        }
    }

    /**
     * Registers, emits and loads a class that has no interfaces or native methods.
     */
    private static Class<?> generate(String name, String superClass) {
        DexClassGenerator.registerClass(name, superClass);
        DexClassGenerator.emitDexForClass(name);
        return DexClassGenerator.loadClass(name);
    }

    @Test
    public void generatesAClassWithConstructorsInterfacesAndNativeMethods() throws Exception {
        String name = "generated.Widget";
        DexClassGenerator.registerClass(name, Base.class.getName());
        DexClassGenerator.registerInterface(name, Runnable.class.getName());
        DexClassGenerator.emitDexForClass(name);
        // Native methods registered after emitDexForClass still appear in the loaded class, as the
        // assertions below show.
        DexClassGenerator.registerNativeMethod(name, "run", "()V", false);
        // The descriptor stands for boolean, int[], String[][], long and Object, returning
        // double[]; the true flag makes the method static.
        DexClassGenerator.registerNativeMethod(name, "mix", "(Z[I[[Ljava/lang/String;JLjava/lang/Object;)[D", true);
        DexClassGenerator.registerNativeMethod(name, "name", "(C)Ljava/lang/String;", false);
        Class<?> cls = DexClassGenerator.loadClass(name);

        // getClassInfo returns the loaded Class itself.
        assertSame(cls, DexClassGenerator.getClassInfo(name));
        assertEquals(Base.class, cls.getSuperclass());
        assertArrayEquals(new Class<?>[]{Runnable.class}, cls.getInterfaces());
        // Only Base's two public constructors are carried over; the private one is not.
        assertEquals(2, cls.getConstructors().length);
        cls.getConstructor(int.class, String.class).newInstance(1, "one");
        Method mix = cls.getMethod("mix", boolean.class, int[].class, String[][].class, long.class, Object.class);
        assertEquals(double[].class, mix.getReturnType());
        assertTrue(Modifier.isNative(mix.getModifiers()) && Modifier.isStatic(mix.getModifiers()));
        Method run = cls.getMethod("run");
        assertTrue(Modifier.isNative(run.getModifiers()) && !Modifier.isStatic(run.getModifiers()));
        assertEquals(String.class, cls.getMethod("name", char.class).getReturnType());
    }

    @Test
    public void theSuperclassIsTheGivenClassOrElseObject() {
        // A name that already resolves to an existing class gives back that class rather than a
        // generated one.
        assertSame(String.class, generate("java.lang.String", Base.class.getName()));
        // An interface given as the superclass becomes an interface of the class, and Object
        // becomes its superclass.
        Class<?> task = generate("generated.Task", Runnable.class.getName());
        assertEquals(Object.class, task.getSuperclass());
        assertArrayEquals(new Class<?>[]{Runnable.class}, task.getInterfaces());
        // A superclass name that cannot be resolved falls back to Object.
        assertEquals(Object.class, generate("generated.Orphan", "generated.Missing").getSuperclass());
    }

    @Test
    public void eachLoadWritesTheJarAnew() {
        String name = "generated.Cached";
        assertEquals(0, generate(name, Object.class.getName()).getInterfaces().length);
        // The same name gains an interface after its first load; the second load shows it, so a
        // loaded class is not reused.
        DexClassGenerator.registerInterface(name, Runnable.class.getName());
        DexClassGenerator.emitDexForClass(name);
        assertArrayEquals(new Class<?>[]{Runnable.class}, DexClassGenerator.loadClass(name).getInterfaces());
    }
}
