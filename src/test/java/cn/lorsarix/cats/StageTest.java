/*
 * Exercises Stage directly on a 320 by 300 host at scale .8, with the keyboard edge at y 100. Paw
 * positions are read through armSegments, which returns the arm count and fills five floats per
 * arm, the paw's x and y at offsets 2 and 3. Time is advanced on the main looper so that pats,
 * hits and play run and the paws settle back on the edge line.
 */
package cn.lorsarix.cats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StageTest {
    private Stage stage;
    private final float[] arms = new float[20];

    @Before
    public void seat() {
        stage = new Stage(RuntimeEnvironment.getApplication());
        // The host width sets the seat position: .72 × 320 = 230.4, the midpoint of the two arms'
        // first floats.
        stage.host.layout(0, 0, 320, 300);
        stage.scale = .8f;
        // The line resting paws sit on; each resting paw y is checked against 100.
        stage.edgeY = 100;
    }

    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void easeOutAnswersFromTheNativeLibrary() {
        // Inputs below 0 and above 1 come back as 0 and 1, and .5 gives .875.
        assertEquals(0f, MotionCurve.easeOut(-1), 0);
        assertEquals(.875f, MotionCurve.easeOut(.5f), 1e-6);
        assertEquals(1f, MotionCurve.easeOut(2), 0);
    }

    @Test
    public void catSitsAtTheSeatAndPatsTakeTurns() {
        assertEquals(2, stage.armSegments(arms));
        assertEquals(.72f * 320, (arms[0] + arms[5]) / 2, 1e-3);
        assertEquals(100, arms[3], 1e-3);
        // Pats alternate paws, right first and then left, while the other paw stays on the edge.
        stage.pat();
        later(80);
        stage.armSegments(arms);
        assertTrue("right paw pats the edge", arms[8] > 100);
        assertEquals(100, arms[3], 1e-3);
        later(300);
        stage.pat();
        later(80);
        stage.armSegments(arms);
        assertTrue("then the left paw", arms[3] > 100);
        assertEquals(100, arms[8], 1e-3);
        later(300);
        stage.armSegments(arms);
        assertEquals(100, arms[3], 1e-3);
    }

    @Test
    public void hitStrikesWithTheNearerPawOfTheNearerCat() {
        // With a second cat shown, four arms are filled.
        stage.buddy = "snow";
        stage.fullAccess = true;
        float buddy = stage.buddyX();
        assertTrue("buddy sits left of a seat near the right edge", buddy < stage.mainX());
        // A strike 30 px left of the buddy goes to the buddy's paw at floats 12 and 13, while the
        // fourth arm stays at the edge.
        stage.hit(buddy - 30, 200);
        later(80);
        assertEquals(4, stage.armSegments(arms));
        assertEquals(buddy - 30, arms[12], 1e-3);
        assertEquals(200, arms[13], 1e-3);
        assertEquals(100, arms[18], 1e-3);
        later(200);
        stage.armSegments(arms);
        assertEquals(100, arms[13], 1e-3);
    }

    @Test
    public void loveAndToysPlayForAWhileAndEnd() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 300, Bitmap.Config.ARGB_8888));
        // Love play ends within 1 s.
        stage.love(0);
        assertTrue(stage.playing());
        stage.host.draw(canvas);
        later(1000);
        assertFalse(stage.playing());
        // A toy's play ends within 3 s, and the paws return to the edge.
        stage.play(2);
        later(80);
        stage.host.draw(canvas);
        stage.armSegments(arms);
        assertTrue("the left paw bats at the toy", arms[3] < 100);
        later(3000);
        assertFalse(stage.playing());
        stage.armSegments(arms);
        assertEquals(100, arms[3], 1e-3);
    }
}
