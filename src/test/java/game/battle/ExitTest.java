package game.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit saves the settings record and closes the MIDlet; the next start reads the settings back. */
public class ExitTest {

	@Test
	public void exitSavesSettingsThatComeBackOnTheNextStart() {
		Host.toTitle();
		GameContext world = Host.screen.gameState;
		world.autoUsePercents[0] = 70;
		world.minimapSetting = 0;
		Host.screen.musicVolume = 3;
		Host.choose(6);
		// Waits up to 5 s for the exit to destroy the MIDlet.
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getMIDletContext(MainMIDlet.midlet) != null && System.currentTimeMillis() < end) {
			GameScreen.sleepMs(20);
		}
		assertTrue(MIDletBridge.getMIDletContext(MainMIDlet.midlet) == null); // the MIDlet is destroyed

		// What run() does at the next start: a new world, then the settings record.
		GameContext next = new GameContext(Host.screen, 2);
		MenuScreen menu = new MenuScreen(next);
		menu.init();
		menu.loadOptions();
		// Only the first percent was changed; the second reads back as 50.
		assertArrayEquals(new byte[] { 70, 50 }, next.autoUsePercents);
		assertEquals(0, next.minimapSetting);
		assertEquals(3, Host.screen.musicVolume);
		assertTrue(Preferences.configured);
	}
}
