package game.battle;

import javax.microedition.lcdui.Graphics;

/**
 * The spirit page (Tinh Linh, page 5 of the menu ring, screen id 11): once the page is entered,
 * the left soft key summons or dismisses the spirit (GameContext.summon), and the spirit's four attributes
 * (GameContext.spiritPoints) take the hero's unspent attribute points. A spirit fruit, used from
 * the bag, adds to the four attributes (GameContext.activate).
 */
public final class SpiritPanel extends InventoryMenu
{
    //Names of the four attributes: the hero's, from the stat help lines of label 17.
    private String[] names = new String[4];

    public SpiritPanel(final GameContext game) {
        super(game);
        painter = game.screen;
        // The text before ':' on each of the first four help lines names an attribute; a missing
        // line gives an empty name.
        String[] help = GameScreen.splitString(painter.labels[17], '\n');
        for (int i = 0; i < 4; i++) {
            names[i] = i < help.length ? GameScreen.splitString(help[i], ':')[0] : "";
        }
    }

    @Override
    final void render(final Graphics g) {
        //Panel background and the page ring
        drawSelector(g, InventoryMenu.selectedSlot, 0);

        // Layout points come from itemSprites for the current page: 9 is the status line, 10 to 13
        // the attribute rows, 14 the points and 15 the hints.
        short[] pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 9);
        GameScreen.drawTwoToneText("Tinh Linh: " + (game.companion != null ? "\u0111\u00e3 tri\u1ec7u ho\u00e1n" : "ch\u01b0a tri\u1ec7u ho\u00e1n"),
            pt[0], pt[1], g, 0xFFFFFF, 0, 20);

        for (int i = 0; i < 4; i++) {
            pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 10 + i);
            painter.drawSpriteSequence(g, painter.skillSprites, pt[0], pt[1], 16, 4 + i, null);
            GameScreen.drawTwoToneText(names[i] + ": " + game.spiritPoints[i], pt[0] + 30, pt[1], g,
                InventoryMenu.dragIndex == 1 && focusIndex == i ? 0xFFE000 : 0xFFFFFF, 0, 20);

            //Marker next to the focused attribute
            if (InventoryMenu.dragIndex == 1 && focusIndex == i) {
                // Cycles 1, 2, 3 as timers[0] advances, so the marker moves 1 to 3 px. For
                // example, timers[0] = 7 gives 3 % 3 + 1 = 1.
                final int bpm = ((game.timers[0] / 2) % 3 + 1);
                painter.drawSpriteSequence(g, painter.skillSprites, pt[0] - 20 + bpm, pt[1] + 5, 5, 2, null);
            }
        }

        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 14);
        GameScreen.drawTwoToneText("\u0110i\u1ec3m thu\u1ed9c t\u00ednh: " + game.state.points, pt[0], pt[1], g, 0xFFFFFF, 0, 20);
        pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 15);
        GameScreen.drawTwoToneText(InventoryMenu.dragIndex == 1
            ? "Ph\u00edm m\u1ec1m tr\u00e1i: tri\u1ec7u ho\u00e1n / gi\u1ea3i t\u00e1n. X\u00e1c nh\u1eadn: th\u00eam \u0111i\u1ec3m. D\u00f9ng Tinh Linh qu\u1ea3 trong t\u00fai \u0111\u1ec3 t\u0103ng thu\u1ed9c t\u00ednh."
            : "Ph\u00edm m\u1ec1m tr\u00e1i, ph\u00edm 8: ch\u1ecdn thu\u1ed9c t\u00ednh.",
            pt[0], pt[1], g, 0xFFFFFF, 0, 20);
        // Drawing clears dirty; handleInput sets bit 1 to ask for the next redraw.
        game.dirty = 0;
    }

    //Handle pointer/key events for the spirit page.
    //
    //Pointer input is hit-tested only while game.state.locked is false.
    //   Page mode (dragIndex == 0):
    //     52, 54, -4, -3 -- change the page via openPage().
    //     -2, 56, -6 and the fire keys (53, -5) -- enter attribute selection
    //       (dragIndex = 1).
    //     -7 -- close the menu.
    //   Attribute selection (dragIndex == 1):
    //     -6 -- summon or dismiss the spirit.
    //     navigation keys -- move focusIndex over the 4 attributes via wrapCursor().
    //     fire keys -- if game.state.points > 0, spend one point on the
    //       focused attribute of the spirit.
    //     -7 -- return to page mode.
    @Override
    final void handleInput(final int key, final int pointerData) {
        int cmd = key;

        // Pointer data packs x in the high 16 bits and y in the low 16: (100 << 16) | 50 is x 100,
        // y 50. Taps are ignored while the state is locked.
        if (game.state.locked == false && pointerData != 0) {
            final int inputX = pointerData >> 16;
            final int inputY = pointerData & 0xffff;
            // The tap is consumed and the buttons rebuilt each time, so buttons left from another
            // page cannot match.
            painter.resetPointer();
            painter.clearButtons();
            short[] pt = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 0);
            short[] corner = painter.getSpritePoint(null, painter.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 1);
            // Point 0 and corner point 1 place the two soft-key buttons: a 40 px square for -6 and
            // a 50 px square for -7.
            painter.setButton(0, pt[0], corner[1] - 40, 40, 40, -6);
            painter.setButton(1, corner[0] - 50, pt[1], 50, 50, -7);
            cmd = painter.findButton(inputX, inputY);
            selectAtPoint(inputX, inputY);
            //Tap a row to choose it, tap it again to add a point
            for (int i = 0; i < 4; i++) {
                pt = painter.getSpritePoint(null, painter.itemSprites,
                    GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.selectedSlot, 10 + i);
                if (inputX >= pt[0] - 10 && inputX <= pt[0] + 200 && inputY >= pt[1] - 4 && inputY <= pt[1] + 30) {
                    // dragIndex and focusIndex are tested before they are set. The first tap on a
                    // row only selects it (cmd 0); a second tap on the focused row acts as fire
                    // (53) and adds a point.
                    cmd = InventoryMenu.dragIndex == 1 && focusIndex == i ? 53 : 0;
                    InventoryMenu.dragIndex = 1;
                    focusIndex = (short) i;
                }
            }
        }

        // These cases fall through into one branch that handles both page changes and attribute
        // navigation.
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
                    // In page mode, 50 and -1 do nothing; only these four keys change the page.
                    if (cmd == -4 || cmd == -3 || cmd == 52 || cmd == 54) {
                        openPage(cmd, InventoryMenu.selectedSlot);
                    }

                    if (cmd == -2 || cmd == 56) {
                        InventoryMenu.dragIndex = 1;
                    }
                } else {
                    //Navigate the attributes
                    focusIndex = (byte) (GameScreen.wrapCursor(focusIndex, 4, cmd, 2));
                }

                painter.resetInput();
                break;

            case -6:
                if (InventoryMenu.dragIndex == 0) {
                    InventoryMenu.dragIndex = 1;
                } else {
                    game.summon();
                }
                painter.resetInput();
                break;

            case 53:

            case -5:
                if (InventoryMenu.dragIndex == 0) {
                    InventoryMenu.dragIndex = 1;
                } else if (game.state.points > 0) {
                    //Add an attribute point to the spirit
                    game.spiritPoints[focusIndex]++;
                    game.state.points--;
                    game.applySpirit();
                }

                painter.resetInput();
                break;

            case -7:
                // Leaving selection returns focus to the first attribute.
                if (InventoryMenu.dragIndex == 1) {
                    InventoryMenu.dragIndex = 0;
                    focusIndex = 0;
                    painter.resetInput();
                } else {
                    // reset closes the menu; returning skips the slot and redraw updates below.
                    reset();
                    return;
                }

                break;
        }

        //The new page of openPage keeps its own frame
        if (game.menu == this) {
            InventoryMenu.selectedSlot = 5;
        }
        game.dirty |= 1;
    }
}
