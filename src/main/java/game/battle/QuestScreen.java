/*
 * Shows either a journal of listed quests or a single offered quest, inside the inventory menu
 * framework. If the game has no offered quest (-1), the constructor collects every slot in state 1
 * or 2 into a list of titles; otherwise it shows the offered slot. In both cases buildLines turns
 * the chosen quest's text into wrapped hint lines in menuLabels. render draws an upper frame for
 * titles and a lower frame for those lines. handleInput maps keys, or pointer taps turned into
 * keys, to cursor moves, scrolling, accepting an offer or closing. The static InventoryMenu fields
 * lastMode, dragIndex and selectedSlot carry the mode and whether keys act inside the screen
 * (dragIndex 1) or go to openPage (0).
 */
package game.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class QuestScreen extends InventoryMenu {
    /**
     * Titles of the listed quests, each the first line of that quest's text; null when nothing is
     * listed, and never assigned in offer mode.
     */
    private String[] itemNames;
    /**
     * Slot index of each entry in itemNames, in the same order, so the quest under cursorX can
     * have its hint lines rebuilt.
     */
    private byte[] itemIndexes;
    /**
     * Index of the title drawn in the first of the two visible rows; handleInput sets it to
     * cursorX - 1 whenever the cursor moves past the first title.
     */
    private int scrollOffset;

    public QuestScreen(GameContext game) {
        super(game);
        // Number of hint rows that fit: the span between sprite points 4 and 5, less 8 pixels of
        // padding, divided by the line height. For example, a 68-pixel span with 20-pixel lines
        // gives 3 rows.
        this.cursorIndex = (short)((this.measureSpan(InventoryMenu.selectedSlot, 4, InventoryMenu.selectedSlot, 5, true) - 8) / this.painter.lineHeight);
        short[] textArea = this.painter.getSpritePoint((short[])null, this.painter.spriteData, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 2);
        // Wrap width for hint text: the screen width minus the x of point 2 taken on both sides,
        // minus 10. A 240-wide screen with a 20-pixel margin gives 190.
        this.lastTab = (short)(GameScreen.screenWidth - (textArea[0] << 1) - 10);

        int count;
        // tabIndex counts the quests in state 1 or 2 and later bounds cursor wrapping; it adds to
        // whatever value the field already holds.
        for(count = 0; count < this.game.slots.length; ++count) {
            if (this.game.slots[count][0] == 1 || this.game.slots[count][0] == 2) {
                ++this.tabIndex;
            }
        }

        // Stores offeredQuest into lastMode and tests it in one step. A value of -1 opens the list
        // view.
        if ((InventoryMenu.lastMode = this.game.offeredQuest) == -1) {
            count = 0;

            int idx;
            for(idx = 0; idx < this.game.slots.length; ++idx) {
                if (this.game.slots[idx][0] == 1 || this.game.slots[idx][0] == 2) {
                    // After this loop offsetX holds the slot of the last listed quest.
                    this.offsetX = (short)idx;
                    ++count;
                }
            }

            // With no listed quest both arrays stay null; render then shows the empty message and
            // handleInput skips rebuilding lines.
            if (count != 0) {
                this.itemNames = new String[count];
                this.itemIndexes = new byte[count];
                idx = 0;

                int i;
                for(i = 0; i < this.game.slots.length; ++i) {
                    if (this.game.slots[i][0] == 1 || this.game.slots[i][0] == 2) {
                        // Quest texts start at texts[18]; only the first newline-separated line,
                        // the title, goes into the list.
                        this.itemNames[idx] = GameScreen.splitString(this.painter.texts[i + 18], '\n')[0];
                        this.itemIndexes[idx] = (byte)i;
                        ++idx;
                    }
                }

                // Builds hint lines for the quest under cursorX, using whatever value that field
                // already holds.
                this.buildLines(this.itemIndexes[this.cursorX], this.lastTab);
            } else {
                this.itemNames = null;
                this.itemIndexes = null;
            }
        } else {
            // Offer mode repeats the same row count and wrap width, then builds lines for the
            // offered slot itself.
            this.cursorIndex = (short)((this.measureSpan(InventoryMenu.selectedSlot, 4, InventoryMenu.selectedSlot, 5, true) - 8) / this.painter.lineHeight);
            textArea = this.painter.getSpritePoint((short[])null, this.painter.spriteData, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 2);
            this.lastTab = (short)(GameScreen.screenWidth - (textArea[0] << 1) - 10);
            this.buildLines(InventoryMenu.lastMode, this.lastTab);
        }

    }

    /**
     * Draws the current mode, then clears dirtyFlags; handleInput sets bit 1 again after each key
     * it handles without returning early.
     */
    final void render(Graphics g) {
        this.drawSelector(g, InventoryMenu.selectedSlot, 0);
        int cursorXPx = -1;
        int cursorYPx = -1;
        short[] p = this.painter.getSpritePoint((short[])null, this.painter.spriteData, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 2);
        short rightX = p[0];
        short leftY = p[1];
        p = this.painter.getSpritePoint((short[])null, this.painter.spriteData, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 3);
        short rightY = p[1];
        // The upper frame runs from sprite point 2 down to the y of point 3, trimmed by the same
        // margin on both sides so it stays centred.
        this.painter.drawFrame(g, rightX, leftY, GameScreen.screenWidth - (rightX << 1), rightY - leftY, 16771517, 12, 12, 1, 5, 1);
        p = this.painter.getSpritePoint((short[])null, this.painter.spriteData, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 4);
        short hintX = p[0];
        short hintY = p[1];
        p = this.painter.getSpritePoint((short[])null, this.painter.spriteData, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 5);
        short cornerX = p[0];
        short cornerY = p[1];
        // The lower frame, which holds the hint lines, runs from point 4 to the y of point 5.
        this.painter.drawFrame(g, hintX, hintY, GameScreen.screenWidth - (hintX << 1), p[1] - hintY, 16771517, 12, 12, 1, 5, 1);
        if (InventoryMenu.lastMode == -1) {
            if (this.itemNames != null) {
                // only two quest names are visible at a time, starting at scrollOffset
                for(int row = 0; row < this.itemNames.length; ++row) {
                    if (row <= 1) {
                        this.painter.drawSprite(g, this.painter.spriteData, rightX + 5 + 10, leftY + 4 + row * this.painter.lineHeight + 9, 12, 0, (short[])null);
                        GameScreen.drawTwoToneText(this.itemNames[row + this.scrollOffset], rightX + 28, leftY + 4 + row * this.painter.lineHeight, g, 16777215, 0, 20);
                        // Records where the hand cursor goes. Both values stay -1 when the
                        // selected title is not in the two visible rows, and then no cursor is
                        // drawn.
                        if (row + this.scrollOffset == this.cursorX) {
                            cursorXPx = GameScreen.screenWidth / 2 - 50;
                            cursorYPx = leftY + row * this.painter.lineHeight + 10 + 2;
                        }
                    }
                }

                // Title arrows appear only while dragIndex is 1 and more than one title exists.
                // The left one hides on the first title and the right one on the last.
                if (InventoryMenu.dragIndex == 1 && this.itemNames.length > 1) {
                    if (this.cursorX > 0) {
                        this.painter.drawSprite(g, this.painter.arrowSheet, (GameScreen.screenWidth >> 1) - 15, rightY - 14, 4, 2, (short[])null);
                    }

                    if (1 + this.cursorX < this.itemNames.length) {
                        this.painter.drawSprite(g, this.painter.arrowSheet, (GameScreen.screenWidth >> 1) + 5, rightY - 14, 4, 3, (short[])null);
                    }
                }
            } else {
                // Centred placeholder text, shown when no quest is listed.
                GameScreen.drawTwoToneText("Chưa có nhiệm vụ", GameScreen.screenWidth / 2 - GameScreen.font.stringWidth("Chưa có nhiệm vụ") / 2, leftY + 4 + (rightY - leftY) / 2 - GameScreen.font.getHeight() / 2, g, 16777215, 0, 20);
            }

            int lineStep = this.painter.lineHeight;
            short rows = this.cursorIndex;
            int textY = hintY + 4;
            if (this.menuLabels != null) {
                int index;
                // Draws at most cursorIndex hint lines starting at scrollX, and stops early at the
                // end of menuLabels.
                for(int line = 0; line < rows && (index = line + this.scrollX) < this.menuLabels.length; ++line) {
                    GameScreen.drawTwoToneText(this.menuLabels[index], hintX + 5, textY, g, 16777215, 0, 20);
                    textY += lineStep;
                }
            }

            if (InventoryMenu.dragIndex == 1) {
                if (cursorXPx != -1 && cursorYPx != -1) {
                    // bob alternates between 0 and 1 every four ticks, nudging the cursor
                    // diagonally by one pixel.
                    int bob = this.game.frameTicks[0] / 4 % 2;
                    this.painter.drawSprite(g, this.painter.cursorSheet, cursorXPx + bob, cursorYPx + bob, 5, 2, (short[])null);
                }

                // arrowBob cycles 1, 2, 3 every two ticks; the up and down arrows shift in
                // opposite directions around their base positions.
                int arrowBob = 1 + this.game.frameTicks[0] / 2 % 3;
                if (this.scrollX > 0) {
                    this.painter.drawSprite(g, this.painter.arrowSheet, cornerX - 24 - arrowBob, cornerY - 7, 4, 0, (short[])null);
                }

                // The lower arrow shows while lines remain below the window. For example, with 5
                // lines, 3 rows and scrollX 1, 1+3<5 shows it.
                if (this.menuLabels != null && this.scrollX + rows < this.menuLabels.length) {
                    this.painter.drawSprite(g, this.painter.arrowSheet, cornerX - 28 + arrowBob, cornerY - 7, 4, 1, (short[])null);
                }
            }

            p = this.painter.getSpritePoint((short[])null, this.painter.spriteData, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 1);
            // Arrow placement mirrors point 1 horizontally; list mode passes 4 where offer mode
            // passes 1.
            this.drawArrows(g, GameScreen.screenWidth - p[0], p[1], 4);
        } else {
            // In offer mode the title comes from texts[18 + lastMode], and the hint lines below
            // use the same scrollX window as list mode.
            String[] parts = GameScreen.splitString(this.painter.texts[18 + InventoryMenu.lastMode], '\n');
            GameScreen.drawTwoToneText(parts[0], rightX + 5, leftY + 4, g, 16777215, 0, 20);
            int lineStep = this.painter.lineHeight;
            short rows = this.cursorIndex;
            int textY = hintY + 4;
            if (this.menuLabels != null) {
                for(int line = 0; line < rows; ++line) {
                    int index = line + this.scrollX;
                    if (index >= this.menuLabels.length) {
                        break;
                    }

                    GameScreen.drawTwoToneText(this.menuLabels[index], hintX + 5, textY, g, 16777215, 0, 20);
                    textY += lineStep;
                }
            }

            // Here the scroll arrows do not depend on dragIndex, and they sit higher and further
            // left than in list mode.
            int arrowBob = 1 + this.game.frameTicks[0] / 2 % 3;
            if (this.scrollX > 0) {
                this.painter.drawSprite(g, this.painter.arrowSheet, cornerX - 55 - arrowBob, cornerY - 17, 4, 0, (short[])null);
            }

            if (this.menuLabels != null && this.scrollX + rows < this.menuLabels.length) {
                this.painter.drawSprite(g, this.painter.arrowSheet, cornerX - 50 + arrowBob, cornerY - 17, 4, 1, (short[])null);
            }

            p = this.painter.getSpritePoint((short[])null, this.painter.spriteData, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 1);
            this.drawArrows(g, GameScreen.screenWidth - p[0], p[1], 1);
        }

        this.game.dirtyFlags = 0;
    }

    /**
     * key may be replaced by the code of the hit box under the pointer before the switch runs, so
     * taps and keys share one path.
     */
    final void handleInput(int key, int pointer) {
        // Pointer hit-testing is skipped while menuScreen.players is set, but the key passed in is
        // still processed below.
        if (!this.game.menuScreen.players) {
            this.painter.clearButtons();
            if (pointer != 0) {
                // pointer packs x in the high 16 bits and y in the low 16 bits
                int x = pointer >> 16;
                int y = pointer & '\uffff';
                this.painter.resetPointer();
                short[] p = this.painter.getSpritePoint((short[])null, this.painter.spriteData, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 0);
                short leftX = p[0];
                short leftY = p[1];
                p = this.painter.getSpritePoint((short[])null, this.painter.spriteData, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 1);
                // Two corner boxes yield -6 and -7, which the switch below handles exactly like
                // those keys.
                this.painter.setButton(0, leftX, p[1] - 40, 40, 40, -6);
                this.painter.setButton(1, p[0] - 50, leftY, 50, 50, -7);
                // In list mode a tap first goes through selectAtPoint, before any box is tested.
                if (InventoryMenu.lastMode == -1) {
                    this.selectAtPoint(x, y);
                }

                // With dragIndex 0, a 480 by 270 box around the screen centre yields -6, which
                // enters the screen.
                if (InventoryMenu.dragIndex == 0) {
                    this.painter.setButton(2, GameScreen.screenWidth / 2 - 240, GameScreen.screenHeight / 2 - 110, 480, 270, -6);
                    key = this.painter.findButton(x, y);
                } else {
                    p = this.painter.getSpritePoint((short[])null, this.painter.spriteData, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 3);
                    // With dragIndex 1, small boxes under the upper frame yield 50 and 56 for the
                    // title arrows, and boxes near point 5 yield 52 and 54 for hint scrolling.
                    this.painter.setButton(2, (GameScreen.screenWidth >> 1) - 18, p[1] - 27, 21, 21, 50);
                    this.painter.setButton(3, (GameScreen.screenWidth >> 1) + 2, p[1] - 27, 21, 21, 56);
                    p = this.painter.getSpritePoint((short[])null, this.painter.spriteData, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 5);
                    // Uses the same phase formula as arrowBob in render, so these two boxes shift
                    // with the animated arrows.
                    short offset = (short)(1 + this.game.frameTicks[0] / 2 % 3);
                    this.painter.setButton(4, p[0] - 75 + offset, p[1] - 29, 21, 21, 52);
                    this.painter.setButton(5, p[0] - 50 - offset, p[1] - 29, 21, 21, 54);
                    key = this.painter.findButton(x, y);
                }
            }
        }

        switch(key) {
            // In list mode with dragIndex 1, this drops back to dragIndex 0 and zeroes every
            // cursor and scroll. With dragIndex 0 it closes the journal, clears the offer and
            // returns before the redraw flag is set. In offer mode it only clears input.
            case -7:
                if (InventoryMenu.dragIndex == 1) {
                    if (InventoryMenu.lastMode == -1) {
                        InventoryMenu.dragIndex = 0;
                        this.scrollX = 0;
                        this.focusIndex = 0;
                        this.cursorX = 0;
                        this.scrollOffset = 0;
                    }
                } else if (InventoryMenu.lastMode == -1) {
                    this.game.questOpen = false;
                    this.scrollX = 0;
                    this.game.offeredQuest = -1;
                    this.reset();
                    return;
                }

                this.painter.resetInput();
                break;
            case -6:
            case -5:
            case 53:
                // With dragIndex 0 this enters the screen at the first title. Acceptance in offer
                // mode needs dragIndex 1 first: it then sets the slot's state to 1, which lists it
                // in the journal, clears the offer and returns.
                if (InventoryMenu.dragIndex == 0) {
                    this.cursorX = 0;
                    if (this.itemNames != null) {
                        this.buildLines(this.itemIndexes[this.cursorX], this.lastTab);
                    }

                    InventoryMenu.dragIndex = 1;
                } else if (InventoryMenu.lastMode != -1) {
                    this.game.slots[InventoryMenu.lastMode][0] = 1;
                    this.game.offeredQuest = -1;
                    InventoryMenu.dragIndex = 0;
                    this.reset();
                    return;
                }

                this.painter.resetInput();
                break;
            case -4:
            case -3:
            case 52:
            case 54:
                // With dragIndex 0 the key goes to openPage together with selectedSlot; the inner
                // test repeats the case labels, so it always passes.
                if (InventoryMenu.dragIndex == 0) {
                    if (key == -4 || key == -3 || key == 52 || key == 54) {
                        this.openPage(key, InventoryMenu.selectedSlot);
                    }
                } else if (this.menuLabels != null) {
                    // The bound passed is menuLabels.length - cursorIndex + 1; for example, 5
                    // lines and 3 rows give 3.
                    this.scrollX = (byte)GameScreen.stepCursor(this.scrollX, this.menuLabels.length - this.cursorIndex + 1, key, 1, this.cursorIndex);
                }

                this.painter.resetInput();
                break;
            case -2:
            case -1:
            case 50:
            case 56:
                // With dragIndex 0 only -2 and 56 enter the screen. With dragIndex 1 in list mode,
                // the key moves the title cursor within tabIndex entries and resets hint scrolling
                // to the top.
                if (InventoryMenu.dragIndex == 0) {
                    if (key == -2 || key == 56) {
                        this.cursorX = 0;
                        if (this.itemNames != null) {
                            this.buildLines(this.itemIndexes[this.cursorX], this.lastTab);
                        }

                        InventoryMenu.dragIndex = 1;
                    }
                } else if (InventoryMenu.lastMode == -1) {
                    this.scrollX = 0;
                    if (this.itemNames != null) {
                        this.cursorX = (byte)GameScreen.wrapCursor(this.cursorX, this.tabIndex, key, 2);
                        if (this.cursorX > 0) {
                            // Keeps the selected title in the second visible row: cursorX 3 gives
                            // scrollOffset 2, so titles 2 and 3 are shown.
                            this.scrollOffset = (short)(this.cursorX - 1);
                        }

                        this.buildLines(this.itemIndexes[this.cursorX], this.lastTab);
                    }
                }

                this.painter.resetInput();
                break;
            default:
                break;
        }

        // Reached by every key that does not return early; setting bit 1 of dirtyFlags asks for a
        // redraw.
        InventoryMenu.selectedSlot = 4;
        this.game.dirtyFlags |= 1;
    }

    private void buildLines(int choiceIndex, int maxWidth) {
        Vector lines = new Vector();
        // menuHints keeps the split lines; entry 2 is modified in place when progress is appended.
        this.menuHints = GameScreen.splitString(this.painter.texts[choiceIndex + 18], '\n');

        for(int part = 1; part < this.menuHints.length; ++part) {
            // the second hint line gets the quest progress appended
            if (part == 2 && this.game.slots[choiceIndex][1] != 0) {
                if (this.game.slots[choiceIndex][1] == 1) {
                    String[] hints = this.menuHints;
                    // Type 1 progress: the computed value (including partyOffset) capped at the
                    // target in slots[..][3], so the text never shows more than the goal, for
                    // example "5/5" rather than "7/5".
                    hints[part] = String.valueOf(hints[part]) + "   " + Math.min(this.game.countItem(this.game.slots[choiceIndex][2] + this.game.menuScreen.partyOffset, false, false), this.game.slots[choiceIndex][3]) + "/" + this.game.slots[choiceIndex][3];
                } else if (this.game.slots[choiceIndex][1] == 3) {
                    // Type 3 counts with both flags true and uses slots[..][2] without
                    // partyOffset; this count is not capped by the target.
                    String[] hints = this.menuHints;
                    hints[part] = String.valueOf(hints[part]) + "   " + this.game.countItem(this.game.slots[choiceIndex][2], true, true) + "/" + this.game.slots[choiceIndex][3];
                } else {
                    // Any other nonzero type shows the stored count in slots[..][4] against the
                    // target in slots[..][3].
                    String[] hints = this.menuHints;
                    hints[part] = String.valueOf(hints[part]) + "   " + this.game.slots[choiceIndex][4] + "/" + this.game.slots[choiceIndex][3];
                }
            }

            // One hint line may wrap into several display lines; all of them are appended in
            // order.
            String[] wrapped = GameScreen.wrapText(this.menuHints[part], maxWidth, false, 0, true);

            for(int i = 0; i < wrapped.length; ++i) {
                lines.addElement(wrapped[i]);
            }
        }

        // menuLabels is replaced by a fresh array sized to the wrapped lines, so the scrollX
        // window in render is measured against it.
        this.menuLabels = new String[lines.size()];

        for(int i = 0; i < lines.size(); ++i) {
            this.menuLabels[i] = (String)lines.elementAt(i);
        }

        // Empties the temporary Vector once its strings have been copied into menuLabels.
        lines.removeAllElements();
    }
}
