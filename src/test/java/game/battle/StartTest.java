/*
 * Drives the title menu of the running game through Host, in the order a player would. The @Before
 * method returns to title state 100 before each test. Each test then picks an item or presses
 * keys, waits for the state it expects and checks the values the game stored. The purchase tests
 * rely on AppInfo answering unpaid unless answerPaid(true) was called. The last test covers
 * GameScreen.readArray's prefixed and fixed counts.
 */
package game.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

import unnamed.AppInfo;

/** The title-menu jobs, on the game as MainMIDlet starts it in MicroEmulator's headless device. */
public class StartTest {

	@Before
	public void toTitle() {
		Host.toTitle();
		assertEquals(100, GameScreen.state);
	}

	@Test
	public void optionsChangeEachRowAndWrap() {
		Host.choose(2);
		assertTrue(Host.waitState(2));
		Host.key(-2); // auto health: 50% +10
		Host.key(-4);
		Host.key(-2); // auto mana: 50% -60, past 0 to 90%
		for (int i = 0; i < 6; i++) {
			Host.key(-3);
		}
		Host.key(-2); // minimap: on, wraps to off
		Host.key(-4);
		Host.key(-7);
		assertTrue(Host.waitState(100));
		GameContext world = Host.screen.gameState;
		// Health first, then mana, in row order: 50 + 10 gives 60, and 50 - 60 wraps to 90.
		assertArrayEquals(new byte[] { 60, 90 }, world.autoUsePercents);
		assertEquals(0, world.minimapSetting);
	}

	@Test
	public void helpAndAboutPagesScrollAndReturn() {
		Host.choose(3);
		assertTrue(Host.waitState(3));
		Host.key(-2);
		Host.key(-2);
		// Two down presses from row 0 land on row 2.
		assertEquals(2, Host.screen.selectedIndex);
		Host.key(-7);
		assertTrue(Host.waitState(100));
		Host.choose(4);
		assertTrue(Host.waitState(4));
		// The about page goes back to the title on -6, where the help page used -7.
		Host.key(-6);
		assertTrue(Host.waitState(100));
	}

	@Test
	public void trialPurchaseAnsweredUnpaidLeavesTrial() {
		// It starts at -1, so reading 0 afterwards shows that the billing call answered during
		// this test.
		Status.code = -1;
		Host.choose(5);
		GameScreen.sleepMs(500);
		assertEquals(0, Status.code); // the billing service was asked, and answered unpaid
		assertEquals(100, GameScreen.state);
		assertEquals(0, Host.screen.saveSlotsB[6]);
	}

	@Test
	public void paidActivationMarksTheFullVersion() {
		AppInfo.answerPaid(true);
		try {
			new ResourceLoader(Host.screen).run();
			assertEquals(1, Host.screen.saveSlotsB[6]);
		} finally {
			AppInfo.answerPaid(false);
			Host.screen.saveSlotsB[6] = 0;
		}
	}

	@Test
	public void readArrayLengthRules() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(2); // prefixed: 2 ints
		out.writeInt(7);
		out.writeInt(8);
		out.writeShort(0); // prefix 0: null
		out.writeShort(9); // fixed count 1: no prefix
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// The stream holds three records, and the calls read them in order. Each read must stop
		// exactly at the start of the next one.
		assertArrayEquals(new int[] { 7, 8 }, (int[]) GameScreen.readArray(in, 0, 1));
		assertNull(GameScreen.readArray(in, 0, 2));
		assertArrayEquals(new short[] { 9 }, (short[]) GameScreen.readArray(in, 1, 2));
		// The stream is already used up here, and the test expects null rather than an exception.
		assertNull(GameScreen.readArray(in, 1, 7));
	}
}
