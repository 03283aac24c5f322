// Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves.
// Only the member the game calls: an ARGB polygon fill.
package com.nokia.mid.ui;

public interface DirectGraphics {
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
