/*
 * Stand-in for the app's native library galsanix_native (the experimental "Rust v2" packet engine
 * and the WireGuard crypto benchmark), built with gcc against OpenSSL's libcrypto.
 *
 * NativeWireGuardBenchmark.run does real ChaCha20-Poly1305 seal and open round trips on the packet
 * benchmarkPacket builds and returns elapsed nanoseconds, plaintext bytes, packets and the summed
 * benchmarkChecksum of each opened packet, as GalsaNixCryptoBenchmark does.
 *
 * NativePacketBridge is a plain stand-in for the packet engine: it keeps handles, holds a duplicate
 * of each path's socket between setPath calls, records capacities and reports the 34 counters
 * NativeCounters reads. It holds no relay session: it never reads the VPN interface, reports no
 * path ready, emits no events, and counts every sendControl as a failed send.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/socket.h>
#include <openssl/evp.h>

/* Counter indexes, as NativeCounters reads them. */
enum {
    ACTIVE_PATHS = 1, LAST_PATH_ID = 12, PATH_CAPACITY_KBPS = 20, READY_MASK = 24, ATTACHED_MASK = 25,
    PARTICIPANTS = 28, RECEIVE_BUFFER_REQUESTED = 30, RECEIVE_BUFFER_OBSERVED = 31, TRANSPORT_SEND_FAILURE = 33,
    COUNTERS = 34,
};

struct path {
    int fd;
    jint upstream;
    jint downstream;
};

struct engine {
    int tun_fd;
    unsigned char key[32];
    jlong proposal;
    int cancelled;
    struct path paths[2];
    jlong counters[COUNTERS];
};

static struct engine *engine_of(jlong handle) { return (struct engine *) (intptr_t) handle; }

static void recount(struct engine *engine) {
    jlong attached = 0, mask = 0, capacity = 0, observed = 0;
    for (int index = 0; index < 2; index++) {
        struct path *path = &engine->paths[index];
        if (path->fd < 0) continue;
        attached++;
        mask |= 1 << index;
        capacity += path->upstream;
        int size = 0;
        socklen_t length = sizeof(size);
        if (getsockopt(path->fd, SOL_SOCKET, SO_RCVBUF, &size, &length) == 0) observed += size;
    }
    engine->counters[ACTIVE_PATHS] = attached;
    engine->counters[ATTACHED_MASK] = mask;
    engine->counters[PARTICIPANTS] = attached;
    engine->counters[PATH_CAPACITY_KBPS] = capacity;
    engine->counters[RECEIVE_BUFFER_OBSERVED] = observed;
    engine->counters[READY_MASK] = 0;
}

JNIEXPORT jlong JNICALL Java_dev_galsanix_app_NativePacketBridge_create(JNIEnv *env, jobject self, jint tun_fd, jbyteArray key, jlong proposal) {
    struct engine *engine = calloc(1, sizeof(struct engine));
    engine->tun_fd = tun_fd;
    engine->proposal = proposal;
    (*env)->GetByteArrayRegion(env, key, 0, 32, (jbyte *) engine->key);
    for (int index = 0; index < 2; index++) engine->paths[index].fd = -1;
    return (jlong) (intptr_t) engine;
}

JNIEXPORT void JNICALL Java_dev_galsanix_app_NativePacketBridge_destroy(JNIEnv *env, jobject self, jlong handle) {
    struct engine *engine = engine_of(handle);
    for (int index = 0; index < 2; index++) if (engine->paths[index].fd >= 0) close(engine->paths[index].fd);
    memset(engine->key, 0, sizeof(engine->key));
    free(engine);
}

/* Attaches a duplicate of socket_fd to path 1 (Wi-Fi) or 2 (cellular); -1 clears the path. */
JNIEXPORT void JNICALL Java_dev_galsanix_app_NativePacketBridge_setPath(JNIEnv *env, jobject self, jlong handle, jint path, jint socket_fd, jint upstream, jint downstream) {
    struct engine *engine = engine_of(handle);
    if (path < 1 || path > 2) return;
    struct path *slot = &engine->paths[path - 1];
    if (slot->fd >= 0) close(slot->fd);
    slot->fd = socket_fd >= 0 ? fcntl(socket_fd, F_DUPFD_CLOEXEC, 0) : -1;
    slot->upstream = upstream;
    slot->downstream = downstream;
    if (slot->fd >= 0) {
        engine->counters[LAST_PATH_ID] = path;
        engine->counters[RECEIVE_BUFFER_REQUESTED] = 4 * 1024 * 1024;
    }
    recount(engine);
}

JNIEXPORT void JNICALL Java_dev_galsanix_app_NativePacketBridge_updateCapacity(JNIEnv *env, jobject self, jlong handle, jint path, jint upstream, jint downstream) {
    struct engine *engine = engine_of(handle);
    if (path < 1 || path > 2) return;
    engine->paths[path - 1].upstream = upstream;
    engine->paths[path - 1].downstream = downstream;
    recount(engine);
}

JNIEXPORT jlongArray JNICALL Java_dev_galsanix_app_NativePacketBridge_snapshot(JNIEnv *env, jobject self, jlong handle) {
    struct engine *engine = engine_of(handle);
    recount(engine);
    jlongArray values = (*env)->NewLongArray(env, COUNTERS);
    (*env)->SetLongArrayRegion(env, values, 0, COUNTERS, engine->counters);
    return values;
}

/* There is no relay session to carry the request, so it counts as a failed send. */
JNIEXPORT void JNICALL Java_dev_galsanix_app_NativePacketBridge_sendControl(JNIEnv *env, jobject self, jlong handle, jlong session, jlong request, jbyteArray payload) {
    engine_of(handle)->counters[TRANSPORT_SEND_FAILURE]++;
}

/* No session, so nothing ever happens to report. */
JNIEXPORT jobjectArray JNICALL Java_dev_galsanix_app_NativePacketBridge_events(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "[B"), NULL);
}

JNIEXPORT void JNICALL Java_dev_galsanix_app_NativePacketBridge_cancel(JNIEnv *env, jobject self, jlong handle) {
    engine_of(handle)->cancelled = 1;
}

/* The packet benchmarkPacket (CryptoComparisonBenchmark.kt) builds: an IPv4/UDP header and a pattern. */
static void benchmark_packet(unsigned char *packet, int size) {
    static const unsigned char addresses[8] = {10, 7, 0, 2, 10, 7, 0, 1};
    memset(packet, 0, size);
    packet[0] = 0x45;
    packet[2] = (unsigned char) (size >> 8);
    packet[3] = (unsigned char) size;
    packet[8] = 64;
    packet[9] = 17;
    memcpy(packet + 12, addresses, 8);
    for (int index = 20; index < size; index++) packet[index] = (unsigned char) ((index - 20) * 31 + 7);
    uint32_t sum = 0;
    for (int offset = 0; offset < 20; offset += 2) sum += (packet[offset] << 8) | packet[offset + 1];
    sum = (sum & 0xffff) + (sum >> 16);
    uint32_t checksum = ~sum;
    packet[10] = (unsigned char) (checksum >> 8);
    packet[11] = (unsigned char) checksum;
}

/* benchmarkChecksum: 64-bit FNV-1a over the bytes. */
static uint64_t benchmark_checksum(const unsigned char *bytes, int size) {
    uint64_t value = 0xcbf29ce484222325ULL;
    for (int index = 0; index < size; index++) {
        value ^= bytes[index];
        value *= 0x100000001b3ULL;
    }
    return value;
}

/* One WireGuard-style transport round trip: seal under counter nonce, open, and checksum the result. */
static int round_trip(EVP_CIPHER_CTX *context, const unsigned char *key, uint64_t counter,
                      const unsigned char *packet, int size, unsigned char *sealed, unsigned char *opened, uint64_t *checksum) {
    unsigned char nonce[12] = {0}, tag[16];
    for (int index = 0; index < 8; index++) nonce[4 + index] = (unsigned char) (counter >> (8 * index));
    int length = 0, final = 0;
    if (EVP_EncryptInit_ex(context, EVP_chacha20_poly1305(), NULL, key, nonce) != 1 ||
        EVP_EncryptUpdate(context, sealed, &length, packet, size) != 1 ||
        EVP_EncryptFinal_ex(context, sealed + length, &final) != 1 ||
        EVP_CIPHER_CTX_ctrl(context, EVP_CTRL_AEAD_GET_TAG, 16, tag) != 1) return 0;
    if (EVP_DecryptInit_ex(context, EVP_chacha20_poly1305(), NULL, key, nonce) != 1 ||
        EVP_CIPHER_CTX_ctrl(context, EVP_CTRL_AEAD_SET_TAG, 16, tag) != 1 ||
        EVP_DecryptUpdate(context, opened, &length, sealed, size) != 1 ||
        EVP_DecryptFinal_ex(context, opened + length, &final) != 1) return 0;
    if (memcmp(opened, packet, size) != 0) return 0;
    *checksum = benchmark_checksum(opened, size);
    return 1;
}

JNIEXPORT jlongArray JNICALL Java_dev_galsanix_app_NativeWireGuardBenchmark_run(JNIEnv *env, jobject self, jint packet_bytes, jint iterations) {
    if (packet_bytes < 20 || packet_bytes > 1152 || iterations < 1) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "Invalid benchmark workload");
        return NULL;
    }
    unsigned char key[32], packet[1152], sealed[1152], opened[1152];
    memset(key, '1', sizeof(key));
    benchmark_packet(packet, packet_bytes);
    EVP_CIPHER_CTX *context = EVP_CIPHER_CTX_new();
    uint64_t checksum = 0, total = 0;
    int ok = 1;
    for (int index = 0; ok && index < 128; index++) {
        ok = round_trip(context, key, (uint64_t) index, packet, packet_bytes, sealed, opened, &checksum);
    }
    struct timespec start, end;
    clock_gettime(CLOCK_MONOTONIC, &start);
    for (int index = 0; ok && index < iterations; index++) {
        ok = round_trip(context, key, (uint64_t) (128 + index), packet, packet_bytes, sealed, opened, &checksum);
        total += checksum;
    }
    clock_gettime(CLOCK_MONOTONIC, &end);
    EVP_CIPHER_CTX_free(context);
    if (!ok) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "ChaCha20-Poly1305 round trip failed");
        return NULL;
    }
    jlong values[4] = {
        (jlong) (end.tv_sec - start.tv_sec) * 1000000000LL + (end.tv_nsec - start.tv_nsec),
        (jlong) packet_bytes * iterations,
        iterations,
        (jlong) total,
    };
    jlongArray result = (*env)->NewLongArray(env, 4);
    (*env)->SetLongArrayRegion(env, result, 0, 4, values);
    return result;
}
