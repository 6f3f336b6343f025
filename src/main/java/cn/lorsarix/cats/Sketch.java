/*
 * Draws a keyboard below the headroom where the Stage's cat sits, and turns key presses into edits
 * of a short typed buffer shown as a hint line. Every press, from a finger or from the demo
 * runnable, goes through Board.press, which edits the buffer, tells the stage the key's centre and
 * starts the 170 ms highlight. A touch that begins above the keyboard is a gesture on the cat
 * instead. A long downward drag there plays an owned toy, and a near-still tap sends love to the
 * nearer cat. The demo loop is posted on attach and removed on detach.
 */
package cn.lorsarix.cats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** A cat over a small keyboard to type on; while idle it types a demo line by itself. */
final class Sketch extends FrameLayout {
    /**
     * key() finds a key with indexOf over these rows in order, so each character must sit in only
     * one row; the third row's first and last characters become the wide shift and delete keys.
     */
    private static final String[] ROWS = {"QWERTYUIOP", "ASDFGHJKL", "⇧ZXCVBNM⌫"};
    /**
     * Each space maps to the '_' space key and is followed by a longer pause.
     */
    private static final String DEMO = "miao lorsarix ";
    final Stage stage;
    private final Board board;
    /**
     * Written by press() and read by onDraw; press() keeps only its last 18 characters.
     */
    private final StringBuilder typed = new StringBuilder();
    private final float dp;
    /**
     * Last board touch; the demo stays quiet until 2600 ms have passed since it.
     */
    private long touchedAt;

    Sketch(Context c) {
        super(c);
        dp = c.getResources().getDisplayMetrics().density;
        board = new Board(c);
        stage = new Stage(c);
        stage.scale = 0.8f;
        addView(board, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(stage.host, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClipChildren(false);
        postDelayed(demo, 1400);
    }

    /** While idle, types the demo text key by key. */
    private int demoStep;
    private final Runnable demo = new Runnable() { @Override public void run() {
        if (!isAttachedToWindow()) return;
        if (SystemClock.uptimeMillis() - touchedAt > 2600 && !stage.playing()) {   // pause while the user touches or a toy plays
            // The buffer is cleared whenever the demo wraps to its first character, so with 12
            // characters it clears at steps 0, 12, 24 and so on.
            if (demoStep % DEMO.length() == 0) typed.setLength(0);
            char ch = DEMO.charAt(demoStep % DEMO.length());
            demoStep++;
            board.press(ch == ' ' ? '_' : Character.toUpperCase(ch), true);
            // A space is followed by 1400 ms; a letter by 150 to 239 ms, so typing looks uneven.
            postDelayed(this, ch == ' ' ? 1400 : 150 + (int) (Math.random() * 90));
        } else postDelayed(this, 400);
    } };

    /** Plays a random owned toy, unless one is already playing. */
    void playToy() {
        List<Integer> mine = new ArrayList<>();
        // Collects indices of the toys the user owns, so the random pick below never lands on an
        // unowned one.
        for (int i = 0; i < Cats.toys.length; i++) if (Cats.ownsToy(getContext(), i)) mine.add(i);
        if (!mine.isEmpty() && !stage.playing())
            stage.play(mine.get((int) (Math.random() * mine.size())));
    }

    /** Where the keyboard's top edge sits; the cat gets the bare headroom above this line. */
    float headroom() {
        return Stage.headroom(dp, stage.scale);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The keyboard top depends only on density and scale, so it is recomputed here rather than
        // from w or h.
        stage.edgeY = headroom();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(demo);
        super.onDetachedFromWindow();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a reattached view from running two demo loops at once.
        removeCallbacks(demo);
        postDelayed(demo, 1400);
    }

    final class Board extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rc = new RectF();
        private char pressedKey;
        private long downAt;
        private boolean onCat;
        private float catX, catY;

        Board(Context c) {
            super(c);
            p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        float top() { return headroom(); }
        /**
         * Fills out with the key's rectangle, or returns null for a character with no key. With
         * width 1080 and dp 3, pad is 18 and ks is (1080 - 36) / 10 = 104.4.
         */
        RectF key(char k, RectF out) {
            float w = getWidth(), pad = dp * 6, t = top() + dp * 34;                  // keys start below the hint line
            float rh = (getHeight() - t - pad) / 4f;                                    // four rows
            float ks = (w - pad * 2) / 10f;                                             // ten keys across
            for (int row = 0; row < 3; row++) {
                String r = ROWS[row];
                int col = r.indexOf(k);
                if (col < 0) continue;
                float x = (row == 1 ? ks / 2 : 0) + pad + col * ks;                     // home row is inset by half a key
                if (row == 2) {
                    // After the 1.5-key-wide shift, Z at column 1 starts at pad + 0.5 ks + 1 ks,
                    // right at shift's right edge.
                    x = pad + (col != 0 ? 0.5f * ks + col * ks : 0);
                    if (col == 0 || col == r.length() - 1) {                            // shift and delete are one and a half keys wide
                        boolean left = col == 0;
                        out.set(left ? pad : w - pad - ks * 1.5f, row * rh + t,
                                left ? pad + ks * 1.5f : w - pad, t + (row + 1) * rh);
                        return out;
                    }
                }
                out.set(x, row * rh + t, ks + x, t + (row + 1) * rh);
                return out;
            }
            // bottom row: symbols at the left, then space, enter at the right
            if (k == '#') { out.set(pad, 3 * rh + t, ks * 1.5f + pad, t + rh * 4); return out; }
            // Space fills the gap between the 1.5-key symbols key and the 2-key enter key.
            if (k == '_') { out.set(1.5f * ks + pad, 3 * rh + t, w - pad - ks * 2, t + rh * 4); return out; }
            if (k == '\n') { float right = w - pad; out.set(right - ks * 2, 3 * rh + t, right, t + rh * 4); return out; }
            return null;
        }
        void press(char k, boolean internal) {
            RectF r = key(k, new RectF());
            // Characters without a key are dropped without touching the buffer or the stage.
            if (r == null) return;
            pressedKey = k;
            downAt = SystemClock.uptimeMillis();
            if (k == '⌫') { if (typed.length() > 0) typed.setLength(typed.length() - 1); }
            else if (k == '_') typed.append(' ');
            else if (k == '\n') typed.setLength(0);                                     // enter clears the line
            else if (k == '⇧' || k == '#') { /* modifiers */ }
            else typed.append(Character.toLowerCase(k));
            // A buffer of 20 characters loses its first 2 here.
            if (typed.length() > 18) typed.delete(0, typed.length() - 18);              // a word's worth of hint, not a log
            stage.hit(r.centerX(), r.centerY());
            invalidate();
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            int m = e.getActionMasked();
            // Ends a cat gesture on release or cancel; dy is measured from the first finger's
            // start to where the gesture ends.
            if (onCat && (m == MotionEvent.ACTION_UP || m == MotionEvent.ACTION_CANCEL)) {
                onCat = false;
                touchedAt = SystemClock.uptimeMillis();
                float dy = e.getY() - catY;
                if (m == MotionEvent.ACTION_UP) {
                    // A drag more than 28 dp downward plays a toy; a move under 14 dp either way
                    // goes to the nearer cat, 1 for the buddy, otherwise 0. Anything between does
                    // nothing.
                    if (dy > dp * 28) playToy();
                    else if (Math.abs(dy) < dp * 14)
                        stage.love(stage.hasBuddy() && Math.abs(catX - stage.buddyX()) < Math.abs(catX - stage.mainX()) ? 1 : 0);
                }
                return true;
            }
            // Moves and ups are consumed but ignored, so holding a key never repeats it.
            if (m != MotionEvent.ACTION_DOWN && m != MotionEvent.ACTION_POINTER_DOWN) return true;
            int idx = e.getActionIndex();                                               // secondary fingers type too
            float x = e.getX(idx), y = e.getY(idx);
            touchedAt = SystemClock.uptimeMillis();
            // Only the first finger can start a cat gesture; a later finger above the keyboard is
            // checked against the keys and matches none.
            if (y < top() && m == MotionEvent.ACTION_DOWN) {
                onCat = true;
                catX = x;
                catY = y;
                getParent().requestDisallowInterceptTouchEvent(true);                   // keep the parent from taking the drag
                return true;
            }
            // The first key whose rectangle holds the touch wins; rc is reused to avoid allocating
            // per key.
            for (char k : "QWERTYUIOPASDFGHJKL⇧ZXCVBNM⌫#_\n".toCharArray()) {
                RectF r = key(k, rc);
                if (r != null && r.contains(x, y)) { press(k, false); break; }
            }
            return true;
        }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), t = top();
            p.setColor(0xFFEEE8E3);
            rc.set(0, t, w, h);
            c.drawRoundRect(rc, dp * 18, dp * 18, p);
            p.setColor(0xFF8D7F78);
            p.setTextSize(dp * 13);
            // An empty buffer shows a fixed placeholder and no caret.
            String hint = typed.length() == 0 ? "喵   猫咪   键盘猫   Lorsarix" : typed.toString();
            c.drawText(hint, dp * 14, t + dp * 23, p);
            if (typed.length() > 0) {
                p.setColor(0xFFD9567A);                                                  // caret after the typed text
                c.drawRect(dp * 14 + p.measureText(hint) + dp * 2, t + dp * 11, dp * 14 + p.measureText(hint) + dp * 3.5f, t + dp * 27, p);
            }
            // A press stays highlighted for 170 ms after downAt; press() starts the redraw and the
            // last line keeps it going until the window ends.
            boolean pressing = SystemClock.uptimeMillis() - downAt < 170;
            for (char k : "QWERTYUIOPASDFGHJKL⇧ZXCVBNM⌫#_\n".toCharArray()) {
                RectF r = key(k, rc);
                if (r == null) continue;
                r.inset(dp * 2.5f, dp * 3);                                             // gap between keys
                boolean down = pressing && k == pressedKey;
                boolean special = k == '⇧' || k == '⌫' || k == '#' || k == '\n';
                p.setColor(0x14000000);                                                  // shadow under the key
                // The shadow is drawn 1.2 dp lower and the rectangle moved back, so the key face
                // covers all but its lower edge.
                r.offset(0, dp * 1.2f);
                c.drawRoundRect(r, dp * 7, dp * 7, p);
                r.offset(0, -dp * 1.2f);
                p.setColor(down ? 0xFFFDE3EA : special ? 0xFFDCD3CD : 0xFFFFFFFF);
                c.drawRoundRect(r, dp * 7, dp * 7, p);
                String label = k == '#' ? "123" : k == '_' ? "空格" : k == '\n' ? "换行" : String.valueOf(k);
                p.setColor(down ? 0xFFD9567A : 0xFF4B403B);
                // Multi-character labels use a smaller size so they fit on the key.
                p.setTextSize(dp * (label.length() > 1 ? 11 : 15));
                c.drawText(label, r.centerX() - p.measureText(label) / 2, r.centerY() + p.getTextSize() * 0.36f, p);
            }
            if (pressing) postInvalidateOnAnimation();                                  // keep animating the press while it lasts
        }
    }
}
