/*
 * Stand-in for the phone maker's UI extension (com.nokia.mid.ui), which no registry serves.
 * Only what GameCanvas calls: a Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand works here, unlike Nokia's FullCanvas, which throws.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
