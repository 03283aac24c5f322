package game.battle;

/**
 * Two roles under one type, as Unit declares a single BattleListener field.
 *
 * As a record it is one map-script trigger waiting in GameContext.pendingEvents: the script id
 * (a unit's state[8]), the trigger type (1 approach, 2 death, 4 touch, 7 talk), the script stage it
 * was raised at, the unit that raised it, the death flag (removeUnit) and nextEntry, the number of entries of
 * scripts[scriptId] already handled. The script runner in GameContext goes on from entry nextEntry.
 *
 * Built with a GameContext it is the world's controller (GameContext.listener): it accepts
 * approach triggers (canStart), hears about walking units (update) and picks the next action of every
 * enemy or NPC whose action has just ended (chooseAction).
 */
final class BattleListener {
	// Trigger types, the top four bits of a scripts entry.
	static final int APPROACH = 1;
	static final int DEATH = 2;
	static final int TOUCH = 4;
	static final int TALK = 7;

	// Action codes of Unit.state[10] that the controller sets.
	private static final int IDLE = 0;
	private static final int WALK = 1;
	private static final int ATTACK = 3;
	private static final int DYING = 5;
	private static final int CAST = 6;
	private static final int TABLE_ATTACK = 13;

	// Cell distances (largest of the two axes) for an enemy to strike and to give chase.
	private static final int STRIKE_RANGE = 1;
	private static final int SIGHT_RANGE = 6;

	int scriptId;
	int type;
	int stage;
	Unit unit;
	boolean removeUnit;
	int nextEntry;

	private GameContext world;

	BattleListener(int scriptId, int type, int stage, Unit unit) {
		this.scriptId = scriptId;
		this.type = type;
		this.stage = stage;
		this.unit = unit;
	}

	/** A trigger with the death flag: the unit vanishes once its script has run. */
	BattleListener(int scriptId, int type, int stage, Unit unit, boolean flag) {
		this(scriptId, type, stage, unit);
		this.removeUnit = flag;
	}

	/** The controller of one world. */
	BattleListener(GameContext world) {
		this.world = world;
	}

	/**
	 * Starts trigger ev if its script has an entry of ev's type for ev's stage (stage 0 entries
	 * match any stage) and no other event is running. Then nextEntry stays 0, so Unit.triggerApproach
	 * queues the whole script for the runner, and the result is true. Otherwise nextEntry is set to the
	 * script length, so nothing is queued (the unit raises the trigger again on a later tick), and
	 * the result is false.
	 */
	final boolean canStart(BattleListener ev) {
		// A script id outside the table counts as no script; then nextEntry is left as it was.
		int[] script = ev.scriptId >= 0 && ev.scriptId < this.world.scripts.length ? this.world.scripts[ev.scriptId] : null;
		if (script == null) {
			return false;
		}
		// Set before the checks below, so every refusal leaves nothing for the runner to run.
		ev.nextEntry = script.length;
		// Only one event runs at a time, and a stage of 16 or more means the script has ended.
		if (!this.world.pendingEvents.isEmpty() || ev.stage >= 16) {
			return false;
		}
		for (int i = 0; i < script.length; i++) {
			// The shift is arithmetic, so the type below is masked to four bits; an entry with bit
			// 31 set gives a type of 8 to 15, not a negative one.
			int entryStage = script[i] >> 24 & 15;
			if ((script[i] >> 28 & 15) == ev.type && (entryStage == 0 || entryStage == ev.stage)) {
				ev.nextEntry = 0;
				return true;
			}
		}
		return false;
	}

	/** A walking unit turned or reached a waypoint: the world layer is redrawn. */
	final void update(Unit u) {
		this.world.dirtyFlags |= 2;
	}

	/**
	 * Chooses the next action of unit u (kind = its unit kind, above 1) after it finished action
	 * finishedAction; flags bit 0 means a walk reached its target, bit 1 that it was blocked.
	 * Hostile kinds (2..44) that can see the hero first try their attack table (chooseAttack),
	 * then strike when next to it, otherwise walk toward its cell, otherwise idle. An attack is
	 * followed by one idle cycle before the next. NPCs and props (kind 45 and above) keep idling.
	 */
	final void chooseAction(Unit u, int finishedAction, int flags, int kind) {
		CombatScreen hero = this.world.hero;
		// Units with no frames, a state array too short for the walk target state[27], state[28],
		// or a death under way get no new action.
		if (u.frames == null || u.state.length <= 28 || u.state[10] == DYING) {
			return;
		}
		if (kind < 2 || kind >= 45 || hero == null || hero == u || hero.state[10] == DYING || hero.attrsHealth[0] <= 0) {
			idle(u);
			return;
		}
		int dx = hero.state[0] - u.state[0];
		int dy = hero.state[1] - u.state[1];
		// The larger axis: dx 3 and dy -5 give 5, so diagonal neighbours are within STRIKE_RANGE.
		int distance = Math.max(Math.abs(dx), Math.abs(dy));
		// A table attack is chosen when an action ends or a walk arrives or is blocked, not on
		// every step of a walk.
		if (finishedAction != ATTACK && (finishedAction != WALK || flags != 0) && distance <= SIGHT_RANGE
				&& chooseAttack(u, hero, distance)) {
			this.world.dirtyFlags |= 2;
			return;
		}
		if (distance <= STRIKE_RANGE) {
			if (finishedAction == ATTACK) {
				idle(u);
			} else {
				byte[] facing = new byte[5];
				u.computeDirection(facing, hero.attrs[0], hero.attrs[1]);
				u.state[12] = 0;
				u.state[42] = 0;
				u.setAction(facing[0], facing[4], ATTACK);
			}
		} else if (distance <= SIGHT_RANGE && u.state[26] != 2) {
			// The walk in Unit.tickUnit steers toward cell (state[27], state[28]) and reports back
			// here on arrival, when blocked, and every other frame on the way.
			u.state[27] = hero.state[0];
			u.state[28] = hero.state[1];
			if (u.state[10] != WALK) {
				// state[9] % 4 keeps the facing among the four directions.
				u.setAction(u.state[9] % 4, u.state[11], WALK);
			}
		} else {
			idle(u);
		}
		this.world.dirtyFlags |= 2;
	}

	/**
	 * Starts the first row of u's attack table (Unit.loadUnitData) that fits: column 0 is the
	 * action (13 the table attack, 6 a cast of the first skill u's template lists, else a special
	 * move), 1 the chance in percent, 2 and 3 the nearest and farthest cell distance to the hero,
	 * 4 the recharge in tens of frames, 5-17 become state[61..73] (Unit.tickUnit, SkillEffect:
	 * animation, damage, hit flags, on-hit effect, push, projectile, aim, speed). A special waits
	 * while u.rechargeTimer runs. False when no row fits (or u has none).
	 */
	private boolean chooseAttack(Unit u, CombatScreen hero, int distance) {
		for (int r = 0; u.attackTable != null && r < u.attackTable.length; r++) {
			byte[] row = u.attackTable[r];
			// && binds before ||, so the recharge only holds back rows other than the table
			// attack. The roll comes last, so a random number is drawn only for a row that
			// otherwise fits; row[1] 30 passes on rolls 0 to 29, 30 percent.
			if (distance < row[2] || distance > row[3] || row[0] != TABLE_ATTACK && u.rechargeTimer > 0
					|| this.world.nextRandom(100) >= row[1]) {
				continue;
			}
			if (row[0] == CAST) {
				u.state[44] = -1;
				// The loop ends at the first skill whose column 5 is 1; a cast row with no such
				// skill is passed over.
				for (int s = 0; s < u.skillTable.length && u.state[44] < 0; s++) {
					if (u.skillTable[s][5] == 1) {
						u.state[44] = (byte) s;
					}
				}
				if (u.state[44] < 0) {
					continue;
				}
			}
			// The row needs at least 18 columns: columns 5 to 17 go to state[61..73].
			System.arraycopy(row, 5, u.state, 61, 13);
			if (row[4] > 0) {
				// row[4] 3 gives 30; a row with 0 leaves the timer as it is.
				u.rechargeTimer = (short) (row[4] * 10);
			}
			byte[] facing = new byte[5];
			u.computeDirection(facing, hero.attrs[0], hero.attrs[1]);
			u.state[12] = 0;
			u.state[42] = 0;
			u.setAction(facing[0], facing[4], row[0]);
			return true;
		}
		return false;
	}

	private static void idle(Unit u) {
		// An idle unit is not set idle again, which would restart its action.
		if (u.state[10] != IDLE) {
			u.setAction(u.state[9] % 4, u.state[11], IDLE);
		}
	}
}
