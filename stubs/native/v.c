/* Stand-in for the app's native library libv.so: not the app's code. It serves the JNI functions
 * of com.drarovex.LibraryLoader and prints a line for each call. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

void say(const char *format, ...) {
    va_list args;
    va_start(args, format);
    vprintf(format, args);
    va_end(args);
    putchar('\n');
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_drarovex_LibraryLoader_setenv(JNIEnv *env, jclass cls,
                                                              jstring key, jstring value) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    setenv(k, v, 1);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT void JNICALL Java_com_drarovex_LibraryLoader_init(JNIEnv *env, jclass cls) {
    say("libv init: PACKAGE_NAME=%s LOCALE=%s HOME=%s WAIT_FOR_ATTACH=%s", getenv("PACKAGE_NAME"),
        getenv("LOCALE"), getenv("HOME"), getenv("WAIT_FOR_ATTACH"));
}

JNIEXPORT void JNICALL Java_com_drarovex_LibraryLoader_debugWait(JNIEnv *env, jclass cls) {
    say("libv debugWait: no debugger here, going on");
}
