/*
 * Draws the cats sitting on the keyboard's top edge and animates them: pats on the edge with the
 * paws taking turns, strikes aimed at a point, a petted cat's hop and heart, and a toy bouncing
 * in front of the main cat while its paws bat at it. Every motion is a pure function of the
 * uptime clock and the moment it began, eased through MotionCurve, so drawing and armSegments
 * agree; the host redraws itself while anything moves.
 */
package cn.lorsarix.cats;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

final class Stage {
    /** Cat size in dp at scale 1, the art's 8:7. */
    private static final float CAT_W = 96, CAT_H = 84;
    /** Lengths in ms of a strike, a love reaction, a toy's play and each bat at the toy. */
    private static final long STRIKE = 200, LOVE = 1000, PLAY = 3000, BAT = 500;
    private static final long NEVER = Long.MIN_VALUE / 2;

    final View host;
    float scale = 1, edgeY, seat = .72f;
    String main = Cats.ids[0], buddy;
    boolean fullAccess;

    private final Context context;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Map<String, Bitmap> art = new HashMap<>();
    /** Per paw, numbered cat * 2 + side (0 left, 1 right): the point it strikes and when. */
    private final float[] aimX = new float[4], aimY = new float[4], arms = new float[20], at = new float[2];
    private final long[] struck = {NEVER, NEVER, NEVER, NEVER};
    private int patSide, loveCat, toy;
    private long loveAt = NEVER, playAt = NEVER;

    Stage(Context c) {
        context = c;
        density = c.getResources().getDisplayMetrics().density;
        host = new View(c) {
            @Override protected void onDraw(Canvas canvas) { render(canvas); }
        };
    }

    /** Pixels above the keyboard edge that a cat, its hop and its heart take up. */
    static float headroom(float density, float scale) { return density * scale * CAT_H * 1.5f; }

    float catW() { return density * scale * CAT_W; }
    float catH() { return density * scale * CAT_H; }
    float seatX(int width) { return seat * width; }
    boolean hasBuddy() { return buddy != null && fullAccess; }

    /** The buddy sits beside the main cat, on the right when there is room for it there. */
    float buddyX(int width) {
        float s = seatX(width), gap = catW() * .9f;
        return s + gap + catW() / 2 <= width ? s + gap : s - gap;
    }

    float mainX() { return seatX(host.getWidth()); }
    float buddyX() { return buddyX(host.getWidth()); }
    private float catX(int cat) { return cat == 0 ? mainX() : buddyX(); }

    void invalidate() { host.invalidate(); }

    /** A pat on the keyboard edge below the main cat, left and right paw in turn. */
    void pat() {
        patSide ^= 1;
        strike(patSide, restX(patSide), edgeY + catH() * .12f);
    }

    /** The nearer paw of the nearer cat strikes the point. */
    void hit(float x, float y) {
        int cat = hasBuddy() && Math.abs(x - buddyX()) < Math.abs(x - mainX()) ? 1 : 0;
        strike(cat * 2 + (x < catX(cat) ? 0 : 1), x, y);
    }

    void love(int cat) {
        loveCat = cat;
        loveAt = SystemClock.uptimeMillis();
        host.invalidate();
    }

    void play(int toy) {
        this.toy = toy;
        playAt = SystemClock.uptimeMillis();
        host.invalidate();
    }

    boolean playing() {
        long now = SystemClock.uptimeMillis();
        return now - loveAt < LOVE || now - playAt < PLAY;
    }

    void dispose() {
        java.util.Arrays.fill(struck, NEVER);
        loveAt = playAt = NEVER;
    }

    private void strike(int paw, float x, float y) {
        aimX[paw] = x;
        aimY[paw] = y;
        struck[paw] = SystemClock.uptimeMillis();
        host.invalidate();
    }

    private float restX(int paw) { return catX(paw / 2) + (paw % 2 == 0 ? -.22f : .22f) * catW(); }

    /** The toy's place t ms into its play: it drops in, then bounces from side to side. */
    private void toyAt(long t, float[] xy) {
        xy[0] = mainX() + catW() * .5f * (float) Math.sin(t / 400.0);
        xy[1] = edgeY - catH() * (.15f + .4f * Math.abs((float) Math.sin(t / 300.0)))
                - catH() * (1 - MotionCurve.easeOut(t / 400f));
    }

    /** Where a paw is now: out to its aim and back over a strike, at rest otherwise. */
    private void paw(int paw, long now, float[] xy) {
        float x = aimX[paw], y = aimY[paw];
        long from = struck[paw], t = now - playAt;
        // While a toy plays, the main cat's paws take turns batting at it.
        if (paw < 2 && t >= 0 && t < PLAY && (t / BAT) % 2 == paw && t % BAT < STRIKE
                && playAt + t - t % BAT > from) {
            from = playAt + t - t % BAT;
            toyAt(t - t % BAT + STRIKE / 2, xy);
            x = xy[0];
            y = xy[1];
        }
        float p = (now - from) / (float) STRIKE, reach = p >= 1 ? 0
                : p < .4f ? MotionCurve.easeOut(p / .4f) : 1 - MotionCurve.easeOut((p - .4f) / .6f);
        float rx = restX(paw), ry = edgeY;
        xy[0] = rx + (x - rx) * reach;
        xy[1] = ry + (y - ry) * reach;
    }

    /** Writes each arm drawn now as x0, y0, x1, y1, thickness in host coordinates; returns the count. */
    int armSegments(float[] out) {
        long now = SystemClock.uptimeMillis();
        int n = 0;
        for (int paw = 0; paw < (hasBuddy() ? 4 : 2); paw++, n++) {
            out[n * 5] = catX(paw / 2) + (paw % 2 == 0 ? -.2f : .2f) * catW();
            out[n * 5 + 1] = edgeY - catH() * .3f;
            paw(paw, now, at);
            out[n * 5 + 2] = at[0];
            out[n * 5 + 3] = at[1];
            out[n * 5 + 4] = catW() * .13f;
        }
        return n;
    }

    private Bitmap art(String name) {
        return art.computeIfAbsent(name, n -> Cats.image(context, n));
    }

    private void render(Canvas c) {
        long now = SystemClock.uptimeMillis();
        float w = catW(), h = catH();
        int n = armSegments(arms);
        for (int cat = 0; cat < (hasBuddy() ? 2 : 1); cat++) {
            boolean loved = cat == loveCat && now - loveAt < LOVE;
            float x = catX(cat), hop = loved ? h * .12f * (float) Math.sin(Math.PI * (now - loveAt) / LOVE) : 0;
            Bitmap body = art((cat == 0 ? main : buddy) + (loved ? "_1" : "_0"));
            rect.set(x - w / 2, edgeY - h - hop, x + w / 2, edgeY - hop);
            c.drawBitmap(body, null, rect, null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(body.getPixel(body.getWidth() / 2, body.getHeight() / 2) | 0xFF000000);
            for (int i = cat * 2; i < cat * 2 + 2 && i < n; i++) {
                paint.setStrokeWidth(arms[i * 5 + 4]);
                c.drawLine(arms[i * 5], arms[i * 5 + 1], arms[i * 5 + 2], arms[i * 5 + 3], paint);
            }
            if (loved) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFE8457A);
                paint.setTextSize(h * .3f);
                c.drawText("♥", x - h * .1f, edgeY - h - h * .4f * MotionCurve.easeOut((now - loveAt) / (float) LOVE), paint);
            }
        }
        if (now - playAt < PLAY) {
            toyAt(now - playAt, at);
            float r = w * .2f;
            rect.set(at[0] - r, at[1] - r, at[0] + r, at[1] + r);
            c.drawBitmap(art(Cats.toys[toy]), null, rect, null);
        }
        boolean moving = playing();
        for (long from : struck) moving |= now - from < STRIKE;
        if (moving) host.postInvalidateOnAnimation();
    }
}
