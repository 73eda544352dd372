/*
 * Stand-in for the toolkit's native utility library dmt_native_utils (AlignedMergerPipe.guessAudioAlignment).
 * Finds the offset, within [minOffset, maxOffset] ms, at which the second signal best matches the first: sample k of
 * b is compared with sample k + offset of a, and the offset with the highest normalized cross-correlation wins.
 * Signals without energy give the middle of the range.
 */
#include <jni.h>
#include <math.h>

JNIEXPORT jint JNICALL Java_com_ixnotec_dragon_toolkit_audio_pipes_AlignedMergerPipe_guessAudioAlignment(JNIEnv *env,
        jclass c, jshortArray aArray, jshortArray bArray, jint rate, jint minOffset, jint maxOffset) {
    jsize la = (*env)->GetArrayLength(env, aArray);
    jsize lb = (*env)->GetArrayLength(env, bArray);
    jshort *a = (*env)->GetShortArrayElements(env, aArray, NULL);
    jshort *b = (*env)->GetShortArrayElements(env, bArray, NULL);
    long minSamples = (long) minOffset * rate / 1000;
    long maxSamples = (long) maxOffset * rate / 1000;
    long best = -1;
    double bestScore = 0;
    for (long o = minSamples; o <= maxSamples; o++) {
        double ab = 0, aa = 0, bb = 0;
        long k0 = o < 0 ? -o : 0;
        long k1 = la - o < lb ? la - o : lb;
        for (long k = k0; k < k1; k++) {
            double x = a[k + o], y = b[k];
            ab += x * y;
            aa += x * x;
            bb += y * y;
        }
        if (aa > 0 && bb > 0) {
            double score = ab / sqrt(aa * bb);
            if (best < 0 || score > bestScore) {
                best = o - minSamples;
                bestScore = score;
            }
        }
    }
    (*env)->ReleaseShortArrayElements(env, aArray, a, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, bArray, b, JNI_ABORT);
    if (best < 0) return (minOffset + maxOffset) / 2;
    long offset = best + minSamples;
    jint ms = (jint) ((offset * 1000 + (offset >= 0 ? rate / 2 : -rate / 2)) / rate);
    if (ms < minOffset) ms = minOffset;
    if (ms > maxOffset) ms = maxOffset;
    return ms;
}
