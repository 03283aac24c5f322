/*
 * Runs a screen for moving items between two grids. render draws the first grid (consumables,
 * cursor scrollX) and the second grid (equipment, cursor scrollY), an info panel for the item
 * under the cursor, an action menu and a full-text popup. handleInput turns keys and touches into
 * moves between those views, all held in pendingAction: 0 picks a panel through pageIndex, 1 and 2
 * browse the first and second grid, 3 shows the menu that buildOptions fills, and 4 shows the
 * popup. render caches itemName, itemRank, descLines and fullDescription while in states 1 and 2,
 * and states 3 and 4 reuse that cache, so the menu and popup show the item last described in a
 * grid. itemTitle and itemDetail also branch on pendingAction, so they return text only in states
 * 1 and 2. handleInput sets bit 1 of game.redrawFlags for most input, and render clears the flags
 * after drawing.
 */
package game.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Inherits the grids consumables and equipment, the cursors scrollX and scrollY, the capacities
 * offsetX and offsetY, and pageIndex, focusIndex, flags, statValues and slotLimits from
 * InventoryMenu; each item is a row of numeric fields read by index throughout.
 */
public final class WarehouseScreen extends InventoryMenu {
    private int textScroll;                     // first visible line of the detail popup
    private short scrollOffset = 0;             // pixel offset of the scrolling description
    private short scrollTimer = 0;              // ticks driving the description scroll
    private int visibleLines = 0;               // lines that fit in the description area
    private String[] descLines = {""};          // wrapped description lines
    private String[] popupLines = {""};         // wrapped lines of the detail popup
    private String fullDescription;             // item name and description for the detail popup
    private String itemName;                    // item name for display
    private int itemRank;                       // item rank, picks the name colour
    /**
     * Kept across frames: render only moves it onto the slot at scrollX or scrollY in states 1 and
     * 2 and resets it to -1 in state 0, so during the menu and popup the marker stays on the last
     * selected slot.
     */
    private int cursorX = -1;                   // cursor X over the selected slot
    private int cursorY = -1;                   // cursor Y over the selected slot
    private int touchedButton;                  // button hit by the last touch (101 = first panel, 102 = second panel)
    /**
     * Starting at 101 makes the very first tap on the first panel count as a repeat, so that tap
     * opens the first panel at once.
     */
    private int lastTouchedButton = 101;        // previously touched panel button

    /**
     * Sets the grid geometry before the first render: slotLimits[0] is the column count 8,
     * slotLimits[1] the most rows shown per page (2), and slotLimits[2] the 35-pixel cell pitch.
     * pendingAction 0 starts in panel choice.
     */
    public WarehouseScreen(GameContext context) {
        super(context);
        painter = context.painter;
        slotLimits[2] = 35;
        slotLimits[1] = 2;
        slotLimits[0] = 8;
        pendingAction = 0;
        // The same buildEntries(2, 10) call is repeated after each item move, so the grids are
        // rebuilt from the new contents.
        buildEntries(2, 10);
        // offsetX and offsetY are slot counts of the first and second grid, not pixel offsets;
        // drawing, navigation and the move-to-store check all stop at them.
        offsetX = pageSize(0, 1);
        offsetY = pageSize(0, 2);
    }

    // Draws both item grids, the selected item's name and description,
    // the action menu, the detail popup and the description scrolling
    final void render(Graphics g) {
        // Both grids share these values, so changing slotLimits changes both layouts together.
        byte cellSize = slotLimits[2];
        byte columns = slotLimits[0];
        drawSelector(g, selectedSlot, 2);

        // first panel (consumables)
        short[] topLeft = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 2);
        // Sprite points 2 and 3 of frameSheet are the first panel's top-left and bottom-right
        // corners; handleInput builds its touch areas from the same points, so both methods must
        // use the same indexes.
        short left = topLeft[0];
        short top = topLeft[1];
        short[] bottomRight = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 3);
        painter.drawPanel(g, left, top, GameScreen.screenWidth - (left << 1), bottomRight[1] - top, 16771517, 16, 16, 1, 5, 3);
        // rowCount is capacity divided by columns, rounded up; for example offsetX 20 with 8
        // columns gives 20/8 = 2 plus (4 + 7)/8 = 1, so 3 rows.
        int rowCount = offsetX / columns + (offsetX % columns + (columns - 1)) / columns;
        // Centres the grid: the span from the first cell's left edge to the last cell's 16-pixel
        // icon is cellSize*(columns-1)+16, and half the leftover width goes on each side.
        int marginX = (bottomRight[0] - left - cellSize * (columns - 1) - 16) / 2;
        int marginY = (bottomRight[1] - top - cellSize * (slotLimits[1] - 1) - 16) / 2;
        // Caps the drawn rows at slotLimits[1]; with 3 rows and a cap of 2 only 2 rows show, and
        // the rest is reached by paging.
        int visibleRows = rowCount;
        if (rowCount > slotLimits[1]) {
            visibleRows = slotLimits[1];
        }
        // Rounds the cursor down to the start of its page; with 2 rows of 8 a page holds 16 slots,
        // so scrollX 17 gives firstIndex 16 and the page shows slots 16 to 31.
        int firstIndex = scrollX / (visibleRows * columns) * (visibleRows * columns);
        int y = top + marginY;
        int index = 0;
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < columns; col++) {
                index = row * columns + col + firstIndex;
                int x = left + col * cellSize + marginX;
                // Slots at or past capacity are not drawn; the inner break leaves index at the
                // capacity, so the check after the row also ends the outer loop.
                if (index >= offsetX) {
                    break;
                }
                // Every slot within capacity gets a frame, but an icon and count only appear when
                // the index is below consumables.length, so empty slots show as bare frames.
                painter.drawFrame(g, painter.cursorSprite, x + 8, y + 8, 4, 4, null);
                if (consumables != null && index < consumables.length) {
                    painter.drawIcon(g, painter.iconSheet, x + 1, y + 1, 9, consumables[index][10], null);
                    // Field 2 is the stack count; two-digit counts start 5 pixels further left so
                    // the digits stay right-aligned within the cell.
                    if (consumables[index][2] > 9) {
                        game.painter.drawText(g, x + 6, y + 7, new StringBuffer().append(consumables[index][2]).toString(), false, null, 6, 5);
                    } else {
                        game.painter.drawText(g, x + 11, y + 7, new StringBuffer().append(consumables[index][2]).toString(), false, null, 6, 5);
                    }
                }
                // Records the centre of the slot under the cursor; the marker itself is drawn once
                // after both grids.
                if (index == scrollX && pendingAction == 1) {
                    cursorX = x + 8;
                    cursorY = y + 8;
                }
            }
            if (index >= offsetX) {
                break;
            }
            y += cellSize;
        }
        // An up arrow shows when the cursor is past the first page, e.g. scrollX 17 with 16 slots
        // a page.
        if (scrollX >= visibleRows * columns && pendingAction == 1) {
            painter.drawFrame(g, painter.cursorSprite, bottomRight[0] + 11, top + 13, 4, 2, null);
        }
        // A down arrow shows when the cursor's page is before the last page; with capacity 20 the
        // last page starts at 19/16*16 = 16, so the arrow shows only for scrollX below 16.
        if (scrollX < (offsetX - 1) / (visibleRows * columns) * (visibleRows * columns) && pendingAction == 1) {
            painter.drawFrame(g, painter.cursorSprite, bottomRight[0] + 11, top + 58, 4, 3, null);
        }

        // second panel (equipment)
        short[] storeTopLeft = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 4);
        short storeLeft = storeTopLeft[0];
        short storeTop = storeTopLeft[1];
        short[] storeBottomRight = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 5);
        painter.drawPanel(g, storeLeft, storeTop, GameScreen.screenWidth - (storeLeft << 1), storeBottomRight[1] - storeTop, 16771517, 16, 16, 1, 5, 3);
        // The second grid repeats the first grid's layout with points 4 and 5, capacity offsetY,
        // cursor scrollY and state 2.
        int storeRowCount = offsetY / columns + (offsetY % columns + (columns - 1)) / columns;
        int storeMarginX = (storeBottomRight[0] - storeLeft - cellSize * (columns - 1) - 16) / 2;
        int storeMarginY = (storeBottomRight[1] - storeTop - cellSize * (slotLimits[1] - 1) - 16) / 2;
        int storeVisibleRows = storeRowCount;
        if (storeRowCount > slotLimits[1]) {
            storeVisibleRows = slotLimits[1];
        }
        int storeFirstIndex = scrollY / (storeVisibleRows * columns) * (storeVisibleRows * columns);
        int storeY = storeTop + storeMarginY;
        int storeIndex = 0;
        for (int row = 0; row < storeVisibleRows; row++) {
            for (int col = 0; col < columns; col++) {
                storeIndex = row * columns + col + storeFirstIndex;
                int x = storeLeft + col * cellSize + storeMarginX;
                if (storeIndex >= offsetY) {
                    break;
                }
                painter.drawFrame(g, painter.cursorSprite, x + 8, storeY + 8, 4, 4, null);
                if (equipment != null && storeIndex < equipment.length) {
                    painter.drawIcon(g, painter.iconSheet, x + 1, storeY + 1, 9, equipment[storeIndex][10], null);
                    if (equipment[storeIndex][2] > 9) {
                        game.painter.drawText(g, x + 6, storeY + 7, new StringBuffer().append(equipment[storeIndex][2]).toString(), false, null, 6, 5);
                    } else {
                        game.painter.drawText(g, x + 11, storeY + 7, new StringBuffer().append(equipment[storeIndex][2]).toString(), false, null, 6, 5);
                    }
                }
                if (storeIndex == scrollY && pendingAction == 2) {
                    cursorX = x + 8;
                    cursorY = storeY + 8;
                }
            }
            if (storeIndex >= offsetY) {
                break;
            }
            storeY += cellSize;
        }
        if (scrollY >= storeVisibleRows * columns && pendingAction == 2) {
            painter.drawFrame(g, painter.cursorSprite, storeBottomRight[0] + 11, storeTop + 13, 4, 2, null);
        }
        if (scrollY < (offsetY - 1) / (storeVisibleRows * columns) * (storeVisibleRows * columns) && pendingAction == 2) {
            painter.drawFrame(g, painter.cursorSprite, storeBottomRight[0] + 11, storeTop + 58, 4, 3, null);
        }

        // highlight around the active panel
        if (pendingAction >= 0) {
            // pageIndex 0 or 1 selects points 2/3 or 4/5, so the highlight frames the same
            // rectangle as the chosen panel.
            short[] frameTopLeft = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 2 + (pageIndex << 1));
            short frameLeft = frameTopLeft[0];
            short frameTop = frameTopLeft[1];
            short[] frameBottomRight = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 3 + (pageIndex << 1));
            g.setColor(16776960);
            // While choosing a panel, the rectangle grows by 0, 1 or 2 pixels on each side,
            // changing every 4 ticks; once a panel is open it stays at 0.
            int pulse = game.frameTick[0] / 4 % 3;
            if (pendingAction > 0) {
                pulse = 0;
            }
            g.drawRect(frameLeft + 1 - pulse, frameTop + 1 - pulse, frameBottomRight[0] - frameLeft - 2 + (pulse << 1), frameBottomRight[1] - frameTop - 3 + (pulse << 1));
        }

        // item info panel
        short nameY = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 8)[1];
        short textTop = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 9)[1];
        short[] infoTopLeft = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 6);
        short infoLeft = infoTopLeft[0];
        short infoTop = infoTopLeft[1];
        short[] infoBottomRight = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 7);
        painter.drawPanel(g, infoLeft, infoTop, GameScreen.screenWidth - (infoLeft << 1), infoBottomRight[1] - infoTop, 16771517, 16, 16, 1, 5, 3);
        // Recomputes the info for the item under scrollX each frame and stores it in the cache
        // fields used by states 3 and 4.
        if (pendingAction == 1) {
            if (consumables != null && scrollX < consumables.length) {
                itemName = itemTitle(scrollX, 0);
                itemRank = 0;
                // Field 1 picks the table: 0 reads column 13 of the weapon table, 1 the armor
                // table, 3 column 4 of the material table; skills (2) keep rank 0.
                if (consumables[scrollX][1] < 2) {
                    itemRank = GameScreen.readTableValue(consumables[scrollX][1] == 0 ? painter.weaponTable : painter.armorTable, consumables[scrollX][0], 13, 0, null, false);
                }
                if (consumables[scrollX][1] == 3) {
                    itemRank = GameScreen.readTableValue(painter.materialTable, consumables[scrollX][0], 4, 0, null, false);
                }
                // The rank picks the name colour; ranks 0 and 1 share one colour, and a rank
                // outside 0 to 6 leaves the current colour in place.
                switch (itemRank) {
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
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the name is centred on the
                // screen's midline.
                g.drawString(itemName, GameScreen.screenWidth / 2, nameY + 2, 17);
            }
            if (consumables != null && scrollX < consumables.length) {
                g.setColor(0);
                String extra = "";
                // When field 3 is 1, field 4 holds an enchant id; a positive id is read from the
                // armor table and its second '/' segment is shown, while 0 gives a fixed text.
                if (consumables[scrollX][3] == 1) {
                    String[] enchant = {""};
                    if (consumables[scrollX][4] > 0) {
                        // The id is 1-based from enchantOffset: id 2 with enchantOffset 100 reads
                        // row 101.
                        GameScreen.readTableValue(painter.armorTable, consumables[scrollX][4] + game.state.enchantOffset - 1, 0, 0, enchant, false);
                        enchant[0] = GameScreen.splitString(enchant[0], '/')[1];
                    } else {
                        enchant[0] = "Kh\u00f4ng";
                    }
                    extra = new StringBuffer(String.valueOf(extra)).append("\n ph\u1ee5 ma: ").append(enchant[0]).toString();
                }
                byte slots;
                // Slot lines are only listed when field 3 is below 9 and socketCount gives a positive
                // slot count; gem ids sit in fields 5 onward, one per slot.
                if (consumables[scrollX][3] < 9 && (slots = socketCount(consumables[scrollX][0])) > 0) {
                    for (int slot = 0; slot < slots; slot++) {
                        String[] gem = {""};
                        if (consumables[scrollX][slot + 5] > 0) {
                            GameScreen.readTableValue(painter.armorTable, consumables[scrollX][slot + 5] + game.state.enchantOffset - 1, 0, 0, gem, false);
                            gem[0] = GameScreen.splitString(gem[0], '/')[1];
                        } else {
                            gem[0] = "Kh\u00f4ng";
                        }
                        extra = new StringBuffer(String.valueOf(extra)).append("\n kh\u1ed5ng").append(slot + 1).append(": ").append(gem[0]).toString();
                    }
                }
                // The refine line needs a positive level in field 8, and it always reads column 13
                // of the weapon table, whatever table field 1 selects.
                if (consumables[scrollX][8] > 0) {
                    String refineText = new StringBuffer(String.valueOf(extra)).append("\n tinh luy\u1ec7n:+").toString();
                    // The refine bonus is the column-13 base value times the refine level, or
                    // times refineFactor of that level when field 3 equals 1, and that case is then
                    // shown tripled.
                    int refineBonus = GameScreen.readTableValue(painter.weaponTable, consumables[scrollX][0], 13, 0, null, false) * (consumables[scrollX][3] == 1 ? GameContext.refineFactor(consumables[scrollX][8]) : consumables[scrollX][8]);
                    // For example a base of 5 at level 4 with field 3 not 1 shows +20 and the
                    // second label.
                    refineText = new StringBuffer(String.valueOf(refineText)).append(consumables[scrollX][3] == 1 ? refineBonus * 3 : refineBonus).toString();
                    extra = new StringBuffer(String.valueOf(refineText)).append(consumables[scrollX][3] == 1 ? "C\u00f4ng k\u00edch" : "Ph\u00f2ng ng\u1ef1").toString();
                }
                // The wrapped text is 40 pixels narrower than the panel; the un-wrapped
                // fullDescription below is wrapped again at popup width.
                descLines = GameScreen.wrapText(new StringBuffer(String.valueOf(itemDetail(scrollX))).append(extra).toString(), infoBottomRight[0] - infoLeft - 40, false, 0, true);
                fullDescription = new StringBuffer(String.valueOf(itemTitle(scrollX, 0))).append(": \n").append(itemDetail(scrollX)).append(extra).toString();
                // The clip keeps scrolled lines inside the text area; it is not reset before the
                // later drawing in this method.
                g.setClip(GameScreen.screenWidth / 2 - (infoBottomRight[0] - infoLeft) / 2 + 5, textTop + 2, infoBottomRight[0] - infoLeft - 10, infoBottomRight[1] - textTop - 5);
                // visibleLines is how many whole lines fit below textTop, e.g. 50 pixels with
                // 16-pixel lines gives 3; the scroll step at the end of render compares descLines
                // with it.
                visibleLines = (infoBottomRight[1] - textTop) / painter.lineHeight;
                int maxLines = infoBottomRight[1] - infoTop;
                // Starts half the leftover pixels down so the visible lines are centred; with 50
                // pixels and 3 lines of 16 that is 1.
                int lineY = (infoBottomRight[1] - textTop - painter.lineHeight * visibleLines) / 2;
                // The loop ends at descLines.length; lines beyond the area are still drawn and cut
                // by the clip, which lets scrollOffset slide them in.
                for (int line = 0; line < maxLines; line++) {
                    if (line >= descLines.length) {
                        break;
                    }
                    // Subtracting scrollOffset shifts all lines up together while the description
                    // scrolls.
                    GameScreen.drawTwoToneText(descLines[line], GameScreen.screenWidth / 2 - (infoBottomRight[0] - infoLeft) / 2 + 20, textTop + lineY - scrollOffset, g, 16777215, 0, 20);
                    lineY += painter.lineHeight;
                }
            }
        }

        // Mirrors the state-1 block for the second grid, using scrollY and equipment.
        if (pendingAction == 2) {
            if (equipment != null && scrollY < equipment.length) {
                itemName = itemTitle(scrollY, 0);
                itemRank = 0;
                if (equipment[scrollY][1] < 2) {
                    itemRank = GameScreen.readTableValue(equipment[scrollY][1] == 0 ? painter.weaponTable : painter.armorTable, equipment[scrollY][0], 13, 0, null, false);
                }
                if (equipment[scrollY][1] == 3) {
                    itemRank = GameScreen.readTableValue(painter.materialTable, equipment[scrollY][0], 4, 0, null, false);
                }
                switch (itemRank) {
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
                g.drawString(itemName, GameScreen.screenWidth / 2, nameY + 2, 17);
            }
            if (equipment != null && scrollY < equipment.length) {
                g.setColor(0);
                String extra = "";
                if (equipment[scrollY][3] == 1) {
                    String[] enchant = {""};
                    if (equipment[scrollY][4] > 0) {
                        GameScreen.readTableValue(painter.armorTable, equipment[scrollY][4] + game.state.enchantOffset - 1, 0, 0, enchant, false);
                        enchant[0] = GameScreen.splitString(enchant[0], '/')[1];
                    } else {
                        enchant[0] = "Kh\u00f4ng";
                    }
                    extra = new StringBuffer(String.valueOf(extra)).append("\n ph\u1ee5 ma: ").append(enchant[0]).toString();
                }
                byte slots;
                if (equipment[scrollY][3] < 9 && (slots = socketCount(equipment[scrollY][0])) > 0) {
                    for (int slot = 0; slot < slots; slot++) {
                        String[] gem = {""};
                        if (equipment[scrollY][slot + 5] > 0) {
                            GameScreen.readTableValue(painter.armorTable, equipment[scrollY][slot + 5] + game.state.enchantOffset - 1, 0, 0, gem, false);
                            gem[0] = GameScreen.splitString(gem[0], '/')[1];
                        } else {
                            gem[0] = "Kh\u00f4ng";
                        }
                        extra = new StringBuffer(String.valueOf(extra)).append("\n kh\u1ed5ng").append(slot + 1).append(": ").append(gem[0]).toString();
                    }
                }
                if (equipment[scrollY][8] > 0) {
                    String refineText = new StringBuffer(String.valueOf(extra)).append("\n tinh luy\u1ec7n:+").toString();
                    int refineBonus = GameScreen.readTableValue(painter.weaponTable, equipment[scrollY][0], 13, 0, null, false)
                            * (equipment[scrollY][3] == 1 ? GameContext.refineFactor(equipment[scrollY][8]) : equipment[scrollY][8]);
                    refineText = new StringBuffer(String.valueOf(refineText)).append(equipment[scrollY][3] == 1 ? refineBonus * 3 : refineBonus).toString();
                    extra = new StringBuffer(String.valueOf(refineText)).append(equipment[scrollY][3] == 1 ? "C\u00f4ng k\u00edch" : "Ph\u00f2ng ng\u1ef1").toString();
                }
                descLines = GameScreen.wrapText(new StringBuffer(String.valueOf(itemDetail(scrollY))).append(extra).toString(), infoBottomRight[0] - infoLeft - 40, false, 0,
                        true);
                fullDescription = new StringBuffer(String.valueOf(itemTitle(scrollY, 0))).append(": \n").append(itemDetail(scrollY)).append(extra).toString();
                g.setClip(GameScreen.screenWidth / 2 - (infoBottomRight[0] - infoLeft) / 2 + 5, textTop + 2, infoBottomRight[0] - infoLeft - 10, infoBottomRight[1] - textTop - 5);
                visibleLines = (infoBottomRight[1] - textTop) / painter.lineHeight;
                int maxLines = infoBottomRight[1] - infoTop;
                int lineY = (infoBottomRight[1] - textTop - painter.lineHeight * visibleLines) / 2;
                for (int line = 0; line < maxLines; line++) {
                    if (line >= descLines.length) {
                        break;
                    }
                    GameScreen.drawTwoToneText(descLines[line], GameScreen.screenWidth / 2 - (infoBottomRight[0] - infoLeft) / 2 + 20, textTop + lineY - scrollOffset, g, 16777215, 0, 20);
                    lineY += painter.lineHeight;
                }
            }
        }

        // The menu and popup states do not recompute anything; they redraw the name, colour and
        // lines cached by the last state-1 or state-2 frame.
        if (pendingAction >= 3) {
            switch (itemRank) {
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
            g.drawString(itemName, GameScreen.screenWidth / 2, nameY + 2, 17);
            g.setClip(GameScreen.screenWidth / 2 - (infoBottomRight[0] - infoLeft) / 2 + 5, textTop + 2, infoBottomRight[0] - infoLeft - 10, infoBottomRight[1] - textTop - 5);
            visibleLines = (infoBottomRight[1] - textTop) / painter.lineHeight;
            int maxLines = infoBottomRight[1] - infoTop;
            int lineY = (infoBottomRight[1] - textTop - painter.lineHeight * visibleLines) / 2;
            for (int line = 0; line < maxLines; line++) {
                if (line >= descLines.length) {
                    break;
                }
                GameScreen.drawTwoToneText(descLines[line], GameScreen.screenWidth / 2 - (infoBottomRight[0] - infoLeft) / 2 + 20, textTop + lineY - scrollOffset, g, 16777215, 0, 20);
                lineY += painter.lineHeight;
            }
        }

        // Leaving the grids hides the slot marker; in states 3 and 4 it keeps its last position.
        if (pendingAction == 0) {
            cursorX = -1;
            cursorY = -1;
        }

        // Drawn after both grids so the marker sits above the icons.
        if (cursorX != -1 && cursorY != -1) {
            painter.drawFrame(g, painter.cursorSprite, cursorX, cursorY, 4, 5, null);
        }

        // action menu for the selected item
        if (pendingAction == 3) {
            // Rows are 30 pixels apart with one extra row of room; two options give a height of
            // 90, centred on the screen.
            short menuHeight = (short) (30 * (statValues.length + 1));
            painter.drawPanel(g, GameScreen.screenWidth / 2 - 80 - 5, GameScreen.screenHeight / 2 - menuHeight / 2, 170, menuHeight, 15196085, 16, 16, 1, 5, 3);
            drawArrows(g, GameScreen.screenWidth / 2 - 80, GameScreen.screenHeight / 2 + menuHeight / 2, 3);
            for (int option = 0; option < statValues.length; option++) {
                // statValues holds flag indexes (8, 9 or 10), and the same value picks the
                // option's icon frame.
                painter.drawIcon(g, painter.iconSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - menuHeight / 2 + 5 + 3 + option * 30, 22, statValues[option], null);
                if (option == focusIndex) {
                    // The focus pointer bobs by 1 to 3 pixels, changing every 2 ticks.
                    int bounce = game.frameTick[0] / 2 % 3 + 1;
                    painter.drawIcon(g, painter.iconSheet, GameScreen.screenWidth / 2 + 6 + bounce, GameScreen.screenHeight / 2 - menuHeight / 2 + 5 + option * 30 + bounce + 10, 5, 2, null);
                }
            }
        }

        // detail popup with the full item text
        if (pendingAction == 4) {
            painter.drawPanel(g, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 125, 250, 250, 15196085, 16, 16, 1, 5, 3);
            // The popup text is re-wrapped at 230 pixels each frame from fullDescription, so
            // popupLines.length always matches what input scrolls over.
            popupLines = GameScreen.wrapText(fullDescription, 230, false, 0, true);
            MessageBox.of(game).render(g, GameScreen.screenWidth / 2 - 120 + 5, GameScreen.screenHeight / 2 - 125 + 5, 250, 245, popupLines, textScroll, null, 16777215, 0, false);
            // Page size used for the arrows is 240 pixels of lines, as in input.
            int pageLines = 240 / painter.lineHeight;
            // The left arrow shows when scrolled down at all, the right arrow while lines remain
            // below the page; with 20 lines and 15 per page, textScroll 5 shows only the left
            // arrow.
            if (textScroll > 0) {
                painter.drawFrame(g, painter.cursorSprite, GameScreen.screenWidth / 2 - 15, GameScreen.screenHeight / 2 + 125 - 15, 4, 2, null);
            }
            if (textScroll + pageLines < popupLines.length) {
                painter.drawFrame(g, painter.cursorSprite, GameScreen.screenWidth / 2 + 5, GameScreen.screenHeight / 2 + 125 - 15, 4, 3, null);
            }
            drawArrows(g, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 125, 2);
        }

        // scrolls a description longer than the text area
        if (descLines.length > visibleLines && pendingAction <= 2) {
            // Each cycle waits lineHeight ticks, then moves scrollOffset one pixel per tick for
            // lineHeight ticks, then restarts; with 16-pixel lines that is a 16-tick pause and a
            // one-line scroll, 33 ticks in all.
            scrollTimer++;
            if (scrollTimer > painter.lineHeight) {
                if (scrollTimer <= painter.lineHeight << 1) {
                    scrollOffset++;
                } else {
                    scrollTimer = 0;
                }
            }
            // Once the last line has scrolled fully into view, e.g. 5 lines with 3 visible and
            // 16-pixel lines is past 32 pixels, the text jumps back to the top.
            if (scrollOffset > (descLines.length - visibleLines) * painter.lineHeight) {
                scrollTimer = 0;
                scrollOffset = 0;
            }
        }

        // Point 1 gives the screen-corner position; x is mirrored so the arrows sit in the
        // opposite corner.
        short[] corner = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 1);
        drawArrows(g, GameScreen.screenWidth - corner[0], corner[1], 4);
        drawArrows(g, GameScreen.screenWidth - corner[0], corner[1], 1);
        // Clears the redraw request that handleInput sets with bit 1.
        game.redrawFlags = 0;
    }

    // Handles all input for warehouse and bag page navigation
    final void handleInput(int key, int touch) {
        // Resets the painter's pointer state before any buttons are registered for this call.
        painter.resetPointer();
        if (touch != 0) {
            // The touch arrives packed as x in the high 16 bits and y in the low 16: (100 << 16) |
            // 200 gives px 100 and py 200; 0 means no touch.
            int px = touch >> 16;
            int py = touch & 0xffff;
            // Buttons are rebuilt on every touch for the current state, so the tap areas always
            // match the screen being shown.
            painter.clearButtons();
            short[] topLeft = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 0);
            short left = topLeft[0];
            short top = topLeft[1];
            short[] bottomRight = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 1);
            // The two corner buttons turn a tap into keys -6 and -7, which the key switch below
            // handles like the confirm and back keys.
            painter.addButton(0, left, bottomRight[1] - 40, 40, 40, -6);
            painter.addButton(1, bottomRight[0] - 50, top, 50, 50, -7);
            key = painter.pollAction(px, py);
            short[] expandAnchor = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 16, 1);
            // Added after the first poll, so the expansion key 48 can only come from the later
            // polls in this call.
            painter.addButton(10, expandAnchor[0] - 8 - 16, expandAnchor[1] - 4 - 10, 80, 24, 48);
            if (pendingAction == 0) {
                short[] bagTopLeft = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 2);
                short bagLeft = bagTopLeft[0];
                short bagTop = bagTopLeft[1];
                short[] bagBottomRight = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 3);
                // Each panel's rectangle becomes a button with code 101 or 102; the codes go to
                // touchedButton rather than straight to the key switch.
                painter.addButton(2, bagLeft, bagTop, bagBottomRight[0] - bagLeft, bagBottomRight[1] - bagTop, 101);
                short[] storeTopLeft = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 4);
                short storeLeft = storeTopLeft[0];
                short storeTop = storeTopLeft[1];
                short[] storeBottomRight = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 5);
                painter.addButton(3, storeLeft, storeTop, storeBottomRight[0] - storeLeft, storeBottomRight[1] - storeTop, 102);
                key = painter.pollAction(px, py);
                // Keeps the previously tapped panel before polling again; e.g. a tap on 102 after
                // 101 only selects page 1, and a second tap on 102 finds lastTouchedButton 102 and
                // opens it.
                if (touchedButton > 100) {
                    lastTouchedButton = touchedButton;
                }
                touchedButton = painter.pollAction(px, py);
                // a second touch on the same panel opens it
                if (touchedButton == lastTouchedButton) {
                    key = 53;
                }
                // A tap on a panel also moves pageIndex there, so the opened grid is the one
                // tapped.
                if (touchedButton == 101) {
                    pageIndex = 0;
                } else if (touchedButton == 102) {
                    pageIndex = 1;
                }
            } else if (pendingAction == 1) {
                // The first call maps a tap inside the grid to a key; when the second call returns
                // 0, the description scroll restarts from the top.
                key = handleSelection(px, py, scrollOffset, 3, 0);
                if (handleSelection(px, py, scrollOffset, 4, 0) == 0) {
                    scrollOffset = 0;
                    scrollTimer = 0;
                }
                short panelTop = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 2)[1];
                short[] panelBottomRight = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 3);
                // Tap boxes of 24 pixels around the page arrows drawn by render, sending 50 and
                // 56, which the navigation case handles as grid moves.
                painter.addButton(2, panelBottomRight[0] + 11 - 6, panelTop + 13 - 8, 24, 24, 50);
                painter.addButton(3, panelBottomRight[0] + 11 - 6, panelTop + 58 - 8, 24, 24, 56);
            } else if (pendingAction == 2) {
                key = handleSelection(px, py, scrollOffset, 3, 1);
                if (handleSelection(px, py, scrollOffset, 4, 1) == 0) {
                    scrollOffset = 0;
                    scrollTimer = 0;
                }
                short panelTop = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 4)[1];
                short[] panelBottomRight = painter.getSpritePoint(null, painter.frameSheet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, selectedSlot, 5);
                painter.addButton(2, panelBottomRight[0] + 11 - 6, panelTop + 13 - 8, 24, 24, 50);
                painter.addButton(3, panelBottomRight[0] + 11 - 6, panelTop + 58 - 8, 24, 24, 56);
            } else if (pendingAction == 3) {
                // In the menu the tap is resolved by handleMenuTap instead of the button list.
                key = handleMenuTap(px, py);
            } else if (pendingAction == 4) {
                // The popup drops every earlier button, including the corner ones, and adds its
                // own two scroll arrows and a close button that sends -7.
                painter.clearButtons();
                painter.addButton(0, (GameScreen.screenWidth >> 1) - 18, GameScreen.screenHeight / 2 + 125 - 27, 21, 21, 50);
                painter.addButton(1, (GameScreen.screenWidth >> 1) + 2, GameScreen.screenHeight / 2 + 125 - 27, 21, 21, 56);
                painter.addButton(2, GameScreen.screenWidth / 2 + 120 - 40, GameScreen.screenHeight / 2 + 125 - 40, 40, 40, -7);
                key = painter.pollAction(px, py);
            }

            // If the state-specific handling found nothing (0 or -50), the last poll can still
            // return a corner button or the expansion button.
            if (key == -50 || key == 0) {
                key = painter.pollAction(px, py);
            }
        }

        switch (key) {
            // -7 steps back one level: panel choice closes the screen, a grid returns to panel
            // choice, and the menu or popup returns to the grid that pageIndex names.
            case -7:
                switch (pendingAction) {
                    case 0:
                        // Returns without setting selectedSlot or the redraw bit.
                        reset();
                        return;
                    case 1:
                        pendingAction = 0;
                        break;
                    case 2:
                        pendingAction = 0;
                        break;
                    case 3:
                    case 4:
                        focusIndex = 0;
                        // Clears the option flags that buildOptions set, so the next menu is built
                        // from scratch.
                        clearFlags();
                        if (pageIndex == 0) {
                            pendingAction = 1;
                            break;
                        }
                        if (pageIndex == 1) {
                            pendingAction = 2;
                        }
                        break;
                    default:
                        break;
                }
                painter.resetInput();
                break;
            // The confirm keys; 53 is also what a second tap on a panel produces.
            case -6:
            case -5:
            case 53:
                if (pendingAction == 0) {
                    // pageIndex 0 opens state 1 and 1 opens state 2.
                    pendingAction = (byte) (pageIndex + 1);
                    scrollOffset = 0;
                    scrollTimer = 0;
                } else if (pendingAction == 1 && consumables != null && scrollX < consumables.length) {
                    buildOptions(scrollX);
                    pendingAction = 3;
                } else if (pendingAction == 2 && equipment != null && scrollY < equipment.length) {
                    buildOptions(scrollY);
                    pendingAction = 3;
                } else if (pendingAction == 3) {
                    // Options are flag indexes: 8 moves the item into the store, 9 moves it back,
                    // 10 opens the full text.
                    switch (statValues[focusIndex]) {
                        case 8:
                            // Moving to the second panel is refused once the stored item count
                            // reaches the second panel's capacity.
                            if (game.state.equipStore.size() < offsetY) {
                                moveToStore(consumables[scrollX], scrollX);
                                buildEntries(2, 10);
                                scrollOffset = 0;
                                scrollTimer = 0;
                            } else {
                                MessageBox.of(game).show("Kho h\u00e0ng \u0111\u00e3 \u0111\u1ee7 kh\u00f4ng th\u1ec3 g\u1eedi", null, 2);
                            }
                            // Returns to the first grid whether or not the move happened.
                            pendingAction = 1;
                            focusIndex = 0;
                            clearFlags();
                            break;
                        case 9:
                            // Moves the item from the second grid back and rebuilds both grids.
                            moveToBag(equipment[scrollY], scrollY);
                            buildEntries(2, 10);
                            offsetX = pageSize(0, 1);
                            // The first grid's capacity is read again, and the cursor is pulled
                            // back onto its last slot if it now lies past the end; e.g. capacity
                            // 16 with scrollX 17 gives 15.
                            if (scrollX >= offsetX) {
                                scrollX = (short) (offsetX - 1);
                            }
                            scrollOffset = 0;
                            scrollTimer = 0;
                            pendingAction = 2;
                            focusIndex = 0;
                            clearFlags();
                            break;
                        case 10:
                            // The popup always opens at its first line.
                            textScroll = 0;
                            pendingAction = 4;
                            focusIndex = 0;
                            clearFlags();
                            break;
                        default:
                            break;
                    }
                }
                painter.resetInput();
                break;
            // Direction keys, handled per state.
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                switch (pendingAction) {
                    case 0:
                        // Moves pageIndex within the two panels through wrapCursor.
                        pageIndex = (byte) GameScreen.wrapCursor(pageIndex, 2, key, 6);
                        break;
                    case 1:
                        {
                            scrollOffset = 0;
                            scrollTimer = 0;
                            // Row count is computed the same way render does, and navigateGrid
                            // keeps the cursor within 0 to offsetX - 1.
                            int rows = offsetX / slotLimits[0] + (offsetX % slotLimits[0] + (slotLimits[0] - 1)) / slotLimits[0];
                            scrollX = (short) navigateGrid(scrollX, rows, slotLimits[0], offsetX - 1, key);
                            break;
                        }
                    case 2:
                        {
                            scrollOffset = 0;
                            scrollTimer = 0;
                            int rows = offsetY / slotLimits[0] + (offsetY % slotLimits[0] + (slotLimits[0] - 1)) / slotLimits[0];
                            scrollY = (short) navigateGrid(scrollY, rows, slotLimits[0], offsetY - 1, key);
                            break;
                        }
                    case 3:
                        // Moves the focus over the options built for this item.
                        focusIndex = (byte) GameScreen.wrapCursor(focusIndex, statValues.length, key, 2);
                        break;
                    case 4:
                        {
                            // Scrolling only happens when the text is longer than a page; with 20
                            // lines and 15 per page textScroll has 6 positions, 0 to 5.
                            int pageLines = 240 / painter.lineHeight;
                            if (popupLines.length > pageLines) {
                                textScroll = GameScreen.wrapCursor(textScroll, popupLines.length - pageLines + 1, key, 2);
                            }
                            break;
                        }
                    default:
                        break;
                }
                painter.resetInput();
                break;
            // The expansion key, reached by the expansion button.
            case 48:
                // buy a warehouse expansion
                if (pendingAction <= 2) {
                    // Each expansion costs 1000 times a power of two of the expansions bought
                    // (painter.warehouseExpansions, kept in the settings record); capped at 3, the cost stops
                    // rising after three purchases.
                    int cost = powerOfTwo(2, Math.min(painter.warehouseExpansions, 3)) * 1000;
                    MessageBox box = MessageBox.of(game);
                    if (box.confirm(new StringBuffer(String.valueOf("C\u00f3 hay kh\u00f4ng t\u1ed1n hao ")).append(cost).append("Kim nhi\u1ec1u m\u1edf ra m\u1ed9t chuy\u1ebfn kho h\u00e0ng?").toString(), 0)) {
                        // Nothing is charged when gold is short; a message is shown instead.
                        if (game.state.gold >= cost) {
                            game.state.gold -= cost;
                            // Each one adds a row to the warehouse, also after the cost's cap;
                            // autoSave writes it with the settings.
                            painter.warehouseExpansions++;
                            // Reads the second grid's capacity again so the new row shows at once
                            // and move-to-store allows the extra slots.
                            offsetY = pageSize(0, 2);
                            painter.autoSave();
                            MessageBox.of(game).show("Kho h\u00e0ng \u0111\u00e3 m\u1edf r\u1ed9ng", null, 2);
                        } else {
                            MessageBox.of(game).show("Ti\u1ec1n t\u00e0i kh\u00f4ng \u0111\u1ee7", null, 2);
                        }
                    }
                }
                painter.resetInput();
                break;
            default:
                break;
        }

        // Sets selectedSlot to 11, the value render passes to every sprite-point lookup.
        selectedSlot = 11;
        // Requests a redraw; render clears the flags after drawing.
        game.redrawFlags |= 1;
    }

    // Returns formatted item name for display
    private String itemTitle(int index, int format) {
        // A one-element array receives the text from readTableValue, and stays empty when no
        // branch matches.
        String[] text = {""};
        // Resolves only the first grid in state 1; in other states this block is skipped.
        if (pendingAction == 1 && consumables != null && index < consumables.length) {
            if (consumables[index][1] == 3) {
                GameScreen.readTableValue(painter.materialTable, consumables[index][0], 0, 0, text, false);
                text[0] = GameScreen.splitString(text[0], '/')[0];
            } else if (consumables[index][1] == 2) {
                // Skill ids are offset by game.state.skillBase to index skillIcons.
                GameScreen.readTableValue(painter.skillIcons, consumables[index][0] - game.state.skillBase, 0, 0, text, false);
                text[0] = GameScreen.splitString(text[0], '/')[0];
            } else if (consumables[index][1] == 1) {
                GameScreen.readTableValue(painter.armorTable, consumables[index][0], 0, 0, text, false);
                text[0] = GameScreen.splitString(text[0], '/')[0];
            } else if (consumables[index][1] == 0) {
                GameScreen.readTableValue(painter.weaponTable, consumables[index][0], 0, 0, text, false);
                text[0] = GameScreen.splitString(text[0], '/')[0];
                // The prefix is added before the "+level" text, so the result reads "+3", then the
                // prefix, then the name for level 3.
                if (consumables[index][9] > 0) {
                    text[0] = new StringBuffer(String.valueOf("Tr\u00e1c tuy\u1ec7t")).append(text[0]).toString();
                }
                if (consumables[index][8] > 0) {
                    text[0] = new StringBuffer("+").append(consumables[index][8]).append(text[0]).toString();
                }
            }
        }

        // Resolves only the second grid in state 2, with the same field meanings as above.
        if (pendingAction == 2 && equipment != null && index < equipment.length) {
            if (equipment[index][1] == 3) {
                GameScreen.readTableValue(painter.materialTable, equipment[index][0], 0, 0, text, false);
                text[0] = GameScreen.splitString(text[0], '/')[0];
            } else if (equipment[index][1] == 2) {
                GameScreen.readTableValue(painter.skillIcons, equipment[index][0] - game.state.skillBase, 0, 0, text, false);
                text[0] = GameScreen.splitString(text[0], '/')[0];
            } else if (equipment[index][1] == 1) {
                GameScreen.readTableValue(painter.armorTable, equipment[index][0], 0, 0, text, false);
                text[0] = GameScreen.splitString(text[0], '/')[0];
            } else if (equipment[index][1] == 0) {
                GameScreen.readTableValue(painter.weaponTable, equipment[index][0], 0, 0, text, false);
                text[0] = GameScreen.splitString(text[0], '/')[0];
                if (equipment[index][9] > 0) {
                    text[0] = new StringBuffer(String.valueOf("Tr\u00e1c tuy\u1ec7t")).append(text[0]).toString();
                }
                if (equipment[index][8] > 0) {
                    text[0] = new StringBuffer("+").append(equipment[index][8]).append(text[0]).toString();
                }
            }
        }

        // Returns the empty string when the state or index selects no item.
        return text[0];
    }

    // Returns formatted item description for display
    private String itemDetail(int index) {
        // Takes the second '/' segment of the same table entry whose first segment itemTitle uses
        // as the name.
        String[] text = {""};
        if (pendingAction == 1 && consumables != null && index < consumables.length) {
            if (consumables[index][1] == 3) {
                GameScreen.readTableValue(painter.materialTable, consumables[index][0], 0, 0, text, false);
                text[0] = GameScreen.splitString(text[0], '/')[1];
            } else if (consumables[index][1] == 2) {
                GameScreen.readTableValue(painter.skillIcons, consumables[index][0] - game.state.skillBase, 0, 0, text, false);
                text[0] = GameScreen.splitString(text[0], '/')[1];
            } else if (consumables[index][1] == 1) {
                GameScreen.readTableValue(painter.armorTable, consumables[index][0], 0, 0, text, false);
                text[0] = GameScreen.splitString(text[0], '/')[1];
            } else if (consumables[index][1] == 0) {
                // Weapons with a positive field 9 use the third '/' segment instead of the second.
                if (consumables[index][9] > 0) {
                    GameScreen.readTableValue(painter.weaponTable, consumables[index][0], 0, 0, text, false);
                    text[0] = GameScreen.splitString(text[0], '/')[2];
                } else {
                    GameScreen.readTableValue(painter.weaponTable, consumables[index][0], 0, 0, text, false);
                    text[0] = GameScreen.splitString(text[0], '/')[1];
                }
            }
        }

        // The second-grid branch, used only in state 2.
        if (pendingAction == 2 && equipment != null && index < equipment.length) {
            if (equipment[index][1] == 3) {
                GameScreen.readTableValue(painter.materialTable, equipment[index][0], 0, 0, text, false);
                text[0] = GameScreen.splitString(text[0], '/')[1];
            } else if (equipment[index][1] == 2) {
                GameScreen.readTableValue(painter.skillIcons, equipment[index][0] - game.state.skillBase, 0, 0, text, false);
                text[0] = GameScreen.splitString(text[0], '/')[1];
            } else if (equipment[index][1] == 1) {
                GameScreen.readTableValue(painter.armorTable, equipment[index][0], 0, 0, text, false);
                text[0] = GameScreen.splitString(text[0], '/')[1];
            } else if (equipment[index][1] == 0) {
                if (equipment[index][9] > 0) {
                    GameScreen.readTableValue(painter.weaponTable, equipment[index][0], 0, 0, text, false);
                    text[0] = GameScreen.splitString(text[0], '/')[2];
                } else {
                    GameScreen.readTableValue(painter.weaponTable, equipment[index][0], 0, 0, text, false);
                    text[0] = GameScreen.splitString(text[0], '/')[1];
                }
            }
        }

        return text[0];
    }

    // Builds the list of actions offered for the selected item
    private void buildOptions(int index) {
        // Counts set flags first, so statValues is sized exactly to the options offered.
        byte count = 0;
        if (pendingAction == 1 && consumables != null && index < consumables.length) {
            // The first grid offers move-to-store (8) and details (10); the second grid offers
            // move-back (9) and details (10).
            flags[8] = 1;
            flags[10] = 1;
        }

        if (pendingAction == 2 && equipment != null && index < equipment.length) {
            flags[9] = 1;
            flags[10] = 1;
        }

        // Counts every flag set to 1, including any set before this call and not yet cleared.
        for (int flag = 0; flag < flags.length; flag++) {
            if (flags[flag] == 1) {
                count++;
            }
        }

        statValues = new byte[count];
        byte next = 0;
        // Lists flag indexes in ascending order, so flags 8 and 10 give statValues [8, 10] and
        // focusIndex 0 picks the move.
        for (int flag = 0; flag < flags.length; flag++) {
            if (flags[flag] == 1) {
                statValues[next] = (byte) flag;
                next++;
            }
        }
    }
}
