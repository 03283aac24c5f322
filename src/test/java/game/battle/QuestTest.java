package game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Quests (issue 8, job 3): the hunter of map 0 (cell 20, 11) offers quest 11, collect three ores
 * (material 0); the quest page lists the taken and finished quests with their progress.
 */
public class QuestTest {

	static GameContext world;

	@BeforeClass
	public static void start() {
		FieldTest.start();
		world = FieldTest.world;
	}

	/**
	 * Bytes: state (0 offered, 1 taken, 2 done), kind, item, amount, progress.
	 */
	static String slot(int q) {
		byte[] s = world.slots[q];
		return s[0] + " " + s[1] + " " + s[2] + " " + s[3] + " " + s[4];
	}

	/** The quest page from the field, focused: the menu's first page, then four pages right. */
	static QuestScreen openLog() throws Exception {
		// Resets the menu's opening page to its first one.
		InventoryMenu.dragIndex = 0;
		FieldTest.hold(-6, () -> world.menu != null);
		for (int i = 0; i < 4; i++) {
			Host.key(-4);
		}
		assertTrue(world.menu instanceof QuestScreen);
		// Moves the focus down into the quest list.
		Host.key(-2);
		return (QuestScreen) world.menu;
	}

	static void close() throws Exception {
		Host.key(-7);
		Host.key(-7);
		FieldTest.waitFor(() -> world.menu == null);
	}

	@Test
	public void anOfferIsTakenWithFireAndTheLogShowsItsProgressTillDone() throws Exception {
		final CombatScreen hero = FieldTest.newGame();
		// Walks right to column 20; the up tap then faces the hunter before talking.
		FieldTest.hold(-4, () -> hero.state[0] == 20);
		Host.key(-1);
		Host.key(-5); // talk to the hunter
		FieldTest.answer(-6);
		FieldTest.waitFor(() -> world.menu instanceof QuestScreen);
		assertEquals(11, InventoryMenu.lastMode); // the offer alone
		assertEquals("0 2 0 3 0", slot(11));
		assertEquals(2, hero.inventory[hero.partyOffset + 1][2]); // his two hides
		Host.key(-5);
		FieldTest.waitFor(() -> world.menu == null && world.pendingEvents.isEmpty());
		assertEquals("1 2 0 3 0", slot(11));

		hero.grantReward(0, 5, 1, false); // an ore
		QuestScreen page = openLog();
		assertEquals(-1, InventoryMenu.lastMode);
		assertEquals(1, page.tabIndex);
		assertTrue(page.menuLabels[1].endsWith("1/3"));
		close();
		hero.grantReward(0, 5, 2, false);
		// Three ores reach the amount of 3, so the state becomes 2.
		assertEquals("2 2 0 3 3", slot(11)); // done
		page = openLog();
		assertTrue(page.menuLabels[1].endsWith("3/3"));
		close();
	}

	@Test
	public void onlyATakenQuestCountsItsItemsUntilDoneAndTheLogListsTakenAndDone() throws Exception {
		CombatScreen hero = FieldTest.newGame();
		// Without frames, rewards change only the counts, with no popup in between.
		Host.screen.hideNotify(); // no frame runs while the counts are checked
		try {
			world.slots[12] = new byte[] { 0, 2, 5, 2, 0 }; // two of material 5, offered
			world.slots[13] = new byte[] { 1, 2, 5, 9, 0 }; // the same item, taken, after it
			hero.grantReward(5, 5, 1, false);
			assertEquals("0 2 5 2 0", slot(12));
			assertEquals("1 2 5 9 1", slot(13));
			world.slots[12][0] = 1;
			hero.grantReward(6, 5, 1, false);
			hero.grantReward(5, 5, 1, false);
			// Material 5 is counted only by quest 12, the first taken quest that wants it; quest
			// 13 stays at 1.
			assertEquals("1 2 5 2 1", slot(12)); // only the first quest that wants it counts
			assertEquals("1 2 5 9 1", slot(13));
			hero.grantReward(5, 5, 3, false);
			assertEquals("2 2 5 2 4", slot(12));
			// A negative grant takes nothing off the progress. Once quest 12 is done, the next
			// item goes to quest 13.
			hero.grantReward(5, 5, -1, false);
			hero.grantReward(5, 5, 1, false);
			assertEquals("2 2 5 2 4", slot(12));
			assertEquals("1 2 5 9 2", slot(13));
		} finally {
			Host.key(-5);
			assertTrue(Host.waitState(101));
		}

		// A quest whose progress is the stack the hero holds shows it up to the amount.
		world.slots[3] = new byte[] { 1, 1, 5, 2, 0 };
		String text = world.texts[21];
		// Replaced so the label is a known string; it is restored in finally.
		world.texts[21] = "Q\nA\nB";
		try {
			QuestScreen page = openLog();
			// tabIndex holds the count of listed quests: those taken or done.
			assertEquals(3, page.tabIndex); // 3, 12 and 13; 0 and the rest are not taken
			// Five are held but the label caps at the amount of 2.
			assertEquals("B   2/2", page.menuLabels[1]); // five held
			Host.key(-2);
			assertEquals(1, page.cursorX);
			Host.key(-2); // the last: the list shows quests 12 and 13
			Host.key(-7);
			Host.key(-6); // back on the first, which is shown again
			assertEquals(0, page.cursorX);
			Field top = QuestScreen.class.getDeclaredField("scrollOffset");
			top.setAccessible(true);
			assertEquals(0, top.get(page));
			close();
		} finally {
			world.texts[21] = text;
		}
	}
}
