/* Stand-in for the app's native library libApplication.so: not the app's code. It keeps the
 * application and prints a line for each call from com.drarovex.DrarovexGLActivity. */
#include <jni.h>

void say(const char *format, ...);

static jobject application;

JNIEXPORT void JNICALL Java_com_drarovex_BasicRuntimeApplication_nativeSetSharedApplication(
        JNIEnv *env, jclass cls, jobject app) {
    if (application != NULL) {
        (*env)->DeleteGlobalRef(env, application);
    }
    application = (*env)->NewGlobalRef(env, app);
    say("libApplication nativeSetSharedApplication");
}

#define ACTIVITY(name) JNICALL Java_com_drarovex_DrarovexGLActivity_##name

JNIEXPORT void ACTIVITY(run)(JNIEnv *env, jobject activity) {
    say("libApplication run");
}

JNIEXPORT jboolean ACTIVITY(onKeyUp)(JNIEnv *env, jobject activity, jint code, jobject event) {
    say("libApplication onKeyUp %d", code);
    return JNI_FALSE;
}

JNIEXPORT jboolean ACTIVITY(onKeyDown)(JNIEnv *env, jobject activity, jint code, jobject event) {
    say("libApplication onKeyDown %d", code);
    return JNI_FALSE;
}

JNIEXPORT void ACTIVITY(onActivityResult)(JNIEnv *env, jobject activity, jint request,
                                          jint result, jobject data) {
    say("libApplication onActivityResult %d %d", request, result);
}

JNIEXPORT void ACTIVITY(surfaceChanged)(JNIEnv *env, jobject activity, jobject holder,
                                        jint format, jint width, jint height) {
    say("libApplication surfaceChanged %d %dx%d", format, width, height);
}

JNIEXPORT void ACTIVITY(surfaceCreated)(JNIEnv *env, jobject activity, jobject holder) {
    say("libApplication surfaceCreated");
}

JNIEXPORT void ACTIVITY(surfaceDestroyed)(JNIEnv *env, jobject activity, jobject holder) {
    say("libApplication surfaceDestroyed");
}

JNIEXPORT void ACTIVITY(nativeOnDestroy)(JNIEnv *env, jobject activity) {
    say("libApplication nativeOnDestroy");
}

JNIEXPORT void ACTIVITY(nativeOnResume)(JNIEnv *env, jobject activity) {
    say("libApplication nativeOnResume");
}

JNIEXPORT void ACTIVITY(nativeOnPause)(JNIEnv *env, jobject activity) {
    say("libApplication nativeOnPause");
}

JNIEXPORT void ACTIVITY(nativeOnLowMemory)(JNIEnv *env, jobject activity) {
    say("libApplication nativeOnLowMemory");
}
