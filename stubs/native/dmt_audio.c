/*
 * Stand-in for the toolkit's native audio library dmt_audio (NativeAudioImpl's JNI methods).
 * No sound device is used: the recorder hands back silence in real time, one buffer each quarter of the requested
 * buffer length, stamped with the time it covers; the player takes samples into a buffer of the requested length
 * that drains in real time, and reports when it started playing and when it has played everything (stalled).
 * Times are ms on one monotonic clock shared by recorders and players.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>

typedef struct {
    int recorders;
    int players;
} audio_t;

typedef struct {
    int rate;
    int buffer_samples;
    int buffer_ms;
    int started;
    int64_t start_ms;
    int64_t samples_read;
} recorder_t;

typedef struct {
    int rate;
    int capacity;
    int started;
    int has_start;
    int64_t start_ms;
    int64_t written;       /* samples taken since start_ms */
    int64_t total_played;  /* samples played before start_ms */
} player_t;

static int64_t base_ms = -1;

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* A time as the toolkit sees it: ms since the library's first use, plus 1000 so that it is never 0. */
static jint stamp(int64_t t) {
    if (base_ms < 0) base_ms = now_ms();
    return (jint) (t - base_ms + 1000);
}

JNIEXPORT jlong JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_audioCreate(JNIEnv *env, jclass c) {
    if (base_ms < 0) base_ms = now_ms();
    return (jlong) (intptr_t) calloc(1, sizeof(audio_t));
}

JNIEXPORT void JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_audioDestroy(JNIEnv *env, jclass c, jlong audio) {
    free((void *) (intptr_t) audio);
}

JNIEXPORT jlong JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_recorderCreate(JNIEnv *env, jclass c,
        jlong audio, jint rate, jint buffer_ms) {
    if (audio == 0 || rate <= 0 || buffer_ms < 4) return 0;
    recorder_t *r = calloc(1, sizeof(recorder_t));
    r->rate = rate;
    r->buffer_ms = buffer_ms / 4;
    r->buffer_samples = (int) ((int64_t) rate * r->buffer_ms / 1000);
    ((audio_t *) (intptr_t) audio)->recorders++;
    return (jlong) (intptr_t) r;
}

JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_recorderStart(JNIEnv *env, jclass c, jlong h) {
    recorder_t *r = (recorder_t *) (intptr_t) h;
    r->started = 1;
    r->start_ms = now_ms();
    r->samples_read = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_recorderStop(JNIEnv *env, jclass c, jlong h) {
    ((recorder_t *) (intptr_t) h)->started = 0;
    return 0;
}

/* Fills the buffer with the next recorded (silent) samples once they have been "recorded"; returns their time, or 0. */
JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_recorderRead(JNIEnv *env, jclass c,
        jlong h, jshortArray buffer) {
    recorder_t *r = (recorder_t *) (intptr_t) h;
    if (!r->started) return 0;
    jsize len = (*env)->GetArrayLength(env, buffer);
    int64_t recorded = (now_ms() - r->start_ms) * r->rate / 1000;
    if (len == 0 || recorded - r->samples_read < len) return 0;
    jshort *samples = (*env)->GetShortArrayElements(env, buffer, NULL);
    for (jsize i = 0; i < len; i++) samples[i] = 0;
    (*env)->ReleaseShortArrayElements(env, buffer, samples, 0);
    jint ts = stamp(r->start_ms + r->samples_read * 1000 / r->rate);
    r->samples_read += len;
    return ts;
}

JNIEXPORT void JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_recorderDestroy(JNIEnv *env, jclass c, jlong h) {
    free((void *) (intptr_t) h);
}

JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_getRecorderBufferSize(JNIEnv *env, jclass c, jlong h) {
    return ((recorder_t *) (intptr_t) h)->buffer_samples;
}

JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_getRecorderBufferDuration(JNIEnv *env, jclass c, jlong h) {
    return ((recorder_t *) (intptr_t) h)->buffer_ms;
}

JNIEXPORT jlong JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_playerCreate(JNIEnv *env, jclass c,
        jlong audio, jint rate, jint buffer_ms) {
    if (audio == 0 || rate <= 0 || buffer_ms <= 0) return 0;
    player_t *p = calloc(1, sizeof(player_t));
    p->rate = rate;
    p->capacity = (int) ((int64_t) rate * buffer_ms / 1000);
    ((audio_t *) (intptr_t) audio)->players++;
    return (jlong) (intptr_t) p;
}

/* Samples played since start_ms; when all are played the player has run dry and its start time is gone. */
static int64_t update(player_t *p) {
    if (!p->has_start) return 0;
    int64_t played = (now_ms() - p->start_ms) * p->rate / 1000;
    if (played >= p->written) {
        p->total_played += p->written;
        p->written = 0;
        p->has_start = 0;
        return 0;
    }
    return p->written - played;
}

JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_playerWrite(JNIEnv *env, jclass c,
        jlong h, jshortArray buffer) {
    player_t *p = (player_t *) (intptr_t) h;
    if (!p->started) return -1;
    int64_t buffered = update(p);
    jsize len = (*env)->GetArrayLength(env, buffer);
    int64_t take = p->capacity - buffered;
    if (take > len) take = len;
    if (take <= 0) return 0;
    if (!p->has_start) {
        p->has_start = 1;
        p->start_ms = now_ms();
        p->written = 0;
    }
    p->written += take;
    return (jint) take;
}

JNIEXPORT jboolean JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_playerStart(JNIEnv *env, jclass c, jlong h) {
    player_t *p = (player_t *) (intptr_t) h;
    p->started = 1;
    p->has_start = 0;
    p->written = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_playerStop(JNIEnv *env, jclass c, jlong h) {
    player_t *p = (player_t *) (intptr_t) h;
    if (!p->started) return JNI_FALSE;
    p->started = 0;
    p->has_start = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_playerStalled(JNIEnv *env, jclass c, jlong h) {
    player_t *p = (player_t *) (intptr_t) h;
    return (jboolean) (p->started && update(p) == 0);
}

JNIEXPORT void JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_playerDestroy(JNIEnv *env, jclass c, jlong h) {
    free((void *) (intptr_t) h);
}

JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_getPlayerStartTime(JNIEnv *env, jclass c, jlong h) {
    return stamp(((player_t *) (intptr_t) h)->start_ms);
}

JNIEXPORT jboolean JNICALL Java_com_ixnotec_dragon_toolkit_audio_nat_NativeAudioImpl_playerHasStartTime(JNIEnv *env, jclass c, jlong h) {
    player_t *p = (player_t *) (intptr_t) h;
    update(p);
    return (jboolean) p->has_start;
}
