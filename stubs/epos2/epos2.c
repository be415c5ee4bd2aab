/*
 * STAND-IN for the printer's own driver library behind com.epson.epos2.printer.LFCPrinter and
 * CommonPrinter, which can't be had here; the printer itself is a device. Written from those
 * callers only: a handle per printer, a real TCP connection to the target "TCP:<host>[:<port>]"
 * (port 9100 when none is given), a status that follows that connection, and the send callbacks.
 * No printer commands are made or sent.
 *
 * Statuses: 0 success, 1 bad parameter or malformed target, 2 connection refused or host unknown,
 * 3 timed out, 5 zero or freed handle, 6 not connected (or, for connect, already connected).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define ST_SUCCESS 0
#define ST_PARAM 1
#define ST_CONNECT 2
#define ST_TIMEOUT 3
#define ST_HANDLE 5
#define ST_NOT_CONNECTED 6

#define DEFAULT_PORT "9100"
#define MAX_PRINTERS 16
#define EVENT_REMOVAL_WAIT_PAPER 16

typedef struct {
    int used;
    int fd;
    int interval;
} Printer;

static Printer printers[MAX_PRINTERS];

/* A handle is its slot's index plus one, so that 0 is never a handle. */
static Printer *printer_of(jlong handle)
{
    if (handle < 1 || handle > MAX_PRINTERS || !printers[handle - 1].used) return NULL;
    return &printers[handle - 1];
}

/* The connection counts while the peer has not closed it. */
static int is_connected(Printer *printer)
{
    if (printer == NULL || printer->fd < 0) return 0;
    struct pollfd waiting = { .fd = printer->fd, .events = POLLIN };
    if (poll(&waiting, 1, 0) < 0 || (waiting.revents & (POLLERR | POLLHUP | POLLNVAL))) return 0;
    char next;
    return !(waiting.revents & POLLIN) || recv(printer->fd, &next, 1, MSG_PEEK | MSG_DONTWAIT) > 0;
}

static void close_connection(Printer *printer)
{
    if (printer->fd >= 0) close(printer->fd);
    printer->fd = -1;
}

JNIEXPORT jint JNICALL
Java_com_epson_epos2_printer_LFCPrinter_nativeEpos2CreateHandle(JNIEnv *env, jobject obj, jint series,
                                                               jint lang, jlongArray handle)
{
    if (handle == NULL || (*env)->GetArrayLength(env, handle) < 1) return ST_PARAM;
    for (jlong i = 0; i < MAX_PRINTERS; i++) {
        if (!printers[i].used) {
            printers[i] = (Printer){ .used = 1, .fd = -1, .interval = 0 };
            jlong value = i + 1;
            (*env)->SetLongArrayRegion(env, handle, 0, 1, &value);
            return ST_SUCCESS;
        }
    }
    return ST_HANDLE;
}

JNIEXPORT jint JNICALL
Java_com_epson_epos2_printer_LFCPrinter_nativeEpos2DestroyHandle(JNIEnv *env, jobject obj, jlong handle)
{
    Printer *printer = printer_of(handle);
    if (printer == NULL) return ST_HANDLE;
    close_connection(printer);
    printer->used = 0;
    return ST_SUCCESS;
}

/* Opens a TCP connection to "TCP:<host>[:<port>]" within timeout ms. */
JNIEXPORT jint JNICALL
Java_com_epson_epos2_printer_LFCPrinter_nativeEpos2Connect(JNIEnv *env, jobject obj, jlong handle,
                                                          jstring target, jlong timeout, jobject context)
{
    Printer *printer = printer_of(handle);
    if (printer == NULL) return ST_HANDLE;
    if (printer->fd >= 0) return ST_NOT_CONNECTED;
    if (target == NULL) return ST_PARAM;

    char host[256];
    char port[16] = DEFAULT_PORT;
    const char *text = (*env)->GetStringUTFChars(env, target, NULL);
    int fields = sscanf(text, "TCP:%255[^:]:%15[0-9]", host, port);
    int whole = fields >= 1 && strncmp(text, "TCP:", 4) == 0
                && strlen(text) == 4 + strlen(host) + (fields == 2 ? 1 + strlen(port) : 0);
    (*env)->ReleaseStringUTFChars(env, target, text);
    if (!whole) return ST_PARAM;

    struct addrinfo hints = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM };
    struct addrinfo *found = NULL;
    if (getaddrinfo(host, port, &hints, &found) != 0) return ST_CONNECT;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    fcntl(fd, F_SETFL, O_NONBLOCK);
    int status = ST_SUCCESS;
    if (connect(fd, found->ai_addr, found->ai_addrlen) != 0) {
        struct pollfd waiting = { .fd = fd, .events = POLLOUT };
        int error = 0;
        socklen_t length = sizeof error;
        if (errno != EINPROGRESS) {
            status = ST_CONNECT;
        } else if (poll(&waiting, 1, timeout > 0 ? (int)timeout : -1) != 1) {
            status = ST_TIMEOUT;
        } else {
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &length);
            status = error == 0 ? ST_SUCCESS : ST_CONNECT;
        }
    }
    freeaddrinfo(found);
    if (status != ST_SUCCESS) {
        close(fd);
        return status;
    }
    fcntl(fd, F_SETFL, 0);
    printer->fd = fd;
    return ST_SUCCESS;
}

JNIEXPORT jint JNICALL
Java_com_epson_epos2_printer_LFCPrinter_nativeEpos2Disconnect(JNIEnv *env, jobject obj, jlong handle)
{
    Printer *printer = printer_of(handle);
    if (printer == NULL) return ST_HANDLE;
    if (printer->fd < 0) return ST_NOT_CONNECTED;
    close_connection(printer);
    return ST_SUCCESS;
}

/* Connection and online are 1 while connected, else 0; the other values are 0. */
static jobject status_info(JNIEnv *env, Printer *printer)
{
    jclass type = (*env)->FindClass(env, "com/epson/epos2/printer/LFCPrinterStatusInfo");
    jobject info = (*env)->AllocObject(env, type);
    int connected = is_connected(printer);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, type, "connection", "I"), connected);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, type, "online", "I"), connected);
    return info;
}

JNIEXPORT jobject JNICALL
Java_com_epson_epos2_printer_LFCPrinter_nativeEpos2GetStatus(JNIEnv *env, jobject obj, jlong handle)
{
    Printer *printer = printer_of(handle);
    return printer == NULL ? NULL : status_info(env, printer);
}

/*
 * On a connected printer: onSendComplete(0, 0, status), onPrintComplete(0), then
 * onLFCStatusChange(EVENT_REMOVAL_WAIT_PAPER), on the caller's thread.
 */
JNIEXPORT jint JNICALL
Java_com_epson_epos2_printer_LFCPrinter_nativeEpos2SendLFCData(JNIEnv *env, jobject obj, jlong handle,
                                                              jlong delay, jlong drainPulseOut)
{
    Printer *printer = printer_of(handle);
    if (printer == NULL) return ST_HANDLE;
    if (!is_connected(printer)) return ST_NOT_CONNECTED;

    jclass type = (*env)->GetObjectClass(env, obj);
    jmethodID sendComplete = (*env)->GetMethodID(env, type, "onSendComplete",
                                                 "(IILcom/epson/epos2/printer/LFCPrinterStatusInfo;)V");
    jmethodID printComplete = (*env)->GetMethodID(env, type, "onPrintComplete", "(I)V");
    jmethodID statusChange = (*env)->GetMethodID(env, type, "onLFCStatusChange", "(I)V");
    (*env)->CallVoidMethod(env, obj, sendComplete, 0, ST_SUCCESS, status_info(env, printer));
    if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, obj, printComplete, 0);
    if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, obj, statusChange, EVENT_REMOVAL_WAIT_PAPER);
    return ST_SUCCESS;
}

JNIEXPORT jint JNICALL
Java_com_epson_epos2_printer_CommonPrinter_nativeEpos2SetInterval(JNIEnv *env, jobject obj, jlong handle,
                                                                  jint interval)
{
    Printer *printer = printer_of(handle);
    if (printer == NULL) return ST_HANDLE;
    printer->interval = interval;
    return ST_SUCCESS;
}

/* The stand-in buffers no commands, so there is nothing to clear. */
JNIEXPORT jint JNICALL
Java_com_epson_epos2_printer_CommonPrinter_nativeEpos2ClearCommandBuffer(JNIEnv *env, jobject obj, jlong handle)
{
    return printer_of(handle) == NULL ? ST_HANDLE : ST_SUCCESS;
}
