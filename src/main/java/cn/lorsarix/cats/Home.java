/*
 * The launcher activity: the Sketch demo on top, then the way to turn Perch on, the eye switch
 * that asks for screen-capture consent and starts Eye, the settings Perch reads, and Perch's
 * diagnostic counters. Every control writes Cats.prefs at once, so a connected Perch restyles.
 */
package cn.lorsarix.cats;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public final class Home extends Activity {
    /**
     * Request code for the consent screen; onActivityResult ignores any other.
     */
    private static final int EYE = 1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the access label and counters now and again every 1000 ms; onResume posts it and
     * onPause removes it, so it runs only while the activity is in front.
     */
    private final Runnable tick = new Runnable() { @Override public void run() {
        show();
        handler.postDelayed(this, 1000);
    } };
    private SharedPreferences prefs;
    private Sketch sketch;
    private Button access;
    private Switch eye;
    private TextView counters;
    /**
     * Any preference change, whatever the key, restyles the sketch. It is a field because
     * SharedPreferences keeps no strong reference to its listeners, and onDestroy must unregister
     * this same instance.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changes = (p, k) -> styleSketch();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = Cats.prefs(this);
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // 16 dp on the sides and bottom but none on top, so the sketch sits at the very top.
        col.setPadding(Math.round(16 * dp), 0, Math.round(16 * dp), Math.round(16 * dp));
        sketch = new Sketch(this);
        // -1 is MATCH_PARENT: full width, fixed 300 dp height.
        col.addView(sketch, new LinearLayout.LayoutParams(-1, Math.round(300 * dp)));
        // Styled once before the listener is added, so the first draw already reflects the
        // preferences.
        styleSketch();
        prefs.registerOnSharedPreferenceChangeListener(changes);

        access = new Button(this);
        access.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        col.addView(access);
        // Starts from whether a capture is live now, not from the stored eye preference.
        eye = toggle(col, "精准跟键", Eye.running());
        eye.setOnCheckedChangeListener((b, on) -> {
            // Checking while Eye already runs does nothing; setChecked from code fires this
            // listener too.
            if (on && !Eye.running()) askEye();
            else if (!on) {
                stopService(new Intent(this, Eye.class));
                prefs.edit().putBoolean("eye", false).apply();
            }
        });
        // Size 50–150 % (default 80) and offset -40–40 dp (default 0), saved as they move.
        slider(col, "大小", "size", 80, 50, 150, "%");
        slider(col, "上下位置", "offset", 0, -40, 40, "dp");
        toggle(col, "可以摸猫", prefs.getBoolean("touch", true))
                .setOnCheckedChangeListener((b, on) -> prefs.edit().putBoolean("touch", on).apply());
        choice(col, "主猫", "main", Cats.main(this), false);
        // Without the buyout there is no buddy group at all.
        if (Cats.canBuddy(this)) choice(col, "搭档", "buddy", Cats.buddy(this), true);

        counters = new TextView(this);
        col.addView(counters);
        Button reset = new Button(this);
        reset.setText("计数清零");
        // Shows the zeroed counters at once rather than on the next tick.
        reset.setOnClickListener(v -> { Perch.diag.reset(); show(); });
        col.addView(reset);
        // Writes the static flag directly, not the preferences, so it lasts only while the process
        // does.
        toggle(col, "详细日志", Perch.diag.verbose).setOnCheckedChangeListener((b, on) -> Perch.diag.verbose = on);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(col);
        setContentView(scroll);
        // Only on a fresh launch, not on recreation, so consent is not asked again after a
        // rotation; if the switch is already on because Eye runs, nothing changes and no consent
        // is asked.
        if (saved == null && getIntent().getBooleanExtra("eye", false)) eye.setChecked(true);
    }

    private Switch toggle(LinearLayout col, String label, boolean on) {
        Switch s = new Switch(this);
        s.setText(label);
        s.setChecked(on);
        col.addView(s);
        return s;
    }

    private void slider(LinearLayout col, String label, String key, int initial, int min, int max, String unit) {
        TextView text = new TextView(this);
        SeekBar bar = new SeekBar(this);
        // min and max are set before setProgress, so a stored value such as -20 is kept instead of
        // clamped to the default range 0–100.
        bar.setMin(min);
        bar.setMax(max);
        bar.setProgress(prefs.getInt(key, initial));
        text.setText(label + " " + bar.getProgress() + unit);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The user flag is ignored, so programmatic changes are saved too; the setProgress
            // above ran before this listener existed and saved nothing.
            @Override public void onProgressChanged(SeekBar s, int value, boolean user) {
                text.setText(label + " " + value + unit);
                prefs.edit().putInt(key, value).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        col.addView(text);
        col.addView(bar);
    }

    /** One button per owned cat, and for the buddy a first one for none. */
    private void choice(LinearLayout col, String label, String key, String chosen, boolean none) {
        TextView text = new TextView(this);
        text.setText(label);
        col.addView(text);
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = none ? -1 : 0; i < Cats.ids.length; i++) {
            if (i >= 0 && !Cats.owns(this, Cats.ids[i])) continue;
            RadioButton b = new RadioButton(this);
            b.setText(i < 0 ? "不要" : Cats.names[i]);
            // The none button carries a null tag; putString with null removes the key, so buddy
            // then reads as null.
            b.setTag(i < 0 ? null : Cats.ids[i]);
            group.addView(b);
            // Checked before the listener is attached, so the initial selection writes nothing.
            if (i < 0 ? chosen == null : Cats.ids[i].equals(chosen)) b.setChecked(true);
        }
        group.setOnCheckedChangeListener((g, id) -> {
            RadioButton b = g.findViewById(id);
            // findViewById returns null for the id -1 a cleared group reports, and only a newly
            // checked button is saved.
            if (b != null && b.isChecked()) prefs.edit().putString(key, (String) b.getTag()).apply();
        });
        col.addView(group);
    }

    private void askEye() {
        // The system consent screen answers in onActivityResult under EYE.
        startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), EYE);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request != EYE) return;
        if (result == RESULT_OK && data != null) {
            prefs.edit().putBoolean("eye", true).apply();
            // Eye's onStartCommand reads code and consent to create the projection.
            startForegroundService(new Intent(this, Eye.class).putExtra("code", result).putExtra("consent", data));
        } else eye.setChecked(false);
    }

    private void styleSketch() {
        // Read through Cats, so an unowned main falls back to the free cat and an unowned or
        // duplicate buddy to null.
        sketch.stage.main = Cats.main(this);
        sketch.stage.buddy = Cats.buddy(this);
        sketch.stage.fullAccess = Cats.canBuddy(this);
        sketch.stage.invalidate();
    }

    private void show() {
        access.setText(Perch.live != null ? "键盘猫已开启 · 无障碍设置" : "去无障碍设置开启键盘猫");
        Perch.Diag d = Perch.diag;
        counters.setText(String.format(Locale.ROOT,
                "键盘出现 %d 次 %s %s\n节点 %d，像按键的 %d\n文字变化 %d，内容变化 %d，拍 %d，点键 %d\n画面 %d，看到按键 %d，耗时 %.1f ms，延迟 %d ms",
                d.keyboardShown, d.imePackage, d.keyboard.toShortString(), d.nodes, d.keyNodes,
                d.textChanges, d.contentChanges, d.pats, d.keyClicks,
                d.visionFrames, d.visionHits, d.visionCost / 1e6, d.visionLatency));
    }

    /**
     * post, not postDelayed, so the counters appear as soon as the activity resumes.
     */
    @Override protected void onResume() { super.onResume(); handler.post(tick); }
    @Override protected void onPause() { handler.removeCallbacks(tick); super.onPause(); }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the preferences object outlives the activity.
        prefs.unregisterOnSharedPreferenceChangeListener(changes);
        super.onDestroy();
    }
}
