package game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The foes' attack tables, the boss's moves and the foe HUD (issue 18), on the running game. */
public class FoeTest {

	/**
	 * Shared with CombatTest, whose start boots the game and the fight fixtures.
	 */
	static GameContext world;

	@BeforeClass
	public static void start() {
		CombatTest.start();
		// Copied only after CombatTest.start, because the shared world exists only then.
		world = CombatTest.world;
	}

	/** The mimic (a forest foe, unit row 4) turned into the cave's boss (unit row 8). */
	static Unit boss() throws Exception {
		Unit foe = CombatTest.mimic();
		// Fight entry 8 on the mimic's own touch listener makes it the boss. It gets the boss's
		// attack table, so the mimic must be fetched first.
		world.runEntry(new BattleListener(foe.state[8], BattleListener.TOUCH, 1, foe), GameContext.OP_FIGHT, 8);
		return foe;
	}

	@Test
	public void aForestFoesTableBlowKnocksTheHeroBack() throws Exception {
		final Unit foe = CombatTest.mimic();
		final CombatScreen hero = CombatTest.hero;
		// Current and maximum health both go to 9999, so the blow cannot end the fight before the
		// knock-back status is seen.
		hero.attrsHealth[0] = hero.attrsHealth[1] = 9999;
		FieldTest.waitFor(() -> hero.status == 3);
		assertEquals(3, hero.status); // row 0's on-hit effect 1
		assertEquals(1, foe.state[66]);
		assertTrue(hero.attrsHealth[0] < 9999);
	}

	@Test
	public void theFoesChoiceTakesARowInRangeElseChasesOrStrikesPlainly() throws Exception {
		CombatTest.paused(foe -> {
			CombatScreen hero = CombatTest.hero;
			world.listener.chooseAction(foe, 0, 0, 2); // six cells off, beyond both rows (0-1 and 2-4): it gives chase
			assertEquals(1, foe.state[10]);
			foe.attackTable[1][1] = 100; // the bolt row, always taken, reaching six cells
			foe.attackTable[1][3] = 6;
			world.listener.chooseAction(foe, 0, 0, 2);
			assertEquals(13, foe.state[10]);
			assertEquals(12, foe.state[69]); // its projectile kind, copied from the row
			foe.attackTable = null; // no rows: next to the hero the plain blow
			// Puts the foe one cell right of the hero on the same row, then recomputes its pixel
			// centre, because the range check reads attrs, not the cell.
			foe.state[0] = (byte) (hero.state[0] + 1);
			foe.state[1] = hero.state[1];
			world.cellCentre(foe.state[0], foe.state[1], foe.attrs);
			world.listener.chooseAction(foe, 0, 0, 2);
			assertEquals(3, foe.state[10]);
		});
	}

	@Test
	public void theBossWaitsOutItsRechargeAfterASpecial() throws Exception {
		final Unit boss = boss();
		CombatTest.hero.invincibleTimer = 1; // no blow reaches the hero
		for (int r = 0; r < boss.attackTable.length; r++) {
			// A chance of 100 makes the area strike (move 76) the only row ever taken; every other
			// row is set to 0.
			boss.attackTable[r][1] = (byte) (boss.attackTable[r][0] == 76 ? 100 : 0);
		}
		FieldTest.waitFor(() -> boss.state[10] == 76); // the area strike
		FieldTest.waitFor(() -> boss.state[10] != 76);
		// The recharge is read just after the strike ends, so ticks may already have passed; a
		// tolerance of 10 covers them.
		assertEquals(200, boss.rechargeTimer, 10);
		// Fifty waits of 20 ms give one second with no second strike while the recharge is still
		// running.
		for (int i = 0; i < 50; i++) {
			assertTrue(boss.state[10] != 76);
			GameScreen.sleepMs(20);
		}
		// Clearing the recharge must let the strike come back, which shows the timer alone was
		// holding it.
		boss.rechargeTimer = 0;
		FieldTest.waitFor(() -> boss.state[10] == 76);
		assertEquals(76, boss.state[10]);
	}

	@Test
	public void aRepeatedMovePlaysThreeRoundsOnEachUse() throws Exception {
		CombatTest.paused(boss -> {
			world.runEntry(new BattleListener(boss.state[8], BattleListener.TOUCH, 1, boss), GameContext.OP_FIGHT, 8);
			CombatScreen hero = CombatTest.hero;
			hero.invincibleTimer = 1; // no blow reaches the hero
			// Two cells right of the hero on the same row, then the pixel centre to match.
			boss.state[0] = (byte) (hero.state[0] + 2);
			boss.state[1] = hero.state[1];
			world.cellCentre(boss.state[0], boss.state[1], boss.attrs);
			for (int r = 0; r < boss.attackTable.length; r++) { // only move 93's row, played as move 94
				boss.attackTable[r][1] = (byte) (boss.attackTable[r][0] == 93 ? 100 : 0);
				if (boss.attackTable[r][0] == 93) {
					boss.attackTable[r][0] = 94;
				}
			}
			int[] frames = new int[2];
			for (int use = 0; use < 2; use++) {
				boss.rechargeTimer = 0;
				world.listener.chooseAction(boss, 0, 0, 2);
				assertEquals(94, boss.state[10]);
				// Frames are stepped by hand up to 2000, so a move that never ends fails the
				// assert instead of hanging.
				for (; boss.state[10] == 94 && frames[use] < 2000; frames[use]++) {
					world.update(0, 0);
				}
			}
			// Both uses must run within a sixth of the first one's length. For example, 600 frames
			// allows 500 to 700.
			assertEquals(frames[0], frames[1], frames[0] / 6);
		});
	}

	@Test
	public void theHudShowsTheBossBar() throws Exception {
		CombatTest.paused(boss -> { // no frame runs, so the boss stays where the blow lands
			world.runEntry(new BattleListener(boss.state[8], BattleListener.TOUCH, 1, boss), GameContext.OP_FIGHT, 8);
			CombatScreen hero = CombatTest.hero;
			boss.attrs[8] = 0;
			boss.attrsHealth[0] = boss.attrsHealth[1] / 2;
			hero.affectTargets(CombatTest.around(boss), 3);
			assertEquals(boss.attrsHealth[0], hero.foeStats[1]);
			// 4 px top margin, one line of text, a 2 px gap, then 3 px down into the bar.
			int y = 4 + GameScreen.font.getHeight() + 2 + 3;
			// The bar starts 80 px left of centre. At half health the pixel just inside its left
			// end is filled and the one just right of centre is not.
			assertEquals(0xC02020, CombatTest.pixel(GameScreen.screenWidth / 2 - 80 + 1, y)); // the bar: under half
			assertEquals(0x202020, CombatTest.pixel(GameScreen.screenWidth / 2 + 1, y));
		});
	}
}
