/*
 * Stand-in for the native library gavesec, which can't be had: EncryptUtil's two natives.
 * nativeEncrypt: the lowercase hex MD5 digest of the string's UTF-8 bytes (the request's sign).
 * nativeAES: the string's UTF-8 bytes under AES-128-ECB with PKCS#7 padding, keyed by
 * GAVESEC_KEY (16 bytes), which the build passes in from stubs/gavesec.properties.
 */
#include <jni.h>
#include <stdlib.h>
#include <openssl/evp.h>

static jbyteArray utf8(JNIEnv *env, jstring str) {
    jclass cls = (*env)->GetObjectClass(env, str);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    return (jbyteArray) (*env)->CallObjectMethod(env, str, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jstring JNICALL Java_com_galvolin_utils_EncryptUtil_nativeEncrypt(JNIEnv *env, jclass cls, jstring str) {
    jbyteArray in = utf8(env, str);
    jsize len = (*env)->GetArrayLength(env, in);
    jbyte *bytes = (*env)->GetByteArrayElements(env, in, NULL);
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int mdLen = 0;
    char hex[2 * EVP_MAX_MD_SIZE + 1];
    EVP_Digest(bytes, len, md, &mdLen, EVP_md5(), NULL);
    (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
    for (unsigned int i = 0; i < mdLen; i++) {
        hex[2 * i] = "0123456789abcdef"[md[i] >> 4];
        hex[2 * i + 1] = "0123456789abcdef"[md[i] & 15];
    }
    hex[2 * mdLen] = 0;
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jbyteArray JNICALL Java_com_galvolin_utils_EncryptUtil_nativeAES(JNIEnv *env, jclass cls, jstring str) {
    jbyteArray in = utf8(env, str);
    jsize len = (*env)->GetArrayLength(env, in);
    jbyte *bytes = (*env)->GetByteArrayElements(env, in, NULL);
    unsigned char *out = malloc(len + 16);
    int outLen = 0, finalLen = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_EncryptInit_ex(ctx, EVP_aes_128_ecb(), NULL, (const unsigned char *) GAVESEC_KEY, NULL);
    EVP_EncryptUpdate(ctx, out, &outLen, (const unsigned char *) bytes, len);
    EVP_EncryptFinal_ex(ctx, out + outLen, &finalLen);
    EVP_CIPHER_CTX_free(ctx);
    (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, outLen + finalLen);
    (*env)->SetByteArrayRegion(env, result, 0, outLen + finalLen, (const jbyte *) out);
    free(out);
    return result;
}
