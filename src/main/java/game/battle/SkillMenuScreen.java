/*
 * Draws and drives one page of a skill tree. Each page shows ten skills, and a slot maps to the
 * global skill index slot + 10 * game.page. render draws the tree, the link lines, the levels, an
 * auto-scrolling description and a popup chosen by pendingAction. handleInput first turns a tap
 * into a key code through the painter's buttons, then a single switch acts on that code. The two
 * methods share scrollX (the selected slot on the page), pendingAction, cursorX, focusIndex,
 * textPage and the scroll counters, while the static dragIndex tells the page overview (0) from
 * the open tree (1).
 */
package game.battle;

import javax.microedition.lcdui.Graphics;

public final class SkillMenuScreen extends InventoryMenu {
	// 汎用テキスト描画用（名前・説明）
	private String[] wrappedLines = { "" };
	/**
	 * Pixel offset subtracted from the description's Y. It drops back to 0 when the selection
	 * changes or when the text has scrolled past its last two lines.
	 */
	private short scrollOffset = 0;
	/**
	 * Frame counter for auto-scroll. The offset grows only while ticks are in (lineHeight,
	 * 2*lineHeight]. With lineHeight 20, frames 1-20 wait, frames 21-40 scroll 20 px, and tick 41
	 * resets to 0, so the text pauses and then moves one line at a time.
	 */
	private short scrollTicks = 0;

	public SkillMenuScreen(GameContext game) {
		super(game);
		// scrollX holds the selected slot within the page (0..9), not a pixel scroll.
		this.scrollX = 0;
	}

	/**
	 * First wrapped line shown in the full-text popup (pendingAction 2). It is set to 0 each time
	 * the popup opens.
	 */
	private int textPage;

	/**
	 * Later draws cover earlier ones: panel, link lines, icons, points, description, cursor, then
	 * popups once the clip is reset.
	 */
	final void render(Graphics var1) {
		drawSelector(var1, selectedSlot, 0);

		short[] mp0;
		// Layout slots 2 and 3 give the top-left and bottom-right corners of the tree panel. The
		// width is mirrored from the left edge as screenWidth - 2*mx1.
		short mx1 = (mp0 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2,
				GameScreen.screenHeight / 2, this.selectedSlot, 2))[0];
		short my1 = mp0[1];
		short mx2 = (mp0 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2,
				GameScreen.screenHeight / 2, this.selectedSlot, 3))[0];
		short my2 = mp0[1];

		// By this point mp0 holds slot 3, so mp0[1] - my1 is the panel height.
		painter.drawPanel(var1, mx1, my1, GameScreen.screenWidth - mx1 * 2, mp0[1] - my1, 16771517, 12, 12, 1, 5, 1);
		var1.setClip(mx1 + 4, my1 + 4, mp0[0] - mx1 - 7, mp0[1] - my1 - 8);

		String[] var12 = new String[] { "" };
		short[] var13;
		// Position of the selected skill's slot (scrollX + 4). render checks it against -1 before
		// drawing the cursor there.
		short var8 = (var13 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2,
				GameScreen.screenHeight / 2, this.selectedSlot, this.scrollX + 4))[0];
		short var9 = var13[1];
		short var14 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
				this.selectedSlot, 4)[1];

		// 関連スキルの線を描画
		int var4;
		short[] var11;
		short var10;
		// Column 5 of a definition holds slash-separated global skill ids to link to. The first id
		// is always drawn and later ids are skipped when they are 0. Subtracting 10 * page maps an
		// id to a slot: on page 1, id 12 gives slot 12 - 10 + 4 = 6. Lines come before the icons
		// so the icons cover their ends.
		for (var4 = 0; var4 < 10; ++var4) {
			var11 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
					this.selectedSlot, var4 + 4);
			var10 = var11[0];
			var14 = var11[1];
			GameScreen.readVectorValue(this.painter.skillDefs, var4 + 10 * this.game.page, 5, 0, var12, false);
			if (!var12[0].equals("")) {
				var1.setColor(16777215);
				// var12 now points to the split array. The next readVectorValue call writes into
				// its element 0.
				var12 = GameScreen.splitString(var12[0], '/');
				var11 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2, this.selectedSlot,
						Integer.parseInt(var12[0]) - 10 * this.game.page + 4);
				var1.drawLine(var10, var14, var11[0], var11[1]);

				for (int var7 = 1; var7 < var12.length; ++var7) {
					if (Integer.parseInt(var12[var7]) != 0) {
						var11 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2,
								GameScreen.screenHeight / 2, this.selectedSlot,
								Integer.parseInt(var12[var7]) - 10 * this.game.page + 4);
						var1.drawLine(var10, var14, var11[0], var11[1]);
					}
				}
			}
		}

		// スキルアイコンの描画
		for (var4 = 0; var4 < 10; ++var4) {
			var11 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
					this.selectedSlot, var4 + 4);
			var10 = var11[0];
			var14 = var11[1];

			// Inner bounds of the tree panel, passed as the clip rectangle for each icon.
			short[] var6 = new short[] { (short) (mx1 + 4), (short) (my1 + 4), (short) (mx2 - 3), (short) (my2 - 4) };
			// Frame 31 is the slot background and the frame equal to the global skill index is the
			// icon. Frame 32 is drawn on top when column 5 of the player's skill is 0.
			painter.drawFrame(var1, painter.skillSprites, var10, var14, 8, 31, var6);
			painter.drawFrame(var1, painter.skillSprites, var10, var14, 8, var4 + 10 * this.game.page, var6);

			// Locked (未開放) の場合
			if (this.game.state.skills[var4 + 10 * this.game.page][5] == 0) {
				painter.drawFrame(var1, painter.skillSprites, var10, var14, 8, 32, var6);
			}

			// Label "level/max", where the max comes from column 9 of the definition.
			this.game.screen.drawGlyphs(var1, var10 - 12, var14 - 23,
					this.game.state.skills[var4 + 10 * this.game.page][1] + "/"
							+ GameScreen.readVectorValue(this.game.screen.skillDefs, var4 + 10 * this.game.page, 9, 0, null,
									false),
							false, var6, 6, 7);
		}

		painter.drawFrame(var1, painter.skillSprites, GameScreen.screenWidth / 2 + 15,
				my2 - GameScreen.font.getHeight() - 4, 16, 21, null);
		// The point count is placed after the width of the label text that sits beside the icon.
		this.game.screen.drawGlyphs(var1,
				GameScreen.screenWidth / 2 + 25 + GameScreen.font.stringWidth("Thi\u00ean ph\u00fa:"),
				my2 - GameScreen.font.getHeight() - 4 + 3, this.game.state.skillPoints + "", false, null, 10, 9);

		// Inside the tree, slot 16 carries the reset button that handleInput maps to key 48.
		if (InventoryMenu.dragIndex == 1) {
			var11 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
					this.selectedSlot, 16);
			painter.drawFrame(var1, painter.skillSprites, var11[0], var11[1], 16, 22, null);
			painter.drawFrame(var1, painter.skillSprites, var11[0], var11[1], 16, 23, null);
		}

		// The description panel spans layout slots 14 and 15.
		var11 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
				this.selectedSlot, 14);
		var10 = var11[0];
		var14 = var11[1];
		var13 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
				this.selectedSlot, 15);
		painter.drawPanel(var1, var10, var14, GameScreen.screenWidth - var10 * 2, var13[1] - var14, 16771517, 12, 12, 1, 5, 1);
		var1.setClip(var10 + 2, var14 + 2, var13[0] - var10 - 4, var13[1] - var14 - 8);

		// The text is the name plus column 7 of the definition. It is replaced by "????" when the
		// skill's column 5 is 0.
		String var15 = this.getSkillName(this.scrollX) + ": ";
		GameScreen.readVectorValue(this.painter.skillDefs, this.scrollX + 10 * this.game.page, 7, 0, var12, false);
		var15 = var15 + var12[0];
		if (this.game.state.skills[this.scrollX + 10 * this.game.page][5] == 0)
			var15 = "????";

		if (InventoryMenu.dragIndex == 1) {
			this.wrappedLines = GameScreen.wrapText(var15, var13[0] - var10 - 10, false, 0, true);
			var4 = var13[1] - var14;
			// Starting offset that centres two lines vertically: (height - 2*lineHeight)/2 + 2.
			// The loop is in practice bounded by wrappedLines.length.
			int var5 = (var13[1] - var14 - this.painter.lineHeight * 2) / 2 + 2;

			for (int var6 = 0; var6 < var4 && var6 < this.wrappedLines.length; ++var6) {
				GameScreen.drawTwoToneText(this.wrappedLines[var6],
						GameScreen.screenWidth / 2 - (var13[0] - var10) / 2 + 5 + 1, var14 + var5 - this.scrollOffset, var1,
						16777215, 0, 20);
				var5 += this.painter.lineHeight;
			}

			// Auto-scroll runs only when more than two lines exist and no popup is open.
			if (this.wrappedLines.length > 2 && this.pendingAction == 0) {
				++this.scrollTicks;
				if (this.scrollTicks > this.painter.lineHeight) {
					if (this.scrollTicks <= this.painter.lineHeight * 2) {
						++this.scrollOffset;
					} else {
						this.scrollTicks = 0;
					}
				}

				// Wraps back to the start after (n-2)*lineHeight pixels. With 4 lines and a
				// lineHeight of 20, that is after 40 px.
				if (this.scrollOffset > (this.wrappedLines.length - 2) * this.painter.lineHeight) {
					this.scrollTicks = 0;
					this.scrollOffset = 0;
				}
			}
		}

		// The cursor bobs by 1..3 px from timers[0]/2 % 3 + 1. It stays at 1 while a popup is
		// open.
		if (var8 != -1 && var9 != -1 && InventoryMenu.dragIndex == 1) {
			int var20 = 1;
			if (this.pendingAction == 0)
				var20 = this.game.timers[0] / 2 % 3 + 1;

			painter.drawFrame(var1, painter.skillSprites, var8 + var20, var9 + var20, 5, 2, null);
		}

		// Full-screen clip, so popups are not cut off by the panels' clips.
		var1.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (this.pendingAction == 1) {
			// pendingAction 1 shows five hotbar slots 40 px apart, each with its assigned icon
			// from skillIndices and the label texts[55+i]. This geometry must match the findCell
			// grid in handleInput.
			painter.drawPanel(var1, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 45, 250, 90, 15196085, 16, 16, 1, 5, 3);

			for (var4 = 0; var4 < 5; ++var4) {
				var10 = (short) (GameScreen.screenWidth / 2 - 120 + 40 + var4 * 40);
				var14 = (short) (GameScreen.screenHeight / 2 - 45 + 25);
				painter.drawFrame(var1, painter.skillSprites, var10, var14, 8, 31, null);
				if (this.game.state.skillIndices[var4] != -1)
					this.game.screen.drawFrame(var1, this.game.screen.skillSprites, var10, var14, 8,
							this.game.state.skillIndices[var4], null);

				GameScreen.drawTwoToneText(this.game.texts[var4 + 55],
						var10 - GameScreen.font.stringWidth(this.game.texts[var4 + 55]) / 2, var14 + 15, var1, 16777215, 0, 20);
				if (var4 == this.cursorX) {
					int var17 = this.game.timers[0] / 2 % 3 + 1;
					painter.drawFrame(var1, painter.skillSprites, var10 + var17, var14 + var17, 5, 2, null);
				}
			}

			this.drawArrows(var1, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 45, 3);
		}

		if (this.pendingAction == 2) {
			// pendingAction 2 shows 240/lineHeight lines per page. An up arrow appears when
			// textPage > 0 and a down arrow when lines remain below the page.
			painter.drawPanel(var1, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 125, 250, 250, 15196085, 16, 16, 1, 5, 3);
			GameScreen.readVectorValue(this.painter.skillDefs, this.scrollX + 10 * this.game.page, 7, 0,
					var12, false);
			// Full-text popup wraps at 230 pixels, as the paging in handleInput does.
			String[] var16 = GameScreen.wrapText(this.getSkillName(this.scrollX) + ": \n" + var12[0], 230, false, 0, true);
			MessageBox.of(this.game).render(var1, GameScreen.screenWidth / 2 - 120 + 5, GameScreen.screenHeight / 2 - 125 + 5,
					250, 245, var16, this.textPage, null, 16777215, 0, false);
			var4 = 240 / this.painter.lineHeight;
			if (this.textPage > 0) {
				painter.drawFrame(var1, painter.arrowSheet, GameScreen.screenWidth / 2 - 15,
						GameScreen.screenHeight / 2 + 125 - 15, 4, 2, null);
			}

			if (this.textPage + var4 < var16.length) {
				painter.drawFrame(var1, painter.arrowSheet, GameScreen.screenWidth / 2 + 5,
						GameScreen.screenHeight / 2 + 125 - 15, 4, 3, null);
			}

			this.drawArrows(var1, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 125, 2);
		}

		if (this.pendingAction == 3) {
			// The action list is 30 px per entry plus 30 px. Each statValues entry is both the
			// sprite frame and the action code (1, 3 or 10).
			short var18 = (short) (30 * (this.statValues.length + 1));
			painter.drawPanel(var1, GameScreen.screenWidth / 2 - 80 - 5, GameScreen.screenHeight / 2 - var18 / 2, 170, var18, 15196085, 16, 16, 1, 5, 3);
			this.drawArrows(var1, GameScreen.screenWidth / 2 - 80, GameScreen.screenHeight / 2 + var18 / 2, 3);

			for (var4 = 0; var4 < this.statValues.length; ++var4) {
				painter.drawFrame(var1, painter.skillSprites, GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2 - var18 / 2 + 5 + 3 + var4 * 30, 22, this.statValues[var4], null);
				if (var4 == this.focusIndex) {
					int var21 = this.game.timers[0] / 2 % 3 + 1;
					painter.drawFrame(var1, painter.skillSprites, GameScreen.screenWidth / 2 + 6 + var21,
							GameScreen.screenHeight / 2 - var18 / 2 + 5 + var4 * 30 + var21 + 10, 5, 2, null);
				}
			}
		}

		// Layout slot 1 places the arrows, mirrored to the right edge.
		short[] var19 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2,
				GameScreen.screenHeight / 2, this.selectedSlot, 1);
		this.drawArrows(var1, GameScreen.screenWidth - var19[0], var19[1], 4);
		this.drawArrows(var1, GameScreen.screenWidth - var19[0], var19[1], 1);
		// The dirty flag is cleared after drawing, and handleInput sets bit 0 again.
		this.game.dirty = 0;
	}

	/**
	 * var1 is a key code. var2 is a packed pointer position, or 0 when there was no tap. A tap is
	 * turned into a key code first, and the switch below handles both input kinds the same way.
	 * Taps are ignored while hintOneActive or players is set.
	 */
	final void handleInput(int var1, int var2) {
		if (!this.game.state.hintOneActive && !this.game.state.players) {
			this.painter.clearButtons();
			if (var2 != 0) {
				// x sits in the high 16 bits and y in the low 16. For example, 0x00C80064 gives x
				// 200 and y 100.
				int var3 = var2 >> 16;
				int var4 = var2 & '\uffff';
				this.painter.resetPointer();

				short[] var5 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2, this.selectedSlot, 0);
				short var6 = var5[0];
				int var7 = var5[1];
				var5 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2, this.selectedSlot, 1);
				// Buttons 0 and 1 are the soft keys -6 and -7, placed next to layout slots 0 and
				// 1.
				painter.setButton(0, var6, var5[1] - 40, 40, 40, -6);
				painter.setButton(1, var5[0] - 50, var7, 50, 50, -7);

				var1 = painter.findButton(var3, var4);
				this.selectAtPoint(var3, var4);
				// In the overview, one large button over the page turns any other tap into -6,
				// which opens the tree.
				if (InventoryMenu.dragIndex == 0) {
					painter.setButton(2, GameScreen.screenWidth / 2 - 240, GameScreen.screenHeight / 2 - 110, 480, 270, -6);
					var1 = painter.findButton(var3, var4);
				} else if (this.pendingAction == 0) {
					this.scrollOffset = 0;
					this.scrollTicks = 0;
					boolean var8 = false;
					// On a tap that is not a soft key, each icon is tested against a 30x30 square.
					// Tapping the selected icon again becomes 53 (confirm), and tapping another
					// icon selects it.
					if (var1 == 0) {
						int[] var11 = new int[4];

						for (int var9 = 0; var9 < 10; ++var9) {
							short[] var10 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2,
									GameScreen.screenHeight / 2, this.selectedSlot, var9 + 4);
							var11[0] = var10[0] - 15;
							var11[1] = var10[1] - 15;
							var11[2] = var10[0] + 15;
							var11[3] = var10[1] + 15;
							if (GameScreen.inRect(var11, var3, var4)) {
								if (var9 == this.scrollX) {
									var1 = 53;
								} else {
									this.scrollOffset = 0;
								}

								this.scrollX = (short) var9;
								var8 = true;
							}
						}
					}

					// When no icon was hit, the reset button at slot 16 may map the tap to key 48.
					if (!var8) {
						short[] var12 = painter.getSlotPosition(null, painter.slotLayout, GameScreen.screenWidth / 2,
								GameScreen.screenHeight / 2, this.selectedSlot, 16);
						painter.setButton(2, var12[0] - 8, var12[1] - 4, 80, 24, 48);
						var1 = painter.findButton(var3, var4);
					}
				} else if (this.pendingAction == 3) {
					// handleMenuTap turns the tap into a key code for the action list.
					var1 = this.handleMenuTap(var3, var4);
				} else if (this.pendingAction == 1) {
					short var13 = (short) (GameScreen.screenWidth / 2 - 120 + 40);
					short var15 = (short) (GameScreen.screenHeight / 2 - 45 + 25);
					painter.resetPointer();
					painter.setButton(0, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 45 - 40, 40, 40, -6);
					painter.setButton(1, GameScreen.screenWidth / 2 + 120 - 40, GameScreen.screenHeight / 2 + 45 - 40,
							40, 40, -7);

					var1 = painter.findButton(var3, var4);
					int var16;
					// This is a 1x5 grid of 40x40 cells starting 20 px left of and above the first
					// slot centre. Tapping the cell already selected confirms it.
					if ((var16 = GameScreen.findCell(var3, var4, 1, 5, var13 - 20, var15 - 20,
							40, 40, 0, 0)) != -1) {
						if (var16 == this.cursorX) {
							var1 = 53;
						}

						this.cursorX = (short) var16;
					}
				} else if (this.pendingAction == 2) {
					// The paging buttons send 50 and 56 as if those keys were pressed, and the
					// close button sends -7.
					painter.resetPointer();
					painter.setButton(0, (GameScreen.screenWidth >> 1) - 18,
							GameScreen.screenHeight / 2 + 125 - 27, 21, 21, 50);
					painter.setButton(1, (GameScreen.screenWidth >> 1) + 2,
							GameScreen.screenHeight / 2 + 125 - 27, 21, 21, 56);
					painter.setButton(2, GameScreen.screenWidth / 2 + 120 - 40,
							GameScreen.screenHeight / 2 + 125 - 40, 40, 40, -7);
					var1 = painter.findButton(var3, var4);
				}
			}
		}

		switch (var1) {
			case 48:
				if (InventoryMenu.dragIndex != 0) {
					// Reset: after confirmation it costs 10000 gold. It refunds every level as
					// skill points and takes back the fixed bonuses that learning skills 8, 18, 28
					// and 29 gave.
					if (this.pendingAction == 0
							&& MessageBox.of(this.game).confirm("C\u00f3 hay kh\u00f4ng t\u1ed1n hao 10000 kim tr\u1ecdng \u0111\u01b0a k\u1ef9 n\u0103ng \u0111\u1ebfm?", 0)) {
						if (this.game.state.gold >= 10000) {
							this.game.state.gold -= 10000;
							int var14 = 0;

							for (int var19 = 0; var19 < this.game.state.skills.length; ++var19) {
								var14 += this.game.state.skills[var19][1];
							}

							this.game.state.skillPoints += var14;
							// The bonuses are undone before the levels are zeroed below, because
							// their size is read from those levels.
							if (this.game.state.skills[8][1] > 0) {
								this.game.state.attrs[8] -= 5 * this.game.state.skills[8][1];
							}

							if (this.game.state.skills[18][1] > 0) {
								this.game.state.attrs[24] -= 5 * this.game.state.skills[18][1];
							}

							if (this.game.state.skills[28][1] > 0) {
								this.game.state.attrs[7] -= 5 * this.game.state.skills[28][1];
							}

							if (this.game.state.skills[29][1] > 0) {
								this.game.state.hp[1] -= 100 * this.game.state.skills[29][1];
								// Current hp is clamped so it never exceeds the lowered maximum.
								if (this.game.state.hp[0] > this.game.state.hp[1])
									this.game.state.hp[0] = this.game.state.hp[1];
							}

							// All levels are zeroed, and the first six entries of skillIndices are
							// cleared to -1.
							for (int var20 = 0; var20 < this.game.state.skills.length; ++var20) {
								this.game.state.skills[var20][1] = 0;
							}

							for (int var21 = 0; var21 < 6; ++var21) {
								this.game.state.skillIndices[var21] = -1;
							}

							MessageBox.of(this.game).show(this.game.texts[90], null, 2);
						} else {
							MessageBox.of(this.game).show("Ti\u1ec1n t\u00e0i kh\u00f4ng \u0111\u1ee7", null, 2);
						}
					}
				}

				this.painter.resetInput();
				break;
			case -1:
			case 50:
			case -2:
			case 56:
			case 52:
			case 54:
			case -4:
			case -3:
				// In the overview, keys -3, -4, 52 and 54 change the page through openPage, while
				// -2 and 56 enter the tree at slot 2.
				if (InventoryMenu.dragIndex == 0) {
					if (var1 == -4 || var1 == -3 || var1 == 52 || var1 == 54) {
						this.openPage(var1, InventoryMenu.selectedSlot);
					}

					if (var1 == -2 || var1 == 56) {
						this.scrollOffset = 0;
						this.scrollTicks = 0;
						InventoryMenu.dragIndex = 1;
						this.scrollX = 2;
					}
				} else {
					byte var6;
					String[] var7;
					if (this.pendingAction == 0) {
						this.scrollOffset = 0;
						this.scrollTicks = 0;
						var7 = new String[] { "" };
						// Column 6 of row scrollX holds four slash-separated neighbour slots, one
						// for each pair of direction keys. When it is empty the selection stays as
						// it is.
						GameScreen.readVectorValue(this.painter.skillDefs, this.scrollX, 6, 0, var7, false);
						if (!var7[0].equals("")) {
							var7 = GameScreen.splitString(var7[0], '/');
							if (var1 == -2 || var1 == 56) {
								var6 = 0;
							} else if (var1 != -4 && var1 != 54) {
								if (var1 == -1 || var1 == 50) {
									var6 = 2;
								} else {
									var6 = 3;
								}
							} else {
								var6 = 1;
							}

							// For example, with "3/5/0/1", key -4 selects index 1 and moves to
							// slot 5.
							this.scrollX = (short) Integer.parseInt(var7[var6]);
						}
					} else if (this.pendingAction == 1) {
						// Moves the hotbar cursor with wrap-around over the five slots.
						this.cursorX = (byte) GameScreen.wrapCursor(this.cursorX, 5, var1, 1);
					} else if (this.pendingAction == 2) {
						var7 = new String[] { "" };
						GameScreen.readVectorValue(this.painter.skillDefs, this.scrollX + 10 * this.game.page, 7, 0, var7, false);
						String[] var18 = GameScreen.wrapText(this.getSkillName(this.scrollX) + ": \n"
								+ var7[0], 230, false, 0, true);
						// The range is lines - perPage + 1, so the last position ends on the last
						// line. With 15 lines and 12 per page, textPage runs 0..3. Text that fits
						// on one page is not paged.
						int var17 = 240 / this.painter.lineHeight;
						if (var18.length > var17) {
							this.textPage = GameScreen.wrapCursor(this.textPage, var18.length - var17 + 1,
									var1, 2);
						}
					} else if (this.pendingAction == 3) {
						this.focusIndex = (byte) GameScreen.wrapCursor(this.focusIndex, this.statValues.length, var1, 2);
					}
				}

				this.painter.resetInput();
				break;
			case -6: // OK/決定
			case -5:
			case 53:
				// Confirm in the overview enters the tree at slot 2, the same as the down keys.
				if (InventoryMenu.dragIndex == 0) {
					this.scrollOffset = 0;
					this.scrollTicks = 0;
					InventoryMenu.dragIndex = 1;
					this.scrollX = 2;
				} else if (this.pendingAction == 0) {
					// Only a skill whose column 5 is 1 opens the action list. The marked flags are
					// gathered into statValues in ascending order, so flags 1, 3 and 10 give {1,
					// 3, 10}, and focusIndex picks one.
					if (this.game.state.skills[this.scrollX + 10 * this.game.page][5] == 1) {
						byte var9 = 0;
						this.flags[1] = 1;
						// The equip action is offered only when skillClass of the skill is not 1;
						// learn (1) and read (10) are always offered.
						if (AutoBattler.skillClass((byte) (this.scrollX + 10 * this.game.page)) != 1)
							this.flags[3] = 1;
						this.flags[10] = 1;

						for (int var6 = 0; var6 < this.flags.length; ++var6) {
							if (this.flags[var6] == 1)
								++var9;
						}

						this.statValues = new byte[var9];
						byte var7 = 0;

						for (int var10 = 0; var10 < this.flags.length; ++var10) {
							if (this.flags[var10] == 1) {
								this.statValues[var7] = (byte) var10;
								++var7;
							}
						}

						this.pendingAction = 3;
					} else {
						MessageBox.of(this.game).show("N\u00ean k\u1ef9 n\u0103ng ch\u01b0a m\u1edf ra", null, 2);
					}
				} else if (this.pendingAction == 1) {
					// Assigns the skill to hotbar slot cursorX, then clears the same skill from
					// every other slot so it appears only once.
					this.game.state.skillIndices[this.cursorX] = (byte) (this.scrollX + 10 * this.game.page);

					for (int var12 = 0; var12 < 6; ++var12) {
						if (var12 != this.cursorX
								&& this.scrollX + 10 * this.game.page == this.game.state.skillIndices[var12]) {
							this.game.state.skillIndices[var12] = -1;
						}
					}

					this.cursorX = 0;
					this.pendingAction = 0;
				} else if (this.pendingAction == 3) {
					// Dispatches on the chosen flag index.
					switch (this.statValues[this.focusIndex]) {
						case 1:
							int var6 = 1;
							String[] var8 = new String[] { "" };
							// Column 10 holds up to three '%'-separated "skill/level"
							// requirements, and a skill of -1 means no requirement. For example,
							// "3/2%-1/0" requires skill 3 at level 2 or higher. Any unmet
							// requirement sets var6 to 0.
							GameScreen.readVectorValue(this.painter.skillDefs, this.scrollX + 10 * this.game.page,
									10, 0, var8, false);
							byte var31 = (byte) GameScreen.readVectorValue(this.game.screen.skillDefs, this.scrollX + 10 * this.game.page, 9, 0, null, false);
							var8 = GameScreen.splitString(var8[0], '%');
							String[] var18;
							String[] var30 = (var18 = GameScreen.splitString(var8[0], '/'));
							if (Integer.parseInt(var18[0]) != -1
									&& this.game.state.skills[Integer.parseInt(var30[0])][1] < Integer
									.parseInt(var30[1])) {
								var6 = 0;
							}

							if (var8.length > 1) {
								var30 = (var18 = GameScreen.splitString(var8[1], '/'));
								if (Integer.parseInt(var18[0]) != -1
										&& this.game.state.skills[Integer.parseInt(var30[0])][1] < Integer
										.parseInt(var30[1])) {
									var6 = 0;
								}
							}

							if (var8.length > 2) {
								var30 = (var18 = GameScreen.splitString(var8[2], '/'));
								if (Integer.parseInt(var18[0]) != -1
										&& this.game.state.skills[Integer.parseInt(var30[0])][1] < Integer
										.parseInt(var30[1])) {
									var6 = 0;
								}
							}

							// Learning needs the requirements met, a level below the column-9
							// maximum, and a spare point. It copies definition column 1 into slot
							// 3 and column 4 into slots 2 and 4, and skills 8, 18, 28 and 29 add
							// the bonuses that reset removes.
							if (var6 != 0) {
								if (this.game.state.skills[this.scrollX + 10 * this.game.page][1] < var31) {
									if (this.game.state.skillPoints > 0) {
										this.game.state.skills[this.scrollX + 10 * this.game.page][1]++;
										--this.game.state.skillPoints;
										this.game.state.skills[this.scrollX + 10 * this.game.page][3] =
												(byte) GameScreen.readVectorValue(
														this.game.screen.skillDefs,
														this.scrollX + 10 * this.game.page,
														1, 0, null, false);
										byte var43 =
												(byte) GameScreen.readVectorValue(
														this.game.screen.skillDefs,
														this.scrollX + 10 * this.game.page,
														4, 0, null, false);
										byte[] var45 = this.game.state.skills[this.scrollX + 10 * this.game.page];
										this.game.state.skills[this.scrollX + 10 * this.game.page][2] = var43;
										var45[4] = var43;
										if (this.scrollX + 10 * this.game.page == 8) {
											this.game.state.attrs[8] += 5;
										}

										if (this.scrollX + 10 * this.game.page == 18) {
											this.game.state.attrs[24] += 5;
										}

										if (this.scrollX + 10 * this.game.page == 28) {
											this.game.state.attrs[7] += 5;
										}

										if (this.scrollX + 10 * this.game.page == 29) {
											this.game.state.hp[1] += 100;
										}
									} else {
										// The number 1 is appended to texts[93].
										MessageBox.of(this.game).show(
												this.game.texts[93] + 1,
												null, 2);
									}
								} else {
									MessageBox.of(this.game).show(this.game.texts[94], null, 2);
								}
							} else {
								MessageBox.of(this.game).show("C\u1ea7n gia m\u00e3n hai c\u00e1i chi nh\u00e1nh k\u1ef9 n\u0103ng", null, 2);
							}

							// Every outcome returns to the tree and clears the flags, so the next
							// action list is rebuilt.
							this.pendingAction = 0;
							this.clearFlags();
							break;
						case 3:
							// A hotbar slot can be assigned only to a skill with at least one
							// level. This opens popup 1.
							if (this.game.state.skills[this.scrollX + 10 * this.game.page][1] > 0) {
								this.focusIndex = 0;
								this.pendingAction = 1;
							} else {
								MessageBox.of(this.game).show(this.game.texts[96], null, 2);
							}

							this.clearFlags();
							break;
						case 10:
							// Reading opens popup 2 at its first line.
							this.textPage = 0;
							this.focusIndex = 0;
							this.pendingAction = 2;
							this.clearFlags();
					}
				}

				this.painter.resetInput();
				break;
			case -7:
				// Back from the tree with no popup returns to the overview. Back from the overview
				// deactivates the screen and returns early, which skips the state update at the
				// end. Back from a popup closes it.
				if (InventoryMenu.dragIndex == 1 && this.pendingAction == 0) {
					InventoryMenu.dragIndex = 0;
					this.scrollOffset = 0;
					this.scrollTicks = 0;
					this.scrollX = 0;
				} else {
					switch (this.pendingAction) {
						case 0:
							this.game.active = false;
							this.scrollOffset = 0;
							this.scrollTicks = 0;
							this.scrollX = 0;
							this.reset();
							return;
						case 1:
							this.cursorX = 0;
							this.pendingAction = 0;
							break;
						case 2:
							this.pendingAction = 0;
							break;
						case 3:
							this.focusIndex = 0;
							this.clearFlags();
							this.pendingAction = 0;
					}
				}

				this.painter.resetInput();
				break;
		}

		// Every input that gets here forces selectedSlot to 2 and sets dirty bit 0 so the next
		// frame redraws.
		InventoryMenu.selectedSlot = 2;
		this.game.dirty = (byte) (this.game.dirty | 1);
	}

	/**
	 * スキル名を取得する
	 */
	private String getSkillName(int skillIndex) {
		// readVectorValue fills the one-element array. skillIndex is relative to the page, and the
		// current page offset is added to it.
		String[] buf = new String[] { "" };
		// Column 0 (名前) を読み取る
		GameScreen.readVectorValue(
				this.painter.skillDefs,
				skillIndex + 10 * this.game.page,
				0, 0, buf, false);

		return buf[0];
	}
}
