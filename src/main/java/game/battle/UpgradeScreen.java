/*
 * Drives an upgrade screen on top of InventoryMenu: a row of eight equipment slots, a paged grid
 * of candidate results for the chosen slot, a panel listing what the focused result needs, and a
 * stat panel that previews its effect. handleInput rebuilds the entries for category 3 and the
 * current slot on each call. It turns pointer taps into the same key codes the keypad sends and
 * moves state among dragIndex, lastMode and pendingAction; render draws from that state.
 * pendingAction 1 shows an option menu and 2 shows a scrollable details text. tryCompose checks
 * the requirement rows from buildRequirements, consumes them, and places the result in the bag or
 * directly into an equipped slot.
 */
package game.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Screen state lives in inherited fields. With dragIndex 0, no highlight or requirement panel is
 * drawn, and side keys change pages through openPage; dragIndex 1 activates the slot row and grid.
 * lastMode 0 focuses the slot row through cursorX, and lastMode 1 focuses the grid through
 * scrollX. pendingAction 0, 1 or 2 selects no popup, the option menu or the details popup.
 */
public final class UpgradeScreen extends InventoryMenu {
    /**
     * Wrapped lines of the details popup. They are rebuilt on every render while pendingAction is
     * 2, and handleInput reads their count to bound scrolling.
     */
    private String[] helpLines = {""};
    /**
     * First details line shown. It is set to 0 when the details popup opens and is moved only
     * through GameScreen.cycle.
     */
    private int scrollOffset;
    /**
     * Extra pixels added to painter.lineHeight - 3 when stepping from the title to each
     * requirement line.
     */
    private short lineGap = 3;

    /**
     * Sets the grid shape that render and handleInput share: slotLimits[0] is the column count,
     * slotLimits[1] the rows per page, and slotLimits[2] the pixel pitch between cells on both
     * axes.
     */
    public UpgradeScreen(GameContext context) {
        super(context);
        this.slotLimits[2] = 35;
        this.slotLimits[1] = 2;
        this.slotLimits[0] = 8;
        // Placeholder entry count until buildEntries/pageSize run: 8 columns × 2 rows = 16
        // cells, exactly one full page.
        this.offsetX = (short)(slotLimits[0] * slotLimits[1]);
    }

    /**
     * Draws the whole screen from current state. It also clamps health[0] and stats[4] to their
     * bounds, so calling it changes player data. The order matters: panels and stat boxes come
     * first, then the slot row and grid with their highlight, then the requirement text under a
     * clip. The clip is reset to the full screen before the popups, so they draw over everything.
     */
    final void render(Graphics g) {
        drawSelector(g, selectedSlot, 0);
        // Screen position of the cell to highlight, or -1 when none is found. The slot row loop
        // sets it for cursorX, and the grid loop overwrites it for scrollX.
        int highlightSlotX = -1;
        int highlightSlotY = -1;
        

        // Layout frames 4 and 5 are the top-left and bottom-right corners of the requirement
        // panel, so their difference gives its width and height.
        short[] panelStart = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 4);
        short[] panelEnd = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 5);
        this.painter.drawPanel(g, panelStart[0], panelStart[1], panelEnd[0] - panelStart[0], panelEnd[1] - panelStart[1], 16771517, 16, 16, 1, 5, 3);
        // Stat previews are recalculated only for an upgrade entry with type below 9 whose item
        // passes fitsClass. The bounds check keeps a stale scrollX from indexing past a shorter
        // entries array.
        if(this.lastMode == 1 && this.entries != null && this.scrollX < this.entries.length) {
            if(this.entries[this.scrollX][3] < 9 && fitsClass(this.entries[this.scrollX][0])) {
                this.recalcStats(this.entries[this.scrollX]);
            }
        }
        // Each stat box below follows one pattern: a layout frame gives its position, an icon is
        // drawn there, and the value is drawn 55 px right and 4 px down. A positive preview delta
        // draws the sum with an "@" suffix in style 17, a negative one uses style 18, and a zero
        // delta draws the plain value in style 14.
        short[] itemBoxPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 22);
        this.painter.drawFrame(g, this.painter.icons, itemBoxPos[0], itemBoxPos[1], 16, 2, null);
        // Health is clamped to health[1] before drawing. The box shows health[1], the upper bound,
        // plus hpDelta, not the current value.
        if(this.game.player.health[0] > this.game.player.health[1]) {
            this.game.player.health[0] = this.game.player.health[1];
        }

        if(this.hpDelta > 0) {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.health[1] + this.hpDelta + "@", false, null, 17, 7);
        } else if(this.hpDelta < 0) {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.health[1] + this.hpDelta + "@", false, null, 18, 7);
        } else {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.health[1] + "", false, null, 14, 7);
        }

        itemBoxPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 23);
        this.painter.drawFrame(g, this.painter.icons, itemBoxPos[0], itemBoxPos[1], 16, 3, null);
        // Same clamp for stats[4] against stats[6]. The box shows stats[6] plus mpDelta.
        if(this.game.player.stats[4] > this.game.player.stats[6]) {
            this.game.player.stats[4] = this.game.player.stats[6];
        }

        if(this.mpDelta > 0) {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.stats[6] + this.mpDelta + "@", false, null, 17, 7);
        } else if(this.mpDelta < 0) {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.stats[6] + this.mpDelta + "@", false, null, 18, 7);
        } else {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.stats[6] + "", false, null, 14, 7);
        }

        itemBoxPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 20);
        this.painter.drawFrame(g, this.painter.icons, itemBoxPos[0], itemBoxPos[1], 16, 8, null);
        // i holds the class-dependent attack term: heroClass 0 adds stats[8], 1 adds stats[24], 2
        // adds stats[7], and any other class adds 0. Example: stats[23] 40, class 1, stats[24] 12
        // and attackDelta 5 draw 57@. The same variable is reused later as the slot loop counter.
        short i = 0;
        switch(this.game.heroClass) {
            case 0:
                i = this.game.player.stats[8];
                break;
            case 1:
                i = this.game.player.stats[24];
                break;
            case 2:
                i = this.game.player.stats[7];
                break;
            default:
                break;
        }

        if(this.attackDelta > 0) {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.stats[23] + i + this.attackDelta + "@", false, null, 17, 7);
        } else if(this.attackDelta < 0) {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.stats[23] + i + this.attackDelta + "@", false, null, 18, 7);
        } else {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.stats[23] + i + "", false, null, 14, 7);
        }

        itemBoxPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 21);
        this.painter.drawFrame(g, this.painter.icons, itemBoxPos[0], itemBoxPos[1], 16, 9, null);
        // Defense is stats[12] + stats[7] / 2 + skills[19][1] * 3 * stats[24] / 100 plus the
        // delta, and integer division truncates each part. Example: 20 + 15 / 2 + 2 * 3 * 50 / 100
        // = 20 + 7 + 3 = 30.
        if(this.defenseDelta > 0) {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.stats[12] + this.game.player.stats[7] / 2 + this.game.player.skills[19][1] * 3 * this.game.player.stats[24] / 100 + this.defenseDelta + "@", false, null, 17, 7);
        } else if(this.defenseDelta < 0) {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.stats[12] + this.game.player.stats[7] / 2 + this.game.player.skills[19][1] * 3 * this.game.player.stats[24] / 100 + this.defenseDelta + "@", false, null, 18, 7);
        } else {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.stats[12] + this.game.player.stats[7] / 2 + this.game.player.skills[19][1] * 3 * this.game.player.stats[24] / 100 + "", false, null, 14, 7);
        }

        itemBoxPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 26);
        this.painter.drawFrame(g, this.painter.icons, itemBoxPos[0], itemBoxPos[1], 16, 11, null);
        // The enchant bonus comes from the weapon slot. A positive equipment[0][4] selects
        // item-table row equipment[0][4] + enchantOffset - 1, and column 9 of that row feeds luck.
        // The speed, agility, resist and evade boxes below read columns 6, 7, 5 and 8 the same
        // way. A table value of zero or less leaves the bonus at 0, and the lookup is made twice
        // when it is used.
        int luckEnchant = 0;

        if(this.game.player.equipment[0][4] > 0 && GameScreen.lookup(this.game.painter.itemTable, this.game.player.equipment[0][4] + this.game.player.enchantOffset - 1, 9, 0, null, false) > 0) {
            luckEnchant = GameScreen.lookup(this.game.painter.itemTable, this.game.player.equipment[0][4] + this.game.player.enchantOffset - 1, 9, 0, null, false);
        }

        short value;
        // Percentage boxes with a delta draw two strings at the same spot. First comes a filler of
        // "$" characters in style 14, sized by digit count, then the value followed by "$@" in
        // style 17 or 18. value / 100 > 0 picks three, value / 10 > 0 picks two, and anything else
        // picks one: 25 picks "$$%" and 7 picks "$%". A negative value always picks one, since
        // neither quotient is above zero.
        if(this.luckDelta > 0) {
            // Luck sums buffTimers[1], stats[8] / 28, skills[9][1], the delta and the enchant, and
            // the cast narrows the int sum to short. Example: stats[8] 84 contributes 3.
            value = (short)(this.game.player.buffTimers[1] + this.game.player.stats[8] / 28 + this.game.player.skills[9][1] + this.luckDelta + luckEnchant);
            if(value / 100 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if(value / 10 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$%", false, null, 14, 7);
            }

            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, value + "$@", false, null, 17, 7);
        } else if(this.luckDelta < 0) {
            value = (short)(this.game.player.buffTimers[1] + this.game.player.stats[8] / 28 + this.game.player.skills[9][1] + this.luckDelta + luckEnchant);
            if(value / 100 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if(value / 10 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$%", false, null, 14, 7);
            }

            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, value + "$@", false, null, 18, 7);
        } else {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.buffTimers[1] + luckEnchant + this.game.player.stats[8] / 28 + this.game.player.skills[9][1] + "%", false, null, 14, 7);
        }

        // This box always shows the fixed text 85%, whatever the player data.
        itemBoxPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 25);
        this.painter.drawFrame(g, this.painter.icons, itemBoxPos[0], itemBoxPos[1], 16, 16, null);
        this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "85%", false, null, 14, 7);
        itemBoxPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 31);
        this.painter.drawFrame(g, this.painter.icons, itemBoxPos[0], itemBoxPos[1], 16, 29, null);
        // Critical shows buffTimers[6] plus critDelta and has no enchant term. With no delta it
        // draws in style 6, not the 14 used by the other boxes.
        if(this.critDelta > 0) {
            value = (short)(this.game.player.buffTimers[6] + this.critDelta);
            if(value / 100 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if(value / 10 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$%", false, null, 14, 7);
            }

            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, value + "$@", false, null, 17, 7);
        } else if(this.critDelta < 0) {
            value = (short)(this.game.player.buffTimers[6] + this.critDelta);
            if(value / 100 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if(value / 10 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$%", false, null, 14, 7);
            }

            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, value + "$@", false, null, 18, 7);
        } else {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.buffTimers[6] + "%", false, null, 6, 7);
        }

        itemBoxPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 24);
        this.painter.drawFrame(g, this.painter.icons, itemBoxPos[0], itemBoxPos[1], 16, 10, null);
        int speedEnchant = 0;

        if(this.game.player.equipment[0][4] > 0 && GameScreen.lookup(this.game.painter.itemTable, this.game.player.equipment[0][4] + this.game.player.enchantOffset - 1, 6, 0, null, false) > 0) {
            speedEnchant = GameScreen.lookup(this.game.painter.itemTable, this.game.player.equipment[0][4] + this.game.player.enchantOffset - 1, 6, 0, null, false);
        }

        // Speed sums speedBase, stats[8] / 28, buffTimers[0], skills[6][1] and the column 6
        // enchant. Example: speedBase 100, stats[8] 56, buffTimers[0] 0, skill 2, enchant 0 and
        // delta 3 give 107, which picks the three-character filler.
        if(this.speedDelta > 0) {
            value = (short)(this.game.player.speedBase + this.game.player.stats[8] / 28 + this.game.player.buffTimers[0] + this.game.player.skills[6][1] + speedEnchant + this.speedDelta);
            if(value / 100 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if(value / 10 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$%", false, null, 14, 7);
            }

            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, value + "$@", false, null, 17, 7);
        } else if(this.speedDelta < 0) {
            value = (short)(this.game.player.speedBase + this.game.player.stats[8] / 28 + this.game.player.buffTimers[0] + this.game.player.skills[6][1] + speedEnchant + this.speedDelta);
            if(value / 100 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if(value / 10 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$%", false, null, 14, 7);
            }

            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, value + "$@", false, null, 18, 7);
        } else {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.speedBase + this.game.player.stats[8] / 28 + this.game.player.buffTimers[0] + this.game.player.skills[6][1] + speedEnchant + "%", false, null, 14, 7);
        }

        itemBoxPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 28);
        this.painter.drawFrame(g, this.painter.icons, itemBoxPos[0], itemBoxPos[1], 16, 15, null);
        int agilityEnchant = 0;

        if(this.game.player.equipment[0][4] > 0 && GameScreen.lookup(this.game.painter.itemTable, this.game.player.equipment[0][4] + this.game.player.enchantOffset - 1, 7, 0, null, false) > 0) {
            agilityEnchant = GameScreen.lookup(this.game.painter.itemTable, this.game.player.equipment[0][4] + this.game.player.enchantOffset - 1, 7, 0, null, false);
        }

        // Agility sums buffTimers[4], skills[26][1] and the column 7 enchant, plus agilityDelta
        // when previewing.
        if(this.agilityDelta > 0) {
            value = (short)(this.game.player.buffTimers[4] + this.game.player.skills[26][1] + this.agilityDelta + agilityEnchant);
            if(value / 100 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if(value / 10 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$%", false, null, 14, 7);
            }

            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, value + "$@", false, null, 17, 7);
        } else if(this.agilityDelta < 0) {
            value = (short)(this.game.player.buffTimers[4] + this.game.player.skills[26][1] + this.agilityDelta + agilityEnchant);
            if(value / 100 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if(value / 10 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$%", false, null, 14, 7);
            }

            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, value + "$@", false, null, 18, 7);
        } else {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.buffTimers[4] + this.game.player.skills[26][1] + agilityEnchant + "%", false, null, 14, 7);
        }

        itemBoxPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 29);
        this.painter.drawFrame(g, this.painter.icons, itemBoxPos[0], itemBoxPos[1], 16, 17, null);
        // Magic has no enchant term: it is buffTimers[2] + skills[7][1] + skills[17][1], plus
        // magicDelta when previewing.
        if(this.magicDelta > 0) {
            value = (short)(this.game.player.buffTimers[2] + this.game.player.skills[7][1] + this.game.player.skills[17][1] + this.magicDelta);
            if(value / 100 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if(value / 10 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$%", false, null, 14, 7);
            }

            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, value + "$@", false, null, 17, 7);
        } else if(this.magicDelta < 0) {
            value = (short)(this.game.player.buffTimers[2] + this.game.player.skills[7][1] + this.game.player.skills[17][1] + this.magicDelta);
            if(value / 100 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if(value / 10 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$%", false, null, 14, 7);
            }

            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, value + "$@", false, null, 18, 7);
        } else {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.buffTimers[2] + this.game.player.skills[7][1] + this.game.player.skills[17][1] + "%", false, null, 14, 7);
        }

        itemBoxPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 30);
        this.painter.drawFrame(g, this.painter.icons, itemBoxPos[0], itemBoxPos[1], 16, 18, null);
        int resistEnchant = 0;

        if(this.game.player.equipment[0][4] > 0 && GameScreen.lookup(this.game.painter.itemTable, this.game.player.equipment[0][4] + this.game.player.enchantOffset - 1, 5, 0, null, false) > 0) {
            resistEnchant = GameScreen.lookup(this.game.painter.itemTable, this.game.player.equipment[0][4] + this.game.player.enchantOffset - 1, 5, 0, null, false);
        }

        // Resist sums buffTimers[3], skills[16][1] and the column 5 enchant.
        if(this.resistDelta > 0) {
            value = (short)(this.game.player.buffTimers[3] + this.game.player.skills[16][1] + this.resistDelta + resistEnchant);
            if(value / 100 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if(value / 10 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$%", false, null, 14, 7);
            }

            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, value + "$@", false, null, 17, 7);
        } else if(this.resistDelta < 0) {
            value = (short)(this.game.player.buffTimers[3] + this.game.player.skills[16][1] + this.resistDelta + resistEnchant);
            if(value / 100 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if(value / 10 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$%", false, null, 14, 7);
            }

            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, value + "$@", false, null, 18, 7);
        } else {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.buffTimers[3] + this.game.player.skills[16][1] + resistEnchant + "%", false, null, 14, 7);
        }

        itemBoxPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 27);
        this.painter.drawFrame(g, this.painter.icons, itemBoxPos[0], itemBoxPos[1], 16, 24, null);
        int evadeEnchant = 0;

        if(this.game.player.equipment[0][4] > 0 && GameScreen.lookup(this.game.painter.itemTable, this.game.player.equipment[0][4] + this.game.player.enchantOffset - 1, 8, 0, null, false) > 0) {
            evadeEnchant = GameScreen.lookup(this.game.painter.itemTable, this.game.player.equipment[0][4] + this.game.player.enchantOffset - 1, 8, 0, null, false);
        }

        // Evade sums buffTimers[5], skills[27][1] and the column 8 enchant.
        if(this.evadeDelta > 0) {
            value = (short)(this.game.player.buffTimers[5] + this.evadeDelta + this.game.player.skills[27][1] + evadeEnchant);
            if(value / 100 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if(value / 10 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$%", false, null, 14, 7);
            }

            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, value + "$@", false, null, 17, 7);
        } else if(this.evadeDelta < 0) {
            value = (short)(this.game.player.buffTimers[5] + this.evadeDelta + this.game.player.skills[27][1] + evadeEnchant);
            if(value / 100 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if(value / 10 > 0) {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, "$%", false, null, 14, 7);
            }

            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, value + "$@", false, null, 18, 7);
        } else {
            this.game.painter.drawText(g, itemBoxPos[0] + 55, itemBoxPos[1] + 4, this.game.player.buffTimers[5] + this.game.player.skills[27][1] + evadeEnchant + "%", false, null, 14, 7);
        }

        // Slot row: layout frames 6 to 13 hold the eight slot centres, each drawn with a
        // background and icon frame i + 54. Slot 0 gets an extra icon 42 px to its left and slot 7
        // one 22 px to its right. handleInput places tap regions for keys 49 and 51 over those
        // spots, and those keys step cursorX backward and forward.
        for(i = 0; i < 8; ++i) {
            itemBoxPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, i + 6);
            this.painter.drawFrame(g, this.painter.uiSprite, itemBoxPos[0], itemBoxPos[1], 4, 4, null);
            if(i == 0) {
                this.painter.drawFrame(g, this.painter.icons, itemBoxPos[0] - 42, itemBoxPos[1] - 11, 5, 3, null);
            }

            if(i == 7) {
                this.painter.drawFrame(g, this.painter.icons, itemBoxPos[0] + 22, itemBoxPos[1] - 11, 5, 4, null);
            }
            if(i == this.cursorX) {
                highlightSlotX = itemBoxPos[0];
                highlightSlotY = itemBoxPos[1];
            }

            this.painter.drawFrame(g, this.painter.icons, itemBoxPos[0] - 7, itemBoxPos[1] - 7, 9, i + 54, null);
        }
        // The slot highlight is drawn only while the slot row has focus (lastMode 0) in the active
        // state (dragIndex 1).
        if(highlightSlotX != -1 && highlightSlotY != -1 && this.lastMode == 0 && this.dragIndex == 1) {
            this.painter.drawFrame(g, this.painter.uiSprite, highlightSlotX, highlightSlotY, 4, 5, null);
        }

        // Grid bounds come from layout frames 18 and 19, and the padding centres the columns
        // inside them. Example: a 300 px wide area with 8 columns and pitch 35 gives (300 - 245 -
        // 16) / 2 - 2 = 17 px horizontal padding.
        short[] pos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 18);
        short startX = pos[0];
        short startY = pos[1];
        short[] endPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 19);
        byte gap = this.slotLimits[2];
        byte columns = this.slotLimits[0];
        int horizontalPadding = (endPos[0] - startX - gap * (columns - 1) - 16) / 2 - 2;
        int verticalPadding = (endPos[1] - startY - gap * (this.slotLimits[1] - 1) - 16) / 2;
        // Ceiling of offsetX / columns without floating point. With 21 entries, 21 / 8 + (5 + 7) /
        // 8 = 2 + 1 = 3 rows, which are then capped to slotLimits[1] = 2 visible rows.
        int rowCount = this.offsetX / columns + (this.offsetX % columns + (columns - 1)) / columns;
        int visibleRows = rowCount;
        if(rowCount > this.slotLimits[1]) {
            visibleRows = this.slotLimits[1];
        }

        // First index of the page that contains scrollX; the page size is visibleRows * columns.
        // Example: scrollX 19 with 16 cells per page gives startIndex 16, so that page shows
        // indices 16 to 20 when offsetX is 21.
        int startIndex = this.scrollX / (visibleRows * columns) * (visibleRows * columns);
        int currentY = startY + verticalPadding;
        int index = 0;
        int totalCount = 0;

        // Cells stop at offsetX. The inner break leaves index at offsetX, so the outer check ends
        // the rows as well. A background is drawn for every cell below offsetX, but an icon (entry
        // field 10) only when entries has that index.
        for(int row = 0; row < visibleRows; ++row) {
            for(int col = 0; col < columns; ++col) {
                index = row * columns + col + startIndex;
                int currentX = startX + col * gap + horizontalPadding;
                if(index >= this.offsetX) {
                    break;
                }

                this.painter.drawFrame(g, this.painter.uiSprite, currentX + 8, currentY + 8, 4, 4, null);
                if(this.entries != null && index < this.entries.length) {
                    this.painter.drawFrame(g, this.painter.icons, currentX + 1, currentY + 1, 9, this.entries[index][10], null);
                }
                if(index == this.scrollX) {
                    highlightSlotX = currentX + 8;
                    highlightSlotY = currentY + 8;
                }
            }

            if(index >= this.offsetX) {
                break;
            }

            currentY += gap;
        }
        if(highlightSlotX != -1 && highlightSlotY != -1 && this.lastMode == 1 && this.dragIndex == 1) {
            this.painter.drawFrame(g, this.painter.uiSprite, highlightSlotX, highlightSlotY, 4, 5, null);
        }
        // The up arrow shows when scrollX is past the first page. The down arrow shows when
        // scrollX is before the start of the last page, (offsetX - 1) / page * page. With 21
        // entries and 16 per page the last page starts at 16, so scrollX 5 shows only the down
        // arrow. handleInput puts tap regions for keys 50 and 56 over these two arrows.
        if(this.scrollX >= visibleRows * columns) {
            this.painter.drawFrame(g, this.painter.uiSprite, endPos[0] + 30, endPos[1] - 58, 4, 2, null);
        }
        if(this.scrollX < (this.offsetX - 1) / (visibleRows * columns) * (visibleRows * columns)) {
            this.painter.drawFrame(g, this.painter.uiSprite, endPos[0] + 30, endPos[1] - 10, 4, 3, null);
        }
        pos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 4);
        startX = pos[0];
        startY = pos[1];
        endPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 5);

        // The title names the focused slot in lastMode 0, or the focused grid entry in lastMode 1.
        // For entry types below 16, its colour rank is column 13 of the equipment table (types
        // below 9) or the item table (otherwise). The slot row and ranks 0 and 1 use 0xFFFFFF. A
        // rank outside 0 to 6 leaves the current colour unchanged.
        String title = this.getTitle(this.lastMode == 1 ? this.scrollX : this.cursorX, false);
        int color = 0;
        if(this.lastMode == 0) {
            color = 0;
        } else if(this.lastMode == 1 && this.entries != null && this.scrollX < this.entries.length) {
            if(this.entries[this.scrollX][3] < 16) {
                color = GameScreen.lookup(this.entries[this.scrollX][3] < 9 ? this.painter.equipTable : this.painter.itemTable, this.entries[this.scrollX][0], 13, 0, null, false);
            }
        }

        switch(color) {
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
        // Text is drawn only in the active state. In the slot row, the title is centred
        // horizontally at the panel top, since anchor 17 is HCENTER | TOP.
        if(this.dragIndex == 1) {

            if(this.lastMode == 0) {
                g.drawString(title, (endPos[0] - startX) / 2 + startX, startY + 5, 17);
            }

            if(this.lastMode == 1 && this.entries != null && this.scrollX < this.entries.length) {
                // Each requirement row from buildRequirements is read as [kind, id, needed count,
                // type, icon]. Row 0 is always drawn. Rows 1 and 2 are drawn only when their kind
                // is non-zero.
                short[][] lines = buildRequirements(this.entryIndices[this.scrollX]);
                // The two overlaid icons at endPos[0] - 75 sit where handleInput registers the tap
                // region for key 48, which runs tryCompose. The clip keeps text inside the panel,
                // and region passes a box inset by 5 px on each side to drawFrame and drawText.
                int titleY = startY + 1 + this.lineGap;
                short[] region = new short[]{(short)(startX + 5), startY, (short)(endPos[0] - 5), endPos[1]};
                this.painter.drawFrame(g, this.painter.icons, endPos[0] - 75, titleY + 5, 16, 22, null);
                this.painter.drawFrame(g, this.painter.icons, endPos[0] - 75, titleY + 5, 16, 25, null);
                g.setClip(startX, startY, endPos[0] - startX, endPos[1] - startY);
                g.drawString(title, startX + 5, titleY, 20);
                // Each later line sits lineHeight - 3 + lineGap below the one before it.
                int lineY = titleY + (this.painter.lineHeight - 3 + this.lineGap);

                // Each requirement line shows its icon, its name and owned/needed count
                this.painter.drawFrame(g, this.painter.icons, startX + 21, lineY + 1, 9, lines[0][4], region);
                String name = this.getItemName(lines[0][3], lines[0][1]);
                GameScreen.drawTwoToneText(name, startX + 21 + 20, lineY - 2, g, 16777215, 0, 20);
                // The owned count depends on the row's type field. Below 9 it counts equipment
                // (countItem with true, true), 9 to 16 counts items, 17 counts id +
                // materialOffset, and 18 or more shows gold. Example: a row of type 12, id 40 and
                // need 3 with one owned shows 1/3, drawn just after the name's width.
                int owned;
                if(lines[0][3] < 9) {
                    owned = this.game.countItem(lines[0][1], true, true);
                } else if(lines[0][3] < 17) {
                    owned = this.game.countItem(lines[0][1], false, false);
                } else {
                    owned = lines[0][3] < 18 ? this.game.countItem(lines[0][1] + this.game.player.materialOffset, false, false) : this.game.player.gold;
                }
                String countText = owned + "/" + lines[0][2];
                this.game.painter.drawText(g, startX + 21 + 25 + GameScreen.font.stringWidth(name), lineY + 4, countText, false, region, 14, 7);

                // Rows 1 and 2 repeat row 0's icon, name and count layout. lineY advances only
                // when a row is drawn, so a skipped row leaves no gap.
                if(lines[1][0] != 0) {
                    lineY += this.painter.lineHeight - 3 + this.lineGap;
                    this.painter.drawFrame(g, this.painter.icons, startX + 21, lineY + 1, 9, lines[1][4], region);
                    name = this.getItemName(lines[1][3], lines[1][1]);
                    GameScreen.drawTwoToneText(name, startX + 21 + 20, lineY - 2, g, 16777215, 0, 20);
                    if(lines[1][3] < 9) {
                        owned = this.game.countItem(lines[1][1], true, true);
                    } else if(lines[1][3] < 17) {
                        owned = this.game.countItem(lines[1][1], false, false);
                    } else {
                        owned = lines[1][3] < 18 ? this.game.countItem(lines[1][1] + this.game.player.materialOffset, false, false) : this.game.player.gold;
                    }
                    countText = owned + "/" + lines[1][2];
                    this.game.painter.drawText(g, startX + 21 + 25 + GameScreen.font.stringWidth(name), lineY + 4, countText, false, region, 14, 7);
                }

                if(lines[2][0] != 0) {
                    lineY += this.painter.lineHeight - 3 + this.lineGap;
                    this.painter.drawFrame(g, this.painter.icons, startX + 21, lineY + 1, 9, lines[2][4], region);
                    name = this.getItemName(lines[2][3], lines[2][1]);
                    GameScreen.drawTwoToneText(name, startX + 21 + 20, lineY - 2, g, 16777215, 0, 20);
                    if(lines[2][3] < 9) {
                        owned = this.game.countItem(lines[2][1], true, true);
                    } else if(lines[2][3] < 17) {
                        owned = this.game.countItem(lines[2][1], false, false);
                    } else {
                        owned = lines[2][3] < 18 ? this.game.countItem(lines[2][1] + this.game.player.materialOffset, false, false) : this.game.player.gold;
                    }
                    countText = owned + "/" + lines[2][2];
                    this.game.painter.drawText(g, startX + 21 + 25 + GameScreen.font.stringWidth(name), lineY + 4, countText, false, region, 14, 7);
                }
            }
        }
        // The clip is restored before the popups so they can draw outside the requirement panel.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if(this.pendingAction == 1) {
            // The menu height allows 30 px per option plus one spare row, so two options make a 90
            // px panel centred vertically.
            short menuHeight = (short)(30 * (this.statValues.length + 1));
            this.painter.drawPanel(g, GameScreen.screenWidth / 2 - 80 - 5, GameScreen.screenHeight / 2 - menuHeight / 2, 170, menuHeight, 15196085, 16, 16, 1, 5, 3);
            this.drawArrows(g, GameScreen.screenWidth / 2 - 80, GameScreen.screenHeight / 2 + menuHeight / 2, 3);

            for(int option = 0; option < this.statValues.length; ++option) {
                // Each option draws icon frame statValues[option], the index of its option flag;
                // the two forced options draw frames 7 and 10.
                this.painter.drawFrame(g, this.painter.icons, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - menuHeight / 2 + 5 + 3 + option * 30, 22, this.statValues[option], null);
                if(option == this.focusIndex) {
                    // The focus marker bobs between 1 and 3 px as ticks[0] / 2 % 3 + 1 cycles.
                    int bob = this.game.ticks[0] / 2 % 3 + 1;
                    this.painter.drawFrame(g, this.painter.icons, GameScreen.screenWidth / 2 + 6 + bob, GameScreen.screenHeight / 2 - menuHeight / 2 + 5 + option * 30 + bob + 10, 5, 2, null);
                }
            }
        }

        if(this.pendingAction == 2) {
            String[] parts;
            this.painter.drawPanel(g, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 125, 250, 250, 15196085, 16, 16, 1, 5, 3);
            String details = "";
            // An enchant line is added for the weapon slot in the slot row, or for grid entries of
            // type 1. The enchant comes from equipment[0][4] or entry field 4, and a value of zero
            // or less shows the literal text Không.
            if(this.lastMode == 0 && this.cursorX == 0 || this.lastMode == 1 && this.entries[this.scrollX][3] == 1) {
                parts = new String[]{""};
                if((this.lastMode == 0 ? this.game.player.equipment[0][4] : this.entries[this.scrollX][4]) > 0) {
                    GameScreen.lookup(this.painter.itemTable, (this.lastMode == 0 ? this.game.player.equipment[0][4] : this.entries[this.scrollX][4]) + this.game.player.enchantOffset - 1, 0, 0, parts, false);
                    // Table text is split on '/', and segment 1 is the part shown here.
                    parts[0] = GameScreen.split(parts[0], '/')[1];
                } else {
                    parts[0] = "Kh\u00f4ng";
                }

                details = details + "\n ph\u1ee5 ma: " + parts[0];
            }
            // socketCount takes a table row. In the grid that row is entry field 0; in the slot
            // row it is stats[15 + cursorX] - 1, because tryCompose stores the equipment id plus
            // one there.
            byte holeCount = this.socketCount(this.lastMode == 1 ? this.entries[this.scrollX][0] : this.game.player.stats[15 + this.cursorX] - 1);
            if(holeCount > 0 && (this.lastMode == 0 || this.lastMode == 1 && this.entries[this.scrollX][3] < 9)) {
                for(int hole = 0; hole < holeCount; ++hole) {
                    parts = new String[]{""};
                    // Socket ids are stored 1-based from field 5 onward. Zero means an empty
                    // socket. goldBonus shifts a socket id to its item-table row.
                    if((this.lastMode == 0 ? this.game.player.equipment[this.cursorX][hole + 5] : this.entries[this.scrollX][hole + 5]) > 0) {
                        GameScreen.lookup(this.painter.itemTable, (this.lastMode == 0 ? this.game.player.equipment[this.cursorX][hole + 5] : this.entries[this.scrollX][hole + 5]) + this.game.player.goldBonus - 1, 0, 0, parts, false);
                        parts[0] = GameScreen.split(parts[0], '/')[1];
                    } else {
                        parts[0] = "Kh\u00f4ng";
                    }

                    details = details + "\n kh\u1ed5ng" + (hole + 1) + ": " + parts[0];
                }
            }
            // The details text is rewrapped every frame from the title, subtitle and details at
            // width 230, so helpLines always matches the current selection.
            this.helpLines = GameScreen.wrapText(this.getTitle(this.lastMode == 1 ? this.scrollX : this.cursorX, false) + ": \n" + this.getSubtitle(this.lastMode == 1 ? this.scrollX : this.cursorX) + details, 230, false, 0, true);
            MessageBox.getInstance(this.game).render(g, GameScreen.screenWidth / 2 - 120 + 5, GameScreen.screenHeight / 2 - 125 + 5, 250, 245, this.helpLines, this.scrollOffset, null, 16777215, 0, false);
            int pageLines = 240 / this.painter.lineHeight;
            if(this.scrollOffset > 0) {
                this.painter.drawFrame(g, this.painter.uiSprite, GameScreen.screenWidth / 2 - 15, GameScreen.screenHeight / 2 + 125 - 15, 4, 2, null);
            }

            if(this.scrollOffset + pageLines < this.helpLines.length) {
                this.painter.drawFrame(g, this.painter.uiSprite, GameScreen.screenWidth / 2 + 5, GameScreen.screenHeight / 2 + 125 - 15, 4, 3, null);
            }
            this.drawArrows(g, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 125, 2);
        }

        // Frame 1 anchors the corner arrows, mirrored horizontally as screenWidth - x.
        pos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 1);
        this.drawArrows(g, GameScreen.screenWidth - pos[0], pos[1], 4);
        this.drawArrows(g, GameScreen.screenWidth - pos[0], pos[1], 1);
        // Cleared after a full draw; handleInput sets bit 1 again after each input.
        this.game.repaintFlags = 0;
    }

    /**
     * Turns a key code, or a packed pointer position, into state changes. Taps are hit-tested
     * against regions registered just before, and each region carries the key code it stands for,
     * so taps reach the same switch as keys. The key switch runs even when the player is busy or
     * paused; only the rebuild and tap handling are skipped.
     */
    final void handleInput(int key, int pointer) {
        short[] pos;
        short[] posExit;
        int pageLines;
        if(!this.game.player.busy && !this.game.player.paused) {
            this.painter.resetPointer();
            // Entries are rebuilt for category 3 and the current slot on every call. offsetX takes
            // pageSize(0, 0), the count that render and grid navigation use as the grid length,
            // replacing the constructor's 16-cell placeholder.
            this.buildEntries(3, this.cursorX);
            this.offsetX = this.pageSize(0, 0);

            if(pointer != 0) {
                // pointer packs x in the high 16 bits and y in the low 16 bits.
                int x = pointer >> 16;
                int y = pointer & 0xffff;
                this.painter.clearButtons();
                pos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 0);
                posExit = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 1);
                // Regions 0 and 1 map corner taps to -6 and -7, the codes the switch below handles
                // as select and back.
                this.painter.addRegion(0, pos[0], posExit[1] - 40, 40, 40, -6);
                this.painter.addRegion(1, posExit[0] - 50, pos[1], 50, 50, -7);
                key = this.painter.hitTest(x, y);
                this.selectAtPoint(x, y);
                // In the outer state, any tap in the central 480 x 270 area becomes -6, which
                // enters the active state.
                if(this.dragIndex == 0) {
                    this.painter.addRegion(2, GameScreen.screenWidth / 2 - 240, GameScreen.screenHeight / 2 - 110, 480, 270, -6);
                    key = this.painter.hitTest(x, y);
                } else if(this.pendingAction == 0) {
                    // A tap with no popup open zeroes all eleven preview deltas; render recomputes
                    // them through recalcStats for a focused grid entry.
                    this.critDelta = 0;
                    this.evadeDelta = 0;
                    this.resistDelta = 0;
                    this.magicDelta = 0;
                    this.agilityDelta = 0;
                    this.luckDelta = 0;
                    this.speedDelta = 0;
                    this.mpDelta = 0;
                    this.hpDelta = 0;
                    this.defenseDelta = 0;
                    this.attackDelta = 0;
                    int slotHit = 0;
                    // key 0 means no corner region was hit. Each slot gets a 24 x 24 box around
                    // its centre, and a hit focuses that slot, resets scrollX and rebuilds its
                    // entries.
                    if(key == 0) {
                        short[] okPos;
                        int[] gridPositions = new int[4];

                        for(int i = 0; i < 8; ++i) {
                            okPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, i + 6);
                            gridPositions[0] = okPos[0] - 12;
                            gridPositions[1] = okPos[1] - 12;
                            gridPositions[2] = okPos[0] + 12;
                            gridPositions[3] = okPos[1] + 12;
                            if(GameScreen.inRect(gridPositions, x, y)) {
                                this.lastMode = 0;
                                this.cursorX = (short)i;
                                this.scrollX = 0;
                                buildEntries(3, cursorX);
                                this.offsetX = this.pageSize(0, 0);
                                slotHit = 1;
                            }
                        }

                        // When no slot was hit, more regions are added: 49 and 51 beside the ends
                        // of the slot row, 48 over the compose icon in the requirement panel, and
                        // 50 and 56 over the grid page arrows.
                        if(slotHit == 0) {
                            
                            pos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 6);
                            okPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 13);
                            this.painter.addRegion(2, pos[0] - 46, pos[1] - 12, 32, 24, 49);
                            this.painter.addRegion(3, okPos[0] + 16, okPos[1] - 12, 32, 24, 51);

                            pos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 4);
                            okPos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 5);
                            this.painter.addRegion(4, okPos[0] - 75 - 8, pos[1] + 6 - 4, 80, 24, 48);

                            pos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 19);
                            this.painter.addRegion(5, pos[0] + 30 - 6, pos[1] - 58 - 8, 24, 24, 50);
                            this.painter.addRegion(6, pos[0] + 30 - 6, pos[1] - 10 - 8, 24, 24, 56);

                            
                            pos = this.painter.getFrame(null, this.painter.layout, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.selectedSlot, 18);
                            key = this.painter.hitTest(x, y);
                            if(key == 0) {
                                // Grid taps use a pitch of slotLimits[2] on both axes from an
                                // origin at (-25, -5) relative to frame 18. The page math matches
                                // render, and cells past offsetX on the last page are ignored.
                                byte columns = this.slotLimits[0];
                                int rowCount = this.offsetX / columns + (this.offsetX % columns + (columns - 1)) / columns;
                                int visibleRows = rowCount;
                                if(rowCount > this.slotLimits[1]) {
                                    visibleRows = this.slotLimits[1];
                                }

                                int startIndex = this.scrollX / (visibleRows * columns) * (visibleRows * columns);

                                int cell;
                                if((cell = GameScreen.gridIndexAt(x, y, visibleRows, columns, pos[0] - 25, pos[1] - 5, this.slotLimits[2], this.slotLimits[2], 0, 0)) != -1
                                        && cell + startIndex < this.offsetX) {
                                    // Tapping the already selected cell acts as confirm
                                    if(cell + startIndex == this.scrollX && this.lastMode == 1) {
                                        key = 53;
                                    }

                                    this.scrollX = (short)(cell + startIndex);
                                    this.lastMode = 1;
                                }
                            }
                        }
                    }
                } else if(this.pendingAction == 1) {
                    // handleMenuTap turns a tap in the open menu into a key code.
                    key = this.handleMenuTap(x, y);
                } else if(this.pendingAction == 2) {
                    // The details popup registers its own regions: two small ones that scroll with
                    // 50 and 56, and a corner one that closes with -7.
                    this.painter.clearButtons();

                    this.painter.addRegion(0, (GameScreen.screenWidth >> 1) - 18, GameScreen.screenHeight / 2 + 125 - 27, 21, 21, 50);
                    this.painter.addRegion(1, (GameScreen.screenWidth >> 1) + 2, GameScreen.screenHeight / 2 + 125 - 27, 21, 21, 56);
                    this.painter.addRegion(2, GameScreen.screenWidth / 2 + 120 - 40, GameScreen.screenHeight / 2 + 125 - 40, 40, 40, -7);
                    key = this.painter.hitTest(x, y);
                }
            }
        }


        // Most branches first zero the eleven preview deltas, so no preview from the previous
        // focus is drawn after the change.
        switch(key) {
            case -7:
                this.critDelta = 0;
                this.evadeDelta = 0;
                this.resistDelta = 0;
                this.magicDelta = 0;
                this.agilityDelta = 0;
                this.luckDelta = 0;
                this.speedDelta = 0;
                this.mpDelta = 0;
                this.hpDelta = 0;
                this.defenseDelta = 0;
                this.attackDelta = 0;
                // -7 steps back one level. From the active state with no popup it returns to the
                // outer state, and offsetX goes back to the 8 x 2 placeholder.
                if(this.dragIndex == 1 && this.pendingAction == 0) {
                    this.dragIndex = 0;
                    this.pageIndex = 0;
                    this.focusIndex = 0;
                    this.scrollX = 0;
                    this.cursorX = 0;
                    this.lastMode = 0;
                    this.offsetX = (short)(this.slotLimits[0] * this.slotLimits[1]);
                } else {
                    // In the outer state (pendingAction 0), the screen closes and returns early,
                    // skipping the selectedSlot and repaint updates at the end. Case 1 falls
                    // through into case 2, so closing the option menu also resets pendingAction to
                    // 0.
                    switch(this.pendingAction) {
                        case 0: {
                            this.game.menuOpen = false;
                            this.scrollX = 0;
                            this.cursorX = 0;
                            this.reset();
                            return;
                        }
                        case 1: {
                            this.focusIndex = 0;
                            this.clearFlags();
                        }
                        case 2: {
                            this.pendingAction = 0;
                        }

                        default: {
                            break;
                        }              
                    }
                }
                this.painter.resetInput();
                break;
            case -6:
            case -5:
            case 53:
                this.critDelta = 0;
                this.evadeDelta = 0;
                this.resistDelta = 0;
                this.magicDelta = 0;
                this.agilityDelta = 0;
                this.luckDelta = 0;
                this.speedDelta = 0;
                this.mpDelta = 0;
                this.hpDelta = 0;
                this.defenseDelta = 0;
                this.attackDelta = 0;
                // From the outer state this key enters the active state. In the slot row it moves
                // focus to grid cell 0; on a valid grid entry it opens the option menu.
                if(this.dragIndex == 0) {
                    this.dragIndex = 1;
                    buildEntries(3, cursorX);
                    this.offsetX = this.pageSize(0, 0);
                } else if(this.pendingAction == 0) {
                    if(this.lastMode == 0) {
                        this.lastMode = 1;
                        this.scrollX = 0;
                    } else if(this.lastMode == 1 && this.entries != null && this.scrollX < this.entries.length) {
                        // Build the option menu from the enabled option flags
                        byte optionCount = 0;
                        // Option flags 7 and 10 are set to 1 here. statValues then lists, in
                        // order, the index of every flag equal to 1; with only those two set it
                        // becomes {7, 10}.
                        if(this.lastMode == 1 && this.entries != null && this.scrollX < this.entries.length) {
                            this.optionFlags[7] = 1;
                            this.optionFlags[10] = 1;
                        }
                        for(int flag = 0; flag < this.optionFlags.length; flag++) {
                            if(this.optionFlags[flag] == 1) {
                                optionCount++;
                            }
                        }
                        this.statValues = new byte[optionCount];
                        byte next = 0;
                        for(int flag = 0; flag < this.optionFlags.length; flag++) {
                            if(this.optionFlags[flag] == 1) {
                                this.statValues[next] = (byte)flag;
                                next++;
                            }
                        }
                        this.pendingAction = 1;
                    }
                } else if(this.pendingAction == 1) {
                    // The chosen option is read through focusIndex. Option 7 composes and closes
                    // the menu; option 10 opens the details popup at its first line and falls
                    // through into the empty default.
                    switch(this.statValues[this.focusIndex]) {
                        case 7: {
                            this.tryCompose();
                            this.pendingAction = 0;
                            this.focusIndex = 0;
                            this.clearFlags();
                            break;
                        }
                        case 10: {
                            this.scrollOffset = 0;
                            this.pendingAction = 2;
                            this.focusIndex = 0;
                            this.clearFlags();
                        }
                        
                        default:{
                            break;
                        }
                    }
                    this.critDelta = 0;
                    this.evadeDelta = 0;
                    this.resistDelta = 0;
                    this.magicDelta = 0;
                    this.agilityDelta = 0;
                    this.luckDelta = 0;
                    this.speedDelta = 0;
                    this.mpDelta = 0;
                    this.hpDelta = 0;
                    this.defenseDelta = 0;
                    this.attackDelta = 0;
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
                this.critDelta = 0;
                this.evadeDelta = 0;
                this.resistDelta = 0;
                this.magicDelta = 0;
                this.agilityDelta = 0;
                this.luckDelta = 0;
                this.speedDelta = 0;
                this.mpDelta = 0;
                this.hpDelta = 0;
                this.defenseDelta = 0;
                this.attackDelta = 0;
                // In the outer state, keys -4, -3, 52 and 54 change pages via openPage, and -2 or
                // 56 enter the active state; the other keys in this group do nothing there.
                if(this.dragIndex == 0) {
                    if(key == -4 || key == -3 || key == 52 || key == 54) {
                        this.openPage(key, this.selectedSlot);
                    }

                    if(key == -2 || key == 56) {
                        this.dragIndex = 1;
                        buildEntries(3, cursorX);
                        this.offsetX = this.pageSize(0, 0);
                    }
                } else if(this.pendingAction == 0) {
                    
                    switch(this.lastMode) {
                        case 0: {
                            if(key != -2 && key != 56) {
                                // cycle moves cursorX over the 8 slots for the key, and the grid
                                // is rebuilt for the new slot. -2 and 56 instead move focus to
                                // grid cell 0.
                                this.cursorX = (short)GameScreen.cycle(this.cursorX, 8, key, 5);
                                buildEntries(3, cursorX);
                                this.offsetX = this.pageSize(0, 0);
                            } else {
                                this.lastMode = 1;
                                this.scrollX = 0;
                            }
                            break;
                        }
                        case 1: {

                            // From the first grid row (scrollX below the column count), -1 or 50
                            // returns focus to the slot row. Otherwise navigateGrid moves scrollX
                            // over offsetX cells laid out as rowCount rows of 8. Case 1 falls
                            // through into an empty default.
                            if(this.scrollX < this.slotLimits[0] && (key == -1 || key == 50)) {
                                this.lastMode = 0;
                                this.scrollX = 0;
                                buildEntries(3, cursorX);
                                this.offsetX = this.pageSize(0, 0);
                            } else {
                                int rowCount = this.offsetX / this.slotLimits[0] + (this.offsetX % this.slotLimits[0] + (this.slotLimits[0] - 1)) / this.slotLimits[0];
                                this.scrollX = (short)navigateGrid(this.scrollX, rowCount, this.slotLimits[0], this.offsetX - 1, key);
                            }
                        }
                        default: {
                            break;
                        }
                    }
                } else if(this.pendingAction == 1) {
                    // In the option menu, the same keys move focusIndex over statValues.
                    this.focusIndex = (byte)GameScreen.cycle(this.focusIndex, this.statValues.length, key, 2);
                } else if(this.pendingAction == 2) {
                    // Details scrolling applies only when the lines exceed one page. The range
                    // passed is helpLines.length - pageLines + 1, the number of possible first
                    // lines: 9 for 20 lines with 12 per page.
                    pageLines = 240 / this.painter.lineHeight;
                    if(this.helpLines.length > pageLines) {
                        this.scrollOffset = GameScreen.cycle(this.scrollOffset, this.helpLines.length - pageLines + 1, key, 2);
                    }
                }

                this.painter.resetInput();
                break;
            case 48:
                // Key 48 composes only from the grid, on a valid entry, with no popup open.
                if(this.dragIndex == 1 && this.lastMode == 1 && this.pendingAction == 0 && this.entries != null && this.scrollX < this.entries.length) {
                    this.tryCompose();
                }
                break;
            case 49:
                this.critDelta = 0;
                this.evadeDelta = 0;
                this.resistDelta = 0;
                this.magicDelta = 0;
                this.agilityDelta = 0;
                this.luckDelta = 0;
                this.speedDelta = 0;
                this.mpDelta = 0;
                this.hpDelta = 0;
                this.defenseDelta = 0;
                this.attackDelta = 0;
                // 49 steps the slot backward and 51 forward, wrapping between 0 and 7. Each
                // rebuilds the grid and resets scrollX, and neither acts outside the active state
                // or while a popup is open.
                if(this.dragIndex == 1 && this.pendingAction == 0) {
                    if(this.cursorX == 0) {
                        this.cursorX = 7;
                    } else {
                        --this.cursorX;
                    }
                    buildEntries(3, cursorX);
                    this.offsetX = this.pageSize(0, 0);
                    this.scrollX = 0;
                    this.painter.resetInput();
                }
                break;
            case 51:
                this.critDelta = 0;
                this.evadeDelta = 0;
                this.resistDelta = 0;
                this.magicDelta = 0;
                this.agilityDelta = 0;
                this.luckDelta = 0;
                this.speedDelta = 0;
                this.mpDelta = 0;
                this.hpDelta = 0;
                this.defenseDelta = 0;
                this.attackDelta = 0;
                if(this.dragIndex == 1 && this.pendingAction == 0) {
                    if(this.cursorX == 7) {
                        this.cursorX = 0;
                    } else {
                        ++this.cursorX;
                    }
                    buildEntries(3, cursorX);
                    this.offsetX = this.pageSize(0, 0);
                    this.scrollX = 0;
                    this.painter.resetInput();
                }
                break;
            default:
                break;
        }

        // selectedSlot is set to 3 after every input, so later getFrame calls read layout set 3.
        this.selectedSlot = 3;
        this.game.repaintFlags |= 1;
    }

    /**
     * Gives the name for a requirement row. Type 18 and up yields the literal text " hồn"; type 17
     * looks in skillIcons, 9 to 16 in itemTable, and below 9 in equipTable, keeping segment 0 of
     * the '/' split. For type 17 the id is used as given, unlike getTitle, which subtracts
     * materialOffset.
     */
    private String getItemName(int type, int itemId) {
        String[] name = new String[]{""};
        if(type >= 18) {
            name[0] = " h\u1ed3n";
        } else {
            if(type >= 17) {
                GameScreen.lookup(this.painter.skillIcons, itemId, 0, 0, name, false);
            } else {
                if(type >= 9) {
                    GameScreen.lookup(this.painter.itemTable, itemId, 0, 0, name, false);
                } else {
                    GameScreen.lookup(this.painter.equipTable, itemId, 0, 0, name, false);
                }
            }
            name[0] = GameScreen.split(name[0], '/')[0];
        }

        return name[0];
    }

    /**
     * In lastMode 0 the label comes from a fixed list by cursorX, and index is ignored. In
     * lastMode 1 it is segment 0 of the entry's table row; entries of type 17 and up hold an id
     * shifted by materialOffset, which is subtracted first. rare adds the literal prefix only for
     * equipment types below 9. An index outside entries yields an empty string.
     */
    private String getTitle(int index, boolean rare) {
        String s[] = new String[]{""};
        if(lastMode == 0) {
            switch(cursorX) {
                case 0: 
                    s[0] = "Vũ khí";
                    break;
                case 1: 
                    s[0] = "Đồ phòng ngự 1";
                    break;
                case 2: 
                    s[0] = "Đồ phòng ngự 2";
                    break;
                case 3: 
                    s[0] = "Đồ phòng ngự 3";
                    break;
                case 4: 
                    s[0] = "Đồ phòng ngự 4";
                    break;
                case 5: 
                    s[0] = "Giới chỉ";
                    break;
                case 6: 
                    s[0] = "Vòng cổ";
                    break;
                case 7: 
                    s[0] = "Cánh";
                    break;
                case 8: 
                    s[0] = "Đạo cụ";
                    break;
                default:
                    break;
            }
            
        } else if(lastMode == 1 && entries != null && index < entries.length) {
            if(entries[index][3] >= 17) {
                GameScreen.lookup(painter.skillIcons, entries[index][0] - game.player.materialOffset, 0, 0, s, false);
                s[0] = GameScreen.split(s[0], '/')[0];
            } else if(entries[index][3] >= 9) {
                GameScreen.lookup(painter.itemTable, entries[index][0], 0, 0, s, false);
                s[0] = GameScreen.split(s[0], '/')[0];
            } else {
                GameScreen.lookup(painter.equipTable, entries[index][0], 0, 0, s, false);
                s[0] = GameScreen.split(s[0], '/')[0];
                if(rare) {
                    s[0] = new StringBuffer(String.valueOf("Trác tuyệt")).append(s[0]).toString();
                }
            }
        }

        return s[0];
    }

    /**
     * Returns segment 1 of the same table row whose segment 0 getTitle uses. Outside the grid, or
     * for an index outside entries, it returns an empty string.
     */
    private String getSubtitle(int index) {
        String s[] = new String[]{""};
        if(lastMode == 1 && entries != null && index < entries.length) {
            if(entries[index][3] >= 17) {
                GameScreen.lookup(painter.skillIcons, entries[index][0] - game.player.materialOffset, 0, 0, s, false);
            } else if(entries[index][3] >= 9) {
                GameScreen.lookup(painter.itemTable, entries[index][0], 0, 0, s, false);
            } else {
                GameScreen.lookup(painter.equipTable, entries[index][0], 0, 0, s, false);
            }

            s[0] = GameScreen.split(s[0], '/')[1];
        }

        return s[0];
    }   

    /**
     * Checks every requirement row, then either refuses, with an optional purchase path, or
     * consumes the rows and delivers the result. scrollX must index both entries and entryIndices;
     * both callers check it against entries.length first.
     */
    private void tryCompose() {
        // Non-equipment results are refused once the stack count in inventory reaches 99.
        if(entries[scrollX][3] > 8 && game.player.inventory[entries[scrollX][0]][2] >= 99) {
            MessageBox.getInstance(game).show(game.texts[40], null, 2);
            return;
        }

        // Requirement kinds: 1 counts equipment by id, 2 counts id + materialOffset, 3 counts
        // items by id, and 4 compares gold. Any single shortfall clears canUpgrade; the loop still
        // checks all three rows.
        short[][] reqs = buildRequirements(entryIndices[scrollX]);

        boolean canUpgrade = true;
        for(int r = 0; r < 3; ++r) {
            if(reqs[r][0] == 1) {
                if(game.countItem(reqs[r][1], true, true) < reqs[r][2]) {
                    canUpgrade = false;
                }
            } else if(reqs[r][0] == 2) {
                if(game.countItem(reqs[r][1] + game.player.materialOffset, false, false) < reqs[r][2]) {
                    canUpgrade = false;
                }
            } else if(reqs[r][0] == 3) {
                if(game.countItem(reqs[r][1], false, false) < reqs[r][2]) {
                    canUpgrade = false;
                }
            } else if(reqs[r][0] == 4 && game.player.gold < reqs[r][2]) {
                canUpgrade = false;
            }
        }

        if(!canUpgrade) {
            MessageBox.getInstance(game).show(game.texts[87], null, 2);
            // When enabled, a successful purchase request grants the item anyway
            if(painter.saveSlotsB[6] == 1 && game.tryPurchase(9)) {
                // The granted result is added to the bag like a normal bag result, but a type 1
                // result is always marked rare (field 9) on this path.
                boolean rare = false;
                if(entries[scrollX][3] == 1) {
                    rare = true;
                    entries[scrollX][9] = 1;
                }
                tryAddItem(entries[scrollX], 1);
                buildEntries(3, this.cursorX);
                painter.autoSave();
                MessageBox box = MessageBox.getInstance(game);
                StringBuffer text = new StringBuffer(String.valueOf(game.texts[88]));
                box.show(text.append("Đạt được ").append(getTitle(scrollX, rare)).append("X1").toString(), null, 2);
            }
        } else {
            // The rank from column 13 of the equipment table sets rareChance: ranks 1 to 3 give
            // 60, 4 gives 10, 5 gives 5, 6 gives 1, and any other rank gives 0. A roll succeeds
            // when game.random(100) is below rareChance.
            int rank = 0;
            if(entries[scrollX][3] < 9) {
                rank = GameScreen.lookup(painter.equipTable, entries[scrollX][0], 13, 0, null, false);
            }
            // Saved so the grid rebuild at the end uses the slot that was focused when composing
            // began.
            short oldCursor = cursorX;
            
            boolean existInInventory = false;
            boolean equipped = false;
            boolean rare = false;
            int rareChance = 0;

            switch(rank) {
                case 1:
                    rareChance = 60;
                    break;
                case 2:
                    rareChance = 60;
                    break;
                case 3:
                    rareChance = 60;
                    break;
                case 4:
                    rareChance = 10;
                    break;
                case 5:
                    rareChance = 5;
                    break;
                case 6:
                    rareChance = 1;
                    break;
                default:
                    break;
            }

            int n;
            // existInInventory is true when the bag holds a row whose id matches requirement row 0
            // of kind 1. equipped is true when an equipment slot holds that id; slots store the id
            // plus one in field 0.
            for(n = 0; n < this.game.player.equipBag.size(); ++n) {
                short[] itm = (short[])this.game.player.equipBag.elementAt(n);
                if(reqs[0][0] == 1 && reqs[0][1] == itm[0]) {
                    existInInventory = true;
                    break;
                }
            }

            for(n = 0; n < 8; ++n) {
                if(reqs[0][0] == 1 && reqs[0][1] == this.game.player.equipment[n][0] - 1) {
                    equipped = true;
                    break;
                }
            }

            // Kind 1 rows are consumed only for row 0 with a type below 9. The base comes from the
            // bag when present there; otherwise an equipped base is replaced in place.
            for(n = 0; n < 3; ++n) {
                if(reqs[n][0] == 1) {
                    if(n == 0 && reqs[n][3] < 9) {
                        if(existInInventory) {
                            for(int slot = 0; slot < this.game.player.equipBag.size(); ++slot) {
                                short[] rowTxt = (short[])this.game.player.equipBag.elementAt(slot);
                                if(reqs[0][0] == 1 && reqs[0][1] == rowTxt[0]) {
                                    // The first matching bag row's fields 1 and 4 to 9 are passed
                                    // to removeFromBag along with the negated needed count.
                                    this.removeFromBag(reqs[n][1], reqs[n][3], -reqs[n][2], rowTxt[1], rowTxt[4], rowTxt[5], rowTxt[6], rowTxt[7], rowTxt[8], rowTxt[9]);
                                    break;
                                }
                            }
                        } else if(equipped) {
                            for(int slot = 0; slot < 8; ++slot) {
                                if(reqs[0][1] == this.game.player.equipment[slot][0] - 1) {
                                    // In-place upgrade: the old item's effects are removed first.
                                    // For equipment types 1, 2, 3 and 5, the visible part is set
                                    // from column 15 of the new item. The slot is then rewritten
                                    // with the new id plus one, fields 1 and 4 to 8 zeroed, field
                                    // 2 set to 1, and fields 10 and 11 copied from the entry.
                                    // stats[15 + slot] mirrors the stored id.
                                    this.applyItemEffects(this.game.player.equipment[slot][0] - 1, -1);
                                    if(this.game.player.equipment[slot][3] == 1) {
                                        this.painter.setPart(0, GameScreen.lookup(this.game.painter.equipTable, this.entries[this.scrollX][0], 15, 0, null, false));
                                    } else if(this.game.player.equipment[slot][3] == 2) {
                                        this.painter.setPart(1, GameScreen.lookup(this.game.painter.equipTable, this.entries[this.scrollX][0], 15, 0, null, false));
                                    } else if(this.game.player.equipment[slot][3] == 3) {
                                        this.painter.setPart(2, GameScreen.lookup(this.game.painter.equipTable, this.entries[this.scrollX][0], 15, 0, null, false));
                                    } else if(this.game.player.equipment[slot][3] == 5) {
                                        this.painter.setPart(3, GameScreen.lookup(this.game.painter.equipTable, this.entries[this.scrollX][0], 15, 0, null, false));
                                    }

                                    if(this.entries[this.scrollX][3] == 1) {
                                        this.equipItem(this.game.player.equipment[0], 1, 0, true);
                                    } else {
                                        this.equipItem(this.game.player.equipment[this.entries[this.scrollX][3] - 1], 1, this.entries[this.scrollX][3] - 1, true);
                                    }

                                    this.game.player.equipment[slot][0] = (short)(this.entries[this.scrollX][0] + 1);
                                    this.game.player.equipment[slot][1] = 0;
                                    this.game.player.equipment[slot][2] = 1;
                                    this.game.player.equipment[slot][3] = this.entries[this.scrollX][3];
                                    this.game.player.equipment[slot][4] = 0;
                                    this.game.player.equipment[slot][5] = 0;
                                    this.game.player.equipment[slot][6] = 0;
                                    this.game.player.equipment[slot][7] = 0;
                                    this.game.player.equipment[slot][8] = 0;
                                    this.game.player.equipment[slot][10] = this.entries[this.scrollX][10];
                                    this.game.player.equipment[slot][11] = this.entries[this.scrollX][11];
                                    this.game.player.stats[slot + 15] = this.game.player.equipment[slot][0];
                                    // Only slot 0 can roll rare here. A rare result adds column 6
                                    // / 10 to stats[23] and 5 to each buffTimers entry whose bit
                                    // is set in the column 8 mask. Example: mask 5 has bits 0 and
                                    // 2 set, so buffTimers[0] and buffTimers[2] each gain 5.
                                    if(slot == 0 && this.game.random(100) < rareChance) {
                                        rare = true;
                                        this.game.player.equipment[slot][9] = 1;
                                        this.game.player.stats[23] += GameScreen.lookup(this.painter.equipTable, this.game.player.equipment[slot][0] - 1, 6, 0, null, false) / 10;
                                        short mask;
                                        if((mask = (short)GameScreen.lookup(this.painter.equipTable, this.game.player.equipment[slot][0] - 1, 8, 0, null, false)) > 0) {
                                            for(int bit = 0; bit < 8; ++bit) {
                                                if((mask >> bit & 1) == 1) {
                                                    this.game.player.buffTimers[bit] += 5;
                                                }
                                            }
                                        }
                                    } else {
                                        this.game.player.equipment[slot][9] = 0;
                                    }
                                    // The new effects are applied last, after the slot already
                                    // holds the new id, so applyItemEffects reads the upgraded
                                    // item.
                                    this.applyItemEffects(this.game.player.equipment[slot][0] - 1, 1);
                                    break;
                                }
                            }
                        }
                    }
                } else if(reqs[n][0] == 2) {
                    // Kinds 2 and 3 remove materials or items with a negative count; kind 4
                    // subtracts gold directly.
                    this.removeFromBag(reqs[n][1] + this.game.player.materialOffset, reqs[n][3], -reqs[n][2], 0, 0, 0, 0, 0, 0, 0);
                } else if(reqs[n][0] == 3) {
                    this.removeFromBag(reqs[n][1], reqs[n][3], -reqs[n][2], 0, 0, 0, 0, 0, 0, 0);
                } else if(reqs[n][0] == 4) {
                    this.game.player.gold -= reqs[n][2];
                }
            }

            // When the base was not replaced in an equipped slot, the result goes to the bag, and
            // a type 1 result may first roll rare, marking entry field 9. When the base was both
            // in the bag and equipped, this bag path runs.
            if(existInInventory || !equipped) {
                if(this.entries[this.scrollX][3] == 1 && this.game.random(100) < rareChance) {
                    rare = true;
                    this.entries[this.scrollX][9] = 1;
                }
                this.tryAddItem(this.entries[this.scrollX], 1);
            }

            // The grid is rebuilt for the original slot and the game is saved. The message names
            // the result through getTitle, whose rare flag adds the prefix.
            this.buildEntries(3, oldCursor);
            this.painter.autoSave();
            MessageBox box = MessageBox.getInstance(this.game);
            StringBuffer text = new StringBuffer(String.valueOf(this.game.texts[88]));
            box.show(text.append("Đạt được ").append(this.getTitle(this.scrollX, rare)).append("X1").toString(), null, 2);
        }
    }
}
