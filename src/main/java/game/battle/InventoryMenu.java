/*
 * Builds and edits the player's inventory lists and keeps the player's stats in step with what is
 * equipped. buildEntries copies rows from the player's bag, storage, equipment and skill tables,
 * or from the catalogue vectors, into 12-field short rows. Those rows are held in entries,
 * consumables, equipment and materials. equipItem, removeFromBag, tryAddItem, moveToStore and
 * moveToBag change the player's tables and adjust stats and bonuses as they go, and equipping
 * rebuilds entries for the affected category. recalcStats compares an item against the one worn in
 * its slot and leaves the differences in the delta fields, while applyItemEffects adds or removes
 * set and base bonuses by a sign. The remaining methods draw panels, arrows and hints, and turn
 * key codes or taps into cursor, page and button results using sprite anchor points from the
 * shared painter.
 */
package game.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Instance fields hold one screen's cursors, lists and preview values. The static fields
 * selectedSlot, dragIndex and lastMode are shared by every instance, so constructing any menu
 * zeroes lastMode for all of them, and reset or selectAtPoint clear the other two for all of them.
 */
public class InventoryMenu {
    /**
     * Supplies the player tables, the bag counter, the page stack, the text table and the flag
     * setter that every editing method works through.
     */
    protected GameContext game;
    /**
     * Set from game.screen in the constructor, so drawing and sprite anchor lookups go to the same
     * GameScreen the context holds.
     */
    protected GameScreen painter;
    /**
     * Sprite frame whose anchors handleSelection reads to place its grid. The value -1 marks no
     * frame, and reset restores that value.
     */
    static byte selectedSlot = -1;
    protected short cursorX = 0;
    /**
     * Selected cell index of grid list 0 in handleSelection, and offsetX is that list's cell
     * count. scrollY and offsetY play the same parts for list 1.
     */
    protected short scrollX = 0;
    protected short scrollY = 0;
    /**
     * tryAddItem zeroes this together with pendingAction when a stackable item finds no room in
     * the bag.
     */
    protected short pageIndex = 0;
    /**
     * Row last tapped in handleMenuTap. A second tap on the same row is what makes that method
     * return 53.
     */
    protected short focusIndex = 0;
    protected short offsetX = 0;
    protected short offsetY = 0;
    /**
     * Cleared to 0 by reset and by a successful selectAtPoint, so no drag survives a page change.
     */
    public static byte dragIndex = 0;
    public static byte lastMode = 0;
    /**
     * tryAddItem sets this to 0 when the bag has no room for a stackable item.
     */
    protected byte pendingAction = 0;
    /**
     * In mode 2 of buildEntries, entry row n came from equipBag index slotIds[n]. Only the leading
     * equipBag-derived rows get a value; any bag or storage rows after them leave their slot at 0.
     */
    public short[] slotIds;
    /**
     * Mode 2 of buildEntries fills this with copies of equipBag rows that match the category. It
     * is null when none match, and pageSize direction 1 counts it.
     */
    public short[][] consumables;
    /**
     * Copies of equipStore rows that match the category in mode 2. pageSize direction 2 counts
     * this list against 3 + warehouseExpansions columns.
     */
    public short[][] equipment;
    /**
     * Every bagItems stack with a positive count in mode 2, whatever the category. Field 0 holds
     * the bagItems index and field 10 holds bagItems column 4.
     */
    public short[][] materials;
    /**
     * The main list of 12-field rows. Field 0 is an id or row index, 1 the source kind, 2 the
     * count, 3 the category, 4 to 9 the extra values removeFromBag compares, and 10 and 11 are
     * copied display values. The list is null when a build finds nothing.
     */
    public short[][] entries;
    /**
     * Filled in mode 3 of buildEntries: entry row n was built from skillSlots[entryIndices[n]].
     */
    public short[] entryIndices;
    /**
     * handleSelection reads [0] as columns, [1] as the most rows shown at once, and [2] as the
     * cell size in pixels. It divides by [0] and [2], so both must be non-zero first, and pageSize
     * multiplies [0] by a column count to get cells per page.
     */
    protected byte[] slotLimits;
    protected String[] menuLabels;
    protected String[] menuHints;
    protected byte tabIndex;
    protected short cursorIndex;
    protected short lastTab;
    /**
     * Twelve option bytes, zeroed by clearFlags. optionFlags points at this same array, so a write
     * through either name shows in both.
     */
    protected byte[] flags;
    /**
     * handleMenuTap uses only the length of this array, as the number of tappable rows, so it must
     * be non-null before a tap is handled.
     */
    protected byte[] statValues;
    /**
     * The delta fields from here on are outputs of recalcStats, each being the value with the
     * compared item minus the value with the worn one. recalcStats zeroes all of them first, so a
     * stale preview never leaks into the next one.
     */
    int attackDelta;
    int defenseDelta;
    int hpDelta;
    int mpDelta;
    int speedDelta;
    int luckDelta;
    int agilityDelta;
    int magicDelta;
    int resistDelta;
    int evadeDelta;
    int critDelta;
    /** EquipScreen's own focus, apart from lastMode: 0 = equipment row focused, 1 = bag grid focused. */
    static byte focusArea;
    /** EquipScreen's own sprite frame id, used as selectedSlot is by the other screens. */
    static byte layoutFrame = -1;
    /** Option or cell count of a screen's list (EquipScreen, OptionList). */
    short slotCount;
    /** EquipScreen's and UpgradeScreen's name for flags (the same array). */
    byte[] optionFlags;

    /**
     * Starts every cursor and scroll value at 0, allocates the three slot limits as 0 and the
     * twelve flags, and leaves every item list null until buildEntries runs.
     */
    public InventoryMenu(GameContext game) {
        this.game = game;
        this.painter = game.screen;
        this.scrollX = 0;
        this.scrollY = 0;
        this.pageIndex = 0;
        this.focusIndex = 0;
        this.cursorX = 0;
        lastMode = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.slotLimits = new byte[3];
        this.menuLabels = null;
        this.menuHints = null;
        this.tabIndex = 0;
        this.cursorIndex = 0;
        this.pendingAction = 0;
        this.lastTab = 0;
        this.flags = new byte[12];
        // Aliased instead of allocated, so clearFlags also clears optionFlags.
        this.optionFlags = this.flags;
    }

    /**
     * Per-frame update hook. It does nothing at this level.
     */
    void onUpdate(int arg) {
    }

    /** Called every frame by the GameContext with the key code and the packed pointer. */
    void handleInput(int key, int pointer) {
    }

    /**
     * Draw hook. It paints nothing at this level.
     */
    void render(Graphics g) {
    }

    /**
     * Reads anchors 0 and 1 of sprite frame slot around the screen centre and draws a panel from
     * the first anchor down to the second. The width is screenWidth minus twice x1, so the panel
     * is inset equally on both sides: with screenWidth 240 and x1 20 it is 200 wide. Frames 9 and
     * up also get an overlay chosen by arg.
     */
    final void drawSelector(Graphics g, int slot, int arg) {
        short[] tmp = this.painter.getSpritePoint(null, this.painter.itemSprites,
                GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, slot, 0);
        short x1 = tmp[0];
        short y1 = tmp[1];
        tmp = this.painter.getSpritePoint(null, this.painter.itemSprites,
                GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, slot, 1);
        this.painter.drawPanel(g, x1, y1,
                GameScreen.screenWidth - (x1 << 1), tmp[1] - y1,
                0, 16, 16, 1, 7, 0);
        // Both branches draw the frame itself. Only frames 9 and up add the overlay, and an arg
        // outside 0 to 2 adds none.
        if (slot < 9) {
            this.painter.drawSpriteSequence(g, this.painter.itemSprites,
                    GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, slot, -1, null);
        } else {
            this.painter.drawSpriteSequence(g, this.painter.itemSprites,
                    GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, slot, -1, null);
            // arg 0, 1 and 2 select overlay frames 14, 15 and 16, drawn at the same centre as the
            // base frame.
            if (arg == 0) {
                this.painter.drawSpriteSequence(g, this.painter.itemSprites,
                        GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 14, -1, null);
            }
            if (arg == 1) {
                this.painter.drawSpriteSequence(g, this.painter.itemSprites,
                        GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 15, -1, null);
            }
            if (arg == 2) {
                this.painter.drawSpriteSequence(g, this.painter.itemSprites,
                        GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 16, -1, null);
            }
        }
    }

    /**
     * Delegates to drawGlyphs on the context's screen with the same frame and advance.
     */
    final void drawLabel(Graphics g, int x, int y, String text, int frame, int advance) {
        this.game.screen.drawGlyphs(g, x, y, text, false, null, frame, advance);
    }

    /**
     * dir is a bit mask in which 1 draws the left arrow, 2 the right and 4 the bottom one, so dir
     * 3 draws both side arrows. The right arrow mirrors the left one's inset: with screenWidth 240
     * and x 10 it sits at 212.
     */
    final void drawArrows(Graphics g, int x, int y, int dir) {
        if ((dir & 1) != 0) {
            this.painter.drawSpriteSequence(g, this.painter.skillSprites, x + 1, y - 19, 5, 0, null);
        }
        if ((dir & 2) != 0) {
            this.painter.drawSpriteSequence(g, this.painter.skillSprites, GameScreen.screenWidth - x - 18, y - 19, 5, 1, null);
        }
        if ((dir & 4) != 0) {
            this.painter.drawSpriteSequence(g, this.painter.skillSprites,
                    GameScreen.screenWidth - x - 34 - 12, GameScreen.screenHeight - y + 8, 5, 5, null);
        }
    }

    static void drawHints(Graphics g, String left, String right, int x, int y, int color) {
        g.setColor(color);
        // The clip on a Graphics persists between calls, so it is widened to the full screen here,
        // or hints could be cut off by a clip left by earlier panel drawing.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (left != null) {
            // The text sits above y - 2.
            g.drawString(left, x, y - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            // The right hint mirrors the left one's inset x.
            g.drawString(right, GameScreen.screenWidth - x, y - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Returns the vertical gap between anchor1 of frame slot1 and anchor2 of frame slot2, both
     * read with the sprites centred on screen. Anchors at y 40 and y 200 give 160, and the result
     * is negative when the second anchor is higher.
     */
    final short measureSpan(int slot1, int anchor1, int slot2, int anchor2, boolean unused) {
        short[] top = this.painter.getSpritePoint(null, this.painter.itemSprites,
                GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, slot1, anchor1);
        short ya = top[1];
        short[] bottom = this.painter.getSpritePoint(null, this.painter.itemSprites,
                GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, slot2, anchor2);
        return (short) (bottom[1] - ya);
    }

    /**
     * Moves the cursor page by dir through wrapCursor over seven values and raises flag target + 6
     * in group 0. selectAtPoint uses the same + 6 offset for its hit index 0 to 6, so a key press
     * and a tap reach the same flags.
     */
    final void openPage(int dir, int page) {
        byte target = (byte) GameScreen.wrapCursor(page, 7, dir, 5);
        this.game.setFlag(0, target + 6, true);
        // Emptying and trimming the page stack means the new page starts with no history, and
        // needsRefresh makes the context redraw it.
        this.game.pageStack.removeAllElements();
        this.game.pageStack.trimToSize();
        this.game.needsRefresh = true;
    }

    /**
     * Moves a cursor in a grid of cols columns whose last valid index is limit, and returns the
     * new linear index. The index splits into column x and row y: with cols 4, cursor 6 gives x 2
     * and y 1. cols must be non-zero.
     */
    static int navigateGrid(int cursor, int rows, int cols, int limit, int dir) {
        int x = cursor % cols;
        int y = cursor / cols;
        switch (dir) {
            // Codes 50, 56, -2 and -1 change only the row, through wrapCursor over rows.
            case 50:
            case 56:
            case -2:
            case -1:
                if (x < limit % cols + 1) {
                    y = GameScreen.wrapCursor(y, rows, dir, 2);
                } else {
                    y = GameScreen.wrapCursor(y, rows, dir, 2);
                }
                break;
            // Codes 49 and 51 are handled as horizontal moves, by passing -3 and -4 to wrapCursor
            // in their place.
            case 49:
            case 51: {
                int dir2 = (dir == 49) ? -3 : -4;
                if (y + 1 < rows) {
                    x = GameScreen.wrapCursor(x, cols, dir2, 5);
                } else {
                    // The last row may be partly filled, so horizontal wrap there covers only
                    // limit % cols + 1 columns. With cols 4 and limit 9, that row holds 2 cells.
                    x = GameScreen.wrapCursor(x, limit % cols + 1, dir2, 5);
                }
                break;
            }
            case 52:
            case 54:
            case -4:
            case -3:
                if (y + 1 < rows) {
                    x = GameScreen.wrapCursor(x, cols, dir, 5);
                } else {
                    x = GameScreen.wrapCursor(x, limit % cols + 1, dir, 5);
                }
                break;
            default:
                break;
        }
        // A vertical move can land past the last cell. With cols 4 and limit 9, row 2 column 3 is
        // index 11, and it is pulled back to 9.
        if (y * cols + x > limit) {
            return limit;
        }
        return y * cols + x;
    }

    /**
     * Restores the screen saved in transitionState and clears all pending input, pointer state and
     * buttons, so no tap carries into the next screen. The next menu opens on its page tabs.
     */
    final void reset() {
        this.game.setFlag(0, this.painter.transitionState, true);
        selectedSlot = -1;
        dragIndex = 0;
        this.game.pageStack.removeAllElements();
        this.painter.resetInput();
        this.painter.resetPointer();
        this.painter.clearButtons();
    }

    /**
     * Returns how many cells the list needs, rounded up to whole pages and never less than one
     * page. Lists that are null count as 0 items. Any direction other than 0, 1 or 2 leaves cols
     * at 0 and returns 0.
     */
    final short pageSize(int facing, int direction) {
        int totalCount = 0;
        short cols = 0;
        if (direction == 0) {
            if (this.entries != null) {
                totalCount = this.entries.length;
            }
            cols = this.slotLimits[1];
        } else if (direction == 1) {
            if (this.consumables != null) {
                totalCount = this.consumables.length;
            }
            cols = this.slotLimits[1];
        } else if (direction == 2) {
            if (this.equipment != null) {
                totalCount = this.equipment.length;
            }
            // The equipment list's column count grows with warehouseExpansions, starting from 3.
            cols = (short) (3 + this.painter.warehouseExpansions);
        }

        short page;
        // With slotLimits[0] 4 and cols 3, a page holds 12 cells. Counts 0 to 12 give 12, 24 gives
        // 24, and 25 gives (25 / 12 + 1) * 12 = 36.
        if (totalCount <= this.slotLimits[0] * cols) {
            page = (short) (this.slotLimits[0] * cols);
        } else if (totalCount % (this.slotLimits[0] * cols) == 0) {
            page = (short) totalCount;
        } else {
            page = (short) ((totalCount / (this.slotLimits[0] * cols) + 1) * (this.slotLimits[0] * cols));
        }
        return page;
    }


    /**
     * Rebuilds the item lists from scratch. Each mode first counts matching rows, then allocates
     * exactly that many and fills them in a second pass, so both passes must apply the same tests
     * or pos would run past the array or leave rows empty. Modes other than 1 to 4 leave entries,
     * consumables and equipment null.
     */
    final void buildEntries(int mode, int category) {
        int itemCount = 0;
        int bagCount = 0;
        int equipBagCount = 0;
        int equipStoreCount = 0;
        this.entries = null;
        this.consumables = null;
        this.equipment = null;
        int placed;
        // Mode 1 lists catalogue rows from four vectors whose flag field has bit game.bitIndex
        // set: field 12 for uiFrame and petIcons, 5 for skillIcons and 3 for chatIcons.
        if (mode == 1) {
            // Rows 0 through size() / 2 - 2 are visited, so a vector of size 10 gives rows 0 to 3.
            for (int i = 0; i <= this.game.screen.uiFrame.size() / 2 - 2; ++i) {
                placed = GameScreen.readVectorValue(this.painter.uiFrame, i, 12, 0, null, false);
                // With bitIndex 2, a flag value of 5 (binary 101) includes the row, and 3 (binary
                // 011) does not.
                if ((placed >> this.game.bitIndex & 1) == 1) {
                    ++itemCount;
                }
            }
            for (int i = 0; i <= this.game.screen.petIcons.size() / 2 - 2; ++i) {
                placed = GameScreen.readVectorValue(this.painter.petIcons, i, 12, 0, null, false);
                if ((placed >> this.game.bitIndex & 1) == 1) {
                    ++itemCount;
                }
            }
            for (int i = 0; i <= this.game.screen.skillIcons.size() / 2 - 2; ++i) {
                placed = GameScreen.readVectorValue(this.painter.skillIcons, i, 5, 0, null, false);
                if ((placed >> this.game.bitIndex & 1) == 1) {
                    ++itemCount;
                }
            }
            for (int i = 0; i <= this.game.screen.chatIcons.size() / 2 - 2; ++i) {
                placed = GameScreen.readVectorValue(this.painter.chatIcons, i, 3, 0, null, false);
                if ((placed >> this.game.bitIndex & 1) == 1) {
                    ++itemCount;
                }
            }
            // When no row qualifies, entries stays null and nothing is allocated.
            if (itemCount > 0) {
                this.entries = new short[itemCount][12];
                int pos = 0;
                for (int i = 0; i <= this.game.screen.uiFrame.size() / 2 - 2; ++i) {
                    placed = GameScreen.readVectorValue(this.painter.uiFrame, i, 12, 0, null, false);
                    if ((placed >> this.game.bitIndex & 1) == 1) {
                        placed = GameScreen.readVectorValue(this.painter.uiFrame, i, 1, 0, null, false);
                        // Field 1 records the source table: 0 for uiFrame, 1 for petIcons, 2 for
                        // skillIcons, 3 for chatIcons. priceOf reads the matching table back.
                        this.entries[pos][0] = (short) i;
                        this.entries[pos][1] = 0;
                        this.entries[pos][2] = 1;
                        this.entries[pos][3] = (short) placed;
                        this.entries[pos][4] = 0;
                        this.entries[pos][5] = 0;
                        this.entries[pos][6] = 0;
                        this.entries[pos][7] = 0;
                        this.entries[pos][8] = 0;
                        this.entries[pos][9] = 0;
                        // Fields 10 and 11 take catalogue fields 14 and 22. buildRequirements
                        // reads the same uiFrame fields, so a requirement row can be shown the
                        // same way as an entry.
                        this.entries[pos][10] = (short) GameScreen.readVectorValue(this.painter.uiFrame, i, 14, 0, null, false);
                        this.entries[pos][11] = (short) GameScreen.readVectorValue(this.painter.uiFrame, i, 22, 0, null, false);
                        ++pos;
                    }
                }
                for (int i = 0; i <= this.game.screen.petIcons.size() / 2 - 2; ++i) {
                    placed = GameScreen.readVectorValue(this.painter.petIcons, i, 12, 0, null, false);
                    if ((placed >> this.game.bitIndex & 1) == 1) {
                        placed = GameScreen.readVectorValue(this.painter.petIcons, i, 1, 0, null, false);
                        this.entries[pos][0] = (short) i;
                        this.entries[pos][1] = 1;
                        this.entries[pos][2] = 1;
                        this.entries[pos][3] = (short) placed;
                        this.entries[pos][4] = 0;
                        this.entries[pos][5] = 0;
                        this.entries[pos][6] = 0;
                        this.entries[pos][7] = 0;
                        this.entries[pos][8] = 0;
                        this.entries[pos][9] = 0;
                        this.entries[pos][10] = (short) GameScreen.readVectorValue(this.painter.petIcons, i, 14, 0, null, false);
                        this.entries[pos][11] = 0;
                        ++pos;
                    }
                }
                for (int i = 0; i <= this.game.screen.skillIcons.size() / 2 - 2; ++i) {
                    placed = GameScreen.readVectorValue(this.painter.skillIcons, i, 5, 0, null, false);
                    if ((placed >> this.game.bitIndex & 1) == 1) {
                        placed = GameScreen.readVectorValue(this.painter.skillIcons, i, 2, 0, null, false);
                        // Skill rows are stored offset by skillBase; priceOf subtracts it again
                        // before reading skillIcons.
                        this.entries[pos][0] = (short) (i + this.game.player.skillBase);
                        this.entries[pos][1] = 2;
                        this.entries[pos][2] = 1;
                        this.entries[pos][3] = (short) placed;
                        this.entries[pos][4] = 0;
                        this.entries[pos][5] = 0;
                        this.entries[pos][6] = 0;
                        this.entries[pos][7] = 0;
                        this.entries[pos][8] = 0;
                        this.entries[pos][9] = 0;
                        this.entries[pos][10] = (short) GameScreen.readVectorValue(this.painter.skillIcons, i, 6, 0, null, false);
                        this.entries[pos][11] = 0;
                        ++pos;
                    }
                }
                for (int i = 0; i <= this.game.screen.chatIcons.size() / 2 - 2; ++i) {
                    placed = GameScreen.readVectorValue(this.painter.chatIcons, i, 3, 0, null, false);
                    if ((placed >> this.game.bitIndex & 1) == 1) {
                        placed = GameScreen.readVectorValue(this.painter.chatIcons, i, 1, 0, null, false);
                        this.entries[pos][0] = (short) i;
                        this.entries[pos][1] = 3;
                        this.entries[pos][2] = 1;
                        this.entries[pos][3] = (short) placed;
                        this.entries[pos][4] = 0;
                        this.entries[pos][5] = 0;
                        this.entries[pos][6] = 0;
                        this.entries[pos][7] = 0;
                        this.entries[pos][8] = 0;
                        this.entries[pos][9] = 0;
                        this.entries[pos][10] = (short) GameScreen.readVectorValue(this.painter.chatIcons, i, 10, 0, null, false);
                        this.entries[pos][11] = 0;
                        ++pos;
                    }
                }
            }
        } else if (mode == 2) {
            // Mode 2 takes category as an equipment category index, where 10 means every row.
            // bagCount counts every positive bag stack for materials, but those stacks join
            // entries only when category is above 7.
            for (int i = 0; i < this.game.player.bagItems.length; ++i) {
                if (this.game.player.bagItems[i][2] > 0) {
                    ++bagCount;
                    if (category > 7) {
                        ++itemCount;
                    }
                }
            }
            for (int i = 0; i < this.game.player.equipBag.size(); ++i) {
                short[] item = (short[]) this.game.player.equipBag.elementAt(i);
                placed = item[3] - 1;
                // An equipBag row matches when its field 3 minus 1 equals category and its count
                // is positive. Category 0 matches field 3 value 1, and category 10 matches every
                // row, including rows with a zero count.
                if (placed == category && item[2] > 0 || category == 10) {
                    ++itemCount;
                    ++equipBagCount;
                }
            }
            for (int i = 0; i < this.game.player.storeItems.length; ++i) {
                // Storage stacks join entries only for category 10.
                if (this.game.player.storeItems[i][2] > 0 && category == 10) {
                    ++itemCount;
                }
            }
            // equipStore matches are counted separately; they fill the equipment list and never
            // enter entries.
            for (int i = 0; i < this.game.player.equipStore.size(); ++i) {
                short[] item = (short[]) this.game.player.equipStore.elementAt(i);
                placed = item[3] - 1;
                if (placed == category && item[2] > 0 || category == 10) {
                    ++equipStoreCount;
                }
            }
            // entries is laid out as the matching equipBag rows first, then bag stacks when
            // category is above 7, then storage stacks when category is 10, in the order their
            // tables hold them.
            if (itemCount > 0) {
                this.entries = new short[itemCount][12];
                this.slotIds = new short[itemCount];
                int pos = 0;
                for (int i = 0; i < this.game.player.equipBag.size(); ++i) {
                    short[] item = (short[]) this.game.player.equipBag.elementAt(i);
                    placed = item[3] - 1;
                    if (placed == category && item[2] > 0 || category == 10) {
                        // Only the equipBag part records a source index. Bag and storage rows put
                        // their table index into field 0 instead.
                        this.slotIds[pos] = (short) i;
                        this.entries[pos][0] = item[0];
                        this.entries[pos][1] = item[1];
                        this.entries[pos][2] = item[2];
                        this.entries[pos][3] = item[3];
                        this.entries[pos][4] = item[4];
                        this.entries[pos][5] = item[5];
                        this.entries[pos][6] = item[6];
                        this.entries[pos][7] = item[7];
                        this.entries[pos][8] = item[8];
                        this.entries[pos][9] = item[9];
                        this.entries[pos][10] = item[10];
                        this.entries[pos][11] = item[11];
                        ++pos;
                    }
                }
                if (category > 7) {
                    for (int i = 0; i < this.game.player.bagItems.length; ++i) {
                        if (this.game.player.bagItems[i][2] > 0) {
                            // Field 10 comes from column 4 of the table row. tryAddItem writes
                            // field 10 back into column 4, so the two layouts map onto each other.
                            this.entries[pos][0] = (short) i;
                            this.entries[pos][1] = this.game.player.bagItems[i][1];
                            this.entries[pos][2] = this.game.player.bagItems[i][2];
                            this.entries[pos][3] = this.game.player.bagItems[i][3];
                            this.entries[pos][4] = 0;
                            this.entries[pos][5] = 0;
                            this.entries[pos][6] = 0;
                            this.entries[pos][7] = 0;
                            this.entries[pos][8] = 0;
                            this.entries[pos][9] = 0;
                            this.entries[pos][10] = this.game.player.bagItems[i][4];
                            this.entries[pos][11] = 0;
                            ++pos;
                        }
                    }
                }
                if (category == 10) {
                    for (int i = 0; i < this.game.player.storeItems.length; ++i) {
                        if (this.game.player.storeItems[i][2] > 0) {
                            this.entries[pos][0] = (short) i;
                            this.entries[pos][1] = this.game.player.storeItems[i][1];
                            this.entries[pos][2] = this.game.player.storeItems[i][2];
                            this.entries[pos][3] = this.game.player.storeItems[i][3];
                            this.entries[pos][4] = 0;
                            this.entries[pos][5] = 0;
                            this.entries[pos][6] = 0;
                            this.entries[pos][7] = 0;
                            this.entries[pos][8] = 0;
                            this.entries[pos][9] = 0;
                            this.entries[pos][10] = this.game.player.storeItems[i][4];
                            this.entries[pos][11] = 0;
                            ++pos;
                        }
                    }
                }
            }
            if (bagCount > 0) {
                this.materials = new short[bagCount][12];
                int pos = 0;
                for (int i = 0; i < this.game.player.bagItems.length; ++i) {
                    if (this.game.player.bagItems[i][2] > 0) {
                        this.materials[pos][0] = (short) i;
                        this.materials[pos][1] = this.game.player.bagItems[i][1];
                        this.materials[pos][2] = this.game.player.bagItems[i][2];
                        this.materials[pos][3] = this.game.player.bagItems[i][3];
                        this.materials[pos][4] = 0;
                        this.materials[pos][5] = 0;
                        this.materials[pos][6] = 0;
                        this.materials[pos][7] = 0;
                        this.materials[pos][8] = 0;
                        this.materials[pos][9] = 0;
                        this.materials[pos][10] = this.game.player.bagItems[i][4];
                        this.materials[pos][11] = 0;
                        ++pos;
                    }
                }
            }
            if (equipStoreCount > 0) {
                this.equipment = new short[equipStoreCount][12];
                int pos = 0;
                for (int i = 0; i < this.game.player.equipStore.size(); ++i) {
                    short[] item = (short[]) this.game.player.equipStore.elementAt(i);
                    placed = item[3] - 1;
                    if (placed == category && item[2] > 0 || category == 10) {
                        this.equipment[pos][0] = item[0];
                        this.equipment[pos][1] = item[1];
                        this.equipment[pos][2] = item[2];
                        this.equipment[pos][3] = item[3];
                        this.equipment[pos][4] = item[4];
                        this.equipment[pos][5] = item[5];
                        this.equipment[pos][6] = item[6];
                        this.equipment[pos][7] = item[7];
                        this.equipment[pos][8] = item[8];
                        this.equipment[pos][9] = item[9];
                        this.equipment[pos][10] = item[10];
                        this.equipment[pos][11] = item[11];
                        ++pos;
                    }
                }
            }
            if (equipBagCount > 0) {
                this.consumables = new short[equipBagCount][12];
                int pos = 0;
                for (int i = 0; i < this.game.player.equipBag.size(); ++i) {
                    short[] item = (short[]) this.game.player.equipBag.elementAt(i);
                    placed = item[3] - 1;
                    if (placed == category && item[2] > 0 || category == 10) {
                        this.consumables[pos][0] = item[0];
                        this.consumables[pos][1] = item[1];
                        this.consumables[pos][2] = item[2];
                        this.consumables[pos][3] = item[3];
                        this.consumables[pos][4] = item[4];
                        this.consumables[pos][5] = item[5];
                        this.consumables[pos][6] = item[6];
                        this.consumables[pos][7] = item[7];
                        this.consumables[pos][8] = item[8];
                        this.consumables[pos][9] = item[9];
                        this.consumables[pos][10] = item[10];
                        this.consumables[pos][11] = item[11];
                        ++pos;
                    }
                }
            }
        } else if (mode == 3) {
            // Mode 3 lists used skill slots (column 0 non-zero) whose derived category equals
            // category.
            for (int i = 0; i < this.game.player.skillSlots.length; ++i) {
                if (this.game.player.skillSlots[i][0] != 0) {
                    // Column 3 maps to a category: values up to 1 give 0, 2 to 8 give the value
                    // minus 1, and values above 8 give 8. So 5 gives 4, 12 gives 8 and 1 gives 0.
                    placed = this.game.player.skillSlots[i][3] > 1 ? (this.game.player.skillSlots[i][3] > 8 ? 8 : this.game.player.skillSlots[i][3] - 1) : 0;
                    if (placed == category) {
                        ++itemCount;
                    }
                }
            }
            if (itemCount > 0) {
                this.entries = new short[itemCount][12];
                this.entryIndices = new short[itemCount];
                int pos = 0;
                for (int i = 0; i < this.game.player.skillSlots.length; ++i) {
                    if (this.game.player.skillSlots[i][0] != 0) {
                        placed = this.game.player.skillSlots[i][3] > 1 ? (this.game.player.skillSlots[i][3] > 8 ? 8 : this.game.player.skillSlots[i][3] - 1) : 0;
                        if (placed == category) {
                            this.entryIndices[pos] = (short) i;
                            // Column 3 also picks the source kind: below 9 gives kind 0, 9 to 15
                            // gives kind 1, and 16 and up gives kind 2.
                            if (this.game.player.skillSlots[i][3] < 9) {
                                this.entries[pos][0] = this.game.player.skillSlots[i][1];
                                this.entries[pos][1] = 0;
                            } else if (this.game.player.skillSlots[i][3] < 16) {
                                this.entries[pos][0] = this.game.player.skillSlots[i][1];
                                this.entries[pos][1] = 1;
                            } else {
                                // Kind 2 ids are skillIcons field 1 plus skillBase, matching the
                                // offset that priceOf subtracts before it reads skillIcons.
                                this.entries[pos][0] = (short) (GameScreen.readVectorValue(this.painter.skillIcons, this.game.player.skillSlots[i][1], 1, 0, null, false) + this.game.player.skillBase);
                                this.entries[pos][1] = 2;
                            }
                            this.entries[pos][2] = 1;
                            this.entries[pos][3] = this.game.player.skillSlots[i][3];
                            this.entries[pos][4] = 0;
                            this.entries[pos][5] = 0;
                            this.entries[pos][6] = 0;
                            this.entries[pos][7] = 0;
                            this.entries[pos][8] = 0;
                            this.entries[pos][9] = 0;
                            this.entries[pos][10] = this.game.player.skillSlots[i][4];
                            this.entries[pos][11] = this.game.player.skillSlots[i][5];
                            ++pos;
                        }
                    }
                }
            }
        } else if (mode == 4) {
            // Mode 4 lists positive storage stacks. Only fields 0 to 3 and 10 are written; the
            // rest keep the 0 a new short array starts with.
            for (int i = 0; i < this.game.player.storeItems.length; ++i) {
                if (this.game.player.storeItems[i][2] > 0) {
                    ++itemCount;
                }
            }
            if (itemCount > 0) {
                this.entries = new short[itemCount][12];
                int pos = 0;
                for (int i = 0; i < this.game.player.storeItems.length; ++i) {
                    if (this.game.player.storeItems[i][2] > 0) {
                        this.entries[pos][0] = this.game.player.storeItems[i][0];
                        this.entries[pos][1] = this.game.player.storeItems[i][1];
                        this.entries[pos][2] = this.game.player.storeItems[i][2];
                        this.entries[pos][3] = this.game.player.storeItems[i][3];
                        this.entries[pos][10] = this.game.player.storeItems[i][4];
                        ++pos;
                    }
                }
            }
        }
    }

    /**
     * Returns a value read from the catalogue table that matches the entry's kind in field 1:
     * chatIcons field 2 for kind 3, skillIcons field 3 for kind 2 (after subtracting skillBase),
     * and field 11 of petIcons or uiFrame for kinds 1 and 0. Any other kind returns 0.
     */
    final int priceOf(short[] item, int field) {
        int value = 0;
        if (item[1] == 3) {
            value = GameScreen.readVectorValue(this.game.screen.chatIcons, item[0], 2, 0, null, false);
        } else if (item[1] == 2) {
            value = GameScreen.readVectorValue(this.game.screen.skillIcons, item[0] - this.game.player.skillBase, 3, 0, null, false);
        } else if (item[1] == 1) {
            value = GameScreen.readVectorValue(this.game.screen.petIcons, item[0], 11, 0, null, false);
        } else if (item[1] == 0) {
            value = GameScreen.readVectorValue(this.game.screen.uiFrame, item[0], 11, 0, null, false);
        }
        return value;
    }

    /**
     * category is the item's slot or category (field 3). Values up to 8 are equipment: the first
     * equipBag row matching every extra field is removed whole, and amount is ignored. Otherwise
     * amount is added to the storage stack (kind 3) or the bag stack, and the result is
     * clamped at 0.
     */
    final void removeFromBag(int itemId, int category, int amount, int kind, int enchant, int gem1, int gem2, int gem3, int refineLevel, int rare) {
        if (category <= 8) {
            for (int i = 0; i < this.game.player.equipBag.size(); ++i) {
                short[] item = (short[]) this.game.player.equipBag.elementAt(i);
                if (item[0] == itemId && item[4] == enchant && item[5] == gem1 && item[6] == gem2
                        && item[7] == gem3 && item[8] == refineLevel && item[9] == rare) {
                    // The bag counter is lowered by one before the row goes, and only the first
                    // row that matches on every field is removed. If nothing matches, neither the
                    // counter nor equipBag changes.
                    this.game.bag.adjust(itemId, category, -1, false);
                    this.game.player.equipBag.removeElementAt(i);
                    return;
                }
            }
        } else if (kind == 3) {
            // A negative amount is applied only while the stack still holds something. With a
            // count of 3 and an amount of -5, the count goes to -2 and is clamped to 0; a further
            // -5 on an empty stack is skipped.
            if (amount >= 0 || this.game.player.storeItems[itemId][2] > 0) {
                this.game.player.storeItems[itemId][2] += amount;
                if (this.game.player.storeItems[itemId][2] <= 0) {
                    this.game.player.storeItems[itemId][2] = 0;
                }
            }
        } else if (amount >= 0 || this.game.player.bagItems[itemId][2] > 0) {
            // The bag counter gets the same signed amount before the stack count changes, so the
            // two stay in step.
            this.game.bag.adjust(itemId, category, amount, false);
            this.game.player.bagItems[itemId][2] += amount;
            if (this.game.player.bagItems[itemId][2] <= 0) {
                this.game.player.bagItems[itemId][2] = 0;
            }
        }
    }

    /**
     * Adds, when sign is 1, or removes, when sign is -1, the set bonuses of all worn pieces and
     * then the base stats of catalogue row itemId. A call with -1 undoes a call with 1 only while
     * the same pieces are worn. A negative itemId applies only the set part.
     */
    final void applyItemEffects(int itemId, int sign) {
        byte setA = 0;
        byte setB = 0;
        byte setC = 0;
        byte setD = 0;
        // Set bonuses of the pieces currently worn
        for (int i = 0; i < 8; ++i) {
            // stats[15 + slot] holds the worn item id plus 1 for each of the eight slots, with 0
            // for an empty slot, so each catalogue read subtracts 1.
            if (this.game.player.stats[i + 15] != 0) {
                byte setId = (byte) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[i + 15] - 1, 17, 0, null, false);
                byte rank = (byte) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[i + 15] - 1, 16, 0, null, false);
                // setA to setD remember sets already handled. A set worn as several pieces is
                // therefore totalled once, at its first piece, and not once per piece.
                if (setId > 0 && setA != setId && setB != setId && setC != setId && setD != setId) {
                    if (setA == 0) {
                        setA = setId;
                    } else if (setB == 0) {
                        setB = setId;
                    } else if (setC == 0) {
                        setC = setId;
                    } else if (setD == 0) {
                        setD = setId;
                    }
                    // The bonus applies only when the number of worn pieces in the set reaches
                    // field 16 of the first piece found. With field 16 at 3, two pieces give
                    // nothing and three give the full set bonus.
                    byte worn = 0;
                    for (int pos = 0; pos < 8; ++pos) {
                        if (this.game.player.stats[pos + 15] != 0 && GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[pos + 15] - 1, 17, 0, null, false) == setId) {
                            ++worn;
                        }
                    }
                    if (worn >= rank) {
                        for (int match = 0; match < 8; ++match) {
                            short mask;
                            if (this.game.player.stats[match + 15] != 0 && GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[match + 15] - 1, 17, 0, null, false) == setId
                                    && (mask = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[match + 15] - 1, 18, 0, null, false)) > 0) {
                                byte valueIndex = 0;
                                for (int bit = 0; bit < 8; ++bit) {
                                    // Set values are packed: only set mask bits use a field. Mask
                                    // 5 (binary 101) reads field 19 for bonus[0] and field 20 for
                                    // bonus[2].
                                    if ((mask >> bit & 1) == 1) {
                                        short value = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[match + 15] - 1, valueIndex + 19, 0, null, false);
                                        this.game.player.bonus[bit] += value * sign;
                                        ++valueIndex;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (itemId < 0) {
            return;
        }
        // Field 6 feeds stats[23] and field 7 feeds stats[12], each scaled by sign.
        short atkBonus = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, itemId, 6, 0, null, false);
        this.game.player.stats[23] += atkBonus * sign;
        short defBonus = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, itemId, 7, 0, null, false);
        this.game.player.stats[12] += defBonus * sign;
        // Field 2 is a six-bit mask whose values are packed from field 3 on, just as the set
        // values are.
        byte statMask = (byte) GameScreen.readVectorValue(this.game.screen.uiFrame, itemId, 2, 0, null, false);
        byte statIndex = 0;
        if (statMask > 0) {
            for (int i = 0; i < 6; ++i) {
                if ((statMask >> i & 1) == 1) {
                    short addStat = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, itemId, statIndex + 3, 0, null, false);
                    // Bit 5 adds to stats[24] and ten times as much to stats[6]. Bit 0 also adds
                    // to derived[1] once, and bit 4 adds to it ten times: a bit-4 value of 3
                    // raises derived[1] by 30.
                    if (i == 5) {
                        this.game.player.stats[24] += addStat * sign;
                        this.game.player.stats[6] += addStat * sign * 10;
                    } else {
                        this.game.player.stats[i + 5] += addStat * sign;
                        if (i == 0) {
                            this.game.player.derived[1] += addStat * sign;
                        }
                        if (i == 4) {
                            this.game.player.derived[1] += addStat * sign * 10;
                        }
                    }
                    ++statIndex;
                }
            }
        }
        byte bonusMask;
        // Field 8 is a mask of up to eight bonus slots whose values are packed from field 9 on.
        if ((bonusMask = (byte) GameScreen.readVectorValue(this.game.screen.uiFrame, itemId, 8, 0, null, false)) > 0) {
            byte bonusIndex = 0;
            for (int i = 0; i < 8; ++i) {
                if ((bonusMask >> i & 1) == 1) {
                    short addBonus = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, itemId, bonusIndex + 9, 0, null, false);
                    this.game.player.bonus[i] += addBonus * sign;
                    ++bonusIndex;
                }
            }
        }
    }

    /**
     * Reads catalogue field 21 of the item. equipItem and recalcStats use it as the number of gem
     * columns, starting at column 5, to read.
     */
    final byte socketCount(int itemId) {
        return (byte) GameScreen.readVectorValue(this.painter.uiFrame, itemId, 21, 0, null, false);
    }

    /**
     * Builds three requirement rows from consecutive triples in recipeTable, starting at field 3 (3/4/5,
     * 6/7/8, 9/10/11). Each row is type, id, amount, then two or three display values looked up by
     * type. Type 0 leaves the rest of the row 0.
     */
    final short[][] buildRequirements(int entryIndex) {
        short[][] stats = new short[3][6];
        for (int i = 0; i < stats.length; ++i) {
            byte type = (byte) GameScreen.readVectorValue(this.painter.recipeTable, entryIndex, (i + 1) * 3, 0, null, false);
            short id = (short) GameScreen.readVectorValue(this.painter.recipeTable, entryIndex, (i + 1) * 3 + 1, 0, null, false);
            short amount = (short) GameScreen.readVectorValue(this.painter.recipeTable, entryIndex, (i + 1) * 3 + 2, 0, null, false);
            stats[i][0] = type;
            if (stats[i][0] != 0) {
                stats[i][1] = id;
                stats[i][2] = amount;
                // The catalogue fields read for types 1 to 3 match those buildEntries copies into
                // entry fields 3, 10 and 11, so a requirement row can be drawn the same way an
                // entry is.
                if (stats[i][0] == 1) {
                    stats[i][3] = (short) GameScreen.readVectorValue(this.painter.uiFrame, stats[i][1], 1, 0, null, false);
                    stats[i][4] = (short) GameScreen.readVectorValue(this.painter.uiFrame, stats[i][1], 14, 0, null, false);
                    stats[i][5] = (short) GameScreen.readVectorValue(this.painter.uiFrame, stats[i][1], 22, 0, null, false);
                } else if (stats[i][0] == 2) {
                    stats[i][3] = (short) GameScreen.readVectorValue(this.painter.skillIcons, stats[i][1], 2, 0, null, false);
                    stats[i][4] = (short) GameScreen.readVectorValue(this.painter.skillIcons, stats[i][1], 6, 0, null, false);
                    stats[i][5] = 0;
                } else if (stats[i][0] == 3) {
                    stats[i][3] = (short) GameScreen.readVectorValue(this.painter.petIcons, stats[i][1], 1, 0, null, false);
                    stats[i][4] = (short) GameScreen.readVectorValue(this.painter.petIcons, stats[i][1], 14, 0, null, false);
                    stats[i][5] = 0;
                } else if (stats[i][0] == 4) {
                    // Type 4 needs no catalogue row; its display values are fixed.
                    stats[i][3] = 18;
                    stats[i][4] = 53;
                    stats[i][5] = 0;
                }
            }
        }
        return stats;
    }

    /**
     * Zeroes all twelve option bytes. optionFlags shares the array, so it is zeroed as well.
     */
    final void clearFlags() {
        for (int i = 0; i < this.flags.length; ++i) {
            this.flags[i] = 0;
        }
    }

    /**
     * action 0 equips item into slot and action 1 takes it off. Only the level bonus, the field 9
     * bonus and gem effects are applied here. The base fields 2, 6, 7 and 8 and set bonuses are
     * left to applyItemEffects.
     */
    final void equipItem(short[] item, int action, int slot, boolean discard) {
        switch (action) {
            case 0: {
                // equipped and stats[slot + 15] store the id plus 1, so 0 can mean an empty slot.
                // The unequip case subtracts the 1 again.
                this.game.player.equipped[slot][0] = (short) (item[0] + 1);
                this.game.player.equipped[slot][1] = item[1];
                this.game.player.equipped[slot][2] = item[2];
                this.game.player.equipped[slot][3] = item[3];
                this.game.player.equipped[slot][4] = item[4];
                this.game.player.equipped[slot][5] = item[5];
                this.game.player.equipped[slot][6] = item[6];
                this.game.player.equipped[slot][7] = item[7];
                this.game.player.equipped[slot][8] = item[8];
                this.game.player.equipped[slot][9] = item[9];
                this.game.player.equipped[slot][10] = item[10];
                this.game.player.equipped[slot][11] = item[11];
                this.game.player.stats[slot + 15] = (short) (item[0] + 1);
                // Field 8 is a level. Slot 1 items scale the field-13 value by
                // GameContext.refineFactor(level) * 3 into stats[23]; other slots add field 13 times
                // the level to stats[12].
                if (item[8] > 0) {
                    if (item[3] == 1) {
                        this.game.player.stats[23] += GameScreen.readVectorValue(this.painter.uiFrame, item[0], 13, 0, null, false) * GameContext.refineFactor(item[8]) * 3;
                    } else {
                        this.game.player.stats[12] += GameScreen.readVectorValue(this.painter.uiFrame, item[0], 13, 0, null, false) * item[8];
                    }
                }
                if (item[9] > 0) {
                    // A positive field 9 adds a tenth of catalogue field 6 to stats[23], rounded
                    // down (45 gives 4), and 5 to every bonus whose bit is set in field 8.
                    this.game.player.stats[23] += GameScreen.readVectorValue(this.painter.uiFrame, item[0], 6, 0, null, false) / 10;
                    int flags = (short) GameScreen.readVectorValue(this.painter.uiFrame, item[0], 8, 0, null, false);
                    if (flags > 0) {
                        for (int j = 0; j < 8; ++j) {
                            if ((flags >> j & 1) == 1) {
                                this.game.player.bonus[j] += 5;
                            }
                        }
                    }
                }
                // The count from socketCount is the number of sockets read from equipped[slot][5..].
                // Socket values must already be in place, which is why the row is copied above
                // first.
                byte rankCount = this.socketCount(item[0]);
                if (rankCount > 0) {
                    for (int i = 0; i < rankCount; ++i) {
                        short gemId = this.game.player.equipped[slot][i + 5];
                        if (gemId > 0) {
                            for (int j = 0; j < 6; ++j) {
                                // Gem rows are read from petIcons at gemId + armorBase - 1, using
                                // fields 3 to 8.
                                short gemValue = (short) GameScreen.readVectorValue(this.game.screen.petIcons, gemId + this.game.player.armorBase - 1, j + 3, 0, null, false);
                                if (gemValue != 0) {
                                    // Gem values 0 to 2 raise stats[7] to stats[9], and value 2
                                    // also adds ten times to derived[1]. Value 3 goes to bonus[0],
                                    // value 5 to bonus[4], and value 4 to stats[24] plus ten times
                                    // to stats[6].
                                    if (j < 3) {
                                        this.game.player.stats[j + 7] += gemValue;
                                        if (j == 2) {
                                            this.game.player.derived[1] += gemValue * 10;
                                        }
                                    } else if (j == 3) {
                                        this.game.player.bonus[0] += gemValue;
                                    } else if (j == 5) {
                                        this.game.player.bonus[4] += gemValue;
                                    } else {
                                        this.game.player.stats[24] += gemValue;
                                        this.game.player.stats[6] += gemValue * 10;
                                    }
                                }
                            }
                        }
                    }
                }
                // Because the category is at most 8, this removes the first equipBag row identical
                // in fields 4 to 9 and lowers the bag counter.
                this.removeFromBag(item[0], item[3], -item[2], item[1], item[4], item[5], item[6], item[7], item[8], item[9]);
                // Rebuilds entries for the slot's category so the list no longer shows the
                // equipped row.
                this.buildEntries(2, item[3] - 1);
                break;
            }
            case 1: {
                short[] unequip = new short[12];
                // item is the equipped row, so its field 0 holds id plus 1. The returned row gets
                // the plain id and a count of 1, and every catalogue read below uses item[0] - 1.
                unequip[0] = (short) (item[0] - 1);
                unequip[1] = item[1];
                unequip[2] = 1;
                unequip[3] = item[3];
                unequip[4] = item[4];
                unequip[5] = item[5];
                unequip[6] = item[6];
                unequip[7] = item[7];
                unequip[8] = item[8];
                unequip[9] = item[9];
                unequip[10] = item[10];
                unequip[11] = item[11];
                // An empty slot (field 0 is 0) gives -1 here, and then nothing happens.
                if (unequip[0] >= 0) {
                    // With discard set, the item does not go back into the bag; only the stats are
                    // reversed.
                    if (!discard) {
                        this.game.player.equipBag.addElement(unequip);
                        this.game.bag.adjust(unequip[0], unequip[3], unequip[2], true);
                    }
                    if (item[8] > 0) {
                        if (item[3] == 1) {
                            this.game.player.stats[23] -= GameScreen.readVectorValue(this.painter.uiFrame, item[0] - 1, 13, 0, null, false) * GameContext.refineFactor(item[8]) * 3;
                        } else {
                            this.game.player.stats[12] -= GameScreen.readVectorValue(this.painter.uiFrame, item[0] - 1, 13, 0, null, false) * item[8];
                        }
                    }
                    if (item[9] > 0) {
                        this.game.player.stats[23] -= GameScreen.readVectorValue(this.painter.uiFrame, item[0] - 1, 6, 0, null, false) / 10;
                        int flags = (short) GameScreen.readVectorValue(this.painter.uiFrame, item[0] - 1, 8, 0, null, false);
                        if (flags > 0) {
                            for (int j = 0; j < 8; ++j) {
                                if ((flags >> j & 1) == 1) {
                                    this.game.player.bonus[j] -= 5;
                                }
                            }
                        }
                    }
                    // The reversal uses the same formulas as equipping, with the signs flipped.
                    // Gem ids are read from equipped[slot], so that row must still hold the worn
                    // item while this runs.
                    byte rankCount = this.socketCount(item[0] - 1);
                    if (rankCount > 0) {
                        for (int i = 0; i < rankCount; ++i) {
                            short gemId = this.game.player.equipped[slot][i + 5];
                            if (gemId > 0) {
                                for (int j = 0; j < 6; ++j) {
                                    short gemValue = (short) GameScreen.readVectorValue(this.game.screen.petIcons, gemId + this.game.player.armorBase - 1, j + 3, 0, null, false);
                                    if (gemValue != 0) {
                                        if (j < 3) {
                                            this.game.player.stats[j + 7] -= gemValue;
                                            if (j == 2) {
                                                this.game.player.derived[1] -= gemValue * 10;
                                            }
                                        } else if (j == 3) {
                                            this.game.player.bonus[0] -= gemValue;
                                        } else if (j == 5) {
                                            this.game.player.bonus[4] -= gemValue;
                                        } else {
                                            this.game.player.stats[24] -= gemValue;
                                            this.game.player.stats[6] -= gemValue * 10;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Items with field 3 above 8 stack. Storage kind 3 goes to storeItems; everything else needs
     * room from bag.adjust first. Stacks are capped at 99: on overflow the count is clamped, a
     * message is shown, and false is returned even though items were added. Equipment adds one row
     * per call and ignores quantity.
     */
    final boolean tryAddItem(short[] item, int quantity) {
        if (item[3] > 8) {
            if (item[1] == 3) {
                this.game.player.storeItems[item[0]][0] = item[0];
                this.game.player.storeItems[item[0]][1] = item[1];
                // With a stack of 95, item[2] of 2 and quantity 3, the count reaches 101, is set
                // to 99, and the call returns false.
                this.game.player.storeItems[item[0]][2] += item[2] * quantity;
                this.game.player.storeItems[item[0]][3] = item[3];
                this.game.player.storeItems[item[0]][4] = item[10];
                if (this.game.player.storeItems[item[0]][2] > 99) {
                    this.game.player.storeItems[item[0]][2] = 99;
                    MessageBox.of(this.game).show(this.game.texts[40], null, 2);
                    return false;
                }
                return true;
            }
            // The bag counter is asked for room for one stack entry, whatever the quantity. The
            // count itself then grows by item[2] * quantity.
            if (this.game.bag.adjust(item[0], item[3], 1, false)) {
                this.game.player.bagItems[item[0]][0] = item[0];
                this.game.player.bagItems[item[0]][1] = item[1];
                this.game.player.bagItems[item[0]][2] += item[2] * quantity;
                this.game.player.bagItems[item[0]][3] = item[3];
                this.game.player.bagItems[item[0]][4] = item[10];
                if (this.game.player.bagItems[item[0]][2] > 99) {
                    this.game.player.bagItems[item[0]][2] = 99;
                    MessageBox.of(this.game).show(this.game.texts[40], null, 2);
                    return false;
                }
                return true;
            }
            // No room: the full-bag message is shown and the pending action and page are reset, so
            // the screen goes back to its first page.
            MessageBox.of(this.game).show(this.game.texts[39], null, 2);
            this.pendingAction = 0;
            this.pageIndex = 0;
        } else {
            // For equipment the bag counter is asked with category 1 and amount 1. On success a
            // fresh 12-field row is appended, with its count forced to 1.
            if (this.game.bag.adjust(item[0], 1, 1, false)) {
                short[] cacheRow = new short[12];
                cacheRow[0] = item[0];
                cacheRow[1] = item[1];
                cacheRow[2] = 1;
                cacheRow[3] = item[3];
                cacheRow[4] = item[4];
                cacheRow[5] = item[5];
                cacheRow[6] = item[6];
                cacheRow[7] = item[7];
                cacheRow[8] = item[8];
                cacheRow[9] = item[9];
                cacheRow[10] = item[10];
                cacheRow[11] = item[11];
                this.game.player.equipBag.addElement(cacheRow);
                return true;
            }
            MessageBox.of(this.game).show(this.game.texts[39], null, 2);
        }
        return false;
    }

    // Computes how the stats would change if the given item replaced the one worn in its slot.
    final void recalcStats(short[] item) {
        // Every delta is zeroed first, so a heroClass with no attack case leaves attackDelta at 0
        // and not at an old value.
        this.attackDelta = 0;
        this.defenseDelta = 0;
        this.hpDelta = 0;
        this.mpDelta = 0;
        this.speedDelta = 0;
        this.luckDelta = 0;
        this.agilityDelta = 0;
        this.magicDelta = 0;
        this.resistDelta = 0;
        this.critDelta = 0;
        this.evadeDelta = 0;
        short oldMaxHp = 0;
        short oldMaxMp = 0;
        short oldAttack = 0;
        short oldDefense = 0;
        short oldStat7 = 0;
        short oldStat8 = 0;
        short oldStat24 = 0;
        short oldBonus1 = 0;
        short oldBonus0 = 0;
        short oldBonus4 = 0;
        short oldBonus2 = 0;
        short oldBonus3 = 0;
        short oldBonus5 = 0;
        short oldBonus6 = 0;
        short newMaxHp = 0;
        short newMaxMp = 0;
        short newStat7 = 0;
        short newStat8 = 0;
        short newStat24 = 0;
        short newBonus1 = 0;
        short newBonus0 = 0;
        short newBonus4 = 0;
        short newBonus2 = 0;
        short newBonus3 = 0;
        short newBonus5 = 0;
        short newBonus6 = 0;
        byte setA = 0;
        byte setB = 0;
        byte setC = 0;
        byte setD = 0;
        // Set bonuses with the given item in place of the worn one
        for (int i = 0; i < 8; ++i) {
            byte targetSet;
            byte rank;
            // In the slot the item would occupy (item[3] - 1), the item's own set fields stand in
            // for the worn piece. Other empty slots are skipped.
            if (item[3] - 1 == i) {
                targetSet = (byte) GameScreen.readVectorValue(this.game.screen.uiFrame, item[0], 17, 0, null, false);
                rank = (byte) GameScreen.readVectorValue(this.game.screen.uiFrame, item[0], 16, 0, null, false);
            } else {
                if (this.game.player.stats[i + 15] == 0) {
                    continue;
                }
                targetSet = (byte) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[i + 15] - 1, 17, 0, null, false);
                rank = (byte) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[i + 15] - 1, 16, 0, null, false);
            }
            // A set already seen is skipped, so each piece's set values are summed once and not
            // once per matching piece.
            if (targetSet > 0 && setA != targetSet && setB != targetSet && setC != targetSet && setD != targetSet) {
                if (setA == 0) {
                    setA = targetSet;
                } else if (setB == 0) {
                    setB = targetSet;
                } else if (setC == 0) {
                    setC = targetSet;
                } else if (setD == 0) {
                    setD = targetSet;
                }
                // Counts the pieces of this set with the item swapped in. If field 16 is 3 and two
                // other worn pieces share the item's set, the swap makes 3 and the set counts.
                byte equipCount = 0;
                for (int k = 0; k < 8; ++k) {
                    if (item[3] - 1 == k) {
                        if (GameScreen.readVectorValue(this.game.screen.uiFrame, item[0], 17, 0, null, false) == targetSet) {
                            ++equipCount;
                        }
                    } else if (this.game.player.stats[k + 15] != 0 && GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[k + 15] - 1, 17, 0, null, false) == targetSet) {
                        ++equipCount;
                    }
                }
                if (equipCount >= rank) {
                    for (int k = 0; k < 8; ++k) {
                        byte setIdCheck;
                        if (item[3] - 1 == k) {
                            setIdCheck = (byte) GameScreen.readVectorValue(this.game.screen.uiFrame, item[0], 17, 0, null, false);
                        } else {
                            if (this.game.player.stats[k + 15] == 0) {
                                continue;
                            }
                            setIdCheck = (byte) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[k + 15] - 1, 17, 0, null, false);
                        }
                        if (setIdCheck == targetSet) {
                            short maskCheck;
                            if (item[3] - 1 == k) {
                                maskCheck = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, item[0], 18, 0, null, false);
                            } else {
                                if (this.game.player.stats[k + 15] == 0) {
                                    continue;
                                }
                                maskCheck = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[k + 15] - 1, 18, 0, null, false);
                            }
                            if (maskCheck > 0) {
                                byte idx = 0;
                                for (int l = 0; l < 8; ++l) {
                                    if ((maskCheck >> l & 1) == 1) {
                                        short setBonus;
                                        if (item[3] - 1 == k) {
                                            setBonus = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, item[0], idx + 19, 0, null, false);
                                        } else {
                                            if (this.game.player.stats[k + 15] == 0) {
                                                continue;
                                            }
                                            setBonus = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[k + 15] - 1, idx + 19, 0, null, false);
                                        }
                                        if (l == 0) {
                                            newBonus0 += setBonus;
                                        }
                                        if (l == 1) {
                                            newBonus1 += setBonus;
                                        }
                                        if (l == 2) {
                                            newBonus2 += setBonus;
                                        }
                                        if (l == 3) {
                                            newBonus3 += setBonus;
                                        }
                                        if (l == 4) {
                                            newBonus4 += setBonus;
                                        }
                                        if (l == 5) {
                                            newBonus5 += setBonus;
                                        }
                                        if (l == 6) {
                                            newBonus6 += setBonus;
                                        }
                                        ++idx;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Set bonuses of the pieces currently worn
        byte setAEx = 0;
        byte setBEx = 0;
        byte setCEx = 0;
        byte setDEx = 0;
        for (int i = 0; i < 8; ++i) {
            if (this.game.player.stats[i + 15] != 0) {
                byte setIdEx = (byte) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[i + 15] - 1, 17, 0, null, false);
                byte rankEx = (byte) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[i + 15] - 1, 16, 0, null, false);
                if (setIdEx > 0 && setAEx != setIdEx && setBEx != setIdEx && setCEx != setIdEx && setDEx != setIdEx) {
                    if (setAEx == 0) {
                        setAEx = setIdEx;
                    } else if (setBEx == 0) {
                        setBEx = setIdEx;
                    } else if (setCEx == 0) {
                        setCEx = setIdEx;
                    } else if (setDEx == 0) {
                        setDEx = setIdEx;
                    }
                    byte setCountEx = 0;
                    for (int k = 0; k < 8; ++k) {
                        if (this.game.player.stats[k + 15] != 0 && GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[k + 15] - 1, 17, 0, null, false) == setIdEx) {
                            ++setCountEx;
                        }
                    }
                    if (setCountEx >= rankEx) {
                        for (int k = 0; k < 8; ++k) {
                            short maskId;
                            if (this.game.player.stats[k + 15] != 0 && GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[k + 15] - 1, 17, 0, null, false) == setIdEx
                                    && (maskId = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[k + 15] - 1, 18, 0, null, false)) > 0) {
                                byte idx = 0;
                                for (int l = 0; l < 8; ++l) {
                                    if ((maskId >> l & 1) == 1) {
                                        short setValueEx = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[k + 15] - 1, idx + 19, 0, null, false);
                                        if (l == 0) {
                                            oldBonus0 += setValueEx;
                                        }
                                        if (l == 1) {
                                            oldBonus1 += setValueEx;
                                        }
                                        if (l == 2) {
                                            oldBonus2 += setValueEx;
                                        }
                                        if (l == 3) {
                                            oldBonus3 += setValueEx;
                                        }
                                        if (l == 4) {
                                            oldBonus4 += setValueEx;
                                        }
                                        if (l == 5) {
                                            oldBonus5 += setValueEx;
                                        }
                                        if (l == 6) {
                                            oldBonus6 += setValueEx;
                                        }
                                        ++idx;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Base values of the given item
        short newAttack = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, item[0], 6, 0, null, false);
        short newDefense = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, item[0], 7, 0, null, false);
        short statBits = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, item[0], 2, 0, null, false);
        byte vecPos = 0;
        if (statBits > 0) {
            // The stat values are packed: vecPos moves on only for set bits. Mask 6 (binary 110)
            // reads field 3 for bit 1 and field 4 for bit 2.
            for (int idx = 0; idx < 6; ++idx) {
                if ((statBits >> idx & 1) == 1) {
                    short statVal = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, item[0], vecPos + 3, 0, null, false);
                    switch (idx) {
                        case 0:
                            newMaxHp += statVal;
                            break;
                        case 1:
                            newMaxMp += statVal;
                            break;
                        case 2:
                            newStat7 += statVal;
                            break;
                        case 3:
                            newStat8 += statVal;
                            break;
                        case 4:
                            // Stat bit 4 counts ten times into maximum health and bit 5 ten
                            // times into maximum mana, matching the factor of 10 applyItemEffects uses.
                            newMaxHp += statVal * 10;
                            break;
                        case 5:
                            newStat24 += statVal;
                            newMaxMp += statVal * 10;
                            break;
                        default:
                            break;
                    }
                    ++vecPos;
                }
            }
        }
        short bonusBits;
        if ((bonusBits = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, item[0], 8, 0, null, false)) > 0) {
            byte bidx = 0;
            for (int idx = 0; idx < 8; ++idx) {
                if ((bonusBits >> idx & 1) == 1) {
                    short bonusVal = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, item[0], bidx + 9, 0, null, false);
                    if (idx == 0) {
                        newBonus0 += bonusVal;
                    }
                    if (idx == 1) {
                        newBonus1 += bonusVal;
                    }
                    if (idx == 2) {
                        newBonus2 += bonusVal;
                    }
                    if (idx == 3) {
                        newBonus3 += bonusVal;
                    }
                    if (idx == 4) {
                        newBonus4 += bonusVal;
                    }
                    if (idx == 5) {
                        newBonus5 += bonusVal;
                    }
                    if (idx == 6) {
                        newBonus6 += bonusVal;
                    }
                    ++bidx;
                }
            }
        }
        // Weapon enchantment of the given item
        int newEnchant4 = 0;
        // Enchant bonuses count only for category 1 items. They come from petIcons at item[4] +
        // weaponBase - 1, where fields 7, 5, 6, 9 and 8 feed totals 4, 3, 0, 1 and 5.
        if (item[4] > 0) {
            if (item[3] == 1 && GameScreen.readVectorValue(this.game.screen.petIcons, item[4] + this.game.player.weaponBase - 1, 7, 0, null, false) > 0) {
                newEnchant4 = GameScreen.readVectorValue(this.game.screen.petIcons, item[4] + this.game.player.weaponBase - 1, 7, 0, null, false);
            }
        }
        short newTotal4 = (short) (newBonus4 + newEnchant4);
        int newEnchant3 = 0;
        if (item[4] > 0) {
            if (item[3] == 1 && GameScreen.readVectorValue(this.game.screen.petIcons, item[4] + this.game.player.weaponBase - 1, 5, 0, null, false) > 0) {
                newEnchant3 = GameScreen.readVectorValue(this.game.screen.petIcons, item[4] + this.game.player.weaponBase - 1, 5, 0, null, false);
            }
        }
        short newTotal3 = (short) (newBonus3 + newEnchant3);
        int newEnchant0 = 0;
        if (item[4] > 0) {
            if (item[3] == 1 && GameScreen.readVectorValue(this.game.screen.petIcons, item[4] + this.game.player.weaponBase - 1, 6, 0, null, false) > 0) {
                newEnchant0 = GameScreen.readVectorValue(this.game.screen.petIcons, item[4] + this.game.player.weaponBase - 1, 6, 0, null, false);
            }
        }
        short newTotal0 = (short) (newBonus0 + newEnchant0);
        int newEnchant1 = 0;
        if (item[4] > 0) {
            if (item[3] == 1 && GameScreen.readVectorValue(this.game.screen.petIcons, item[4] + this.game.player.weaponBase - 1, 9, 0, null, false) > 0) {
                newEnchant1 = GameScreen.readVectorValue(this.game.screen.petIcons, item[4] + this.game.player.weaponBase - 1, 9, 0, null, false);
            }
        }
        short newTotal1 = (short) (newBonus1 + newEnchant1);
        int newEnchant5 = 0;
        if (item[4] > 0) {
            if (item[3] == 1 && GameScreen.readVectorValue(this.game.screen.petIcons, item[4] + this.game.player.weaponBase - 1, 8, 0, null, false) > 0) {
                newEnchant5 = GameScreen.readVectorValue(this.game.screen.petIcons, item[4] + this.game.player.weaponBase - 1, 8, 0, null, false);
            }
        }
        short newTotal5 = (short) (newBonus5 + newEnchant5);
        // Base values of the item currently worn in that slot
        if (this.game.player.stats[14 + item[3]] - 1 >= 0) {
            oldAttack = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[14 + item[3]] - 1, 6, 0, null, false);
            oldDefense = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[14 + item[3]] - 1, 7, 0, null, false);
            short oldStatBits = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[14 + item[3]] - 1, 2, 0, null, false);
            byte oldPos = 0;
            if (oldStatBits > 0) {
                for (int idx = 0; idx < 6; ++idx) {
                    if ((oldStatBits >> idx & 1) == 1) {
                        short statVal = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[14 + item[3]] - 1, oldPos + 3, 0, null, false);
                        switch (idx) {
                            case 0:
                                oldMaxHp += statVal;
                                break;
                            case 1:
                                oldMaxMp += statVal;
                                break;
                            case 2:
                                oldStat7 += statVal;
                                break;
                            case 3:
                                oldStat8 += statVal;
                                break;
                            case 4:
                                oldMaxHp += statVal * 10;
                                break;
                            case 5:
                                oldStat24 += statVal;
                                oldMaxMp += statVal * 10;
                                break;
                            default:
                                break;
                        }
                        ++oldPos;
                    }
                }
            }
            short oldBonusBits;
            if ((oldBonusBits = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[14 + item[3]] - 1, 8, 0, null, false)) > 0) {
                byte bidx = 0;
                for (int idx = 0; idx < 8; ++idx) {
                    if ((oldBonusBits >> idx & 1) == 1) {
                        short bonusVal = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[14 + item[3]] - 1, bidx + 9, 0, null, false);
                        if (idx == 0) {
                            oldBonus0 += bonusVal;
                        }
                        if (idx == 1) {
                            oldBonus1 += bonusVal;
                        }
                        if (idx == 2) {
                            oldBonus2 += bonusVal;
                        }
                        if (idx == 3) {
                            oldBonus3 += bonusVal;
                        }
                        if (idx == 4) {
                            oldBonus4 += bonusVal;
                        }
                        if (idx == 5) {
                            oldBonus5 += bonusVal;
                        }
                        if (idx == 6) {
                            oldBonus6 += bonusVal;
                        }
                        ++bidx;
                    }
                }
            }
        }
        // Weapon enchantment of the equipped weapon
        int oldEnchant4 = 0;
        // The old side reads the enchant of equipped[0]. It is counted only when the item being
        // compared has category 1, so for any other category these old totals stay at the
        // set-bonus sums.
        if (this.game.player.equipped[0][4] > 0) {
            if (item[3] == 1 && GameScreen.readVectorValue(this.game.screen.petIcons, this.game.player.equipped[0][4] + this.game.player.weaponBase - 1, 7, 0, null, false) > 0) {
                oldEnchant4 = GameScreen.readVectorValue(this.game.screen.petIcons, this.game.player.equipped[0][4] + this.game.player.weaponBase - 1, 7, 0, null, false);
            }
        }
        short oldTotal4 = (short) (oldBonus4 + oldEnchant4);
        int oldEnchant3 = 0;
        if (this.game.player.equipped[0][4] > 0) {
            if (item[3] == 1 && GameScreen.readVectorValue(this.game.screen.petIcons, this.game.player.equipped[0][4] + this.game.player.weaponBase - 1, 5, 0, null, false) > 0) {
                oldEnchant3 = GameScreen.readVectorValue(this.game.screen.petIcons, this.game.player.equipped[0][4] + this.game.player.weaponBase - 1, 5, 0, null, false);
            }
        }
        short oldTotal3 = (short) (oldBonus3 + oldEnchant3);
        int oldEnchant0 = 0;
        if (this.game.player.equipped[0][4] > 0) {
            if (item[3] == 1 && GameScreen.readVectorValue(this.game.screen.petIcons, this.game.player.equipped[0][4] + this.game.player.weaponBase - 1, 6, 0, null, false) > 0) {
                oldEnchant0 = GameScreen.readVectorValue(this.game.screen.petIcons, this.game.player.equipped[0][4] + this.game.player.weaponBase - 1, 6, 0, null, false);
            }
        }
        short oldTotal0 = (short) (oldBonus0 + oldEnchant0);
        int oldEnchant1 = 0;
        if (this.game.player.equipped[0][4] > 0) {
            if (item[3] == 1 && GameScreen.readVectorValue(this.game.screen.petIcons, this.game.player.equipped[0][4] + this.game.player.weaponBase - 1, 9, 0, null, false) > 0) {
                oldEnchant1 = GameScreen.readVectorValue(this.game.screen.petIcons, this.game.player.equipped[0][4] + this.game.player.weaponBase - 1, 9, 0, null, false);
            }
        }
        short oldTotal1 = (short) (oldBonus1 + oldEnchant1);
        int oldEnchant5 = 0;
        if (this.game.player.equipped[0][4] > 0) {
            if (item[3] == 1 && GameScreen.readVectorValue(this.game.screen.petIcons, this.game.player.equipped[0][4] + this.game.player.weaponBase - 1, 8, 0, null, false) > 0) {
                oldEnchant5 = GameScreen.readVectorValue(this.game.screen.petIcons, this.game.player.equipped[0][4] + this.game.player.weaponBase - 1, 8, 0, null, false);
            }
        }
        short oldTotal5 = (short) (oldBonus5 + oldEnchant5);
        // Gems socketed into the worn item
        byte oldSockets;
        // Old gem ids come from equipped[item[3] - 1], and new ones come from the item's own
        // fields 5 and up, for as many sockets as each catalogue row reports.
        if (this.game.player.stats[14 + item[3]] - 1 >= 0 && (oldSockets = this.socketCount(this.game.player.stats[14 + item[3]] - 1)) > 0) {
            for (int i = 0; i < oldSockets; ++i) {
                short gemId;
                if ((gemId = this.game.player.equipped[item[3] - 1][i + 5]) > 0) {
                    // Gem fields 3 to 8 are read, as equipping adds them. Gem value
                    // 2 counts ten times into maximum health and value 4 ten times into maximum mana.
                    for (int k = 0; k < 6; ++k) {
                        short gemValue;
                        if ((gemValue = (short) GameScreen.readVectorValue(this.game.screen.petIcons, gemId + this.game.player.armorBase - 1, k + 3, 0, null, false)) != 0) {
                            switch (k) {
                                case 0:
                                    oldStat7 += gemValue;
                                    break;
                                case 1:
                                    oldStat8 += gemValue;
                                    break;
                                case 2:
                                    oldMaxHp += gemValue * 10;
                                    break;
                                case 3:
                                    oldTotal0 += gemValue;
                                    break;
                                case 4:
                                    oldStat24 += gemValue;
                                    oldMaxMp += gemValue * 10;
                                    break;
                                case 5:
                                    oldTotal4 += gemValue;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // Gems socketed into the given item
        byte newSockets;
        if ((newSockets = this.socketCount(item[0])) > 0) {
            for (int i = 0; i < newSockets; ++i) {
                short gemId;
                if ((gemId = item[i + 5]) > 0) {
                    for (int k = 0; k < 6; ++k) {
                        short gemValue;
                        if ((gemValue = (short) GameScreen.readVectorValue(this.game.screen.petIcons, gemId + this.game.player.armorBase - 1, k + 3, 0, null, false)) != 0) {
                            switch (k) {
                                case 0:
                                    newStat7 += gemValue;
                                    break;
                                case 1:
                                    newStat8 += gemValue;
                                    break;
                                case 2:
                                    newMaxHp += gemValue * 10;
                                    break;
                                case 3:
                                    newTotal0 += gemValue;
                                    break;
                                case 4:
                                    newStat24 += gemValue;
                                    newMaxMp += gemValue * 10;
                                    break;
                                case 5:
                                    newTotal4 += gemValue;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // Level bonuses use the same formulas as equipItem. A category 1 item with field 13 at 2
        // and level 3 adds 2 * refineFactor(3) * 3 to newAttack, and any other category with the
        // same values adds 6 to newDefense.
        if (item[8] > 0) {
            if (item[3] == 1) {
                newAttack += GameScreen.readVectorValue(this.painter.uiFrame, item[0], 13, 0, null, false) * GameContext.refineFactor(item[8]) * 3;
            } else {
                newDefense += GameScreen.readVectorValue(this.painter.uiFrame, item[0], 13, 0, null, false) * item[8];
            }
        }
        // item[3] must lie between 1 and 8, because it indexes equipped and stats without a check.
        if (this.game.player.equipped[item[3] - 1][8] > 0) {
            if (item[3] == 1) {
                oldAttack += GameScreen.readVectorValue(this.painter.uiFrame, this.game.player.stats[15] - 1, 13, 0, null, false) * GameContext.refineFactor(this.game.player.equipped[0][8]) * 3;
            } else {
                oldDefense += GameScreen.readVectorValue(this.painter.uiFrame, this.game.player.stats[14 + item[3]] - 1, 13, 0, null, false) * this.game.player.equipped[item[3] - 1][8];
            }
        }
        // In this preview the field 9 bonus counts only for category 1 items, adding a tenth of
        // field 6 to attack and 5 per flag bit. Bits 2 and 6 go to the plain bonus sums because
        // those slots have no enchant total.
        if (item[9] > 0) {
            if (item[3] == 1) {
                newAttack += GameScreen.readVectorValue(this.painter.uiFrame, item[0], 6, 0, null, false) / 10;
                short flagBits;
                if ((flagBits = (short) GameScreen.readVectorValue(this.painter.uiFrame, item[0], 8, 0, null, false)) > 0) {
                    for (int k = 0; k < 8; ++k) {
                        if ((flagBits >> k & 1) == 1) {
                            if (k == 0) {
                                newTotal0 += 5;
                            }
                            if (k == 1) {
                                newTotal1 += 5;
                            }
                            if (k == 2) {
                                newBonus2 += 5;
                            }
                            if (k == 3) {
                                newTotal3 += 5;
                            }
                            if (k == 4) {
                                newTotal4 += 5;
                            }
                            if (k == 5) {
                                newTotal5 += 5;
                            }
                            if (k == 6) {
                                newBonus6 += 5;
                            }
                        }
                    }
                }
            }
        }
        if (this.game.player.equipped[item[3] - 1][9] > 0) {
            if (item[3] == 1) {
                oldAttack += GameScreen.readVectorValue(this.painter.uiFrame, this.game.player.stats[15] - 1, 6, 0, null, false) / 10;
                short flagBits;
                if ((flagBits = (short) GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.player.stats[15] - 1, 8, 0, null, false)) > 0) {
                    for (int k = 0; k < 8; ++k) {
                        if ((flagBits >> k & 1) == 1) {
                            if (k == 0) {
                                oldTotal0 += 5;
                            }
                            if (k == 1) {
                                oldTotal1 += 5;
                            }
                            if (k == 2) {
                                oldBonus2 += 5;
                            }
                            if (k == 3) {
                                oldTotal3 += 5;
                            }
                            if (k == 4) {
                                oldTotal4 += 5;
                            }
                            if (k == 5) {
                                oldTotal5 += 5;
                            }
                            if (k == 6) {
                                oldBonus6 += 5;
                            }
                        }
                    }
                }
            }
        }
        // Health and mana deltas come straight from the item differences, with no player stat
        // involved.
        this.hpDelta = newMaxHp - oldMaxHp;
        this.mpDelta = newMaxMp - oldMaxMp;
        // In each class case the player stat appears once added and once subtracted, so
        // attackDelta reduces to the attack difference plus that class's stat difference.
        switch (this.game.heroClass) {
            case 0:
                // Which attribute feeds attackDelta depends on heroClass. Other heroClass values
                // leave attackDelta at 0.
                this.attackDelta = newAttack - oldAttack + (this.game.player.stats[8] + newStat8 - oldStat8) - this.game.player.stats[8];
                break;
            case 1:
                this.attackDelta = newAttack - oldAttack + (this.game.player.stats[24] + newStat24 - oldStat24) - this.game.player.stats[24];
                break;
            case 2:
                this.attackDelta = newAttack - oldAttack + (this.game.player.stats[7] + newStat7 - oldStat7) - this.game.player.stats[7];
                break;
            default:
                break;
        }
        // The halving is applied to the totals and not to the difference, so rounding follows the
        // real stat. With stats[7] at 11 and +1, 12 / 2 - 11 / 2 gives 1, while 1 / 2 would give
        // 0. The skill term works the same way: with skillTable[19][1] at 2 and stats[24] going
        // from 50 to 60, 6 * 60 / 100 - 6 * 50 / 100 gives 0.
        this.defenseDelta = newDefense - oldDefense + (this.game.player.stats[7] + newStat7 - oldStat7) / 2 - this.game.player.stats[7] / 2
                + this.game.player.skillTable[19][1] * 3 * (this.game.player.stats[24] + newStat24 - oldStat24) / 100
                - this.game.player.skillTable[19][1] * 3 * this.game.player.stats[24] / 100;
        // Speed and luck each also gain one point for each 28 points of stats[8] crossed. With
        // stats[8] at 27 and +1, 28 / 28 - 27 / 28 gives 1.
        this.speedDelta = newTotal0 - oldTotal0 + (this.game.player.stats[8] + newStat8 - oldStat8) / 28 - this.game.player.stats[8] / 28;
        this.luckDelta = newTotal1 - oldTotal1 + (this.game.player.stats[8] + newStat8 - oldStat8) / 28 - this.game.player.stats[8] / 28;
        // These deltas use only the item-side totals, without a player stat term.
        this.agilityDelta = newTotal4 - oldTotal4;
        this.magicDelta = newBonus2 - oldBonus2;
        this.resistDelta = newTotal3 - oldTotal3;
        this.evadeDelta = newTotal5 - oldTotal5;
        this.critDelta = newBonus6 - oldBonus6;
    }

    /**
     * Appends two elements to challengeRows: the text, then an int[3] of 0, x and y. Whatever
     * reads the vector must take its elements in pairs.
     */
    final void addMessage(String text, int x, int y) {
        int[] payload = new int[3];
        payload[0] = 0;
        payload[1] = x;
        payload[2] = y;
        this.game.challengeRows.addElement(text);
        this.game.challengeRows.addElement(payload);
    }

    /**
     * Tests seven anchor points of sprite frame 17. A tap counts when it lies within 19 px
     * horizontally and 18 px vertically of a point. A later anchor wins when boxes overlap,
     * because the loop does not stop at the first hit.
     */
    public final void selectAtPoint(int x, int y) {
        int hit = -1;
        for (int i = 0; i < 7; ++i) {
            short[] pt = this.painter.getSpritePoint(null, this.painter.itemSprites,
                    GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 17, i);
            if (x <= pt[0] + 19 && x >= pt[0] - 19 && y <= pt[1] + 18 && y >= pt[1] - 18) {
                hit = i;
            }
        }
        // A hit raises the same flag that openPage would, hit + 6, and also clears dragIndex. A
        // miss changes nothing.
        if (hit != -1) {
            this.game.setFlag(0, hit + 6, true);
            this.game.pageStack.removeAllElements();
            this.game.pageStack.trimToSize();
            this.game.needsRefresh = true;
            dragIndex = 0;
        }
    }

    /**
     * Field 22 of the item is a bit mask with one bit per heroClass.
     */
    final boolean fitsClass(int itemId) {
        boolean unlocked = false;
        byte mask = (byte) GameScreen.readVectorValue(this.game.screen.uiFrame, itemId, 22, 0, null, false);
        // With a mask of 5 (binary 101), heroClass 0 and 2 fit and heroClass 1 does not.
        if ((mask >> this.game.heroClass & 1) == 1) {
            unlocked = true;
        }
        return unlocked;
    }

    /**
     * Returns 2 raised to exponent: 3 gives 8. It yields 0 from exponent 32 on, and 1 when it is 0 or
     * negative.
     */
    public static int powerOfTwo(int base, int exponent) {
        int result = 1;
        if (exponent != 0) {
            for (int i = 0; i < exponent; ++i) {
                result <<= 1;
            }
        }
        return result;
    }

    /**
     * Copies all twelve fields into a new row, appends it to equipStore, then removes
     * equipBag[removeIndex] and saves. The copy is made first, so item may be that same equipBag
     * row. For a mode 2 entry, slotIds gives its equipBag index.
     */
    final void moveToStore(short[] item, short removeIndex) {
        short[] copy = new short[12];
        copy[0] = item[0];
        copy[1] = item[1];
        copy[2] = item[2];
        copy[3] = item[3];
        copy[4] = item[4];
        copy[5] = item[5];
        copy[6] = item[6];
        copy[7] = item[7];
        copy[8] = item[8];
        copy[9] = item[9];
        copy[10] = item[10];
        copy[11] = item[11];
        this.game.player.equipStore.addElement(copy);
        this.game.player.equipBag.removeElementAt(removeIndex);
        this.painter.autoSave();
    }

    /**
     * The reverse of moveToStore: removeIndex refers to equipStore.
     */
    final void moveToBag(short[] item, short removeIndex) {
        short[] copy = new short[12];
        copy[0] = item[0];
        copy[1] = item[1];
        copy[2] = item[2];
        copy[3] = item[3];
        copy[4] = item[4];
        copy[5] = item[5];
        copy[6] = item[6];
        copy[7] = item[7];
        copy[8] = item[8];
        copy[9] = item[9];
        copy[10] = item[10];
        copy[11] = item[11];
        this.game.player.equipBag.addElement(copy);
        // As in moveToStore, the row is copied before removal, and the game saves after each move.
        this.game.player.equipStore.removeElementAt(removeIndex);
        this.painter.autoSave();
    }

    /**
     * Hit-tests a tap against grid list 0 or 1 and moves that list's cursor to the tapped cell.
     * action 3 returns 53 when the tapped cell was already selected, and -50 otherwise. action 4
     * returns 0 on a hit, then cancelCode if it is non-zero, then -50.
     */
    final int handleSelection(int x, int y, int cancelCode, int action, int list) {
        int result = -50;
        boolean hit = false;
        int topAnchor = 0;
        int bottomAnchor = 0;
        short count = 0;
        short selected = 0;
        // List 0 uses anchors 2 and 3 with scrollX and offsetX, and list 1 uses anchors 4 and 5
        // with scrollY and offsetY. Any other list keeps a count of 0, so no cell can be hit.
        switch (list) {
            case 0:
                topAnchor = 2;
                bottomAnchor = 3;
                selected = this.scrollX;
                count = this.offsetX;
                break;
            case 1:
                topAnchor = 4;
                bottomAnchor = 5;
                selected = this.scrollY;
                count = this.offsetY;
                break;
            default:
                break;
        }
        short[] point = this.painter.getSpritePoint(null, this.painter.itemSprites,
                GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, topAnchor);
        short slotX = point[0];
        short slotY = point[1];
        short[] endPoint = this.painter.getSpritePoint(null, this.painter.itemSprites,
                GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, bottomAnchor);
        byte columns = this.slotLimits[0];
        // Spare space left after whole cells is split evenly on both sides. With screenWidth 240,
        // slotX 20 and cells of 24, 172 % 24 is 4, giving an offset of 2. With anchors at y 40 and
        // 200, the vertical offset is 152 % 24 / 2 = 4.
        int xOffset = (GameScreen.screenWidth - (slotX << 1) - 12 - 16) % this.slotLimits[2] / 2;
        int yOffset = (endPoint[1] - slotY - 8) % this.slotLimits[2] / 2;
        // A rounded-up row count: 10 cells in 4 columns give 2 + (2 + 3) / 4 = 3 rows.
        int rows = count / columns + (count % columns + (columns - 1)) / columns;
        int visibleRows = rows;
        if (rows > this.slotLimits[1]) {
            visibleRows = this.slotLimits[1];
        }
        // The first index of the page holding the selection. With 2 visible rows of 4 columns,
        // selection 9 gives base 8, so the grid's first cell stands for index 8.
        int base = visibleRows == 0 ? 0 : selected / (visibleRows * columns) * (visibleRows * columns);
        int cell;
        // A cell past the end of the list on the last page does not count as a hit.
        if ((cell = GameScreen.findCell(x, y, visibleRows, columns, slotX - 3 + xOffset, slotY + 4 + yOffset, this.slotLimits[2], this.slotLimits[2], 0, 0)) != -1
                && cell + base < count) {
            // Under action 3 a tap on the already selected cell gives 53, and any other valid cell
            // counts as a plain hit. In both cases the cursor moves to the tapped cell.
            if (cell + base == selected && action == 3) {
                result = 53;
            } else {
                hit = true;
            }
            switch (list) {
                case 0:
                    this.scrollX = (short) (cell + base);
                    break;
                case 1:
                    this.scrollY = (short) (cell + base);
                    break;
                default:
                    break;
            }
        }
        switch (action) {
            case 3:
                if (result == 53) {
                    return result;
                }
                return -50;
            case 4:
                if (hit) {
                    return 0;
                }
                if (cancelCode != 0) {
                    return cancelCode;
                }
                break;
            default:
                break;
        }
        return -50;
    }

    /**
     * Lays out a centred column of statValues.length rows, 30 px each, with two 40 by 40 buttons
     * below it, and returns the button result. A second tap on the focused row returns 53 instead.
     */
    final int handleMenuTap(int x, int y) {
        this.painter.resetPointer();
        // One extra row height is kept for the buttons. Three rows give 120 px, so the list starts
        // 60 px above the screen centre.
        short effectiveHeight = (short) (30 * (this.statValues.length + 1));

        // Button 0 sits 90 px left of centre and button 1 50 px right of it, both 25 px above the
        // bottom of that height. They return codes -6 and -7.
        this.painter.setButton(0, GameScreen.screenWidth / 2 - 80 - 10, GameScreen.screenHeight / 2 + effectiveHeight / 2 - 25, 40, 40, -6);
        this.painter.setButton(1, GameScreen.screenWidth / 2 + 80 - 30, GameScreen.screenHeight / 2 + effectiveHeight / 2 - 25, 40, 40, -7);
        int result = this.painter.findButton(x, y);

        int selected;
        // Rows are 160 px wide and start 85 px left of centre. Any row hit moves focusIndex, and a
        // hit on the row already focused overrides the button result with 53.
        if ((selected = GameScreen.findCell(x, y, this.statValues.length, 1, GameScreen.screenWidth / 2 - 80 - 5, GameScreen.screenHeight / 2 - effectiveHeight / 2, 160, 30, 0, 0)) != -1) {
            if (selected == this.focusIndex) {
                result = 53;
            }
            this.focusIndex = (short) selected;
        }

        return result;
    }
}
