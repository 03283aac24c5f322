package game.battle;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AppInfo;

/**
 * The world of one game: the loaded map, the hero and the other units, the open in-game screen,
 * the settings, the counters and flags that a save slot keeps. GameScreen owns one and hands it
 * every frame of state 101 (update, then render). The other classes reach the same objects here
 * under the names they were written with, so several fields below are one object under more names.
 */
public final class GameContext {

	/** Facing (0 down, 1 right, 2 up, 3 left, as CombatScreen's direction keys set it) to a step. */
	static final byte[][] DIRECTION_OFFSETS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
	/** The same four steps, as PathFinder takes them. */
	static final short[][] PATH_STEPS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };

	/*
	 * A map script is scripts[id] (group id of the map file), a list of int entries: bits 28-31
	 * the trigger type that runs it (BattleListener.APPROACH, DEATH, TOUCH, TALK), bits 24-27 the
	 * script stage it belongs to (0 any; the stages are mapFlags[map][id], 1 at first, 16 and up
	 * ends the script), bits 16-23 what it does (OP_*), bits 0-15 its argument.
	 */
	/** Shows text arg of the script (its group's labels). */
	static final int OP_SAY = 0;
	/** Opens screen arg & 255 (setFlag(0, ..)), with startMode arg >> 8 for the NPC shop. */
	static final int OP_OPEN = 1;
	/** Gives count (arg bits 8-11) of item arg & 255 of kind arg >> 12 (as grantReward takes them). */
	static final int OP_ITEM = 2;
	/** Gives arg gold. */
	static final int OP_GOLD = 3;
	/** Walks the hero to cell (arg >> 8, arg & 255) and waits until it is there. */
	static final int OP_MOVE = 4;
	/** Sets the script's stage to arg. */
	static final int OP_STAGE = 5;
	/** Awards title arg. */
	static final int OP_TITLE = 6;
	/** Turns the event's unit into a foe of unit row arg & 255 that runs script arg >> 8. */
	static final int OP_FIGHT = 7;
	/** Opens flight (key 0) in the story: the hero's foodLimit becomes arg (10 is closed, 0 free in the trial). */
	static final int OP_FLIGHT = 8;
	/** Offers quest arg: its goal is row arg of the quest table, and the quest page shows it alone (fire takes it). */
	static final int OP_QUEST = 9;
	/** Starts guide arg (startGuide), once a save. */
	static final int OP_GUIDE = 10;
	/** Ends the story: the way back to the title (gameOver) shows the ending first (GameScreen state 106). */
	static final int OP_END = 11;

	/**
	 * The page (a mode of setFlag) each guide of GameScreen's state 101 presses its keys on, by
	 * guide: 0 skill, 1 compose, 2 item, 3 enchant, 4 refine, 5 attribute, 6 arena, 7 spirit. The
	 * arena guide opens none: it speaks over the arena that its script opens next.
	 */
	static final byte[] GUIDE_PAGES = { 8, 9, 7, 7, 7, 6, 0, 11 };

	/** Title conditions (GameScreen.titleRequirements): kills for titles 0-4, gold for 5-9, level for 10-15. */
	static final int[] TITLE_KILLS = { 50, 200, 1000, 3000, 10000 };
	static final int[] TITLE_GOLD = { 1000, 10000, 50000, 300000, 1000000 };
	static final int[] TITLE_LEVELS = { 10, 30, 50, 70, 85, 99 };

	/** The spirit companion's unit row and template (MakeData UNIT_SPIRIT). */
	static final int SPIRIT_ROW = 6;
	/** Cells (the larger axis) within which the spirit strikes a foe, and beyond which it rejoins the hero at once. */
	static final int SPIRIT_REACH = 5, SPIRIT_LEASH = 8;
	/**
	 * The spirit's strikes, as Unit.tickUnit plays them through SkillEffect's companion branches:
	 * at a foe in its row or column the bolts (57: one bolt of type 14, or at tier 1 three of
	 * types 15-17; 71 a bolt; 74 a big bolt), else the rains on every foe near (72, 73: type 33).
	 * Tier 2 is not used: there action 57 strikes with the unit's own hit boxes, not an effect.
	 */
	static final int[] SPIRIT_BOLTS = { 57, 71, 74 }, SPIRIT_RAINS = { 72, 73 };

	// The canvas, under the name each class uses for it.
	GameScreen screen, painter, engine;

	// The hero, under the name each class uses for it; setHero assigns them all.
	CombatScreen player, gameState, state, combat, hero, guide, menuScreen;

	// Redraw bits (1 the screen layer, 2 the world), one short under each class's name; render folds them.
	short dirtyFlags = 127, redrawFlags, dirty, repaintFlags;

	// Frame counter, one array under each class's name; only [0] is used.
	int[] timers = new int[1];
	/**
	 * All five names are the same array, so a write through any of them is seen through the
	 * others.
	 */
	int[] frameTicks = timers, tick = timers, frameTick = timers, ticks = timers;

	// Map metrics: [2..5] visible cell range, [6],[7] camera offset, [8],[9] pixel size, [10],[11] columns and rows.
	short[] metrics = new short[12];
	short[] mapBounds = metrics, layout = metrics, viewOffset = metrics, viewOffsets = metrics;

	// The map's two id lists, filled by GameScreen.loadMapData.
	short[][] layers = new short[2][];
	short[][] spriteIds = layers, unitLists = layers, unitIndex = layers, hitAnimIds = layers;

	// Map data, filled by GameScreen.loadMapData.
	short[] tileIds, frameIds, links;
	byte[] header;
	int[] params;
	String[][] groupLabels;
	int[][] groupValues;
	int[][] cells;
	byte[][] mapFlags;
	// A cell is walkable when bit tileShifts[1] is set and tileFlags[1] is 0 (PathFinder.updateWalkable's rule).
	byte[] tileShifts = { 0, 8 }, tileFlags = new byte[16];
	int[] tileMasks = { 1 };
	/** The map in small: two pixels a cell (drawn while minimapSetting is on). */
	private Image minimap;
	/** Frames the running event has waited for the hero's walk, and the HUD message has shown. */
	private int walkTicks, messageTicks;

	// Units, effects and events.
	Vector units = new Vector(), enemies = new Vector(), entities = new Vector(), items = new Vector();
	Vector pendingEvents = new Vector(), eventQueue = new Vector(), pageStack = new Vector();
	// The arena's battle log: (text, {frames shown, hero HP, foe HP}) pairs, which InventoryMenu.addMessage adds.
	Vector challengeRows = new Vector();
	AutoBattler effects, inventoryMenu;
	BattleListener listener;
	Unit companion, selectedUnit;

	/** The open in-game screen (menu page, shop, warehouse...), or null on the field. */
	InventoryMenu menu;

	// The string table: GameScreen's labels, under each class's name.
	String[] texts, strings;

	// The chosen hero (0..2); newGame and setHero copy it into the other names the classes use.
	int heroClass, heroIndex, bitIndex, page;

	int currentMap = -1, saveIndex;
	byte[] autoUsePercents = new byte[2];
	byte minimapSetting, playerSide, moveTier, offeredQuest = -1, startMode, chapter, roundNumber, fadeLevel;
	int playerStep;

	// The title banner.
	boolean showResult;
	int resultIndex, resultTimer;

	// In-game flags and counters.
	boolean battleActive, gameOver, messageShown, showClock, eventRunning, looping, toggleOn, spawning, needsRefresh;
	boolean inMenu, menuOpen, questOpen, active, pendingMenu, loadingSave;
	/** The guides (OP_GUIDE) this save has run, bit g for guide g; a save slot keeps it. */
	byte tutorialDone;
	/** Set by OP_END: GameScreen shows the ending on its way back to the title. */
	boolean ending;
	/** Whether the running guide opened its page (startGuide), which the field takes back as it ends. */
	private boolean guidePage;
	int elapsedTicks, killCount, healCount, manaCount, pendingLoot, pendingHint;
	short pendingX, pendingY;
	Unit pendingTarget;
	/** The unit of the running event (the one talked to or touched); redrawn on resume. */
	Unit dialog;
	Object popup;
	/** While a purchase waits for the billing service, its notice (GameScreen.menuItemsC) over the screen, else null. */
	String[] notice;
	/** The hint shown over a unit of the field view. */
	HintBox hintBox = new HintBox();
	/** The effect and loot manager again, under the names the bag and the store use. */
	AutoBattler bag, scene;
	short[] palette, statusDurations = new short[16], tileSize = { 16, 16 }, spriteOffsets;
	/** What a level-up adds for each hero (Unit.loadUnitData): attrs 7, 8, 9 and 24, then maximum health and mana. */
	short[][] levelStats = { { 1, 2, 1, 1, 20, 5 }, { 1, 1, 1, 2, 10, 15 }, { 2, 1, 1, 1, 15, 10 } };
	int[][] scripts = new int[64][];
	/** The quest log, one row a quest: [0] 0 none, 1 taken, 2 done; [1] type, [2] id, [3] goal, [4] progress. */
	byte[][] slots;

	// Saved with a slot (MenuScreen).
	short stepCount, timeLimit, playerX, playerY, pendingItem, pendingAmount, mapX, mapY;
	short[] levels = new short[3];
	byte[] slotMaps = new byte[3], portraitIds = new byte[3], bonusTable = new byte[3];
	int randomSeed, playTime, counterA, counterB, counterC;
	int[] flagValues = new int[64];
	/** The script stages of every map (mapFlags), as a save slot keeps them. */
	byte[][] stateBlobs;
	byte[] partyIds = new byte[3], partyLevels = new byte[3], partyFlags = new byte[3], spiritPoints = new byte[4];

	private Random random = new Random();

	GameContext(GameScreen screen, int mapCount) {
		this.screen = this.painter = this.engine = screen;
		this.texts = this.strings = screen.labels;
		this.stateBlobs = this.mapFlags = new byte[mapCount][];
		this.slots = new byte[64][5];
		this.effects = this.inventoryMenu = this.bag = this.scene = new AutoBattler(this);
		this.listener = new BattleListener(this);
	}

	/** A number from 0 to n - 1. */
	final int nextRandom(int n) {
		// nextInt() >>> 1 drops the sign, so the result is never negative; n of 0 or less gives 0.
		return n <= 0 ? 0 : (this.random.nextInt() >>> 1) % n;
	}

	final int random(int n) {
		return nextRandom(n);
	}

	final int randomInt(int n) {
		return nextRandom(n);
	}

	/** After the options change: marks all for a redraw (update reads the auto HP and MP percents every frame). */
	final void rebuild() {
		this.dirtyFlags = 127;
	}

	/** Whether the game may be left now (the system menu asks): not while a fight or an event is running. */
	final boolean canSave() {
		return !this.battleActive && this.pendingEvents.isEmpty();
	}

	/** True while a screen or an event owns the display, so GameScreen leaves its soft keys alone. */
	final boolean isBlockedDisplay() {
		return this.menu != null || !this.pendingEvents.isEmpty();
	}

	/**
	 * A small register file, kept in flagValues so that a save slot keeps it: slot 0 is the open
	 * mode (4 the field, 6..12 the menu pages, 15 the store, 16 the NPC shop, 17 the warehouse, 19
	 * an event), slot 2 the current map. With write the value is stored and applied. Returns the
	 * slot's value.
	 */
	final int setFlag(int slot, int value, boolean write) {
		if (write) {
			this.flagValues[slot] = value;
			// Only slot 0 has a side effect: writing it builds the screen of that mode.
			if (slot == 0) {
				openMode(value);
			}
		}
		return this.flagValues[slot];
	}

	final int runCommand(int slot, int value, boolean write) {
		return setFlag(slot, value, write);
	}

	/** Opens the screen of mode: the menu pages 6..12, the store 15, the NPC shop 16, the warehouse 17. */
	private void openMode(int mode) {
		// Cleared first, so a mode without a screen (4 the field, 19 an event) leaves the field
		// showing.
		this.menu = null;
		this.dirtyFlags = 127;
		// Each screen reads its sprite frame (its page) while it is built.
		InventoryMenu.selectedSlot = (byte) (mode - 6);
		switch (mode) {
		case 6:
			this.menu = new HelpPanel(this);
			break;
		case 7:
			this.menu = new EquipScreen(this);
			break;
		case 8:
			this.menu = new SkillMenuScreen(this);
			break;
		case 9:
			this.menu = new UpgradeScreen(this);
			break;
		case 10:
			this.menu = new QuestScreen(this);
			break;
		case 11:
			this.menu = new SpiritPanel(this);
			break;
		case 12:
			this.menu = new OptionList(this);
			break;
		case 15:
			this.menu = new ShopMenu(this);
			break;
		case 16:
			this.menu = new ChallengeScreen(this);
			break;
		case 17:
			this.menu = new WarehouseScreen(this);
			break;
		default:
			InventoryMenu.selectedSlot = -1;
			break;
		}
	}

	/** Item kind 15, the spirit fruit: the item's four values are added to the spirit's four attributes. */
	final void activate(int a, int b, int c, int d) {
		this.spiritPoints[0] += a;
		this.spiritPoints[1] += b;
		this.spiritPoints[2] += c;
		this.spiritPoints[3] += d;
		applySpirit();
	}

	/** The spirit's summon key: a summoned spirit is dismissed, else one appears beside the hero. */
	final void summon() {
		if (this.companion != null) {
			this.units.removeElement(this.companion);
			this.companion = null;
			return;
		}
		this.companion = new Unit(this);
		this.companion.initBuffers(true);
		placeCompanion();
	}

	/** Puts the spirit on the first free cell beside the hero (behind it first), on the hero's map. */
	private void placeCompanion() {
		Unit c = this.companion;
		CombatScreen h = this.hero;
		int x = h.state[0];
		int y = h.state[1];
		// The loop ends at the first free cell, seen as x or y no longer matching the hero's. With
		// all four taken the spirit is placed on the hero's own cell.
		for (int i = 0; i < 4 && x == h.state[0] && y == h.state[1]; i++) {
			// Behind first: facing 1 (right) tries 3 (left), then 0, 1 and 2.
			byte[] step = DIRECTION_OFFSETS[(h.state[9] + 2 + i) & 3];
			boolean free = !isBlocked(h.state[0] + step[0], h.state[1] + step[1]);
			for (int k = 0; k < this.units.size() && free; k++) {
				Unit u = (Unit) this.units.elementAt(k);
				// The spirit's own old place does not count as taken.
				free = u == c || u.state[0] != h.state[0] + step[0] || u.state[1] != h.state[1] + step[1];
			}
			if (free) {
				x = h.state[0] + step[0];
				y = h.state[1] + step[1];
			}
		}
		c.placeOnMap(x, y, this.screen.unitTables[SPIRIT_ROW], this.screen.unitIds[SPIRIT_ROW], 0, SPIRIT_ROW);
		c.path.removeAllElements();
		applySpirit();
		c.setAction(h.state[9] & 3, h.state[9] & 3, 0);
		// Placing again (map change, leash) must not add the spirit twice.
		if (!this.units.contains(c)) {
			this.units.addElement(c);
		}
	}

	/** The spirit's strength: its template at the hero's level, plus spiritPoints on attributes 7, 8, 9 and 24 (as the hero's four). */
	final void applySpirit() {
		Unit c = this.companion;
		if (c == null) {
			return;
		}
		c.loadUnitData(this.hero.attrs[25], SPIRIT_ROW, false);
		c.attrs[7] += this.spiritPoints[0];
		c.attrs[8] += this.spiritPoints[1];
		c.attrs[9] += this.spiritPoints[2];
		c.attrs[24] += this.spiritPoints[3];
	}

	/**
	 * The spirit's turn, before the units move: it strikes a foe within reach (then waits 50
	 * frames, rechargeTimer), else keeps beside the hero, walking there or, when left far
	 * behind, appearing there. The tier of its strikes (moveTier) is 1 once its four
	 * attributes add up to 20. It takes no lasting harm.
	 */
	private void moveCompanion(CombatScreen h) {
		Unit c = this.companion;
		if (c == null) {
			return;
		}
		// Healed to full every frame, which is how it takes no lasting harm.
		c.attrsHealth[0] = c.attrsHealth[1];
		int far = Math.max(Math.abs(c.state[0] - h.state[0]), Math.abs(c.state[1] - h.state[1]));
		// Checked before the action test, so even mid-strike a spirit left far behind jumps to the
		// hero.
		if (far > SPIRIT_LEASH) {
			placeCompanion();
			return;
		}
		// Strikes and following only start from idle (0) or walking (1); any other action runs out
		// first.
		if (c.state[10] != 0 && c.state[10] != 1) {
			return;
		}
		// With the recharge running no foe is looked for at all; only foes in view and not
		// inactive count.
		for (int i = 0; i < this.enemies.size() && c.rechargeTimer == 0; i++) {
			Unit e = (Unit) this.enemies.elementAt(i);
			int dx = Math.abs(e.state[0] - c.state[0]);
			int dy = Math.abs(e.state[1] - c.state[1]);
			if (e.frames != null && !e.isInactive(true) && e.inView && Math.max(dx, dy) <= SPIRIT_REACH) {
				byte[] facing = new byte[5];
				c.computeDirection(facing, e.attrs[0], e.attrs[1]);
				c.path.removeAllElements();
				int total = this.spiritPoints[0] + this.spiritPoints[1] + this.spiritPoints[2] + this.spiritPoints[3];
				// Example: spirit points 5, 5, 6 and 4 add to 20, tier 1; a total of 19 stays tier
				// 0.
				this.moveTier = (byte) (total >= 20 ? 1 : 0);
				// dx or dy 0 means the foe is in the spirit's row or column.
				int[] moves = dx == 0 || dy == 0 ? SPIRIT_BOLTS : SPIRIT_RAINS;
				// The frame counter picks the strike: timers[0] 7 gives 3 % 3 = 0, action 57.
				c.setAction(facing[0], facing[0], moves[this.timers[0] / 2 % moves.length]);
				c.rechargeTimer = 25;
				return;
			}
		}
		if (c.state[10] == 1 && c.path.size() == 1) {
			// It stops on its last cell's centre rather than a step past it.
			short[] cell = (short[]) c.path.firstElement();
			short[] p = new short[2];
			cellCentre(cell[0], cell[1], p);
			// Within state[22] pixels of the centre on both axes it is snapped there and the path
			// ends.
			if (Math.abs(c.attrs[0] - p[0]) <= c.state[22] && Math.abs(c.attrs[1] - p[1]) <= c.state[22]) {
				c.attrs[0] = p[0];
				c.attrs[1] = p[1];
				c.state[0] = (byte) cell[0];
				c.state[1] = (byte) cell[1];
				c.path.removeAllElements();
			}
		}
		if (c.state[10] == 1 && c.path.isEmpty()) {
			c.setAction(c.state[9] & 3, c.state[11], 0);
		}
		// It walks back beside the hero when apart, or off the hero's own cell.
		for (int i = 0; i < 4 && far != 1 && c.state[10] == 0 && this.timers[0] % 5 == 0; i++) {
			byte[] step = DIRECTION_OFFSETS[(h.state[9] + 2 + i) & 3];
			walkTo(c, h.state[0] + step[0], h.state[1] + step[1]);
		}
	}

	/** The hint box of the field view: mode 3 closes it; show puts it over a unit. */
	static final class HintBox {
		int mode, index;
		Unit unit;

		final void show(Unit u) {
			this.unit = u;
			this.mode = 0;
		}
	}

	/**
	 * Title check: awards title id when its condition holds (without check, at once), unless it is
	 * owned already. Owned titles are bits of GameScreen.ownedTitles, which the settings record
	 * keeps; the banner shows the new one.
	 */
	final void setFlag(int id, boolean check) {
		byte[] owned = this.screen.ownedTitles;
		// Owned bits: title 13 is bit 5 of byte 1. An id outside titleNames is ignored.
		if (id < 0 || id >= this.screen.titleNames.length || (owned[id >> 3] >> (id & 7) & 1) != 0
				|| check && !titleEarned(id)) {
			return;
		}
		owned[id >> 3] |= 1 << (id & 7);
		this.resultIndex = id;
		this.resultTimer = 0;
		this.showResult = true;
	}

	/** The conditions of GameScreen.titleRequirements that the counters show; the story's titles come from scripts. */
	final boolean titleEarned(int id) {
		CombatScreen h = this.hero;
		// Counter ranges: ids 0-4 kills, 5-9 gold, 10-15 level; 16 and anything past 19 never hold
		// here.
		if (id < 5) {
			return this.killCount >= TITLE_KILLS[id];
		} else if (id < 10) {
			return h.gold >= TITLE_GOLD[id - 5];
		} else if (id < 16) {
			return h.attrs[25] >= TITLE_LEVELS[id - 10];
		} else if (id == 17) {
			return this.healCount >= 222;
		} else if (id == 18) {
			return this.manaCount >= 222;
		}
		return id == 19 && h.souls >= 99999;
	}

	/** A new game for the chosen hero (heroClass) in slot saveIndex: the hero stands on map 0. */
	final void newGame() {
		copyHeroClass();
		resetAll();
		// The save-slot counters go back to zero before the hero is built.
		this.flagValues = new int[64];
		this.spiritPoints = new byte[4];
		this.tutorialDone = 0;
		this.killCount = this.healCount = this.manaCount = this.elapsedTicks = 0;
		this.battleActive = this.gameOver = false;
		// Every script of every map back to stage 1.
		this.screen.initMapFlags(false);
		CombatScreen c = new CombatScreen(this);
		// The hero must be set before enterMap, which places it through this.hero.
		setHero(c);
		enterMap(0, -1, -1, 0, false);
		c.reset();
		this.slots = new byte[64][5];
		learnRecipes(c);
		// Last: mode 4 gives the field to the new game.
		setFlag(0, 4, true);
	}

	/**
	 * A new hero knows every recipe of the recipe table (recipeTable: column 1 the result, 2 its
	 * slot, 3-11 three requirements); the compose page lists the known ones (dataTable rows: 1,
	 * result, 0, slot, then the result's icon and class mask, as CombatScreen.grantReward puts them).
	 */
	private void learnRecipes(CombatScreen c) {
		Vector table = this.screen.recipeTable;
		// Recipe count from the table size: 10 elements give 4 rows; 2 or fewer give none.
		c.dataTable = new short[Math.max(table.size() / 2 - 1, 0)][6];
		for (int i = 0; i < c.dataTable.length; i++) {
			short[] recipe = c.dataTable[i];
			recipe[0] = 1;
			recipe[1] = (short) GameScreen.readVectorValue(table, i, 1, 0, null, false);
			recipe[3] = (short) GameScreen.readVectorValue(table, i, 2, 0, null, false);
			recipe[4] = (short) GameScreen.readVectorValue(this.screen.uiFrame, recipe[1], 14, 0, null, false);
			recipe[5] = (short) GameScreen.readVectorValue(this.screen.uiFrame, recipe[1], 22, 0, null, false);
		}
		c.linkAliases();
	}

	private void copyHeroClass() {
		this.heroIndex = this.bitIndex = this.page = this.heroClass;
	}

	/** Makes c the hero under all its names. */
	final void setHero(CombatScreen c) {
		this.player = this.gameState = this.state = this.combat = this.hero = this.guide = this.menuScreen = c;
		copyHeroClass();
		c.linkAliases();
	}

	/** Clears the world before a save is loaded. */
	final void resetAll() {
		this.units.removeAllElements();
		this.enemies.removeAllElements();
		this.pendingEvents.removeAllElements();
		this.eventQueue.removeAllElements();
		this.effects.queue.removeAllElements();
		this.menu = null;
		this.companion = null;
	}

	/**
	 * One frame of play: the open screen takes the keys; otherwise a queued event runs, or the
	 * hero takes them; then every unit and effect moves, a map link under the hero changes the
	 * map and the camera follows the hero. Returns true to go back to the title menu (game over).
	 */
	final boolean update(int key, int pointer) {
		CombatScreen h = this.hero;
		// Run every frame before the gameOver test, so the hero's aliases and the guide locks are
		// current even on the last frame.
		h.linkAliases();
		lockPages(h);
		this.timers[0]++;
		this.elapsedTicks++;
		// Set by OP_END; cleared here so the next game does not end at once.
		if (this.gameOver) {
			this.gameOver = false;
			return true;
		}
		// With a screen open, the units, effects and camera stand still: only the screen sees the
		// keys.
		if (this.menu != null) {
			// The battle log shows its next line every 10 frames (ChallengeScreen).
			for (int i = 1; i < this.challengeRows.size(); i += 2) {
				((int[]) this.challengeRows.elementAt(i))[0]++;
			}
			this.menu.handleInput(key, pointer);
			return false;
		}
		// While an event runs there are no approach triggers and no auto potions.
		if (!this.pendingEvents.isEmpty()) {
			runEvents();
		} else {
			this.eventRunning = false;
			approach(h);
			if (h.attrsHealth[0] > 0) {
				autoUse(h, 0, h.attrsHealth[0], h.attrsHealth[1]);
				autoUse(h, 1, h.attrs[4], h.attrs[6]);
			}
		}
		// Before the units tick, so a strike or walk the spirit sets is ticked in the same frame.
		moveCompanion(h);
		// The hero's tick hands it the key (Unit.tickUnit calls onFrame unless a script runs).
		for (int i = 0; i < this.units.size(); i++) {
			Unit u = (Unit) this.units.elementAt(i);
			u.tickUnit(0, u == h ? key : 0);
		}
		// Backwards, so a removal leaves the indexes still to visit in place.
		for (int i = this.units.size() - 1; i >= 0; i--) {
			Unit u = (Unit) this.units.elementAt(i);
			// A dead unit (hidden by die) leaves the map.
			if (u != h && u.frames != null && u.state[7] < 0) {
				this.units.removeElementAt(i);
				this.enemies.removeElement(u);
			}
		}
		Vector queue = this.effects.queue;
		for (int i = 0; i < queue.size(); i++) {
			((SkillEffect) queue.elementAt(i)).update();
		}
		this.effects.pickUp();
		// Links only take the hero when no event runs and the hero has stopped walking.
		if (this.links != null && this.pendingEvents.isEmpty() && h.path.isEmpty()) {
			for (int i = 0; i + 1 < this.links.length; i += 2) {
				// A link key is column << 8 | row: cell (5, 12) is 0x050C.
				if (this.links[i] == (h.state[0] << 8 | h.state[1])) {
					changeMap(this.links[i + 1]);
					break;
				}
			}
		}
		setCamera(h.attrs[0], h.attrs[1], true, true);
		// The HUD's message line: each (text, {y, colour}) pair shows for 50 frames, then the next moves up.
		if (!h.messages.isEmpty() && ++this.messageTicks >= 50) {
			this.messageTicks = 0;
			h.messages.removeElementAt(0);
			h.messages.removeElementAt(0);
			for (int i = 1; i < h.messages.size(); i += 2) {
				((int[]) h.messages.elementAt(i))[0] -= this.screen.lineHeight;
			}
		}
		return false;
	}

	/**
	 * Auto HP (kind 0) and MP (kind 1) of the options: below menuLines[kind] percent of max, the
	 * first of the potion rows 4 * kind .. 4 * kind + 3 that is held is used, one from its stack.
	 */
	private void autoUse(CombatScreen h, int kind, int value, int max) {
		// Percent test without division: 30 HP of 200 at a setting of 20 gives 3000 < 4000, so a
		// potion is used; a setting of 0 never uses one.
		for (int row = kind * 4; row < kind * 4 + 4 && value * 100 < max * this.autoUsePercents[kind]; row++) {
			if (h.inventory[row][2] > 0) {
				if (h.useItem(row)) {
					h.grantReward(row, 6, -1, false);
				}
				// Only the first held row is tried; if using it fails, no other row is tried this
				// frame.
				return;
			}
		}
	}

	/** Approach triggers: every scripted unit within two cells of the hero asks for its type-1 entries. */
	private void approach(CombatScreen h) {
		// Stops at the first unit whose approach queued an event.
		for (int i = 0; i < this.units.size() && this.pendingEvents.isEmpty(); i++) {
			Unit u = (Unit) this.units.elementAt(i);
			// state[8] above 0 is a unit with a script; both axes must be within 2 cells.
			if (u != h && u.state[8] > 0 && Math.abs(u.state[0] - h.state[0]) <= 2 && Math.abs(u.state[1] - h.state[1]) <= 2) {
				u.triggerApproach(BattleListener.APPROACH);
			}
		}
	}

	/**
	 * The script runner: runs the entries of the first queued event that match its trigger type
	 * and stage, from entry nextEntry on. A text waits for the player (MessageBox is modal), a walk
	 * until the hero arrives (200 frames at most), an opened screen until it closes. While it runs,
	 * loaded keeps the keys from the hero. A finished event leaves the queue; a death event's
	 * unit leaves the map; the last one gives the field back (mode 4).
	 */
	private void runEvents() {
		BattleListener ev = (BattleListener) this.pendingEvents.firstElement();
		CombatScreen h = this.hero;
		this.eventRunning = true;
		// An OP_MOVE walk is waited for up to 200 frames; after that the walk is cut off below and
		// the script goes on.
		if (!h.path.isEmpty() && ++this.walkTicks < 200) {
			return;
		}
		if (h.state[10] == 1) {
			h.path.removeAllElements();
			h.setAction(h.state[9], h.state[11], 0);
		}
		this.walkTicks = 0;
		// Script 0 never runs: group 0 is the map's unit list, and enterMap leaves scripts[0]
		// null.
		int[] script = ev.scriptId > 0 && ev.scriptId < this.scripts.length ? this.scripts[ev.scriptId] : null;
		// nextEntry is advanced before the entry runs, so when a text, screen or walk pauses the
		// loop, the runner goes on after that entry on a later frame.
		while (script != null && ev.nextEntry < script.length && this.menu == null && h.path.isEmpty()) {
			int entry = script[ev.nextEntry++];
			int stage = entry >> 24 & 15;
			// The unsigned shift gives the top four bits as 0 to 15, the same as canStart's masked
			// one.
			if ((entry >>> 28) == ev.type && (stage == 0 || stage == ev.stage)) {
				runEntry(ev, entry >> 16 & 255, entry & 0xFFFF);
			}
		}
		// An unfinished event stays first in the queue; later events wait behind it.
		if (script != null && ev.nextEntry < script.length || !h.path.isEmpty()) {
			return;
		}
		this.pendingEvents.removeElement(ev);
		if (ev.removeUnit) {
			this.units.removeElement(ev.unit);
			this.enemies.removeElement(ev.unit);
		}
		// Reads slot 0 only; the field comes back only when the last event left mode 19 open.
		if (this.pendingEvents.isEmpty() && setFlag(0, 0, false) == 19) {
			setFlag(0, 4, true);
		}
	}

	/** Does what one script entry says (OP_*). */
	final void runEntry(BattleListener ev, int op, int arg) {
		CombatScreen h = this.hero;
		switch (op) {
		case OP_SAY:
			String[] texts = this.groupLabels[ev.scriptId];
			// A text id outside the group's labels shows an empty message.
			MessageBox.get(this).show(texts != null && arg < texts.length ? texts[arg] : "", null, 2);
			break;
		case OP_OPEN:
			// Stored before the screen is built by setFlag below.
			this.startMode = (byte) (arg >> 8);
			this.screen.transitionState = 4;
			setFlag(0, arg & 255, true);
			break;
		case OP_ITEM:
			// Example: arg 0x2305 gives item 5, count 3, kind 2.
			h.grantReward(arg & 255, arg >> 12, arg >> 8 & 15, true);
			break;
		case OP_GOLD:
			h.grantReward(arg, 4, 0, true);
			break;
		case OP_MOVE:
			// Example: arg 0x0A07 walks to cell (10, 7).
			walkTo(h, arg >> 8, arg & 255);
			break;
		case OP_STAGE:
			scriptStage(-1, ev.scriptId, arg, true);
			break;
		case OP_TITLE:
			setFlag(arg, false);
			break;
		case OP_FIGHT:
			Unit u = ev.unit;
			int row = arg & 255;
			// The unit keeps its cell and takes unit row arg & 255 with script arg >> 8: arg
			// 0x0304 is row 4, script 3.
			u.placeOnMap(u.state[0], u.state[1], this.screen.unitTables[row], this.screen.unitIds[row], arg >> 8, row);
			u.loadUnitData(0, row, false);
			u.setAction(u.state[9], u.state[11], 0);
			this.enemies.addElement(u);
			break;
		case OP_FLIGHT:
			h.foodLimit = (short) arg;
			break;
		case OP_GUIDE:
			startGuide(h, arg);
			break;
		case OP_END:
			this.ending = this.gameOver = true;
			break;
		case OP_QUEST:
			// Quest state 0: not taken yet (1 taken, 2 done). Its goal: type, id, amount.
			if (this.slots[arg][0] == 0) {
				// Columns 1-3 take type, id and goal; progress [4] stays as it is.
				for (int k = 1; k < 4; k++) {
					this.slots[arg][k] = (byte) GameScreen.readVectorValue(this.screen.questGoals, arg, k, 0, null, false);
				}
				this.offeredQuest = (byte) arg;
				this.questOpen = true;
				// The view takes fire at once (the list's fire would first take the focus).
				InventoryMenu.dragIndex = 1;
				this.screen.transitionState = 4;
				setFlag(0, 10, true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts guide g (GUIDE_PAGES) unless this save has run it: its flag on, its tick at 0, and its
	 * page opened on its tabs, from which the guide's first left soft key enters it and its last
	 * right soft keys give the field back (mode 4). The script waits while the page is open.
	 */
	private void startGuide(CombatScreen h, int g) {
		// tutorialDone is a byte: guides 0 to 7 fit its bits.
		if ((this.tutorialDone >> g & 1) != 0) {
			return;
		}
		this.tutorialDone |= 1 << g;
		switch (g) {
		case 0:
			h.skillGuide = true;
			h.skillGuideTick = 0;
			break;
		case 1:
			h.craftGuide = true;
			h.craftGuideTick = 0;
			break;
		case 2:
			h.itemGuide = true;
			h.itemGuideTick = 0;
			break;
		case 3:
			h.enchantGuide = true;
			h.enchantGuideTick = 0;
			break;
		case 4:
			h.refineGuide = true;
			h.refineGuideTick = 0;
			break;
		case 5:
			h.attributeGuide = true;
			h.attributeGuideTick = 0;
			break;
		case 6:
			h.arenaGuide = true;
			h.arenaGuideTick = 0;
			break;
		default:
			h.spiritGuide = true;
			h.spiritGuideTick = 0;
			break;
		}
		// Guide 6 has page 0 and opens nothing, so its script goes on at once.
		if (GUIDE_PAGES[g] > 0) {
			this.guidePage = true;
			InventoryMenu.dragIndex = 0;
			this.screen.transitionState = 4;
			setFlag(0, GUIDE_PAGES[g], true);
		}
	}

	/**
	 * While a guide runs, the pages' input locks hold the player's taps; the guide's keys still act.
	 * As it ends its page closes. Its last right soft keys close it, unless the page answered one
	 * of its keys with a message instead: the skill guide's hotkey needs the first skill learned
	 * ("not learned yet"), and then the guide ends on the skill page's tabs.
	 */
	private void lockPages(CombatScreen h) {
		boolean on = h.skillGuide || h.craftGuide || h.itemGuide || h.enchantGuide || h.refineGuide || h.attributeGuide
				|| h.arenaGuide || h.spiritGuide;
		// The locks follow the guides every frame, so they lift on the frame the last guide ends.
		h.busy = h.paused = h.locked = h.players = h.hintOneActive = on;
		h.isBusy = h.isPaused = h.isLocked = on;
		// guidePage is cleared here, so the page is reset only on the frame its guide ends.
		if (!on && this.guidePage) {
			this.guidePage = false;
			if (this.menu != null) {
				this.menu.reset();
			}
		}
	}

	/** Walks unit u to cell (cx, cy) along PathFinder's path; false when there is none. */
	final boolean walkTo(Unit u, int cx, int cy) {
		int cols = this.metrics[10];
		int rows = this.metrics[11];
		PathFinder finder = new PathFinder(this, u.state[0], u.state[1], (short) cx, (short) cy, PATH_STEPS, cols, rows);
		// Walkable cells first; the border and the units' cells are then blocked on top.
		finder.updateWalkable(this.cells);
		// updateWalkable leaves the outer ring of cells alone.
		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				if ((x == 0 || y == 0 || x == cols - 1 || y == rows - 1) && isBlocked(x, y)) {
					finder.markBlocked(x, y);
				}
			}
		}
		for (int i = 0; i < this.units.size(); i++) {
			Unit v = (Unit) this.units.elementAt(i);
			// Hidden units (with frames and state[7] below 0) do not block; units without frames
			// do.
			if (v != u && (v.frames == null || v.state[7] >= 0)) {
				finder.markBlocked(v.state[0], v.state[1]);
			}
		}
		finder.findPath(u.state[0], u.state[1], (short) cx, (short) cy, PATH_STEPS);
		// The old path goes even when no new one is found, which leaves the unit with no path.
		u.path.removeAllElements();
		for (int i = 0; i < finder.pathList.size(); i++) {
			u.path.addElement(finder.pathList.elementAt(i));
		}
		if (u.path.isEmpty()) {
			return false;
		}
		u.setAction(u.state[9], u.state[11], 1);
		return true;
	}

	/** Whether cell (cx, cy) is outside the map or not walkable. */
	final boolean isBlocked(int cx, int cy) {
		if (this.cells == null || cx < 0 || cy < 0 || cy >= this.cells.length || cx >= this.cells[cy].length) {
			return true;
		}
		// Bit tileShifts[1] of the cell, doubled: with the initial shift 8, cell 0x0103 has the
		// bit set, index 2, and tileFlags[1] decides; with the bit clear the index is 0 and the
		// cell is blocked.
		int index = (this.cells[cy][cx] >> this.tileShifts[1] & this.tileMasks[0]) << 1;
		return index < 2 || (this.tileFlags[index - 1] & 15) != 0;
	}

	/** Takes the hero through a map link to map target, next to that map's link back. */
	private void changeMap(int target) {
		CombatScreen h = this.hero;
		int from = this.currentMap;
		// Read before enterMap, which turns the hero to the new map's start facing.
		int dir = h.state[9];
		// A map that fails to load leaves the hero where it was.
		if (!enterMap(target, -1, -1, 0, false)) {
			return;
		}
		// The cell one step on in the walking direction, else the first free one beside the link back.
		links: for (int i = 0; this.links != null && i + 1 < this.links.length; i += 2) {
			for (int d = 0; this.links[i + 1] == from && d < 4; d++) {
				int x = (this.links[i] >> 8) + DIRECTION_OFFSETS[(dir + d) & 3][0];
				int y = (this.links[i] & 255) + DIRECTION_OFFSETS[(dir + d) & 3][1];
				if (!isBlocked(x, y)) {
					placeHero(x, y, dir);
					break links;
				}
			}
		}
		// The spirit comes along.
		if (this.companion != null) {
			placeCompanion();
		}
	}

	private void placeHero(int x, int y, int dir) {
		CombatScreen h = this.hero;
		h.placeOnMap(x, y, this.screen.unitTables[0], this.screen.unitIds[0], 0, 0);
		h.path.removeAllElements();
		h.setAction(dir, dir, 0);
		setCamera(h.attrs[0], h.attrs[1], true, true);
	}

	/** Draws the world and the open screen. */
	final void render(Graphics g) {
		// The four names are folded and given the same value, so a bit set under any of them this
		// frame is drawn.
		this.dirtyFlags |= this.redrawFlags | this.dirty | this.repaintFlags;
		this.redrawFlags = this.dirty = this.repaintFlags = this.dirtyFlags;
		// A screen is drawn over the world, which is drawn again only when it asks (bit 2).
		if (this.menu == null || (this.dirtyFlags & 2) != 0) {
			drawWorld(g);
		}
		if (this.menu != null) {
			this.menu.render(g);
		}
		if (this.notice != null) {
			g.setColor(0x13090D);
			g.fillRect(20, GameScreen.screenHeight / 2 - 20, GameScreen.screenWidth - 40, 40);
			MessageBox.get(this).render(g, 30, GameScreen.screenHeight / 2 - 10, GameScreen.screenWidth - 60, 30,
					this.notice, 0, null, 0xFFFFFF, 0, false);
		}
		// All are cleared after drawing, so the next frame starts with no bits pending.
		this.dirtyFlags = this.redrawFlags = this.dirty = this.repaintFlags = 0;
	}

	/** The visible cells, the units from back to front, the effects, the hero's aura and HUD and the minimap. */
	private void drawWorld(Graphics g) {
		int w = GameScreen.screenWidth;
		int h = GameScreen.screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (this.cells == null) {
			return;
		}
		short[] p = new short[2];
		// While a map loads, the old view may be larger than the new cells.
		for (int cy = this.metrics[3]; cy < Math.min(this.metrics[5], this.cells.length); cy++) {
			for (int cx = this.metrics[2]; cx < Math.min(this.metrics[4], this.cells[cy].length); cx++) {
				cellCentre((short) cx, (short) cy, p);
				this.screen.drawTile(g, this.cells[cy][cx] & 255, p[0] + this.metrics[6], p[1] + this.metrics[7], null, 0, w, h);
			}
		}
		g.setClip(0, 0, w, h);
		this.effects.drawLoot(g);
		short[] view = { 0, 0, (short) w, (short) h };
		Unit[] sorted = new Unit[this.units.size()];
		this.units.copyInto(sorted);
		// Insertion sort by pixel y: lower units are drawn later, over higher ones, and equal y
		// keeps list order.
		for (int i = 1; i < sorted.length; i++) {
			for (int j = i; j > 0 && sorted[j - 1].attrs[1] > sorted[j].attrs[1]; j--) {
				Unit t = sorted[j];
				sorted[j] = sorted[j - 1];
				sorted[j - 1] = t;
			}
		}
		for (int i = 0; i < sorted.length; i++) {
			if (sorted[i].updateInView(view) && sorted[i].frames != null) {
				sorted[i].paint(g, null);
			}
		}
		Vector queue = this.effects.queue;
		for (int i = 0; i < queue.size(); i++) {
			((SkillEffect) queue.elementAt(i)).draw(g, null);
		}
		for (int i = 0; i < sorted.length; i++) {
			if (sorted[i].inView && sorted[i].frames != null) {
				sorted[i].paintPopups(g, null);
				sorted[i].paintOverlay(g, null);
				sorted[i].paintEffects(g);
			}
		}
		g.setClip(0, 0, w, h);
		if (this.hero != null) {
			// The hero is drawn once more over everything else, with its aura below it.
			this.hero.paintAura(g);
			this.hero.paint(g);
		}
		g.setClip(0, 0, w, h);
		if (this.minimapSetting != 0 && this.minimap != null && this.hero != null) {
			int x = w - this.minimap.getWidth() - 4;
			g.drawImage(this.minimap, x, 4, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFF3030);
			// Two pixels a cell: cell (10, 7) is the square at (x + 20, 18).
			g.fillRect(x + this.hero.state[0] * 2, 4 + this.hero.state[1] * 2, 2, 2);
		}
	}

	/**
	 * Loads map mapId and puts the hero on cell (x, y) facing dir; with x -1 on the map's start
	 * cell and facing (params 0-2), or from a save where the loaded hero stands. A new map gets its
	 * scripts (groups 1 and up) and its units (group 0 values, none from a save, which brings
	 * its own): unit row in bits 0-7, column 8-15, row 16-23, script 24-31.
	 */
	final boolean enterMap(int mapId, int x, int y, int dir, boolean fromSave) {
		int from = this.currentMap;
		if (fromSave) {
			// MenuScreen has just loaded this hero.
			setHero(this.combat);
		}
		// The loading screen names the map being loaded.
		this.currentMap = mapId;
		if (!this.screen.loadMapData(mapId, this, true)) {
			this.currentMap = from;
			return false;
		}
		this.flagValues[2] = mapId;
		this.chapter = (byte) mapId;
		this.screen.playMusic(this.screen.mapMusic[mapId], -1);
		this.units.removeAllElements();
		this.enemies.removeAllElements();
		this.effects.queue.removeAllElements();
		this.effects.loot.removeAllElements();
		for (int i = 0; i < this.scripts.length; i++) {
			// Groups 1 and up are scripts; script slots past the map's groups are null.
			this.scripts[i] = i > 0 && i < this.groupValues.length ? this.groupValues[i] : null;
		}
		CombatScreen h = this.hero;
		if (x < 0) {
			x = fromSave ? h.state[0] : this.params[0];
			y = fromSave ? h.state[1] : this.params[1];
			dir = fromSave ? h.state[9] : this.params[2];
		}
		placeHero(x, y, dir);
		// From a save the units come back through placeUnit, so none are built here and the hero
		// is not added again.
		if (!fromSave) {
			this.units.addElement(h);
			int[] objects = this.groupValues[0];
			for (int i = 0; objects != null && i < objects.length; i++) {
				int row = objects[i] & 255;
				Unit u = new Unit(this);
				u.initBuffers(true);
				u.state[13] = 2;
				// Unsigned shift for the script, so ids up to 255 stay positive: 0x03050A02 is row
				// 2, cell (10, 5), script 3.
				u.placeOnMap(objects[i] >> 8 & 255, objects[i] >> 16 & 255, this.screen.unitTables[row], this.screen.unitIds[row], objects[i] >>> 24, row);
				u.loadUnitData(0, row, false);
				u.setAction(0, 0, 0);
				this.units.addElement(u);
				// Bits 4-9 of the unit id are the kind; 2 to 44 are the foes chooseAction fights
				// with.
				int kind = this.screen.unitIds[row] >> 4 & 63;
				if (kind > 1 && kind < 45) {
					this.enemies.addElement(u);
				}
			}
		}
		int cols = this.metrics[10];
		int rows = this.metrics[11];
		// Two pixels a cell: a 40 by 30 map gives an 80 by 60 image.
		this.minimap = Image.createImage(cols * 2, rows * 2);
		Graphics g = this.minimap.getGraphics();
		for (int cy = 0; cy < rows; cy++) {
			for (int cx = 0; cx < cols; cx++) {
				g.setColor(isBlocked(cx, cy) ? 0x202020 : 0x60A060);
				g.fillRect(cx * 2, cy * 2, 2, 2);
			}
		}
		this.dirtyFlags = 127;
		return true;
	}

	/**
	 * Centres the view on pixel (x, y): metrics[6], [7] become the offset added to map pixels and
	 * [2..5] the range of visible cells. With clamp the view stays on the map (a map smaller than
	 * the screen is centred).
	 */
	final void setCamera(short x, short y, boolean snap, boolean clamp) {
		int w = GameScreen.screenWidth;
		int h = GameScreen.screenHeight;
		int ox = w / 2 - x;
		int oy = h / 2 - y;
		if (clamp) {
			// A map narrower than the screen is centred; otherwise the offset stays within w -
			// mapWidth .. 0. With w 240 and a 640 map, x 100 gives 20, kept at 0; x 600 gives
			// -480, kept at -400.
			ox = this.metrics[8] <= w ? (w - this.metrics[8]) / 2 : Math.max(w - this.metrics[8], Math.min(0, ox));
			oy = this.metrics[9] <= h ? (h - this.metrics[9]) / 2 : Math.max(h - this.metrics[9], Math.min(0, oy));
		}
		this.metrics[6] = (short) ox;
		this.metrics[7] = (short) oy;
		// Cells under the screen edges, + 1 for a partly shown cell; header[6] and header[8] must
		// not be 0.
		this.metrics[2] = (short) Math.max(0, -ox / this.header[6]);
		this.metrics[3] = (short) Math.max(0, -oy / this.header[8]);
		this.metrics[4] = (short) Math.min(this.metrics[10], (w - ox) / this.header[6] + 1);
		this.metrics[5] = (short) Math.min(this.metrics[11], (h - oy) / this.header[8] + 1);
		this.mapX = x;
		this.mapY = y;
		this.dirtyFlags |= 2;
	}

	/**
	 * Puts a loaded unit back on the map: the saved copy of the hero gives its place to the hero,
	 * the foes among the units make the enemy list again (the first call after a load drops
	 * the separately saved copies) and a saved spirit (unit row SPIRIT_ROW) is the companion again.
	 */
	final void placeUnit(Unit unit) {
		if (this.loadingSave) {
			// Only the first unit of a load clears the list; later ones add to it.
			this.loadingSave = false;
			this.enemies.removeAllElements();
		}
		int kind = unit.kindCode >> 4 & 63;
		if (kind > 1 && kind < 45) {
			this.enemies.addElement(unit);
		}
		if (unit.unitRow == SPIRIT_ROW) {
			this.companion = unit;
		}
		int i = this.units.indexOf(unit);
		// Kind 1 is the hero: the loaded copy's place in the list goes to the hero object, so the
		// list and the hero fields share one object.
		if (unit != this.hero && (unit.kindCode >> 4 & 63) == 1 && i >= 0) {
			this.units.setElementAt(this.hero, i);
		}
	}

	// Geometry: cell (c, r) has its centre at c * header[6] + r * header[9], r * header[8] + c * header[7].

	/** Cell to pixel: writes the centre of cell (cx, cy) into out[0], out[1]. */
	final void cellCentre(short cx, short cy, short[] out) {
		byte[] h = this.header;
		// Example: header[6] and [8] 16, [7] and [9] 0: cell (2, 3) has its centre at (40, 56).
		out[0] = (short) (cx * h[6] + cy * h[9] + (h[6] + h[9]) / 2);
		out[1] = (short) (cy * h[8] + cx * h[7] + (h[8] + h[7]) / 2);
	}

	/** Pixel to cell. */
	final short[] locate(int x, int y, short[] out, boolean clamp) {
		if (out == null) {
			out = new short[2];
		}
		byte[] h = this.header;
		// Inverts the cell-to-pixel map without its half-cell offset, so any pixel inside a cell
		// gives that cell: (40, 56) gives (2, 3). A zero determinant gives cell (0, 0).
		int det = h[6] * h[8] - h[9] * h[7];
		if (det == 0) {
			out[0] = out[1] = 0;
			return out;
		}
		int cx = floorDiv(x * h[8] - y * h[9], det);
		int cy = floorDiv(y * h[6] - x * h[7], det);
		if (clamp) {
			cx = Math.max(0, Math.min(cx, this.metrics[10] - 1));
			cy = Math.max(0, Math.min(cy, this.metrics[11] - 1));
		}
		out[0] = (short) cx;
		out[1] = (short) cy;
		return out;
	}

	/** The point where loot dropped on cell (cx, cy) lies: the centre of that cell, brought inside the map. */
	final void toCell(int cx, int cy, short[] out) {
		cellCentre((short) Math.max(0, Math.min(cx, this.metrics[10] - 1)), (short) Math.max(0, Math.min(cy, this.metrics[11] - 1)), out);
	}

	private static int floorDiv(int a, int b) {
		int q = a / b;
		// Rounds toward minus infinity: -5 / 16 gives -1, not 0, so pixels left of or above the
		// map give a negative cell, which isBlocked rejects.
		return (a % b != 0 && (a ^ b) < 0) ? q - 1 : q;
	}

	/** The pixel point dist ahead of (x, y) facing dir. */
	final short[] moveStep(int x, int y, int dist, int dir) {
		byte[] d = DIRECTION_OFFSETS[dir & 3];
		return new short[] { (short) (x + d[0] * dist), (short) (y + d[1] * dist) };
	}

	/**
	 * What stops self at pixel (x, y): another unit there, or self itself when the cell is blocked
	 * (with solidOnly), else null. Unit's walk and SkillEffect read self as "the way is blocked".
	 * A walking unit (no source) is tested with its leading edge, half a cell ahead toward (x, y),
	 * against the cells units stand on; an effect against unit bodies within radius. Hidden units
	 * (dead, frames but no animation) are passed through.
	 */
	final Unit findUnitAt(int x, int y, Unit self, boolean solidOnly, SkillEffect source, int radius) {
		int half = this.header[6] / 2;
		if (source == null && self != null) {
			// Example: half 8, moving right: x + 7, the leading edge less one pixel.
			x += half * sign(x - self.attrs[0]) - sign(x - self.attrs[0]);
			y += half * sign(y - self.attrs[1]) - sign(y - self.attrs[1]);
		}
		short[] cell = locate(x, y, null, false);
		for (int i = 0; i < this.units.size(); i++) {
			Unit u = (Unit) this.units.elementAt(i);
			if (u == self || u.frames != null && u.state[7] < 0) {
				continue;
			}
			// Nothing stops at the spirit, and its own strikes pass the hero.
			if (u == this.companion || self == this.companion && source != null && u == this.hero) {
				continue;
			}
			if (source == null ? u.state[0] == cell[0] && u.state[1] == cell[1]
					: Math.abs(u.attrs[0] - x) <= half + radius && Math.abs(u.attrs[1] - y) <= half + radius) {
				return u;
			}
		}
		// Returning self rather than another unit tells the caller the cell itself is blocked.
		return solidOnly && isBlocked(cell[0], cell[1]) ? self : null;
	}

	private static int sign(int v) {
		return v > 0 ? 1 : v < 0 ? -1 : 0;
	}

	/**
	 * The stage script scriptId of map mapId (-1 the current one) has reached, mapFlags[map][id];
	 * with advance it is set to stage first. 16 (no script) ends it.
	 */
	final byte scriptStage(int mapId, int scriptId, int stage, boolean advance) {
		// mapId -1 means the current map.
		byte[] stages = this.mapFlags[mapId < 0 ? this.currentMap : mapId];
		if (stages == null || scriptId < 0 || scriptId >= stages.length) {
			return 16;
		}
		if (advance) {
			stages[scriptId] = (byte) stage;
		}
		return stages[scriptId];
	}

	/** Maps a key code to the game action it stands for: the device's codes already are them (-1..-5 arrows and fire, digits). */
	final int keyToAction(int keyCode) {
		return keyCode;
	}

	/** How many of item id the hero has: equipment pieces of that id in the bag, else the stack in inventory row id. */
	final int countItem(int id, boolean equipment, boolean bag) {
		CombatScreen h = this.hero;
		int count = 0;
		if (equipment) {
			for (int i = 0; i < h.buffs.size(); i++) {
				if (((short[]) h.buffs.elementAt(i))[0] == id) {
					count++;
				}
			}
		} else if (id >= 0 && id < h.inventory.length) {
			count = h.inventory[id][2];
		}
		return count;
	}

	/**
	 * A paid purchase of product id through the billing service; true when it was paid. The
	 * "sending message" notice shows until the service answers; an unpaid answer tells the player
	 * the message could not be sent (GameScreen.menuItemsB).
	 */
	final boolean tryPurchase(int productId) {
		PaymentCallback answer = new PaymentCallback();
		this.notice = this.screen.menuItemsC;
		this.screen.refreshScreen();
		AppInfo.pay(productId, answer);
		// Blocks this thread, checking every 40 ms, until the service answers; refreshScreen has
		// just drawn the notice.
		while (!answer.done) {
			GameScreen.sleepMs(40);
		}
		this.notice = null;
		this.dirtyFlags = 127;
		if (!answer.paid) {
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < this.screen.menuItemsB.length; i++) {
				// The lines of menuItemsB, joined with single spaces.
				text.append(i > 0 ? " " : "").append(this.screen.menuItemsB[i]);
			}
			MessageBox.get(this).show(text.toString(), null, 2);
		}
		return answer.paid;
	}

	final boolean hasItem(int productId) {
		return tryPurchase(productId);
	}

	/**
	 * Refine multiplier for an item's refine level: 1 + 2 + ... + level, as EquipScreen.applyRefine
	 * adds the weapon's step times the new level at each level, so that equipping, unequipping
	 * and the detail text agree with what refining added.
	 */
	static int refineFactor(short refineLevel) {
		// Example: level 3 gives 1 + 2 + 3 = 6; level 0 gives 0.
		return refineLevel * (refineLevel + 1) / 2;
	}
}
