package game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title-menu jobs, on the game as MainMIDlet starts it in MicroEmulator's headless device. */
public class StartTest {

	@BeforeClass
	public static void start() {
		Host.start();
	}

	@Test
	public void launchShowsMusicPromptThenTitleMenu() {
		assertTrue(Host.waitState(107));
		Host.key(-6);
		assertTrue(Host.waitState(100));
		assertEquals(0, Host.screen.selectedIndex);
	}
}
