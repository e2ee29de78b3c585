/*
 * Stand-in for the phone maker's UI extension (com.nokia.mid.ui), which no registry serves.
 * Only what GameCanvas calls: drawImage with a turn, in degrees counter-clockwise.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Only drawImage is declared; Nokia's interface also has constants and other drawing methods.
 */
public interface DirectGraphics {
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
