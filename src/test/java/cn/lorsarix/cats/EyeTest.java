/*
 * Feeds synthetic screens straight into Eye.frame on a service that is created but never started,
 * so there is no projection, with a Perch connected through Start.connect. Setup sends one uniform
 * grey frame; each test then changes pixels, sends a second frame, and checks the diag counters
 * and where the arms point.
 */
package cn.lorsarix.cats;

import static org.junit.Assert.*;

import android.graphics.Rect;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.IntBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EyeTest {
    /**
     * Screen size in pixels; GREY is the opaque background every frame starts from.
     */
    private static final int W = 320, H = 470, GREY = 0xFF808080;
    private Perch perch;
    private Eye eye;
    private final int[] screen = new int[W * H];

    @Before
    public void connect() {
        Perch.diag.reset();
        perch = Start.connect(PerchTest.KEYS);
        eye = Robolectric.buildService(Eye.class).create().get();
        PerchTest.later(700);
        Arrays.fill(screen, GREY);
        frame();
    }

    private void frame() {
        // The array has no row padding, so the stride equals the width; frames are stamped on the
        // uptime clock that Eye measures latency against.
        eye.frame(IntBuffer.wrap(screen), W, W, H, SystemClock.uptimeMillis());
        PerchTest.later(50);
    }

    @Test
    public void aKeyLightingUpBecomesAHitAtThatKey() {
        // A white block over x 100–127 and y 380–419, centred near (114, 400), where the first
        // arm's end should land.
        for (int y = 380; y < 420; y++) Arrays.fill(screen, y * W + 100, y * W + 128, 0xFFFFFFFF);
        frame();
        // Two frames: the grey one from setup and this one.
        assertEquals(2, Perch.diag.visionFrames);
        assertEquals(1, Perch.diag.visionHits);
        PerchTest.later(30);
        float[] arms = new float[20];
        perch.mask(arms, new Rect());
        assertEquals(114, arms[2], 4);
        assertEquals(400, arms[3], 12);
    }

    @Test
    public void motionOnlyOnTheCatsArmsIsNoHit() {
        // A click sets the cats striking; then every pixel within 5 px of each arm segment turns
        // dark, an area that covered masks out, so the changed pixels yield no hit.
        PerchTest.click(perch, new Rect(232, 340, 264, 380));
        PerchTest.later(80);
        float[] arms = new float[20];
        int n = perch.mask(arms, new Rect());
        for (int i = 0; i < n; i++) {
            float x0 = arms[i * 5], y0 = arms[i * 5 + 1], x1 = arms[i * 5 + 2], y1 = arms[i * 5 + 3];
            for (float t = 0; t <= 1; t += .01f)
                for (int dy = -5; dy <= 5; dy++) for (int dx = -5; dx <= 5; dx++) {
                    int x = Math.round(x0 + (x1 - x0) * t) + dx, y = Math.round(y0 + (y1 - y0) * t) + dy;
                    if (x >= 0 && x < W && y >= 0 && y < H) screen[y * W + x] = 0xFF202020;
                }
        }
        eye.frame(IntBuffer.wrap(screen), W, W, H, SystemClock.uptimeMillis());
        assertEquals(2, Perch.diag.visionFrames);
        assertEquals(0, Perch.diag.visionHits);
    }
}
