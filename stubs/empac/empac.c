/*
 * Stand-in for libempac, the wristband's native core, which can't be had here. It is not the
 * real decoder: it reads the plain packet layout below, calls the delegates with the values,
 * writes the session log, and cuts zipped logs into upload chunks.
 *
 * Packets reach handlePacket as one prefix byte followed by the characteristic's value (the
 * payload). Numbers are little-endian. By channel:
 *   0 acceleration  3 signed bytes (x, y, z) per sample        -> didReceiveAcceleration
 *   1 BVP           float32 per sample                         -> didReceiveBVP
 *   2 EDA           float32 per sample, microsiemens           -> didReceiveGSR
 *   3 temperature   float32 per sample, degrees Celsius        -> didReceiveTemperature
 *   4 notify        one record: 0x01 battery, uint8 percent    -> didReceiveBatteryLevel, updateBattery
 *                               0x02 IBI, uint16 milliseconds, uint8 validity -> didReceiveIBI
 *   5 sync          accepted, no data
 * A sample's timestamp is the session start (Unix seconds) plus the channel's sample count over
 * the sample rate; battery and IBI use the BVP clock, and IBI gets the offset alone.
 *
 * The session log starts with a 21-byte device-info record: byte 0 is 0, then a 20-byte body
 * with the id's 3 bytes at 4-6, hardware major and minor at 12-13, firmware major, minor and
 * revision at 14-16, build (uint16) at 17-18, and 7 at 19. Each handled packet follows as
 * channel byte, length byte, packet bytes.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject dataDelegate;
static jobject deviceManager;
static FILE *logFile;
static double sampleRate = 64.0;
static double sessionStart;
static long counts[4];
static unsigned char info[21];

static float readFloat(const unsigned char *p) {
    uint32_t bits = p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24);
    float value;
    memcpy(&value, &bits, sizeof value);
    return value;
}

static double nextTimestamp(int channel) {
    return sessionStart + counts[channel]++ / sampleRate;
}

static void call(JNIEnv *env, jobject target, const char *name, const char *sig, ...) {
    if (target == NULL || (*env)->ExceptionCheck(env)) {
        return;
    }
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), name, sig);
    if (method == NULL) {
        return;
    }
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, target, method, args);
    va_end(args);
}

JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_init(JNIEnv *env, jclass cls, jobject delegate, jobject manager) {
    pthread_mutex_lock(&lock);
    if (dataDelegate != NULL) (*env)->DeleteGlobalRef(env, dataDelegate);
    if (deviceManager != NULL) (*env)->DeleteGlobalRef(env, deviceManager);
    dataDelegate = delegate != NULL ? (*env)->NewGlobalRef(env, delegate) : NULL;
    deviceManager = manager != NULL ? (*env)->NewGlobalRef(env, manager) : NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_resetCounters(JNIEnv *env, jclass cls) {
    memset(counts, 0, sizeof counts);
}

JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_setSampleRate(JNIEnv *env, jclass cls, jdouble rate) {
    if (rate > 0) sampleRate = rate;
}

JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_setDeviceInfo(JNIEnv *env, jclass cls, jstring deviceId, jint type,
        jint hardwareMajor, jint hardwareMinor, jint firmwareMajor, jint firmwareMinor, jint firmwareRevision, jint firmwareBuild, jint battery) {
    unsigned char *body = info + 1;
    memset(info, 0, sizeof info);
    const char *id = (*env)->GetStringUTFChars(env, deviceId, NULL);
    for (int i = 0; i < 3 && id[2 * i] && id[2 * i + 1]; i++) {
        unsigned int byte = 0;
        if (sscanf(id + 2 * i, "%2x", &byte) == 1) body[4 + i] = (unsigned char) byte;
    }
    (*env)->ReleaseStringUTFChars(env, deviceId, id);
    body[12] = (unsigned char) hardwareMajor;
    body[13] = (unsigned char) hardwareMinor;
    body[14] = (unsigned char) firmwareMajor;
    body[15] = (unsigned char) firmwareMinor;
    body[16] = (unsigned char) firmwareRevision;
    body[17] = (unsigned char) (firmwareBuild & 0xFF);
    body[18] = (unsigned char) ((firmwareBuild >> 8) & 0xFF);
    body[19] = 7;
}

JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_beforeStreamingStarts(JNIEnv *env, jclass cls, jstring filesDir) {
    memset(counts, 0, sizeof counts);
}

/* Called as (session start, "Sessions/<name>", logs directory, session name). */
JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_afterStreamingStarts(JNIEnv *env, jclass cls, jdouble timestamp,
        jstring sessionPath, jstring logsDir, jstring sessionName) {
    const char *dir = (*env)->GetStringUTFChars(env, logsDir, NULL);
    const char *name = (*env)->GetStringUTFChars(env, sessionName, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/session%s.log", dir, name);
    (*env)->ReleaseStringUTFChars(env, logsDir, dir);
    (*env)->ReleaseStringUTFChars(env, sessionName, name);

    pthread_mutex_lock(&lock);
    sessionStart = timestamp;
    if (logFile != NULL) fclose(logFile);
    logFile = fopen(path, "wb");
    if (logFile != NULL) {
        fwrite(info, 1, sizeof info, logFile);
        fflush(logFile);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_handlePacket(JNIEnv *env, jclass cls, jbyteArray data, jint channel) {
    jsize length = (*env)->GetArrayLength(env, data);
    unsigned char *packet = malloc(length > 0 ? length : 1);
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) packet);
    const unsigned char *payload = packet + 1;
    int size = length - 1;

    pthread_mutex_lock(&lock);
    if (logFile != NULL && length < 256) {
        fputc(channel, logFile);
        fputc(length, logFile);
        fwrite(packet, 1, length, logFile);
        fflush(logFile);
    }
    pthread_mutex_unlock(&lock);

    switch (channel) {
        case 0:
            for (int i = 0; i + 3 <= size; i += 3) {
                call(env, dataDelegate, "didReceiveAcceleration", "(IIID)V", (jint) (signed char) payload[i],
                     (jint) (signed char) payload[i + 1], (jint) (signed char) payload[i + 2], nextTimestamp(0));
            }
            break;
        case 1:
            for (int i = 0; i + 4 <= size; i += 4) {
                call(env, dataDelegate, "didReceiveBVP", "(FD)V", (jdouble) readFloat(payload + i), nextTimestamp(1));
            }
            break;
        case 2:
            for (int i = 0; i + 4 <= size; i += 4) {
                call(env, dataDelegate, "didReceiveGSR", "(FD)V", (jdouble) readFloat(payload + i), nextTimestamp(2));
            }
            break;
        case 3:
            for (int i = 0; i + 4 <= size; i += 4) {
                call(env, dataDelegate, "didReceiveTemperature", "(FD)V", (jdouble) readFloat(payload + i), nextTimestamp(3));
            }
            break;
        case 4: {
            double offset = counts[1] / sampleRate;
            if (size >= 2 && payload[0] == 0x01) {
                jdouble level = payload[1] / 100.0;
                call(env, dataDelegate, "didReceiveBatteryLevel", "(FD)V", level, sessionStart + offset);
                call(env, deviceManager, "updateBattery", "(F)V", level);
            } else if (size >= 4 && payload[0] == 0x02) {
                jdouble ibi = (payload[1] | (payload[2] << 8)) / 1000.0;
                call(env, deviceManager, "didReceiveIBI", "(FDID)V", ibi, offset, (jint) payload[3], sessionStart);
            }
            break;
        }
        default:
            break;
    }
    free(packet);
}

JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_closeFiles(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (logFile != NULL) {
        fclose(logFile);
        logFile = NULL;
    }
    pthread_mutex_unlock(&lock);
}

/* Frees the session's state; the delegates stay for the next session. */
JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_obrorixDeviceManagerCoreDealloc(JNIEnv *env, jclass cls) {
    Java_com_obrorix_empalink_EmpaLinkCWrapper_closeFiles(env, cls);
    memset(counts, 0, sizeof counts);
    sessionStart = 0;
}

/* Called as (zip to cut, chunk size, logs directory, log name): writes <dir>/<name>.z01, .z02, ... */
JNIEXPORT void JNICALL Java_com_obrorix_empalink_EmpaLinkCWrapper_chunkZipFile(JNIEnv *env, jclass cls, jstring zipPath, jint chunkSize,
        jstring logsDir, jstring logName) {
    const char *zip = (*env)->GetStringUTFChars(env, zipPath, NULL);
    const char *dir = (*env)->GetStringUTFChars(env, logsDir, NULL);
    const char *name = (*env)->GetStringUTFChars(env, logName, NULL);
    FILE *in = fopen(zip, "rb");
    if (in != NULL && chunkSize > 0) {
        char *buffer = malloc(chunkSize);
        size_t count;
        for (int part = 1; (count = fread(buffer, 1, chunkSize, in)) > 0; part++) {
            char path[4096];
            snprintf(path, sizeof path, "%s/%s.z%02d", dir, name, part);
            FILE *out = fopen(path, "wb");
            if (out != NULL) {
                fwrite(buffer, 1, count, out);
                fclose(out);
            }
        }
        free(buffer);
        fclose(in);
        remove(zip);
    }
    (*env)->ReleaseStringUTFChars(env, zipPath, zip);
    (*env)->ReleaseStringUTFChars(env, logsDir, dir);
    (*env)->ReleaseStringUTFChars(env, logName, name);
}
