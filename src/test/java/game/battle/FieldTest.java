package game.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The field jobs (issue 4), each from the title menu of the game as MainMIDlet starts it. */
public class FieldTest {

	/**
	 * Shared by every test class that calls start(), so tests must leave settings as they found
	 * them.
	 */
	static GameContext world;

	/** The game at its title menu. */
	@BeforeClass
	public static void start() {
		// States 107, 108 and 100 must come in this order, and each wait fails the setup if it
		// times out.
		Host.start();
		assertTrue(Host.waitState(107));
		Host.key(-6);
		assertTrue(Host.waitState(108)); // the intro, which the right soft key skips
		Host.key(-7);
		assertTrue(Host.waitState(100));
		world = Host.screen.gameState;
	}

	/** Back to the title menu (a game over ends the game through update), then a new game with hero 0 in slot 0. */
	static CombatScreen newGame() {
		GameContext world = Host.screen.gameState;
		// While a game is playing (state 101), gameOver makes update end it and return to the
		// title.
		if (GameScreen.state == 101) {
			world.gameOver = true;
		}
		assertTrue(Host.waitState(100));
		// Moves up until the first entry is selected.
		while (Host.screen.selectedIndex != 0) {
			Host.key(-3);
		}
		Host.key(-5);
		assertTrue(Host.waitState(20));
		Host.key(-5);
		// Slot 0 is named texts[81] rather than a save's name such as texts[83], so no overwrite
		// question opens.
		MenuScreen.slotNames[0] = world.texts[81];
		Host.key(-5);
		assertTrue(Host.waitState(101));
		world.tutorialDone = -1; // no guide starts (StoryTest runs them)
		return world.hero;
	}

	/** Holds key until done() holds or 4 s pass. */
	static void hold(int key, Callable<Boolean> done) throws Exception {
		// Pressed and released directly, so the game sees the key held for the whole wait.
		Host.screen.keyPressed(key);
		waitFor(done);
		Host.screen.keyReleased(key);
		// Gives the game time to handle the release before the next step.
		GameScreen.sleepMs(200);
	}

	/** As hold, but lets go as soon as done() holds: a release is delivered once more, which would walk on. */
	static void holdTill(int key, Callable<Boolean> done) throws Exception {
		hold(key, () -> {
			boolean now = done.call();
			if (now) {
				// Drops the pending input at once, so the released key takes no further step.
				Host.screen.resetInput();
			}
			return now;
		});
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Gives up after 4 s without failing, and callers assert afterwards.
		long end = System.currentTimeMillis() + 4000;
		while (!done.call() && System.currentTimeMillis() < end) {
			GameScreen.sleepMs(20);
		}
	}

	/** Answers the open dialog with key. */
	static void answer(int key) {
		// Fails if no dialog opens.
		assertTrue(Host.waitDialog());
		Host.key(key);
	}

	@Test
	public void newGamePicksHeroAndSlotAskingBeforeOverwriting() {
		newGame();
		world.gameOver = true;
		assertTrue(Host.waitState(100));
		Host.key(-5);
		assertTrue(Host.waitState(20));
		Host.key(-4); // hero 1
		Host.key(-5);
		MenuScreen.slotNames[1] = world.texts[83]; // slot 1 holds a save
		Host.key(-2);
		Host.key(-5);
		// Keeping the save stays on the slot screen, state 20.
		answer(-7); // keep it
		assertEquals(20, GameScreen.state);
		Host.key(-5);
		answer(-6); // overwrite
		assertTrue(Host.waitState(101));
		CombatScreen hero = world.hero;
		assertEquals(1, world.heroClass);
		assertArrayEquals(new short[] { 8, 12, 12, 12 }, Host.screen.selectedVariants); // hero 1's columns
		assertEquals(1, world.saveIndex);
		assertEquals(0, world.currentMap);
		assertTrue(world.units.contains(hero));
		assertEquals(4, hero.state[0]);
		assertEquals(12, hero.state[1]);
		assertTrue(hero.state[7] >= 0 && hero.attrsHealth[0] > 0);
	}

	@Test
	public void walkTurnsFirstIsBlockedAndTheCameraAndMinimapFollow() throws Exception {
		final CombatScreen hero = newGame();
		Host.key(-1); // turn up: the elder stands there
		assertEquals(2, hero.state[9]);
		hold(-1, () -> hero.state[10] == 1); // walks into him: no step, and no script (he has no touch entry)
		assertEquals(12, hero.state[1]);
		assertTrue(world.pendingEvents.isEmpty());
		Host.key(-4);
		assertEquals(1, hero.state[9]);
		hold(-4, () -> hero.attrs[0] > 400);
		assertTrue(hero.attrs[0] > 400);
		// The camera keeps the hero at the middle of the screen: the offset is half the width
		// minus his x.
		assertEquals(GameScreen.screenWidth / 2 - hero.attrs[0], world.metrics[6]);
		Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		int[] pixel = new int[1];
		for (int on = 0; on < 2; on++) {
			world.minimapSetting = (byte) on;
			world.render(image.getGraphics());
			image.getRGB(pixel, 0, 1, GameScreen.screenWidth - 99, 5, 1, 1); // the minimap's wall corner
			assertEquals(on == 1, (pixel[0] & 0xFFFFFF) == 0x202020);
		}
	}

	@Test
	public void aLinkChangesTheMapBothWays() throws Exception {
		final CombatScreen hero = newGame();
		hold(-3, () -> world.currentMap == 1);
		assertEquals(1, world.currentMap);
		assertEquals(46, hero.state[0]);
		assertEquals(12, hero.state[1]);
		assertEquals(4, world.units.size()); // the hero, the guard and two foes
		assertEquals(2, world.enemies.size());
		hold(-3, () -> MessageBox.active != null); // a step west: the guard speaks
		answer(-6);
		// holdTill is used so that the release does not walk the hero past the target cell.
		holdTill(-2, () -> hero.state[1] == 13);
		holdTill(-4, () -> world.currentMap == 2); // onto the cave's link (46, 13) from the side
		assertEquals(24, hero.state[0]); // beside the cave's link back (24, 0)
		assertEquals(1, hero.state[1]);
		holdTill(-1, () -> world.currentMap == 1);
		assertEquals(46, hero.state[0]);
		holdTill(-4, () -> world.currentMap == 0);
		assertEquals(0, world.currentMap);
		assertEquals(1, hero.state[0]);
		Host.key(-1);
		hold(-1, () -> hero.state[1] == 11);
		Host.key(-3);
		hold(-3, () -> hero.state[0] == 0); // walks into the wall at (0, 11) for 4 s: no step
		assertEquals(1, hero.state[0]);
	}

	@Test
	public void talkAndTouchRunTheirScripts() throws Exception {
		final CombatScreen hero = newGame();
		Unit chest = (Unit) world.units.elementAt(3);
		int potions = hero.inventory[0][2];
		Host.key(-1);
		Host.key(-5); // talk to the elder: a text, two potions, stage 2
		answer(-6);
		GameScreen.sleepMs(200);
		assertEquals(potions + 2, hero.inventory[0][2]);
		assertEquals(2, world.scriptStage(-1, 1, 0, false));
		Host.key(-5); // stage 2: a text, then he leads the hero to the gate
		answer(-6);
		waitFor(() -> world.pendingEvents.isEmpty());
		assertEquals(1, hero.state[0]);
		assertEquals(12, hero.state[1]);
		assertEquals(4, world.setFlag(0, 0, false));
		Host.key(-4);
		hold(-4, () -> hero.state[0] == 4);
		Host.key(-2);
		hold(-2, () -> MessageBox.active != null); // walks into the chest: a mimic wakes
		answer(-6);
		GameScreen.sleepMs(200);
		assertEquals(2, chest.kindCode >> 4 & 63);
		assertTrue(world.enemies.contains(chest));
	}

	@Test
	public void pauseAndResume() {
		newGame();
		Host.screen.hideNotify();
		assertEquals(102, GameScreen.state);
		// timers[0] advances only while frames run.
		int ticks = world.timers[0];
		GameScreen.sleepMs(200);
		assertEquals(ticks, world.timers[0]);
		Host.key(-5);
		assertTrue(Host.waitState(101));
		GameScreen.sleepMs(200);
		assertNotEquals(ticks, world.timers[0]);
	}

	@Test
	public void aTitleIsAwardedWhenItsConditionHoldsAndShown() {
		CombatScreen hero = newGame();
		Host.screen.ownedTitles[0] &= ~(1 << 5);
		hero.gold = 990;
		world.setFlag(5, true);
		assertFalse(world.showResult);
		hero.grantReward(10, 4, 0, false); // 1000 gold
		assertTrue(world.showResult);
		assertEquals(5, world.resultIndex);
		long end = System.currentTimeMillis() + 5000;
		while (world.showResult && System.currentTimeMillis() < end) {
			GameScreen.sleepMs(20);
		}
		assertFalse(world.showResult); // the banner played its 36 frames
		world.setFlag(5, true);
		assertFalse(world.showResult); // owned: not again
	}

	/** Pixels of colour rgb in image. */
	static int count(Image image, int rgb) {
		int[] pixels = new int[GameScreen.screenWidth * GameScreen.screenHeight];
		image.getRGB(pixels, 0, GameScreen.screenWidth, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		int n = 0;
		for (int i = 0; i < pixels.length; i++) {
			n += (pixels[i] & 0xFFFFFF) == rgb ? 1 : 0;
		}
		return n;
	}

	/** Hero 1's variant column 12 (the gear image, 0xC0C0C0) is drawn where frames name row 1's default (the hero's image). */
	@Test
	public void theSelectedVariantIsDrawnInPlaceOfTheDefaultImage() throws Exception {
		newGame();
		Field field = GameScreen.class.getDeclaredField("frameVariants");
		field.setAccessible(true);
		// frameVariants is private, hence the reflection.
		short[][] variants = (short[][]) field.get(Host.screen);
		short[] row = variants[1];
		// Edits a copy, and the finally block puts the screen's own row back.
		variants[1] = row.clone();
		variants[1][0] = 3;
		Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		try {
			world.render(image.getGraphics());
			// Hero 0 draws no gear pixels.
			assertEquals(0, count(image, 0xC0C0C0));
			world.heroClass = 1;
			Host.screen.applyHeroVariants();
			world.render(image.getGraphics());
			assertTrue(count(image, 0xC0C0C0) > 0);
		} finally {
			world.heroClass = 0;
			Host.screen.applyHeroVariants();
			variants[1] = row;
		}
	}

	/** Every newGame() leaves a game through update returning true; this one through the system menu. */
	@Test
	public void theSystemMenuGoesBackToTheTitle() throws Exception {
		newGame();
		hold(-6, () -> world.menu != null); // the menu's first page (a soft key acts while held)
		// -3 from the first page wraps round to the last page.
		Host.key(-3); // back round to the last page, the system menu
		assertTrue(world.menu instanceof OptionList);
		Host.key(-5);
		for (int i = 0; i < 4; i++) {
			Host.key(-2);
		}
		Host.key(-5); // its fifth row
		assertTrue(Host.waitState(100));
		assertEquals(-1, world.currentMap);
	}
}
