/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * A Nokia phone supplies this type; only the member that the game calls is here.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Fills the polygon with an ARGB colour, alpha included. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
