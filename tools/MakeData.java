import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
 * map's units and scripts, as GameContext.enterMap and runEntry read them). All numbers are
 * big-endian (DataOutputStream), and strings are writeUTF.
 *
 * Two array forms are used, matching GameScreen.readArray. "Prefixed" means a short count and
 * then the elements; a count of 0 reads back as null. "Fixed" means the count is known to the
 * reader and only the elements are written.
 *
 * Content is the minimum that starts the game, plays the intro and every job: three maps (a
 * village, a forest linked to it both ways, and a cave the game refuses to save on), the
 * village's elder, merchant, smith, hunter, warehouse keeper, arena master and scribe, a chest
 * that wakes a mimic, rocks that give ore, a guard who speaks when approached, foes in the forest and the cave,
 * and the cave's boss, whose death ends the story.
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
	/**
	 * Seven is the trial menu's item count (L_TRIAL_MENU). The full menu's six items fit within it
	 * too.
	 */
	static final int MENU_BUTTONS = 7;
	static final int IMG_NPC = 14;
	static final int IMG_CHEST = 15;
	static final int IMG_MONSTER = 16;
	static final int IMG_FOREST = 17; // map 1's floor: a new image, so the loading screen shows
	static final int IMG_BAR_HP = 18, IMG_BAR_MP = 19, IMG_BAR_EXP = 20, IMG_MESSAGE_BAR = 21; // the HUD (combat)
	/**
	 * IMAGE_COLOURS needs one entry per id, 0 to 22 here. Its length is the image count, the
	 * descriptor count and the first layout frame id, so adding an image moves every layout and
	 * combat frame id.
	 */
	static final int IMG_PANEL = 22; // menu panels (drawPanel fills), darker than the UI tile drawn on them

	/** One flat colour (RGB) per image id. */
	static final int[] IMAGE_COLOURS = { 0x505A6E, 0x3C7A3C, 0x5A4632, 0x2850C8, 0xF0E080, 0xA040C0,
			0xC0C0C0, 0xB03030, 0xB07030, 0xA0A030, 0x30A040, 0x3090B0, 0x4050C0, 0x8040B0, 0xE0E0E0,
			0xC89020, 0xD02020, 0x285A28, 0xE03030, 0x3060E0, 0xE0C040, 0x202020, 0x2A2F3A };

	/** A title button is wider than a tile, so the player sees which item is chosen. */
	static int imageWidth(int image) {
		// Example: image 20, the experience bar, is 180 x 9 from HUD_IMAGE_SIZES[2]. Images 7-13
		// are 160 x 24, and every other image is one 16-pixel tile. The HUD range must end before
		// IMG_PANEL, because HUD_IMAGE_SIZES has four rows.
		return image >= IMG_BAR_HP && image < IMG_PANEL ? HUD_IMAGE_SIZES[image - IMG_BAR_HP][0] : isMenuButton(image) ? 160 : TILE;
	}

	static int imageHeight(int image) {
		return image >= IMG_BAR_HP && image < IMG_PANEL ? HUD_IMAGE_SIZES[image - IMG_BAR_HP][1] : isMenuButton(image) ? 24 : TILE;
	}

	static boolean isMenuButton(int image) {
		// True for ids 7 to 13 only.
		return image >= IMG_MENU_BUTTONS && image < IMG_MENU_BUTTONS + MENU_BUTTONS;
	}

	/** Width and height of every tile image, and of one map cell, in pixels. */
	static final int TILE = 16;

	/**
	 * fromCentre subtracts half of these (320, 180) to turn screen points into offsets from the
	 * centre.
	 */
	static final int COVER_WIDTH = 640;
	static final int COVER_HEIGHT = 360;

	// ---------------------------------------------------------------------------------------
	// Tile descriptors (res.png frameWords, drawn by GameScreen.drawTile) and frames
	// (/resFrame.bin, offset table 6, drawn by drawSpriteSequence). Descriptor i shows image i
	// whole; frame i shows descriptor i. So an image id, a descriptor index and a frame id are
	// the same number here, and the IMG_* ids name frames too.
	// ---------------------------------------------------------------------------------------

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
	/**
	 * Each layout set takes 64 frame ids after the 23 image frames: set 2 uses 23-86, set 3 uses
	 * 87-150 and set 5 uses 151-214. The combat frames therefore start at 215.
	 */
	static final int LAYOUT_FRAMES = 64;

	/** Part positions of frame f of layout set s ({x, y} per part), or null for all at the origin. */
	static int[][] layout(int set, int frame) {
		if (set == SET_GLYPHS_AND_HUD && (frame == 16 || frame >= 23 && frame <= 32)) {
			int[][] parts = new int[UI_PARTS][];
			for (int p = 0; p < UI_PARTS; p++) {
				// Part 12 of frame 16 is a list row's background (OptionList, ShopMenu draw it at
				// the row's top); frames 23-27 name the system menu's rows and 28-32 the store's
				// (ShopMenu), row k by k + 1 squares.
				int k = (frame - 23) % 5;
				// Example: for frame 25 (k = 2), parts 0, 1 and 2 sit at x -20, 0 and 20, and all
				// later parts sit on part 2, so three squares are centred on the anchor. For frame
				// 16, Java's % gives k = -2, which this branch never uses.
				parts[p] = frame == 16 ? new int[] { 0, p == 12 ? 12 : 0 } : new int[] { 20 * Math.min(p, k) - 10 * k, 8 };
			}
			return parts;
		}
		// && binds tighter than ||, so this matches effect-set frame 4, or HUD-set frames 5, 17
		// and 18.
		if (set == SET_EFFECTS && frame == 4 || set == SET_GLYPHS_AND_HUD && (frame == 5 || frame == 17 || frame == 18)) {
			// The cursors: the grid cell marker (part 5) and the list arrow (part 2), in yellow;
			// the preview glyph styles 18 (a stat would fall) in red and 17 (rise) in yellow.
			int[][] parts = new int[UI_PARTS][];
			for (int p = 0; p < UI_PARTS; p++) {
				int tile = frame == 18 ? IMG_MONSTER : IMG_EFFECT;
				// Frames 17 and 18 tint every part, frame 4 only part 5, and frame 5 only part 2.
				// Parts with two values fall back to the UI tile in writeFrames.
				parts[p] = frame >= 17 || p == (frame == 4 ? 5 : 2) ? new int[] { 0, 0, tile } : new int[] { 0, 0 };
			}
			return parts;
		}
		// This must come after the HUD-set cases above, because hudLayout covers only frames 0, 1,
		// 8 and 9 and gives null for the rest.
		if (set == SET_GLYPHS_AND_HUD) {
			return hudLayout(frame);
		}
		if (set == SET_EFFECTS && (frame == 5 || frame == 7)) {
			// One part only. writeFrames pads the frame to UI_PARTS with UI tiles at the origin.
			return new int[][] { { 0, 0, IMG_PANEL } }; // the panel fill (drawPanel tiles part 0)
		}
		if (set == SET_ITEMS && frame >= 2 && frame <= 4) {
			// Frames 2, 3 and 4 take PAGE_POINTS rows 0, 1 and 2. Parts past a row's end are
			// padded at offset 0, the screen centre.
			return fromCentre(PAGE_POINTS[frame - 2]);
		}
		if (set == SET_ITEMS && (frame >= 9 && frame <= 11 || frame >= 14 && frame <= 16)) {
			return shopLayout(frame);
		}
		if (set == SET_ITEMS && frame == 5) {
			return spiritLayout();
		}
		// Reached for frames 0, 1, 6, 13 and 17. menuLayout handles 13 and 17 before any
		// MENU_POINTS lookup.
		if (set == SET_ITEMS && (frame <= 1 || frame == 6 || frame == 13 || frame == 17)) {
			return menuLayout(frame);
		}
		// Null gives the frame UI_PARTS UI tiles at the origin (writeFrames).
		return null;
	}

	/**
	 * The ring of menu pages 0-6, as screen points: frame 17 holds the points a tap on a page icon
	 * is tested against, and the pages 0, 5 and 6 draw a square on each (page 1 on pages 0-5).
	 */
	static final int[] RING_POINTS = { 150, 22, 206, 22, 262, 22, 318, 22, 374, 22, 430, 22, 486, 22 };

	/**
	 * Screen points (x, y, from part 0 on) of the menu pages 0 (HelpPanel), 1 (EquipScreen) and 6
	 * (OptionList); unused parts sit on the page's top left corner. Attributes: page corners 0-1,
	 * stat sheet panel 2-3, level 4, HP 5, MP 6, EXP 7, the four attribute rows 8-11 and their
	 * markers and touch points 13-16, derived stats 17-28, help text panel 29-30, avatar 32, ring
	 * 33-39. Equipment: page 0-1, ring 2-7, the nine slots 8-16, gold 17, detail panel 18-19, bag
	 * grid 20-21 (sized so that its touch cells match the drawn ones), stats 22-33, avatar 34.
	 * System menu: page 0-1, list top 2 and bottom 3 (five 40-pixel rows), ring 4-9.
	 */
	static final int[][] MENU_POINTS = {
			{ 8, 8, 632, 352, 20, 44, 300, 340, 130, 64, 130, 112, 130, 136, 130, 88, 50, 180, 50, 214, 50, 248, 50,
					282, 8, 8, 134, 172, 134, 206, 134, 240, 134, 274, 330, 56, 330, 84, 330, 112, 330, 140, 330,
					168, 330, 196, 480, 56, 480, 84, 480, 112, 480, 140, 480, 168, 480, 196, 316, 232, 620, 340,
					240, 320, 70, 100 },
			{ 8, 8, 632, 352, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 340, 60, 370, 60, 400, 60, 430, 60, 460, 60, 490, 60,
					520, 60, 550, 60, 580, 60, 340, 90, 316, 256, 624, 344, 360, 116, 538, 235, 30, 174, 165, 174,
					30, 150, 165, 150, 30, 222, 165, 198, 30, 198, 30, 270, 165, 222, 30, 246, 165, 246, 165, 270,
					70, 92 },
			{ 8, 8, 632, 352, 320, 64, 320, 272 } };

	/**
	 * Screen points of the spirit page (SpiritPanel, page 5): page corners 0-1, the ring 2-8,
	 * the spirit's line 9, its four attribute rows 10-13 (their touch zones run right of them),
	 * the free points 14 and the key help 15; the other parts sit on the page's top left corner.
	 */
	static final int[] SPIRIT_POINTS = { 8, 8, 632, 352, 150, 22, 206, 22, 262, 22, 318, 22, 374, 22, 430, 22, 486, 22,
			40, 60, 60, 110, 60, 150, 60, 190, 60, 230, 40, 280, 40, 316 };

	static int[][] spiritLayout() {
		int[][] points = fromCentre(SPIRIT_POINTS);
		int[][] parts = new int[UI_PARTS][];
		for (int p = 0; p < UI_PARTS; p++) {
			// SPIRIT_POINTS holds 16 points (parts 0-15). Parts 16-39 repeat part 0, the page's
			// top left corner.
			parts[p] = p < points.length ? points[p] : points[0];
		}
		return parts;
	}

	static int[][] menuLayout(int frame) {
		if (frame == 13) {
			// EquipScreen's bag scroll bar, from the point it is drawn at: up arrow 0, thumb 1
			// (moved down by up to 55), track 2-3, down arrow 4, on its two touch zones.
			return new int[][] { { 10, -3 }, { 10, 20 }, { 10, 30 }, { 10, 60 }, { 10, 91 } };
		}
		int[][] ring = fromCentre(RING_POINTS);
		if (frame == 17) {
			return ring;
		}
		// Frame 6, the system menu, uses row 2. Frames 0 and 1 use their own rows.
		int[][] points = fromCentre(MENU_POINTS[frame == 6 ? 2 : frame]);
		// The ring replaces parts 33-39 of the attributes page, 2-7 of the equipment page (six
		// points) and 4-10 of the system menu (seven). Example: part 35 of frame 0 is ring point
		// 2, (262 - 320, 22 - 180) = (-58, -158).
		int firstRing = frame == 0 ? 33 : frame == 1 ? 2 : 4;
		int[][] parts = new int[UI_PARTS][];
		for (int p = 0; p < UI_PARTS; p++) {
			if (p >= firstRing && p < firstRing + (frame == 1 ? 6 : 7)) {
				parts[p] = ring[p - firstRing];
			} else {
				parts[p] = p < points.length ? points[p] : points[0];
			}
		}
		return parts;
	}

	/**
	 * Screen points (x, y, from part 0 on) of the store, shop and warehouse pages. Store (frame
	 * 9): page corners 0-1, list top 2 and bottom 3 (five 50-pixel rows). NPC shop and arena
	 * (frame 10): page 0-1, item grid 2-3 (its touch cells start 5 right of and 5 above 2, so the
	 * drawn cells match them), detail panel 4-5, its name line 6 and text top 7. Warehouse (frame
	 * 11): page 0-1, bag grid 2-3 and storage grid 4-5 (sized so that their touch cells match the
	 * drawn ones), detail panel 6-7, its name line 8 and text top 9.
	 */
	static final int[][] SHOP_POINTS = { { 150, 8, 490, 352, 320, 30, 320, 290 },
			{ 150, 8, 490, 352, 170, 30, 470, 160, 170, 170, 470, 340, 320, 174, 320, 194 },
			{ 150, 8, 490, 352, 183, 15, 457, 95, 183, 100, 457, 180, 183, 188, 457, 330, 320, 190, 320, 212 } };

	/**
	 * Frames 9-11 (SHOP_POINTS) and 14-16, which those pages draw whole over themselves; part 1 of
	 * frame 16 is the warehouse's expand button (key 0). Other parts sit in the page's top left
	 * corner.
	 */
	static int[][] shopLayout(int frame) {
		// Frame 16 has two parts: the page corner and the expand button. Frames 14 and 15 list
		// none, so all their parts take the default.
		int[][] points = fromCentre(frame == 16 ? new int[] { 158, 16, 280, 340 } : frame > 11 ? new int[0]
				: SHOP_POINTS[frame - 9]);
		int[][] parts = new int[UI_PARTS][];
		for (int p = 0; p < UI_PARTS; p++) {
			// The default is (158, 16) taken from the centre, which gives (-162, -164).
			parts[p] = p < points.length ? points[p] : new int[] { 158 - COVER_WIDTH / 2, 16 - COVER_HEIGHT / 2 };
		}
		return parts;
	}

	/**
	 * Screen points (x, y, from part 0 on) of three menu pages, which read them around the screen
	 * centre. Skill tree (frame 2): page corners 0-1, tree panel 2-3, the page's ten skills 4-13
	 * (two rows of five), description panel 14-15, reset button 16. Compose (frame 3): page 0-1,
	 * requirement panel 4-5, the eight slot tabs 6-13, recipe grid 18-19 (its touch cells start
	 * 25 left of 18, so the drawn cells match them), stat rows 20-31. Quests (frame 4): page 0-1,
	 * list panel 2-3 (two rows), text panel 4-5. Parts left out sit at the centre, under a panel.
	 */
	static final int[][] PAGE_POINTS = {
			{ 8, 8, 632, 352, 20, 36, 620, 262, 120, 96, 220, 96, 320, 96, 420, 96, 520, 96, 120, 190, 220, 190,
					320, 190, 420, 190, 520, 190, 20, 268, 620, 344, 500, 238 },
			{ 8, 8, 632, 352, 8, 8, 8, 8, 20, 170, 400, 330, 80, 52, 120, 52, 160, 52, 200, 52, 240, 52, 280, 52,
					320, 52, 360, 52, 8, 8, 8, 8, 8, 8, 8, 8, 60, 95, 293, 155, 425, 50, 425, 95, 425, 140, 425, 185,
					425, 230, 425, 275, 530, 50, 530, 95, 530, 140, 530, 185, 530, 230, 530, 275 },
			{ 8, 8, 632, 352, 20, 36, 620, 100, 20, 106, 620, 330 } };

	static int[][] fromCentre(int[] points) {
		// An odd trailing value is dropped. Example: (150, 22) becomes (-170, -158).
		int[][] parts = new int[points.length / 2][];
		for (int p = 0; p < parts.length; p++) {
			parts[p] = new int[] { points[2 * p] - COVER_WIDTH / 2, points[2 * p + 1] - COVER_HEIGHT / 2 };
		}
		return parts;
	}

	/** The frame id of frame number f of layout set s. */
	static int layoutFrameId(int set, int frame) {
		int index = 0;
		// A set not in LAYOUT_SETS runs the search off the array and throws
		// ArrayIndexOutOfBoundsException.
		while (LAYOUT_SETS[index] != set) {
			index++;
		}
		// Example: set 3, frame 16 is 23 + 1 x 64 + 16 = 103.
		return IMAGE_COLOURS.length + index * LAYOUT_FRAMES + frame;
	}

	// ---------------------------------------------------------------------------------------
	// Sprite sets (/resUI.bin, offset table 4). The comment names the GameScreen field.
	// ---------------------------------------------------------------------------------------

	static final int SET_INTRO = 0; // titleBackground (ctor), then splashSprites; length <= 1 skips the intro
	static final int INTRO_FRAMES = 155; // paint (state 108) flashes white at frames 30-34 and 152-154
	static final int SET_EFFECTS = 2; // effectSprites: panels, arrows, options
	static final int SET_GLYPHS_AND_HUD = 3; // skillSprites (also spriteGroup): digits, HUD layout
	static final int SET_MENU_BUTTONS = 4; // buttonSprites: title menu, frame = selected item
	static final int SET_ITEMS = 5; // itemSprites (also layout, spriteData, ...)
	static final int SET_CRIT_NUMBERS = 7; // critSprites
	static final int SET_DAMAGE_NUMBERS = 8; // damageSprites
	// The other sets (1 the title background, 6 never loaded, 9 gauges, 10 rings, 11-13 the heroes'
	// pictures in the new-game screen, 14 extra icons) show the UI frame.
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
	static final int UNIT_SCREEN_HIT = 5; // the # attack's effect (AutoBattler.enqueueAttack looks up kind 46)
	static final int KIND_SCREEN_HIT = 46;
	/**
	 * The spirit companion (GameContext.companion, SPIRIT_ROW): a kind-0 unit, neither hero nor
	 * foe, with template row UNIT_SPIRIT. Its strikes (Unit actions 57, 71-74) look up their
	 * effects by kind in map layer 1: the bolts 12 and 16 and the rains 19 and 20 of the foes' rows.
	 */
	static final int UNIT_SPIRIT = 6;
	static final int UNIT_AURA = 7; // the class buff's aura (Unit.paintAura looks up kind 11)
	// The cave's boss, the minion its move 75 summons (AutoBattler.spawn: the first layer-1 row of
	// kind 3, template 57), then layer-1 placeholders of the kinds the foes' and the spirit's moves
	// draw: bolts 12, 16 and 18-20 (19 and 20 also the blasts and rains, which strike through their
	// frames), the stun, freeze and poison icons 54, 60 and 61.
	static final int UNIT_BOSS = 8, UNIT_MINION = 9, UNIT_FOE_EFFECTS = 10;
	static final int KIND_MINION = 3, TEMPLATE_MINION = 57;
	static final int[] FOE_EFFECT_KINDS = { 12, 16, 18, 19, 20, 54, 60, 61 };
	static final int BOLT_SPEED = 6; // SkillEffect.setup: bits 10-15 of the unit word, kind bits 6-11
	static final int KIND_AURA = 11;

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
	// Frame variants (res.png, after the unit rows). applyHeroVariants and drawTile use rows 0-3
	// and columns 0, 8, 12, 16 and 24; every entry is an image id.
	// ---------------------------------------------------------------------------------------

	static final int VARIANT_ROWS = 4;
	/**
	 * 25 columns, so that column 24, the highest one read, exists.
	 */
	static final int VARIANT_COLUMNS = 25;

	// ---------------------------------------------------------------------------------------
	// Data sets (/resDataSets.bin, offset table 1). The comment names the GameScreen field and
	// its aliases.
	// ---------------------------------------------------------------------------------------

	static final int DS_SKILLS = 0; // skillDefs
	static final int DS_UNITS = 1; // unitTemplates (textData, nameTable)
	static final int DS_ATTACKS = 2; // attackDefs: rows named by unit column 28
	static final int DS_EQUIPMENT = 3; // uiFrame (itemData, equipTable, weaponTable)
	static final int DS_RECIPES = 4; // recipeTable: compose recipes (UpgradeScreen, GameContext)
	static final int DS_BOOKS = 5; // skillIcons: kind-5 items, the compose materials (column 2 = 17)
	static final int DS_CONSUMABLES = 6; // petIcons (itemTable, gemData, armorTable, skillTable)
	static final int DS_QUEST_GOALS = 7; // questGoals (GameContext OP_QUEST), row = quest
	static final int DS_MATERIALS = 8; // chatIcons (materialTable)
	/**
	 * Ids 0-8 each need an entry in dataSets(). A slot left null would fail in writeDataSets.
	 */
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
	static final int U_FRAME_DELAY = 12; // state[75]
	static final int U_SPEED = 13; // state[22], pixels per step
	static final int U_ATTACKS = 28; // text: '%' lists naming DS_ATTACKS rows, "" = none
	static final int U_SKILLS = 29; // text: "skill/skill%level/level", "" = none
	static final int UNIT_COLUMNS = 30;

	// Skill columns (DS_SKILLS), read by SkillMenuScreen, Unit and CombatScreen.
	static final int S_NAME = 0;
	static final int S_MP_COST = 3;
	static final int S_LINKS = 5; // text "a/b/..." or ""
	static final int S_NEIGHBOURS = 6; // text "down/right/up/left" or ""
	static final int S_DESCRIPTION = 7; // text
	static final int S_MAX_LEVEL = 9;
	static final int S_REQUIRES = 10; // text: up to three "skill/level" joined by '%', -1 = none
	static final int SKILL_COLUMNS = 11;

	static final int EQUIPMENT_COLUMNS = 23; // name, then 1-22 (Unit, EquipScreen, UpgradeScreen)
	// Recipes: name, 1 the result (equipment row), 2 its slot, then three requirements 3-11, each
	// kind (1 equipment, 2 material, 3 item, 4 gold), id, amount (InventoryMenu.buildRequirements).
	static final int RECIPE_COLUMNS = 12;
	// Quest goals: name, 1 how progress is counted (QuestScreen: 1 the material stack, 3 the
	// equipment pieces, else column 4 of the quest, which CombatScreen.updateQuestProgress
	// raises for quests 11-15), 2 the material or equipment id, 3 the amount.
	static final int QUEST_GOAL_COLUMNS = 4;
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
	/**
	 * One more than the highest label id, T_FLIGHT_BOUGHT (104).
	 */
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

	static final int APPROACH = 1, DEATH = 2, TOUCH = 4, TALK = 7;
	static final int OP_SAY = 0; // text arg of the script
	static final int OP_OPEN = 1; // screen arg & 255, startMode arg >> 8 (16 = NPC shop)
	static final int OP_ITEM = 2; // kind << 12 | count << 8 | item
	static final int OP_GOLD = 3; // amount
	static final int OP_MOVE = 4; // the hero walks to column << 8 | row
	static final int OP_STAGE = 5; // the script goes to stage arg
	static final int OP_TITLE = 6; // title arg is awarded
	static final int OP_FIGHT = 7; // the unit becomes a foe of unit row arg & 255 with script arg >> 8
	static final int OP_FLIGHT = 8; // flight (key 0) opens: the hero's foodLimit becomes arg
	static final int OP_QUEST = 9; // quest arg is offered (its goal is row arg of DS_QUEST_GOALS)
	static final int OP_GUIDE = 10; // guide arg starts, once a save (GameContext.GUIDE_PAGES)
	static final int OP_END = 11; // the story ends: the ending (GameScreen state 106), then the title
	static final int GUIDE_SKILL = 0, GUIDE_CRAFT = 1, GUIDE_ITEM = 2, GUIDE_ENCHANT = 3, GUIDE_REFINE = 4,
			GUIDE_ATTRIBUTE = 5, GUIDE_ARENA = 6, GUIDE_SPIRIT = 7;
	static final int KIND_MATERIAL = 5; // grantReward kind of the compose materials (DS_BOOKS rows)
	static final int MAT_ORE = 0, MAT_HIDE = 1;
	static final int QUEST_ORE = 11; // a collection quest (CombatScreen.updateQuestProgress: 11-15)
	static final int KIND_ITEM = 6; // grantReward kind of consumables (DS_CONSUMABLES rows)
	static final int TITLE_MIMIC = 21; // "Đánh bại Rương nhảy"

	static int entry(int trigger, int stage, int op, int arg) {
		// Stage must stay in 0-15 and arg in 0-65535, or they spill into the next field. Stage 16
		// appears only as an OP_STAGE argument. Example: entry(TALK, 1, OP_SAY, 0) is 0x71000000.
		// A trigger of 8 or more would make the word negative.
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
			// The size is taken after adding, so ids start at 1. This keeps 0 free to mean "no
			// script" in a unit word.
			return scripts.size();
		}

		void unit(int row, int column, int line, int script) {
			// Row, column, line and script each take eight bits, so each must be 0-255. Example:
			// the elder is 2 | 4 << 8 | 11 << 16 | 1 << 24 = 0x010B0402.
			units.add(row | column << 8 | line << 16 | script << 24);
		}
	}

	/**
	 * The array order sets the map indexes used by the link digits, the resmapN.bin names,
	 * L_MAP_NAMES and L_MAP_LEVELS.
	 */
	static MapDef[] maps() {
		MapDef village = new MapDef("L\u00e0ng Kh\u1edfi \u0110\u1ea7u", IMG_FLOOR, new String[] {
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
				"Tr\u01b0\u1edfng l\u00e0ng: Ch\u00e0o m\u1eebng ng\u01b0\u01a1i! Nh\u1eadn l\u1ea5y hai b\u00ecnh m\u00e1u. Nh\u1ea5n ph\u00edm 0 \u0111\u1ec3 phi h\u00e0nh.",
				"Tr\u01b0\u1edfng l\u00e0ng: C\u1ed5ng ph\u00eda t\u00e2y d\u1eabn t\u1edbi R\u1eebng Xanh. Ta d\u1eabn ng\u01b0\u01a1i t\u1edbi \u0111\u00f3." },
				entry(TALK, 1, OP_SAY, 0), entry(TALK, 1, OP_ITEM, KIND_ITEM << 12 | 2 << 8 | 0), entry(TALK, 1, OP_FLIGHT, 0),
				entry(TALK, 1, OP_STAGE, 2), entry(TALK, 2, OP_SAY, 1), entry(TALK, 2, OP_MOVE, 1 << 8 | 12));
		// One cell above the start at (4, 12). The OP_MOVE argument 1 << 8 | 12 leads the hero to
		// column 1, row 12, beside the west link at (0, 12).
		village.unit(UNIT_NPC, 4, 11, elder);
		// Stage-0 entries answer at any stage, so the merchant always responds. OP_OPEN 0 << 8 |
		// 16 opens screen 16 in start mode 0.
		int merchant = village.script(new String[] { "Th\u01b0\u01a1ng nh\u00e2n: Mu\u1ed1n mua g\u00ec n\u00e0o?" },
				entry(TALK, 0, OP_SAY, 0), entry(TALK, 0, OP_OPEN, 0 << 8 | 16));
		village.unit(UNIT_NPC, 10, 8, merchant);
		// A chest below the start: touching it wakes a mimic, whose death pays and gives a title.
		int mimic = village.script(new String[] { "Ng\u01b0\u01a1i \u0111\u00e3 \u0111\u00e1nh b\u1ea1i R\u01b0\u01a1ng nh\u1ea3y!" },
				entry(DEATH, 0, OP_SAY, 0), entry(DEATH, 0, OP_GOLD, 100), entry(DEATH, 0, OP_TITLE, TITLE_MIMIC),
				entry(DEATH, 0, OP_GUIDE, GUIDE_SKILL), entry(DEATH, 0, OP_GUIDE, GUIDE_ATTRIBUTE));
		// The mimic script is made first so its id (3) can go into the chest's OP_FIGHT argument,
		// 3 << 8 | UNIT_MONSTER = 0x304. It has no unit of its own. Stage 16 ends the chest's
		// script, so the chest wakes only one mimic.
		int chest = village.script(new String[] { "C\u00e1i r\u01b0\u01a1ng nh\u1ea3y l\u00ean!" },
				entry(TOUCH, 1, OP_SAY, 0), entry(TOUCH, 1, OP_FIGHT, mimic << 8 | UNIT_MONSTER), entry(TOUCH, 1, OP_STAGE, 16));
		village.unit(UNIT_CHEST, 4, 14, chest);
		// The smith, right of the start, gives once a piece for every slot, gems and stones.
		int[] gift = { 0 << 12 | 1 << 8 | EQ_SWORD, 0 << 12 | 1 << 8 | EQ_IRON_SWORD, 0 << 12 | 1 << 8 | EQ_STAFF,
				0 << 12 | 1 << 8 | EQ_ARMOUR, 0 << 12 | 1 << 8 | 4, 0 << 12 | 1 << 8 | 5, 0 << 12 | 1 << 8 | 6,
				0 << 12 | 1 << 8 | 7, 0 << 12 | 1 << 8 | 8, 0 << 12 | 1 << 8 | 9, KIND_ITEM << 12 | 3 << 8 | GEM_RUBY,
				KIND_ITEM << 12 | 3 << 8 | GEM_JADE, KIND_ITEM << 12 | 2 << 8 | ENCHANT_STONE,
				KIND_ITEM << 12 | 5 << 8 | REFINE_STONE, KIND_ITEM << 12 | 1 << 8 | SURE_REFINE_STONE,
				KIND_ITEM << 12 | 2 << 8 | LUCKY_BAG };
		// One slot each for the first speech, the sixteen gifts, the stage change, the stage-2
		// speech and the three guides: 22 entries.
		int[] smithEntries = new int[gift.length + 6];
		smithEntries[0] = entry(TALK, 1, OP_SAY, 0);
		for (int i = 0; i < gift.length; i++) {
			smithEntries[i + 1] = entry(TALK, 1, OP_ITEM, gift[i]);
		}
		smithEntries[gift.length + 1] = entry(TALK, 1, OP_STAGE, 2);
		smithEntries[gift.length + 2] = entry(TALK, 2, OP_SAY, 1);
		// The item guide wears the gifted weapon that the refine and enchant guides then act on.
		smithEntries[gift.length + 3] = entry(TALK, 1, OP_GUIDE, GUIDE_ITEM);
		smithEntries[gift.length + 4] = entry(TALK, 1, OP_GUIDE, GUIDE_REFINE);
		smithEntries[gift.length + 5] = entry(TALK, 1, OP_GUIDE, GUIDE_ENCHANT);
		int smith = village.script(new String[] { "Th\u1ee3 r\u00e8n: Nh\u1eadn l\u1ea5y trang b\u1ecb, ng\u1ecdc v\u00e0 \u0111\u00e1. M\u1edf tr\u00ecnh \u0111\u01a1n \u0111\u1ec3 m\u1eb7c v\u00e0o.",
				"Th\u1ee3 r\u00e8n: Tinh luy\u1ec7n, kh\u1ea3m ng\u1ecdc v\u00e0 ph\u1ee5 ma trong tr\u00ecnh \u0111\u01a1n trang b\u1ecb." }, smithEntries);
		village.unit(UNIT_NPC, 8, 11, smith);
		// The hunter gives two hides and a spirit fruit, offers the ore quest and shows the spirit page
		// (its guide); three rocks about the village give ore.
		int hunter = village.script(new String[] { "Th\u1ee3 s\u0103n: C\u1ea7m l\u1ea5y hai t\u1ea5m da th\u00fa, \u0111em may m\u0169 \u1edf trang H\u1ee3p th\u00e0nh. Quanh l\u00e0ng c\u00f3 qu\u1eb7ng s\u1eaft, nh\u1eb7t gi\u00fap ta ba vi\u00ean nh\u00e9!", "Th\u1ee3 s\u0103n: C\u00f3 qu\u1eb7ng s\u1eaft r\u1ed3i th\u00ec r\u00e8n ki\u1ebfm s\u1eaft \u1edf trang H\u1ee3p th\u00e0nh." },
				entry(TALK, 1, OP_SAY, 0), entry(TALK, 1, OP_ITEM, KIND_MATERIAL << 12 | 2 << 8 | MAT_HIDE),
				entry(TALK, 1, OP_ITEM, KIND_ITEM << 12 | 1 << 8 | SPIRIT_FRUIT), // a spirit fruit too
				entry(TALK, 1, OP_QUEST, QUEST_ORE), entry(TALK, 1, OP_GUIDE, GUIDE_SPIRIT), entry(TALK, 1, OP_STAGE, 2),
				entry(TALK, 2, OP_SAY, 1));
		village.unit(UNIT_NPC, 20, 11, hunter);
		// Each rock gets its own script, so the stage 16 that ends one rock's script leaves the
		// other rocks still to be picked.
		int[][] rocks = { { 38, 21 }, { 44, 5 }, { 30, 19 } };
		for (int i = 0; i < rocks.length; i++) {
			int rock = village.script(new String[] { "Ng\u01b0\u01a1i nh\u1eb7t \u0111\u01b0\u1ee3c m\u1ed9t vi\u00ean qu\u1eb7ng s\u1eaft." }, entry(TOUCH, 1, OP_SAY, 0),
					entry(TOUCH, 1, OP_ITEM, KIND_MATERIAL << 12 | 1 << 8 | MAT_ORE), entry(TOUCH, 1, OP_STAGE, 16));
			village.unit(UNIT_CHEST, rocks[i][0], rocks[i][1], rock);
		}
		// Below the start's row: the warehouse keeper, the arena master (ChallengeScreen start
		// mode 5) and the scribe, whose list (start mode 1) only shows.
		int keeper = village.script(new String[] { "Th\u1ee7 kho: G\u1eedi \u0111\u1ed3 v\u00e0o kho h\u00e0ng nh\u00e9." },
				entry(TALK, 0, OP_SAY, 0), entry(TALK, 0, OP_OPEN, 17));
		// The OP_OPEN argument 17 is screen 17 in start mode 0.
		village.unit(UNIT_NPC, 8, 13, keeper);
		int arena = village.script(new String[] { "\u0110\u1ea5u tr\u01b0\u1eddng: Khi\u00eau chi\u1ebfn \u0111\u1ec3 nh\u1eadn th\u01b0\u1edfng!" },
				entry(TALK, 0, OP_SAY, 0), entry(TALK, 0, OP_GUIDE, GUIDE_ARENA), entry(TALK, 0, OP_OPEN, 5 << 8 | 16));
		village.unit(UNIT_NPC, 12, 13, arena);
		int scribe = village.script(new String[] { "Th\u01b0 k\u00fd: \u0110\u00e2y l\u00e0 danh s\u00e1ch c\u1ee7a ng\u01b0\u01a1i." },
				entry(TALK, 0, OP_SAY, 0), entry(TALK, 0, OP_OPEN, 1 << 8 | 16), entry(TALK, 0, OP_GUIDE, GUIDE_CRAFT));
		village.unit(UNIT_NPC, 16, 13, scribe);

		MapDef forest = new MapDef("R\u1eebng Xanh", IMG_FOREST, new String[] {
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
		MapDef cave = new MapDef("Hang T\u1ed1i", IMG_FLOOR, new String[] {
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
		// The boss waits at the cave's far end; its death speaks and ends the story (the ending).
		int boss = cave.script(new String[] { "Ch\u00faa hang \u0111\u00e3 g\u1ee5c ng\u00e3! Hang T\u1ed1i \u0111\u00e3 y\u00ean b\u00ecnh." },
				entry(DEATH, 0, OP_SAY, 0), entry(DEATH, 0, OP_END, 0));
		cave.unit(UNIT_BOSS, 24, 19, boss);
		// Indexes 0, 1 and 2 are the numbers the link digits in the rows refer to.
		return new MapDef[] { village, forest, cave };
	}

	// ---------------------------------------------------------------------------------------

	public static void main(String[] args) throws IOException {
		// Defaults to src/main/resources when no argument is given. mkdirs creates any missing
		// folders.
		File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();

		// The three binary files are written first because res.png stores their record offsets.
		int[] dataSetOffsets = writeDataSets(new File(dir, "resDataSets.bin"));
		int[] spriteSetOffsets = writeSpriteSets(new File(dir, "resUI.bin"));
		int[] frameOffsets = writeFrames(new File(dir, "resFrame.bin"));
		MapDef[] maps = maps();
		for (int m = 0; m < maps.length; m++) {
			// labels() builds maps() again for the map names. Both calls give equal maps.
			writeMap(new File(dir, "resmap" + m + ".bin"), maps[m], m);
		}
		writeIndex(new File(dir, "res.png"), dataSetOffsets, spriteSetOffsets, frameOffsets, maps.length);
		writeImages(dir);
		writeMusic(dir);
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
		writeInts(out, HIT_DATA); // boxWords: the hit and body boxes of the unit frames (getBoxWord)
		out.writeShort(0); // a short array that is read and dropped

		// Tile descriptors: a count, then two fixed ints each. Word 0: image id in bits 22-31,
		// source x + 1024 in bits 11-21, source y + 1024 in bits 0-10. Word 1: transform in bits
		// 24-31, width in bits 12-23, height in bits 0-11.
		out.writeShort(IMAGE_COLOURS.length);
		for (int image = 0; image < IMAGE_COLOURS.length; image++) {
			// Example: image 3 gives 3 << 22 | 1024 << 11 | 1024 = 0x00E00400, source (0, 0).
			// Image ids must stay below 1024, since they have ten bits.
			out.writeInt(image << 22 | 1024 << 11 | 1024);
			// Width and height each fit 12 bits. A 16 x 16 tile gives 16 << 12 | 16 = 0x10010.
			out.writeInt(imageWidth(image) << 12 | imageHeight(image));
		}

		// Unit rows: a count, then per row the unit word, a byte count of sequences and the
		// prefixed sequences (frame ids).
		List<UnitRow> units = unitRows();
		out.writeShort(units.size());
		for (UnitRow unit : units) {
			out.writeInt(unit.word);
			// writeByte keeps the low eight bits. 127 is the largest count a signed byte holds.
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
			// Every label starts as "" so that unlisted ids can still be written. writeUTF throws
			// on null.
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
		// One level per map, in maps() order: village 0, forest 2, cave 4.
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
		// The enemy values read are HP (the first) and attack (the fourth). Reward types: 1
		// equipment row, 2 skill book group, 3 consumable row (1-3), 4 gold (+-20%), 5 material row
		// (1-3). The list shows six rows, so it has at least six lines.
		labels[L_CHALLENGES] = lines("S\u00f3i|10|20|0|0|8|0|0|0|4|100", "G\u1ea5u|50|40|0|0|12|0|0|0|3|8",
				"H\u1ed5|100|60|0|0|15|0|0|0|1|1", "Nh\u1ec7n|150|80|0|0|18|0|0|0|4|500",
				"R\u1eafn|200|100|0|0|22|0|0|0|5|0", "R\u1ed3ng|500|300|0|0|40|0|0|0|1|2");

		// One line per hero (new-game screen, lines 0-2 = Midior, Eileen, Rex).
		labels[L_HERO_INFO] = lines("Midior: d\u0169ng s\u0129 c\u1eadn chi\u1ebfn.",
				"Eileen: ph\u00e1p s\u01b0 d\u00f9ng ph\u00e9p thu\u1eadt.",
				"Rex: x\u1ea1 th\u1ee7 t\u1ea5n c\u00f4ng t\u1eeb xa.");

		// Help of the four attribute rows in the stat page (HelpPanel: row 2 adds maximum health, row 3 mana).
		labels[L_STAT_HELP] = lines("S\u1ee9c m\u1ea1nh: t\u0103ng c\u00f4ng k\u00edch.",
				"Nhanh nh\u1eb9n: t\u0103ng ch\u00ednh x\u00e1c v\u00e0 n\u00e9 tr\u00e1nh.",
				"Th\u1ec3 ch\u1ea5t: t\u0103ng huy\u1ebft t\u1ed1i \u0111a.",
				"Tr\u00ed tu\u1ec7: t\u0103ng lam t\u1ed1i \u0111a.");

		// Quests: title line first (QuestScreen).
		for (int q = 0; q < QUEST_ROWS; q++) {
			// Titles for all 21 quests (labels 18-38). Quest 11 (label 29) is replaced below.
			labels[L_QUEST_FIRST + q] = "Nhi\u1ec7m v\u1ee5 " + (q + 1);
		}
		// Title, then the text; the progress is put after its second line.
		labels[L_QUEST_FIRST + QUEST_ORE] = lines("Qu\u1eb7ng s\u1eaft cho th\u1ee3 s\u0103n", "Th\u1ee3 s\u0103n \u1edf L\u00e0ng Kh\u1edfi \u0110\u1ea7u c\u1ea7n qu\u1eb7ng s\u1eaft.", "Nh\u1eb7t qu\u1eb7ng s\u1eaft quanh l\u00e0ng:");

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
			// kind takes bits 4 and up and delay bits 0-3, so delay must be 0-15. foeRows passes
			// kind | BOLT_SPEED << 6, which lands the speed in bits 10-15.
			this.word = kind << 4 | delay;
			this.sequences = new short[SEQUENCES_PER_UNIT][FRAMES_PER_SEQUENCE];
			for (int s = 0; s < SEQUENCES_PER_UNIT; s++) {
				for (int f = 0; f < FRAMES_PER_SEQUENCE; f++) {
					// Every frame of every sequence starts as the one frame id. strikes() then
					// swaps frame 2.
					this.sequences[s][f] = (short) frame;
				}
			}
		}

		/** Frame 2 of sequences from..to strikes: it shows frame, which has hit boxes. */
		UnitRow strikes(int from, int to, int frame) {
			for (int s = from; s <= to; s++) {
				// Index 2 exists in every sequence the constructor builds, since
				// FRAMES_PER_SEQUENCE is 4.
				this.sequences[s][2] = (short) frame;
			}
			return this;
		}
	}

	/** The unit rows, in index order (UNIT_*). */
	static List<UnitRow> unitRows() {
		List<UnitRow> rows = new ArrayList<UnitRow>();
		// The list index is the UNIT_* id, so rows must be added in that order: hero 0 to aura 7,
		// boss 8, minion 9, and effect rows 10-17.
		rows.add(new UnitRow(KIND_HERO, 0, IMG_HERO).strikes(24, 39, FRAME_HERO_HIT).strikes(40, 94, FRAME_HERO_SKILL)); // UNIT_HERO
		rows.add(new UnitRow(KIND_ANIMATION, 1, IMG_EFFECT)); // UNIT_EFFECT: map layers 0 and 1
		rows.add(new UnitRow(KIND_NPC, 0, IMG_NPC)); // UNIT_NPC
		rows.add(new UnitRow(KIND_PROP, 0, IMG_CHEST)); // UNIT_CHEST
		rows.add(new UnitRow(KIND_MONSTER, 0, IMG_MONSTER).strikes(16, 31, FRAME_MONSTER_HIT)); // UNIT_MONSTER
		rows.add(new UnitRow(KIND_SCREEN_HIT, 1, FRAME_SCREEN_HIT)); // UNIT_SCREEN_HIT: map layer 1
		UnitRow spirit = new UnitRow(0, 0, IMG_EFFECT); // UNIT_SPIRIT
		for (int s = 52; s < 64; s++) {
			// Action 57 (sequences 52-63 by tier) casts its bolts on frame 4.
			spirit.sequences[s] = new short[6];
			Arrays.fill(spirit.sequences[s], (short) IMG_EFFECT);
		}
		rows.add(spirit);
		rows.add(new UnitRow(KIND_AURA, 1, IMG_EFFECT)); // UNIT_AURA: map layer 1
		foeRows(rows);
		return rows;
	}

	/** UNIT_BOSS (every sequence strikes, for the moves' fixed sequences), UNIT_MINION, UNIT_FOE_EFFECTS on. */
	static void foeRows(List<UnitRow> rows) {
		// Strikes in all 127 sequences, so any sequence a boss move picks carries the melee hit
		// boxes.
		rows.add(new UnitRow(KIND_MONSTER, 0, IMG_MONSTER).strikes(0, SEQUENCES_PER_UNIT - 1, FRAME_MONSTER_HIT));
		rows.add(new UnitRow(KIND_MINION, 0, IMG_MONSTER).strikes(16, 31, FRAME_MONSTER_HIT));
		for (int kind : FOE_EFFECT_KINDS) {
			// Example: kind 12 gives (12 | 6 << 6) << 4 | 1 = 0x18C1, which is speed 6 in bits
			// 10-15, kind 12 in bits 4-9 and delay 1.
			rows.add(new UnitRow(kind | BOLT_SPEED << 6, 1, kind == 19 || kind == 20 ? FRAME_MONSTER_HIT : IMG_EFFECT));
		}
	}

	/** Map layer 1: the given rows, then the boss's minion and the foes' effect rows. */
	static short[] withFoeRows(short[] layer) {
		short[] rows = Arrays.copyOf(layer, layer.length + 1 + FOE_EFFECT_KINDS.length);
		// Nine rows are added, the minion and then the eight effect rows, so i runs up to
		// FOE_EFFECT_KINDS.length inclusive. Example: {1, 5, 7} becomes {1, 5, 7, 9, 10, ..., 17}.
		// This relies on rows 9-17 being consecutive in unitRows().
		for (int i = 0; i <= FOE_EFFECT_KINDS.length; i++) {
			rows[layer.length + i] = (short) (UNIT_MINION + i);
		}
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
			// negative one, to entry 0.
			if (set == SET_INTRO) {
				// A set is its images, the frames to load (each listed once, as in every other set)
				// and its sequence. The intro plays the sequence, a frame every three ticks.
				short[] intro = new short[INTRO_FRAMES];
				Arrays.fill(intro, (short) IMG_UI);
				writeShorts(out, new short[] { IMG_UI });
				writeShorts(out, new short[] { IMG_UI });
				writeShorts(out, intro);
				continue;
			}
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
				// The HUD set loads the bar images its frame 1 draws. The effects set loads the
				// panel and effect images its frames 4, 5 and 7 draw.
				writeShorts(out, set == SET_GLYPHS_AND_HUD ? HUD_IMAGES : set == SET_EFFECTS ? new short[] { IMG_UI, IMG_PANEL, IMG_EFFECT }
						: new short[] { IMG_UI });
				writeShorts(out, frames);
				writeShorts(out, frames);
				continue;
			}
			if (set == SET_CRIT_NUMBERS || set == SET_DAMAGE_NUMBERS) {
				// Sets 7 and 8 share frames 219-230.
				short[] popups = new short[POPUP_FRAMES];
				for (int f = 0; f < POPUP_FRAMES; f++) {
					popups[f] = (short) (FRAME_POPUP + f);
				}
				writeShorts(out, new short[] { IMG_UI });
				writeShorts(out, popups);
				writeShorts(out, popups);
				continue;
			}
			writeShorts(out, new short[] { IMG_UI });
			writeShorts(out, new short[] { IMG_UI });
			writeShorts(out, new short[] { IMG_UI });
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
		int[][] combatFrames = combatFrames();
		// 215 image and layout ids plus 16 combat frames gives 231 offsets, one per frame id, with
		// no gaps.
		int[] offsets = new int[FRAME_HERO_HIT + combatFrames.length];
		for (int frame = 0; frame < IMAGE_COLOURS.length; frame++) {
			offsets[frame] = out.size();
			// Only the UI frame has 40 parts, so glyph and panel lookups by part number find one.
			int parts = frame == IMG_UI ? UI_PARTS : 1;
			int[] words = new int[parts];
			for (int p = 0; p < parts; p++) {
				// Example: frame 3 is 3 << 20 | 512 << 10 | 512 = 0x00380200 (descriptor 3, x 0, y
				// 0). This holds only while frame ids and descriptor ids are equal.
				words[p] = frame << 20 | 512 << 10 | 512; // descriptor = frame, at the origin
			}
			if (frame == IMG_HERO || frame == IMG_MONSTER) {
				words = new int[] { words[0], marker(HIT_NONE) }; // struck through their body box
			}
			writeInts(out, words);
		}
		for (int i = 0; i < LAYOUT_SETS.length; i++) {
			for (int f = 0; f < LAYOUT_FRAMES; f++) {
				offsets[layoutFrameId(LAYOUT_SETS[i], f)] = out.size();
				int[][] points = layout(LAYOUT_SETS[i], f);
				// A table may list more parts than UI_PARTS, and a third value picks the descriptor.
				int[] words = new int[Math.max(UI_PARTS, points != null ? points.length : 0)];
				for (int p = 0; p < words.length; p++) {
					int x = points != null && p < points.length ? points[p][0] : 0;
					int y = points != null && p < points.length ? points[p][1] : 0;
					int tile = points != null && p < points.length && points[p].length > 2 ? points[p][2] : IMG_UI;
					// x and y must lie in -512 to 511, or x + 512 and y + 512 spill out of their
					// 10-bit fields.
					words[p] = tile << 20 | (x + 512) << 10 | (y + 512);
				}
				writeInts(out, words);
			}
		}
		for (int i = 0; i < combatFrames.length; i++) {
			offsets[FRAME_HERO_HIT + i] = out.size();
			writeInts(out, combatFrames[i]);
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

		/**
		 * Columns not listed are number columns. A listed index must be below columns.
		 */
		DataSet(int columns, int... textColumns) {
			this.text = new boolean[columns];
			for (int c : textColumns) {
				this.text[c] = true;
			}
		}

		/** Adds a row with the given name in column 0, "" in other text columns and 0 elsewhere. */
		int add(String name) {
			// Text cells start as "" so writeUTF never meets null. Numbers start at 0.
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
			// A number set on a text column, or a string set on a number column, is kept here but
			// never written (writeDataSets).
			numbers.get(row)[column] = value;
		}

		void set(int row, int column, String value) {
			strings.get(row)[column] = value;
		}
	}

	static DataSet[] dataSets() {
		DataSet[] sets = new DataSet[DATA_SET_COUNT];

		// Skills. Column 10 must parse as "skill/level" pairs (SkillMenuScreen); -1/0 = none.
		// Rows 0-29 are the heroes' skill pages (skill r of hero h is row r + 10 * h; r 6-9 are
		// passive, AutoBattler.skillClass): a tree of two rows of five (PAGE_POINTS), root r 2.
		// Per r: the skills its lines go to, what must be learned first (skill, level pairs),
		// its level cap (top row 5, bottom row 3). Column 6 names the neighbours
		// "down/right/up/left" page-relative (SkillMenuScreen reads it by r alone).
		String[][] skillNames = {
				{ "Tr\u1ea3m k\u00edch", "Xung phong", "Cu\u1ed3ng n\u1ed9", "To\u00e0n phong tr\u1ea3m", "\u0110\u1ecba ch\u1ea5n",
						"Huy\u1ebft tr\u1ea3m", "Thi\u1ebft b\u00ec", "Ki\u1ebfm \u00fd", "C\u01b0\u1eddng l\u1ef1c", "B\u1ea5t khu\u1ea5t" },
				{ "H\u1ecfa c\u1ea7u", "B\u0103ng ti\u1ec5n", "L\u00f4i \u0111i\u1ec7n", "H\u1ecfa v\u0169", "B\u0103ng phong",
						"Thi\u00ean l\u00f4i", "Linh quang", "T\u0129nh t\u00e2m", "Ph\u00e1p l\u1ef1c", "H\u1ed9 th\u1ec3" },
				{ "Li\u00ean x\u1ea1", "\u0110\u1ed9c ti\u1ec5n", "\u01afng nh\u00e3n", "T\u00e1n x\u1ea1", "B\u1ea1o ti\u1ec5n",
						"Xuy\u00ean t\u00e2m", "Phong b\u1ed9", "B\u00e1ch ph\u00e1t", "Nhanh nh\u1eb9n", "Sinh m\u1ec7nh" } };
		// Indexed by r: skill r of a page links to skillLinks[r] and needs the (skill, level)
		// pairs in skillNeeds[r], all as r within the page.
		int[][] skillLinks = { { 1 }, { 2 }, {}, { 2 }, { 3 }, { 0 }, { 1 }, { 1, 3 }, { 3 }, { 4 } };
		int[][] skillNeeds = { { 1, 1 }, { 2, 1 }, {}, { 2, 1 }, { 3, 1 }, { 0, 2 }, { 1, 2 }, { 1, 1, 3, 1 }, { 3, 2 }, { 4, 2 } };
		DataSet skills = new DataSet(SKILL_COLUMNS, S_NAME, S_LINKS, S_NEIGHBOURS, S_DESCRIPTION, S_REQUIRES);
		for (int i = 0; i < SKILL_ROWS; i++) {
			// Rows 30-44 belong to no hero page. They keep a generic name, "-1/0" and
			// page-relative neighbours.
			int hero = i / 10;
			int r = i % 10;
			int row = skills.add(hero < skillNames.length ? skillNames[hero][r] : "K\u1ef9 n\u0103ng " + (i + 1));
			skills.set(row, S_REQUIRES, "-1/0");
			int column = r % 5;
			int other = r < 5 ? r + 5 : r - 5;
			// Example: r 2 gives "7/3/7/1" and r 4 gives "9/0/9/3". Down and up go to the other
			// row, and right and left wrap within the row of five.
			skills.set(row, S_NEIGHBOURS, other + "/" + (r - column + (column + 1) % 5) + "/" + other + "/" + (r - column + (column + 4) % 5));
			if (hero < skillNames.length) {
				String links = "";
				for (int k = 0; k < skillLinks[r].length; k++) {
					// Page-relative links become row numbers: r 0 of hero 1 links to "11".
					links += (k > 0 ? "/" : "") + (skillLinks[r][k] + 10 * hero);
				}
				skills.set(row, S_LINKS, links);
				String needs = "";
				for (int k = 0; k < skillNeeds[r].length; k += 2) {
					// Example: r 7 of hero 2 gives "21/1%23/1".
					needs += (k > 0 ? "%" : "") + (skillNeeds[r][k] + 10 * hero) + "/" + skillNeeds[r][k + 1];
				}
				// The root, r 2, has no needs and keeps "-1/0", because column 10 must parse.
				skills.set(row, S_REQUIRES, needs.isEmpty() ? "-1/0" : needs);
				skills.set(row, S_MAX_LEVEL, r < 5 ? 5 : 3);
				skills.set(row, S_DESCRIPTION, r < 6 ? "\u0110\u00f2n \u0111\u00e1nh ch\u1ee7 \u0111\u1ed9ng: g\u00e2y s\u00e1t th\u01b0\u01a1ng l\u00ean k\u1ebb \u0111\u1ecbch. G\u00e1n v\u00e0o ph\u00edm t\u1eaft \u0111\u1ec3 d\u00f9ng."
						: "K\u1ef9 n\u0103ng b\u1ecb \u0111\u1ed9ng: m\u1ed7i c\u1ea5p t\u0103ng ch\u1ec9 s\u1ed1 c\u1ee7a nh\u00e2n v\u1eadt.");
			}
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
			// Defaults for all 64 rows. combatData, the spirit block and attacks() run after this
			// loop and overwrite rows 0-2, 4, 6, 8 and 57. Moved before it, they would be
			// overwritten.
			units.set(row, U_MAX_HP, 100);
			units.set(row, U_MAX_MP, 50);
			units.set(row, U_STAT_A, 5);
			units.set(row, U_STAT_B, 5);
			units.set(row, U_STAT_C, 5);
			units.set(row, U_STAT_D, 5);
			units.set(row, U_SPEED, 4);
		}
		sets[DS_UNITS] = units;
		combatData(skills, units);
		// The spirit: blows of attrs[10] + 2 x attrs[7] (SkillEffect), its four attributes from 0 up (GameContext.spiritPoints).
		int[] spirit = { U_STAT_A, 0, U_STAT_B, 0, U_STAT_C, 0, U_STAT_D, 0, U_ATTRS_10, 6, U_FRAME_DELAY, 2, U_SPEED, 8 };
		for (int i = 0; i < spirit.length; i += 2) {
			units.set(UNIT_SPIRIT, spirit[i], spirit[i + 1]);
		}
		units.set(UNIT_SPIRIT, U_NAME, "Tinh Linh");
		// Set 2: the attack rows that unit column 28 names (attacks also fills that column).
		sets[DS_ATTACKS] = attacks(units);

		sets[DS_EQUIPMENT] = equipment();
		// Recipes, listed by the slot of their result (the compose page's tabs): an iron sword
		// from the wooden one, and a leather cap.
		DataSet recipes = new DataSet(RECIPE_COLUMNS, 0);
		recipes.add("Ki\u1ebfm s\u1eaft");
		// The requirements are columns 3-5, 6-8 and 9-11: one wooden sword (kind 1), two ores
		// (kind 2) and 50 gold (kind 4, with the amount in column 11).
		row(recipes, 0, recipes.strings.get(0)[0], 1, EQ_IRON_SWORD, 2, 1, 3, 1, 4, EQ_SWORD, 5, 1, 6, 2, 7, MAT_ORE, 8, 2, 9, 4, 11, 50);
		recipes.add("M\u0169 da");
		// Result row 4, the leather cap, in slot 3. It needs two hides and 20 gold, and the third
		// requirement is all zero.
		row(recipes, 1, recipes.strings.get(1)[0], 1, 4, 2, 3, 3, 2, 4, MAT_HIDE, 5, 2, 6, 4, 8, 20);
		sets[DS_RECIPES] = recipes;
		DataSet materials = named(BOOK_COLUMNS, BOOK_ROWS, "S\u00e1ch k\u1ef9 n\u0103ng ");
		row(materials, MAT_ORE, "Qu\u1eb7ng s\u1eaft/Nguy\u00ean li\u1ec7u r\u00e8n v\u0169 kh\u00ed.", 2, 17, 6, 30);
		row(materials, MAT_HIDE, "Da th\u00fa/Nguy\u00ean li\u1ec7u may gi\u00e1p m\u0169.", 2, 17, 6, 31);
		sets[DS_BOOKS] = materials;
		// Quest 11: collect three iron ores (the hunter offers it, the village's rocks give them).
		DataSet goals = named(QUEST_GOAL_COLUMNS, QUEST_ROWS, "");
		// Column 1 is 2, neither 1 nor 3, so progress is counted in column 4 of quest 11 rather
		// than from the ore stack.
		row(goals, QUEST_ORE, "", 1, 2, 2, MAT_ORE, 3, 3);
		sets[DS_QUEST_GOALS] = goals;

		// Consumables: the HUD counts rows 0-3 as HP potions and 4-7 as MP potions, and a new
		// hero gets ten each of rows 0 and 4 (CombatScreen.reset).
		DataSet consumables = named(CONSUMABLE_COLUMNS, CONSUMABLE_ROWS, "V\u1eadt ph\u1ea9m ");
		String[] potions = { "B\u00ecnh m\u00e1u nh\u1ecf", "B\u00ecnh m\u00e1u v\u1eeba", "B\u00ecnh m\u00e1u l\u1edbn",
				"B\u00ecnh m\u00e1u \u0111\u1eb7c bi\u1ec7t", "B\u00ecnh lam nh\u1ecf", "B\u00ecnh lam v\u1eeba",
				"B\u00ecnh lam l\u1edbn", "B\u00ecnh lam \u0111\u1eb7c bi\u1ec7t" };
		for (int i = 0; i < potions.length; i++) {
			// Kind 9 heals HP, 10 MP, by ten times column 3 (CombatScreen.useItem).
			row(consumables, i, potions[i] + "/H\u1ed3i ph\u1ee5c " + POTION_HEAL[i % 4] * 10 + (i < 4 ? " huy\u1ebft." : " lam."),
					C_KIND, i < 4 ? 9 : 10, 3, POTION_HEAL[i % 4], C_PRICE, POTION_HEAL[i % 4] * 4, C_ICON, 20 + i);
		}
		gemsAndStones(consumables);
		// The spirit fruit (kind 15, CombatScreen.useItem): columns 2-5 add to the spirit's four attributes.
		row(consumables, SPIRIT_FRUIT, "Tinh Linh qu\u1ea3/Tinh Linh: b\u1ed1n thu\u1ed9c t\u00ednh m\u1ed7i c\u00e1i +2.",
				C_KIND, 15, 2, 2, 3, 2, 4, 2, 5, 2, C_PRICE, 200, C_ICON, 20 + SPIRIT_FRUIT);
		sets[DS_CONSUMABLES] = consumables;

		sets[DS_MATERIALS] = named(MATERIAL_COLUMNS, MATERIAL_ROWS, "Nguy\u00ean li\u1ec7u ");
		return sets;
	}

	// Item columns shared by the equipment and consumable tables (InventoryMenu, EquipScreen).
	static final int C_KIND = 1; // equipment: slot 1-8 (1 = weapon); consumables: kind 9-15
	static final int C_ID = 2; // gems, enchant and refine stones: the id stored or used (row + 1)
	static final int C_PRICE = 11;
	static final int C_SHOP = 12; // bit n: the NPC shop sells it to hero n
	static final int C_QUALITY = 13; // title colour 1-6; for equipment also the refine step
	static final int C_ICON = 14;
	static final int E_STAT_MASK = 2, E_ATTACK = 6, E_DEFENSE = 7, E_BONUS_MASK = 8, E_SOCKETS = 21, E_CLASSES = 22;
	static final int[] POTION_HEAL = { 5, 10, 20, 50 };

	/** Sets column/value pairs of a row, and its name ("name/description", as EquipScreen splits it). */
	static void row(DataSet set, int row, String name, int... columnValues) {
		set.set(row, 0, name);
		// An odd trailing value is ignored. Column 0 is always rewritten, so callers pass the
		// existing name to keep it.
		for (int i = 0; i + 1 < columnValues.length; i += 2) {
			set.set(row, columnValues[i], columnValues[i + 1]);
		}
	}

	// Equipment rows: one piece for every slot (1 weapon, 2 armour, 3 helmet, 4 gloves, 5 boots,
	// 6 ring, 7 necklace, 8 amulet), a second weapon, a weapon only Eileen (hero 1) may wear and
	// an iron helmet and boots that make a set.
	static final int EQ_SWORD = 0, EQ_IRON_SWORD = 1, EQ_STAFF = 2, EQ_ARMOUR = 3;

	static DataSet equipment() {
		DataSet set = named(EQUIPMENT_COLUMNS, EQUIPMENT_ROWS, "Trang b\u1ecb ");
		row(set, EQ_SWORD, "Ki\u1ebfm g\u1ed7/Thanh ki\u1ebfm t\u1eadp luy\u1ec7n./Ki\u1ebfm g\u1ed7 s\u00e1ng l\u1ea5p l\u00e1nh.",
				C_KIND, 1, E_ATTACK, 10, C_QUALITY, 1, E_SOCKETS, 2);
		row(set, EQ_IRON_SWORD, "Ki\u1ebfm s\u1eaft/Ki\u1ebfm s\u1eaft s\u1eafc b\u00e9n, t\u0103ng ch\u00ed m\u1ea1ng./Ki\u1ebfm s\u1eaft s\u00e1ng l\u1ea5p l\u00e1nh.",
				C_KIND, 1, E_ATTACK, 20, E_BONUS_MASK, 2, 9, 3, C_QUALITY, 2, E_SOCKETS, 1);
		row(set, EQ_STAFF, "Tr\u01b0\u1ee3ng ph\u00e9p/Ch\u1ec9 ph\u00e1p s\u01b0 d\u00f9ng \u0111\u01b0\u1ee3c./Tr\u01b0\u1ee3ng ph\u00e9p s\u00e1ng l\u1ea5p l\u00e1nh.",
				C_KIND, 1, E_ATTACK, 25, C_QUALITY, 3, E_CLASSES, 2);
		row(set, EQ_ARMOUR, "\u00c1o v\u1ea3i/\u00c1o v\u1ea3i d\u00e0y, t\u0103ng ph\u00f2ng ng\u1ef1./\u00c1o v\u1ea3i s\u00e1ng l\u1ea5p l\u00e1nh.",
				C_KIND, 2, E_DEFENSE, 5, C_QUALITY, 1, E_SOCKETS, 1);
		row(set, 4, "M\u0169 da/M\u0169 da c\u1ee9ng./M\u0169 da s\u00e1ng l\u1ea5p l\u00e1nh.", C_KIND, 3, E_DEFENSE, 3, C_QUALITY, 1);
		row(set, 5, "G\u0103ng tay/T\u0103ng s\u1ee9c m\u1ea1nh./G\u0103ng tay s\u00e1ng l\u1ea5p l\u00e1nh.",
				C_KIND, 4, E_DEFENSE, 2, E_STAT_MASK, 4, 3, 2, C_QUALITY, 1);
		row(set, 6, "Gi\u00e0y da/T\u0103ng n\u00e9 tr\u00e1nh./Gi\u00e0y da s\u00e1ng l\u1ea5p l\u00e1nh.",
				C_KIND, 5, E_DEFENSE, 2, E_BONUS_MASK, 16, 9, 2, C_QUALITY, 1);
		row(set, 7, "Nh\u1eabn \u0111\u1ed3ng/T\u0103ng ch\u00ednh x\u00e1c./Nh\u1eabn \u0111\u1ed3ng s\u00e1ng l\u1ea5p l\u00e1nh.",
				C_KIND, 6, E_BONUS_MASK, 1, 9, 2, C_QUALITY, 2);
		row(set, 8, "D\u00e2y chuy\u1ec1n/T\u0103ng ph\u1ea3n k\u00edch./D\u00e2y chuy\u1ec1n s\u00e1ng l\u1ea5p l\u00e1nh.",
				C_KIND, 7, E_BONUS_MASK, 8, 9, 2, C_QUALITY, 2);
		row(set, 9, "Ng\u1ecdc b\u1ed9i/T\u0103ng nhanh nh\u1eb9n./Ng\u1ecdc b\u1ed9i s\u00e1ng l\u1ea5p l\u00e1nh.",
				C_KIND, 8, E_DEFENSE, 1, E_STAT_MASK, 8, 3, 2, C_QUALITY, 2);
		// A set of two (column 16 the pieces needed, 17 the set id, 18 the bonus mask, its values
		// from 19, InventoryMenu.applyItemEffects): worn together, each piece adds 5 accuracy.
		row(set, 10, "M\u0169 s\u1eaft/B\u1ed9 s\u1eaft: m\u1eb7c \u0111\u1ee7 hai m\u00f3n, ch\u00ednh x\u00e1c +10./M\u0169 s\u1eaft s\u00e1ng l\u1ea5p l\u00e1nh.",
				C_KIND, 3, E_DEFENSE, 4, C_QUALITY, 2, 16, 2, 17, 1, 18, 1, 19, 5);
		row(set, 11, "Gi\u00e0y s\u1eaft/B\u1ed9 s\u1eaft: m\u1eb7c \u0111\u1ee7 hai m\u00f3n, ch\u00ednh x\u00e1c +10./Gi\u00e0y s\u1eaft s\u00e1ng l\u1ea5p l\u00e1nh.",
				C_KIND, 5, E_DEFENSE, 3, C_QUALITY, 2, 16, 2, 17, 1, 18, 1, 19, 5);
		for (int i = 0; i <= 11; i++) {
			// Prices run from 50 to 325 in steps of 25. Shop mask 7 sells to heroes 0-2. Rows
			// 12-15 keep price 0 and no shop bits.
			row(set, i, set.strings.get(i)[0], C_PRICE, 50 + 25 * i, C_SHOP, 7, C_ICON, i + 1);
			if (i != EQ_STAFF) {
				// Class mask 7 lets heroes 0-2 wear it. The staff keeps mask 2, hero 1 only.
				set.set(i, E_CLASSES, 7);
			}
		}
		return set;
	}

	// Consumable rows after the potions: two gems (kind 11, columns 3-8 add to stats), an enchant
	// stone (kind 12, columns 5-9 are the weapon's bonuses), two refine stones (kind 13; id 2
	// always succeeds) and a lucky bag (kind 14: three type/payload/chance triples from column 2).
	static final int GEM_RUBY = 8, GEM_JADE = 9, ENCHANT_STONE = 10, REFINE_STONE = 11, SURE_REFINE_STONE = 12, LUCKY_BAG = 13;
	static final int SPIRIT_FRUIT = 14; // after the lucky bag: the spirit fruit (kind 15)

	static void gemsAndStones(DataSet set) {
		// C_ID is row + 1: the ruby stores 9, the jade 10 and the enchant stone 11.
		row(set, GEM_RUBY, "H\u1ed3ng ng\u1ecdc/Kh\u1ea3m v\u00e0o trang b\u1ecb: s\u1ee9c m\u1ea1nh +2.", C_KIND, 11, C_ID, GEM_RUBY + 1, 3, 2);
		row(set, GEM_JADE, "L\u1ee5c ng\u1ecdc/Kh\u1ea3m v\u00e0o trang b\u1ecb: nhanh nh\u1eb9n +2.", C_KIND, 11, C_ID, GEM_JADE + 1, 4, 2);
		row(set, ENCHANT_STONE, "\u0110\u00e1 ph\u1ee5 ma/Ph\u1ee5 ma v\u0169 kh\u00ed: ch\u00ednh x\u00e1c +3, ch\u00ed m\u1ea1ng +3.",
				C_KIND, 12, C_ID, ENCHANT_STONE + 1, 6, 3, 9, 3);
		row(set, REFINE_STONE, "\u0110\u00e1 tinh luy\u1ec7n/Tinh luy\u1ec7n trang b\u1ecb, c\u00f3 th\u1ec3 th\u1ea5t b\u1ea1i.", C_KIND, 13, C_ID, 1);
		row(set, SURE_REFINE_STONE, "\u0110\u00e1 tinh luy\u1ec7n th\u1ea7n/Tinh luy\u1ec7n trang b\u1ecb, lu\u00f4n th\u00e0nh c\u00f4ng.", C_KIND, 13, C_ID, 2);
		row(set, LUCKY_BAG, "T\u00fai ph\u00fac/M\u1edf ra \u0111\u1ec3 nh\u1eadn qu\u00e0 ng\u1eabu nhi\u00ean.",
				C_KIND, 14, 2, 3, 3, 0, 4, 100, 5, 4, 6, 100, 7, 100, 8, 1, 9, 4, 10, 50);
		for (int i = GEM_RUBY; i <= LUCKY_BAG; i++) {
			// All six rows cost 100 and sell to every hero. Their icons are 28-33.
			row(set, i, set.strings.get(i)[0], C_PRICE, 100, C_SHOP, 7, C_ICON, 20 + i);
		}
	}

	/** A table whose only text column is the name, rows named prefix + 1, prefix + 2, ... */
	static DataSet named(int columns, int rows, String prefix) {
		DataSet set = new DataSet(columns, 0);
		for (int i = 0; i < rows; i++) {
			// Names count from 1: prefix + "1" is row 0.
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
			// Every column is declared twice. The second half are the zero-word columns the
			// javadoc describes.
			int declared = columns * 2;
			out.writeShort(declared);
			out.writeShort(set.strings.size());
			for (int c = 0; c < declared; c++) {
				out.writeUTF("");
			}
			for (int c = 0; c < declared; c++) {
				if (c >= columns || set.text[c]) {
					// Example with four columns, column 0 text: word 0 is 0 (text, string slot 0),
					// and words 4-7 are 0.
					out.writeInt(c >= columns ? 0 : c << 8);
				} else {
					// Example: column 1 of four gives 32 << 24 | 5 << 8 | 1 = 0x20000501, which is
					// int slot 5 read whole.
					out.writeInt(32 << 24 | (columns + c) << 8 | 1);
				}
			}
			out.writeShort(columns); // strings per row: one per column
			out.writeShort(declared); // ints per row: slots 0..C-1 unused, C + c for column c
			for (int r = 0; r < set.strings.size(); r++) {
				String[] rowStrings = set.strings.get(r);
				int[] rowNumbers = set.numbers.get(r);
				for (int c = 0; c < columns; c++) {
					// A text column writes its string. Number columns write "", dropping any
					// string set on them.
					out.writeUTF(set.text[c] ? rowStrings[c] : "");
				}
				for (int c = 0; c < declared; c++) {
					// Int slot C + c carries column c. Slots 0 to C - 1 and text columns write 0,
					// dropping any number set on a text column.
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
		// Row 0 fixes the width. A shorter row makes charAt throw StringIndexOutOfBoundsException,
		// and a longer one loses its tail.
		int cols = map.rows[0].length();
		int[][] cells = new int[rows][cols];
		List<Short> links = new ArrayList<Short>();
		// These stay -1 and are written as -1 when a map has no '@'.
		int startCol = -1;
		int startRow = -1;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				char ch = map.rows[y].charAt(x);
				if (ch == '#') {
					cells[y][x] = IMG_WALL;
				} else if (ch >= '0' && ch <= '9') {
					// IMG_PORTAL | CELL_WALKABLE is 0x105, so the hero can step onto the link.
					cells[y][x] = IMG_PORTAL | CELL_WALKABLE;
					// Example: the forest's '0' at column 47, row 12 writes 47 << 8 | 12 = 12044,
					// then 0. A column above 127 would make the short negative.
					links.add((short) (x << 8 | y));
					links.add((short) (ch - '0'));
				} else {
					// Any character other than '#' or a digit, '@' included, becomes walkable
					// floor: 0x101 in the village and 0x111 in the forest.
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
		writeShorts(out, withCombatFrames(used)); // frame ids: frame i shows image i, then the combat frames
		out.writeUTF(""); // read and dropped
		writeStrings(out, new String[] { map.name }); // groupLabels[0]: not read
		writeInts(out, toArray(map.units)); // groupValues[0]: the units

		// 12 header bytes. Only 6-9 are read: pixels per column along x (6) and y (7), per row
		// along y (8) and x (9). A square grid of TILE pixels.
		byte[] header = new byte[12];
		header[6] = TILE;
		// Bytes 7 and 9 stay 0, so the grid has no skew: cell (3, 2) sits at x = 3 x 16 = 48, y =
		// 2 x 16 = 32.
		header[8] = TILE;
		out.write(header);

		// Five fixed ints: start column, start row, start facing, two spare.
		out.writeInt(startCol);
		out.writeInt(startRow);
		// Facing 0: the hero starts facing down.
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
		writeShorts(out, withFoeRows(new short[] { UNIT_EFFECT, UNIT_SCREEN_HIT, UNIT_AURA }));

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
	// background), /logo/end.png and /logo/last.png (the ending's two pictures). Each is one flat colour.
	// Then the music.
	// ---------------------------------------------------------------------------------------

	static void writeImages(File dir) throws IOException {
		for (int image = 0; image < IMAGE_COLOURS.length; image++) {
			writePng(new File(dir, image + ".png"), imageWidth(image), imageHeight(image), IMAGE_COLOURS[image]);
		}
		writePng(new File(dir, "cover.png"), COVER_WIDTH, COVER_HEIGHT, 0x182848);
		File logo = new File(dir, "logo");
		logo.mkdirs();
		writePng(new File(logo, "last.png"), COVER_WIDTH, COVER_HEIGHT, 0x101010);
		writePng(new File(logo, "end.png"), COVER_WIDTH, COVER_HEIGHT, 0x283018);
	}

	static void writePng(File file, int width, int height, int rgb) throws IOException {
		// TYPE_INT_RGB has no alpha channel, so every pixel is opaque.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ImageIO.write(image, "png", file);
	}

	/**
	 * /0.mid (the title) to /10.mid (the ids in GameScreen.mapMusic), played by GameScreen.playMusic:
	 * each a one-track MIDI file of three notes, its first note set by the id.
	 */
	static void writeMusic(File dir) throws IOException {
		// Ids 0-10 give eleven files.
		for (int id = 0; id <= 10; id++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBytes("MThd");
			out.writeInt(6);
			out.writeShort(0); // format 0: one track
			out.writeShort(1);
			out.writeShort(96); // ticks per quarter note
			// Three 8-byte note events and the 4-byte end of track make 28 bytes.
			byte[] track = new byte[3 * 8 + 4];
			for (int n = 0; n < 3; n++) {
				// Example: id 10 plays notes 58, 62 and 66, four semitones apart.
				int note = 48 + id + 4 * n;
				// Delta 0, note on, velocity 64; a quarter (96 ticks) later, note off.
				byte[] event = { 0, (byte) 0x90, (byte) note, 64, 96, (byte) 0x80, (byte) note, 0 };
				System.arraycopy(event, 0, track, 8 * n, 8);
			}
			System.arraycopy(new byte[] { 0, (byte) 0xFF, 0x2F, 0 }, 0, track, 24, 4); // end of track
			out.writeBytes("MTrk");
			out.writeInt(track.length);
			out.write(track);
			writeFile(new File(dir, id + ".mid"), bytes);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Combat. A unit frame may end in a marker word instead of a part (top byte 0xFF,
	// GameScreen.getFrameKey): bits 19-22 its speed factor (the frame delay is multiplied by
	// it), bits 8-18 the HIT_DATA index of its hit boxes (2047 none), bits 0-7 the index of its
	// body box. Hit boxes (Unit.loadHitBoxes, SkillEffect.loadFrameData) are a count in bits
	// 27-31 of the first word, then two corners per box (x + 512 in bits 16-25, y + 512 in bits
	// 0-9) around the unit or effect; a body box is four bytes (left, top, right, bottom, + 128).
	// The hero and the foes are struck through their body box, and frame 2 of their attack
	// sequences strikes: one cell around for a blow, two for the hero's skills, the whole
	// screen for the # attack.
	// ---------------------------------------------------------------------------------------

	static final int HIT_NONE = 2047, BODY = 1, MELEE = 2, SKILL_AREA = 4, SCREEN = 6;
	/**
	 * Index 1 is the body box, 2-3 the melee box (20 pixels each way), 4-5 the skill box (40), and
	 * 6-7 the screen box (330 x 190, past the 320 x 180 half screen). BODY, MELEE, SKILL_AREA and
	 * SCREEN are these indexes. Example: body(-7, -7, 7, 7) is 0x79798787 and box(-20, -20) is
	 * 0x09EC01EC.
	 */
	static final int[] HIT_DATA = { 0, body(-7, -7, 7, 7), box(-20, -20), corner(20, 20), box(-40, -40), corner(40, 40),
			box(-330, -190), corner(330, 190) };

	static int body(int left, int top, int right, int bottom) {
		// Each edge + 128 must fit in a byte, so edges range from -128 to 127.
		return (left + 128) << 24 | (top + 128) << 16 | (right + 128) << 8 | (bottom + 128);
	}

	static int box(int x, int y) {
		// A count of 1 in bits 27-31 means one box, whose second corner is the next word.
		return 1 << 27 | corner(x, y);
	}

	static int corner(int x, int y) {
		// Each coordinate must be -512 to 511 to fit its 10-bit field.
		return (x + 512) << 16 | (y + 512);
	}

	static int marker(int hits) {
		// Speed factor 1 in bits 19-22 leaves the frame delay unchanged, and the body box is 1.
		// Example: marker(MELEE) is 0xFF080201.
		return 0xFF << 24 | 1 << 19 | hits << 8 | BODY;
	}

	static int part(int tile, int x, int y) {
		// As in writeFrames, x and y must lie in -512 to 511.
		return tile << 20 | (x + 512) << 10 | (y + 512);
	}

	// Frames after the layout frames: the striking frames, then the damage popups (sets 7 and 8,
	// drawn by GameScreen.drawTextSprites: digit d is part d, the number rises 2 pixels a frame
	// and shows for POPUP_FRAMES frames).
	static final int FRAME_HERO_HIT = IMAGE_COLOURS.length + LAYOUT_SETS.length * LAYOUT_FRAMES;
	/**
	 * With 23 images and three layout sets of 64: hero hit 215, hero skill 216, monster hit 217,
	 * screen hit 218 and popups 219-230.
	 */
	static final int FRAME_HERO_SKILL = FRAME_HERO_HIT + 1, FRAME_MONSTER_HIT = FRAME_HERO_HIT + 2,
			FRAME_SCREEN_HIT = FRAME_HERO_HIT + 3, FRAME_POPUP = FRAME_HERO_HIT + 4;
	static final int POPUP_FRAMES = 12, POPUP_DIGITS = 8;

	static int[][] combatFrames() {
		// Four striking frames, then twelve popup frames. The order must match FRAME_HERO_HIT + i.
		int[][] frames = new int[4 + POPUP_FRAMES][];
		frames[0] = new int[] { part(IMG_HERO, 0, 0), marker(MELEE) };
		frames[1] = new int[] { part(IMG_HERO, 0, 0), marker(SKILL_AREA) };
		frames[2] = new int[] { part(IMG_MONSTER, 0, 0), marker(MELEE) };
		frames[3] = new int[] { part(IMG_EFFECT, 0, 0), marker(SCREEN) };
		for (int f = 0; f < POPUP_FRAMES; f++) {
			frames[4 + f] = new int[POPUP_DIGITS];
			for (int d = 0; d < POPUP_DIGITS; d++) {
				// Digit d sits d tiles to the right. Frame f is raised 2f pixels, 22 at the last
				// frame.
				frames[4 + f][d] = part(IMG_UI, d * TILE, -2 * f);
			}
		}
		return frames;
	}

	/** A map's frame list: its images' frames and the striking frames of its units. */
	static short[] withCombatFrames(short[] used) {
		// Adds frames 215-218, so these four must stay first in combatFrames().
		short[] frames = new short[used.length + 4];
		System.arraycopy(used, 0, frames, 0, used.length);
		for (int i = 0; i < 4; i++) {
			frames[used.length + i] = (short) (FRAME_HERO_HIT + i);
		}
		return frames;
	}

	// The HUD (CombatScreen.paint) draws set 3 around the screen centre. Frame 0 holds its
	// anchors: health, mana and experience bars 0-2, the skill slots of keys 1, 3, 7, 9 and *
	// 3-7, help 8, health and mana potions 9-10, bag 11, level 12, menu 13 (the rest lie off the
	// screen, as frame 0 is drawn whole). Frame 1 holds the bars, each from the left end of its
	// anchor, and the message line 3. Frames 8 (skill icons 32 + skill, "no mana" 62) and 9 (item
	// icons, 50-52 potions and gold) have 80 parts.
	static final short[] HUD_IMAGES = { IMG_UI, IMG_BAR_HP, IMG_BAR_MP, IMG_BAR_EXP, IMG_MESSAGE_BAR };
	static final int[][] HUD_IMAGE_SIZES = { { 80, 5 }, { 80, 5 }, { 180, 9 }, { 400, 30 } };
	static final int[] HUD_POINTS = { 36, 10, 36, 20, 230, 347, 430, 335, 470, 335, 510, 335, 550, 335, 590, 335, 520, 14,
			20, 330, 56, 330, 460, 14, 16, 15, 490, 14 };

	static int[][] hudLayout(int frame) {
		if (frame == 0) {
			int[] points = new int[2 * UI_PARTS];
			Arrays.fill(points, -150);
			System.arraycopy(HUD_POINTS, 0, points, 0, HUD_POINTS.length);
			// HUD_POINTS holds 14 points, parts 0-13. Parts 14-39 get (-150, -150), which
			// fromCentre moves to (-470, -330), off the screen.
			return fromCentre(points);
		} else if (frame == 1) {
			// Each bar names its own descriptor as the third value.
			return new int[][] { { 40, 2, IMG_BAR_HP }, { 40, 2, IMG_BAR_MP }, { 90, 4, IMG_BAR_EXP }, { 0, 15, IMG_MESSAGE_BAR } };
		} else if (frame == 8 || frame == 9) {
			// 80 parts, all with the UI tile at the origin.
			return new int[80][2];
		}
		return null;
	}

	static final int U_EXP = 26, U_RANK = 27; // experience given, critical chance (%)
	static final int U_DROPS = 14; // foes: four (type, value, chance %) triples, types as AutoBattler.dropLoot

	/**
	 * Each hero starts with three skills on keys 3, 7 and 9 (CombatScreen.reset: skills 3-5,
	 * 13-15, 23-25), learned at level 1 (column 29). A skill's column 1 is the action
	 * AutoBattler.castSkill plays: the active skills r 1-5 of hero h play 9 + 5h + r (the strikes
	 * of actions 14-28), and r 0, the class skill, plays 9 (action 29, a buff that lasts longer
	 * with its level). Column 3 is the mana cost, column 4 the cooldown (25 frames each). A hero's
	 * main stat (Midior column 5, Eileen 7, Rex 4) is its damage. The forest foe (unit row 4)
	 * deals 5-9, dodges 5% of blows, drops souls (its mana column), gold, a small potion, a
	 * material and an iron sword, and gives 40 experience; three make a level.
	 */
	static void combatData(DataSet skills, DataSet units) {
		int[] mainStat = { U_STAT_B, U_STAT_D, U_STAT_A };
		for (int h = 0; h < 3; h++) {
			for (int r = 0; r < 6; r++) {
				// Example: hero 1, r 3 plays action 9 + 5 + 3 = 17. r 0 of every hero plays 9.
				skills.set(10 * h + r, 1, r == 0 ? 9 : 9 + 5 * h + r);
				skills.set(10 * h + r, S_MP_COST, 10);
				// A cooldown of 2 is 50 frames.
				skills.set(10 * h + r, 4, 2);
			}
			// A hero has the ten skills of its page (the skill page opens them), these three at level 1.
			String own = "";
			for (int k = 0; k < 10; k++) {
				own += (k > 0 ? "/" : "") + (10 * h + k);
			}
			// Ten skill ids, then '%', then ten levels in the same order. Example for hero 1:
			// "10/11/.../19%0/0/0/1/1/1/0/0/0/0", with skills 13-15 at level 1.
			units.set(h, U_SKILLS, own + "%0/0/0/1/1/1/0/0/0/0");
			// Midior gets 10 in U_STAT_B (column 5), Eileen in U_STAT_D (7) and Rex in U_STAT_A
			// (4).
			units.set(h, mainStat[h], 10);
			units.set(h, U_ATTRS_12, 2); // defence
			units.set(h, U_FRAME_DELAY, 2);
			units.set(h, U_RANK, 10);
		}
		// Column/value pairs for unit row 4. The loop reads them two at a time, so the length must
		// stay even.
		int[] foe = { U_CLASS_DIGITS, 20, U_MAX_HP, 40, U_MAX_MP, 10, U_STAT_A, 0, U_STAT_C, 0, U_STAT_D, 0, U_ATTRS_10, 5,
				U_ATTRS_11, 9, U_ATTRS_12, 2, U_FRAME_DELAY, 2, U_SPEED, 2, U_EXP, 40, U_RANK, 5 };
		for (int i = 0; i < foe.length; i += 2) {
			units.set(UNIT_MONSTER, foe[i], foe[i + 1]);
		}
		// Four (type, value, chance) triples fill columns 14-25, ending just before U_EXP (26). A
		// fifth triple would overwrite U_EXP and U_RANK.
		int[] drops = { 0, 30, 80, 3, 0, 40, 4, 0, 30, 1, EQ_IRON_SWORD, 10 };
		for (int i = 0; i < drops.length; i++) {
			units.set(UNIT_MONSTER, U_DROPS + i, drops[i]);
		}
	}

	/**
	 * Set 2, the attack rows that unit column 28 names (Unit.loadUnitData): column 0 is the text
	 * "action%s61%...%s73", the action and the thirteen values BattleListener.chooseAttack copies
	 * into state[61..73]: animation 61 (62 = 4: plus the direction), damage 63 in tenths, sure hit
	 * 64, 65 (1 no flinch), on-hit effect 66 (1 knockback, 2 stun, 3 freeze, 4 poison, 5 slow),
	 * push 67, projectile 68, its layer-1 kind 69, aim 70 (2 homes on the hero), 71 (1 a narrow
	 * hit), 72 (1 stops at the first hit), speed 73. Column 28 of a unit lists rows, then per row
	 * the chance in percent, the nearest and farthest cell distance and the recharge in tens of
	 * frames. The forest foes (unit row 4, also the mimic and the cave's foe) knock back with a
	 * blow or shoot a poison bolt; the cave's boss (unit row 8, class digit 3) has each boss move,
	 * a blow and a cast of skill 12 (action 6).
	 */
	static DataSet attacks(DataSet units) {
		DataSet attacks = new DataSet(1, 0);
		List<int[]> rows = new ArrayList<int[]>();
		rows.add(new int[] { 13, 16, 4, 12, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 }); // 0: a blow that knocks back
		// The bolt's projectile kind 12 has a layer-1 row through withFoeRows, and its speed is
		// BOLT_SPEED.
		rows.add(new int[] { 13, 0, 4, 10, 0, 0, 4, 0, 1, 12, 2, 1, 1, BOLT_SPEED }); // 1: a poison bolt
		// 2-14: the boss moves (93's bolts are of kind 16), 15: the cast.
		for (int move : new int[] { 30, 54, 60, 63, 66, 75, 76, 77, 79, 81, 82, 91, 93, 6 }) {
			// Every move row shares these values. Only move 93 names a projectile kind, 16.
			rows.add(new int[] { move, 16, 4, 10, 0, 0, 0, 0, 0, move == 93 ? 16 : 0, 0, 0, 0, 0 });
		}
		for (int[] row : rows) {
			String text = "";
			for (int value : row) {
				// Joined with '%': row 0 reads "13%16%4%12%0%0%1%0%0%0%0%0%0%0".
				text += (text.isEmpty() ? "" : "%") + value;
			}
			attacks.add(text);
		}
		// Rows 0 and 1, chances 50 and 30%, nearest 0 and 2, farthest 1 and 4 cells, no recharge.
		// This gives the blow up to one cell away and the bolt from two to four.
		units.set(UNIT_MONSTER, U_ATTACKS, "0/1%50/30%0/2%1/4%0/0");
		// Moves, chances, ranges, recharges: the moves that set their own recharge have none here.
		units.set(UNIT_BOSS, U_ATTACKS, "2/3/4/5/6/7/8/9/10/11/12/13/14/15/0%20/30/30/30/30/30/30/30/30/30/30/30/30/30/60"
				+ "%0/0/0/0/0/2/0/2/2/1/0/3/2/2/0%6/1/2/1/2/6/1/6/6/4/1/6/6/5/1%0/5/5/5/5/0/0/0/0/5/0/5/5/5/0");
		int[] boss = { U_CLASS_DIGITS, 30, U_MAX_HP, 300, U_ATTRS_10, 8, U_ATTRS_11, 12, U_ATTRS_12, 4, U_FRAME_DELAY, 2,
				U_SPEED, 2, U_EXP, 200, U_RANK, 5 };
		int[] minion = { U_CLASS_DIGITS, 20, U_MAX_HP, 60, U_ATTRS_10, 4, U_ATTRS_11, 6, U_ATTRS_12, 2, U_FRAME_DELAY, 2,
				U_SPEED, 2, U_EXP, 20, U_RANK, 5 };
		// boss and minion hold the same columns in the same order, so one loop fills both.
		for (int i = 0; i < boss.length; i += 2) {
			units.set(UNIT_BOSS, boss[i], boss[i + 1]);
			units.set(TEMPLATE_MINION, minion[i], minion[i + 1]);
		}
		units.set(UNIT_BOSS, U_NAME, "Ch\u00faa Hang");
		units.set(TEMPLATE_MINION, U_NAME, "Qu\u00e1i con");
		// Skill 12 at level 1. combatData gave it action 9 + 5 + 2 = 16.
		units.set(UNIT_BOSS, U_SKILLS, "12%1");
		return attacks;
	}

	// ---------------------------------------------------------------------------------------
	// Helpers: prefixed arrays as GameScreen.writeArray writes them.
	// ---------------------------------------------------------------------------------------

	static void writeStrings(DataOutputStream out, String[] values) throws IOException {
		// writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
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

	/**
	 * Lines are joined by '\n', with none after the last.
	 */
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
		// The file is closed even when writing fails.
		try {
			bytes.writeTo(out);
		} finally {
			out.close();
		}
	}
}
