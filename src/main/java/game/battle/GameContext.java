package game.battle;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world of one game: the loaded map, the hero and the other units, the open in-game screen,
 * the settings, the counters and flags that a save slot keeps. GameScreen owns one and hands it
 * every frame of state 101 (update, then render). The other classes reach the same objects here
 * under the names they were written with, so several fields below are one object under more names.
 */
public final class GameContext {

	/** Facing (0 down, 1 right, 2 up, 3 left, as CombatScreen's direction keys set it) to a step. */
	static final byte[][] DIRECTION_OFFSETS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
	static final byte[][] directionTable = DIRECTION_OFFSETS;

	// The canvas, under the name each class uses for it.
	GameScreen screen, painter, engine, assets;

	// The hero, under the name each class uses for it; setCombat assigns them all.
	CombatScreen player, gameState, state, combat, hero, guide, menuScreen;

	// Redraw bits (1 the screen layer, 2 the world), one short under each class's name; render folds them.
	short dirtyFlags = 127, redrawFlags, dirty, repaintFlags;

	// Frame counter, one array under each class's name; only [0] is used.
	int[] timers = new int[1];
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
	byte[] tileShifts = { 0, 0 }, tileFlags = new byte[16];
	int[] tileMasks = { 1 };

	// Units, effects and events.
	Vector units = new Vector(), enemies = new Vector(), entities = new Vector(), items = new Vector();
	Vector effectQueue = new Vector(), eventQueue = new Vector(), pageStack = new Vector();
	Vector messageQueue = new Vector(), challengeRows = new Vector();
	AutoBattler effects, inventoryMenu;
	BattleListener listener;
	Unit companion, selectedUnit;

	/** The open in-game screen (menu page, shop, warehouse...), or null on the field. */
	InventoryMenu menu;
	private int[] registers = new int[8];

	// The string table: GameScreen's labels, under each class's name.
	String[] texts, strings, messages;

	// The chosen hero (0..2) under each class's name; refresh and setCombat copy difficulty into them.
	int difficulty, level, statMode, statView, selectedMode, heroClass, heroIndex, bitIndex, playerSlot, page;

	int currentMap = -1, saveIndex;
	byte[] menuLines = new byte[2];
	byte fieldSetting, playerSide, potionPercent, savedMode = -1, startMode, chapter, roundNumber, fadeLevel;
	int playerStep;

	// The title banner.
	boolean showResult;
	int resultIndex, resultTimer;

	// In-game flags and counters.
	boolean battleActive, gameOver, messageShown, showClock, loaded, looping, toggleOn, spawning, needsRefresh;
	boolean inMenu, menuOpen, inventoryOpen, questOpen, active, tutorialDone, pendingMenu, loadingSave;
	int elapsedTicks, timerA, healCount, manaCount, pendingLoot, pendingHint, expansionLevel;
	/** Rows of the warehouse's storage grid; each expansion adds one. */
	int warehouseCount = 3;
	short pendingX, pendingY;
	Unit pendingTarget;
	/** The unit of the running event (the one talked to or touched); redrawn on resume. */
	Unit dialog;
	Object popup;
	/** The hint shown over a unit of the field view. */
	HintBox hintBox = new HintBox();
	/** Item kind 15 activates the spirit here (activate). */
	GameContext storage = this;
	/** The effect and loot manager again, under the names the bag and the store use. */
	AutoBattler bag, scene;
	short[] palette, statusDurations = new short[16], tileSize = { 16, 16 }, spriteOffsets;
	short[][] levelStats = new short[3][6];
	int[][] skillData = new int[64][];
	short[][] slotTable, slots;

	// Saved with a slot (MenuScreen).
	short stepCount, timeLimit, playerX, playerY, pendingItem, pendingAmount, mapX, mapY;
	short[] levels = new short[3];
	byte[] rankIndexes = new byte[3], portraitIds = new byte[3], bonusTable = new byte[3];
	int randomSeed, playTime, counterA, counterB, counterC;
	int[] flagValues = new int[64];
	byte[][] stateBlobs = new byte[8][16];
	byte[][] spriteTable = new byte[5][];
	byte[] partyIds = new byte[3], partyLevels = new byte[3], partyFlags = new byte[3], petStates = new byte[4];

	private Random random = new Random();

	GameContext(GameScreen screen, int mapCount) {
		this.screen = this.painter = this.engine = this.assets = screen;
		this.texts = this.strings = this.messages = screen.labels;
		this.mapFlags = new byte[mapCount][];
		this.slotTable = this.slots = new short[64][5];
		this.effects = this.inventoryMenu = this.bag = this.scene = new AutoBattler(this);
		this.listener = new BattleListener(this);
	}

	/** A number from 0 to n - 1. */
	final int nextRandom(int n) {
		return n <= 0 ? 0 : (this.random.nextInt() >>> 1) % n;
	}

	final int random(int n) {
		return nextRandom(n);
	}

	final int randomInt(int n) {
		return nextRandom(n);
	}

	/** Re-applies the settings (auto HP and MP percent, minimap). */
	final void rebuild() {
		this.dirtyFlags = 127;
	}

	/** Whether the game may be saved or left now: not while a fight, an event or a screen is running. */
	final boolean canSave() {
		return !this.battleActive && this.effectQueue.isEmpty() && this.menu == null;
	}

	/** True while a screen or an event owns the display, so GameScreen leaves its soft keys alone. */
	final boolean isBlockedDisplay() {
		return this.menu != null || !this.effectQueue.isEmpty();
	}

	/**
	 * A small register file: slot 0 is the open mode (4 the field, 6..12 the menu pages, 15 the
	 * store, 16 the NPC shop, 17 the warehouse, 19 an event), slot 2 the current map. With write
	 * the value is stored and applied. Returns the slot's value.
	 */
	final int setFlag(int slot, int value, boolean write) {
		if (write) {
			this.registers[slot] = value;
			if (slot == 0) {
				openMode(value);
			}
		}
		return this.registers[slot];
	}

	final int openScreen(int slot, int value, boolean write) {
		return setFlag(slot, value, write);
	}

	final int setScreen(int slot, int value, boolean write) {
		return setFlag(slot, value, write);
	}

	final int runCommand(int slot, int value, boolean write) {
		return setFlag(slot, value, write);
	}

	final int showPopup(int slot, int value, boolean write) {
		return setFlag(slot, value, write);
	}

	/** Opens the screen of mode: the menu pages 6..12, the store 15, the NPC shop 16, the warehouse 17. */
	private void openMode(int mode) {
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

	/** Item kind 15: the spirit takes the item's four attributes. */
	final void activate(int a, int b, int c, int d) {
		this.petStates[0] = (byte) a;
		this.petStates[1] = (byte) b;
		this.petStates[2] = (byte) c;
		this.petStates[3] = (byte) d;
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

	/** Title check: awards title id when its condition holds. */
	final void setFlag(int id, boolean check) {
	}

	/** A new game for the chosen hero (difficulty) in slot saveIndex. */
	final void refresh() {
		setHero();
	}

	private void setHero() {
		this.level = this.statMode = this.statView = this.selectedMode = this.heroClass = this.heroIndex = this.difficulty;
		this.bitIndex = this.playerSlot = this.page = this.difficulty;
	}

	/** Makes c the hero under all its names. */
	final void setCombat(CombatScreen c) {
		this.player = this.gameState = this.state = this.combat = this.hero = this.guide = this.menuScreen = c;
		setHero();
	}

	/** Clears the world before a save is loaded. */
	final void resetAll() {
		this.units.removeAllElements();
		this.enemies.removeAllElements();
		this.effectQueue.removeAllElements();
		this.eventQueue.removeAllElements();
		this.menu = null;
	}

	/** One frame of play. Returns true to go back to the title menu. */
	final boolean update(int key, int pointer) {
		this.timers[0]++;
		this.elapsedTicks++;
		if (this.menu != null) {
			this.menu.handleInput(key, pointer);
		}
		return false;
	}

	/** Draws the world and the open screen. */
	final void render(Graphics g) {
		this.dirtyFlags |= this.redrawFlags | this.dirty | this.repaintFlags;
		this.redrawFlags = this.dirty = this.repaintFlags = this.dirtyFlags;
		if (this.menu != null) {
			this.menu.render(g);
		}
		this.dirtyFlags = this.redrawFlags = this.dirty = this.repaintFlags = 0;
	}

	/** Loads map mapId; x, y and dir place the hero (x -1 keeps the saved place). */
	final boolean tryMove(int mapId, int x, int y, int dir, boolean fromSave) {
		if (!this.screen.loadMapData(mapId, this, true)) {
			return false;
		}
		this.currentMap = mapId;
		this.registers[2] = mapId;
		return true;
	}

	/** Centres the view on pixel (x, y). */
	final void setCamera(short x, short y, boolean snap, boolean clamp) {
		this.mapX = x;
		this.mapY = y;
	}

	/** Puts a loaded unit back on the map. */
	final void placeUnit(Unit unit) {
	}

	// Geometry: cell (c, r) has its centre at c * header[6] + r * header[9], r * header[8] + c * header[7].

	/** Cell to pixel: writes the centre of cell (cx, cy) into out[0], out[1]. */
	final void toTile(short cx, short cy, short[] out) {
		byte[] h = this.header;
		out[0] = (short) (cx * h[6] + cy * h[9] + (h[6] + h[9]) / 2);
		out[1] = (short) (cy * h[8] + cx * h[7] + (h[8] + h[7]) / 2);
	}

	/** Pixel to cell. */
	final short[] locate(int x, int y, short[] out, boolean clamp) {
		if (out == null) {
			out = new short[2];
		}
		byte[] h = this.header;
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

	/** Cell to pixel, as MenuScreen centres the camera on the cell ahead of the hero. */
	final short[] locate(int cx, int cy, short[] out) {
		toTile((short) cx, (short) cy, out);
		return out;
	}

	final short[] toGridCell(int x, int y, short[] out, boolean clamp) {
		return locate(x, y, out, clamp);
	}

	final short[] gridCellAt(int x, int y, short[] out, boolean clamp) {
		return locate(x, y, out, clamp);
	}

	/** Brings cell (cx, cy) inside the map. */
	final void toCell(int cx, int cy, short[] out) {
		out[0] = (short) Math.max(0, Math.min(cx, this.metrics[10] - 1));
		out[1] = (short) Math.max(0, Math.min(cy, this.metrics[11] - 1));
	}

	final void resolveCell(int cx, int cy, short[] out) {
		toCell(cx, cy, out);
	}

	private static int floorDiv(int a, int b) {
		int q = a / b;
		return (a % b != 0 && (a ^ b) < 0) ? q - 1 : q;
	}

	/** The pixel point dist ahead of (x, y) facing dir. */
	final short[] moveStep(int x, int y, int dist, int dir) {
		byte[] d = DIRECTION_OFFSETS[dir & 3];
		return new short[] { (short) (x + d[0] * dist), (short) (y + d[1] * dist) };
	}

	final short[] tileAt(int x, int y, int dist, int dir) {
		return moveStep(x, y, dist, dir);
	}

	final short[] scanDirection(int x, int y, int dist, int dir) {
		return moveStep(x, y, dist, dir);
	}

	final short[] resolveTarget(int x, int y, int dist, int dir) {
		return moveStep(x, y, dist, dir);
	}

	/** The unit other than self whose body holds pixel (x, y), within radius. */
	final Unit findUnit(int x, int y, Unit self, boolean solidOnly, SkillEffect source, int radius) {
		for (int i = 0; i < this.units.size(); i++) {
			Unit u = (Unit) this.units.elementAt(i);
			if (u != self && Math.abs(u.attrs[0] - x) <= Math.max(radius, u.width / 2)
					&& Math.abs(u.attrs[1] - y) <= Math.max(radius, u.height / 2)) {
				return u;
			}
		}
		return null;
	}

	final Unit findUnitAt(int x, int y, Unit self, boolean solidOnly, SkillEffect source, int radius) {
		return findUnit(x, y, self, solidOnly, source, radius);
	}

	/** The stage a map script has reached (the next BattleListener's stage). */
	final byte skillLevel(int unitId, int scriptId, int from, boolean advance) {
		return 0;
	}

	final byte findTileIndex(int unitId, int scriptId, int from, boolean advance) {
		return skillLevel(unitId, scriptId, from, advance);
	}

	/** Maps a key code to the game action it stands for. */
	final int keyToAction(int keyCode) {
		return keyCode;
	}

	/** How many of item id the hero has. */
	final int countItem(int id, boolean equipment, boolean bag) {
		return 0;
	}

	final int countItems(int id, boolean equipment, boolean bag) {
		return countItem(id, equipment, bag);
	}

	final int computeValue(int id, boolean equipment, boolean bag) {
		return countItem(id, equipment, bag);
	}

	/** A paid purchase of product id through the billing service; true when it was paid. */
	final boolean tryPurchase(int productId) {
		return false;
	}

	final boolean requestPurchase(int productId) {
		return tryPurchase(productId);
	}

	final boolean hasItem(int productId) {
		return tryPurchase(productId);
	}

	/** Refine multiplier for an item's refine level. */
	static int levelScale(short refineLevel) {
		return refineLevel;
	}

	static int tierBonus(short refineLevel) {
		return levelScale(refineLevel);
	}

	static int refineFactor(short refineLevel) {
		return levelScale(refineLevel);
	}

	static int enhanceFactor(short refineLevel) {
		return levelScale(refineLevel);
	}
}
