/*
 * Stand-in for the Elvis engine library dmt_elvis. One library with the JNI methods of both
 * com.ixnotec.dragon.toolkit.elvis.NativeElvisImpl (grammars, recognition, wake-up, end-pointing, adaptation,
 * logging) and com.ixnotec.nmsp.client2.sdk.oem.NativeElvisImpl (end-pointing only).
 *
 * The rule it works by:
 * - Audio is looked at in 10 ms frames. A frame is speech when its RMS reaches the speech threshold: 1000, or, once
 *   the engine is adapted, half the mean level of the adapted utterances (kept within 200..1000); in wake-up mode
 *   the penalty raises it by that many percent. A burst is a run of speech frames, at least 50 ms of speech, that
 *   gaps shorter than 100 ms don't split.
 * - Recognition keeps the grammar the Java side hands in: word classes with their members, constraints with
 *   transitions between classes. Its phrases come in this order: the active constraints as given; within one, the
 *   transitions leaving a class by weight (lowest first, then as added); within a class, the members as added. An
 *   utterance ends after 500 ms of silence after speech, or when recognition stops. The answer is the phrase whose
 *   position (from 1) equals the number of bursts, followed by the next two phrases as lower choices; no burst, or
 *   more bursts than phrases, is no match.
 * - Wake-up: a phrase ends when the given number of silent frames follows speech; the phrase spotted is the one at
 *   the position of the number of bursts (none when there are more bursts than phrases). With an end timeout > 0 a
 *   command may follow: it starts with the next burst and ends after end-timeout ms of silence once it has the
 *   minimum number of speech frames; no speech within the start timeout (when >= 0) completes without a command.
 *   Times are counted in samples back from the end of the audio received.
 * - End-pointing: speech starts with the first burst and ends after the given silence (500 ms by default); with
 *   abortNoSpeech, no speech within the onset time is an error.
 * - Adaptation keeps, for each utterance, the mean RMS of its frames above 200; the mean over the utterances and
 *   their count are what is saved and loaded (the personal wake-up data the same way, from the phrases spotted).
 * - Files go through the FileManager the Java side passes. An engine is made from a model file only (there is no
 *   built-in language data); a model file is a text "<language> <rate>", e.g. "eng-USA 16000". Grammars are saved
 *   as tab-separated text.
 * - Recognition logging writes, after each recognition, <dir><label>elvisdump.psa (the grammar), .rpr (the result),
 *   .utt (frames and bursts) and .sph (the audio, 16-bit PCM) until maxRecordings are written; its status is 0 off,
 *   1 logging, 2 done.
 * - A wake-up phrase is fit when it has two words or more of letters (with apostrophes and hyphens); its quality is
 *   5 points a letter, at most 100, and 0 when it is not fit.
 * End-pointing's logging prefix, the word-splitting and pronunciation flags of class members, constraint weights and
 * the target CPU are taken and not used.
 */
#include <jni.h>
#include <ctype.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { E_OK = 0, E_INVALID_LANGUAGE = 2, E_FILE = 3, E_ARGUMENT = 4, E_NO_PRONUNCIATION = 6, E_OTHER = 8 };
enum { NOSPEECH = 0, SPEECH = 1, DONE = 2, SPEECH_ERROR = 3, CMD_STARTED = 3, CMD_ENDED = 4, COMPLETED = 5 };
enum { IDLE, RECOGNIZE, WAKEUP, ENDPOINT, ADAPT };
enum { LISTEN, WAIT, COMMAND };

#define START_STATE "_CONSTRAINT_CLASS_START"
#define END_STATE "_CONSTRAINT_CLASS_END"
#define THRESHOLD 1000
#define ADAPT_FLOOR 200
#define GAP_FRAMES 10
#define MIN_BURST_FRAMES 5
#define END_FRAMES 50
#define PAUSE_FRAMES 30
#define MAX_WORDS 16
#define MAX_CHOICES 3

typedef struct { char *surface, *spoken; int user_id; } member_t;
typedef struct { char *name; int type; member_t *m; int n; } wclass_t;
typedef struct { char *from, *to; int weight; } trans_t;
typedef struct { char *name; trans_t *t; int n; } constraint_t;
typedef struct { char *grapheme, *phonemes; } pron_t;
typedef struct { int cons, n, cls[MAX_WORDS], mem[MAX_WORDS]; } phrase_t;

typedef struct {
    int64_t pos;                       /* frames seen since the mode started */
    int in_burst, run, counted, silence, started, bursts, speech_frames;
    int64_t run_start, last_speech, first_start, last_end;
    double level_sum;
} vad_t;

typedef struct {
    jobject fm;
    char lang[64];
    int rate, frame;
    wclass_t *classes; int nclasses;
    constraint_t *cons; int ncons;
    pron_t *prons; int nprons;
    int mode;
    vad_t vad;
    short *pending; int npending, pending_cap;   /* audio received and not yet looked at */
    int64_t received;                  /* samples received since the mode started */
    int level;
    /* recognition */
    char **active; int nactive;
    int rec_done;
    phrase_t choices[MAX_CHOICES]; int nchoices; int gate;
    short *utt; int nutt, utt_cap;
    /* end-pointing */
    int onset_frames, end_frames, abort_nospeech, ep_state;
    /* wake-up */
    char **phrases; int nphrases;
    int wu_start_frames, wu_end_frames, wu_min_cmd, wu_pause, wu_penalty, wu_personal, wu_phase, wu_phrase;
    int64_t wu_wait_start, wu_start, wu_end, cmd_start, cmd_end;
    double pers_sum; int pers_n;
    /* adaptation */
    char *adapt_text; double utt_sum; int utt_n;
    double adapt_sum; int adapt_n;
    /* logging */
    char *misc; size_t misc_len;
    int log_status, log_max, log_count; char *log_prefix;
    char **blob; int nblob;
} elvis_t;

static int verbose_logging;

static void note(const char *fmt, ...) {
    if (!verbose_logging) return;
    va_list ap;
    va_start(ap, fmt);
    fprintf(stderr, "dmt_elvis: ");
    vfprintf(stderr, fmt, ap);
    fprintf(stderr, "\n");
    va_end(ap);
}

static char *dup(const char *s) {
    if (!s) return NULL;
    size_t n = strlen(s) + 1;
    char *d = malloc(n);
    memcpy(d, s, n);
    return d;
}

static void *grow(void *p, int n, size_t size) {
    return realloc(p, (size_t) (n + 1) * size);
}

/* Room for need elements in a buffer that doubles as it grows. */
static void *reserve(void *p, int *cap, int need, size_t size) {
    if (need <= *cap) return p;
    *cap = need * 2;
    return realloc(p, (size_t) *cap * size);
}

/* ---------- strings and Java ---------- */

static char *jdup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = dup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static char **jstrings(JNIEnv *env, jobjectArray a, int n, int *count) {
    int len = a ? (*env)->GetArrayLength(env, a) : 0;
    if (n > len || n < 0) n = len;
    char **out = calloc((size_t) n + 1, sizeof(char *));
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, a, i);
        out[i] = s ? jdup(env, s) : dup("");
        (*env)->DeleteLocalRef(env, s);
    }
    *count = n;
    return out;
}

static void free_strings(char **s, int n) {
    for (int i = 0; i < n; i++) free(s[i]);
    free(s);
}

typedef struct { char *s; size_t n, cap; } sb_t;

static void sb_add(sb_t *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int k = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (b->n + k + 1 > b->cap) {
        b->cap = (b->n + k + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    va_start(ap, fmt);
    vsnprintf(b->s + b->n, (size_t) k + 1, fmt, ap);
    va_end(ap);
    b->n += k;
}

static int clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static jobject fm_open(JNIEnv *env, jobject fm, const char *name, int write) {
    if (!fm || !name) return NULL;
    jclass c = (*env)->GetObjectClass(env, fm);
    jmethodID m = write ? (*env)->GetMethodID(env, c, "openFileForWriting", "(Ljava/lang/String;)Ljava/io/FileOutputStream;")
                        : (*env)->GetMethodID(env, c, "openFileForReading", "(Ljava/lang/String;)Ljava/io/FileInputStream;");
    jstring jname = (*env)->NewStringUTF(env, name);
    jobject stream = (*env)->CallObjectMethod(env, fm, m, jname);
    if (clear_exception(env)) stream = NULL;
    (*env)->DeleteLocalRef(env, jname);
    (*env)->DeleteLocalRef(env, c);
    return stream;
}

static void stream_close(JNIEnv *env, jobject stream) {
    jclass c = (*env)->GetObjectClass(env, stream);
    (*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, c, "close", "()V"));
    clear_exception(env);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, stream);
}

/* The whole file, NUL-terminated, or NULL if it can't be read. */
static char *fm_read(JNIEnv *env, jobject fm, const char *name) {
    jobject in = fm_open(env, fm, name, 0);
    if (!in) return NULL;
    jclass c = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, c, "read", "([B)I");
    jbyteArray buf = (*env)->NewByteArray(env, 4096);
    char *data = malloc(1);
    int n = 0;
    for (;;) {
        jint k = (*env)->CallIntMethod(env, in, read, buf);
        if (clear_exception(env)) { free(data); data = NULL; break; }
        if (k < 0) break;
        data = realloc(data, (size_t) n + k + 1);
        (*env)->GetByteArrayRegion(env, buf, 0, k, (jbyte *) data + n);
        n += k;
    }
    if (data) data[n] = 0;
    (*env)->DeleteLocalRef(env, buf);
    (*env)->DeleteLocalRef(env, c);
    stream_close(env, in);
    return data;
}

static int fm_write(JNIEnv *env, jobject fm, const char *name, const void *data, size_t len) {
    jobject out = fm_open(env, fm, name, 1);
    if (!out) return E_FILE;
    jclass c = (*env)->GetObjectClass(env, out);
    jbyteArray buf = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, buf, 0, (jsize) len, (const jbyte *) data);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, c, "write", "([BII)V"), buf, 0, (jint) len);
    int failed = clear_exception(env);
    (*env)->DeleteLocalRef(env, buf);
    (*env)->DeleteLocalRef(env, c);
    stream_close(env, out);
    return failed ? E_FILE : E_OK;
}

static void misc_add(elvis_t *e, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int k = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    e->misc = realloc(e->misc, e->misc_len + k + 2);
    va_start(ap, fmt);
    vsnprintf(e->misc + e->misc_len, (size_t) k + 1, fmt, ap);
    va_end(ap);
    e->misc_len += k;
    e->misc[e->misc_len++] = '\n';
    e->misc[e->misc_len] = 0;
}

/* ---------- grammar ---------- */

static int find_class(elvis_t *e, const char *name) {
    for (int i = 0; i < e->nclasses; i++) if (!strcmp(e->classes[i].name, name)) return i;
    return -1;
}

static int find_constraint(elvis_t *e, const char *name) {
    for (int i = 0; i < e->ncons; i++) if (!strcmp(e->cons[i].name, name)) return i;
    return -1;
}

static const char *find_pron(elvis_t *e, const char *grapheme) {
    for (int i = 0; i < e->nprons; i++) if (!strcmp(e->prons[i].grapheme, grapheme)) return e->prons[i].phonemes;
    return NULL;
}

static void clear_members(wclass_t *w) {
    for (int i = 0; i < w->n; i++) { free(w->m[i].surface); free(w->m[i].spoken); }
    free(w->m);
    w->m = NULL;
    w->n = 0;
}

static void clear_transitions(constraint_t *c) {
    for (int i = 0; i < c->n; i++) { free(c->t[i].from); free(c->t[i].to); }
    free(c->t);
    c->t = NULL;
    c->n = 0;
}

static void clear_constraints(elvis_t *e) {
    for (int i = 0; i < e->ncons; i++) { clear_transitions(&e->cons[i]); free(e->cons[i].name); }
    free(e->cons);
    e->cons = NULL;
    e->ncons = 0;
}

static void clear_grammar(elvis_t *e) {
    clear_constraints(e);
    for (int i = 0; i < e->nclasses; i++) { clear_members(&e->classes[i]); free(e->classes[i].name); }
    free(e->classes);
    e->classes = NULL;
    e->nclasses = 0;
    for (int i = 0; i < e->nprons; i++) { free(e->prons[i].grapheme); free(e->prons[i].phonemes); }
    free(e->prons);
    e->prons = NULL;
    e->nprons = 0;
}

static int add_class(elvis_t *e, const char *name, int type, int clear) {
    if (!name || !*name) return E_ARGUMENT;
    int k = find_class(e, name);
    if (k >= 0) {
        if (clear) clear_members(&e->classes[k]);
        return E_OK;
    }
    e->classes = grow(e->classes, e->nclasses, sizeof(wclass_t));
    wclass_t *w = &e->classes[e->nclasses++];
    memset(w, 0, sizeof *w);
    w->name = dup(name);
    w->type = type;
    return E_OK;
}

static int has_pronunciation(elvis_t *e, const char *surface, const char *spoken) {
    if (spoken && *spoken) return 1;
    if (find_pron(e, surface)) return 1;
    for (const char *p = surface; *p; p++) if (isalnum((unsigned char) *p) || (*p & 0x80)) return 1;
    return 0;
}

static int add_member(elvis_t *e, const char *cls, const char *surface, const char *spoken, int user_id) {
    int k = cls ? find_class(e, cls) : -1;
    if (k < 0 || !surface || !*surface) return E_ARGUMENT;
    if (spoken && !*spoken) spoken = NULL;
    if (!has_pronunciation(e, surface, spoken)) return E_NO_PRONUNCIATION;
    wclass_t *w = &e->classes[k];
    for (int i = 0; i < w->n; i++) {
        member_t *m = &w->m[i];
        if (m->user_id == user_id && !strcmp(m->surface, surface)
                && (m->spoken == spoken || (m->spoken && spoken && !strcmp(m->spoken, spoken)))) {
            return E_OK;
        }
    }
    w->m = grow(w->m, w->n, sizeof(member_t));
    w->m[w->n].surface = dup(surface);
    w->m[w->n].spoken = dup(spoken);
    w->m[w->n].user_id = user_id;
    w->n++;
    return E_OK;
}

static int add_pron(elvis_t *e, const char *grapheme, const char *phonemes) {
    if (!grapheme || !*grapheme) return E_ARGUMENT;
    if (!phonemes || !*phonemes) return E_NO_PRONUNCIATION;
    for (int i = 0; i < e->nprons; i++) {
        if (!strcmp(e->prons[i].grapheme, grapheme)) {
            free(e->prons[i].phonemes);
            e->prons[i].phonemes = dup(phonemes);
            return E_OK;
        }
    }
    e->prons = grow(e->prons, e->nprons, sizeof(pron_t));
    e->prons[e->nprons].grapheme = dup(grapheme);
    e->prons[e->nprons++].phonemes = dup(phonemes);
    return E_OK;
}

/* A constraint added again starts without transitions. */
static int add_constraint(elvis_t *e, const char *name) {
    if (!name || !*name) return E_ARGUMENT;
    int k = find_constraint(e, name);
    if (k >= 0) {
        clear_transitions(&e->cons[k]);
        return E_OK;
    }
    e->cons = grow(e->cons, e->ncons, sizeof(constraint_t));
    memset(&e->cons[e->ncons], 0, sizeof(constraint_t));
    e->cons[e->ncons++].name = dup(name);
    return E_OK;
}

/* Transitions are kept ordered by weight, in the order added among equal weights. */
static int add_transition(elvis_t *e, const char *cons, const char *from, const char *to, int weight) {
    int k = cons ? find_constraint(e, cons) : -1;
    if (k < 0 || !from || !to) return E_ARGUMENT;
    if (strcmp(from, START_STATE) && find_class(e, from) < 0) return E_ARGUMENT;
    if (strcmp(to, END_STATE) && find_class(e, to) < 0) return E_ARGUMENT;
    constraint_t *c = &e->cons[k];
    c->t = grow(c->t, c->n, sizeof(trans_t));
    int at = c->n;
    while (at > 0 && c->t[at - 1].weight > weight) at--;
    memmove(&c->t[at + 1], &c->t[at], (size_t) (c->n - at) * sizeof(trans_t));
    c->t[at].from = dup(from);
    c->t[at].to = dup(to);
    c->t[at].weight = weight;
    c->n++;
    return E_OK;
}

static void grammar_text(elvis_t *e, sb_t *b) {
    sb_add(b, "elvis-psa\t1\n");
    for (int i = 0; i < e->nclasses; i++) {
        wclass_t *w = &e->classes[i];
        sb_add(b, "C\t%s\t%d\n", w->name, w->type);
        for (int j = 0; j < w->n; j++) {
            sb_add(b, "M\t%s\t%d\t%s\t%s\n", w->name, w->m[j].user_id, w->m[j].surface, w->m[j].spoken ? w->m[j].spoken : "");
        }
    }
    for (int i = 0; i < e->nprons; i++) sb_add(b, "P\t%s\t%s\n", e->prons[i].grapheme, e->prons[i].phonemes);
    for (int i = 0; i < e->ncons; i++) {
        sb_add(b, "R\t%s\n", e->cons[i].name);
        for (int j = 0; j < e->cons[i].n; j++) {
            trans_t *t = &e->cons[i].t[j];
            sb_add(b, "T\t%s\t%s\t%s\t%d\n", e->cons[i].name, t->from, t->to, t->weight);
        }
    }
}

/* Splits a line at tabs, in place. */
static int fields(char *line, char **f, int max) {
    int n = 0;
    f[n++] = line;
    for (char *p = line; *p && n < max; p++) {
        if (*p == '\t') { *p = 0; f[n++] = p + 1; }
    }
    return n;
}

static int load_grammar(elvis_t *e, char *text) {
    if (strncmp(text, "elvis-psa\t1\n", 12)) return E_ARGUMENT;
    clear_grammar(e);
    char *save = NULL;
    for (char *line = strtok_r(text + 12, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *f[6];
        int n = fields(line, f, 6);
        if (n == 3 && !strcmp(f[0], "C")) add_class(e, f[1], atoi(f[2]), 0);
        else if (n == 5 && !strcmp(f[0], "M")) add_member(e, f[1], f[3], f[4], atoi(f[2]));
        else if (n == 3 && !strcmp(f[0], "P")) add_pron(e, f[1], f[2]);
        else if (n == 2 && !strcmp(f[0], "R")) add_constraint(e, f[1]);
        else if (n == 5 && !strcmp(f[0], "T")) add_transition(e, f[1], f[2], f[3], atoi(f[4]));
    }
    return E_OK;
}

/* ---------- phrases ---------- */

typedef struct {
    elvis_t *e;
    phrase_t cur;
    int count, lo, hi, budget;
    phrase_t *out; int nout;
} walk_t;

static void walk(walk_t *w, const char *state, int depth) {
    constraint_t *c = &w->e->cons[w->cur.cons];
    for (int i = 0; i < c->n && w->count < w->hi && w->budget > 0; i++) {
        trans_t *t = &c->t[i];
        if (strcmp(t->from, state)) continue;
        w->budget--;
        if (!strcmp(t->to, END_STATE)) {
            if (depth > 0) {
                if (w->count >= w->lo) {
                    w->out[w->nout] = w->cur;
                    w->out[w->nout++].n = depth;
                }
                w->count++;
            }
            continue;
        }
        int k = find_class(w->e, t->to);
        if (k < 0 || depth >= MAX_WORDS) continue;
        for (int m = 0; m < w->e->classes[k].n && w->count < w->hi; m++) {
            w->cur.cls[depth] = k;
            w->cur.mem[depth] = m;
            walk(w, t->to, depth + 1);
        }
    }
}

/* The phrases at positions [lo, hi) of the active constraints. */
static int phrases(elvis_t *e, int lo, int hi, phrase_t *out) {
    walk_t w;
    memset(&w, 0, sizeof w);
    w.e = e;
    w.lo = lo;
    w.hi = hi;
    w.budget = 100000;
    w.out = out;
    for (int i = 0; i < e->nactive && w.count < hi; i++) {
        int k = find_constraint(e, e->active[i]);
        if (k < 0) continue;
        w.cur.cons = k;
        walk(&w, START_STATE, 0);
    }
    return w.nout;
}

static void phrase_text(elvis_t *e, phrase_t *p, sb_t *b) {
    for (int i = 0; i < p->n; i++) sb_add(b, "%s%s", i ? " " : "", e->classes[p->cls[i]].m[p->mem[i]].surface);
}

/* ---------- audio ---------- */

static int level_of(double rms) {
    int l = (int) (20 * log10(rms + 1));
    return l < 0 ? 0 : l > 100 ? 100 : l;
}

static int threshold(elvis_t *e) {
    double t = THRESHOLD;
    if (e->adapt_n > 0) {
        t = e->adapt_sum / e->adapt_n / 2;
        t = t < ADAPT_FLOOR ? ADAPT_FLOOR : t > THRESHOLD ? THRESHOLD : t;
    }
    if (e->mode == WAKEUP) t = t * (100 + e->wu_penalty) / 100;
    return (int) t;
}

static void vad_reset(vad_t *v) {
    int64_t pos = v->pos;
    memset(v, 0, sizeof *v);
    v->pos = pos;
}

static void vad_step(vad_t *v, double rms, int thr) {
    if (rms >= thr) {
        if (!v->in_burst) { v->in_burst = 1; v->run = 0; v->counted = 0; v->run_start = v->pos; }
        v->run++;
        v->silence = 0;
        v->last_speech = v->pos;
        v->level_sum += rms;
        v->speech_frames++;
        if (v->run == MIN_BURST_FRAMES) {
            v->bursts++;
            v->counted = 1;
            if (!v->started) { v->started = 1; v->first_start = v->run_start; }
        }
    } else {
        v->silence++;
        if (v->in_burst && v->silence >= GAP_FRAMES) {
            v->in_burst = 0;
            if (v->counted) v->last_end = v->last_speech + 1;
        }
    }
    v->pos++;
}

static int utterance_ended(vad_t *v, int silence) {
    return v->started && !v->in_burst && v->silence >= silence;
}

static void start_mode(elvis_t *e, int mode) {
    e->mode = mode;
    memset(&e->vad, 0, sizeof e->vad);
    e->npending = 0;
    e->received = 0;
    note("mode %d", mode);
}

/* Samples from the given frame to the end of the audio received. */
static jint samples_back(elvis_t *e, int64_t frame) {
    return frame < 0 ? -1 : (jint) (e->received - frame * e->frame);
}

static int wakeup_frame(elvis_t *e, double rms) {
    vad_t *v = &e->vad;
    vad_step(v, rms, threshold(e));
    switch (e->wu_phase) {
    case LISTEN:
        if (!utterance_ended(v, e->wu_pause)) return -1;
        if (v->bursts > e->nphrases) { vad_reset(v); return -1; }
        e->wu_phrase = v->bursts - 1;
        e->wu_start = v->first_start;
        e->wu_end = v->last_end;
        e->cmd_start = e->cmd_end = -1;
        if (e->wu_personal) { e->pers_sum += v->level_sum / v->speech_frames; e->pers_n++; }
        misc_add(e, "wakeup=%s", e->phrases[e->wu_phrase]);
        vad_reset(v);
        if (e->wu_end_frames > 0) { e->wu_phase = WAIT; e->wu_wait_start = v->pos; }
        return DONE;
    case WAIT:
        if (v->started) { e->cmd_start = v->first_start; e->wu_phase = COMMAND; return CMD_STARTED; }
        if (e->wu_start_frames >= 0 && v->pos - e->wu_wait_start >= e->wu_start_frames) {
            e->wu_phase = LISTEN;
            vad_reset(v);
            return COMPLETED;
        }
        return -1;
    default:
        if (!utterance_ended(v, e->wu_end_frames) || v->speech_frames < e->wu_min_cmd) return -1;
        e->cmd_end = v->last_end;
        e->wu_phase = LISTEN;
        vad_reset(v);
        return CMD_ENDED;
    }
}

/* Looks at one frame in the current mode; in wake-up mode returns an event, else -1. */
static int look(elvis_t *e, const short *s) {
    double sum = 0;
    for (int i = 0; i < e->frame; i++) sum += (double) s[i] * s[i];
    double rms = sqrt(sum / e->frame);
    e->level = level_of(rms);
    vad_t *v = &e->vad;
    switch (e->mode) {
    case RECOGNIZE:
        e->utt = reserve(e->utt, &e->utt_cap, e->nutt + e->frame, sizeof(short));
        memcpy(e->utt + e->nutt, s, (size_t) e->frame * sizeof(short));
        e->nutt += e->frame;
        if (!e->rec_done) {
            vad_step(v, rms, threshold(e));
            e->rec_done = utterance_ended(v, END_FRAMES);
        }
        return -1;
    case ENDPOINT:
        if (e->ep_state >= DONE) return -1;
        vad_step(v, rms, threshold(e));
        if (v->started) e->ep_state = utterance_ended(v, e->end_frames) ? DONE : SPEECH;
        else if (e->abort_nospeech && e->onset_frames > 0 && v->pos >= e->onset_frames) e->ep_state = SPEECH_ERROR;
        return -1;
    case ADAPT:
        if (rms >= ADAPT_FLOOR) { e->utt_sum += rms; e->utt_n++; }
        return -1;
    case WAKEUP:
        return wakeup_frame(e, rms);
    }
    return -1;
}

/* Takes the samples and looks at the whole frames received; in wake-up mode it stops after an event. */
static int feed(JNIEnv *env, elvis_t *e, jshortArray buf, jint len) {
    int n = buf ? (*env)->GetArrayLength(env, buf) : 0;
    if (len < n) n = len < 0 ? 0 : len;
    e->pending = reserve(e->pending, &e->pending_cap, e->npending + n + 1, sizeof(short));
    if (n > 0) (*env)->GetShortArrayRegion(env, buf, 0, n, e->pending + e->npending);
    e->npending += n;
    e->received += n;
    int off = 0, event = -1;
    while (e->npending - off >= e->frame && event < 0) {
        event = look(e, e->pending + off);
        off += e->frame;
    }
    memmove(e->pending, e->pending + off, (size_t) (e->npending - off) * sizeof(short));
    e->npending -= off;
    return event;
}

/* ---------- engine ---------- */

static elvis_t *create(JNIEnv *env, jobject fm, const char *lang, int rate) {
    elvis_t *e = calloc(1, sizeof(elvis_t));
    e->fm = fm ? (*env)->NewGlobalRef(env, fm) : NULL;
    snprintf(e->lang, sizeof e->lang, "%s", lang ? lang : "");
    e->rate = rate;
    e->frame = rate / 100;
    note("created %s %d", e->lang, rate);
    return e;
}

static void destroy(JNIEnv *env, elvis_t *e) {
    if (!e) return;
    clear_grammar(e);
    if (e->fm) (*env)->DeleteGlobalRef(env, e->fm);
    free_strings(e->active, e->nactive);
    free_strings(e->phrases, e->nphrases);
    free_strings(e->blob, e->nblob);
    free(e->pending);
    free(e->utt);
    free(e->adapt_text);
    free(e->misc);
    free(e->log_prefix);
    free(e);
    note("destroyed");
}

static int rate_ok(int rate) {
    return rate == 8000 || rate == 16000;
}

/* A model file says "<language> <rate>". */
static int model_params(JNIEnv *env, jobject fm, const char *bin, char *lang, int *rate) {
    char *text = fm_read(env, fm, bin);
    if (!text) return E_FILE;
    int ok = sscanf(text, "%63s %d", lang, rate) == 2 && rate_ok(*rate);
    free(text);
    return ok ? E_OK : E_INVALID_LANGUAGE;
}

static int save_adaptation(JNIEnv *env, elvis_t *e, const char *file) {
    char text[64];
    int n = snprintf(text, sizeof text, "elvis-adp %.1f %d\n", e->adapt_n ? e->adapt_sum / e->adapt_n : 0.0, e->adapt_n);
    return fm_write(env, e->fm, file, text, (size_t) n);
}

static int load_adaptation(JNIEnv *env, elvis_t *e, const char *file, int create_missing) {
    char *text = fm_read(env, e->fm, file);
    if (!text) return create_missing ? E_OK : E_FILE;
    double level;
    int count;
    int ok = sscanf(text, "elvis-adp %lf %d", &level, &count) == 2 && count >= 0;
    free(text);
    if (!ok) return E_ARGUMENT;
    e->adapt_sum += level * count;
    e->adapt_n += count;
    return E_OK;
}

static void write_logs(JNIEnv *env, elvis_t *e) {
    if (e->log_status != 1) return;
    static const char *ext[] = {"psa", "rpr", "utt", "sph"};
    for (int i = 0; i < 4; i++) {
        sb_t b = {0};
        sb_t name = {0};
        sb_add(&name, "%selvisdump.%s", e->log_prefix, ext[i]);
        if (i == 0) grammar_text(e, &b);
        if (i == 1) {
            for (int c = 0; c < e->nchoices; c++) {
                sb_add(&b, "%d\t", 20 + 30 * c);
                phrase_text(e, &e->choices[c], &b);
                sb_add(&b, "\n");
            }
        }
        if (i == 2) sb_add(&b, "frames\t%lld\nbursts\t%d\nspeech\t%lld\t%lld\n", (long long) e->vad.pos, e->vad.bursts,
                           (long long) e->vad.first_start, (long long) e->vad.last_end);
        if (i == 3) fm_write(env, e->fm, name.s, e->utt, (size_t) e->nutt * sizeof(short));
        else fm_write(env, e->fm, name.s, b.s ? b.s : "", b.n);
        free(b.s);
        free(name.s);
    }
    if (++e->log_count >= e->log_max) e->log_status = 2;
}

static int fit_phrase(const char *p, int *letters) {
    int words = 0, in_word = 0;
    *letters = 0;
    for (; *p; p++) {
        if (isalpha((unsigned char) *p) || (*p & 0x80)) {
            (*letters)++;
            if (!in_word) words++;
            in_word = 1;
        } else if (*p == ' ') {
            in_word = 0;
        } else if (*p != '\'' && *p != '-') {
            return 0;
        }
    }
    return words >= 2;
}

static int quality(const char *p) {
    int letters;
    if (!p || !fit_phrase(p, &letters)) return 0;
    return letters * 5 > 100 ? 100 : letters * 5;
}

static jobject new_entry(JNIEnv *env, const char *constraint, int score, int n, char **surfaces, char **spokens,
                         int *user_ids, char **classes) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jobjectArray s = (*env)->NewObjectArray(env, n, string, NULL);
    jobjectArray p = (*env)->NewObjectArray(env, n, string, NULL);
    jobjectArray c = (*env)->NewObjectArray(env, n, string, NULL);
    jintArray u = (*env)->NewIntArray(env, n);
    for (int i = 0; i < n; i++) {
        jstring v = (*env)->NewStringUTF(env, surfaces[i]);
        (*env)->SetObjectArrayElement(env, s, i, v);
        (*env)->DeleteLocalRef(env, v);
        if (spokens[i]) {
            v = (*env)->NewStringUTF(env, spokens[i]);
            (*env)->SetObjectArrayElement(env, p, i, v);
            (*env)->DeleteLocalRef(env, v);
        }
        if (classes[i]) {
            v = (*env)->NewStringUTF(env, classes[i]);
            (*env)->SetObjectArrayElement(env, c, i, v);
            (*env)->DeleteLocalRef(env, v);
        }
    }
    (*env)->SetIntArrayRegion(env, u, 0, n, user_ids);
    jclass cls = (*env)->FindClass(env, "com/ixnotec/dragon/toolkit/elvis/NbestEntryJni");
    if (!cls) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls,
            "<init>", "(Ljava/lang/String;I[Ljava/lang/String;[Ljava/lang/String;[I[Ljava/lang/String;)V");
    jstring jc = constraint ? (*env)->NewStringUTF(env, constraint) : NULL;
    return (*env)->NewObject(env, cls, ctor, jc, score, s, p, u, c);
}

static int add_to_list(JNIEnv *env, jobject list, jobject entry) {
    if (!entry || !list) return E_OTHER;
    jclass c = (*env)->GetObjectClass(env, list);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, c, "add", "(Ljava/lang/Object;)Z"), entry);
    return clear_exception(env) ? E_OTHER : E_OK;
}

/* ---------- the toolkit's NativeElvisImpl ---------- */

#define H(h) ((elvis_t *) (intptr_t) (h))
#define JFN(name) JNICALL Java_com_ixnotec_dragon_toolkit_elvis_NativeElvisImpl_##name

JNIEXPORT jint JFN(elvisGetParamsFromBinFile)(JNIEnv *env, jclass c, jobject fm, jstring bin, jobject params) {
    if (!bin || !params) return E_ARGUMENT;
    char *name = jdup(env, bin), lang[64];
    int rate = 0;
    int status = model_params(env, fm, name, lang, &rate);
    free(name);
    if (status != E_OK) return status;
    jclass pc = (*env)->GetObjectClass(env, params);
    jstring jl = (*env)->NewStringUTF(env, lang);
    (*env)->SetObjectField(env, params, (*env)->GetFieldID(env, pc, "_languageCode", "Ljava/lang/String;"), jl);
    (*env)->SetIntField(env, params, (*env)->GetFieldID(env, pc, "_sampleRate", "I"), rate);
    return E_OK;
}

JNIEXPORT jlong JFN(elvisCreate)(JNIEnv *env, jobject self, jobject fm, jstring bin, jstring lang, jint rate) {
    char l[64] = "";
    if (bin) {
        char *name = jdup(env, bin);
        int status = model_params(env, fm, name, l, &rate);
        free(name);
        if (status != E_OK) return 0;
    } else {
        return 0;
    }
    return (jlong) (intptr_t) create(env, fm, l, rate);
}

JNIEXPORT void JFN(elvisDestroy)(JNIEnv *env, jobject self, jlong h) {
    destroy(env, H(h));
}

JNIEXPORT jint JFN(elvisAddConstraint)(JNIEnv *env, jobject self, jlong h, jstring name, jint grow_by, jint alloc,
                                      jboolean skippable, jboolean noise) {
    char *n = jdup(env, name);
    int status = add_constraint(H(h), n);
    free(n);
    return status;
}

JNIEXPORT jint JFN(elvisDeleteConstraint)(JNIEnv *env, jobject self, jlong h, jstring name) {
    elvis_t *e = H(h);
    char *n = jdup(env, name);
    int k = n ? find_constraint(e, n) : -1;
    free(n);
    if (k < 0) return E_ARGUMENT;
    clear_transitions(&e->cons[k]);
    free(e->cons[k].name);
    memmove(&e->cons[k], &e->cons[k + 1], (size_t) (e->ncons - k - 1) * sizeof(constraint_t));
    e->ncons--;
    return E_OK;
}

JNIEXPORT jboolean JFN(elvisConstraintExists)(JNIEnv *env, jobject self, jlong h, jstring name) {
    char *n = jdup(env, name);
    int k = n ? find_constraint(H(h), n) : -1;
    free(n);
    return k >= 0;
}

JNIEXPORT jint JFN(elvisClearGrammar)(JNIEnv *env, jobject self, jlong h) {
    clear_constraints(H(h));
    return E_OK;
}

JNIEXPORT jint JFN(elvisAddWordClass)(JNIEnv *env, jobject self, jlong h, jstring name, jint type, jboolean full) {
    char *n = jdup(env, name);
    int status = add_class(H(h), n, type, full);
    free(n);
    return status;
}

JNIEXPORT jint JFN(elvisAddClassMember)(JNIEnv *env, jobject self, jlong h, jstring cls, jstring surface,
                                       jstring spoken, jint user_id, jboolean singular, jint flag) {
    char *c = jdup(env, cls), *s = jdup(env, surface), *p = jdup(env, spoken);
    int status = add_member(H(h), c, s, p, user_id);
    free(c);
    free(s);
    free(p);
    return status;
}

JNIEXPORT jboolean JFN(elvisRemoveClassMember)(JNIEnv *env, jobject self, jlong h, jstring cls, jstring surface) {
    elvis_t *e = H(h);
    char *c = jdup(env, cls), *s = jdup(env, surface);
    int k = c ? find_class(e, c) : -1, removed = 0;
    if (k >= 0 && s) {
        wclass_t *w = &e->classes[k];
        for (int i = 0; i < w->n;) {
            if (!strcmp(w->m[i].surface, s)) {
                free(w->m[i].surface);
                free(w->m[i].spoken);
                memmove(&w->m[i], &w->m[i + 1], (size_t) (w->n - i - 1) * sizeof(member_t));
                w->n--;
                removed = 1;
            } else {
                i++;
            }
        }
    }
    free(c);
    free(s);
    return removed;
}

JNIEXPORT jint JFN(elvisAddExternalPronunciation)(JNIEnv *env, jobject self, jlong h, jstring g, jstring p) {
    char *gs = jdup(env, g), *ps = jdup(env, p);
    int status = add_pron(H(h), gs, ps);
    free(gs);
    free(ps);
    return status;
}

JNIEXPORT jint JFN(elvisAddTransition)(JNIEnv *env, jobject self, jlong h, jstring cons, jstring from, jstring to,
                                      jint weight) {
    char *c = jdup(env, cons), *f = jdup(env, from), *t = jdup(env, to);
    int status = add_transition(H(h), c, f, t, weight);
    free(c);
    free(f);
    free(t);
    return status;
}

JNIEXPORT jint JFN(elvisSave)(JNIEnv *env, jobject self, jlong h, jstring file) {
    if (!file) return E_ARGUMENT;
    sb_t b = {0};
    grammar_text(H(h), &b);
    char *name = jdup(env, file);
    int status = fm_write(env, H(h)->fm, name, b.s, b.n);
    free(name);
    free(b.s);
    return status;
}

JNIEXPORT jint JFN(elvisLoad)(JNIEnv *env, jobject self, jlong h, jstring psa, jstring adp, jboolean create_missing) {
    elvis_t *e = H(h);
    int status = E_OK;
    if (psa) {
        char *name = jdup(env, psa);
        char *text = fm_read(env, e->fm, name);
        free(name);
        if (!text) return E_FILE;
        status = load_grammar(e, text);
        free(text);
    }
    if (adp && status == E_OK) {
        char *name = jdup(env, adp);
        status = load_adaptation(env, e, name, create_missing);
        free(name);
    }
    return status;
}

JNIEXPORT jint JFN(elvisStartRecognizing)(JNIEnv *env, jobject self, jlong h, jobjectArray constraints, jint n,
                                         jboolean single) {
    elvis_t *e = H(h);
    int count, known = 1;
    char **active = jstrings(env, constraints, n, &count);
    for (int i = 0; i < count; i++) {
        if (find_constraint(e, active[i]) < 0) known = 0;
    }
    if (count == 0 || !known) {
        free_strings(active, count);
        return E_ARGUMENT;
    }
    free_strings(e->active, e->nactive);
    e->active = active;
    e->nactive = count;
    start_mode(e, RECOGNIZE);
    e->rec_done = 0;
    e->nchoices = 0;
    e->nutt = 0;
    return E_OK;
}

JNIEXPORT jint JFN(elvisProcessAudio)(JNIEnv *env, jobject self, jlong h, jshortArray buf, jint len) {
    elvis_t *e = H(h);
    if (e->mode != RECOGNIZE && e->mode != ADAPT) return SPEECH_ERROR;
    feed(env, e, buf, len);
    if (e->mode == ADAPT) return e->utt_n ? SPEECH : NOSPEECH;
    return e->rec_done ? DONE : e->vad.started ? SPEECH : NOSPEECH;
}

JNIEXPORT jint JFN(elvisStopRecognizing)(JNIEnv *env, jobject self, jlong h, jboolean noise) {
    elvis_t *e = H(h);
    if (e->mode != RECOGNIZE) return E_ARGUMENT;
    int bursts = e->vad.bursts;
    /* none when there is no phrase at the burst count */
    e->nchoices = bursts > 0 ? phrases(e, bursts - 1, bursts - 1 + MAX_CHOICES, e->choices) : 0;
    e->gate = e->vad.speech_frames ? level_of(e->vad.level_sum / e->vad.speech_frames) : -1;
    misc_add(e, "bursts=%d", bursts);
    write_logs(env, e);
    e->mode = IDLE;
    return E_OK;
}

JNIEXPORT jint JFN(elvisGetChoiceCount)(JNIEnv *env, jobject self, jlong h) {
    return H(h)->nchoices;
}

JNIEXPORT jint JFN(elvisGetGateConfidence)(JNIEnv *env, jobject self, jlong h) {
    return H(h)->nchoices ? H(h)->gate : -1;
}

JNIEXPORT jint JFN(elvisGetChoiceListEntry)(JNIEnv *env, jobject self, jlong h, jint index, jobject list) {
    elvis_t *e = H(h);
    if (index < 0 || index >= e->nchoices) return E_ARGUMENT;
    phrase_t *p = &e->choices[index];
    char *surfaces[MAX_WORDS], *spokens[MAX_WORDS], *classes[MAX_WORDS];
    int ids[MAX_WORDS];
    /* the grammar may have changed since the recognition */
    if (p->cons >= e->ncons) return E_OTHER;
    for (int i = 0; i < p->n; i++) {
        if (p->cls[i] >= e->nclasses || p->mem[i] >= e->classes[p->cls[i]].n) return E_OTHER;
    }
    for (int i = 0; i < p->n; i++) {
        wclass_t *w = &e->classes[p->cls[i]];
        surfaces[i] = w->m[p->mem[i]].surface;
        spokens[i] = w->m[p->mem[i]].spoken;
        ids[i] = w->m[p->mem[i]].user_id;
        classes[i] = w->name;
    }
    jobject entry = new_entry(env, e->cons[p->cons].name, 20 + 30 * index, p->n, surfaces, spokens, ids, classes);
    return add_to_list(env, list, entry);
}

JNIEXPORT jint JFN(elvisGetSoundLevel)(JNIEnv *env, jobject self, jlong h) {
    return H(h)->level;
}

JNIEXPORT jint JFN(elvisStartEndpointing)(JNIEnv *env, jobject self, jlong h, jint onset, jint end, jboolean abort,
                                         jstring prefix) {
    elvis_t *e = H(h);
    start_mode(e, ENDPOINT);
    e->onset_frames = onset > 0 ? onset / e->frame : 0;
    e->end_frames = end > 0 ? end / e->frame : END_FRAMES;
    e->abort_nospeech = abort;
    e->ep_state = NOSPEECH;
    return E_OK;
}

JNIEXPORT jint JFN(elvisProcessEndpointingAudio)(JNIEnv *env, jobject self, jlong h, jshortArray buf, jint len) {
    elvis_t *e = H(h);
    if (e->mode != ENDPOINT) return SPEECH_ERROR;
    feed(env, e, buf, len);
    return e->ep_state;
}

JNIEXPORT jint JFN(elvisStopEndpointing)(JNIEnv *env, jobject self, jlong h) {
    elvis_t *e = H(h);
    if (e->mode != ENDPOINT) return E_ARGUMENT;
    e->mode = IDLE;
    return E_OK;
}

JNIEXPORT jint JFN(elvisStartWakeupMode)(JNIEnv *env, jobject self, jlong h, jobjectArray phrases_in, jint start_timeout,
                                        jint end_timeout, jint min_before, jint min_after, jint adj, jboolean personal) {
    elvis_t *e = H(h);
    int n = phrases_in ? (*env)->GetArrayLength(env, phrases_in) : 0;
    if (n == 0) return E_ARGUMENT;
    free_strings(e->phrases, e->nphrases);
    e->phrases = jstrings(env, phrases_in, n, &e->nphrases);
    start_mode(e, WAKEUP);
    e->wu_start_frames = start_timeout < 0 ? -1 : start_timeout / 10;
    e->wu_end_frames = end_timeout > 0 ? end_timeout / 10 : 0;
    e->wu_min_cmd = min_before;
    e->wu_pause = min_after > 0 ? min_after : PAUSE_FRAMES;
    e->wu_penalty = adj < -50 ? -50 : adj;
    e->wu_personal = personal;
    e->wu_phase = LISTEN;
    e->wu_start = e->wu_end = e->cmd_start = e->cmd_end = -1;
    e->pers_sum = 0;
    e->pers_n = 0;
    return E_OK;
}

JNIEXPORT jint JFN(elvisProcessWakeupAudio)(JNIEnv *env, jobject self, jlong h, jshortArray buf, jint len) {
    elvis_t *e = H(h);
    if (e->mode != WAKEUP) return SPEECH_ERROR;
    int event = feed(env, e, buf, len);
    return event >= 0 ? event : e->vad.in_burst ? SPEECH : NOSPEECH;
}

JNIEXPORT jint JFN(elvisStopWakeupMode)(JNIEnv *env, jobject self, jlong h, jstring file) {
    elvis_t *e = H(h);
    if (e->mode != WAKEUP) return E_ARGUMENT;
    e->mode = IDLE;
    if (!e->wu_personal || e->pers_n == 0) return E_OK;
    e->adapt_sum += e->pers_sum;
    e->adapt_n += e->pers_n;
    e->pers_n = 0;
    char *name = jdup(env, file);
    int status = name ? save_adaptation(env, e, name) : E_FILE;
    free(name);
    return status;
}

JNIEXPORT jint JFN(elvisGetWakeupStartTime)(JNIEnv *env, jobject self, jlong h, jboolean command) {
    return samples_back(H(h), command ? H(h)->cmd_start : H(h)->wu_start);
}

JNIEXPORT jint JFN(elvisGetWakeupEndTime)(JNIEnv *env, jobject self, jlong h, jboolean command) {
    return samples_back(H(h), command ? H(h)->cmd_end : H(h)->wu_end);
}

JNIEXPORT jint JFN(elvisGetWakeupEntry)(JNIEnv *env, jobject self, jlong h, jobject list) {
    elvis_t *e = H(h);
    if (e->wu_start < 0) return E_ARGUMENT;
    char *phrase = dup(e->phrases[e->wu_phrase]);
    char *words[MAX_WORDS], *none[MAX_WORDS] = {0}, *save = NULL;
    int ids[MAX_WORDS] = {0}, n = 0;
    for (char *w = strtok_r(phrase, " ", &save); w && n < MAX_WORDS; w = strtok_r(NULL, " ", &save)) words[n++] = w;
    int status = add_to_list(env, list, new_entry(env, NULL, 20, n, words, none, ids, none));
    free(phrase);
    return status;
}

JNIEXPORT jboolean JFN(elvisCheckWakeupPhrase)(JNIEnv *env, jobject self, jlong h, jstring phrase) {
    char *p = jdup(env, phrase);
    int letters, fit = p && fit_phrase(p, &letters);
    free(p);
    return fit;
}

JNIEXPORT jint JFN(elvisEvaluateWakeupPhrase)(JNIEnv *env, jobject self, jlong h, jstring phrase) {
    char *p = jdup(env, phrase);
    int q = quality(p);
    free(p);
    return q;
}

JNIEXPORT jintArray JFN(elvisCreateBlob)(JNIEnv *env, jobject self, jlong h, jobjectArray phrases_in, jint min_speech,
                                        jint timeout, jint redo_only, jint sensitivity) {
    elvis_t *e = H(h);
    free_strings(e->blob, e->nblob);
    int n = phrases_in ? (*env)->GetArrayLength(env, phrases_in) : 0;
    e->blob = jstrings(env, phrases_in, n, &e->nblob);
    jintArray out = (*env)->NewIntArray(env, e->nblob);
    for (int i = 0; i < e->nblob; i++) {
        jint q = quality(e->blob[i]);
        (*env)->SetIntArrayRegion(env, out, i, 1, &q);
    }
    return out;
}

JNIEXPORT jint JFN(elvisForgetBlob)(JNIEnv *env, jobject self, jlong h) {
    elvis_t *e = H(h);
    if (!e->blob) return E_ARGUMENT;
    free_strings(e->blob, e->nblob);
    e->blob = NULL;
    e->nblob = 0;
    return E_OK;
}

JNIEXPORT jint JFN(elvisSetTargetCPU)(JNIEnv *env, jobject self, jlong h, jstring cpu) {
    return cpu && (*env)->GetStringLength(env, cpu) > 0 ? E_OK : E_ARGUMENT;
}

JNIEXPORT jint JFN(elvisStartAdaptation)(JNIEnv *env, jobject self, jlong h, jstring text) {
    elvis_t *e = H(h);
    if (!text) return E_ARGUMENT;
    free(e->adapt_text);
    e->adapt_text = jdup(env, text);
    start_mode(e, ADAPT);
    e->utt_sum = 0;
    e->utt_n = 0;
    return E_OK;
}

JNIEXPORT jint JFN(elvisProcessAdaptation)(JNIEnv *env, jobject self, jlong h) {
    elvis_t *e = H(h);
    if (e->mode != ADAPT) return E_ARGUMENT;
    e->mode = IDLE;
    if (e->utt_n < MIN_BURST_FRAMES) {
        misc_add(e, "adaptation: no speech for \"%s\"", e->adapt_text);
        return E_OTHER;
    }
    double level = e->utt_sum / e->utt_n;
    e->adapt_sum += level;
    e->adapt_n++;
    misc_add(e, "adapted \"%s\" level=%.0f", e->adapt_text, level);
    return E_OK;
}

JNIEXPORT jint JFN(elvisEndAdaptationSession)(JNIEnv *env, jobject self, jlong h, jstring file, jboolean save) {
    if (!save) return E_OK;
    char *name = jdup(env, file);
    int status = name ? save_adaptation(env, H(h), name) : E_ARGUMENT;
    free(name);
    return status;
}

JNIEXPORT jboolean JFN(elvisCheckAdaptationStatus)(JNIEnv *env, jobject self, jlong h) {
    return H(h)->adapt_n > 0;
}

JNIEXPORT jint JFN(elvisReleaseUnusedMemory)(JNIEnv *env, jobject self, jlong h) {
    elvis_t *e = H(h);
    if (e->mode == IDLE) {
        free(e->utt);
        e->utt = NULL;
        e->nutt = e->utt_cap = 0;
    }
    return E_OK;
}

JNIEXPORT void JFN(elvisEnableVerboseLogging)(JNIEnv *env, jobject self, jboolean enable) {
    verbose_logging = enable;
}

JNIEXPORT jint JFN(elvisEnableRecognitionLogging)(JNIEnv *env, jobject self, jlong h, jstring label, jint max,
                                                 jstring dir) {
    elvis_t *e = H(h);
    if (max <= 0) return E_ARGUMENT;
    char *l = jdup(env, label), *d = jdup(env, dir);
    sb_t prefix = {0};
    sb_add(&prefix, "%s%s", d ? d : "", l ? l : "");
    free(l);
    free(d);
    free(e->log_prefix);
    e->log_prefix = prefix.s;
    e->log_status = 1;
    e->log_max = max;
    e->log_count = 0;
    return E_OK;
}

JNIEXPORT jint JFN(elvisGetRecognitionLoggingStatus)(JNIEnv *env, jobject self, jlong h) {
    return H(h)->log_status;
}

JNIEXPORT jint JFN(elvisGetMiscLoggingSize)(JNIEnv *env, jobject self, jlong h) {
    return H(h)->misc_len ? (jint) H(h)->misc_len + 1 : 0;
}

JNIEXPORT jint JFN(elvisGetMiscLogging)(JNIEnv *env, jobject self, jlong h, jbyteArray dest) {
    elvis_t *e = H(h);
    if (!dest || !e->misc) return E_ARGUMENT;
    jsize n = (*env)->GetArrayLength(env, dest);
    if ((size_t) n > e->misc_len + 1) n = (jsize) e->misc_len + 1;
    (*env)->SetByteArrayRegion(env, dest, 0, n, (const jbyte *) e->misc);
    free(e->misc);
    e->misc = NULL;
    e->misc_len = 0;
    return E_OK;
}

JNIEXPORT jboolean JFN(elvisLogMiscInfo)(JNIEnv *env, jobject self, jlong h, jstring tag, jstring data) {
    if (!h) return JNI_FALSE;
    char *t = jdup(env, tag), *d = jdup(env, data);
    misc_add(H(h), "%s=%s", t ? t : "", d ? d : "");
    free(t);
    free(d);
    return JNI_TRUE;
}

/* ---------- the NMSP end-pointer's NativeElvisImpl ---------- */

#define NFN(name) JNICALL Java_com_ixnotec_nmsp_client2_sdk_oem_NativeElvisImpl_##name

JNIEXPORT jlong NFN(elvisCreate)(JNIEnv *env, jobject self, jint rate) {
    return rate_ok(rate) ? (jlong) (intptr_t) create(env, NULL, NULL, rate) : 0;
}

JNIEXPORT jint NFN(elvisStartEndpointing)(JNIEnv *env, jobject self, jlong h, jint rate) {
    elvis_t *e = H(h);
    if (!rate_ok(rate)) return E_ARGUMENT;
    e->rate = rate;
    e->frame = rate / 100;
    return Java_com_ixnotec_dragon_toolkit_elvis_NativeElvisImpl_elvisStartEndpointing(env, self, h, 0, 0, 0, NULL);
}

JNIEXPORT void NFN(elvisDestroy)(JNIEnv *env, jobject self, jlong h) {
    destroy(env, H(h));
}

JNIEXPORT jint NFN(elvisProcessEndpointingAudio)(JNIEnv *env, jobject self, jlong h, jshortArray buf, jint len) {
    return Java_com_ixnotec_dragon_toolkit_elvis_NativeElvisImpl_elvisProcessEndpointingAudio(env, self, h, buf, len);
}

JNIEXPORT jint NFN(elvisStopEndpointing)(JNIEnv *env, jobject self, jlong h) {
    return Java_com_ixnotec_dragon_toolkit_elvis_NativeElvisImpl_elvisStopEndpointing(env, self, h);
}
