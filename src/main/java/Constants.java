import javax.microedition.lcdui.Graphics;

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
    public static int ROAD_UNIT = 4;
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
    public static int[][] stageTable = new int[16][1];

    public int lineY;

    public Constants(GameScene scene) throws Exception {
    }

    public static int tileKind(int cell) { return 0; }
    public static int locate(int x, int y) { return 0; }
    public static int tileAt(int x, int y) { return 0; }
    public static int columnOf(int x) { return x; }
    public static void spawnEffect(int x, int y, int kind) { }
    public static void updateTiles() { }
    public static int[] trackAt(int cell) { return new int[9]; }
    public static boolean isLanding(int cell) { return false; }
    public static boolean isLeftTurn(int cell) { return false; }
    public static boolean isRightTurn(int cell) { return false; }
    public static boolean isDown(int cell) { return false; }
    public static boolean isUp(int cell) { return false; }

    public void paint(Graphics g) { }
    public void paintOverlay(Graphics g) { }
    public void tick() { }
    public void clear() { }
}
