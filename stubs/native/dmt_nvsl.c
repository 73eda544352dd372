/*
 * Stand-in for the toolkit's NVSL library dmt_nvsl (NativeNVSLImpl's JNI methods): speaker enrollment and
 * identification and spoken-language detection from simple statistics of the audio. The rule:
 * - Audio (16-bit PCM) is cut into 20 ms frames. A frame's level is 20*log10 of its RMS (dB above one sample step,
 *   0 for silence) and its crossing frequency is half its zero crossings per second. A frame is speech when its
 *   level is at least 30 dB.
 * - A voiceprint file (.svm, text) holds the configuration set it was made on and, over the speech frames of its
 *   audio, their number and the sums of their levels and crossing frequencies. Enrollment makes it from all the
 *   given files; adaptation adds one more file's frames to the sums.
 * - The distance between two stretches of speech is sqrt(((L1-L2)/10 dB)^2 + ((F1-F2)/100 Hz)^2) of their mean
 *   levels L and mean crossing frequencies F. Identification scores the audio against each voiceprint of the
 *   configuration set: mappedScore = 100/(1+d), rawScore = -1000*d; the maxResults best come in order. Gender is
 *   'M' below a mean crossing frequency of 165 Hz, else 'F', with a confidence of the distance from it in Hz (at
 *   most 100). The intervals (s) are the stretches of speech, cut where 300 ms of non-speech lie between them. In
 *   multi-speaker identification each stretch goes to its best voiceprint, and each such voiceprint is a speaker.
 *   Audio without speech gives a result without speakers.
 * - Language detection scores the mean crossing frequency against a reference per language (zh_CN 300 Hz, en_US
 *   600 Hz, fr_FR 900 Hz, de_DE 1200 Hz): score = 100/(1+|F-Fref|/150 Hz), best first.
 * - The audio check records the audio to a file and reports, each 100 ms and at its end, its length, its speech
 *   length, the speech level, the signal to noise ratio (the speech level minus the mean level of the non-speech
 *   frames, taken as 0 dB when there are none) and the saturation (percent of the samples at 32000 or more). With a
 *   noise file it also writes the audio mixed with that noise, read from the offset the random value gives, at the
 *   degradation level in dB below the speech level.
 * - The consistency check fails when the last file's speech is more than a distance of 2 from the one before.
 * - Audio comes from the listener's onGetAudio, live or, for a stored file, after onStartAudio(its absolute path).
 *   A cancel makes the task call onCanceled and return OK; the two checks return an error, so their new files go.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { OK = 0, ARGUMENT_ERROR = 1, MEMORY_ERROR = 2, FILE_ERROR = 3, CALLFLOW_ERROR = 4, INTERNAL_ERROR = 7,
       AUDIO_ERROR = 8, CONF_ERROR = 9, NOISEADD_ERROR = 10, CANCELED = -1 };

#define MAX_FRAME 960
#define SPEECH_DB 30.0
#define PAUSE_FRAMES 15
#define SPEECH_NAME_LEN 256

typedef struct {
    double frames;
    double sum_level;
    double sum_freq;
} stats_t;

typedef struct {
    jobject fm, listener;
    jclass info_class, result_class;
    jmethodID on_start, on_stop, on_processed, on_get, on_result, on_canceled;
    jmethodID abs_read, abs_write, info_ctor, result_ctor, add_speaker, add_entry, add_interval, add_language;
    char confset[SPEECH_NAME_LEN];
    int lang_id;
    volatile int canceled;
} nvsl_t;

typedef struct task task_t;
struct task {
    JNIEnv *env;
    nvsl_t *n;
    int rate, frame_len;
    long samples, frames, saturated, next_report;
    double speech_frames, speech_sum, noise_frames, noise_sum;
    int signal;
    stats_t all;
    FILE *out;
    short *rec;
    long rec_len, rec_cap;
    int keep;
    void (*on_frame)(task_t *t, int speech, double level, double freq);
    void (*on_audio)(task_t *t);
    void *ctx;
};

static int verbose;

#define LOG(...) do { if (verbose) { fprintf(stderr, "dmt_nvsl: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

static double mean_level(const stats_t *s) { return s->frames > 0 ? s->sum_level / s->frames : 0; }
static double mean_freq(const stats_t *s) { return s->frames > 0 ? s->sum_freq / s->frames : 0; }

static double distance(const stats_t *a, const stats_t *b) {
    double dl = (mean_level(a) - mean_level(b)) / 10.0, df = (mean_freq(a) - mean_freq(b)) / 100.0;
    return sqrt(dl * dl + df * df);
}

static void add_stats(stats_t *to, const stats_t *from) {
    to->frames += from->frames;
    to->sum_level += from->sum_level;
    to->sum_freq += from->sum_freq;
}

static void task_init(task_t *t, JNIEnv *env, nvsl_t *n, int rate) {
    memset(t, 0, sizeof(*t));
    t->env = env;
    t->n = n;
    t->rate = rate;
    t->frame_len = rate / 50;
    t->next_report = rate / 10;
}

static void process_frame(task_t *t, const short *f, int len) {
    double energy = 0;
    int crossings = 0;
    for (int i = 0; i < len; i++) {
        energy += (double) f[i] * f[i];
        if (i > 0 && ((f[i - 1] < 0) != (f[i] < 0))) crossings++;
    }
    double rms = sqrt(energy / len);
    double level = rms < 1 ? 0 : 20 * log10(rms);
    double freq = (double) crossings * t->rate / (2.0 * len);
    int speech = level >= SPEECH_DB;
    if (speech) {
        t->speech_frames++;
        t->speech_sum += level;
        t->all.frames++;
        t->all.sum_level += level;
        t->all.sum_freq += freq;
    } else {
        t->noise_frames++;
        t->noise_sum += level;
    }
    if (t->on_frame) t->on_frame(t, speech, level, freq);
    t->frames++;
}

/* Reports the measures so far through onProcessedAudio. */
static int report(task_t *t, int ended) {
    JNIEnv *env = t->env;
    nvsl_t *n = t->n;
    double speech_level = t->speech_frames > 0 ? t->speech_sum / t->speech_frames : 0;
    double noise_level = t->noise_frames > 0 ? t->noise_sum / t->noise_frames : 0;
    jobject info = (*env)->NewObject(env, n->info_class, n->info_ctor, (jint) (t->samples * 1000 / t->rate),
            (jint) (t->speech_frames * 20), (jint) lround(t->speech_frames > 0 ? speech_level - noise_level : 0),
            (jint) lround(speech_level), (jint) (t->samples > 0 ? t->saturated * 100 / t->samples : 0),
            (jboolean) ended);
    if (info == NULL) return INTERNAL_ERROR;
    (*env)->CallVoidMethod(env, n->listener, n->on_processed, info);
    (*env)->DeleteLocalRef(env, info);
    return (*env)->ExceptionCheck(env) ? INTERNAL_ERROR : OK;
}

static int keep_samples(task_t *t, const short *s, int len) {
    if (t->rec_len + len > t->rec_cap) {
        long cap = (t->rec_cap + len) * 2;
        short *rec = realloc(t->rec, cap * sizeof(short));
        if (rec == NULL) return MEMORY_ERROR;
        t->rec = rec;
        t->rec_cap = cap;
    }
    memcpy(t->rec + t->rec_len, s, len * sizeof(short));
    t->rec_len += len;
    return OK;
}

static void write_samples(FILE *out, const short *s, long len) {
    for (long i = 0; i < len; i++) {
        fputc(s[i] & 0xff, out);
        fputc((s[i] >> 8) & 0xff, out);
    }
}

/* Pulls audio until the listener has no more: OK, CANCELED (after onCanceled) or an error. */
static int pull(task_t *t) {
    JNIEnv *env = t->env;
    nvsl_t *n = t->n;
    short frame[MAX_FRAME], got_samples[MAX_FRAME];
    int fill = 0, status = OK;
    jshortArray buffer = (*env)->NewShortArray(env, t->frame_len);
    if (buffer == NULL) return MEMORY_ERROR;
    for (;;) {
        jint got = n->canceled ? 0 : (*env)->CallIntMethod(env, n->listener, n->on_get, buffer);
        if ((*env)->ExceptionCheck(env)) {
            status = INTERNAL_ERROR;
            break;
        }
        if (n->canceled) {
            (*env)->CallVoidMethod(env, n->listener, n->on_canceled);
            status = CANCELED;
            break;
        }
        if (got <= 0) break;
        if (got > t->frame_len) got = t->frame_len;
        (*env)->GetShortArrayRegion(env, buffer, 0, got, got_samples);
        if (t->out) write_samples(t->out, got_samples, got);
        if (t->keep && (status = keep_samples(t, got_samples, got)) != OK) break;
        for (int i = 0; i < got; i++) {
            if (got_samples[i] >= 32000 || got_samples[i] <= -32000) t->saturated++;
            frame[fill++] = got_samples[i];
            if (fill == t->frame_len) {
                process_frame(t, frame, fill);
                fill = 0;
            }
        }
        t->samples += got;
        if (t->signal && t->samples >= t->next_report) {
            t->next_report += t->rate / 10;
            if ((status = report(t, 0)) != OK) break;
        }
        if (t->on_audio) t->on_audio(t);
        if ((*env)->ExceptionCheck(env)) {
            status = INTERNAL_ERROR;
            break;
        }
    }
    (*env)->DeleteLocalRef(env, buffer);
    return status;
}

/* Live audio: onStartAudio and onStopAudio get no path. */
static int pull_live(task_t *t) {
    JNIEnv *env = t->env;
    (*env)->CallVoidMethod(env, t->n->listener, t->n->on_start, NULL);
    if ((*env)->ExceptionCheck(env)) return INTERNAL_ERROR;
    int status = pull(t);
    if (status == OK) {
        (*env)->CallVoidMethod(env, t->n->listener, t->n->on_stop, NULL);
        if ((*env)->ExceptionCheck(env)) return INTERNAL_ERROR;
    }
    return status;
}

/* The absolute path the file manager gives for the name (a new file when writing and it is not there), or NULL. */
static char *abs_path(JNIEnv *env, nvsl_t *n, jstring name, int writing) {
    jstring path = (*env)->CallObjectMethod(env, n->fm, n->abs_read, name);
    if (path == NULL && writing && !(*env)->ExceptionCheck(env)) {
        path = (*env)->CallObjectMethod(env, n->fm, n->abs_write, name);
    }
    if ((*env)->ExceptionCheck(env) || path == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    (*env)->DeleteLocalRef(env, path);
    return copy;
}

/* A stored file (a name for the file manager): onStartAudio with its absolute path, its audio, onStopAudio. */
static int pull_file(task_t *t, jstring name) {
    JNIEnv *env = t->env;
    jstring path = (*env)->CallObjectMethod(env, t->n->fm, t->n->abs_read, name);
    if ((*env)->ExceptionCheck(env)) return INTERNAL_ERROR;
    if (path == NULL) return FILE_ERROR;
    (*env)->CallVoidMethod(env, t->n->listener, t->n->on_start, path);
    int status = (*env)->ExceptionCheck(env) ? INTERNAL_ERROR : pull(t);
    if (status == OK) {
        (*env)->CallVoidMethod(env, t->n->listener, t->n->on_stop, path);
        if ((*env)->ExceptionCheck(env)) status = INTERNAL_ERROR;
    }
    (*env)->DeleteLocalRef(env, path);
    return status;
}

static int read_vp(JNIEnv *env, nvsl_t *n, jstring name, char *confset, stats_t *s) {
    char *path = abs_path(env, n, name, 0);
    if (path == NULL) return FILE_ERROR;
    FILE *f = fopen(path, "r");
    free(path);
    if (f == NULL) return FILE_ERROR;
    char line[SPEECH_NAME_LEN + 16];
    int ok = fgets(line, sizeof(line), f) != NULL && strcmp(line, "NVSL voiceprint 1\n") == 0
            && fgets(confset, SPEECH_NAME_LEN, f) != NULL
            && fscanf(f, "%lf %lf %lf", &s->frames, &s->sum_level, &s->sum_freq) == 3;
    fclose(f);
    if (!ok) return FILE_ERROR;
    confset[strcspn(confset, "\n")] = 0;
    return OK;
}

static int write_vp(JNIEnv *env, nvsl_t *n, jstring name, const stats_t *s) {
    char *path = abs_path(env, n, name, 1);
    if (path == NULL) return FILE_ERROR;
    FILE *f = fopen(path, "w");
    free(path);
    if (f == NULL) return FILE_ERROR;
    fprintf(f, "NVSL voiceprint 1\n%s\n%.0f %.6f %.6f\n", n->confset, s->frames, s->sum_level, s->sum_freq);
    return fclose(f) == 0 ? OK : FILE_ERROR;
}

static nvsl_t *start(JNIEnv *env, jlong h, int rate) {
    nvsl_t *n = (nvsl_t *) (intptr_t) h;
    if (n == NULL || rate < 8000 || rate > 48000) return NULL;
    n->canceled = 0;
    return n;
}

JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_nvsl_NativeNVSLImpl_nvslCreate(JNIEnv *env, jobject o,
        jlongArray instance, jobject fm, jobject config, jobject listener) {
    if (instance == NULL || fm == NULL || config == NULL || listener == NULL) return ARGUMENT_ERROR;
    jclass cc = (*env)->GetObjectClass(env, config);
    jstring confset = (*env)->CallObjectMethod(env, config,
            (*env)->GetMethodID(env, cc, "getConfSetName", "()Ljava/lang/String;"));
    jboolean lang_id = (*env)->CallBooleanMethod(env, config, (*env)->GetMethodID(env, cc, "isLangID", "()Z"));
    jclass info = (*env)->FindClass(env, "com/ixnotec/dragon/toolkit/nvsl/AudioInfoJni");
    jclass result = (*env)->FindClass(env, "com/ixnotec/dragon/toolkit/nvsl/ResultJni");
    if ((*env)->ExceptionCheck(env)) return INTERNAL_ERROR;
    if (confset == NULL) return CONF_ERROR;
    nvsl_t *n = calloc(1, sizeof(nvsl_t));
    if (n == NULL) return MEMORY_ERROR;
    const char *chars = (*env)->GetStringUTFChars(env, confset, NULL);
    snprintf(n->confset, sizeof(n->confset), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, confset, chars);
    n->lang_id = lang_id;
    n->fm = (*env)->NewGlobalRef(env, fm);
    n->listener = (*env)->NewGlobalRef(env, listener);
    n->info_class = (*env)->NewGlobalRef(env, info);
    n->result_class = (*env)->NewGlobalRef(env, result);
    jclass lc = (*env)->GetObjectClass(env, listener), fc = (*env)->GetObjectClass(env, fm);
    n->on_start = (*env)->GetMethodID(env, lc, "onStartAudio", "(Ljava/lang/String;)V");
    n->on_stop = (*env)->GetMethodID(env, lc, "onStopAudio", "(Ljava/lang/String;)V");
    n->on_processed = (*env)->GetMethodID(env, lc, "onProcessedAudio",
            "(Lcom/ixnotec/dragon/toolkit/nvsl/AudioInfoJni;)V");
    n->on_get = (*env)->GetMethodID(env, lc, "onGetAudio", "([S)I");
    n->on_result = (*env)->GetMethodID(env, lc, "onIdentificationResult",
            "(Lcom/ixnotec/dragon/toolkit/nvsl/ResultJni;)V");
    n->on_canceled = (*env)->GetMethodID(env, lc, "onCanceled", "()V");
    n->abs_read = (*env)->GetMethodID(env, fc, "getAbsFilePathForReading", "(Ljava/lang/String;)Ljava/lang/String;");
    n->abs_write = (*env)->GetMethodID(env, fc, "getAbsFilePathForWriting", "(Ljava/lang/String;)Ljava/lang/String;");
    n->info_ctor = (*env)->GetMethodID(env, info, "<init>", "(IIIIIZ)V");
    n->result_ctor = (*env)->GetMethodID(env, result, "<init>", "(Z)V");
    n->add_speaker = (*env)->GetMethodID(env, result, "addSpeaker", "(CI)V");
    n->add_entry = (*env)->GetMethodID(env, result, "addIdentEntry", "(Ljava/lang/String;II)V");
    n->add_interval = (*env)->GetMethodID(env, result, "addInterval", "(FF)V");
    n->add_language = (*env)->GetMethodID(env, result, "addLanguage", "(Ljava/lang/String;Ljava/lang/String;I)V");
    if ((*env)->ExceptionCheck(env)) return INTERNAL_ERROR;
    jlong handle = (jlong) (intptr_t) n;
    (*env)->SetLongArrayRegion(env, instance, 0, 1, &handle);
    LOG("created on configuration set %s", n->confset);
    return OK;
}

JNIEXPORT void JNICALL Java_com_ixnotec_dragon_toolkit_nvsl_NativeNVSLImpl_nvslDestroy(JNIEnv *env, jobject o,
        jlong h) {
    nvsl_t *n = (nvsl_t *) (intptr_t) h;
    if (n == NULL) return;
    (*env)->DeleteGlobalRef(env, n->fm);
    (*env)->DeleteGlobalRef(env, n->listener);
    (*env)->DeleteGlobalRef(env, n->info_class);
    (*env)->DeleteGlobalRef(env, n->result_class);
    free(n);
}

JNIEXPORT void JNICALL Java_com_ixnotec_dragon_toolkit_nvsl_NativeNVSLImpl_nvslEnableVerboseLogging(JNIEnv *env,
        jobject o, jboolean enable) {
    verbose = enable;
}

JNIEXPORT void JNICALL Java_com_ixnotec_dragon_toolkit_nvsl_NativeNVSLImpl_nvslCancel(JNIEnv *env, jobject o, jlong h) {
    if (h != 0) ((nvsl_t *) (intptr_t) h)->canceled = 1;
}

/* frequency: the sample rate of the files. The voiceprint is made from the speech of all of them. */
JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_nvsl_NativeNVSLImpl_nvslStartEnrolling(JNIEnv *env, jobject o,
        jlong h, jstring vp, jobjectArray files, jint frequency) {
    nvsl_t *n = start(env, h, frequency);
    if (n == NULL || vp == NULL || files == NULL) return ARGUMENT_ERROR;
    task_t t;
    task_init(&t, env, n, frequency);
    for (jsize i = 0; i < (*env)->GetArrayLength(env, files); i++) {
        jstring file = (*env)->GetObjectArrayElement(env, files, i);
        int status = pull_file(&t, file);
        (*env)->DeleteLocalRef(env, file);
        if (status == CANCELED) return OK;
        if (status != OK) return status;
    }
    if (t.all.frames == 0) return AUDIO_ERROR;
    LOG("enrolled from %ld frames", t.frames);
    return write_vp(env, n, vp, &t.all);
}

/* frequency: the sample rate of the file. Its speech is added to the voiceprint's. */
JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_nvsl_NativeNVSLImpl_nvslStartAdapting(JNIEnv *env, jobject o,
        jlong h, jstring vp, jstring file, jint frequency) {
    nvsl_t *n = start(env, h, frequency);
    if (n == NULL || vp == NULL || file == NULL) return ARGUMENT_ERROR;
    char confset[SPEECH_NAME_LEN];
    stats_t s;
    int status = read_vp(env, n, vp, confset, &s);
    if (status != OK) return status;
    if (strcmp(confset, n->confset) != 0) return CONF_ERROR;
    task_t t;
    task_init(&t, env, n, frequency);
    status = pull_file(&t, file);
    if (status == CANCELED) return OK;
    if (status != OK) return status;
    if (t.all.frames == 0) return AUDIO_ERROR;
    add_stats(&s, &t.all);
    return write_vp(env, n, vp, &s);
}

/* frequency: the sample rate. The last file must sound like the one before it. */
JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_nvsl_NativeNVSLImpl_nvslStartCheckConsistency(JNIEnv *env,
        jobject o, jlong h, jobjectArray files, jint frequency) {
    nvsl_t *n = start(env, h, frequency);
    jsize count = files == NULL ? 0 : (*env)->GetArrayLength(env, files);
    if (n == NULL || count == 0) return ARGUMENT_ERROR;
    stats_t prev = {0, 0, 0}, last = {0, 0, 0};
    for (jsize i = 0; i < count; i++) {
        task_t t;
        task_init(&t, env, n, frequency);
        jstring file = (*env)->GetObjectArrayElement(env, files, i);
        int status = pull_file(&t, file);
        (*env)->DeleteLocalRef(env, file);
        if (status == CANCELED) return CALLFLOW_ERROR;
        if (status != OK) return status;
        prev = last;
        last = t.all;
    }
    if (count > 1 && (prev.frames == 0 || last.frames == 0 || distance(&prev, &last) > 2.0)) {
        LOG("inconsistent audio: distance %f", distance(&prev, &last));
        return AUDIO_ERROR;
    }
    return OK;
}

static int mix_noise(task_t *t, const char *noise_file, int random, int snr, const char *dump_file) {
    FILE *f = fopen(noise_file, "rb");
    if (f == NULL) return NOISEADD_ERROR;
    short *noise = NULL;
    long len = 0, cap = 0;
    int lo, hi;
    double energy = 0;
    while ((lo = fgetc(f)) != EOF && (hi = fgetc(f)) != EOF) {
        if (len == cap) {
            cap = cap * 2 + 4096;
            short *grown = realloc(noise, cap * sizeof(short));
            if (grown == NULL) break;
            noise = grown;
        }
        noise[len] = (short) (lo | (hi << 8));
        energy += (double) noise[len] * noise[len];
        len++;
    }
    fclose(f);
    FILE *out = len > 0 && energy > 0 ? fopen(dump_file, "wb") : NULL;
    if (out == NULL) {
        free(noise);
        return NOISEADD_ERROR;
    }
    double speech_level = t->speech_frames > 0 ? t->speech_sum / t->speech_frames : 0;
    double gain = pow(10, (speech_level - snr - 10 * log10(energy / len)) / 20);
    long offset = (long) ((uint32_t) random % (uint32_t) len);
    for (long i = 0; i < t->rec_len; i++) {
        double v = t->rec[i] + gain * noise[(offset + i) % len];
        short s = (short) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
        write_samples(out, &s, 1);
    }
    free(noise);
    return fclose(out) == 0 ? OK : NOISEADD_ERROR;
}

/*
 * taskType: the task the audio is for (enrollment); frequency: the sample rate; random: the random value choosing the
 * noise offset; SNR: the degradation level in dB; noiseDumpFile: the absolute path the noisy audio is written to.
 */
JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_nvsl_NativeNVSLImpl_nvslStartAudioCheck(JNIEnv *env, jobject o,
        jlong h, jint taskType, jint frequency, jstring audioFile, jstring noiseFile, jint random, jint SNR,
        jstring noiseDumpFile) {
    nvsl_t *n = start(env, h, frequency);
    if (n == NULL || audioFile == NULL || (noiseFile != NULL && noiseDumpFile == NULL)) return ARGUMENT_ERROR;
    if (noiseFile == NULL && noiseDumpFile != NULL) return NOISEADD_ERROR; /* the noise file was not found */
    const char *path = (*env)->GetStringUTFChars(env, audioFile, NULL);
    char *audio_path = strdup(path);
    (*env)->ReleaseStringUTFChars(env, audioFile, path);
    task_t t;
    task_init(&t, env, n, frequency);
    t.signal = 1;
    t.keep = noiseFile != NULL;
    t.out = fopen(audio_path, "wb");
    int status = t.out == NULL ? FILE_ERROR : pull_live(&t);
    if (t.out != NULL && fclose(t.out) != 0 && status == OK) status = FILE_ERROR;
    if (status == OK) status = report(&t, 1);
    if (status == OK && noiseFile != NULL) {
        const char *noise = (*env)->GetStringUTFChars(env, noiseFile, NULL);
        const char *dump = (*env)->GetStringUTFChars(env, noiseDumpFile, NULL);
        status = mix_noise(&t, noise, random, SNR, dump);
        (*env)->ReleaseStringUTFChars(env, noiseFile, noise);
        (*env)->ReleaseStringUTFChars(env, noiseDumpFile, dump);
    }
    if (status == CANCELED) {
        remove(audio_path);
        status = CALLFLOW_ERROR;
    }
    LOG("audio check of %s: %d", audio_path, status);
    free(audio_path);
    free(t.rec);
    return status;
}

typedef struct {
    long start, end;
    stats_t s;
    int best;
} run_t;

typedef struct {
    stats_t *vps;
    jstring *names;
    int count, max_results, multi, in_run, pause;
    long partial, next_partial;
    run_t *runs;
    int run_count, run_cap;
} ident_t;

static void ident_frame(task_t *t, int speech, double level, double freq) {
    ident_t *id = t->ctx;
    if (!speech) {
        if (id->in_run && ++id->pause >= PAUSE_FRAMES) id->in_run = 0;
        return;
    }
    if (!id->in_run) {
        if (id->run_count == id->run_cap) {
            id->run_cap = id->run_cap * 2 + 8;
            run_t *runs = realloc(id->runs, id->run_cap * sizeof(run_t));
            if (runs == NULL) return;
            id->runs = runs;
        }
        memset(&id->runs[id->run_count], 0, sizeof(run_t));
        id->runs[id->run_count++].start = t->frames;
        id->in_run = 1;
    }
    run_t *run = &id->runs[id->run_count - 1];
    run->end = t->frames + 1;
    run->s.frames++;
    run->s.sum_level += level;
    run->s.sum_freq += freq;
    id->pause = 0;
}

static int best_vp(ident_t *id, const stats_t *s) {
    int best = 0;
    for (int i = 1; i < id->count; i++) {
        if (distance(s, &id->vps[i]) < distance(s, &id->vps[best])) best = i;
    }
    return best;
}

/* A speaker: gender, the best voiceprints for its speech, the runs given to it (all when which < 0). */
static void add_speaker(task_t *t, ident_t *id, jobject r, const stats_t *s, int which) {
    JNIEnv *env = t->env;
    nvsl_t *n = t->n;
    double f = mean_freq(s);
    int conf = (int) fabs(f - 165);
    (*env)->CallVoidMethod(env, r, n->add_speaker, (jchar) (f < 165 ? 'M' : 'F'), (jint) (conf > 100 ? 100 : conf));
    char *used = calloc(id->count, 1);
    for (int k = 0; k < id->max_results && k < id->count && used != NULL; k++) {
        int best = -1;
        for (int i = 0; i < id->count; i++) {
            if (!used[i] && (best < 0 || distance(s, &id->vps[i]) < distance(s, &id->vps[best]))) best = i;
        }
        used[best] = 1;
        double d = distance(s, &id->vps[best]);
        (*env)->CallVoidMethod(env, r, n->add_entry, id->names[best], (jint) lround(-1000 * d),
                (jint) lround(100 / (1 + d)));
    }
    free(used);
    for (int i = 0; i < id->run_count; i++) {
        if (which < 0 || id->runs[i].best == which) {
            (*env)->CallVoidMethod(env, r, n->add_interval, (jfloat) (id->runs[i].start * 0.02),
                    (jfloat) (id->runs[i].end * 0.02));
        }
    }
}

static void send_result(task_t *t, jobject r) {
    (*t->env)->CallVoidMethod(t->env, t->n->listener, t->n->on_result, r);
    (*t->env)->DeleteLocalRef(t->env, r);
}

static void ident_result(task_t *t, int final) {
    JNIEnv *env = t->env;
    ident_t *id = t->ctx;
    jobject r = (*env)->NewObject(env, t->n->result_class, t->n->result_ctor, (jboolean) final);
    if (r == NULL) return;
    if (t->all.frames > 0 && !id->multi) {
        add_speaker(t, id, r, &t->all, -1);
    } else if (t->all.frames > 0) {
        for (int i = 0; i < id->run_count; i++) id->runs[i].best = best_vp(id, &id->runs[i].s);
        for (int i = 0; i < id->run_count; i++) {
            int first = 1;
            stats_t s = {0, 0, 0};
            for (int j = 0; j < id->run_count; j++) {
                if (id->runs[j].best != id->runs[i].best) continue;
                if (j < i) first = 0;
                add_stats(&s, &id->runs[j].s);
            }
            if (first) add_speaker(t, id, r, &s, id->runs[i].best);
        }
    }
    send_result(t, r);
}

static void ident_audio(task_t *t) {
    ident_t *id = t->ctx;
    if (id->partial > 0 && t->samples >= id->next_partial) {
        id->next_partial += id->partial;
        if (t->all.frames > 0) ident_result(t, 0);
    }
}

/*
 * frequency: the sample rate; maxResults: the most voiceprints each speaker lists; multiIdent: multi-speaker
 * identification; partialResultTimerMs: the interval of partial results in ms of audio (0: none). Voiceprints that are
 * missing or of another configuration set are left out.
 */
JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_nvsl_NativeNVSLImpl_nvslStartIdentifying(JNIEnv *env, jobject o,
        jlong h, jobjectArray voiceIds, jint frequency, jint maxResults, jboolean multiIdent,
        jint partialResultTimerMs) {
    nvsl_t *n = start(env, h, frequency);
    jsize count = voiceIds == NULL ? 0 : (*env)->GetArrayLength(env, voiceIds);
    if (n == NULL || count == 0 || maxResults <= 0) return ARGUMENT_ERROR;
    ident_t id;
    memset(&id, 0, sizeof(id));
    id.vps = calloc(count, sizeof(stats_t));
    id.names = calloc(count, sizeof(jstring));
    if (id.vps == NULL || id.names == NULL) {
        free(id.vps);
        free(id.names);
        return MEMORY_ERROR;
    }
    (*env)->EnsureLocalCapacity(env, count + 16);
    for (jsize i = 0; i < count; i++) {
        char confset[SPEECH_NAME_LEN];
        jstring name = (*env)->GetObjectArrayElement(env, voiceIds, i);
        if (name != NULL && read_vp(env, n, name, confset, &id.vps[id.count]) == OK
                && strcmp(confset, n->confset) == 0 && id.vps[id.count].frames > 0) {
            id.names[id.count++] = name;
        } else {
            (*env)->ExceptionClear(env);
            if (name != NULL) (*env)->DeleteLocalRef(env, name);
            LOG("voiceprint %d left out", (int) i);
        }
    }
    int status = id.count == 0 ? FILE_ERROR : OK;
    if (status == OK) {
        task_t t;
        task_init(&t, env, n, frequency);
        t.signal = 1;
        t.ctx = &id;
        t.on_frame = ident_frame;
        t.on_audio = ident_audio;
        id.max_results = maxResults;
        id.multi = multiIdent;
        id.partial = (long) partialResultTimerMs * frequency / 1000;
        id.next_partial = id.partial;
        status = pull_live(&t);
        if (status == OK) status = report(&t, 1);
        if (status == OK) ident_result(&t, 1);
        if (status == CANCELED) status = OK;
    }
    free(id.vps);
    free(id.names);
    free(id.runs);
    return status;
}

/* frequency: the sample rate. */
JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_nvsl_NativeNVSLImpl_nvslStartDetectingLanuage(JNIEnv *env,
        jobject o, jlong h, jint frequency) {
    static const char *codes[] = {"zh_CN", "en_US", "fr_FR", "de_DE"};
    static const char *names[] = {"Chinese", "English", "French", "German"};
    static const double refs[] = {300, 600, 900, 1200};
    nvsl_t *n = start(env, h, frequency);
    if (n == NULL) return ARGUMENT_ERROR;
    if (!n->lang_id) return CONF_ERROR;
    task_t t;
    task_init(&t, env, n, frequency);
    t.signal = 1;
    int status = pull_live(&t);
    if (status == OK) status = report(&t, 1);
    if (status != OK) return status == CANCELED ? OK : status;
    jobject r = (*env)->NewObject(env, n->result_class, n->result_ctor, JNI_TRUE);
    if (r == NULL) return INTERNAL_ERROR;
    int order[4] = {0, 1, 2, 3};
    double f = mean_freq(&t.all);
    for (int i = 1; i < 4; i++) {
        for (int j = i; j > 0 && fabs(f - refs[order[j]]) < fabs(f - refs[order[j - 1]]); j--) {
            int k = order[j];
            order[j] = order[j - 1];
            order[j - 1] = k;
        }
    }
    for (int i = 0; i < 4 && t.all.frames > 0; i++) {
        jstring code = (*env)->NewStringUTF(env, codes[order[i]]), name = (*env)->NewStringUTF(env, names[order[i]]);
        (*env)->CallVoidMethod(env, r, n->add_language, code, name,
                (jint) lround(100 / (1 + fabs(f - refs[order[i]]) / 150)));
        (*env)->DeleteLocalRef(env, code);
        (*env)->DeleteLocalRef(env, name);
    }
    send_result(&t, r);
    return OK;
}
