import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game as the emulator starts it, in this JVM, with the test's own classes
 * and a record store of its own.
 */
public final class Phone {
    private static File home;

    /** Starts AppLink with the given JAD attribute lines ("Name: value"). */
    public static void start(String... attributes) throws Exception {
        if (home == null) {
            // The temporary file is removed and remade as a directory, giving a fresh unique home.
            home = File.createTempFile("phone", "");
            home.delete();
            home.mkdirs();
            // Set once for the whole JVM, so later starts share this record store.
            System.setProperty("user.home", home.getPath());
        }
        File jad = new File(home, "test.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Race, , AppLink\nMIDlet-Name: Race\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n");
        for (int i = 0; i < attributes.length; i++) {
            out.write(attributes[i] + "\n");
        }
        out.close();
        // Cleared so the await below waits for the new MIDlet.
        AppLink.midlet = null;
        // A launch on the phone loads the classes afresh: its canvas is new and shown by this display.
        Field canvas = GameCanvas.class.getDeclaredField("instance");
        canvas.setAccessible(true);
        canvas.set(null, null);
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "--propertiesjad", jad.getPath(), "AppLink"});
        // The display shows the canvas a moment after the game starts.
        await(() -> AppLink.midlet != null && canvas() != null);
    }

    public static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(AppLink.midlet).getCurrent();
    }

    /** Presses and releases a key on the phone's canvas. */
    public static void key(int code) throws Exception {
        GameCanvas canvas = canvas();
        canvas.keyPressed(code);
        // The pauses give the game thread time to see the press before the release, and the
        // release before the next key.
        Thread.sleep(150);
        canvas.keyReleased(code);
        Thread.sleep(150);
    }

    /** The running GameScene. */
    public static GameScene scene() throws Exception {
        Field scene = AppLink.class.getDeclaredField("scene");
        scene.setAccessible(true);
        return (GameScene) scene.get(AppLink.midlet);
    }

    /** Starts the game, answers the prompts before the level, and starts the race from the intro. */
    public static GameScene race(String... attributes) throws Exception {
        start(attributes);
        // Select answers each prompt before the level until gameState 4 shows with no box up.
        await(() -> {
            if (GameState.hud.active) {
                key(-5);
            }
            return GameScene.gameState == 4 && !GameState.hud.active;
        });
        key(-5);
        await(() -> GameScene.gameState == 1 && GameScene.introDone);
        return scene();
    }

    /** Pauses the race with the left soft key, makes the change while the game waits, and continues. */
    public static void whilePaused(Callable<Object> change) throws Exception {
        key(-6);
        await(() -> GameState.hud.active);
        change.call();
        key(-5);
        await(() -> GameScene.gameState == 1 && !GameState.hud.active);
    }

    /** Answers "no" to whatever asks, pausing the race first, until the run has ended. */
    public static void quit() throws Exception {
        await(() -> {
            if (GameScene.tileTypes != null) {
                // A box gets no, gameState 4 gets select, and play gets the pause key, which
                // brings up a box.
                key(GameState.hud.active ? -7 : GameScene.gameState == 4 ? -5 : -6);
            }
            return GameScene.tileTypes == null;
        });
        // The run is over once the phone has let the MIDlet go.
        await(() -> MIDletBridge.getMIDletContext(AppLink.midlet) == null);
    }

    /** Waits up to 40 seconds for the condition. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and returns false on timeout instead of failing, so callers must
        // assert the result; start does not.
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }
}
