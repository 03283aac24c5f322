// Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no registry serves.
// It wraps a MIDP Graphics and fills polygons with alpha by drawing ARGB rows through drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void fillPolygon(int[] xs, int xo, int[] ys, int yo, int n, int argb) {
				int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
				for (int i = 0; i < n; i++) {
					top = Math.min(top, ys[yo + i]);
					bottom = Math.max(bottom, ys[yo + i]);
				}
				top = Math.max(top, g.getClipY());
				bottom = Math.min(bottom, g.getClipY() + g.getClipHeight() - 1);
				int clipLeft = g.getClipX(), clipRight = g.getClipX() + g.getClipWidth() - 1;
				for (int y = top; y <= bottom; y++) {
					// Span of the polygon on this row, from the edges that cross it.
					int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE;
					for (int i = 0; i < n; i++) {
						int x1 = xs[xo + i], y1 = ys[yo + i];
						int x2 = xs[xo + (i + 1) % n], y2 = ys[yo + (i + 1) % n];
						if (y < Math.min(y1, y2) || y > Math.max(y1, y2)) {
							continue;
						}
						int x = y1 == y2 ? Math.min(x1, x2) : x1 + (x2 - x1) * (y - y1) / (y2 - y1);
						int x3 = y1 == y2 ? Math.max(x1, x2) : x;
						left = Math.min(left, x);
						right = Math.max(right, x3);
					}
					left = Math.max(left, clipLeft);
					right = Math.min(right, clipRight);
					if (left > right) {
						continue;
					}
					int[] row = new int[right - left + 1];
					for (int i = 0; i < row.length; i++) {
						row[i] = argb;
					}
					g.drawRGB(row, 0, row.length, left, y, row.length, 1, true);
				}
			}
		};
	}
}
