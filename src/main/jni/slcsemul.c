/*
 * Label commands of com.bixolon.commonlib.emul.SLCSEmul. Each Add* call appends one line: the
 * command code, the arguments in order separated by commas, text in single quotes, then CR LF.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *buffer = NULL;
static size_t used = 0;

/* Appends the formatted line and returns the number of bytes buffered. */
static jlong add_line(const char *format, ...)
{
    va_list args;
    va_start(args, format);
    int length = vsnprintf(NULL, 0, format, args);
    va_end(args);

    pthread_mutex_lock(&lock);
    buffer = realloc(buffer, used + length + 1);
    va_start(args, format);
    vsnprintf(buffer + used, length + 1, format, args);
    va_end(args);
    used += length;
    jlong total = (jlong)used;
    pthread_mutex_unlock(&lock);
    return total;
}

/* The first count characters of text, as UTF-8; the caller frees it. */
static char *text_prefix(JNIEnv *env, jstring text, jint count)
{
    jsize length = text != NULL ? (*env)->GetStringLength(env, text) : 0;
    if (count < 0) count = 0;
    if (count > length) count = length;
    char *prefix = calloc(1, 3 * (size_t)count + 1);
    if (count > 0) (*env)->GetStringUTFRegion(env, text, 0, count, prefix);
    return prefix;
}

JNIEXPORT jlong JNICALL
Java_com_bixolon_commonlib_emul_SLCSEmul_AddSetMargin(JNIEnv *env, jobject obj, jint left, jint right)
{
    return add_line("SM%d,%d\r\n", left, right);
}

JNIEXPORT jlong JNICALL
Java_com_bixolon_commonlib_emul_SLCSEmul_AddSetPaperWidth(JNIEnv *env, jobject obj, jint paperWidth)
{
    return add_line("SW%d\r\n", paperWidth);
}

JNIEXPORT jlong JNICALL
Java_com_bixolon_commonlib_emul_SLCSEmul_AddPrints(JNIEnv *env, jobject obj, jint print, jint lineSpacing)
{
    return add_line("P%d,%d\r\n", print, lineSpacing);
}

JNIEXPORT jlong JNICALL
Java_com_bixolon_commonlib_emul_SLCSEmul_AddGetInformation(JNIEnv *env, jobject obj, jint infoCode)
{
    return add_line("^I%d\r\n", infoCode);
}

JNIEXPORT jlong JNICALL
Java_com_bixolon_commonlib_emul_SLCSEmul_AddSetPaperLength(JNIEnv *env, jobject obj, jint paperLength,
                                                          jint paperOffset, jint direction, jint cwSpace)
{
    return add_line("SL%d,%d,%d,%d\r\n", paperLength, paperOffset, direction, cwSpace);
}

JNIEXPORT jlong JNICALL
Java_com_bixolon_commonlib_emul_SLCSEmul_AddDeviceFont(JNIEnv *env, jobject obj, jint code, jint width,
                                                      jbyte italic, jint direction, jint bold,
                                                      jstring pFontName, jint nNameSize, jbyte level1,
                                                      jbyte level2, jbyte level3, jstring pBuffer,
                                                      jint nBufferSize)
{
    char *fontName = text_prefix(env, pFontName, nNameSize);
    char *text = text_prefix(env, pBuffer, nBufferSize);
    jlong total = add_line("T%d,%d,%d,%d,%d,'%s',%d,%d,%d,%d,'%s',%d\r\n", code, width, italic,
                           direction, bold, fontName, nNameSize, level1, level2, level3, text,
                           nBufferSize);
    free(fontName);
    free(text);
    return total;
}

/* Returns every buffered byte and empties the buffer. */
JNIEXPORT jbyteArray JNICALL
Java_com_bixolon_commonlib_emul_SLCSEmul_PopAll(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    jbyteArray result = (*env)->NewByteArray(env, (jsize)used);
    if (used > 0) (*env)->SetByteArrayRegion(env, result, 0, (jsize)used, (jbyte *)buffer);
    free(buffer);
    buffer = NULL;
    used = 0;
    pthread_mutex_unlock(&lock);
    return result;
}
