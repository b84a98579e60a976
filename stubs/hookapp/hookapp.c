/*
 * Stand-in for libhookapp, the device-side hook library that AppHooker loads. On a device it makes
 * the game run from base_apk and libs/; here Run prints the four paths it was handed and returns.
 */
#include <jni.h>
#include <stdio.h>

static void print_path(JNIEnv *env, const char *name, jstring value) {
    const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    fprintf(stderr, " %s=%s", name, text ? text : "null");
    if (text) {
        (*env)->ReleaseStringUTFChars(env, value, text);
    }
}

JNIEXPORT void JNICALL Java_com_galrovio_m68_AppHooker_Run(JNIEnv *env, jclass cls,
        jstring injectApkPath, jstring nativeLibDir, jstring appArchiveFile, jstring nativeLibArchiveDir) {
    fprintf(stderr, "hookapp Run:");
    print_path(env, "injectApkPath", injectApkPath);
    print_path(env, "nativeLibDir", nativeLibDir);
    print_path(env, "appArchiveFile", appArchiveFile);
    print_path(env, "nativeLibArchiveDir", nativeLibArchiveDir);
    fprintf(stderr, "\n");
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_galrovio_m68_AppHooker_Release(JNIEnv *env, jclass cls) {
}
