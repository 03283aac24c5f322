/*
 * Runs a shop and a paid challenge arena on one screen, switching views by activeMode. The views
 * are the category menus (0, 1), the buy, sell and mode-4 item grids (2–4), the challenge list (5)
 * and the battle log (6). handleInput turns key codes and packed pointer taps into menu, grid and
 * quantity commands. In mode 5 it charges the entry cost and computes the whole fight at once into
 * game.challengeRows as text and stats pairs. render replays those rows as their counters grow,
 * and sets logShown on reaching the end. The next input then resolves the defeat message or the
 * rewards and returns to the list.
 */
package game.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shop and challenge screen: buying and selling items from a grid, and paid
 * challenges whose battle log is shown before the result is granted.
 */
public final class ChallengeScreen extends InventoryMenu {

	/**
	 * Pixel offset of the item description text. It grows during auto-scroll and is reset to 0
	 * whenever the selection or list changes, so a new description starts at its top.
	 */
	private short scrollPage = 0;
	/**
	 * Frame counter for description auto-scroll: a pause phase, then a slide phase of one pixel
	 * per frame.
	 */
	private short pageCounter = 0;
	/**
	 * Number of description lines that fit in the detail panel, recomputed on every render of
	 * modes 2 and 3 and used to decide whether auto-scroll is needed.
	 */
	private int maxVisibleRows = 0;

	/*** Challenge entries ***/
	private String[] entryData;
	/**
	 * Challenge names, taken from the first '|' field of each entryData line.
	 */
	private String[] entryNames;
	/**
	 * Entry cost from the second '|' field, deducted from gold before the fight starts; a cost
	 * above 32767 wraps in the short cast.
	 */
	private short[] entryCosts;

	/*** Challenge battle state ***/
	private int enemyHp;
	/**
	 * Enemy hit points at fight start, kept as the denominator of the enemy health bar.
	 */
	private int enemyMaxHp;
	private int enemyAtk;
	private int playerHp;
	private int playerMaxHp;
	private int playerDef;
	/**
	 * Bit mask with bit i set when game.state.skillTable[10 + i][1] > 0; for example rows 10 and
	 * 12 set give 1 + 4 = 5.
	 */
	private int terrainBonusSum;

	/*** Wrapped item description lines ***/
	private String[] wrappedLines = { "" };

	/*** Quantity cap ***/
	private byte maxQuantity;

	/*** Set once the whole battle log has been shown ***/
	private boolean logShown;

	/*** This screen's names for the inherited screen and grid sizes ***/
	GameScreen screen;
	/**
	 * Same array object as the inherited slotLimits, not a copy, so the constructor's writes
	 * change slotLimits too: [0] columns, [1] visible rows, [2] cell size in pixels.
	 */
	byte[] gridLayout = slotLimits;

	/*** Sub-mode, 5 = challenge list (from g.startMode) ***/
	byte activeMode;

	/**
	 * Constructor
	 */
	public ChallengeScreen(GameContext g) {
		super(g);
		logShown = false;
		screen = g.screen;
		// The grid is 8 columns by 3 rows of 35-pixel cells, used alike by the renderer, touch hit
		// testing and key navigation.
		gridLayout[2] = 35;
		gridLayout[1] = 3;
		gridLayout[0] = 8;
		// Only the challenge mode parses labels[13]; in other modes entryData stays null, so modes
		// 5 and 6 need a screen built with startMode 5.
		if ((activeMode = g.startMode) == 5) {
			entryData = GameScreen.splitString(screen.labels[13], '\n');
			entryNames = new String[entryData.length];
			entryCosts = new short[entryData.length];
			for (int i = 0; i < entryData.length; i++) {
				entryNames[i] = GameScreen.splitString(entryData[i], '|')[0];
				// Each line is name|cost|seven stats|reward type|reward id; the stats (fields 2–8)
				// and the reward fields (9, 10) are parsed again when a fight starts or is
				// rewarded.
				entryCosts[i] = (short) Integer.parseInt(GameScreen.splitString(entryData[i], '|')[1]); // challenge cost
			}
		}
	}

	/**
	 * Draw the menu.
	 */
	final void render(Graphics g) {
		// -1 means no selection marker; the menu case and the grid case set it at the highlighted
		// row or cell.
		int markerX = -1;
		int markerY = -1;
		byte cellSize = gridLayout[2];
		byte columns = gridLayout[0];
		switch (activeMode) {
			/****** vertical category menu ******/
			case 0:
			case 1: {
				// Mode 0 has three rows and mode 1 two, matching the three and two choices the
				// confirm handler accepts.
				int menuCount = 3;
				if (activeMode == 1) {
					menuCount = 2;
				}
				// Centres a 106-pixel-wide menu; the height is 30 pixels per row plus 12, so three
				// rows on a 320-pixel screen give menuY = (320 - 102) / 2 = 109.
				short menuX = (short) ((GameScreen.screenWidth - 106) / 2);
				short menuY = (short) ((GameScreen.screenHeight - menuCount * 30 - 12) / 2);

				screen.drawPanel(g, menuX, menuY, GameScreen.screenWidth - (menuX << 1),
						GameScreen.screenHeight - (menuY << 1) + 20, 16771517, 16, 16, 1, 5, 3);
				for (int i = 0; i < menuCount; i++) {
					screen.drawVectorSprite(g, screen.skillSprites, GameScreen.screenWidth / 2, menuY + 8 + i * 30 + 5,
							22, i + 12, null);

					// scrollX is the highlighted row; the marker is placed to its right and bobs
					// in the shared marker code after the switch.
					if (i == scrollX) {
						markerX = GameScreen.screenWidth / 2 + 8;
						markerY = menuY + 8 + i * 30 + 10;
					}
				}

				drawArrows(g, menuX + 5, GameScreen.screenHeight - menuY + 20, 3);
				break;
			}

			/****** products display ******/
			case 2:
			case 3:
			case 4: {
				drawSelector(g, selectedSlot, 0);

				short[] point = screen.getSpritePoint(null, screen.itemSprites, GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2, selectedSlot, 2);
				short pointX = point[0];
				short pointY = point[1];
				short[] panelEnd = screen.getSpritePoint(null, screen.itemSprites, GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2, selectedSlot, 3);

				// Ceiling of offsetX / columns: 19 items in 8 columns give 2 + (3 + 7) / 8 = 3
				// rows, while 16 items give 2 + 7 / 8 = 2.
				int rowCount = offsetX / columns + ((offsetX % columns) + (columns - 1)) / columns;
				int marginX = (panelEnd[0] - pointX - cellSize * (columns - 1) - 16) / 2;
				// Centres the grid inside the panel corners from sprite points 2 and 3, shifted up
				// 10 pixels to leave room for the gold row.
				int marginY = (panelEnd[1] - pointY - cellSize * (gridLayout[1] - 1) - 16) / 2 - 10;
				int visibleRows = rowCount;
				if (rowCount > gridLayout[1])
					visibleRows = gridLayout[1];
				// First index of the page that holds scrollX. A page is visibleRows × columns
				// cells, so with 24 per page scrollX 30 starts at 24. The scroll-up arrow appears
				// from the second page on, and the scroll-down arrow appears while scrollX is
				// before the last page's start.
				int panelStartIdx = scrollX / (visibleRows * columns) * (visibleRows * columns);

				int posY = pointY + marginY; // row Y offset
				int index = 0;
				for (int i = 0; i < visibleRows; i++) {
					for (int j = 0; j < columns; j++) {
						index = i * columns + j + panelStartIdx;
						int posX = pointX + j * cellSize + marginX;

						if (index >= offsetX)
							break;

						// item background
						screen.drawVectorSprite(g, screen.effectSprites, posX + 8, posY + 8, 4, 4, null);
						// Cells up to offsetX get a background even when entries is shorter, but
						// only indexes inside entries get an icon.
						if (entries != null && index < entries.length) {
							// item icon
							screen.drawVectorSprite(g, screen.skillSprites, posX + 1, posY + 1, 9,
									entries[index][10], null);

							// In the sell view each cell also shows entries[i][2]; two-digit
							// values start 5 pixels further left so they stay inside the cell.
							if (activeMode == 3) {
								if (entries[index][2] > 9)
									game.screen.drawGlyphs(g, posX + 6, posY + 7, "" + entries[index][2], false, null,
											6, 7);
								else
									game.screen.drawGlyphs(g, posX + 11, posY + 7, "" + entries[index][2], false, null,
											6, 7);
							}
						}

						// item selection marker
						if (index == scrollX) {
							markerX = posX + 8;
							markerY = posY + 8;
						}
					}

					if (index >= offsetX)
						break;

					posY += cellSize;
				}

				// scroll up arrow
				if (scrollX >= visibleRows * columns)
					screen.drawVectorSprite(g, screen.effectSprites, panelEnd[0] + 11, pointY + 13, 4, 2, null);

				// scroll down arrow
				if (scrollX < (offsetX - 1) / (visibleRows * columns) * (visibleRows * columns))
					screen.drawVectorSprite(g, screen.effectSprites, panelEnd[0] + 11, pointY + 84, 4, 3, null);

				if (activeMode == 2 || activeMode == 3 || activeMode == 4) {
					// gold display
					screen.drawVectorSprite(g, screen.skillSprites, pointX + 11, panelEnd[1] - 20, 9, 52, null);
					game.screen.drawGlyphs(g, pointX + 30, panelEnd[1] - 17, "" + game.state.gold, false, null, 14,
							7);

					if (activeMode == 2) {
						// Cycles through 15 animation frames, advancing one frame every two ticks.
						int frame = game.tick[0] / 2 % 15;
						screen.drawVectorSprite(g, screen.skillSprites, pointX + 201, panelEnd[1] - 22, frame + 33, -1,
								null);

						screen.drawVectorSprite(g, screen.skillSprites, pointX + 218, panelEnd[1] - 20, 16, 22, null);
						screen.drawVectorSprite(g, screen.skillSprites, pointX + 218, panelEnd[1] - 20, 16, 26, null);
					}
				}

				point = screen.getSpritePoint(null, screen.itemSprites, GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2, selectedSlot, 6);
				short topY = point[1];
				point = screen.getSpritePoint(null, screen.itemSprites, GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2, selectedSlot, 7);
				short bottomY = point[1];
				short[] tempPoint = screen.getSpritePoint(null, screen.itemSprites, GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2, selectedSlot, 4);
				short leftX = tempPoint[0];
				short rightY = tempPoint[1];
				short[] detailEnd = screen.getSpritePoint(null, screen.itemSprites, GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2, selectedSlot, 5);

				// item details panel background
				screen.drawPanel(g, leftX, rightY, GameScreen.screenWidth - (leftX << 1), detailEnd[1] - rightY,
						16771517, 16, 16, 1, 5, 3);

				// The name is drawn only when the selection is inside entries, so an empty list
				// shows an empty detail panel.
				if (entries != null && scrollX < entries.length) {
					String title = getItemLabel(scrollX, 0);

					// Quality comes from column 13 of the equipment or pet table (types 0 and 1)
					// or column 4 of the type-3 table; type 2 stays at 0.
					int quality = 0;
					if (entries[scrollX][1] < 2)
						quality = GameScreen.readVectorValue(
								entries[scrollX][1] == 0 ? screen.uiFrame : screen.petIcons,
								entries[scrollX][0], 13, 0, null, false);
					if (entries[scrollX][1] == 3)
						quality = GameScreen.readVectorValue(screen.chatIcons, entries[scrollX][0], 4, 0, null, false);

					// Qualities 0 and 1 draw the name white and 6 draws it red; a value outside
					// 0–6 keeps whatever colour was last set.
					switch (quality) {
						case 0:
						case 1:
							g.setColor(16777215);
							break;
						case 2:
							g.setColor(65280);
							break;
						case 3:
							g.setColor(3794927);
							break;
						case 4:
							g.setColor(12648664);
							break;
						case 5:
							g.setColor(15613440);
							break;
						case 6:
							g.setColor(16711680);
							break;
						default:
							break;
					}

					// item name
					g.drawString(title, GameScreen.screenWidth / 2, topY + 2, 17);
				}

				if (activeMode == 2 || activeMode == 3) {
					if (entries != null && scrollX < entries.length) {
						g.setColor(0);
						// Buy price is priceOf divided by 1 + saveSlotsB[0], so a base of 250
						// costs 125 while that slot is 1. Sell price is a tenth, giving 25.
						int price = priceOf(entries[scrollX], 0);
						if (activeMode == 2)
							price /= (1 + screen.saveSlotsB[0]);
						if (activeMode == 3)
							price /= 10;

						String hintText;
						if (price != 1)
							hintText = "Gi\u00e1" + price + "\n";
						else
							hintText = "Gi\u00e1" + price + "\n";

						String buffer = "";
						// Items with column 3 equal to 1 list their enchant from column 4; a value
						// of 0 or less shows the fixed "none" text.
						if (entries[scrollX][3] == 1) {
							String[] text = { "" };
							if (entries[scrollX][4] > 0) {
								GameScreen.readVectorValue(screen.petIcons,
										entries[scrollX][4] + game.state.goldBonus - 1, 0, 0, text, false);
								text[0] = GameScreen.splitString(text[0], '/')[1];
							} else
								text[0] = "Kh\u00f4ng";

							buffer = buffer + "\n ph\u1ee5 ma: " + text[0];
						}

						byte rank;
						// socketCount gives how many of columns 5–7 to list; it is skipped for
						// stackable kinds (column 3 of 9 or more).
						if (entries[scrollX][3] < 9 && (rank = socketCount(entries[scrollX][0])) > 0) {
							for (int i = 0; i < rank; i++) {
								String[] text = { "" };
								if (entries[scrollX][i + 5] > 0) {
									GameScreen.readVectorValue(screen.petIcons,
											entries[scrollX][i + 5] + game.state.goldBonus - 1, 0, 0, text, false);
									text[0] = GameScreen.splitString(text[0], '/')[1];
								} else
									text[0] = "Kh\u00f4ng";

								buffer = buffer + "\n kh\u1ed5ng" + (i + 1) + ": " + text[0];
							}
						}

						if (entries[scrollX][8] > 0) {
							// enhancement bonus
							buffer = buffer + "\n tinh luy\u1ec7n:+";
							// The bonus is the table's column-13 base times the refine level in
							// column 8, or refineFactor of it for kind 1. Kind 1 then shows three
							// times that: base 4 at level 2 of another kind shows +8.
							int bonus = GameScreen.readVectorValue(screen.uiFrame, entries[scrollX][0], 13, 0, null,
									false)
									* (entries[scrollX][3] == 1 ? GameContext.refineFactor(entries[scrollX][8])
											: entries[scrollX][8]);
							buffer = buffer + (entries[scrollX][3] == 1 ? bonus * 3 : bonus);
							buffer = buffer + (entries[scrollX][3] == 1 ? "C\u00f4ng k\u00edch" : "Ph\u00f2ng ng\u1ef1");
						}

						// item description
						String[] description = { "" };
						// Each table's '/'-separated text holds the name in field 0 and the
						// description in field 1. Equipment with column 9 set uses the alternate
						// description in field 2.
						if ((activeMode == 2 || activeMode == 3 || activeMode == 4) && entries != null
								&& scrollX < entries.length) {
							if (entries[scrollX][1] == 3) {
								GameScreen.readVectorValue(screen.chatIcons, entries[scrollX][0], 0, 0, description,
										false);
								description[0] = GameScreen.splitString(description[0], '/')[1];
							} else if (entries[scrollX][1] == 2) {
								GameScreen.readVectorValue(screen.skillIcons,
										entries[scrollX][0] - game.state.partyOffset, 0, 0, description, false);
								description[0] = GameScreen.splitString(description[0], '/')[1];
							} else if (entries[scrollX][1] == 1) {
								GameScreen.readVectorValue(screen.petIcons, entries[scrollX][0], 0, 0, description,
										false);
								description[0] = GameScreen.splitString(description[0], '/')[1];
							} else if (entries[scrollX][1] == 0) {
								// Column 9 marks the variant whose name also gets a prefix in
								// getItemLabel.
								if (entries[scrollX][9] > 0) {
									GameScreen.readVectorValue(screen.uiFrame, entries[scrollX][0], 0, 0, description,
											false);
									description[0] = GameScreen.splitString(description[0], '/')[2];
								} else {
									GameScreen.readVectorValue(screen.uiFrame, entries[scrollX][0], 0, 0, description,
											false);
									description[0] = GameScreen.splitString(description[0], '/')[1];
								}
							}
						}

						// Price line, description and extra lines are wrapped to the panel width
						// less 40 pixels, then clipped to the text area so scrolled lines vanish
						// at its edges.
						wrappedLines = GameScreen.wrapText(hintText + description[0] + buffer,
								detailEnd[0] - leftX - 40, false, 0, true);
						g.setClip(GameScreen.screenWidth / 2 - (detailEnd[0] - leftX) / 2 + 5, bottomY + 2,
								detailEnd[0] - leftX - 10, detailEnd[1] - bottomY - 5);

						// Lines that fit between the detail panel's inner top and its bottom; the
						// padding below centres that block vertically.
						maxVisibleRows = (detailEnd[1] - bottomY) / screen.lineHeight;
						int rowsToDraw = detailEnd[1] - rightY;
						// text padding
						int textY = (detailEnd[1] - bottomY - screen.lineHeight * maxVisibleRows) / 2;
						// The bound is a pixel height, so the wrapped line count is what actually
						// stops the loop.
						for (int i = 0; i < rowsToDraw; i++) {
							if (i >= wrappedLines.length)
								break;

							GameScreen.drawTwoToneText(wrappedLines[i],
									GameScreen.screenWidth / 2 - (detailEnd[0] - leftX) / 2 + 20,
									bottomY + textY - scrollPage, g, 16777215, 0, 20);
							textY += screen.lineHeight;
						}
					}

					// auto-scroll long descriptions
					if (wrappedLines.length > maxVisibleRows && pendingAction == 0) {
						// With lineHeight 16, frames 1–16 pause and frames 17–32 move the text one
						// pixel each. Frame 33 restarts the cycle, so each line slides in after a
						// pause. Any open modal (pendingAction ≠ 0) freezes scrolling.
						pageCounter++;
						if (pageCounter > screen.lineHeight) {
							if (pageCounter <= (screen.lineHeight << 1))
								scrollPage++;
							else
								pageCounter = 0;
						}

						// After the last overflowing line has scrolled fully into view the text
						// jumps back to the top.
						if (scrollPage > ((wrappedLines.length - maxVisibleRows) * screen.lineHeight)) {
							pageCounter = 0;
							scrollPage = 0;
						}
					}

					if (markerX != -1 && markerY != -1)
						screen.drawVectorSprite(g, screen.effectSprites, markerX, markerY, 4, 5, null);
				}

				// purchase quantity modal
				if (pendingAction == 1) {
					screen.drawPanel(g, GameScreen.screenWidth / 2 - 80 - 5, GameScreen.screenHeight / 2 - 80,
							170, 160, 16771517, 16, 16, 1, 5, 3);

					int iconX = GameScreen.screenWidth / 2 - 80 + 25;
					int iconY = GameScreen.screenHeight / 2 - 80 + 28;
					screen.drawVectorSprite(g, screen.effectSprites, iconX, iconY, 4, 4, null);

					screen.drawVectorSprite(g, screen.skillSprites, iconX - 7, iconY - 7, 9,
							entries[scrollX][10], null);

					screen.drawVectorSprite(g, screen.skillSprites, iconX + 38, iconY - 5, 6, 13, null);

					// +/-
					int bounce = game.tick[0] / 2 % 3 + 1;
					screen.drawVectorSprite(g, screen.effectSprites, iconX + 71 - bounce, iconY, 4, 0, null);
					screen.drawVectorSprite(g, screen.effectSprites, iconX + 91 + bounce, iconY, 4, 1, null);

					// pageIndex is zero-based, so the shown quantity is pageIndex + 1; two-digit
					// numbers start 4 pixels left.
					if ((pageIndex + 1) > 9) // amount selection
						game.screen.drawGlyphs(g, iconX + 74, iconY - 6, ((pageIndex + 1)) + "", false, null, 14, 7);
					else
						game.screen.drawGlyphs(g, iconX + 78, iconY - 6, ((pageIndex + 1)) + "", false, null, 14, 7);

					screen.drawVectorSprite(g, screen.skillSprites, iconX + 5, iconY + 16, 22, 15, null);

					// Same discounted unit price the confirm handler charges, so the shown total
					// equals what is deducted.
					int unitPrice = priceOf(entries[scrollX], 0) / (1 + screen.saveSlotsB[0]);

					// discount price
					game.screen.drawGlyphs(g, iconX + GameScreen.font.stringWidth("Gi\u00e1") + 7, iconY + 20,
							(unitPrice * (pageIndex + 1)) + "", false, null, 14, 7);

					screen.drawVectorSprite(g, screen.skillSprites, iconX + 5, iconY + 41, 22, 16, null);

					// wallet
					game.screen.drawGlyphs(g, iconX + GameScreen.font.stringWidth("Ti\u1ec1n t\u00e0i ") + 7,
							iconY + 45, "" + game.state.gold, false, null, 14, 7);

					// arrow buttons
					drawArrows(g, GameScreen.screenWidth / 2 - 80, GameScreen.screenHeight / 2 + 80, 3);
				}

				// sale quantity modal
				if (pendingAction == 2) {
					screen.drawPanel(g, GameScreen.screenWidth / 2 - 80 - 5, GameScreen.screenHeight / 2 - 80,
							170, 160, 16771517, 16, 16, 1, 5, 3);

					int iconX = GameScreen.screenWidth / 2 - 80 + 25;
					int iconY = GameScreen.screenHeight / 2 - 80 + 28;
					screen.drawVectorSprite(g, screen.effectSprites, iconX, iconY, 4, 4, null);

					screen.drawVectorSprite(g, screen.skillSprites, iconX - 7, iconY - 7, 9,
							entries[scrollX][10], null);

					screen.drawVectorSprite(g, screen.skillSprites, iconX + 38, iconY - 5, 6, 13, null);

					int bounce = game.tick[0] / 2 % 3 + 1;
					screen.drawVectorSprite(g, screen.effectSprites, iconX + 71 - bounce, iconY, 4, 0, null);
					screen.drawVectorSprite(g, screen.effectSprites, iconX + 91 + bounce, iconY, 4, 1, null);

					if ((pageIndex + 1) > 9)
						game.screen.drawGlyphs(g, iconX + 74, iconY - 6, ((pageIndex + 1)) + "", false, null, 14, 7);
					else
						game.screen.drawGlyphs(g, iconX + 78, iconY - 6, ((pageIndex + 1)) + "", false, null, 14, 7);

					screen.drawVectorSprite(g, screen.skillSprites, iconX + 5, iconY + 16, 22, 15, null);

					// The sale total truncates per unit before multiplying: base 255 at quantity 3
					// shows 25 × 3 = 75.
					int price = priceOf(entries[scrollX], 0);

					// sale price
					game.screen.drawGlyphs(g, iconX + GameScreen.font.stringWidth("Gi\u00e1") + 7, iconY + 20,
							(price / 10 * (pageIndex + 1)) + "", false, null, 14, 7);

					screen.drawVectorSprite(g, screen.skillSprites, iconX + 5, iconY + 41, 22, 16, null);

					game.screen.drawGlyphs(g, iconX + GameScreen.font.stringWidth("Ti\u1ec1n t\u00e0i ") + 7,
							iconY + 45, "" + game.state.gold, false, null, 14, 7);

					drawArrows(g, GameScreen.screenWidth / 2 - 80, GameScreen.screenHeight / 2 + 80, 3);
				}

				break;
			}
			case 5: {
				// challenge list
				drawSelector(g, selectedSlot, 1);
				short[] point = screen.getSpritePoint(null, screen.itemSprites, GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2, selectedSlot, 2);
				short pointX = point[0];
				short pointY = point[1];
				short[] panelEnd = screen.getSpritePoint(null, screen.itemSprites, GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2, selectedSlot, 5);

				// The list shows six rows and keeps the selection on the last of them once past
				// row 5: scrollX 8 shows entries 3–8. At least six entries are needed for these
				// indexes.
				int firstRow = scrollX >= 6 ? scrollX - 6 + 1 : 0;

				GameScreen.drawTwoToneText("Ti\u1ec1n t\u00e0i ", pointX + 105, pointY + 2, g, 16777215, 0, 20);
				for (int i = 0; i < 6; i++) {
					GameScreen.drawTwoToneText(entryNames[i + firstRow], pointX + 30, pointY + 22 + i * 25, g,
							16777215, 0, 20);
					game.screen.drawGlyphs(g, pointX + 105, pointY + 27 + i * 25, entryCosts[i + firstRow] + "",
							false, null, 14, 6);
				}

				// gold display
				screen.drawVectorSprite(g, screen.skillSprites, pointX + 98, pointY + 21 + 150, 9, 52, null);
				game.screen.drawGlyphs(g, pointX + 115, pointY + 26 + 150, "" + game.state.gold, false, null, 14, 6);

				// The arrow and the yellow frame use the same visible row, min(scrollX, 5) × 25
				// pixels down.
				screen.drawVectorSprite(g, screen.effectSprites, pointX + 10,
						pointY + 31 + 25 * (scrollX >= 6 ? 5 : scrollX), 4, 1, null);

				// selected row frame
				g.setColor(16776960);
				g.drawRoundRect(pointX + 25, pointY + 21 + 25 * (scrollX >= 6 ? 5 : scrollX), 125,
						screen.lineHeight, 10, 10);

				// scroll up arrow
				if (scrollX >= 6)
					screen.drawVectorSprite(g, screen.effectSprites, (GameScreen.screenWidth >> 1) - 4, pointY + 8,
							4, 2, null);

				// scroll down arrow
				if (scrollX != entryData.length - 1)
					screen.drawVectorSprite(g, screen.effectSprites, (GameScreen.screenWidth >> 1) - 4,
							panelEnd[1] + 4 - 22, 4, 3, null);

				break;
			}
			case 6: {
				// challenge battle log
				drawSelector(g, selectedSlot, 1);
				short[] point = screen.getSpritePoint(null, screen.itemSprites, GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2, selectedSlot, 2);
				short pointX = point[0];
				short pointY = point[1];
				short[] panelEnd = screen.getSpritePoint(null, screen.itemSprites, GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2, selectedSlot, 5);

				// challengeRows holds pairs: even index the log text, odd index an int[] of
				// {reveal counter, player HP, enemy HP}. The first pair's counter drives
				// scrolling, and each log row takes 10 counter steps.
				int[] risks = (int[]) game.challengeRows.elementAt(1);
				// scroll the log along with its progress
				int firstRow = risks[0] >= 50 ? risks[0] / 10 - 5 + 1 : 0;
				// Counter 73 gives firstRow 7 - 5 + 1 = 3 and rows 3–7. Once the counter reaches
				// the last row, the window pins to the final five rows and the log counts as
				// shown.
				if (risks[0] / 10 + 1 >= game.challengeRows.size() / 2 && game.challengeRows.size() / 2 - 5 >= 0) {
					firstRow = game.challengeRows.size() / 2 - 5;
					logShown = true;
				}
				// A log shorter than five rows never scrolls; it is marked shown once the counter
				// reaches its last row.
				if (game.challengeRows.size() / 2 - 5 < 0 && risks[0] / 10 + 1 >= game.challengeRows.size() / 2) {
					firstRow = 0;
					logShown = true;
				}

				// Draws at most five rows, stopping early when the log has fewer than five.
				for (int i = 0; i < 5 && (5 <= game.challengeRows.size() / 2 || i != game.challengeRows.size() / 2); i++) {
					int[] row = (int[]) game.challengeRows.elementAt((i + firstRow << 1) + 1);
					// Each row appears only after its own counter reaches its index × 10, so rows
					// reveal one by one.
					if (row[0] >= (i + firstRow) * 10)
						GameScreen.drawTwoToneText(game.challengeRows.elementAt(i + firstRow << 1).toString(),
								GameScreen.screenWidth / 2 - (panelEnd[0] - pointX) / 2 + 6, pointY + 40 + i * 25, g,
								16777215, 0, 20);
				}

				// The bars show the HP stored with the newest revealed row, clamped to the last
				// row.
				int currentRow = risks[0] / 10;
				if (currentRow >= game.challengeRows.size() / 2 - 1)
					currentRow = game.challengeRows.size() / 2 - 1;
				int[] rowStats = (int[]) game.challengeRows.elementAt((currentRow << 1) + 1);
				int shownPlayerHp = rowStats[1];
				int shownEnemyHp = rowStats[2];

				// enemy name
				GameScreen.drawTwoToneText(entryNames[scrollX], pointX + 95, pointY + 10, g, 16777215, 0, 20);

				screen.drawVectorSprite(g, screen.skillSprites, pointX + 15, pointY + 15, 16, 2, null);

				// enemy health bar
				int barWidth = shownEnemyHp * 55 / enemyMaxHp;
				// Bar width scales to 55 pixels: 40 of 80 HP draws 27 pixels.
				g.setColor(0);
				g.drawRect(pointX + 27, pointY + 17, 56, 4);
				g.setColor(16711680);
				g.fillRect(pointX + 28, pointY + 18, barWidth, 3);

				// player label
				GameScreen.drawTwoToneText("Amos", pointX + 10, panelEnd[1] - 30, g, 16777215, 0, 20);

				screen.drawVectorSprite(g, screen.skillSprites, pointX + 70, panelEnd[1] - 25, 16, 2, null);

				// player health bar
				int playerBarWidth = shownPlayerHp * 55 / playerMaxHp;
				// Same 55-pixel scaling against the player's health attribute read at fight start.
				g.setColor(0);
				g.drawRect(pointX + 82, panelEnd[1] - 23, 56, 4);
				g.setColor(16711680);
				g.fillRect(pointX + 83, panelEnd[1] - 22, playerBarWidth, 3);
				break;
			}
			case 7:
				drawSelector(g, selectedSlot, 2);
				break;
			default:
				break;
		}

		// Only the menu modes (0 and 1) draw the bobbing pointer; the grid modes drew their own
		// marker in the detail branch.
		if (markerX != -1 && markerY != -1 && activeMode < 2) {
			int bounce = game.tick[0] / 2 % 3 + 1;
			screen.drawVectorSprite(g, screen.skillSprites, markerX + bounce, markerY + bounce, 5, 2, null);
		}

		// The battle log gets only the kind-4 arrow, so it offers no confirm button, only back.
		if (activeMode >= 2) {
			short[] point = screen.getSpritePoint(null, screen.itemSprites, GameScreen.screenWidth / 2,
					GameScreen.screenHeight / 2, selectedSlot, 1);
			if (activeMode == 6) {
				drawArrows(g, GameScreen.screenWidth - point[0], point[1], 4);
			} else {
				drawArrows(g, GameScreen.screenWidth - point[0], point[1], 4);
				drawArrows(g, GameScreen.screenWidth - point[0], point[1], 1);
			}
		}
		// Clears the redraw request; handleInput sets bit 1 again after every input.
		game.redrawFlags = 0;
	}

	/**
	 * Interaction processing
	 *
	 * @param cmdType key command
	 * @param pos     pointer position, x in the high 16 bits and y in the low 16 bits
	 */
	final void handleInput(int cmdType, int pos) {
		// challenge result once the battle log is done
		if (activeMode == 6 && logShown) {
			// Any input after the log finishes resolves the fight once. Clearing logShown first
			// keeps this block from running again until the next fight.
			logShown = false;
			if (getBattleOutcome() == 1)
				MessageBox.getInstance(game).show(
						"Khi\u00eau chi\u1ebfn th\u1ea5t b\u1ea1i, h\u00e3y ti\u1ebfp t\u1ee5c c\u1ed1 g\u1eafng", null, 2);
			else // reward
				grantRewards();

			// Back to the challenge list with the same scrollX, which grantRewards used to find
			// the entry.
			activeMode = 5;
			// The key of this frame only closed the fight; it must not start the next one.
			screen.resetInput();
			return;
		}

		// Touch buttons are rebuilt for the current view on each tap, since the hit areas depend
		// on activeMode and pendingAction.
		screen.clearButtons();
		if (pos != 0) {
			// The pointer is packed as x << 16 | y: 0x007800C8 gives tx 120 and ty 200. A pos of 0
			// means a key press with cmdType already set.
			int tx = pos >> 16;
			int ty = pos & 0xFFFF;
			screen.resetPointer();

			// ok + cancel buttons
			short[] point = screen.getSpritePoint(null, screen.itemSprites, GameScreen.screenWidth / 2,
					GameScreen.screenHeight / 2, selectedSlot, 0);
			short leftX = point[0];
			short topY = point[1];
			short[] point2 = screen.getSpritePoint(null, screen.itemSprites, GameScreen.screenWidth / 2,
					GameScreen.screenHeight / 2, selectedSlot, 1);
			// Soft-key areas: bottom-left maps to -6 (confirm) and top-right to -7 (cancel);
			// findButton returns the code of the area hit.
			screen.setButton(0, leftX, point2[1] - 40, 40, 40, -6);
			screen.setButton(1, point2[0] - 50, topY, 50, 50, -7);
			cmdType = screen.findButton(tx, ty);
			// Grid views without a modal add scroll and discount-hint buttons and then grid hit
			// testing. With a quantity modal open they get the modal's four buttons instead.
			if (activeMode >= 2 && activeMode <= 4) { // goods products
				if (pendingAction == 0) {
					if (cmdType == 0) {
						// select product
						point = screen.getSpritePoint(null, screen.itemSprites, GameScreen.screenWidth / 2,
								GameScreen.screenHeight / 2, selectedSlot, 2);
						short gridX = point[0];
						short gridY = point[1];
						point2 = screen.getSpritePoint(null, screen.itemSprites, GameScreen.screenWidth / 2,
								GameScreen.screenHeight / 2, selectedSlot, 3);

						// These areas send the up (50) and down (56) key codes over the render's
						// scroll arrows, and 48 over the discount-card sprites.
						screen.setButton(0, point2[0] + 11 - 10, gridY + 13 - 10, 25, 25, 50);
						screen.setButton(1, point2[0] + 11 - 10, gridY + 84 - 10, 25, 25, 56);
						screen.setButton(2, gridX + 218 - 8, point2[1] - 20, 80, 24, 48);

						cmdType = screen.findButton(tx, ty);
						byte itemPanelCols = gridLayout[0];
						// Same ceiling row count and page start as render, so a tapped cell maps
						// to the item drawn there.
						int rowCount = offsetX / itemPanelCols + ((offsetX % itemPanelCols) + (itemPanelCols - 1))
								/ itemPanelCols;
						int displayPanelRows = rowCount;
						if (rowCount > gridLayout[1])
							displayPanelRows = gridLayout[1];

						int panelStart = scrollX / (displayPanelRows * itemPanelCols)
								* (displayPanelRows * itemPanelCols);
						int cell;
						// A cell counts only when it holds an item (cell + panelStart < offsetX);
						// taps on empty cells are ignored.
						if ((cell = GameScreen.findCell(tx, ty, displayPanelRows, itemPanelCols, point[0] + 5,
								point[1] - 5, gridLayout[2], gridLayout[2], 0, 0)) != -1
								&& cell + panelStart < offsetX) {
							// Tapping the already selected item acts as confirm (53); selecting a
							// new one restarts its description scroll.
							if (cell + panelStart == scrollX)
								cmdType = 53;
							else
								scrollPage = 0;
							scrollX = (short) (cell + panelStart);
						}
					}
				} else if (pendingAction == 1 || pendingAction == 2) {
					// quantity modal
					int iconX = GameScreen.screenWidth / 2 - 80 + 25;
					int iconY = GameScreen.screenHeight / 2 - 80 + 28;

					// Bounds match the modal panel drawn 80 pixels around the screen centre, and
					// the +/- areas sit over its two bouncing arrows.
					screen.setButton(0, GameScreen.screenWidth / 2 - 80, GameScreen.screenHeight / 2 + 80 - 40,
							40, 40, -6);
					screen.setButton(1, GameScreen.screenWidth / 2 + 80 - 40,
							GameScreen.screenHeight / 2 + 80 - 40, 40, 40, -7);
					// quantity down
					screen.setButton(2, iconX + 71 - 20, iconY - 13, 25, 25, 52);
					// quantity up
					screen.setButton(3, iconX + 91 - 5, iconY - 13, 25, 25, 54);

					cmdType = screen.findButton(tx, ty);
				}
			} else { // some other panel
				screen.resetPointer();
				short menuX = (short) ((GameScreen.screenWidth - 106) / 2);
				// The 30-pixel rows are laid out as render draws them: three in mode 0, two in mode 1.
				int menuCount = activeMode == 1 ? 2 : 3;
				short menuY = (short) ((GameScreen.screenHeight - menuCount * 30 - 12) / 2);
				// The soft buttons sit 20 pixels above the lower edge of the menu panel drawn in
				// render, where drawArrows places them.
				screen.setButton(0, menuX, GameScreen.screenHeight - menuY + 20 - 20, 40, 30, -6);
				screen.setButton(1, GameScreen.screenWidth - menuX - 40, GameScreen.screenHeight - menuY + 20 - 20,
						40, 30, -7);

				cmdType = screen.findButton(tx, ty);
				int cell;
				// One 100 × 30 column per menu row; as in the grid, a tap on the highlighted row
				// confirms it.
				if ((cell = GameScreen.findCell(tx, ty, menuCount, 1, GameScreen.screenWidth / 2 - 50, menuY + 8, 100, 30,
						0, 0)) != -1) {
					if (cell == scrollX)
						cmdType = 53;
					scrollX = (short) cell;
				}
			}
		}

		// Key codes and the codes chosen from touch meet here: -7 cancel; -6, -5 and 53 confirm;
		// arrows and 50/52/54/56 move; 48 is the discount hint.
		switch (cmdType) {
			case -7: // cancel
				// Closing either quantity modal resets the quantity so the next modal starts at 1.
				if (pendingAction == 1) { // cancel purchase quantity modal
					pendingAction = 0;
					pageIndex = 0;
				} else if (pendingAction == 2) { // cancel sale quantity modal
					pendingAction = 0;
					pageIndex = 0;
				} else {
					// Cancel walks back one level: the buy and sell grids to menu 0, mode 4 to
					// menu 1, and the menus and the challenge list leave the screen.
					switch (activeMode) {
						case 0:
						case 1:
						case 5:
							reset();
							return;
						case 2:
						case 3:
							scrollPage = 0;
							pageCounter = 0;
							activeMode = 0;
							scrollX = 0;
							selectedSlot = -1;
							game.redrawFlags |= 1;
							screen.resetInput();
							return;
						case 4:
							scrollPage = 0;
							pageCounter = 0;
							activeMode = 1;
							scrollX = 0;
							selectedSlot = -1;
							game.redrawFlags |= 1;
							screen.resetInput();
							return;
						case 6: // skip the battle log
							// Every counter is pushed far past its threshold so the whole log is
							// revealed, then the outcome is resolved immediately.
							// logShown is not cleared, so when it is already set, the
							// next input re-enters the block above.
							for (int i = 0; i < game.challengeRows.size() / 2; i++) {
								// Adding 100000 to every counter makes render reveal all rows and
								// reach the end at once.
								int[] payload = (int[]) game.challengeRows.elementAt((i << 1) + 1);
								payload[0] += 100000;
							}

							if (getBattleOutcome() == 1)
								MessageBox.getInstance(game).show(
										"Khi\u00eau chi\u1ebfn th\u1ea5t b\u1ea1i, h\u00e3y ti\u1ebfp t\u1ee5c c\u1ed1 g\u1eafng",
										null, 2);
							else // reward
								grantRewards();
							activeMode = 5;
							screen.resetInput();
							return;
						default:
							break;
					}
				}
				screen.resetInput();
				break;
			case -6:
			case -5:
			case 53: // confirm
				switch (activeMode) {
					// main category menu
					case 0:
						switch (scrollX) {
							case 0: // buy
								activeMode = 2;
								scrollX = 0;
								buildEntries(1, 0);
								offsetX = (short) entries.length;
								break;
							case 1: // sell
								activeMode = 3;
								scrollX = 0;
								buildEntries(2, 10);
								offsetX = pageSize(0, 0);
								break;
							case 2: // return
								reset();
								return;
							default:
								break;
						}
						break;
					case 1:
						switch (scrollX) {
							case 0:
								activeMode = 4;
								scrollX = 0;
								buildEntries(3, 0);
								offsetX = pageSize(0, 0);
								break;
							case 1: // return
								reset();
								return;
							default:
								break;
						}
						break;
					case 2: // product purchase
						// Stackable kinds (column 3 of 9 or more) open the quantity modal; other
						// kinds are bought singly here.
						if (pendingAction == 0) {
							int unitPrice = priceOf(entries[scrollX], 0) / (1 + screen.saveSlotsB[0]);
							// Gold is deducted only when tryAddItem succeeds, so a full bag keeps
							// the gold.
							if (entries[scrollX][3] < 9) {
								if (game.state.gold >= unitPrice) {
									if (tryAddItem(entries[scrollX], 1)) {
										game.state.gold -= unitPrice;
										MessageBox.getInstance(game).show(
												"Th\u00e0nh c\u00f4ng mua s\u1eafm" + getItemLabel(scrollX, 0), null, 2);
									}
									break;
								}
								MessageBox.getInstance(game).show(game.texts[85], null, 2);
								break;
							}
							// Quantity cap is 99 minus the owned count; owning 99 leaves 0 and
							// refuses the purchase.
							maxQuantity = (byte) (99 - getOwnedCount(entries[scrollX][0], entries[scrollX][1]));
							if (maxQuantity == 0) {
								MessageBox.getInstance(game).show(
										game.texts[40] + ", kh\u00f4ng th\u1ec3 mua s\u1eafm", null, 2);
								break;
							}
							pendingAction = 1;
							break;
						}
						// Buys pageIndex + 1 units at once. If the bag refuses them, the modal
						// stays open; if gold is short it closes.
						if (pendingAction == 1) {
							int unitPrice = priceOf(entries[scrollX], 0) / (1 + screen.saveSlotsB[0]);
							if (game.state.gold >= unitPrice * (pageIndex + 1)) {
								if (tryAddItem(entries[scrollX], pageIndex + 1)) {
									game.state.gold -= unitPrice * (pageIndex + 1);
									MessageBox.getInstance(game).show(
											"Th\u00e0nh c\u00f4ng mua s\u1eafm" + getItemLabel(scrollX, 0), null, 2);

									pendingAction = 0;
									pageIndex = 0;
								}
								break;
							}
							MessageBox.getInstance(game).show(game.texts[85], null, 2);
							pendingAction = 0;
							pageIndex = 0;
						}
						break;
					case 3: // product sale
						// Single items sell immediately for a tenth of the price; stackable kinds
						// open the sale modal capped at the owned count.
						if (pendingAction == 0) {
							if (entries != null && scrollX < entries.length) {
								if (entries[scrollX][3] < 9) {
									int price = priceOf(entries[scrollX], 0);
									game.state.gold += (price / 10);
									// Gold is capped at 99999999 after every sale.
									if (game.state.gold > 99999999)
										game.state.gold = 99999999;

									game.setFlag(5, true);
									game.setFlag(6, true);
									game.setFlag(7, true);
									game.setFlag(8, true);
									game.setFlag(9, true);
									removeFromBag(entries[scrollX][0], entries[scrollX][3], -1,
											entries[scrollX][1], entries[scrollX][4],
											entries[scrollX][5], entries[scrollX][6],
											entries[scrollX][7], entries[scrollX][8],
											entries[scrollX][9]);

									MessageBox.getInstance(game).show(game.texts[86] + (price / 10), null, 2);

									// The sold item is removed, so the list is rebuilt and the
									// description scroll restarts.
									buildEntries(2, 10);
									scrollPage = 0;
									pageCounter = 0;
									break;
								}
								maxQuantity = getOwnedCount(entries[scrollX][0], entries[scrollX][1]);
								pendingAction = 2;
							}
							break;
						}
						if (pendingAction == 2) {
							int price = priceOf(entries[scrollX], 0);
							// Pays a tenth of the base price per unit, truncated before
							// multiplying by the quantity.
							game.state.gold += (price / 10) * (pageIndex + 1);
							if (game.state.gold > 99999999)
								game.state.gold = 99999999;

							game.setFlag(5, true);
							game.setFlag(6, true);
							game.setFlag(7, true);
							game.setFlag(8, true);
							game.setFlag(9, true);
							removeFromBag(entries[scrollX][0], entries[scrollX][3],
									-(pageIndex + 1), entries[scrollX][1],
									entries[scrollX][4], entries[scrollX][5],
									entries[scrollX][6], entries[scrollX][7],
									entries[scrollX][8], entries[scrollX][9]);

							MessageBox.getInstance(game).show(game.texts[86] + ((price / 10) * (pageIndex + 1)),
									null, 2);
							buildEntries(2, 10);
							scrollPage = 0;
							pageCounter = 0;
							pendingAction = 0;
							pageIndex = 0;
						}
						break;
					case 5: { // challenge start
						// The entry fee is taken before the fight and is not returned on defeat.
						short cost = entryCosts[scrollX];
						if (game.state.gold >= cost) {
							game.state.gold -= cost;

							// Fields 2–8 of the entry line; r[0] is enemy HP and r[3] enemy
							// attack.
							int[] r = new int[7];
							for (int i = 0; i < 7; i++) {
								r[i] = Integer.parseInt(GameScreen.splitString(entryData[scrollX], '|')[i + 2]);
							}

							enemyHp = enemyMaxHp = r[0];
							enemyAtk = r[3];

							// The player side starts at full health from attrsHealth[1] and
							// defends with attrs[8].
							playerHp = playerMaxHp = game.player.attrsHealth[1];
							playerDef = game.player.attrs[8];

							terrainBonusSum = 0;
							for (int i = 0; i < 4; i++) {
								if (game.state.skillTable[i + 10][1] > 0) {
									switch (i) {
										case 0:
											terrainBonusSum++;
											break;
										case 1:
											terrainBonusSum += 2;
											break;
										case 2:
											terrainBonusSum += 4;
											break;
										case 3:
											terrainBonusSum += 8;
											break;
										default:
											break;
									}
								}
							}
							// The previous log is discarded before the new fight is written, so
							// render and the outcome check see only this fight.
							game.challengeRows.removeAllElements();
							logShown = false;
							activeMode = 6;

							// The fight, a log line a blow, until one side falls: the pet strikes
							// as combat reckons the hero's blow (attack attrs[23] plus attrs[8]),
							// the enemy for its attack less playerDef; every blow takes at least 1.
							while (getBattleOutcome() == 0) {
								// Each blow takes at least 1, so the loop always ends. With blows
								// of 30 against 100 HP, the enemy falls on the fourth. Every pet
								// blow adds a row, and the enemy hits back only if still alive.
								int blow = Math.max(1, game.player.attrs[23] + game.player.attrs[8]);
								enemyHp = Math.max(0, enemyHp - blow);
								addMessage("S\u1ee7ng v\u1eadt g\u00e2y " + blow + " s\u00e1t th\u01b0\u01a1ng", playerHp, enemyHp);
								if (enemyHp > 0) {
									blow = Math.max(1, enemyAtk - playerDef);
									playerHp = Math.max(0, playerHp - blow);
									addMessage("Qu\u00e1i v\u1eadt g\u00e2y " + blow + " s\u00e1t th\u01b0\u01a1ng", playerHp, enemyHp);
								}
							}
							// The result rows are added now; the reward or defeat message waits
							// until the log has been shown or skipped.
							if (getBattleOutcome() == 1) { // player defeat
								addMessage("S\u1ee7ng v\u1eadt t\u1eed vong", playerHp, enemyHp);
								addMessage("S\u1ee7ng v\u1eadt khi\u00eau chi\u1ebfn th\u1ea5t b\u1ea1i", playerHp, enemyHp);
								break;
							}
							addMessage("Qu\u00e1i v\u1eadt t\u1eed vong", playerHp, enemyHp);
							addMessage("S\u1ee7ng v\u1eadt khi\u00eau chi\u1ebfn th\u00e0nh c\u00f4ng.", playerHp, enemyHp);
							break;
						}
						MessageBox.getInstance(game).show(game.texts[85], null, 2);
						break;
					}
					default:
						break;
				}
				screen.resetInput();
				break;
			case -4:
			case -3:
			case -2:
			case -1:
			case 50:
			case 52:
			case 54:
			case 56: // direction keys
				switch (activeMode) {
					// main menu
					case 0:
						// Menu cursors wrap within their three or two rows.
						scrollX = (byte) GameScreen.wrapCursor(scrollX, 3, cmdType, 2);
						break;
					case 1:
						scrollX = (byte) GameScreen.wrapCursor(scrollX, 2, cmdType, 2);
						break;
					case 2:
					case 3:
					case 4:
						// Any move inside the grid restarts the description scroll of the newly
						// selected item.
						if (pendingAction == 0) { // browse grid
							scrollPage = 0;
							pageCounter = 0;
							int rowCount = offsetX / gridLayout[0]
									+ ((offsetX % gridLayout[0]) + (gridLayout[0] - 1)) / gridLayout[0];

							// rowCount is the same ceiling row count as in the renderer, and offsetX −
							// 1 is the last selectable index.
							scrollX = (short) navigateGrid(scrollX, rowCount, gridLayout[0], offsetX - 1, cmdType);
							break;
						}
						if (pendingAction == 1) { // purchase quantity
							// Buy and sell quantities move within the cap set when the modal
							// opened.
							pageIndex = (byte) GameScreen.wrapCursor(pageIndex, maxQuantity, cmdType, 5);
							break;
						}
						if (pendingAction == 2) { // sale quantity
							pageIndex = (byte) GameScreen.wrapCursor(pageIndex, maxQuantity, cmdType, 5);
						}
						break;
					case 5: // challenge list
						// The challenge list wraps over all entries; render's six-row window
						// follows scrollX.
						scrollX = (byte) GameScreen.wrapCursor(scrollX, entryData.length, cmdType, 2);
						break;
					default:
						break;
				}

				screen.resetInput();
				break;
			case 48: // discount card hint
				// Only the buy view shows the discount-card hint. The card counts as owned when
				// saveSlotsB[0] is 1, the same value that halves buy prices.
				if (activeMode == 2) {
					if (screen.saveSlotsB[0] == 1)
						MessageBox.getInstance(game).show("\u0110\u00e3 mua th\u1ebb gi\u1ea3m gi\u00e1", null, 2);
					else
						MessageBox.getInstance(game).show(
								"H\u00e3y \u0111i th\u01b0\u01a1ng th\u00e0nh mua th\u1ebb gi\u1ea3m gi\u00e1", null, 2);
				}
				screen.resetInput();
				break;
			default:
				break;
		}
		// Every handled input ends by setting selectedSlot to 10 and asking for a redraw.
		selectedSlot = 10;
		game.redrawFlags |= 1;
	}

	/**
	 * Reads column 2 of the material table (type 3) or the consumable table for
	 * an entry.
	 */
	private byte getOwnedCount(int entryIdx, int entryType) {
		// Returns 0 when entryIdx is outside the table; counts above 127 wrap in the byte cast.
		byte count = 0;
		// Type 3 is counted in storeItems, every other type in inventory.
		if (entryType == 3) {
			for (int i = 0; i < game.state.storeItems.length; i++) {
				if (i == entryIdx)
					count = (byte) game.state.storeItems[i][2];
			}

			return count;
		}

		for (int i = 0; i < game.state.inventory.length; i++) {
			if (i == entryIdx)
				count = (byte) game.state.inventory[i][2];
		}

		return count;
	}

	/**
	 * Get item name
	 */
	private String getItemLabel(int item, int bag) {
		// Stays an empty string outside the grid modes or for an index past entries.
		String[] props = { "" };

		if ((activeMode == 2 || activeMode == 3 || activeMode == 4) && entries != null
				&& item < entries.length) {
			if (entries[item][1] == 3) {
				GameScreen.readVectorValue(screen.chatIcons, entries[item][0], 0, 0, props, false);
				props[0] = GameScreen.splitString(props[0], '/')[0];
			} else if (entries[item][1] == 2) {
				GameScreen.readVectorValue(screen.skillIcons, entries[item][0] - game.state.partyOffset, 0, 0,
						props, false);
				props[0] = GameScreen.splitString(props[0], '/')[0];
			} else if (entries[item][1] == 1) {
				GameScreen.readVectorValue(screen.petIcons, entries[item][0], 0, 0, props, false);
				props[0] = GameScreen.splitString(props[0], '/')[0];
			} else if (entries[item][1] == 0) {
				GameScreen.readVectorValue(screen.uiFrame, entries[item][0], 0, 0, props, false);
				props[0] = GameScreen.splitString(props[0], '/')[0];

				// Equipment gets the column-9 prefix first and then "+level" in front, so level 3
				// reads "+3" then the prefix then the name.
				if (entries[item][9] > 0)
					props[0] = "Tr\u00e1c tuy\u1ec7t" + props[0];

				if (entries[item][8] > 0)
					props[0] = "+" + entries[item][8] + props[0];
			}
		}
		return props[0];
	}

	/**
	 * Battle result: 1 when the player is down, 2 when the enemy is down, else 0.
	 */
	private int getBattleOutcome() {
		// Player defeat is checked first, so if both sides were at 0 the fight would count as
		// lost.
		if (playerHp <= 0)
			return 1;
		if (enemyHp <= 0)
			return 2;
		return 0;
	}

	/**
	 * Grants the reward of the selected challenge and shows what was gained.
	 */
	private void grantRewards() {
		// Collects the reward lines for the success message; each branch below adds at most one
		// line.
		Vector rewards = new Vector();
		String[] name = { "" };
		// Field 9 selects the reward kind and field 10 its id (or the gold amount) for the entry
		// chosen in scrollX.
		int rewardType = Integer.parseInt(GameScreen.splitString(entryData[scrollX], '|')[9]);
		int id = Integer.parseInt(GameScreen.splitString(entryData[scrollX], '|')[10]);
		// Stack size for skill book, gem and pet rewards, drawn from game.nextRandom(3) plus one.
		int count = game.nextRandom(3) + 1;

		switch (rewardType) {
			case 1: // equipment
				game.state.addItem(id, 0, 1, false);

				GameScreen.readVectorValue(game.screen.uiFrame, id, 0, 0, name, false);
				name[0] = GameScreen.splitString(name[0], '/')[0]; // name
				rewards.addElement(name[0] + " X" + 1);
				break;
			case 2: { // skill book
				Vector vector = new Vector();
				// Collects every skill whose column-4 code shares the id's tens. An id ending in 0
				// accepts any units digit, so id 30 matches 31 and 35, while id 32 matches only
				// 32.
				for (int i = 0; i <= screen.skillIcons.size() / 2 - 2; i++) {
					int checked;
					if ((checked = GameScreen.readVectorValue(screen.skillIcons, i, 4, 0, null, false)) / 10 == id / 10) {
						if (id % 10 == 0)
							vector.addElement(new StringBuffer(String.valueOf(i)).toString());
						else if ((checked % 10) == (id % 10))
							vector.addElement(new StringBuffer(String.valueOf(i)).toString());
					}
				}

				if (vector.size() > 0) {
					// Picks one matching skill at random; with no match nothing is granted and
					// only the plain success message appears.
					byte num = (byte) Integer.parseInt(vector.elementAt((byte) game.nextRandom(vector.size()))
							.toString());
					game.state.addItem(num, 5, count, false);

					GameScreen.readVectorValue(game.screen.skillIcons, num, 0, 0, name, false);
					name[0] = GameScreen.splitString(name[0], '/')[0]; // name

					rewards.addElement(name[0] + " X" + count);
				}
				break;
			}
			case 3: // gem
				game.state.addItem(id, 6, count, false);

				GameScreen.readVectorValue(game.screen.petIcons, id, 0, 0, name, false);
				name[0] = GameScreen.splitString(name[0], '/')[0]; // name

				rewards.addElement(name[0] + " X" + count);
				break;
			case 4: { // gold
				// The amount varies around id by the random percentage with integer division: id
				// 500 and random -10 give 500 - 50 = 450.
				int random = game.nextRandom(41) - 20; // -20 - 20%

				game.state.addItem(id + id * random / 100, 4, 0, false);

				rewards.addElement("Ti\u1ec1n t\u00e0i " + (id + id * random / 100));
				break;
			}
			case 5: // pet
				game.state.addItem(id, 7, count, false);

				GameScreen.readVectorValue(game.screen.chatIcons, id, 0, 0, name, false);
				name[0] = GameScreen.splitString(name[0], '/')[0];

				rewards.addElement(name[0] + " X" + count);
				break;
			default:
				break;
		}

		// The message lists up to three reward lines joined by commas.
		if (rewards.size() > 0) {
			String second = "";
			String third = "";
			String first = rewards.elementAt(0).toString();
			if (rewards.size() > 1) {
				second = new StringBuffer(",").append(rewards.elementAt(1).toString()).toString();
			}
			if (rewards.size() > 2) {
				third = new StringBuffer(",").append(rewards.elementAt(2).toString()).toString();
			}
			MessageBox.getInstance(game).show(
					"Khi\u00eau chi\u1ebfn th\u00e0nh c\u00f4ng, \u0111\u1ea1t \u0111\u01b0\u1ee3c " + first + second + third,
					null, 2);
			return;
		}
		MessageBox.getInstance(game).show("Khi\u00eau chi\u1ebfn th\u00e0nh c\u00f4ng", null, 2);
	}
}
