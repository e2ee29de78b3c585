/**
 * Finds where a segment first crosses a surface of the level map. Every point is 16.16.
 */
public final class Track {
    public static Track collider = new Track();

    /**
     * Returns {hitX, hitY, cell} of the crossing nearest (x0, y0), or null. Mode 2 finds ground
     * entered from above, mode 0 ground crossed either way; both find a ceiling entered from
     * below. Mode 3 finds a wall's left face entered from the left. A segment that starts on a
     * surface does not cross it, so a racer tracing on from a hit point moves on.
     */
    public int[] trace(int x0, int y0, int x1, int y1, int mode, boolean record) {
        // Block size in 16.16, the same unit as the points.
        int w = Constants.blockWidth << 16;
        int h = Constants.blockHeight << 16;
        int wt = Constants.worldTiles;
        // The cells the segment's box touches, edges included.
        int first = Constants.cellAt(Math.min(x0, x1) - 1, Math.min(y0, y1) - 1);
        int last = Constants.cellAt(Math.max(x0, x1), Math.max(y0, y1));
        int[] best = null;
        long bestDistance = 0;
        // Scans the rectangle of rows and columns between the two corner cells.
        for (int r = first / wt; r <= last / wt; r++) {
            for (int c = first % wt; c <= last % wt; c++) {
                int cell = r * wt + c;
                int k = Constants.map[cell];
                // Each visited cell fills the next history row until HISTORY_SIZE - 1 rows are
                // used; later cells go unrecorded.
                if (record && Constants.lastTrack < Constants.HISTORY_SIZE - 1) {
                    int[] row = Constants.trackTable[++Constants.lastTrack];
                    row[0] = c;
                    row[1] = r;
                    row[2] = k;
                }
                int left = c * w;
                long hx;
                long hy;
                if (mode == 3) {
                    // Only a segment with x0 < left <= x1 crosses the face; one starting on it
                    // does not.
                    if (k != Constants.WALL || x0 >= left || x1 < left) {
                        continue;
                    }
                    hx = left;
                    // In long so the product does not overflow; x1 - x0 is positive here.
                    hy = y0 + (long) (y1 - y0) * (left - x0) / (x1 - x0);
                    // A crossing above or below this cell belongs to another.
                    if (hy < r * h || hy > r * h + h) {
                        continue;
                    }
                } else {
                    boolean ceiling = k == Constants.CEILING;
                    if (!ceiling && !Constants.isGround(cell)) {
                        continue;
                    }
                    int ay = Constants.surfaceY(cell, left);
                    // The surface's rise across the block, in whole pixels.
                    int rise = (Constants.surfaceY(cell, left + w) - ay) >> 16;
                    // Side of each end: positive below the line, negative above, 0 on it.
                    long s0 = (long) (y0 - ay) * Constants.blockWidth - (long) (x0 - left) * rise;
                    long s1 = (long) (y1 - ay) * Constants.blockWidth - (long) (x1 - left) * rise;
                    // s0 must be strictly off the line and s1 may end on it, so a segment leaving
                    // a surface never hits it again.
                    boolean down = s0 < 0 && s1 >= 0;
                    boolean up = s0 > 0 && s1 <= 0;
                    if (ceiling ? !up : !(down || up && mode == 0)) {
                        continue;
                    }
                    // The ends lie on opposite sides, so s0 - s1 is never 0; the hit sits at the
                    // fraction s0 / (s0 - s1) of the segment.
                    hx = x0 + (x1 - x0) * s0 / (s0 - s1);
                    // A crossing past the cell's columns belongs to a neighbour.
                    if (hx < left || hx > left + w) {
                        continue;
                    }
                    hy = ay + (hx - left) * rise / Constants.blockWidth;
                }
                // Distance is along x plus along y; on a tie the first cell found is kept.
                long distance = Math.abs(hx - x0) + Math.abs(hy - y0);
                if (best == null || distance < bestDistance) {
                    best = new int[]{(int) hx, (int) hy, cell};
                    bestDistance = distance;
                }
            }
        }
        return best;
    }
}
