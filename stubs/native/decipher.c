/*
 * Stand-in for the app's native "decipher" library (EB20 store DRM), which cannot be had here. It lets
 * crypto/EB20Decipher load, so books without the EB20 header pass through as the code does, and gives:
 *   getRequestId(byte[]): an id named from the bytes it is given (a name-based UUID), which the PDF
 *     reader hands to DocumentAuthenticator; the "pdf" stand-in unlocks nothing with it.
 *   decipher(byte[], byte[]): deciphering EB20 books is DRM, which is not rebuilt: it always refuses
 *     (throws), so such a book ends in the reader's error path.
 * Built for this machine by the pom (gcc) into target/native, which the tests put on java.library.path.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_evderio_ebookreader_crypto_EB20Decipher_getRequestId(JNIEnv *env, jclass cls, jbyteArray bytes)
{
    jclass uuidClass = (*env)->FindClass(env, "java/util/UUID");
    jmethodID fromBytes = (*env)->GetStaticMethodID(env, uuidClass, "nameUUIDFromBytes", "([B)Ljava/util/UUID;");
    jmethodID toString = (*env)->GetMethodID(env, uuidClass, "toString", "()Ljava/lang/String;");
    jobject uuid = (*env)->CallStaticObjectMethod(env, uuidClass, fromBytes, bytes);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    return (jstring) (*env)->CallObjectMethod(env, uuid, toString);
}

JNIEXPORT jbyteArray JNICALL
Java_com_evderio_ebookreader_crypto_EB20Decipher_decipher(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key)
{
    jclass error = (*env)->FindClass(env, "java/lang/UnsupportedOperationException");
    (*env)->ThrowNew(env, error, "EB20 deciphering is not available");
    return NULL;
}
