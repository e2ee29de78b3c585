/*
 * Runs a full-screen canvas as a single shared instance that holds the screen size, a fixed stack
 * of layers, an optional snapshot image and an optional rotated offscreen buffer. start() builds
 * the instance once, records the size and centre, and shows it; later calls only show it again.
 * Each paint draws the snapshot once per claim, then every active layer from bottom to top,
 * passing whether a full redraw is needed. Key events go only to the topmost layer, after mapKey
 * translates the code. beginOffscreen and endOffscreen swap the view width and height and rebuild
 * the snapshot to match, and paint rotates that buffer onto the screen.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {
    /**
     * Created only by start(); every static method that uses instance assumes start() has already
     * run.
     */
    private static GameCanvas instance;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * The view size equals the screen size, except while the offscreen buffer is active, when
     * width and height are swapped; centerX and centerY always follow the view.
     */
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;
    /**
     * Set once in start(); only wide screens check for a size change on each paint.
     */
    private static boolean wideScreen;
    /**
     * Holds at most 10 layers, with index 0 painted first; layerCount is the next free slot.
     */
    private static Layer[] layerStack;
    private static int layerCount;
    /**
     * True after start() and after hideNotify; passed to each layer's render and cleared only
     * after a paint that throws no exception.
     */
    private static boolean needsRepaint;
    private static Image snapshot;
    private static int snapX;
    private static int snapY;
    /**
     * Set by claimSnapshot, so each claim draws the snapshot only once.
     */
    private static boolean snapshotTaken;
    private static boolean snapshotEnabled;
    private static boolean offscreenActive;
    private static Image offscreen;
    private static Graphics offscreenGraphics;
    private static int offWidth;
    private static int offHeight;
    private static String debugText;

    public static void start() {
        if (instance == null) {
            instance = new GameCanvas();
            // The assignments inside the call record the screen size and set the view size and
            // centre in one step.
            setViewSize(screenWidth = instance.getWidth(), screenHeight = instance.getHeight());
            // For example, a 176-pixel-wide screen counts as wide and a 128-pixel one does not.
            wideScreen = screenWidth >= 176;
            layerStack = new Layer[10];
            layerCount = 0;
            needsRepaint = true;
            snapshot = null;
            snapX = 0;
            snapY = 0;
            snapshotTaken = false;
            snapshotEnabled = false;
            offscreenActive = false;
            offscreen = null;
            offscreenGraphics = null;
            detectAlphaSupport();
        }

        // Runs on every call, so calling start() again shows the existing canvas without resetting
        // its state.
        Display.getDisplay(AppLink.midlet).setCurrent(instance);
    }

    private static void setViewSize(int w, int h) {
        viewWidth = w;
        // Integer halving: a 175-pixel-wide view gives centerX 87.
        centerX = viewWidth / 2;
        viewHeight = h;
        centerY = viewHeight / 2;
    }

    private static void checkResize() {
        if (screenWidth != instance.getWidth() || screenHeight != instance.getHeight()) {
            setViewSize(screenWidth = instance.getWidth(), screenHeight = instance.getHeight());
            // The snapshot is rebuilt at the new view size only if one already exists.
            refreshSnapshot();
        }

    }

    // Checks that a half-transparent pixel keeps its exact value after a round trip through an RGB image.
    private static boolean detectAlphaSupport() {
        if (Display.getDisplay(AppLink.midlet).numAlphaLevels() > 4) {
            // 225 ints make a 15 by 15 image; only the even indices are written.
            int[] rgbData = new int[225];
            int counter = (int) System.currentTimeMillis();

            int round = 10;
            // Builds ten throwaway images with changing pixel values before the real test.
            while (--round >= 0) {
                for (int i = 0; i < 225; i += 2) {
                    rgbData[i] = counter++;
                }
                Image.createRGBImage(rgbData, 15, 15, true);
            }

            for (int i = 0; i < 225; i += 2) {
                rgbData[i] = -2139062144;
            }

            Image.createRGBImage(rgbData, 15, 15, true).getRGB(rgbData, 0, 15, 0, 0, 15, 15);
            int pixel = rgbData[0];
            int alpha = pixel >> 24 & 255;
            int red = pixel >> 16 & 255;
            int green = pixel >> 8 & 255;
            int blue = pixel & 255;
            // Every channel must be neither 0 nor 255, so a device that rounds partial alpha to
            // fully clear or fully opaque fails the test.
            if (alpha != 0 && red != 0 && green != 0 && blue != 0 && alpha != 255 && red != 255 && green != 255 && blue != 255) {
                for (int i = 0; i < 225; i += 2) {
                    // Every written pixel must read back equal to the first one, or the test
                    // fails.
                    if (rgbData[i] != pixel) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    public static void pushLayer(Layer layer) {
        // There is no bounds check, so an eleventh push throws ArrayIndexOutOfBoundsException.
        layerStack[layerCount++] = layer;
    }

    public static void popLayer() {
        // Popping an empty stack throws; the slot is set to null so the stack stops referring to
        // the layer.
        layerStack[--layerCount] = null;
    }

    public static void flushRepaint() {
        instance.repaint();
        // serviceRepaints blocks until the pending paint has finished, so the frame is on screen
        // when this returns.
        instance.serviceRepaints();
    }

    private static void createSnapshot() {
        if (snapshot == null) {
            // Collects garbage and waits 250 ms before allocating a mutable image the size of the
            // whole view.
            System.gc();
            Device.pause(250L);
            snapshot = Image.createImage(viewWidth, viewHeight);
            snapshot.getGraphics();
            // A newly created snapshot can be drawn right away.
            setSnapshotEnabled(true);
        }
    }

    private static void releaseSnapshot() {
        clearSnapshotClaim();
        snapshot = null;
        System.gc();
    }

    private static void refreshSnapshot() {
        // Does nothing when no snapshot exists, so it never creates the first one.
        if (hasSnapshot()) {
            releaseSnapshot();
            createSnapshot();
        }
    }

    private static boolean hasSnapshot() {
        return snapshot != null;
    }

    private static boolean claimSnapshot() {
        // Returns true only once; further calls fail until clearSnapshotClaim resets the flag.
        if (hasSnapshot() && !snapshotTaken) {
            snapshotTaken = true;
            return true;
        } else {
            return false;
        }
    }

    private static void clearSnapshotClaim() {
        snapshotTaken = false;
    }

    private static void setSnapshotEnabled(boolean enabled) {
        snapshotEnabled = enabled;
    }

    // Switches to a rotated offscreen buffer with width and height swapped.
    public static void beginOffscreen() throws Exception {
        if (!offscreenActive) {
            // Width and height are swapped, so a 176x208 screen gives a 208x176 buffer.
            offWidth = screenHeight;
            offHeight = screenWidth;
            setViewSize(offWidth, offHeight);
            // The snapshot is rebuilt at the swapped size before the buffer is allocated.
            refreshSnapshot();
            offscreen = Image.createImage(offWidth, offHeight);
            offscreenGraphics = offscreen.getGraphics();
            offscreenActive = true;
        }

    }

    public static void endOffscreen() throws Exception {
        if (offscreenActive) {
            // Restores the unswapped view first, so the snapshot rebuilt below matches the screen
            // again.
            setViewSize(screenWidth, screenHeight);
            offscreen = null;
            offscreenGraphics = null;
            offWidth = 0;
            offHeight = 0;
            if (hasSnapshot()) {
                releaseSnapshot();
                createSnapshot();
            }

            offscreenActive = false;
        }

    }

    private GameCanvas() {
    }

    public final void hideNotify() {
        // Makes the next paint ask every layer for a full redraw, because the screen may have
        // changed while the canvas was hidden.
        needsRepaint = true;
    }

    public final void showNotify() {
    }

    /**
     * Synchronized with the key handlers, so a key event never runs in the middle of a paint.
     */
    public final synchronized void paint(Graphics g) {
        try {
            if (wideScreen) {
                checkResize();
            }

            Graphics screenG = g;
            // Sets the clip to the full screen so layers can draw anywhere, whatever region was
            // requested.
            g.setClip(0, 0, screenWidth, screenHeight);
            // The buffer is used only while its size still matches the swapped screen; after a
            // resize, layers draw directly to the screen.
            if (offscreenActive && offWidth == screenHeight && offHeight == screenWidth) {
                offscreenGraphics.setClip(0, 0, offWidth, offHeight);
                g = offscreenGraphics;
            }

            if (snapshot != null && snapshotEnabled && claimSnapshot()) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT; the draw position returns to the
                // origin after each use.
                g.drawImage(snapshot, snapX, snapY, 20);
                snapX = 0;
                snapY = 0;
                clearSnapshotClaim();
            }

            // Layers render in stack order, so later pushes draw on top; inactive layers are
            // skipped.
            for (int i = 0; i < layerCount; ++i) {
                if (layerStack[i].active) {
                    layerStack[i].render(g, needsRepaint);
                }
            }

            if (g != screenG) {
                // Draw the offscreen buffer back onto the screen rotated by 270 degrees.
                DirectUtils.getDirectGraphics(screenG).drawImage(offscreen, 0, 0, 20, 270);
            }

            // Skipped when an exception is thrown, so a failed paint leaves the full-redraw
            // request in place.
            needsRepaint = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Drawn outside the try block, after the layers, on whichever Graphics g refers to at that
        // point.
        if (debugText != null) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, 25);
            g.setColor(255);
            g.drawString(debugText, 5, 5, 20);
        }

    }

    public final synchronized void keyPressed(int key) {
        try {
            // Only the topmost layer receives input, and only while it is active.
            if (layerCount > 0 && layerStack[layerCount - 1].active) {
                layerStack[layerCount - 1].press(this.mapKey(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final synchronized void keyReleased(int key) {
        try {
            if (layerCount > 0 && layerStack[layerCount - 1].active) {
                layerStack[layerCount - 1].release(this.mapKey(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Maps raw key codes, including QWERTY letter keys, to keypad codes and game actions.
    private int mapKey(int key) {
        int code;
        // Negative codes are compared by absolute value; keypad digits, '#', '*', codes 5 to 8 and
        // 99 pass through as positive values.
        switch (key < 0 ? -key : key) {
            case 5:
            case 8:
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 99:
                return key < 0 ? -key : key;
            case 6:
            case 7:
                return key < 0 ? -key : key;
            default:
                // QWERTY letters in either case map to the code of a keypad key; for example, 'g'
                // (103) gives 53, the code of '5'.
                switch (key) {
                    case 8:
                        return 8;
                    case 10:
                        return 5;
                    case 66:
                    case 98:
                        return 56;
                    case 70:
                    case 102:
                        return 52;
                    case 71:
                    case 103:
                        return 53;
                    case 72:
                    case 104:
                        return 54;
                    case 74:
                    case 106:
                        return 35;
                    case 77:
                    case 109:
                        return 48;
                    case 78:
                    case 110:
                        return 57;
                    case 82:
                    case 114:
                        return 49;
                    case 84:
                    case 116:
                        return 50;
                    case 85:
                    case 117:
                        return 42;
                    case 86:
                    case 118:
                        return 55;
                    case 89:
                    case 121:
                        return 51;
                    default:
                        // Other keys fall back to the canvas game action: UP gives 12288, LEFT
                        // 4096, RIGHT 8192 and DOWN 16384.
                        switch (this.getGameAction(key)) {
                            case 1:
                                return 12288;
                            case 2:
                                return 4096;
                            case 3:
                            case 4:
                            default:
                                switch (key) {
                                    case -7:
                                        code = 7;
                                        break;
                                    case -6:
                                        code = 6;
                                        break;
                                    case -5:
                                        code = 5;
                                        break;
                                    default:
                                        // Any key not matched above maps to 0.
                                        return 0;
                                }

                                return code;
                            case 5:
                                return 8192;
                            case 6:
                                return 16384;
                        }
                }
        }
    }

    /**
     * Pointer input is ignored, so layers receive only key events.
     */
    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }
}
