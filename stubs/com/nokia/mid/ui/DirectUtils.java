/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * A Nokia phone supplies this class; only the member that the game calls is here.
 * The polygon is filled into an ARGB buffer (even-odd rule at pixel centres) that is
 * drawn as an image, so the alpha of the colour is blended onto the screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    minX = Math.min(minX, xPoints[xOffset + i]);
                    maxX = Math.max(maxX, xPoints[xOffset + i]);
                    minY = Math.min(minY, yPoints[yOffset + i]);
                    maxY = Math.max(maxY, yPoints[yOffset + i]);
                }
                int w = maxX - minX, h = maxY - minY;
                if (w <= 0 || h <= 0) {
                    return;
                }
                int[] rgb = new int[w * h];
                for (int row = 0; row < h; row++) {
                    int y2 = (minY + row) * 2 + 1;
                    for (int col = 0; col < w; col++) {
                        int x2 = (minX + col) * 2 + 1;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            int xi = xPoints[xOffset + i] * 2, yi = yPoints[yOffset + i] * 2;
                            int xj = xPoints[xOffset + j] * 2, yj = yPoints[yOffset + j] * 2;
                            if ((yi > y2) != (yj > y2)
                                    && x2 < (long) (xj - xi) * (y2 - yi) / (yj - yi) + xi) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            rgb[row * w + col] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
