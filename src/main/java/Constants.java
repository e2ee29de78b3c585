import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level: its tile map, the track the racers run on, and the tile layer drawn behind them.
 * The map is static because Vehicle, SceneryObject and GameScene read it without an instance.
 */
public final class Constants {
    public static final int SEGMENT_ANGLE = 0;
    public static final int TRACK_X1 = 1;
    public static final int TRACK_Y1 = 2;
    public static final int TRACK_X2 = 3;
    public static final int TRACK_Y2 = 4;
    public static final int DRAG_AIR = 5;
    public static final int DRAG_DOWN = 6;
    public static final int GRAVITY_X = 7;
    public static final int BRAKE_SCALE = 8;
    public static final int HIT_X = 0;
    public static final int HIT_Y = 1;
    public static int ROAD_UNIT = 10;
    public static int TRACK_WIDTH;
    public static int SNAP_RANGE = 8;
    public static int HISTORY_SIZE = 16;
    public static int[][] trackTable = new int[16][3];
    public static int lastTrack;

    public static int blockWidth = 16;
    public static int blockHeight = 16;
    public static int originX = 8;
    public static int columns = 11;
    public static int worldTiles;
    public static int worldWidth;
    public static int maxCameraY;
    public static int attackHeight;
    public static int boxHeight;
    public static int variant;
    /** One row per stage: {level file, variant}. Four files, each played in both variants. */
    public static int[][] stageTable = {
        {0, 0}, {1, 0}, {2, 0}, {3, 0}, {0, 1}, {1, 1}, {2, 1}, {3, 1},
        {1, 0}, {2, 0}, {3, 0}, {0, 0}, {2, 1}, {3, 1}, {0, 1}, {1, 1}};

    static final int WALL = 3, CEILING = 28;
    /** Tile letters of the level files, and the kind each stands for ('!' is the gap edge). */
    private static final String TILE_CHARS = ".#=|(_)/\\!~%^";
    /**
     * Matched to TILE_CHARS by index. '!' (index 9) becomes 12, or 18 in variant 1.
     */
    private static final int[] TILE_KINDS = {0, 1, 2, WALL, 13, 14, 24, 15, 17, 12, 53, 54, CEILING};
    /** Entry letters: scenery subtypes, pickups 0..3, rival triggers 0..2. */
    private static final String SCENERY_CHARS = "abgcmnstkpdx";
    /**
     * Matched to SCENERY_CHARS by index.
     */
    private static final int[] SCENERY_TYPES = {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 22};
    private static final String BLOCK_CHARS = "ABCD";
    private static final String TRIGGER_CHARS = "JKL";
    /** The kind drawn by each frame of tiles.is. */
    private static final int[] FRAME_KINDS = {1, 2, WALL, 12, 18, 13, 14, 24, 15, 17, CEILING, 53, 54};

    // Surface shapes: 0 a cell's bottom edge (empty cells, ceilings), 1 a flat top, then the
    // kinds 13, 14, 24, 15, 17. Heights are pixels from the cell's top at its left and right.
    private static final int[] LEFT_Y = {16, 0, 16, 8, 8, 16, 0};
    private static final int[] RIGHT_Y = {16, 0, 8, 8, 16, 0, 16};
    private static final int[] ANGLE = {0, 0, 25, 0, 334, 45, 315};
    // A racer pushing 1 px a frame levels off near d / (1 - d) = 7.7 px a frame on flat ground;
    // rises pull it back to about 6 (25 degrees) and 5 (45), falls let it reach maxBrake. Moving
    // left (thrown back, or steering back) it levels off near 3.
    private static final int DRAG = 58000, DRAG_BACK = 49152;
    /**
     * 16.16 pulls of a quarter or half pixel a frame, by shape: negative on rises, positive on
     * falls.
     */
    private static final int[] GRAVITY = {0, 0, -16384, 0, 16384, -32768, 32768};

    private static final int SKY = 0x88CCFF;

    static byte[] map;
    private static int rows;
    private static Image tiles, layer;
    /** The layer holds ring columns, world column c at slot c % ring, from column held on. */
    private static int ring, held;
    /** Cells spawnEffect changed since the last updateTiles (GameScene changes at most 10 a frame). */
    private static int[] changed = new int[16];
    private static int changedCount;

    public int lineY;

    public Constants(GameScene scene) throws Exception {
        int[] stage = stageTable[GameState.stageIndex];
        variant = stage[1];
        InputStream in = Constants.class.getResourceAsStream("/level" + stage[0] + ".txt");
        StringBuffer text = new StringBuffer();
        // Each byte becomes one char, so level files hold single-byte letters only.
        for (int b; (b = in.read()) >= 0; ) {
            text.append((char) b);
        }
        in.close();
        load(text.toString());
        attackHeight = blockHeight;
        boxHeight = 2 * blockHeight;
        // The player starts in column 3 (GameScene's startX), feet on its top ground cell.
        int r = 0;
        // A column with no ground stops at the last row.
        while (r < rows - 1 && map[r * worldTiles + 3] == 0) {
            r++;
        }
        lineY = (r + 1) * blockHeight;
    }

    /**
     * Reads a level: one line per row of cells, top row first, one letter per cell; a number
     * before a letter repeats it, and missing cells at a line's end are empty. Entry letters stand
     * in an empty cell and fill GameScene's tables.
     */
    static void load(String text) {
        Vector lines = new Vector();
        int width = 0;
        for (int start = 0, end; start < text.length(); start = end + 1) {
            if ((end = text.indexOf('\n', start)) < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            lines.addElement(line);
            // With r at -1 this pass only measures. The widest line sets the map width, and
            // shorter lines leave their trailing cells 0 (empty).
            width = Math.max(width, expand(line, -1, null));
        }
        rows = lines.size();
        worldTiles = width;
        worldWidth = width * blockWidth;
        maxCameraY = rows * blockHeight;
        // The level width in 16.16.
        TRACK_WIDTH = worldWidth << 16;
        map = new byte[rows * width];
        Vector entries = new Vector();
        for (int r = 0; r < rows; r++) {
            expand((String) lines.elementAt(r), r, entries);
        }
        // Entries are counted per table first, so each array is sized exactly before it is filled.
        int[] count = new int[3];
        for (int i = 0; i < entries.size(); i++) {
            count[((int[]) entries.elementAt(i))[0]]++;
        }
        GameScene.tileTypes = new int[count[0]];
        GameScene.tileCols = new int[count[0]];
        GameScene.tileRows = new int[count[0]];
        GameScene.tileState = new int[count[0]];
        GameScene.blockTypes = new int[count[1]];
        GameScene.blockCols = new int[count[1]];
        GameScene.blockRows = new int[count[1]];
        GameScene.blockState = new int[count[1]];
        GameScene.triggerKind = new int[count[2]];
        GameScene.triggerCols = new int[count[2]];
        GameScene.triggerRows = new int[count[2]];
        GameScene.triggerState = new int[count[2]];
        count = new int[3];
        for (int i = 0; i < entries.size(); i++) {
            int[] e = (int[]) entries.elementAt(i);
            int n = count[e[0]]++;
            // Entries keep file order, top row first and left to right, so index n follows that
            // order in each table.
            int[][] table = e[0] == 0 ? new int[][]{GameScene.tileTypes, GameScene.tileCols, GameScene.tileRows, GameScene.tileState}
                    : e[0] == 1 ? new int[][]{GameScene.blockTypes, GameScene.blockCols, GameScene.blockRows, GameScene.blockState}
                    : new int[][]{GameScene.triggerKind, GameScene.triggerCols, GameScene.triggerRows, GameScene.triggerState};
            table[0][n] = e[1];
            table[1][n] = e[2];
            table[2][n] = e[3];
            // Every entry starts in state 2.
            table[3][n] = 2;
        }
        changedCount = 0;
    }

    /** Puts one line's cells in map row r and its entries {table, type, col, row} in entries; returns its width. */
    private static int expand(String line, int r, Vector entries) {
        int c = 0;
        int repeat = 0;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch >= '0' && ch <= '9') {
                // Digits build a repeat count: "12#" gives twelve '#' cells and "0#" gives one.
                // Digits at a line's end, with no letter after them, add nothing.
                repeat = repeat * 10 + ch - '0';
                continue;
            }
            // Counts the cells even when r is -1, so the measuring pass gets the full width.
            for (int n = Math.max(repeat, 1); n > 0; n--, c++) {
                if (r < 0) {
                    continue;
                }
                int t = TILE_CHARS.indexOf(ch);
                if (t >= 0) {
                    map[r * worldTiles + c] = (byte) (t == 9 && variant == 1 ? 18 : TILE_KINDS[t]);
                } else if ((t = SCENERY_CHARS.indexOf(ch)) >= 0) {
                    entries.addElement(new int[]{0, SCENERY_TYPES[t], c, r});
                } else if ((t = BLOCK_CHARS.indexOf(ch)) >= 0) {
                    entries.addElement(new int[]{1, t, c, r});
                } else {
                    // Letters of no other set land here.
                    entries.addElement(new int[]{2, TRIGGER_CHARS.indexOf(ch), c, r});
                }
            }
            repeat = 0;
        }
        return c;
    }

    public static int tileKind(int cell) {
        return map[cell];
    }

    /** The cell holding a 16.16 point, clamped into the map. */
    static int cellAt(int x, int y) {
        // x is 16.16: with blocks of 16, x = 40 << 16 is column 2. Points off the map clamp to its
        // edge cells.
        int c = Math.min(Math.max(x / (blockWidth << 16), 0), worldTiles - 1);
        int r = Math.min(Math.max(y / (blockHeight << 16), 0), rows - 1);
        return r * worldTiles + c;
    }

    /**
     * The cell of a point, chosen so that a point on a surface, or a little above it, gives the
     * cell holding that surface: an empty cell gives way to the ground just below it, or to the
     * ceiling whose bottom edge is its top edge; a wall's top edge belongs to the empty cell above.
     */
    public static int locate(int x, int y) {
        int cell = cellAt(x, y);
        int k = map[cell];
        // True when y lies exactly on a cell's top edge and that cell is below the first row, so a
        // row above exists.
        boolean onTop = y % (blockHeight << 16) == 0 && cell >= worldTiles;
        if (k == 0) {
            if (onTop && map[cell - worldTiles] == CEILING) {
                return cell - worldTiles;
            }
            int below = cell + worldTiles;
            // The bound check keeps the last row from reading past the map.
            if (below < map.length && map[below] != WALL && isGround(below)) {
                int d = surfaceY(below, x) - y;
                // The point counts only from the surface itself up to 2 px above it.
                if (d >= 0 && d <= 2 << 16) {
                    return below;
                }
            }
        } else if (k == WALL && onTop && map[cell - worldTiles] == 0) {
            return cell - worldTiles;
        }
        return cell;
    }

    public static int tileAt(int x, int y) {
        return tileKind(locate(x, y));
    }

    public static int columnOf(int x) {
        // Rounds a pixel x down to its block's left edge: 37 gives 32. A negative x rounds toward
        // zero, so -5 gives 0.
        return x - x % blockWidth;
    }

    /** Sets the cell under a hero's feet; a point up to 2 px above it counts, as in locate. */
    public static void spawnEffect(int x, int y, int kind) {
        // The 2 px are in 16.16 and match locate's reach above a surface.
        int cell = cellAt(x, y + (2 << 16));
        map[cell] = (byte) kind;
        changed[changedCount++] = cell;
    }

    /** Redraws the cells that spawnEffect changed, where the layer holds them. */
    public static void updateTiles() {
        for (int i = 0; i < changedCount; i++) {
            int c = changed[i] % worldTiles;
            // Cells outside the ring are skipped here. drawColumn draws them from the map once the
            // camera reaches them.
            if (layer != null && c >= held && c < held + ring) {
                drawCell(layer.getGraphics(), c, changed[i] / worldTiles);
            }
        }
        changedCount = 0;
    }

    /**
     * Every flat kind, walls included, gives shape 1.
     */
    private static int shape(int kind) {
        switch (kind) {
            case 0: case CEILING: return 0;
            case 13: return 2;
            case 14: return 3;
            case 24: return 4;
            case 15: return 5;
            case 17: return 6;
            default: return 1;
        }
    }

    static boolean isSlope(int kind) {
        return kind == 13 || kind == 14 || kind == 24 || kind == 15 || kind == 17;
    }

    /**
     * Whether a cell's top or slope is ground. A flat top counts under an empty cell, so fill is
     * never hit; and under a wall, so a racer whose feet slip into a wall's corner below the wall
     * probe (raised by wheelOffset) lands inside it and runs out instead of falling through.
     */
    static boolean isGround(int cell) {
        int k = map[cell];
        if (isSlope(k)) {
            return true;
        }
        boolean flat = k == 1 || k == 2 || k == 12 || k == 18 || k == 53 || k == 54 || k == WALL;
        // A cell in the top row has nothing above it and counts as open.
        return flat && (cell < worldTiles || map[cell - worldTiles] == 0 || map[cell - worldTiles] == WALL);
    }

    /** The 16.16 y of a cell's surface line at x. */
    static int surfaceY(int cell, int x) {
        int s = shape(map[cell]);
        int left = (cell % worldTiles) * blockWidth << 16;
        int top = (cell / worldTiles) * blockHeight << 16;
        // The product is widened to long. For example, kind 13 with x 8 px into the cell gives 16
        // - 4 = 12 px below the top.
        return top + (LEFT_Y[s] << 16) + (int) ((long) (x - left) * (RIGHT_Y[s] - LEFT_Y[s]) / blockWidth);
    }

    public static int[] trackAt(int cell) {
        int k = map[cell];
        int s = shape(k);
        int left = (cell % worldTiles) * blockWidth << 16;
        int top = (cell / worldTiles) * blockHeight << 16;
        int[] t = new int[9];
        // A wall is a vertical segment down its left edge, so it has no gravity along it.
        if (k == WALL) {
            t[SEGMENT_ANGLE] = 270;
            t[TRACK_X1] = t[TRACK_X2] = left;
            t[TRACK_Y1] = top;
            t[TRACK_Y2] = top + (blockHeight << 16);
        } else {
            t[SEGMENT_ANGLE] = ANGLE[s];
            t[TRACK_X1] = left;
            t[TRACK_Y1] = top + (LEFT_Y[s] << 16);
            t[TRACK_X2] = left + (blockWidth << 16);
            t[TRACK_Y2] = top + (RIGHT_Y[s] << 16);
        }
        t[DRAG_AIR] = DRAG;
        t[DRAG_DOWN] = DRAG_BACK;
        t[GRAVITY_X] = k == WALL ? 0 : GRAVITY[s];
        t[BRAKE_SCALE] = Vehicle.ONE;
        return t;
    }

    public static boolean isLanding(int cell) {
        return map[cell] == CEILING;
    }

    public static boolean isLeftTurn(int cell) {
        int k = map[cell];
        return k == 13 || k == 15 || k == WALL;
    }

    public static boolean isRightTurn(int cell) {
        return map[cell] == 12 || map[cell] == 18;
    }

    public static boolean isDown(int cell) {
        return map[cell] == 17 || map[cell] == 24;
    }

    public static boolean isUp(int cell) {
        return map[cell] == CEILING;
    }

    /** Sky, then the tile layer the ring holds, drawn in two parts where it wraps. */
    public void paint(Graphics g) {
        g.setColor(SKY);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        if (layer == null) {
            return;
        }
        // Column held sits in slot held % ring. Slots from there to the end hold the first
        // columns, and slots 0..slot-1 hold the rest. For example, ring 12 with held 15 gives
        // slots 3..11 for columns 15..23, then slots 0..2 for columns 24..26.
        int slot = held % ring;
        int x = held * blockWidth - GameScene.cameraX;
        int y = -GameScene.cameraY;
        int w = (ring - slot) * blockWidth;
        g.drawRegion(layer, slot * blockWidth, 0, w, maxCameraY, 0, x, y, Graphics.TOP | Graphics.LEFT);
        if (slot > 0) {
            g.drawRegion(layer, 0, 0, slot * blockWidth, maxCameraY, 0, x + w, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A chequered finish post standing on the ground at goalX. */
    public void paintOverlay(Graphics g) {
        // A goal past the map is clamped to its last column. A column with no ground stops at the
        // last row.
        int c = Math.min(GameScene.goalX / blockWidth, worldTiles - 1);
        int r = 0;
        while (r < rows - 1 && map[r * worldTiles + c] == 0) {
            r++;
        }
        int x = GameScene.goalX - GameScene.cameraX;
        int y = r * blockHeight - GameScene.cameraY;
        // Twelve 4-px squares stacked into a post 48 px tall.
        for (int i = 1; i <= 12; i++) {
            g.setColor(i % 2 == 0 ? 0 : 0xFFFFFF);
            g.fillRect(x, y - 4 * i, 4, 4);
        }
    }

    /** Keeps the ring on the columns in view: draws the columns the camera has moved onto. */
    public void tick() throws Exception {
        int want = GameScene.cameraX / blockWidth;
        // Two spare columns cover the part-shown column at each side. A view 176 wide gives 11 + 2
        // = 13.
        int need = GameCanvas.viewWidth / blockWidth + 2;
        if (layer == null || ring < need) {
            if (tiles == null) {
                tiles = readTiles();
            }
            ring = need;
            layer = Image.createImage(ring * blockWidth, maxCameraY);
            // Starting a whole ring behind makes the loop below draw every column of the new
            // image.
            held = want - ring;
        }
        // After a jump of more than a ring, at most ring columns are redrawn.
        held = Math.max(Math.min(held, want + ring), want - ring);
        while (held < want) {
            drawColumn(held + ring);
            held++;
        }
        while (held > want) {
            // Moving left, the column entering on the left takes the slot of the one leaving on
            // the right.
            drawColumn(--held);
        }
    }

    public void clear() {
        map = null;
        tiles = null;
        layer = null;
    }

    /** The image of tiles.is, read as every atlas is; every frame is one block wide. */
    private static Image readTiles() throws Exception {
        // The atlas is then taken from Sprite.imageCache under the same name.
        new InterfaceData("tiles.is").load();
        return (Image) Sprite.imageCache.get("tiles.is");
    }

    private static void drawColumn(int c) {
        Graphics g = layer.getGraphics();
        for (int r = 0; r < rows; r++) {
            drawCell(g, c, r);
        }
    }

    /** Draws a cell in its ring slot: slopes cut to their surface in 1-px strips, other tiles whole. */
    private static void drawCell(Graphics g, int c, int r) {
        int x = (c % ring) * blockWidth;
        int y = r * blockHeight;
        g.setColor(SKY);
        g.fillRect(x, y, blockWidth, blockHeight);
        // Columns past the map's right end draw sky only.
        int k = c < worldTiles ? map[r * worldTiles + c] : 0;
        int f = 0;
        while (f < FRAME_KINDS.length && FRAME_KINDS[f] != k) {
            f++;
        }
        if (f == FRAME_KINDS.length) {
            return;
        }
        int s = shape(k);
        // Each slope strip starts at the surface height at the strip's centre. For example, strip
        // 7 of kind 15 starts 9 px down.
        int step = isSlope(k) ? 1 : blockWidth;
        for (int i = 0; i < blockWidth; i += step) {
            int top = step == 1 ? LEFT_Y[s] + (RIGHT_Y[s] - LEFT_Y[s]) * (2 * i + 1) / (2 * blockWidth) : 0;
            g.drawRegion(tiles, f * blockWidth + i, top, step, blockHeight - top, 0, x + i, y + top, Graphics.TOP | Graphics.LEFT);
        }
    }
}
