/*
 * Checks the Sketch demo view inside Home. The demo types by itself, and after 6 s its private
 * typed text should begin with "miao". A tap at (20, 150) sends the left paw onto Q, a tap above
 * the keys pets the cat, and a downward drag plays the yarn ball. Touches go through
 * dispatchTouchEvent, so the view's own dispatch routes them.
 */
package cn.lorsarix.cats;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SketchTest {
    private Sketch sketch;

    private void touch(int action, float x, float y) {
        sketch.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void demoTypesTouchesTypeAndMoveThePawAndTheCatTakesGestures() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Takes the first Sketch that HomeTest.all finds in Home's view tree.
        sketch = HomeTest.all(home.getWindow().getDecorView(), Sketch.class, new ArrayList<>()).get(0);
        PerchTest.later(6000);
        java.lang.reflect.Field typed = Sketch.class.getDeclaredField("typed");
        typed.setAccessible(true);
        assertTrue(typed.get(sketch).toString(), typed.get(sketch).toString().startsWith("miao"));

        touch(MotionEvent.ACTION_DOWN, 20, 150);
        touch(MotionEvent.ACTION_UP, 20, 150);
        PerchTest.later(80);
        float[] arms = new float[20];
        sketch.stage.armSegments(arms);
        assertEquals("the left paw is on Q", 19.8f, arms[2], .5f);
        assertEquals(154.7f, arms[3], .5f);

        touch(MotionEvent.ACTION_DOWN, 200, 50);
        touch(MotionEvent.ACTION_UP, 200, 52);
        assertTrue("a tap above the keys pets", sketch.stage.playing());
        // Waits out the petting before the drag so the new play can be seen.
        PerchTest.later(1000);
        touch(MotionEvent.ACTION_DOWN, 200, 30);
        touch(MotionEvent.ACTION_UP, 200, 80);
        PerchTest.later(1500);
        assertTrue("a downward drag plays the yarn ball", sketch.stage.playing());
    }
}
