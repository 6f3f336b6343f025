/*
 * Runs an accessibility service that finds the keyboard among the input-method windows and keeps
 * overlay windows above it: a non-touchable stage that draws the cats, a touchable grip over them,
 * and a short-lived toy shelf. Window events re-run place(), which measures the keyboard and lays
 * out or removes the overlays. Text, content and click events become generic pats or precise hits
 * on the stage. The keyboard rectangle, keyboardWindow and the secure flag are shared state
 * written by place(), inspect() and the event handler, and read by the pat logic and mask().
 * Preference changes restyle and re-place the stage, while unbind and destroy cancel callbacks and
 * remove the overlays.
 */
package cn.lorsarix.cats;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayDeque;

public final class Perch extends AccessibilityService {
    /**
     * Static handle to the connected instance: null before onServiceConnected and again after
     * onUnbind or onDestroy.
     */
    static volatile Perch live;
    static final Diag diag = new Diag();

    /**
     * True while the focused input is a password field; schedulePat and precise do nothing while
     * it is set. Password text changes and inspect() set it, and each focus event recomputes it.
     */
    volatile boolean secure;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Screen rectangle of the keyboard body as last measured by place(), empty until then; precise
     * hits and key clicks outside it are dropped.
     */
    final Rect keyboard = new Rect();
    private WindowManager wm;
    private Stage stage;
    private WindowManager.LayoutParams stageLp, gripLp;
    private LinearLayout shelf;
    private Grip grip;
    volatile boolean showing;
    /**
     * Window id of the chosen input-method window, or -1 when none is shown.
     */
    private int keyboardWindow = -1;
    /**
     * lastPrecise holds back generic pats after a precise hit, lastPat spaces out scheduling,
     * patPending is nonzero while a pat is queued, and shownAt starts the 600ms grace period.
     */
    private long lastPrecise, lastPat, patPending, shownAt;
    /**
     * noisy counts keyboard content changes in the 2s window starting at noisyWindow; mutedUntil
     * is the uptime before which those changes are ignored.
     */
    private long mutedUntil, noisyWindow;
    private int noisy;

    private final Runnable refresh = this::place;
    private final Runnable pat = () -> {
        // Clearing patPending first lets the next event queue another pat, even if this one is
        // skipped.
        patPending = 0;
        // Skip the generic pat if a precise hit landed recently.
        if (stage != null
                && SystemClock.uptimeMillis() - lastPrecise > (Eye.running() ? 700 : 400)) {
            // Example with Eye running: a precise hit at t=1000 and this pat at t=1260 gives 260,
            // below 700, so no pat plays.
            stage.pat();
            diag.pats++;
            if (diag.verbose) Log.i("LorsarixCat", "pat");
        }
    };
    /**
     * Size and offset also change the stage height and edge, so a restyle is followed by a full
     * re-place.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changes =
            (p, k) -> { styleStage(); place(); };

    @Override
    protected void onServiceConnected() {
        live = this;
        wm = getSystemService(WindowManager.class);
        Cats.prefs(this).registerOnSharedPreferenceChangeListener(changes);
        // A keyboard may already be visible when the service connects, so the overlays are laid
        // out at once.
        place();
        // The eye was enabled but is no longer running: clear the setting and tell the user.
        if (Cats.prefs(this).getBoolean("eye", false) && !Eye.running()) {
            // Clearing the flag before notifying keeps later reconnects from repeating this notice
            // until the setting is turned on again.
            Cats.prefs(this).edit().putBoolean("eye", false).apply();
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(
                    "eye_off", "精准跟键提醒", NotificationManager.IMPORTANCE_DEFAULT));
            // Tapping the notice opens Home with the eye extra; FLAG_UPDATE_CURRENT reuses the
            // pending intent for request code 2.
            PendingIntent open = PendingIntent.getActivity(this, 2,
                    new Intent(this, Home.class).putExtra("eye", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nm.notify(8, new Notification.Builder(this, "eye_off")
                    .setSmallIcon(Icon.createWithBitmap(Cats.image(this, "coal_0")))
                    .setContentTitle("精准跟键被系统关掉了")
                    .setContentText("猫爪现在只会左右轮流拍。点这里重新开启")
                    .setContentIntent(open).setAutoCancel(true).build());
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Each listed case returns, so only unlisted event types reach the default re-placement.
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                // Typing into a password field marks the session as secure.
                if (event.isPassword()) secure = true;
                else if (event.getWindowId() != keyboardWindow) {
                    diag.textChanges++;
                    schedulePat();
                }
                return;
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                // Only content changes inside a known keyboard window count.
                if (event.getWindowId() != keyboardWindow || keyboardWindow < 0) return;
                diag.contentChanges++;
                // More than 30 content changes within 2s is treated as noise and
                // mutes this source for 5s.
                long now = SystemClock.uptimeMillis();
                // Example: 31 changes between t=0 and t=1500 set mutedUntil to 6500 at the 31st;
                // the counter restarts only when a change arrives more than 2000ms after
                // noisyWindow.
                if (now - noisyWindow > 2000) {
                    noisyWindow = now;
                    noisy = 0;
                }
                if (++noisy > 30) mutedUntil = now + 5000;
                // Muting outlasts the counter reset and holds until uptime passes mutedUntil.
                if (now > mutedUntil) schedulePat();
                return;
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                // Focus on any non-password view clears secure, so a secure session ends at the
                // next focus change.
                secure = event.isPassword();
                return;
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                // Clicks inside the keyboard window aim the paw at the clicked key unless the
                // event is flagged as a password event.
                if (event.getWindowId() != keyboardWindow || keyboardWindow < 0 || event.isPassword()) return;
                keyClick(event);
                return;
            default:
                // Window changes come in bursts; re-place the overlay once they settle.
                handler.removeCallbacks(refresh);
                handler.postDelayed(refresh, 30);
        }
    }

    private void schedulePat() {
        // Only one pat may be queued at a time.
        if (stage == null || patPending != 0 || secure) return;
        // Ignore events right after the keyboard appears.
        if (SystemClock.uptimeMillis() - shownAt < 600) return;
        // Pats are spaced at least 135ms apart.
        if (SystemClock.uptimeMillis() - lastPat < 135) return;
        // lastPat is stamped when the pat is queued, so the 135ms spacing counts from scheduling,
        // not from when it plays.
        lastPat = SystemClock.uptimeMillis();
        patPending = SystemClock.uptimeMillis();
        // Wait longer when the eye is running so a precise hit can take over.
        handler.postDelayed(pat, Eye.running() ? 260 : 70);
    }

    // Aims the paw at a screen point inside the keyboard, from a key click or from the eye.
    void precise(float rawX, float rawY, boolean vision) {
        // rawX and rawY are screen coordinates; hits are dropped while secure, without a stage, or
        // outside the measured keyboard.
        if (stage == null || secure || !keyboard.contains((int) rawX, (int) rawY)) return;
        // Don't let a vision tick interrupt a reaction that is already playing.
        if (vision && stage.playing()) return;
        // Stamping lastPrecise and cancelling the queued pat keeps a generic pat from firing on
        // top of this hit.
        lastPrecise = SystemClock.uptimeMillis();
        handler.removeCallbacks(pat);
        patPending = 0;
        if (vision) diag.visionHits++;
        if (diag.verbose) Log.i("LorsarixCat", (vision ? "vision " : "click ")
                + Math.round(rawX) + "," + Math.round(rawY)
                + (vision ? " lat=" + diag.visionLatency + "ms" : ""));
        // The stage window sits at stageLp.x/y, so subtracting them turns screen coordinates into
        // stage-local ones.
        stage.hit(rawX - stageLp.x, rawY - stageLp.y);
    }

    private void keyClick(AccessibilityEvent event) {
        AccessibilityNodeInfo node = event.getSource();
        // No source node means no bounds to aim at.
        if (node == null) return;
        Rect r = new Rect();
        // The node is recycled in finally, so it is released even if reading its bounds throws.
        try { node.getBoundsInScreen(r); } finally { node.recycle(); }
        // The key must lie fully within the keyboard rectangle.
        if (r.isEmpty() || !keyboard.contains(r)) return;
        // Views too large to be a single key are ignored.
        if (r.height() > keyboard.height() * .35f || r.width() > keyboard.width() * .4f) return;
        diag.keyClicks++;
        // Example on a 1080x700 keyboard: a 100x120 key passes (limits 432 wide, 245 tall), while
        // a 1000-wide strip is rejected.
        precise(r.exactCenterX(), r.exactCenterY(), false);
    }

    /**
     * Converts dp to whole pixels with the display density, rounding to nearest.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Unions the region's rectangles that span at least 85% of its width and falls back to the
     * whole bounds if none do. Example: a 1080-wide region with a 300-wide strip on top and
     * full-width key rows yields only the key rows.
     */
    private static Rect body(Region region) {
        Rect bounds = region.getBounds();
        Rect row = new Rect(), out = new Rect();
        for (RegionIterator it = new RegionIterator(region); it.next(row); )
            if (row.width() >= bounds.width() * 0.85f) out.union(row);   // only the key rows are a keyboard
        return out.isEmpty() ? bounds : out;
    }

    private void place() {
        // wm is null until onServiceConnected, so earlier event callbacks do nothing.
        if (wm == null) return;
        Rect ime = new Rect();
        int shownWindow = -1;
        AccessibilityWindowInfo best = null;
        // Pick the tallest input method window.
        for (AccessibilityWindowInfo w : getWindows()) {
            if (w.getType() != AccessibilityWindowInfo.TYPE_INPUT_METHOD) continue;
            Region region = new Region();
            w.getRegionInScreen(region);
            Rect rect = body(region);
            // The strict comparison keeps the first window when two are equally tall.
            if (rect.height() > ime.height()) {
                ime.set(rect);
                best = w;
                shownWindow = w.getId();
            }
        }
        // Below 120x90dp, which includes having no input-method window at all, the overlays are
        // removed.
        if (ime.width() < dp(120) || ime.height() < dp(90)) { hide(); return; }
        // A fresh appearance is either not showing yet or a different input-method window from
        // before.
        boolean shown = !showing || shownWindow != keyboardWindow;
        // On the same keyboard, a small upward growth of the top edge is ignored.
        if (!shown && ime.left == keyboard.left && ime.right == keyboard.right
                && ime.bottom == keyboard.bottom
                && ime.top < keyboard.top && keyboard.top - ime.top <= dp(34))
            ime.top = keyboard.top;
        // Example of the snap above at 3x density, where dp(34) is 102: with the top at 1500, a
        // new top of 1420 is reset to 1500, but 1390 is kept.
        keyboardWindow = shownWindow;
        // Any change in the keyboard rectangle closes the shelf, whose position came from the old
        // one.
        if (!keyboard.equals(ime)) {
            closeShelf();
            keyboard.set(ime);
        }
        if (shown) {
            showing = true;
            shownAt = SystemClock.uptimeMillis();
            // inspect() runs only on a fresh appearance and may set secure from the focused field.
            inspect(best);
        }
        // Eye is notified on every placement, even when nothing changed.
        Eye.keyboardChanged();

        // size is a percentage with default 80; offset is a dp shift of the stage edge.
        float scale = Cats.prefs(this).getInt("size", 80) / 100f;
        int stageH = Math.round(Stage.headroom(getResources().getDisplayMetrics().density, scale));
        int offset = dp(Cats.prefs(this).getInt("offset", 0));
        // The stage spans the keyboard width and reaches stageH above it, clamped at the screen
        // top. Example: top 1500, bottom 2200, stageH 300 give y=1200 and h=1000; a top of 200
        // gives y=0.
        int x = ime.left, y = Math.max(0, ime.top - stageH), w = ime.width(), h = ime.bottom - y;
        if (stage == null) {
            stage = new Stage(this);
            stageLp = overlay(w, h, true);
            stageLp.setTitle("LorsarixStage");
            stageLp.x = x;
            stageLp.y = y;
            styleStage();
            // edgeY is the keyboard's top edge in stage coordinates, moved by the offset.
            stage.edgeY = ime.top - y + offset;
            wm.addView(stage.host, stageLp);
        } else {
            stage.edgeY = ime.top - y + offset;
            // The window is relaid out only when its geometry changed.
            if (stageLp.x != x || stageLp.y != y || stageLp.width != w || stageLp.height != h) {
                stageLp.x = x;
                stageLp.y = y;
                stageLp.width = w;
                stageLp.height = h;
                wm.updateViewLayout(stage.host, stageLp);
            }
            stage.invalidate();
        }
        // The grip follows the stage and the seat, so it is repositioned after every placement.
        placeGrip();
    }

    private void styleStage() {
        // place() calls this right after creating the stage, so changes made before then still
        // apply.
        if (stage == null) return;
        stage.main = Cats.main(this);
        stage.buddy = Cats.buddy(this);
        stage.fullAccess = Cats.canBuddy(this);
        stage.seat = Cats.prefs(this).getFloat("seat", .72f);
        stage.scale = Cats.prefs(this).getInt("size", 80) / 100f;
        stage.invalidate();
    }

    /**
     * Builds params for an accessibility overlay anchored top-left with insets and cutouts
     * ignored, so x and y match raw screen coordinates. Pass-through windows are also not
     * touchable, so touches reach the keyboard below.
     */
    private WindowManager.LayoutParams overlay(int w, int h, boolean passThrough) {
        int flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (passThrough) flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                w, h, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                flags, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.setFitInsetsTypes(0);
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        return lp;
    }

    private void placeGrip() {
        if (stage == null) return;
        // Turning the touch preference off removes the grip; the next placement recreates it once
        // the preference is back on.
        if (!Cats.prefs(this).getBoolean("touch", true)) { removeGrip(); return; }
        float cw = stage.catW(), ch = stage.catH();
        // The grip covers 60% of a cat width centred on the seat. Example: seat 700 and cw 200
        // give l=640 and r=760.
        float seat = stage.seatX(stageLp.width), l = seat - cw * .30f, r = seat + cw * .30f;
        // Widen the grip to cover the buddy cat as well.
        if (stage.hasBuddy()) {
            float b = stage.buddyX(stageLp.width);
            l = Math.min(l, b - cw * .27f);
            r = Math.max(r, b + cw * .27f);
        }
        int left = stageLp.x + Math.round(l), width = Math.round(r - l);
        // The grip starts 66% of a cat height above the edge and is 60% tall, so it ends 6% of a
        // height above the edge.
        int top = stageLp.y + Math.round(stage.edgeY - ch * .66f), height = Math.round(ch * .60f);
        if (grip == null) {
            grip = new Grip(this);
            gripLp = overlay(width, height, false);
            gripLp.setTitle("LorsarixGrip");
            gripLp.x = left;
            gripLp.y = top;
            wm.addView(grip, gripLp);
        } else if (gripLp.x != left || gripLp.y != top || gripLp.width != width || gripLp.height != height) {
            gripLp.x = left;
            gripLp.y = top;
            gripLp.width = width;
            gripLp.height = height;
            wm.updateViewLayout(grip, gripLp);
        }
    }

    private void removeGrip() {
        // Nulling grip makes the next placeGrip add a new window with fresh params.
        if (grip != null) { wm.removeViewImmediate(grip); grip = null; }
    }

    // Records diagnostics about the shown keyboard and checks whether the focused input is a password field.
    private void inspect(AccessibilityWindowInfo w) {
        diag.keyboardShown++;
        diag.keyboard.set(keyboard);
        // w is null when no input-method window was picked.
        AccessibilityNodeInfo root = w == null ? null : w.getRoot();
        if (root != null) {
            CharSequence pkg = root.getPackageName();
            diag.imePackage = pkg == null ? "" : pkg.toString();
            // Breadth-first scan of up to 400 nodes, counting key-sized leaves.
            int leaves = 0, scanned = 0;
            ArrayDeque<AccessibilityNodeInfo> q = new ArrayDeque<>();
            q.add(root);
            Rect r = new Rect();
            // The 400-node cap bounds the cost on keyboards with deep trees.
            while (!q.isEmpty() && scanned < 400) {
                AccessibilityNodeInfo n = q.poll();
                scanned++;
                n.getBoundsInScreen(r);
                // Example at 3x density on a 1080x700 keyboard: a leaf counts when 48 to 269
                // pixels wide and 60 to 209 tall.
                if (n.getChildCount() == 0 && r.width() >= dp(16) && r.height() >= dp(20)
                        && r.width() < keyboard.width() * .25f && r.height() < keyboard.height() * .30f)
                    leaves++;
                for (int i = 0; i < n.getChildCount(); i++) {
                    AccessibilityNodeInfo c = n.getChild(i);
                    if (c != null) q.add(c);
                }
            }
            diag.nodes = scanned;
            diag.keyNodes = leaves;
        } else diag.keyNodes = 0;
        // A field that was focused before the keyboard appeared still sets secure here.
        AccessibilityNodeInfo focus = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        secure = focus != null && focus.isPassword();
    }

    // Fills the arm segments in screen coordinates and the cats' bounding box; returns the segment count.
    int mask(float[] out, Rect bounds) {
        // Both fields are read once into locals and only the locals are used afterward.
        Stage st = stage; WindowManager.LayoutParams lp = stageLp;
        if (st == null || lp == null) return 0;
        int n = st.armSegments(out);
        for (int i = 0; i < n; i++) {
            // Each segment takes 5 floats; the two endpoints are shifted from stage to screen
            // coordinates, and the fifth value is left as the stage gave it.
            out[i * 5] += lp.x; out[i * 5 + 1] += lp.y;
            out[i * 5 + 2] += lp.x; out[i * 5 + 3] += lp.y;
        }
        float cw = st.catW(), seat = st.seatX(lp.width), bx = st.hasBuddy() ? st.buddyX(lp.width) : seat;
        // The box reaches half a cat width beyond the outer cat on each side, and from one cat
        // height above the edge to 30% of a height below it.
        bounds.set(lp.x + Math.round(Math.min(seat, bx) - cw * .5f), lp.y + Math.round(st.edgeY - st.catH()),
                lp.x + Math.round(Math.max(seat, bx) + cw * .5f), lp.y + Math.round(st.edgeY + st.catH() * .30f));
        return n;
    }

    /**
     * Picks the next id after the current main cat, in cyclic order, that is owned and isn't the
     * buddy; saving it fires the change listener, which restyles the stage. Example: with 5 ids
     * and main at index 3, indexes 4, 0, 1, 2 and then 3 are tried; if none qualifies nothing
     * changes.
     */
    private void nextCat() {
        int at = Cats.index(Cats.main(this));
        for (int i = 1; i <= Cats.ids.length; i++) {
            String id = Cats.ids[(at + i) % Cats.ids.length];
            if (!Cats.owns(this, id) || id.equals(Cats.buddy(this))) continue;
            Cats.prefs(this).edit().putString("main", id).apply();
            return;
        }
    }

    private void openShelf() {
        // A second call while open closes the shelf, so the gestures toggle it.
        if (shelf != null) { closeShelf(); return; }
        if (stage == null) return;
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        int p = dp(4);
        row.setPadding(dp(6), p, dp(6), p);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF7FFFDFB);
        bg.setCornerRadius(dp(24));
        bg.setStroke(dp(1), 0x22000000);
        row.setBackground(bg);
        row.setElevation(dp(6));
        // Buttons are at most 40dp, shrunk so every toy fits within the keyboard width minus 20dp.
        int side = Math.min(dp(40), (keyboard.width() - dp(20)) / Cats.toys.length);
        for (int i = 0; i < Cats.toys.length; i++) {
            ImageView b = new ImageView(this);
            b.setImageBitmap(Cats.image(this, Cats.toys[i]));
            b.setPadding(dp(5), dp(5), dp(5), dp(5));
            b.setAlpha(Cats.ownsToy(this, i) ? 1f : .35f);
            b.setContentDescription(Cats.labels[i]);
            // The lambda needs a copy of i because the loop variable changes.
            int toy = i;
            // Toys that aren't owned only show a hint.
            b.setOnClickListener(c -> {
                if (!Cats.ownsToy(this, toy)) {
                    Toast.makeText(this, Cats.lite(this) ? "测试版只有毛线球" : Cats.labels[toy] + "包含在 ¥9.90 买断里",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (stage != null) stage.play(toy);
                closeShelf();
            });
            row.addView(b, side, side);
        }
        WindowManager.LayoutParams lp = overlay(WindowManager.LayoutParams.WRAP_CONTENT,
                side + dp(8), false);
        lp.setTitle("LorsarixToys");
        lp.x = keyboard.left + dp(6);
        // Example at 3x density: with the grip at y=1300 and side 120, the shelf sits at
        // 1300-120-42=1138.
        lp.y = Math.max(0, (gripLp != null ? gripLp.y - side : keyboard.top - side)
                - dp(gripLp != null ? 14 : 70));
        wm.addView(row, lp);
        shelf = row;
        // The shelf closes itself after 9 seconds; closeShelf cancels this timer.
        handler.postDelayed(dismissShelf, 9000);
    }

    private final Runnable dismissShelf = this::closeShelf;

    private void closeShelf() {
        // With no shelf open this only cancels the timer.
        handler.removeCallbacks(dismissShelf);
        if (shelf != null) { wm.removeViewImmediate(shelf); shelf = null; }
    }

    private void hide() {
        // Resetting keyboardWindow makes the next appearance count as fresh, so inspect() runs
        // again.
        if (showing) { showing = false; keyboardWindow = -1; Eye.keyboardChanged(); }
        handler.removeCallbacks(pat);
        patPending = 0;
        closeShelf();
        removeGrip();
        if (stage != null) {
            wm.removeViewImmediate(stage.host);
            stage.dispose();
            // With stage null, the next place() builds a new stage with new layout params.
            stage = null;
        }
    }

    @Override public void onInterrupt() {}

    @Override
    public boolean onUnbind(Intent intent) {
        live = null;
        // Queued pats, refreshes and shelf timers are cancelled before the overlays are removed.
        handler.removeCallbacksAndMessages(null);
        hide();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        live = null;
        Cats.prefs(this).unregisterOnSharedPreferenceChangeListener(changes);
        handler.removeCallbacksAndMessages(null);
        hide();
        super.onDestroy();
    }

    // Diagnostic counters for this process.
    static final class Diag {
        volatile boolean verbose;
        volatile int keyboardShown, nodes, keyNodes, keyClicks, visionFrames, visionHits;
        volatile int textChanges, contentChanges, pats;
        volatile long visionCost, visionLatency;
        volatile String imePackage = "";
        final Rect keyboard = new Rect();

        /**
         * Clears only the activity counters; keyboardShown, nodes, keyNodes, visionLatency,
         * imePackage and the keyboard rectangle keep their values.
         */
        void reset() {
            visionFrames = visionHits = textChanges = keyClicks = 0;
            contentChanges = pats = 0;
            visionCost = 0;
        }
    }

    // Transparent touch area over the cats: tap to pet, drag sideways to move,
    // pull down or long-press for toys, swipe up to change the cat.
    final class Grip extends View {
        /**
         * Raw screen coordinates and the seat at ACTION_DOWN; later moves are measured against
         * them.
         */
        private float downX, downY, startSeat;
        private boolean dragging, longPressed;
        /**
         * Fires 480ms after down unless a sideways drag, a vertical move over 12dp, an up or a
         * cancel removes it first.
         */
        private final Runnable longPress = () -> {
            longPressed = true;
            openShelf();
        };

        Grip(Context c) {
            super(c);
            setContentDescription("键盘猫：轻点摸头，左右拖动换位置，下拉或长按拿道具，上滑换猫");
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Without a stage the touch is left unhandled.
            if (stage == null) return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX();
                    downY = e.getRawY();
                    startSeat = stage.seat;
                    longPressed = dragging = false;
                    handler.postDelayed(longPress, 480);
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                    // A drag starts after 10dp of horizontal travel and stays a drag until the
                    // gesture ends.
                    if (!dragging && Math.abs(dx) > dp(10)) {
                        dragging = true;
                        handler.removeCallbacks(longPress);
                        closeShelf();
                    }
                    // Moving your thumb vertically will negate the longpress
                    if (Math.abs(dy) > dp(12)) handler.removeCallbacks(longPress);
                    if (dragging) {
                        // seat is a fraction of the stage width clamped to 0.08..0.92. Example:
                        // start 0.72 and dx 216 on a 1080 stage give 0.92.
                        stage.seat = Math.max(.08f, Math.min(.92f,
                                startSeat + dx / stageLp.width));
                        stage.invalidate();
                        placeGrip();
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(longPress);
                    if (dragging) {
                        // Only the drop is saved, so the listener restyles and re-places once per
                        // drag rather than on every move.
                        Cats.prefs(Perch.this).edit().putFloat("seat", stage.seat).apply();
                    } else if (!longPressed) {
                        float dy = e.getRawY() - downY;
                        // Without a drag or long press, rising over 36dp changes the cat, falling
                        // over 28dp opens the toys, and anything shorter pets.
                        if (downY - e.getRawY() > dp(36)) nextCat();
                        else if (dy > dp(28)) openShelf();
                        else {
                            // Pet whichever cat is closer to the tap.
                            float x = e.getRawX() - stageLp.x;
                            boolean toBuddy = stage.hasBuddy()
                                    && Math.abs(x - stage.buddyX(stageLp.width))
                                    < Math.abs(x - stage.seatX(stageLp.width));
                            stage.love(toBuddy ? 1 : 0);
                        }
                    }
                    // Called on every up, as expected of a view that handles touches itself.
                    performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture only drops the pending long press and changes nothing
                    // else.
                    handler.removeCallbacks(longPress);
                    return true;
                default:
                    return true;
            }
        }

        @Override
        public boolean performClick() {
            // Returns true whatever the superclass returned.
            super.performClick();
            return true;
        }
    }
}
