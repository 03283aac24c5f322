/*
 * Runs the whole game on one MIDP Canvas. The constructor reads a binary index of section offsets,
 * label texts, packed tile words and unit tables, then starts a thread whose run method shows the
 * splash, loads the interface sprite sets and loops at about 25 frames a second. Each loop pass
 * first turns the polled key and the packed touch point into actions for the current screen, kept
 * in the static state code. Then, unless paused, it applies any pendingNext transition and
 * repaints; paint draws the same screen, then the loading overlay or the active MessageBox. Sprite
 * sets and data sets are Vectors filled from resource files at offsets in sectionOffsets, and
 * images and frame part lists are shared through per-id use counts that updateTileUse raises,
 * lowers and reconciles by loading or dropping them. GameContext, MenuScreen and the other screens
 * call back into the drawing, text, cursor and touch-zone helpers here, many of them under alias
 * names declared at the end.
 */
package game.battle;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.AppInfo;

/**
 * The constructor starts a thread on this object, so run executes the game loop while the platform
 * calls paint and the key and pointer methods on its own thread; both sides read and write the
 * same fields, such as state, heldKey and the pointer fields.
 */
public final class GameScreen extends Canvas implements Runnable {
	/**
	 * Read once by the constructor as a DataInputStream, whatever its extension: a section header,
	 * offset tables, labels, tile words, unit tables and variant rows, in that order.
	 */
	private String indexPath = "/res.png";

	/**
	 * Sprite-set file; loadSpriteSet skips sectionOffsets[4][set] bytes into it and reads three
	 * length-prefixed short arrays.
	 */
	private String uiDataPath = "/resUI.bin";
	/**
	 * Data-set file; loadDataSet skips sectionOffsets[1][set] bytes and reads one table of labels
	 * and packed values.
	 */
	private String dataSetsPath = "/resDataSets.bin";
	/**
	 * Frame file holding one length-prefixed int array of parts per frame id, at the byte offsets
	 * listed in sectionOffsets[6].
	 */
	private String frameDataPath = "/resFrame.bin";
	/**
	 * Indexed by image id. updateTileUse loads entry i from "/i.png" while tileUseCounts[i] is
	 * positive and nulls it once the count is zero or below, so drawTile skips an image whose uses
	 * have not yet been reconciled.
	 */
	private Image[] tileImages;
	/**
	 * False while run plays the splash; paint shows the loading overlay only when this is true and
	 * progressPercent is above zero.
	 */
	private boolean loaded = true;
	/**
	 * Gate for the progress updates made while images load; setVariant clears it around its own
	 * reload.
	 */
	private boolean showProgress = true;
	/**
	 * One signed byte counter per image id, raised and lowered by updateTileUse and setVariant; a
	 * count at or below zero marks the image as unneeded.
	 */
	private byte[] tileUseCounts;
	/**
	 * Per frame id use counters, the frame counterpart of tileUseCounts; static, but sized and
	 * refilled by the constructor.
	 */
	private static byte[] frameUseCounts;
	/**
	 * One int table per section of the index. The code reads table 1 as data-set offsets, 3 for
	 * the image count, 4 as sprite-set offsets, 5 for the map count and 6 as frame offsets.
	 */
	private int[][] sectionOffsets;
	/**
	 * Packed words from the index, read only through getBoxWord, which returns 0 outside the
	 * array.
	 */
	private int[] boxWords;
	/**
	 * Four extra sprite Vectors that clearLists releases together with the map sets.
	 */
	private Vector[] sideQueues = new Vector[4];
	/**
	 * Filled only when the index lists variant rows and left null otherwise, which setVariant and
	 * drawTile check.
	 */
	private short[][] frameVariants;
	/**
	 * Column chosen in each variant row, 0 meaning the default column; drawTile substitutes only
	 * rows whose entry is above zero.
	 */
	public short[] selectedVariants;
	/**
	 * Two ints per tile. The first holds the image id in bits 22 to 31 and source x and y in bits
	 * 11 to 21 and 0 to 10, each stored plus 1024. The second holds the transform in the top byte,
	 * width in bits 12 to 23 and height in bits 0 to 11. For example, a first word of (5 << 22) |
	 * (1034 << 11) | 1024 names image 5 at source (10, 0).
	 */
	private int[] frameWords;
	/**
	 * Part list per frame id, null until updateTileUse reads it. Each part packs the tile in bits
	 * 20 to 31 and x and y offsets in bits 10 to 19 and 0 to 9, each stored plus 512; a part whose
	 * top byte is 255 is a marker the draw loops skip. For example, 0x00A821FD is tile 10 drawn 8
	 * pixels right and 3 pixels up.
	 */
	private int[][] spriteFrames;
	/**
	 * Per unit id, a list of short tables from the index; spriteGroups, actionFrames and
	 * animations all name this same array.
	 */
	protected short[][][] unitTables;
	protected short[][][] spriteGroups, actionFrames, animations;
	/**
	 * Unit ids in the same order as unitTables; codes names the same array.
	 */
	protected int[] unitIds;
	protected int[] codes;
	/**
	 * Newline-separated texts from the index, read line by line through getText and getLine; run
	 * nulls entries 3 and 12 after wrapping them.
	 */
	protected String[] labels;
	protected String[] texts;
	protected int[] unitCounts;
	/**
	 * Static so the static helpers can clip to it; the constructor may read both sizes from the
	 * index but then sets them to 640 by 360.
	 */
	static short screenWidth = 128;
	static short screenHeight = 128;
	/**
	 * Flat pairs of raw and replacement key codes, read from the index when present; keyPressed
	 * swaps in the replacement for the first match.
	 */
	public byte[] keyMap = null;
	private Thread loadThread;
	/**
	 * Key last pressed and not yet released, after remapping; pollKey reports it, and 0 means
	 * none.
	 */
	private int heldKey = 0;
	/**
	 * At -1 after a fresh press; pollKey reports the held key whenever this is zero or below and
	 * counts it down while positive.
	 */
	private byte repeatTicks = 0;
	/**
	 * Counts down one per poll; keyReleased sets it to 8 and the poll that applies a release sets
	 * it to 16.
	 */
	private byte releaseTicks = 0;
	/**
	 * Set by keyReleased and applied by the next pollKey after that poll has read heldKey, so a
	 * press and release between two polls still yields one report.
	 */
	private int releasePending = 0;
	/**
	 * Counts down from 100 during the splash, one step per half second, then up once per loop
	 * frame; animations divide it, such as frameCounter / 2 % 3 for bobbing arrows.
	 */
	public int frameCounter = 0;
	/**
	 * Shared cursor whose meaning depends on state: the title menu item, the scroll line of text
	 * pages and hero descriptions, or the volume on the sound prompt.
	 */
	public int selectedIndex;
	/**
	 * Scroll bound last set by a text page; handlePointerKey accepts a tap on the down arrow only
	 * below it.
	 */
	public int scrollLimit;
	private int menuCursor;
	private int menuOffset;
	/**
	 * Loading bar percent; -1 hides the overlay, and paint draws it only while above zero.
	 */
	private byte progressPercent;
	private byte visibleLineCount;
	/**
	 * Small plain system font (face 0, style 0, size 8 in MIDP terms), shared by all text
	 * measuring and drawing here.
	 */
	protected static Font font = Font.getFont(0, 0, 8);
	/**
	 * Row pitch for text, the font height plus 2 pixels, used to count how many lines fit.
	 */
	protected byte lineHeight = (byte) (font.getHeight() + 2);
	/**
	 * Current screen code, static and shared by run and paint. Codes seen here: 0 and 1 splash, 2
	 * settings, 3 help, 4 about, 20 new game, 100 title menu, 101 in game, 102 paused, 103 menu
	 * screen, 106 ending, 107 sound prompt, 108 intro.
	 */
	public static byte state;
	/**
	 * State to return to after the pause screen; hideNotify does not overwrite it when already
	 * paused.
	 */
	private byte previousState;
	/**
	 * Flag id passed to setFlag when the menu screen hands over to the game; the in-game soft keys
	 * set it to 4.
	 */
	public byte transitionState;
	/**
	 * Screen that settings, help, about, new game and the menu screen go back to.
	 */
	public byte returnState;
	/**
	 * Sprite set 2: panel tiles, gauge and arrow parts used across screens; several alias fields
	 * name it.
	 */
	public Vector effectSprites = new Vector();
	/**
	 * Title background set, loaded as set 0 in the constructor and as set 1 afterwards.
	 */
	private Vector titleBackground = new Vector();
	/**
	 * Created by run after the splash and null before, which showNotify and the overlay check.
	 */
	public GameContext gameState;
	/**
	 * Help text wrapped once when the sound prompt is first confirmed, like aboutLines below.
	 */
	private String[] helpLines;
	private String[] aboutLines;
	/**
	 * Ends the main loop at its next check.
	 */
	private boolean exitRequested = false;
	/**
	 * Set while hidden; the loop then handles input only and skips transitions and repaint.
	 */
	public boolean paused = false;
	/**
	 * Reused field: the music volume (0 to 4) on the settings screen, and the hero index (0 to 2)
	 * on the new-game screen.
	 */
	private int soundLevel;
	/**
	 * Reused field: the first auto-use step (0 to 9, in tens of percent) on settings, and the
	 * new-game outcome, 1 to start and 2 to go back.
	 */
	private int autoAttackPercent;
	/**
	 * Second auto-use step, 0 to 9, stored as tens of percent.
	 */
	private int potionPercent;
	/**
	 * Minimap choice, 0 closed or 1 open.
	 */
	private int mapOpened;
	/**
	 * Highlighted row on the settings screen, or the save slot on the second new-game page.
	 */
	private int selectedRow;
	/**
	 * When false, the in-game shop soft key shows a message instead.
	 */
	public boolean shopEnabled = true;
	/**
	 * Gate for playMusic: when false it does nothing, stopping included, so callers that want to
	 * stop the music set it true first.
	 */
	protected boolean musicOn = true;
	/**
	 * Volume step 0 to 4; playMusic maps 1 to 4 to player levels 20 to 80.
	 */
	protected byte musicVolume = 0;
	private boolean hintOneActive = false;
	/**
	 * Volume to restore after the ending or a mute.
	 */
	private int savedVolume = 0;
	protected MenuScreen menuScreen;
	/**
	 * Cover mode for the splash screens: 0 draws splash images or the cover, 1 a black screen.
	 */
	private byte coverState = 0;
	/**
	 * Title menu item texts; drawMenuButton draws nothing while this is null.
	 */
	private String[] menuLines = null;
	/**
	 * Sprite set 5, loaded on the first map load and released by clearLists; its alias fields name
	 * this same Vector.
	 */
	protected Vector itemSprites = new Vector();
	/**
	 * Sprite set 3; drawGlyphs draws digits and signs from its parts.
	 */
	protected Vector skillSprites = new Vector();
	/**
	 * Sprite sets 7 and 8, this one and damageSprites, loaded with the map like itemSprites.
	 */
	protected Vector critSprites = new Vector();
	protected Vector damageSprites = new Vector();
	/**
	 * Title button set 4; its frame index is the selected menu item.
	 */
	private Vector buttonSprites = new Vector();
	/**
	 * Set 9, the gauge animation on the loading overlay.
	 */
	private Vector gaugeSprites = new Vector();
	/**
	 * Set 10, the ring animation behind the result banner.
	 */
	private Vector effectRingSprites = new Vector();
	/**
	 * Set 0 loaded after the splash: the intro animation for state 108.
	 */
	private Vector splashSprites = new Vector();
	/**
	 * Sets 11 to 14 with the three below; on the new-game screen the first three also draw the
	 * three heroes.
	 */
	private Vector itemIcons = new Vector();
	private Vector weaponIcons = new Vector();
	private Vector armorIcons = new Vector();
	private Vector extraIcons = new Vector();
	/**
	 * Data sets 0 to 8 with the fields below, each loaded once while empty by loadMapData and
	 * emptied by clearLists; readVectorValue reads their layout.
	 */
	protected Vector skillDefs = new Vector();
	protected Vector unitTemplates = new Vector();
	protected Vector attackDefs = new Vector();
	protected Vector skillIcons = new Vector();
	protected Vector petIcons = new Vector();
	protected Vector uiFrame = new Vector();
	protected Vector recipeTable = new Vector();
	protected Vector questGoals = new Vector();
	protected Vector chatIcons = new Vector();
	// The screens reach the sets above under other names. These alias the same Vector objects,
	// which are only refilled, never reassigned.
	protected Vector layout = itemSprites, slotLayout = itemSprites, layoutSprite = itemSprites,
			spriteData = itemSprites, frameSheet = itemSprites;
	protected Vector icons = skillSprites, iconSheet = skillSprites, menuSprite = skillSprites,
			cursorSheet = skillSprites, spriteGroup = skillSprites;
	protected Vector arrowSheet = effectSprites, cursorSprite = effectSprites, uiSprite = effectSprites,
			arrowSprite = effectSprites;
	protected Vector textData = unitTemplates, nameTable = unitTemplates;
	protected Vector equipTable = uiFrame, weaponTable = uiFrame, itemData = uiFrame;
	protected Vector itemTable = petIcons, armorTable = petIcons, gemData = petIcons, skillTable = petIcons;
	protected Vector materialTable = chatIcons;
	/**
	 * Tick for the loading gauge, reset after 1000.
	 */
	public int gaugeTick = 0;
	/**
	 * Paint count of the intro; each sequence frame lasts three paints, so run ends the intro at
	 * introLength * 3 - 1.
	 */
	private int introTick = 0;
	private int introLength = 0;
	/**
	 * Slot 0 holds the music player; loadSound puts sound id n above 20 in slot n - 20, so ids 21
	 * to 25 fit.
	 */
	private Player[] players = new Player[6];
	/**
	 * Music id and loop count last started, so resumeFromPause can start the same music again.
	 */
	byte currentMusic = -1;
	byte currentLoops = -1;
	/** Warehouse expansions bought (WarehouseScreen), each one more row; kept in the settings record. */
	protected byte warehouseExpansions = 0;
	// CombatScreen counts revives down from 2 and clears closeRequested.
	byte reviveCount = 0;
	boolean closeRequested = false;
	protected byte[] saveSlotsA = new byte[2];
	protected byte[] saveSlotsB = new byte[8];
	protected byte[] ownedTitles = new byte[12];
	/**
	 * Tip line chosen per map load, 0 to 7, drawn from labels[9] on the overlay.
	 */
	private byte tipIndex = 0;
	private boolean firstRun = true;
	boolean loadDone = false;
	/**
	 * Half-second ticks of the splash; paint moves to the next splash image once it reaches
	 * AppInfo.splashDelay.
	 */
	private int splashTicks = 0;
	/**
	 * Set by the input phase of a frame and consumed by the transition phase after it, which then
	 * performs the requested screen change.
	 */
	boolean pendingNext = false;
	/**
	 * True until the sound prompt is first confirmed; that confirmation does one-time setup.
	 */
	private boolean firstPrompt = false;
	/**
	 * Tick spacing of scripted guide steps: step k fires when the guide tick equals k times this.
	 */
	private short menuStep = 10;
	private Image coverImage;
	public String[] menuItemsA;
	public String[] menuItemsB;
	public String[] menuItemsC;
	private String[] heroTexts;
	/**
	 * Starts with one empty line so run can compute the scroll limit before paint first wraps a
	 * description.
	 */
	private String[] heroTextLines = new String[] { "" };
	/**
	 * 0 picks the hero, 1 picks the save slot.
	 */
	private int newGamePage = 0;
	protected final String[] characterNames = new String[] { "Midior", "Eileen", "Rex" };
	/**
	 * Banner texts indexed by gameState.resultIndex when a result shows in game; titleRequirements
	 * holds one text for each, in the same order.
	 */
	protected final String[] titleNames = new String[] { "Ti\u1ec3u th\u1eed th\u00e2n th\u1ee7", "Th\u1ee3 s\u0103n qu\u00e1i v\u1eadt",
			"Tinh nhu\u1ec7 l\u00e3o binh", "Gi\u1ebft ch\u00f3c \u0111\u1ea1i s\u01b0",
			"Chi\u1ebfn \u0111\u1ea5u chi th\u1ea7n", "Ti\u1ec3u th\u01b0\u01a1ng nh\u00e2n",
			"\u0110\u1ea1i t\u00e0i ch\u1ee7", "\u0110\u1ea1i l\u1ee5c ph\u00fa \u00f4ng",
			"T\u00e0i l\u1ef1c v\u00f4 song", "Ph\u00fa gi\u00e1p thi\u00ean h\u1ea1", "S\u01a1 t\u00e2m gi\u1ea3",
			"Chi\u1ebfn s\u0129", "Tinh anh", "D\u0169ng gi\u1ea3", "Anh h\u00f9ng", "Th\u1ea7n",
			"G\u01b0\u01a1ng s\u00e1ng d\u1eebng l\u1ea1i th\u1ee7y", "Ta y\u00eau s\u1ed1t c\u00e0 chua",
			"Kh\u1ecfe m\u1ea1nh Lam m\u00f4i tr\u1ea5p", "H\u1ea5p h\u1ed3n ng\u01b0\u1eddi",
			"Th\u1ea7n kh\u00ed s\u1ee9 gi\u1ea3", "\u0110\u1ea1n khi\u00eau nh\u00e2n",
			"L\u00e3nh t\u00e0ng qu\u1ea3 \u0111\u1ed1ng", "V\u00f4 t\u00ecnh thu ho\u1ea1ch gi\u1ea3",
			"Kh\u1edfi x\u01b0\u1edbng b\u1ea3o v\u1ec7 m\u00f4i tr\u01b0\u1eddng", "L\u1ee5c chi tinh",
			"Tr\u00e1 b\u0103ng \u0111\u1ea1i nh\u00e2n",
			"H\u00e0n b\u0103ng d\u1ef1 h\u1ecdp s\u1ed5 ghi ch\u00e9p",
			"Ng\u01b0\u01a1i th\u1eadt kh\u00f4ng may m\u1eafn", "Ng\u00e0n n\u0103m s\u1ee9 gi\u1ea3",
			"L\u1ea1i l\u1ea7n n\u1eefa m\u1edf r\u01b0\u01a1ng", "Xem ai ai kh\u00f4ng may",
			"L\u00ednh \u0111\u00e1nh thu\u00ea \u0111\u1ed9t k\u00edch tay",
			"Sa m\u1ea1c \u0111\u1ebfn ch\u1ebft th\u1ea7n", "Hu\u1ea5n luy\u1ec7n xong",
			"Ch\u1ebft m\u1ed9t c\u00e1i ch\u1edbp m\u1eaft", "L\u1ea1i l\u00e0 ng\u01b0\u01a1i t\u1eed th\u1ea7n",
			"L\u00e0 ng\u01b0\u01a1i t\u1eed th\u1ea7n", "Nguy c\u01a1 gi\u1ea3i tr\u1eeb",
			"K\u1ef3 di\u1ec7u m\u1ea1o hi\u1ec3m", "C\u1ed5 \u0111\u1ea1i l\u1ef1c l\u01b0\u1ee3ng",
			"Gi\u1ebft ra \u00f4m ch\u1eb7t", "Y\u00ean t\u0129nh", "Lo\u1ea1n \u0111\u1ee5ng \u0111i lo\u1ea1n",
			"V\u01b0\u01a1ng t\u1eed h\u1ea3o", "L\u00e3o huynh \u0111o\u00e1n",
			"\u1ea8n t\u00e0ng k\u1ebft c\u1ee5c", "H\u1ed3ng li\u00ean chi Th\u00e1nh h\u1ecfa" };
	protected final String[] titleRequirements = new String[] { "Gi\u1ebft ch\u1ebft 50 qu\u00e1i v\u1eadt", "Gi\u1ebft ch\u1ebft 200 qu\u00e1i v\u1eadt",
			"Gi\u1ebft ch\u1ebft 1000 qu\u00e1i v\u1eadt", "Gi\u1ebft ch\u1ebft 3000 qu\u00e1i v\u1eadt",
			"Gi\u1ebft ch\u1ebft 10000 qu\u00e1i v\u1eadt", "Thu th\u1eadp 1 ngh\u00ecn kim ti\u1ec1n",
			"Thu th\u1eadp 1 v\u1ea1n kim ti\u1ec1n", "Thu th\u1eadp 5 v\u1ea1n kim ti\u1ec1n",
			"Thu th\u1eadp 30 v\u1ea1n kim ti\u1ec1n", "Thu th\u1eadp 100 v\u1ea1n kim ti\u1ec1n",
			"\u0110\u1ea1t t\u1edbi c\u1ea5p 10", "\u0110\u1ea1t t\u1edbi c\u1ea5p 30",
			"\u0110\u1ea1t t\u1edbi c\u1ea5p 50", "\u0110\u1ea1t t\u1edbi c\u1ea5p 70",
			"\u0110\u1ea1t t\u1edbi c\u1ea5p 85", "\u0110\u1ea1t t\u1edbi c\u1ea5p 99",
			"Ti\u1ebfn v\u00e0o d\u1eebng l\u1ea1i th\u1ee7y c\u1ea3nh",
			"S\u1eed d\u1ee5ng 222 b\u00ecnh h\u1ed3ng s\u1eafc n\u01b0\u1edbc thu\u1ed1c",
			"S\u1eed d\u1ee5ng 222 b\u00ecnh lam s\u1eafc n\u01b0\u1edbc thu\u1ed1c",
			"C\u00f3 \u0111\u01b0\u1ee3c 99999 h\u1ed3n",
			"\u0110\u1ea1t \u0111\u01b0\u1ee3c Thi\u00ean gi\u1edbi v\u0169 kh\u00ed",
			"\u0110\u00e1nh b\u1ea1i R\u01b0\u01a1ng nh\u1ea3y", "\u0110\u00e1nh b\u1ea1i th\u1ee7y chi h\u1ed3n",
			"\u0110\u00e1nh b\u1ea1i Scott", "\u0110\u00e1nh b\u1ea1i m\u1ed9c h\u1ed3n",
			"\u0110\u00e1nh b\u1ea1i Tinh linh n\u1eef v\u01b0\u01a1ng",
			"\u0110\u00e1nh b\u1ea1i H\u00e0n b\u0103ng Cu\u1ed3ng ma",
			"\u0110\u00e1nh b\u1ea1i B\u0103ng k\u1ef5 s\u0129 Marry",
			"\u0110\u00e1nh b\u1ea1i T\u00e0 ki\u1ebfm s\u0129 Locke", "\u0110\u00e1nh b\u1ea1i Radek",
			"\u0110\u00e1nh b\u1ea1i Ma \u0111\u1ed9ng B\u1ea3o r\u01b0\u01a1ng",
			"\u0110\u00e1nh b\u1ea1i Ma nh\u00e3n ng\u01b0ng th\u1ecb gi\u1ea3",
			"\u0110\u00e1nh b\u1ea1i \u01afng chi nh\u00e3n",
			"\u0110\u00e1nh b\u1ea1i cu\u1ed1i c\u00f9ng nh\u1ea5t h\u00ecnh th\u00e1i C\u00e1t ma tr\u00f9ng",
			"\u0110\u00e1nh b\u1ea1i cu\u1ed1i c\u00f9ng nh\u1ea5t h\u00ecnh th\u00e1i v\u1edf h\u00e0i k\u1ecbch n\u1eef ho\u00e0ng",
			"\u0110\u00e1nh b\u1ea1i tr\u1ea1ng th\u00e1i t\u1ed1i c\u01b0\u1eddng c\u1ee7a Lefina",
			"\u0110\u00e1nh b\u1ea1i Lucifer", "\u0110\u00e1nh b\u1ea1i ma qu\u00e2n Lucifer",
			"Ho\u00e0n th\u00e0nh ch\u01b0\u01a1ng th\u1ee9 nh\u1ea5t",
			"Ho\u00e0n th\u00e0nh ch\u01b0\u01a1ng th\u1ee9 hai",
			"Ho\u00e0n th\u00e0nh ch\u01b0\u01a1ng th\u1ee9 ba",
			"Ho\u00e0n th\u00e0nh ch\u01b0\u01a1ng th\u1ee9 t\u01b0",
			"Ho\u00e0n th\u00e0nh to\u00e0n b\u1ed9 ch\u01b0\u01a1ng v\u00e0 ti\u1ebft",
			"Ho\u00e0n th\u00e0nh t\u1ea5t y\u1ebfu \u00e1m hi\u1ec7u \u0111i\u1ec1u ki\u1ec7n",
			"\u0110\u00e1nh b\u1ea1i \u0111\u1ec7 nh\u1ea5t v\u1ecb \u1ea8n t\u00e0ng Th\u1ee7 l\u0129nh",
			"\u0110\u00e1nh b\u1ea1i v\u1ecb th\u1ee9 hai \u1ea8n t\u00e0ng Th\u1ee7 l\u0129nh",
			"\u0110\u00e1nh b\u1ea1i to\u00e0n b\u1ed9 \u1ea8n t\u00e0ng Th\u1ee7 l\u0129nh",
			"\u0110\u00e3 l\u1ea5y \u0111\u01b0\u1ee3c Ph\u1ea7n th\u01b0\u1edfng \u1ea9n t\u00e0ng" };
	/**
	 * Top of the hero description panel; the constructor sets it to half the screen height plus
	 * 20, which is 200 at 360 pixels.
	 */
	private int infoPanelY = 180;
	// Nhạc nền theo từng bản đồ
	byte[] mapMusic = new byte[] { 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2,
			2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 5, 5, 5, 5, 5, 6, 6, 6, 6, 7, 6, -1, -1, 8, -1, -1, -1, 10, 8, 4,
			9, 9, 9, 9, 6, 6, 8, 6, 6, 6, 9, 7, 7, 9, 7, 8 };
	/**
	 * Set while the ending shows and cleared when it returns to the title.
	 */
	private static boolean soundMuted = false;
	private int endingStage = 0;
	private Image endImage = null;
	private Image lastImage = null;
	private boolean notifyFlag = false;
	public int colorBright = -65281;
	/**
	 * Offscreen copy used only for the grayscale frame.
	 */
	private Image offscreenImage;
	private Graphics offscreenGraphics;
	/**
	 * When true, paint draws the game scene in gray; cleared on return to the title.
	 */
	boolean grayscale = false;
	/**
	 * White-flash strength in percent for the intro.
	 */
	private int fadeStep;
	/**
	 * Last touch point; an x of -1 means no pending touch.
	 */
	private short pointerX;
	private short pointerY;
	/**
	 * 1 while the pointer is down, so drags update the point and consumePointer keeps reporting
	 * it.
	 */
	private short pointerDown = 0;
	/**
	 * Nineteen touch zones, each left, top, right, bottom and the key code it stands for; a code
	 * of 0 marks a free slot.
	 */
	private int[][] hitRects = new int[19][5];

	/**
	 * Reads the index in a fixed order, so any change to the file layout must keep these reads in
	 * step. Any exception leaves the rest of the setup undone, the thread start included.
	 */
	public GameScreen() {
		try {
			setFullScreenMode(true);

			InputStream inputStream = getClass().getResourceAsStream(indexPath);
			DataInputStream dataInputStream = new DataInputStream(inputStream);

			// Đọc các section
			int sectionHeader = dataInputStream.readInt();
			// The header's top byte is the section count and bit 23 says whether screen size and
			// key map follow; for example, 0x07800000 gives seven sections with screen info.
			boolean hasScreenInfo = (sectionHeader >> 23 & 1) != 0;

			this.sectionOffsets = new int[sectionHeader >> 24][];
			for (int i = 0; i < sectionOffsets.length; i++) {
				// Each section table is a length-prefixed int array; a count of 0 makes readArray
				// read the prefix.
				this.sectionOffsets[i] = (int[]) readArray(dataInputStream, 0, 1);
			}

			// Khởi tạo mảng sử dụng tile image
			this.tileImages = new Image[this.sectionOffsets[3].length];
			// One image slot and one use count per entry of section 3.
			this.tileUseCounts = new byte[this.tileImages.length];
			for (int i = 0; i < this.tileUseCounts.length; i++) {
				this.tileUseCounts[i] = 0;
			}

			// Đọc thông tin nhãn
			dataInputStream.readUTF();
			// A skipped string precedes the labels; texts names the same array.
			this.labels = (String[]) readArray(dataInputStream, 0, 0);
			this.texts = this.labels;
			this.unitCounts = (int[]) readArray(dataInputStream, 0, 1);

			// Đọc các thuộc tính vật phẩm
			this.boxWords = (int[]) readArray(dataInputStream, 0, 1);
			// A short array read only to move past it.
			readArray(dataInputStream, 0, 2);

			for (int i = 0; i < sideQueues.length; i++) {
				sideQueues[i] = new Vector();
			}

			// Đọc dữ liệu frame
			// Because the count is positive, readArray does not read a length prefix here. It
			// reads exactly that many ints.
			this.frameWords = (int[]) readArray(dataInputStream, dataInputStream.readShort() << 1, 1);

			// One part-list slot and one use count per frame offset in section 6.
			int numFrames = this.sectionOffsets[6].length;
			this.spriteFrames = new int[numFrames][];
			frameUseCounts = new byte[numFrames];

			// Read as a signed short and taken as unsigned when not positive: 0 becomes 256 and
			// -56 becomes 200.
			int unitTableCount = dataInputStream.readShort();
			if (unitTableCount <= 0) {
				unitTableCount += 256;
			}

			this.unitIds = new int[unitTableCount];
			this.codes = this.unitIds;
			this.unitTables = new short[unitTableCount][][];
			this.spriteGroups = this.actionFrames = this.animations = this.unitTables;

			for (int i = 0; i < unitTableCount; i++) {
				this.unitIds[i] = dataInputStream.readInt();
				// Each unit has a byte count of length-prefixed short tables.
				byte tableCount = dataInputStream.readByte();
				this.unitTables[i] = new short[tableCount][];

				for (int j = 0; j < tableCount; j++) {
					this.unitTables[i][j] = (short[]) readArray(dataInputStream, 0, 2);
				}
			}

			// Kích thước màn hình và bảng phím
			if (hasScreenInfo) {
				// A skipped byte, then the screen size and the key map.
				dataInputStream.readByte();
				screenWidth = dataInputStream.readShort();
				screenHeight = dataInputStream.readShort();

				// keyMapSize counts pairs, so twice as many bytes follow: a size of 3 reads 6
				// bytes.
				byte keyMapSize = dataInputStream.readByte();
				if (keyMapSize > 0) {
					this.keyMap = (byte[]) readArray(dataInputStream, keyMapSize << 1, 3);
				}
			}

			// Đọc các biến thể frame
			short variantCount = dataInputStream.readShort();
			// Each variant row lists alternative image ids. Column 0 holds the default id, and the
			// columns picked by applyHeroVariants hold the per-hero ids that drawTile looks
			// for.
			if (variantCount > 0) {
				this.frameVariants = new short[variantCount][];
				this.selectedVariants = new short[variantCount];

				for (int i = 0; i < variantCount; i++) {
					// Each row has its own short length followed by that many image ids.
					short variantLength = dataInputStream.readShort();
					this.frameVariants[i] = new short[variantLength];

					for (int j = 0; j < variantLength; j++) {
						this.frameVariants[i][j] = dataInputStream.readShort();
					}
				}
			}

			// Đóng stream
			dataInputStream.close();

			// Thiết lập kích thước màn hình
			screenWidth = 640;
			// Fixed 640 by 360, set together with screenWidth just above, replaces any size read
			// from the index.
			screenHeight = 360;
			this.infoPanelY = screenHeight / 2 + 20;

			// True loads the images at once (mode 3), so the cover and title background can draw
			// during the splash.
			loadSpriteSet(0, this.titleBackground, true);

			// Tải ảnh bìa
			try {
				this.coverImage = Image.createImage("/cover.png");
			} catch (IOException e4) {
				e4.printStackTrace();
			}

			loadDataSet(0, new Vector());

			// The loop runs on this thread; run starts by playing the splash.
			this.loadThread = new Thread(this);
			this.loadThread.start();

		} catch (Exception e) {
		}
	}

	/**
	 * Lowers the use counts of the map's images and frames with mode 0, which frees nothing yet;
	 * the next reconciling call, such as the one at the end of loadMapData, frees those no longer
	 * used. The counts must drop before the arrays are nulled, or they would stay raised.
	 */
	final void unloadMap(GameContext context) {
		context.entities.removeAllElements();
		context.pendingEvents.removeAllElements();
		context.items.removeAllElements();

		updateTileUse(context.tileIds, context.frameIds, 0);
		context.tileIds = null;
		context.frameIds = null;
		context.header = null;
		context.params = null;
		context.links = null;
		context.groupLabels = null;
		context.groupValues = null;
		context.cells = null;
	}

	/**
	 * Selects each variant row's column for the hero (0, 8/12 or 16/24); drawTile draws the
	 * selected column's image in place of the row's default one.
	 */
	final void applyHeroVariants() {
		// A heroClass outside 0 to 2 leaves the current selections unchanged; each setVariant
		// reloads images at once.
		if (this.gameState.heroClass == 0) {
			setVariant(0, 0);
			setVariant(1, 0);
			setVariant(2, 0);
			setVariant(3, 0);
		} else if (this.gameState.heroClass == 1) {
			setVariant(0, 8);
			setVariant(1, 12);
			setVariant(2, 12);
			setVariant(3, 12);
		} else if (this.gameState.heroClass == 2) {
			setVariant(0, 16);
			setVariant(1, 24);
			setVariant(2, 24);
			setVariant(3, 24);
		}
	}

	/**
	 * Returns false only when section 5 is missing or mapIndex is out of range, and true otherwise
	 * even if reading the map failed part way. The old map's counts drop first and the new map's
	 * rise in the final mode 3 pass, so an image used by both goes 1, 0, 1 and is never reloaded.
	 */
	final boolean loadMapData(int mapIndex, GameContext context, boolean cacheMapImages) {
		unloadMap(context); // Giải phóng bản đồ hiện tại

		this.progressPercent = -1;
		if (this.sectionOffsets[5] != null && mapIndex >= 0 && mapIndex < this.sectionOffsets[5].length) {
			// Map files are named by index, such as "/resmap3.bin".
			String mapPath = "/resmap" + mapIndex + ".bin";

			// Outside the splash, a random tip is chosen and the overlay starts at 10 percent.
			if (state > 0) {
				this.tipIndex = (byte) this.gameState.randomInt(8);
				this.progressPercent = 10;
			}

			InputStream inputStream = getClass().getResourceAsStream(mapPath);
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			try {
				try {
					// Skipped string, then the image and frame ids the map uses; their counts are
					// raised at the end.
					dataInputStream.readUTF();
					context.tileIds = (short[]) readArray(dataInputStream, 0, 2);
					context.frameIds = (short[]) readArray(dataInputStream, 0, 2);

					dataInputStream.readUTF();
					// These first labels and values become group 0 below.
					String[] firstLabels = (String[]) readArray(dataInputStream, 0, 0);
					int[] firstValues = (int[]) readArray(dataInputStream, 0, 1);

					// Twelve header bytes; entries 6 to 9 feed the size metrics below.
					context.header = new byte[12];
					dataInputStream.read(context.header);
					// Exactly five ints with no length prefix.
					context.params = (int[]) readArray(dataInputStream, 5, 1);

					// linkCount pairs of shorts; a count of 0 or below leaves links null.
					short linkCount = dataInputStream.readShort();
					if (linkCount > 0) {
						context.links = (short[]) readArray(dataInputStream, linkCount << 1, 2);
					}

					// Two id lists, one per layer, each prefixed by its short count.
					for (int i = 0; i < 2; i++) {
						short objGroupCount = dataInputStream.readShort();
						context.layers[i] = new short[objGroupCount];
						for (int j = 0; j < objGroupCount; j++) {
							context.layers[i][j] = dataInputStream.readShort();
						}
					}

					short groupCount = dataInputStream.readShort();
					// One slot more than the count, for group 0 read earlier.
					context.groupLabels = new String[groupCount + 1][];
					context.groupValues = new int[groupCount + 1][];
					context.groupLabels[0] = firstLabels;
					context.groupValues[0] = firstValues;

					for (int i = 0; i < groupCount; i++) {
						context.groupLabels[i + 1] = (String[]) readArray(dataInputStream, 0, 0);
						context.groupValues[i + 1] = (int[]) readArray(dataInputStream, 0, 1);
					}

					// Read as signed bytes and taken as unsigned: -1 becomes 255.
					short columns = dataInputStream.readByte();
					short rows = dataInputStream.readByte();

					if (columns < 0) {
						columns += 256;
					}
					if (rows < 0) {
						rows += 256;
					}

					context.cells = new int[rows][];
					for (int i = 0; i < rows; i++) {
						// Each row has columns ints with no prefix; with columns 0, readArray
						// would read a short prefix instead.
						context.cells[i] = (int[]) readArray(dataInputStream, columns, 1);
					}

					// Extents from the grid and the header steps: 10 columns and 8 rows with
					// header[6] 32 and header[9] 16 give 10 * 32 + 8 * 16 = 448.
					context.metrics[8] = (short) (columns * context.header[6] + rows * context.header[9]);
					context.metrics[9] = (short) (rows * context.header[8] + columns * context.header[7]);
					context.metrics[10] = columns;
					context.metrics[11] = rows;

				} catch (Exception e2) {
				}

				// A parse failure was dropped above: the map keeps what was read, and loading
				// continues.
				dataInputStream.close();

				// Sets load only while empty, so they stay across map changes until clearLists
				// empties them. loadSpriteSet with false only counts (mode 1); the images come
				// with the pass below.
				if (this.itemSprites.size() == 0) {
					loadSpriteSet(5, this.itemSprites, false);
				}
				if (this.skillSprites.size() == 0) {
					loadSpriteSet(3, this.skillSprites, false);
				}
				if (this.critSprites.size() == 0) {
					loadSpriteSet(7, this.critSprites, false);
				}
				if (this.damageSprites.size() == 0) {
					loadSpriteSet(8, this.damageSprites, false);
				}
				if (this.effectRingSprites.size() == 0) {
					loadSpriteSet(10, this.effectRingSprites, false);
				}

				// Data sets have no use counts; each loads once while empty.
				if (this.skillDefs.size() == 0) {
					loadDataSet(0, this.skillDefs);
				}
				if (this.unitTemplates.size() == 0) {
					loadDataSet(1, this.unitTemplates);
				}
				if (this.attackDefs.size() == 0) {
					loadDataSet(2, this.attackDefs);
				}
				if (this.uiFrame.size() == 0) {
					loadDataSet(3, this.uiFrame);
				}
				if (this.recipeTable.size() == 0) {
					loadDataSet(4, this.recipeTable);
				}
				if (this.skillIcons.size() == 0) {
					loadDataSet(5, this.skillIcons);
				}
				if (this.petIcons.size() == 0) {
					loadDataSet(6, this.petIcons);
				}
				if (this.questGoals.size() == 0) {
					loadDataSet(7, this.questGoals);
				}
				if (this.chatIcons.size() == 0) {
					loadDataSet(8, this.chatIcons);
				}

				// Raise the new map's counts, then reconcile every image and frame: load the
				// needed ones, drop the unused.
				updateTileUse(context.tileIds, context.frameIds, 3);

				if (this.progressPercent != -1) {
					this.progressPercent = -1;
				}
			} catch (Exception e3) {
			}
			return true;
		}
		return false;
	}

	/**
	 * Reads count elements of one kind: 0 UTF strings, 1 ints, 2 shorts, 3 raw bytes. A count of 0
	 * or below means a short length prefix comes first, and a prefix of 0 or below gives null. An
	 * unknown kind also gives null, after any prefix is read. writeArray always writes a prefix,
	 * so its data must be read back with count 0.
	 */
	protected static Object readArray(DataInputStream stream, int count, int kind) throws IOException {
		if (count <= 0) {
			count = stream.readShort();
		}

		if (count <= 0) {
			return null;
		}

		switch (kind) {
		case 0:
			String[] strings = new String[count];
			for (int i = 0; i < count; ++i) {
				strings[i] = stream.readUTF();
			}
			return strings;
		case 1:
			int[] ints = new int[count];
			for (int i = 0; i < count; ++i) {
				ints[i] = stream.readInt();
			}
			return ints;
		case 2:
			short[] shorts = new short[count];
			for (int i = 0; i < count; ++i) {
				shorts[i] = stream.readShort();
			}
			return shorts;
		case 3:
			byte[] bytes = new byte[count];
			stream.read(bytes);
			return bytes;
		default:
			return null;
		}
	}

	/**
	 * Writes a short length and the elements for kinds 0 to 3; null writes length 0, which
	 * readArray with count 0 turns back into null. Lengths above 32767 do not fit the short
	 * prefix, and an unknown kind writes nothing.
	 */
	protected static void writeArray(DataOutputStream stream, Object data, int kind) throws IOException {
		if (data == null) {
			stream.writeShort(0);
			return;
		}

		switch (kind) {
		case 0:
			String[] strings = (String[]) data;
			stream.writeShort(strings.length);
			for (int i = 0; i < strings.length; ++i) {
				stream.writeUTF(strings[i]);
			}
			break;
		case 1:
			int[] ints = (int[]) data;
			stream.writeShort(ints.length);
			for (int i = 0; i < ints.length; ++i) {
				stream.writeInt(ints[i]);
			}
			break;
		case 2:
			short[] shorts = (short[]) data;
			stream.writeShort(shorts.length);
			for (int i = 0; i < shorts.length; ++i) {
				stream.writeShort(shorts[i]);
			}
			break;
		case 3:
			byte[] bytes = (byte[]) data;
			stream.writeShort(bytes.length);
			stream.write(bytes);
			break;
		default:
		}
	}

	/**
	 * Reads one field from a loadDataSet Vector: element 1 holds descriptors, and entry g sits at
	 * elements 2g + 2 (labels) and 2g + 3 (values). Descriptor valueIndex holds a type in its low
	 * byte, a slot in bits 8 to 15, a shift in bits 16 to 23 and a bit count in the top byte. Type
	 * 0 copies that label into out[0] and returns 0; any other type returns the value shifted and
	 * masked. Descriptor 0x08040201 on a value of 0x1234 gives (0x1234 >> 4) & 0xFF = 35.
	 */
	static int readVectorValue(Vector vector, int groupIndex, int valueIndex, int field, String[] out,
			boolean useLabel) {
		int groupA = groupIndex * 2 + 2;
		int groupB = groupA + 1;

		// An entry beyond the Vector, or a descriptor index beyond element 1, gives 0.
		if (groupB >= vector.size()) {
			return 0;
		}

		int[] items = (int[]) vector.elementAt(1);
		if (valueIndex >= items.length) {
			return 0;
		}

		int itemValue = items[valueIndex];
		int groupIndexFromItem = itemValue >> 8 & 255;
		int shiftAmount = itemValue >> 16 & 255;
		int bitCount = itemValue >>> 24;

		if ((itemValue & 255) == 0) {
			if (out != null) {
				String[] groupALabels = (String[]) vector.elementAt(groupA);
				out[0] = groupALabels[groupIndexFromItem];
			}
			return 0;
		}

		int[] groupBValues = (int[]) vector.elementAt(groupB);
		int result = groupBValues[groupIndexFromItem] >> shiftAmount;

		// Java masks shift distances to five bits, so 1 << 32 is 1 and the mask would be 0; counts
		// of 32 and up keep every bit.
		if (bitCount < 32) {
			int mask = (1 << bitCount) - 1;
			result &= mask;
		}

		return result;
	}

	// Bit 1 của mode: tăng/giảm bộ đếm; bit 2: nạp/giải phóng frame và ảnh theo bộ đếm
	private void updateTileUse(short[] tiles, short[] frames, int mode) {
		// Mode 0 only lowers counts, 1 only raises, 2 only reconciles and 3 raises then
		// reconciles. tiles are image ids and frames are frame ids; ids outside the tables are
		// skipped.
		if (tiles != null) {
			for (int i = 0; i < tiles.length; ++i) {
				short tileId = tiles[i];
				if (tileId >= 0 && tileId < this.tileImages.length) {
					if ((mode & 1) != 0) {
						this.tileUseCounts[tileId]++;
					} else {
						this.tileUseCounts[tileId]--;
					}
				}
			}
		}

		if (frames != null) {
			for (int i = 0; i < frames.length; ++i) {
				short frameId = frames[i];
				if (frameId >= 0 && frameId < this.spriteFrames.length) {
					if ((mode & 1) != 0) {
						frameUseCounts[frameId]++;
					} else {
						frameUseCounts[frameId]--;
					}
				}
			}
		}

		// Reconcile frames: drop part lists no longer counted, and count the needed ones still
		// missing.
		if ((mode & 2) != 0) {
			int missingFrames = 0;
			for (int i = 0; i < frameUseCounts.length; ++i) {
				if (frameUseCounts[i] <= 0) {
					this.spriteFrames[i] = null;
				} else if (this.spriteFrames[i] == null) {
					++missingFrames;
				}
			}

			if (missingFrames > 0) {
				try {
					InputStream inputStream = getClass().getResourceAsStream(frameDataPath);
					DataInputStream dataInputStream = new DataInputStream(inputStream);
					// Walks the frame file once: a needed frame is read, which leaves the stream
					// at the next record, and any other is skipped by the gap between its offset
					// and the next. This relies on each record filling exactly the space between
					// its offset and the next.
					dataInputStream.skipBytes(sectionOffsets[6][0]);

					for (int i = 0; i < frameUseCounts.length; ++i) {
						if (frameUseCounts[i] > 0 && this.spriteFrames[i] == null) {
							this.spriteFrames[i] = (int[]) readArray(dataInputStream, 0, 1);
						} else if (i + 1 < frameUseCounts.length) {
							// The last frame has no next offset, so nothing is skipped after it.
							dataInputStream.skipBytes(sectionOffsets[6][i + 1] - sectionOffsets[6][i]);
						}
					}

					dataInputStream.close();
				} catch (Exception e) {
				}
			}

			// The same reconcile for images, each loaded from its own PNG.
			int missingImages = 0;
			for (int i = 0; i < this.tileUseCounts.length; ++i) {
				if (this.tileUseCounts[i] <= 0) {
					this.tileImages[i] = null;
				} else if (this.tileImages[i] == null) {
					++missingImages;
				}
			}

			// The loading percentage starts at 10 so the bar visibly moves. It only does so inside
			// the main loop and while showProgress is set; setVariant clears that flag to reload
			// without showing an overlay.
			if (missingImages > 0) {
				if (state > 0 && this.progressPercent <= 0 && this.showProgress) {
					this.progressPercent = 10;
				}

				int loadedImages = 0;
				// The missing images share the rest of the bar: starting at 10 with 3 to load, it
				// shows 40, 70 and 100.
				int remaining = 100 - this.progressPercent;

				try {
					for (int i = 0; i < this.tileUseCounts.length; ++i) {
						if (this.tileUseCounts[i] > 0 && this.tileImages[i] == null) {
							this.tileImages[i] = Image.createImage("/" + i + ".png");
							++loadedImages;
							if (state > 0 && this.showProgress) {
								this.progressPercent = (byte) (100 - remaining + remaining * loadedImages / missingImages);
								// Repaints at once from this thread, so the bar moves during the
								// load.
								this.refreshScreen();
							}
						}
					}

					// -1 hides the overlay; if a load fails this line is skipped and the remaining
					// images stay null.
					this.progressPercent = -1;
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Lowers the counts of a set's images (element 0) and frames (element 2), then empties it.
	 * Mode 0 leaves freeing to the next reconcile; mode 2 lowers and reconciles at once, which
	 * also frees anything that earlier mode 0 calls left at zero.
	 */
	private void releaseSpriteGroup(Vector vector, int mode) {
		if (vector.size() > 0) {
			this.updateTileUse((short[]) vector.elementAt(0), (short[]) vector.elementAt(2), mode);
		}
		vector.removeAllElements();
	}

	/**
	 * Releases the old content first, so reloading the same Vector does not count its images
	 * twice. With flag true the images load now (mode 3); with false only the counts rise (mode 1)
	 * and the images wait for the next reconcile. It returns true even when the read fails.
	 */
	private boolean loadSpriteSet(int set, Vector vector, boolean flag) {
		releaseSpriteGroup(vector, 0);

		InputStream inputStream = getClass().getResourceAsStream(this.uiDataPath);
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		short[] tiles = null;
		short[] frames = null;
		try {
			try {
				dataInputStream.skip(this.sectionOffsets[4][set]);
				tiles = (short[]) readArray(dataInputStream, 0, 2);
				frames = (short[]) readArray(dataInputStream, 0, 2);
				short[] sequence = (short[]) readArray(dataInputStream, 0, 2);
				// Image ids, frame sequence and frame ids at elements 0, 1 and 2, the order
				// drawVectorSprite, getSpritePoint and releaseSpriteGroup depend on.
				vector.addElement(tiles);
				vector.addElement(sequence);
				vector.addElement(frames);
			} catch (Exception e2) {
			}

			// Each set nudges the overlay by 5 percent while that stays below 100.
			if (state > 0 && this.showProgress && this.progressPercent + 5 < 100) {
				this.progressPercent = (byte) (this.progressPercent + 5);
			}

			dataInputStream.close();
			// Counts rise for whatever was read, even after a failed read.
			this.updateTileUse(tiles, frames, flag ? 3 : 1);
		} catch (Exception e3) {
		}
		return true;
	}

	/**
	 * Layout: descriptor count and entry count, descriptor labels and values, then per-entry label
	 * and value counts and the entries. The Vector becomes descriptor labels, descriptor values,
	 * then a label array and a value array per entry, the shape readVectorValue indexes. A
	 * descriptor count of 0 or below makes readArray expect a length prefix instead.
	 */
	private boolean loadDataSet(int set, Vector vector) {
		vector.removeAllElements();
		InputStream inputStream = getClass().getResourceAsStream(this.dataSetsPath);
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		try {
			try {
				dataInputStream.skip(this.sectionOffsets[1][set]);
				short groupCount = dataInputStream.readShort();
				short valueCount = dataInputStream.readShort();
				String[] labels = (String[]) readArray(dataInputStream, groupCount, 0);
				int[] values = (int[]) readArray(dataInputStream, groupCount, 1);
				vector.addElement(labels);
				vector.addElement(values);
				short labelCount = dataInputStream.readShort();
				short valueData = dataInputStream.readShort();

				// Every entry has the same labelCount strings and valueData ints.
				for (int i = 0; i < valueCount; ++i) {
					String[] groupLabels = new String[labelCount];
					for (int j = 0; j < labelCount; ++j) {
						groupLabels[j] = dataInputStream.readUTF();
					}
					vector.addElement(groupLabels);
					int[] groupValues = new int[valueData];
					for (int j = 0; j < valueData; ++j) {
						groupValues[j] = dataInputStream.readInt();
					}
					vector.addElement(groupValues);
				}
			} catch (Exception e2) {
			}
			dataInputStream.close();
		} catch (Exception e3) {
		}
		return true;
	}

	/**
	 * frame wraps over the sequence, so animations loop: frame 7 on a sequence of 5 draws entry 2.
	 * That entry is a frame id whose part list must already be loaded. A part below 0 draws every
	 * part, otherwise only that index. Without clip, the screen size bounds drawing; with clip,
	 * its right and bottom do.
	 */
	final void drawSpriteSequence(Graphics g, short[] sequence, int x, int y, int frame, int part, short[] clip) {
		int mapped = frame % sequence.length;
		int[] parts = this.spriteFrames[sequence[mapped]];
		for (int i = 0; i < parts.length; ++i) {
			if ((part < 0 || i == part) && parts[i] >>> 24 != 255) {
				int tile = (parts[i] >> 20) & 4095;
				int dx = ((parts[i] >> 10) & 1023) - 512;
				int dy = (parts[i] & 1023) - 512;
				short maxX;
				short maxY;
				if (clip != null) {
					maxX = clip[2];
					maxY = clip[3];
				} else {
					maxX = screenWidth;
					maxY = screenHeight;
				}
				this.drawTile(g, tile, x + dx, y + dy, clip, 0, maxX, maxY);
			}
		}
	}

	/**
	 * Draws element 1 of a loaded set; a Vector with fewer than two elements draws nothing.
	 */
	final void drawVectorSprite(Graphics g, Vector vector, int x, int y, int frame, int part, short[] clip) {
		if (vector.size() < 2) {
			return;
		}
		this.drawSpriteSequence(g, (short[]) vector.elementAt(1), x, y, frame, part, clip);
	}

	/**
	 * Draws one tile centred on (x, y): it looks up the image, applies any variant substitution,
	 * trims the source rectangle to the image, clips to clip and the drawing area, and maps the
	 * stored transform to a MIDP transform. Afterwards the clip is the full screen, not the
	 * caller's.
	 */
	final void drawTile(Graphics g, int tile, int x, int y, short[] clip, int flags, int maxX, int maxY) {
		// Two words per tile, so tile t starts at index 2t.
		int word = tile << 1;
		int imageId = this.frameWords[word] >> 22 & 1023;
		// While a guide grid is open with cell (0, 0) at 0, the default image of variant row 0 is
		// not drawn.
		if (this.gameState.guide != null && this.gameState.guide.grid != null
				&& this.gameState.guide.grid[0][0] == 0 && this.frameVariants[0][0] == imageId) {
			return;
		}
		if (this.frameVariants != null) {
			// Frames name each row's default image (column 0), whose use setVariant moves to the
			// selected column, so a row's default image is drawn as its selected variant's image.
			for (int index = 0; index < this.frameVariants.length; ++index) {
				if (this.selectedVariants[index] > 0 && this.frameVariants[index][0] == imageId) {
					// Rows are tested in order, so a later row with the same default id wins.
					imageId = this.frameVariants[index][this.selectedVariants[index]];
				}
			}
		}

		// A null image means its use count has not been reconciled yet; the tile is then skipped.
		Image image = this.tileImages[imageId];
		// Stored plus 1024, so negative offsets mean the rectangle starts left of or above the
		// image.
		int srcX = (this.frameWords[word] >> 11 & 2047) - 1024;
		int srcY = (this.frameWords[word] & 2047) - 1024;
		// Stored transform code 0 to 7; the switch below maps each to its MIDP Sprite value, whose
		// numbering differs (stored 1 becomes TRANS_ROT270, value 6).
		int transform = this.frameWords[word + 1] >>> 24;
		int srcW = this.frameWords[word + 1] >> 12 & 4095;
		int srcH = this.frameWords[word + 1] & 4095;
		int drawW = srcW;
		int drawH = srcH;
		if (image == null) {
			return;
		}
		// Các phép xoay 90°/270° hoán đổi chiều rộng và chiều cao
		if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
			drawW = srcH;
			drawH = srcW;
		}
		// Centre on (x, y): a tile 30 pixels wide at x 100 starts at 85.
		int drawX = x - (drawW >> 1);
		int drawY = y - (drawH >> 1);
		int left = drawX;
		int top = drawY;
		int right = drawW + left;
		int bottom = drawH + top;

		// clip is left, top, right, bottom; an empty overlap draws nothing.
		if (clip != null) {
			short clipLeft = (short) Math.max(left, clip[0]);
			short clipRight = (short) Math.min(right, clip[2]);
			if (clipRight <= clipLeft) {
				return;
			}

			short clipTop = (short) Math.max(top, clip[1]);
			short clipBottom = (short) Math.min(bottom, clip[3]);
			if (clipBottom <= clipTop) {
				return;
			}

			if (left < clip[0]) {
				left = clip[0];
			}
			if (top < clip[1]) {
				top = clip[1];
			}
			if (right > clip[2]) {
				right = clip[2];
			}
			if (bottom > clip[3]) {
				bottom = clip[3];
			}
		}

		// Draw only when the rectangle is non-empty and overlaps the area from (0, 0) to (maxX,
		// maxY).
		if (right > left && bottom > top) {
			if (left < maxX && top < maxY) {
				if (right > 0 && bottom > 0) {
					// A source rectangle starting at -4 loses 4 pixels of width and is drawn 4
					// pixels further right, so the visible part stays in place.
					if (srcX < 0) {
						srcW += srcX;
						drawX -= srcX;
						srcX = 0;
					}

					if (srcY < 0) {
						srcH += srcY;
						drawY -= srcY;
						srcY = 0;
					}

					// Trim a source rectangle that runs past the image.
					if (srcX + srcW > image.getWidth()) {
						srcW = image.getWidth() - srcX;
					}

					if (srcY + srcH > image.getHeight()) {
						srcH = image.getHeight() - srcY;
					}

					// Anchor 20 is TOP | LEFT in every drawRegion call below.
					g.setClip(left, top, right - left, bottom - top);
					switch (transform) {
					case 0: // TRANS_NONE
						g.drawRegion(image, srcX, srcY, srcW, srcH, 0, drawX, drawY, 20);
						break;
					case 1: // TRANS_ROT270
						// The two quarter-turn cases widen the clip to the whole area before
						// drawing.
						g.setClip(0, 0, maxX, maxY);
						g.drawRegion(image, srcX, srcY, srcW, srcH, 6, drawX, drawY, 20);
						break;
					case 2: // TRANS_ROT180
						g.drawRegion(image, srcX, srcY, srcW, srcH, 3, drawX, drawY, 20);
						break;
					case 3: // TRANS_ROT90
						g.setClip(0, 0, maxX, maxY);
						g.drawRegion(image, srcX, srcY, srcW, srcH, 5, drawX, drawY, 20);
						break;
					case 4: // TRANS_MIRROR
						g.drawRegion(image, srcX, srcY, srcW, srcH, 2, drawX, drawY, 20);
						break;
					case 5: // TRANS_MIRROR_ROT180
						g.drawRegion(image, srcX, srcY, srcW, srcH, 1, drawX, drawY, 20);
						break;
					case 6: // TRANS_MIRROR_ROT90
						g.drawRegion(image, srcX, srcY, srcW, srcH, 7, drawX, drawY, 20);
						break;
					case 7: // TRANS_MIRROR_ROT270
						g.drawRegion(image, srcX, srcY, srcW, srcH, 4, drawX, drawY, 20);
						break;
					default:
						break;
					}

					// Callers get a full-screen clip back, whatever they had set.
					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}
		}
	}

	/**
	 * Writes the left, top, right and bottom of a tile centred on (x, y), from the width and
	 * height in its second word.
	 */
	private void computeTileBounds(int x, int y, int frame, short[] out) {
		int word = frame << 1;
		int width = this.frameWords[word + 1] >> 12 & 4095;
		int height = this.frameWords[word + 1] & 4095;

		out[0] = (short) (x - (width >> 1));
		out[1] = (short) (y - (height >> 1));
		out[2] = (short) (out[0] + width);
		out[3] = (short) (out[1] + height);
	}

	/**
	 * Unions the rectangles of every drawable part of frame id set into out; out is written only
	 * when at least one part is drawable. The frame's part list must be loaded.
	 */
	final void computeSpriteBounds(int x, int y, int set, short[] out, int unused) {
		short[] temp = new short[4];

		int[] frameIds = this.spriteFrames[set];
		if (frameIds.length <= 0) {
			return;
		}

		int written = 0;
		for (int i = 0; i < frameIds.length; ++i) {
			if (frameIds[i] >>> 24 != 255) {
				int frameIndex = (frameIds[i] >> 20) & 4095;
				int offsetX = ((frameIds[i] >> 10) & 1023) - 512;
				int offsetY = (frameIds[i] & 1023) - 512;

				// The first drawable part sets the box; later parts widen it.
				if (written == 0) {
					this.computeTileBounds(x + offsetX, y + offsetY, frameIndex, out);
					written = 1;
				} else {
					this.computeTileBounds(x + offsetX, y + offsetY, frameIndex, temp);
					if (out[0] > temp[0]) {
						out[0] = temp[0];
					}
					if (out[1] > temp[1]) {
						out[1] = temp[1];
					}
					if (out[2] < temp[2]) {
						out[2] = temp[2];
					}
					if (out[3] < temp[3]) {
						out[3] = temp[3];
					}
				}
			}
		}
	}

	/**
	 * Intersects a into b in place and reports whether the result is non-empty. For a = {0, 0, 10,
	 * 10} and b = {5, 5, 20, 20}, b becomes {5, 5, 10, 10} and it returns true. On false, b may be
	 * partly overwritten.
	 */
	static boolean intersectRect(short[] a, short[] b) {
		b[0] = (short) Math.max(a[0], b[0]);
		b[2] = (short) Math.min(a[2], b[2]);
		if (b[2] <= b[0]) {
			return false;
		} else {
			b[1] = (short) Math.max(a[1], b[1]);
			b[3] = (short) Math.min(a[3], b[3]);
			if (b[3] <= b[1]) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Replaces %0 to %9 with args[0] to args[9]. A missing or null argument is dropped. A % before
	 * any other character gives that character ("%%" gives "%"), and a trailing % stays. Characters
	 * are appended one at a time, which copies the string on every step.
	 */
	static String formatTemplate(String template, String[] args) {
		String result = "";

		for (int i = 0; i < template.length(); ++i) {
			char ch;
			if ((ch = template.charAt(i)) != '%') {
				result = result + ch;
			} else {
				// The character after % is consumed by this branch, digit or not.
				++i;
				// 48 to 57 are the characters 0 to 9, so "%3" picks args[3].
				if (i < template.length() && (ch = template.charAt(i)) >= 48 && ch <= 57) {
					int index = ch - 48;
					if (index < args.length && args[index] != null) {
						result = result + args[index];
					}
				} else {
					result = result + ch;
				}
			}
		}

		return result;
	}

	/**
	 * repaint, then serviceRepaints, which waits until paint has run; used from the loop thread to
	 * show a frame during long loads.
	 */
	final void refreshScreen() {
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * An interruption just ends the sleep early.
	 */
	static void sleepMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception ignore) {
		}
	}

	/**
	 * A row below 0 gives the whole label, else that line; an index outside labels gives null, and
	 * a line past the end gives an empty string.
	 */
	final String getText(int index, int row) {
		if (index < 0 || index >= this.labels.length) {
			return null;
		} else {
			return row < 0 ? this.labels[index] : getLine(this.labels[index], row);
		}
	}

	/**
	 * Walks lines split on newline: for "a", "b" and "c" joined by newlines, index 1 gives "b",
	 * and an index past the last line gives an empty string.
	 */
	static String getLine(String text, int index) {
		while (text.length() > 0) {
			int i = text.indexOf('\n');
			String line;
			if (i < 0) {
				line = text;
				text = "";
			} else {
				line = text.substring(0, i);
				text = text.substring(i + 1);
			}

			if (index <= 0) {
				return line;
			}
			index--;
		}

		return "";
	}

	/**
	 * Sums character widths, leaving out '&', '|' and the character after each '&', so "&1ab|"
	 * measures as "ab". Null gives 0.
	 */
	static int textWidth(String text) {
		if (text == null) {
			return 0;
		} else {
			int width = 0;

			for (int i = 0; i < text.length(); ++i) {
				if (text.charAt(i) != 38 && text.charAt(i) != 124 && (i <= 0 || text.charAt(i - 1) != 38)) {
					width += font.stringWidth("" + text.charAt(i));
				}
			}

			return width;
		}
	}

	/**
	 * Breaks text into lines no wider than maxWidth: newline and '$' force a break, a character
	 * that reaches maxWidth starts the next line, and a space breaks early once the width passes
	 * spaceWidth. With skip true, markup characters are not measured, as in textWidth. A forced
	 * break can add an empty line; a trailing empty line is not added.
	 */
	static String[] wrapText(String text, int maxWidth, boolean skip, int p, boolean flushFirst) {
		Vector linesVector = new Vector();
		int length = text.length();
		StringBuffer line = new StringBuffer();
		int currentWidth = 0;
		// Early-break threshold, maxWidth less the width of a fixed sample string: with maxWidth
		// 100 and a sample 40 wide, a space reached past 60 ends the line.
		int spaceWidth = maxWidth - font.stringWidth("nhung1");

		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);

			// Kiểm tra ký tự xuống dòng
			if (ch == '\n' || ch == '$') {
				linesVector.addElement(line.toString());
				line = new StringBuffer();
				currentWidth = 0;
				continue;
			}

			int charWidth = font.charWidth(ch);

			// Bỏ qua ký tự đặc biệt '&' và '|'
			if (!skip || (ch != '&' && ch != '|' && (i == 0 || text.charAt(i - 1) != '&'))) {
				currentWidth += charWidth;
			}

			// Nếu vượt quá chiều rộng tối đa hoặc là dấu cách nhưng vượt quá spaceWidth, xuống dòng
			if (currentWidth >= maxWidth || (ch == ' ' && currentWidth > spaceWidth)) {
				currentWidth = 0;
				linesVector.addElement(line.toString());
				line = new StringBuffer();
				if (ch != ' ') { // Dấu cách ở chỗ xuống dòng thì bỏ đi
					line.append(ch);
					currentWidth += charWidth;
				}
			} else {
				line.append(ch);
			}
		}

		if (line.length() > 0) {
			linesVector.addElement(line.toString());
		}

		String[] resultArray = new String[linesVector.size()];
		for (int i = 0; i < linesVector.size(); i++) {
			resultArray[i] = (String) linesVector.elementAt(i);
		}

		linesVector.removeAllElements();
		return resultArray;
	}

	/**
	 * Splits on delimiter; the loop stops at a delimiter in position 0, so "a,b,c" gives a, b and
	 * c, "a," gives a and an empty string, and "a,,b" gives a and ",b".
	 */
	static String[] splitString(String input, char delimiter) {
		Vector parts = new Vector();
		int index;

		while ((index = input.indexOf(delimiter)) > 0) {
			parts.addElement(input.substring(0, index));
			input = input.substring(index + 1);
		}

		parts.addElement(input);
		String[] result = new String[parts.size()];

		for (int i = 0; i < parts.size(); i++) {
			result[i] = (String) parts.elementAt(i);
		}

		parts.removeAllElements();
		return result;
	}

	// Vẽ chuỗi có bóng đổ
	private static void drawShadowText(String s, int x, int y, Graphics g, int c1, int c2) {
		// A black copy one pixel down and right, then white text on top; anchor 20 is TOP | LEFT.
		g.setColor(0);
		g.drawString(s, x + 1, y + 1, 20);

		g.setColor(0xFFFFFF);
		g.drawString(s, x, y, 20);
	}

	// Vẽ chuỗi có viền đen
	static void drawOutlinedText(String s, int x, int y, Graphics g, int c1, int c2, int align) {
		// Four black copies one pixel left, right, down and up form an outline, then white goes on
		// top; anchor 17 is TOP | HCENTER, so x is the text's centre.
		g.setColor(0x000000); // viền đen
		g.drawString(s, x + 1, y, 17);
		g.drawString(s, x - 1, y, 17);
		g.drawString(s, x, y + 1, 17);
		g.drawString(s, x, y - 1, 17);

		// Vẽ chữ trắng ở giữa
		g.setColor(0xFFFFFF);
		g.drawString(s, x, y, 17);
	}

	// Vẽ chuỗi hai màu
	static void drawTwoToneText(String text, int x, int y, Graphics g, int color1, int color2, int anchor) {
		// color2 one pixel above, then color1 at (x, y).
		g.setColor(color2);
		g.drawString(text, x, y - 1, anchor);
		g.setColor(color1);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws s one character per glyph part of skillSprites at frame frame, stepping x by advance.
	 * Digits map to parts 0 to 9 and the listed signs to parts 10 to 12; anything outside 0 to 17
	 * after mapping only advances. For "12%" at x 50 with advance 8, parts 1, 2 and 10 draw at 50,
	 * 58 and 66.
	 */
	protected final void drawGlyphs(Graphics g, int x, int y, String s, boolean flag, short[] clip, int frame,
			int advance) {
		for (int i = 0; i < s.length(); ++i) {
			char c;

			int glyph = (c = s.charAt(i)) - 48;
			switch (c) {
			case '$':
				glyph = 18;
				break;
			case '*':
				glyph = 12;
				break;
			case '+':
				glyph = 12;
				break;
			case ':':
				glyph = 11;
				break;
			case '/':
				glyph = 11;
				break;
			case '%':
				glyph = 10;
				break;
			case '@':
				glyph = 10;
				break;
			case '-':
				glyph = 11;
				break;
			default:
				break;
			}

			if (glyph >= 0 && glyph <= 17) {
				this.drawVectorSprite(g, this.skillSprites, x, y, frame, glyph, clip);
				x += advance;
			} else {
				x += advance;
			}
		}
	}

	/**
	 * Fills a panel and draws its border from effectSprites. fill 0 paints color inset by 2
	 * pixels; fill 1 tiles the first part of frame fillFrame across w by h. A borderFrame of 0 or
	 * more repeats edge parts 4 to 7 every stepX or stepY pixels, then draws corner parts 0 to 3.
	 */
	protected final void drawPanel(Graphics g, int x, int y, int w, int h, int color, int stepX, int stepY,
			int fill, int fillFrame, int borderFrame) {
		switch (fill) {
		case 0:
			g.setColor(color);
			g.fillRect(x + 2, y + 2, w - 4, h - 4);
			break;
		case 1:
			short[] sequence = (short[]) this.effectSprites.elementAt(1);
			int frame = fillFrame % sequence.length;
			int[] parts = this.spriteFrames[sequence[frame]];
			if (parts.length <= 0) {
				return;
			}
			int tile = parts[0] >> 20 & 4095;
			int word = tile << 1;
			int tileW = this.frameWords[word + 1] >> 12 & 4095;
			// Frames above 8 are laid 2 pixels narrower than their tile, so neighbours overlap.
			if (frame > 8) {
				tileW -= 2;
			}
			int tileH = this.frameWords[word + 1] & 4095;
			// Ceiling division: w 100 with tiles 24 wide needs 4 + (4 + 23) / 24 = 5 columns.
			int cols = w / tileW + (w % tileW + (tileW - 1)) / tileW;
			int rows = h / tileH + (h % tileH + (tileH - 1)) / tileH;
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					// A tile that would pass the panel edge is clipped to the panel; for frames
					// above 8 that tile is drawn from the right edge, 24 pixels in.
					if ((row + 1) * tileH > h || (col + 1) * tileW > w) {
						if (frame > 8) {
							this.drawVectorSprite(g, this.effectSprites, x + w - 24, y + row * tileH, frame, 0,
									new short[] { (short) (x + col * tileW), (short) (y + row * tileH),
											(short) (x + w), (short) (y + h) });
						} else {
							this.drawVectorSprite(g, this.effectSprites, x + col * tileW, y + row * tileH, frame, 0,
									new short[] { (short) (x + col * tileW), (short) (y + row * tileH),
											(short) (x + w), (short) (y + h) });
						}
					} else if (frame > 8 && col != 0) {
						// For frames above 8, columns after the first use part 1 and the first
						// uses part 0.
						this.drawVectorSprite(g, this.effectSprites, x + col * tileW, y + row * tileH, frame, 1, null);
					} else {
						this.drawVectorSprite(g, this.effectSprites, x + col * tileW, y + row * tileH, frame, 0, null);
						// A panel 24 pixels wide or less with such a frame gets one tile per row.
						if (w <= 24 && frame > 8) {
							break;
						}
					}
				}
			}
			break;
		default:
			break;
		}
		if (borderFrame >= 0) {
			// Edges first, then corners drawn over their ends.
			for (int i = stepX; i < w - stepX; i += stepX) {
				this.drawVectorSprite(g, this.effectSprites, i + x, y, borderFrame, 4, null);
				this.drawVectorSprite(g, this.effectSprites, i + x, y + h, borderFrame, 6, null);
			}
			for (int i = stepY; i < h - stepY; i += stepY) {
				this.drawVectorSprite(g, this.effectSprites, x, y + i, borderFrame, 5, null);
				this.drawVectorSprite(g, this.effectSprites, w + x, y + i, borderFrame, 7, null);
			}
			this.drawVectorSprite(g, this.effectSprites, x, y, borderFrame, 0, null);
			this.drawVectorSprite(g, this.effectSprites, x + w, y, borderFrame, 1, null);
			this.drawVectorSprite(g, this.effectSprites, x + w, y + h, borderFrame, 2, null);
			this.drawVectorSprite(g, this.effectSprites, x, y + h, borderFrame, 3, null);
		}
	}

	/**
	 * Moves a list cursor by one for a key. mode bit 0 enables left and right (-3 or '4', -4 or
	 * '6'), bit 1 up and down (-1 or '2', -2 or '8'), bit 2 wrap-around. With mode 5, index 4 of 5
	 * and right it returns 0; with mode 2 it stops at count - 1. Other keys leave index unchanged.
	 */
	static int wrapCursor(int index, int count, int keyCode, int mode) {
		if ((keyCode == -2 || keyCode == 56) && (mode & 2) != 0
				|| (keyCode == -4 || keyCode == 54) && (mode & 1) != 0) {
			if (index + 1 < count) {
				++index;
			} else if ((mode & 4) != 0) {
				index = 0;
			}
		}

		if ((keyCode == -1 || keyCode == 50) && (mode & 2) != 0
				|| (keyCode == -3 || keyCode == 52) && (mode & 1) != 0) {
			if (index > 0) {
				--index;
			} else if ((mode & 4) != 0) {
				index = count - 1;
			}
		}

		return index;
	}

	/**
	 * Right adds step while index + 1 < count, and left subtracts step while index is at least
	 * step: index 2, step 4 and count 9 go right to 6 and cannot go left.
	 */
	static int stepCursor(int index, int count, int keyCode, int unused, int step) {
		if ((keyCode == -4 || keyCode == 54) && index + 1 < count) {
			index += step;
		}

		if ((keyCode == -3 || keyCode == 52) && index > step - 1) {
			index -= step;
		}
		return index;
	}

	/**
	 * Plays the splash, loads the interface sets, then runs the frame loop until exitRequested or
	 * an exception. The splash takes up to 100 half-second steps, which paint cuts short by
	 * setting frameCounter to 1 after the last splash image.
	 */
	public final void run() {
		this.loaded = false;
		this.frameCounter = 100;

		while (this.frameCounter > 0) {
			--this.frameCounter;
			++this.splashTicks;
			// The step that reaches zero loads set 2 and switches to the black cover screen.
			if (this.frameCounter <= 0) {
				this.loadSpriteSet(2, this.effectSprites, false);
				state = 1;
				this.coverState = 1;
				break;
			}

			sleepMs(500);
			this.refreshScreen();
		}

		// Splash images are no longer needed; dropping them lets the collector reclaim them.
		AppInfo.splashImages = null;
		AppInfo.splashColors = null;
		System.gc();
		this.loaded = true;
		// These sets only count their images; set 4 loads with true last, so one reconcile loads
		// the images of all of them.
		this.loadSpriteSet(0, this.splashSprites, false);
		this.loadSpriteSet(1, this.titleBackground, false);
		this.loadSpriteSet(9, this.gaugeSprites, false);
		this.loadSpriteSet(11, this.itemIcons, false);
		this.loadSpriteSet(12, this.weaponIcons, false);
		this.loadSpriteSet(13, this.armorIcons, false);
		this.loadSpriteSet(14, this.extraIcons, false);
		this.loadSpriteSet(4, this.buttonSprites, true);
		this.resetInput();
		this.resetPointer();
		// The loop starts on the sound prompt.
		state = 107;
		this.gameState = new GameContext(this, this.sectionOffsets[5] == null ? 0 : this.sectionOffsets[5].length);
		this.menuScreen = new MenuScreen(this.gameState);
		this.menuScreen.init();
		this.menuScreen.loadOptions();
		// The prompt starts at the current volume.
		this.selectedIndex = this.musicVolume;
		this.firstPrompt = true;
		try {
			long lastTime = System.currentTimeMillis();

			// Each frame: input for the current state, then, unless paused, transitions on
			// pendingNext and a repaint, then a sleep that pads the frame to 40 ms.
			while (!this.exitRequested) {
				int keyCode = this.pollKey();
				// A touch not claimed as a soft key, packed as x << 16 | y, or 0.
				int pointer = this.consumePointer();
				switch (state) {
				case 2: {
					int key = keyCode;
					// Soft-key touch zones at the bottom corners, standing for -6 and -7.
					this.setButton(0, 0, screenHeight - 25, 35, 25, -6);
					this.setButton(1, screenWidth - 35, screenHeight - 25, 35, 25, -7);
					if (pointer != 0) {
						int px = pointer >> 16;
						int py = pointer & 0xffff;
						this.findButton(px, py);
						int cell;
						// Four 60-pixel rows from y 60, matching the rows paint draws at 66 to
						// 246; a tap picks a row, and the arrow zones are then placed on that row.
						if ((cell = findCell(px, py, 4, 1, screenWidth / 2 - 80, 60, 160, 60, 0, 0)) != -1) {
							this.selectedRow = (short) cell;
						}
						this.setButton(2, screenWidth / 2 + 1, 63 + this.selectedRow * 60, 20, 20, -3);
						this.setButton(3, screenWidth / 2 + 58, 63 + this.selectedRow * 60, 20, 20, -4);
						key = this.findButton(px, py);
					}
					if (key != 0) {
						// Up and down move the row with wrap (mode 6); left and right then change
						// that row's value with wrap (mode 5) from the same key.
						this.selectedRow = wrapCursor(this.selectedRow, 4, key, 6);
						switch (this.selectedRow) {
						case 0:
							this.soundLevel = wrapCursor(this.soundLevel, 5, key, 5);
							this.musicVolume = (byte) this.soundLevel;
							// A volume above 0 restarts music at the new level: the title theme
							// when opened from the title, otherwise the current map's.
							if (this.musicVolume > 0) {
								this.savedVolume = this.musicVolume;
								this.musicOn = true;
								if (this.returnState == 100) {
									this.playMusic(0, -1);
									break;
								}
								this.playMusic(this.mapMusic[this.gameState.currentMap], -1);
								break;
							}
							// Volume 0: musicOn is set true just long enough for playMusic(-1) to
							// stop the player, since playMusic does nothing while it is false.
							this.savedVolume = this.musicVolume;
							this.musicOn = true;
							this.playMusic(-1, -1);
							this.musicOn = false;
							break;
						case 1:
							this.autoAttackPercent = wrapCursor(this.autoAttackPercent, 10, key, 5);
							// Steps 0 to 9 become 0 to 90 percent.
							this.gameState.autoUsePercents[0] = (byte) (this.autoAttackPercent * 10);
							break;
						case 2:
							this.potionPercent = wrapCursor(this.potionPercent, 10, key, 5);
							this.gameState.autoUsePercents[1] = (byte) (this.potionPercent * 10);
							break;
						case 3:
							this.mapOpened = wrapCursor(this.mapOpened, 2, key, 5);
							this.gameState.minimapSetting = (byte) this.mapOpened;
							// The context rebuilds after a minimap change.
							this.gameState.rebuild();
							break;
						default:
							break;
						}
						// Clears the held key, so each press changes a value once instead of on
						// every frame.
						this.resetInput();
						this.resetPointer();
						// Either soft key leaves, and the transition phase returns to returnState;
						// dirtyFlags 127 forces a full redraw of the context.
						switch (key) {
						case -8:
						case -7:
							this.pendingNext = true;
							this.resetInput();
							this.resetPointer();
							this.gameState.dirtyFlags = 127;
							break;
						case -6:
						case -5:
						case 53:
							this.pendingNext = true;
							this.resetInput();
							this.resetPointer();
							this.gameState.dirtyFlags = 127;
							break;
						default:
							break;
						}
					}
					break;
				}
				case 3: {
					// Scroll range: line count plus 5, less the lines that fit; 40 lines with 18
					// fitting give 27, and a short text gives 0.
					int maxScroll;
					if ((maxScroll = this.helpLines.length + 5 - screenHeight / this.lineHeight) < 0) {
						maxScroll = 0;
					}
					this.updateTextPage(maxScroll, keyCode, pointer);
					break;
				}
				case 4: {
					int maxScroll;
					if ((maxScroll = this.aboutLines.length + 5 - screenHeight / this.lineHeight) < 0) {
						maxScroll = 0;
					}
					this.updateTextPage(maxScroll, keyCode, pointer);
					break;
				}
				// New-game screen. In newGamePage 0, soundLevel is the hero picked with
				// left/right. In newGamePage 1, selectedRow is the save slot. autoAttackPercent
				// carries the outcome: 1 starts a game, 2 goes back.
				case 20: {
					int key = keyCode;
					int maxScroll;
					// Same range for the hero text, using the space below infoPanelY and a margin
					// of 3 lines.
					if ((maxScroll = this.heroTextLines.length + 3 - (screenHeight - this.infoPanelY) / this.lineHeight) < 0) {
						maxScroll = 0;
					}
					this.scrollLimit = (short) maxScroll;
					this.setButton(0, 0, screenHeight - 25, 35, 25, -6);
					this.setButton(1, screenWidth - 35, screenHeight - 25, 35, 25, -7);
					if (pointer != 0) {
						int px = pointer >> 16;
						int py = pointer & 0xffff;
						key = this.findButton(px, py);
						if (this.newGamePage == 0) {
							// Left and right arrow zones beside the hero, sending '4' and '6'.
							this.setButton(2, screenWidth / 2 - 150 - 23, 87, 25, 25, 52);
							this.setButton(3, screenWidth / 2 + 150, 87, 25, 25, 54);
						} else {
							int cell;
							// Three 50-pixel slot rows starting 75 pixels above the centre.
							if (this.newGamePage == 1 && (cell = findCell(px, py, 3, 1, screenWidth / 2 - 70,
									screenHeight / 2 - 75, 140, 50, 0, 0)) != -1) {
								this.selectedRow = (short) cell;
							}
						}
					}
					if (key != 0) {
						if (this.newGamePage == 0) {
							int previous = this.soundLevel;
							this.soundLevel = wrapCursor(this.soundLevel, 3, key, 5);
							// Changing the hero scrolls its description back to the top.
							if (this.soundLevel != previous) {
								this.selectedIndex = 0;
							}
							this.resetInput();
							this.resetPointer();
							this.selectedIndex = wrapCursor(this.selectedIndex, maxScroll, key, 2);
							// The right soft key goes back (outcome 2); the left soft key or fire
							// opens the slot page.
							switch (key) {
							case -8:
							case -7:
								this.pendingNext = true;
								this.autoAttackPercent = 2;
								this.resetInput();
								this.resetPointer();
								this.gameState.dirtyFlags = 127;
								break;
							case -6:
							case -5:
							case 53:
								this.pendingNext = true;
								this.newGamePage = 1;
								this.resetInput();
								this.resetPointer();
								this.gameState.dirtyFlags = 127;
								break;
							default:
								break;
							}
							break;
						}
						if (this.newGamePage == 1) {
							// Up and down pick slot 0 to 2 without wrap.
							this.selectedRow = wrapCursor(this.selectedRow, 3, key, 2);
							this.resetInput();
							this.resetPointer();
							switch (key) {
							case -8:
							case -7:
								this.pendingNext = true;
								this.newGamePage = 0;
								this.resetInput();
								this.resetPointer();
								this.gameState.dirtyFlags = 127;
								break;
							case -6:
							case -5:
							case 53: {
								boolean confirmed = false;
								// An empty slot, whose name equals texts[81], starts at once; a
								// used slot asks through MessageBox.confirm first, and a refusal
								// leaves the page as it is.
								if (MenuScreen.slotNames[this.selectedRow].equals(this.gameState.texts[81])
										|| MessageBox.get(this.gameState).confirm(
												"\u00d4 n\u00e0y \u0111ang c\u00f3 d\u1eef li\u1ec7u, b\u1ea1n c\u00f3 mu\u1ed1n x\u00f3a d\u1eef li\u1ec7u \u0111ang c\u00f3 \u0111i kh\u00f4ng?",
												0)) {
									confirmed = true;
								}
								if (confirmed) {
									this.pendingNext = true;
									this.autoAttackPercent = 1;
								}
								this.resetInput();
								this.resetPointer();
								this.gameState.dirtyFlags = 127;
								break;
							}
							default:
								break;
							}
						}
					}
					break;
				}
				case 100: {
					// Item texts come from labels[0] in the trial and labels[11] otherwise, one
					// per line.
					String[] menuItems = splitString(this.labels[MainMIDlet.trial ? 0 : 11], '\n');
					// The menu text sits three rows above the bottom; these fields feed
					// drawMenuButton.
					int top = screenHeight - this.lineHeight * 3 - 10;
					int key = keyCode;
					int visibleLines = 3;
					if (3 > menuItems.length) {
						visibleLines = menuItems.length;
					}
					this.menuLines = menuItems;
					this.visibleLineCount = (byte) visibleLines;
					this.menuCursor = -1;
					this.menuOffset = top;
					if (state == 100) {
						// Zones are rebuilt each frame: a wide confirm button and two arrows.
						this.clearButtons();
						this.setButton(0, screenWidth / 2 - 60, screenHeight - 35, 120, 35, 53);
						this.setButton(1, screenWidth / 2 - 100, screenHeight - 35, 30, 35, -3);
						this.setButton(2, screenWidth / 2 + 70, screenHeight - 35, 30, 35, -4);
					}

					if (pointer != 0) {
						key = this.findButton(pointer >> 16, pointer & 0xffff);
					}

					if (key != 0) {
						// Left and right step through the items with wrap; confirm asks the
						// transition phase to run handleMenuAction on the item.
						this.selectedIndex = wrapCursor(this.selectedIndex, this.menuLines.length, key, 5);
						switch (key) {
						case -6:
						case -5:
						case 53:
							this.pendingNext = true;
							break;
						default:
							break;
						}
						this.resetInput();
						this.resetPointer();
						this.clearButtons();
					}

					// Clears input every frame, so the title reacts only to presses reported by
					// one poll and no key repeats.
					this.resetInput();
					this.resetPointer();
					break;
				}
				// Scripted guides: while one runs, its tick advances every frame and replaces the
				// frame's key, firing a message and a key at tick menuStep, 2 * menuStep and so
				// on, with 0 in between, so the player's keys are ignored. With menuStep 10, the
				// skill guide sends -6 at 10 and 20 and '8' at 30, and ends at 70. If two guides
				// run at once, the later block's key wins.
				case 101:
					// Hướng dẫn tự động: mỗi menuStep khung hình đẩy một bước
					if (this.gameState.guide.skillGuide) {
						if (this.gameState.guide.skillGuideTick == this.menuStep) {
							MessageBox.get(this.gameState).show("Ti\u1ebfn v\u00e0o k\u1ef9 n\u0103ng menu", null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.skillGuideTick == this.menuStep << 1) {
							MessageBox.get(this.gameState).show(
									"Di \u0111\u1ed9ng con tr\u1ecf l\u1ef1a ch\u1ecdn K\u1ef9 n\u0103ng", null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.skillGuideTick == this.menuStep * 3) {
							MessageBox.get(this.gameState).show(
									"Nh\u1ea5n X\u00e1c nh\u1eadn m\u1edf menu chi ti\u1ebft, c\u00f3 th\u1ec3 c\u1ed9ng \u0111i\u1ec3m v\u00e0 \u0111\u1eb7t ph\u00edm t\u1eaft",
									null, 2);
							keyCode = 56;
						} else if (this.gameState.guide.skillGuideTick == this.menuStep << 2) {
							keyCode = -6;
						} else if (this.gameState.guide.skillGuideTick == this.menuStep * 5) {
							MessageBox.get(this.gameState).show(
									"Sau khi \u0111\u1eb7t ph\u00edm t\u1eaft, nh\u00ecn c\u00e1c \u00f4 t\u01b0\u01a1ng \u1ee9ng ph\u00eda d\u01b0\u1edbi m\u00e0n h\u00ecnh \u0111\u1ec3 nh\u1ea5n n\u00fat \u0111\u00e1nh chi\u00eau k\u1ef9 n\u0103ng",
									null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.skillGuideTick == this.menuStep * 6) {
							keyCode = -7;
						} else if (this.gameState.guide.skillGuideTick == this.menuStep * 7) {
							keyCode = -7;
							this.gameState.guide.skillGuide = false;
						} else {
							keyCode = 0;
						}
						this.gameState.guide.skillGuideTick++;
					}
					if (this.gameState.guide.craftGuide) {
						if (this.gameState.guide.craftGuideTick == this.menuStep) {
							MessageBox.get(this.gameState).show("Ti\u1ebfn v\u00e0o h\u1ee3p th\u00e0nh menu", null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.craftGuideTick == this.menuStep << 1) {
							MessageBox.get(this.gameState).show(
									"Di chuy\u1ec3n con tr\u1ecf t\u1edbi m\u1ee5c H\u1ee3p th\u00e0nh trang b\u1ecb",
									null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.craftGuideTick == this.menuStep * 3) {
							MessageBox.get(this.gameState).show(
									"Nh\u1ea5n X\u00e1c nh\u1eadn m\u1edf menu chi ti\u1ebft, l\u1ef1a ch\u1ecdn h\u1ee3p th\u00e0nh",
									null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.craftGuideTick == this.menuStep << 2) {
							keyCode = -6;
						} else if (this.gameState.guide.craftGuideTick == this.menuStep * 5) {
							keyCode = -7;
						} else if (this.gameState.guide.craftGuideTick == this.menuStep * 6) {
							keyCode = -7;
							this.gameState.guide.craftGuide = false;
						} else {
							keyCode = 0;
						}
						this.gameState.guide.craftGuideTick++;
					}
					if (this.gameState.guide.itemGuide) {
						if (this.gameState.guide.itemGuideTick == this.menuStep) {
							MessageBox.get(this.gameState).show("Ti\u1ebfn v\u00e0o v\u1eadt ph\u1ea9m menu", null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.itemGuideTick == this.menuStep << 1) {
							keyCode = 56;
						} else if (this.gameState.guide.itemGuideTick == this.menuStep * 3) {
							MessageBox.get(this.gameState).show("Di \u0111\u1ed9ng con tr\u1ecf ch\u1ecdn Trang b\u1ecb",
									null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.itemGuideTick == this.menuStep << 2) {
							MessageBox.get(this.gameState).show(
									"Nh\u1ea5n X\u00e1c nh\u1eadn m\u1edf menu chi ti\u1ebft, l\u1ef1a ch\u1ecdn trang b\u1ecb",
									null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.itemGuideTick == this.menuStep * 5) {
							keyCode = -7;
						} else if (this.gameState.guide.itemGuideTick == this.menuStep * 6) {
							keyCode = -7;
							this.gameState.guide.itemGuide = false;
						} else {
							keyCode = 0;
						}
						this.gameState.guide.itemGuideTick++;
					}
					if (this.gameState.guide.enchantGuide) {
						if (this.gameState.guide.enchantGuideTick == this.menuStep) {
							keyCode = -6;
						} else if (this.gameState.guide.enchantGuideTick == this.menuStep << 1) {
							MessageBox.get(this.gameState).show(
									"Ti\u1ebfn v\u00e0o v\u1eadt ph\u1ea9m menu, l\u1ef1a ch\u1ecdn v\u0169 kh\u00ed",
									null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.enchantGuideTick == this.menuStep * 3) {
							MessageBox.get(this.gameState).show(
									"Nh\u1ea5n X\u00e1c nh\u1eadn m\u1edf menu chi ti\u1ebft, l\u1ef1a ch\u1ecdn ph\u1ee5 ma",
									null, 2);
							keyCode = 56;
						} else if (this.gameState.guide.enchantGuideTick == this.menuStep << 2) {
							keyCode = 56;
						} else if (this.gameState.guide.enchantGuideTick == this.menuStep * 5) {
							keyCode = -6;
						} else if (this.gameState.guide.enchantGuideTick == this.menuStep * 6) {
							keyCode = -6;
						} else if (this.gameState.guide.enchantGuideTick == this.menuStep * 7) {
							MessageBox.get(this.gameState).show(
									"L\u1ef1a ch\u1ecdn quy\u1ec3n tr\u1ee5c, x\u00e1c nh\u1eadn", null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.enchantGuideTick == this.menuStep << 3) {
							keyCode = -7;
						} else if (this.gameState.guide.enchantGuideTick == this.menuStep * 9) {
							keyCode = -7;
							this.gameState.guide.enchantGuide = false;
						} else {
							keyCode = 0;
						}
						this.gameState.guide.enchantGuideTick++;
					}
					if (this.gameState.guide.refineGuide) {
						if (this.gameState.guide.refineGuideTick == this.menuStep) {
							keyCode = -6;
						} else if (this.gameState.guide.refineGuideTick == this.menuStep << 1) {
							MessageBox.get(this.gameState).show(
									"Ti\u1ebfn v\u00e0o v\u1eadt ph\u1ea9m menu, l\u1ef1a ch\u1ecdn vi\u1ec7c c\u1ee7a ng\u01b0\u1eddi n\u00e0o \u0111\u00f3 trang b\u1ecb",
									null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.refineGuideTick == this.menuStep * 3) {
							MessageBox.get(this.gameState).show(
									"Nh\u1ea5n X\u00e1c nh\u1eadn m\u1edf menu chi ti\u1ebft, l\u1ef1a ch\u1ecdn tinh luy\u1ec7n",
									null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.refineGuideTick == this.menuStep << 2) {
							MessageBox.get(this.gameState).show(
									"L\u1ef1a ch\u1ecdn tinh luy\u1ec7n th\u1ea1ch, x\u00e1c nh\u1eadn", null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.refineGuideTick == this.menuStep * 5) {
							keyCode = -7;
						} else if (this.gameState.guide.refineGuideTick == this.menuStep * 6) {
							keyCode = -7;
							this.gameState.guide.refineGuide = false;
						} else {
							keyCode = 0;
						}
						this.gameState.guide.refineGuideTick++;
					}
					if (this.gameState.guide.attributeGuide) {
						if (this.gameState.guide.attributeGuideTick == this.menuStep) {
							MessageBox.get(this.gameState).show("Ti\u1ebfn v\u00e0o thu\u1ed9c t\u00ednh menu", null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.attributeGuideTick == this.menuStep << 1) {
							MessageBox.get(this.gameState).show(
									"C\u00f3 th\u1ec3 ch\u1ecdn trung 4 thu\u1ed9c t\u00ednh, x\u00e1c nh\u1eadn th\u00eam gi\u1edd, menu ph\u00eda d\u01b0\u1edbi bi\u1ec3u hi\u1ec7n thu\u1ed9c t\u00ednh n\u00f3i r\u00f5 chi ti\u1ebft minh",
									null, 2);
							keyCode = -7;
						} else if (this.gameState.guide.attributeGuideTick == this.menuStep * 3) {
							keyCode = -7;
							this.gameState.guide.attributeGuide = false;
						} else {
							keyCode = 0;
						}
						this.gameState.guide.attributeGuideTick++;
					}
					// The arena guide only shows messages at its first three steps and leaves the
					// player's key in place there; its fourth step sends -6 and ends it.
					if (this.gameState.guide.arenaGuide) {
						if (this.gameState.guide.arenaGuideTick == this.menuStep) {
							MessageBox.get(this.gameState).show(
									"N\u01a1i n\u00e0y l\u00e0 c\u00f3 th\u1ec3 khi\u00eau chi\u1ebfn qu\u00e1i v\u1eadt danh t\u1ef1",
									null, 2);
						} else if (this.gameState.guide.arenaGuideTick == this.menuStep << 1) {
							MessageBox.get(this.gameState).show(
									"N\u01a1i n\u00e0y l\u00e0 khi\u00eau chi\u1ebfn m\u1ea5t ti\u1ec1n", null, 2);
						} else if (this.gameState.guide.arenaGuideTick == this.menuStep * 3) {
							MessageBox.get(this.gameState).show(
									"M\u1ed7i l\u1ea7n \u0111\u00e1nh th\u1eafng c\u0169ng c\u00f3 th\u1ec3 \u0111\u1ea1t \u0111\u01b0\u1ee3c nh\u1ea5t \u0111\u1ecbnh ban th\u01b0\u1edfng",
									null, 2);
						} else if (this.gameState.guide.arenaGuideTick == this.menuStep << 2) {
							MessageBox.get(this.gameState).show(
									"Ph\u00eda d\u01b0\u1edbi l\u00e0 th\u00f4ng tin tr\u1eadn \u0111\u1ea5u, b\u1ea1n c\u00f3 th\u1ec3 \u0111\u1ee3i \u0111\u1ebfn l\u00fac \u0111\u00e1nh xong ho\u1eb7c nh\u1ea5n n\u00fat m\u1ec1m ph\u1ea3i \u0111\u1ec3 b\u1ecf qua, xem ngay k\u1ebft qu\u1ea3",
									null, 2);
							keyCode = -6;
							this.gameState.guide.arenaGuide = false;
						} else {
							keyCode = 0;
						}
						this.gameState.guide.arenaGuideTick++;
					}
					if (this.gameState.guide.spiritGuide) {
						if (this.gameState.guide.spiritGuideTick == this.menuStep) {
							MessageBox.get(this.gameState).show("Ti\u1ebfn v\u00e0o Tinh Linh menu", null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.spiritGuideTick == this.menuStep << 1) {
							MessageBox.get(this.gameState).show(
									"Trong l\u00fac n\u00e0y c\u00f3 th\u1ec3 tri\u1ec7u ho\u00e1n ho\u1eb7c l\u00e0 gi\u1ea3i t\u00e1n Tinh Linh",
									null, 2);
							keyCode = -6;
						} else if (this.gameState.guide.spiritGuideTick == this.menuStep * 3) {
							keyCode = 56;
						} else if (this.gameState.guide.spiritGuideTick == this.menuStep << 2) {
							MessageBox.get(this.gameState).show(
									"Trong l\u00fac n\u00e0y c\u00f3 th\u1ec3 ch\u1ecdn trung Tinh Linh 4 thu\u1ed9c t\u00ednh, x\u00e1c nh\u1eadn th\u00eam gi\u1edd",
									null, 2);
							keyCode = 56;
						} else if (this.gameState.guide.spiritGuideTick == this.menuStep * 5) {
							keyCode = 56;
						} else if (this.gameState.guide.spiritGuideTick == this.menuStep * 6) {
							keyCode = 56;
						} else if (this.gameState.guide.spiritGuideTick == this.menuStep * 7) {
							keyCode = 56;
						} else if (this.gameState.guide.spiritGuideTick == this.menuStep << 3) {
							MessageBox.get(this.gameState).show(
									"Trong l\u00fac n\u00e0y c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng Tinh Linh qu\u1ea3 th\u1ef1c, gia t\u0103ng Tinh Linh thu\u1ed9c t\u00ednh",
									null, 2);
							keyCode = -7;
						} else if (this.gameState.guide.spiritGuideTick == this.menuStep * 9) {
							keyCode = -7;
							this.gameState.guide.spiritGuide = false;
						} else {
							keyCode = 0;
						}
						this.gameState.guide.spiritGuideTick++;
					}
					// Quay về menu chính
					if (this.gameState.update(keyCode, pointer)) {
						// update returned true: play has ended and returns to the title. The
						// teardown resets variants, lowers the map's counts, drops dialogs, guides
						// and map sets and marks no map, then reloads the title sets; the last
						// reload, with true, reconciles them all at once.
						state = 100;
						this.grayscale = false;
						this.applyHeroVariants();
						this.unloadMap(this.gameState);
						if (this.gameState.dialog != null) {
							this.gameState.dialog = null;
						}
						if (this.gameState.popup != null) {
							this.gameState.popup = null;
						}
						MessageBox.get(this.gameState);
						MessageBox.dismiss();
						this.gameState.guide = null;
						for (int i = 0; i < this.gameState.units.size(); i++) {
							((Unit) this.gameState.units.elementAt(i)).state[3] = -1;
						}
						this.clearLists();
						InventoryMenu.selectedSlot = -1;
						// No current map, so the loading overlay shows no map text.
						this.gameState.currentMap = -1;
						// showEnding switches to state 106 and turns musicOn off, so the playMusic
						// call after it does nothing and the ending stays silent.
						if (this.gameState.ending) {
							this.showEnding();
						}
						this.playMusic(0, -1);
						this.loadSpriteSet(4, this.buttonSprites, false);
						this.loadSpriteSet(11, this.itemIcons, false);
						this.loadSpriteSet(12, this.weaponIcons, false);
						this.loadSpriteSet(13, this.armorIcons, false);
						this.loadSpriteSet(14, this.extraIcons, false);
						this.loadSpriteSet(1, this.titleBackground, true);
						try {
							this.coverImage = Image.createImage("/cover.png");
							// The break leaves the state switch, skipping the soft-key handling
							// for this frame.
							break;
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
					}
					// Only when a real key is held: keys injected by a guide reach update above
					// but trigger these shortcuts only if heldKey is set too.
					if (keyCode != 0 && !this.gameState.isBlockedDisplay()) {
						switch (keyCode) {
						case -9:
						case -6:
							// The left soft key opens in-game page flag 6 and hands over with
							// transitionState 4, after clearing the page stack.
							if (this.heldKey != 0) {
								this.gameState.setFlag(0, 6, true);
								this.gameState.pageStack.removeAllElements();
								this.gameState.pageStack.trimToSize();
								this.transitionState = 4;
							}
							this.resetInput();
							this.resetPointer();
							break;
						case -7:
							// The right soft key opens page flag 15 when the shop is enabled, or
							// shows a message otherwise.
							if (this.heldKey != 0 && !this.shopEnabled) {
								MessageBox.get(this.gameState).show(
										"Tr\u00f2 ch\u01a1i th\u01b0\u01a1ng th\u00e0nh ch\u01b0a m\u1edf ra.", null, 2);
							} else if (this.heldKey != 0) {
								this.gameState.setFlag(0, 15, true);
								this.gameState.pageStack.removeAllElements();
								this.gameState.pageStack.trimToSize();
								this.transitionState = 4;
							}
							this.resetInput();
							this.resetPointer();
							break;
						default:
							break;
						}
					}
					break;

				case 103:
					// The menu screen handles input itself; the transition phase leaves it once
					// pendingNext is set.
					this.menuScreen.update(false, keyCode, pointer);
					break;

				case 106: // trạng thái kết thúc game
					// Stage 0 stops the music each frame; the left soft key shows the last picture
					// (stage 1), and the right one returns to the title with the saved volume.
					switch (this.endingStage) {
					case 0:
						this.musicOn = true;
						this.playMusic(-1, -1);
						this.musicOn = false;
						if (keyCode == -6) {
							try {
								this.lastImage = Image.createImage("/logo/last.png");
							} catch (IOException e) {
							}
							this.endImage = null;
							System.gc();
							this.endingStage = 1;
							this.resetInput();
							this.resetPointer();
						}
						if (keyCode == -7) {
							soundMuted = false;
							this.endImage = null;
							System.gc();
							this.resetInput();
							this.resetPointer();
							if (this.savedVolume > 0) {
								this.musicOn = true;
								this.musicVolume = (byte) this.savedVolume;
								this.playMusic(0, -1);
							} else {
								this.musicOn = false;
							}
							state = 100;
						}
						break;

					case 1:
						// Stage 1: the left soft key opens AppInfo.url through the platform, then
						// both keys exit the MIDlet.
						if (keyCode == -6) {
							try {
								MainMIDlet.midlet.platformRequest(AppInfo.url);
							} catch (Exception e) {
							}
							MainMIDlet.exit();
							this.resetInput();
							this.resetPointer();
						}

						if (keyCode == -7) {
							MainMIDlet.exit();
							this.resetInput();
							this.resetPointer();
						}
						break;
					default:
						break;
					}
					break;

				case 107:
					// Arrow zones change the volume 0 to 4 with wrap; the left soft key confirms.
					this.setButton(0, screenWidth / 2 - 40, screenHeight / 2 - 7, 20, 20, -3);
					this.setButton(1, screenWidth / 2 + 20, screenHeight / 2 - 7, 20, 20, -4);
					this.setButton(2, 0, screenHeight - 25, 50, 25, -6);
					if (pointer != 0) {
						keyCode = this.findButton(pointer >> 16, pointer & 0xffff);
					}
					if (keyCode != 0) {
						this.selectedIndex = wrapCursor(this.selectedIndex, 5, keyCode, 5);
						this.resetInput();
						this.resetPointer();
						switch (keyCode) {
						case -6:
						case -5:
						case 53:
							this.pendingNext = true;
							this.resetInput();
							this.resetPointer();
							break;
						default:
							break;
						}
					}
					break;

				case 108:
					// The intro ends by itself once paint has counted three ticks per sequence
					// frame: 160 frames end at tick 479.
					if (this.introTick == this.introLength * 3 - 1) {
						this.pendingNext = true;
						this.resetInput();
						this.resetPointer();
					}
					switch (keyCode) {
					// The right soft key skips the intro.
					case -7:
						this.pendingNext = true;
						this.resetInput();
						this.resetPointer();
						break;
					default:
						break;
					}
					break;

				default:
					break;
				}

				// While hidden, only input runs; nothing changes screens or repaints.
				if (this.paused) {
					sleepMs(40);
				} else {
					switch (state) {
					// Back to returnState with the title cursor on the item that opened the page:
					// 2 settings, 3 help, 4 about.
					case 2:
						if (this.pendingNext) {
							state = this.returnState;
							this.selectedIndex = 2;
							this.pendingNext = false;
						}
						break;

					case 3:
						if (this.pendingNext) {
							state = this.returnState;
							this.selectedIndex = 3;
							this.pendingNext = false;
						}
						break;

					case 4:
						if (this.pendingNext) {
							state = this.returnState;
							this.selectedIndex = 4;
							this.pendingNext = false;
						}
						break;

					case 20:
						if (this.pendingNext) {
							// Outcome 1 starts a game. The title sets are released first, the icon
							// sets with mode 2, so the reconcile frees every title image before
							// the new game loads its own.
							if (this.autoAttackPercent == 1) {
								this.menuScreen = null;
								this.releaseSpriteGroup(this.titleBackground, 0);
								this.releaseSpriteGroup(this.buttonSprites, 0);
								this.releaseSpriteGroup(this.itemIcons, 2);
								this.releaseSpriteGroup(this.weaponIcons, 2);
								this.releaseSpriteGroup(this.armorIcons, 2);
								this.releaseSpriteGroup(this.extraIcons, 2);
								this.coverImage = null;
								this.menuLines = null;
								System.gc();

								// heroClass and the variants are set before newGame, so the hero's
								// images are in place; the save slot is the one picked.
								this.gameState.heroClass = this.soundLevel;
								this.applyHeroVariants();
								this.gameState.saveIndex = this.selectedRow;
								this.gameState.newGame();
								this.menuScreen = new MenuScreen(this.gameState);
								// A short-lived MenuScreen loads the warehouse data into the
								// context.
								this.menuScreen.loadWarehouse();
								this.menuScreen = null;
								state = 101;
								this.pendingNext = false;
								break;
							}
							// Outcome 2 goes back; outcome 0 only switched pages, which the input
							// phase already did.
							if (this.autoAttackPercent == 2) {
								this.menuScreen = null;
								state = this.returnState;
								this.selectedIndex = 0;
							}
							this.pendingNext = false;
						}
						break;

					case 100:
						if (this.pendingNext) {
							// subIndex 0 marks the call as coming from the title.
							this.handleMenuAction(this.selectedIndex, 0);
							this.pendingNext = false;
						}
						break;

					case 103:
						if (this.pendingNext) {
							this.pendingNext = false;
							state = this.returnState;
							if (this.returnState == 100) {
								this.selectedIndex = 1;
							}
							byte result;
							// Only result 1 enters the game: the title sets are released,
							// buttonSprites last with mode 2, and transitionState becomes a
							// context flag.
							if ((result = this.menuScreen.getResult()) != 2 && result == 1) {
								this.releaseSpriteGroup(this.titleBackground, 0);
								this.releaseSpriteGroup(this.itemIcons, 0);
								this.releaseSpriteGroup(this.weaponIcons, 0);
								this.releaseSpriteGroup(this.armorIcons, 0);
								this.releaseSpriteGroup(this.extraIcons, 0);
								this.releaseSpriteGroup(this.buttonSprites, 2);
								this.coverImage = null;
								this.menuLines = null;
								System.gc();
								state = 101;
								if (this.transitionState != 0) {
									this.gameState.setFlag(0, this.transitionState, true);
									InventoryMenu.selectedSlot = -1;
									InventoryMenu.dragIndex = 0;
									this.gameState.pageStack.removeAllElements();
									this.resetInput();
									this.resetPointer();
								}
							}
							this.menuScreen = null;
						}
						break;

					case 107:
						if (this.pendingNext) {
							// One-time setup on the first confirm: defaults when preferences have
							// never been set, then the wrapped texts. Labels 3 and 12 are dropped
							// afterwards, so this block must not run again.
							if (this.firstPrompt) {
								if (!Preferences.configured) {
									this.gameState.autoUsePercents[0] = 50;
									this.gameState.autoUsePercents[1] = 50;
									this.gameState.minimapSetting = 1;
									this.gameState.rebuild();
									this.gameState.playerSide = 1;
									this.gameState.playerStep = 0;
									Preferences.configured = true;
									this.menuScreen.saveGame();
								}

								this.menuScreen = null;
								this.coverState = 0;
								// The help and about texts are wrapped once and the raw labels
								// cleared, so this block must run only once (firstPrompt).
								this.helpLines = wrapText(this.labels[3], screenWidth - 20, false, 0, true);
								this.aboutLines = wrapText(this.labels[12], screenWidth - 20, false, 0, true);
								this.heroTexts = splitString(this.labels[14], '\n');
								this.menuItemsC = wrapText("\u0110ang t\u1ea1i g\u1eedi tin nh\u1eafn.", screenWidth - 20,
										false, 0, true);
								this.menuItemsB = wrapText("Kh\u00f4ng th\u1ec3 g\u1eedi \u0111\u01b0\u1ee3c tin nh\u1eafn",
										screenWidth - 20, false, 0, true);
								this.labels[3] = null;
								this.labels[12] = null;
							}

							// Volume 0 mutes; any other step starts the title theme at that level.
							if (this.selectedIndex == 0) {
								this.musicOn = false;
								this.musicVolume = 0;
								this.savedVolume = 0;
							} else {
								this.musicOn = true;
								this.musicVolume = (byte) this.selectedIndex;
								this.savedVolume = this.selectedIndex;
								this.playMusic(0, -1);
							}
							this.introLength = ((short[]) this.splashSprites.elementAt(1)).length;
							// An intro of one frame or less is skipped and its set freed at once.
							if (this.introLength <= 1) {
								state = 100;
								this.releaseSpriteGroup(this.splashSprites, 2);
							} else {
								state = 108;
							}

							if (!this.firstPrompt) {
								this.selectedIndex = 107;
							} else {
								this.selectedIndex = 0;
							}
							this.pendingNext = false;
							this.firstPrompt = false;
						}
						break;

					case 108:
						// Intro over: free its images and show the title.
						if (this.pendingNext) {
							this.pendingNext = false;
							state = 100;
							this.releaseSpriteGroup(this.splashSprites, 2);
						}
						break;

					default:
						break;
					}
					this.refreshScreen();
				}

				long curTime;
				// Pads the frame to 40 ms: work that took 15 ms sleeps 25 more.
				if ((curTime = System.currentTimeMillis()) - lastTime < 40L) {
					Thread.sleep(40L - (curTime - lastTime));
				}

				lastTime = System.currentTimeMillis();
				// Counts loop frames for animations.
				++this.frameCounter;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Xử lý phím cho các trang văn bản cuộn được
	private void updateTextPage(int maxScroll, int keyCode, int pointer) {
		// Shared by help and about: zones for the up and down arrows and both soft keys, vertical
		// scrolling from 0 to maxScroll without wrap, and either soft key sets pendingNext to
		// leave. With maxScroll 0 the cursor stays at 0.
		this.scrollLimit = (short) maxScroll;
		this.setButton(0, screenWidth / 2 - 22, screenHeight - 25, 25, 25, -1);
		this.setButton(1, screenWidth / 2 + 10, screenHeight - 25, 25, 25, -2);
		this.setButton(2, 0, screenHeight - 25, 35, 25, -6);
		this.setButton(3, screenWidth - 35, screenHeight - 25, 35, 25, -7);
		if (pointer != 0) {
			keyCode = this.findButton(pointer >> 16, pointer & 0xffff);
		}
		if (keyCode != 0) {
			this.selectedIndex = wrapCursor(this.selectedIndex, maxScroll, keyCode, 2);
			switch (keyCode) {
			case -8:
			case -7:
				this.pendingNext = true;
				this.resetInput();
				this.resetPointer();
				this.gameState.dirtyFlags = 127;
				break;
			case -6:
			case -5:
			case 53:
				this.pendingNext = true;
				this.resetInput();
				this.resetPointer();
				this.gameState.dirtyFlags = 127;
				return;
			default:
				break;
			}
		}
	}

	/**
	 * Maps where saving is refused, both from the menu and for autoSave.
	 */
	private boolean isSaveBlocked() {
		boolean flag;
		if (this.gameState.currentMap == 2 || this.gameState.currentMap == 5 || this.gameState.currentMap == 7
				|| this.gameState.currentMap == 9 || this.gameState.currentMap == 12 || this.gameState.currentMap == 15
				|| this.gameState.currentMap == 16 || this.gameState.currentMap == 17 || this.gameState.currentMap == 18
				|| this.gameState.currentMap == 21 || this.gameState.currentMap == 24 || this.gameState.currentMap == 27
				|| this.gameState.currentMap == 28 || this.gameState.currentMap == 31 || this.gameState.currentMap == 33
				|| this.gameState.currentMap == 34 || this.gameState.currentMap == 38 || this.gameState.currentMap == 40
				|| this.gameState.currentMap == 43 || this.gameState.currentMap == 45 || this.gameState.currentMap == 47
				|| this.gameState.currentMap == 48 || this.gameState.currentMap == 49) {
			flag = true;
		} else {
			flag = false;
		}

		return flag;
	}

	/**
	 * A second map list; it differs from isSaveBlocked by leaving out 40, 45 and 47 and adding 52.
	 */
	public final boolean isRestrictedMap() {
		boolean flag;
		if (this.gameState.currentMap == 2 || this.gameState.currentMap == 5 || this.gameState.currentMap == 7
				|| this.gameState.currentMap == 9 || this.gameState.currentMap == 12 || this.gameState.currentMap == 15
				|| this.gameState.currentMap == 16 || this.gameState.currentMap == 17 || this.gameState.currentMap == 18
				|| this.gameState.currentMap == 21 || this.gameState.currentMap == 24 || this.gameState.currentMap == 27
				|| this.gameState.currentMap == 28 || this.gameState.currentMap == 31 || this.gameState.currentMap == 33
				|| this.gameState.currentMap == 34 || this.gameState.currentMap == 38 || this.gameState.currentMap == 43
				|| this.gameState.currentMap == 48 || this.gameState.currentMap == 49
				|| this.gameState.currentMap == 52) {
			flag = true;
		} else {
			flag = false;
		}

		return flag;
	}

	/**
	 * Runs menu item index; subIndex 0 is the title's call. 0 opens the new-game screen, or saves
	 * with subIndex 1; 1 the menu screen; 2 settings; 3 help; 4 about, or a return to the title
	 * with subIndex 1; 5 and 6 save and exit, 5 in the trial starting a ResourceLoader instead. It
	 * returns true only for the return to the title.
	 */
	public final boolean handleMenuAction(int index, int subIndex) {
		switch (index) {
		case 0:
			// New game: resets the page and the fields that screen reuses.
			if (subIndex == 0) {
				this.returnState = state;
				state = 20;
				this.menuScreen = new MenuScreen(this.gameState);
				this.newGamePage = 0;
				this.selectedIndex = 0;
				this.soundLevel = 0;
				this.autoAttackPercent = 0;
				this.selectedRow = 0;
				break;
			}
			if (subIndex == 1) {
				// Save: refused on blocked maps; an empty slot saves at once and a used slot asks
				// first.
				if (this.isSaveBlocked()) {
					MessageBox.get(this.gameState).show(
							"B\u1ea3n \u0111\u1ed3 n\u00e0y kh\u00f4ng th\u1ec3 l\u01b0u d\u1eef li\u1ec7u", null, 2);
					break;
				}
				this.menuScreen = new MenuScreen(this.gameState);
				boolean flag = false;
				if (MenuScreen.slotNames[this.gameState.saveIndex].equals(this.gameState.texts[81])
						|| MessageBox.get(this.gameState).confirm(this.getText(4, 6), 0)) {
					flag = true;
				}

				if (flag) {
					// saveSlot numbers slots from 1. On success the slot takes its name from
					// texts[82 + slot], and the settings record is written too.
					if (!this.menuScreen.saveSlot(this.gameState.saveIndex + 1)) {
						MessageBox.get(this.gameState).show(this.getText(4, 5), null, 2);
						break;
					}
					MenuScreen.slotNames[this.gameState.saveIndex] = this.gameState.texts[82 + this.gameState.saveIndex];
					this.menuScreen.saveGame();
					this.menuScreen = null;
					MessageBox.get(this.gameState).show(getLine(this.labels[4], 4), null, 2);
				}
			}
			break;
		case 1:
			if (subIndex == 0) {
				this.menuScreen = new MenuScreen(this.gameState);
				this.returnState = state;
				state = 103;
				this.hintOneActive = false;
				break;
			}
			if (subIndex == 1) {
				this.menuScreen = new MenuScreen(this.gameState);
				this.returnState = state;
				state = 103;
				this.hintOneActive = false;
			}
			break;
		case 2:
			this.returnState = state;
			state = 2;
			this.selectedRow = 0;
			// Copies the live values into the fields the settings screen edits: 50 percent becomes
			// step 5.
			this.soundLevel = this.musicVolume;
			this.autoAttackPercent = this.gameState.autoUsePercents[0] / 10;
			this.potionPercent = this.gameState.autoUsePercents[1] / 10;
			this.mapOpened = this.gameState.minimapSetting;
			break;

		case 3:
			if (subIndex != 0 && subIndex != 1) {
				break;
			}
			this.returnState = state;
			state = 3;
			this.selectedIndex = 0;
			break;
		case 4:
			if (subIndex == 0) {
				this.returnState = state;
				state = 4;
				this.selectedIndex = 0;
				break;
			}
			// Back to the title from play, only when the context allows saving; auto mode is
			// switched off.
			if (subIndex == 1 && this.gameState.canSave()) {
				InventoryMenu.selectedSlot = -1;
				this.gameState.currentMap = -1;
				this.loadSpriteSet(4, this.buttonSprites, false);
				this.loadSpriteSet(11, this.itemIcons, false);
				this.loadSpriteSet(12, this.weaponIcons, false);
				this.loadSpriteSet(13, this.armorIcons, false);
				this.loadSpriteSet(14, this.extraIcons, false);
				this.loadSpriteSet(1, this.titleBackground, true);
				try {
					this.coverImage = Image.createImage("/cover.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				state = 100;
				this.selectedIndex = 0;
				this.playMusic(0, -1);
				AutoBattler.autoMode = false;
				return true;
			}
			break;
		case 5:
			// The trial starts a ResourceLoader on a new thread instead of exiting.
			if (MainMIDlet.trial) {
				new Thread(new ResourceLoader(this)).start();
				break;
			}
			this.menuScreen = new MenuScreen(this.gameState);
			// Saves before exiting.
			this.menuScreen.saveGame();
			this.menuScreen = null;
			this.exitRequested = true;
			MainMIDlet.exit();
			break;
		case 6:
			this.menuScreen = new MenuScreen(this.gameState);
			this.menuScreen.saveGame();
			this.menuScreen = null;
			this.exitRequested = true;
			MainMIDlet.exit();
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Draws the main-menu button for the selected item with two arrows that bob outward.
	 */
	private void drawMenuButton(Graphics graphics) {
		if (this.menuLines != null) {
			if (state != 101) {
				// Frame selectedIndex of the button set; outside the trial, item 5 uses frame 6.
				this.drawVectorSprite(graphics, this.buttonSprites, screenWidth / 2, screenHeight - 25,
						!MainMIDlet.trial && this.selectedIndex == 5 ? 6 : this.selectedIndex, -1, null);

				// Arrow offset of 7, 8 or 9 pixels, changing every two frames.
				int offset = this.frameCounter / 2 % 3 + 1 + 6;
				this.drawVectorSprite(graphics, this.effectSprites, screenWidth / 2 - 70 - offset, screenHeight - 25 + 9,
						4, 0, null);
				this.drawVectorSprite(graphics, this.effectSprites, screenWidth / 2 + 70 + offset, screenHeight - 25 + 9,
						4, 1, null);
			}
		}
	}

	/**
	 * Draws the screen for state, then either the loading overlay, which covers it and returns, or
	 * the active MessageBox on top. Exceptions are swallowed, so a failing frame is left partly
	 * drawn.
	 */
	protected final void paint(Graphics g) {
		try {
			g.setFont(font);
			String msg;

			switch (state) {
			case 0:
			case 1:
			case 100:
				// Before the title, splash images cycle on their colours, anchor 3 centring them,
				// and after the last one frameCounter 1 ends run's splash loop. On the title the
				// cover is drawn instead.
				if (coverImage != null) {
					switch (coverState) {
					case 0:
						if (state != 100) {
							if (AppInfo.splashImages != null && AppInfo.splashIndex < AppInfo.splashImages.length) {
								g.setColor(AppInfo.splashColors[AppInfo.splashIndex]);
								g.fillRect(0, 0, screenWidth, screenHeight);
								g.drawImage(AppInfo.splashImages[AppInfo.splashIndex], screenWidth >> 1,
										screenHeight >> 1, 3);
								if (splashTicks >= AppInfo.splashDelay) {
									AppInfo.splashIndex++;
									splashTicks = 0;
								}
								if (AppInfo.splashIndex >= AppInfo.splashImages.length) {
									frameCounter = 1;
								}
							}
						} else {
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
							g.drawImage(coverImage, screenWidth >> 1, screenHeight >> 1, 3);
						}
						break;
					case 1:
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						break;
					default:
						break;
					}
				}

				if (state == 100) {
					this.drawMenuButton(g);
				}
				break;
			case 2: {
				// Full-screen panel from effectSprites frame 5 with border frame 0.
				drawPanel(g, 0, 0, screenWidth, screenHeight, 1248525, 12, 12, 1, 5, 0);
				int bounce = frameCounter / 2 % 3 + 1;

				msg = "\u00c2m nh\u1ea1c";
				drawTwoToneText(msg, screenWidth / 2 - 40 - font.stringWidth(msg) / 2, 66, g, 0xffffff, 0x000000, 20);
				if (soundLevel == 0) {
					drawVectorSprite(g, this.effectSprites, screenWidth / 2 + 40, 68, 15, 2, null);
				} else {
					// The gauge's filled part is clipped to 4 + 5 * (level - 1) pixels: level 1
					// shows 4 and level 4 shows 19; level 0 draws the empty part instead.
					short[] clip = new short[] { (short) (screenWidth / 2 + 40 - 9), 65,
							(short) (screenWidth / 2 + 40 - 9 + 4 + 5 * (soundLevel - 1)), 85 };
					drawVectorSprite(g, this.effectSprites, screenWidth / 2 + 40, 68, 15, 0, null);
					drawVectorSprite(g, this.effectSprites, screenWidth / 2 + 40, 68, 15, 1, clip);
				}
				// The selected row's arrows move out by 1 to 3 pixels.
				drawVectorSprite(g, this.effectSprites, screenWidth / 2 + 40 - 22 - (selectedRow == 0 ? bounce : 0), 75,
						4, 0, null);
				drawVectorSprite(g, this.effectSprites, screenWidth / 2 + 40 + 22 + (selectedRow == 0 ? bounce : 0), 75,
						4, 1, null);

				msg = "T\u1ef1 \u0111\u1ed9ng b\u1ed5 Huy\u1ebft";
				drawTwoToneText(msg, screenWidth / 2 - 40 - font.stringWidth(msg) / 2, 126, g, 0xffffff, 0x000000, 20);
				msg = gameState.autoUsePercents[0] + "%";
				// 0 percent shows a word instead of "0%".
				if (gameState.autoUsePercents[0] == 0) {
					msg = "Kh\u00f4ng";
				}
				drawTwoToneText(msg, screenWidth / 2 + 40 - font.stringWidth(msg) / 2, 126, g, 0xffffff, 0x000000, 20);
				drawVectorSprite(g, this.effectSprites, screenWidth / 2 + 40 - 22 - (selectedRow == 1 ? bounce : 0), 135,
						4, 0, null);
				drawVectorSprite(g, this.effectSprites, screenWidth / 2 + 40 + 22 + (selectedRow == 1 ? bounce : 0), 135,
						4, 1, null);
				InventoryMenu.drawHints(g, "X\u00e1c nh\u1eadn", "Quay l\u1ea1i", 10, screenHeight - 4, 0);

				msg = "T\u1ef1 \u0111\u1ed9ng b\u1ed5 Lam";
				drawTwoToneText(msg, screenWidth / 2 - 40 - font.stringWidth(msg) / 2, 186, g, 0xffffff, 0x000000, 20);
				msg = gameState.autoUsePercents[1] + "%";
				if (gameState.autoUsePercents[1] == 0) {
					msg = "Kh\u00f4ng";
				}
				drawTwoToneText(msg, screenWidth / 2 + 40 - font.stringWidth(msg) / 2, 186, g, 0xffffff, 0x000000, 20);
				drawVectorSprite(g, this.effectSprites, screenWidth / 2 + 40 - 22 - (selectedRow == 2 ? bounce : 0), 195,
						4, 0, null);
				drawVectorSprite(g, this.effectSprites, screenWidth / 2 + 40 + 22 + (selectedRow == 2 ? bounce : 0), 195,
						4, 1, null);

				msg = "Ti\u1ec3u \u0111\u1ecba \u0111\u1ed3";
				drawTwoToneText(msg, screenWidth / 2 - 40 - font.stringWidth(msg) / 2, 246, g, 0xffffff, 0x000000, 20);
				if (mapOpened == 0) {
					msg = "\u0110\u00f3ng";
				} else {
					msg = "M\u1edf";
				}
				drawTwoToneText(msg, screenWidth / 2 + 40 - font.stringWidth(msg) / 2, 246, g, 0xffffff, 0x000000, 20);
				drawVectorSprite(g, this.effectSprites, screenWidth / 2 + 40 - 22 - (selectedRow == 3 ? bounce : 0), 255,
						4, 0, null);
				drawVectorSprite(g, this.effectSprites, screenWidth / 2 + 40 + 22 + (selectedRow == 3 ? bounce : 0), 255,
						4, 1, null);
				InventoryMenu.drawHints(g, "X\u00e1c nh\u1eadn", "Quay l\u1ea1i", 10, screenHeight - 4, 0xFFFFFF);
				break;
			}
			case 3:
				drawPanel(g, 0, 0, screenWidth, screenHeight, 1248525, 12, 12, 1, 5, 0);
				MessageBox.get(gameState).render(g, 10, 4, screenWidth - 10, screenHeight - 25, helpLines,
						selectedIndex, null, 0xFFFFFF, 0, true);
				InventoryMenu.drawHints(g, "X\u00e1c nh\u1eadn", "Quay l\u1ea1i", 10, screenHeight - 4, 0xFFFFFF);
				break;
			case 4:
				drawPanel(g, 0, 0, screenWidth, screenHeight, 1248525, 12, 12, 1, 5, 0);
				MessageBox.get(gameState).render(g, 10, 4, screenWidth - 10, screenHeight - 25, aboutLines,
						selectedIndex, null, 0xFFFFFF, 0, true);
				InventoryMenu.drawHints(g, "X\u00e1c nh\u1eadn", "Quay l\u1ea1i", 10, screenHeight - 4, 0xFFFFFF);
				break;
			case 20:
				drawPanel(g, 0, 0, screenWidth, screenHeight, 0, 16, 16, 1, 5, 0);
				if (this.newGamePage == 0) {
					// The hero picked draws from itemIcons, weaponIcons or armorIcons, one
					// animation frame every three loop frames.
					if (soundLevel == 0) {
						drawVectorSprite(g, this.itemIcons, screenWidth / 2, screenHeight / 2, this.frameCounter / 3, -1,
								null);
					}
					if (soundLevel == 1) {
						drawVectorSprite(g, this.weaponIcons, screenWidth / 2, screenHeight / 2, this.frameCounter / 3, -1,
								null);
					}
					if (soundLevel == 2) {
						drawVectorSprite(g, this.armorIcons, screenWidth / 2, screenHeight / 2, this.frameCounter / 3, -1,
								null);
					}
					drawVectorSprite(g, this.effectSprites, screenWidth / 2 - 150, 100, 4, 6, null);
					drawVectorSprite(g, this.effectSprites, screenWidth / 2 + 150, 100, 4, 7, null);
					// Rewrapped on every paint; run reads its length for the scroll range.
					this.heroTextLines = wrapText(this.heroTexts[soundLevel], screenWidth - 20, false, 0, true);
					MessageBox.get(this.gameState).render(g, 10, this.infoPanelY, screenWidth - 10,
							screenHeight - this.infoPanelY - 25, this.heroTextLines, this.selectedIndex, null, 0xFFFFFF, 0,
							true);
				} else if (this.newGamePage == 1) {
					msg = "L\u1ef1a ch\u1ecdn \u00f4 l\u01b0u tr\u1eef \u0111\u1ec3 b\u1eaft \u0111\u1ea7u ch\u01a1i";
					drawShadowText(msg, screenWidth / 2 - font.stringWidth(msg) / 2, 20, g, 0xffffff, 0);
					if (this.menuScreen != null) {
						this.menuScreen.drawSlot(g, this.selectedRow);
					}
				}
				InventoryMenu.drawHints(g, "X\u00e1c nh\u1eadn", "Quay l\u1ea1i", 10, screenHeight - 4, 0xFFFFFF);
				break;
			case 101:
				// Grayscale: the scene is drawn into a fresh offscreen image, read back and
				// converted with gray = (3R + 6G + B) / 10, pure white kept as is. A pixel of
				// (100, 200, 50) becomes 155.
				if (this.grayscale) {
					// Vẽ cảnh game ra ảnh tạm rồi chuyển sang thang xám
					offscreenImage = Image.createImage(screenWidth, screenHeight);
					offscreenGraphics = offscreenImage.getGraphics();
					// Forces the context to draw fully into the new image.
					gameState.dirtyFlags |= 1;
					gameState.render(offscreenGraphics);
					int width = offscreenImage.getWidth();
					int height = offscreenImage.getHeight();
					int[] pixels = new int[width * height];
					offscreenImage.getRGB(pixels, 0, width, 0, 0, width, height);
					offscreenImage = null;
					for (int i = 0; i < pixels.length; i++) {
						int alpha = pixels[i] >> 24;
						int gray = ((pixels[i] >> 16 & 0xFF) * 3 + (pixels[i] >> 8 & 0xFF) * 6 + (pixels[i] & 0xFF))
								/ 10;

						if ((pixels[i] & 0xFFFFFF) == 0xFFFFFF) {
							pixels[i] = (alpha << 24) | 0xFFFFFF;
						} else {
							pixels[i] = (alpha << 24) | (gray << 16) | (gray << 8) | gray;
						}
					}
					g.drawRGB(pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
				} else {
					gameState.render(g);
					// The result banner runs for 36 paints, its ring advancing every three, then
					// hides.
					if (gameState.showResult) {
						drawVectorSprite(g, effectRingSprites, screenWidth / 2, screenHeight / 2,
								gameState.resultTimer / 3, -1, null);
						drawVectorSprite(g, skillSprites, screenWidth / 2, 200, 1, 3, null);
						drawOutlinedText(titleNames[gameState.resultIndex], screenWidth / 2,
								200 + (30 - font.getHeight()) / 2, g, 0xffffff, 0x000000, 17);
						gameState.resultTimer++;
						if (gameState.resultTimer == 36) {
							gameState.resultTimer = 0;
							gameState.showResult = false;
						}
					}
				}
				// While the context blocks the display and no menu text is set, the menu button is
				// not drawn.
				if (gameState.isBlockedDisplay() && this.menuLines == null) {
					break;
				}
				this.drawMenuButton(g);
				break;
			case 106: {
				// The ending: endImage, then (stage 1) lastImage, and what the soft keys do.
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				Image picture = this.endingStage == 0 ? this.endImage : this.lastImage;
				if (picture != null) {
					g.drawImage(picture, screenWidth >> 1, screenHeight >> 1, 3);
				}
				if (this.endingStage == 0) {
					InventoryMenu.drawHints(g, "Ti\u1ebfp t\u1ee5c", "Quay l\u1ea1i", 10, screenHeight - 4, 0xFFFFFF);
				} else {
					InventoryMenu.drawHints(g, "Th\u00eam tr\u00f2 ch\u01a1i", "Tho\u00e1t", 10, screenHeight - 4, 0xFFFFFF);
				}
				break;
			}
			// Pause screen: a prompt on the background; it returns before the overlay and
			// messages.
			case 102:
				fillBackground(g);
				g.setColor(0xFFFFFF);
				msg = "\u70b9\u51fb\u6b64\u5904\u7ee7\u7eed\u6e38\u620f";
				g.drawString(msg, screenWidth / 2 - font.stringWidth(msg) / 2, screenHeight / 2 - font.getHeight() / 2, 0);
				return;
			case 103:
				if (this.menuScreen != null) {
					this.menuScreen.paint(g);
				}
				break;
			case 107: {
				// Sound prompt: a gauge drawn like the settings volume, with bobbing arrows.
				int top = (screenHeight - 60) / 2;
				fillBackground(g);
				this.drawVectorSprite(g, this.buttonSprites, screenWidth / 2, top, 7, 0, null);
				int bounce = frameCounter / 2 % 3 + 1;

				if (selectedIndex == 0) {
					drawVectorSprite(g, this.effectSprites, screenWidth / 2, top + 28, 15, 2, null);
				} else {
					short[] clip = new short[] { (short) (screenWidth / 2 - 9), (short) (top + 25),
							(short) (screenWidth / 2 - 9 + 4 + 5 * (selectedIndex - 1)), (short) (top + 45) };

					drawVectorSprite(g, this.effectSprites, screenWidth / 2, top + 28, 15, 0, null);
					drawVectorSprite(g, this.effectSprites, screenWidth / 2, top + 28, 15, 1, clip);
				}

				drawVectorSprite(g, this.effectSprites, screenWidth / 2 - 22 - bounce, top + 35, 4, 0, null);
				drawVectorSprite(g, this.effectSprites, screenWidth / 2 + 22 + bounce, top + 35, 4, 1, null);

				String[] hintLines = wrapText("T\u1eb7t nh\u1ea1c gi\u00fap ch\u01a1i game m\u01b0\u1ee3t h\u01a1n",
						screenWidth - 20, false, 0, true);

				g.setColor(0xFFFFFF);
				// If the hint wraps, two fixed halves are drawn on separate lines instead.
				if (hintLines.length > 1) {
					drawShadowText("T\u1eaft nh\u1ea1c gi\u00fap",
							screenWidth / 2 - font.stringWidth("T\u1eaft nh\u1ea1c gi\u00fap") / 2, screenHeight / 2 + 5,
							g, 0xffffff, 0);
					drawShadowText("Ch\u01a1i game m\u01b0\u1ee3t h\u01a1n",
							screenWidth / 2 - font.stringWidth("Ch\u01a1i game m\u01b0\u1ee3t h\u01a1n") / 2,
							screenHeight / 2 + 25, g, 0xFFFFFF, 0);
				} else {
					drawShadowText("T\u1eb7t nh\u1ea1c gi\u00fap ch\u01a1i game m\u01b0\u1ee3t h\u01a1n",
							screenWidth / 2
									- font.stringWidth("T\u1eb7t nh\u1ea1c gi\u00fap ch\u01a1i game m\u01b0\u1ee3t h\u01a1n")
											/ 2,
							screenHeight / 2 + 40, g, 0xffffff, 0);
				}

				InventoryMenu.drawHints(g, "X\u00e1c nh\u1eadn", "", 5, screenHeight, 0xFFFFFF);
				break;
			}
			case 108: {
				fillBackground(g);
				// The intro advances once per paint, so its speed follows the paint rate.
				this.introTick++;
				int frame = this.introTick / 3;
				drawVectorSprite(g, this.splashSprites, screenWidth / 2, screenHeight / 2, frame, -1, null);

				// Chớp trắng mờ dần theo khung hình
				if (frame >= 30 && frame <= 34 || frame >= 152 && frame <= 154) {
					// White flash at frames 30 to 34, with strength 33, 66 and 99 percent rising,
					// then 66 and 33; frames 152 to 154 only rise. Frame 32 gives alpha 99 * 255 /
					// 100 = 252.
					if (frame <= 32) {
						this.fadeStep = (frame - 29) * 33;
					} else if (frame <= 37) {
						this.fadeStep = (35 - frame) * 33;
					} else {
						this.fadeStep = (frame - 151) * 33;
					}

					int alphaValue = this.fadeStep * 255 / 100;
					int colorWithAlpha = alphaValue << 24 | 0xFFFFFF;
					// DirectGraphics fills with the ARGB colour, so the white is translucent.
					DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
					directGraphics.fillPolygon(new int[] { 0, screenWidth, screenWidth, 0 }, 0,
							new int[] { 0, 0, screenHeight, screenHeight }, 0, 4, colorWithAlpha);
				}

				InventoryMenu.drawHints(g, "", "B\u1ecf qua", 10, screenHeight - 4, 0xFFFFFF);
				break;
			}
			default:
				break;
			}

			// Màn hình đang tải
			if (this.progressPercent > 0 && this.loaded) {
				// Loading overlay: replaces the screen with the percent and, during a map load,
				// the gauge, map name, suggested level and a tip. It returns, so no message box
				// draws over it.
				fillBackground(g);
				int textY = screenHeight / 4;

				g.setColor(0xFFFFFF);
				g.drawString(new StringBuffer(String.valueOf(this.progressPercent)).append("%").toString(),
						screenWidth - 50, screenHeight - 30, 0);
				if (this.gameState != null && this.gameState.currentMap >= 0) {
					this.gaugeTick++;
					if (this.gaugeTick > 1000) {
						this.gaugeTick = 0;
					}

					int gaugeFrame = this.gaugeTick / 2 % 12;
					this.drawVectorSprite(g, this.gaugeSprites, screenWidth / 2, screenHeight - 10, gaugeFrame, -1, null);

					msg = getLine(this.labels[7], this.gameState.currentMap);
					// Centres the text: (screenWidth - width) >> 1.
					int textX = screenWidth - font.stringWidth(msg) >> 1;
					g.setColor(0xFFFFFF);
					g.drawString(msg, textX + 2, textY - font.getHeight() / 2, 20);

					String level;
					// A level line of "0" hides the suggestion.
					if (!(level = getLine(this.labels[16], this.gameState.currentMap)).equals("0")) {
						msg = new StringBuffer("\u0110\u1eb3ng c\u1ea5p \u0111\u1ec1 ngh\u1ecb: c\u1ea5p ").append(level)
								.append("").toString();

						textX = screenWidth - font.stringWidth(msg) >> 1;
						g.setColor(0xFFFFFF);
						g.drawString(msg, textX + 2, textY - font.getHeight() / 2 + 30, 20);
					}

					String[] tipLines = wrapText(getLine(this.labels[9], this.tipIndex), screenWidth - 40, false, 0, true);
					g.setColor(0xFFFFFF);

					drawShadowText("M\u1eb9o:", screenWidth / 2 - font.stringWidth("M\u1eb9o:") / 2, screenHeight / 2 - 15,
							g, 0xffffff, 0);
					// A tip that wraps goes through the message box renderer; a one-line tip is
					// centred directly.
					if (tipLines.length > 1) {
						MessageBox.get(this.gameState).render(g, 20, screenHeight / 2 + 10, screenWidth - 40, 150,
								tipLines, 0, null, 0xFFFFFF, 0, false);
						return;
					}
					drawShadowText(getLine(this.labels[9], this.tipIndex),
							screenWidth / 2 - font.stringWidth(getLine(this.labels[9], this.tipIndex)) / 2,
							screenHeight / 2 + 10, g, 0xffffff, 0);
					return;
				}
				return;
			}
			// Active message boxes draw last, over every screen.
			if (MessageBox.active == null) {
				return;
			}
			MessageBox.get(this.gameState).render(g);
		} catch (Exception e) {
		}
	}

	private static void fillBackground(Graphics g) {
		g.setColor(2296324);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Adds brightnessAdjustment to each channel of 0xRRGGBB, clamped to 0 to 255. The loop fills
	 * blue first, so the array is passed back reversed: 0x204060 with +40 gives red 72, green 104
	 * and blue 136.
	 */
	static void setGradientColor(Graphics g, int baseColor, int brightnessAdjustment) {
		int[] rgbComponents = new int[3];

		for (int i = 0; i < 3; ++i) {
			int channelValue = (baseColor >> (i << 3)) & 255;
			channelValue += brightnessAdjustment;
			rgbComponents[i] = Math.min(255, Math.max(0, channelValue));
		}

		g.setColor(rgbComponents[2], rgbComponents[1], rgbComponents[0]);
	}

	/**
	 * The story's last event (GameContext.OP_END) ends the game as a game over does, and on the way
	 * to the title shows the ending, state 106 at stage 0: endImage with the music stopped. Its right
	 * soft key goes on to the title with savedVolume back and soundMuted off.
	 */
	private void showEnding() {
		// Cleared so the ending shows only once.
		this.gameState.ending = false;
		try {
			this.endImage = Image.createImage("/logo/end.png");
		} catch (IOException e) {
		}
		// Keeps the volume for the return to the title.
		this.savedVolume = this.musicVolume;
		soundMuted = true;
		// The title's music does not start; stage 0 stops the map's.
		this.musicOn = false;
		this.endingStage = 0;
		this.resetInput();
		this.resetPointer();
		state = 106;
	}

	/**
	 * Clears the key state, so nothing is reported until a new press.
	 */
	protected final void resetInput() {
		this.releasePending = 0;
		this.heldKey = 0;
		this.repeatTicks = 0;
		this.releaseTicks = 0;
	}

	/**
	 * Reports heldKey once repeatTicks is zero or below, so a held key comes back on every poll; a
	 * pending release is applied only after the read.
	 */
	protected final int pollKey() {
		int keyCode = 0;
		if (this.releaseTicks > 0) {
			--this.releaseTicks;
		}
		if (this.repeatTicks > 0) {
			--this.repeatTicks;
		} else if (this.heldKey != 0) {
			keyCode = this.heldKey;
			if (this.repeatTicks < 0) {
				this.repeatTicks = 0;
			}
		}

		if (this.releasePending != 0) {
			this.releasePending = 0;
			this.heldKey = 0;
			this.repeatTicks = 0;
			this.releaseTicks = 16;
		}

		return keyCode;
	}

	/**
	 * Only the held key's release counts; releasing another key is ignored.
	 */
	protected final void keyReleased(int keyCode) {
		if (this.heldKey != 0 && this.heldKey == keyCode) {
			this.releasePending = -1;
			if (this.releaseTicks <= 0) {
				this.releaseTicks = 8;
			}
		}
	}

	/**
	 * Remaps through keyMap pairs, takes a new key as held and cancels any pending release; a
	 * repeated press of the held key changes nothing. On the pause screen any key resumes.
	 */
	protected final void keyPressed(int keyCode) {
		if (this.keyMap != null) {
			for (int i = 0; i < this.keyMap.length; i += 2) {
				if (keyCode == this.keyMap[i]) {
					keyCode = this.keyMap[i + 1];
					break;
				}
			}
		}

		if (this.heldKey != keyCode) {
			// A fresh press sets -1 and a switch from another key sets 0; either way pollKey
			// reports the key on its next call.
			if (this.heldKey == 0 && this.releaseTicks <= 0) {
				this.repeatTicks = -1;
			} else {
				this.repeatTicks = 0;
			}

			this.heldKey = keyCode;
			this.releasePending = 0;
		}

		if (state == 102) {
			this.heldKey = 100;
			this.resumeFromPause(this.heldKey);
		}
	}

	/**
	 * Stops the music, remembers the screen unless already paused, and shows the pause screen;
	 * paused stops the loop's transitions and repaints.
	 */
	protected final void hideNotify() {
		this.playMusic(-1, 0);
		if (state != 102) {
			this.previousState = state;
		}

		state = 102;
		this.paused = true;
	}

	/**
	 * Unpauses the loop and forces a full redraw; the state stays 102 until a key or tap resumes.
	 */
	protected final void showNotify() {
		this.paused = false;
		this.notifyFlag = false;
		if (this.gameState != null) {
			this.gameState.dirtyFlags = 127;
		}
	}

	/**
	 * Returns the screen point of part index in the frame shown at frame, that is (x, y) plus the
	 * part's offsets, as a new array; null for an unloaded set, an empty part list or an index
	 * past the end.
	 */
	final short[] getSpritePoint(short[] out, Vector vector, int x, int y, int frame, int index) {
		if (vector.size() < 2) {
			return null;
		} else {
			short[] imageSet = (short[]) vector.elementAt(1);
			int mapped = frame % imageSet.length;
			int[] frames = this.spriteFrames[imageSet[mapped]];
			if (frames.length <= 0) {
				return null;
			} else if (index > frames.length - 1) {
				return null;
			} else {
				int dx = ((frames[index] >> 10) & 1023) - 512;
				int dy = (frames[index] & 1023) - 512;
				return new short[] { (short) (dx + x), (short) (dy + y) };
			}
		}
	}

	/**
	 * Draws text one character per part of the frame: each character sits at its part's offset,
	 * shifted left by half the text width plus 7, and uses glyph frame 11, 12 or 13 when the
	 * part's image id is 3, 4 or 5, else 7. Characters beyond the part count are not drawn.
	 */
	final void drawTextSprites(Graphics g, Vector vector, int x, int y, int index, String text, short[] clip) {
		if (vector.size() < 2) {
			return;
		}
		short[] imageSet = (short[]) vector.elementAt(1);
		int mapped = index % imageSet.length;
		int[] frames = this.spriteFrames[imageSet[mapped]];
		if (frames.length <= 0) {
			return;
		}

		for (int i = 0; i < frames.length && i < text.length(); ++i) {
			int tile = frames[i] >> 20 & 4095;
			int dx = ((frames[i] >> 10) & 1023) - 512;
			int dy = (frames[i] & 1023) - 512;
			int word = tile << 1;
			int glyphWidth = this.frameWords[word + 1] >> 12 & 4095;
			int mode = 7;
			if ((this.frameWords[word] >> 22 & 1023) == 3) {
				mode = 11;
			}
			if ((this.frameWords[word] >> 22 & 1023) == 4) {
				mode = 12;
			}
			if ((this.frameWords[word] >> 22 & 1023) == 5) {
				mode = 13;
			}

			drawGlyphs(g, x + dx - glyphWidth * text.length() / 2 - 7, y + dy, String.valueOf(text.charAt(i)), false,
					clip, mode, glyphWidth);
		}
	}

	/**
	 * Releases the map sets with mode 0, so their images go at the next reconcile, and empties the
	 * data sets so loadMapData reads them again.
	 */
	protected final void clearLists() {
		releaseSpriteGroup(this.itemSprites, 0);
		releaseSpriteGroup(this.skillSprites, 0);
		releaseSpriteGroup(this.critSprites, 0);
		releaseSpriteGroup(this.damageSprites, 0);
		releaseSpriteGroup(this.effectRingSprites, 0);

		for (int i = 0; i < this.sideQueues.length; i++) {
			releaseSpriteGroup(this.sideQueues[i], 0);
		}

		this.skillDefs.removeAllElements();
		this.unitTemplates.removeAllElements();
		this.attackDefs.removeAllElements();
		this.uiFrame.removeAllElements();
		this.recipeTable.removeAllElements();
		this.skillIcons.removeAllElements();
		this.petIcons.removeAllElements();
		this.questGoals.removeAllElements();
		this.chatIcons.removeAllElements();
	}

	/**
	 * Returns frame i's last part when it is a marker part, with bits 24 to 31 all set, else -1:
	 * (last >> 23) & 510 equals 510 exactly then.
	 */
	public final int getFrameKey(int i) {
		int last;
		return ((last = this.spriteFrames[i][this.spriteFrames[i].length - 1]) >> 23 & 510) == 510 ? last : -1;
	}

	public final int getBoxWord(int i) {
		return i >= 0 && i < this.boxWords.length ? this.boxWords[i] : 0;
	}

	/**
	 * Moves one use from the old variant image to the new one and reloads at once. showProgress is
	 * cleared so the reload shows no loading overlay.
	 */
	public final void setVariant(int idx, int variant) {
		if (this.frameVariants != null) {
			short from = this.frameVariants[idx][this.selectedVariants[idx]];
			short to = this.frameVariants[idx][variant];
			// Row 1 moving from column 0 to 12 lowers the count of its column-0 image and raises
			// the column-12 one; reselecting the current column changes nothing.
			this.tileUseCounts[from]--;
			this.tileUseCounts[to]++;
			this.selectedVariants[idx] = (short) variant;
			this.showProgress = false;
			// Mode 2 only reconciles: the new image loads, and an old one at zero is dropped.
			this.updateTileUse(null, null, 2);
			this.showProgress = true;
		}
	}

	/**
	 * Ids above 20 are WAV effects in slot id - 20; the others are MIDI music in slot 0. A failure
	 * leaves the slot as it was.
	 */
	private void loadSound(int id) {
		try {
			// Âm thanh hiệu ứng (id > 20) dùng file wav
			if (id > 20) {
				InputStream inputStream = this.getClass().getResourceAsStream("/" + id + ".wav");
				this.players[id - 20] = Manager.createPlayer(inputStream, "audio/wav");
				return;
			}

			InputStream inputStream = this.getClass().getResourceAsStream("/" + id + ".mid");
			this.players[0] = Manager.createPlayer(inputStream, "audio/midi");
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing while musicOn is false. -1 stops and closes the music; a different id replaces
	 * the player; the same id already playing only gets its volume set. Otherwise the player gets
	 * numLoops (-1 loops forever), is realized, given the volume and started.
	 */
	final void playMusic(int musicId, int numLoops) {
		if (this.musicOn) {
			try {
				if (musicId == -1) {
					if (this.players[0] != null) {
						this.players[0].stop();
						this.players[0].close();
						this.players[0] = null;
					}
					return;
				}
				if (this.players[0] == null) {
					this.loadSound(musicId);
				} else if (this.currentMusic != musicId) {
					this.players[0].deallocate();
					this.players[0].close();
					this.players[0] = null;
					this.loadSound(musicId);
				}

				if (this.players[0].getState() == Player.STARTED) {
					VolumeControl volumeControl = (VolumeControl) this.players[0].getControl("VolumeControl");
					if (volumeControl != null) {
						switch (this.musicVolume) {
						case 1:
							volumeControl.setLevel(20);
							break;
						case 2:
							volumeControl.setLevel(40);
							break;
						case 3:
							volumeControl.setLevel(60);
							break;
						case 4:
							volumeControl.setLevel(80);
							break;
						default:
							break;
						}
					}
					return;
				}
				this.currentMusic = (byte) musicId;
				this.currentLoops = (byte) numLoops;
				// The loop count is set before start.
				this.players[0].setLoopCount(numLoops);
				this.players[0].realize();
				VolumeControl volumeControl = (VolumeControl) this.players[0].getControl("VolumeControl");
				if (volumeControl != null) {
					switch (this.musicVolume) {
					case 1:
						volumeControl.setLevel(20);
						break;
					case 2:
						volumeControl.setLevel(40);
						break;
					case 3:
						volumeControl.setLevel(60);
						break;
					case 4:
						volumeControl.setLevel(80);
						break;
					default:
						break;
					}
				}

				this.players[0].prefetch();
				this.players[0].start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Code 100 resumes: the saved state and music are restored and the context is marked for
	 * redraw (dirtyFlags bit 2).
	 */
	private void resumeFromPause(int keyCode) {
		if (!firstRun) {
			this.exitRequested = true;
			MainMIDlet.exit();
		}

		if (keyCode == 100) {
			System.gc();
			// Back to the saved screen, with the same music started again.
			state = this.previousState;
			this.paused = false;
			this.playMusic(this.currentMusic, this.currentLoops);
			if (this.gameState != null) {
				if (this.gameState.dialog != null) {
					this.gameState.dialog.reset();
					this.gameState.dialog.dirty = true;
				}
				this.gameState.dirtyFlags |= 2;
			}
		}
		resetInput();
	}

	/**
	 * Walks every map file past the same fields loadMapData reads, to learn each map's group
	 * count, and gives the map group count + 1 flags set to 1. Both readers must change together
	 * if the map layout changes.
	 */
	final void initMapFlags(boolean flag) {
		if (this.sectionOffsets[5] == null) {
			return;
		}
		for (int i = 0; i < this.sectionOffsets[5].length; i++) {
			InputStream inputStream = getClass().getResourceAsStream("/resmap" + i + ".bin");
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			try {
				try {
					dataInputStream.readUTF();
					readArray(dataInputStream, 0, 2);
					readArray(dataInputStream, 0, 2);
					dataInputStream.readUTF();
					readArray(dataInputStream, 0, 0);
					readArray(dataInputStream, 0, 1);
					readArray(dataInputStream, 12, 3);
					readArray(dataInputStream, 5, 1);
					short linkCount = dataInputStream.readShort();
					if (linkCount > 0) {
						readArray(dataInputStream, linkCount << 1, 2);
					}
					for (int layer = 0; layer < 2; layer++) {
						short count = dataInputStream.readShort();
						for (int j = 0; j < count; j++) {
							dataInputStream.readShort();
						}
					}
					short groupCount = dataInputStream.readShort();
					gameState.mapFlags[i] = new byte[groupCount + 1];
					for (int j = 0; j < gameState.mapFlags[i].length; j++) {
						gameState.mapFlags[i][j] = 1;
					}
				} catch (Exception e) {
				}
				dataInputStream.close();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * The save path without a confirm: skipped on blocked maps, a message on failure and a
	 * confirmation message on success.
	 */
	public final void autoSave() {
		if (this.isSaveBlocked()) {
			return;
		}
		this.menuScreen = new MenuScreen(this.gameState);
		if (!this.menuScreen.saveSlot(this.gameState.saveIndex + 1)) {
			MessageBox.get(this.gameState).show(this.getText(4, 5), null, 2);
			this.menuScreen = null;
			return;
		}
		MenuScreen.slotNames[this.gameState.saveIndex] = this.gameState.texts[82 + this.gameState.saveIndex];
		this.menuScreen.saveGame();
		this.menuScreen = null;
		MessageBox.get(this.gameState).show("T\u1ef1 \u0111\u1ed9ng L\u01b0u d\u1eef li\u1ec7u th\u00e0nh c\u00f4ng", null,
				2);
	}

	/**
	 * Inclusive on all edges: {0, 0, 10, 10} contains (10, 10).
	 */
	static boolean inRect(int[] rect, int x, int y) {
		return x >= rect[0] && x <= rect[2] ? (y >= rect[1] && y <= rect[3] ? true : false) : false;
	}

	/**
	 * An x of -1 marks no pending touch for consumePointer.
	 */
	protected final void resetPointer() {
		this.pointerX = -1;
		this.pointerY = -1;
		this.pointerDown = 0;
	}

	// Chạm vào mũi tên cuộn ở cuối màn hình
	final void handlePointerKey(int x, int y) {
		// Tap areas for the scroll arrows just left and right of centre at the bottom; a hit
		// becomes a press and release, so pollKey reports one step. The up area works only while
		// scrolled down, the down area only before the limit.
		int midX = screenWidth / 2;
		int[] region;
		if (this.selectedIndex > 0
				&& inRect(region = new int[] { midX - 8, screenHeight - 8, midX - 1, screenHeight }, x, y)) {
			this.keyPressed(-1);
			this.keyReleased(-1);
		}

		if (this.selectedIndex + 1 < this.scrollLimit
				&& inRect(region = new int[] { midX + 1, screenHeight - 16, midX + 8, screenHeight }, x, y)) {
			this.keyPressed(-2);
			this.keyReleased(-2);
		}
	}

	/**
	 * Stores the touch for the loop. On the pause screen a tap on the two-line prompt area sets
	 * code 100, which resumeFromPause takes as resume.
	 */
	protected final void pointerPressed(int x, int y) {
		this.pointerX = (short) x;
		this.pointerY = (short) y;
		this.pointerDown = 1;
		if (state == 102) {
			int top = (screenHeight - (lineHeight << 1)) / 2;
			int[] region = new int[] { screenWidth / 2 - font.stringWidth(getLine(this.labels[4], 7)) / 2, top,
					screenWidth / 2 + font.stringWidth(getLine(this.labels[4], 7)) / 2, top + (lineHeight << 1) };
			if (inRect(region, this.pointerX, this.pointerY)) {
				this.heldKey = 100;
			}
			this.resumeFromPause(this.heldKey);
		}
	}

	protected final void pointerReleased(int x, int y) {
		this.pointerDown = 0;
	}

	/**
	 * Drags move the point only while the pointer is down.
	 */
	protected final void pointerDragged(int x, int y) {
		if (this.pointerDown <= 0) {
			return;
		}
		this.pointerX = (short) x;
		this.pointerY = (short) y;
	}

	// Trả về toạ độ chạm dạng (x << 16 | y), hoặc 0 nếu đã chuyển thành phím mềm
	protected final int consumePointer() {
		// Taps on the soft-key areas become -6 or -7 presses and are consumed: bottom corners 60
		// wide on menus, top-right 45-pixel squares in game when setFlag(0, 0, false) returns 4,
		// and none in game otherwise. Any other touch is returned, and kept for the next frame
		// while the pointer stays down.
		if (this.pointerX < 0) {
			return 0;
		}
		int left;
		int top;
		int right;
		int bottom;
		if (state == 101) {
			if (this.gameState.setFlag(0, 0, false) == 4) {
				left = screenWidth - 90;
				top = 0;
				right = screenWidth - 45;
				bottom = 45;
			} else {
				left = 0;
				top = 0;
				right = 0;
				bottom = 0;
			}
		} else if (state == 106) {
			left = 0;
			top = screenHeight - 35;
			right = 60;
			bottom = screenHeight;
		} else {
			left = 0;
			top = screenHeight - 40;
			right = 60;
			bottom = screenHeight;
		}

		if (inRect(new int[] { left, top, right, bottom }, this.pointerX, this.pointerY)) {
			this.keyPressed(-6);
			this.resetPointer();
			return 0;
		}

		if (state == 101) {
			if (this.gameState.setFlag(0, 0, false) == 4) {
				left = screenWidth - 45;
				top = 0;
				right = screenWidth;
				bottom = 45;
			} else {
				left = 0;
				top = 0;
				right = 0;
				bottom = 0;
			}
		} else if (state == 106) {
			left = screenWidth - 60;
			top = screenHeight - 35;
			right = screenWidth;
			bottom = screenHeight;
		} else {
			left = screenWidth - 60;
			top = screenHeight - 40;
			right = screenWidth;
			bottom = screenHeight;
		}

		if (inRect(new int[] { left, top, right, bottom }, this.pointerX, this.pointerY)) {
			this.keyPressed(-7);
			this.resetPointer();
			return 0;
		}

		// Callers split this with >> 16 and & 0xffff.
		int packed = this.pointerX << 16 | this.pointerY;
		if (this.pointerDown <= 0) {
			this.resetPointer();
		}

		return packed;
	}

	/**
	 * Returns the code of the first active zone containing the point, in slot order, or 0.
	 */
	final int findButton(int x, int y) {
		int[] rect = new int[4];

		for (int i = 0; i < this.hitRects.length; ++i) {
			if (this.hitRects[i][4] != 0) {
				rect[0] = this.hitRects[i][0];
				rect[1] = this.hitRects[i][1];
				rect[2] = this.hitRects[i][2];
				rect[3] = this.hitRects[i][3];
				if (inRect(rect, x, y)) {
					return this.hitRects[i][4];
				}
			}
		}

		return 0;
	}

	final void clearButtons() {
		for (int i = 0; i < this.hitRects.length; ++i) {
			this.hitRects[i][4] = 0;
		}
	}

	/**
	 * Stores width and height as right and bottom edges; an action of 0 leaves the slot inactive.
	 */
	final void setButton(int index, int x, int y, int w, int h, int action) {
		this.hitRects[index][0] = x;
		this.hitRects[index][1] = y;
		this.hitRects[index][2] = x + w;
		this.hitRects[index][3] = y + h;
		this.hitRects[index][4] = action;
	}

	/**
	 * Returns the row-major index of the cell containing the point, or -1. Cells are tested
	 * inclusively, so with rows 60 high from y 60 a tap at y 120 falls in row 0.
	 */
	static int findCell(int x, int y, int rows, int cols, int left, int top, int cellW, int cellH, int padX,
			int padY) {
		int[] rect = new int[4];

		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < cols; ++col) {
				rect[0] = left + col * cellW;
				rect[1] = top + row * cellH;
				rect[2] = rect[0] + cellW;
				rect[3] = rect[1] + cellH;
				if (inRect(rect, x, y)) {
					return row * cols + col;
				}
			}
		}

		return -1;
	}

	// The screens call some methods above under other names. Each of these forwards to one.
	final void drawSpriteSequence(Graphics g, Vector vector, int x, int y, int frame, int part, short[] clip) { this.drawVectorSprite(g, vector, x, y, frame, part, clip); }
	final void drawFrame(Graphics g, Vector vector, int x, int y, int frame, int part, short[] clip) { this.drawVectorSprite(g, vector, x, y, frame, part, clip); }
	final void drawSprite(Graphics g, Vector vector, int x, int y, int frame, int part, short[] clip) { this.drawVectorSprite(g, vector, x, y, frame, part, clip); }
	final void drawPart(Graphics g, Vector vector, int x, int y, int frame, int part, short[] clip) { this.drawVectorSprite(g, vector, x, y, frame, part, clip); }
	final void drawIcon(Graphics g, Vector vector, int x, int y, int frame, int part, short[] clip) { this.drawVectorSprite(g, vector, x, y, frame, part, clip); }
	final void drawFrame(Graphics g, short[] sequence, int x, int y, int frame, int part, short[] clip) { this.drawSpriteSequence(g, sequence, x, y, frame, part, clip); }
	final void drawSprite(Graphics g, short[] sequence, int x, int y, int frame, int part, short[] clip) { this.drawSpriteSequence(g, sequence, x, y, frame, part, clip); }
	final void drawSprite(Graphics g, Vector vector, int x, int y, int index, String text, short[] clip) { this.drawTextSprites(g, vector, x, y, index, text, clip); }
	final void drawFrame(Graphics g, int x, int y, int w, int h, int color, int stepX, int stepY, int fill, int fillFrame, int borderFrame) { this.drawPanel(g, x, y, w, h, color, stepX, stepY, fill, fillFrame, borderFrame); }
	final void drawText(Graphics g, int x, int y, String s, boolean flag, short[] clip, int frame, int advance) { this.drawGlyphs(g, x, y, s, flag, clip, frame, advance); }

	final short[] getFrame(short[] out, Vector vector, int x, int y, int frame, int index) { return this.getSpritePoint(out, vector, x, y, frame, index); }
	final short[] getSlotPosition(short[] out, Vector vector, int x, int y, int frame, int index) { return this.getSpritePoint(out, vector, x, y, frame, index); }
	final void setAvatarPart(int idx, int variant) { this.setVariant(idx, variant); }
	final void setPart(int idx, int variant) { this.setVariant(idx, variant); }

	static int lookup(Vector vector, int groupIndex, int valueIndex, int field, String[] out, boolean useLabel) { return readVectorValue(vector, groupIndex, valueIndex, field, out, useLabel); }
	static int readTableValue(Vector vector, int groupIndex, int valueIndex, int field, String[] out, boolean useLabel) { return readVectorValue(vector, groupIndex, valueIndex, field, out, useLabel); }
	static int lookupStat(Vector vector, int groupIndex, int valueIndex, int field, String[] out, boolean useLabel) { return readVectorValue(vector, groupIndex, valueIndex, field, out, useLabel); }
	static String[] split(String input, char delimiter) { return splitString(input, delimiter); }
	static int cycle(int index, int count, int keyCode, int mode) { return wrapCursor(index, count, keyCode, mode); }
	static int cycleIndex(int index, int count, int keyCode, int mode) { return wrapCursor(index, count, keyCode, mode); }
	static boolean contains(int[] rect, int x, int y) { return inRect(rect, x, y); }
	static int gridHit(int x, int y, int rows, int cols, int left, int top, int cellW, int cellH, int padX, int padY) { return findCell(x, y, rows, cols, left, top, cellW, cellH, padX, padY); }
	static int gridIndexAt(int x, int y, int rows, int cols, int left, int top, int cellW, int cellH, int padX, int padY) { return findCell(x, y, rows, cols, left, top, cellW, cellH, padX, padY); }

	final void addTouchZone(int index, int x, int y, int w, int h, int action) { this.setButton(index, x, y, w, h, action); }
	final void addRegion(int index, int x, int y, int w, int h, int action) { this.setButton(index, x, y, w, h, action); }
	final void addButton(int index, int x, int y, int w, int h, int action) { this.setButton(index, x, y, w, h, action); }
	final int findTouchKey(int x, int y) { return this.findButton(x, y); }
	final int hitTest(int x, int y) { return this.findButton(x, y); }
	final int hitRegion(int x, int y) { return this.findButton(x, y); }
	final int pollAction(int x, int y) { return this.findButton(x, y); }
	// The store saves with this right after gold, items or materials change.
	final void onPurchase() { this.autoSave(); }
}
