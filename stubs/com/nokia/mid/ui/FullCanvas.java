/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: only the members
 * that the game calls, written from its callers.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that takes the whole screen, with no title or command bar.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Creates the canvas in full screen mode
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
