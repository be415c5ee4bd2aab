/* TCP sockets of com.bixolon.commonlib.network.XTcpSocket: one socket a slot index. */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define SLOT_COUNT 64

static int sockets[SLOT_COUNT] = {
    [0 ... SLOT_COUNT - 1] = -1
};

static int socket_of(jint idx)
{
    return (idx >= 0 && idx < SLOT_COUNT) ? sockets[idx] : -1;
}

static long long now_ms(void)
{
    struct timeval now;
    gettimeofday(&now, NULL);
    return (long long)now.tv_sec * 1000 + now.tv_usec / 1000;
}

static void close_slot(jint idx)
{
    if (socket_of(idx) >= 0) {
        shutdown(sockets[idx], SHUT_RDWR);
        close(sockets[idx]);
        sockets[idx] = -1;
    }
}

JNIEXPORT jboolean JNICALL
Java_com_bixolon_commonlib_network_XTcpSocket_CreateTcpSocket(JNIEnv *env, jobject obj, jint idx)
{
    if (idx < 0 || idx >= SLOT_COUNT) return JNI_FALSE;
    close_slot(idx);
    sockets[idx] = socket(AF_INET, SOCK_STREAM, 0);
    return sockets[idx] >= 0;
}

JNIEXPORT void JNICALL
Java_com_bixolon_commonlib_network_XTcpSocket_DeleteTcpSocket(JNIEnv *env, jobject obj, jint idx)
{
    close_slot(idx);
}

/* Connects within timeout ms; false when the host is unknown, refuses or doesn't answer in time. */
JNIEXPORT jboolean JNICALL
Java_com_bixolon_commonlib_network_XTcpSocket_Connect(JNIEnv *env, jobject obj, jint idx, jstring remoteIp,
                                                      jint remotePort, jboolean keepAlive, jint timeout)
{
    if (idx < 0 || idx >= SLOT_COUNT || remoteIp == NULL) return JNI_FALSE;
    if (sockets[idx] < 0) sockets[idx] = socket(AF_INET, SOCK_STREAM, 0);
    int fd = sockets[idx];
    if (fd < 0) return JNI_FALSE;

    struct addrinfo hints = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM };
    struct addrinfo *found = NULL;
    const char *host = (*env)->GetStringUTFChars(env, remoteIp, NULL);
    int resolved = getaddrinfo(host, NULL, &hints, &found);
    (*env)->ReleaseStringUTFChars(env, remoteIp, host);
    if (resolved != 0) return JNI_FALSE;
    struct sockaddr_in address = *(struct sockaddr_in *)found->ai_addr;
    freeaddrinfo(found);
    address.sin_port = htons((unsigned short)remotePort);

    int on = keepAlive ? 1 : 0;
    setsockopt(fd, SOL_SOCKET, SO_KEEPALIVE, &on, sizeof on);

    int flags = fcntl(fd, F_GETFL, 0);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    int result = connect(fd, (struct sockaddr *)&address, sizeof address);
    if (result != 0 && errno == EINPROGRESS) {
        struct pollfd waiting = { .fd = fd, .events = POLLOUT };
        int error = ETIMEDOUT;
        socklen_t length = sizeof error;
        if (poll(&waiting, 1, timeout > 0 ? timeout : -1) == 1)
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &length);
        result = error == 0 ? 0 : -1;
    }
    fcntl(fd, F_SETFL, flags);
    if (result != 0) {
        close_slot(idx);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_bixolon_commonlib_network_XTcpSocket_Disconnect(JNIEnv *env, jobject obj, jint idx, jboolean result)
{
    close_slot(idx);
}

/* Waits up to timeout ms for up to size bytes; returns what came, or null when nothing did. */
JNIEXPORT jbyteArray JNICALL
Java_com_bixolon_commonlib_network_XTcpSocket_Receive(JNIEnv *env, jobject obj, jint idx, jint timeout, jint size)
{
    int fd = socket_of(idx);
    if (fd < 0 || size <= 0) return NULL;
    char *data = malloc(size);
    int received = 0;
    long long end = now_ms() + (timeout > 0 ? timeout : 0);
    while (received < size) {
        struct pollfd waiting = { .fd = fd, .events = POLLIN };
        long long left = end - now_ms();
        if (poll(&waiting, 1, left > 0 ? (int)left : 0) != 1) break;
        ssize_t count = recv(fd, data + received, size - received, 0);
        if (count <= 0) break;
        received += (int)count;
    }
    jbyteArray result = NULL;
    if (received > 0) {
        result = (*env)->NewByteArray(env, received);
        (*env)->SetByteArrayRegion(env, result, 0, received, (jbyte *)data);
    }
    free(data);
    return result;
}

/* Returns the number of bytes sent. */
JNIEXPORT jint JNICALL
Java_com_bixolon_commonlib_network_XTcpSocket_Send(JNIEnv *env, jobject obj, jint idx, jbyteArray data, jint size)
{
    int fd = socket_of(idx);
    if (fd < 0 || data == NULL) return 0;
    jsize length = (*env)->GetArrayLength(env, data);
    if (size > length) size = length;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int sent = 0;
    while (sent < size) {
        ssize_t count = send(fd, bytes + sent, size - sent, MSG_NOSIGNAL);
        if (count <= 0) break;
        sent += (int)count;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return sent;
}

JNIEXPORT jint JNICALL
Java_com_bixolon_commonlib_network_XTcpSocket_GetSocketFd(JNIEnv *env, jobject obj, jint idx)
{
    return socket_of(idx);
}

static jstring address_text(JNIEnv *env, struct sockaddr_in *address)
{
    char text[INET_ADDRSTRLEN] = "";
    inet_ntop(AF_INET, &address->sin_addr, text, sizeof text);
    return (*env)->NewStringUTF(env, text);
}

/* The local (peer 0) or remote (peer 1) address of the open socket. */
static int socket_address(jint idx, int peer, struct sockaddr_in *address)
{
    socklen_t length = sizeof *address;
    memset(address, 0, sizeof *address);
    int fd = socket_of(idx);
    if (fd < 0) return -1;
    return peer ? getpeername(fd, (struct sockaddr *)address, &length)
                : getsockname(fd, (struct sockaddr *)address, &length);
}

JNIEXPORT jstring JNICALL
Java_com_bixolon_commonlib_network_XTcpSocket_GetLocalIp(JNIEnv *env, jobject obj, jint idx)
{
    struct sockaddr_in address;
    socket_address(idx, 0, &address);
    return address_text(env, &address);
}

JNIEXPORT jint JNICALL
Java_com_bixolon_commonlib_network_XTcpSocket_GetLocalPort(JNIEnv *env, jobject obj, jint idx)
{
    struct sockaddr_in address;
    return socket_address(idx, 0, &address) == 0 ? ntohs(address.sin_port) : -1;
}

JNIEXPORT jstring JNICALL
Java_com_bixolon_commonlib_network_XTcpSocket_GetRemoteAddress(JNIEnv *env, jobject obj, jint idx)
{
    struct sockaddr_in address;
    socket_address(idx, 1, &address);
    return address_text(env, &address);
}

JNIEXPORT jint JNICALL
Java_com_bixolon_commonlib_network_XTcpSocket_GetRemotePort(JNIEnv *env, jobject obj, jint idx)
{
    struct sockaddr_in address;
    return socket_address(idx, 1, &address) == 0 ? ntohs(address.sin_port) : -1;
}

/* True when there is no socket, it has an error, or the peer has closed it. */
JNIEXPORT jboolean JNICALL
Java_com_bixolon_commonlib_network_XTcpSocket_IsSocketBroken(JNIEnv *env, jobject obj, jint idx)
{
    int fd = socket_of(idx);
    if (fd < 0) return JNI_TRUE;
    struct pollfd waiting = { .fd = fd, .events = POLLIN };
    if (poll(&waiting, 1, 0) < 0) return JNI_TRUE;
    if (waiting.revents & (POLLERR | POLLHUP | POLLNVAL)) return JNI_TRUE;
    if (waiting.revents & POLLIN) {
        char next;
        return recv(fd, &next, 1, MSG_PEEK | MSG_DONTWAIT) <= 0;
    }
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_bixolon_commonlib_network_XTcpSocket_GetAvailable(JNIEnv *env, jobject obj, jint idx)
{
    int count = 0;
    int fd = socket_of(idx);
    if (fd < 0 || ioctl(fd, FIONREAD, &count) != 0) return 0;
    return count;
}
