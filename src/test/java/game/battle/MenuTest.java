package game.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game menu, part 1 (issue 7): the page ring, attributes, equipment and bag, system menu. */
public class MenuTest {

	static GameContext world;
	static CombatScreen hero;

	@BeforeClass
	public static void start() {
		FieldTest.start();
		world = FieldTest.world;
	}

	/** A new game whose hero holds the smith's gift (MakeData: equipment rows 0-9, consumables 8-13). */
	static void newGameWithGear() {
		hero = FieldTest.newGame();
		// hideNotify stops frames, so the grants below show no popups. The -5 tap after them
		// resumes play, and state 101 confirms it.
		Host.screen.hideNotify();
		for (int i = 0; i <= 9; i++) {
			hero.grantReward(i, 0, 1, false);
		}
		int[] counts = { 3, 3, 2, 5, 2, 2 };
		for (int i = 0; i < counts.length; i++) {
			// Kind 6 grants consumables 8-13 with the counts above; kind 0 above grants equipment
			// rows 0-9.
			hero.grantReward(8 + i, 6, counts[i], false);
		}
		Host.key(-5);
		assertTrue(Host.waitState(101));
	}

	/** Opens the game menu (its first page), then goes right to page. */
	static InventoryMenu openPage(int page) throws Exception {
		// Resets the page the menu opens on; otherwise it would reopen where the previous test
		// left it.
		InventoryMenu.dragIndex = 0; // as the menu was closed last (newGame leaves through a game over)
		FieldTest.hold(-6, () -> world.menu != null);
		for (int i = 0; i < page; i++) {
			Host.key(-4);
		}
		return world.menu;
	}

	/** Taps the screen at x, y. */
	static void tap(int x, int y) {
		Host.screen.pointerPressed(x, y);
		Host.screen.pointerReleased(x, y);
		GameScreen.sleepMs(150);
	}

	/** Waits for a dialog, returns its text, answers it with key and waits until it is gone or the next one shows. */
	static String answer(int key) throws Exception {
		assertTrue(Host.waitDialog());
		java.lang.reflect.Field field = MessageBox.class.getDeclaredField("lines");
		field.setAccessible(true);
		Object lines = field.get(MessageBox.active);
		Host.key(key);
		// Waits until the dialog closes or a different lines array appears, so chained dialogs are
		// each read once.
		FieldTest.waitFor(() -> MessageBox.active == null || field.get(MessageBox.active) != lines);
		return String.join(" ", (String[]) lines);
	}

	@Test
	public void thePageRingGoesRoundTheSevenPagesAndClosesToTheField() throws Exception {
		hero = FieldTest.newGame();
		assertTrue(openPage(0) instanceof HelpPanel);
		// The order reached by pressing -4 from page 0; the last step wraps back to HelpPanel.
		Class<?>[] ring = { EquipScreen.class, SkillMenuScreen.class, UpgradeScreen.class, QuestScreen.class,
				SpiritPanel.class, OptionList.class, HelpPanel.class };
		for (Class<?> page : ring) {
			Host.key(-4);
			assertEquals(page, world.menu.getClass());
		}
		// -3 from page 0 wraps to the last page.
		Host.key(-3); // back round: page 6
		assertTrue(world.menu instanceof OptionList);
		tap(206, 22); // the icon of page 1
		assertTrue(world.menu instanceof EquipScreen);
		tap(600, 20); // the close corner
		assertNull(world.menu);
		assertEquals(101, GameScreen.state);
		short x = hero.state[0];
		FieldTest.hold(-4, () -> hero.state[0] != x); // the hero takes the keys again
		assertEquals(x + 1, hero.state[0]);
	}

	@Test
	public void attributePointsRaiseTheFourStats() throws Exception {
		hero = FieldTest.newGame();
		// Exactly the bar's maximum gives one level-up, so four points.
		hero.gainExperience(hero.expBar[1], true); // a level-up grants four points
		openPage(0);
		short[] before = { hero.stats[7], hero.stats[8], hero.stats[9], hero.stats[24] };
		int maxHp = hero.attrsHealth[1];
		int maxMp = hero.stats[6];
		// Each row is confirmed once, then the cursor moves down to the next row.
		Host.key(-5); // into the four rows
		for (int row = 0; row < 4; row++) {
			Host.key(-5);
			Host.key(-2);
		}
		Host.key(-5); // no point left
		java.lang.reflect.Field help = HelpPanel.class.getDeclaredField("wrappedLines");
		help.setAccessible(true);
		assertEquals(GameScreen.splitString(world.texts[17], '\n')[3], ((String[]) help.get(world.menu))[0]);
		assertEquals(0, hero.points);
		assertEquals(before[0] + 1, hero.stats[7]);
		assertEquals(before[1] + 1, hero.stats[8]);
		assertEquals(before[2] + 1, hero.stats[9]);
		assertEquals(before[3] + 1, hero.stats[24]);
		// The four points together raise maximum health and stats[6] by 10 each.
		assertEquals(maxHp + 10, hero.attrsHealth[1]);
		assertEquals(maxMp + 10, hero.stats[6]);
		assertEquals(1, hero.spentPoints[3]);
	}

	/** Equipment and bag page, focus on the bag of the weapon slot. */
	static EquipScreen openBag() throws Exception {
		EquipScreen page = (EquipScreen) openPage(1);
		Host.key(-5);
		Host.key(-2);
		return page;
	}

	@Test
	public void equippingSwapsPiecesAfterAPreviewAndChecksTheClass() throws Exception {
		newGameWithGear();
		EquipScreen page = openBag();
		assertEquals(10, page.attackDelta); // the wooden sword over an empty hand
		Host.key(-5);
		Host.key(-5); // option 0: equip
		assertEquals(world.texts[102] + "Ki\u1ebfm g\u1ed7", answer(-5));
		assertEquals(10, hero.stats[23]);
		assertEquals(1, hero.stats[15]);
		// The preview is recomputed a frame after an equip, so it is read after a short wait.
		GameScreen.sleepMs(100);
		assertEquals(10, page.attackDelta); // the iron sword over the wooden one
		assertEquals(3, page.critDelta);
		Host.key(-5);
		Host.key(-5);
		answer(-5);
		assertEquals(20, hero.stats[23]);
		assertEquals(3, hero.buffTimers[1]);
		// The worn wooden sword returns to the bag, after the staff.
		assertEquals(2, page.bagEntries[0][0]); // then the staff, then the wooden sword
		assertEquals(0, page.bagEntries[1][0]);
		GameScreen.sleepMs(100);
		assertEquals(0, page.attackDelta); // Eileen's staff: Midior sees no preview
		Host.key(-5);
		Host.key(-5);
		// A refused equip leaves the worn piece and its attack as they were.
		assertEquals("Tr\u01b0\u1edbc m\u1eb7t ch\u1ee9c nghi\u1ec7p kh\u00f4ng th\u1ec3 trang b\u1ecb", answer(-5));
		assertEquals(2, hero.stats[15]);
		assertEquals(20, hero.stats[23]);
	}

	@Test
	public void theIronSetAddsItsAccuracyOnlyWithBothPiecesWorn() throws Exception {
		hero = FieldTest.newGame();
		Host.screen.hideNotify();
		for (int item : new int[] { 10, 11, 4 }) { // the iron helmet and boots, the leather helmet
			hero.grantReward(item, 0, 1, false);
		}
		Host.key(-5);
		assertTrue(Host.waitState(101));
		EquipScreen page = openBag();
		int hit = hero.buffTimers[0];
		for (int k = 0; k < 2; k++) { // two slots on: the helmets (the iron one first), then the boots
			// Each 51 moves one slot on and each 49 one slot back.
			Host.key(51);
			Host.key(51);
			Host.key(-5);
			Host.key(-5);
			answer(-5);
		}
		// The set's +10 hit shows only once both iron pieces are worn.
		assertEquals(hit + 10, hero.buffTimers[0]);
		Host.key(49);
		Host.key(49); // back to the helmets: the leather one takes the iron one's place
		assertEquals(4, page.bagEntries[0][0]);
		Host.key(-5);
		Host.key(-5);
		answer(-5);
		assertEquals(5, hero.stats[17]);
		// Replacing the iron helmet removes the set bonus again.
		assertEquals(hit, hero.buffTimers[0]);
	}

	@Test
	public void theSystemMenuRowsOpenTheirScreens() throws Exception {
		hero = FieldTest.newGame();
		openPage(0);
		Host.key(-3);
		Host.key(-5); // into the rows
		Host.key(-5); // save
		answer(-5);
		assertEquals(world.texts[82], MenuScreen.slotNames[0]);
		Host.key(-2);
		Host.key(-5); // load
		assertTrue(Host.waitState(103));
		Host.key(-7);
		assertTrue(Host.waitState(101));
		Host.key(-2);
		Host.key(-5); // options
		assertTrue(Host.waitState(2));
		Host.key(-7);
		assertTrue(Host.waitState(101));
		Host.key(-2);
		Host.key(-5); // help
		assertTrue(Host.waitState(3));
		Host.key(-7);
		assertTrue(Host.waitState(101));
		assertTrue(world.menu instanceof OptionList);
	}

	@Test
	public void potionsAndLuckyBagsAreUsedAndItemsDiscardedAfterAsking() throws Exception {
		newGameWithGear();
		EquipScreen page = openBag();
		// From slot 0, 49 wraps round to the last slot.
		Host.key(49); // the last slot: the bag of stacks (potions first, lucky bags last)
		hero.attrsHealth[0] = 10;
		Host.key(-5);
		Host.key(-5); // use
		// One potion restores 50: 10 becomes 60, and the stack drops by one.
		assertEquals(60, hero.attrsHealth[0]);
		assertEquals(9, hero.inventory[0][2]);
		hero.attrsHealth[0] = hero.attrsHealth[1];
		Host.key(-5);
		Host.key(-5);
		assertTrue(answer(-5).startsWith("M\u00e3n Huy\u1ebft"));
		// At full health the potion is refused and not spent.
		assertEquals(9, hero.inventory[0][2]);
		int gold = hero.gold;
		Host.key(-2);
		Host.key(-4);
		Host.key(-4); // cell 7: a lucky bag
		Host.key(-5);
		Host.key(-5);
		assertTrue(answer(-5).startsWith("Ch\u00fac m\u1eebng ng\u01b0\u01a1i \u0111\u00e3 l\u1ea5y \u0111\u01b0\u1ee3c"));
		assertEquals(1, hero.inventory[13][2]);
		assertTrue(hero.inventory[0][2] > 9 && hero.gold >= gold + 80);
		Host.key(-1);
		Host.key(-3);
		Host.key(-3);
		Host.key(-3);
		Host.key(-3); // cell 3: the jade gems (options: details, discard)
		Host.key(-5);
		Host.key(-2);
		Host.key(-5);
		assertEquals(world.texts[91], answer(-7)); // keep them
		assertEquals(3, hero.inventory[9][2]);
		// Declining the discard leaves the options open, so this -5 picks discard again.
		Host.key(-5); // the options are still open
		answer(-5);
		assertEquals(0, hero.inventory[9][2]);
		Host.key(-5);
		Host.key(-5); // details of the stack now in cell 3
		// Cell 3 now holds the next stack, so details open for that stack.
		assertEquals(2, page.subMenu);
	}

	@Test
	public void theWornSwordIsSocketedAndEnchanted() throws Exception {
		newGameWithGear();
		EquipScreen page = openBag();
		Host.key(-5);
		Host.key(-5);
		answer(-5); // the wooden sword is worn
		Host.key(-1); // up to the worn pieces
		Host.key(-5); // options: refine, socket, enchant, details
		Host.key(-2);
		Host.key(-5); // sockets
		assertEquals(3, page.subMenu);
		Host.key(-5); // socket 1: the gems
		Host.key(-5); // a ruby
		assertEquals(9, hero.equipSlots[0][5]);
		assertEquals(7, hero.stats[7]);
		assertEquals(2, hero.inventory[8][2]);
		Host.key(-5);
		Host.key(-2);
		Host.key(-2);
		Host.key(-5); // enchant
		assertEquals(4, page.subMenu);
		Host.key(-5);
		Host.key(-5); // the enchant stone
		assertEquals(11, hero.equipSlots[0][4]);
		assertEquals(1, hero.inventory[10][2]);
	}

	@Test
	public void thePreviewShowsEachStatTheCandidateChanges() throws Exception {
		newGameWithGear();
		EquipScreen page = openBag();
		Host.key(-4);
		Host.key(-5);
		Host.key(-5);
		answer(-5); // the iron sword is worn
		Host.key(-3); // the wooden sword: less attack and crit (drawn in the second colour)
		assertEquals(-10, page.attackDelta);
		assertEquals(-3, page.critDelta);
		// Slots 1-7 (bag cell 0 each): attack, defence, hit, dodge, counter.
		int[][] deltas = { { 0, 5, 0, 0, 0 }, { 0, 3, 0, 0, 0 }, { 0, 3, 0, 0, 0 }, { 0, 2, 0, 2, 0 },
				{ 0, 0, 2, 0, 0 }, { 0, 0, 0, 0, 2 }, { 2, 1, 0, 0, 0 } };
		for (int[] d : deltas) {
			Host.key(51);
			GameScreen.sleepMs(100); // as after an equip, the preview follows a frame later
			assertArrayEquals(d, new int[] { page.attackDelta, page.defenseDelta, page.hitDelta, page.dodgeDelta,
					page.counterDelta });
		}
	}

	@Test
	public void refiningFollowsTheChanceTableUpToLevelNineAndKeepsTheStatsWhenSwapped() throws Exception {
		newGameWithGear();
		openBag();
		Host.key(-5);
		Host.key(-5);
		answer(-5); // the wooden sword: attack 10, refine step 1
		Host.key(-1);
		// Code 0 leaves the cursor on the first stone; -2 moves it to the second, sure stone.
		for (int stone = 0; stone < 2; stone++) { // a stone at level 0 (chance 10000 of 10000), then a sure one
			Host.key(-5);
			Host.key(-5);
			Host.key(stone == 0 ? 0 : -2);
			Host.key(-5);
			answer(-5);
			assertEquals("Tinh luy\u1ec7n th\u00e0nh c\u00f4ng", answer(-5));
		}
		assertEquals(2, hero.equipSlots[0][8]);
		// Levels 1 and 2 add 3 × 1 and 3 × 2 on top of the base 10, giving 19.
		assertEquals(10 + 3 * (1 + 2), hero.stats[23]);
		// At level 8 the chance is 1 in 10000, so the refine is expected to fail and keep the
		// level.
		hero.equipSlots[0][8] = 8; // chance 1 of 10000
		Host.key(-5);
		Host.key(-5);
		Host.key(-5);
		answer(-5);
		assertEquals("Tinh luy\u1ec7n th\u1ea5t b\u1ea1i", answer(-5));
		assertEquals(8, hero.equipSlots[0][8]);
		assertEquals(3, hero.inventory[11][2]);
		hero.equipSlots[0][8] = 9;
		Host.key(-5);
		Host.key(-5);
		// At level 9 the refine is refused before any stone is asked for.
		assertEquals("Tinh luy\u1ec7n \u0111\u00e3 \u0111\u1ea1t cao c\u1ea5p nh\u1ea5t", answer(-5));
		// Back to +2, so wearing this sword again gives 19 rather than 20.
		hero.equipSlots[0][8] = 2;
		Host.key(-7);
		Host.key(-2);
		Host.key(-5);
		Host.key(-5);
		answer(-5); // the iron sword: the +2 sword takes all its attack back with it
		assertEquals(20, hero.stats[23]);
		Host.key(-4);
		Host.key(-5);
		Host.key(-5);
		answer(-5);
		assertEquals(19, hero.stats[23]);
	}

	@Test
	public void theRefineListScrollsToShowTheChosenStonePastTheFourthRow() throws Exception {
		newGameWithGear();
		for (int row = 0; row < 3; row++) { // three more stacks of the refine kind: five rows in the list
			// Kind 13 makes each row a refine stone; with the two given ones the list has five
			// rows.
			hero.inventory[row][0] = (short) row;
			hero.inventory[row][2] = 1;
			hero.inventory[row][3] = 13;
		}
		openBag();
		Host.key(-5);
		Host.key(-5);
		answer(-5); // the wooden sword is worn
		Host.key(-1);
		Host.key(-5);
		Host.key(-5); // refine: the list of stones
		for (int i = 0; i < 4; i++) {
			Host.key(-2);
		}
		java.lang.reflect.Field scroll = EquipScreen.class.getDeclaredField("listScroll");
		scroll.setAccessible(true);
		// Four rows fit, so choosing the fifth scrolls by one.
		assertEquals(1, scroll.getInt(world.menu)); // rows 1-4 are shown, the chosen fifth one last
	}

	@Test
	public void onlyPiecesWithSocketsTakeGemsAndOnlyTheWeaponIsEnchanted() throws Exception {
		newGameWithGear();
		EquipScreen page = openBag();
		// Options: 0 equip, 4 refine, 5 socket, 6 enchant, 10 details, 11 discard.
		byte[][] options = { { 0, 4, 5, 6, 10, 11 }, { 0, 4, 5, 10, 11 }, { 0, 4, 10, 11 }, { 0, 4, 10, 11 },
				{ 0, 4, 10, 11 }, { 0, 10, 11 } };
		for (byte[] o : options) {
			Host.key(-5);
			// Each slot's option list in turn, from the weapon to the necklace.
			assertArrayEquals(o, page.menuOptions);
			Host.key(-7);
			Host.key(51);
		}
		Host.key(-5);
		Host.key(-5);
		answer(-5); // the necklace, worn: details only
		Host.key(-1);
		Host.key(-5);
		assertArrayEquals(new byte[] { 10 }, page.menuOptions);
		Host.key(-7);
		for (int i = 0; i < 6; i++) {
			Host.key(49);
		}
		Host.key(-2);
		Host.key(-5);
		Host.key(-5);
		answer(-5); // the wooden sword, worn: two sockets
		Host.key(-1);
		Host.key(-5);
		Host.key(-2);
		Host.key(-5);
		for (int i = 0; i < 3; i++) {
			Host.key(-2);
		}
		// Three downs over two sockets stop at the last index, 1.
		assertEquals(1, page.socketCursor);
	}

	/**
	 * Static so the menu built on the game thread can hand its result back to the test.
	 */
	static boolean added;

	@Test
	public void aFullBagOrStackRefusesMoreWithAMessage() throws Exception {
		newGameWithGear();
		Host.screen.hideNotify();
		// Grants leather helmets until the bag refuses, leaving it full.
		while (hero.grantReward(4, 0, 1, false)) {
		}
		hero.inventory[0][2] = 98;
		Host.key(-5);
		assertTrue(Host.waitState(101));
		assertEquals(hero.maxActive, hero.activeCount);
		short[][] items = { { 5, 0, 1, 4, 0, 0, 0, 0, 0, 0, 6, 7 }, { 0, 1, 5, 9, 0, 0, 0, 0, 0, 0, 20, 0 } };
		String[] refusals = { world.texts[39], world.texts[40] };
		for (int i = 0; i < 2; i++) {
			short[] item = items[i];
			// This menu closes itself on its first input, so tryAddItem runs once, on the game
			// thread, for each item.
			world.menu = new InventoryMenu(world) { // runs on the game thread, as the pages do
				void handleInput(int key, int pointer) {
					world.menu = null;
					added = tryAddItem(item, 1);
				}
			};
			assertEquals(refusals[i], answer(-5));
			assertFalse(added);
		}
		assertEquals(99, hero.inventory[0][2]);
	}
}
