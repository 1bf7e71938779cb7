/*
 * Stand-in for libhydeviceid, the device-side native module of the device-id library (not
 * rebuilt). init() starts the module once and tells the listeners through NativeBridge.d;
 * getCDIDNative() derives a device id from the hardware answers of NativeBridge.b/c, and
 * getSDIDNative() an app-install id from the software answers, each as 16 hex digits (FNV-1a 64).
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>

static int started;

static uint64_t mix(uint64_t h, const char *s) {
    for (; *s; s++) {
        h ^= (unsigned char) *s;
        h *= 1099511628211ULL;
    }
    return h ^ '|';
}

static uint64_t mix_info(JNIEnv *env, jclass cls, uint64_t h, int code) {
    jmethodID b = (*env)->GetStaticMethodID(env, cls, "b", "(I)Ljava/lang/String;");
    jstring s = (jstring) (*env)->CallStaticObjectMethod(env, cls, b, code);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (s == NULL) return mix(h, "");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    h = mix(h, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    (*env)->DeleteLocalRef(env, s);
    return h;
}

static uint64_t mix_number(JNIEnv *env, jclass cls, uint64_t h, int code) {
    jmethodID c = (*env)->GetStaticMethodID(env, cls, "c", "(I)J");
    char buf[32];
    jlong v = (*env)->CallStaticLongMethod(env, cls, c, code);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    snprintf(buf, sizeof buf, "%lld", (long long) v);
    return mix(h, buf);
}

static jstring hex(JNIEnv *env, uint64_t h) {
    char buf[17];
    snprintf(buf, sizeof buf, "%016llx", (unsigned long long) h);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT void JNICALL Java_com_dallevex_security_hydeviceid_NativeBridge_init(JNIEnv *env, jclass cls) {
    if (started) return;
    started = 1;
    jmethodID d = (*env)->GetStaticMethodID(env, cls, "d", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, d, (*env)->NewStringUTF(env, "init"));
}

JNIEXPORT jstring JNICALL Java_com_dallevex_security_hydeviceid_NativeBridge_getCDIDNative(JNIEnv *env, jclass cls) {
    static const int infos[] = {14, 15, 16, 17, 18, 19, 300};
    static const int numbers[] = {3, 5, 21, 22};
    uint64_t h = 14695981039346656037ULL;
    for (unsigned i = 0; i < sizeof infos / sizeof *infos; i++) h = mix_info(env, cls, h, infos[i]);
    for (unsigned i = 0; i < sizeof numbers / sizeof *numbers; i++) h = mix_number(env, cls, h, numbers[i]);
    return hex(env, h);
}

JNIEXPORT jstring JNICALL Java_com_dallevex_security_hydeviceid_NativeBridge_getSDIDNative(JNIEnv *env, jclass cls) {
    static const int infos[] = {205, 304, 305};
    uint64_t h = 14695981039346656037ULL;
    for (unsigned i = 0; i < sizeof infos / sizeof *infos; i++) h = mix_info(env, cls, h, infos[i]);
    return hex(env, h);
}
