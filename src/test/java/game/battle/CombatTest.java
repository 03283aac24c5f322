package game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppInfo;

/** The combat jobs (issue 5) on the running game: the foe is the mimic below the start of map 0, or a forest foe. */
public class CombatTest {

	/**
	 * Shared with FieldTest's running game; hero is replaced by each mimic() or paused() call.
	 */
	static GameContext world;
	static CombatScreen hero;

	@BeforeClass
	public static void start() {
		FieldTest.start();
		world = FieldTest.world;
	}

	/**
	 * Returns the first unit standing on (state[0], state[1]), or null when the cell is empty.
	 */
	static Unit unitAt(int column, int row) {
		for (int i = 0; i < world.units.size(); i++) {
			Unit u = (Unit) world.units.elementAt(i);
			if (u.state[0] == column && u.state[1] == row) {
				return u;
			}
		}
		return null;
	}

	/** A new game whose hero walks into the chest below the start: the mimic wakes next to it. */
	static Unit mimic() throws Exception {
		hero = FieldTest.newGame();
		Unit chest = unitAt(4, 14);
		FieldTest.hold(-2, () -> MessageBox.active != null); // the hero starts facing down
		FieldTest.answer(-6);
		// Waits up to 4 s without failing, so the enemies assertion is what catches a mimic that
		// did not wake.
		FieldTest.waitFor(() -> world.pendingEvents.isEmpty());
		assertTrue(world.enemies.contains(chest));
		return chest;
	}

	/** The pixel of the world's picture at (x, y). */
	static int pixel(int x, int y) {
		// Each call renders the whole world anew into a screen-sized image, so the pixel reflects
		// state changed since the last frame.
		Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		world.dirtyFlags = 127;
		world.render(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off so colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	/** The billing service answers paid while the trial is activated, then unpaid again. */
	static void activateFullVersion() {
		// The answer is paid only while the loader runs. The full version turns on, but every
		// later purchase in the test still answers unpaid.
		AppInfo.answerPaid(true);
		new ResourceLoader(Host.screen).run();
		AppInfo.answerPaid(false);
		// saveSlotsB[6] is 1 once the full version is on; backToTrial clears it.
		assertEquals(1, Host.screen.saveSlotsB[6]);
	}

	static void backToTrial() {
		// Clears the full-version flag and saves, so later tests and the stored game start in the
		// trial again.
		AppInfo.answerPaid(false);
		Host.screen.saveSlotsB[6] = 0;
		new MenuScreen(world).saveGame();
	}

	/** A new game, paused (no frame runs), with the merchant turned into a forest foe; resumed after body. */
	static void paused(Body body) throws Exception {
		hero = FieldTest.newGame();
		// Paused so that no frame moves or heals anyone between setting stats and asserting on
		// them.
		Host.screen.hideNotify();
		try {
			Unit foe = unitAt(10, 8);
			world.runEntry(new BattleListener(2, BattleListener.TALK, 1, foe), GameContext.OP_FIGHT, 4);
			body.run(foe);
		} finally {
			// Resumes even when body fails, so the next test does not start paused.
			Host.key(-5);
			assertTrue(Host.waitState(101));
		}
	}

	interface Body {
		void run(Unit foe) throws Exception;
	}

	static short[] around(Unit u) {
		// A box one unit to each side of u's position, e.g. {99, 49, 101, 51} for a unit at (100,
		// 50).
		return new short[] { (short) (u.attrs[0] - 1), (short) (u.attrs[1] - 1), (short) (u.attrs[0] + 1), (short) (u.attrs[1] + 1) };
	}

	@Test
	public void blowsFollowTheDamageCriticalEvasionAndDefenceRules() throws Exception {
		paused(foe -> {
			// Midior without a weapon strikes for his main stat 10, less the foe's defence 2.
			hero.critChance = 0;
			foe.attrs[8] = 0;
			int health = foe.attrsHealth[0];
			hero.affectTargets(around(foe), 3);
			// 10 less defence 2 is 8.
			assertEquals(health - 8, foe.attrsHealth[0]);
			int[] popup = (int[]) foe.popups.lastElement();
			assertEquals(8, popup[0]);
			// popup[0] holds the damage dealt and popup[2] the blow before defence, which a
			// critical doubles to 20.
			assertEquals(10, popup[2]);
			hero.critChance = 100; // a sure critical hit doubles it
			hero.affectTargets(around(foe), 3);
			// A critical blow of 20 less defence 2 takes 16 more.
			assertEquals(health - 8 - 16, foe.attrsHealth[0]);
			assertEquals(20, ((int[]) foe.popups.lastElement())[2]);
			hero.critChance = 0;
			foe.attrs[12] = 50; // defence above the blow: 1 still goes through
			hero.affectTargets(around(foe), 3);
			// 8 + 16 + 1: against defence 50 the blow still deals 1.
			assertEquals(health - 25, foe.attrsHealth[0]);
			foe.attrs[8] = 100; // a foe that dodges everything
			hero.affectTargets(around(foe), 3);
			assertEquals(health - 25, foe.attrsHealth[0]);
			assertTrue(foe.state[48] > 0);
			// The foe's 9 less the hero's defence 2 and half his attribute 5.
			foe.attrs[10] = foe.attrs[11] = 9;
			foe.critChance = 0;
			foe.attrs[8] = 0;
			int heroHealth = hero.attrsHealth[0];
			foe.affectTargets(around(hero), 3);
			// 9 - 2 - 2 = 5, because half of 5 rounds down to 2.
			assertEquals(heroHealth - 5, hero.attrsHealth[0]);
		});
	}

	@Test
	public void theSpiritsRainLeavesAFoeInAnUntargetableAction() throws Exception {
		paused(foe -> {
			world.summon();
			Unit spirit = world.companion;
			// The foe stands two cells off the spirit on both axes, so the spirit rains, and flies (action 12).
			foe.state[26] = 2;
			foe.state[0] = (byte) (spirit.state[0] + 2);
			foe.state[1] = (byte) (spirit.state[1] + 2);
			world.cellCentre(foe.state[0], foe.state[1], foe.attrs);
			foe.setAction(foe.state[9], foe.state[11], 12);
			pixel(0, 0); // drawn: the foe is in view
			boolean rained = false, rainedOn = false;
			// Runs at most 200 updates, stopping once the spirit has rained and gone back to
			// action 0.
			for (int i = 0; i < 200 && !(rained && spirit.state[10] == 0); i++) {
				world.update(0, 0);
				rained |= spirit.state[10] == 72 || spirit.state[10] == 73;
				for (int k = 0; k < world.effects.queue.size(); k++) {
					SkillEffect effect = (SkillEffect) world.effects.queue.elementAt(k);
					rainedOn |= effect.data[3] >= 0 && effect.data[15] == 33;
				}
			}
			assertTrue(rained);
			assertFalse(rainedOn);
		});
	}

	@Test
	public void meleeComboHurtsTheFoeUntilItDies() throws Exception {
		final Unit foe = mimic();
		hero.invincibleTimer = 1; // no blow reaches the hero
		foe.attrs[8] = 0; // nor does the foe dodge
		foe.attrsHealth[0] = 200;
		FieldTest.hold(-5, () -> foe.attrsHealth[0] < 200);
		assertTrue(foe.attrsHealth[0] < 200);
		assertFalse(foe.popups.isEmpty()); // its damage number
		assertTrue(hero.hitCombo > 0); // the HUD's hit combo
		FieldTest.hold(-5, () -> hero.state[12] >= 2); // held fire chains the combo's blows
		assertTrue(hero.state[12] >= 2);
		foe.attrsHealth[0] = 1;
		// Titles are bits: word 2, bit 5 is title 2 * 8 + 5 = 21. It is cleared so that its award
		// can be seen.
		Host.screen.ownedTitles[2] &= ~(1 << 5); // title 21 not owned yet
		FieldTest.hold(-5, () -> MessageBox.active != null); // its death script speaks
		FieldTest.answer(-6);
		FieldTest.waitFor(() -> !world.units.contains(foe));
		assertFalse(world.units.contains(foe));
		assertEquals(1, world.killCount); // kills
		assertEquals(1 << 5, Host.screen.ownedTitles[2] & 1 << 5); // the script's story title 21
	}

	@Test
	public void aHotkeySkillCostsManaCoolsDownOnTheHudAndHits() throws Exception {
		final Unit foe = mimic();
		hero.invincibleTimer = 1;
		foe.attrs[8] = 0;
		int mana = hero.attrs[4];
		int health = foe.attrsHealth[0];
		Host.key(51); // key 3: slot 1, skill 3
		// Skill 3 costs 10 mana.
		assertEquals(mana - 10, hero.attrs[4]);
		// The cooldown is running and starts no higher than 50.
		assertTrue(hero.cooldowns[1] > 0 && hero.cooldowns[1] <= 50);
		assertEquals(0x1E1E1E, pixel(482, 340)); // the cooldown arc over slot 1
		FieldTest.waitFor(() -> hero.state[10] != 15); // skill 3 plays action 15, which strikes two cells around
		assertTrue(foe.attrsHealth[0] < health);
		Host.key(51);
		assertEquals(mana - 10, hero.attrs[4]); // still cooling down
		FieldTest.waitFor(() -> hero.skillTable[3][4] == hero.skillTable[3][2]);
		assertEquals(0, hero.cooldowns[1]);
		assertTrue(pixel(482, 340) != 0x1E1E1E);
		Host.key(51);
		// Only two presses were charged; the press during the cooldown cost nothing.
		assertEquals(mana - 20, hero.attrs[4]);
	}

	@Test
	public void theHashAttackHasThreeTrialUsesThenStaysLockedWhileUnpaid() throws Exception {
		final Unit foe = mimic();
		// 35 is the key code of '#'; the first use leaves 2 of the 3 trial uses.
		Host.key(35);
		assertEquals(2, hero.trialsLeft);
		FieldTest.answer(-6); // the mimic falls at once: its death script speaks
		FieldTest.waitFor(() -> !world.units.contains(foe));
		assertFalse(world.units.contains(foe));
		Host.key(35);
		Host.key(35);
		assertEquals(0, hero.trialsLeft);
		int effects = world.effects.queue.size();
		Host.key(35);
		FieldTest.answer(-6); // the trial is over
		// No new effect was queued, so the locked attack did nothing.
		assertEquals(effects, world.effects.queue.size());
		// Runs in the full version, where the attack is offered for purchase; finally restores the
		// trial even on failure.
		try {
			activateFullVersion();
			Host.key(35);
			FieldTest.answer(-6); // item 10 is asked of the billing service: unpaid
			assertEquals(effects, world.effects.queue.size());
		} finally {
			backToTrial();
		}
	}

	@Test
	public void autoModeTogglesExceptOnARestrictedMap() throws Exception {
		hero = FieldTest.newGame();
		Host.key(-1);
		Host.key(-5); // the elder opens flight
		FieldTest.answer(-6);
		FieldTest.waitFor(() -> world.pendingEvents.isEmpty());
		assertEquals(0, hero.foodLimit);
		// 48 is the key code of '0', the auto-mode key.
		Host.key(48);
		assertTrue(AutoBattler.autoMode);
		assertEquals(12, hero.state[10]);
		Host.key(-2); // face away from the elder: the cell ahead is free
		Host.key(48);
		assertFalse(AutoBattler.autoMode);
		assertEquals(0, hero.state[10]);
		FieldTest.hold(-3, () -> world.currentMap == 1);
		Host.key(-2);
		FieldTest.hold(-2, () -> world.currentMap == 2);
		// Map 2 is restricted, so key 48 no longer turns auto mode on.
		assertTrue(Host.screen.isRestrictedMap());
		Host.key(48);
		assertFalse(AutoBattler.autoMode);
	}

	@Test
	public void lootDropsLiesDrawnAndIsPickedUpByWalkingOverIt() throws Exception {
		Unit foe = mimic();
		// Gold 100 and a small potion sure; a potion of chance 0, gold of 0 and an unused slot never.
		byte[] types = { 0, 3, 3, 0, 9 };
		for (int slot = 0; slot < 5; slot++) {
			foe.state[slot + 49] = types[slot];
			// Only slot 2 gets chance 0.
			foe.state[slot + 14] = (byte) (slot == 2 ? 0 : 100);
			foe.attrs[slot + 15] = 0;
		}
		// Slot 0's gold amount is 100, and the drop varies between 85 and 115.
		foe.attrs[15] = 100;
		foe.attrsHealth[0] = 1;
		int coins = hero.gold;
		FieldTest.hold(-5, () -> MessageBox.active != null);
		FieldTest.answer(-6);
		assertEquals(2, world.effects.loot.size());
		short[] gold = (short[]) world.effects.loot.elementAt(0);
		assertEquals(4, gold[3]);
		// 100 plus or minus 15%.
		assertTrue(gold[0] >= 85 && gold[0] <= 115);
		// Cell centres on a 16-pixel grid: 4 * 16 + 8 = 72 and 14 * 16 + 8 = 232.
		assertEquals(72, gold[1]); // on the mimic's cell (4, 14)
		assertEquals(232, gold[2]);
		short[] potion = (short[]) world.effects.loot.elementAt(1);
		assertEquals(6, potion[3]);
		assertEquals(gold[2] + 16, potion[2]); // the next one a cell below
		// World coordinates plus the camera offsets in metrics[6] and metrics[7] give the screen
		// pixel.
		assertEquals(0x505A6E, pixel(gold[1] + world.metrics[6], gold[2] + world.metrics[7])); // its icon
		int potions = hero.inventory[0][2];
		FieldTest.hold(-2, () -> world.effects.loot.isEmpty());
		assertTrue(world.effects.loot.isEmpty());
		assertEquals(coins + gold[0] + 100, hero.gold); // and the mimic's script pays 100
		assertTrue(hero.inventory[0][2] > potions);
	}

	@Test
	public void experienceRaisesTheLevelAndTheHudBarsFollow() throws Exception {
		Unit foe = mimic();
		foe.attrsHealth[0] = 1;
		FieldTest.hold(-5, () -> MessageBox.active != null);
		FieldTest.answer(-6);
		// Killing the mimic gives 40 of the first 100.
		assertEquals(40, hero.expBar[0]);
		// The bar starts at x 230 and is 180 wide, so 40% ends at 230 + 72 = 302: x 301 is filled
		// and x 303 is not.
		assertEquals(0xE0C040, pixel(230 + 180 * 40 / 100 - 1, 350)); // experience bar: 40 of 100
		assertTrue(pixel(230 + 180 * 40 / 100 + 1, 350) != 0xE0C040);
		hero.attrsHealth[0] = hero.attrsHealth[1] / 2;
		// The health bar starts at x 36 and is 80 wide, so half of it is 40.
		assertEquals(0xE03030, pixel(36 + 40 - 1, 12)); // health bar: half
		assertTrue(pixel(36 + 40 + 1, 12) != 0xE03030);
		short strength = hero.attrs[8];
		int maxHealth = hero.attrsHealth[1];
		// 40 + 60 fills the first 100, and the 150 left count towards the next 201.
		hero.gainExperience(60 + 150, false); // 100 makes level 2; 150 of the next 100 + 1 + 100 remain
		assertEquals(2, hero.attrs[25]);
		assertEquals(150, hero.expBar[0]);
		assertEquals(201, hero.expBar[1]);
		assertEquals(strength + 2, hero.attrs[8]); // Midior's growth
		assertEquals(maxHealth + 20, hero.attrsHealth[1]);
		assertEquals(hero.attrsHealth[1], hero.attrsHealth[0]);
		assertEquals(1, hero.skillPoints);
		hero.attrs[25] = 98;
		hero.gainExperience(99999, true);
		assertEquals(99, hero.attrs[25]);
		assertEquals(0, hero.expBar[0]); // no level beyond 99: the rest is lost
	}

	@Test
	public void autoHpUsesOnePotionBelowTheOptionsPercentAndNoneWhenOff() throws Exception {
		hero = FieldTest.newGame();
		hero.grantReward(0, 6, 1, false); // small potions (50 health) in the first HP row
		final int potions = hero.inventory[0][2];
		try {
			world.autoUsePercents[0] = 50;
			// One below half, just under the 50% threshold.
			hero.attrsHealth[0] = hero.attrsHealth[1] / 2 - 1;
			FieldTest.waitFor(() -> hero.inventory[0][2] < potions);
			// Extra time to check that only one potion is used.
			GameScreen.sleepMs(300);
			assertEquals(potions - 1, hero.inventory[0][2]);
			assertEquals(hero.attrsHealth[1] / 2 - 1 + 50, hero.attrsHealth[0]);
			world.autoUsePercents[0] = 0;
			hero.attrsHealth[0] = 1;
			// With the option at 0, no potion is used however low health gets.
			GameScreen.sleepMs(300);
			assertEquals(potions - 1, hero.inventory[0][2]);
			assertEquals(1, hero.attrsHealth[0]);
		} finally {
			// world is shared, so the option is reset even if an assertion fails.
			world.autoUsePercents[0] = 0;
		}
	}

	@Test
	public void deathRevivesFreeInTheTrialOtherwiseAsksOrEnds() throws Exception {
		mimic();
		// Health 1 lets the mimic's next blow kill the hero.
		hero.attrsHealth[0] = 1; // the mimic strikes
		FieldTest.answer(-6); // the trial revives for free
		assertTrue(hero.attrsHealth[0] > hero.attrsHealth[1] / 2);
		assertEquals(101, GameScreen.state);
		try {
			activateFullVersion();
			// One paid revive is left to spend.
			Host.screen.reviveCount = 1;
			hero.attrsHealth[0] = 1;
			FieldTest.answer(-6); // "1 revive left: use it?" yes
			assertEquals(0, Host.screen.reviveCount);
			assertTrue(hero.attrsHealth[0] > hero.attrsHealth[1] / 2);
			hero.attrsHealth[0] = 1;
			FieldTest.answer(-6); // no revive left: the revive pack is asked of the billing service, unpaid
			FieldTest.answer(-6); // the game is lost
			assertTrue(Host.waitState(100));
		} finally {
			backToTrial();
		}
	}

	@Test
	public void flightOpensInTheStoryAndItsPurchaseAnswersUnpaid() throws Exception {
		hero = FieldTest.newGame();
		Host.key(48);
		FieldTest.answer(-6); // not open yet in the story
		assertFalse(AutoBattler.autoMode);
		Host.key(-1);
		Host.key(-5);
		FieldTest.answer(-6);
		FieldTest.waitFor(() -> world.pendingEvents.isEmpty());
		try {
			activateFullVersion();
			Host.key(48);
			FieldTest.answer(-6); // flight is asked of the billing service: unpaid
			assertFalse(AutoBattler.autoMode);
			assertEquals(0, Host.screen.saveSlotsB[7]);
		} finally {
			backToTrial();
		}
	}

	@Test
	public void foesChaseAndStrikeTheHero() throws Exception {
		final Unit foe = mimic();
		// Enough health to survive the chase.
		hero.attrsHealth[0] = hero.attrsHealth[1] = 9999;
		FieldTest.waitFor(() -> hero.attrsHealth[0] < 9999);
		assertTrue(hero.attrsHealth[0] < 9999);
		Host.key(-4);
		// Walks the hero to column 8 so the foe has to follow.
		FieldTest.hold(-4, () -> hero.state[0] == 8);
		FieldTest.waitFor(() -> Math.abs(foe.state[0] - hero.state[0]) <= 1 && Math.abs(foe.state[1] - hero.state[1]) <= 1);
		assertTrue(Math.abs(foe.state[0] - hero.state[0]) <= 1);
	}
}
