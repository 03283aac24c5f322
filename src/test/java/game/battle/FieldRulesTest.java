package game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The world's rules on map 0 of a new game, checked while the game is paused (no frame runs). */
public class FieldRulesTest {

	static GameContext world;
	static CombatScreen hero;

	@BeforeClass
	public static void start() {
		FieldTest.start();
		world = FieldTest.world;
	}

	@Before
	public void newGameThenPause() {
		hero = FieldTest.newGame();
		Host.screen.hideNotify();
	}

	@After
	public void resume() {
		Host.key(-5);
		assertTrue(Host.waitState(101));
	}

	Unit unit(int column, int row) {
		for (int i = 0; i < world.units.size(); i++) {
			Unit u = (Unit) world.units.elementAt(i);
			if (u.state[0] == column && u.state[1] == row) {
				return u;
			}
		}
		return null;
	}

	@Test
	public void wallsAndUnitsBlockTheWay() {
		assertTrue(world.isBlocked(0, 11)); // wall
		assertFalse(world.isBlocked(0, 12)); // the link to map 1
		assertTrue(world.isBlocked(-1, 12));
		assertTrue(world.isBlocked(4, 24));
		// The hero stands at (4, 12), pixel (72, 200); the leading edge is half a cell ahead.
		assertSame(hero, world.findUnit(8, 184, hero, true, null, 3));
		assertNull(world.findUnit(8, 184, hero, false, null, 3));
		assertNull(world.findUnit(76, 200, hero, true, null, 3));
		assertSame(unit(4, 11), world.findUnit(72, 196, hero, true, null, 3));
	}

	@Test
	public void triggersMatchTheirTypeAndStage() {
		Unit elder = unit(4, 11);
		assertTrue(elder.hasEffectType(BattleListener.TALK));
		assertFalse(elder.hasEffectType(BattleListener.TOUCH));
		assertTrue(unit(4, 14).hasEffectType(BattleListener.TOUCH));
		BattleListener talk = new BattleListener(1, BattleListener.TALK, 1, elder);
		assertTrue(world.listener.add(talk));
		assertEquals(0, talk.count);
		BattleListener approach = new BattleListener(1, BattleListener.APPROACH, 1, elder);
		assertFalse(world.listener.add(approach));
		assertEquals(world.skillData[1].length, approach.count);
		world.skillLevel(-1, 1, 16, true); // a finished script triggers nothing
		assertFalse(elder.hasEffectType(BattleListener.TALK));
	}

	@Test
	public void scriptEntriesDoWhatTheySay() {
		Unit merchant = unit(10, 8);
		BattleListener ev = new BattleListener(2, BattleListener.TALK, 1, merchant);
		int gold = hero.gold;
		world.runEntry(ev, GameContext.OP_GOLD, 250);
		assertEquals(gold + 250, hero.gold);
		int potions = hero.inventory[4][2];
		world.runEntry(ev, GameContext.OP_ITEM, 6 << 12 | 3 << 8 | 4);
		assertEquals(potions + 3, hero.inventory[4][2]);
		world.runEntry(ev, GameContext.OP_STAGE, 5);
		assertEquals(5, world.skillLevel(-1, 2, 0, false));
		Host.screen.saveSlotsC[2] &= ~(1 << 5);
		world.runEntry(ev, GameContext.OP_TITLE, 21);
		assertEquals(21, world.resultIndex);
		world.runEntry(ev, GameContext.OP_OPEN, 5 << 8 | 16);
		assertTrue(world.menu instanceof ChallengeScreen);
		assertEquals(5, world.startMode);
		world.setFlag(0, 4, true);
		assertNull(world.menu);
		world.runEntry(ev, GameContext.OP_FIGHT, 4);
		assertEquals(2, merchant.actionCode >> 4 & 63);
		assertTrue(world.enemies.contains(merchant));
		assertTrue(world.walkTo(hero, 1, 12));
		assertEquals(3, hero.path.size());
		assertFalse(world.walkTo(hero, 0, 11)); // a wall
	}

	@Test
	public void titleConditions() {
		world.timerA = 49;
		assertFalse(world.titleEarned(0));
		world.timerA = 50;
		assertTrue(world.titleEarned(0));
		assertFalse(world.titleEarned(11)); // level 30
		hero.attrs[25] = 30;
		assertTrue(world.titleEarned(11));
		world.healCount = 222;
		assertTrue(world.titleEarned(17));
		assertFalse(world.titleEarned(19));
		hero.fame = 99999;
		assertTrue(world.titleEarned(19));
		assertFalse(world.titleEarned(21)); // a story title: only a script awards it
	}
}
