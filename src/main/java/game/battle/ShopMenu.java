/*
 * Draws and runs a five-entry shop list that opens over the inventory layout. The constructor fits
 * the number of visible rows to the height of the layout's list area. render draws a scrolling
 * window of those rows around focusIndex, with a cursor and scroll arrows. handleInput turns a
 * packed touch position into a region code or a row. It then either moves the focus, closes the
 * menu, or carries out the focused entry's purchase. Purchases go through tryPurchase, set flags
 * in saveSlotsB, and may save the game.
 */
package game.battle;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu extends InventoryMenu {

    /**
     * Holds a save menu only while saveGame runs; each purchase sets it to null again right after
     * saving.
     */
    private SaveSlotMenu dialog;


    public ShopMenu(GameContext ctx) {
        super(ctx);
        this.painter = ctx.painter;
        // The usable height is the span between layout points 2 and 3, less 8 pixels of padding.
        int listHeight = measureSpan(InventoryMenu.selectedSlot, 2, InventoryMenu.selectedSlot, 3, true) - 8;
        // offsetX is used throughout as the number of shop entries (5), not as a pixel offset.
        this.offsetX = 5;
        this.slotLimits[2] = 50;
        // Visible rows are the list height divided by the 50-pixel row height, capped at the entry
        // count. For example, a height of 158 gives 3 rows, and a height of 300 gives 6, which is
        // capped to 5.
        this.slotLimits[1] = (byte) (listHeight / this.slotLimits[2]);
        if (this.slotLimits[1] > this.offsetX) {
            this.slotLimits[1] = (byte) this.offsetX;
        }
    }

    final void render(Graphics g) {
        drawSelector(g, InventoryMenu.selectedSlot, 0);
        int arrowX = -1;
        int arrowY = -1;
        short[] dialogRect = this.painter.getSpritePoint(null, this.painter.layoutSprite, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 2);
        short[] panelBody = this.painter.getSpritePoint(null, this.painter.layoutSprite, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 3);
        int windowSize = this.slotLimits[1];
        // The window ends on the focused row and is clamped at 0. With 3 rows and focus 4, rows 2
        // to 4 are shown; with focus 1, rows 0 to 2 are shown.
        int windowStart = this.focusIndex - windowSize + 1;
        if (windowStart < 0) {
            windowStart = 0;
        }
        int startY = dialogRect[1] + 8;
        int lineGap = this.slotLimits[2];
        for (int row = 0; row < windowSize; row++) {
            // The start plus the row count never passes 5, so the modulo keeps the index in range
            // without wrapping here.
            int slotIndex = (row + windowStart) % this.offsetX;
            this.painter.drawPart(g, this.painter.menuSprite, GameScreen.screenWidth / 2, startY, 16, 12, null);
            // Each row's label frame is 28 plus the entry index, so the five entries use frames 28
            // to 32.
            this.painter.drawPart(g, this.painter.menuSprite, GameScreen.screenWidth / 2, startY + 6, 28 + slotIndex, -1, null);
            if (slotIndex == this.focusIndex) {
                arrowX = GameScreen.screenWidth / 2 + 25;
                arrowY = startY + 10 + 2;
            }
            startY += lineGap;
        }
        if (arrowX != -1 && arrowY != -1) {
            // small bobbing offset for the cursor
            int offset = (this.game.timers[0] / 2 % 3) + 1;
            this.painter.drawPart(g, this.painter.menuSprite, arrowX + offset, arrowY + offset, 5, 2, null);
        }
        // An up arrow marks rows hidden above the window.
        if (windowStart > 0) {
            this.painter.drawPart(g, this.painter.arrowSprite, GameScreen.screenWidth / 2 - 4, dialogRect[1], 1, 6, null);
        }
        // A down arrow shows while focusIndex + windowSize is below 5; with 3 rows and focus 1
        // that is 4 < 5, so it is drawn.
        if (this.focusIndex + windowSize < this.offsetX) {
            this.painter.drawPart(g, this.painter.arrowSprite, GameScreen.screenWidth / 2 - 4, panelBody[1], 1, 5, null);
        }
        short[] resultRect = this.painter.getSpritePoint(null, this.painter.layoutSprite, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 1);
        drawArrows(g, GameScreen.screenWidth - resultRect[0], resultRect[1], 4);
        drawArrows(g, GameScreen.screenWidth - resultRect[0], resultRect[1], 1);
        // Clearing dirtyFlags after a full draw means nothing is redrawn until handleInput sets
        // bit 1 again.
        this.game.dirtyFlags = 0;
    }

    final void handleInput(int code, int x) {
        // Pointer state and button regions are reset on every call, so the regions added below
        // only exist for this touch.
        this.painter.clearButtons();
        this.painter.resetPointer();
        if (x != 0) {
            // packed touch position: x in the high 16 bits, y in the low 16 bits
            int ix = x >> 16;
            int iy = x & 0xffff;
            this.painter.clearButtons();
            short[] menuRegular = this.painter.getSpritePoint(null, this.painter.layoutSprite, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 0);
            short mx = menuRegular[0];
            short my = menuRegular[1];
            short[] selectedRegion = this.painter.getSpritePoint(null, this.painter.layoutSprite, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 1);
            // The two corner regions map a tap to the same codes as the soft keys: -6 confirms and
            // -7 closes.
            this.painter.addRegion(0, mx, selectedRegion[1] - 40, 40, 40, -6);
            this.painter.addRegion(1, selectedRegion[0] - 50, my, 50, 50, -7);
            // A hit on a region replaces the key code; a tap on a list row can still override it
            // below.
            code = this.painter.hitRegion(ix, iy);
            short[] dialogRect = this.painter.getSpritePoint(null, this.painter.layoutSprite, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 2);
            // The grid has slotLimits[1] rows of slotLimits[2] pixels in one 152-pixel-wide
            // column, starting 4 pixels below layout point 2.
            int loc = GameScreen.findCell(ix, iy, this.slotLimits[1], 1, GameScreen.screenWidth / 2 - 76, dialogRect[1] + 4, 152, this.slotLimits[2], 0, 0);
            if (loc != -1) {
                // tapping the already focused row confirms it
                if (loc == this.focusIndex) {
                    code = 53;
                }
                this.focusIndex = (short) loc;
            }
        }
        switch (code) {
            case -7:
                // This return skips the selectedSlot and dirtyFlags updates at the end of the
                // method.
                reset();
                return;
            case -6:
            case -5:
            case 53:
                // Inner breaks only leave this switch; resetInput still runs for every entry,
                // whether the purchase succeeded or not.
                switch (this.focusIndex) {
                    case 0:
                        // attrs[25] is read as the level; 99 is the ceiling checked both
                        // before buying and for the message.
                        short level = this.game.menuScreen.attrs[25];
                        if (level < 99) {
                            // If the purchase fails, control falls to the check below. There, a
                            // level under 99 shows nothing.
                            if (this.game.tryPurchase(3)) {
                                // saveSlotsB[1] records a first purchase; the game is saved only
                                // the first time this flag is set.
                                if (this.painter.saveSlotsB[1] <= 0) {
                                    this.painter.saveSlotsB[1] = 1;
                                    this.dialog = new SaveSlotMenu(this.game);
                                    this.dialog.saveGame();
                                    this.dialog = null;
                                }
                                // Each pass grants the experience span between expBar[0] and
                                // expBar[1], five times in all.
                                for (int i = 0; i < 5; i++) {
                                    // The gain is the width of the experience range, and it is
                                    // passed five times.
                                    this.game.menuScreen.gainExp(this.game.menuScreen.expBar[1] - this.game.menuScreen.expBar[0], true);
                                }
                                this.painter.onPurchase();
                                break;
                            }
                        }
                        if (this.game.menuScreen.attrs[25] == 99) {
                            MessageBox messageBox = MessageBox.of(this.game);
                            messageBox.show("Đẳng cấp đã cao nhất", null, 2);
                            break;
                        }
                        break;
                    case 1:
                        if (this.game.tryPurchase(4)) {
                            // saveSlotsB[2] plays the same first-purchase role for this entry that
                            // saveSlotsB[1] plays for entry 0.
                            if (this.painter.saveSlotsB[2] <= 0) {
                                this.painter.saveSlotsB[2] = 1;
                                this.dialog = new SaveSlotMenu(this.game);
                                this.dialog.saveGame();
                                this.dialog = null;
                            }
                            this.game.menuScreen.gold += 30000;
                            // All five flags from 5 to 9 are set true together with the gold
                            // grant.
                            this.game.setFlag(5, true);
                            this.game.setFlag(6, true);
                            this.game.setFlag(7, true);
                            this.game.setFlag(8, true);
                            this.game.setFlag(9, true);
                            // The clamp runs after adding 30000, so gold never stays above
                            // 99999999.
                            if (this.game.menuScreen.gold > 99999999) {
                                this.game.menuScreen.gold = 99999999;
                            }
                            this.painter.onPurchase();
                            break;
                        }
                        break;
                    case 2:
                        // saveSlotsB[7] makes this a one-time purchase; the check comes before
                        // tryPurchase so a repeat is never charged.
                        if (this.painter.saveSlotsB[7] == 1) {
                            MessageBox messageBox2 = MessageBox.of(this.game);
                            messageBox2.show("Đã mua phi hành", null, 2);
                            break;
                        } else if (this.game.menuScreen.foodLimit == 10) {
                            MessageBox messageBox3 = MessageBox.of(this.game);
                            messageBox3.show("Không mở ra phi hành nội dung vở kịch", null, 2);
                            break;
                        } else if (this.game.tryPurchase(2)) {
                            this.painter.saveSlotsB[7] = 1;
                            this.dialog = new SaveSlotMenu(this.game);
                            this.dialog.saveGame();
                            this.dialog = null;
                            this.painter.onPurchase();
                            // After saving, the success text comes from texts[104] rather than a
                            // literal.
                            MessageBox.of(this.game).show(this.game.texts[104], null, 2);
                            break;
                        }
                        break;
                    case 3:
                        // saveSlotsB[0] blocks a second purchase of this card before any charge.
                        if (this.painter.saveSlotsB[0] == 1) {
                            MessageBox msg = MessageBox.of(this.game);
                            msg.show("Đã mua thẻ giảm giá", null, 2);
                            break;
                        } else if (this.game.tryPurchase(7)) {
                            this.painter.saveSlotsB[0] = 1;
                            this.dialog = new SaveSlotMenu(this.game);
                            this.dialog.saveGame();
                            this.dialog = null;
                            this.painter.onPurchase();
                            break;
                        }
                        break;
                    case 4:
                        if (this.game.tryPurchase(8)) {
                            int firstItemId = 0;
                            // The hero index picks the first of four consecutive item ids. Hero 1
                            // gets 298 to 301. Any index other than 0, 1 or 2 leaves the base at
                            // 0.
                            switch (this.game.heroIndex) {
                                case 0:
                                    firstItemId = 294;
                                    break;
                                case 1:
                                    firstItemId = 298;
                                    break;
                                case 2:
                                    firstItemId = 290;
                                    break;
                            }
                            for (int i3 = 0; i3 < 4; i3++) {
                                // items that do not fit in the bag are dropped at the player's position
                                if (!this.game.menuScreen.addItem(firstItemId + i3, 0, 1, true)) {
                                    // The drop record holds the item id, the cell x and y, then
                                    // the same 0 and 1 that were passed to addItem.
                                    short[] ns = new short[5];
                                    short[] point = new short[2];
                                    // The world position is the player position plus the scene's
                                    // first offset pair; toCell converts it to the cell written
                                    // into ns[1] and ns[2].
                                    int wx = ((short) this.game.menuScreen.position[0]) + this.game.scene.offsets[0][0];
                                    int wy = ((short) this.game.menuScreen.position[1]) + this.game.scene.offsets[0][1];
                                    ns[0] = (short) (firstItemId + i3);
                                    ns[3] = 0;
                                    ns[4] = 1;
                                    this.game.toCell(wx, wy, point);
                                    ns[1] = point[0];
                                    ns[2] = point[1];
                                    this.game.scene.drops.addElement(ns);
                                }
                            }
                            this.painter.onPurchase();
                        }
                        break;
                }
                this.painter.resetInput();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                // Every direction key, whether a soft arrow or 2, 4, 6 or 8, goes through
                // wrapCursor over the five entries.
                this.focusIndex = (byte) GameScreen.wrapCursor(this.focusIndex, 5, code, 6);
                this.painter.resetInput();
                break;
        }
        // Every code except -7 reaches these lines, including codes no case handles. The inventory
        // selection is then set to 9 and bit 1 of dirtyFlags requests a redraw.
        InventoryMenu.selectedSlot = 9;
        this.game.dirtyFlags = (short) (this.game.dirtyFlags | 1);
    }
}
