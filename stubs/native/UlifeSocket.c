/*
 * Stand-in for the native socket library (libUlifeSocket.so) behind
 * com.obravia.ulifesocket.jni.UlifeSocket.NativeUlifeConnect.
 *
 * One request per call: connect over TCP to ip:port within `timeout` seconds, send
 * "POST HTTP/1.1 \r\nContent-Type: text/html;\r\nContent-Length:<n>\r\n\r\n" followed by the
 * UTF-8 bytes of cmdBuf (the framing UlifePlusApiSocImp.connectService uses), read the reply
 * until the peer closes or the reply's Content-Length is satisfied (same timeout) and return
 * the body after the first "\r\n\r\n". On failure it returns null and sets errCode[0]:
 * -1 bad address or argument, -2 connect failed or timed out, -3 send failed,
 * -4 receive failed or timed out, -5 malformed reply. No globals, so calls may run in parallel.
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I<java.home>/include -I<java.home>/include/linux
 *        -o target/native/libUlifeSocket.so stubs/native/UlifeSocket.c
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>

#define ERR_ADDRESS (-1)
#define ERR_CONNECT (-2)
#define ERR_SEND (-3)
#define ERR_RECV (-4)
#define ERR_REPLY (-5)

#define MAX_REPLY (16 * 1024 * 1024)

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Waits for events on fd until deadline (ms); returns 1 ready, 0 timed out, -1 error. */
static int wait_fd(int fd, short events, long long deadline)
{
    for (;;) {
        long long left = deadline - now_ms();
        struct pollfd pfd;
        int rc;

        if (left <= 0) {
            return 0;
        }
        pfd.fd = fd;
        pfd.events = events;
        pfd.revents = 0;
        rc = poll(&pfd, 1, left > 60000 ? 60000 : (int) left);
        if (rc > 0) {
            return 1;
        }
        if (rc < 0 && errno != EINTR) {
            return -1;
        }
    }
}

/* Non-blocking connect to the first address that answers before the deadline. */
static int connect_to(const char *host, const char *port, long long deadline, int *err)
{
    struct addrinfo hints;
    struct addrinfo *list = NULL;
    struct addrinfo *ai;
    int fd = -1;

    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_NUMERICSERV;
    if (host[0] == '\0' || port[0] == '\0' || getaddrinfo(host, port, &hints, &list) != 0) {
        *err = ERR_ADDRESS;
        return -1;
    }
    *err = ERR_CONNECT;
    for (ai = list; ai != NULL; ai = ai->ai_next) {
        int soerr = 0;
        socklen_t len = sizeof(soerr);

        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) {
            continue;
        }
        if (fcntl(fd, F_SETFL, fcntl(fd, F_GETFL, 0) | O_NONBLOCK) == 0) {
            if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
                break;
            }
            if (errno == EINPROGRESS && wait_fd(fd, POLLOUT, deadline) == 1
                    && getsockopt(fd, SOL_SOCKET, SO_ERROR, &soerr, &len) == 0 && soerr == 0) {
                break;
            }
        }
        close(fd);
        fd = -1;
    }
    freeaddrinfo(list);
    return fd;
}

static int send_all(int fd, const char *buf, size_t len, long long deadline)
{
    size_t off = 0;

    while (off < len) {
        ssize_t n = send(fd, buf + off, len - off, MSG_NOSIGNAL);
        if (n > 0) {
            off += (size_t) n;
        } else if (n < 0 && errno == EINTR) {
            continue;
        } else if (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK)) {
            if (wait_fd(fd, POLLOUT, deadline) != 1) {
                return -1;
            }
        } else {
            return -1;
        }
    }
    return 0;
}

/* Offset of the first "\r\n\r\n" in buf, or -1. */
static long find_header_end(const char *buf, size_t len)
{
    size_t i;

    for (i = 0; i + 4 <= len; i++) {
        if (memcmp(buf + i, "\r\n\r\n", 4) == 0) {
            return (long) i;
        }
    }
    return -1;
}

/* Value of a "Content-Length:" header line within the first hlen bytes, or -1 when absent. */
static long content_length(const char *buf, size_t hlen)
{
    static const char name[] = "Content-Length:";
    const size_t nlen = sizeof(name) - 1;
    size_t i = 0;

    while (i < hlen) {
        if (hlen - i >= nlen && strncasecmp(buf + i, name, nlen) == 0) {
            long value = 0;
            int digits = 0;

            i += nlen;
            while (i < hlen && (buf[i] == ' ' || buf[i] == '\t')) {
                i++;
            }
            while (i < hlen && buf[i] >= '0' && buf[i] <= '9' && value <= MAX_REPLY) {
                value = value * 10 + (buf[i] - '0');
                digits++;
                i++;
            }
            return digits > 0 ? value : -2;
        }
        while (i < hlen && buf[i] != '\n') {
            i++;
        }
        i++;
    }
    return -1;
}

/*
 * Reads one reply. On success *body and *body_len point into the returned buffer, which the
 * caller frees; on failure returns NULL with *err set.
 */
static char *recv_reply(int fd, long long deadline, const char **body, size_t *body_len, int *err)
{
    size_t cap = 4096;
    size_t len = 0;
    char *buf = malloc(cap);
    long hend = -1;
    long clen = -1;

    if (buf == NULL) {
        *err = ERR_RECV;
        return NULL;
    }
    for (;;) {
        ssize_t n;

        if (hend >= 0 && clen >= 0 && len >= (size_t) hend + 4 + (size_t) clen) {
            break;
        }
        if (len == cap) {
            char *bigger;

            if (cap >= MAX_REPLY) {
                *err = ERR_REPLY;
                free(buf);
                return NULL;
            }
            bigger = realloc(buf, cap * 2);
            if (bigger == NULL) {
                *err = ERR_RECV;
                free(buf);
                return NULL;
            }
            buf = bigger;
            cap *= 2;
        }
        n = recv(fd, buf + len, cap - len, 0);
        if (n > 0) {
            len += (size_t) n;
            if (hend < 0) {
                hend = find_header_end(buf, len);
                if (hend >= 0) {
                    clen = content_length(buf, (size_t) hend);
                    if (clen == -2) {
                        *err = ERR_REPLY;
                        free(buf);
                        return NULL;
                    }
                }
            }
        } else if (n == 0) {
            break;
        } else if (errno == EINTR) {
            continue;
        } else if (errno == EAGAIN || errno == EWOULDBLOCK) {
            if (wait_fd(fd, POLLIN, deadline) != 1) {
                *err = ERR_RECV;
                free(buf);
                return NULL;
            }
        } else {
            *err = ERR_RECV;
            free(buf);
            return NULL;
        }
    }
    /* Peer closed or length reached: the reply needs a header end and, if announced, the full body. */
    if (hend < 0 || (clen >= 0 && len < (size_t) hend + 4 + (size_t) clen)) {
        *err = ERR_REPLY;
        free(buf);
        return NULL;
    }
    *body = buf + hend + 4;
    *body_len = clen >= 0 ? (size_t) clen : len - (size_t) hend - 4;
    return buf;
}

static void set_err(JNIEnv *env, jintArray errCode, int value)
{
    jint v = value;

    if (errCode != NULL && (*env)->GetArrayLength(env, errCode) > 0) {
        (*env)->SetIntArrayRegion(env, errCode, 0, 1, &v);
    }
}

/* Java String -> UTF-8 bytes via String.getBytes("UTF-8"); NULL if an exception is pending. */
static jbyteArray utf8_bytes(JNIEnv *env, jstring s)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes;
    jstring charset;
    jbyteArray bytes;

    if (cls == NULL) {
        return NULL;
    }
    getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    charset = (*env)->NewStringUTF(env, "UTF-8");
    if (getBytes == NULL || charset == NULL) {
        return NULL;
    }
    bytes = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, charset);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    return bytes;
}

/* UTF-8 bytes -> Java String via new String(byte[], "UTF-8"). */
static jstring utf8_string(JNIEnv *env, const char *data, size_t len)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor;
    jstring charset;
    jbyteArray bytes;

    if (cls == NULL) {
        return NULL;
    }
    ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    charset = (*env)->NewStringUTF(env, "UTF-8");
    bytes = (*env)->NewByteArray(env, (jsize) len);
    if (ctor == NULL || charset == NULL || bytes == NULL) {
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) data);
    return (jstring) (*env)->NewObject(env, cls, ctor, bytes, charset);
}

JNIEXPORT jstring JNICALL Java_com_obravia_ulifesocket_jni_UlifeSocket_NativeUlifeConnect(
        JNIEnv *env, jobject thiz, jstring ip, jstring port, jint timeout, jstring cmdBuf,
        jintArray errCode)
{
    const char *host;
    const char *service;
    jbyteArray body;
    jsize body_len;
    char header[96];
    int header_len;
    char *request;
    char *reply;
    const char *reply_body = NULL;
    size_t reply_len = 0;
    long long timeout_ms = (long long) (timeout > 0 ? timeout : 1) * 1000;
    int err = 0;
    int fd;
    jstring result;

    (void) thiz;
    if (ip == NULL || port == NULL || cmdBuf == NULL) {
        set_err(env, errCode, ERR_ADDRESS);
        return NULL;
    }

    body = utf8_bytes(env, cmdBuf);
    if (body == NULL) {
        return NULL;
    }
    body_len = (*env)->GetArrayLength(env, body);
    header_len = snprintf(header, sizeof(header),
            "POST HTTP/1.1 \r\nContent-Type: text/html;\r\nContent-Length:%d\r\n\r\n", (int) body_len);
    request = malloc((size_t) header_len + (size_t) body_len);
    if (request == NULL) {
        set_err(env, errCode, ERR_SEND);
        return NULL;
    }
    memcpy(request, header, (size_t) header_len);
    (*env)->GetByteArrayRegion(env, body, 0, body_len, (jbyte *) (request + header_len));

    host = (*env)->GetStringUTFChars(env, ip, NULL);
    service = (*env)->GetStringUTFChars(env, port, NULL);
    if (host == NULL || service == NULL) {
        if (host != NULL) {
            (*env)->ReleaseStringUTFChars(env, ip, host);
        }
        free(request);
        return NULL;
    }
    fd = connect_to(host, service, now_ms() + timeout_ms, &err);
    (*env)->ReleaseStringUTFChars(env, ip, host);
    (*env)->ReleaseStringUTFChars(env, port, service);
    if (fd < 0) {
        free(request);
        set_err(env, errCode, err);
        return NULL;
    }

    if (send_all(fd, request, (size_t) header_len + (size_t) body_len, now_ms() + timeout_ms) != 0) {
        free(request);
        close(fd);
        set_err(env, errCode, ERR_SEND);
        return NULL;
    }
    free(request);

    reply = recv_reply(fd, now_ms() + timeout_ms, &reply_body, &reply_len, &err);
    close(fd);
    if (reply == NULL) {
        set_err(env, errCode, err);
        return NULL;
    }
    result = utf8_string(env, reply_body, reply_len);
    free(reply);
    if (result != NULL) {
        set_err(env, errCode, 0);
    }
    return result;
}
