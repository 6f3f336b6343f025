/*
 * Drives the Perch accessibility service under Robolectric and checks its overlays and its
 * reactions. Each test connects Perch over a listed input-method window through Start.connect. It
 * then feeds Perch accessibility events or touches on its overlay windows, and advances the main
 * looper with later so that delayed work runs. Results are read from the window manager shadow by
 * window title, from the Perch.diag counters, from preferences, and through reflection into
 * Perch's private stage field.
 */
package cn.lorsarix.cats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PerchTest {
    /**
     * A 320 by 200 px keyboard spanning y 270 to 470, tall enough to count as a keyboard, unlike
     * the 80 px rect in the first test.
     */
    static final Rect KEYS = new Rect(0, 270, 320, 470);
    private final Application app = RuntimeEnvironment.getApplication();
    private Perch perch;

    @Before
    public void resetCounters() {
        // diag is static and shared by every Perch instance, so counts from an earlier test would
        // leak into this one without the reset.
        Perch.diag.reset();
    }

    static void later(long ms) {
        // Runs every main-looper task due within ms of simulated time; tests use this instead of
        // sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Stage stage(Perch perch) throws Exception {
        // Reflection fails with an exception if the private field is renamed or stops holding a
        // Stage.
        java.lang.reflect.Field f = Perch.class.getDeclaredField("stage");
        f.setAccessible(true);
        return (Stage) f.get(perch);
    }

    /**
     * Returns the titles of every view Perch has added to its window manager, so tests can see
     * which overlays exist.
     */
    private List<String> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(perch.getSystemService(WindowManager.class));
        List<String> titles = new ArrayList<>();
        for (View v : wm.getViews()) titles.add(String.valueOf(((WindowManager.LayoutParams) v.getLayoutParams()).getTitle()));
        return titles;
    }

    private View window(String title) {
        ShadowWindowManagerImpl wm = Shadow.extract(perch.getSystemService(WindowManager.class));
        // Returns the first view whose title matches, or null; callers dereference it, so a
        // missing window surfaces as a NullPointerException.
        for (View v : wm.getViews())
            if (title.equals(String.valueOf(((WindowManager.LayoutParams) v.getLayoutParams()).getTitle()))) return v;
        return null;
    }

    private static WindowManager.LayoutParams lp(View v) { return (WindowManager.LayoutParams) v.getLayoutParams(); }

    /**
     * Delivers the event straight to onAccessibilityEvent; tests pass Start.KEYBOARD for keyboard
     * events and another id for the app being typed in.
     */
    private void event(int type, int window, boolean password) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        shadowOf(e).setWindowId(window);
        e.setPassword(password);
        perch.onAccessibilityEvent(e);
    }

    private void touch(View v, int action, float x, float y) {
        // Goes to onTouchEvent directly, skipping dispatch, with a down time of 0 and the current
        // uptime as event time.
        v.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** A gesture on the grip from its centre, moved by dx, dy, released at once. */
    private void gesture(float dx, float dy) {
        View grip = window("LorsarixGrip");
        // The centre is taken from the window's placement, lp.x + width / 2 and lp.y + height / 2,
        // so the coordinates are in screen terms rather than view-local.
        float x = lp(grip).x + lp(grip).width / 2f, y = lp(grip).y + lp(grip).height / 2f;
        touch(grip, MotionEvent.ACTION_DOWN, x, y);
        // A zero offset sends no move, so the gesture is a plain tap.
        if (dx != 0 || dy != 0) touch(grip, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(grip, MotionEvent.ACTION_UP, x + dx, y + dy);
        // Lets handlers posted by the release run before the caller asserts.
        later(1);
    }

    static void pay() {
        // Writes the purchase record that Store.bought reads, so the buyout reads as bought from
        // here on.
        RuntimeEnvironment.getApplication().getSharedPreferences("appstore", 0).edit().putBoolean("buyout", true).commit();
    }

    @Test
    public void keyboardGetsStageAndGripSizedBySettingsAndTheyGoWithIt() throws Exception {
        // This keyboard is only 80 px high, below the 90dp limit the assertion names, so no
        // overlay is placed.
        perch = Start.connect(new Rect(0, 390, 320, 470));
        assertEquals("under 90dp tall is no keyboard", Collections.emptyList(), windows());
        perch = Start.connect(KEYS);
        assertEquals(List.of("LorsarixStage", "LorsarixGrip"), windows());
        View stage = window("LorsarixStage");
        // The stage top sits headroom(1, .8f) px above the keyboard top, rounded, and its bottom
        // is the keyboard bottom.
        assertEquals(270 - Math.round(Stage.headroom(1, .8f)), lp(stage).y);
        assertEquals(470, lp(stage).y + lp(stage).height);
        assertEquals(320, lp(stage).width);
        Cats.prefs(app).edit().putInt("size", 100).putInt("offset", 10).commit();
        later(1);
        assertEquals(270 - Math.round(Stage.headroom(1, 1)), lp(stage).y);
        assertEquals(270 - lp(stage).y + 10, stage(perch).edgeY, 0);
        assertEquals(1f, stage(perch).scale, 0);
        // An empty window list plus a windows-changed event means the keyboard is gone, and within
        // 40 ms both overlays are removed.
        shadowOf((AccessibilityService) perch).setWindows(Collections.emptyList());
        event(AccessibilityEvent.TYPE_WINDOWS_CHANGED, -1, false);
        later(40);
        assertEquals(Collections.emptyList(), windows());
    }

    @Test
    public void typingPatsKeepTheirSpacingGracePasswordAndNoiseRules() {
        perch = Start.connect(KEYS);
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, 3, false);
        // No pat is expected within 600 ms of connecting.
        later(100);
        assertEquals("none in the first 600 ms", 0, Perch.diag.pats);
        later(600);
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, 3, false);
        // Two changes back to back queue only one pat.
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, 3, false);
        later(100);
        assertEquals("one queued at a time", 1, Perch.diag.pats);
        // Keyboard redraws count as typing, but this one falls inside the 135 ms spacing after the
        // last pat and gives none; the next one, 100 ms later, does.
        event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, Start.KEYBOARD, false);
        later(100);
        assertEquals("135 ms apart", 1, Perch.diag.pats);
        event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, Start.KEYBOARD, false);
        later(100);
        assertEquals(2, Perch.diag.pats);
        // A password field mutes pats, and the plain event that follows in the same window gets
        // none either.
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, 3, true);
        later(200);
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, 3, false);
        later(200);
        assertEquals("none in password fields", 2, Perch.diag.pats);
        // Pats resume after focus moves; a burst of 31 keyboard redraws gives one pat, and the
        // redraw after it is treated as noise.
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, 3, false);
        for (int i = 0; i < 31; i++) event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, Start.KEYBOARD, false);
        later(200);
        assertEquals(3, Perch.diag.pats);
        event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, Start.KEYBOARD, false);
        later(200);
        assertEquals("noise muted", 3, Perch.diag.pats);
        // A text change still pats while keyboard redraws are muted.
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, 3, false);
        later(200);
        assertEquals(4, Perch.diag.pats);
    }

    static void click(Perch perch, Rect key) {
        // The node's screen bounds are the key that Perch aims at.
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setBoundsInScreen(key);
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        shadowOf(e).setWindowId(Start.KEYBOARD);
        shadowOf(e).setSourceNode(node);
        perch.onAccessibilityEvent(e);
    }

    @Test
    public void keyClickAimsThePawAtTheKey() {
        perch = Start.connect(KEYS);
        // A full-width 20 px strip is rejected as not a key, so keyClicks stays 0.
        click(perch, new Rect(0, 400, 320, 420));
        assertEquals("a strip is no key", 0, Perch.diag.keyClicks);
        // The key spans x 40 to 72 and y 400 to 440, so its centre is (56, 420); 80 ms later the
        // first arm's paw, at floats 2 and 3, is there.
        click(perch, new Rect(40, 400, 72, 440));
        later(80);
        float[] arms = new float[20];
        assertEquals(2, perch.mask(arms, new Rect()));
        assertEquals(56, arms[2], .5f);
        assertEquals(420, arms[3], .5f);
    }

    @Test
    public void gripPetsMovesChangesCatAndTogglesTheShelf() throws Exception {
        perch = Start.connect(KEYS);
        // A tap without movement starts play.
        gesture(0, 0);
        assertTrue("a tap pets", stage(perch).playing());
        // A 40 px drag left moves the seat from .72 by 40/320 of the width, to .595.
        gesture(-40, 0);
        assertEquals(.72f - 40 / 320f, Cats.prefs(app).getFloat("seat", 0), 1e-4);
        // An upward drag moves to the next owned cat; unpaid, only coal is owned, so it stays.
        gesture(0, -50);
        assertEquals("only the free cat is owned", "coal", Cats.main(app));
        // After the buyout, the same swipe switches the main cat to ginger.
        pay();
        gesture(0, -50);
        assertEquals("ginger", Cats.main(app));
        // A downward drag opens the toy shelf window.
        gesture(0, 40);
        assertTrue(windows().contains("LorsarixToys"));
        View grip = window("LorsarixGrip");
        // Holding 500 ms before release counts as a long press.
        touch(grip, MotionEvent.ACTION_DOWN, lp(grip).x + 5, lp(grip).y + 5);
        later(500);
        touch(grip, MotionEvent.ACTION_UP, lp(grip).x + 5, lp(grip).y + 5);
        assertFalse("a long press closes it again", windows().contains("LorsarixToys"));
    }

    @Test
    public void shelfPlaysOwnedToysHintsTheOthersAndClosesBy9s() throws Exception {
        perch = Start.connect(KEYS);
        gesture(0, 40);
        ViewGroup shelf = (ViewGroup) window("LorsarixToys");
        // Owned toys are drawn at full alpha and the rest at .35.
        assertEquals("owned toys show plainly", 1f, shelf.getChildAt(0).getAlpha(), 0);
        assertEquals("the others dimmed", .35f, shelf.getChildAt(1).getAlpha(), 1e-6);
        // Clicking a dimmed toy shows a toast instead of playing.
        shelf.getChildAt(1).performClick();
        assertEquals("小老鼠包含在 ¥9.90 买断里", ShadowToast.getTextOfLatestToast());
        // Clicking an owned toy plays it and closes the shelf.
        shelf.getChildAt(0).performClick();
        assertTrue(stage(perch).playing());
        assertFalse(windows().contains("LorsarixToys"));
        // Waits out the toy's play, then reopens the shelf and leaves it untouched for 9 s, after
        // which it has closed by itself.
        later(3000);
        gesture(0, 40);
        later(9000);
        assertFalse(windows().contains("LorsarixToys"));
    }

    @Test
    public void eyeOnButNotRunningClearsItAndNotifies() {
        // The flag is set before connecting, so Perch meets it during startup, clears it, and
        // posts notification 8.
        Cats.prefs(app).edit().putBoolean("eye", true).commit();
        perch = Start.connect(KEYS);
        assertFalse(Cats.prefs(app).getBoolean("eye", true));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The notification opens Home with the eye extra set to true.
        assertEquals(Home.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("eye", false));
    }

    @Test
    public void unbindAndDestroyRemoveOverlaysAndCallbacks() {
        perch = Start.connect(KEYS);
        // Waits past the quiet start so the text change below queues a pat.
        later(700);
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, 3, false);
        // Unbinding before the pat fires must clear live, remove both overlays and cancel the
        // queued pat.
        perch.onUnbind(new Intent());
        later(200);
        assertNull(Perch.live);
        assertEquals(Collections.emptyList(), windows());
        assertEquals("the queued pat was cancelled", 0, Perch.diag.pats);
        perch.onDestroy();
        // After destroy, a settings change no longer brings overlays back.
        Cats.prefs(app).edit().putInt("size", 90).commit();
        later(100);
        assertEquals(Collections.emptyList(), windows());
    }
}
