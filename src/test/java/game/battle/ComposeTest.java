package game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppInfo;

/**
 * The compose page (issue 8, job 2) as the menu opens it, with the recipes of the data: the iron
 * sword (equipment 1) from the wooden one (0), two ores (material 0) and 50 gold; the leather cap
 * (equipment 4, third tab) from two hides (material 1) and 20 gold.
 */
public class ComposeTest {

	static GameContext world;

	@BeforeClass
	public static void start() {
		FieldTest.start();
		world = FieldTest.world;
	}

	/** A new game whose hero has the wooden sword, ores, hides and gold; the page's recipe grid focused. */
	static UpgradeScreen openCompose(int ores, int hides, int gold) throws Exception {
		CombatScreen hero = FieldTest.newGame();
		// The wooden sword, then ores and hides; the gold is set directly, not granted.
		hero.grantReward(0, 0, 1, false);
		hero.grantReward(0, 5, ores, false);
		hero.grantReward(1, 5, hides, false);
		hero.gold = gold;
		InventoryMenu.dragIndex = 0;
		FieldTest.hold(-6, () -> world.menu != null);
		// Three steps right from the menu's first page reach the compose page.
		for (int i = 0; i < 3; i++) {
			Host.key(-4);
		}
		assertTrue(world.menu instanceof UpgradeScreen);
		Host.key(-2); // the weapon tab
		Host.key(-2); // its recipes
		return (UpgradeScreen) world.menu;
	}

	/** How many pieces of equipment id the bag holds. */
	static int pieces(int id) {
		return world.countItem(id, true, true);
	}

	@Test
	public void composeTakesEveryRequirementAndGivesTheResult() throws Exception {
		UpgradeScreen page = openCompose(2, 0, 60);
		CombatScreen hero = world.hero;
		assertEquals(1, page.entries.length);
		assertEquals(1, page.entries[0][0]);
		short[][] needs = page.buildRequirements(page.entryIndices[0]);
		assertEquals("1 0 1", needs[0][0] + " " + needs[0][1] + " " + needs[0][2]); // the wooden sword
		assertEquals("2 0 2", needs[1][0] + " " + needs[1][1] + " " + needs[1][2]); // two ores
		assertEquals("4 50", needs[2][0] + " " + needs[2][2]); // gold
		Host.key(-5);
		Host.key(-5); // compose (option 7): the game is saved, then the result named
		// The first message, the save notice, is discarded.
		SkillTreeTest.message();
		String text = SkillTreeTest.message();
		assertEquals(0, pieces(0));
		assertEquals(1, pieces(1));
		// Both ores are used up.
		assertEquals(0, hero.inventory[hero.partyOffset][2]);
		// 60 - 50 = 10.
		assertEquals(10, hero.gold);
		short[] sword = (short[]) hero.buffs.lastElement();
		assertEquals(1, sword[3]);
		// A weapon may come out rare (Trác tuyệt): 60% for this one's quality 2.
		String rare = sword[9] == 1 ? "Tr\u00e1c tuy\u1ec7t" : "";
		assertEquals(world.texts[88] + "\u0110\u1ea1t \u0111\u01b0\u1ee3c " + rare + "Ki\u1ebfm s\u1eaftX1", text);
	}

	@Test
	public void aShortRequirementTakesNothingAndThePaidCompletionAnswersUnpaid() throws Exception {
		UpgradeScreen page = openCompose(0, 1, 30);
		CombatScreen hero = world.hero;
		// Hides sit in the inventory row after the ores at partyOffset.
		int hides = hero.partyOffset + 1;
		Host.key(51);
		Host.key(51); // the third tab
		assertEquals(4, page.entries[0][0]);
		Host.key(-5);
		Host.key(-5);
		assertEquals(world.texts[87], SkillTreeTest.message()); // one hide of two
		assertEquals(1, hero.inventory[hides][2]);
		assertEquals(30, hero.gold);

		AppInfo.answerPaid(true);
		new ResourceLoader(Host.screen).run(); // the full version, which offers a paid completion
		AppInfo.answerPaid(false);
		try {
			Host.key(-5);
			Host.key(-5);
			assertEquals(world.texts[87], SkillTreeTest.message());
			SkillTreeTest.message(); // the billing service answered unpaid
			// The purchase was unpaid, so nothing was made.
			assertEquals(0, pieces(4));
		} finally {
			// Back to the trial even if an assertion fails.
			Host.screen.saveSlotsB[6] = 0;
		}

		hero.grantReward(1, 5, 1, false);
		Host.key(-5);
		Host.key(-5);
		SkillTreeTest.message();
		SkillTreeTest.message();
		assertEquals(1, pieces(4));
		assertEquals(0, hero.inventory[hides][2]);
		// 30 - 20 = 10.
		assertEquals(10, hero.gold);
		assertEquals(0, ((short[]) hero.buffs.lastElement())[9]); // not a weapon: never rare
	}
}
