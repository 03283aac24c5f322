package game.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The skill page (issue 8, job 1) as the menu opens it in a new game of hero 0, and its rules. */
public class SkillTreeTest {

	static GameContext world;

	@BeforeClass
	public static void start() {
		FieldTest.start();
		world = FieldTest.world;
	}

	/** A new game with points skill points, on the field: the first menu page, then two pages right. */
	static SkillMenuScreen openTree(int points) throws Exception {
		CombatScreen hero = FieldTest.newGame();
		hero.skillPoints = (short) points;
		// dragIndex is static; it is reset so the menu opens on its first page whatever an earlier
		// test left.
		InventoryMenu.dragIndex = 0;
		FieldTest.hold(-6, () -> world.menu != null);
		Host.key(-4);
		Host.key(-4);
		assertTrue(world.menu instanceof SkillMenuScreen);
		Host.key(-2); // into the tree, on its root skill 2
		return (SkillMenuScreen) world.menu;
	}

	/** The text of the dialog the game shows, which is then answered with fire. */
	static String message() throws Exception {
		assertTrue(Host.waitDialog());
		Field lines = MessageBox.class.getDeclaredField("lines");
		lines.setAccessible(true);
		// All lines are joined with spaces, so callers compare the whole text however it wraps.
		String text = String.join(" ", (String[]) lines.get(MessageBox.active));
		Host.key(-6);
		return text;
	}

	/** Fire on the skill under the cursor, then on its first action (learn); the message, or null when none shows. */
	static String learn() throws Exception {
		Host.key(-5);
		Host.key(-5);
		// Leaves time for a message; if none is up after 100 ms, the learn counts as silent.
		GameScreen.sleepMs(100);
		return MessageBox.active == null ? null : message();
	}

	@Test
	public void learnRaiseSetOnAKeyReadAndResetForGold() throws Exception {
		SkillMenuScreen page = openTree(2);
		CombatScreen hero = world.hero;
		assertEquals(2, page.scrollX);
		Host.key(-5);
		assertArrayEquals(new byte[] { 1, 3, 10 }, page.statValues); // learn, hotkey, description
		Host.key(-5);
		assertEquals(1, hero.skillTable[2][1]);
		assertNull(learn()); // raised
		assertEquals(2, hero.skillTable[2][1]);
		// Two points bought two levels; none are left.
		assertEquals(0, hero.skillPoints);

		Host.key(-5);
		Host.key(-2);
		Host.key(-5); // hotkey: the key row opens on key 0
		Host.key(-4);
		Host.key(-5);
		assertEquals(2, hero.skillIndices[1]);
		Host.key(-5);
		Host.key(-2);
		Host.key(-5);
		Host.key(-4);
		Host.key(-4);
		Host.key(-5); // on key 2: one key a skill
		// Setting skill 2 on a new key clears its old one; the 5 was not set by this test.
		assertArrayEquals(new byte[] { -1, -1, 2, 5, -1, -1 }, hero.skillIndices);

		Host.key(-5);
		Host.key(-2);
		Host.key(-2);
		Host.key(-5);
		assertEquals(2, page.pendingAction); // the description
		Host.key(-7);
		assertEquals(0, page.pendingAction);

		// One gold short of the 10000 the reset costs.
		hero.gold = 9999;
		Host.key(48);
		FieldTest.answer(-6);
		assertEquals("Ti\u1ec1n t\u00e0i kh\u00f4ng \u0111\u1ee7", message());
		assertEquals(2, hero.skillTable[2][1]);
		hero.gold = 10000;
		Host.key(48);
		FieldTest.answer(-6);
		assertEquals(world.texts[90], message());
		assertEquals(0, hero.gold);
		assertEquals(5, hero.skillPoints); // skill 2's two levels and the three starting skills'
		for (int i = 0; i < hero.skillTable.length; i++) {
			assertEquals(0, hero.skillTable[i][1]);
		}
		assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, -1 }, hero.skillIndices);
	}

	@Test
	public void aLearnedSkillOtherThanTheStartingThreeCostsManaAndCoolsDownOnItsKey() throws Exception {
		openTree(1);
		CombatScreen hero = world.hero;
		assertNull(learn()); // skill 2
		Host.key(-5);
		Host.key(-2);
		Host.key(-5);
		Host.key(-4);
		Host.key(-5); // on key 3
		assertEquals(2, hero.skillIndices[1]);
		Host.key(-7); // out of the tree
		Host.key(-7); // back to the field
		int mana = hero.attrs[4];
		Host.key(51);
		assertEquals(mana - 10, hero.attrs[4]);
		assertTrue(hero.cooldowns[1] > 0);
		assertEquals(14, hero.state[10]); // its strike (AutoBattler.castSkill: 11 plays action 14)
	}

	@Test
	public void learningNeedsItsBranchesAPointRoomUnderTheCapAndAnOpenSkill() throws Exception {
		SkillMenuScreen page = openTree(3);
		CombatScreen hero = world.hero;
		byte[][] skills = hero.skillTable;
		String branches = "C\u1ea7n gia m\u00e3n hai c\u00e1i chi nh\u00e1nh k\u1ef9 n\u0103ng";
		page.scrollX = 7; // needs skills 1 and 3 at level 1; 3 starts there
		assertEquals(branches, learn());
		skills[1][1] = 1;
		// With skill 3 at level 0, the branch rule fails again even though skill 1 is met.
		skills[3][1] = 0;
		assertEquals(branches, learn());
		assertEquals(0, skills[7][1]);
		skills[3][1] = 1;
		assertNull(learn());
		assertEquals(1, skills[7][1]);
		// At its cap, learning is refused with texts[94] and no point is spent: 3 less the one
		// used.
		skills[7][1] = 3; // its cap
		assertEquals(world.texts[94], learn());
		assertEquals(2, hero.skillPoints);

		page.scrollX = 8; // passive, needs skill 3 at level 2: each level adds 5 to attribute 8
		skills[3][1] = 2;
		short attribute = hero.attrs[8];
		assertNull(learn());
		assertEquals(attribute + 5, hero.attrs[8]);
		assertNull(learn());
		// The third learn finds no point left, since skills 7 and 8 took all three.
		assertEquals(world.texts[93] + 1, learn()); // no point left
		assertEquals(attribute + 10, hero.attrs[8]);

		// Column 5 at zero closes the skill: fire shows a message and no action list opens.
		skills[9][5] = 0; // not open: no action list
		page.scrollX = 9;
		Host.key(-5);
		assertEquals("N\u00ean k\u1ef9 n\u0103ng ch\u01b0a m\u1edf ra", message());
		assertEquals(0, page.pendingAction);

		hero.gold = 10000;
		Host.key(48);
		FieldTest.answer(-6);
		message();
		assertEquals(attribute, hero.attrs[8]); // the reset takes the bonus back
	}

	/** Sets the description (column 7) of skill; the old one is returned. */
	static String describe(int skill, String text) {
		String[] labels = (String[]) world.screen.skillDefs.elementAt(skill * 2 + 2);
		// Bits 8 to 15 of column 7 in element 1 give the description's index in each skill's label
		// array.
		int at = ((int[]) world.screen.skillDefs.elementAt(1))[7] >> 8 & 255;
		String old = labels[at];
		labels[at] = text;
		return old;
	}

	@Test
	public void theFullTextScrollsToTheLastLineItDrawsOnEitherPage() throws Exception {
		SkillMenuScreen page = openTree(0);
		Field first = SkillMenuScreen.class.getDeclaredField("textPage");
		first.setAccessible(true);
		String text = String.join(" ", java.util.Collections.nCopies(120, "m\u1ed9t hai"));
		String[] name = { "" };
		// The lines that fit, taking the text area as 240 pixels high.
		int shown = 240 / world.screen.lineHeight;
		for (int tree = 0; tree < 2; tree++) { // page 1 holds skills 10 on, as a second hero's tree
			int skill = 2 + 10 * tree;
			world.page = tree;
			world.hero.skillTable[skill][5] = 1;
			String old = describe(skill, text);
			try {
				GameScreen.readVectorValue(world.screen.skillDefs, skill, 0, 0, name, false);
				// Wrapped as the page draws it, 230 wide with the name line first; it must exceed
				// one page for the scroll to be tested.
				int lines = GameScreen.wrapText(name[0] + ": \n" + text, 230, false, 0, true).length;
				assertTrue(lines > shown);
				Host.key(-5);
				Host.key(-2);
				Host.key(-2);
				Host.key(-5); // the description
				assertEquals(2, page.pendingAction);
				// More downs than lines: the first line shown must stop at lines - shown.
				for (int i = 0; i < lines; i++) {
					Host.key(-2);
				}
				assertEquals(lines - shown, first.get(page)); // its last line at the bottom, no further
				Host.key(-7);
			} finally {
				describe(skill, old);
				world.page = 0;
			}
		}
	}
}
