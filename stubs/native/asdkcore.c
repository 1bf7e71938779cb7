/*
 * Stand-in for libasdkcore, the native library that com.renrinex.android.asdk.core.NetCore loads.
 * It does NOT encrypt: the key/iv arguments are carried but unused. Requests are Base64(gzip(data)),
 * responses gunzip(Base64(value)); sign is HMAC-SHA256 (javax.crypto.Mac); initContext checks the
 * SHA-1 of the app's first signing certificate against the two hashes that init_asdk gives.
 * The stand-in server (stubs/server/standin) mirrors this encoding.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static jstring fail(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (c) (*env)->ThrowNew(env, c, msg);
    return NULL;
}

static int b64val(int c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+' || c == '-') return 62;
    if (c == '/' || c == '_') return 63;
    return -1;
}

/* gzip(data) as Base64 (standard alphabet, padded, no line breaks) */
static jstring encode(JNIEnv *env, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    z_stream z;
    memset(&z, 0, sizeof z);
    deflateInit2(&z, Z_DEFAULT_COMPRESSION, Z_DEFLATED, 31, 8, Z_DEFAULT_STRATEGY);
    uLong cap = deflateBound(&z, n);
    unsigned char *gz = malloc(cap);
    z.next_in = (Bytef *) in;
    z.avail_in = n;
    z.next_out = gz;
    z.avail_out = cap;
    deflate(&z, Z_FINISH);
    size_t len = z.total_out;
    deflateEnd(&z);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);

    char *out = malloc((len + 2) / 3 * 4 + 1), *o = out;
    for (size_t i = 0; i < len; i += 3) {
        unsigned v = gz[i] << 16 | (i + 1 < len ? gz[i + 1] << 8 : 0) | (i + 2 < len ? gz[i + 2] : 0);
        *o++ = B64[v >> 18 & 63];
        *o++ = B64[v >> 12 & 63];
        *o++ = i + 1 < len ? B64[v >> 6 & 63] : '=';
        *o++ = i + 2 < len ? B64[v & 63] : '=';
    }
    *o = 0;
    free(gz);
    jstring s = (*env)->NewStringUTF(env, out);
    free(out);
    return s;
}

/* gunzip(Base64 value) as new String(bytes, UTF_8) */
static jstring decode(JNIEnv *env, jstring value) {
    if (value == NULL) return fail(env, "response value is null");
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    size_t n = strlen(s);
    unsigned char *raw = malloc(n / 4 * 3 + 3);
    size_t len = 0;
    unsigned acc = 0;
    int bits = 0;
    for (size_t i = 0; i < n; i++) {
        int v = b64val((unsigned char) s[i]);
        if (v < 0) continue; /* padding and line breaks */
        acc = acc << 6 | v;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            raw[len++] = acc >> bits & 0xff;
        }
    }
    (*env)->ReleaseStringUTFChars(env, value, s);

    z_stream z;
    memset(&z, 0, sizeof z);
    inflateInit2(&z, 47);
    size_t cap = len * 4 + 64;
    unsigned char *out = malloc(cap);
    z.next_in = raw;
    z.avail_in = len;
    int rc;
    do {
        if (z.total_out == cap) out = realloc(out, cap *= 2);
        z.next_out = out + z.total_out;
        z.avail_out = cap - z.total_out;
        rc = inflate(&z, Z_NO_FLUSH);
    } while (rc == Z_OK);
    size_t outLen = z.total_out;
    inflateEnd(&z);
    free(raw);
    if (rc != Z_STREAM_END) {
        free(out);
        return fail(env, "response value is not Base64 of gzip data");
    }

    jbyteArray bytes = (*env)->NewByteArray(env, outLen);
    (*env)->SetByteArrayRegion(env, bytes, 0, outLen, (jbyte *) out);
    free(out);
    jclass strCls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, strCls, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, strCls, ctor, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jstring JNICALL Java_com_renrinex_android_asdk_core_NetCore_getInitGZipRequestString(
        JNIEnv *env, jobject thiz, jbyteArray data, jbyteArray key) {
    return encode(env, data);
}

JNIEXPORT jstring JNICALL Java_com_renrinex_android_asdk_core_NetCore_getGZipRequestString(
        JNIEnv *env, jobject thiz, jbyteArray data, jbyteArray key) {
    return encode(env, data);
}

JNIEXPORT jstring JNICALL Java_com_renrinex_android_asdk_core_NetCore_getInitGZipResponseString(
        JNIEnv *env, jobject thiz, jstring data, jstring key) {
    return decode(env, data);
}

JNIEXPORT jstring JNICALL Java_com_renrinex_android_asdk_core_NetCore_getGZipResponseString(
        JNIEnv *env, jobject thiz, jstring data, jstring key) {
    return decode(env, data);
}

/* HMAC-SHA256 of data with the UTF-8 bytes of key */
JNIEXPORT jbyteArray JNICALL Java_com_renrinex_android_asdk_core_NetCore_sign(
        JNIEnv *env, jobject thiz, jbyteArray data, jstring key) {
    jclass strCls = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, strCls, "getBytes", "(Ljava/lang/String;)[B");
    jstring alg = (*env)->NewStringUTF(env, "HmacSHA256");
    jobject keyBytes = (*env)->CallObjectMethod(env, key, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    jclass specCls = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jobject spec = (*env)->NewObject(env, specCls,
            (*env)->GetMethodID(env, specCls, "<init>", "([BLjava/lang/String;)V"), keyBytes, alg);
    jclass macCls = (*env)->FindClass(env, "javax/crypto/Mac");
    jobject mac = (*env)->CallStaticObjectMethod(env, macCls,
            (*env)->GetStaticMethodID(env, macCls, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Mac;"), alg);
    if ((*env)->ExceptionCheck(env)) return NULL;
    (*env)->CallVoidMethod(env, mac, (*env)->GetMethodID(env, macCls, "init", "(Ljava/security/Key;)V"), spec);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return (*env)->CallObjectMethod(env, mac, (*env)->GetMethodID(env, macCls, "doFinal", "([B)[B"), data);
}

/*
 * Lowercase-hex SHA-1 of the first signing certificate of the context's package; NULL when it
 * equals apkSign or debugApkSign, else an error message.
 */
JNIEXPORT jstring JNICALL Java_com_renrinex_android_asdk_core_NetCore_initContext(
        JNIEnv *env, jobject thiz, jobject context, jstring apkSign, jstring debugApkSign) {
    jclass ctxCls = (*env)->GetObjectClass(env, context);
    jobject pm = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, ctxCls, "getPackageManager", "()Landroid/content/pm/PackageManager;"));
    jobject pkg = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, ctxCls, "getPackageName", "()Ljava/lang/String;"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jobject info = (*env)->CallObjectMethod(env, pm,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, pm), "getPackageInfo",
                    "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;"), pkg, 64 /* GET_SIGNATURES */);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jobjectArray sigs = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env,
            (*env)->GetObjectClass(env, info), "signatures", "[Landroid/content/pm/Signature;"));
    if (sigs == NULL || (*env)->GetArrayLength(env, sigs) == 0) return (*env)->NewStringUTF(env, "apk not signed");
    jobject sig = (*env)->GetObjectArrayElement(env, sigs, 0);
    jbyteArray cert = (*env)->CallObjectMethod(env, sig,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sig), "toByteArray", "()[B"));

    jclass mdCls = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject md = (*env)->CallStaticObjectMethod(env, mdCls, (*env)->GetStaticMethodID(env, mdCls,
            "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"), (*env)->NewStringUTF(env, "SHA-1"));
    jbyteArray digest = (*env)->CallObjectMethod(env, md,
            (*env)->GetMethodID(env, mdCls, "digest", "([B)[B"), cert);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyte d[20];
    (*env)->GetByteArrayRegion(env, digest, 0, 20, d);
    char hex[41];
    for (int i = 0; i < 20; i++) {
        hex[2 * i] = "0123456789abcdef"[(d[i] >> 4) & 15];
        hex[2 * i + 1] = "0123456789abcdef"[d[i] & 15];
    }
    hex[40] = 0;

    jstring expected[2] = {apkSign, debugApkSign};
    for (int i = 0; i < 2; i++) {
        if (expected[i] == NULL) continue;
        const char *e = (*env)->GetStringUTFChars(env, expected[i], NULL);
        int same = strcmp(e, hex) == 0;
        (*env)->ReleaseStringUTFChars(env, expected[i], e);
        if (same) return NULL;
    }
    return (*env)->NewStringUTF(env, "apk sign mismatch");
}
