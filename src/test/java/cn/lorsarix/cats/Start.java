/*
 * Brings the app up as the system would. connect builds a Perch service and lists one input-method
 * window, with id KEYBOARD and the given bounds. It then calls onServiceConnected and drains the
 * main looper so overlays are placed before it returns. The start test launches Home, connects
 * Perch over a 320 by 200 keyboard and prints each placed window's title, position and size.
 */
package cn.lorsarix.cats;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityWindowInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

/** The app's start here (see README): Home launched, Perch connected over a shown keyboard. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The window id of the listed keyboard; other tests give their keyboard events and clicks this
     * id so they match the listed window.
     */
    static final int KEYBOARD = 7;

    /** Lists the given input-method window to Perch and connects it, as the system does. */
    static Perch connect(Rect keyboard) {
        Perch perch = Robolectric.setupService(Perch.class);
        AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
        shadowOf(w).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD);
        shadowOf(w).setId(KEYBOARD);
        shadowOf(w).setBoundsInScreen(keyboard);
        // The window list is set before onServiceConnected, so it is already there when Perch
        // connects.
        shadowOf((AccessibilityService) perch).setWindows(Collections.singletonList(w));
        perch.onServiceConnected();
        // Runs work posted during connection so the windows are placed before returning.
        ShadowLooper.idleMainLooper();
        return perch;
    }

    @Test
    public void start() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        System.out.println("Home started: " + home.getTitle());
        Perch perch = connect(new Rect(0, 270, 320, 470));
        System.out.println("Perch connected over keyboard " + perch.keyboard.toShortString());
        ShadowWindowManagerImpl wm = Shadow.extract(perch.getSystemService(WindowManager.class));
        // Prints each view Perch added, with its layout params.
        for (View v : wm.getViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            System.out.println("placed " + lp.getTitle() + " at " + lp.x + "," + lp.y + " size " + lp.width + "x" + lp.height);
        }
    }
}
