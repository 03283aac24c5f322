/*
 * Shows five options as a list that can page and runs the one the player confirms. The constructor
 * sets how tall a row is and how many rows show. render picks the first row so the focused option
 * stays visible, and adds indicators when rows are hidden above or below. handleInput works like
 * the stat panel's: it switches between page mode and list selection, moves the focus, and on fire
 * calls painter.handleMenuAction with the focus, resetting the menu when that returns true.
 */
package game.battle;

import javax.microedition.lcdui.Graphics;

public final class OptionList extends InventoryMenu
{
    //Sizes the five-option list: the usable height (less an 8px border)
    //   is split over the options, each row is at least 26px high, and the
    //   number of visible rows is capped at the option count.
    public OptionList(final GameContext game) {
        super(game);
        painter = game.screen;
        final int span = measureSpan(InventoryMenu.selectedSlot, 2, InventoryMenu.selectedSlot, 3, true) - 8;
        this.slotCount = 5;
        // Example: a span of 192 (200 less 8) gives 192 / 5 = 38 px rows, and 192 / 38 = 5 visible
        // rows.
        slotLimits[2] = (byte) (span / this.slotCount);

        //Minimum row height
        if (slotLimits[2] < 26) {
            slotLimits[2] = 26;
        }

        //Visible rows
        slotLimits[1] = (byte) (span / slotLimits[2]);

        if (slotLimits[1] > this.slotCount) {
            slotLimits[1] = (byte) this.slotCount;
        }
    }

    @Override
    final void render(final Graphics g) {
        //Panel background
        drawSelector(g, InventoryMenu.selectedSlot, 0);

        short spY, spH;
        short[] pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 2);
        spY = pt[1];
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 3);
        spH = pt[1];

        //Paging
        byte fixedRowCount = slotLimits[1];
        int headLabelX = -1;
        int headLabelY = -1;
        int startRow;

        // The focused option is kept on the last visible row: focus 4 with 3 rows gives startRow
        // 2, so rows 2, 3 and 4 show.
        if ((startRow = focusIndex - fixedRowCount + 1) < 0) {
            startRow = 0;
        }

        // Rows start 8 px below point 2, matching the border taken off the span in the
        // constructor.
        int spY2 = spY + 8;
        final byte rowHeight = slotLimits[2];

        for (int i = 0; i < fixedRowCount; i++) {
            //Wrap paging
            int rowIx = (i + startRow) % this.slotCount;
            //Background
            painter.drawSpriteSequence(g, painter.skillSprites, GameScreen.screenWidth / 2,
                spY2, 16, 12, null);
            //Title
            painter.drawSpriteSequence(g, painter.skillSprites, GameScreen.screenWidth / 2,
                spY2 + 6, rowIx + 23, -1, null);

            // Saves the marker position of the focused row, which is drawn after the loop.
            if (rowIx == focusIndex) {
                headLabelX = (GameScreen.screenWidth / 2) + 25;
                headLabelY = spY2 + 10 + 2;
            }

            spY2 += rowHeight;
        }

        if (headLabelX != -1 && headLabelY != -1 && InventoryMenu.dragIndex == 1) {
            int bpm = ((game.timers[0] / 2) % 3 + 1);
            painter.drawSpriteSequence(g, painter.skillSprites, headLabelX + bpm,
                headLabelY + bpm, 5, 2, null);
        }

        // Shows an up indicator when rows are hidden above, and a down indicator when startRow
        // plus the visible count is below 5 (for example 0 + 3).
        if (startRow > 0) {
            painter.drawSpriteSequence(g, painter.effectSprites, (GameScreen.screenWidth / 2) - 4,
                spY, 1, 6, null);
        }

        if (startRow + fixedRowCount < this.slotCount) {
            painter.drawSpriteSequence(g, painter.effectSprites, (GameScreen.screenWidth / 2) - 4,
                spH, 1, 5, null);
        }

        //Arrows
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 1);
        drawArrows(g, GameScreen.screenWidth - pt[0], pt[1], 4);
        drawArrows(g, GameScreen.screenWidth - pt[0], pt[1], 1);
        game.dirty = 0;
    }

    //Handle pointer/key events for the option list.
    //
    //   Page mode (dragIndex == 0):
    //     52, 54, -4, -3 -- change the page via openPage().
    //     -2, 56 and the fire keys (53, -5, -6) -- enter list selection
    //       (dragIndex = 1).
    //     -7 -- close the menu.
    //   List selection (dragIndex == 1):
    //     navigation keys -- move focusIndex over the 5 options via wrapCursor().
    //     fire keys -- run the focused option via handleMenuAction(); the menu
    //       resets when that returns true.
    //     -7 -- return to page mode.
    //   Tapping the already focused row acts as a fire key (53).
    @Override
    final void handleInput(final int key, final int pointerData) {
        int cmd = key;
        // Unlike the stat panel, the pointer and buttons are reset here with no check on
        // game.state.locked.
        painter.resetPointer();
        painter.clearButtons();

        if (pointerData != 0) {
            final int inputX = pointerData >> 16;
            final int inputY = pointerData & 0xffff;
            short btX, btY, btW, btH;
            short[] pt = painter.getSpritePoint(null, painter.itemSprites,
                GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 0);
            btX = pt[0];
            btY = pt[1];
            pt = painter.getSpritePoint(null, painter.itemSprites,
                GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 1);
            btW = pt[0];
            btH = pt[1];
            painter.setButton(0, btX, btH - 40, 40, 40, -6);
            painter.setButton(1, btW - 50, btY, 50, 50, -7);
            //Find button
            cmd = painter.findButton(inputX, inputY);
            selectAtPoint(inputX, inputY);

            if (InventoryMenu.dragIndex == 0) {
                painter.setButton(2, (GameScreen.screenWidth / 2) - 240, (GameScreen.screenHeight / 2) - 110,
                    480, 270, -6);
                cmd = painter.findButton(inputX, inputY);
            }

            //Select item
            else {
                pt = painter.getSpritePoint(null, painter.itemSprites,
                    GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 2);
                int hpSlot;

                // Hit-tests a one-column grid of visible rows, 152 px wide around the screen
                // centre and starting 4 px below point 2; it returns -1 on a miss. Example: focus
                // 4 with 3 rows, a tap on row 0 maps to option 0 + 2 = 2.
                if ((hpSlot = GameScreen.findCell(inputX, inputY, slotLimits[1], 1,
                            (GameScreen.screenWidth / 2) - 76, pt[1] + 4, 152, slotLimits[2], 0, 0)) != -1) {
                    //Visible row to option: add the rows paged off, as in render
                    hpSlot += Math.max(focusIndex - slotLimits[1] + 1, 0);
                    if (hpSlot == focusIndex) {
                        cmd = 53;
                    }

                    focusIndex = (short) hpSlot;
                }
            }
        }

        switch (cmd) {
            case 56:

            case 52:

            case 54:

            case 50:

            case -4:

            case -3:

            case -2:

            case -1:
                if (InventoryMenu.dragIndex == 0) {
                    if (cmd == -4 || cmd == -3 || cmd == 52 || cmd == 54) {
                        openPage(cmd, InventoryMenu.selectedSlot);
                    }

                    if (cmd == -2 || cmd == 56) {
                        InventoryMenu.dragIndex = 1;
                    }
                } else {
                    // wrapCursor moves the focus over all five options.
                    focusIndex = (byte) (GameScreen.wrapCursor(focusIndex, slotCount, cmd, 6));
                }

                painter.resetInput();
                break;

            case 53:

            case -6:

            case -5:
                if (InventoryMenu.dragIndex == 0) {
                    InventoryMenu.dragIndex = 1;
                } else {
                    //Confirm selection
                    painter.resetInput();

                    // If the action reports true, the menu is reset and the method returns before
                    // setting selectedSlot and dirty.
                    if (painter.handleMenuAction(focusIndex, 1)) {
                        reset();
                        return;
                    }
                }

                painter.resetInput();
                break;

            case -7:
                // Leaving list selection puts focus back on the first option.
                if (InventoryMenu.dragIndex == 1) {
                    InventoryMenu.dragIndex = 0;
                    focusIndex = 0;
                    painter.resetInput();
                } else {
                    game.inMenu = false;
                    reset();
                    return;
                }

                break;
        }

        // Every other path sets selectedSlot to 6 and asks for a redraw with bit 1.
        InventoryMenu.selectedSlot = 6;
        game.dirty |= 1;
    }
}
