/*
 * Log output of com.bixolon.commonlib.log.LogService: console lines go to android.util.Log,
 * file lines are appended to logPath/fileName.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>

#define PRIORITY_VERBOSE 2
#define PRIORITY_DEBUG 3
#define PRIORITY_INFO 4
#define PRIORITY_WARN 5
#define PRIORITY_ERROR 6

#define DEFAULT_LOG_PATH "/sdcard/bixolon"
#define DEFAULT_LOG_FILE "BxlLog.log"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int consoleEnable = 0;
static int fileEnable = 0;
static int binaryEnable = 0;
static int logLevel = 0;
static int dumpTx = 0;
static int dumpRx = 0;
static long maxFileKb = 0;
static char logFile[4096] = DEFAULT_LOG_PATH "/" DEFAULT_LOG_FILE;

/* android.util.Log.println, looked up on first use; callers hold the lock. */
static jclass logClass = NULL;
static jmethodID logPrintln = NULL;

static void console_line(JNIEnv *env, int priority, jstring tag, const char *msg)
{
    if (logClass == NULL) {
        jclass log = (*env)->FindClass(env, "android/util/Log");
        if (log == NULL) return;
        logPrintln = (*env)->GetStaticMethodID(env, log, "println",
                                               "(ILjava/lang/String;Ljava/lang/String;)I");
        logClass = (*env)->NewGlobalRef(env, log);
        (*env)->DeleteLocalRef(env, log);
    }
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, logClass, logPrintln, priority, tag, text);
    (*env)->DeleteLocalRef(env, text);
}

/* Appends one line; a file past maxFileKb is first renamed to <file>.<time> and begun anew. */
static void file_line(int priority, const char *tag, const char *msg)
{
    struct timeval now;
    struct tm local;
    char stamp[32];
    struct stat st;

    gettimeofday(&now, NULL);
    localtime_r(&now.tv_sec, &local);
    if (maxFileKb > 0 && stat(logFile, &st) == 0 && st.st_size >= maxFileKb * 1024) {
        char old[4200];
        strftime(stamp, sizeof stamp, "%Y%m%d%H%M%S", &local);
        snprintf(old, sizeof old, "%s.%s", logFile, stamp);
        rename(logFile, old);
    }
    FILE *file = fopen(logFile, "a");
    if (file == NULL) return;
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", &local);
    fprintf(file, "%s.%03ld %c/%s: %s\n", stamp, (long)(now.tv_usec / 1000),
            "??VDIWE"[priority], tag, msg);
    fclose(file);
}

static void output(JNIEnv *env, int priority, jstring tag, const char *msg)
{
    if (consoleEnable) console_line(env, priority, tag, msg);
    if (fileEnable) {
        const char *tagText = tag != NULL ? (*env)->GetStringUTFChars(env, tag, NULL) : "";
        file_line(priority, tagText, msg);
        if (tag != NULL) (*env)->ReleaseStringUTFChars(env, tag, tagText);
    }
}

static void log_message(JNIEnv *env, int priority, jint level, jstring tag, jstring msg)
{
    pthread_mutex_lock(&lock);
    if (logLevel > 0 && level <= logLevel && msg != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, msg, NULL);
        output(env, priority, tag, text);
        (*env)->ReleaseStringUTFChars(env, msg, text);
    }
    pthread_mutex_unlock(&lock);
}

/* Writes the bytes as hex, "(N bytes) 1B 40 ...", when binary logging and the direction are on. */
static void dump(JNIEnv *env, int enabled, jstring tag, jbyteArray buffer, jint length)
{
    pthread_mutex_lock(&lock);
    if (binaryEnable && enabled && buffer != NULL) {
        jsize size = (*env)->GetArrayLength(env, buffer);
        if (length < 0 || length > size) length = size;
        jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
        char *text = malloc(32 + 3 * (size_t)length);
        int pos = sprintf(text, "(%d bytes)", (int)length);
        for (jint i = 0; i < length; i++)
            pos += sprintf(text + pos, " %02X", (unsigned char)bytes[i]);
        (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
        output(env, PRIORITY_DEBUG, tag, text);
        free(text);
    }
    pthread_mutex_unlock(&lock);
}

/* Removes the path's log files (those named after the log file) older than days. */
static void delete_old_files(const char *path, const char *fileName, int days)
{
    DIR *dir = opendir(path);
    if (dir == NULL) return;
    time_t limit = time(NULL) - (time_t)days * 24 * 60 * 60;
    struct dirent *entry;
    char name[4200];
    struct stat st;
    while ((entry = readdir(dir)) != NULL) {
        if (strncmp(entry->d_name, fileName, strlen(fileName)) != 0) continue;
        snprintf(name, sizeof name, "%s/%s", path, entry->d_name);
        if (stat(name, &st) == 0 && S_ISREG(st.st_mode) && st.st_mtime < limit) remove(name);
    }
    closedir(dir);
}

/* Keeps the outputs, the level and the log file, making the file's folder when file output is on. */
static void init(jboolean console, jboolean file, jint level, const char *path, const char *name)
{
    consoleEnable = console;
    fileEnable = file;
    logLevel = level;
    snprintf(logFile, sizeof logFile, "%s/%s", path, name);
    if (file) mkdir(path, 0775);
}

#define LOG_FUNCTION(NAME, PRIORITY)                                                         \
    JNIEXPORT void JNICALL Java_com_bixolon_commonlib_log_LogService_##NAME(                 \
        JNIEnv *env, jclass cls, jint level, jstring tag, jstring msg)                       \
    {                                                                                        \
        log_message(env, PRIORITY, level, tag, msg);                                         \
    }

LOG_FUNCTION(LogV, PRIORITY_VERBOSE)
LOG_FUNCTION(LogD, PRIORITY_DEBUG)
LOG_FUNCTION(LogI, PRIORITY_INFO)
LOG_FUNCTION(LogW, PRIORITY_WARN)
LOG_FUNCTION(LogE, PRIORITY_ERROR)

JNIEXPORT void JNICALL
Java_com_bixolon_commonlib_log_LogService_DumpTx(JNIEnv *env, jclass cls, jstring tag, jbyteArray buffer, jint length)
{
    dump(env, dumpTx, tag, buffer, length);
}

JNIEXPORT void JNICALL
Java_com_bixolon_commonlib_log_LogService_DumpRx(JNIEnv *env, jclass cls, jstring tag, jbyteArray buffer, jint length)
{
    dump(env, dumpRx, tag, buffer, length);
}

JNIEXPORT void JNICALL
Java_com_bixolon_commonlib_log_LogService_SetBinaryLogEnable(JNIEnv *env, jclass cls, jboolean enable)
{
    pthread_mutex_lock(&lock);
    binaryEnable = enable;
    pthread_mutex_unlock(&lock);
}

/* Logs to DEFAULT_LOG_PATH/DEFAULT_LOG_FILE. */
JNIEXPORT void JNICALL
Java_com_bixolon_commonlib_log_LogService_InitDebugLog__ZZI(JNIEnv *env, jclass cls, jboolean console,
                                                           jboolean file, jint level)
{
    pthread_mutex_lock(&lock);
    init(console, file, level, DEFAULT_LOG_PATH, DEFAULT_LOG_FILE);
    pthread_mutex_unlock(&lock);
}

/* fileSize is in kilobytes (0: no bound), timeLimit in days (0: nothing is removed). */
JNIEXPORT void JNICALL
Java_com_bixolon_commonlib_log_LogService_InitDebugLog__ZZIIIIILjava_lang_String_2Ljava_lang_String_2(
    JNIEnv *env, jclass cls, jboolean console, jboolean file, jint level, jint tx, jint rx,
    jint fileSize, jint timeLimit, jstring logPath, jstring fileName)
{
    const char *path = (*env)->GetStringUTFChars(env, logPath, NULL);
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    pthread_mutex_lock(&lock);
    init(console, file, level, path, name);
    dumpTx = tx;
    dumpRx = rx;
    maxFileKb = fileSize;
    if (timeLimit > 0) delete_old_files(path, name, timeLimit);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, logPath, path);
    (*env)->ReleaseStringUTFChars(env, fileName, name);
}
