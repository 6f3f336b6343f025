/*
 * Exposes a native easing function from a library loaded at class initialisation.
 */
package cn.lorsarix.cats;

final class MotionCurve {
    static native float easeOut(float progress);

    static {
        System.loadLibrary("lorsarix_motion");
    }
}
