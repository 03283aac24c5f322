/*
 * Runs an equipment screen. render draws the hero's stat column, nine equipment slots, a paged
 * grid of bag cells, a detail panel and at most one popup. handleInput turns keys and taps into
 * cursor moves and item actions. The two methods share their state through fields: each idle input
 * rebuilds the bag rows with buildEntries and then countSlots, and changes subMenu, the cursors
 * and the scroll offsets that the next frame draws. Previews flow the other way, because render
 * fills the delta fields while a wearable bag cell is highlighted and every key handler zeroes
 * them. Popup confirmations end in applyEnchant, insertGem or applyRefine, which read the chosen
 * list row through optionCursor and must run before that cursor is cleared.
 */
package game.battle;

import javax.microedition.lcdui.Graphics;

/**
 * subMenu values: 1 is the options popup built from menuOptions, 2 a scrolling full description, 3
 * the socket list of the selected item, 4 its single enchant slot, 5 the gem list, 6 the enchant
 * material list and 7 the refine material list. Back from 5 returns to 3 and back from 6 returns
 * to 4. InventoryMenu.dragIndex 0 means the page is only browsed and arrows switch pages; 1 means
 * the cursor is live. focusArea 0 is the equipment row and 1 is the bag grid.
 */
public final class EquipScreen extends InventoryMenu {
    /**
     * Pixel offset of the detail panel's automatic scroll. render raises it and every cursor move
     * puts it back to 0, together with textScrollTimer, so a new item always starts at its first
     * line.
     */
    private short textScroll = 0;
    /**
     * Frame counter that paces textScroll. render holds the text still while the counter is at or
     * below lineHeight, moves it one pixel per frame above that, and then restarts the counter at
     * 0.
     */
    private short textScrollTimer = 0;
    /**
     * First visible line of popup 2, or index of the first visible row in the lists of popups 5 to
     * 7. Every path that opens one of these popups sets it to 0. In the lists it follows
     * optionCursor once the cursor passes row 2.
     */
    private int listScroll;
    /**
     * Wrapped description built by the last frame. handleInput bounds the popup 2 scroll with its
     * length, so the bound comes from the frame drawn before the key press, not from the current
     * item.
     */
    private String[] descLines = {""};
    // chance out of 10000 that refining succeeds, indexed by the current refine level
    private short[] refineChances = {10000, 8500, 7500, 5000, 3000, 1500, 300, 100, 1};
    // This screen's names for the inherited game context, screen and grid sizes.
    GameContext context = game;
    /**
     * Set from context.screen in the constructor. All sprite drawing, layout points and touch
     * zones in render and handleInput go through it.
     */
    GameScreen gameScreen;
    /**
     * Same array object as slotLimits, so the constructor's writes change slotLimits too. [0] is
     * the column count, [1] the visible row count and [2] the pixel step between cells, both
     * across and down.
     */
    byte[] gridSpec = slotLimits;
    // The bag rows and the bag stacks (the base entries and materials). buildEntries replaces
    // those arrays, so countSlots picks up the new ones.
    short[][] bagEntries;
    /**
     * Rows use the bagEntries column layout as far as this code reads it: [0] item id, [2] count,
     * [3] type code. countGems, countMaterials and loadRefineItems scan it, and the three
     * list-building loops record row indices into it.
     */
    short[][] inventory;
    // Selected bag cell and equip slot.
    short bagIndex;
    /**
     * Equipment slot from 0 to 8. Keys 49 and 51 wrap it at both ends. Slot 8 never gets an item
     * name, a quality colour or an options popup here.
     */
    short equipIndex;
    // Open popup, see the class comment; 0 is none.
    byte subMenu;
    // Highlighted row of the open popup or list, and the highlighted socket.
    short optionCursor;
    /**
     * Socket index inside popup 3, from 0 to the socket count minus one. insertGem writes column 5
     * + socketCursor, so the cursor must still point at the chosen socket when popup 5 confirms;
     * it is cleared only after that call.
     */
    short socketCursor;
    // Action codes of the options popup, built by buildOptions.
    byte[] menuOptions;
    // Preview deltas that have no field of the same name in the base; see previewStats.
    int hitDelta;
    /**
     * Like the inherited deltas, these are zeroed by every key handler and refilled by
     * previewStats on each frame that a wearable bag cell is highlighted. A preview therefore
     * lasts only while the cursor rests on that cell.
     */
    int dodgeDelta;
    int blockDelta;
    int counterDelta;
    int pierceDelta;

    /**
     * Puts the cursor on the equipment row and starts the layout at the inherited selectedSlot
     * frame. It fixes the grid at 5 columns by 4 visible rows with 35-pixel steps, so one page
     * holds 20 cells.
     */
    public EquipScreen(GameContext context) {
        super(context);
        gameScreen = context.screen;
        InventoryMenu.focusArea = 0;
        InventoryMenu.layoutFrame = InventoryMenu.selectedSlot;
        gridSpec[2] = 35;
        gridSpec[1] = 4;
        gridSpec[0] = 5;
        // Page size before any rows are known. Each idle handleInput replaces it with countSlots,
        // and leaving live mode with the back key restores 5 * 4 = 20.
        slotCount = (short) (gridSpec[0] * gridSpec[1]);
    }

    /**
     * Draws one frame from the fields handleInput left behind. Drawing also changes state: it
     * clamps current HP and MP to their maxima and fills the preview deltas. It also rebuilds
     * descLines, advances the text scroll, and clears redrawFlags as its last step.
     */
    final void render(Graphics graphics) {
        drawSelector(graphics, InventoryMenu.layoutFrame, 0);
        // -1 means no marker position yet. The equipment loop and then the bag loop overwrite
        // these values, so each marker drawn after a loop uses the latest position. The list
        // popups also reuse them for their own cursor.
        int markX = -1;
        int markY = -1;
        short[] avatarPos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 34);
        this.gameScreen.drawVectorSprite(graphics, this.context.gameState.portrait, avatarPos[0], avatarPos[1], this.context.frameTicks[0] / 2, -1, this.context.spriteOffsets);
        // The preview runs only for rows whose type code is below 9, the same range that gets
        // option 0 in buildOptions, and only when fitsClass accepts the item id. Otherwise the
        // deltas keep whatever the last key press or preview left in them.
        if (InventoryMenu.focusArea == 1 && bagEntries != null && bagIndex < bagEntries.length) {
            if (bagEntries[bagIndex][3] < 9 && fitsClass(bagEntries[bagIndex][0])) {
                previewStats(bagEntries[bagIndex]);
            }
        }
        short[] hpPos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 24);
        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, hpPos[0], hpPos[1], 16, 2, null);
        // Drawing has a side effect here: a current HP above the maximum hp[1] is cut down before
        // anything reads it. Only the maximum is drawn in this row.
        if (this.context.gameState.hp[0] > this.context.gameState.hp[1]) {
            this.context.gameState.hp[0] = this.context.gameState.hp[1];
        }
        // Each stat row follows the same three-way pattern. A positive preview draws the changed
        // value plus '@' in glyph style 17, a negative one uses style 18, and no preview draws the
        // plain value in style 6. For example, hp[1] 300 with hpDelta -20 draws "280@" in style
        // 18.
        if (hpDelta > 0) {
            this.context.screen.drawGlyphs(graphics, hpPos[0] + 55, hpPos[1] + 4,
                    new StringBuffer().append(this.context.gameState.hp[1] + hpDelta).append("@").toString(), false, null, 17, 7);
        } else if (hpDelta < 0) {
            this.context.screen.drawGlyphs(graphics, hpPos[0] + 55, hpPos[1] + 4,
                    new StringBuffer().append(this.context.gameState.hp[1] + hpDelta).append("@").toString(), false, null, 18, 7);
        } else {
            this.context.screen.drawGlyphs(graphics, hpPos[0] + 55, hpPos[1] + 4,
                    new StringBuffer().append(this.context.gameState.hp[1]).toString(), false, null, 6, 7);
        }
        short[] mpPos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 25);
        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, mpPos[0], mpPos[1], 16, 3, null);
        // Same clamp for the second bar: current stats[4] is held at or below stats[6], which is
        // the figure drawn.
        if (this.context.gameState.stats[4] > this.context.gameState.stats[6]) {
            this.context.gameState.stats[4] = this.context.gameState.stats[6];
        }
        if (mpDelta > 0) {
            this.context.screen.drawGlyphs(graphics, mpPos[0] + 55, mpPos[1] + 4,
                    new StringBuffer().append(this.context.gameState.stats[6] + mpDelta).append("@").toString(), false, null, 17, 7);
        } else if (mpDelta < 0) {
            this.context.screen.drawGlyphs(graphics, mpPos[0] + 55, mpPos[1] + 4,
                    new StringBuffer().append(this.context.gameState.stats[6] + mpDelta).append("@").toString(), false, null, 18, 7);
        } else {
            this.context.screen.drawGlyphs(graphics, mpPos[0] + 55, mpPos[1] + 4,
                    new StringBuffer().append(this.context.gameState.stats[6]).toString(), false, null, 6, 7);
        }
        short[] attackPos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 22);
        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, attackPos[0], attackPos[1], 16, 8, null);
        // Receives the class-dependent term that the switch below chooses. All three attack
        // branches add it to stats[23].
        short heroAttribute = 0;
        // heroClass selects which stat is added to stats[23] for the attack figure; any other value
        // adds 0.
        switch (this.context.heroClass) {
            case 0:
                heroAttribute = this.context.gameState.stats[8];
                break;
            case 1:
                heroAttribute = this.context.gameState.stats[24];
                break;
            case 2:
                heroAttribute = this.context.gameState.stats[7];
                break;
            default:
                break;
        }
        if (attackDelta > 0) {
            this.context.screen.drawGlyphs(graphics, attackPos[0] + 55, attackPos[1] + 4,
                    new StringBuffer().append(this.context.gameState.stats[23] + heroAttribute + attackDelta).append("@").toString(), false, null, 17, 7);
        } else if (attackDelta < 0) {
            this.context.screen.drawGlyphs(graphics, attackPos[0] + 55, attackPos[1] + 4,
                    new StringBuffer().append(this.context.gameState.stats[23] + heroAttribute + attackDelta).append("@").toString(), false, null, 18, 7);
        } else {
            this.context.screen.drawGlyphs(graphics, attackPos[0] + 55, attackPos[1] + 4,
                    new StringBuffer().append(this.context.gameState.stats[23] + heroAttribute).toString(), false, null, 6, 7);
        }
        short[] defensePos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 23);
        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, defensePos[0], defensePos[1], 16, 9, null);
        // Defense is stats[12] + stats[7]/2 + bonuses[19][1]*3*stats[24]/100, using integer
        // division from left to right. With 40, 15, 5 and 20 this gives 40 + 7 + 300/100 = 50. The
        // same sum, plus defenseDelta when a preview is active, is repeated in all three branches.
        if (defenseDelta > 0) {
            this.context.screen.drawGlyphs(graphics, defensePos[0] + 55, defensePos[1] + 4,
                    new StringBuffer()
                    .append(this.context.gameState.stats[12] + this.context.gameState.stats[7] / 2 + this.context.gameState.bonuses[19][1] * 3 * this.context.gameState.stats[24] / 100 + defenseDelta)
                    .append("@").toString(), false, null, 17, 7);
        } else if (defenseDelta < 0) {
            this.context.screen.drawGlyphs(graphics, defensePos[0] + 55, defensePos[1] + 4,
                    new StringBuffer()
                    .append(this.context.gameState.stats[12] + this.context.gameState.stats[7] / 2 + this.context.gameState.bonuses[19][1] * 3 * this.context.gameState.stats[24] / 100 + defenseDelta)
                    .append("@").toString(), false, null, 18, 7);
        } else {
            this.context.screen.drawGlyphs(graphics, defensePos[0] + 55, defensePos[1] + 4,
                    new StringBuffer()
                    .append(this.context.gameState.stats[12] + this.context.gameState.stats[7] / 2 + this.context.gameState.bonuses[19][1] * 3 * this.context.gameState.stats[24] / 100)
                    .toString(), false, null, 6, 7);
        }
        short[] critPos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 28);
        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, critPos[0], critPos[1], 16, 11, null);
        int critEnchant = 0;
        // An enchant id in equipSlots[0][4] is 1-based, with 0 meaning none, so its table row is
        // id + armorBase - 1. Field 9 of that row feeds crit here, and fields 5 to 8 feed counter,
        // hit, dodge and pierce below. The table is read twice: once to test for a positive value
        // and once to take it.
        if (this.context.gameState.equipSlots[0][4] > 0 && GameScreen.readVectorValue(this.context.screen.petIcons, this.context.gameState.equipSlots[0][4] + this.context.gameState.armorBase - 1, 9, 0, null, false) > 0) {
            critEnchant = GameScreen.readVectorValue(this.context.screen.petIcons, this.context.gameState.equipSlots[0][4] + this.context.gameState.armorBase - 1, 9, 0, null, false);
        }
        // The preview branches first draw a run of '$' glyphs whose length matches the digit count
        // of the total, then draw the total followed by "$@" at the same spot in style 17 or 18. A
        // total of 123 gives "$$$%", 45 gives "$$%" and 7 gives "$%". A zero or negative total
        // also falls to "$%".
        if (critDelta > 0) {
            short total;
            // The sum is cast to short, so only its low 16 bits are kept. stats[8]/28 drops the
            // remainder: stats[8] 84 contributes 3, and anything below 28 contributes 0.
            if ((total = (short) (this.context.gameState.buffTimers[1] + this.context.gameState.stats[8] / 28 + this.context.gameState.bonuses[9][1] + critDelta + critEnchant)) / 100 > 0) {
                this.context.screen.drawGlyphs(graphics, critPos[0] + 55, critPos[1] + 4, "$$$%", false, null, 6, 7);
            } else if (total / 10 > 0) {
                this.context.screen.drawGlyphs(graphics, critPos[0] + 55, critPos[1] + 4, "$$%", false, null, 6, 7);
            } else {
                this.context.screen.drawGlyphs(graphics, critPos[0] + 55, critPos[1] + 4, "$%", false, null, 6, 7);
            }
            this.context.screen.drawGlyphs(graphics, critPos[0] + 55, critPos[1] + 4,
                    new StringBuffer(String.valueOf(total)).append("$@").toString(), false, null, 17, 7);
        } else if (critDelta < 0) {
            short total;
            if ((total = (short) (this.context.gameState.buffTimers[1] + this.context.gameState.stats[8] / 28 + this.context.gameState.bonuses[9][1] + critDelta + critEnchant)) / 100 > 0) {
                this.context.screen.drawGlyphs(graphics, critPos[0] + 55, critPos[1] + 4, "$$$%", false, null, 6, 7);
            } else if (total / 10 > 0) {
                this.context.screen.drawGlyphs(graphics, critPos[0] + 55, critPos[1] + 4, "$$%", false, null, 6, 7);
            } else {
                this.context.screen.drawGlyphs(graphics, critPos[0] + 55, critPos[1] + 4, "$%", false, null, 6, 7);
            }
            this.context.screen.drawGlyphs(graphics, critPos[0] + 55, critPos[1] + 4,
                    new StringBuffer(String.valueOf(total)).append("$@").toString(), false, null, 18, 7);
        } else {
            // Without a preview the same four terms are summed as int and drawn plainly with a '%'
            // suffix. No '$' run is drawn.
            this.context.screen.drawGlyphs(graphics, critPos[0] + 55, critPos[1] + 4,
                    new StringBuffer().append(this.context.gameState.buffTimers[1] + critEnchant + this.context.gameState.stats[8] / 28 + this.context.gameState.bonuses[9][1]).append("%")
                    .toString(), false, null, 6, 7);
        }
        short[] ratePos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 27);
        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, ratePos[0], ratePos[1], 16, 16, null);
        // This row is a fixed text. It takes no preview and no enchant term.
        this.context.screen.drawGlyphs(graphics, ratePos[0] + 55, ratePos[1] + 4, "85%", false, null, 6, 7);
        short[] resistPos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 33);
        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, resistPos[0], resistPos[1], 16, 29, null);
        // Resist is buffTimers[6] plus the preview only, with no enchant or bonus term. Its '$'
        // run is drawn in style 14 instead of the 6 the other rows use.
        if (resistDelta > 0) {
            short total;
            if ((total = (short) (this.context.gameState.buffTimers[6] + resistDelta)) / 100 > 0) {
                this.context.screen.drawGlyphs(graphics, resistPos[0] + 55, resistPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if (total / 10 > 0) {
                this.context.screen.drawGlyphs(graphics, resistPos[0] + 55, resistPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.context.screen.drawGlyphs(graphics, resistPos[0] + 55, resistPos[1] + 4, "$%", false, null, 14, 7);
            }
            this.context.screen.drawGlyphs(graphics, resistPos[0] + 55, resistPos[1] + 4,
                    new StringBuffer(String.valueOf(total)).append("$@").toString(), false, null, 17, 7);
        } else if (resistDelta < 0) {
            short total;
            if ((total = (short) (this.context.gameState.buffTimers[6] + resistDelta)) / 100 > 0) {
                this.context.screen.drawGlyphs(graphics, resistPos[0] + 55, resistPos[1] + 4, "$$$%", false, null, 14, 7);
            } else if (total / 10 > 0) {
                this.context.screen.drawGlyphs(graphics, resistPos[0] + 55, resistPos[1] + 4, "$$%", false, null, 14, 7);
            } else {
                this.context.screen.drawGlyphs(graphics, resistPos[0] + 55, resistPos[1] + 4, "$%", false, null, 14, 7);
            }
            this.context.screen.drawGlyphs(graphics, resistPos[0] + 55, resistPos[1] + 4,
                    new StringBuffer(String.valueOf(total)).append("$@").toString(), false, null, 18, 7);
        } else {
            this.context.screen.drawGlyphs(graphics, resistPos[0] + 55, resistPos[1] + 4,
                    new StringBuffer().append(this.context.gameState.buffTimers[6]).append("%").toString(), false, null, 6, 7);
        }
        short[] hitPos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 26);
        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, hitPos[0], hitPos[1], 16, 10, null);
        int hitEnchant = 0;
        if (this.context.gameState.equipSlots[0][4] > 0 && GameScreen.readVectorValue(this.context.screen.petIcons, this.context.gameState.equipSlots[0][4] + this.context.gameState.armorBase - 1, 6, 0, null, false) > 0) {
            hitEnchant = GameScreen.readVectorValue(this.context.screen.petIcons, this.context.gameState.equipSlots[0][4] + this.context.gameState.armorBase - 1, 6, 0, null, false);
        }
        if (hitDelta > 0) {
            short total;
            // Hit adds mainStat, stats[8]/28, buffTimers[0], bonuses[6][1] and field 6 of the
            // enchant. insertGem's field 3 bonus lands in buffTimers[0], so socketed gems change
            // this figure.
            if ((total = (short) (this.context.gameState.mainStat + this.context.gameState.stats[8] / 28 + this.context.gameState.buffTimers[0] + this.context.gameState.bonuses[6][1] + hitEnchant + hitDelta)) / 100 > 0) {
                this.context.screen.drawGlyphs(graphics, hitPos[0] + 55, hitPos[1] + 4, "$$$%", false, null, 6, 7);
            } else if (total / 10 > 0) {
                this.context.screen.drawGlyphs(graphics, hitPos[0] + 55, hitPos[1] + 4, "$$%", false, null, 6, 7);
            } else {
                this.context.screen.drawGlyphs(graphics, hitPos[0] + 55, hitPos[1] + 4, "$%", false, null, 6, 7);
            }
            this.context.screen.drawGlyphs(graphics, hitPos[0] + 55, hitPos[1] + 4,
                    new StringBuffer(String.valueOf(total)).append("$@").toString(), false, null, 17, 7);
        } else if (hitDelta < 0) {
            short total;
            if ((total = (short) (this.context.gameState.mainStat + this.context.gameState.stats[8] / 28 + this.context.gameState.buffTimers[0] + this.context.gameState.bonuses[6][1] + hitEnchant + hitDelta)) / 100 > 0) {
                this.context.screen.drawGlyphs(graphics, hitPos[0] + 55, hitPos[1] + 4, "$$$%", false, null, 6, 7);
            } else if (total / 10 > 0) {
                this.context.screen.drawGlyphs(graphics, hitPos[0] + 55, hitPos[1] + 4, "$$%", false, null, 6, 7);
            } else {
                this.context.screen.drawGlyphs(graphics, hitPos[0] + 55, hitPos[1] + 4, "$%", false, null, 6, 7);
            }
            this.context.screen.drawGlyphs(graphics, hitPos[0] + 55, hitPos[1] + 4,
                    new StringBuffer(String.valueOf(total)).append("$@").toString(), false, null, 18, 7);
        } else {
            this.context.screen.drawGlyphs(graphics, hitPos[0] + 55, hitPos[1] + 4,
                    new StringBuffer(String.valueOf(this.context.gameState.mainStat + this.context.gameState.stats[8] / 28 + this.context.gameState.buffTimers[0] + this.context.gameState.bonuses[6][1]
                    + hitEnchant)).append("%").toString(), false, null, 6, 7);
        }
        short[] dodgePos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 30);
        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, dodgePos[0], dodgePos[1], 16, 15, null);
        int dodgeEnchant = 0;
        if (this.context.gameState.equipSlots[0][4] > 0 && GameScreen.readVectorValue(this.context.screen.petIcons, this.context.gameState.equipSlots[0][4] + this.context.gameState.armorBase - 1, 7, 0, null, false) > 0) {
            dodgeEnchant = GameScreen.readVectorValue(this.context.screen.petIcons, this.context.gameState.equipSlots[0][4] + this.context.gameState.armorBase - 1, 7, 0, null, false);
        }
        if (dodgeDelta > 0) {
            short total;
            // Dodge is buffTimers[4] + bonuses[26][1] + enchant field 7. insertGem's field 5 bonus
            // lands in buffTimers[4], so gems show here too.
            if ((total = (short) (this.context.gameState.buffTimers[4] + this.context.gameState.bonuses[26][1] + dodgeDelta + dodgeEnchant)) / 100 > 0) {
                this.context.screen.drawGlyphs(graphics, dodgePos[0] + 55, dodgePos[1] + 4, "$$$%", false, null, 6, 7);
            } else if (total / 10 > 0) {
                this.context.screen.drawGlyphs(graphics, dodgePos[0] + 55, dodgePos[1] + 4, "$$%", false, null, 6, 7);
            } else {
                this.context.screen.drawGlyphs(graphics, dodgePos[0] + 55, dodgePos[1] + 4, "$%", false, null, 6, 7);
            }
            this.context.screen.drawGlyphs(graphics, dodgePos[0] + 55, dodgePos[1] + 4,
                    new StringBuffer(String.valueOf(total)).append("$@").toString(), false, null, 17, 7);
        } else if (dodgeDelta < 0) {
            short total;
            if ((total = (short) (this.context.gameState.buffTimers[4] + this.context.gameState.bonuses[26][1] + dodgeDelta + dodgeEnchant)) / 100 > 0) {
                this.context.screen.drawGlyphs(graphics, dodgePos[0] + 55, dodgePos[1] + 4, "$$$%", false, null, 6, 7);
            } else if (total / 10 > 0) {
                this.context.screen.drawGlyphs(graphics, dodgePos[0] + 55, dodgePos[1] + 4, "$$%", false, null, 6, 7);
            } else {
                this.context.screen.drawGlyphs(graphics, dodgePos[0] + 55, dodgePos[1] + 4, "$%", false, null, 6, 7);
            }
            this.context.screen.drawGlyphs(graphics, dodgePos[0] + 55, dodgePos[1] + 4,
                    new StringBuffer(String.valueOf(total)).append("$@").toString(), false, null, 18, 7);
        } else {
            this.context.screen.drawGlyphs(graphics, dodgePos[0] + 55, dodgePos[1] + 4,
                    new StringBuffer().append(this.context.gameState.buffTimers[4] + this.context.gameState.bonuses[26][1] + dodgeEnchant).append("%").toString(), false,
                    null, 6, 7);
        }
        short[] blockPos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 31);
        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, blockPos[0], blockPos[1], 16, 17, null);
        if (blockDelta > 0) {
            short total;
            // Block has no enchant term. It sums buffTimers[2] with the bonus entries 7 and 17.
            if ((total = (short) (this.context.gameState.buffTimers[2] + this.context.gameState.bonuses[7][1] + this.context.gameState.bonuses[17][1] + blockDelta)) / 100 > 0) {
                this.context.screen.drawGlyphs(graphics, blockPos[0] + 55, blockPos[1] + 4, "$$$%", false, null, 6, 7);
            } else if (total / 10 > 0) {
                this.context.screen.drawGlyphs(graphics, blockPos[0] + 55, blockPos[1] + 4, "$$%", false, null, 6, 7);
            } else {
                this.context.screen.drawGlyphs(graphics, blockPos[0] + 55, blockPos[1] + 4, "$%", false, null, 6, 7);
            }
            this.context.screen.drawGlyphs(graphics, blockPos[0] + 55, blockPos[1] + 4,
                    new StringBuffer(String.valueOf(total)).append("$@").toString(), false, null, 17, 7);
        } else if (blockDelta < 0) {
            short total;
            if ((total = (short) (this.context.gameState.buffTimers[2] + this.context.gameState.bonuses[7][1] + this.context.gameState.bonuses[17][1] + blockDelta)) / 100 > 0) {
                this.context.screen.drawGlyphs(graphics, blockPos[0] + 55, blockPos[1] + 4, "$$$%", false, null, 6, 7);
            } else if (total / 10 > 0) {
                this.context.screen.drawGlyphs(graphics, blockPos[0] + 55, blockPos[1] + 4, "$$%", false, null, 6, 7);
            } else {
                this.context.screen.drawGlyphs(graphics, blockPos[0] + 55, blockPos[1] + 4, "$%", false, null, 6, 7);
            }
            this.context.screen.drawGlyphs(graphics, blockPos[0] + 55, blockPos[1] + 4,
                    new StringBuffer(String.valueOf(total)).append("$@").toString(), false, null, 18, 7);
        } else {
            this.context.screen.drawGlyphs(graphics, blockPos[0] + 55, blockPos[1] + 4,
                    new StringBuffer().append(this.context.gameState.buffTimers[2] + this.context.gameState.bonuses[7][1] + this.context.gameState.bonuses[17][1]).append("%")
                    .toString(), false, null, 6, 7);
        }
        short[] counterPos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 32);
        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, counterPos[0], counterPos[1], 16, 18, null);
        int counterEnchant = 0;
        if (this.context.gameState.equipSlots[0][4] > 0 && GameScreen.readVectorValue(this.context.screen.petIcons, this.context.gameState.equipSlots[0][4] + this.context.gameState.armorBase - 1, 5, 0, null, false) > 0) {
            counterEnchant = GameScreen.readVectorValue(this.context.screen.petIcons, this.context.gameState.equipSlots[0][4] + this.context.gameState.armorBase - 1, 5, 0, null, false);
        }
        if (counterDelta > 0) {
            short total;
            // Counter is buffTimers[3] + bonuses[16][1] + enchant field 5.
            if ((total = (short) (this.context.gameState.buffTimers[3] + this.context.gameState.bonuses[16][1] + counterDelta + counterEnchant)) / 100 > 0) {
                this.context.screen.drawGlyphs(graphics, counterPos[0] + 55, counterPos[1] + 4, "$$$%", false, null, 6, 7);
            } else if (total / 10 > 0) {
                this.context.screen.drawGlyphs(graphics, counterPos[0] + 55, counterPos[1] + 4, "$$%", false, null, 6, 7);
            } else {
                this.context.screen.drawGlyphs(graphics, counterPos[0] + 55, counterPos[1] + 4, "$%", false, null, 6, 7);
            }
            this.context.screen.drawGlyphs(graphics, counterPos[0] + 55, counterPos[1] + 4,
                    new StringBuffer(String.valueOf(total)).append("$@").toString(), false, null, 17, 7);
        } else if (counterDelta < 0) {
            short total;
            if ((total = (short) (this.context.gameState.buffTimers[3] + this.context.gameState.bonuses[16][1] + counterDelta + counterEnchant)) / 100 > 0) {
                this.context.screen.drawGlyphs(graphics, counterPos[0] + 55, counterPos[1] + 4, "$$$%", false, null, 6, 7);
            } else if (total / 10 > 0) {
                this.context.screen.drawGlyphs(graphics, counterPos[0] + 55, counterPos[1] + 4, "$$%", false, null, 6, 7);
            } else {
                this.context.screen.drawGlyphs(graphics, counterPos[0] + 55, counterPos[1] + 4, "$%", false, null, 6, 7);
            }
            this.context.screen.drawGlyphs(graphics, counterPos[0] + 55, counterPos[1] + 4,
                    new StringBuffer(String.valueOf(total)).append("$@").toString(), false, null, 18, 7);
        } else {
            this.context.screen.drawGlyphs(graphics, counterPos[0] + 55, counterPos[1] + 4,
                    new StringBuffer().append(this.context.gameState.buffTimers[3] + this.context.gameState.bonuses[16][1] + counterEnchant).append("%").toString(), false,
                    null, 6, 7);
        }
        short[] piercePos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 29);
        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, piercePos[0], piercePos[1], 16, 24, null);
        int pierceEnchant = 0;
        if (this.context.gameState.equipSlots[0][4] > 0 && GameScreen.readVectorValue(this.context.screen.petIcons, this.context.gameState.equipSlots[0][4] + this.context.gameState.armorBase - 1, 8, 0, null, false) > 0) {
            pierceEnchant = GameScreen.readVectorValue(this.context.screen.petIcons, this.context.gameState.equipSlots[0][4] + this.context.gameState.armorBase - 1, 8, 0, null, false);
        }
        if (pierceDelta > 0) {
            short total;
            // Pierce is buffTimers[5] + bonuses[27][1] + enchant field 8, with the preview added
            // in the same order in both delta branches.
            if ((total = (short) (this.context.gameState.buffTimers[5] + pierceDelta + this.context.gameState.bonuses[27][1] + pierceEnchant)) / 100 > 0) {
                this.context.screen.drawGlyphs(graphics, piercePos[0] + 55, piercePos[1] + 4, "$$$%", false, null, 6, 7);
            } else if (total / 10 > 0) {
                this.context.screen.drawGlyphs(graphics, piercePos[0] + 55, piercePos[1] + 4, "$$%", false, null, 6, 7);
            } else {
                this.context.screen.drawGlyphs(graphics, piercePos[0] + 55, piercePos[1] + 4, "$%", false, null, 6, 7);
            }
            this.context.screen.drawGlyphs(graphics, piercePos[0] + 55, piercePos[1] + 4,
                    new StringBuffer(String.valueOf(total)).append("$@").toString(), false, null, 17, 7);
        } else if (pierceDelta < 0) {
            short total;
            if ((total = (short) (this.context.gameState.buffTimers[5] + pierceDelta + this.context.gameState.bonuses[27][1] + pierceEnchant)) / 100 > 0) {
                this.context.screen.drawGlyphs(graphics, piercePos[0] + 55, piercePos[1] + 4, "$$$%", false, null, 6, 7);
            } else if (total / 10 > 0) {
                this.context.screen.drawGlyphs(graphics, piercePos[0] + 55, piercePos[1] + 4, "$$%", false, null, 6, 7);
            } else {
                this.context.screen.drawGlyphs(graphics, piercePos[0] + 55, piercePos[1] + 4, "$%", false, null, 6, 7);
            }
            this.context.screen.drawGlyphs(graphics, piercePos[0] + 55, piercePos[1] + 4,
                    new StringBuffer(String.valueOf(total)).append("$@").toString(), false, null, 18, 7);
        } else {
            this.context.screen.drawGlyphs(graphics, piercePos[0] + 55, piercePos[1] + 4,
                    new StringBuffer().append(this.context.gameState.buffTimers[5] + this.context.gameState.bonuses[27][1] + pierceEnchant).append("%").toString(), false,
                    null, 6, 7);
        }
        // The nine equipment slots sit at layout points 8 to 16. Slot 0 gets an extra sprite to
        // its left and slot 8 one to its right. handleInput places the touch zones for keys 49 and
        // 51 next to those same slots, at first slot x - 46 and last slot x + 16.
        for (int slot = 0; slot < 9; slot++) {
            short[] slotPos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, slot + 8);
            this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, slotPos[0], slotPos[1], 4, 4, null);
            if (slot == 0) {
                this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, slotPos[0] - 36, slotPos[1] - 11, 5, 3, null);
            }
            if (slot == 8) {
                this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, slotPos[0] + 16, slotPos[1] - 11, 5, 4, null);
            }
            if (slot == this.equipIndex) {
                markX = slotPos[0];
                markY = slotPos[1];
            }
            // stats[15 + slot] holds a 1-based item id, with 0 meaning empty. The icon frame comes
            // from column 10 of that slot's equipSlots row. Slot 8 skips this and always draws
            // frame 50.
            if (this.context.gameState.stats[slot + 15] > 0 && slot != 8) {
                this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, slotPos[0] - 7, slotPos[1] - 7, 9, this.context.gameState.equipSlots[slot][10], null);
            }
            if (slot == 8) {
                this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, slotPos[0] - 7, slotPos[1] - 7, 9, 50, null);
            }
        }
        // The equipment marker appears only while the cursor is live (dragIndex 1) and the
        // equipment row has focus. The later bag marker needs focusArea 1 instead, so at most one
        // of the two is drawn.
        if (markX != -1 && markY != -1 && InventoryMenu.focusArea == 0 && InventoryMenu.dragIndex == 1) {
            this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, markX, markY, 4, 5, null);
        }
        short[] goldPos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 17);
        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, goldPos[0], goldPos[1], 9, 52, null);
        this.context.screen.drawGlyphs(graphics, goldPos[0] + 20, goldPos[1] + 2, new StringBuffer(String.valueOf(this.context.gameState.gold)).toString(), false,
                null, 6, 7);
        short[] gridStart;
        // Layout points 20 and 21 give the grid's top-left and bottom-right corners. The same two
        // points are read again in handleInput for hit testing.
        short gridX = (gridStart = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 20))[0];
        short gridY = gridStart[1];
        short[] gridEnd = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 21);
        byte cellSize = gridSpec[2];
        byte columns = gridSpec[0];
        // These offsets centre the grid between the corners. For example, gridX 100 and gridEnd x
        // 300 give (200 - 35*4 - 16)/2 - 2 = 20 pixels. offsetY does the same vertically without
        // the extra -2.
        int offsetX = (gridEnd[0] - gridX - cellSize * (columns - 1) - 16) / 2 - 2;
        int offsetY = (gridEnd[1] - gridY - cellSize * (gridSpec[1] - 1) - 16) / 2;
        // Rounds up without a float. slotCount 23 over 5 columns gives 4 + (3 + 4)/5 = 5 rows, and
        // slotCount 20 gives 4 + 4/5 = 4. The visible count is then capped at gridSpec[1].
        int rows = this.slotCount / columns + (this.slotCount % columns + (columns - 1)) / columns;
        int visibleRows = rows;
        if (rows > gridSpec[1]) {
            visibleRows = gridSpec[1];
        }
        // First index of the page holding the cursor. With 20 cells per page, bagIndex 23 gives
        // 23/20*20 = 20, so the second page draws indices 20 to 39.
        int pageStart = bagIndex / (visibleRows * columns) * (visibleRows * columns);
        int rowY = gridY + offsetY;
        int index = 0;
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < columns; col++) {
                index = row * columns + col + pageStart;
                int cellX = gridX + col * cellSize + offsetX;
                // Stops at the last real cell. The check after the column loop ends the row loop
                // as well, so a partly filled last page draws nothing past slotCount.
                if (index >= this.slotCount) {
                    break;
                }
                this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, cellX + 8, rowY + 8, 4, 4, null);
                // slotCount comes from pageSize, not from the row count, so cells without a row
                // are drawn as empty frames. The bounds check keeps those cells from indexing
                // bagEntries.
                if (bagEntries != null && index < bagEntries.length) {
                    this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, cellX + 1, rowY + 1, 9, bagEntries[index][10], null);
                    // Two-digit counts start 5 pixels further left than one-digit counts, so both
                    // end near the same right edge.
                    if (bagEntries[index][2] > 9) {
                        this.context.screen.drawGlyphs(graphics, cellX + 6, rowY + 7, new StringBuffer().append(bagEntries[index][2]).toString(), false,
                                null, 6, 7);
                    } else {
                        this.context.screen.drawGlyphs(graphics, cellX + 11, rowY + 7, new StringBuffer().append(bagEntries[index][2]).toString(), false,
                                null, 6, 7);
                    }
                }
                if (index == bagIndex) {
                    markX = cellX + 8;
                    markY = rowY + 8;
                }
            }
            if (index >= this.slotCount) {
                break;
            }
            rowY += cellSize;
        }
        if (markX != -1 && markY != -1 && InventoryMenu.focusArea == 1 && InventoryMenu.dragIndex == 1) {
            this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, markX, markY, 4, 5, null);
        }
        // A scrollbar appears only when there is more than one page of cells. thumbOffset runs
        // from 0 to 55 pixels: 0 on the first page, 55 on the last, and 55/(pages-1) per page in
        // between. With slotCount 60, pages is 3 and page 1 sits at 55/2*1 = 27.
        if (this.slotCount > gridSpec[0] * gridSpec[1]) {
            int pages = this.slotCount / (gridSpec[0] * gridSpec[1]);
            int thumbOffset;
            if (pageStart / (visibleRows * columns) == 0) {
                thumbOffset = 0;
            } else if (pageStart / (visibleRows * columns) == pages - 1) {
                thumbOffset = 55;
            } else {
                thumbOffset = 55 / (pages - 1) * (pageStart / (visibleRows * columns));
            }
            // Four track frames are stacked at gridEnd minus 102 pixels, then the thumb frame is
            // drawn at its offset. handleInput puts the 50 and 56 arrow zones 13 pixels above and
            // 81 pixels below this same point.
            this.gameScreen.drawVectorSprite(graphics, this.gameScreen.itemSprites, gridEnd[0] - 2, gridEnd[1] - 102, 13, 2, null);
            this.gameScreen.drawVectorSprite(graphics, this.gameScreen.itemSprites, gridEnd[0] - 2, gridEnd[1] - 102, 13, 3, null);
            this.gameScreen.drawVectorSprite(graphics, this.gameScreen.itemSprites, gridEnd[0] - 2, gridEnd[1] - 102, 13, 0, null);
            this.gameScreen.drawVectorSprite(graphics, this.gameScreen.itemSprites, gridEnd[0] - 2, gridEnd[1] - 102, 13, 4, null);
            this.gameScreen.drawVectorSprite(graphics, this.gameScreen.itemSprites, gridEnd[0] - 2, gridEnd[1] - 102 + thumbOffset, 13, 1, null);
        }
        short[] panelStart;
        short panelX = (panelStart = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 18))[0];
        short panelY = panelStart[1];
        short[] panelEnd = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 19);
        this.gameScreen.drawPanel(graphics, panelX, panelY, panelEnd[0] - panelX, panelEnd[1] - panelY, 16771517, 12, 12, 1, 5, 1);
        // The title follows the focused area: the bag cell index when focusArea is 1, otherwise
        // the equipment slot.
        String title = getItemName(InventoryMenu.focusArea == 1 ? bagIndex : this.equipIndex);
        int quality = 0;
        // Quality is field 13 of the item's table row. Equipped items use the uiFrame table; bag
        // rows below type 9 use uiFrame and types 9 to 15 use petIcons. Type 16 and above, an
        // empty slot and slot 8 keep 0. The refine lines below multiply this same field 13.
        if (InventoryMenu.focusArea == 0) {
            if (this.context.gameState.stats[15 + this.equipIndex] > 0) {
                if (this.equipIndex != 8) {
                    quality = GameScreen.readVectorValue(this.gameScreen.uiFrame, this.context.gameState.stats[15 + this.equipIndex] - 1, 13, 0, null, false);
                }
            }
        } else if (InventoryMenu.focusArea == 1 && bagEntries != null && bagIndex < bagEntries.length) {
            if (bagEntries[bagIndex][3] < 16) {
                quality = GameScreen.readVectorValue(bagEntries[bagIndex][3] < 9 ? this.gameScreen.uiFrame : this.gameScreen.petIcons, bagEntries[bagIndex][0], 13, 0, null, false);
            }
        }
        // Qualities 0 and 1 share one colour. A value above 6 matches no case and leaves the
        // Graphics colour as it was.
        switch (quality) {
            case 0:
            case 1:
                graphics.setColor(16777215);
                break;
            case 2:
                graphics.setColor(65280);
                break;
            case 3:
                graphics.setColor(3794927);
                break;
            case 4:
                graphics.setColor(12648664);
                break;
            case 5:
                graphics.setColor(15613440);
                break;
            case 6:
                graphics.setColor(16711680);
                break;
            default:
                break;
        }
        // The detail block runs only while the cursor is live. hasItem lets through an occupied
        // equipment slot other than 8, or a valid bag row. Anything else breaks out of details, so
        // only the title is drawn.
        details: {
            if (InventoryMenu.dragIndex == 1) {
                graphics.drawString(title, (panelEnd[0] - panelX) / 2 + panelX, panelY + 2 + 2, 17);
                hasItem: {
                    if (InventoryMenu.focusArea == 0 && this.context.gameState.stats[15 + this.equipIndex] > 0) {
                        if (this.equipIndex != 8) {
                            break hasItem;
                        }
                    }
                    if (InventoryMenu.focusArea != 1 || bagEntries == null || bagIndex >= bagEntries.length) {
                        break details;
                    }
                }
                String extra = "";
                enchantInfo: {
                    // The enchant line appears for equipment slot 0 and for bag rows of type 1,
                    // the same pair that gets option 6 in buildOptions. With equipment focus it
                    // always reads slot 0's column 4.
                    if (InventoryMenu.focusArea != 0 || this.equipIndex != 0) {
                        if (InventoryMenu.focusArea != 1) {
                            break enchantInfo;
                        }
                        if (bagEntries[bagIndex][3] != 1) {
                            break enchantInfo;
                        }
                    }
                    String[] enchant = {""};
                    // Enchant id 0 shows the fixed fallback text. Otherwise the second
                    // '/'-separated part of the table text is shown, which is the same part popup
                    // 4 uses as its description.
                    if ((InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[0][4] : bagEntries[bagIndex][4]) > 0) {
                        GameScreen.readVectorValue(this.gameScreen.petIcons, (InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[0][4] : bagEntries[bagIndex][4]) + this.context.gameState.armorBase - 1, 0, 0, enchant, false);
                        enchant[0] = GameScreen.splitString(enchant[0], '/')[1];
                    } else {
                        enchant[0] = "Kh\u00f4ng";
                    }
                    extra = new StringBuffer(String.valueOf(extra)).append("\n ph\u1ee5 ma: ").append(enchant[0]).toString();
                }
                socketInfo: {
                    byte sockets;
                    // Sockets are listed when the item has at least one and either the equipment
                    // row has focus or the bag row's type is below 9. For a bag row socketCount
                    // gets the raw id; for equipment it gets the 1-based slot id minus one.
                    if ((sockets = socketCount(InventoryMenu.focusArea == 1 ? bagEntries[bagIndex][0] : this.context.gameState.stats[15 + this.equipIndex] - 1)) <= 0 || InventoryMenu.focusArea != 0) {
                        if (sockets <= 0 || InventoryMenu.focusArea != 1) {
                            break socketInfo;
                        }
                        if (bagEntries[bagIndex][3] >= 9) {
                            break socketInfo;
                        }
                    }
                    for (int socket = 0; socket < sockets; socket++) {
                        String[] gem = {""};
                        // Socket k lives in column 5 + k of the row. Gem ids are 1-based and
                        // offset by accessoryBase - 1 in the petIcons table, just as enchants are
                        // offset by armorBase.
                        if ((InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[this.equipIndex][socket + 5] : bagEntries[bagIndex][socket + 5]) > 0) {
                            GameScreen.readVectorValue(this.gameScreen.petIcons, (InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[this.equipIndex][socket + 5] : bagEntries[bagIndex][socket + 5]) + this.context.gameState.accessoryBase - 1,
                                    0, 0, gem, false);
                            gem[0] = GameScreen.splitString(gem[0], '/')[1];
                        } else {
                            gem[0] = "Kh\u00f4ng";
                        }
                        extra = new StringBuffer(String.valueOf(extra)).append("\n kh\u1ed5ng").append(socket + 1).append(": ").append(gem[0]).toString();
                    }
                }
                // The refine line multiplies field 13 by a level factor. Slot 0 and bag type 1 use
                // refineFactor(level) and triple the result; other items use the level itself. So
                // base 4 at level 3 reads "+12" with the second stat name, matching the 4 per
                // success that applyRefine adds to stats[12].
                if (InventoryMenu.focusArea == 0 && this.context.gameState.equipSlots[this.equipIndex][8] > 0 || InventoryMenu.focusArea == 1 && bagEntries[bagIndex][8] > 0) {
                    String refineText = new StringBuffer(String.valueOf(extra)).append("\n tinh luy\u1ec7n:+").toString();
                    if (InventoryMenu.focusArea == 0) {
                        int refineValue = GameScreen.readVectorValue(this.gameScreen.uiFrame, this.context.gameState.stats[15 + this.equipIndex] - 1, 13, 0, null, false)
                                * (this.equipIndex == 0 ? GameContext.refineFactor(this.context.gameState.equipSlots[this.equipIndex][8]) : this.context.gameState.equipSlots[this.equipIndex][8]);
                        String valueText = new StringBuffer(String.valueOf(refineText)).append(this.equipIndex == 0 ? refineValue * 3 : refineValue).toString();
                        String statName;
                        if (this.equipIndex == 0) {
                            statName = "C\u00f4ng k\u00edch";
                        } else {
                            statName = "Ph\u00f2ng ng\u1ef1";
                        }
                        extra = new StringBuffer(String.valueOf(valueText)).append(statName).toString();
                    } else {
                        int refineValue = GameScreen.readVectorValue(this.gameScreen.uiFrame, bagEntries[bagIndex][0], 13, 0, null, false)
                                * (bagEntries[bagIndex][3] == 1 ? GameContext.refineFactor(bagEntries[bagIndex][8]) : bagEntries[bagIndex][8]);
                        String valueText = new StringBuffer(String.valueOf(refineText)).append(bagEntries[bagIndex][3] == 1 ? refineValue * 3 : refineValue).toString();
                        String statName;
                        if (bagEntries[bagIndex][3] == 1) {
                            statName = "C\u00f4ng k\u00edch";
                        } else {
                            statName = "Ph\u00f2ng ng\u1ef1";
                        }
                        extra = new StringBuffer(String.valueOf(valueText)).append(statName).toString();
                    }
                }
                // Rebuilt on every frame from the detail text plus the extra lines, wrapped to the
                // panel width minus 20. It is stored in descLines, so the auto-scroll below and
                // popup 2's key handling see the latest wrap.
                descLines = GameScreen.wrapText(new StringBuffer(String.valueOf(getItemDetail(InventoryMenu.focusArea == 1 ? bagIndex : this.equipIndex))).append(extra).toString(),
                        panelEnd[0] - panelX - 20, false, 0, true);
                // Clips to the lower half of the panel, starting 3 pixels below its middle, so
                // scrolled lines are cut at that band's edges and do not cover the title.
                graphics.setClip(panelX, panelY + (panelEnd[1] - panelY) / 2 + 3, panelEnd[0] - panelX, (panelEnd[1] - panelY) / 2 - 6);
                int panelHeight = panelEnd[1] - panelY;
                // The first line is centred vertically in that half, and each following line moves
                // down by one lineHeight. textScroll shifts the whole block upward.
                int lineY = ((panelEnd[1] - panelY) / 2 - this.gameScreen.lineHeight) / 2 + 2;
                // panelHeight only bounds the loop; the loop ends at the last wrapped line.
                for (int line = 0; line < panelHeight; line++) {
                    if (line >= descLines.length) {
                        break;
                    }
                    GameScreen.drawTwoToneText(descLines[line], panelX + 10, (panelEnd[1] + panelY) / 2 + lineY - textScroll, graphics, 16777215, 0, 20);
                    lineY += this.gameScreen.lineHeight;
                }
                // slowly scroll the description when it has more than one line
                if (descLines.length > 1 && subMenu == 0) {
                    // With lineHeight 16, timer values 1 to 16 hold still, 17 to 32 each move the
                    // text one pixel (one whole line), and 33 resets the timer. The text therefore
                    // advances one line every 33 frames, and returns to the top once textScroll
                    // passes the last line's offset.
                    textScrollTimer++;
                    if (textScrollTimer > this.gameScreen.lineHeight) {
                        if (textScrollTimer <= this.gameScreen.lineHeight << 1) {
                            textScroll++;
                        } else {
                            textScrollTimer = 0;
                        }
                    }
                    if (textScroll > (descLines.length - 1) * this.gameScreen.lineHeight) {
                        textScrollTimer = 0;
                        textScroll = 0;
                    }
                }
            }
        }
        // Restores full-screen clipping before the popups, which draw outside the detail band.
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (subMenu == 1) {
            // Each option takes 30 pixels plus one spare row, so 3 options give a 120-pixel panel
            // centred on the screen.
            short popupHeight = (short) (30 * (menuOptions.length + 1));
            this.gameScreen.drawPanel(graphics, GameScreen.screenWidth / 2 - 80 - 5, GameScreen.screenHeight / 2 - popupHeight / 2, 170, popupHeight, 15196085, 16, 16, 1, 5, 3);
            drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 80, GameScreen.screenHeight / 2 + popupHeight / 2, 3);
            for (int option = 0; option < menuOptions.length; option++) {
                // The action code doubles as the frame index in sprite group 22, so each option's
                // label sprite is chosen by its code and not by its position in the list.
                this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - popupHeight / 2 + 5 + 3 + option * 30, 22, menuOptions[option], null);
                if (option == optionCursor) {
                    // frameTicks[0]/2 % 3 + 1 cycles through 1, 2 and 3, nudging the cursor sprite
                    // diagonally every two ticks. Popups 3 to 7 use the same wobble.
                    int wobble = this.context.frameTicks[0] / 2 % 3 + 1;
                    this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, GameScreen.screenWidth / 2 + 6 + wobble, GameScreen.screenHeight / 2 - popupHeight / 2 + 5 + option * 30 + wobble + 10, 5,
                            2, null);
                }
            }
        }
        if (subMenu == 2) {
            this.gameScreen.drawPanel(graphics, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 125, 250, 250, 15196085, 16, 16, 1, 5, 3);
            String extra = "";
            popupEnchant: {
                if (InventoryMenu.focusArea != 0 || this.equipIndex != 0) {
                    if (InventoryMenu.focusArea != 1) {
                        break popupEnchant;
                    }
                    if (bagEntries[bagIndex][3] != 1) {
                        break popupEnchant;
                    }
                }
                String[] enchant = {""};
                if ((InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[0][4] : bagEntries[bagIndex][4]) > 0) {
                    GameScreen.readVectorValue(this.gameScreen.petIcons, (InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[0][4] : bagEntries[bagIndex][4]) + this.context.gameState.armorBase - 1, 0, 0, enchant, false);
                    enchant[0] = GameScreen.splitString(enchant[0], '/')[1];
                } else {
                    enchant[0] = "Kh\u00f4ng";
                }
                extra = new StringBuffer(String.valueOf(extra)).append("\n ph\u1ee5 ma: ").append(enchant[0]).toString();
            }
            popupSockets: {
                byte sockets;
                if ((sockets = socketCount(InventoryMenu.focusArea == 1 ? bagEntries[bagIndex][0] : this.context.gameState.stats[15 + this.equipIndex] - 1)) <= 0 || InventoryMenu.focusArea != 0) {
                    if (sockets <= 0 || InventoryMenu.focusArea != 1) {
                        break popupSockets;
                    }
                    if (bagEntries[bagIndex][3] >= 9) {
                        break popupSockets;
                    }
                }
                for (int socket = 0; socket < sockets; socket++) {
                    String[] gem = {""};
                    if ((InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[this.equipIndex][socket + 5] : bagEntries[bagIndex][socket + 5]) > 0) {
                        GameScreen.readVectorValue(this.gameScreen.petIcons, (InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[this.equipIndex][socket + 5] : bagEntries[bagIndex][socket + 5]) + this.context.gameState.accessoryBase - 1, 0,
                                0, gem, false);
                        gem[0] = GameScreen.splitString(gem[0], '/')[1];
                    } else {
                        gem[0] = "Kh\u00f4ng";
                    }
                    extra = new StringBuffer(String.valueOf(extra)).append("\n kh\u1ed5ng").append(socket + 1).append(": ").append(gem[0]).toString();
                }
            }
            if (InventoryMenu.focusArea == 0 && this.context.gameState.equipSlots[this.equipIndex][8] > 0 || InventoryMenu.focusArea == 1 && bagEntries[bagIndex][8] > 0) {
                String refineText = new StringBuffer(String.valueOf(extra)).append("\n tinh luy\u1ec7n:+").toString();
                if (InventoryMenu.focusArea == 0) {
                    int refineValue = GameScreen.readVectorValue(this.gameScreen.uiFrame, this.context.gameState.stats[15 + this.equipIndex] - 1, 13, 0, null, false)
                            * (this.equipIndex == 0 ? GameContext.refineFactor(this.context.gameState.equipSlots[this.equipIndex][8]) : this.context.gameState.equipSlots[this.equipIndex][8]);
                    String valueText = new StringBuffer(String.valueOf(refineText)).append(this.equipIndex == 0 ? refineValue * 3 : refineValue).toString();
                    String statName;
                    if (this.equipIndex == 0) {
                        statName = "C\u00f4ng k\u00edch";
                    } else {
                        statName = "Ph\u00f2ng ng\u1ef1";
                    }
                    extra = new StringBuffer(String.valueOf(valueText)).append(statName).toString();
                } else {
                    int refineValue = GameScreen.readVectorValue(this.gameScreen.uiFrame, bagEntries[bagIndex][0], 13, 0, null, false)
                            * (bagEntries[bagIndex][3] == 1 ? GameContext.refineFactor(bagEntries[bagIndex][8]) : bagEntries[bagIndex][8]);
                    String valueText = new StringBuffer(String.valueOf(refineText)).append(bagEntries[bagIndex][3] == 1 ? refineValue * 3 : refineValue).toString();
                    String statName;
                    if (bagEntries[bagIndex][3] == 1) {
                        statName = "C\u00f4ng k\u00edch";
                    } else {
                        statName = "Ph\u00f2ng ng\u1ef1";
                    }
                    extra = new StringBuffer(String.valueOf(valueText)).append(statName).toString();
                }
            }
            // Unlike the panel, the popup text starts with the item name and is wrapped at a fixed
            // 230 pixels. It gets the same enchant, socket and refine lines as the panel.
            descLines = GameScreen.wrapText(new StringBuffer(String.valueOf(getItemName(InventoryMenu.focusArea == 1 ? bagIndex : this.equipIndex))).append(": \n")
                    .append(getItemDetail(InventoryMenu.focusArea == 1 ? bagIndex : this.equipIndex)).append(extra).toString(), 230, false, 0, true);
            // listScroll selects the first line shown. visibleLines assumes 240 pixels, so a
            // lineHeight of 20 gives 12 lines, and an arrow appears when lines exist above or
            // below the shown range.
            MessageBox.get(this.context).render(graphics, GameScreen.screenWidth / 2 - 120 + 5, GameScreen.screenHeight / 2 - 125 + 5, 250, 245, descLines, listScroll, null, 16777215, 0, false);
            int visibleLines = 240 / this.gameScreen.lineHeight;
            if (listScroll > 0) {
                this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, GameScreen.screenWidth / 2 - 15, GameScreen.screenHeight / 2 + 125 - 15, 4, 2, null);
            }
            if (listScroll + visibleLines < descLines.length) {
                this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, GameScreen.screenWidth / 2 + 5, GameScreen.screenHeight / 2 + 125 - 15, 4, 3, null);
            }
            drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 125, 2);
        }
        if (subMenu == 3) {
            // Rows are 35 pixels apart, starting 25 pixels below the panel top. handleInput uses
            // the same step and origin when it hit-tests socket taps.
            byte sockets = socketCount(InventoryMenu.focusArea == 1 ? bagEntries[bagIndex][0] : this.context.gameState.stats[15 + this.equipIndex] - 1);
            this.gameScreen.drawPanel(graphics, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 87, 250, 175, 15196085, 16, 16, 1, 5, 3);
            this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 87 + 10 + 105, 16, -1, null);
            short iconX = (short) (GameScreen.screenWidth / 2 - 120 + 20);
            for (int socket = 0; socket < sockets; socket++) {
                short iconY = (short) (GameScreen.screenHeight / 2 - 87 + 25 + socket * 35);
                this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, iconX, iconY, 8, 31, null);
                // An empty socket shows the fallback text. A filled socket shows the gem icon from
                // field 14 and the first '/' part of its name.
                if ((InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[this.equipIndex][socket + 5] : bagEntries[bagIndex][socket + 5]) > 0) {
                    byte gemIcon = (byte) GameScreen.readVectorValue(this.gameScreen.petIcons,
                            (InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[this.equipIndex][socket + 5] : bagEntries[bagIndex][socket + 5]) + this.context.gameState.accessoryBase - 1, 14, 0, null,
                            false);
                    this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, iconX - 7, iconY - 7, 9, gemIcon, null);
                    String[] gemName = {""};
                    GameScreen.readVectorValue(this.gameScreen.petIcons, (InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[this.equipIndex][socket + 5] : bagEntries[bagIndex][socket + 5]) + this.context.gameState.accessoryBase - 1, 0, 0,
                            gemName, false);
                    gemName[0] = GameScreen.splitString(gemName[0], '/')[0];
                    GameScreen.drawTwoToneText(gemName[0], iconX + 20, iconY - 9, graphics, 16777215, 0, 20);
                } else {
                    GameScreen.drawTwoToneText("Kh\u00f4ng", iconX + 20, iconY - 9, graphics, 16777215, 15, 20);
                }
                // The description of the gem under socketCursor is drawn at one fixed spot inside
                // the loop, so it is drawn once per socket at the same place.
                if ((InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[this.equipIndex][5 + socketCursor] : bagEntries[bagIndex][5 + socketCursor]) > 0) {
                    String[] gemInfo = {""};
                    GameScreen.readVectorValue(this.gameScreen.petIcons, (InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[this.equipIndex][5 + socketCursor] : bagEntries[bagIndex][5 + socketCursor]) + this.context.gameState.accessoryBase - 1, 0, 0,
                            gemInfo, false);
                    gemInfo[0] = GameScreen.splitString(gemInfo[0], '/')[1];
                    GameScreen.drawTwoToneText(gemInfo[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 87 + 25 + 105 - 9, graphics, 16777215, 0, 17);
                }
                if (socket == socketCursor) {
                    int wobble = this.context.frameTicks[0] / 2 % 3 + 1;
                    this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, iconX + wobble, iconY + wobble, 5, 2, null);
                }
            }
            drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 87, 3);
        }
        if (subMenu == 4) {
            // Single-slot popup for the enchant. With equipment focus it reads equipSlots[0][4]
            // whatever equipIndex is, which matches buildOptions offering it only for slot 0.
            this.gameScreen.drawPanel(graphics, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 52, 250, 105, 15196085, 16, 16, 1, 5, 3);
            this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 52 + 10 + 35, 16, -1, null);
            short iconX = (short) (GameScreen.screenWidth / 2 - 120 + 20);
            short iconY = (short) (GameScreen.screenHeight / 2 - 52 + 25);
            this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, iconX, iconY, 8, 31, null);
            if ((InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[0][4] : bagEntries[bagIndex][4]) > 0) {
                byte enchantIcon = (byte) GameScreen.readVectorValue(this.gameScreen.petIcons, (InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[0][4] : bagEntries[bagIndex][4]) + this.context.gameState.armorBase - 1, 14, 0, null,
                        false);
                this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, iconX - 7, iconY - 7, 9, enchantIcon, null);
                String[] enchant = {""};
                GameScreen.readVectorValue(this.gameScreen.petIcons, (InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[0][4] : bagEntries[bagIndex][4]) + this.context.gameState.armorBase - 1, 0, 0, enchant, false);
                enchant[0] = GameScreen.splitString(enchant[0], '/')[0];
                GameScreen.drawTwoToneText(enchant[0], iconX + 20, iconY - 9, graphics, 16777215, 0, 20);
                GameScreen.readVectorValue(this.gameScreen.petIcons, (InventoryMenu.focusArea == 0 ? this.context.gameState.equipSlots[0][4] : bagEntries[bagIndex][4]) + this.context.gameState.armorBase - 1, 0, 0, enchant, false);
                enchant[0] = GameScreen.splitString(enchant[0], '/')[1];
                GameScreen.drawTwoToneText(enchant[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 52 + 25 + 35 - 9, graphics, 16777215, 0, 17);
            } else {
                GameScreen.drawTwoToneText("Kh\u00f4ng", iconX + 20, iconY - 9, graphics, 16777215, 0, 20);
            }
            int wobble = this.context.frameTicks[0] / 2 % 3 + 1;
            this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, iconX + wobble, iconY + wobble, 5, 2, null);
            drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 52, 3);
        }
        if (subMenu == 5) {
            this.gameScreen.drawPanel(graphics, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 105, 250, 210, 15196085, 16, 16, 1, 5, 3);
            // At most four rows are shown, from listScroll through listScroll + 3, each with the
            // entry's name and count. The row equal to optionCursor also shows its description and
            // moves the marker. An empty list shows only the fixed message and the back-only key
            // set (direction 2).
            if (this.context.gameState.gemCount != 0) {
                this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 105 + 8 + 140, 16, -1, null);
                for (int row = 0; row < this.context.gameState.gemCount; row++) {
                    if (row <= 3) {
                        short rowX = (short) (GameScreen.screenWidth / 2);
                        short entryY = (short) (GameScreen.screenHeight / 2 - 105 + 8 + row * 35);
                        String[] entryName = {""};
                        GameScreen.readVectorValue(this.gameScreen.petIcons, this.context.gameState.gemList[row + listScroll][0], 0, 0, entryName, false);
                        entryName[0] = GameScreen.splitString(entryName[0], '/')[0];
                        GameScreen.drawTwoToneText(new StringBuffer(String.valueOf(entryName[0])).append("   ").append(this.context.gameState.gemList[row + listScroll][1])
                                .toString(), rowX, entryY, graphics, 16777215, 0, 17);
                        if (row + listScroll == optionCursor) {
                            String[] entryInfo = {""};
                            GameScreen.readVectorValue(this.gameScreen.petIcons, this.context.gameState.gemList[row + listScroll][0], 0, 0, entryInfo, false);
                            entryInfo[0] = GameScreen.splitString(entryInfo[0], '/')[1];
                            GameScreen.drawTwoToneText(entryInfo[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 105 + 18 + 140, graphics, 16777215, 0, 17);
                            markX = GameScreen.screenWidth / 2 - 5;
                            markY = entryY + 5;
                        }
                    }
                }
                if (markX != -1 && markY != -1 && InventoryMenu.dragIndex == 1) {
                    int wobble = this.context.frameTicks[0] / 2 % 3 + 1;
                    this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, markX + wobble, markY + wobble, 5, 2, null);
                }
                // The arrows follow optionCursor, not listScroll: up shows when the cursor is past
                // the first entry, and down while entries remain after it.
                if (this.context.gameState.gemCount > 1) {
                    if (optionCursor > 0) {
                        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, GameScreen.screenWidth / 2 - 15, GameScreen.screenHeight / 2 + 105 - 15, 4, 2, null);
                    }
                    if (1 + optionCursor < this.context.gameState.gemCount) {
                        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, GameScreen.screenWidth / 2 + 5, GameScreen.screenHeight / 2 + 105 - 15, 4, 3, null);
                    }
                }
                drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 105, 3);
            } else {
                GameScreen.drawTwoToneText("Kh\u00f4ng c\u00f3 t\u00e0i li\u1ec7u", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameScreen.font.getHeight() / 2, graphics,
                        16777215, 0, 17);
                drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 105, 2);
            }
        }
        if (subMenu == 6) {
            this.gameScreen.drawPanel(graphics, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 105, 250, 210, 15196085, 16, 16, 1, 5, 3);
            // Same layout as the gem list, driven by materialList and materialCount, which
            // handleInput builds when popup 4 confirms.
            if (this.context.gameState.materialCount != 0) {
                this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 105 + 8 + 140, 16, -1, null);
                for (int row = 0; row < this.context.gameState.materialCount; row++) {
                    if (row <= 3) {
                        short rowX = (short) (GameScreen.screenWidth / 2);
                        short entryY = (short) (GameScreen.screenHeight / 2 - 105 + 8 + row * 35);
                        String[] entryName = {""};
                        GameScreen.readVectorValue(this.gameScreen.petIcons, this.context.gameState.materialList[row + listScroll][0], 0, 0, entryName, false);
                        entryName[0] = GameScreen.splitString(entryName[0], '/')[0];
                        GameScreen.drawTwoToneText(new StringBuffer(String.valueOf(entryName[0])).append("   ").append(this.context.gameState.materialList[row + listScroll][1])
                                .toString(), rowX, entryY, graphics, 16777215, 0, 17);
                        if (row + listScroll == optionCursor) {
                            String[] entryInfo = {""};
                            GameScreen.readVectorValue(this.gameScreen.petIcons, this.context.gameState.materialList[row + listScroll][0], 0, 0, entryInfo, false);
                            entryInfo[0] = GameScreen.splitString(entryInfo[0], '/')[1];
                            GameScreen.drawTwoToneText(entryInfo[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 105 + 18 + 140, graphics, 16777215, 0, 17);
                            markX = GameScreen.screenWidth / 2 - 5;
                            markY = entryY + 5;
                        }
                    }
                }
                if (markX != -1 && markY != -1 && InventoryMenu.dragIndex == 1) {
                    int wobble = this.context.frameTicks[0] / 2 % 3 + 1;
                    this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, markX + wobble, markY + wobble, 5, 2, null);
                }
                if (this.context.gameState.materialCount > 1) {
                    if (optionCursor > 0) {
                        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, GameScreen.screenWidth / 2 - 15, GameScreen.screenHeight / 2 + 105 - 15, 4, 2, null);
                    }
                    if (1 + optionCursor < this.context.gameState.materialCount) {
                        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, GameScreen.screenWidth / 2 + 5, GameScreen.screenHeight / 2 + 105 - 15, 4, 3, null);
                    }
                }
                drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 105, 3);
            } else {
                GameScreen.drawTwoToneText("Kh\u00f4ng c\u00f3 t\u00e0i li\u1ec7u", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameScreen.font.getHeight() / 2, graphics,
                        16777215, 0, 17);
                drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 105, 2);
            }
        }
        if (subMenu == 7) {
            // The refine list uses the detail panel's colour instead of the one shared by the
            // other popups. Its rows come from loadRefineItems.
            this.gameScreen.drawPanel(graphics, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 105, 250, 210, 16771517, 16, 16, 1, 5, 3);
            if (this.context.gameState.refineCount != 0) {
                this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 105 + 8 + 140, 16, -1, null);
                for (int row = 0; row < this.context.gameState.refineCount; row++) {
                    if (row <= 3) {
                        short rowX = (short) (GameScreen.screenWidth / 2);
                        short entryY = (short) (GameScreen.screenHeight / 2 - 105 + 8 + row * 35);
                        String[] entryName = {""};
                        GameScreen.readVectorValue(this.gameScreen.petIcons, this.context.gameState.refineList[row + listScroll][0], 0, 0, entryName, false);
                        entryName[0] = GameScreen.splitString(entryName[0], '/')[0];
                        GameScreen.drawTwoToneText(new StringBuffer(String.valueOf(entryName[0])).append("   ").append(this.context.gameState.refineList[row + listScroll][1])
                                .toString(), rowX, entryY, graphics, 16777215, 0, 17);
                        if (row + listScroll == optionCursor) {
                            String[] entryInfo = {""};
                            GameScreen.readVectorValue(this.gameScreen.petIcons, this.context.gameState.refineList[row + listScroll][0], 0, 0, entryInfo, false);
                            entryInfo[0] = GameScreen.splitString(entryInfo[0], '/')[1];
                            GameScreen.drawTwoToneText(entryInfo[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 105 + 18 + 140, graphics, 16777215, 0, 17);
                            markX = GameScreen.screenWidth / 2 - 5;
                            markY = entryY + 5;
                        }
                    }
                }
                if (markX != -1 && markY != -1 && InventoryMenu.dragIndex == 1) {
                    int wobble = this.context.frameTicks[0] / 2 % 3 + 1;
                    this.gameScreen.drawVectorSprite(graphics, this.gameScreen.skillSprites, markX + wobble, markY + wobble, 5, 2, null);
                }
                if (this.context.gameState.refineCount > 1) {
                    if (optionCursor > 0) {
                        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, GameScreen.screenWidth / 2 - 15, GameScreen.screenHeight / 2 + 105 - 15, 4, 2, null);
                    }
                    if (1 + optionCursor < this.context.gameState.refineCount) {
                        this.gameScreen.drawVectorSprite(graphics, this.gameScreen.effectSprites, GameScreen.screenWidth / 2 + 5, GameScreen.screenHeight / 2 + 105 - 15, 4, 3, null);
                    }
                }
                drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 105, 3);
            } else {
                GameScreen.drawTwoToneText("Kh\u00f4ng c\u00f3 t\u00e0i li\u1ec7u", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameScreen.font.getHeight() / 2, graphics,
                        16777215, 0, 17);
                drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 105, 2);
            }
        }
        // The soft keys are drawn at layout point 1, mirrored horizontally as screenWidth minus x.
        short[] keyPos = this.gameScreen.getSpritePoint(null, this.gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 1);
        drawSoftKeys(graphics, GameScreen.screenWidth - keyPos[0], keyPos[1], 4);
        drawSoftKeys(graphics, GameScreen.screenWidth - keyPos[0], keyPos[1], 1);
        // Cleared once the frame is drawn. handleInput sets bit 1 again after each input it
        // handles.
        this.context.redrawFlags = 0;
    }

    /**
     * Handles one key or touch. Touch is first turned into a key code through touch zones, then
     * everything goes through the same key dispatch. While the game is busy, paused or locked (a
     * guide runs) touch is skipped, and only the guide's keys reach the dispatch.
     */
    final void handleInput(int keyCode, int touch) {
        // Only when the game is idle is the pointer reset, the bag rows rebuilt for the current
        // slot, and the touch translated. Otherwise the touch is dropped and keyCode reaches the
        // dispatch unchanged.
        if (!this.context.gameState.isBusy && !this.context.gameState.isPaused && !this.context.gameState.isLocked) {
            gameScreen.resetPointer();
            // buildEntries must come before countSlots, because countSlots copies the fresh
            // entries and materials arrays into bagEntries and inventory.
            buildEntries(2, equipIndex);
            this.slotCount = countSlots(0, 0);
            if (touch != 0) {
                // touch position is packed as x << 16 | y
                int touchX = touch >> 16;
                // The low 16 bits are y and the rest is x. For example, 0x00640032 gives x 100 and
                // y 50.
                int touchY = touch & 0xffff;
                gameScreen.clearButtons();
                short[] leftKey;
                short leftX = (leftKey = gameScreen.getSpritePoint(null, gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 0))[0];
                short leftY = leftKey[1];
                short[] rightKey = gameScreen.getSpritePoint(null, gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 1);
                // Zone 0 near layout point 0 emits -6 and zone 1 near point 1 emits -7.
                // findTouchKey returns 0 when the tap hits neither.
                gameScreen.addTouchZone(0, leftX, rightKey[1] - 40, 40, 40, -6);
                gameScreen.addTouchZone(1, rightKey[0] - 50, leftY, 50, 50, -7);
                keyCode = gameScreen.findTouchKey(touchX, touchY);
                // selectAtPoint runs with the raw coordinates before any mode check, so it sees
                // every tap while the game is idle.
                selectAtPoint(touchX, touchY);
                if (InventoryMenu.dragIndex == 0) {
                    // While the page is only browsed, a tap anywhere in a 480 by 270 area around
                    // the screen centre becomes -6, which the dispatch turns into entering live
                    // mode.
                    gameScreen.addTouchZone(2, GameScreen.screenWidth / 2 - 240, GameScreen.screenHeight / 2 - 110, 480, 270, -6);
                    keyCode = gameScreen.findTouchKey(touchX, touchY);
                } else if (subMenu == 0) {
                    resistDelta = 0;
                    pierceDelta = 0;
                    counterDelta = 0;
                    blockDelta = 0;
                    dodgeDelta = 0;
                    critDelta = 0;
                    hitDelta = 0;
                    defenseDelta = 0;
                    attackDelta = 0;
                    mpDelta = 0;
                    hpDelta = 0;
                    textScroll = 0;
                    textScrollTimer = 0;
                    int hit = 0;
                    // Only when no soft key was hit does each of the 9 slots get a 24 by 24 box. A
                    // tap on the slot already selected with equipment focus becomes 53, so a
                    // second tap opens its options. Any hit selects the slot, moves focus to it
                    // and rebuilds the bag rows for it.
                    if (keyCode == 0) {
                        int[] rect = new int[4];
                        for (int slot = 0; slot < 9; slot++) {
                            short[] slotPos = gameScreen.getSpritePoint(null, gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, slot + 8);
                            rect[0] = slotPos[0] - 12;
                            rect[1] = slotPos[1] - 12;
                            rect[2] = slotPos[0] + 12;
                            rect[3] = slotPos[1] + 12;
                            if (GameScreen.contains(rect, touchX, touchY)) {
                                if (slot == equipIndex && InventoryMenu.focusArea == 0) {
                                    keyCode = 53;
                                }
                                InventoryMenu.focusArea = 0;
                                equipIndex = (short) slot;
                                bagIndex = 0;
                                buildEntries(2, equipIndex);
                                this.slotCount = countSlots(0, 0);
                                hit = 1;
                            }
                        }
                        // When no slot is hit, zones for 49 and 51 beside the slot row and for 50
                        // and 56 above and below the scrollbar are tried first. The grid is tested
                        // only if none of these match.
                        if (hit == 0) {
                            short[] firstSlot;
                            short firstX = (firstSlot = gameScreen.getSpritePoint(null, gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 8))[0];
                            short firstY = firstSlot[1];
                            short[] lastSlot = gameScreen.getSpritePoint(null, gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 16);
                            gameScreen.addTouchZone(0, firstX - 46, firstY - 12, 32, 24, 49);
                            gameScreen.addTouchZone(1, lastSlot[0] + 16, lastSlot[1] - 12, 32, 24, 51);
                            short[] gridEnd = gameScreen.getSpritePoint(null, gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 21);
                            gameScreen.addTouchZone(2, gridEnd[0] - 2, gridEnd[1] - 102 - 13, 20, 20, 50);
                            gameScreen.addTouchZone(3, gridEnd[0] - 2, gridEnd[1] - 102 + 81, 20, 20, 56);
                            short[] gridStart = gameScreen.getSpritePoint(null, gameScreen.itemSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, InventoryMenu.layoutFrame, 20);
                            if ((keyCode = gameScreen.findTouchKey(touchX, touchY)) == 0) {
                                byte columns = gridSpec[0];
                                int rows = this.slotCount / columns + (this.slotCount % columns + (columns - 1)) / columns;
                                int visibleRows = rows;
                                if (rows > gridSpec[1]) {
                                    visibleRows = gridSpec[1];
                                }
                                // The page arithmetic mirrors render, so the cell hit maps to the
                                // index shown on screen. A second tap on the selected bag cell
                                // becomes 53, and a tap past slotCount is ignored.
                                int pageStart = bagIndex / (visibleRows * columns) * (visibleRows * columns);
                                int cell;
                                if ((cell = GameScreen.gridHit(touchX, touchY, visibleRows, columns, gridStart[0] - 1, gridStart[1] - 10, gridSpec[2], gridSpec[2], 0, 0)) != -1
                                        && cell + pageStart < this.slotCount) {
                                    if (cell + pageStart == bagIndex && InventoryMenu.focusArea == 1) {
                                        keyCode = 53;
                                    }
                                    bagIndex = (short) (cell + pageStart);
                                    InventoryMenu.focusArea = 1;
                                }
                            }
                        }
                    }
                } else if (subMenu == 1) {
                    // The options popup's taps are mapped by the inherited menu helper, which also
                    // moves optionCursor.
                    keyCode = touchOptions(touchX, touchY);
                } else if (subMenu == 2) {
                    gameScreen.clearButtons();
                    // Popup 2 offers two scroll arrows, emitting 50 and 56, and a close zone that
                    // emits -7. There is no confirm zone.
                    gameScreen.addTouchZone(0, (GameScreen.screenWidth >> 1) - 18, GameScreen.screenHeight / 2 + 125 - 27, 21, 21, 50);
                    gameScreen.addTouchZone(1, (GameScreen.screenWidth >> 1) + 2, GameScreen.screenHeight / 2 + 125 - 27, 21, 21, 56);
                    gameScreen.addTouchZone(2, GameScreen.screenWidth / 2 + 120 - 40, GameScreen.screenHeight / 2 + 125 - 40, 40, 40, -7);
                    keyCode = gameScreen.findTouchKey(touchX, touchY);
                } else if (subMenu == 3) {
                    gameScreen.clearButtons();
                    byte sockets = socketCount(InventoryMenu.focusArea == 1 ? bagEntries[bagIndex][0] : this.context.gameState.stats[15 + equipIndex] - 1);
                    short socketX = (short) (GameScreen.screenWidth / 2 - 120 + 20 - 18);
                    short socketY = (short) (GameScreen.screenHeight / 2 - 87 + 25 - 18);
                    gameScreen.addTouchZone(0, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 87 - 40, 40, 40, -6);
                    gameScreen.addTouchZone(1, GameScreen.screenWidth / 2 + 120 - 40, GameScreen.screenHeight / 2 + 87 - 40, 40, 40, -7);
                    keyCode = gameScreen.findTouchKey(touchX, touchY);
                    int cell;
                    // Sockets are one column of 35-pixel rows. A tap selects a socket, and a
                    // second tap on the selected one becomes 53, which opens the gem list.
                    if ((cell = GameScreen.gridHit(touchX, touchY, sockets, 1, socketX, socketY, 35, 35, 0, 0)) != -1) {
                        if (cell == socketCursor) {
                            keyCode = 53;
                        }
                        socketCursor = (short) cell;
                    }
                } else if (subMenu == 4) {
                    gameScreen.clearButtons();
                    short enchantX = (short) (GameScreen.screenWidth / 2 - 120 + 20 - 18);
                    short enchantY = (short) (GameScreen.screenHeight / 2 - 52 + 25 - 18);
                    gameScreen.addTouchZone(0, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 52 - 40, 40, 40, -6);
                    gameScreen.addTouchZone(1, GameScreen.screenWidth / 2 + 120 - 40, GameScreen.screenHeight / 2 + 52 - 40, 40, 40, -7);
                    // A tap on the enchant icon emits -5, which the dispatch handles the same way
                    // as 53.
                    gameScreen.addTouchZone(2, enchantX, enchantY, 35, 35, -5);
                    keyCode = gameScreen.findTouchKey(touchX, touchY);
                } else if (subMenu == 5 || subMenu == 6 || subMenu == 7) {
                    gameScreen.clearButtons();
                    gameScreen.addTouchZone(0, (GameScreen.screenWidth >> 1) - 18, GameScreen.screenHeight / 2 + 105 - 27, 21, 21, 50);
                    gameScreen.addTouchZone(1, (GameScreen.screenWidth >> 1) + 2, GameScreen.screenHeight / 2 + 105 - 27, 21, 21, 56);
                    gameScreen.addTouchZone(2, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 105 - 40, 40, 40, -6);
                    gameScreen.addTouchZone(3, GameScreen.screenWidth / 2 + 120 - 40, GameScreen.screenHeight / 2 + 105 - 40, 40, 40, -7);
                    // The three lists share one zone set: 50 and 56 move the cursor, -6 confirms
                    // and -7 goes back.
                    keyCode = gameScreen.findTouchKey(touchX, touchY);
                }
            }
        }
        // 53 is the MIDP Canvas.KEY_NUM5 code, and 49 to 56 are the other number keys. -1 to -4
        // are handled together with 50, 52, 54 and 56. Cases that break out of the switch fall
        // through to resetInput below; cases ending with break dispatch skip it.
        dispatch: {
            switch (keyCode) {
                case -7:
                    resistDelta = 0;
                    pierceDelta = 0;
                    counterDelta = 0;
                    blockDelta = 0;
                    dodgeDelta = 0;
                    critDelta = 0;
                    hitDelta = 0;
                    defenseDelta = 0;
                    attackDelta = 0;
                    mpDelta = 0;
                    hpDelta = 0;
                    // With the cursor live and no popup, back leaves live mode. The cursors, focus
                    // and bag rows are dropped, the page size returns to 20, and break reaches
                    // resetInput.
                    if (InventoryMenu.dragIndex == 1 && subMenu == 0) {
                        textScroll = 0;
                        textScrollTimer = 0;
                        InventoryMenu.dragIndex = 0;
                        socketCursor = 0;
                        this.optionCursor = 0;
                        bagIndex = 0;
                        equipIndex = 0;
                        InventoryMenu.focusArea = 0;
                        bagEntries = null;
                        this.slotCount = (short) (gridSpec[0] * gridSpec[1]);
                        break;
                    }
                    // Otherwise back closes the open popup. On the browsing page (subMenu 0) it
                    // calls reset and returns at once, skipping layoutFrame and the redraw flag at
                    // the end.
                    switch (subMenu) {
                        case 0:
                            bagIndex = 0;
                            equipIndex = 0;
                            reset();
                            return;
                        case 1:
                            this.optionCursor = 0;
                            resetOptions();
                            subMenu = 0;
                            break;
                        case 2:
                            subMenu = 0;
                            break;
                        case 3:
                            socketCursor = 0;
                            subMenu = 0;
                            break;
                        case 4:
                            subMenu = 0;
                            break;
                        case 5:
                            this.optionCursor = 0;
                            subMenu = 3;
                            break;
                        case 6:
                            this.optionCursor = 0;
                            subMenu = 4;
                            break;
                        case 7:
                            this.optionCursor = 0;
                            subMenu = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    resistDelta = 0;
                    pierceDelta = 0;
                    counterDelta = 0;
                    blockDelta = 0;
                    dodgeDelta = 0;
                    critDelta = 0;
                    hitDelta = 0;
                    defenseDelta = 0;
                    attackDelta = 0;
                    mpDelta = 0;
                    hpDelta = 0;
                    // From browsing, confirm makes the cursor live and rebuilds the bag rows, the
                    // same as the down keys do.
                    if (InventoryMenu.dragIndex == 0) {
                        textScroll = 0;
                        textScrollTimer = 0;
                        InventoryMenu.dragIndex = 1;
                        buildEntries(2, equipIndex);
                        this.slotCount = countSlots(0, 0);
                    } else if (subMenu == 0) {
                        // Options open only for occupied slots 0 to 7 or for a valid bag row. The
                        // two tests cannot both pass, because focusArea holds one value.
                        if (InventoryMenu.focusArea == 0 && equipIndex <= 7 && this.context.gameState.stats[15 + equipIndex] > 0) {
                            buildOptions(equipIndex);
                            subMenu = 1;
                        }
                        if (InventoryMenu.focusArea == 1 && bagEntries != null && bagIndex < bagEntries.length) {
                            buildOptions(bagIndex);
                            subMenu = 1;
                        }
                    } else if (subMenu == 1) {
                        // menuOptions holds optionFlags indices. Code 0 moves the bag row into its
                        // slot, 2 calls useItem, 4 opens the refine list, 5 the sockets, 6 the
                        // enchant slot and 10 the full text. Code 11 removes the row after a
                        // confirm.
                        switch (menuOptions[this.optionCursor]) {
                            case 0:
                                // fitsClass rejects items the hero cannot wear. Then only a
                                // message is shown, but the popup still closes below.
                                if (fitsClass(bagEntries[bagIndex][0])) {
                                    String[] name = {""};
                                    GameScreen.readVectorValue(this.context.screen.uiFrame, bagEntries[bagIndex][0], 0, 0, name, false);
                                    name[0] = GameScreen.splitString(name[0], '/')[0];
                                    if (bagEntries[bagIndex][9] > 0) {
                                        name[0] = new StringBuffer(String.valueOf("Tr\u00e1c tuy\u1ec7t")).append(name[0])
                                                .toString();
                                    }
                                    // Type 1 goes to slot 0. The old item's stats are removed
                                    // before the swap, since applyEquipStats reads
                                    // equipSlots[0][0], and the new item's stats are added after
                                    // it; both calls pass the 1-based id minus one.
                                    if (bagEntries[bagIndex][3] == 1) {
                                        applyEquipStats(this.context.gameState.equipSlots[0][0] - 1, -1);
                                        gameScreen.setAvatarPart(0, GameScreen.readVectorValue(this.context.screen.uiFrame, bagEntries[bagIndex][0], 15, 0, null, false));
                                        transferItem(this.context.gameState.equipSlots[0], 1, 0, false);
                                        transferItem(bagEntries[bagIndex], 0, 0, false);
                                        applyEquipStats(this.context.gameState.equipSlots[0][0] - 1, 1);
                                    } else {
                                        // Other types go to slot type minus 1. Types 2, 3 and 5
                                        // also change avatar parts 1, 2 and 3 through field 15.
                                        // equipped[0] keeps the bag id before transferItem runs,
                                        // and applyEquipStats takes that id directly.
                                        applyEquipStats(this.context.gameState.equipSlots[bagEntries[bagIndex][3] - 1][0] - 1, -1);
                                        if (bagEntries[bagIndex][3] == 2) {
                                            gameScreen.setAvatarPart(1, GameScreen.readVectorValue(this.context.screen.uiFrame, bagEntries[bagIndex][0], 15, 0, null, false));
                                        }
                                        if (bagEntries[bagIndex][3] == 3) {
                                            gameScreen.setAvatarPart(2, GameScreen.readVectorValue(this.context.screen.uiFrame, bagEntries[bagIndex][0], 15, 0, null, false));
                                        }
                                        if (bagEntries[bagIndex][3] == 5) {
                                            gameScreen.setAvatarPart(3, GameScreen.readVectorValue(this.context.screen.uiFrame, bagEntries[bagIndex][0], 15, 0, null, false));
                                        }
                                        transferItem(this.context.gameState.equipSlots[bagEntries[bagIndex][3] - 1], 1, bagEntries[bagIndex][3] - 1, false);
                                        short[] equipped;
                                        (equipped = new short[4])[0] = bagEntries[bagIndex][0];
                                        transferItem(bagEntries[bagIndex], 0, bagEntries[bagIndex][3] - 1, false);
                                        applyEquipStats(equipped[0], 1);
                                    }
                                    MessageBox.get(this.context)
                                            .show(new StringBuffer(String.valueOf(this.context.texts[102])).append(name[0]).toString(),
                                            null, 2);
                                } else {
                                    MessageBox.get(this.context).show("Tr\u01b0\u1edbc m\u1eb7t ch\u1ee9c nghi\u1ec7p kh\u00f4ng th\u1ec3 trang b\u1ecb",
                                            null, 2);
                                }
                                // Every outcome of option 0, equipped or refused, closes the popup
                                // and clears the option flags.
                                this.textScroll = 0;
                                this.textScrollTimer = 0;
                                this.subMenu = 0;
                                this.optionCursor = 0;
                                resetOptions();
                                break;
                            case 2:
                                // One unit leaves the stack only when useItem returns true. The
                                // rows are rebuilt either way.
                                if (this.context.gameState.useItem(bagEntries[bagIndex][0])) {
                                    removeFromBag(bagEntries[bagIndex][0], bagEntries[bagIndex][3], -1, bagEntries[bagIndex][1], 0, 0, 0, 0, 0, 0);
                                }
                                buildEntries(2, equipIndex);
                                this.subMenu = 0;
                                this.optionCursor = 0;
                                resetOptions();
                                break;
                            case 4:
                                {
                                    short level;
                                    if (InventoryMenu.focusArea == 0) {
                                        level = this.context.gameState.equipSlots[equipIndex][8];
                                    } else {
                                        level = bagEntries[bagIndex][8];
                                    }
                                    // Level 9 is the cap, and refineChances has entries only for
                                    // levels 0 to 8. The message shows and the popup stays open,
                                    // because this break leaves only the inner switch.
                                    if (level == 9) {
                                        MessageBox.get(this.context).show("Tinh luy\u1ec7n \u0111\u00e3 \u0111\u1ea1t cao c\u1ea5p nh\u1ea5t", null,
                                                2);
                                        break;
                                    }
                                    this.listScroll = 0;
                                    // The refine list is built here before popup 7 opens, so
                                    // applyRefine can find the consumed material through
                                    // refineList[optionCursor][2].
                                    this.context.gameState.refineCount = loadRefineItems();
                                    this.subMenu = 7;
                                    this.optionCursor = 0;
                                    resetOptions();
                                    break;
                                }
                            case 5:
                                this.subMenu = 3;
                                this.optionCursor = 0;
                                resetOptions();
                                break;
                            case 6:
                                this.subMenu = 4;
                                this.optionCursor = 0;
                                resetOptions();
                                break;
                            case 10:
                                this.listScroll = 0;
                                this.subMenu = 2;
                                this.optionCursor = 0;
                                resetOptions();
                                break;
                            case 11:
                                // Discard passes the negative full count and all columns of the
                                // row, so the whole stack goes. A declined confirm leaves the
                                // popup open.
                                if (MessageBox.get(this.context).confirm(this.context.texts[91], 0)) {
                                    removeFromBag(bagEntries[bagIndex][0], bagEntries[bagIndex][3], -bagEntries[bagIndex][2], bagEntries[bagIndex][1], bagEntries[bagIndex][4],
                                            bagEntries[bagIndex][5], bagEntries[bagIndex][6], bagEntries[bagIndex][7], bagEntries[bagIndex][8], bagEntries[bagIndex][9]);
                                    buildEntries(2, equipIndex);
                                    this.subMenu = 0;
                                    this.optionCursor = 0;
                                    resetOptions();
                                }
                                break;
                            default:
                                break;
                        }
                        resistDelta = 0;
                        pierceDelta = 0;
                        counterDelta = 0;
                        blockDelta = 0;
                        dodgeDelta = 0;
                        critDelta = 0;
                        hitDelta = 0;
                        defenseDelta = 0;
                        attackDelta = 0;
                        mpDelta = 0;
                        hpDelta = 0;
                    } else if (subMenu == 3) {
                        // Builds gemList from type-11 rows: [0] is the id, [1] the count and [2]
                        // the inventory index that insertGem later consumes. Popup 5 opens even
                        // when the list is empty, and then shows the empty message.
                        listScroll = 0;
                        this.context.gameState.gemCount = countGems();
                        if (this.context.gameState.gemCount > 0) {
                            this.context.gameState.gemList = new short[this.context.gameState.gemCount][3];
                            short next = 0;
                            for (int item = 0; item < inventory.length; item++) {
                                if (inventory[item][3] == 11) {
                                    this.context.gameState.gemList[next][0] = inventory[item][0];
                                    this.context.gameState.gemList[next][1] = inventory[item][2];
                                    this.context.gameState.gemList[next][2] = (short) item;
                                    next++;
                                }
                            }
                        }
                        subMenu = 5;
                    } else if (subMenu == 4) {
                        // Same two-pass build for type-12 rows into materialList, which
                        // applyEnchant consumes. Popup 6 opens even when the list is empty.
                        listScroll = 0;
                        this.context.gameState.materialCount = countMaterials();
                        if (this.context.gameState.materialCount > 0) {
                            this.context.gameState.materialList = new short[this.context.gameState.materialCount][3];
                            short next = 0;
                            for (int item = 0; item < inventory.length; item++) {
                                if (inventory[item][3] == 12) {
                                    this.context.gameState.materialList[next][0] = inventory[item][0];
                                    this.context.gameState.materialList[next][1] = inventory[item][2];
                                    this.context.gameState.materialList[next][2] = (short) item;
                                    next++;
                                }
                            }
                        }
                        subMenu = 6;
                    } else if (subMenu == 5) {
                        if (this.context.gameState.gemCount > 0) {
                            // The value stored in the socket is field 2 of the chosen gem's table
                            // row, not the list id itself. optionCursor is cleared only after
                            // insertGem has used it.
                            insertGem(bagIndex, GameScreen.readVectorValue(gameScreen.petIcons, this.context.gameState.gemList[this.optionCursor][0], 2, 0, null, false));
                            socketCursor = 0;
                            this.optionCursor = 0;
                            subMenu = 0;
                        }
                    } else if (subMenu == 6) {
                        if (this.context.gameState.materialCount > 0) {
                            // Same order as for gems: applyEnchant reads
                            // materialList[optionCursor] before the cursor is reset to 0.
                            applyEnchant(bagIndex, GameScreen.readVectorValue(gameScreen.petIcons, this.context.gameState.materialList[this.optionCursor][0], 2, 0, null, false));
                            this.optionCursor = 0;
                            subMenu = 0;
                        }
                    } else if (subMenu == 7 && this.context.gameState.refineCount > 0) {
                        applyRefine(bagIndex, GameScreen.readVectorValue(gameScreen.petIcons, this.context.gameState.refineList[this.optionCursor][0], 2, 0, null, false));
                        this.optionCursor = 0;
                        subMenu = 0;
                    }
                    // resetInput runs here, and break dispatch skips the call after the switch.
                    gameScreen.resetInput();
                    break dispatch;
                case -4:
                case -3:
                case -2:
                case -1:
                case 50:
                case 52:
                case 54:
                case 56:
                    resistDelta = 0;
                    pierceDelta = 0;
                    counterDelta = 0;
                    blockDelta = 0;
                    dodgeDelta = 0;
                    critDelta = 0;
                    hitDelta = 0;
                    defenseDelta = 0;
                    attackDelta = 0;
                    mpDelta = 0;
                    hpDelta = 0;
                    if (InventoryMenu.dragIndex == 0) {
                        // While browsing, the side keys switch pages through openPage. Down (-2 or
                        // 56) enters live mode the same way confirm does.
                        if (keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54) {
                            openPage(keyCode, InventoryMenu.layoutFrame);
                        }
                        if (keyCode == -2 || keyCode == 56) {
                            textScroll = 0;
                            textScrollTimer = 0;
                            InventoryMenu.dragIndex = 1;
                            buildEntries(2, equipIndex);
                            this.slotCount = countSlots(0, 0);
                        }
                    } else if (subMenu == 0) {
                        textScroll = 0;
                        textScrollTimer = 0;
                        switch (InventoryMenu.focusArea) {
                            case 0:
                                // On the equipment row every direction except down cycles the slot
                                // through cycleIndex over 9 positions (mode 5). Down moves focus
                                // to the first bag cell.
                                if (keyCode != -2 && keyCode != 56) {
                                    equipIndex = (short) GameScreen.cycleIndex(equipIndex, 9, keyCode, 5);
                                    buildEntries(2, equipIndex);
                                    this.slotCount = countSlots(0, 0);
                                    break;
                                }
                                InventoryMenu.focusArea = 1;
                                bagIndex = 0;
                                break;
                            case 1:
                                {
                                    // From the top bag row, up returns to the equipment row and
                                    // rebuilds the rows for the current slot. Any other move goes
                                    // through navigateGrid, which is given slotCount - 1 as the
                                    // last index.
                                    if (bagIndex < gridSpec[0] && (keyCode == -1 || keyCode == 50)) {
                                        InventoryMenu.focusArea = 0;
                                        bagIndex = 0;
                                        buildEntries(2, equipIndex);
                                        this.slotCount = countSlots(0, 0);
                                        break;
                                    }
                                    int rows = this.slotCount / gridSpec[0] + (this.slotCount % gridSpec[0] + (gridSpec[0] - 1)) / gridSpec[0];
                                    bagIndex = (short) InventoryMenu.navigateGrid(bagIndex, rows, gridSpec[0], this.slotCount - 1, keyCode);
                                    break;
                                }
                            default:
                                break;
                        }
                    } else if (subMenu == 1) {
                        this.optionCursor = (byte) GameScreen.cycleIndex(this.optionCursor, menuOptions.length, keyCode, 2);
                    } else if (subMenu == 2) {
                        // listScroll ranges from 0 to descLines.length - visibleLines. With 20
                        // lines and 12 visible that gives 9 positions. Text that fits on one
                        // screen does not scroll.
                        int visibleLines = 240 / gameScreen.lineHeight;
                        if (descLines.length > visibleLines) {
                            listScroll = GameScreen.cycleIndex(listScroll, descLines.length - visibleLines + 1, keyCode, 2);
                        }
                    } else if (subMenu == 3) {
                        byte sockets = socketCount(InventoryMenu.focusArea == 1 ? bagEntries[bagIndex][0] : this.context.gameState.stats[15 + equipIndex] - 1);
                        // The socket count is recomputed from the item id on every key, so the
                        // cursor bound follows the item's current table data.
                        socketCursor = (byte) GameScreen.cycleIndex(socketCursor, sockets, keyCode, 2);
                    } else if (subMenu == 5) {
                        if (this.context.gameState.gemCount > 0) {
                            this.optionCursor = (byte) GameScreen.cycleIndex(this.optionCursor, this.context.gameState.gemCount, keyCode, 2);
                            // Keeps the cursor on the last of the four shown rows once it passes
                            // row 2. For example, cursor 4 gives listScroll 1, showing entries 1
                            // to 4.
                            if (this.optionCursor > 2) {
                                listScroll = (short) (this.optionCursor - 3);
                            }
                        }
                    } else if (subMenu == 6) {
                        if (this.context.gameState.materialCount > 0) {
                            this.optionCursor = (byte) GameScreen.cycleIndex(this.optionCursor, this.context.gameState.materialCount, keyCode, 2);
                            if (this.optionCursor > 2) {
                                listScroll = (short) (this.optionCursor - 3);
                            }
                        }
                    } else if (subMenu == 7 && this.context.gameState.refineCount > 0) {
                        this.optionCursor = (byte) GameScreen.cycleIndex(this.optionCursor, this.context.gameState.refineCount, keyCode, 2);
                        if (this.optionCursor > 2) {
                            listScroll = (short) (this.optionCursor - 3);
                        }
                    }
                    gameScreen.resetInput();
                    break dispatch;
                case 49:
                    resistDelta = 0;
                    pierceDelta = 0;
                    counterDelta = 0;
                    blockDelta = 0;
                    dodgeDelta = 0;
                    critDelta = 0;
                    hitDelta = 0;
                    defenseDelta = 0;
                    attackDelta = 0;
                    mpDelta = 0;
                    hpDelta = 0;
                    // Key 49 steps the slot back, wrapping from 0 to 8, and returns the bag cursor
                    // to 0. break then reaches resetInput.
                    if (InventoryMenu.dragIndex == 1 && subMenu == 0) {
                        textScroll = 0;
                        textScrollTimer = 0;
                        if (equipIndex == 0) {
                            equipIndex = 8;
                        } else {
                            equipIndex--;
                        }
                        buildEntries(2, equipIndex);
                        this.slotCount = countSlots(0, 0);
                        bagIndex = 0;
                        break;
                    }
                    break dispatch;
                case 51:
                    resistDelta = 0;
                    pierceDelta = 0;
                    counterDelta = 0;
                    blockDelta = 0;
                    dodgeDelta = 0;
                    critDelta = 0;
                    hitDelta = 0;
                    defenseDelta = 0;
                    attackDelta = 0;
                    mpDelta = 0;
                    hpDelta = 0;
                    // Key 51 steps the slot forward, wrapping from 8 to 0. Otherwise it works like
                    // 49.
                    if (InventoryMenu.dragIndex == 1 && subMenu == 0) {
                        textScroll = 0;
                        textScrollTimer = 0;
                        if (equipIndex == 8) {
                            equipIndex = 0;
                        } else {
                            equipIndex++;
                        }
                        buildEntries(2, equipIndex);
                        this.slotCount = countSlots(0, 0);
                        bagIndex = 0;
                        break;
                    }
                    break dispatch;
                default:
                    break dispatch;
            }
            gameScreen.resetInput();
        }
        // Every input except back on the browsing page ends here, setting layoutFrame 1 and asking
        // for a redraw.
        InventoryMenu.layoutFrame = 1;
        this.context.redrawFlags |= 1;
    }

    /**
     * Returns the name for an equipment slot or bag cell, chosen by focusArea. Equipment takes the
     * first '/' part from uiFrame, then the fixed prefix if column 9 is set, then "+level" in
     * front, so level 3 puts "+3" before the prefix. Bag rows pick the table by column 1: 2 the
     * skill table offset by skillBase, 1 petIcons, anything else uiFrame with the prefix and
     * level. An empty slot, slot 8 or an out-of-range index gives "".
     */
    private String getItemName(int index) {
        String[] name = {""};
        if (InventoryMenu.focusArea == 0) {
            if (this.context.gameState.stats[index + 15] > 0 && index != 8) {
                GameScreen.readVectorValue(gameScreen.uiFrame, this.context.gameState.stats[index + 15] - 1, 0, 0, name, false);
                name[0] = GameScreen.splitString(name[0], '/')[0];
                if (this.context.gameState.equipSlots[index][9] > 0) {
                    name[0] = new StringBuffer(String.valueOf("Tr\u00e1c tuy\u1ec7t")).append(name[0]).toString();
                }
                if (this.context.gameState.equipSlots[index][8] > 0) {
                    name[0] = new StringBuffer("+").append(this.context.gameState.equipSlots[index][8]).append(name[0]).toString();
                }
            }
        } else if (InventoryMenu.focusArea == 1 && bagEntries != null && index < bagEntries.length) {
            if (bagEntries[index][1] == 2) {
                GameScreen.readVectorValue(gameScreen.skillIcons, bagEntries[index][0] - this.context.gameState.skillBase, 0, 0, name, false);
                name[0] = GameScreen.splitString(name[0], '/')[0];
            } else if (bagEntries[index][1] == 1) {
                GameScreen.readVectorValue(gameScreen.petIcons, bagEntries[index][0], 0, 0, name, false);
                name[0] = GameScreen.splitString(name[0], '/')[0];
            } else {
                GameScreen.readVectorValue(gameScreen.uiFrame, bagEntries[index][0], 0, 0, name, false);
                name[0] = GameScreen.splitString(name[0], '/')[0];
                if (bagEntries[index][9] > 0) {
                    name[0] = new StringBuffer(String.valueOf("Tr\u00e1c tuy\u1ec7t")).append(name[0]).toString();
                }
                if (bagEntries[index][8] > 0) {
                    name[0] = new StringBuffer("+").append(bagEntries[index][8]).append(name[0]).toString();
                }
            }
        }
        return name[0];
    }

    /**
     * Returns the second '/' part of the item text, or the third when column 9 is set. Bag rows of
     * kind 1 and 2 always take the second part. Kinds above 2, empty slots and slot 8 return "".
     */
    private String getItemDetail(int index) {
        String[] detail = {""};
        if (InventoryMenu.focusArea == 0) {
            if (this.context.gameState.stats[index + 15] > 0 && index != 8) {
                if (this.context.gameState.equipSlots[index][9] > 0) {
                    GameScreen.readVectorValue(gameScreen.uiFrame, this.context.gameState.stats[index + 15] - 1, 0, 0, detail, false);
                    detail[0] = GameScreen.splitString(detail[0], '/')[2];
                } else {
                    GameScreen.readVectorValue(gameScreen.uiFrame, this.context.gameState.stats[index + 15] - 1, 0, 0, detail, false);
                    detail[0] = GameScreen.splitString(detail[0], '/')[1];
                }
            }
        } else if (InventoryMenu.focusArea == 1 && bagEntries != null && index < bagEntries.length) {
            if (bagEntries[index][1] == 2) {
                GameScreen.readVectorValue(gameScreen.skillIcons, bagEntries[index][0] - this.context.gameState.skillBase, 0, 0, detail, false);
                detail[0] = GameScreen.splitString(detail[0], '/')[1];
            } else if (bagEntries[index][1] == 1) {
                GameScreen.readVectorValue(gameScreen.petIcons, bagEntries[index][0], 0, 0, detail, false);
                detail[0] = GameScreen.splitString(detail[0], '/')[1];
            } else if (bagEntries[index][1] == 0) {
                if (bagEntries[index][9] > 0) {
                    GameScreen.readVectorValue(gameScreen.uiFrame, bagEntries[index][0], 0, 0, detail, false);
                    detail[0] = GameScreen.splitString(detail[0], '/')[2];
                } else {
                    GameScreen.readVectorValue(gameScreen.uiFrame, bagEntries[index][0], 0, 0, detail, false);
                    detail[0] = GameScreen.splitString(detail[0], '/')[1];
                }
            }
        }
        return detail[0];
    }

    /**
     * Only sets flags to 1; clearing them is left to resetOptions. Every path in handleInput that
     * closes the options popup calls resetOptions, so stale flags do not leak into the next popup.
     */
    private void buildOptions(int index) {
        byte count = 0;
        if (InventoryMenu.focusArea == 0) {
            if (context.gameState.stats[index + 15] > 0) {
                optionFlags[10] = 1;
                // Slots 5, 6 and 7 get no refine option, and sockets depend on the table. Slot 0
                // alone adds the enchant option.
                if (index != 5) {
                    if (index != 6) {
                        if (index != 7) {
                            optionFlags[4] = 1;
                        }
                    }
                }
                if (socketCount(context.gameState.stats[index + 15] - 1) > 0) {
                    optionFlags[5] = 1;
                }
                if (index == 0) {
                    optionFlags[6] = 1;
                }
            }
        } else if (InventoryMenu.focusArea == 1 && bagEntries != null && index < bagEntries.length) {
            // Bag rows always get details (10) and discard (11). Types 9, 10, 14 and 15 add use
            // (2). Types below 9 add equip (0), refine when below 6, sockets when present, and
            // enchant for type 1. Types 11 to 13 and 16 and above get only 10 and 11.
            optionFlags[10] = 1;
            if (bagEntries[index][3] == 15) {
                optionFlags[2] = 1;
            } else if (bagEntries[index][3] == 14) {
                optionFlags[2] = 1;
            } else if (bagEntries[index][3] < 11) {
                if (bagEntries[index][3] >= 9) {
                    optionFlags[2] = 1;
                } else {
                    optionFlags[0] = 1;
                    if (bagEntries[index][3] < 6) {
                        optionFlags[4] = 1;
                    }
                    if (socketCount(bagEntries[index][0]) > 0) {
                        optionFlags[5] = 1;
                    }
                    if (bagEntries[index][3] == 1) {
                        optionFlags[6] = 1;
                    }
                }
            }
            optionFlags[11] = 1;
        }
        // Compacts the set flags into ascending codes. For example, a type-1 bag row with sockets
        // gives menuOptions {0, 4, 5, 6, 10, 11}.
        for (int flag = 0; flag < optionFlags.length; flag++) {
            if (optionFlags[flag] == 1) {
                count++;
            }
        }
        menuOptions = new byte[count];
        byte next = 0;
        for (int flag = 0; flag < optionFlags.length; flag++) {
            if (optionFlags[flag] == 1) {
                menuOptions[next] = (byte) flag;
                next++;
            }
        }
    }

    /**
     * Counts type-12 rows in the last materials array, or returns 0 when there is none. The list
     * itself is built in handleInput.
     */
    private short countMaterials() {
        if (inventory == null) {
            return 0;
        }
        short count = 0;
        for (int item = 0; item < inventory.length; item++) {
            if (inventory[item][3] == 12) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts type-11 rows, the gems. An absent materials array counts as 0.
     */
    private short countGems() {
        if (inventory == null) {
            return 0;
        }
        short count = 0;
        for (int item = 0; item < inventory.length; item++) {
            if (inventory[item][3] == 11) {
                count++;
            }
        }
        return count;
    }

    /**
     * Two passes: count the type-13 rows, then fill refineList with [0] id, [1] count and [2]
     * inventory index. With no matches the previous refineList stays as it is, and render relies
     * on refineCount 0 to skip it.
     */
    private short loadRefineItems() {
        if (inventory == null) {
            return 0;
        }
        short count = 0;
        for (int item = 0; item < inventory.length; item++) {
            if (inventory[item][3] == 13) {
                count++;
            }
        }
        if (count > 0) {
            context.gameState.refineList = new short[count][3];
            short next = 0;
            for (int item = 0; item < inventory.length; item++) {
                if (inventory[item][3] == 13) {
                    context.gameState.refineList[next][0] = inventory[item][0];
                    context.gameState.refineList[next][1] = inventory[item][2];
                    context.gameState.refineList[next][2] = (short) item;
                    next++;
                }
            }
        }
        return count;
    }

    /**
     * With equipment focus this writes slot 0's enchant whatever index is, and changes no stats.
     * The stat column reads the enchant's fields at draw time. With bag focus it writes both the
     * visible row and its itemList entry.
     */
    private void applyEnchant(int index, int enchantId) {
        if (InventoryMenu.focusArea == 0) {
            context.gameState.equipSlots[0][4] = (short) enchantId;
        } else if (InventoryMenu.focusArea == 1) {
            bagEntries[index][4] = (short) enchantId;
            for (int item = 0; item < context.gameState.itemList.size(); item++) {
                // slotIds maps a bag grid position to its index in itemList; the loop keeps
                // the persistent copy in sync.
                if (slotIds[index] == item) {
                    ((short[]) context.gameState.itemList.elementAt(item))[4] = (short) enchantId;
                }
            }
        }
        // Consumes one material through materialList[optionCursor][2]. The caller clears
        // optionCursor only after this returns. buildEntries refreshes the entries, but bagEntries
        // is re-taken only by the next countSlots.
        removeFromBag(inventory[context.gameState.materialList[optionCursor][2]][0], inventory[context.gameState.materialList[optionCursor][2]][3], -1, inventory[context.gameState.materialList[optionCursor][2]][1], 0, 0, 0, 0, 0, 0);
        buildEntries(2, equipIndex);
    }

    /**
     * Stores gemId in the socket at socketCursor. With equipment focus it first subtracts the old
     * gem's bonuses and then adds the new one's. With bag focus it writes the row and its itemList
     * entry without touching stats.
     */
    private void insertGem(int index, int gemId) {
        if (InventoryMenu.focusArea == 0) {
            if (context.gameState.equipSlots[equipIndex][5 + socketCursor] > 0) {
                // take off the bonuses of the gem being replaced
                for (int field = 0; field < 6; field++) {
                    short value;
                    // Fields 3 to 8 of the gem row: the first three go to stats[7], [8] and [9],
                    // the third also adding ten times its value to hp[1]. The fourth goes to
                    // buffTimers[0], the fifth to stats[24] plus ten times its value to stats[6],
                    // and the sixth to buffTimers[4]. A field-5 value of 5 adds 5 to stats[9] and
                    // 50 to hp[1].
                    if ((value = (short) GameScreen.readVectorValue(context.screen.petIcons, context.gameState.equipSlots[equipIndex][5 + socketCursor] + context.gameState.accessoryBase - 1, field + 3, 0, null, false)) != 0) {
                        if (field < 3) {
                            context.gameState.stats[field + 7] -= value;
                            if (field == 2) {
                                context.gameState.hp[1] -= value * 10;
                            }
                        } else if (field == 3) {
                            context.gameState.buffTimers[0] -= value;
                        } else if (field == 5) {
                            context.gameState.buffTimers[4] -= value;
                        } else {
                            context.gameState.stats[24] -= value;
                            context.gameState.stats[6] -= value * 10;
                        }
                    }
                }
            }
            // The new id goes into the socket before the add loop, because that loop reads the id
            // back from the socket.
            context.gameState.equipSlots[equipIndex][5 + socketCursor] = (short) gemId;
            for (int field = 0; field < 6; field++) {
                short value;
                if ((value = (short) GameScreen.readVectorValue(context.screen.petIcons, context.gameState.equipSlots[equipIndex][5 + socketCursor] + context.gameState.accessoryBase - 1, field + 3, 0, null, false)) != 0) {
                    if (field < 3) {
                        context.gameState.stats[field + 7] += value;
                        if (field == 2) {
                            context.gameState.hp[1] += value * 10;
                        }
                    } else if (field == 3) {
                        context.gameState.buffTimers[0] += value;
                    } else if (field == 5) {
                        context.gameState.buffTimers[4] += value;
                    } else {
                        context.gameState.stats[24] += value;
                        context.gameState.stats[6] += value * 10;
                    }
                }
            }
        } else if (InventoryMenu.focusArea == 1) {
            bagEntries[index][5 + socketCursor] = (short) gemId;
            for (int item = 0; item < context.gameState.itemList.size(); item++) {
                if (slotIds[index] == item) {
                    ((short[]) context.gameState.itemList.elementAt(item))[5 + socketCursor] = (short) gemId;
                }
            }
        }
        // The consumed gem is found through gemList[optionCursor][2], the inventory index
        // recorded when the list was built, so the list must not be rebuilt between selection and
        // this call.
        removeFromBag(inventory[context.gameState.gemList[optionCursor][2]][0], inventory[context.gameState.gemList[optionCursor][2]][3], -1, inventory[context.gameState.gemList[optionCursor][2]][1], 0, 0, 0, 0, 0, 0);
        buildEntries(2, equipIndex);
    }

    private void applyRefine(int index, int materialId) {
        int success;
        // Material value 2 always succeeds. Any other value rolls against refineChances at the
        // current level.
        if (materialId == 2) {
            success = 1;
        } else {
            int roll = context.random(10000);
            short level;
            if (InventoryMenu.focusArea == 0) {
                level = context.gameState.equipSlots[equipIndex][8];
            } else {
                level = bagEntries[index][8];
            }
            // For example, level 3 needs a roll below 5000 and level 8 a roll below 1.
            if (roll < refineChances[level]) {
                success = 1;
            } else {
                success = 0;
            }
        }
        if (InventoryMenu.focusArea == 0) {
            // success is 0 or 1, so it adds straight to the level. Stats change only on success.
            context.gameState.equipSlots[equipIndex][8] += success;
            if (equipIndex == 0 && success == 1) {
                // Weapon refine adds base*3*newLevel each step, so the running total is
                // base*3*refineFactor(level), as the detail text shows.
                context.gameState.stats[23] += GameScreen.readVectorValue(gameScreen.uiFrame, context.gameState.equipSlots[equipIndex][0] - 1, 13, 0, null, false) * 3 * context.gameState.equipSlots[equipIndex][8];
            } else if (success == 1) {
                // Other slots add the base once per success, so the running total is base times
                // level, the figure the detail text shows.
                context.gameState.stats[12] += GameScreen.readVectorValue(gameScreen.uiFrame, context.gameState.equipSlots[equipIndex][0] - 1, 13, 0, null, false);
            }
        } else if (InventoryMenu.focusArea == 1) {
            // With bag focus the level rises in both the visible row and its itemList entry, and
            // stats are left alone.
            bagEntries[index][8] += success;
            for (int item = 0; item < context.gameState.itemList.size(); item++) {
                if (slotIds[index] == item) {
                    short[] entry = (short[]) context.gameState.itemList.elementAt(item);
                    entry[8] += success;
                }
            }
        }
        // Save happens before the material is consumed by removeFromBag below, so the saved state may
        // still hold the material.
        gameScreen.autoSave();
        if (success == 0) {
            MessageBox.get(context).show("Tinh luy\u1ec7n th\u1ea5t b\u1ea1i", null, 2);
        } else {
            MessageBox.get(context).show("Tinh luy\u1ec7n th\u00e0nh c\u00f4ng", null, 2);
        }
        // Consumes one refine material through refineList[optionCursor][2]. The row index was
        // recorded when the list was built, so inventory must not change between selection and
        // this call.
        removeFromBag(inventory[context.gameState.refineList[optionCursor][2]][0], inventory[context.gameState.refineList[optionCursor][2]][3], -1, inventory[context.gameState.refineList[optionCursor][2]][1], 0, 0, 0, 0, 0, 0);
        buildEntries(2, equipIndex);
    }

    // This screen's names for the InventoryMenu helpers it calls.
    private void drawSoftKeys(Graphics g, int x, int y, int dir) {
        drawArrows(g, x, y, dir);
    }

    /**
     * pageSize of the bag grid. It also takes up the entries and materials arrays of the last
     * buildEntries call as bagEntries and inventory.
     */
    private short countSlots(int facing, int direction) {
        bagEntries = entries;
        inventory = materials;
        return pageSize(facing, direction);
    }

    private void resetOptions() {
        clearFlags();
    }

    private void applyEquipStats(int itemId, int sign) {
        applyItemEffects(itemId, sign);
    }

    private void transferItem(short[] item, int action, int slot, boolean self) {
        equipItem(item, action, slot, self);
    }

    /**
     * handleMenuTap on the options popup: it reads the rows from statValues and the highlighted
     * row from focusIndex, which here are menuOptions and optionCursor.
     */
    private int touchOptions(int x, int y) {
        statValues = menuOptions;
        focusIndex = optionCursor;
        int key = handleMenuTap(x, y);
        // Copies the highlight back so that a tap which moved it is kept for the next frame and
        // the next confirm.
        optionCursor = focusIndex;
        return key;
    }

    /**
     * recalcStats, with its results moved to the deltas this screen draws: the base computes crit
     * in luckDelta, and the buffTimers[0], [2], [3], [4], [5], [6] bonuses in speedDelta,
     * magicDelta, resistDelta, agilityDelta, evadeDelta and critDelta.
     */
    private void previewStats(short[] item) {
        recalcStats(item);
        hitDelta = speedDelta;
        dodgeDelta = agilityDelta;
        blockDelta = magicDelta;
        // Order matters: resistDelta is read into counterDelta before it is overwritten with
        // critDelta, and critDelta is overwritten only after that. Reordering these lines would
        // lose a value.
        counterDelta = resistDelta;
        pierceDelta = evadeDelta;
        resistDelta = critDelta;
        critDelta = luckDelta;
    }
}
