/*
 * Drives Home under Robolectric by finding its views by type or by label prefix and acting on
 * them, then checks what lands in the preferences, which activities and services start or stop,
 * and Perch.diag. Views are found in the order onCreate added them, so list positions name
 * controls: the size bar before the offset bar, the main group before the buddy group.
 */
package cn.lorsarix.cats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first, parent before children, so the list follows layout order.
     */
    static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    static <T extends View> List<T> all(Activity a, Class<T> type) {
        return all(a.getWindow().getDecorView(), type, new ArrayList<>());
    }

    /**
     * Matches by prefix because slider labels end in their current value; throws AssertionError
     * when nothing matches.
     */
    static <T extends TextView> T labelled(Activity a, Class<T> type, String text) {
        for (T v : all(a, type)) if (v.getText().toString().startsWith(text)) return v;
        throw new AssertionError("no " + text);
    }

    private static void checkInGroup(RadioGroup g, int i) {
        // RadioGroup gives children without an id a generated one, so checking by child id works.
        g.check(g.getChildAt(i).getId());
    }

    @Test
    public void settingsControlsWriteWhatPerchReads() throws Exception {
        PerchTest.pay();
        Perch perch = Start.connect(PerchTest.KEYS);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        List<SeekBar> bars = all(home, SeekBar.class);
        // onProgressChanged writes the preference even for changes made in code, so these reach
        // the prefs at once.
        bars.get(0).setProgress(100);
        bars.get(1).setProgress(-20);
        labelled(home, CompoundButton.class, "可以摸猫").setChecked(false);
        List<RadioGroup> groups = all(home, RadioGroup.class);
        // Paid, so the main group lists all four cats and index 3 is snow; the buddy group starts
        // with the none button, then coal, so index 2 is ginger.
        checkInGroup(groups.get(0), 3);
        checkInGroup(groups.get(1), 2);
        assertEquals(100, Cats.prefs(app).getInt("size", 0));
        assertEquals(-20, Cats.prefs(app).getInt("offset", 0));
        assertFalse(Cats.prefs(app).getBoolean("touch", true));
        assertEquals("snow", Cats.main(app));
        assertEquals("ginger", Cats.buddy(app));
        Stage stage = PerchTest.stage(perch);
        // A size of 100 % is expected to show on the connected Perch's stage as scale 1.
        assertEquals(1f, stage.scale, 0);
        assertEquals("snow", stage.main);
        assertEquals("ginger", stage.buddy);
    }

    @Test
    public void unpaidOffersNoBuddy() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        List<RadioGroup> groups = all(home, RadioGroup.class);
        // Without payment canBuddy is false, so only the main group exists and it holds just coal.
        assertEquals(1, groups.size());
        assertEquals("only the free cat", 1, groups.get(0).getChildCount());
    }

    @Test
    public void accessibilityButtonOpensTheSystemSettingsAndTellsIfPerchIsOn() {
        // Clears any Perch left by earlier tests so the label starts with the off text.
        Perch.live = null;
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Button access = labelled(home, Button.class, "去无障碍设置");
        access.performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        Start.connect(PerchTest.KEYS);
        // Waiting past one tick lets show relabel the button once Perch is live.
        PerchTest.later(1000);
        assertTrue(access.getText().toString().startsWith("键盘猫已开启"));
    }

    @Test
    public void eyeSwitchAsksConsentThenStartsEyeAndStopsIt() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        CompoundButton eye = labelled(home, CompoundButton.class, "精准跟键");
        // Eye is not running, so checking the switch asks for consent; the fake result then goes
        // through onActivityResult, which starts Eye with it.
        eye.setChecked(true);
        ShadowActivity.IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull(ask);
        Intent consent = new Intent("consent");
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_OK, consent);
        assertTrue(Cats.prefs(app).getBoolean("eye", false));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Eye.class.getName(), start.getComponent().getClassName());
        assertEquals("consent", start.<Intent>getParcelableExtra("consent").getAction());
        // Unchecking stops Eye and writes eye false.
        eye.setChecked(false);
        assertEquals(Eye.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(Cats.prefs(app).getBoolean("eye", true));
    }

    @Test
    public void theEyeExtraAsksForConsentAtOnce() {
        Intent open = new Intent(app, Home.class).putExtra("eye", true);
        Home home = Robolectric.buildActivity(Home.class, open).setup().get();
        // The extra checks the switch during onCreate, which fires the listener and asks for
        // consent at once.
        assertNotNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void diagCountersShowWithResetAndVerbose() {
        // Set before creation so the first tick after onResume shows it; the reset click calls
        // show without waiting for a tick.
        Perch.diag.pats = 5;
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        TextView counters = labelled(home, TextView.class, "键盘出现");
        assertTrue(counters.getText().toString().contains("拍 5"));
        labelled(home, Button.class, "计数清零").performClick();
        assertTrue(counters.getText().toString().contains("拍 0"));
        labelled(home, CompoundButton.class, "详细日志").setChecked(true);
        assertTrue(Perch.diag.verbose);
        // verbose is static, so it is restored for the tests that follow.
        Perch.diag.verbose = false;
    }
}
