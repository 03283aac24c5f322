package game.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The spirit page (issue 19): summon and dismiss, attribute points, the spirit fruit, the spirit's strikes. */
public class SpiritTest {

	static GameContext world;
	static CombatScreen hero;

	@BeforeClass
	public static void start() {
		FieldTest.start();
		// One world shared by these helpers' classes, so their statics point at the running game.
		world = MenuTest.world = CombatTest.world = FieldTest.world;
	}

	@Test
	public void theLeftSoftKeySummonsTheSpiritBesideTheHeroAndDismissesIt() throws Exception {
		hero = FieldTest.newGame();
		assertTrue(MenuTest.openPage(5) instanceof SpiritPanel);
		Host.key(-6); // into the page
		Host.key(-6);
		Unit spirit = world.companion;
		assertTrue(world.units.contains(spirit));
		// A Manhattan distance of 1: the spirit stands in a cell next to the hero, not on a
		// diagonal.
		assertEquals(1, Math.abs(spirit.state[0] - hero.state[0]) + Math.abs(spirit.state[1] - hero.state[1]));
		Host.key(-6);
		assertNull(world.companion);
		assertFalse(world.units.contains(spirit));
	}

	@Test
	public void confirmOnARowSpendsAFreePointOnThatAttribute() throws Exception {
		hero = FieldTest.newGame();
		hero.points = 1;
		MenuTest.openPage(5);
		Host.key(56); // into the four rows
		Host.key(56); // row 1
		Host.key(-5);
		// A second confirm with no point left changes nothing.
		Host.key(-5); // no point left
		assertArrayEquals(new byte[] { 0, 1, 0, 0 }, world.spiritPoints);
		assertEquals(0, hero.points);
	}

	@Test
	public void aSpiritFruitAddsItsFourValues() throws Exception {
		hero = FieldTest.newGame();
		world.spiritPoints[0] = 3;
		hero.grantReward(14, 6, 1, false); // MakeData SPIRIT_FRUIT: +2 to each
		assertTrue(hero.useItem(14));
		// +2 each on top of the 3 set above: 5, 2, 2, 2.
		assertArrayEquals(new byte[] { 5, 2, 2, 2 }, world.spiritPoints);
	}

	@Test
	public void theSpiritsBoltHitsAFoeThroughTheCompanionBranch() throws Exception {
		CombatTest.paused(foe -> {
			world.spiritPoints[0] = 7;
			world.summon();
			Unit spirit = world.companion;
			assertEquals(20, spirit.attrs[10] + 2 * spirit.attrs[7]); // template 6 + 2 x 7
			// The foe stands still three cells below the spirit, with a defence no other blow gets through.
			foe.state[26] = 2;
			foe.attrs[12] = 1000;
			foe.state[0] = spirit.state[0];
			foe.state[1] = (byte) (spirit.state[1] + 3);
			world.cellCentre(foe.state[0], foe.state[1], foe.attrs);
			CombatTest.pixel(0, 0); // drawn: the foe is in view
			int health = foe.attrsHealth[0];
			// Up to 100 updates, stopping at the first hit.
			for (int i = 0; i < 100 && foe.attrsHealth[0] == health; i++) {
				world.update(0, 0);
			}
			int damage = health - foe.attrsHealth[0];
			// The spirit's 20, plus at most 2 more.
			assertTrue(String.valueOf(damage), damage >= 20 && damage <= 22);
		});
	}
}
