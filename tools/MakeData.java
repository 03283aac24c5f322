import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files in their plainest working form.
 *
 * Run from the project root: java tools/MakeData.java src/main/resources
 *
 * Every layout below follows the code that reads it, all in GameScreen: the constructor reads
 * /res.png, loadSpriteSet reads /resUI.bin, updateTileUse reads /resFrame.bin, loadDataSet reads
 * /resDataSets.bin and loadMapData reads /resmapN.bin (the parts GameScreen leaves open, the
 * map's units and scripts, as GameContext.tryMove and runEntry read them). All numbers are
 * big-endian (DataOutputStream), and strings are writeUTF.
 *
 * Two array forms are used, matching GameScreen.readArray. "Prefixed" means a short count and
 * then the elements; a count of 0 reads back as null. "Fixed" means the count is known to the
 * reader and only the elements are written.
 *
 * Content is the minimum that starts the game, reaches the title menu and plays maps 0 and 1: a
 * village and a forest linked both ways, an elder and a merchant to talk to, a chest to touch,
 * a guard who speaks when approached, and two foes.
 * Every image is a flat-colour placeholder. To add content, add rows to the tables built in
 * labels(), dataSets(), unitRows() and maps().
 */
public class MakeData {

	// ---------------------------------------------------------------------------------------
	// Images: offset table 3 (only its length is read), files /0.png, /1.png, ...
	// ---------------------------------------------------------------------------------------

	static final int IMG_UI = 0; // panels, buttons, icons, digit glyphs and the HUD
	static final int IMG_FLOOR = 1;
	static final int IMG_WALL = 2;
	static final int IMG_HERO = 3;
	static final int IMG_EFFECT = 4; // hit, level-up and buff effects
	static final int IMG_PORTAL = 5; // map link cells
	static final int IMG_GEAR = 6; // hero gear variants (frameVariants); nothing draws it yet
	static final int IMG_MENU_BUTTONS = 7; // 7..13: the title menu's buttons, one per item
	static final int MENU_BUTTONS = 7;
	static final int IMG_NPC = 14;
	static final int IMG_CHEST = 15;
	static final int IMG_MONSTER = 16;
	static final int IMG_FOREST = 17; // map 1's floor: a new image, so the loading screen shows

	/** One flat colour (RGB) per image id. */
	static final int[] IMAGE_COLOURS = { 0x505A6E, 0x3C7A3C, 0x5A4632, 0x2850C8, 0xF0E080, 0xA040C0,
			0xC0C0C0, 0xB03030, 0xB07030, 0xA0A030, 0x30A040, 0x3090B0, 0x4050C0, 0x8040B0, 0xE0E0E0,
			0xC89020, 0xD02020, 0x285A28 };

	/** A title button is wider than a tile, so the player sees which item is chosen. */
	static int imageWidth(int image) {
		return isMenuButton(image) ? 160 : TILE;
	}

	static int imageHeight(int image) {
		return isMenuButton(image) ? 24 : TILE;
	}

	static boolean isMenuButton(int image) {
		return image >= IMG_MENU_BUTTONS && image < IMG_MENU_BUTTONS + MENU_BUTTONS;
	}

	/** Width and height of every tile image, and of one map cell, in pixels. */
	static final int TILE = 16;

	static final int COVER_WIDTH = 640;
	static final int COVER_HEIGHT = 360;

	// ---------------------------------------------------------------------------------------
	// Tile descriptors (res.png frameWords, drawn by GameScreen.drawTile) and frames
	// (/resFrame.bin, offset table 6, drawn by drawSpriteSequence). Descriptor i shows image i
	// whole; frame i shows descriptor i. So an image id, a descriptor index and a frame id are
	// the same number here.
	// ---------------------------------------------------------------------------------------

	static final int FRAME_UI = IMG_UI;
	static final int FRAME_FLOOR = IMG_FLOOR;
	static final int FRAME_WALL = IMG_WALL;
	static final int FRAME_HERO = IMG_HERO;
	static final int FRAME_EFFECT = IMG_EFFECT;
	static final int FRAME_PORTAL = IMG_PORTAL;
	static final int FRAME_GEAR = IMG_GEAR;
	static final int FRAME_NPC = IMG_NPC;
	static final int FRAME_CHEST = IMG_CHEST;
	static final int FRAME_MONSTER = IMG_MONSTER;
	static final int FRAME_FOREST = IMG_FOREST;

	/**
	 * The UI frame repeats its tile in this many parts, all at the origin. Screens look up parts
	 * by number: drawGlyphs draws part 0-17 (one per digit), drawPanel draws parts 0-7 as the
	 * border, and the HUD (CombatScreen) and menus read layout points with getSpritePoint up to
	 * about part 34. getSpritePoint returns null for a missing part, and the callers use the
	 * result directly.
	 */
	static final int UI_PARTS = 40;

	/**
	 * The sets whose frames are screen layouts and pictures get a frame of their own for every
	 * frame number 0..LAYOUT_FRAMES-1 (the UI tile in UI_PARTS parts), so a screen can place its
	 * anchors: part p of frame f of set s sits at layout(s, f)[p] (x, y from the point the caller
	 * draws at), or at the origin where the table lists none.
	 */
	static final int[] LAYOUT_SETS = { 2, 3, 5 }; // SET_EFFECTS, SET_GLYPHS_AND_HUD, SET_ITEMS
	static final int LAYOUT_FRAMES = 64;

	/** Part positions of frame f of layout set s ({x, y} per part), or null for all at the origin. */
	static int[][] layout(int set, int frame) {
		return null;
	}

	/** The frame id of frame number f of layout set s. */
	static int layoutFrameId(int set, int frame) {
		int index = 0;
		while (LAYOUT_SETS[index] != set) {
			index++;
		}
		return IMAGE_COLOURS.length + index * LAYOUT_FRAMES + frame;
	}

	// ---------------------------------------------------------------------------------------
	// Sprite sets (/resUI.bin, offset table 4). The comment names the GameScreen field.
	// ---------------------------------------------------------------------------------------

	static final int SET_INTRO = 0; // backgroundQueue (ctor), then splashSprites; length <= 1 skips the intro
	static final int SET_TITLE_BACKGROUND = 1; // backgroundQueue
	static final int SET_EFFECTS = 2; // effectSprites: panels, arrows, options
	static final int SET_GLYPHS_AND_HUD = 3; // skillSprites (also spriteGroup): digits, HUD layout
	static final int SET_MENU_BUTTONS = 4; // buttonSprites: title menu, frame = selected item
	static final int SET_ITEMS = 5; // itemSprites (also layout, spriteData, ...)
	static final int SET_UNUSED = 6; // never loaded
	static final int SET_CRIT_NUMBERS = 7; // petSprites (also critSprites)
	static final int SET_DAMAGE_NUMBERS = 8; // mapSprites (also damageSprites)
	static final int SET_GAUGES = 9; // gaugeSprites
	static final int SET_RINGS = 10; // effectRingSprites
	static final int SET_HERO_MIDIOR = 11; // itemIcons: hero picture in the new-game screen
	static final int SET_HERO_EILEEN = 12; // weaponIcons
	static final int SET_HERO_REX = 13; // armorIcons
	static final int SET_EXTRA_ICONS = 14; // extraIcons
	static final int SPRITE_SET_COUNT = 15;

	// ---------------------------------------------------------------------------------------
	// Unit rows (res.png unitIds/unitTables; GameScreen.codes, spriteGroups, actionFrames,
	// animations are the same arrays). A unit word keeps the kind in bits 4-9 and, for kind 50,
	// the frame delay in bits 0-3 (Unit.tickUnit). Kind 1 is the hero, 2-44 are enemies, 45 and
	// above are not targeted, 50 is a plain animation that loads no stats. A map unit of row r
	// takes its stats from unit template r (DS_UNITS), so foes have rows above the three heroes.
	// ---------------------------------------------------------------------------------------

	static final int UNIT_HERO = 0;
	static final int UNIT_EFFECT = 1;
	static final int UNIT_NPC = 2;
	static final int UNIT_CHEST = 3;
	static final int UNIT_MONSTER = 4;

	static final int KIND_HERO = 1;
	static final int KIND_MONSTER = 2; // hostile: BattleListener's AI chases the hero
	static final int KIND_NPC = 45; // not targeted, idles; talked to or touched through its script
	static final int KIND_PROP = 46;
	static final int KIND_ANIMATION = 50;

	/**
	 * Unit.setAction picks sequence numbers up to direction + 95, and state[7] is a byte, so
	 * every unit row has the largest count a byte allows.
	 */
	static final int SEQUENCES_PER_UNIT = 127;

	/**
	 * Every unit sequence has the same length. Unit draws some effects at frame
	 * "length of one sequence - counter" in another sequence; equal lengths keep that index in
	 * range.
	 */
	static final int FRAMES_PER_SEQUENCE = 4;

	// ---------------------------------------------------------------------------------------
	// Frame variants (res.png, after the unit rows). applyDifficulty and drawTile use rows 0-3
	// and columns 0, 8, 12, 16 and 24; every entry is an image id.
	// ---------------------------------------------------------------------------------------

	static final int VARIANT_ROWS = 4;
	static final int VARIANT_COLUMNS = 25;

	// ---------------------------------------------------------------------------------------
	// Data sets (/resDataSets.bin, offset table 1). The comment names the GameScreen field and
	// its aliases.
	// ---------------------------------------------------------------------------------------

	static final int DS_SKILLS = 0; // statusSprites (unitData, dataTable)
	static final int DS_UNITS = 1; // shopSprites (textData, nameTable): unit templates
	static final int DS_ATTACKS = 2; // dialogSprites (rawData): rows named by unit column 28
	static final int DS_EQUIPMENT = 3; // uiFrame (itemData, equipTable, weaponTable)
	static final int DS_QUESTS = 4; // uiFrameAlt: quest rewards
	static final int DS_BOOKS = 5; // skillIcons: skill books
	static final int DS_CONSUMABLES = 6; // petIcons (itemTable, gemData, armorTable, skillTable)
	static final int DS_SPARE = 7; // mapIcons: no reader found
	static final int DS_MATERIALS = 8; // chatIcons (materialTable)
	static final int DATA_SET_COUNT = 9;

	// Unit template columns (DS_UNITS), read by Unit.loadUnitData.
	static final int U_NAME = 0;
	static final int U_CLASS_DIGITS = 1;
	static final int U_MAX_HP = 2;
	static final int U_MAX_MP = 3; // attrs[6]; for other units attrs[15]
	static final int U_STAT_A = 4; // attrs[7]
	static final int U_STAT_B = 5; // attrs[8]
	static final int U_STAT_C = 6; // attrs[9]
	static final int U_STAT_D = 7; // attrs[24]
	static final int U_ATTRS_10 = 8;
	static final int U_ATTRS_11 = 9;
	static final int U_ATTRS_12 = 10;
	static final int U_STATE_74 = 11;
	static final int U_FRAME_DELAY = 12; // state[75]
	static final int U_SPEED = 13; // state[22], pixels per step
	static final int U_EQUIP_FIRST = 14; // hero: 14-21 equipped item ids, 0 = none
	static final int U_ATTACKS = 28; // text: '%' lists naming DS_ATTACKS rows, "" = none
	static final int U_SKILLS = 29; // text: "skill/skill%level/level", "" = none
	static final int UNIT_COLUMNS = 30;

	// Skill columns (DS_SKILLS), read by SkillMenuScreen, Unit and CombatScreen.
	static final int S_NAME = 0;
	static final int S_MP_COST = 3;
	static final int S_LINKS = 5; // text "a/b/..." or ""
	static final int S_NEIGHBOURS = 6; // text "up/down/left/right" or ""
	static final int S_DESCRIPTION = 7; // text
	static final int S_MAX_LEVEL = 9;
	static final int S_REQUIRES = 10; // text: up to three "skill/level" joined by '%', -1 = none
	static final int SKILL_COLUMNS = 11;

	static final int EQUIPMENT_COLUMNS = 23; // name, then 1-22 (Unit, EquipScreen, UpgradeScreen)
	static final int QUEST_COLUMNS = 12; // name, 1-2, then three (type, id, amount) triples 3-11
	static final int BOOK_COLUMNS = 7; // name, then 1-6
	static final int CONSUMABLE_COLUMNS = 15; // name, then 1-14
	static final int MATERIAL_COLUMNS = 11; // name, then 1-10

	static final int SKILL_ROWS = 45; // skills[] and skillTable have 45 rows
	static final int UNIT_ROWS = 64; // AutoBattler.spawnUnit loads template 57
	static final int EQUIPMENT_ROWS = 16;
	static final int QUEST_ROWS = 21; // matches labels 18-38
	static final int BOOK_ROWS = 16;
	static final int CONSUMABLE_ROWS = 16; // HUD counts potions 0-3 (HP) and 4-7 (MP)
	static final int MATERIAL_ROWS = 16;

	// ---------------------------------------------------------------------------------------
	// Labels (res.png string table). GameContext.texts/strings/messages are taken to be this
	// same array, so it has entries 0-104. getLine/splitString stop at an empty line, so no
	// label has one.
	// ---------------------------------------------------------------------------------------

	static final int L_TRIAL_MENU = 0;
	static final int L_HELP = 3;
	static final int L_MESSAGES = 4;
	static final int L_MAP_NAMES = 7;
	static final int L_TIPS = 9;
	static final int L_MAIN_MENU = 11;
	static final int L_ABOUT = 12;
	static final int L_CHALLENGES = 13;
	static final int L_HERO_INFO = 14;
	static final int L_MAP_LEVELS = 16;
	static final int L_STAT_HELP = 17;
	static final int L_QUEST_FIRST = 18; // quest q is label 18 + q, first line = title
	static final int T_BAG_FULL = 39;
	static final int T_STACK_FULL = 40;
	static final int T_GOLD = 41;
	static final int T_SKILL_KEY_FIRST = 55; // 55-59: captions of the five skill keys
	static final int T_EMPTY_SLOT = 81;
	static final int T_SLOT_NAME_FIRST = 82; // 82-84: name of a used save slot
	static final int T_NO_MONEY = 85;
	static final int T_SOLD = 86;
	static final int T_CANNOT_UPGRADE = 87;
	static final int T_BOUGHT = 88;
	static final int T_SKILLS_RESET = 90;
	static final int T_DISCARD = 91;
	static final int T_NO_SKILL_POINT = 93;
	static final int T_SKILL_MAX = 94;
	static final int T_SKILL_NOT_LEARNED = 96;
	static final int T_LEVEL_UP = 99;
	static final int T_LEVEL_UP_END = 100;
	static final int T_EQUIPPED = 102;
	static final int T_FLIGHT_BOUGHT = 104;
	static final int LABEL_COUNT = 105;

	// ---------------------------------------------------------------------------------------
	// Maps (/resmapN.bin; offset table 5 holds one entry per map).
	//
	// A cell is an int: bits 0-7 = tile descriptor to draw, bit 8 = walkable. Everything else
	// blocks (this fits PathFinder.updateWalkable with tileShifts[1] = 8, tileMasks[0] = 1 and
	// tileFlags[1] = 0). A link is a pair of shorts: (column << 8 | row, target map); the hero
	// arrives next to the target map's link back. The start cell is params[0] (column) and
	// params[1] (row), params[2] the facing (0 down, 1 right, 2 up, 3 left).
	//
	// Group 0 values are the map's units, one int each: unit row (bits 0-7), column (8-15), row
	// (16-23), script (24-31, 0 = none). Group g >= 1 is script g: its labels are its texts, its
	// values its entries (GameContext.runEntry): trigger type in bits 28-31 (1 approach, 2 death,
	// 4 touch, 7 talk), stage in bits 24-27 (0 = any; every script starts at stage 1, 16 ends
	// it), what it does in bits 16-23 (OP_*), its argument in bits 0-15.
	// ---------------------------------------------------------------------------------------

	static final int CELL_WALKABLE = 0x100;
	static final int MAP_COUNT = 2;

	static final int APPROACH = 1, DEATH = 2, TOUCH = 4, TALK = 7;
	static final int OP_SAY = 0; // text arg of the script
	static final int OP_OPEN = 1; // screen arg & 255, startMode arg >> 8 (16 = NPC shop)
	static final int OP_ITEM = 2; // kind << 12 | count << 8 | item
	static final int OP_GOLD = 3; // amount
	static final int OP_MOVE = 4; // the hero walks to column << 8 | row
	static final int OP_STAGE = 5; // the script goes to stage arg
	static final int OP_TITLE = 6; // title arg is awarded
	static final int OP_FIGHT = 7; // the unit becomes a foe of unit row arg & 255 with script arg >> 8
	static final int KIND_ITEM = 6; // grantReward kind of consumables (DS_CONSUMABLES rows)
	static final int TITLE_MIMIC = 21; // "Đánh bại Rương nhảy"

	static int entry(int trigger, int stage, int op, int arg) {
		return trigger << 28 | stage << 24 | op << 16 | arg;
	}

	/** A map drawn as text: '#' wall, '.' floor, '@' start (floor), '0'-'9' link to that map. */
	static final class MapDef {
		final String name;
		final String[] rows;
		final int floor;
		final List<Integer> units = new ArrayList<Integer>();
		final List<String[]> scriptTexts = new ArrayList<String[]>();
		final List<int[]> scripts = new ArrayList<int[]>();

		MapDef(String name, int floor, String[] rows) {
			this.name = name;
			this.floor = floor;
			this.rows = rows;
		}

		/** Adds a script; its id (group) is returned. */
		int script(String[] texts, int... entries) {
			scriptTexts.add(texts);
			scripts.add(entries);
			return scripts.size();
		}

		void unit(int row, int column, int line, int script) {
			units.add(row | column << 8 | line << 16 | script << 24);
		}
	}

	static MapDef[] maps() {
		MapDef village = new MapDef("L\u00e0ng Kh\u1edfi \u0110\u1ea7u", FRAME_FLOOR, new String[] {
				"################################################",
				"#..............................................#",
				"#..............................................#",
				"#...####...........................####........#",
				"#...####...........................####........#",
				"#..............................................#",
				"#..............................................#",
				"#..........#######..............#..............#",
				"#..........#######..............#..............#",
				"#..........#######..............#..............#",
				"#..............................................#",
				"#..............................................#",
				"1...@..........................................#",
				"#..............................................#",
				"#..............................................#",
				"#.....##.................######................#",
				"#.....##.................######................#",
				"#..............................................#",
				"#..............................................#",
				"#.........................................##...#",
				"#.........................................##...#",
				"#..............................................#",
				"#..............................................#",
				"################################################" });
		// The elder stands above the start: talk once for potions, again to be led to the west gate.
		int elder = village.script(new String[] {
				"Tr\u01b0\u1edfng l\u00e0ng: Ch\u00e0o m\u1eebng ng\u01b0\u01a1i! Nh\u1eadn l\u1ea5y hai b\u00ecnh m\u00e1u.",
				"Tr\u01b0\u1edfng l\u00e0ng: C\u1ed5ng ph\u00eda t\u00e2y d\u1eabn t\u1edbi R\u1eebng Xanh. Ta d\u1eabn ng\u01b0\u01a1i t\u1edbi \u0111\u00f3." },
				entry(TALK, 1, OP_SAY, 0), entry(TALK, 1, OP_ITEM, KIND_ITEM << 12 | 2 << 8 | 0),
				entry(TALK, 1, OP_STAGE, 2), entry(TALK, 2, OP_SAY, 1), entry(TALK, 2, OP_MOVE, 1 << 8 | 12));
		village.unit(UNIT_NPC, 4, 11, elder);
		int merchant = village.script(new String[] { "Th\u01b0\u01a1ng nh\u00e2n: Mu\u1ed1n mua g\u00ec n\u00e0o?" },
				entry(TALK, 0, OP_SAY, 0), entry(TALK, 0, OP_OPEN, 0 << 8 | 16));
		village.unit(UNIT_NPC, 10, 8, merchant);
		// A chest below the start: touching it wakes a mimic, whose death pays and gives a title.
		int mimic = village.script(new String[] { "Ng\u01b0\u01a1i \u0111\u00e3 \u0111\u00e1nh b\u1ea1i R\u01b0\u01a1ng nh\u1ea3y!" },
				entry(DEATH, 0, OP_SAY, 0), entry(DEATH, 0, OP_GOLD, 100), entry(DEATH, 0, OP_TITLE, TITLE_MIMIC));
		int chest = village.script(new String[] { "C\u00e1i r\u01b0\u01a1ng nh\u1ea3y l\u00ean!" },
				entry(TOUCH, 1, OP_SAY, 0), entry(TOUCH, 1, OP_FIGHT, mimic << 8 | UNIT_MONSTER), entry(TOUCH, 1, OP_STAGE, 16));
		village.unit(UNIT_CHEST, 4, 14, chest);

		MapDef forest = new MapDef("R\u1eebng Xanh", FRAME_FOREST, new String[] {
				"################################################",
				"#..............................................#",
				"#....##.........##.........##.........##.......#",
				"#....##.........##.........##.........##.......#",
				"#..............................................#",
				"#..............................................#",
				"#.........##.........##.........##.........##..#",
				"#.........##.........##.........##.........##..#",
				"#..............................................#",
				"#..............................................#",
				"#....##.........##.........##.........##.......#",
				"#....##.........##.........##.........##.......#",
				"#............................................@.0",
				"#.............................................2#",
				"#.........##.........##.........##.........##..#",
				"#.........##.........##.........##.........##..#",
				"#..............................................#",
				"#..............................................#",
				"#....##.........##.........##.........##.......#",
				"#....##.........##.........##.........##.......#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"################################################" });
		// The guard speaks once when the hero comes within two cells, then only when talked to.
		int guard = forest.script(new String[] {
				"L\u00ednh g\u00e1c: C\u1ea9n th\u1eadn, r\u1eebng n\u00e0y \u0111\u1ea7y qu\u00e1i v\u1eadt.",
				"L\u00ednh g\u00e1c: Quay v\u1ec1 l\u00e0ng qua c\u1ed5ng ph\u00eda \u0111\u00f4ng." },
				entry(APPROACH, 1, OP_SAY, 0), entry(APPROACH, 1, OP_STAGE, 2), entry(TALK, 2, OP_SAY, 1));
		forest.unit(UNIT_NPC, 43, 13, guard);
		forest.unit(UNIT_MONSTER, 12, 4, 0);
		forest.unit(UNIT_MONSTER, 20, 17, 0);
		// Map 2 is one of the maps GameScreen marks unsaveable (isSaveBlocked) and restricted (no auto mode).
		MapDef cave = new MapDef("Hang T\u1ed1i", FRAME_FLOOR, new String[] {
				"########################1#######################",
				"#......................@.......................#",
				"#..............................................#",
				"#....##..........................##............#",
				"#....##..........................##............#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"#..............................................#",
				"################################################" });
		cave.unit(UNIT_MONSTER, 30, 12, 0);
		return new MapDef[] { village, forest, cave };
	}

	// ---------------------------------------------------------------------------------------

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();

		int[] dataSetOffsets = writeDataSets(new File(dir, "resDataSets.bin"));
		int[] spriteSetOffsets = writeSpriteSets(new File(dir, "resUI.bin"));
		int[] frameOffsets = writeFrames(new File(dir, "resFrame.bin"));
		MapDef[] maps = maps();
		for (int m = 0; m < maps.length; m++) {
			writeMap(new File(dir, "resmap" + m + ".bin"), maps[m], m);
		}
		writeIndex(new File(dir, "res.png"), dataSetOffsets, spriteSetOffsets, frameOffsets, maps.length);
		writeImages(dir);
	}

	// ---------------------------------------------------------------------------------------
	// /res.png, read by the GameScreen constructor in exactly this order.
	// ---------------------------------------------------------------------------------------

	static void writeIndex(File file, int[] dataSetOffsets, int[] spriteSetOffsets, int[] frameOffsets,
			int mapCount) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		// Header: the top byte is the number of offset tables. Bit 23 clear: no screen-size and
		// key-map block.
		out.writeInt(7 << 24);

		// The seven offset tables, each prefixed. Tables 0 and 2 are not read.
		writeInts(out, new int[] { 0 }); // 0: unused
		writeInts(out, dataSetOffsets); // 1: loadDataSet skips to entry s
		writeInts(out, new int[] { 0 }); // 2: unused
		writeInts(out, new int[IMAGE_COLOURS.length]); // 3: its length is the image count
		writeInts(out, spriteSetOffsets); // 4: loadSpriteSet skips to entry s
		writeInts(out, new int[mapCount]); // 5: its length is the map count
		writeInts(out, frameOffsets); // 6: updateTileUse walks these frame records

		out.writeUTF(""); // read and dropped
		writeStrings(out, labels());
		writeInts(out, new int[] { 0 }); // unitCounts: read by nothing in the tree
		writeInts(out, new int[] { 0 }); // itemValues: only getItemValue, bounds-checked
		out.writeShort(0); // a short array that is read and dropped

		// Tile descriptors: a count, then two fixed ints each. Word 0: image id in bits 22-31,
		// source x + 1024 in bits 11-21, source y + 1024 in bits 0-10. Word 1: transform in bits
		// 24-31, width in bits 12-23, height in bits 0-11.
		out.writeShort(IMAGE_COLOURS.length);
		for (int image = 0; image < IMAGE_COLOURS.length; image++) {
			out.writeInt(image << 22 | 1024 << 11 | 1024);
			out.writeInt(imageWidth(image) << 12 | imageHeight(image));
		}

		// Unit rows: a count, then per row the unit word, a byte count of sequences and the
		// prefixed sequences (frame ids).
		List<UnitRow> units = unitRows();
		out.writeShort(units.size());
		for (UnitRow unit : units) {
			out.writeInt(unit.word);
			out.writeByte(unit.sequences.length);
			for (int s = 0; s < unit.sequences.length; s++) {
				writeShorts(out, unit.sequences[s]);
			}
		}

		// Frame variants: a row count, then each row as a short length and its shorts.
		out.writeShort(VARIANT_ROWS);
		for (int row = 0; row < VARIANT_ROWS; row++) {
			out.writeShort(VARIANT_COLUMNS);
			for (int col = 0; col < VARIANT_COLUMNS; col++) {
				out.writeShort(IMG_GEAR);
			}
		}

		writeFile(file, bytes);
	}

	/** The global string table. Unlisted entries are "". */
	static String[] labels() {
		String[] labels = new String[LABEL_COUNT];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = "";
		}

		// Title menu, one item per line (GameScreen.run, state 100; handleMenuAction). In the
		// full build item 5 exits; the trial build has a purchase item there and exits at 6.
		labels[L_MAIN_MENU] = lines("Tr\u00f2 ch\u01a1i m\u1edbi", "Ti\u1ebfp t\u1ee5c", "C\u00e0i \u0111\u1eb7t",
				"Tr\u1ee3 gi\u00fap", "Gi\u1edbi thi\u1ec7u", "Tho\u00e1t");
		labels[L_TRIAL_MENU] = lines("Tr\u00f2 ch\u01a1i m\u1edbi", "Ti\u1ebfp t\u1ee5c", "C\u00e0i \u0111\u1eb7t",
				"Tr\u1ee3 gi\u00fap", "Gi\u1edbi thi\u1ec7u", "Mua b\u1ea3n \u0111\u1ea7y \u0111\u1ee7",
				"Tho\u00e1t");

		// Help and about texts, wrapped once after the music prompt (state 107).
		labels[L_HELP] = lines("Ph\u00edm 2/4/6/8 ho\u1eb7c m\u0169i t\u00ean: di chuy\u1ec3n.",
				"Nh\u1ea5n h\u01b0\u1edbng l\u1ea7n \u0111\u1ea7u: quay m\u1eb7t; l\u1ea7n hai: \u0111i.",
				"Ph\u00edm 5: t\u1ea5n c\u00f4ng, n\u00f3i chuy\u1ec7n.",
				"Ph\u00edm 1/3/7/9/*: d\u00f9ng k\u1ef9 n\u0103ng.",
				"Ph\u00edm 0: phi h\u00e0nh.",
				"Ph\u00edm #: \u0111\u1ea1i chi\u00eau.",
				"Ph\u00edm m\u1ec1m tr\u00e1i: tr\u00ecnh \u0111\u01a1n nh\u00e2n v\u1eadt.",
				"Ph\u00edm m\u1ec1m ph\u1ea3i: th\u01b0\u01a1ng th\u00e0nh.",
				"Tr\u00ecnh \u0111\u01a1n nh\u00e2n v\u1eadt:",
				"- Thu\u1ed9c t\u00ednh: c\u1ed9ng \u0111i\u1ec3m s\u1ee9c m\u1ea1nh, ph\u00f2ng ng\u1ef1.",
				"- V\u1eadt ph\u1ea9m: trang b\u1ecb, d\u00f9ng, v\u1ee9t b\u1ecf.",
				"- Tinh luy\u1ec7n, kh\u1ea3m, ph\u1ee5 ma trang b\u1ecb.",
				"- K\u1ef9 n\u0103ng: h\u1ecdc v\u00e0 \u0111\u1eb7t ph\u00edm t\u1eaft.",
				"- H\u1ee3p th\u00e0nh: gh\u00e9p v\u1eadt ph\u1ea9m m\u1edbi.",
				"- Nhi\u1ec7m v\u1ee5: xem nhi\u1ec7m v\u1ee5 \u0111\u00e3 nh\u1eadn.",
				"- H\u1ec7 th\u1ed1ng: l\u01b0u, \u0111\u1ecdc, c\u00e0i \u0111\u1eb7t, tr\u1ee3 gi\u00fap.",
				"N\u00f3i chuy\u1ec7n v\u1edbi NPC \u0111\u1ec3 mua b\u00e1n,",
				"g\u1eedi \u0111\u1ed3 v\u00e0o kho h\u00e0ng v\u00e0 khi\u00eau chi\u1ebfn.",
				"\u0110i v\u00e0o c\u1ed5ng \u0111\u1ec3 sang b\u1ea3n \u0111\u1ed3 kh\u00e1c.",
				"\u0110\u00e1nh qu\u00e1i \u0111\u1ec3 nh\u1eadn kinh nghi\u1ec7m v\u00e0 v\u1eadt ph\u1ea9m.",
				"C\u00e0i \u0111\u1eb7t: \u00e2m nh\u1ea1c, t\u1ef1 \u0111\u1ed9ng b\u1ed5 Huy\u1ebft/Lam,",
				"v\u00e0 ti\u1ec3u \u0111\u1ecba \u0111\u1ed3.",
				"L\u01b0u tr\u00f2 ch\u01a1i trong tr\u00ecnh \u0111\u01a1n H\u1ec7 th\u1ed1ng.");
		labels[L_ABOUT] = lines("Tr\u00f2 ch\u01a1i nh\u1eadp vai h\u00e0nh \u0111\u1ed9ng.",
				"Phi\u00ean b\u1ea3n 1.0");

		// Messages by line (getText(4, n) / getLine(labels[4], n)). Line 0 is a template: %0 is
		// the percentage. No line may end with '%' (formatTemplate reads past it).
		labels[L_MESSAGES] = lines("\u0110ang t\u1ea3i %0", // 0 loading
				"Vui l\u00f2ng ch\u1edd", // 1
				"\u0110\u1ecdc d\u1eef li\u1ec7u th\u1ea5t b\u1ea1i", // 2 load failed
				"Vui l\u00f2ng ch\u1edd", // 3
				"L\u01b0u d\u1eef li\u1ec7u th\u00e0nh c\u00f4ng", // 4 saved
				"L\u01b0u d\u1eef li\u1ec7u th\u1ea5t b\u1ea1i", // 5 save failed
				"Ghi \u0111\u00e8 l\u00ean d\u1eef li\u1ec7u c\u0169?", // 6 overwrite?
				"Ch\u1ea1m v\u00e0o \u0111\u00e2y \u0111\u1ec3 ti\u1ebfp t\u1ee5c", // 7 paused
				"\u0110\u1ecdc d\u1eef li\u1ec7u \u0111\u00e3 l\u01b0u?", // 8 load?
				"Vui l\u00f2ng ch\u1edd", // 9
				"\u00d4 l\u01b0u tr\u1eef tr\u1ed1ng"); // 10 empty slot

		// One line per map: its name (loading screen, save slots) and its suggested level
		// ("0" = none shown).
		MapDef[] maps = maps();
		String[] names = new String[maps.length];
		for (int m = 0; m < maps.length; m++) {
			names[m] = maps[m].name;
		}
		labels[L_MAP_NAMES] = lines(names);
		labels[L_MAP_LEVELS] = lines("0", "2", "4");

		// Eight loading tips, picked by randomInt(8).
		labels[L_TIPS] = lines("Nh\u1ea5n ph\u00edm 5 \u0111\u1ec3 t\u1ea5n c\u00f4ng.",
				"Nh\u1ea5n ph\u00edm 5 \u0111\u1ec3 n\u00f3i chuy\u1ec7n v\u1edbi ng\u01b0\u1eddi kh\u00e1c.",
				"Ph\u00edm 1/3/7/9/* d\u00f9ng k\u1ef9 n\u0103ng.",
				"Ph\u00edm m\u1ec1m tr\u00e1i m\u1edf tr\u00ecnh \u0111\u01a1n.",
				"Nh\u1edb l\u01b0u d\u1eef li\u1ec7u th\u01b0\u1eddng xuy\u00ean.",
				"Mang theo b\u00ecnh m\u00e1u khi ra kh\u1ecfi l\u00e0ng.",
				"L\u00ean c\u1ea5p \u0111\u1ec3 nh\u1eadn \u0111i\u1ec3m thu\u1ed9c t\u00ednh.",
				"\u0110i qua c\u1ed5ng \u0111\u1ec3 sang b\u1ea3n \u0111\u1ed3 kh\u00e1c.");

		// Arena list (ChallengeScreen, startMode 5): name|cost|seven enemy values|reward type|id.
		labels[L_CHALLENGES] = lines("Khi\u00eau chi\u1ebfn 1|0|0|0|0|0|0|0|0|0|0");

		// One line per hero (new-game screen, lines 0-2 = Midior, Eileen, Rex).
		labels[L_HERO_INFO] = lines("Midior: d\u0169ng s\u0129 c\u1eadn chi\u1ebfn.",
				"Eileen: ph\u00e1p s\u01b0 d\u00f9ng ph\u00e9p thu\u1eadt.",
				"Rex: x\u1ea1 th\u1ee7 t\u1ea5n c\u00f4ng t\u1eeb xa.");

		// Help of the four attribute rows in the stat page (HelpPanel).
		labels[L_STAT_HELP] = lines("S\u1ee9c m\u1ea1nh: t\u0103ng c\u00f4ng k\u00edch.",
				"Nhanh nh\u1eb9n: t\u0103ng ch\u00ednh x\u00e1c v\u00e0 n\u00e9 tr\u00e1nh.",
				"Tr\u00ed tu\u1ec7: t\u0103ng lam t\u1ed1i \u0111a.",
				"Th\u1ec3 ch\u1ea5t: t\u0103ng huy\u1ebft t\u1ed1i \u0111a.");

		// Quests: title line first (QuestScreen).
		for (int q = 0; q < QUEST_ROWS; q++) {
			labels[L_QUEST_FIRST + q] = "Nhi\u1ec7m v\u1ee5 " + (q + 1);
		}

		labels[T_BAG_FULL] = "T\u00fai \u0111\u1ed3 \u0111\u00e3 \u0111\u1ea7y";
		labels[T_STACK_FULL] = "S\u1ed1 l\u01b0\u1ee3ng \u0111\u00e3 \u0111\u1ea1t t\u1ed1i \u0111a";
		labels[T_GOLD] = " kim ti\u1ec1n "; // "Đạt được" + this + amount
		String[] skillKeys = { "1", "3", "7", "9", "*" };
		for (int k = 0; k < skillKeys.length; k++) {
			labels[T_SKILL_KEY_FIRST + k] = "Ph\u00edm " + skillKeys[k];
		}
		labels[T_EMPTY_SLOT] = "Tr\u1ed1ng";
		for (int s = 0; s < 3; s++) {
			labels[T_SLOT_NAME_FIRST + s] = "L\u01b0u tr\u1eef " + (s + 1);
		}
		labels[T_NO_MONEY] = "Ti\u1ec1n t\u00e0i kh\u00f4ng \u0111\u1ee7";
		labels[T_SOLD] = "B\u00e1n th\u00e0nh c\u00f4ng, nh\u1eadn \u0111\u01b0\u1ee3c kim ti\u1ec1n ";
		labels[T_CANNOT_UPGRADE] = "Nguy\u00ean li\u1ec7u kh\u00f4ng \u0111\u1ee7";
		labels[T_BOUGHT] = "Mua th\u00e0nh c\u00f4ng. ";
		labels[T_SKILLS_RESET] = "T\u1ea9y \u0111i\u1ec3m k\u1ef9 n\u0103ng th\u00e0nh c\u00f4ng";
		labels[T_DISCARD] = "V\u1ee9t b\u1ecf v\u1eadt ph\u1ea9m n\u00e0y?";
		labels[T_NO_SKILL_POINT] = "\u0110i\u1ec3m k\u1ef9 n\u0103ng kh\u00f4ng \u0111\u1ee7, c\u1ea7n ";
		labels[T_SKILL_MAX] = "K\u1ef9 n\u0103ng \u0111\u00e3 \u0111\u1ea1t c\u1ea5p t\u1ed1i \u0111a";
		labels[T_SKILL_NOT_LEARNED] = "K\u1ef9 n\u0103ng ch\u01b0a h\u1ecdc";
		labels[T_LEVEL_UP] = "Ch\u00fac m\u1eebng! \u0110\u1eb3ng c\u1ea5p t\u0103ng l\u00ean ";
		labels[T_LEVEL_UP_END] = "!";
		labels[T_EQUIPPED] = "\u0110\u00e3 trang b\u1ecb ";
		labels[T_FLIGHT_BOUGHT] = "\u0110\u00e3 mua phi h\u00e0nh";
		return labels;
	}

	/** One unit row: its unit word and its sequences of frame ids. */
	static final class UnitRow {
		final int word;
		final short[][] sequences;

		UnitRow(int kind, int delay, int frame) {
			this.word = kind << 4 | delay;
			this.sequences = new short[SEQUENCES_PER_UNIT][FRAMES_PER_SEQUENCE];
			for (int s = 0; s < SEQUENCES_PER_UNIT; s++) {
				for (int f = 0; f < FRAMES_PER_SEQUENCE; f++) {
					this.sequences[s][f] = (short) frame;
				}
			}
		}
	}

	/** The unit rows, in index order (UNIT_*). */
	static List<UnitRow> unitRows() {
		List<UnitRow> rows = new ArrayList<UnitRow>();
		rows.add(new UnitRow(KIND_HERO, 0, FRAME_HERO)); // UNIT_HERO
		rows.add(new UnitRow(KIND_ANIMATION, 1, FRAME_EFFECT)); // UNIT_EFFECT: map layers 0 and 1
		rows.add(new UnitRow(KIND_NPC, 0, FRAME_NPC)); // UNIT_NPC
		rows.add(new UnitRow(KIND_PROP, 0, FRAME_CHEST)); // UNIT_CHEST
		rows.add(new UnitRow(KIND_MONSTER, 0, FRAME_MONSTER)); // UNIT_MONSTER
		return rows;
	}

	// ---------------------------------------------------------------------------------------
	// /resUI.bin: sprite sets, read by loadSpriteSet from offset table 4. Each set is three
	// prefixed short arrays: image ids to load, frame ids to load, and the sequence of frame
	// ids that drawVectorSprite indexes (frame number modulo its length).
	// ---------------------------------------------------------------------------------------

	static int[] writeSpriteSets(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int[] offsets = new int[SPRITE_SET_COUNT];
		for (int set = 0; set < SPRITE_SET_COUNT; set++) {
			offsets[set] = out.size();
			// Every set shows the UI frame. A sequence of one frame maps any frame number, even a
			// negative one, to entry 0, and it makes the intro (SET_INTRO) skip to the title.
			if (set == SET_MENU_BUTTONS) {
				// Frame i is item i's button. These images are first counted here, so the mode-3
				// pass that loads this set finds them missing and ends the loading bar.
				short[] buttons = new short[MENU_BUTTONS];
				for (int i = 0; i < MENU_BUTTONS; i++) {
					buttons[i] = (short) (IMG_MENU_BUTTONS + i);
				}
				writeShorts(out, buttons);
				writeShorts(out, buttons);
				writeShorts(out, buttons);
				continue;
			}
			boolean layoutSet = false;
			for (int i = 0; i < LAYOUT_SETS.length; i++) {
				layoutSet |= LAYOUT_SETS[i] == set;
			}
			if (layoutSet) {
				short[] frames = new short[LAYOUT_FRAMES];
				for (int f = 0; f < LAYOUT_FRAMES; f++) {
					frames[f] = (short) layoutFrameId(set, f);
				}
				writeShorts(out, new short[] { IMG_UI });
				writeShorts(out, frames);
				writeShorts(out, frames);
				continue;
			}
			writeShorts(out, new short[] { IMG_UI });
			writeShorts(out, new short[] { FRAME_UI });
			writeShorts(out, new short[] { FRAME_UI });
		}
		writeFile(file, bytes);
		return offsets;
	}

	// ---------------------------------------------------------------------------------------
	// /resFrame.bin: one prefixed int array of part words per frame, back to back; offset table
	// 6 holds each record's byte offset. A part word keeps the tile descriptor in bits 20-31 and
	// x + 512, y + 512 in two 10-bit fields. A top byte of 0xFF would mark hit-box data instead.
	// ---------------------------------------------------------------------------------------

	static int[] writeFrames(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int[] offsets = new int[IMAGE_COLOURS.length + LAYOUT_SETS.length * LAYOUT_FRAMES];
		for (int frame = 0; frame < IMAGE_COLOURS.length; frame++) {
			offsets[frame] = out.size();
			int parts = frame == FRAME_UI ? UI_PARTS : 1;
			int[] words = new int[parts];
			for (int p = 0; p < parts; p++) {
				words[p] = frame << 20 | 512 << 10 | 512; // descriptor = frame, at the origin
			}
			writeInts(out, words);
		}
		for (int i = 0; i < LAYOUT_SETS.length; i++) {
			for (int f = 0; f < LAYOUT_FRAMES; f++) {
				offsets[layoutFrameId(LAYOUT_SETS[i], f)] = out.size();
				int[][] points = layout(LAYOUT_SETS[i], f);
				int[] words = new int[UI_PARTS];
				for (int p = 0; p < UI_PARTS; p++) {
					int x = points != null && p < points.length ? points[p][0] : 0;
					int y = points != null && p < points.length ? points[p][1] : 0;
					words[p] = FRAME_UI << 20 | (x + 512) << 10 | (y + 512);
				}
				writeInts(out, words);
			}
		}
		writeFile(file, bytes);
		return offsets;
	}

	// ---------------------------------------------------------------------------------------
	// /resDataSets.bin: data tables, read by loadDataSet from offset table 1, looked up with
	// GameScreen.readVectorValue(vector, row, column, ...).
	// ---------------------------------------------------------------------------------------

	/** A table of rows; each cell is a string (text column) or an int (number column). */
	static final class DataSet {
		final boolean[] text;
		final List<String[]> strings = new ArrayList<String[]>();
		final List<int[]> numbers = new ArrayList<int[]>();

		DataSet(int columns, int... textColumns) {
			this.text = new boolean[columns];
			for (int c : textColumns) {
				this.text[c] = true;
			}
		}

		/** Adds a row with the given name in column 0, "" in other text columns and 0 elsewhere. */
		int add(String name) {
			String[] s = new String[text.length];
			for (int c = 0; c < s.length; c++) {
				s[c] = "";
			}
			s[0] = name;
			strings.add(s);
			numbers.add(new int[text.length]);
			return strings.size() - 1;
		}

		void set(int row, int column, int value) {
			numbers.get(row)[column] = value;
		}

		void set(int row, int column, String value) {
			strings.get(row)[column] = value;
		}
	}

	static DataSet[] dataSets() {
		DataSet[] sets = new DataSet[DATA_SET_COUNT];

		// Skills. Column 10 must parse as "skill/level" pairs (SkillMenuScreen); -1/0 = none.
		DataSet skills = new DataSet(SKILL_COLUMNS, S_NAME, S_LINKS, S_NEIGHBOURS, S_DESCRIPTION, S_REQUIRES);
		for (int i = 0; i < SKILL_ROWS; i++) {
			int row = skills.add("K\u1ef9 n\u0103ng " + (i + 1));
			skills.set(row, S_REQUIRES, "-1/0");
		}
		sets[DS_SKILLS] = skills;

		// Unit templates: rows 0-2 are the three heroes (chosen hero = row), the rest plain
		// units. Every row has a non-zero HP and MP maximum (the HUD and health bars divide by
		// them) and a non-zero speed (state[22], the step per move).
		String[] heroes = { "Midior", "Eileen", "Rex" };
		DataSet units = new DataSet(UNIT_COLUMNS, U_NAME, U_ATTACKS, U_SKILLS);
		for (int i = 0; i < UNIT_ROWS; i++) {
			// Map units take the template of their unit row: 2 the NPCs, 3 the chest, 4 the foes.
			int row = units.add(i < heroes.length ? heroes[i] : i == UNIT_MONSTER ? "Qu\u00e1i r\u1eebng" : "Qu\u00e1i v\u1eadt " + i);
			units.set(row, U_MAX_HP, 100);
			units.set(row, U_MAX_MP, 50);
			units.set(row, U_STAT_A, 5);
			units.set(row, U_STAT_B, 5);
			units.set(row, U_STAT_C, 5);
			units.set(row, U_STAT_D, 5);
			units.set(row, U_SPEED, 4);
		}
		sets[DS_UNITS] = units;
		// Sets 2 and 7 get the same layout and rows, so whichever field reads them finds a
		// unit-template row.
		sets[DS_ATTACKS] = units;
		sets[DS_SPARE] = units;

		sets[DS_EQUIPMENT] = named(EQUIPMENT_COLUMNS, EQUIPMENT_ROWS, "Trang b\u1ecb ");
		sets[DS_QUESTS] = named(QUEST_COLUMNS, QUEST_ROWS, "Nhi\u1ec7m v\u1ee5 ");
		sets[DS_BOOKS] = named(BOOK_COLUMNS, BOOK_ROWS, "S\u00e1ch k\u1ef9 n\u0103ng ");

		// Consumables: the HUD counts rows 0-3 as HP potions and 4-7 as MP potions, and a new
		// hero gets ten each of rows 0 and 4 (CombatScreen.reset).
		DataSet consumables = named(CONSUMABLE_COLUMNS, CONSUMABLE_ROWS, "V\u1eadt ph\u1ea9m ");
		String[] potions = { "B\u00ecnh m\u00e1u nh\u1ecf", "B\u00ecnh m\u00e1u v\u1eeba", "B\u00ecnh m\u00e1u l\u1edbn",
				"B\u00ecnh m\u00e1u \u0111\u1eb7c bi\u1ec7t", "B\u00ecnh lam nh\u1ecf", "B\u00ecnh lam v\u1eeba",
				"B\u00ecnh lam l\u1edbn", "B\u00ecnh lam \u0111\u1eb7c bi\u1ec7t" };
		for (int i = 0; i < potions.length; i++) {
			consumables.set(i, 0, potions[i]);
		}
		sets[DS_CONSUMABLES] = consumables;

		sets[DS_MATERIALS] = named(MATERIAL_COLUMNS, MATERIAL_ROWS, "Nguy\u00ean li\u1ec7u ");
		return sets;
	}

	/** A table whose only text column is the name, rows named prefix + 1, prefix + 2, ... */
	static DataSet named(int columns, int rows, String prefix) {
		DataSet set = new DataSet(columns, 0);
		for (int i = 0; i < rows; i++) {
			set.add(prefix + (i + 1));
		}
		return set;
	}

	/**
	 * Record layout (loadDataSet): short C (columns), short R (rows), C column names and C
	 * column words with no prefix, short L and short V (strings and ints per row), then per row L
	 * strings and V ints.
	 *
	 * A column word is kind (bits 0-7, 0 = text), slot (8-15), shift (16-23) and bit count
	 * (24-31). A text column reads string slot = its column. A number column reads int slot =
	 * C + its column, with 32 bits (no mask), and the record declares C more columns whose word
	 * is 0. The reason: callers ask for row -1 when an item id is 0 (Unit.loadUnitData, empty
	 * equipment slots), and row -1 reads the column words as the ints and the column names as
	 * the strings. With the slots pointing at zero words, and with empty column names, row -1
	 * reads 0 and "" everywhere, like an empty item.
	 */
	static int[] writeDataSets(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		DataSet[] sets = dataSets();
		int[] offsets = new int[sets.length];
		for (int s = 0; s < sets.length; s++) {
			offsets[s] = out.size();
			DataSet set = sets[s];
			int columns = set.text.length;
			int declared = columns * 2;
			out.writeShort(declared);
			out.writeShort(set.strings.size());
			for (int c = 0; c < declared; c++) {
				out.writeUTF("");
			}
			for (int c = 0; c < declared; c++) {
				if (c >= columns || set.text[c]) {
					out.writeInt(c >= columns ? 0 : c << 8);
				} else {
					out.writeInt(32 << 24 | (columns + c) << 8 | 1);
				}
			}
			out.writeShort(columns); // strings per row: one per column
			out.writeShort(declared); // ints per row: slots 0..C-1 unused, C + c for column c
			for (int r = 0; r < set.strings.size(); r++) {
				String[] rowStrings = set.strings.get(r);
				int[] rowNumbers = set.numbers.get(r);
				for (int c = 0; c < columns; c++) {
					out.writeUTF(set.text[c] ? rowStrings[c] : "");
				}
				for (int c = 0; c < declared; c++) {
					out.writeInt(c >= columns && !set.text[c - columns] ? rowNumbers[c - columns] : 0);
				}
			}
		}
		writeFile(file, bytes);
		return offsets;
	}

	// ---------------------------------------------------------------------------------------
	// /resmapN.bin, read by loadMapData in exactly this order.
	// ---------------------------------------------------------------------------------------

	static void writeMap(File file, MapDef map, int index) throws IOException {
		int rows = map.rows.length;
		int cols = map.rows[0].length();
		int[][] cells = new int[rows][cols];
		List<Short> links = new ArrayList<Short>();
		int startCol = -1;
		int startRow = -1;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				char ch = map.rows[y].charAt(x);
				if (ch == '#') {
					cells[y][x] = FRAME_WALL;
				} else if (ch >= '0' && ch <= '9') {
					cells[y][x] = FRAME_PORTAL | CELL_WALKABLE;
					links.add((short) (x << 8 | y));
					links.add((short) (ch - '0'));
				} else {
					cells[y][x] = map.floor | CELL_WALKABLE;
					if (ch == '@') {
						startCol = x;
						startRow = y;
					}
				}
			}
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("resmap" + index); // read and dropped
		// Images and frames this map uses; loading counts them so they stay loaded. They
		// cover the cells and every frame of the unit rows (the layers below, the map's units).
		short[] used = { (short) map.floor, IMG_WALL, IMG_PORTAL, IMG_HERO, IMG_EFFECT, IMG_NPC, IMG_CHEST, IMG_MONSTER };
		writeShorts(out, used); // image ids
		writeShorts(out, used); // frame ids: frame i shows image i
		out.writeUTF(""); // read and dropped
		writeStrings(out, new String[] { map.name }); // groupLabels[0]: not read
		writeInts(out, toArray(map.units)); // groupValues[0]: the units

		// 12 header bytes. Only 6-9 are read: pixels per column along x (6) and y (7), per row
		// along y (8) and x (9). A square grid of TILE pixels.
		byte[] header = new byte[12];
		header[6] = TILE;
		header[8] = TILE;
		out.write(header);

		// Five fixed ints: start column, start row, start facing, two spare.
		out.writeInt(startCol);
		out.writeInt(startRow);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);

		// Links: a pair count, then the pairs with no prefix.
		out.writeShort(links.size() / 2);
		for (Short value : links) {
			out.writeShort(value);
		}

		// Two unit-row lists, each a short count then shorts (not readArray). Layer 0 entries 0
		// and 1 are the hit and level-up effects (Unit, SkillEffect, CombatScreen). Layer 1 is
		// searched by kind for buff, aura and summon rows and falls back to entry 0.
		writeShorts(out, new short[] { UNIT_EFFECT, UNIT_EFFECT });
		writeShorts(out, new short[] { UNIT_EFFECT });

		// Groups 1 and up: the scripts, each its texts and its entries.
		out.writeShort(map.scripts.size());
		for (int g = 0; g < map.scripts.size(); g++) {
			writeStrings(out, map.scriptTexts.get(g));
			writeInts(out, map.scripts.get(g));
		}

		// Columns and rows as unsigned bytes, then each row as cols fixed ints.
		out.writeByte(cols);
		out.writeByte(rows);
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				out.writeInt(cells[y][x]);
			}
		}
		writeFile(file, bytes);
	}

	// ---------------------------------------------------------------------------------------
	// Images: /N.png per image id (Image.createImage in updateTileUse), /cover.png (title
	// background) and /logo/last.png (ending). Each is one flat colour.
	// ---------------------------------------------------------------------------------------

	static void writeImages(File dir) throws IOException {
		for (int image = 0; image < IMAGE_COLOURS.length; image++) {
			writePng(new File(dir, image + ".png"), imageWidth(image), imageHeight(image), IMAGE_COLOURS[image]);
		}
		writePng(new File(dir, "cover.png"), COVER_WIDTH, COVER_HEIGHT, 0x182848);
		File logo = new File(dir, "logo");
		logo.mkdirs();
		writePng(new File(logo, "last.png"), COVER_WIDTH, COVER_HEIGHT, 0x101010);
	}

	static void writePng(File file, int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ImageIO.write(image, "png", file);
	}

	// ---------------------------------------------------------------------------------------
	// Helpers: prefixed arrays as GameScreen.writeArray writes them.
	// ---------------------------------------------------------------------------------------

	static void writeStrings(DataOutputStream out, String[] values) throws IOException {
		out.writeShort(values.length);
		for (String value : values) {
			out.writeUTF(value);
		}
	}

	static void writeInts(DataOutputStream out, int[] values) throws IOException {
		out.writeShort(values.length);
		for (int value : values) {
			out.writeInt(value);
		}
	}

	static int[] toArray(List<Integer> values) {
		int[] array = new int[values.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = values.get(i);
		}
		return array;
	}

	static void writeShorts(DataOutputStream out, short[] values) throws IOException {
		out.writeShort(values.length);
		for (short value : values) {
			out.writeShort(value);
		}
	}

	static String lines(String... lines) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				text.append('\n');
			}
			text.append(lines[i]);
		}
		return text.toString();
	}

	static void writeFile(File file, ByteArrayOutputStream bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			bytes.writeTo(out);
		} finally {
			out.close();
		}
	}
}
