/*
 * Stand-in for the phone maker's UI extension (com.nokia.mid.ui), which no registry serves.
 * Only what GameCanvas calls: a DirectGraphics that draws through the given Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // A turn of 270 degrees counter-clockwise is a quarter turn clockwise.
                int transform = manipulation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
