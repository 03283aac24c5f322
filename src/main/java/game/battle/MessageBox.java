package game.battle;

import javax.microedition.lcdui.Graphics;

/**
 * The game's dialog: a message or a yes/no question over the current screen, and the scrolling
 * text-list drawing that the text pages use. show and confirm are modal: they run on the caller's
 * thread (the game thread) and pump repaints and keys until the player answers.
 */
final class MessageBox {
	/** The box on screen, or null. GameScreen draws it last while it is set. */
	static MessageBox active;

	private static MessageBox box;

	private final GameScreen screen;
	private String[] lines;
	private boolean question;

	private MessageBox(GameScreen screen) {
		this.screen = screen;
	}

	static MessageBox get(GameContext context) {
		// A new box replaces the cached one when the context's screen differs, so a box never
		// draws on an old screen.
		if (box == null || box.screen != context.screen) {
			box = new MessageBox(context.screen);
		}
		return box;
	}

	static MessageBox getInstance(GameContext context) {
		return get(context);
	}

	static MessageBox of(GameContext context) {
		return get(context);
	}

	/** Closes the box on screen without an answer. */
	static void dismiss() {
		active = null;
	}

	/** Shows text until the player presses a soft key, fire or taps the screen. */
	final void show(String text, String[] options, int style) {
		ask(text, false);
	}

	final void showDialog(String text, String[] options, int style) {
		show(text, options, style);
	}

	/** Asks a yes/no question; true when the player confirms (left soft key, fire or 5). */
	final boolean confirm(String text, int style) {
		return ask(text, true);
	}

	private boolean ask(String text, boolean question) {
		// The box is screenWidth - 60 wide with 10 px of padding on each side, which leaves
		// screenWidth - 80 for text: 160 px on a 240 px screen.
		this.lines = GameScreen.wrapText(text, GameScreen.screenWidth - 80, false, 0, true);
		this.question = question;
		active = this;
		// Keys and taps made before the box opened must not answer it.
		this.screen.resetInput();
		this.screen.resetPointer();
		int answer = 0;
		try {
			// The loop also ends when dismiss clears active; answer stays 0, so the result is
			// false.
			while (answer == 0 && active == this) {
				this.screen.refreshScreen();
				GameScreen.sleepMs(40);
				// Any tap confirms; a tap can never decline.
				if (this.screen.consumePointer() != 0) {
					answer = 1;
				}
				// The key is read after the tap, so a right soft key in the same 40 ms frame
				// overrides a tap.
				int key = this.screen.pollKey();
				if (key == -6 || key == -5 || key == 53) {
					answer = 1;
				} else if (key == -7) {
					answer = 2;
				}
			}
		} finally {
			// Clearing input here keeps the answering key from reaching the screen underneath.
			this.screen.resetInput();
			this.screen.resetPointer();
			// Only this box is cleared, so a box set in the meantime stays shown.
			if (active == this) {
				active = null;
			}
			this.screen.refreshScreen();
		}
		return answer == 1;
	}

	/** Draws the box on screen. */
	final void render(Graphics g) {
		if (this.lines == null) {
			return;
		}
		int lineHeight = GameScreen.font.getHeight() + 2;
		int w = GameScreen.screenWidth - 60;
		// 10 px of top padding and 40 px at the bottom for the hints: a 14 px font gives 16 px
		// lines, so 3 lines make the box 98 px high.
		int h = this.lines.length * lineHeight + 50;
		int x = (GameScreen.screenWidth - w) / 2;
		int y = (GameScreen.screenHeight - h) / 2;
		g.setColor(0x13090D);
		g.fillRect(x, y, w, h);
		g.setColor(0xC8A060);
		g.drawRect(x, y, w - 1, h - 1);
		render(g, x + 10, y + 10, w - 20, h - 40, this.lines, 0, null, 0xFFFFFF, 0, false);
		InventoryMenu.drawHints(g, "X\u00e1c nh\u1eadn", this.question ? "Quay l\u1ea1i" : "", x + 10, y + h - 6, 0xFFFFFF);
	}

	/**
	 * Draws lines from firstLine on, one under another, inside the box x, y, w, h, in color with
	 * a shadow in shadowColor. With scrollBar a bar at the right edge shows where firstLine is.
	 */
	final void render(Graphics g, int x, int y, int w, int h, String[] lines, int firstLine, short[] clip,
			int color, int shadowColor, boolean scrollBar) {
		if (lines == null) {
			return;
		}
		int lineHeight = GameScreen.font.getHeight() + 2;
		// At least one row is drawn, even when h is shorter than a line.
		int rows = Math.max(1, h / lineHeight);
		g.setFont(GameScreen.font);
		g.setClip(x, y, w, h);
		for (int i = Math.max(0, firstLine), row = 0; i < lines.length && row < rows; i++, row++) {
			if (lines[i] == null) {
				continue;
			}
			g.setColor(shadowColor);
			g.drawString(lines[i], x + 1, y + row * lineHeight + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(color);
			g.drawString(lines[i], x, y + row * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
		// The clip goes back to the whole screen, so later drawing is not cut to this box.
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (scrollBar && lines.length > rows) {
			int barH = Math.max(8, h * rows / lines.length);
			// firstLine is capped at the last full page. With 10 lines, 4 rows and h = 64, the bar
			// is 25 high, and firstLine 6 puts it at y + 39, the bottom.
			int barY = y + (h - barH) * Math.min(firstLine, lines.length - rows) / (lines.length - rows);
			g.setColor(color);
			g.fillRect(x + w - 4, barY, 3, barH);
		}
	}
}
