/*
 * Draws a character stat page and lets the player spend points on four stats. render lays out
 * every element from layout points fetched with getSpritePoint: a portrait, stat rows, values
 * derived from several state tables, and a help popup that wraps and scrolls the focused stat's
 * text. handleInput turns a pointer tap into a key code through buttons and hit boxes, then one
 * switch changes the page, spends a point, or moves between page mode (dragIndex 0) and stat
 * selection (dragIndex 1). Both methods share focusIndex and the scroll counters, and these
 * counters go back to zero whenever the focus or the mode changes. handleInput sets bit 1 of
 * game.dirty to ask for a redraw, and render clears game.dirty.
 */
package game.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Reads and writes InventoryMenu's static dragIndex and selectedSlot, so the mode and slot carry
 * over between menu pages; focusIndex here picks one of four spendable stats (0 to 3).
 */
public final class HelpPanel extends InventoryMenu
{
    //Vertical scroll offset of the help text in pixels.
    private short scrollPixels = 0;

    //Frame counter pacing the help text scroll: it holds for lineHeight
    //   frames, then scrolls one pixel per frame for lineHeight frames.
    private short scrollTicks = 0;

    //Help text of each stat, split from label 17.
    private String[] helpLines;

    //Help text of the focused stat, wrapped to the popup width.
    //   Its line count decides whether the text scrolls (more than 2 lines).
    private String[] wrappedLines = {""};

    /**
     * Splits label 17 once here, because render reads helpLines[focusIndex] on every frame and
     * needs one entry for each focus index.
     */
    public HelpPanel(final GameContext game) {
        super(game);
        // painter must be set before the next line, which reads painter.labels.
        painter = game.screen;
        helpLines = GameScreen.splitString(painter.labels[17], '\n');
    }

    /**
     * Each getSpritePoint call gets the screen centre, the current slot and a layout index; its
     * first two entries are used as x and y, and text is drawn at fixed offsets from them.
     */
    @Override
    final void render(final Graphics g) {
        //Panel background
        drawSelector(g, InventoryMenu.selectedSlot, 0);

        // spW and spH hold a second corner point, not a size; widths and heights are found as spW
        // - spX and spH - spY.
        short spX, spY, spW, spH;
        short[] pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 2);
        spX = pt[0];
        spY = pt[1];
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 3);
        spW = pt[0];
        spH = pt[1];
        // The panel spans from point 2 to point 3; for example, corners (40,30) and (440,290) give
        // a 400 by 260 panel.
        painter.drawPanel(g, spX, spY, spW - spX, spH - spY, 0xFFE9BD, 12, 12, 1, 5, 1);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 32);
        spX = pt[0];
        spY = pt[1];
        // The frame passed is timers[0] / 2, so the portrait moves on to its next frame every
        // second tick.
        painter.drawVectorSprite(g, game.state.portrait, spX, spY, (game.timers[0] / 2), -1, game.palette);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 4);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 0, null);
        drawLabel(g, spX + 58, spY + 4, "" + game.state.stats[25], 6, 7);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 7);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 1, null);
        // Multiplying by 100 before dividing keeps integer precision: expBar {45, 200} gives 4500
        // / 200 = 22%. expBar[1] must not be zero, or the division throws ArithmeticException.
        drawLabel(g, spX + 58, spY + 4, game.state.expBar[0] * 100 / game.state.expBar[1] + "%", 6, 7);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 5);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 2, null);
        drawLabel(g, spX + 28, spY + 4, game.state.rangeValues[0] + "/" + game.state.rangeValues[1], 6, 7);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 6);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 3, null);
        // stats[6] is the second value of this pair, and it rises by 10 when a point goes to stat
        // 24 in handleInput.
        drawLabel(g, spX + 28, spY + 4, game.state.stats[4] + "/" + game.state.stats[6], 6, 7);

        // Draws frame 30 behind each of the four spendable stats, 5 px up and left of layout
        // points 8 to 11.
        for (int i = 0; i < 4; i++) {
            pt = painter.getSpritePoint(null, painter.itemSprites,
                GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 8 + i);
            spX = pt[0];
            spY = pt[1];
            painter.drawSpriteSequence(g, painter.skillSprites, spX - 5, spY - 5,
                16, 30, null);
        }

        // In stat selection, frame 31 is drawn over the focused stat's frame; it comes after the
        // loop so it covers that frame.
        if (InventoryMenu.dragIndex == 1) {
            pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 8 + focusIndex);
            spX = pt[0];
            spY = pt[1];
            painter.drawSpriteSequence(g, painter.skillSprites, spX - 5, spY - 5,
                16, 31, null);
        }

        // Stats 7, 8, 9 and 24 sit at points 8 to 11, in the same order as focus 0 to 3 in
        // handleInput's point-spending switch.
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 8);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 4, null);
        drawLabel(g, spX + 58, spY + 3, "" + game.state.stats[7], 10, 9);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 9);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 5, null);
        drawLabel(g, spX + 58, spY + 3, "" + game.state.stats[8], 10, 9);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 10);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 6, null);
        drawLabel(g, spX + 58, spY + 3, "" + game.state.stats[9], 10, 9);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 11);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 7, null);
        drawLabel(g, spX + 58, spY + 3, "" + game.state.stats[24], 10, 9);

        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 17);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 8, null);
        // mainAttr stays 0 for any heroClass other than 0, 1 or 2, so the sum below then shows
        // stats[23] alone.
        short mainAttr = 0;

        // Example: heroClass 1 with stats[23] = 15 and stats[24] = 12 shows 27.
        switch (game.heroClass) {
            case 0:
                mainAttr = game.state.stats[8];
                break;
            case 1:
                mainAttr = game.state.stats[24];
                break;
            case 2:
                mainAttr = game.state.stats[7];
                break;
        }

        drawLabel(g, spX + 55, spY + 4, "" + (game.state.stats[23] + mainAttr), 6, 7);

        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 18);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 9, null);
        // Integer arithmetic, summed before the string is added: stats[12] = 10, stats[7] = 7,
        // bonusTable[19][1] = 5 and stats[24] = 20 give 10 + 3 + (5*3*20/100 = 3) = 16.
        drawLabel(g, spX + 55, spY + 4, "" + (game.state.stats[12] + (game.state.stats[7] / 2) + (game.state.bonusTable[19][1] * 3 * game.state.stats[24] / 100)), 6, 7);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 19);
        spX = pt[0];
        spY = pt[1];
        // Uses icon frames 2 and 3 again, so these rows match the rangeValues and stats[6] rows
        // above.
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 2, null);
        drawLabel(g, spX + 55, spY + 4, "" + (game.state.rangeValues[1]), 6, 7);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 20);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 3, null);
        drawLabel(g, spX + 55, spY + 4, "" + (game.state.stats[6]), 6, 7);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 21);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 10, null);
        // Cleared before each lookup so the next row never takes the previous row's bonus.
        int enchantBonus = 0;

        // Asks for the bonus only when unitData[0][4] is positive, and keeps it only when the
        // lookup returns more than zero, so negative results count as 0; the same test is used
        // below with selectors 9, 8, 7 and 5.
        if (game.state.unitData[0][4] > 0
            && GameScreen.lookupStat(game.screen.skillTable, game.state.unitData[0][4]
                + game.state.unitBonus - 1, 6, 0, null, false) > 0) {
            enchantBonus = GameScreen.lookupStat(game.screen.skillTable,
                game.state.unitData[0][4] + game.state.unitBonus - 1, 6, 0, null, false);
        }

        // The sum starts from numbers and "%" comes last, so all terms are added before being
        // joined to the text; stats[8] = 56 adds 56 / 28 = 2.
        drawLabel(g, spX + 55, spY + 4, game.state.critChance + (game.state.stats[8] / 28) + game.state.bonusRates[0] + game.state.bonusTable[6][1] + enchantBonus + "%", 6, 7);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 22);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 16, null);
        // This value is a fixed text, not computed from state.
        drawLabel(g, spX + 55, spY + 4, "85%", 6, 7);
        enchantBonus = 0;

        if (game.state.unitData[0][4] > 0
            && GameScreen.lookupStat(game.screen.skillTable, game.state.unitData[0][4]
                + game.state.unitBonus - 1, 9, 0, null, false) > 0) {
            enchantBonus = GameScreen.lookupStat(game.screen.skillTable,
                game.state.unitData[0][4] + game.state.unitBonus - 1, 9, 0, null, false);
        }

        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 23);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 11, null);
        // The parentheses make the terms add up before "%" is joined.
        drawLabel(g, spX + 55, spY + 4, (game.state.bonusRates[1] + game.state.bonusTable[9][1] + enchantBonus + (game.state.stats[8] / 28)) + "%", 6, 7);
        enchantBonus = 0;

        if (game.state.unitData[0][4] > 0
            && GameScreen.lookupStat(game.screen.skillTable, game.state.unitData[0][4]
                + game.state.unitBonus - 1, 8, 0, null, false) > 0) {
            enchantBonus = GameScreen.lookupStat(game.screen.skillTable,
                game.state.unitData[0][4] + game.state.unitBonus - 1, 8, 0, null, false);
        }

        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 24);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 24, null);
        drawLabel(g, spX + 55, spY + 4, (game.state.bonusRates[5] + game.state.bonusTable[27][1] + enchantBonus) + "%", 6, 7);
        enchantBonus = 0;

        if (game.state.unitData[0][4] > 0
            && GameScreen.lookupStat(game.screen.skillTable, game.state.unitData[0][4]
                + game.state.unitBonus - 1, 7, 0, null, false) > 0) {
            enchantBonus = GameScreen.lookupStat(game.screen.skillTable,
                game.state.unitData[0][4] + game.state.unitBonus - 1, 7, 0, null, false);
        }

        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 25);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 15, null);
        drawLabel(g, spX + 55, spY + 4, (game.state.bonusRates[4] + game.state.bonusTable[26][1] + enchantBonus) + "%", 6, 7);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 26);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 17, null);
        // This row uses no enchant lookup; it adds two bonusTable entries to bonusRates[2].
        drawLabel(g, spX + 55, spY + 4, (game.state.bonusRates[2] + game.state.bonusTable[7][1] + game.state.bonusTable[17][1]) + "%", 6, 7);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 27);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 18, null);
        enchantBonus = 0;

        if (game.state.unitData[0][4] > 0
            && GameScreen.lookupStat(game.screen.skillTable, game.state.unitData[0][4]
                + game.state.unitBonus - 1, 5, 0, null, false) > 0) {
            enchantBonus = GameScreen.lookupStat(game.screen.skillTable,
                game.state.unitData[0][4] + game.state.unitBonus - 1, 5, 0, null, false);
        }

        drawLabel(g, spX + 55, spY + 4, (game.state.bonusRates[3] + game.state.bonusTable[16][1] + enchantBonus) + "%", 6, 7);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 28);
        spX = pt[0];
        spY = pt[1];
        painter.drawSpriteSequence(g, painter.skillSprites, spX, spY, 16, 29, null);
        drawLabel(g, spX + 55, spY + 4, game.state.bonusRates[6] + "%", 6, 7);

        //Marker next to the focused stat
        pt = painter.getSpritePoint(null, painter.itemSprites,
            GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 13 + focusIndex);
        int markX = pt[0] + 5;
        int markY = pt[1] + 5;

        // The bob offset is (timers[0] / 2) % 3 + 1, so it runs 1 to 3 px; for example timers[0] =
        // 10 gives 5 % 3 + 1 = 3.
        if (markX != -1 && markY != -1 && InventoryMenu.dragIndex == 1) {
            int bpm = ((game.timers[0] / 2) % 3 + 1);
            painter.drawSpriteSequence(g, painter.skillSprites, markX + bpm, markY + bpm,
                5, 2, null);
        }

        //Help popup
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 29);
        spX = pt[0];
        spY = pt[1];
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 30);
        spW = pt[0];
        spH = pt[1];
        painter.drawPanel(g, spX, spY, spW - spX, spH - spY, 0xFFE9BD, 12, 12, 1, 5, 1);
        // Clips to the popup's inside so lines that scroll past its edges are cut.
        g.setClip(spX + 2, spY + 2, spW - spX - 4, spH - spY - 2);

        // The text is wrapped again on every frame in stat selection; a width of spW - spX - 20
        // leaves 10 px on each side, matching x = spX + 10.
        if (InventoryMenu.dragIndex == 1) {
            //Pixel-wrap the help text to the popup width
            wrappedLines = GameScreen.wrapText(helpLines[focusIndex], spW - spX - 20, false, 0, true);
            // Bounds the loop by the popup height in pixels; the break on wrappedLines.length ends
            // it once the wrapped lines run out.
            final int lineCount = spH - spY;
            // Centres two lines in the popup: a height of 60 with lineHeight 20 gives (60 - 40) /
            // 2 + 2 = 12.
            int yPos = (spH - spY - (painter.lineHeight << 1)) / 2 + 2;

            for (int li = 0; li < lineCount; li++) {
                final int lineIndex = li;

                if (lineIndex >= wrappedLines.length) {
                    break;
                }

                // Subtracting scrollPixels moves every line up together as the text scrolls.
                GameScreen.drawTwoToneText(wrappedLines[lineIndex], spX + 10, spY + yPos - scrollPixels, g, 0xFFFFFF, 0, 20);
                yPos += painter.lineHeight;
            }

            // Scrolls only when the text needs more than the two visible lines and pendingAction
            // is 0.
            if (wrappedLines.length > 2 && pendingAction == 0) {
                scrollTicks++;

                // One cycle of 2L+1 frames (L = lineHeight): ticks 1 to L hold still, ticks L+1 to
                // 2L scroll one pixel each, and tick 2L+1 resets. With L = 20 the text waits 20
                // frames and then moves one line in 20 frames.
                if (scrollTicks > painter.lineHeight) {
                    if (scrollTicks <= (painter.lineHeight << 1)) {
                        scrollPixels++;
                    } else {
                        scrollTicks = 0;
                    }
                }

                // Back to the top once the last two lines are showing: 5 lines with L = 20 reset
                // after 60 px.
                if (scrollPixels > (wrappedLines.length - 2) * painter.lineHeight) {
                    scrollTicks = 0;
                    scrollPixels = 0;
                }
            }
        }

        //Arrows
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 1);
        spX = pt[0];
        spY = pt[1];
        // Arrows are placed at the mirror of point 1's x, screenWidth - spX.
        drawArrows(g, GameScreen.screenWidth - spX, spY, 4);
        // Clears all dirty bits; handleInput sets bit 1 again after it handles input.
        game.dirty = 0;
    }

    //Handle pointer/key events for the stat panel.
    //
    //Pointer input is hit-tested only while game.state.locked is false.
    //   Page mode (dragIndex == 0):
    //     52, 54, -4, -3 -- change the page via openPage().
    //     -2, 56 and the fire keys (53, -5, -6) -- enter stat selection
    //       (dragIndex = 1).
    //     -7 -- close the menu.
    //   Stat selection (dragIndex == 1):
    //     navigation keys -- move focusIndex over the 4 stats via wrapCursor().
    //     fire keys -- if game.state.points > 0, spend one point on the
    //       focused stat (stats 7, 8, 9, 24; stat 9 also raises
    //       rangeValues[1] by 10, stat 24 raises stats[6] by 10).
    //     -7 -- return to page mode.
    @Override
    final void handleInput(final int key, final int pointerData) {
        int cmd = key;

        // While locked, taps are not hit-tested, but the key code still reaches the switch below.
        if (game.state.locked == false) {
            //Hit-test and input
            painter.clearButtons();

            if (pointerData != 0) {
                // x is in the upper 16 bits and y in the lower 16: (100 << 16) | 50 gives x 100, y
                // 50.
                final int inputX = pointerData >> 16;
                final int inputY = pointerData & 0xffff;
                painter.resetPointer();

                short btX, btY, btW, btH;
                short[] pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 0);
                btX = pt[0];
                btY = pt[1];
                pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 1);
                btW = pt[0];
                btH = pt[1];
                // Button 0 is a 40 px square at point 0's x, ending at point 1's y, and maps to
                // -6; button 1 is a 50 px square at point 1's x less 50 and point 0's y, and maps
                // to -7.
                painter.setButton(0, btX, btH - 40, 40, 40, -6);
                painter.setButton(1, btW - 50, btY, 50, 50, -7);
                //Find button
                cmd = painter.findButton(inputX, inputY);
                selectAtPoint(inputX, inputY);
                //Select stat
                if (InventoryMenu.dragIndex != 0) {
                    boolean gp = false;
                    int hpSlot = -1;

                    // Each stat's hit box runs from 88 px left to 22 px right of its point and
                    // from 2 px above to 22 px below it; if boxes overlap, the later stat wins.
                    for (int i = 0; i < 4; i++) {
                        pt = painter.getSpritePoint(null, painter.itemSprites,
                            GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 13 + i);
                        btX = pt[0];
                        btY = pt[1];

                        if (inputX <= btX + 22 && inputX >= btX - 88
                            && inputY <= btY + 22 && inputY >= btY - 2) {
                            hpSlot = i;
                        }
                    }

                    if (hpSlot != -1) {
                        // Tapping the stat that already has focus becomes key 53, which spends a
                        // point on it.
                        if (hpSlot == focusIndex) {
                            cmd = 53;
                        }

                        focusIndex = (short) hpSlot;
                        gp = true;
                    }

                    // If no stat row was hit, button 2 is added around point 31 with code 48, and
                    // cmd is looked up again; 48 has no case in the switch.
                    if (gp == false) {
                        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 31);
                        btX = pt[0];
                        btY = pt[1];
                        painter.setButton(2, btX - 10, btY - 12, 80, 24, 48);
                        cmd = painter.findButton(inputX, inputY);
                    }
                } else {
                    // In page mode, a 480 by 270 area around the screen centre is added with code
                    // -6, so a tap there enters stat selection.
                    painter.setButton(2, (GameScreen.screenWidth / 2) - 240, (GameScreen.screenHeight / 2) - 110, 480, 270, -6);
                    cmd = painter.findButton(inputX, inputY);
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
                // In page mode, codes 50 and -1 only reset input; in stat selection every code in
                // this group goes to wrapCursor over the four stats.
                if (InventoryMenu.dragIndex == 0) {
                    if (cmd == -4 || cmd == -3 || cmd == 52 || cmd == 54) {
                        openPage(cmd, InventoryMenu.selectedSlot);
                    }

                    if (cmd == -2 || cmd == 56) {
                        scrollPixels = 0;
                        scrollTicks = 0;
                        InventoryMenu.dragIndex = 1;
                    }
                } else {
                    scrollPixels = 0;
                    scrollTicks = 0;
                    //Navigate stat points
                    focusIndex = (byte) (GameScreen.wrapCursor(focusIndex, 4, cmd, 2));
                }

                painter.resetInput();
                break;

            case 53:

            case -6:

            case -5:
                // In page mode a fire key only enters stat selection; it spends nothing.
                if (InventoryMenu.dragIndex == 0) {
                    scrollPixels = 0;
                    scrollTicks = 0;
                    InventoryMenu.dragIndex = 1;
                } else if (game.state.points > 0) {
                    //Add stat point
                    switch (focusIndex) {
                        case 0:
                            game.state.stats[7]++;
                            game.state.spentPoints[0]++;
                            game.state.points--;
                            break;

                        case 1:
                            game.state.stats[8]++;
                            game.state.spentPoints[1]++;
                            game.state.points--;
                            break;

                        case 2:
                            game.state.stats[9]++;
                            game.state.spentPoints[2]++;
                            game.state.points--;
                            game.state.rangeValues[1] += 10;
                            break;

                        case 3:
                            game.state.stats[24]++;
                            game.state.spentPoints[3]++;
                            game.state.points--;
                            game.state.stats[6] += 10;
                            break;
                    }
                }

                painter.resetInput();
                break;

            case -7:
                // Leaving selection puts focus back on the first stat, so the next entry starts
                // there.
                if (InventoryMenu.dragIndex == 1) {
                    scrollPixels = 0;
                    scrollTicks = 0;
                    InventoryMenu.dragIndex = 0;
                    focusIndex = 0;
                    painter.resetInput();
                } else {
                    scrollPixels = 0;
                    scrollTicks = 0;
                    game.inMenu = false;
                    // Returns early, so selectedSlot and dirty are not set after the menu is
                    // closed.
                    reset();
                    return;
                }

                break;
        }

        // Every other path sets selectedSlot back to 0, the slot each getSpritePoint call here
        // then receives.
        InventoryMenu.selectedSlot = 0;
        // Bit 1 asks for a redraw; render clears it.
        game.dirty |= 1;
    }
}
