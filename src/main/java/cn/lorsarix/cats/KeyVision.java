/*
 * Turns a stream of ARGB frames into at most one candidate point per frame. Each frame is compared
 * cell by cell against the previous frame and a slowly refreshed background image. Cells that
 * differ from both are flood-filled into components, which are then filtered by size, shape and
 * row-wide spread. Each kept component is placed from its lower part, may be snapped to an
 * edge-rich row band found in the background, and is deduplicated against recent components. The
 * first call, and any call after forget or a size change, only stores the frame, and hits() is
 * valid only up to the count feed returns.
 */
package cn.lorsarix.cats;

import java.util.Arrays;

/**
 * Detects newly pressed key candidates in the keyboard frame and returns their centres
 * in the frame coordinate system.
 *
 * It keeps two memories: the previous frame tracks movement, and a slowly
 * refreshed rest image separates moving cells from the static background.
 * Row bands learned from the rest image are used to snap candidate heights.
 */
final class KeyVision {
    /** Optional area to ignore before clustering. */
    interface Mask {
        /**
         * Receives the pixel coordinates of a grid cell's centre; returning true keeps that cell
         * out of clustering, though it still counts toward the broad-change test and the
         * background refresh.
         */
        boolean skip(int x, int y);
    }

    /**
     * Both arrays hold frameWidth*frameHeight pixels; prev is replaced by every scanned frame,
     * while rest is replaced only per quiet cell or wholesale on a broad change.
     */
    private int[] prev, rest;
    private int frameWidth, frameHeight, cell, gridWidth, gridHeight;
    /**
     * Per-cell flags indexed gridWidth*row+column: movePrev means the cell differs from both prev
     * and rest, and moveRest means it differs from prev but matches rest again.
     */
    private boolean[] movePrev, moveRest;
    /**
     * label holds component number plus one, with zero for unvisited; stack can be n long because
     * a cell is labelled before it is pushed and so is pushed at most once.
     */
    private int[] label, stack;
    /**
     * Time each cell last changed against prev; cells unchanged for 350 ms are copied into rest.
     */
    private long[] changedAt;

    /**
     * Room for eight x,y pairs in frame pixels, though feed reports at most one.
     */
    private final float[] out = new float[16];
    /**
     * Last eight components as grid minX, minY, maxX, maxY, time and settled flag; a time of zero
     * marks an empty slot, which is why stored times are at least 1.
     */
    private final long[][] recent = new long[8][6];
    /**
     * Starting far in the past keeps the 450 ms and 700 ms windows open when timestamps start near
     * zero.
     */
    private long lastKey = -10_000L;

    /** Learned row bands: [top,bottom] in pixels. */
    private final float[] bands = new float[24];
    /**
     * Number of valid pairs in bands; zero disables snapping.
     */
    private int bandCount;
    private long bandsAt = -100_000L;

    /** Duration of the last scan in nanoseconds. */
    long cost;

    /** A pre-allocated [x,y,...] buffer, filled by {@link #feed}. */
    float[] hits() {
        // The same array is returned every time and overwritten by the next feed, so callers copy
        // what they need.
        return out;
    }

    /**
     * Clearing prev makes the next feed rebuild the grid and reseed both reference images.
     */
    void forget() {
        prev = null;
        rest = null;
        lastKey = -10_000L;
        bandCount = 0;
        bandsAt = -100_000L;
        for (long[] candidate : recent) {
            Arrays.fill(candidate, 0);
        }
    }

    /**
     * Scans one rendered frame.
     *
     * @param pixels       `ARGB` values.
     * @param width        frame width.
     * @param height       frame height.
     * @param nowMs        frame timestamp.
     * @param mask         optional mask, or {@code null}.
     * @return number of candidates written to {@link #hits()}.
     */
    int feed(int[] pixels, int width, int height, long nowMs, Mask mask) {
        long t0 = System.nanoTime();
        // First frame or new size: rebuild the grid and seed both references from this frame; with
        // nothing to compare yet, there are no hits and cost is left unchanged.
        if (prev == null || width != frameWidth || height != frameHeight) {
            reset(width, height);
            prev = pixels.clone();
            rest = pixels.clone();
            Arrays.fill(changedAt, nowMs);
            return 0;
        }
        // About 30 percent of a cell's pixels must differ for it to count as changed: a 12-pixel
        // cell needs 144*3/10 = 43.
        int need = Math.max(2, cell * cell * 3 / 10);
        int inMotion = 0;
        for (int gridY = 0; gridY < gridHeight; gridY++) {
            for (int gridX = 0; gridX < gridWidth; gridX++) {
                int dp = 0, dr = 0;
                for (int y = gridY * cell, ym = y + cell; y < ym; y++) {
                    // Pixels in the right and bottom remainder beyond whole cells are not examined
                    // here.
                    for (int base = frameWidth * y, x = gridX * cell, xm = x + cell; x < xm; x++) {
                        int argb = pixels[base + x];
                        if (far(argb, prev[base + x])) dp++;
                        if (far(argb, rest[base + x])) dr++;
                    }
                }
                int index = gridWidth * gridY + gridX;
                // The mask affects only movePrev; masked cells still update changedAt, moveRest
                // and inMotion.
                boolean masked = mask != null && mask.skip(gridX * cell + cell / 2, gridY * cell + cell / 2);
                movePrev[index] = dp >= need && dr >= need && !masked;
                moveRest[index] = dp >= need && dr < need;
                if (dp >= need) changedAt[index] = nowMs;
                if (dr >= need) inMotion++;
            }
        }
        int hot = 0;
        for (boolean moved : movePrev) if (moved) hot++;
        // A broad change resets both reference images instead of producing hits.
        if (hot > movePrev.length / 5 || inMotion > movePrev.length * 0.3f) {
            System.arraycopy(pixels, 0, prev, 0, pixels.length);
            System.arraycopy(pixels, 0, rest, 0, pixels.length);
            Arrays.fill(changedAt, nowMs);
            cost = System.nanoTime() - t0;
            return 0;
        }

        // At most 64 components are built per frame; remaining seeds stay unlabelled.
        final int capacity = 64;
        int[] minX = new int[capacity], maxX = new int[capacity];
        int[] minY = new int[capacity], maxY = new int[capacity];
        int[] cellCount = new int[capacity];
        Arrays.fill(label, 0);
        int count = 0;
        for (int seed = 0; seed < movePrev.length && count < capacity; seed++) {
            if (!movePrev[seed] || label[seed] != 0) continue;
            final int current = count++;
            int top = 0;
            stack[top++] = seed;
            // label is count after the increment, so component i carries label i+1 and zero stays
            // free for unvisited cells.
            label[seed] = count;
            minX[current] = maxX[current] = seed % gridWidth;
            minY[current] = maxY[current] = seed / gridWidth;
            while (top > 0) {
                int index = stack[--top];
                int x = index % gridWidth, y = index / gridWidth;
                cellCount[current]++;
                if (x < minX[current]) minX[current] = x;
                if (x > maxX[current]) maxX[current] = x;
                if (y < minY[current]) minY[current] = y;
                if (y > maxY[current]) maxY[current] = y;
                // Join moving cells up to two cells away in each direction.
                for (int ny = -2; ny <= 2; ny++) for (int nx = -2; nx <= 2; nx++) {
                    // Neighbours in the 5x5 window are labelled when pushed, so cells with up to
                    // one still cell between them join the same component.
                    int nx2 = x + nx, ny2 = y + ny, n = ny2 * gridWidth + nx2;
                    if (nx2 < 0 || ny2 < 0 || nx2 >= gridWidth
                        || ny2 >= gridHeight || !movePrev[n] || label[n] != 0) continue;
                    label[n] = count;
                    stack[top++] = n;
                }
            }
        }

        boolean[] drop = new boolean[count];
        // Minimum cell count: with a 90x160 grid this is round(9*160*0.056) = round(80.64) = 81.
        int area = Math.max(3, Math.round((gridWidth / 10f * gridHeight) * 0.16f * 0.35f));
        for (int component = 0; component < count; component++) {
            int w = maxX[component] - minX[component] + 1, h = maxY[component] - minY[component] + 1;
            // A component is also dropped when wider than 30 percent of the grid, taller than 62
            // percent, or filling under 18 percent of its bounding box.
            drop[component] = cellCount[component] < area || w > gridWidth * 0.30f
                || h > gridHeight * 0.62f || cellCount[component]
                < w * h * 0.18f;
        }
        int restBandDrops = 0;
        // Components, dropped ones included, whose centre rows lie inside each other's row span
        // are merged in x; a combined span over half the grid width marks a row-wide change and
        // drops the component.
        for (int component = 0; component < count; component++) {
            int x0 = minX[component], x1 = maxX[component];
            int cy = (minY[component] + maxY[component]) / 2;
            for (int other = 0; other < count; other++) {
                if (other == component) continue;
                int oy = (minY[other] + maxY[other]) / 2;
                if (oy < minY[component] || oy > maxY[component]
                    || cy < minY[other] || cy > maxY[other]) continue;
                x0 = Math.min(x0, minX[other]);
                x1 = Math.max(x1, maxX[other]);
            }
            if (x1 - x0 + 1 > gridWidth * 0.5f) {
                drop[component] = true;
                // Such a component centred in the top 16 percent of rows is counted, and that
                // later blanks the whole frame's output.
                if ((minY[component] + maxY[component] + 1) / 2f < gridHeight * 0.16f) {
                    restBandDrops++;
                }
            }
        }
        // An unsettled recent component becomes settled once any cell in its box has returned to
        // the background this frame.
        for (long[] candidate : recent) {
            if (candidate[4] > 0 && candidate[5] == 0) {
                for (int y = (int) candidate[1]; y <= candidate[3] && candidate[5] == 0; y++) {
                    for (int x = (int) candidate[0]; x <= candidate[2]; x++) {
                        if (moveRest[gridWidth * y + x]) {
                            candidate[5] = 1;
                            break;
                        }
                    }
                }
            }
        }

        int kept = 0;
        int highCount = 0;
        float pureTail = gridHeight * 0.20f;
        float anchorTop = gridHeight * 0.16f;
        for (int component = 0; component < count; component++) {
            if (drop[component]) continue;
            // Only the bottom pureTail rows (20 percent of grid height) feed the mean x, so a
            // long trail above does not shift it; the +0.5 below puts the mean at cell centres.
            int sampleTop = Math.max(minY[component], Math.round((maxY[component] + 1) - pureTail));
            long sumX = 0;
            int sampleCount = 0;
            for (int y = sampleTop; y <= maxY[component]; y++) {
                for (int x = minX[component]; x <= maxX[component]; x++) {
                    if (label[gridWidth * y + x] == component + 1) {
                        sumX += x;
                        sampleCount++;
                    }
                }
            }
            float meanX = sampleCount > 0 ? sumX / (float) sampleCount + 0.5f : (minX[component] + maxX[component] + 1) / 2f;
            float x = meanX * cell;
            // y sits half a pureTail, or half the component height if that is shorter, above the
            // bottom edge: with cell 12, grid height 160 (pureTail 32), bottom row 100 and height
            // 20, y = (101 - 10) * 12 = 1092.
            int componentW = maxX[component] - minX[component] + 1;
            int componentH = maxY[component] - minY[component] + 1;
            float y = (maxY[component] + 1 - Math.min(pureTail,
                componentH) / 2f) * cell;
            // nearTop sits 0.15 pureTail above the bottom edge and is the point matched against
            // bands; in that example it is (101 - 4.8) * 12 = 1154.4.
            float nearTop = (maxY[component] + 1 - (0.15f * pureTail)) * cell;
            if (y < anchorTop * cell && minY[component] <= 0
                && componentW <= gridWidth * 0.14f) {
                // A narrow component touching the top edge is placed just
                // below the anchor line.
                y = anchorTop * cell + pureTail * cell * 0.5f;
                // nearTop follows so snapping starts from the replaced position; with the example
                // numbers y = (25.6 + 16) * 12 = 499.2.
                nearTop = y;
            }
            // snap returns the nearest band's centre when that band lies within 0.6 of
            // pureTail*cell (230.4 pixels in the example); otherwise it returns NaN and y is
            // kept.
            float learned = snap(nearTop, pureTail * cell);
            if (!Float.isNaN(learned)) y = learned;
            boolean tooHigh = y < anchorTop * cell;
            // Candidates above the anchor line are skipped shortly after the last hit.
            if (tooHigh) {
                // Every high candidate is counted, including those skipped just below, so two of
                // them always trigger the later removal.
                highCount++;
                if (nowMs - lastKey < 450) continue;
            }
            boolean duplicate = false;
            for (int i = 0; i < kept; i++) {
                // Hits closer than 3.5 percent of the frame width merge, keeping the lower one
                // (larger y); a frame 1080 wide gives 37.8 pixels.
                if (Math.abs(out[i * 2] - x) < frameWidth * 0.035f) {
                    if (y > out[i * 2 + 1]) {
                        out[i * 2] = x;
                        out[i * 2 + 1] = y;
                    }
                    duplicate = true;
                }
            }
            // recent is checked before this component is added to it, and entries older than 450
            // ms are ignored.
            for (long[] candidate : recent) {
                if (candidate[4] <= 0 || nowMs - candidate[4] > 450) continue;
                // A recent component that has not settled into the rest image
                // and overlaps this one is the same object.
                if (candidate[5] == 0 && nowMs - candidate[4] <= 330
                    && overlap(candidate, minX[component], minY[component],
                        maxX[component], maxY[component])) {
                    duplicate = true;
                }
                // Also a duplicate when centred within 3 percent of the width and its bottom row
                // is at or less than 1.6 pureTail rows above the recent component's bottom row.
                float candidateX = ((candidate[0] + candidate[2] + 1) / 2f) * cell;
                if (Math.abs(candidateX - x) < frameWidth * 0.03f
                    && maxY[component] <= candidate[3]
                    && candidate[3] - maxY[component] < pureTail * 1.6f
                    && nowMs - candidate[4] < 450) {
                    duplicate = true;
                }
            }

            // References shift one slot so the oldest entry falls off and slot 0 takes a fresh
            // array; duplicates and over-capacity candidates are recorded too, but candidates
            // skipped as too high are not.
            System.arraycopy(recent, 0, recent, 1, recent.length - 1);
            recent[0] = new long[]{minX[component], minY[component], maxX[component], maxY[component],
                Math.max(1, nowMs), 0};
            if (duplicate || kept >= out.length / 2) continue;
            out[kept * 2] = x;
            out[kept * 2 + 1] = y;
            kept++;
        }
        // With more than one candidate above the anchor line, drop all of those.
        if (highCount > 1) {
            // Walking backward lets each removal shift later pairs left without skipping any.
            for (int i = kept - 1; i >= 0; i--) {
                if (out[i * 2 + 1] < anchorTop * cell) {
                    System.arraycopy(out, i * 2 + 2, out, i * 2, (kept - i - 1) * 2);
                    kept--;
                }
            }
        }

        // Only a single candidate is reported.
        if (kept > 1) kept = 0;
        // A wide component near the top suppresses all output.
        if (restBandDrops > 0) kept = 0;
        // Remember the time of the last hit below the anchor line.
        for (int i = 0; i < kept; i++) {
            // Hits above the anchor line do not restart the 450 ms window.
            if (out[i * 2 + 1] >= anchorTop * cell) lastKey = nowMs;
        }

        // Re-learn bands periodically and refresh rest cells that stayed still.
        if (nowMs - bandsAt > 700) {
            bandsAt = nowMs;
            findBands();
        }
        // The cell column is i % gridWidth, and the copy runs one pixel row of the cell at a time.
        for (int i = 0; i < changedAt.length; i++) {
            if (nowMs - changedAt[i] >= 350) {
                int x = i % gridWidth, y0 = (i / gridWidth) * cell;
                for (int y = y0, ym = y0 + cell; y < ym; y++) {
                    System.arraycopy(pixels, frameWidth * y + x * cell, rest, frameWidth * y + x * cell, cell);
                }
            }
        }
        // prev takes the full frame, remainder pixels included.
        System.arraycopy(pixels, 0, prev, 0, pixels.length);
        cost = System.nanoTime() - t0;
        return kept;
    }

    private void reset(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        // The cell side is about 1/90 of the width and at least 3: a frame 1080 wide gives 12, and
        // with height 1920 a 90x160 grid.
        cell = Math.max(3, Math.round(frameWidth / 90f));
        gridWidth = frameWidth / cell;
        gridHeight = frameHeight / cell;
        int n = gridWidth * gridHeight;
        movePrev = new boolean[n];
        moveRest = new boolean[n];
        label = new int[n];
        stack = new int[n];
        changedAt = new long[n];
        // Old entries hold grid coordinates of the previous size, so they are cleared.
        for (long[] candidate : recent) Arrays.fill(candidate, 0);
    }

    // Finds horizontal bands of the rest image whose rows contain many strong
    // horizontal edges.
    private void findBands() {
        if (rest == null) return;
        // A row is hot when at least max(6, 3 percent of width) adjacent pixel pairs differ by
        // more than 30; 1080 wide needs round(32.4) = 32.
        int need = Math.max(6, Math.round(frameWidth * 0.03f));
        bandCount = 0;
        int minRows = Math.max(4, Math.round(frameHeight * 0.05f));
        int start = -1, gap = 0;
        // The extra pass at y == frameHeight is never hot and closes a band still open at the
        // bottom.
        for (int y = 0; y <= frameHeight; y++) {
            boolean hot = false;
            if (y < frameHeight) {
                int run = 0;
                for (int base = frameWidth * y, x = 0; x < frameWidth - 1; x++) {
                    if (diff(rest[base + x], rest[base + x + 1]) > 30) run++;
                }
                hot = run >= need;
            }
            if (hot) {
                if (start < 0) start = y;
                gap = 0;
            } else if (start >= 0 && (++gap > 2 || y == frameHeight)) {
                // A band closes at its third consecutive non-hot row, bridging gaps of up to two
                // rows; end is one past the last hot row, e.g. last hot row 40 closes at y 43 with
                // end 41.
                int end = y - gap + 1, size = end - start;
                // A band is kept only if it has at least max(4, 5 percent of height) rows, spans
                // under 30 percent of height, and fewer than 12 bands are already stored.
                if (size >= minRows && size < frameHeight * 0.30f
                    && bandCount < bands.length / 2) {
                    bands[bandCount * 2] = start;
                    bands[bandCount * 2 + 1] = end;
                    bandCount++;
                }
                gap = 0;
                start = -1;
            }
        }
        // Fewer than three bands are not used.
        if (bandCount < 3) bandCount = 0;
    }

    private float snap(float y, float reach) {
        if (bandCount == 0) return Float.NaN;
        float best = Float.MAX_VALUE, centre = Float.NaN;
        for (int i = 0; i < bandCount; i++) {
            float top = bands[i * 2], bottom = bands[i * 2 + 1];
            // Distance is zero inside a band, else the gap to its nearer edge; on ties the earlier
            // band wins.
            float distance = y < top ? top - y : y > bottom ? y - bottom : 0;
            if (distance < best) {
                best = distance;
                centre = (top + bottom) / 2;
            }
        }
        return best <= reach * 0.6f ? centre : Float.NaN;
    }

    /**
     * Sum of absolute red, green and blue differences, from 0 to 765, with alpha ignored.
     */
    private static int diff(int a, int b) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff))
            + Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
            + Math.abs((a & 0xff) - (b & 0xff));
    }

    private static boolean overlap(long[] c, int x0, int y0, int x1, int y1) {
        // Bounds test with one cell of slack on every side.
        return x0 <= c[2] + 1L && x1 >= c[0] - 1L && y0 <= c[3] + 1L
            && y1 >= c[1] - 1L;
    }

    /**
     * Uses the same channel sum as diff, with a fixed threshold of 54.
     */
    private static boolean far(int a, int b) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff))
            + Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
            + Math.abs((a & 0xff) - (b & 0xff)) > 54;
    }
}
