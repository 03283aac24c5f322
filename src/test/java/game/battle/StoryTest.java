package game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The guides and the ending (issue 20), started by the data's scripts in a new game. */
public class StoryTest {

	static GameContext world;

	@BeforeClass
	public static void start() {
		FieldTest.start();
		world = FieldTest.world;
	}

	@Test
	public void theSmithsGiftStartsTheItemGuideOnceASaveAndItEndsOnTheField() throws Exception {
		final CombatScreen hero = FieldTest.newGame();
		world.tutorialDone = ~(1 << 2); // the item guide alone: the smith's refine and enchant guides count as run
		Host.key(-4);
		FieldTest.hold(-4, () -> hero.state[0] == 8);
		Host.key(-1);
		Host.key(-5); // the smith: a text, the gift, then the item guide on the item page
		FieldTest.answer(-6);
		FieldTest.waitFor(() -> world.menu != null);
		assertTrue(world.menu instanceof EquipScreen);
		assertTrue(hero.itemGuide && hero.isBusy); // the page holds the player's taps
		// A 20-second limit, so a stuck guide fails the test instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (hero.itemGuide && System.currentTimeMillis() < end) {
			if (MessageBox.active != null) {
				Host.key(-6); // the guide's texts
			}
			GameScreen.sleepMs(20);
		}
		FieldTest.waitFor(() -> world.pendingEvents.isEmpty());
		assertNull(world.menu);
		assertEquals(4, world.setFlag(0, 0, false)); // the field
		assertFalse(hero.isBusy);
		// -1: every bit set once the item guide has run, which keeps it from starting again.
		assertEquals(-1, world.tutorialDone);
		assertEquals(1, hero.equipSlots[0][0]); // the gifted wooden sword is worn

		// Replays the smith's first talk; the guide's bit, now set, keeps it from starting.
		world.scriptStage(-1, 5, 1, true); // the smith's first talk again: no guide this time
		Host.key(-5);
		FieldTest.answer(-6);
		FieldTest.waitFor(() -> world.pendingEvents.isEmpty());
		assertNull(world.menu);
		assertFalse(hero.itemGuide);
	}

	@Test
	public void theBossDeathShowsTheEndingWhoseRightSoftKeyGoesToTheTitle() throws Exception {
		final CombatScreen hero = FieldTest.newGame();
		FieldTest.hold(-3, () -> world.currentMap == 1);
		FieldTest.hold(-2, () -> world.currentMap == 2); // the cave
		hero.attrsHealth[0] = hero.attrsHealth[1] = 9999;
		Unit boss = null;
		for (int i = 0; i < world.enemies.size(); i++) {
			Unit u = (Unit) world.enemies.elementAt(i);
			// The last enemy whose unitRow is 8 is taken as the boss.
			boss = u.unitRow == 8 ? u : boss; // MakeData UNIT_BOSS
		}
		// No defence and 1 health, so a single blow kills.
		boss.attrs[8] = 0;
		boss.attrsHealth[0] = 1;
		Host.screen.hideNotify(); // no frame runs while the blow lands
		hero.affectTargets(CombatTest.around(boss), 3);
		Host.key(-5);
		FieldTest.answer(-6); // its death speaks, and the story ends
		assertTrue(Host.waitState(106));
		Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		Host.screen.paint(image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 1, 1);
		// One pixel at the centre of the screen is the only check that the ending picture is
		// drawn.
		assertEquals(0x283018, pixel[0] & 0xFFFFFF); // the ending's picture, /logo/end.png
		Host.key(-7);
		assertTrue(Host.waitState(100));
		// Back at the title, no map is loaded.
		assertEquals(-1, world.currentMap);
	}
}
