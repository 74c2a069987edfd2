/*
 * Stand-in for the Linux side of android.system.Os under Robolectric: thin JNI wrappers over the
 * system calls the app makes on its descriptors (read, write, poll, socket, connect, close,
 * setsockopt, dup), plus the socketpair that plays the VPN interface. Each call returns its result,
 * or -errno when the system call fails.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

static int result(int value) { return value < 0 ? -errno : value; }

static jfieldID fd_field(JNIEnv *env) {
    jclass type = (*env)->FindClass(env, "java/io/FileDescriptor");
    return (*env)->GetFieldID(env, type, "fd", "I");
}

JNIEXPORT jint JNICALL Java_dev_galsanix_stubs_HostOs_fdOf(JNIEnv *env, jclass self, jobject descriptor) {
    return (*env)->GetIntField(env, descriptor, fd_field(env));
}

JNIEXPORT jobject JNICALL Java_dev_galsanix_stubs_HostOs_descriptor(JNIEnv *env, jclass self, jint fd) {
    jclass type = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, fd_field(env), fd);
    return descriptor;
}

JNIEXPORT jint JNICALL Java_dev_galsanix_stubs_HostOs_read(JNIEnv *env, jclass self, jint fd, jbyteArray buffer, jint offset, jint count) {
    jbyte *bytes = malloc(count > 0 ? count : 1);
    ssize_t done = read(fd, bytes, count);
    int error = errno;
    if (done > 0) (*env)->SetByteArrayRegion(env, buffer, offset, (jsize) done, bytes);
    free(bytes);
    return done < 0 ? -error : (jint) done;
}

JNIEXPORT jint JNICALL Java_dev_galsanix_stubs_HostOs_write(JNIEnv *env, jclass self, jint fd, jbyteArray buffer, jint offset, jint count) {
    jbyte *bytes = malloc(count > 0 ? count : 1);
    (*env)->GetByteArrayRegion(env, buffer, offset, count, bytes);
    ssize_t done = write(fd, bytes, count);
    int error = errno;
    free(bytes);
    return done < 0 ? -error : (jint) done;
}

/* Polls fds[i] for events[i] and stores what happened in revents[i]. */
JNIEXPORT jint JNICALL Java_dev_galsanix_stubs_HostOs_poll(JNIEnv *env, jclass self, jintArray fds, jintArray events, jintArray revents, jint timeout) {
    jsize count = (*env)->GetArrayLength(env, fds);
    struct pollfd *entries = calloc(count > 0 ? count : 1, sizeof(struct pollfd));
    jint *fd = (*env)->GetIntArrayElements(env, fds, NULL);
    jint *wanted = (*env)->GetIntArrayElements(env, events, NULL);
    for (jsize i = 0; i < count; i++) {
        entries[i].fd = fd[i];
        entries[i].events = (short) wanted[i];
    }
    (*env)->ReleaseIntArrayElements(env, fds, fd, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, events, wanted, JNI_ABORT);
    int ready = poll(entries, count, timeout);
    int error = errno;
    jint *happened = (*env)->GetIntArrayElements(env, revents, NULL);
    for (jsize i = 0; i < count; i++) happened[i] = entries[i].revents;
    (*env)->ReleaseIntArrayElements(env, revents, happened, 0);
    free(entries);
    return ready < 0 ? -error : ready;
}

JNIEXPORT jint JNICALL Java_dev_galsanix_stubs_HostOs_socket(JNIEnv *env, jclass self, jint domain, jint type, jint protocol) {
    return result(socket(domain, type | SOCK_CLOEXEC, protocol));
}

/* Connects to an IPv4 (4-byte) or IPv6 (16-byte) address. */
JNIEXPORT jint JNICALL Java_dev_galsanix_stubs_HostOs_connect(JNIEnv *env, jclass self, jint fd, jbyteArray address, jint port) {
    jsize length = (*env)->GetArrayLength(env, address);
    if (length == 4) {
        struct sockaddr_in target = {.sin_family = AF_INET, .sin_port = htons((uint16_t) port)};
        (*env)->GetByteArrayRegion(env, address, 0, 4, (jbyte *) &target.sin_addr);
        return result(connect(fd, (struct sockaddr *) &target, sizeof(target)));
    }
    struct sockaddr_in6 target = {.sin6_family = AF_INET6, .sin6_port = htons((uint16_t) port)};
    (*env)->GetByteArrayRegion(env, address, 0, 16, (jbyte *) &target.sin6_addr);
    return result(connect(fd, (struct sockaddr *) &target, sizeof(target)));
}

JNIEXPORT jint JNICALL Java_dev_galsanix_stubs_HostOs_close(JNIEnv *env, jclass self, jint fd) {
    return result(close(fd));
}

JNIEXPORT jint JNICALL Java_dev_galsanix_stubs_HostOs_setsockoptInt(JNIEnv *env, jclass self, jint fd, jint level, jint option, jint value) {
    return result(setsockopt(fd, level, option, &value, sizeof(value)));
}

JNIEXPORT jint JNICALL Java_dev_galsanix_stubs_HostOs_dup(JNIEnv *env, jclass self, jint fd) {
    return result(fcntl(fd, F_DUPFD_CLOEXEC, 0));
}

/* A packet socketpair: element 0 is the app's non-blocking end, element 1 the host's. */
JNIEXPORT jintArray JNICALL Java_dev_galsanix_stubs_HostOs_packetPair(JNIEnv *env, jclass self) {
    int pair[2];
    if (socketpair(AF_UNIX, SOCK_SEQPACKET | SOCK_CLOEXEC, 0, pair) < 0) return NULL;
    fcntl(pair[0], F_SETFL, fcntl(pair[0], F_GETFL) | O_NONBLOCK);
    fcntl(pair[1], F_SETFL, fcntl(pair[1], F_GETFL) | O_NONBLOCK);
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, (jint *) pair);
    return result;
}
