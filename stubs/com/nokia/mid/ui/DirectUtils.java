// Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no registry serves and MicroEmulator
// does not hold: only the one member GameScreen.paint calls, whose result the game ignores.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static Object getDirectGraphics(Graphics g) {
        return null;
    }
}
