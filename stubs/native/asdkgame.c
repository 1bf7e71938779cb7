/*
 * Stand-in for a native game's side of com.renrinex.android.asdk.core.jni.* (the callbacks that a
 * C/C++ game implements): each callback prints one line with what it received.
 * Load it with System.loadLibrary("asdkgame").
 */
#include <jni.h>
#include <stdio.h>

static const char *chars(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_renrinex_android_asdk_core_jni_JNILogCallback_onASDKLog(
        JNIEnv *env, jobject thiz, jint level, jstring tag, jstring message) {
    const char *t = chars(env, tag), *m = chars(env, message);
    printf("onASDKLog %d %s %s\n", level, t, m);
    fflush(stdout);
    release(env, tag, t);
    release(env, message, m);
}

JNIEXPORT void JNICALL Java_com_renrinex_android_asdk_core_jni_JNIProductsGetListener_onProductGetSucceed(
        JNIEnv *env, jobject thiz, jint requestId, jobjectArray products) {
    printf("onProductGetSucceed %d", requestId);
    jsize n = products ? (*env)->GetArrayLength(env, products) : 0;
    for (jsize i = 0; i < n; i++) {
        jobject p = (*env)->GetObjectArrayElement(env, products, i);
        jmethodID getId = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p), "getId", "()Ljava/lang/String;");
        jstring id = (*env)->CallObjectMethod(env, p, getId);
        const char *c = chars(env, id);
        printf(" %s", c);
        release(env, id, c);
    }
    printf("\n");
    fflush(stdout);
}

static void failed(JNIEnv *env, const char *what, jint requestId, jstring errCode, jstring msg) {
    const char *e = chars(env, errCode), *m = chars(env, msg);
    printf("%s %d %s %s\n", what, requestId, e, m);
    fflush(stdout);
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
    printf("onPurchaseProductSucceed %d %s\n", requestId, o);
    fflush(stdout);
    release(env, orderId, o);
}

JNIEXPORT void JNICALL Java_com_renrinex_android_asdk_core_jni_JNIPurchaseProductListener_onPurchaseProductFailed(
        JNIEnv *env, jobject thiz, jint requestId, jstring errCode, jstring msg) {
    failed(env, "onPurchaseProductFailed", requestId, errCode, msg);
}
