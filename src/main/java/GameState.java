/**
 * State shared by the start, the scene and the screens around it.
 */
public final class GameState {
    /**
     * Key slots {key id, status, counter}: status -1001 free, -1002 held, -1003 released.
     */
    public static int[][] triggers = new int[4][3];
    public static int progress;
    public static int progressMax;
    public static int mode;
    public static int stageIndex;
    public static boolean endless;
    public static int ownSide;
    public static int otherSide;
    public static int[] musicIds = {0, 1, 2};
    public static boolean needsRefresh;
    public static boolean dirty;
    public static boolean redrawAll;
    public static MessageBox hud;

    public static void reset() {
        for (int i = 0; i < triggers.length; i++) {
            triggers[i][0] = 0;
            // Every slot starts free, with key id 0 and a zero counter.
            triggers[i][1] = -1001;
            triggers[i][2] = 0;
        }
    }

    /**
     * Ends a frame: released keys free their slots.
     */
    public static void tick() {
        for (int i = 0; i < triggers.length; i++) {
            if (triggers[i][1] == -1003) {
                // A release stays -1003 until this runs, so code in the frame still sees it.
                triggers[i][1] = -1001;
            }
        }
    }
}
