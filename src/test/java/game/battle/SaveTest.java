package game.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Save slots (issue 6): save, load, autosave and the slot list, on the running game. */
public class SaveTest {

	/**
	 * Shared by every test in the class; each test starts its own game or slot setup, so no test
	 * relies on what another saved.
	 */
	static GameContext world;

	@BeforeClass
	public static void start() {
		Host.toTitle();
		world = Host.screen.gameState;
	}

	/** Opens the system menu page and chooses its first row, save. */
	static void saveFromSystemMenu() throws Exception {
		// -6 is held until a menu exists, so the next key moves to the system page, which must be
		// an OptionList for the rows below to mean save.
		FieldTest.hold(-6, () -> world.menu != null);
		Host.key(-3);
		assertTrue(world.menu instanceof OptionList);
		Host.key(-5); // into the rows
		Host.key(-5); // row 0: save
	}

	/** Leaves the system menu's rows, then the menu. */
	static void closeMenu() {
		Host.key(-7);
		Host.key(-7);
	}

	/** From the title menu's Continue, loads slot 0 (answering its prompt). */
	static void loadSlot0() {
		// Setting gameOver is how these tests get back to the title, state 100, from a running
		// game.
		world.gameOver = true;
		assertTrue(Host.waitState(100));
		// Row 1 of the title menu is Continue; state 103 is the slot list it opens.
		Host.choose(1);
		assertTrue(Host.waitState(103));
		Host.key(-5);
		FieldTest.answer(-6);
	}

	@Test
	public void savedGameLoadsBackAsItWas() throws Exception {
		CombatScreen hero = FieldTest.newGame();
		// Walks to column 6 or beyond, so the cell checked after loading is one the hero walked
		// to.
		FieldTest.hold(-4, () -> hero.state[0] >= 6);
		hero.gold = 1234;
		hero.inventory[1][2] = 3;
		hero.attrs[25] = 7;
		world.mapFlags[0][1] = 2;
		// Taken before the save: the loaded hero is a new object, so its cell is compared by
		// value.
		short[] cell = { hero.state[0], hero.state[1] };
		saveFromSystemMenu();
		FieldTest.answer(-6); // "saved"
		// texts[82] names a used slot; the tests write texts[81] to mark one empty.
		assertEquals(world.texts[82], MenuScreen.slotNames[0]);

		loadSlot0();
		assertTrue(Host.waitState(101));
		CombatScreen loaded = world.hero;
		assertTrue(loaded != hero);
		assertEquals(0, world.currentMap);
		assertArrayEquals(cell, new short[] { loaded.state[0], loaded.state[1] });
		assertEquals(1234, loaded.gold);
		assertEquals(3, loaded.inventory[1][2]);
		assertEquals(2, world.mapFlags[0][1]);
		assertTrue(world.units.contains(loaded));
		assertEquals(7, world.levels[0]); // the slot list's level
	}

	/** The first record of save store name, as it stands. */
	static byte[] record(String name) throws Exception {
		// Opened without create, so a missing store throws instead of coming back empty; only
		// record 1 is read.
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	@Test
	public void saveAfterLoadingSlot2WritesSlot2() throws Exception {
		CombatScreen hero = FieldTest.newGame();
		// saveIndex 1 is slot 2, stored as game2; saveIndex 0 is game1.
		world.saveIndex = 1; // a game in slot 2 to load
		MenuScreen.slotNames[1] = world.texts[81];
		saveFromSystemMenu();
		FieldTest.answer(-6);
		closeMenu();
		world.saveIndex = 0;
		hero.gold = 222; // and another in slot 1
		saveFromSystemMenu();
		FieldTest.answer(-6);
		closeMenu();
		// Both records are copied, so the later save can be shown to change game2 and leave game1
		// as it was.
		byte[] slot1 = record("game1"), slot2 = record("game2");

		world.gameOver = true;
		assertTrue(Host.waitState(100));
		Host.choose(1);
		assertTrue(Host.waitState(103));
		Host.key(-2); // slot 2
		Host.key(-5);
		FieldTest.answer(-6);
		assertTrue(Host.waitState(101));
		world.hero.gold = 333;
		saveFromSystemMenu();
		// The loaded slot is occupied, so the save first asks to overwrite.
		FieldTest.answer(-6); // overwrite the loaded slot
		FieldTest.answer(-6); // "saved"
		assertArrayEquals(slot1, record("game1"));
		assertFalse(Arrays.equals(slot2, record("game2")));
		closeMenu();
	}

	@Test
	public void occupiedSlotAsksTamperedSlotFailsEmptySlotLoadsNothing() throws Exception {
		CombatScreen hero = FieldTest.newGame();
		MenuScreen.slotNames[0] = world.texts[81];
		saveFromSystemMenu();
		FieldTest.answer(-6); // saved at once: the slot was empty
		closeMenu();
		saveFromSystemMenu();
		// -7 declines the overwrite; no further dialog may follow.
		FieldTest.answer(-7); // occupied: asked, and not overwritten
		assertTrue(MessageBox.active == null);
		closeMenu();

		RecordStore store = RecordStore.openRecordStore("game1", false);
		byte[] record = store.getRecord(1);
		// One bit flipped inside the record; the load must detect it and refuse.
		record[10] ^= 1;
		store.setRecord(1, record, 0, record.length);
		store.closeRecordStore();
		loadSlot0();
		FieldTest.answer(-6); // "could not read the save"
		assertTrue(Host.waitState(100)); // nothing was loaded
		// The failed load leaves the running hero in place.
		assertTrue(world.hero == hero);

		MenuScreen.slotNames[0] = world.texts[81];
		Host.toTitle();
		Host.choose(1);
		assertTrue(Host.waitState(103));
		Host.key(-5);
		FieldTest.answer(-6); // "empty slot"
		assertEquals(103, GameScreen.state);
		Host.key(-7);
		assertTrue(Host.waitState(100));
	}

	@Test
	public void unsaveableMapRefusesAndAutosaveWrites() throws Exception {
		FieldTest.newGame();
		FieldTest.hold(-3, () -> world.currentMap == 1); // the west gate to the forest
		FieldTest.hold(-2, () -> world.currentMap == 2); // the cave, a map the game does not save on
		MenuScreen.slotNames[0] = world.texts[81];
		saveFromSystemMenu();
		FieldTest.answer(-6); // "this map cannot be saved"
		assertEquals(world.texts[81], MenuScreen.slotNames[0]);
		closeMenu();

		FieldTest.hold(-1, () -> world.currentMap == 1);
		// Run off the test thread so the test can dismiss the dialog autoSave shows; the join then
		// waits at most five seconds.
		Thread save = new Thread(() -> Host.screen.autoSave());
		save.start();
		assertTrue(Host.waitDialog());
		MessageBox.dismiss();
		save.join(5000);
		assertEquals(world.texts[82], MenuScreen.slotNames[0]);
		// The slot keeps the map it was saved on: 1, not the cave.
		assertEquals(1, world.slotMaps[0]); // the slot names the forest
	}
}
