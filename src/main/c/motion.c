/*
 * The easing curve behind MotionCurve.easeOut: a cubic ease-out that rises from 0 to 1 as progress
 * goes from 0 to 1, fast at first and settling gently; progress outside 0..1 is clamped.
 */
#include <jni.h>

JNIEXPORT jfloat JNICALL Java_cn_lorsarix_cats_MotionCurve_easeOut(JNIEnv *env, jclass type, jfloat progress) {
    if (progress <= 0) return 0;
    if (progress >= 1) return 1;
    float rest = 1 - progress;
    return 1 - rest * rest * rest;
}
