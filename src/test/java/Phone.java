import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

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
            home = File.createTempFile("phone", "");
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getPath());
        }
        File jad = new File(home, "test.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Race, , AppLink\nMIDlet-Name: Race\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n");
        for (int i = 0; i < attributes.length; i++) {
            out.write(attributes[i] + "\n");
        }
        out.close();
        AppLink.midlet = null;
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "--propertiesjad", jad.getPath(), "AppLink"});
        // The display shows the canvas a moment after the game starts.
        await(() -> AppLink.midlet != null && canvas() != null);
    }

    public static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(AppLink.midlet).getCurrent();
    }

    /** Presses and releases a key on the phone's canvas. */
    public static void key(int code) throws Exception {
        canvas().keyPressed(code);
        Thread.sleep(150);
        canvas().keyReleased(code);
        Thread.sleep(150);
    }

    /** Waits up to 20 seconds for the condition. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }
}
