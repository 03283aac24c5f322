package game.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppInfo;

/** The NPC shop, its list and arena, the warehouse and the paid store (issue 9), in the running game. */
public class ShopTest {

	static GameContext world;

	@BeforeClass
	public static void start() {
		FieldTest.start();
		world = FieldTest.world;
	}

	/** No dialog is left open for the next test, even by a failed one. */
	@After
	public void closeDialogs() {
		// At most five taps, so a dialog that keeps reopening cannot hang the teardown.
		for (int i = 0; i < 5 && MessageBox.active != null; i++) {
			Host.key(-6);
		}
	}

	/** A new game, the hero walked to column x of his row (12) and to row y + 1 or y - 1, then talking to the NPC at x, y. */
	static CombatScreen talkTo(final int x, final int y) throws Exception {
		final CombatScreen hero = FieldTest.newGame();
		Host.key(-4);
		FieldTest.hold(-4, () -> hero.state[0] == x);
		// Rows below 12 are reached with -2, others with -1; the hero stops one row short, and one
		// more tap toward the NPC comes before -5 talks.
		int toward = y > 12 ? -2 : -1;
		Host.key(toward);
		FieldTest.hold(toward, () -> Math.abs(hero.state[1] - y) == 1);
		Host.key(toward);
		Host.key(-5);
		FieldTest.answer(-6); // the NPC's words, then its screen
		FieldTest.waitFor(() -> world.menu != null);
		return hero;
	}

	/** Taps key until done() holds: a key tapped while the game saves is dropped. */
	static void press(int key, Callable<Boolean> done) throws Exception {
		// done is checked before each tap, so none is sent once it holds; at most ten taps.
		for (int i = 0; i < 10 && !done.call(); i++) {
			Host.key(key);
		}
	}

	/** Waits for a dialog, checks that its text starts with text and closes it. */
	static void expect(String text) throws Exception {
		assertTrue(Host.waitDialog());
		// lines is private in MessageBox, so it is read by reflection; only the first line is
		// compared.
		Field lines = MessageBox.class.getDeclaredField("lines");
		lines.setAccessible(true);
		String shown = ((String[]) lines.get(MessageBox.active))[0];
		assertTrue(shown, shown.startsWith(text));
		Host.key(-6);
	}

	@Test
	public void theMerchantSellsAtTheCardPriceByPieceOrStackAndBuysForATenth() throws Exception {
		CombatScreen hero = talkTo(10, 8);
		ChallengeScreen shop = (ChallengeScreen) world.menu;
		assertEquals(0, shop.activeMode);
		Host.key(-5); // buy
		assertEquals(2, shop.activeMode);
		// A fourth column under 9 is taken as a single piece, 9 or more as a stack; the gem search
		// below uses the same rule.
		assertTrue(shop.entries[0][3] < 9); // a single piece (a sword)
		int price = shop.priceOf(shop.entries[0], 0);
		// One piece and half another, less 1. With price 100: 149 gold, 49 left after the buy, one
		// short of the halved price 50.
		hero.gold = price + price / 2 - 1;
		Host.key(-5);
		expect("Th\u00e0nh c\u00f4ng mua s\u1eafm");
		assertEquals(price / 2 - 1, hero.gold);
		assertEquals(1, hero.equipBag.size());
		Host.key(-5);
		expect(world.texts[85]); // not enough gold
		// Cleared in finally so the card does not carry into later tests.
		Host.screen.saveSlotsB[0] = 1; // the discount card halves the price
		try {
			hero.gold++;
			Host.key(-5);
			expect("Th\u00e0nh c\u00f4ng mua s\u1eafm");
			assertEquals(0, hero.gold);
		} finally {
			Host.screen.saveSlotsB[0] = 0;
		}
		int stack = 0;
		while (shop.entries[stack][3] < 9) {
			stack++;
		}
		shop.scrollX = (short) stack; // a gem, which stacks
		int id = shop.entries[stack][0];
		int gem = shop.priceOf(shop.entries[stack], 0);
		// 97 owned leaves room for 2, so the quantity runs 1 to 2 and wraps.
		hero.inventory[id][2] = 97;
		Host.key(-5);
		assertEquals(1, shop.pendingAction); // the quantity: 1 up to 99 less those owned
		Host.key(-3);
		assertEquals(1, shop.pageIndex); // wraps to 2
		Host.key(-4);
		assertEquals(0, shop.pageIndex);
		Host.key(-4);
		// The quantity is 2 here, after -4 wrapped it from 1; one gold short of two gems, so
		// nothing is bought.
		hero.gold = 2 * gem - 1;
		Host.key(-5);
		expect(world.texts[85]);
		assertEquals(97, hero.inventory[id][2]);
		// Choosing the gem again restarts the quantity at 1; -4 takes it to 2, or the total would
		// stop at 98.
		Host.key(-5);
		Host.key(-4);
		hero.gold = 2 * gem;
		Host.key(-5);
		expect("Th\u00e0nh c\u00f4ng mua s\u1eafm");
		assertEquals(99, hero.inventory[id][2]);
		assertEquals(0, hero.gold);
		Host.key(-7);
		assertEquals(0, shop.activeMode);
		Host.key(-2);
		Host.key(-5); // sell: the swords first, then the stacks
		assertEquals(3, shop.activeMode);
		Host.key(-5);
		// Selling pays a tenth of the price, rounded down, with the amount appended to texts[86].
		expect(world.texts[86] + price / 10);
		assertEquals(price / 10, hero.gold);
		assertEquals(1, hero.equipBag.size());
		// Searched from the end, since the stacks follow the pieces in the sell list.
		shop.scrollX = (short) (shop.entries.length - 1);
		while (shop.entries[shop.scrollX][0] != id) {
			shop.scrollX--;
		}
		Host.key(-5);
		Host.key(-3); // at most the 99 owned
		// From 1, -3 wraps to the most that can be sold, the 99 owned.
		assertEquals(98, shop.pageIndex);
		Host.key(-5);
		// Divided per gem, then times 99. A gem of 25 pays 2 each, 198 in all, not 247.
		expect(world.texts[86] + gem / 10 * 99);
		assertEquals(price / 10 + gem / 10 * 99, hero.gold);
		assertEquals(0, hero.inventory[id][2]);
	}

	@Test
	public void theScribesListOnlyShows() throws Exception {
		talkTo(16, 13);
		ChallengeScreen list = (ChallengeScreen) world.menu;
		assertEquals(1, list.activeMode);
		Host.key(-5);
		assertEquals(4, list.activeMode);
		Host.key(-5);
		assertEquals(4, list.activeMode);
		Host.key(-7);
		assertEquals(1, list.activeMode);
		Host.key(-7);
		assertEquals(null, world.menu);
	}

	@Test
	public void anArenaFightIsPaidFirstLoggedLineByLineAndRewardedWhenWon() throws Exception {
		CombatScreen hero = talkTo(12, 13);
		ChallengeScreen arena = (ChallengeScreen) world.menu;
		assertEquals(5, arena.activeMode);
		hero.gold = 10;
		Host.key(-5); // the wolf: 10 gold, 20 HP, attack 8; a prize of 80-120 gold
		assertEquals(6, arena.activeMode);
		assertEquals(0, hero.gold);
		// Two rows per log line; the second row's first int is the reveal counter.
		int lines = world.challengeRows.size() / 2;
		int blow = Math.max(1, hero.attrs[23] + hero.attrs[8]);
		// One line per hero blow and one per wolf reply between blows, plus two. With a blow of 7:
		// 3 blows, 2 + 6 - 1 = 7 lines.
		assertEquals(2 + (20 + blow - 1) / blow * 2 - 1, lines);
		// A counter still under 10 per remaining line shows the log is being revealed, not drawn
		// whole.
		assertTrue(((int[]) world.challengeRows.elementAt(1))[0] < 10 * (lines - 1)); // still revealing
		expect("Khi\u00eau chi\u1ebfn th\u00e0nh c\u00f4ng");
		assertEquals(5, arena.activeMode);
		assertTrue(hero.gold >= 80 && hero.gold <= 120);
		hero.gold = 500;
		arena.scrollX = 5; // the dragon: 500 gold, 300 HP, attack 40
		Host.key(-5);
		Host.key(-7); // skips the log
		expect("Khi\u00eau chi\u1ebfn th\u1ea5t b\u1ea1i");
		assertEquals(0, hero.gold);
		assertEquals(0, hero.equipBag.size());
	}

	@Test
	public void aKeyOnTheFrameTheArenaLogEndsOnlyClosesTheFight() throws Exception {
		CombatScreen hero = talkTo(12, 13);
		ChallengeScreen arena = (ChallengeScreen) world.menu;
		hero.gold = 10;
		Host.key(-5); // the wolf
		hero.gold = 10; // enough for a second fight
		// This menu runs for one frame on the game thread: it reveals every log line, puts the
		// arena back and sends fire, so fire is read on the very frame the log ends.
		world.menu = new InventoryMenu(world) { // runs on the game thread, as the pages do
			void handleInput(int key, int pointer) {
				for (int i = 1; i < world.challengeRows.size(); i += 2) {
					((int[]) world.challengeRows.elementAt(i))[0] += 100000; // the whole log is drawn
				}
				world.menu = arena;
				Host.screen.keyPressed(-5); // fire, read on the next frame, as the log ends
				Host.screen.keyReleased(-5);
			}
		};
		expect("Khi\u00eau chi\u1ebfn th\u00e0nh c\u00f4ng");
		GameScreen.sleepMs(200);
		assertEquals(5, arena.activeMode);
		// 90 to 130 is the 10 kept plus one prize of 80 to 120; a second fight would have cost the
		// 10.
		assertTrue(String.valueOf(hero.gold), hero.gold >= 90 && hero.gold <= 130);
	}

	@Test
	public void tapsOnTheScribesTwoRowMenuHitTheRowsAndButtonsAsDrawn() throws Exception {
		talkTo(16, 13);
		ChallengeScreen list = (ChallengeScreen) world.menu;
		// These sizes mirror the drawn menu; if the layout changes, the taps miss.
		int menuX = (GameScreen.screenWidth - 106) / 2;
		int menuY = (GameScreen.screenHeight - 2 * 30 - 12) / 2; // two 30-pixel rows, centred
		MenuTest.tap(GameScreen.screenWidth / 2, menuY + 8 + 20); // the highlighted first row: chosen
		assertEquals(4, list.activeMode);
		Host.key(-7);
		MenuTest.tap(GameScreen.screenWidth / 2, menuY + 8 + 30 + 20); // the second row
		assertEquals(1, list.scrollX);
		MenuTest.tap(GameScreen.screenWidth - menuX - 20, GameScreen.screenHeight - menuY + 8); // the right arrow
		assertEquals(null, world.menu);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theWarehouseStoresAndReturnsPiecesAndExpandsForGold() throws Exception {
		CombatScreen hero = talkTo(8, 13);
		WarehouseScreen store = (WarehouseScreen) world.menu;
		// Emptied first, so the store holds only what this test puts in it.
		hero.equipStore.removeAllElements();
		hero.grantReward(0, 0, 1, false);
		hero.grantReward(1, 0, 1, false);
		store.buildEntries(2, 10);
		Host.key(-5); // the bag
		Host.key(-5); // its first piece: deposit, details
		Host.key(-5);
		expect("T\u1ef1 \u0111\u1ed9ng L\u01b0u"); // the autosave
		assertEquals(1, hero.equipBag.size());
		assertEquals(1, hero.equipStore.size());
		assertEquals(world.texts[82], MenuScreen.slotNames[0]);
		// press, not key: taps made while the autosave runs are dropped.
		press(-7, () -> store.pendingAction == 0);
		Host.key(-2);
		Host.key(-5); // the warehouse
		Host.key(-5);
		Host.key(-5); // withdraw
		expect("T\u1ef1 \u0111\u1ed9ng L\u01b0u");
		assertEquals(2, hero.equipBag.size());
		assertEquals(0, hero.equipStore.size());
		// 24 entries fill the 3 rows of 8, so the next deposit is refused.
		for (int i = 0; i < 24; i++) {
			hero.equipStore.addElement(new short[12]);
		}
		press(-7, () -> store.pendingAction == 0);
		Host.key(-1);
		Host.key(-5);
		Host.key(-5);
		Host.key(-5);
		expect("Kho h\u00e0ng \u0111\u00e3 \u0111\u1ee7"); // 3 rows of 8 are full
		assertEquals(2, hero.equipBag.size());
		hero.gold = 999;
		Host.key(48);
		Host.key(-6); // 1000 gold?
		expect("Ti\u1ec1n t\u00e0i kh\u00f4ng \u0111\u1ee7");
		assertEquals(0, Host.screen.warehouseExpansions);
		assertEquals(24, store.pageSize(0, 2)); // 3 rows of 8
		hero.gold = 1000;
		Host.key(48);
		Host.key(-6);
		expect("T\u1ef1 \u0111\u1ed9ng L\u01b0u");
		expect("Kho h\u00e0ng \u0111\u00e3 m\u1edf r\u1ed9ng");
		assertEquals(0, hero.gold);
		assertEquals(32, store.offsetY);
		// Clearing the count and reading the options back shows that the expansion is kept in the
		// settings record.
		Host.screen.warehouseExpansions = 0; // a restart: the settings record is read back
		new MenuScreen(world).loadOptions();
		assertEquals(32, store.pageSize(0, 2));
		Host.key(48);
		// The cost rises with each expansion: 1000 at none, 2000 at one, 8000 at three.
		expect("C\u00f3 hay kh\u00f4ng t\u1ed1n hao 2000");
		expect("Ti\u1ec1n t\u00e0i kh\u00f4ng \u0111\u1ee7");
		Host.screen.warehouseExpansions = 3;
		hero.gold = 8000;
		Host.key(48);
		Host.key(-6); // the cost stops after three
		expect("T\u1ef1 \u0111\u1ed9ng L\u01b0u");
		expect("Kho h\u00e0ng \u0111\u00e3 m\u1edf r\u1ed9ng");
		assertEquals(0, hero.gold);
		assertEquals(4, Host.screen.warehouseExpansions);
		// Reset so later tests see the warehouse unexpanded and empty.
		Host.screen.warehouseExpansions = 0;
		hero.equipStore.removeAllElements();
	}

	@Test
	public void theStoreGrantsNothingUnpaidAndExactlyThePaidProduct() throws Exception {
		CombatScreen hero = FieldTest.newGame();
		FieldTest.hold(-7, () -> world.menu != null);
		ShopMenu store = (ShopMenu) world.menu;
		int gold = hero.gold;
		int pieces = hero.equipBag.size();
		// Copied before the taps, so any grant made without payment shows as a change.
		byte[] owned = Host.screen.saveSlotsB.clone();
		for (int row = 0; row < 5; row++) {
			store.focusIndex = (short) row;
			Host.key(-5);
			if (row == 2) {
				expect("Kh\u00f4ng m\u1edf ra phi h\u00e0nh"); // the story has not opened flight
				continue;
			}
			expect(Host.screen.menuItemsB[0]);
		}
		assertEquals(gold, hero.gold);
		assertEquals(pieces, hero.equipBag.size());
		assertArrayEquals(owned, Host.screen.saveSlotsB);
		AppInfo.answerPaid(true);
		try {
			store.focusIndex = 1;
			Host.key(-5); // the gold pack
			expect("T\u1ef1 \u0111\u1ed9ng L\u01b0u");
			// Payment adds exactly the 30000 and sets saveSlotsB[2]; nothing else changes.
			assertEquals(gold + 30000, hero.gold);
			owned[2] = 1;
			assertArrayEquals(owned, Host.screen.saveSlotsB);
		} finally {
			AppInfo.answerPaid(false);
			// Both are undone in finally, so later tests see the unpaid state.
			Host.screen.saveSlotsB[2] = 0;
		}
		press(-7, () -> world.menu == null);
		assertEquals(null, world.menu);
	}
}
