/*
 * Stand-in for a native game's side of com.renrinex.android.asdk.core.jni.* (the callbacks that a
 * C/C++ game implements): each callback prints one line with what it received.
 * Load it with System.loadLibrary("asdkgame").
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static const char *chars(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Prints one line through the JVM's System.out, so that it comes in order with the game's own lines. */
static void say(JNIEnv *env, const char *format, ...) {
    char line[4096];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_renrinex_android_asdk_core_jni_JNILogCallback_onASDKLog(
        JNIEnv *env, jobject thiz, jint level, jstring tag, jstring message) {
    const char *t = chars(env, tag), *m = chars(env, message);
    say(env, "onASDKLog %d %s %s", level, t, m);
    release(env, tag, t);
    release(env, message, m);
}

JNIEXPORT void JNICALL Java_com_renrinex_android_asdk_core_jni_JNIProductsGetListener_onProductGetSucceed(
        JNIEnv *env, jobject thiz, jint requestId, jobjectArray products) {
    char ids[2048] = "";
    size_t used = 0;
    jsize n = products ? (*env)->GetArrayLength(env, products) : 0;
    for (jsize i = 0; i < n; i++) {
        jobject p = (*env)->GetObjectArrayElement(env, products, i);
        jmethodID getId = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p), "getId", "()Ljava/lang/String;");
        jstring id = (*env)->CallObjectMethod(env, p, getId);
        const char *c = chars(env, id);
        if (used < sizeof ids) used += snprintf(ids + used, sizeof ids - used, " %s", c);
        release(env, id, c);
    }
    say(env, "onProductGetSucceed %d%s", requestId, ids);
}

static void failed(JNIEnv *env, const char *what, jint requestId, jstring errCode, jstring msg) {
    const char *e = chars(env, errCode), *m = chars(env, msg);
    say(env, "%s %d %s %s", what, requestId, e, m);
    release(env, errCode, e);
    release(env, msg, m);
}

JNIEXPORT void JNICALL Java_com_renrinex_android_asdk_core_jni_JNIProductsGetListener_onProductGetFailed(
        JNIEnv *env, jobject thiz, jint requestId, jstring errCode, jstring msg) {
    failed(env, "onProductGetFailed", requestId, errCode, msg);
}

JNIEXPORT void JNICALL Java_com_renrinex_android_asdk_core_jni_JNIPurchaseProductListener_onPurchaseProductSucceed(
        JNIEnv *env, jobject thiz, jint requestId, jstring orderId) {
    const char *o = chars(env, orderId);
    say(env, "onPurchaseProductSucceed %d %s", requestId, o);
    release(env, orderId, o);
}

JNIEXPORT void JNICALL Java_com_renrinex_android_asdk_core_jni_JNIPurchaseProductListener_onPurchaseProductFailed(
        JNIEnv *env, jobject thiz, jint requestId, jstring errCode, jstring msg) {
    failed(env, "onPurchaseProductFailed", requestId, errCode, msg);
}
