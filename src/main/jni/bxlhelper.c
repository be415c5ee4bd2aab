/* Byte helpers of com.bixolon.commonlib.common.BXLHelper. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static int hex_digit(char c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return 0;
}

/* "1A2B" gives {0x1A, 0x2B}: two hex digits a byte, either case. */
JNIEXPORT jbyteArray JNICALL
Java_com_bixolon_commonlib_common_BXLHelper_HexStr2Hex(JNIEnv *env, jclass cls, jstring strHex)
{
    if (strHex == NULL) return NULL;
    const char *hex = (*env)->GetStringUTFChars(env, strHex, NULL);
    jsize count = (jsize)(strlen(hex) / 2);
    jbyte *bytes = malloc(count > 0 ? count : 1);
    for (jsize i = 0; i < count; i++)
        bytes[i] = (jbyte)((hex_digit(hex[2 * i]) << 4) | hex_digit(hex[2 * i + 1]));
    (*env)->ReleaseStringUTFChars(env, strHex, hex);

    jbyteArray result = (*env)->NewByteArray(env, count);
    (*env)->SetByteArrayRegion(env, result, 0, count, bytes);
    free(bytes);
    return result;
}

/* The string's decimal value. */
JNIEXPORT jint JNICALL
Java_com_bixolon_commonlib_common_BXLHelper_ToInt(JNIEnv *env, jclass cls, jstring strIn)
{
    if (strIn == NULL) return 0;
    const char *text = (*env)->GetStringUTFChars(env, strIn, NULL);
    jint value = (jint)strtol(text, NULL, 10);
    (*env)->ReleaseStringUTFChars(env, strIn, text);
    return value;
}

/* A new array of nDestLen bytes holding the source's first bytes, zero past its end. */
JNIEXPORT jbyteArray JNICALL
Java_com_bixolon_commonlib_common_BXLHelper_Copy___3BI(JNIEnv *env, jclass cls, jbyteArray src, jint nDestLen)
{
    if (nDestLen < 0) return NULL;
    jsize srcLen = src != NULL ? (*env)->GetArrayLength(env, src) : 0;
    jsize count = srcLen < nDestLen ? srcLen : nDestLen;
    jbyteArray result = (*env)->NewByteArray(env, nDestLen);
    if (count > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, src, NULL);
        (*env)->SetByteArrayRegion(env, result, 0, count, bytes);
        (*env)->ReleaseByteArrayElements(env, src, bytes, JNI_ABORT);
    }
    return result;
}

/* The length bytes from offset, or NULL when they don't lie within srcLen and the array. */
JNIEXPORT jbyteArray JNICALL
Java_com_bixolon_commonlib_common_BXLHelper_Copy___3BIII(JNIEnv *env, jclass cls, jbyteArray src,
                                                         jint srcLen, jint offset, jint length)
{
    if (src == NULL || offset < 0 || length < 0) return NULL;
    jsize arrayLen = (*env)->GetArrayLength(env, src);
    if ((jlong)offset + length > srcLen || (jlong)offset + length > arrayLen) return NULL;

    jbyteArray result = (*env)->NewByteArray(env, length);
    jbyte *bytes = (*env)->GetByteArrayElements(env, src, NULL);
    (*env)->SetByteArrayRegion(env, result, 0, length, bytes + offset);
    (*env)->ReleaseByteArrayElements(env, src, bytes, JNI_ABORT);
    return result;
}
