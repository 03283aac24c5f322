/*
 * Acts as the player's hero. It keeps the hero's progress and plays out the hero's actions in
 * battle. Experience, gold, souls, item stacks, worn and bagged equipment and the six skill slots
 * live in fields that the page screens also reach through the alias names that linkAliases sets.
 * onFrame takes an action or key code and turns it into turning, walking, attacks, event triggers,
 * special actions or skill casts, and it ticks the cooldowns and HUD timers. stepAhead moves the
 * hero along its facing or stops it at a unit. grantReward is the single path that adds or removes
 * every currency and item; addItem, useItem, healRandomMember and reset all use it, and its
 * messages wait in a queue of pairs that paint draws under the HUD bars.
 */
package game.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The hero unit. It calls Unit's setAction, loadHitBoxes, affectTargets and initBuffers directly,
 * and adds input handling, rewards, revival and the HUD painting on top.
 */
public final class CombatScreen extends Unit {
    /**
     * The GameScreen taken from game.screen in the constructor; its saveSlotsB flags, reviveCount,
     * icon vectors and spriteGroup are read throughout this class.
     */
    private GameScreen hero;
    /**
     * Only ever holds a SaveSlotMenu long enough to call saveGame, then it is set back to null.
     */
    private SaveSlotMenu revivePanel;
    /**
     * Frames left before each of the six skill slots recharges; onFrame counts them down, and a
     * cast sets them from the skill's column 2.
     */
    protected int[] cooldowns = new int[6];
    /**
     * Six slots, each holding a skillTable row or -1 for empty. Slots 0 to 3 cast on keys 49, 51,
     * 55 and 57 and slot 4 on key 42; paint shows slots 0 to 4.
     */
    protected byte[] skillIndices;
    /**
     * Lets onFrame count at most one combo step; onFrame clears it when it counts a step.
     */
    protected boolean turnAdvanced;
    /**
     * Bagged equipment as short[12] entries; grantReward's default kind appends and removes
     * entries here.
     */
    protected Vector buffs = new Vector();
    protected Vector effects2 = new Vector();
    protected short[][] grid = new short[8][12];
    /**
     * Rows of {id, type (1 item, 2 skill book), count up to 99, two table values}, filled in by
     * grantReward kinds 5 and 6.
     */
    protected short[][] inventory;
    /**
     * Material stacks in the same five-field form with type 3, one row per material, filled in by
     * grantReward kind 7.
     */
    protected short[][] storeItems;
    protected short[][] tools;
    protected short comboCount2;
    protected short[][] slots;
    protected short rank2;
    protected short[][] dataTable;
    protected short speed2;
    protected short partyOffset;
    protected short goldBonus;
    protected short maxCapacity = 8;
    protected short threshold = 35;
    protected short timer;
    protected short hitCounter = 0;
    protected short[][] map;
    /**
     * [0] is the experience gathered toward the next level, [1] is the amount that level needs; a
     * new game starts at {0, 100}.
     */
    protected int[] expBar = new int[]{0, 100};
    /**
     * Alternating entries: a String, then an int[]{y, colour}; showMessage appends both halves and
     * paint reads only the first pair.
     */
    protected Vector messages = new Vector();
    /**
     * Capped at 99999999 by grantReward and die; grantReward applies no lower bound, so a negative
     * value can take it below zero.
     */
    protected int gold;
    protected int souls;
    /**
     * Increased by one for each level gained in gainExperience.
     */
    protected short skillPoints;
    protected int[] counters = new int[5];
    /**
     * Drawn in two tones at the top right while flashTimer is above zero.
     */
    protected String title;
    protected String label;
    /**
     * Counts down one a frame in onFrame; title shows while it is positive.
     */
    protected byte flashTimer;
    protected short maxTime = 600;
    protected byte drainRate = 50;
    protected byte lastAction = -1;
    protected byte warningLevel = 0;
    /**
     * Row of skillTable2 last matched by chooseOffsets; a new game sets it back to 0.
     */
    protected byte selectedIndex = 0;
    /**
     * gainExperience adds four a level; the description on levelList covers the rest.
     */
    protected short points = 0;
    protected short[] levelList = new short[4];
    protected short pendingCount;
    protected short[] rewards = new short[4];
    protected boolean isBusy;
    protected boolean hidden;
    protected short hitCombo;
    protected byte mode;
    /**
     * Read by key 48 in onFrame: while it is 10 flight is refused, and in the trial a value of 0
     * lets flight start without item 2.
     */
    protected short foodLimit = 10;
    /**
     * Uses of key 35 left in the trial; see the key 35 case in onFrame.
     */
    protected short trialsLeft = 3;
    protected boolean hasRevive;
    protected short reviveCost;
    protected boolean hasShield;
    protected short shieldValue;
    protected boolean hasRest;
    protected short restValue;
    protected boolean elapsedTicks;
    protected short showClock;
    protected boolean hasBoost;
    protected short boostValue;
    protected boolean messageShown;
    protected short lastMessage;
    protected boolean hasTrap;
    protected short trapValue;
    protected boolean hasCharge;
    protected short chargeValue;
    protected byte wayIndex;
    protected short lastRoll;
    protected byte spawnCount;
    protected boolean isPaused;
    /**
     * Rows of {id, ?, ?, chosen flag}; chooseOffsets matches column 0 and sets column 3 to 1.
     */
    protected byte[][] skillTable2 = new byte[][]{{1, 5, 28, 2}, {12, 18, 13, 0}};
    Unit target;
    protected byte stage;
    protected boolean isLocked;
    protected boolean isFinished;

    // The screens, Unit and SkillEffect reach the hero's data under other names. linkAliases()
    // points every array name below at the current array and copies the offsets, so it runs
    // whenever an array is replaced (new game, initBuffers, load, loadUnitData, placeOnMap); after
    // MenuScreen has loaded a save, GameContext calls it too.
    // Unit.attrs (stats; [25] level, [4]/[6] mana, [7]/[8]/[9]/[24] the four attributes).
    protected short[] stats;
    // Unit.attrsHealth ([0] health, [1] maximum).
    protected int[] hp, health, rangeValues, derived;
    // Unit.state ([0], [1] cell, [9] facing).
    protected byte[] position;
    // Unit.buffTimers: [0..7] the percent bonuses of the worn gear (0 crit, 1 evasion, 4 piercing).
    protected short[] bonus, bonusRates;
    // Unit.skillTable (row = skill, [1] its level).
    protected byte[][] skills, bonuses, bonusTable;
    // Unit.critChance.
    protected byte mainStat, speedBase;
    // grid: the 8 worn pieces, 12 fields each ([0] item id + 1, [4] enchant, [5..] gems).
    protected short[][] equipSlots, equipped, unitData, equipment;
    // inventory: stacks of consumables, gems and (from partyOffset on) skill books.
    protected short[][] bagItems;
    // buffs: the equipment pieces in the bag; effects2: the pieces in the warehouse.
    protected Vector equipBag, itemList, equipStore;
    // dataTable: the known recipes, 6 fields each.
    protected short[][] skillSlots;
    // levelList: attribute points spent on each of the 4 attributes (points: still to spend).
    protected short[] spentPoints;
    // partyOffset: inventory row of skill book 0.
    protected short skillBase, materialOffset;
    // goldBonus: added to a 1-based enchant or gem id (less 1) to give its item table row.
    protected short equipIndex, enchantOffset, weaponBase, armorBase, unitBonus, accessoryBase;
    // EquipScreen's lists of the materials, gems and refine stones that fit the open popup
    // ({item, count, inventory row} each) and their lengths.
    protected short[][] gemList, materialList, refineList;
    protected short gemCount, materialCount, refineCount;
    // The hero's animations: element 1 is its idle sequence facing down (frames[0]).
    protected Vector portrait = new Vector();

    // Bag slots in use (equipment pieces plus non-empty stacks) and the bag size.
    protected short activeCount;
    protected short maxActive = 35;
    // Info on the enemy the hero last hit: [0] max health, [1] health, [2] level, [3] side, [4] kind.
    protected int[] foeStats = new int[5];
    // Name of the last normal enemy hit and of the boss; how long the names and health bars show.
    protected String foeName = "", bossName = "";
    protected short foeNameTicks, foeNameTime = 60, bossNameTime = 100;
    // Frames left before the hit combo (hitCombo, drawn as "@n") drops back to 0.
    protected short hitComboTimer;
    // Side step direction asked for when the hero walks into a unit (-1: none).
    protected byte sideStep = -1;
    // Set to 10 when a critical hit splash starts on an enemy.
    protected byte critSplash;
    // While an in-game page is open, the selected unit is hidden unless exitRequested.
    protected boolean saveMode, exitRequested;
    // The pages' input locks: while set they ignore taps; GameContext sets them while a guide runs.
    protected boolean busy, paused, locked, players, hintOneActive;
    // Set to 200 on a revive.
    protected int healValue;
    // The unit that shows the hero's cast animation (action 2).
    protected Unit castEffect;
    // The guided tutorials GameScreen plays: whether each runs, and its frame counter.
    protected boolean skillGuide, craftGuide, itemGuide, enchantGuide, refineGuide, attributeGuide, arenaGuide,
            spiritGuide;
    protected int skillGuideTick, craftGuideTick, itemGuideTick, enchantGuideTick, refineGuideTick,
            attributeGuideTick, arenaGuideTick, spiritGuideTick;

    /**
     * hero has to be set before initBuffers runs. castEffect is a separate Unit with its own
     * buffers (initBuffers(false)) so that it can play the cast animation apart from the hero.
     */
    public CombatScreen(GameContext game) {
        super(game);
        hero = game.screen;
        this.timer = 32000;
        initBuffers(true);
        this.castEffect = new Unit(game);
        this.castEffect.initBuffers(false);
    }

    /** Points the other names of the hero's data at the current arrays and values. */
    void linkAliases() {
        // Array aliases share the one object, so writes through any name show in all of them. The
        // short and byte copies below are snapshots and go stale until this runs again.
        stats = attrs;
        hp = health = rangeValues = derived = attrsHealth;
        position = state;
        bonus = bonusRates = buffTimers;
        skills = bonuses = bonusTable = skillTable;
        // critChance is copied by value here; a later change to it is not seen through mainStat or
        // speedBase until linkAliases runs again.
        mainStat = speedBase = critChance;
        equipSlots = equipped = unitData = equipment = grid;
        bagItems = inventory;
        equipBag = itemList = buffs;
        equipStore = effects2;
        skillSlots = dataTable;
        spentPoints = levelList;
        skillBase = materialOffset = partyOffset;
        equipIndex = enchantOffset = weaponBase = armorBase = unitBonus = accessoryBase = goldBonus;
        // Element 0 is an empty placeholder so that frames[0] lands at index 1, which is where the
        // readers of portrait look.
        portrait.removeAllElements();
        if (frames != null && frames.length > 0) {
            portrait.addElement(new short[0]);
            portrait.addElement(frames[0]);
        }
        // Counts equipment pieces plus every inventory row with a positive count; material stacks
        // are not counted. Three bagged pieces and two non-empty stacks give 5.
        if (inventory != null && buffs != null) {
            activeCount = (short) buffs.size();
            for (int i = 0; i < inventory.length; i++) {
                if (inventory[i][2] > 0) {
                    activeCount++;
                }
            }
        }
    }

    /** Adds or removes count of an item (the kinds of grantReward). */
    final boolean addItem(int value, int kind, int count, boolean notify) {
        // Same argument order as grantReward: value (id or amount), then kind, count and whether
        // to show a message.
        return grantReward(value, kind, count, notify);
    }

    final void gainExp(int amount, boolean raw) {
        gainExperience(amount, raw);
    }

    /** Ends the hero's cast action (action 2): the cast unit idles; tickUnit then hides it and idles the hero. */
    final void endCast() {
        // Action 0 keeps the cast unit's current state[9] and state[11], so only the action
        // changes.
        this.castEffect.setAction(this.castEffect.state[9], this.castEffect.state[11], 0);
    }

    final void gainExperience(int amount, boolean raw) {
        if (!raw) {
            // Rewards that are not raw are multiplied by saveSlotsB[1] + 1: 50 experience with
            // saveSlotsB[1] at 1 adds 100.
            this.expBar[0] += amount * (hero.saveSlotsB[1] + 1);
        } else {
            this.expBar[0] += amount;
        }

        // Looping lets one large gain raise several levels. The threshold never drops below 100,
        // so the loop always ends.
        while (this.expBar[0] >= this.expBar[1]) {
            // At level 99 the leftover experience is zeroed, so the bar stays empty and the loop
            // exits.
            if (this.attrs[25] < 99) {
                this.expBar[0] -= this.expBar[1];
                // The next threshold is the old one plus level squared plus 100, read before
                // loadUnitData raises attrs[25]. From level 3 with threshold 300, the next threshold
                // is 300 + 9 + 100 = 409.
                this.expBar[1] = this.expBar[1] + this.attrs[25] * this.attrs[25] + 100;
                // Raises the level by one and reloads the unit's data. The arrays can be replaced
                // here, which the alias note above covers.
                loadUnitData(this.attrs[25] + 1, 1, true);
                // Stores the frame count of the action sequence picked through
                // world.unitIndex[0][1].
                this.state[47] = (byte) world.screen.actionFrames[world.unitIndex[0][1]][1].length;
                world.combat.skillPoints++;
                // Four attribute points a level, one for each attribute of the character page (HelpPanel).
                this.points += 4;
                // The new level is shown between two text table entries through the message queue.
                showMessage(world.strings[99] + this.attrs[25] + world.strings[100]);
            } else {
                this.expBar[0] = 0;
            }
        }
    }

    final void reset() {
        // A new game: an empty stack for every item table row (consumables and gems, at least the
        // 8 potions the HUD counts) followed by one per skill book, one per material, an empty
        // bag and no known recipe.
        this.partyOffset = (short) Math.max(this.hero.petIcons.size() / 2 - 1, 8);
        // One row for each consumable up to partyOffset, then one for each skill book; each icon
        // vector seems to hold two elements per entry plus two extra, hence size / 2 - 1.
        this.inventory = new short[this.partyOffset + Math.max(this.hero.skillIcons.size() / 2 - 1, 0)][5];
        this.storeItems = new short[Math.max(this.hero.chatIcons.size() / 2 - 1, 0)][5];
        this.dataTable = new short[0][6];
        this.buffs.removeAllElements();
        // Must run right after the arrays above are replaced, or bagItems, skillBase and the other
        // aliases keep pointing at the old game's data.
        linkAliases();
        // Skill level 0 marks every skill as unlearned for the new game.
        for (int i = 0; i < world.combat.skillTable.length; i++) {
            world.combat.skillTable[i][1] = 0;
        }

        // Clears the percent bonuses of the gear and the timed effects alike.
        for (int i = 0; i < this.buffTimers.length; i++) {
            this.buffTimers[i] = 0;
        }

        this.attrs[12] = 0;
        this.attrs[23] = 0;
        this.skillIndices = new byte[6];
        this.counters = new int[5];
        // state[13] is set to 1 before loadUnitData builds the level 1 unit.
        this.state[13] = 1;
        // loadUnitData runs after skillIndices and counters are recreated but before the slots are
        // filled in. The order leaves loadUnitData with a blank skill set.
        loadUnitData(1, world.heroClass, false);

        this.hitCounter = 0;
        this.skillIndices[0] = -1;
        // Starting slots 1–3 hold skills 3–5, offset by 10 per hero. Hero 1 gives
        // 13, 14 and 15. The -1 entries mark empty slots, which every slot loop skips.
        this.skillIndices[1] = (byte) (3 + 10 * world.heroClass);
        this.skillIndices[2] = (byte) (4 + 10 * world.heroClass);
        this.skillIndices[3] = (byte) (5 + 10 * world.heroClass);
        this.skillIndices[4] = -1;
        this.skillIndices[5] = -1;
        this.selectedIndex = 0;
        this.expBar[0] = 0;
        this.expBar[1] = 100;
        // Starts the hero with ten each of item rows 0 and 4, silently. Kind 6 goes through
        // inventoryMenu.canAdd, so the grant can still be refused.
        grantReward(0, 6, 10, false);
        grantReward(4, 6, 10, false);
    }

    final void chooseOffsets(int id) {
        // Linear search on column 0. Only the first match is marked chosen and selected; an id
        // with no match changes nothing. Id 12 picks row 1.
        for (int i = 0; i < this.skillTable2.length; i++) {
            if (id == this.skillTable2[i][0]) {
                this.skillTable2[i][3] = 1;
                this.selectedIndex = (byte) i;
                return;
            }
        }
    }

    final void die() {
        // These resets run whether the hero is revived or the game ends: pending loot and its
        // target are cleared first.
        world.battleActive = true;
        this.hero.closeRequested = false;
        world.pendingLoot = 0;
        world.pendingX = 0;
        world.pendingY = 0;
        world.pendingTarget = null;
        knockedDown = false;
        // The game ends at once only when the full version is active (saveSlotsB[6] != 0), no
        // revives are left and item 1 is not owned. This return skips the health restore at the
        // bottom.
        if (this.hero.saveSlotsB[6] != 0 && this.hero.reviveCount <= 0 && !world.hasItem(1)) {
            MessageBox.getInstance(world).showDialog("Trò chơi thất bại", (String[])null, 2);
            world.gameOver = true;
            return;
        }

        this.hero.closeRequested = false;
        // Every path from here idles the hero in place, leaves battle mode and sets the revive
        // heal value.
        setAction(this.state[9], this.state[11], 0);
        world.battleActive = false;
        world.combat.healValue = 200;
        // The trial version (saveSlotsB[6] == 0) always revives for free.
        if (this.hero.saveSlotsB[6] == 0) {
            MessageBox.getInstance(world).showDialog("Không cần bận tâm? Hiện tại chơi thử ưu đãi, bạn được hồi sinh miễn phí.", (String[])null, 2);
        } else if (this.hero.reviveCount > 0) {
            // With revives left, the player is asked: yes uses one and saves, no ends the game. In
            // both cases the restore after this chain still runs.
            if (MessageBox.getInstance(world).confirm("Ngài còn có " + this.hero.reviveCount + "Còn 1 cơ hội hồi sinh, có sử dụng không?", 0)) {
                this.hero.reviveCount--;
                this.revivePanel = new SaveSlotMenu(world);
                this.revivePanel.saveGame();
                this.revivePanel = null;
            } else {
                MessageBox.getInstance(world).showDialog("Trò chơi thất bại", (String[])null, 2);
                world.gameOver = true;
            }
        } else {
            // Reached only when the full version has no revives left but owns item 1 (the first
            // check failed). Revives are refilled to 2, 10000 gold is added under the cap, and the
            // game is saved and autosaved.
            this.hero.reviveCount = 2;
            world.combat.gold += 10000;
            if (world.combat.gold > 99999999) {
                world.combat.gold = 99999999;
            }

            this.revivePanel = new SaveSlotMenu(world);
            this.revivePanel.saveGame();
            this.revivePanel = null;
            this.hero.autoSave();
        }

        // The restore: queued effects are dropped and buffTimers[8..13] are zeroed, while the worn
        // gear's bonuses in [0..7] stay. Health and mana are then set to their maximums.
        this.pendingEffects.removeAllElements();

        for (int i = 0; i < 6; i++) {
            this.buffTimers[i + 8] = 0;
        }

        this.state[43] = 0;
        // state[75] and state[22] go back to the values kept in state[31] and state[32].
        this.state[75] = this.state[31];
        this.state[22] = this.state[32];
        this.attrsHealth[0] = this.attrsHealth[1];
        this.attrs[4] = this.attrs[6];
    }

    /**
     * kind selects the store: 4 is gold, 5 is skill items offset by partyOffset, 6 is inventory
     * items, 7 is materials (storeItems), 8 is souls, and any other kind adds or removes a buff entry. A false
     * return means the inventory menu refused the addition. Every other path returns true,
     * including when a stack is clamped.
     */
    final boolean grantReward(int value, int kind, int count, boolean notify) {
        // A one-element holder that readVectorValue fills with the entry's text; only the part
        // before the first '/' is shown.
        String[] names = new String[]{""};
        if (kind == 4) {
            // A negative value subtracts gold; only the upper cap is enforced.
            this.gold += value;
            if (this.gold > 99999999) {
                this.gold = 99999999;
            }

            if (value < 0) {
                if (notify) {
                    showMessage("Mất đi" + world.strings[41] + -value);
                }
            } else if (notify) {
                showMessage("Đạt được " + world.strings[41] + value);
            }

            // Flags 5 to 9 are raised after any gold change, whatever its sign.
            world.setFlag(5, true);
            world.setFlag(6, true);
            world.setFlag(7, true);
            world.setFlag(8, true);
            world.setFlag(9, true);
        } else if (kind == 5) {
            // Skill books use row value + partyOffset. A stack that would pass 99 is set to 99
            // without any canAdd check and still returns true: 90 held plus 20 gives 99.
            if (this.inventory[value + world.combat.partyOffset][2] + count > 99) {
                this.inventory[value + world.combat.partyOffset][2] = 99;
                if (notify) {
                    showMessage(world.strings[40]);
                }
            } else {
                // inventoryMenu.canAdd decides about the stack using the book's column 2 value; a
                // refusal returns false before the row is touched.
                if (!world.inventoryMenu.canAdd(
                        value + world.combat.partyOffset,
                        GameScreen.readVectorValue(this.hero.skillIcons, value, 2, 0, null, false),
                        count,
                        false
                )) {
                    if (notify) {
                        showMessage(world.strings[39]);
                    }
                    return false;
                }

                // Fills every field of the row each time, so an empty row becomes a valid type 2
                // stack on its first grant.
                this.inventory[value + world.combat.partyOffset][0] = (short) (value + world.combat.partyOffset);
                this.inventory[value + world.combat.partyOffset][1] = 2;
                this.inventory[value + world.combat.partyOffset][2] += count;
                this.inventory[value + world.combat.partyOffset][3] = (short) GameScreen.readVectorValue(this.hero.skillIcons, value, 2, 0, null, false);
                this.inventory[value + world.combat.partyOffset][4] = (short) GameScreen.readVectorValue(this.hero.skillIcons, value, 6, 0, null, false);
                GameScreen.readVectorValue(world.screen.skillIcons, value, 0, 0, names, false);
                names[0] = GameScreen.splitString(names[0], '/')[0];
                // A negative count takes books away through the same add (the row gets count
                // added) and only changes the message.
                if (count < 0) {
                    if (notify) {
                        showMessage("Mất đi" + names[0] + " X" + -count);
                    }
                } else {
                    // Only gains, including a count of 0, advance collection quests.
                    updateQuestProgress(value, count);
                    if (notify) {
                        showMessage("Đạt được " + names[0] + " X" + count);
                    }
                }
            }
        } else if (kind == 6) {
            // Consumables and gems use the row equal to value, with the same 99 clamp and canAdd
            // check. Their table values come from petIcons columns 1 and 14 and their type is 1.
            if (this.inventory[value][2] + count > 99) {
                this.inventory[value][2] = 99;
                if (notify) {
                    showMessage(world.strings[40]);
                }
            } else {
                if (!world.inventoryMenu.canAdd(
                        value,
                        GameScreen.readVectorValue(this.hero.petIcons, value, 1, 0, null, false),
                        count,
                        false
                )) {
                    if (notify) {
                        showMessage(world.strings[39]);
                    }
                    return false;
                }

                this.inventory[value][0] = (short) value;
                this.inventory[value][1] = 1;
                this.inventory[value][2] += count;
                this.inventory[value][3] = (short) GameScreen.readVectorValue(this.hero.petIcons, value, 1, 0, null, false);
                this.inventory[value][4] = (short) GameScreen.readVectorValue(this.hero.petIcons, value, 14, 0, null, false);
                GameScreen.readVectorValue(world.screen.petIcons, value, 0, 0, names, false);
                names[0] = GameScreen.splitString(names[0], '/')[0];
                if (count < 0) {
                    if (notify) {
                        showMessage("Mất đi" + names[0] + " X" + -count);
                    }
                } else if (notify) {
                    showMessage("Đạt được " + names[0] + " X" + count);
                }
            }
        } else if (kind == 7) {
            // Materials skip inventoryMenu.canAdd entirely; only the 99 clamp applies. Type 3,
            // with chatIcons columns 1 and 10.
            if (this.storeItems[value][2] + count > 99) {
                this.storeItems[value][2] = 99;
                if (notify) {
                    showMessage(world.strings[40]);
                }
            } else {
                this.storeItems[value][0] = (short) value;
                this.storeItems[value][1] = 3;
                this.storeItems[value][2] += count;
                this.storeItems[value][3] = (short) GameScreen.readVectorValue(this.hero.chatIcons, value, 1, 0, null, false);
                this.storeItems[value][4] = (short) GameScreen.readVectorValue(this.hero.chatIcons, value, 10, 0, null, false);
                GameScreen.readVectorValue(world.screen.chatIcons, value, 0, 0, names, false);
                names[0] = GameScreen.splitString(names[0], '/')[0];
                if (count < 0) {
                    if (notify) {
                        showMessage("Mất đi" + names[0] + " X" + -count);
                    }
                } else if (notify) {
                    showMessage("Đạt được " + names[0] + " X" + count);
                }
            }
        } else if (kind == 8) {
            // Same rules as gold: upper cap only, and flag 19 is raised on any change.
            this.souls += value;
            if (this.souls > 99999999) {
                this.souls = 99999999;
            }

            if (value < 0) {
                if (notify) {
                    showMessage("Mất đi hồn" + -value);
                }
            } else if (notify) {
                showMessage("Đạt được hồn " + value);
            }

            world.setFlag(19, true);
        } else {
            // Any other kind is treated as equipment. canAdd is asked with type 1 whatever the
            // kind is.
            if (!world.inventoryMenu.canAdd(value, 1, count, false)) {
                if (notify) {
                    showMessage(world.strings[39]);
                }

                return false;
            }

            GameScreen.readVectorValue(world.screen.uiFrame, value, 0, 0, names, false);
            names[0] = GameScreen.splitString(names[0], '/')[0];
            if (count < 0) {
                // A removal drops the first entry whose [0] is value and [1] is kind, and only
                // that one, however large -count is. Entries added below always have [1] = 0, so
                // only kind 0 removals find them.
                for (int i = 0; i < this.buffs.size(); i++) {
                    short[] entry = (short[]) this.buffs.elementAt(i);
                    if (value == entry[0] && kind == entry[1]) {
                        this.buffs.removeElementAt(i);
                        break;
                    }
                }

                if (notify) {
                    showMessage("Mất đi" + names[0] + " X" + -count);
                }

                return true;
            }

            // One new piece is appended whatever count is. [2] is 1, [3], [10] and [11] come from
            // uiFrame columns 1, 14 and 22, and the enchant and gem fields start at 0.
            short[] entry = new short[12];
            entry[0] = (short)value;
            entry[1] = 0;
            entry[2] = 1;
            entry[3] = (short) GameScreen.readVectorValue(this.hero.uiFrame, value, 1, 0, null, false);
            entry[4] = 0;
            entry[5] = 0;
            entry[6] = 0;
            entry[7] = 0;
            entry[8] = 0;
            entry[9] = 0;
            entry[10] = (short) GameScreen.readVectorValue(this.hero.uiFrame, value, 14, 0, null, false);
            entry[11] = (short) GameScreen.readVectorValue(this.hero.uiFrame, value, 22, 0, null, false);
            this.buffs.addElement(entry);
            if (notify) {
                showMessage("Đạt được " + names[0] + " X" + count);
            }
        }

        return true;
    }

    // messages are stored as pairs: the text followed by its position and colour
    private void showMessage(String text) {
        // Clearing messageShown lets paint draw the queue again.
        world.messageShown = false;
        // A new "cannot add" text (strings[39]) is dropped while the text two elements from the
        // end equals it. Because messages are stored as pairs, that element is the last
        // message's text, so repeated rejections do not pile up.
        if (this.messages.size() > 1 && world.strings[39].equals(text) && world.strings[39].equals(this.messages.elementAt(this.messages.size() - 2).toString())) {
            return;
        }

        // Each new pair sits one line below the pairs already queued: with screenHeight 320, two
        // queued pairs and lineHeight 20, y is 290 + 40 = 330. The first message into an empty
        // queue gets exactly screenHeight - 30, the line paint requires. 16777215 is white.
        int[] position = new int[]{GameScreen.screenHeight - 30 + this.messages.size() / 2 * this.hero.lineHeight, 16777215};
        this.messages.addElement(text);
        this.messages.addElement(position);
    }

    final boolean useItem(int id) {
        // The item's use kind comes from petIcons column 1; kinds other than 9, 10, 14 and 15 do
        // nothing but still reach the flags and return true.
        int kind = GameScreen.readVectorValue(world.screen.petIcons, id, 1, 0, null, false);
        if (kind == 9) {
            // Refused at full health with a dialog and false. This method never removes the item
            // itself, so the caller decides what happens to the item after a refusal.
            if (this.attrsHealth[0] == this.attrsHealth[1]) {
                MessageBox.getInstance(world).showDialog("Mãn Huyết không cách nào sử dụng tễ thuốc", null, 2);
                return false;
            }

            // Heals column 3 times 10, capped at the maximum: a value of 15 restores 150.
            int heal = GameScreen.readVectorValue(world.screen.petIcons, id, 3, 0, null, false) * 10;
            this.attrsHealth[0] += heal;
            if (this.attrsHealth[0] > this.attrsHealth[1]) {
                this.attrsHealth[0] = this.attrsHealth[1];
            }

            world.healCount++;
        } else if (kind == 10) {
            // The mana potion works the same way as the health potion, on attrs[4] against the
            // maximum in attrs[6].
            if (this.attrs[4] == this.attrs[6]) {
                MessageBox.getInstance(world).showDialog("Mãn Lam không cách nào sử dụng tễ thuốc", null, 2);
                return false;
            }

            int heal = GameScreen.readVectorValue(world.screen.petIcons, id, 3, 0, null, false) * 10;
            this.attrs[4] += heal;
            if (this.attrs[4] > this.attrs[6]) {
                this.attrs[4] = this.attrs[6];
            }

            world.manaCount++;
        } else if (kind == 14) {
            // A grab bag: each of three slots reads {type, payload, chance} from columns slot*3+2
            // to slot*3+4. It pays out when its type is non-zero and a roll of 0 to 99 is below
            // chance, so a chance of 30 pays about 30% of the time.
            Vector results = new Vector();
            String[] names = new String[]{""};

            for (int slot = 0; slot < 3; slot++) {
                int typeCode = GameScreen.readVectorValue(world.screen.petIcons, id, slot * 3 + 2, 0, null, false);
                int chance = GameScreen.readVectorValue(world.screen.petIcons, id, slot * 3 + 4, 0, null, false);
                int roll = world.randomInt(100);
                if (typeCode == 0 || roll >= chance) {
                    continue;
                }

                int payload = GameScreen.readVectorValue(world.screen.petIcons, id, slot * 3 + 3, 0, null, false);
                // One count of 1 to 3 per slot is shared by the kinds that use it; equipment
                // always gives one piece and gold ignores it.
                int count = world.randomInt(3) + 1;
                switch (typeCode) {
                    case 1: {
                        grantReward(payload, 0, 1, false);
                        GameScreen.readVectorValue(world.screen.uiFrame, payload, 0, 0, names, false);
                        names[0] = GameScreen.splitString(names[0], '/')[0];
                        results.addElement(String.valueOf(new StringBuffer().append(names[0]).append(" X").append(1)));
                        break;
                    }
                    case 2: {
                        Vector candidates = new Vector();

                        // Skill books qualify when column 4 has the payload's tens digit, and also
                        // its units digit unless that is 0. Payload 20 takes any type from 20 to
                        // 29, while 23 takes only type 23.
                        for (int j = 0; j <= this.hero.skillIcons.size() / 2 - 2; j++) {
                            int candidateType;
                            if ((candidateType = GameScreen.readVectorValue(this.hero.skillIcons, j, 4, 0, null, false)) / 10 != payload / 10) {
                                continue;
                            }

                            if (payload % 10 == 0) {
                                candidates.addElement(String.valueOf(new StringBuffer(String.valueOf(j))));
                                continue;
                            }

                            if (candidateType % 10 == payload % 10) {
                                candidates.addElement(String.valueOf(new StringBuffer(String.valueOf(j))));
                            }
                        }

                        if (candidates.size() > 0) {
                            // Candidates are stored as decimal strings and parsed back. The byte
                            // cast limits the usable book index to 127.
                            byte pick = (byte) Integer.parseInt(candidates.elementAt((byte) world.randomInt(candidates.size())).toString());
                            grantReward(pick, 5, count, false);
                            GameScreen.readVectorValue(world.screen.skillIcons, pick, 0, 0, names, false);
                            names[0] = GameScreen.splitString(names[0], '/')[0];
                            results.addElement(String.valueOf(new StringBuffer().append(names[0]).append(" X").append(count)));
                        }
                        break;
                    }
                    case 3: {
                        grantReward(payload, 6, count, false);
                        GameScreen.readVectorValue(world.screen.petIcons, payload, 0, 0, names, false);
                        names[0] = GameScreen.splitString(names[0], '/')[0];
                        results.addElement(String.valueOf(new StringBuffer().append(names[0]).append(" X").append(count)));
                        break;
                    }
                    case 4: {
                        // Gold varies by -20 to +20 percent, with integer division: payload 1000
                        // with a spread of -15 gives 1000 - 150 = 850.
                        int spread = world.randomInt(41) - 20;
                        grantReward(payload + payload * spread / 100, 4, 0, false);
                        results.addElement("Tiền tài " + (payload + payload * spread / 100));
                        break;
                    }
                    case 5: {
                        grantReward(payload, 7, count, false);
                        GameScreen.readVectorValue(world.screen.chatIcons, payload, 0, 0, names, false);
                        names[0] = GameScreen.splitString(names[0], '/')[0];
                        results.addElement(String.valueOf(new StringBuffer().append(names[0]).append(" X").append(count)));
                        break;
                    }

                }
            }

            // Up to three results are joined with commas into a single dialog; an empty result
            // gets a dialog of its own.
            if (results.size() > 0) {
                String second = "", third = "";
                String first = results.elementAt(0).toString();
                if (results.size() > 1) {
                    second = String.valueOf(new StringBuffer(",").append(results.elementAt(1).toString()));
                }

                if (results.size() > 2) {
                    third = String.valueOf(new StringBuffer(",").append(results.elementAt(2).toString()));
                }

                MessageBox.getInstance(world).showDialog("Chúc mừng ngươi đã lấy được " + first + second + third, null, 2);
            } else {
                MessageBox.getInstance(world).showDialog("Phúc trong túi thật là làm không đến, chúc ngài khỏe vận", null, 2);
            }
        } else if (kind == 15) {
            // Resets the shared InventoryMenu.dragIndex, then passes columns 2 to 5 straight to
            // world.activate.
            InventoryMenu.dragIndex = 0;
            int value2 = GameScreen.readVectorValue(world.screen.petIcons, id, 2, 0, null, false);
            int value3 = GameScreen.readVectorValue(world.screen.petIcons, id, 3, 0, null, false);
            int value4 = GameScreen.readVectorValue(world.screen.petIcons, id, 4, 0, null, false);
            int value5 = GameScreen.readVectorValue(world.screen.petIcons, id, 5, 0, null, false);
            world.activate(value2, value3, value4, value5);
        }

        // Flags 17 and 18 are raised for every use that gets here, including unknown kinds.
        world.setFlag(17, true);
        world.setFlag(18, true);
        return true;
    }

    final boolean canAfford(int kind, int id, int cost) {
        // Kind 0 checks gold in hundreds: a cost of 5 needs 500 gold.
        if (kind == 0) {
            if (world.combat.gold >= cost * 100) {
                return true;
            }
        } else if (kind == 1) {
            // Kinds 1 and 2 count the item with different countItem flags. Any other kind counts
            // the skill book row id + partyOffset.
            if (world.countItem(id, true, true) >= cost) {
                return true;
            }
        } else if (kind == 2) {
            if (world.countItem(id, false, false) >= cost) {
                return true;
            }
        } else if (world.countItem(id + world.combat.partyOffset, false, false) >= cost) {
            return true;
        }

        return false;
    }

    private boolean hasSkillBonus(int index) {
        // Skills 0, 1, 10, 11, 20 and 21, the first two of each block of ten, never get the bonus.
        // Every other skill gets it whenever buffed is set, and the bonus halves its cooldown.
        if( index == 0 || index == 1
        ||  index == 10|| index == 11
        ||  index == 20|| index == 21)
            return false;
        return this.buffed;
    }

    final void onFrame(int action, boolean flag, int code) {
        if (this.flashTimer > 0) {
            this.flashTimer--;
        }

        // When the combo timer runs out, the combo drops to 0 and redraw bit 1 repaints the HUD
        // counter.
        if (this.hitComboTimer > 0 && --this.hitComboTimer == 0) {
            this.hitCombo = 0;
            world.redrawFlags |= 1;
        }
        if (this.foeNameTicks > 0 && --this.foeNameTicks == 0) {
            world.redrawFlags |= 1;
        }

        for (int slot = 0; slot < 6; slot++) {
            // The cooldown counts down one a frame (the HUD arc shrinks with it).
            if (this.cooldowns[slot] > 0) {
                this.cooldowns[slot]--;
            }
            // Column 4 is the skill's charge and column 2 its full value. A cast sets the charge
            // to 0, and it is refilled in one step once the slot's cooldown reaches 0.
            if (this.skillIndices[slot] >= 0 && skillTable[this.skillIndices[slot]][4] < skillTable[this.skillIndices[slot]][2] && this.cooldowns[slot] == 0) {
                skillTable[this.skillIndices[slot]][4] = skillTable[this.skillIndices[slot]][2];
            }
        }

        // No action and no key code means no input this frame. With flag set, a hero in any action
        // but 0 or 12 goes back to idle (0), or to 12 in auto mode.
        if (action == 0 && code == 0) {
            world.redrawFlags |= 1;
            if (flag && this.state[10] != 0 && this.state[10] != 12) {
                if (AutoBattler.autoMode) {
                    setAction(this.state[9], this.state[11], 12);
                } else {
                    setAction(this.state[9], this.state[11], 0);
                }
            }

            // Action 11 marks the unit dirty, which makes the next stepAhead stand still and
            // switch to action 12.
            if (this.state[10] == 11) {
                dirty = true;
                return;
            }
        } else if (this.state[10] != 8 && this.state[10] != 5) {
            int dir = -1;
            int actionTaken = 0;
            if (code != 0) {
                // A raw key code replaces the action passed in. The positive cases below are the
                // MIDP codes for '0' to '9' (48 to 57), '*' (42) and '#' (35).
                action = world.keyToAction(code);
            }

            switch (action) {
                case -5:
                case 53: {
                    // Looks one step of state[22] ahead along the facing state[9].
                    short[] tile = world.moveStep(this.attrs[0], this.attrs[1], this.state[22], this.state[9]);
                    short tileX = tile[0];
                    short tileY = tile[1];
                    Unit found = world.findUnitAt(tileX, tileY, this, true, null, 3);
                    // A unit carrying a TALK trigger on the tile ahead triggers its event and does
                    // not attack.
                    if (found != null && found != this && found.frames != null && found.hasTrigger(BattleListener.TALK)) {
                        BattleListener listener = new BattleListener(
                                found.state[8],
                                BattleListener.TALK,
                                world.scriptStage(-1, found.state[8], 0, false),
                                found
                        );
                        world.pendingEvents.addElement(listener);
                        world.screen.transitionState = 4;
                        world.runCommand(0, 19, true);
                        break;
                    }
                    // getTeam is false only when runCommand answers 52; otherwise the attack goes
                    // ahead through actionTaken below.
                    if (getTeam()) {
                        actionTaken = 1;
                    }
                    this.hero.clearButtons();
                    break;
                }
                case -4:
                case 54:
                    if (canSteer(this.state[10])) {
                        dir = 1;
                    }
                    break;
                case -3:
                case 52:
                    if (canSteer(this.state[10])) {
                        dir = 3;
                    }
                    break;
                case -2:
                case 56:
                    if (canSteer(this.state[10])) {
                        dir = 0;
                    }
                    break;
                case -1:
                case 50:
                    if (canSteer(this.state[10])) {
                        dir = 2;
                    }
                    break;
                case 35:
                    // In the trial (saveSlotsB[6] == 0) with no uses left, a dialog is shown. The
                    // effect then plays if uses remain, or if the full version (saveSlotsB[6] ==
                    // 1) owns item 10. Each play spends a use, clamped at 0 so the full version
                    // never goes negative.
                    if (getTeam()) {
                        if (this.hero.saveSlotsB[6] == 0 && this.trialsLeft <= 0) {
                            MessageBox.getInstance(world).showDialog("Miễn phí dùng thử số lần đã sử dụng hết, thỉnh Kích hoạt bản chính sau mua sắm sử dụng", (String[])null, 2);
                        }

                        if (this.trialsLeft > 0 || this.hero.saveSlotsB[6] == 1 && world.hasItem(10)) {
                            this.trialsLeft--;
                            if (this.trialsLeft < 0) {
                                this.trialsLeft = 0;
                            }

                            // The effect is queued at the screen centre shifted by viewOffset[6]
                            // and [7], with this hero as its source.
                            world.effects.enqueueAttack(
                                    GameScreen.screenWidth / 2 - world.viewOffset[6],
                                    GameScreen.screenHeight / 2 - world.viewOffset[7],
                                    0,
                                    46,
                                    46,
                                    this
                            );
                        }
                    }

                    world.redrawFlags |= 1;
                    this.hero.resetInput();
                    this.hero.resetPointer();
                    this.hero.clearButtons();
                    break;
                case 42:
                    // A slot casts only when it is filled, fully charged and mana covers
                    // skillCost. If castSkill returns false, no mana is spent and no cooldown
                    // starts.
                    if (this.skillIndices[4] >= 0 && skillTable[this.skillIndices[4]][4] >= skillTable[this.skillIndices[4]][2] && this.attrs[4] >= skillCost(this.skillIndices[4])) {
                        if (world.inventoryMenu.castSkill(this, skillTable[this.skillIndices[4]], this.state[9], 0)) {
                            this.state[44] = this.skillIndices[4];
                            this.attrs[4] -= skillCost(this.skillIndices[4]);
                            // Cooldown frames are column 2, less half of it with the bonus, times
                            // 1000 / 40 (25 per unit): a value of 4 gives 100 frames, or 50 with
                            // the bonus.
                            this.cooldowns[4] = (skillTable[this.skillIndices[4]][2] - (this.hasSkillBonus(this.skillIndices[4]) ? skillTable[this.skillIndices[4]][2] / 2 : 0)) * 1000 / 40;
                            skillTable[this.skillIndices[4]][4] = 0;
                        }
                    }

                    world.redrawFlags |= 1;
                    this.hero.resetInput();
                    this.hero.resetPointer();
                    this.hero.clearButtons();
                    break;
                case 48:
                    // Flight is refused while foodLimit is 10. Once saveSlotsB[7] is 1, flight
                    // always starts. Before that, auto mode or a trial with foodLimit 0 also
                    // starts it; any other case needs item 2, which unlocks flight and saves
                    // without flying on this press.
                    if (this.foodLimit != 10) {
                        if (this.hero.saveSlotsB[7] != 1) {
                            if (!AutoBattler.autoMode && (this.hero.saveSlotsB[6] != 0 || this.foodLimit != 0)) {
                                if (world.hasItem(2)) {
                                    this.hero.saveSlotsB[7] = 1;
                                    this.revivePanel = new SaveSlotMenu(world);
                                    this.revivePanel.saveGame();
                                    this.revivePanel = null;
                                    this.hero.autoSave();
                                    MessageBox.getInstance(world).showDialog(world.strings[104], (String[])null, 2);
                                }
                            } else {
                                world.inventoryMenu.startFlight(this.state[9]);
                            }
                        } else {
                            world.inventoryMenu.startFlight(this.state[9]);
                        }
                    } else {
                        MessageBox.getInstance(world).showDialog("Không mở ra phi hành nội dung vở kịch", (String[])null, 2);
                    }

                    world.redrawFlags |= 1;
                    this.hero.resetInput();
                    this.hero.resetPointer();
                    this.hero.clearButtons();
                    break;
                case 49:
                    if (this.skillIndices[0] >= 0 && skillTable[this.skillIndices[0]][4] >= skillTable[this.skillIndices[0]][2] && this.attrs[4] >= skillCost(this.skillIndices[0])) {
                        if (world.inventoryMenu.castSkill(this, skillTable[this.skillIndices[0]], this.state[9], 0)) {
                            this.state[44] = this.skillIndices[0];
                            this.attrs[4] -= skillCost(this.skillIndices[0]);
                            this.cooldowns[0] = (skillTable[this.skillIndices[0]][2] - (this.hasSkillBonus(this.skillIndices[0]) ? skillTable[this.skillIndices[0]][2] / 2 : 0)) * 1000 / 40;
                            skillTable[this.skillIndices[0]][4] = 0;
                        }
                    }

                    world.redrawFlags |= 1;
                    this.hero.resetInput();
                    this.hero.resetPointer();
                    this.hero.clearButtons();
                    break;
                case 51:
                    if (this.skillIndices[1] >= 0 && skillTable[this.skillIndices[1]][4] >= skillTable[this.skillIndices[1]][2] && this.attrs[4] >= skillCost(this.skillIndices[1])) {
                        if (world.inventoryMenu.castSkill(this, skillTable[this.skillIndices[1]], this.state[9], 0)) {
                            this.state[44] = this.skillIndices[1];
                            this.attrs[4] -= skillCost(this.skillIndices[1]);
                            this.cooldowns[1] = (skillTable[this.skillIndices[1]][2] - (this.hasSkillBonus(this.skillIndices[1]) ? skillTable[this.skillIndices[1]][2] / 2 : 0)) * 1000 / 40;
                            skillTable[this.skillIndices[1]][4] = 0;
                        }
                    }

                    world.redrawFlags |= 1;
                    this.hero.resetInput();
                    this.hero.resetPointer();
                    this.hero.clearButtons();
                    break;
                case 55:
                    if (this.skillIndices[2] >= 0 && skillTable[this.skillIndices[2]][4] >= skillTable[this.skillIndices[2]][2] && this.attrs[4] >= skillCost(this.skillIndices[2])) {
                        if (world.inventoryMenu.castSkill(this, skillTable[this.skillIndices[2]], this.state[9], 0)) {
                            this.state[44] = this.skillIndices[2];
                            this.attrs[4] -= skillCost(this.skillIndices[2]);
                            this.cooldowns[2] = (skillTable[this.skillIndices[2]][2] - (this.hasSkillBonus(this.skillIndices[2]) ? skillTable[this.skillIndices[2]][2] / 2 : 0)) * 1000 / 40;
                            skillTable[this.skillIndices[2]][4] = 0;
                        }
                    }

                    world.redrawFlags |= 1;
                    this.hero.resetInput();
                    this.hero.resetPointer();
                    this.hero.clearButtons();
                    break;
                case 57:
                    if (this.skillIndices[3] >= 0 && skillTable[this.skillIndices[3]][4] >= skillTable[this.skillIndices[3]][2] && this.attrs[4] >= skillCost(this.skillIndices[3])) {
                        if (world.inventoryMenu.castSkill(this, skillTable[this.skillIndices[3]], this.state[9], 0)) {
                            this.state[44] = this.skillIndices[3];
                            this.attrs[4] -= skillCost(this.skillIndices[3]);
                            this.cooldowns[3] = (skillTable[this.skillIndices[3]][2] - (this.hasSkillBonus(this.skillIndices[3]) ? skillTable[this.skillIndices[3]][2] / 2 : 0)) * 1000 / 40;
                            skillTable[this.skillIndices[3]][4] = 0;
                        }
                    }

                    world.redrawFlags |= 1;
                    this.hero.resetInput();
                    this.hero.resetPointer();
                    this.hero.clearButtons();
                    break;
            }

            if (actionTaken > 0) {
                switch (this.state[10]) {
                    case 0:
                    case 1:
                        // From idle or walking, an attack starts at combo step 0 with state[42]
                        // cleared.
                        this.state[12] = 0;
                        this.state[42] = 0;
                        setAction(this.state[9], this.state[11], 3);
                        break;
                    case 3:
                        // A combo step counts only in the last four frames of the attack
                        // animation, and at most once per turnAdvanced. The step wraps after 3 on
                        // hero 1 and after 4 otherwise.
                        if (this.state[6] > this.frames[this.state[7]].length - 4) {
                            if (this.turnAdvanced) {
                                this.state[12]++;
                                this.turnAdvanced = false;
                            }

                            if (world.heroClass != 1) {
                                if (this.state[12] > 3) {
                                    this.state[12] = 0;
                                }
                            } else if (this.state[12] > 2) {
                                this.state[12] = 0;
                            }
                        }
                        break;
                }

                world.redrawFlags |= 1;
            }

            if (dir >= 0) {
                // Any steering input clears dirty, so the next stepAhead moves again.
                dirty = false;
                // In action 69 the step length is forced to 5 and the hero turns without leaving
                // that action.
                if (this.state[10] == 69) {
                    this.state[22] = 5;
                    setAction(dir, dir, this.state[10]);
                    world.redrawFlags |= 1;
                    return;
                }

                // A press that changes the facing only turns the hero; walking starts on a later
                // press in the same direction.
                if (this.state[9] != dir) {
                    setAction(dir, dir, this.state[10]);
                    return;
                }

                // Facing the same way: walking starts at frame 1 with action 1 (11 in auto mode),
                // unless the hero is already walking.
                if (this.state[10] != 1 && this.state[10] != 11) {
                    if (AutoBattler.autoMode) {
                        setAction(dir, dir, 11);
                    } else {
                        setAction(dir, dir, 1);
                    }

                    this.state[6] = 1;
                    world.redrawFlags |= 1;
                }
            }
        }
    }

    /**
     * Steering is allowed only in idle (0), walk (1), 11, 12 and 69; every other action ignores
     * direction keys.
     */
    private static boolean canSteer(byte action) {
        if (action != 0 &&
                action != 1 &&
                action != 11 &&
                action != 12 &&
                action != 69) {
            return false;
        } else {
            return true;
        }
    }

    final boolean stepAhead(int kind, byte action) {
        // The step is twice state[22]. A dirty unit takes a zero step instead and switches to
        // action 12, which is how action 11 ends.
        byte distance = (byte)(this.state[22] << 1);
        if (dirty) {
            distance = 0;
            setAction(this.state[9], this.state[11], 12);
            dirty = false;
        }

        short[] tile = world.moveStep(this.attrs[0], this.attrs[1], distance, this.state[9]);
        short tileX = tile[0];
        short tileY = tile[1];
        Unit found = world.findUnitAt(tileX, tileY, this, true, null, 3);
        if (found != null && found != this) {
            // With kind 1, a unit that has no frames blocks the hero, and a unit with a TOUCH
            // trigger queues its event and blocks too; both return true.
            if (kind == 1) {
                if (found.frames == null) {
                    return true;
                }

                if (found.hasTrigger(BattleListener.TOUCH)) {
                    BattleListener listener = new BattleListener(
                            found.state[8],
                            BattleListener.TOUCH,
                            world.scriptStage(-1, found.state[8], 0, false),
                            found
                    );
                    world.pendingEvents.addElement(listener);
                    world.screen.transitionState = 4;
                    world.runCommand(0, 19, true);
                    return true;
                }
            }

            // Apart from those cases, a unit with no frames does not block, so the hero moves
            // through it.
            if (found.frames == null) {
                found = null;
            }
        }

        // In action 69, when bit 1 of the hit box flags is set, the hit box shifted to the hero's
        // position hits whatever it covers. period = state[75] * speed limits this to every
        // period-th tick (a period of 6 fires on ticks 0, 6, 12 and so on), and a period below 2
        // fires every tick.
        if (action == 69 && (this.loadHitBoxes(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
            short[] area = new short[4];
            area[0] = (short)(this.hitBoxes[0] + this.attrs[0]);
            area[1] = (short)(this.hitBoxes[1] + this.attrs[1]);
            area[2] = (short)(this.hitBoxes[2] + this.attrs[0]);
            area[3] = (short)(this.hitBoxes[3] + this.attrs[1]);
            int period;
            if ((period = this.state[75] * this.speed) < 2 || this.tick % period == 0) {
                this.affectTargets(area, 66);
            }
        }

        if (found == null) {
            // The hero moves only when nothing with frames is in the way. Then its cell (state[0],
            // state[1]) is recomputed and redraw bit 2 is set; a hero blocked by a unit with
            // frames stays put and also returns false.
            this.attrs[0] = tileX;
            this.attrs[1] = tileY;
            short[] pos = world.locate(this.attrs[0], this.attrs[1], null, true);
            this.state[0] = (byte)pos[0];
            this.state[1] = (byte)pos[1];
            world.redrawFlags |= 2;
        }

        return false;
    }

    private void drawText(Graphics graphics, int x, int y, String text) {
        world.screen.drawGlyphs(
                graphics, x, y, text, false, null, 10, 10
        );
    }

    final void paint(Graphics graphics) {
        // Nothing is drawn before frames are loaded or while hidden, and paintTarget is skipped as
        // well.
        if (this.frames == null) {
            return;
        }

        if (this.hidden) {
            return;
        }

        this.hero
                .drawVectorSprite(graphics, this.hero.spriteGroup, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, -1, null);
        short[] origin = this.hero
                .getSpritePoint(null, this.hero.spriteGroup, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 0);
        // Bars scale to their widths: 150 of 300 health fills 40 of 80 pixels, and 50 of 100
        // experience fills 90 of 180.
        int hpWidth = 80 * this.attrsHealth[0] / this.attrsHealth[1];
        short[] hpBar = new short[]{origin[0], origin[1], (short)(hpWidth + origin[0]), (short)(origin[1] + 5)};
        this.hero.drawVectorSprite(graphics, this.hero.spriteGroup, origin[0], origin[1], 1, 0, hpBar);
        short[] manaOrigin = this.hero
                .getSpritePoint(null, this.hero.spriteGroup, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 1);
        int manaWidth = 80 * this.attrs[4] / this.attrs[6];
        short[] manaBar = new short[]{
                manaOrigin[0],
                manaOrigin[1],
                (short)(manaWidth + manaOrigin[0]),
                (short)(manaOrigin[1] + 5)
        };
        this.hero
                .drawVectorSprite(graphics, this.hero.spriteGroup, manaOrigin[0], manaOrigin[1], 1, 1, manaBar);
        short[] expOrigin = this.hero
                .getSpritePoint(null, this.hero.spriteGroup, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 2);
        int expWidth = 180 * this.expBar[0] / this.expBar[1];
        short[] expRect = new short[4];
        expRect[0] = expOrigin[0];
        expRect[1] = expOrigin[1];
        expRect[2] = (short)(expWidth + expOrigin[0]);
        expRect[3] = (short)(expOrigin[1] + 9);
        this.hero.drawVectorSprite(graphics, this.hero.spriteGroup, expOrigin[0], expOrigin[1], 1, 2, expRect);
        short[] levelOrigin = this.hero
                .getSpritePoint(null, this.hero.spriteGroup, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 12);
        // The level is shifted left by its digit count so that it stays right-aligned: x + 9, + 4
        // or - 1.
        if (world.combat.attrs[25] < 10) {
            this.drawText(graphics, levelOrigin[0] + 9, levelOrigin[1], String.valueOf(world.combat.attrs[25]));
        } else if (world.combat.attrs[25] < 100) {
            this.drawText(graphics, levelOrigin[0] + 4, levelOrigin[1], String.valueOf(world.combat.attrs[25]));
        } else {
            this.drawText(graphics, levelOrigin[0] - 1, levelOrigin[1], String.valueOf(world.combat.attrs[25]));
        }

        graphics.setColor(1827328);
        if (world.showClock) {
            int minutes;
            // 1200 ticks make a minute and 20 a second: 2500 ticks gives 2500 / 1200 = 2 minutes
            // and 2500 % 1200 / 20 = 5 seconds, drawn as 02:05.
            if ((minutes = world.elapsedTicks / 1200) < 10) {
                world.screen.drawGlyphs(
                        graphics,
                        GameScreen.screenWidth - 88,
                        20,
                        "0" + String.valueOf(minutes),
                        false,
                        null,
                        7,
                        19
                );
            } else {
                world.screen.drawGlyphs(
                        graphics,
                        GameScreen.screenWidth - 88,
                        20,
                        String.valueOf(minutes),
                        false,
                        null,
                        7,
                        19
                );
            }

            world.screen.drawGlyphs(graphics, GameScreen.screenWidth - 49, 20, ":", false, null, 7, 19);
            int seconds;
            if ((seconds = world.elapsedTicks % 1200 / 20) < 10) {
                world.screen.drawGlyphs(
                        graphics,
                        GameScreen.screenWidth - 75 + 35,
                        20,
                        "0" + String.valueOf(seconds),
                        false,
                        null,
                        7,
                        19
                );
            } else {
                world.screen.drawGlyphs(graphics, GameScreen.screenWidth - 75 + 35, 20, String.valueOf(seconds), false, null, 7, 19);
            }
        }

        int lineHeight = GameScreen.font.getHeight();
        int titleX = GameScreen.screenWidth - 66;
        if (this.flashTimer > 0) {
            graphics.setFont(GameScreen.font);
            GameScreen.drawTwoToneText(this.title, titleX + 63, 48, graphics, 16777215, 0, 24);
        }

        // The combo number's x moves 25 pixels left per digit so that it ends next to the "@"
        // glyph.
        if (this.hitCombo > 0) {
            world.screen.drawGlyphs(
                    graphics, GameScreen.screenWidth - 70, lineHeight + 60, "@", false, null, 7, 13
            );
            if (this.hitCombo < 10) {
                world.screen.drawGlyphs(
                        graphics,
                        GameScreen.screenWidth - 70 - 25,
                        lineHeight + 60,
                        String.valueOf(this.hitCombo),
                        false,
                        null,
                        12,
                        25
                );
            } else if (this.hitCombo < 100) {
                world.screen.drawGlyphs(
                        graphics,
                        GameScreen.screenWidth - 70 - 50,
                        lineHeight + 60,
                        String.valueOf(this.hitCombo),
                        false,
                        null,
                        12,
                        25
                );
            } else if (this.hitCombo < 1000) {
                world.screen.drawGlyphs(
                        graphics,
                        GameScreen.screenWidth - 70 - 75,
                        lineHeight + 60,
                        String.valueOf(this.hitCombo),
                        false,
                        null,
                        12,
                        25
                );
            } else {
                world.screen.drawGlyphs(
                        graphics,
                        GameScreen.screenWidth - 70 - 100,
                        lineHeight + 60,
                        String.valueOf(this.hitCombo),
                        false,
                        null,
                        12,
                        25
                );
            }
        }

        // Two potion groups: rows 0 to 3 and rows 4 to 7 are summed and drawn with their icons
        // (frames 50 and 51). The digit count again sets the x offset.
        for (int group = 0; group < 2; group++) {
            short[] groupOrigin = this.hero
                    .getSpritePoint(null, this.hero.spriteGroup, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, group + 9);
            this.hero
                    .drawVectorSprite(
                            graphics, this.hero.spriteGroup, groupOrigin[0] - 6, groupOrigin[1] - 6, 9, group + 50, null
                    );
            short total = 0;

            for (int k = 0; k < 4; k++) {
                total += this.inventory[(group << 2) + k][2];
            }

            if (total > 99) {
                world.screen.drawGlyphs(
                        graphics,
                        groupOrigin[0] + 2,
                        groupOrigin[1],
                        String.valueOf(total),
                        false,
                        null,
                        6,
                        7
                );
            } else if (total > 9) {
                world.screen.drawGlyphs(
                        graphics,
                        groupOrigin[0] + 6,
                        groupOrigin[1],
                        String.valueOf(total),
                        false,
                        null,
                        6,
                        7
                );
            } else {
                world.screen.drawGlyphs(
                        graphics,
                        groupOrigin[0] + 10,
                        groupOrigin[1],
                        String.valueOf(total),
                        false,
                        null,
                        6,
                        7
                );
            }
        }

        for (int slot = 0; slot < 5; slot++) {
            short[] slotOrigin = this.hero
                    .getSpritePoint(null, this.hero.spriteGroup, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, slot + 3);
            // Empty slots draw only their key label. A filled slot draws icon skillIndices + 32,
            // overlay 62 while mana is short, and the cooldown arc.
            if (this.skillIndices[slot] >= 0) {
                world.screen
                        .drawVectorSprite(
                                graphics,
                                world.screen.spriteGroup,
                                slotOrigin[0],
                                slotOrigin[1] + 1,
                                8,
                                this.skillIndices[slot] + 32,
                                null
                        );
                if (this.attrs[4] < skillCost(this.skillIndices[slot])) {
                    world.screen
                            .drawVectorSprite(graphics, world.screen.spriteGroup, slotOrigin[0], slotOrigin[1], 8, 62, null);
                }

                // cooldown overlay: arc proportional to the remaining cooldown
                if (skillTable[this.skillIndices[slot]][4] < skillTable[this.skillIndices[slot]][2]) {
                    // Turns the remaining cooldown back into degrees with the same divisor as the
                    // cast: at a column 2 value of 4, 100 frames left gives 360 and 50 gives 180.
                    int sweep = this.cooldowns[slot]
                            * 40
                            * 360
                            / ((skillTable[this.skillIndices[slot]][2] - (this.hasSkillBonus(this.skillIndices[slot])
                            ? skillTable[this.skillIndices[slot]][2] / 2
                            : 0))
                            * 1000);
                    graphics.setColor(1973790);
                    graphics.fillArc(
                            slotOrigin[0] - 13 - 4, slotOrigin[1] - 13 - 4, 34, 34, 95, sweep
                    );
                }
            }

            // The key label frames are 1 and 3 for slots 0 and 1, 7 and 9 for slots 2 and 3, and
            // 14 for slot 4.
            this.hero
                    .drawVectorSprite(
                            graphics, this.hero.spriteGroup, slotOrigin[0] - 7, slotOrigin[1] - 9, 6, slot < 2 ? slot * 2 + 1 : slot < 4 ? 2 * (slot + 1) + 1 : slot + 10, null
                    );
        }

        short[] bagOrigin = this.hero
                .getSpritePoint(null, this.hero.spriteGroup, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 11);
        this.hero.drawVectorSprite(graphics, this.hero.spriteGroup, bagOrigin[0] - 7, bagOrigin[1] - 9, 6, 0, null);
        short[] menuOrigin = this.hero
                .getSpritePoint(null, this.hero.spriteGroup, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 13);
        this.hero.drawVectorSprite(graphics, this.hero.spriteGroup, menuOrigin[0] - 3, menuOrigin[1] - 4, 6, 5, null);
        short[] helpOrigin = this.hero
                .getSpritePoint(null, this.hero.spriteGroup, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 8);
        this.hero.drawVectorSprite(graphics, this.hero.spriteGroup, helpOrigin[0] - 7, helpOrigin[1] - 9, 6, 15, null);
        if (!world.messageShown) {
            // Only the first queued pair is drawn, over the panel at y 250, and only once its
            // stored y is at or above screenHeight - 30.
            for (int m = 0; m < this.messages.size() / 2; m++) {
                if (m == 0) {
                    this.hero
                            .drawVectorSprite(
                                    graphics, this.hero.spriteGroup, GameScreen.screenWidth / 2, 250, 1, 3, null
                            );
                }

                if (m > 0) {
                    break;
                }

                int[] position;
                if ((position = (int[]) this.messages.elementAt(1))[0] <= GameScreen.screenHeight - 30) {
                    GameScreen.drawOutlinedText(
                            this.messages.elementAt(0).toString(),
                            GameScreen.screenWidth / 2,
                            250 + (30 - GameScreen.font.getHeight()) / 2,
                            graphics,
                            16777215,
                            0,
                            17
                    );
                }
            }
        }

        // The target info comes last, and the clip is reset so later drawing is not limited by a
        // clip set in the HUD calls.
        this.paintTarget(graphics);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * At the top centre: while a boss is shown (bossBarShown) its name and health bar from foeStats,
     * and while releaseTicks runs the name of the foe last hit.
     */
    private void paintTarget(Graphics graphics) {
        int x = GameScreen.screenWidth / 2;
        int y = 4;
        graphics.setFont(GameScreen.font);
        // The boss bar fills 160 pixels in proportion to health: 300 of 600 draws 80. A zero
        // maximum hides the name and bar.
        if (this.bossBarShown && this.foeStats[0] > 0) {
            GameScreen.drawOutlinedText(this.bossName, x, y, graphics, 16777215, 0, 17);
            y += GameScreen.font.getHeight() + 2;
            graphics.setColor(0x202020);
            graphics.fillRect(x - 80, y, 160, 6);
            graphics.setColor(0xC02020);
            graphics.fillRect(x - 80, y, 160 * this.foeStats[1] / this.foeStats[0], 6);
            y += 10;
        }
        // The last hit foe's name goes under the boss bar when that shows, or at the top when it
        // does not.
        if (this.foeNameTicks > 0) {
            GameScreen.drawOutlinedText(this.foeName, x, y, graphics, 16777215, 0, 17);
        }
    }

    final boolean getTeam() {
        int action;
        // Only runCommand's answer matters; 52 means the attack is not allowed.
        if ((action = world.runCommand(2, 0, false)) == 52) {
            return false;
        }

        return true;
    }

    final void healRandomMember() {
        Vector candidates = new Vector();

        // Picks books the same way as the grab bag: the tens digit of lastRoll must match, and the
        // units digit too unless it is 0. lastRoll 30 takes any type from 30 to 39.
        for (int i = 0; i <= this.hero.skillIcons.size() / 2 - 2; i++) {
            int kind;
            if ((kind = GameScreen.readVectorValue(this.hero.skillIcons, i, 4, 0, null, false))
                    / 10 != lastRoll / 10) {
                continue;
            }

            if (lastRoll % 10 == 0) {
                candidates.addElement(String.valueOf(new StringBuffer(String.valueOf(i))));
                continue;
            }

            if (kind % 10 == lastRoll % 10) {
                candidates.addElement(String.valueOf(new StringBuffer(String.valueOf(i))));
            }
        }

        if (candidates.size() > 0) {
            // One random match gets wayIndex copies, with a message; no match grants nothing.
            this.grantReward(
                    (byte) Integer.parseInt(
                            candidates.elementAt((byte) world.randomInt(candidates.size()))
                                    .toString()
                    ),
                    5,
                    world.combat.wayIndex,
                    true
            );
        }
    }

    // advances the first active collection quest (slots 11-15) that asks for this item
    private void updateQuestProgress(int id, int amount) {
        int slot = 0;

        while (slot < 5) {
            // Each quest slot is {state, ?, item id, target, progress}, and state 1 means active.
            // Only the first active slot that wants this id is advanced.
            if (world.slots[slot + 11][0] != 1 || id != world.slots[slot + 11][2]) {
                slot++;
                continue;
            }

            world.slots[slot + 11][4] += amount;
            // Reaching the target sets the state to 2 (done): a target of 5 with 3 gathered plus 2
            // completes. Hint 9 is queued only if no hint is pending.
            if (world.slots[slot + 11][4] >= world.slots[slot + 11][3]) {
                world.slots[slot + 11][0] = 2;
                if (world.pendingHint == 0) {
                    world.pendingHint = 9;
                    return;
                }
            }
            break;
        }
    }

    /**
     * The mana cost is the base cost from skillDefs column 3 plus 5 for each skill level above 1.
     * A base of 10 at skill level 3 costs 20.
     */
    private short skillCost(int index) {
        // An unlearned skill (level 0, as a new game sets) costs 5 below its base: a base of 10
        // costs 5.
        return (short)(
                (short) GameScreen.readVectorValue(world.screen.skillDefs, index, 3, 0, null, false)
                        + 5 * (skillTable[index][1] - 1)
        );
    }
}
