/*
 * Foreground service that watches the screen through the MediaProjection consent Home obtained:
 * a virtual display mirrors the screen into an ImageReader, and each frame's keyboard part goes
 * to KeyVision, with the cats' box and arms masked out, and each key it sees pressed becomes a
 * precise hit on Perch. The capture lives from the start command until the projection stops or
 * the service is stopped.
 */
package cn.lorsarix.cats;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;

import java.nio.ByteOrder;
import java.nio.IntBuffer;

public final class Eye extends Service {
    /** The instance whose capture lives, else null. */
    private static volatile Eye live;

    private final KeyVision vision = new KeyVision();
    /** The keyboard rectangle the vision's memory belongs to; empty while none is shown. */
    private final Rect seen = new Rect(), box = new Rect();
    private final float[] arms = new float[20];
    private int[] crop = new int[0];
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;

    static boolean running() { return live != null; }

    /** Perch placed or hid the keyboard: a moved or gone keyboard makes the vision start over. */
    static void keyboardChanged() {
        Eye eye = live;
        Perch perch = Perch.live;
        if (eye == null) return;
        Rect now = perch != null && perch.showing ? perch.keyboard : new Rect();
        if (!now.equals(eye.seen)) {
            eye.seen.set(now);
            eye.vision.forget();
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (projection != null) return START_NOT_STICKY;
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("eye", "精准跟键", NotificationManager.IMPORTANCE_LOW));
        startForeground(9, new Notification.Builder(this, "eye")
                .setSmallIcon(Icon.createWithBitmap(Cats.image(this, "coal_0")))
                .setContentTitle("精准跟键开着")
                .setContentText("猫爪会对准你按下的键").build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        Intent consent = intent == null ? null : intent.getParcelableExtra("consent");
        projection = consent == null ? null : getSystemService(MediaProjectionManager.class)
                .getMediaProjection(intent.getIntExtra("code", 0), consent);
        if (projection == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Handler main = new Handler(Looper.getMainLooper());
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() { stopSelf(); }
        }, main);
        Rect screen = getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
        reader = ImageReader.newInstance(screen.width(), screen.height(), PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> {
            try (Image image = r.acquireLatestImage()) {
                if (image == null) return;
                Image.Plane plane = image.getPlanes()[0];
                // The image's clock is the monotonic one that uptimeMillis reads.
                frame(plane.getBuffer().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer(), plane.getRowStride() / 4,
                        image.getWidth(), image.getHeight(), image.getTimestamp() / 1_000_000);
            }
        }, main);
        display = projection.createVirtualDisplay("LorsarixEye", screen.width(), screen.height(),
                getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.getSurface(), null, main);
        live = this;
        return START_NOT_STICKY;
    }

    /**
     * One screen frame, its RGBA bytes read as little-endian ints, stride ints per row, captured
     * at atMs on the uptime clock.
     */
    void frame(IntBuffer rgba, int stride, int width, int height, long atMs) {
        Perch perch = Perch.live;
        if (perch == null || !perch.showing) return;
        Rect k = new Rect(perch.keyboard);
        if (!k.intersect(0, 0, width, height)) return;
        int w = k.width(), h = k.height();
        if (crop.length != w * h) crop = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0, row = (k.top + y) * stride + k.left; x < w; x++) {
                int v = rgba.get(row + x);
                crop[y * w + x] = v & 0xFF00FF00 | (v & 0xFF) << 16 | (v >> 16) & 0xFF;
            }
        }
        box.setEmpty();
        int n = perch.mask(arms, box);
        Perch.diag.visionFrames++;
        int found = vision.feed(crop, w, h, atMs, (x, y) -> covered(x + k.left, y + k.top, n));
        Perch.diag.visionCost = vision.cost;
        float[] hits = vision.hits();
        for (int i = 0; i < found; i++) {
            Perch.diag.visionLatency = SystemClock.uptimeMillis() - atMs;
            perch.precise(hits[i * 2] + k.left, hits[i * 2 + 1] + k.top, true);
        }
    }

    /** True inside the cats' box or within an arm's thickness of one of the n arm segments. */
    private boolean covered(float x, float y, int n) {
        if (box.contains((int) x, (int) y)) return true;
        for (int i = 0; i < n; i++) {
            float x0 = arms[i * 5], y0 = arms[i * 5 + 1], dx = arms[i * 5 + 2] - x0, dy = arms[i * 5 + 3] - y0;
            float len = dx * dx + dy * dy;
            float t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - x0) * dx + (y - y0) * dy) / len));
            if (Math.hypot(x - x0 - t * dx, y - y0 - t * dy) <= arms[i * 5 + 4]) return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        live = null;
        if (display != null) display.release();
        if (reader != null) reader.close();
        MediaProjection p = projection;
        projection = null;
        if (p != null) p.stop();
        super.onDestroy();
    }
}
