import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: opens the saved progress, starts the canvas and runs the game on a thread of its own.
 */
public final class AppLink extends MIDlet implements Runnable {
    public static AppLink midlet;
    private GameScene scene;

    protected void startApp() {
        // A resume after pauseApp keeps the running game.
        if (midlet != null) {
            return;
        }
        midlet = this;
        try {
            RecordStorage.open();
            if (RecordStorage.recordCount() == 0) {
                // A first run stores stage 0, so record 0 always exists for the read below.
                RecordStorage.append("0".getBytes());
            }
            // Record 0 holds the stage index as decimal text, which indexes Constants.stageTable.
            GameState.stageIndex = Integer.parseInt(new String(RecordStorage.readRecord(0)));
            // Quick race, endless play and the turned screen are chosen by JAD attributes.
            if ("true".equals(getAppProperty("Quick-Race"))) {
                GameState.mode = 8;
                // A quick race needs Own-Side and Other-Side as numbers. Otherwise parseInt
                // throws, and the catch ends the MIDlet.
                GameState.ownSide = Integer.parseInt(getAppProperty("Own-Side"));
                GameState.otherSide = Integer.parseInt(getAppProperty("Other-Side"));
            }
            GameState.endless = "true".equals(getAppProperty("Endless"));
            GameState.needsRefresh = "true".equals(getAppProperty("Rotated-Screen"));
            GameState.reset();
            GameState.hud = new MessageBox();
            GameCanvas.start();
            scene = new GameScene();
            GameCanvas.pushLayer(scene);
            new Thread(this).start();
        } catch (Exception e) {
            ColorUtil.logError(this, e);
            notifyDestroyed();
        }
    }

    public void run() {
        try {
            scene.run();
        } catch (Exception e) {
            ColorUtil.logError(this, e);
        }
        // Runs whether the scene returned or threw, so resources are always released before the
        // MIDlet ends.
        scene.releaseResources();
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
