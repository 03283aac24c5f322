/*
 * Keeps one battle unit's state in packed arrays and drives it frame by frame: attrs holds pixel
 * position and stats, state holds animation and action bytes, and attrsHealth holds health and the
 * last damage taken. A unit is built with its GameContext and sized by initBuffers or load. It is
 * then positioned by placeOnMap and, when it has frames, filled from the data tables by
 * loadUnitData. Each frame tickUnit advances the animation and timers, then runs the branch for
 * the action code in state[10], which setAction also maps to an animation index in state[7].
 * Attack branches turn per-frame hit boxes from loadHitBoxes into world rectangles and pass them
 * to affectTargets, which rolls evasion, critical hits, damage and status effects against
 * world.units. The paint methods draw at the position shifted by world.mapBounds[6] and [7], and
 * save writes the fields in the order load reads them.
 */
package game.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit {
    /**
     * Allocated only for large units. Index 0 is current health and index 1 its maximum: reset and
     * loadUnitData copy 1 into 0, and the bar in paint is sized by 0 over 1. Index 2 receives the
     * damage affectTargets computes for the latest hit before it is subtracted from index 0.
     */
    protected int[] attrsHealth;
    /**
     * Indices 0 and 1 are the pixel position written by cellCentre and moveStep, and index 2 is a
     * countdown that calls reset when it reaches zero in tickUnit. Large units get 26 entries,
     * with the level at 25, equipment item ids at 15 to 22, current and maximum of a spendable
     * stat at 4 and 6, and the damage range at 10 and 11.
     */
    protected short[] attrs;
    /**
     * Byte slots shared by every method. 0 and 1 are the current cell, 2 and 3 the start cell, 6
     * the frame within the animation, 7 the animation index (-1 hides the unit), 8 the script id,
     * 9 the facing, 10 the action code and 11 the direction setAction adds to animation bases.
     * Small units have 14 bytes, large ones 76.
     */
    protected byte[] state;
    /**
     * Counts replays of action 94: two repeats are allowed before the unit goes idle, so that
     * action plays three times in all.
     */
    private byte repeatCount = 0;
    protected byte extraState = 0;
    /**
     * Knockback strength read by action 8 in tickUnit: 1 and 2 push in five small steps and are
     * then cleared, while 3 pushes on every qualifying tick and also makes setAction pick the
     * knocked-down animation.
     */
    protected byte status = 0;
    /**
     * Direction handed to moveTo while action 8 pushes the unit; affectTargets sets it to the
     * opposite of the direction the unit turns to face the attacker.
     */
    protected byte knockbackDir = 0;
    protected boolean knockedDown = false;
    private boolean pendingReset = false;
    // A stationary SkillEffect clears this mark on every unit each time it ends a cycle.
    boolean areaHit;
    protected boolean extraFlag = false;
    /**
     * Counts tickUnit calls between animation frames; it wraps at 126 and is zeroed whenever a
     * frame advances, so the modulo test against the delay effectively counts calls since the last
     * advance.
     */
    protected byte tick;
    protected GameContext world;
    /**
     * Copied from world.listener at construction; the chooseAction calls in tickUnit go through
     * this copy, while path updates and approach checks use world.listener directly.
     */
    private BattleListener listener;
    protected AutoBattler effects;
    /**
     * Last result of updateInView; a change in either direction sets bit 2 of world.dirtyFlags.
     */
    protected boolean inView;
    /**
     * Frame keys per animation, indexed first by state[7] and then by state[6]. A null value marks
     * a unit drawn without a sprite: overlapsRect then uses the tile size, updateInView tests
     * cells, and setAction hides the unit.
     */
    protected short[][] frames;
    /**
     * Optional second frame array drawn by paintOverlay with the same frame index; tickUnit also
     * uses its length when it is longer than the current animation, so state[6] can run past the
     * last sprite frame.
     */
    protected short[] overlay;
    /**
     * Bits 4 to 9 hold the code that many methods compare, such as 1, the team range 2 to 44, 45
     * and above for non-targets, and 50; the low four bits are the fixed frame delay used for
     * code-50 units.
     */
    protected int kindCode;
    /**
     * Rows of six bytes per skill id: 0 the class from AutoBattler.skillClass, 1 the level used by
     * damage and chance formulas, 2 and 4 the cooldown, 3 the value from skillDefs column 1, and 5
     * the unlocked mark. Only large units allocate it, with 45 rows.
     */
    protected byte[][] skillTable;
    /**
     * One row per attack listed in template column 28; the first entry and entries 5 to 17 come
     * from the attack definition string, and entries 1 to 4 come from the template's own lists.
     */
    protected byte[][] attackTable;
    /**
     * Template row the unit was loaded from; affectTargets reads column 0 of that row as the name
     * shown for the target.
     */
    protected short sourceId;
    /**
     * Cleared by reset; allocated only for large units.
     */
    protected Vector pendingEffects;
    /**
     * Damage numbers waiting to be drawn, each an int[] of damage, remaining frames and the damage
     * multiplier. tickUnit counts the frames down and paintPopups picks the crit digits when the
     * multiplier is above 10.
     */
    protected Vector popups;
    /**
     * Queue of short[] cells that action 1 walks through in order, removing each one once the unit
     * is within state[22] pixels of its centre.
     */
    protected Vector path;
    /**
     * Multiplier on the frame delay, read from each new frame's key by loadHitBoxes mode 0 and set
     * back to 1 by setAction.
     */
    protected byte speed;
    /**
     * Boxes as groups of four shorts (left, top, right, bottom) relative to attrs[0] and attrs[1];
     * loadHitBoxes zeroes them and mode 1 replaces the array with four entries per box of the
     * current frame.
     */
    protected short[] hitBoxes;
    /**
     * Body rectangle offsets relative to the position, filled by loadHitBoxes mode 2 from the
     * first frame and used by overlapsRect to decide whether a hit box touches this unit.
     */
    protected byte[] hitOffsets;
    /**
     * Height and width of the first frame's sprite bounds, set in placeOnMap; they place the
     * health bar, status icons, popups and overlay above the unit.
     */
    protected short height;
    protected short width;
    /**
     * Fourteen slots: 0 to 7 are bonuses summed from equipment and item sets in loadUnitData, and
     * 8 to 13 are countdowns that tickUnit lowers every other world tick. Index 13 drains health,
     * and 9 and 11 also gate onFrame and draw status icons.
     */
    protected short[] buffTimers;
    protected byte critChance;
    protected boolean turnEnded;
    protected boolean moved;
    protected boolean dirty;
    protected int unitRow;
    /**
     * Written first by save so load can call initBuffers with the right size before any array is
     * read.
     */
    private boolean isLarge;
    /**
     * One-based index of the sprite group drawn by paintEffects, with zero meaning nothing to
     * draw; paintEffects sets it back to zero after the last frame.
     */
    protected byte effectFrames = 0;
    private byte effectIndex = 0;
    /**
     * While the world.hero unit's value is above zero, affectTargets lets only kind-1 attackers
     * land hits.
     */
    protected short invincibleTimer = 0;
    /**
     * Set to 200, 300 or 400 when certain actions end and lowered by one every other world tick,
     * stopping at zero.
     */
    protected short rechargeTimer = 0;
    private short shieldTimer = 0;
    private short boostTimer = 0;
    /**
     * Strikes made during the current run of action 78 or 80; the sixth ends the loop, and the
     * counter is shared by both actions.
     */
    private short comboCount = 0;
    /**
     * Ticks left to show this unit's health bar, set in affectTargets from world.hero's name
     * timers and lowered each tick.
     */
    protected short healthBarTimer = 0;
    protected boolean bossBarShown = false;
    /**
     * Set by affectTargets on an attacking kind-1 unit and on its target. It blocks the action 3
     * hit check and the frame step until tickUnit clears it at the next frame advance.
     */
    private boolean hitPaused = false;
    private int delayTicks = 0;
    /**
     * Makes action 1 walk with animations offset by attackRange instead of 4 and, once the path is
     * empty, end in action 12 instead of idling.
     */
    protected boolean retreating = false;
    /**
     * Set by action 29; while set, every hit this unit lands gets 20% more damage and paintAura
     * draws the aura. buffDuration counts the remaining even ticks, and buffTicks counts down to
     * the next upkeep payment from attrs[4].
     */
    protected boolean buffed = false;
    private int buffTicks = 50;
    private int buffDuration = 0;
    /**
     * Offset added to the direction for the animations of actions 11 and 12 and for the retreating
     * walk, so direction 2 gives animation 22.
     */
    private byte attackRange = 20;
    /**
     * Variant of the normal hit splash in sprite group 0, drawn from world.nextRandom(4) on each
     * non-critical hit.
     */
    byte splashVariant = 0;
    /**
     * Static and so shared by all units: set when any unit's health falls to zero and it enters
     * action 5, and cleared when a death animation ends.
     */
    public static boolean pendingDeath;
    /**
     * Filled by pickNearbyTiles, which writes only the first three rows; action 75 spawns its
     * effect at row 0.
     */
    byte[][] nearbyTiles = new byte[5][2];

    static {
        int[] values = {273678753, 689963808, -1991245422};
        pendingDeath = false;
    }

    /**
     * Only the small fixed arrays are made here: attrs and state stay null until initBuffers or
     * load runs, and every other method indexes them, so one of those two must follow
     * construction.
     */
    public Unit(GameContext world) {
        this.world = world;
        listener = world.listener;
        effects = world.effects;
        path = new Vector();
        hitBoxes = new short[4];
        hitOffsets = new byte[4];
        speed = 1;
    }

    /**
     * Large units get the full stat, state, skill and timer arrays plus popup and effect lists.
     * Small units get only three attrs and fourteen state bytes, so methods that touch
     * attrsHealth, buffTimers, skillTable or popups may only run on large units or behind a
     * state.length check.
     */
    final void initBuffers(boolean large) {
        if (large) {
            attrsHealth = new int[3];
            skillTable = new byte[45][6];
            attrs = new short[26];
            state = new byte[76];
            pendingEffects = new Vector();
            popups = new Vector();
            buffTimers = new short[14];
        } else {
            attrs = new short[3];
            state = new byte[14];
        }
        // Starts hidden: state[7] below zero stops tickUnit from animating and paint from drawing
        // until an action or placement sets an animation.
        state[7] = -1;
        linkAliases();
    }

    /**
     * Called whenever attrs, state, attrsHealth, buffTimers, skillTable, critChance or frames get new
     * values (initBuffers, load, loadUnitData, placeOnMap). CombatScreen points its other names for
     * them here.
     */
    void linkAliases() {
    }

    /**
     * A unit counts as inactive when it has no animation, when its action is 5, or, if asTarget is set,
     * when its code field is 45 or more.
     */
    final boolean isInactive(boolean asTarget) {
        // A hidden unit counts as inactive whether it is being checked as a target or not.
        if (state[7] < 0) {
            return true;
        }
        if (state[10] == 5) {
            return true;
        }
        // Example: a kindCode of 720 gives (720 >> 4) & 63 = 45, so that unit is skipped as a
        // target but not as an attacker.
        return asTarget && ((kindCode >> 4) & 63) >= 45;
    }

    /**
     * Tests whether the world rectangle rect meets this unit's body rectangle, built from
     * hitOffsets around the pixel position.
     */
    final boolean overlapsRect(short[] rect) {
        int left = hitOffsets[0];
        int top = hitOffsets[1];
        int right = hitOffsets[2];
        int bottom = hitOffsets[3];
        // A unit without frames gets a box of half a tile plus 2 pixels each way; with layout[10]
        // at 16 the box spans -10 to 10 horizontally. A sprite unit that is inactive never
        // overlaps.
        if (frames == null) {
            left = -((world.layout[10] >> 1) + 2);
            top = -((world.layout[11] >> 1) + 2);
            right = (world.layout[10] >> 1) + 2;
            bottom = (world.layout[11] >> 1) + 2;
        } else if (isInactive(false)) {
            return false;
        }
        return GameScreen.intersectRect(rect, new short[]{(short) (attrs[0] + left), (short) (attrs[1] + top), (short) (attrs[0] + right), (short) (attrs[1] + bottom)});
    }

    /**
     * i becomes the facing state[9], i2 the direction state[11] and i3 the action state[10]; the
     * switch then turns the action and direction into an animation index in state[7]. Most cases
     * restart the animation at frame 0, while actions 11, 12 and 69 keep the current frame.
     */
    final void setAction(int i, int i2, int i3) {
        state[9] = (byte) i;
        state[10] = (byte) i3;
        state[11] = (byte) i2;
        // Large units clear the attacker record in state[41] that affectTargets writes when they
        // are hit.
        if (state.length > 14) {
            state[41] = -1;
            pendingReset = false;
        }
        speed = 1;
        // Without frames there is nothing to play, so the unit is hidden instead of given an
        // animation.
        if (frames == null) {
            state[7] = -1;
            return;
        }
        switch (state[10]) {
            // Idle and action 7 also clear the attack step in state[12], so a later action 3
            // starts from its first step.
            case 0:
            case 7:
                state[12] = 0;
                state[6] = 0;
                state[7] = (byte) i2;
                return;
            case 1:
                // Walk animations sit four after the idle ones: direction 2 gives 2 + (1 << 2) =
                // 6.
                state[6] = 0;
                state[7] = (byte) (i2 + (state[10] << 2));
                return;
            case 2:
                state[6] = 0;
                state[7] = (byte) (i2 + 95);
                return;
            case 3:
                // Each attack step in state[12] moves four animations on. With state[13] at 1 the
                // base is 24, so direction 1 at step 2 gives 1 + 24 + 8 = 33; other units use base
                // 16, giving 25, and state[13] 47 uses 8. The first branch also marks the
                // world.hero turn as advanced, which ends combo repeats in tickUnit.
                state[6] = 0;
                if (state[13] == 1) {
                    world.hero.turnAdvanced = true;
                    state[7] = (byte) (i2 + 24 + (state[12] << 2));
                    return;
                }
                if (state[13] == 47) {
                    state[7] = (byte) (i2 + 8);
                    return;
                }
                state[7] = (byte) (i2 + 16 + (state[12] << 2));
                return;
            case 5:
                state[6] = 0;
                if (state[13] == 1) {
                    state[7] = (byte) (i2 + 16);
                    return;
                }
                state[7] = (byte) (i2 + 20);
                return;
            case 6:
                state[6] = 0;
                if (state[13] == 1) {
                    state[7] = (byte) (i2 + 59);
                    return;
                }
                state[7] = (byte) (i2 + 20);
                return;
            case 8:
                state[6] = 0;
                // A knockback strength of 3 or more selects the knocked-down set at 12 and sets
                // knockedDown, which stops later hits from interrupting the unit in affectTargets.
                if (status >= 3) {
                    state[7] = (byte) (i2 + 12);
                    knockedDown = true;
                    return;
                }
                state[7] = (byte) (i2 + 8);
                return;
            case 9:
                state[6] = 0;
                state[7] = (byte) (i2 + 12);
                return;
            case 11:
                // No frame reset here, so switching between actions 11 and 12 keeps the animation
                // position.
                state[7] = (byte) (i2 + attackRange);
                return;
            case 12:
                state[7] = (byte) (i2 + attackRange);
                return;
            case 13:
                // state[62] chooses the mode: 1 uses state[61] as the exact index, 4 adds the
                // direction to it, and any other mode breaks out and leaves state[7] as it was.
                state[6] = 0;
                if (state[62] == 1) {
                    state[7] = state[61];
                    return;
                }
                if (state[62] == 4) {
                    state[7] = (byte) (i2 + state[61]);
                    return;
                }
                break;
            case 14:
                state[6] = 0;
                state[7] = (byte) (i2 + 40);
                return;
            case 15:
                state[6] = 0;
                state[7] = (byte) (i2 + 44);
                return;
            case 16:
                state[6] = 0;
                state[7] = (byte) (i2 + 48);
                return;
            case 17:
                state[6] = 0;
                state[7] = 52;
                return;
            case 18:
                state[6] = 0;
                state[7] = (byte) (i2 + 54);
                return;
            case 19:
                state[6] = 0;
                state[7] = (byte) (i2 + 36);
                return;
            case 20:
                state[6] = 0;
                state[7] = 40;
                return;
            case 21:
                state[6] = 0;
                state[7] = (byte) (i2 + 41);
                return;
            case 22:
                state[6] = 0;
                state[7] = 45;
                return;
            case 23:
                state[6] = 0;
                state[7] = 47;
                return;
            case 24:
                state[6] = 0;
                state[7] = (byte) (i2 + 40);
                return;
            case 25:
                state[6] = 0;
                state[7] = (byte) (i2 + 44);
                return;
            case 26:
                state[6] = 0;
                state[7] = (byte) (i2 + 48);
                return;
            case 27:
                state[6] = 0;
                state[7] = (byte) (i2 + 52);
                return;
            case 28:
                state[6] = 0;
                state[7] = 57;
                return;
            case 29:
                state[6] = 0;
                // The animation depends on world.heroClass; any class other than 0, 1 or 2 keeps
                // the previous index.
                switch (world.heroClass) {
                    case 0:
                        state[7] = 53;
                        return;
                    case 1:
                        state[7] = 46;
                        return;
                    case 2:
                        state[7] = 56;
                        break;
                    default:
                        break;
                }
                return;
            case 30:
            case 75:
            case 76:
            case 77:
            case 79:
            case 81:
            case 82:
            case 91:
            case 93:
            case 94:
                // Same state[62] and state[61] rule as action 13, shared by all of these action
                // codes.
                state[6] = 0;
                if (state[62] == 1) {
                    state[7] = state[61];
                    return;
                }
                if (state[62] == 4) {
                    state[7] = (byte) (i2 + state[61]);
                    return;
                }
                break;
            case 55:
                state[6] = 0;
                state[7] = (byte) (i2 + 36);
                return;
            case 56:
                state[6] = 0;
                state[7] = (byte) (i2 + 40);
                return;
            case 57:
                state[6] = 0;
                // Each move tier moves to the next group of four animations, e.g. a move
                // tier of 2 gives i2 + 52 + 8.
                state[7] = (byte) (i2 + 52 + (world.moveTier << 2));
                return;
            case 58:
                state[6] = 0;
                state[7] = (byte) (i2 + 44 + (world.moveTier << 2));
                return;
            case 59:
                state[6] = 0;
                state[7] = (byte) (i2 + 44 + (world.moveTier << 2));
                return;
            case 60:
                state[6] = 0;
                state[7] = (byte) (i2 + 64 + (world.moveTier << 2));
                return;
            case 61:
                state[6] = 0;
                state[7] = (byte) (i2 + 56 + (world.moveTier << 2));
                return;
            case 62:
                state[6] = 0;
                state[7] = (byte) (i2 + 56 + (world.moveTier << 2));
                return;
            case 63:
                state[6] = 0;
                // Tier 0 uses a direction-based animation and tiers 1 and 2 use fixed ones.
                if (world.moveTier == 0) {
                    state[7] = (byte) (i2 + 76);
                    return;
                }
                if (world.moveTier == 1) {
                    state[7] = 80;
                    return;
                }
                if (world.moveTier == 2) {
                    state[7] = 81;
                    return;
                }
                // A move tier above 2 leaves the animation index unchanged.
                break;
            case 64:
                state[6] = 0;
                state[7] = 72;
                return;
            case 65:
                state[6] = 0;
                state[7] = (byte) (73 + world.moveTier);
                return;
            case 66:
                state[6] = 0;
                // Tiers above 2 fall to the fixed index 89 rather than keeping the previous one.
                if (world.moveTier == 0) {
                    state[7] = (byte) (i2 + 83);
                    return;
                }
                if (world.moveTier == 1) {
                    state[7] = 87;
                    return;
                }
                if (world.moveTier == 2) {
                    state[7] = 88;
                    return;
                }
                state[7] = 89;
                return;
            case 67:
                state[6] = 0;
                state[7] = 90;
                return;
            case 68:
                state[6] = 0;
                state[7] = 91;
                return;
            case 69:
                // Unlike its neighbours this action keeps the current frame.
                state[7] = 89;
                return;
            case 70:
                state[6] = 0;
                state[7] = 90;
                return;
            case 71:
            case 72:
            case 73:
            case 74:
                state[6] = 0;
                state[7] = 8;
                return;
            case 78:
                state[6] = 0;
                state[7] = 38;
                return;
            case 80:
                state[6] = 0;
                state[7] = 26;
                return;
            case 92:
                state[6] = 0;
                state[7] = 22;
                return;
            default:
                // Unlisted actions behave like idle: step counter and frame cleared, animation
                // equal to the direction.
                state[12] = 0;
                state[6] = 0;
                state[7] = (byte) i2;
                break;
        }
    }

    /**
     * Loads stats from the data table for row at level; with levelUp set it applies a level-up
     * instead. Units with no frames or with code 50 are skipped.
     */
    final void loadUnitData(int level, int row, boolean levelUp) {
        if (frames == null || ((kindCode >> 4) & 63) == 50) {
            return;
        }
        // The level is stored before the checks below; with levelUp the incoming value is the new
        // level.
        attrs[25] = (short) level;
        if (levelUp) {
            // Level 99 is the cap: a level-up past it is clamped and adds no stats.
            if (attrs[25] > 99) {
                attrs[25] = 99;
                return;
            }
            // Raises flags 10 to 15 and adds the per-class increments from world.levelStats.
            // Column 4 raises maximum health, column 5 the maximum in attrs[6], and both are
            // refilled; columns 0 to 3 go to world.hero's attrs 7, 8, 9 and 24.
            world.setFlag(10, true);
            world.setFlag(11, true);
            world.setFlag(12, true);
            world.setFlag(13, true);
            world.setFlag(14, true);
            world.setFlag(15, true);
            attrsHealth[1] += world.levelStats[world.heroClass][4];
            attrs[6] += world.levelStats[world.heroClass][5];
            attrsHealth[0] = attrsHealth[1];
            attrs[4] = attrs[6];
            world.hero.attrs[7] += world.levelStats[world.heroClass][0];
            world.hero.attrs[8] += world.levelStats[world.heroClass][1];
            world.hero.attrs[9] += world.levelStats[world.heroClass][2];
            world.hero.attrs[24] += world.levelStats[world.heroClass][3];
            return;
        }
        // A level of zero or less is derived from world.hero's level plus world.nextRandom(5) - 1
        // and clamped to 1..99; with a hero level of 10 and a draw of 3 the unit gets level 12.
        if (attrs[25] <= 0) {
            attrs[25] = world.hero.attrs[25];
            attrs[25] += world.nextRandom(5) - 1;
            if (attrs[25] <= 0) {
                attrs[25] = 1;
            } else if (attrs[25] > 99) {
                attrs[25] = 99;
            }
        }
        sourceId = (short) row;
        // Columns 11 to 13 give state[74], the frame delay base state[75] and the step size
        // state[22]. Copies kept in state[31] and state[32] let tickUnit and reset restore them
        // after buffs halve them.
        state[74] = (byte) GameScreen.readVectorValue(world.engine.textData, row, 11, 0, null, false);
        state[75] = (byte) GameScreen.readVectorValue(world.engine.textData, row, 12, 0, null, false);
        state[31] = state[75];
        state[22] = (byte) GameScreen.readVectorValue(world.engine.textData, row, 13, 0, null, false);
        state[32] = state[22];
        state[30] = 0;
        // Units whose state[13] is 1 read eight equipment item ids from columns 14 to 21. A byte
        // read of 200 comes back as -56, and adding 256 restores 200.
        if (state[13] == 1) {
            for (int i4 = 0; i4 < 8; i4++) {
                attrs[i4 + 15] = (short) GameScreen.readVectorValue(world.engine.textData, row, i4 + 14, 0, null, false);
                if (attrs[i4 + 15] < 0) {
                    attrs[i4 + 15] += 256;
                }
            }
        } else {
            // Other units read column 3 into attrs[15] and four loot entries of three columns
            // each, starting at column 14. The type goes to state[50+n], the chance to state[15+n]
            // and the value to attrs[16+n], with the same 256 correction on the value.
            state[49] = 5;
            state[14] = 50;
            attrs[15] = (short) GameScreen.readVectorValue(world.engine.textData, row, 3, 0, null, false);
            for (int i6 = 0; i6 < 4; i6++) {
                byte dropType = (byte) GameScreen.readVectorValue(world.engine.textData, row, 14 + i6 * 3, 0, null, false);
                short dropValue = (byte) GameScreen.readVectorValue(world.engine.textData, row, 15 + i6 * 3, 0, null, false);
                if (dropValue < 0) {
                    dropValue += 256;
                }
                byte dropChance = (byte) GameScreen.readVectorValue(world.engine.textData, row, 16 + i6 * 3, 0, null, false);
                state[i6 + 50] = dropType;
                state[i6 + 15] = dropChance;
                attrs[i6 + 16] = dropValue;
            }
        }
        // the class code is stored as four decimal digits
        short classDigits = (short) GameScreen.readVectorValue(world.engine.textData, row, 1, 0, null, false);
        // Example: a code of 1234 gives digits 1, 2, 3, 4 in state[23] to state[26]. state[23]
        // adjusts directions in computeDirection, state[25] selects health bar, boss bar or no
        // popups, and state[26] of 2 makes the unit immobile.
        int divisor = 1000;
        for (int i8 = 0; i8 < 4; i8++) {
            state[i8 + 23] = (byte) (classDigits / divisor);
            classDigits -= state[i8 + 23] * divisor;
            divisor /= 10;
        }
        // affectTargets changes this copy from 1 to 2 on the first hit the unit takes.
        state[39] = state[24];
        // Column 28 holds five '%'-separated lists of '/'-separated numbers, one value per attack
        // in each list. The first list names attack definitions whose own '%'-strings supply entry
        // 0 and entries 5 to 17 of each row. An empty column leaves attackTable untouched.
        String[] strArr = {""};
        GameScreen.readVectorValue(world.engine.textData, row, 28, 0, strArr, false);
        if (!strArr[0].equals("")) {
            strArr = GameScreen.splitString(strArr[0], '%');
            String[] splitString4 = GameScreen.splitString(strArr[0], '/');
            String[] splitString6 = GameScreen.splitString(strArr[1], '/');
            String[] splitString8 = GameScreen.splitString(strArr[2], '/');
            String[] splitString10 = GameScreen.splitString(strArr[3], '/');
            String[] splitString12 = GameScreen.splitString(strArr[4], '/');
            String[] strArr2 = {""};
            attackTable = new byte[splitString4.length][18];
            for (int i9 = 0; i9 < splitString4.length; i9++) {
                // readVectorValue writes into strArr2[0] and the split then replaces strArr2
                // itself, so each pass starts from a fresh one-element array.
                GameScreen.readVectorValue(world.engine.attackDefs, Integer.parseInt(splitString4[i9]), 0, 0, strArr2, false);
                strArr2 = GameScreen.splitString(strArr2[0], '%');
                attackTable[i9][0] = (byte) Integer.parseInt(strArr2[0]);
                attackTable[i9][1] = (byte) Integer.parseInt(splitString6[i9]);
                attackTable[i9][2] = (byte) Integer.parseInt(splitString8[i9]);
                attackTable[i9][3] = (byte) Integer.parseInt(splitString10[i9]);
                attackTable[i9][4] = (byte) Integer.parseInt(splitString12[i9]);
                attackTable[i9][5] = (byte) Integer.parseInt(strArr2[1]);
                attackTable[i9][6] = (byte) Integer.parseInt(strArr2[2]);
                attackTable[i9][7] = (byte) Integer.parseInt(strArr2[3]);
                attackTable[i9][8] = (byte) Integer.parseInt(strArr2[4]);
                attackTable[i9][9] = (byte) Integer.parseInt(strArr2[5]);
                attackTable[i9][10] = (byte) Integer.parseInt(strArr2[6]);
                attackTable[i9][11] = (byte) Integer.parseInt(strArr2[7]);
                attackTable[i9][12] = (byte) Integer.parseInt(strArr2[8]);
                attackTable[i9][13] = (byte) Integer.parseInt(strArr2[9]);
                attackTable[i9][14] = (byte) Integer.parseInt(strArr2[10]);
                attackTable[i9][15] = (byte) Integer.parseInt(strArr2[11]);
                attackTable[i9][16] = (byte) Integer.parseInt(strArr2[12]);
                attackTable[i9][17] = (byte) Integer.parseInt(strArr2[13]);
            }
        }
        // Column 29 pairs a '/'-list of skill ids with a '/'-list of levels, separated by '%'. The
        // id indexes skillTable directly, so ids must be below its 45 rows; the cooldown is stored
        // both as the running value and as its reset value.
        strArr[0] = "";
        GameScreen.readVectorValue(world.engine.textData, row, 29, 0, strArr, false);
        if (!strArr[0].equals("")) {
            String[] skillLists = GameScreen.splitString(strArr[0], '%');
            String[] skillIds = GameScreen.splitString(skillLists[0], '/');
            String[] skillLevels = GameScreen.splitString(skillLists[1], '/');
            for (int i10 = 0; i10 < skillIds.length; i10++) {
                byte skill = (byte) Integer.parseInt(skillIds[i10]);
                skillTable[skill][0] = AutoBattler.skillClass(skill);
                skillTable[skill][1] = (byte) Integer.parseInt(skillLevels[i10]);
                skillTable[skill][3] = (byte) GameScreen.readVectorValue(world.engine.skillDefs, skill, 1, 0, null, false);
                byte cooldown = (byte) GameScreen.readVectorValue(world.engine.skillDefs, skill, 4, 0, null, false);
                skillTable[skill][2] = cooldown;
                skillTable[skill][4] = cooldown;
                // The skills a template lists are open to the unit (the skill page locks the rest).
                skillTable[skill][5] = 1;
            }
        }
        // Column 2 is maximum health and columns 3 to 6 go to attrs[6] to attrs[9]; index 0 is
        // routed to attrsHealth because attrs[5] is not used for health.
        for (int i11 = 0; i11 < 5; i11++) {
            if (i11 == 0) {
                attrsHealth[1] = GameScreen.readVectorValue(world.engine.textData, row, i11 + 2, 0, null, false);
            } else {
                attrs[i11 + 5] = (short) GameScreen.readVectorValue(world.engine.textData, row, i11 + 2, 0, null, false);
            }
        }
        // attrs[10] and attrs[12] come from columns 8 and 10. affectTargets rolls damage from
        // attrs[10] up to attrs[11] and subtracts a share of the target's attrs[12].
        attrs[24] = (short) GameScreen.readVectorValue(world.engine.textData, row, 7, 0, null, false);
        attrs[10] = (short) GameScreen.readVectorValue(world.engine.textData, row, 8, 0, null, false);
        attrs[12] = (short) GameScreen.readVectorValue(world.engine.textData, row, 10, 0, null, false);
        // Mirrors the equipped ids in world.hero's attrs into its equipSlots rows. Item ids are
        // one-based, so row id - 1 of itemData supplies columns 1, 14 and 22, and the other slot
        // fields start at zero except field 2, which is 1.
        if (state[13] == 1) {
            for (int i12 = 0; i12 < world.hero.equipSlots.length; i12++) {
                world.hero.equipSlots[i12][0] = world.hero.attrs[i12 + 15];
                world.hero.equipSlots[i12][1] = 0;
                world.hero.equipSlots[i12][2] = 1;
                world.hero.equipSlots[i12][3] = (short) GameScreen.readVectorValue(world.engine.itemData, world.hero.attrs[i12 + 15] - 1, 1, 0, null, false);
                world.hero.equipSlots[i12][4] = 0;
                world.hero.equipSlots[i12][5] = 0;
                world.hero.equipSlots[i12][6] = 0;
                world.hero.equipSlots[i12][7] = 0;
                world.hero.equipSlots[i12][8] = 0;
                world.hero.equipSlots[i12][9] = 0;
                world.hero.equipSlots[i12][10] = (short) GameScreen.readVectorValue(world.engine.itemData, world.hero.attrs[i12 + 15] - 1, 14, 0, null, false);
                world.hero.equipSlots[i12][11] = (short) GameScreen.readVectorValue(world.engine.itemData, world.hero.attrs[i12 + 15] - 1, 22, 0, null, false);
            }
            // Each non-zero item adds column 7 to attrs[12] and column 6 to attrs[23]. Bits 0 to 4
            // of column 2 pick which of attrs[5] to attrs[9] gain a bonus, read from columns 3
            // onward in bit order. Mask 18 has bits 1 and 4, so attrs[6] gets column 3 and
            // attrs[9] gets column 4; bit 0 also raises maximum health.
            for (int i13 = 0; i13 < 8; i13++) {
                if (attrs[i13 + 15] != 0) {
                    short statMask = (short) GameScreen.readVectorValue(world.engine.itemData, attrs[i13 + 15] - 1, 2, 0, null, false);
                    short defense = (short) GameScreen.readVectorValue(world.engine.itemData, attrs[i13 + 15] - 1, 7, 0, null, false);
                    attrs[12] += defense;
                    short attack = (short) GameScreen.readVectorValue(world.engine.itemData, attrs[i13 + 15] - 1, 6, 0, null, false);
                    attrs[23] += attack;
                    byte statCount = 0;
                    if (statMask > 0) {
                        for (int i14 = 0; i14 < 5; i14++) {
                            if (((statMask >> i14) & 1) == 1) {
                                short statBonus = (short) GameScreen.readVectorValue(world.engine.itemData, attrs[i13 + 15] - 1, statCount + 3, 0, null, false);
                                attrs[i14 + 5] += statBonus;
                                if (i14 == 0) {
                                    attrsHealth[1] += statBonus;
                                }
                                statCount++;
                            }
                        }
                    }
                    // Bits 0 to 7 of column 8 add bonuses to buffTimers[0] to [7], read from
                    // column 9 onward in bit order; mask 5 adds column 9 to buffTimers[0] and
                    // column 10 to buffTimers[2].
                    short bonusMask = (short) GameScreen.readVectorValue(world.engine.itemData, attrs[i13 + 15] - 1, 8, 0, null, false);
                    if (bonusMask > 0) {
                        byte bonusCount = 0;
                        for (int i15 = 0; i15 < 8; i15++) {
                            if (((bonusMask >> i15) & 1) == 1) {
                                short bonus = (short) GameScreen.readVectorValue(world.engine.itemData, attrs[i13 + 15] - 1, bonusCount + 9, 0, null, false);
                                buffTimers[i15] += bonus;
                                bonusCount++;
                            }
                        }
                    }
                }
            }
            // item set bonuses: up to four distinct sets are counted
            byte b3 = 0;
            // b3 to b6 record set ids already handled, so a set worn on several slots is counted
            // once and not applied once per piece.
            byte b4 = 0;
            byte b5 = 0;
            byte b6 = 0;
            for (int i16 = 0; i16 < 8; i16++) {
                byte setId = (byte) GameScreen.readVectorValue(world.engine.itemData, attrs[i16 + 15] - 1, 17, 0, null, false);
                byte piecesNeeded = (byte) GameScreen.readVectorValue(world.engine.itemData, attrs[i16 + 15] - 1, 16, 0, null, false);
                if (setId > 0 && b3 != setId && b4 != setId && b5 != setId && b6 != setId) {
                    if (b3 == 0) {
                        b3 = setId;
                    } else if (b4 == 0) {
                        b4 = setId;
                    } else if (b5 == 0) {
                        b5 = setId;
                    } else if (b6 == 0) {
                        b6 = setId;
                    }
                    // Counts every slot whose item shares this set id. When the count reaches the
                    // item's column 16, every piece of that set with a non-zero column 18 mask
                    // adds its bonuses from column 19 onward to buffTimers, in bit order as above.
                    byte piecesWorn = 0;
                    for (int i17 = 0; i17 < 8; i17++) {
                        if (GameScreen.readVectorValue(world.engine.itemData, attrs[i17 + 15] - 1, 17, 0, null, false) == setId) {
                            piecesWorn++;
                        }
                    }
                    if (piecesWorn >= piecesNeeded) {
                        for (int i18 = 0; i18 < 8; i18++) {
                            short setBonusMask;
                            if (GameScreen.readVectorValue(world.engine.itemData, attrs[i18 + 15] - 1, 17, 0, null, false) == setId
                                    && (setBonusMask = (short) GameScreen.readVectorValue(world.engine.itemData, attrs[i18 + 15] - 1, 18, 0, null, false)) > 0) {
                                byte b8 = 0;
                                for (int i19 = 0; i19 < 8; i19++) {
                                    if (((setBonusMask >> i19) & 1) == 1) {
                                        short bonus = (short) GameScreen.readVectorValue(world.engine.itemData, attrs[i18 + 15] - 1, b8 + 19, 0, null, false);
                                        buffTimers[i19] += bonus;
                                        b8++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Only units outside the state[13] == 1 branch read their upper damage bound here; the
            // others compute it in affectTargets for each hit.
            attrs[11] = (short) GameScreen.readVectorValue(world.engine.textData, row, 9, 0, null, false);
        }
        // attrs[14] is the amount tickUnit passes to world.hero.gainExperience when this unit
        // dies.
        attrs[14] = (short) GameScreen.readVectorValue(world.engine.textData, row, 26, 0, null, false);
        critChance = (byte) GameScreen.readVectorValue(world.engine.textData, row, 27, 0, null, false);
        // The unit starts at full health and a full attrs[4]; linkAliases is called last so the
        // aliases see the final arrays.
        attrsHealth[0] = attrsHealth[1];
        attrs[4] = attrs[6];
        linkAliases();
    }

    /**
     * i and i2 are the cell, sArr the frames, i3 the kindCode, i4 the script id and i5 the row
     * kept in unitRow. The current and start cells both begin at the given cell.
     */
    final void placeOnMap(int i, int i2, short[][] sArr, int i3, int i4, int i5) {
        state[0] = state[2] = (byte) i;
        state[1] = state[3] = (byte) i2;
        if (state.length > 14) {
            // Large units clear their walk target in state[27] and state[28], so action 1 of a
            // non-kind-1 unit idles until a target is set.
            state[27] = -1;
            state[28] = -1;
            isLarge = true;
        } else {
            isLarge = false;
        }
        inView = false;
        world.cellCentre(state[2], state[3], attrs);
        state[8] = (byte) i4;
        state[7] = -1;
        unitRow = -1;
        // Only sprite units take a kind code, frames and a row. loadHitBoxes mode 2 reads the
        // first frame's body rectangle into hitOffsets, and the bounds difference gives width and
        // height.
        if (sArr != null) {
            kindCode = i3;
            frames = sArr;
            unitRow = i5;
            loadHitBoxes(0, 0, 2);
            short[] sArr2 = new short[4];
            world.engine.computeSpriteBounds(i, i2, frames[0][0], sArr2, -1);
            width = (short) (sArr2[2] - sArr2[0]);
            height = (short) (sArr2[3] - sArr2[1]);
        }
        // Cancels any pending reset countdown and clears the turn, move and dirty marks for the
        // new placement.
        attrs[2] = 0;
        turnEnded = false;
        moved = false;
        dirty = false;
        linkAliases();
    }

    /**
     * For i below 2 the key is the pixel y. Otherwise it is row * 100 + 100 - column; cell (3, 5)
     * gives 597, so a lower row always gives a larger key and, within a row, a larger column gives
     * a smaller one.
     */
    final int getSortKey(int i) {
        if (i < 2) {
            return attrs[1];
        }
        return state[1] * 100 + 100 - state[0];
    }

    /**
     * A sprite unit is visible when its current frame's screen bounds meet view; a unit without
     * frames is visible when its cell lies within mapBounds[2] to [5] widened by one cell. Hidden
     * sprite units count as not visible.
     */
    final boolean updateInView(short[] view) {
        boolean visible;
        if (visible = state[7] >= 0 || frames == null) {
            if (frames == null) {
                visible = state[0] >= world.mapBounds[2] - 1 && state[0] < world.mapBounds[4] + 1 && state[1] >= world.mapBounds[3] - 1 && state[1] < world.mapBounds[5] + 1;
            } else {
                short[] bounds = new short[4];
                int x = attrs[0] + world.mapBounds[6];
                int y = attrs[1] + world.mapBounds[7];
                short[] frameSet = frames[state[7]];
                // state[6] can pass the current animation's last frame when the overlay is longer,
                // so the frame is clamped before its bounds are taken.
                int frame = Math.min(state[6], frameSet.length - 1);
                world.engine.computeSpriteBounds(x, y, frameSet[frame], bounds, -1);
                visible = GameScreen.intersectRect(view, bounds);
            }
        }
        if (inView != visible) {
            world.dirtyFlags |= 2;
            inView = visible;
        }
        return visible;
    }

    final void paint(Graphics graphics, short[] sArr) {
        // world.selectedUnit is drawn only while world.hero.saveMode is on and exitRequested is
        // off; hidden units are skipped.
        if (this == world.selectedUnit && (!world.hero.saveMode || world.hero.exitRequested)) {
            return;
        }
        if (state[7] < 0) {
            return;
        }
        int i2 = attrs[0] + world.mapBounds[6];
        int i3 = attrs[1] + world.mapBounds[7];
        world.engine.drawSprite(graphics, frames[state[7]], i2, i3, Math.min(state[6], frames[state[7]].length - 1), -1, sArr);
        if (state.length > 14) {
            // Black frame plus red fill sized by current over maximum health; with width 30 and
            // health 50 of 100 the fill is (30 - 1) * 50 / 100 = 14 pixels.
            if (state[25] == 2 && healthBarTimer > 0) {
                // health bar above the unit
                graphics.setColor(0);
                graphics.drawRect(i2 - width / 2, i3 - height, width, 4);
                graphics.setColor(16711680);
                graphics.fillRect(i2 - width / 2 + 1, i3 - height + 1, (width - 1) * attrsHealth[0] / attrsHealth[1], 3);
            }
            // Countdown splashes: the frame is length minus the countdown, so a group of 6 frames
            // starting at 6 shows frame 0 first and its last frame when the countdown is 1.
            if (state[47] > 0) {
                world.engine.drawSprite(graphics, world.engine.spriteGroups[world.spriteIds[0][1]][1], i2, i3, world.engine.spriteGroups[world.spriteIds[0][1]][1].length - state[47], -1, sArr);
            }
            // Each status timer's icon is the first entry in world.spriteIds[1] whose code bits
            // equal 54, 60 or 61; if none matches, entry 0 is drawn.
            if (buffTimers != null && buffTimers[9] > 0) {
                int i4 = 0;
                for (int i5 = 0; i5 < world.spriteIds[1].length; i5++) {
                    if (((world.engine.codes[world.spriteIds[1][i5]] >> 4) & 63) == 54) {
                        i4 = i5;
                        break;
                    }
                }
                world.engine.drawSprite(graphics, world.engine.spriteGroups[world.spriteIds[1][i4]][0], i2, i3 - height, world.timers[0], -1, sArr);
            }
            if (buffTimers != null && buffTimers[11] > 0) {
                int i6 = 0;
                for (int i7 = 0; i7 < world.spriteIds[1].length; i7++) {
                    short s2 = world.spriteIds[1][i7];
                    if (((world.engine.codes[s2] >> 4) & 63) == 60) {
                        i6 = i7;
                        break;
                    }
                }
                world.engine.drawSprite(graphics, world.engine.spriteGroups[world.spriteIds[1][i6]][0], i2, i3, world.timers[0], -1, sArr);
            }
            if (buffTimers != null && buffTimers[13] > 0) {
                int i8 = 0;
                for (int i9 = 0; i9 < world.spriteIds[1].length; i9++) {
                    short s3 = world.spriteIds[1][i9];
                    if (((world.engine.codes[s3] >> 4) & 63) == 61) {
                        i8 = i9;
                        break;
                    }
                }
                // During actions 11 and 12 this icon is drawn 50 pixels higher.
                if (state[10] != 11 && state[10] != 12) {
                    world.engine.drawSprite(graphics, world.engine.spriteGroups[world.spriteIds[1][i8]][0], i2, i3, world.timers[0], -1, sArr);
                } else {
                    world.engine.drawSprite(graphics, world.engine.spriteGroups[world.spriteIds[1][i8]][0], i2, i3 - 50, world.timers[0], -1, sArr);
                }
            }
            // state[48] is set by affectTargets when this unit evades a hit, and plays the third
            // group of the same sprite.
            if (state[48] > 0) {
                world.engine.drawSprite(graphics, world.engine.spriteGroups[world.spriteIds[0][1]][2], i2, i3, world.engine.spriteGroups[world.spriteIds[0][1]][2].length - state[48], -1, sArr);
            }
        }
    }

    /**
     * Draws the hit splash and damage numbers, which only large units have; units whose state[25]
     * is 4 get no splash.
     */
    final void paintPopups(Graphics graphics, short[] sArr) {
        if (state[7] < 0) {
            return;
        }
        int i4 = attrs[0] + world.mapBounds[6];
        int i5 = attrs[1] + world.mapBounds[7];
        if (state.length > 14) {
            if (state[43] > 0 && state[25] != 4) {
                int group = 0;
                byte b = 0;
                // state[45] picks the splash: 0 uses group 0 with the random splashVariant, 4 the
                // critical splash in group 1, and 5 the second variant of group 1.
                if (state[45] == 0) {
                    b = splashVariant;
                } else if (state[45] == 4) {
                    group = 1;
                    b = 0;
                } else if (state[45] == 5) {
                    group = 1;
                    b = 1;
                }
                world.engine.drawSprite(graphics, world.engine.spriteGroups[world.spriteIds[0][group]][b], i4, i5 - 5, world.engine.spriteGroups[world.spriteIds[0][group]][b].length - state[43], -1, sArr);
                // On the first frame of a critical splash on any unit other than world.hero,
                // world.hero.critSplash is set to 10.
                if (group == 1 && this != world.hero && state[43] == world.engine.spriteGroups[world.spriteIds[0][1]][0].length) {
                    world.hero.critSplash = 10;
                }
            }
            if (popups != null) {
                for (int i6 = 0; i6 < popups.size(); i6++) {
                    int[] iArr2 = (int[]) popups.elementAt(i6);
                    // A popup's third value above 10 marks a critical hit, drawn with the crit
                    // digit sprites; the frame is the sprite length minus the remaining count, as
                    // for the splashes.
                    if (iArr2[2] > 10) {
                        world.engine.drawSprite(graphics, world.engine.critSprites, i4, i5 - height / 2, ((short[]) world.engine.critSprites.elementAt(1)).length - iArr2[1], new StringBuffer(String.valueOf(iArr2[0])).toString(), sArr);
                    } else {
                        world.engine.drawSprite(graphics, world.engine.damageSprites, i4, i5 - height / 2, ((short[]) world.engine.damageSprites.elementAt(1)).length - iArr2[1], new StringBuffer(String.valueOf(iArr2[0])).toString(), sArr);
                    }
                }
            }
        }
    }

    /**
     * Drawn above the unit at height minus half a tile, using the same clamped frame index as the
     * main sprite.
     */
    final void paintOverlay(Graphics graphics, short[] sArr) {
        if (overlay != null) {
            world.engine.drawSprite(graphics, overlay, attrs[0] + world.mapBounds[6], attrs[1] + world.mapBounds[7] - height + world.tileSize[1] / 2, Math.min(state[6], overlay.length - 1), -1, sArr);
        }
    }

    /**
     * Plays the group in effectFrames once from the sprite whose code bits equal 52, advancing one
     * frame per paint call rather than per tick. Both counters return to zero after the last
     * frame.
     */
    final void paintEffects(Graphics graphics) {
        if (effectFrames > 0) {
            int i = 0;
            for (int i2 = 0; i2 < world.spriteIds[1].length; i2++) {
                if (((world.engine.codes[world.spriteIds[1][i2]] >> 4) & 63) == 52) {
                    i = i2;
                    break;
                }
            }
            world.engine.drawSprite(graphics, world.engine.spriteGroups[world.spriteIds[1][i]][effectFrames - 1], attrs[0] + world.mapBounds[6], attrs[1] + world.mapBounds[7] - height, effectIndex, -1, null);
            effectIndex++;
            if (effectIndex > world.engine.spriteGroups[world.spriteIds[1][i]][effectFrames - 1].length - 1) {
                effectIndex = 0;
                effectFrames = 0;
            }
        }
    }

    /**
     * Called at the end of tickUnit for units whose state[13] is 1 when no event is running and
     * buffTimers[9] and [11] are not positive; it receives tickUnit's i and i2 and whether a frame
     * advanced.
     */
    void onFrame(int i, boolean z, int i2) {
    }

    /**
     * Called by actions 11 and 69; in action 11 a true result makes tickUnit return true at once.
     */
    boolean stepAhead(int kind, byte action) {
        return false;
    }

    /**
     * Queues the unit's map script with a DEATH trigger before it hides.
     */
    void die() {
        // Only units with a script queue the death event; the transition state and flag (0, 19)
        // are set as for the other queued script events.
        if (state[8] > 0) {
            world.pendingEvents.addElement(new BattleListener(state[8], BattleListener.DEATH, world.scriptStage(-1, state[8], 0, false), this, true));
            world.engine.transitionState = 4;
            world.setFlag(0, 19, true);
        }
        // setAction picks the idle animation, and state[7] is then forced to -1 so the unit stops
        // drawing and animating.
        setAction(state[9], state[11], 0);
        state[7] = -1;
    }

    /**
     * Reads fields in the same order save writes them. initBuffers runs first so state and
     * hitOffsets have the right length for the raw byte reads; attrsHealth, attrs, overlay and
     * hitBoxes are then replaced by arrays from the stream.
     */
    final void load(DataInputStream dataInputStream) throws IOException {
        isLarge = dataInputStream.readBoolean();
        initBuffers(isLarge);
        attrsHealth = (int[]) GameScreen.readArray(dataInputStream, 0, 1);
        attrs = (short[]) GameScreen.readArray(dataInputStream, 0, 2);
        overlay = (short[]) GameScreen.readArray(dataInputStream, 0, 2);
        dataInputStream.read(state);
        hitBoxes = (short[]) GameScreen.readArray(dataInputStream, 0, 2);
        dataInputStream.read(hitOffsets);
        height = dataInputStream.readShort();
        width = dataInputStream.readShort();
        unitRow = dataInputStream.readInt();
        kindCode = dataInputStream.readInt();
        // The tail is present only for large units; a zero attack count skips the table, matching
        // the single zero byte save writes when attackTable is null.
        if (state.length > 14) {
            sourceId = dataInputStream.readShort();
            buffTimers = (short[]) GameScreen.readArray(dataInputStream, 0, 2);
            int readInt = dataInputStream.readInt();
            skillTable = new byte[readInt][6];
            for (int i = 0; i < readInt; i++) {
                dataInputStream.read(skillTable[i]);
            }
            byte readByte = dataInputStream.readByte();
            if (readByte != 0) {
                attackTable = new byte[readByte][];
                for (int i2 = 0; i2 < readByte; i2++) {
                    byte readByte2 = dataInputStream.readByte();
                    attackTable[i2] = new byte[readByte2];
                    dataInputStream.read(attackTable[i2]);
                }
            }
            critChance = dataInputStream.readByte();
            rechargeTimer = dataInputStream.readShort();
            shieldTimer = dataInputStream.readShort();
            boostTimer = dataInputStream.readShort();
        }
        linkAliases();
    }

    /**
     * The byte layout must stay in step with load: the size flag first, then arrays and fixed
     * fields, then the large-unit tail.
     */
    final void save(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeBoolean(isLarge);
        GameScreen.writeArray(dataOutputStream, attrsHealth, 1);
        GameScreen.writeArray(dataOutputStream, attrs, 2);
        GameScreen.writeArray(dataOutputStream, overlay, 2);
        dataOutputStream.write(state);
        GameScreen.writeArray(dataOutputStream, hitBoxes, 2);
        dataOutputStream.write(hitOffsets);
        dataOutputStream.writeShort(height);
        dataOutputStream.writeShort(width);
        dataOutputStream.writeInt(unitRow);
        dataOutputStream.writeInt(kindCode);
        if (state.length > 14) {
            dataOutputStream.writeShort(sourceId);
            GameScreen.writeArray(dataOutputStream, buffTimers, 2);
            dataOutputStream.writeInt(skillTable.length);
            for (int i = 0; i < skillTable.length; i++) {
                dataOutputStream.write(skillTable[i]);
            }
            // Each attack row is written with its own length byte so load can size it.
            if (attackTable != null) {
                dataOutputStream.writeByte(attackTable.length);
                for (int i2 = 0; i2 < attackTable.length; i2++) {
                    dataOutputStream.writeByte(attackTable[i2].length);
                    dataOutputStream.write(attackTable[i2]);
                }
            } else {
                dataOutputStream.writeByte(0);
            }
            dataOutputStream.writeByte(critChance);
            dataOutputStream.writeShort(rechargeTimer);
            dataOutputStream.writeShort(shieldTimer);
            dataOutputStream.writeShort(boostTimer);
        }
    }

    /**
     * Fills bArr with directions toward pixel (i, i2). A positive row delta maps to 0, a negative
     * one to 2, a positive column delta to 1 and a negative one to 3. Slot 0 is the main facing, 4
     * the animation direction, 3 its opposite, and 1 and 2 the sides.
     */
    final void computeDirection(byte[] bArr, int i, int i2) {
        // The offset is scaled by 10 before the cell lookup so that targets a few pixels away
        // still fall in a neighbouring cell; a target 3 pixels right of x 100 is looked up at 130.
        int i3 = (i - attrs[0]) * 10 + attrs[0];
        int i4 = (i2 - attrs[1]) * 10 + attrs[1];
        short[] locate = world.locate(i3, i4, null, true);
        int i5 = locate[0] - state[0];
        int i6 = locate[1] - state[1];
        // Ties go to the horizontal branch. Example: delta column 2, row -5 gives facing 2,
        // opposite 0, sides 1 and 3.
        if (Math.abs(i6) > Math.abs(i5)) {
            if (i6 > 0) {
                bArr[0] = 0;
                bArr[4] = 0;
                bArr[3] = 2;
            } else {
                bArr[0] = 2;
                bArr[4] = 2;
                bArr[3] = 0;
            }
            if (i5 > 0) {
                bArr[1] = 1;
                bArr[2] = 3;
                // When state[23] is 3 and the facing is 2, a positive column delta turns the
                // animation direction to 1.
                if (state[23] != 2 && state[23] == 3 && bArr[0] == 2) {
                    bArr[4] = 1;
                    return;
                }
            } else {
                bArr[1] = 3;
                bArr[2] = 1;
                // When state[23] is 3 and the facing is 0, a non-positive column delta turns the
                // animation direction to 3; a state[23] of 2 keeps it unchanged.
                if (state[23] == 2) {
                    if (bArr[0] == 0) {
                        return;
                    }
                } else if (state[23] == 3 && bArr[0] == 0) {
                    bArr[4] = 3;
                    return;
                }
            }
        } else {
            if (i5 > 0) {
                bArr[0] = 1;
                bArr[4] = 1;
                bArr[3] = 3;
            } else {
                bArr[0] = 3;
                bArr[4] = 3;
                bArr[3] = 1;
            }
            if (i6 > 0) {
                bArr[1] = 0;
                bArr[2] = 2;
                return;
            }
            bArr[1] = 2;
            bArr[2] = 0;
        }
    }

    /**
     * Codes 2 to 44 form team 1, and codes 0, 1 and 45 or more form team 0; affectTargets only
     * hits units of the other team.
     */
    private int getTeam() {
        int i = (kindCode >> 4) & 63;
        if (i > 1 && i < 45) {
            return 1;
        }
        return 0;
    }

    /**
     * Picks three offsets in each axis from world.nextRandom(6) - 3, redrawing until none is (0,
     * 0) and no two are equal. Each is added to the unit's tile, taken as pixel position / 16;
     * position (100, 40) with offset (2, -1) gives tile (8, 1).
     */
    private void pickNearbyTiles(int i) {
        byte[][] bArr = new byte[3][2];
        int i3 = 0;
        // pick three distinct non-zero tile offsets
        while (i3 < 3) {
            bArr[i3][0] = (byte) (world.nextRandom(6) - 3);
            bArr[i3][1] = (byte) (world.nextRandom(6) - 3);
            if (i3 == 0) {
                if (bArr[i3][0] == 0 && bArr[i3][1] == 0) {
                    continue;
                }
                i3++;
                continue;
            }
            if (i3 == 1) {
                if (bArr[i3][0] == 0 && bArr[i3][1] == 0 || bArr[i3][0] == bArr[0][0] && bArr[i3][1] == bArr[0][1]) {
                    continue;
                }
                i3++;
                continue;
            }
            if (i3 == 2 && (bArr[i3][0] != 0 || bArr[i3][1] != 0) && (bArr[i3][0] != bArr[0][0] || bArr[i3][1] != bArr[0][1])
                    && (bArr[i3][0] != bArr[1][0] || bArr[i3][1] != bArr[1][1])) {
                i3++;
            }
        }
        for (int i4 = 0; i4 < 3; i4++) {
            nearbyTiles[i4][0] = (byte) (attrs[0] / 16 + bArr[i4][0]);
            nearbyTiles[i4][1] = (byte) (attrs[1] / 16 + bArr[i4][1]);
        }
    }

    /**
     * True when the script in state[8] has an entry of this type for the current stage or for
     * stage 0. Kind code 0 or below with frames, no script, a missing script or a stage of 16 or
     * more all give false.
     */
    final boolean hasTrigger(int type) {
        if (((kindCode >> 4) & 63) <= 0 && frames != null) {
            return false;
        }
        if (state[8] > 0) {
            int[] script = world.scripts[state[8]];
            byte stage = world.scriptStage(-1, state[8], 0, false);
            if (script != null && stage < 16) {
                boolean found = false;
                for (int i4 = 0; i4 < script.length; i4++) {
                    int entryStage;
                    // Entry bits 28..31 hold the type and bits 24..27 the stage; stage 0 matches
                    // any stage. Only types APPROACH, TOUCH and TALK count.
                    if (((script[i4] >> 28) & 15) == type && ((entryStage = (script[i4] >> 24) & 15) == 0 || entryStage == stage)
                            && (type == BattleListener.TOUCH || type == BattleListener.TALK || type == BattleListener.APPROACH)) {
                        found = true;
                        break;
                    }
                }
                return found;
            }
            return false;
        }
        return false;
    }

    /**
     * Builds an APPROACH event at the script's current stage and returns world.listener.canStart
     * for it. The event is queued only when a script exists and the event's nextEntry stopped
     * before the end of that script, independent of the returned result.
     */
    final boolean triggerApproach(int i) {
        if (((kindCode >> 4) & 63) <= 0 && frames != null) {
            return false;
        }
        if (state[8] > 0) {
            BattleListener battleListener = new BattleListener(state[8], BattleListener.APPROACH, world.scriptStage(-1, state[8], 0, false), this);
            boolean started = world.listener.canStart(battleListener);
            if (world.scripts[state[8]] != null && battleListener.nextEntry != world.scripts[state[8]].length) {
                world.pendingEvents.addElement(battleListener);
                world.engine.transitionState = 4;
                world.setFlag(0, 19, true);
            }
            return started;
        }
        return false;
    }

    /**
     * Advances one tick: animation and timers first, then the branch for the action in state[10].
     * It returns true only when a kind-1 walker bumps into a unit without frames or one with a
     * TOUCH trigger, or when stepAhead succeeds in action 11. i and i2 are only passed on to
     * onFrame.
     */
    final boolean tickUnit(int i, int i2) {
        int i20 = (kindCode >> 4) & 63;
        // z records that a frame advanced this tick; z2 records that the animation reached its end
        // and wrapped to frame 0.
        boolean z = false;
        boolean z2 = false;
        // Hidden units and units without frames skip animation and timers but still run their
        // action branch.
        if (state[7] >= 0 && frames != null) {
            this.tick++;
            this.tick %= 126;
            // The low four bits of kindCode give the frame delay for code-50 units; other units
            // use state[75] * speed.
            int delay = kindCode & 15;
            // Code-50 units keep the fixed delay from kindCode and skip the splash, bar,
            // damage-over-time, buff and popup updates.
            if (i20 != 50) {
                if (state[43] > 0) {
                    // On the first tick of a critical splash, world.hintBox is switched to mode 3
                    // at index 0.
                    state[43]--;
                    if (state[45] == 4 && state[43] == world.engine.spriteGroups[world.spriteIds[0][1]][0].length - 1) {
                        world.hintBox.mode = 3;
                        world.hintBox.index = 0;
                    }
                }
                if (state[47] > 0) {
                    state[47]--;
                }
                if (state[48] > 0) {
                    state[48]--;
                }
                if (healthBarTimer > 0) {
                    healthBarTimer--;
                    // When the bar of a unit whose state[25] is 3 runs out, the boss bar on
                    // world.hero is hidden.
                    if (healthBarTimer == 0 && state[25] == 3) {
                        world.hero.bossBarShown = false;
                    }
                }
                // damage over time: 2% of max health every 60 ticks
                if (world.timers[0] % 60 == 0 && buffTimers[13] > 0) {
                    // The drain is integer: 500 maximum health loses (500 << 1) / 100 = 10 each
                    // time, while a maximum below 50 loses nothing.
                    attrsHealth[0] -= (attrsHealth[1] << 1) / 100;
                    if (attrsHealth[0] <= 0) {
                        attrsHealth[0] = 0;
                        state[46] = 7;
                        pendingDeath = true;
                        setAction(state[9], state[11], 5);
                    }
                }
                // On even world ticks the six countdowns in buffTimers[8] to [13] run down. While
                // index 8 is active the frame delay base is halved, and while index 10 is active
                // the step size is halved; e.g. a delay of 4 becomes 2. Each base is restored when
                // its timer reaches zero.
                if (world.timers[0] % 2 == 0) {
                    for (int i23 = 0; i23 < 6; i23++) {
                        if (buffTimers[i23 + 8] > 0) {
                            if (i23 == 0) {
                                state[75] = (byte) (state[31] / 2);
                                state[22] = state[32];
                            } else if (i23 == 2) {
                                state[22] = (byte) (state[32] / 2);
                            }
                            buffTimers[i23 + 8]--;
                            if (buffTimers[i23 + 8] <= 0 && (i23 == 0 || i23 == 2)) {
                                state[75] = state[31];
                                state[22] = state[32];
                            }
                        }
                    }
                    if (rechargeTimer > 0) {
                        rechargeTimer--;
                        if (rechargeTimer <= 0) {
                            rechargeTimer = 0;
                        }
                    }
                    if (shieldTimer > 0) {
                        shieldTimer--;
                        if (shieldTimer <= 0) {
                            shieldTimer = 0;
                        }
                    }
                    if (boostTimer > 0) {
                        boostTimer--;
                        if (boostTimer <= 0) {
                            boostTimer = 0;
                        }
                    }
                    // An active buff ends when its duration runs out. Every 50 even ticks it also
                    // charges skillDefs row 0 column 3 from attrs[4]: with 30 available and a cost
                    // of 10, 20 remain and the next charge is due in 50. If the unit cannot pay,
                    // the buff ends.
                    if (buffed && buffTicks > 0 && buffDuration > 0) {
                        buffTicks--;
                        buffDuration--;
                        if (buffDuration <= 0) {
                            buffTicks = 0;
                            buffDuration = 0;
                            buffed = false;
                        }
                        if (buffTicks <= 0 && buffDuration > 0) {
                            if (attrs[4] >= GameScreen.readVectorValue(world.engine.skillDefs, 0, 3, 0, null, false)) {
                                buffTicks = 50;
                                attrs[4] -= GameScreen.readVectorValue(world.engine.skillDefs, 0, 3, 0, null, false);
                            } else {
                                buffTicks = 0;
                                buffDuration = 0;
                                buffed = false;
                            }
                        }
                    }
                }
                // Each popup's frame count runs down and the popup is removed at zero.
                if (popups != null && popups.size() != 0) {
                    for (int i24 = 0; i24 < popups.size(); i24++) {
                        int[] iArr6 = (int[]) popups.elementAt(i24);
                        if (iArr6[1] > 0) {
                            iArr6[1]--;
                            if (iArr6[1] <= 0) {
                                popups.removeElementAt(i24);
                            }
                        }
                    }
                }
                delay = state[75] * speed;
            }
            // A delay below 2 advances on every call; otherwise it advances when tick reaches a
            // multiple of the delay. A delay of 3 advances on every third call, because tick is
            // zeroed on each advance.
            if (delay < 2 || this.tick % delay == 0) {
                this.tick = 0;
                // The overlay can be longer than the sprite animation, in which case it sets how
                // many frames play before the wrap.
                int length = frames[state[7]].length;
                if (overlay != null && length < overlay.length) {
                    length = overlay.length;
                }
                if (state[6] + 1 < length) {
                    // A hit pause is cleared here on the next advance, before the frame step, so
                    // it mainly suppresses action 3's hit checks until then.
                    if (delayTicks >= 0) {
                        delayTicks--;
                        if (delayTicks < 0) {
                            delayTicks = 0;
                            hitPaused = false;
                        }
                    }
                    if (!hitPaused) {
                        state[6]++;
                    }
                } else if (!world.looping) {
                    state[6] = 0;
                    z2 = true;
                } else {
                    turnEnded = true;
                }
                // Mode 0 refreshes speed from the new frame's key and zeroes the hit boxes; attack
                // branches reload them with mode 1.
                if (state[6] < frames[state[7]].length) {
                    loadHitBoxes(state[7], state[6], 0);
                }
                world.dirtyFlags |= 1;
                z = true;
            }
        }
        switch (state[10]) {
            case 0:
                // Idle counts state[4] down. When the animation ends, units with code above 1 ask
                // the listener for their next action.
                if (state[4] > 0) {
                    state[4]--;
                }
                if (z2) {
                    if (i20 > 1) {
                        listener.chooseAction(this, 0, 0, i20);
                    }
                    turnEnded = true;
                }
                break;
            case 1:
                if (frames != null) {
                    byte b = 0;
                    byte[] bArr2 = new byte[5];
                    short[] sArr43 = new short[2];
                    int i27 = 0;
                    // Path walking: a waypoint counts as reached within state[22] pixels on both
                    // axes. Otherwise the unit turns toward it, with the animation at the
                    // direction plus 4, or plus attackRange when retreating. The direction is the
                    // animation index modulo 4, so 6 gives 2.
                    if (path != null && path.size() > 0) {
                        short[] sArr45 = (short[]) path.firstElement();
                        world.cellCentre(sArr45[0], sArr45[1], sArr43);
                        if (Math.abs(attrs[0] - sArr43[0]) <= state[22] && Math.abs(attrs[1] - sArr43[1]) <= state[22]) {
                            path.removeElement(sArr45);
                        } else {
                            computeDirection(bArr2, sArr43[0], sArr43[1]);
                            state[9] = bArr2[0];
                            if (retreating) {
                                state[7] = (byte) (bArr2[4] + attackRange);
                            } else {
                                state[7] = (byte) (bArr2[4] + 4);
                            }
                            state[11] = (byte) (state[7] % 4);
                            world.listener.update(this);
                        }
                        // An empty path sends a kind-1 unit to idle, or to action 12 after
                        // retreating; b = 1 reports arrival to chooseAction and state[40] is
                        // cleared.
                        if (path.size() == 0) {
                            if (i20 == 1) {
                                if (retreating) {
                                    retreating = false;
                                    setAction(state[9], state[11], 12);
                                } else {
                                    setAction(state[9] % 4, state[11], 0);
                                }
                            }
                            b = 1;
                            state[40] = 0;
                        }
                    } else if (i20 > 1) {
                        // Without a path, non-kind-1 units head for the target cell in state[27]
                        // and state[28]; a -1 there means no target, so the unit idles, asks the
                        // listener and the tick ends early.
                        if (state[27] == -1 || state[28] == -1) {
                            setAction(state[9] % 4, state[11], 0);
                            listener.chooseAction(this, 1, 1, i20);
                            world.dirtyFlags |= 2;
                            return false;
                        }
                        world.cellCentre(state[27], state[28], sArr43);
                        if (Math.abs(attrs[0] - sArr43[0]) <= state[22] && Math.abs(attrs[1] - sArr43[1]) <= state[22]) {
                            if (i20 > 1) {
                                state[27] = -1;
                                state[28] = -1;
                                b = 1;
                                state[40] = 0;
                            }
                        } else {
                            computeDirection(bArr2, sArr43[0], sArr43[1]);
                            state[9] = bArr2[0];
                            state[7] = (byte) (bArr2[4] + 4);
                            state[11] = (byte) (state[7] % 4);
                            world.listener.update(this);
                        }
                    }
                    // moveStep gives the next position state[22] pixels along the facing, and
                    // findUnitAt looks for a unit occupying it.
                    short[] scanDirection = world.moveStep(attrs[0], attrs[1], state[22], state[9]);
                    short s = scanDirection[0];
                    short s1 = scanDirection[1];
                    Unit findUnit = world.findUnitAt(s, s1, this, true, null, 3);
                    if (findUnit != null && findUnit != this) {
                        // For a kind-1 unit, a blocker without frames ends the tick with true, and
                        // a blocker with a TOUCH trigger queues that script event and ends it with
                        // true. Other units report the block to chooseAction with bit 2 set.
                        if (i20 == 1) {
                            if (findUnit.frames == null) {
                                return true;
                            }
                            if (findUnit.hasTrigger(BattleListener.TOUCH)) {
                                world.pendingEvents.addElement(new BattleListener(findUnit.state[8], BattleListener.TOUCH, world.scriptStage(-1, findUnit.state[8], 0, false), findUnit));
                                world.engine.transitionState = 4;
                                world.setFlag(0, 19, true);
                                return true;
                            }
                        } else if (findUnit.frames != null) {
                            b |= 2;
                            i27 = 1;
                            listener.chooseAction(this, 1, b, i20);
                        }
                        if (findUnit.frames == null) {
                            findUnit = null;
                        }
                    } else if (findUnit != null) {
                        if (i20 > 1) {
                            b |= 2;
                            i27 = 1;
                            listener.chooseAction(this, 1, b, i20);
                        } else if (world.hero.sideStep >= 0) {
                            moveTo(state[22] / 2, world.hero.sideStep);
                            world.hero.sideStep = -1;
                        }
                    }
                    // The move happens only when nothing was found, and the cell is then
                    // recomputed from the new pixel position.
                    if (findUnit == null) {
                        attrs[0] = s;
                        attrs[1] = s1;
                        short[] locate = world.locate(attrs[0], attrs[1], null, true);
                        state[0] = (byte) locate[0];
                        state[1] = (byte) locate[1];
                        world.dirtyFlags |= 2;
                    }
                    if (i20 > 1) {
                        if (moved && world.toggleOn) {
                            world.hintBox.show(this);
                        }
                        // chooseAction is consulted again on even frames unless it was already
                        // called for a block on this tick.
                        if (state[6] % 2 == 0 && i27 == 0) {
                            listener.chooseAction(this, 1, b, i20);
                        }
                    }
                }
                break;
            case 2:
                z = false;
                if (z2) {
                    // When the cast animation ends, the world.hero cast is ended and its cast
                    // effect hidden.
                    world.hero.endCast();
                    world.hero.castEffect.state[7] = -1;
                    setAction(state[9], state[11], 0);
                }
                break;
            case 3:
                z = false;
                // loadHitBoxes mode 1 returns 2 when the frame has hit boxes, so bit 1 marks an
                // active frame. Each box is shifted by the position, and hits land only on ticks
                // that pass the frame-delay test while no hit pause is active.
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i28 = 0; i28 < hitBoxes.length / 4; i28++) {
                        short[] sArr46 = new short[4];
                        sArr46[0] = (short) (hitBoxes[i28 << 2] + attrs[0]);
                        sArr46[1] = (short) (hitBoxes[(i28 << 2) + 1] + attrs[1]);
                        sArr46[2] = (short) (hitBoxes[(i28 << 2) + 2] + attrs[0]);
                        sArr46[3] = (short) (hitBoxes[(i28 << 2) + 3] + attrs[1]);
                        int i5;
                        if (((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) && !hitPaused) {
                            affectTargets(sArr46, 3);
                        }
                    }
                }
                if (z2) {
                    // A finished attack asks the listener for units with code above 1. Otherwise a
                    // non-zero step in state[12] repeats the attack until world.hero.turnAdvanced
                    // is set, and the unit then idles.
                    if (i20 > 1) {
                        listener.chooseAction(this, 3, 0, i20);
                    } else if (state[12] != 0 && !world.hero.turnAdvanced) {
                        setAction(state[9], state[11], 3);
                    } else {
                        setAction(state[9], state[11], 0);
                    }
                    turnEnded = true;
                }
                break;
            case 4:
                if (z2 && i20 > 1) {
                    listener.chooseAction(this, 4, 0, i20);
                }
                break;
            case 5:
                z = false;
                if (z2) {
                    // Units whose state[13] is 1 stop on frame 4 of the death animation.
                    if (state[13] == 1) {
                        state[6] = 4;
                    }
                    // Status timers, bar and pending death are cleared before die hides the unit.
                    // Units outside state[13] == 1 that die outside an event also drop loot, grant
                    // attrs[14] as experience, count a kill and raise flags 0 to 4.
                    pendingDeath = false;
                    buffTimers[9] = 0;
                    buffTimers[11] = 0;
                    buffTimers[13] = 0;
                    healthBarTimer = 0;
                    if (state[25] == 3) {
                        world.hero.bossBarShown = false;
                    }
                    die();
                    if (state[13] != 1 && !world.eventRunning) {
                        effects.dropLoot(this);
                        world.hero.gainExperience(attrs[14], false);
                        world.killCount++;
                        world.setFlag(0, true);
                        world.setFlag(1, true);
                        world.setFlag(2, true);
                        world.setFlag(3, true);
                        world.setFlag(4, true);
                    }
                    turnEnded = true;
                }
                break;
            case 6: {
                z = false;
                int i4;
                // The skill fires once, on frame 2, with the skill in state[44] and its skillTable
                // entry 3. Afterwards the unit waits in action 9 while state[42] is positive.
                if (state[6] == 2 && ((i4 = state[75] * speed) < 2 || this.tick % i4 == 0)) {
                    effects.enqueueAttack(attrs[0], attrs[1], state[9], skillTable[state[44]][3], state[44], this);
                }
                if (z2) {
                    if (state[42] > 0) {
                        setAction(state[9], state[11], 9);
                    } else {
                        setAction(state[9], state[11], 0);
                    }
                }
                break;
            }
            case 7:
                if (state[4] > 0) {
                    state[4]--;
                }
                if (z2 && i20 > 1) {
                    listener.chooseAction(this, 7, 0, i20);
                }
                break;
            case 8: {
                z = false;
                int i4;
                // knockback after being hit
                if (state[6] != 0 && ((i4 = state[75] * speed) < 2 || this.tick % i4 == 0) && status > 0) {
                    // Strength 1 pushes five steps of 4 pixels and strength 2 five steps of 8,
                    // each then cleared. Strength 3 pushes 16 pixels on every qualifying tick
                    // until the animation ends. moveTo skips a step into an occupied spot, so the
                    // distance can be shorter.
                    switch (status) {
                        case 1:
                            for (int i5 = 0; i5 < 5; i5++) {
                                moveTo(4, knockbackDir);
                            }
                            status = 0;
                            break;
                        case 2:
                            for (int i5 = 0; i5 < 5; i5++) {
                                moveTo(8, knockbackDir);
                            }
                            status = 0;
                            break;
                        case 3:
                            moveTo(16, knockbackDir);
                            break;
                        default:
                            break;
                    }
                }
                // A unit at zero health leaves knockback for the death action at once.
                if (attrsHealth[0] <= 0) {
                    attrsHealth[0] = 0;
                    state[46] = 7;
                    pendingDeath = true;
                    setAction(state[9], state[11], 5);
                }
                if (z2) {
                    status = 0;
                    knockedDown = false;
                    if (attrsHealth[0] <= 0) {
                        attrsHealth[0] = 0;
                        state[46] = 7;
                        pendingDeath = true;
                        setAction(state[9], state[11], 5);
                    } else if (buffTimers[9] <= 0) {
                        if (path != null && path.size() > 0) {
                            setAction(state[9], state[11], 1);
                        } else {
                            setAction(state[9], state[11], 0);
                        }
                        if (i20 > 1) {
                            listener.chooseAction(this, 8, 0, i20);
                        }
                    } else {
                        setAction(state[9], state[11], 0);
                    }
                    turnEnded = true;
                }
                break;
            }
            case 9:
                z = false;
                // Waits until state[42] is no longer positive, re-checking at each animation end.
                if (z2 && state[42] <= 0) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 11:
                z = false;
                if (stepAhead(i20, state[10])) {
                    return true;
                }
                break;
            case 12:
                z = false;
                break;
            case 13:
                z = false;
                // state[67] lunges the unit forward on each active frame. affectTargets uses
                // state[63] as the damage multiplier and state[66] for the added effect.
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    if (state[67] > 0) {
                        moveTo(state[67], state[9]);
                    }
                    for (int i30 = 0; i30 < hitBoxes.length / 4; i30++) {
                        short[] sArr48 = new short[4];
                        sArr48[0] = (short) (hitBoxes[i30 << 2] + attrs[0]);
                        sArr48[1] = (short) (hitBoxes[(i30 << 2) + 1] + attrs[1]);
                        sArr48[2] = (short) (hitBoxes[(i30 << 2) + 2] + attrs[0]);
                        sArr48[3] = (short) (hitBoxes[(i30 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr48, 13);
                        }
                    }
                }
                if (z2) {
                    // A positive state[68] queues a follow-up attack of kind state[69] with id 39,
                    // placed at world.hero when state[70] is 3 and at this unit otherwise.
                    if (state[68] > 0) {
                        effects.enqueueAttack(state[70] == 3 ? world.hero.attrs[0] : attrs[0],
                                state[70] == 3 ? world.hero.attrs[1] : attrs[1], state[9], state[69], 39, this);
                    }
                    setAction(state[9], state[11], 0);
                }
                break;
            case 14:
                z = false;
                // Actions 14 to 28, 54, 63, 76, 82 and 92 share this pattern: hit on active frames
                // with the action code as the attack type, then idle at the end. The code selects
                // the damage bonus in affectTargets.
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i31 = 0; i31 < hitBoxes.length / 4; i31++) {
                        short[] sArr50 = new short[4];
                        sArr50[0] = (short) (hitBoxes[i31 << 2] + attrs[0]);
                        sArr50[1] = (short) (hitBoxes[(i31 << 2) + 1] + attrs[1]);
                        sArr50[2] = (short) (hitBoxes[(i31 << 2) + 2] + attrs[0]);
                        sArr50[3] = (short) (hitBoxes[(i31 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr50, 14);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 15:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i32 = 0; i32 < hitBoxes.length / 4; i32++) {
                        short[] sArr52 = new short[4];
                        sArr52[0] = (short) (hitBoxes[i32 << 2] + attrs[0]);
                        sArr52[1] = (short) (hitBoxes[(i32 << 2) + 1] + attrs[1]);
                        sArr52[2] = (short) (hitBoxes[(i32 << 2) + 2] + attrs[0]);
                        sArr52[3] = (short) (hitBoxes[(i32 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr52, 15);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 16:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    // This action also moves the unit 10 pixels forward on each active frame
                    // before checking hits.
                    moveTo(10, state[9]);
                    for (int i33 = 0; i33 < hitBoxes.length / 4; i33++) {
                        short[] sArr54 = new short[4];
                        sArr54[0] = (short) (hitBoxes[i33 << 2] + attrs[0]);
                        sArr54[1] = (short) (hitBoxes[(i33 << 2) + 1] + attrs[1]);
                        sArr54[2] = (short) (hitBoxes[(i33 << 2) + 2] + attrs[0]);
                        sArr54[3] = (short) (hitBoxes[(i33 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr54, 16);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 17:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i33 = 0; i33 < hitBoxes.length / 4; i33++) {
                        short[] sArr54 = new short[4];
                        sArr54[0] = (short) (hitBoxes[i33 << 2] + attrs[0]);
                        sArr54[1] = (short) (hitBoxes[(i33 << 2) + 1] + attrs[1]);
                        sArr54[2] = (short) (hitBoxes[(i33 << 2) + 2] + attrs[0]);
                        sArr54[3] = (short) (hitBoxes[(i33 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr54, 17);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 18:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i34 = 0; i34 < hitBoxes.length / 4; i34++) {
                        short[] sArr56 = new short[4];
                        sArr56[0] = (short) (hitBoxes[i34 << 2] + attrs[0]);
                        sArr56[1] = (short) (hitBoxes[(i34 << 2) + 1] + attrs[1]);
                        sArr56[2] = (short) (hitBoxes[(i34 << 2) + 2] + attrs[0]);
                        sArr56[3] = (short) (hitBoxes[(i34 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr56, 18);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 19:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i35 = 0; i35 < hitBoxes.length / 4; i35++) {
                        short[] sArr58 = new short[4];
                        sArr58[0] = (short) (hitBoxes[i35 << 2] + attrs[0]);
                        sArr58[1] = (short) (hitBoxes[(i35 << 2) + 1] + attrs[1]);
                        sArr58[2] = (short) (hitBoxes[(i35 << 2) + 2] + attrs[0]);
                        sArr58[3] = (short) (hitBoxes[(i35 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr58, 19);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 20:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i36 = 0; i36 < hitBoxes.length / 4; i36++) {
                        short[] sArr60 = new short[4];
                        sArr60[0] = (short) (hitBoxes[i36 << 2] + attrs[0]);
                        sArr60[1] = (short) (hitBoxes[(i36 << 2) + 1] + attrs[1]);
                        sArr60[2] = (short) (hitBoxes[(i36 << 2) + 2] + attrs[0]);
                        sArr60[3] = (short) (hitBoxes[(i36 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr60, 20);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 21:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i37 = 0; i37 < hitBoxes.length / 4; i37++) {
                        short[] sArr62 = new short[4];
                        sArr62[0] = (short) (hitBoxes[i37 << 2] + attrs[0]);
                        sArr62[1] = (short) (hitBoxes[(i37 << 2) + 1] + attrs[1]);
                        sArr62[2] = (short) (hitBoxes[(i37 << 2) + 2] + attrs[0]);
                        sArr62[3] = (short) (hitBoxes[(i37 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr62, 21);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 22:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i38 = 0; i38 < hitBoxes.length / 4; i38++) {
                        short[] sArr64 = new short[4];
                        sArr64[0] = (short) (hitBoxes[i38 << 2] + attrs[0]);
                        sArr64[1] = (short) (hitBoxes[(i38 << 2) + 1] + attrs[1]);
                        sArr64[2] = (short) (hitBoxes[(i38 << 2) + 2] + attrs[0]);
                        sArr64[3] = (short) (hitBoxes[(i38 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr64, 22);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 23:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i39 = 0; i39 < hitBoxes.length / 4; i39++) {
                        short[] sArr66 = new short[4];
                        sArr66[0] = (short) (hitBoxes[i39 << 2] + attrs[0]);
                        sArr66[1] = (short) (hitBoxes[(i39 << 2) + 1] + attrs[1]);
                        sArr66[2] = (short) (hitBoxes[(i39 << 2) + 2] + attrs[0]);
                        sArr66[3] = (short) (hitBoxes[(i39 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr66, 23);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 24:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i40 = 0; i40 < hitBoxes.length / 4; i40++) {
                        short[] sArr68 = new short[4];
                        sArr68[0] = (short) (hitBoxes[i40 << 2] + attrs[0]);
                        sArr68[1] = (short) (hitBoxes[(i40 << 2) + 1] + attrs[1]);
                        sArr68[2] = (short) (hitBoxes[(i40 << 2) + 2] + attrs[0]);
                        sArr68[3] = (short) (hitBoxes[(i40 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr68, 24);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 25:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i41 = 0; i41 < hitBoxes.length / 4; i41++) {
                        short[] sArr70 = new short[4];
                        sArr70[0] = (short) (hitBoxes[i41 << 2] + attrs[0]);
                        sArr70[1] = (short) (hitBoxes[(i41 << 2) + 1] + attrs[1]);
                        sArr70[2] = (short) (hitBoxes[(i41 << 2) + 2] + attrs[0]);
                        sArr70[3] = (short) (hitBoxes[(i41 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr70, 25);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 26:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i42 = 0; i42 < hitBoxes.length / 4; i42++) {
                        short[] sArr72 = new short[4];
                        sArr72[0] = (short) (hitBoxes[i42 << 2] + attrs[0]);
                        sArr72[1] = (short) (hitBoxes[(i42 << 2) + 1] + attrs[1]);
                        sArr72[2] = (short) (hitBoxes[(i42 << 2) + 2] + attrs[0]);
                        sArr72[3] = (short) (hitBoxes[(i42 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr72, 26);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 27:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i43 = 0; i43 < hitBoxes.length / 4; i43++) {
                        short[] sArr74 = new short[4];
                        sArr74[0] = (short) (hitBoxes[i43 << 2] + attrs[0]);
                        sArr74[1] = (short) (hitBoxes[(i43 << 2) + 1] + attrs[1]);
                        sArr74[2] = (short) (hitBoxes[(i43 << 2) + 2] + attrs[0]);
                        sArr74[3] = (short) (hitBoxes[(i43 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr74, 27);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 28:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i44 = 0; i44 < hitBoxes.length / 4; i44++) {
                        short[] sArr76 = new short[4];
                        sArr76[0] = (short) (hitBoxes[i44 << 2] + attrs[0]);
                        sArr76[1] = (short) (hitBoxes[(i44 << 2) + 1] + attrs[1]);
                        sArr76[2] = (short) (hitBoxes[(i44 << 2) + 2] + attrs[0]);
                        sArr76[3] = (short) (hitBoxes[(i44 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr76, 28);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 29: {
                z = false;
                int i4;
                // The buff starts on frame 1 and lasts 300 plus 10 per level of skill row 10 *
                // heroClass; class 1 with that skill at level 5 reads row 10 and gets 350.
                if (state[6] == 1 && ((i4 = state[75] * speed) < 2 || this.tick % i4 == 0)) {
                    buffed = true;
                    buffTicks = 50;
                    buffDuration = 300 + world.hero.skillTable[10 * world.heroClass][1] * 10;
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            }
            case 30:
                z = false;
                if (z2) {
                    // Heals a quarter of maximum health, capped at the maximum; 80 of 100 with a
                    // maximum of 100 becomes 100. The result is copied to world.hero.foeStats[1].
                    attrsHealth[0] += attrsHealth[1] * 25 / 100;
                    if (attrsHealth[0] > attrsHealth[1]) {
                        attrsHealth[0] = attrsHealth[1];
                    }
                    world.hero.foeStats[1] = attrsHealth[0];
                    rechargeTimer = 300;
                    setAction(state[9], state[11], 0);
                }
                break;
            case 54:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i45 = 0; i45 < hitBoxes.length / 4; i45++) {
                        short[] sArr78 = new short[4];
                        sArr78[0] = (short) (hitBoxes[i45 << 2] + attrs[0]);
                        sArr78[1] = (short) (hitBoxes[(i45 << 2) + 1] + attrs[1]);
                        sArr78[2] = (short) (hitBoxes[(i45 << 2) + 2] + attrs[0]);
                        sArr78[3] = (short) (hitBoxes[(i45 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr78, 54);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 57:
                z = false;
                // Hit boxes count only at tier 2. On frame 4, tier 0 queues one attack with id 14
                // and tier 1 queues three with ids 15 to 17.
                if (state[6] != 0 && world.moveTier == 2 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i46 = 0; i46 < hitBoxes.length / 4; i46++) {
                        short[] sArr80 = new short[4];
                        sArr80[0] = (short) (hitBoxes[i46 << 2] + attrs[0]);
                        sArr80[1] = (short) (hitBoxes[(i46 << 2) + 1] + attrs[1]);
                        sArr80[2] = (short) (hitBoxes[(i46 << 2) + 2] + attrs[0]);
                        sArr80[3] = (short) (hitBoxes[(i46 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr80, 57);
                        }
                    }
                }
                if (state[6] == 4 && world.moveTier == 0) {
                    state[44] = 14;
                    int i4;
                    if ((i4 = state[75] * speed) < 2 || this.tick % i4 == 0) {
                        effects.enqueueAttack(attrs[0], attrs[1], state[9], 12, 14, this);
                    }
                } else if (state[6] == 4 && world.moveTier == 1) {
                    state[44] = 14;
                    int i4;
                    if ((i4 = state[75] * speed) < 2 || this.tick % i4 == 0) {
                        effects.enqueueAttack(attrs[0], attrs[1], state[9], 12, 15, this);
                        effects.enqueueAttack(attrs[0], attrs[1], state[9], 12, 16, this);
                        effects.enqueueAttack(attrs[0], attrs[1], state[9], 12, 17, this);
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 60:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    moveTo(10, state[9]);
                    for (int i47 = 0; i47 < hitBoxes.length / 4; i47++) {
                        short[] sArr82 = new short[4];
                        sArr82[0] = (short) (hitBoxes[i47 << 2] + attrs[0]);
                        sArr82[1] = (short) (hitBoxes[(i47 << 2) + 1] + attrs[1]);
                        sArr82[2] = (short) (hitBoxes[(i47 << 2) + 2] + attrs[0]);
                        sArr82[3] = (short) (hitBoxes[(i47 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr82, state[10]);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 63:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i48 = 0; i48 < hitBoxes.length / 4; i48++) {
                        short[] sArr84 = new short[4];
                        sArr84[0] = (short) (hitBoxes[i48 << 2] + attrs[0]);
                        sArr84[1] = (short) (hitBoxes[(i48 << 2) + 1] + attrs[1]);
                        sArr84[2] = (short) (hitBoxes[(i48 << 2) + 2] + attrs[0]);
                        sArr84[3] = (short) (hitBoxes[(i48 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr84, 63);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 66:
            case 69:
            case 70:
                z = false;
                // Actions 66 and 70 hit as type 66, while 69 only calls stepAhead each tick. At
                // the end, tier 2 chains into 69 while state[42] is not negative, counting down: 1
                // gives 66, 69, 69, 70, then idle.
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1 && state[10] != 69) {
                    for (int i50 = 0; i50 < hitBoxes.length / 4; i50++) {
                        short[] sArr86 = new short[4];
                        sArr86[0] = (short) (hitBoxes[i50 << 2] + attrs[0]);
                        sArr86[1] = (short) (hitBoxes[(i50 << 2) + 1] + attrs[1]);
                        sArr86[2] = (short) (hitBoxes[(i50 << 2) + 2] + attrs[0]);
                        sArr86[3] = (short) (hitBoxes[(i50 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr86, 66);
                        }
                    }
                }
                if (!z2) {
                    if (state[10] == 69) {
                        stepAhead(i20, state[10]);
                    }
                    break;
                }
                if (world.moveTier == 2 && state[42] >= 0) {
                    setAction(state[9], state[11], 69);
                    state[42]--;
                    if (state[42] < 0) {
                        setAction(state[9], state[11], 70);
                    }
                    break;
                }
                setAction(state[9], state[11], 0);
                break;
            case 71:
                z = false;
                if (z2) {
                    effects.enqueueAttack(attrs[0], attrs[1], state[9], 12, 14, this);
                    setAction(state[9], state[11], 0);
                }
                break;
            case 72:
                z = false;
                if (z2) {
                    for (int i52 = 0; i52 < world.enemies.size(); i52++) {
                        Unit unit2 = (Unit) world.enemies.elementAt(i52);
                        // Each enemy within a cell distance below 12 that is active and not in
                        // action 11 or 12 gets an attack of kind 19 with id 33 at its position.
                        int abs = Math.abs(Math.abs(state[0] - unit2.state[0]) + Math.abs(state[1] - unit2.state[1]));
                        if (unit2.state[10] != 11 && unit2.state[10] != 12 && abs < 12 && !unit2.isInactive(true)) {
                            effects.enqueueAttack(unit2.attrs[0], unit2.attrs[1], 0, 19, 33, this);
                        }
                    }
                    setAction(state[9], state[11], 0);
                }
                break;
            case 73:
                z = false;
                if (z2) {
                    for (int i53 = 0; i53 < world.enemies.size(); i53++) {
                        Unit unit3 = (Unit) world.enemies.elementAt(i53);
                        int abs2 = Math.abs(Math.abs(state[0] - unit3.state[0]) + Math.abs(state[1] - unit3.state[1]));
                        if (unit3.state[10] != 11 && unit3.state[10] != 12 && abs2 < 12 && !unit3.isInactive(true)) {
                            effects.enqueueAttack(unit3.attrs[0], unit3.attrs[1], 0, 20, 33, this);
                        }
                    }
                    setAction(state[9], state[11], 0);
                }
                break;
            case 74:
                z = false;
                if (z2) {
                    effects.enqueueAttack(attrs[0], attrs[1], state[9], 16, 14, this);
                    setAction(state[9], state[11], 0);
                }
                break;
            case 75: {
                z = false;
                int i4;
                // Three nearby tiles are picked on frame 1, and the effect spawns at the first one
                // when the animation ends.
                if (state[6] == 1 && ((i4 = state[75] * speed) < 2 || this.tick % i4 == 0)) {
                    pickNearbyTiles(1);
                }
                if (z2) {
                    rechargeTimer = 300;
                    world.effects.spawn(3, 6, 6, nearbyTiles[0][0], nearbyTiles[0][1], 57);
                    setAction(state[9], state[11], 0);
                }
                break;
            }
            case 76:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i54 = 0; i54 < hitBoxes.length / 4; i54++) {
                        short[] sArr90 = new short[4];
                        sArr90[0] = (short) (hitBoxes[i54 << 2] + attrs[0]);
                        sArr90[1] = (short) (hitBoxes[(i54 << 2) + 1] + attrs[1]);
                        sArr90[2] = (short) (hitBoxes[(i54 << 2) + 2] + attrs[0]);
                        sArr90[3] = (short) (hitBoxes[(i54 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr90, 76);
                        }
                    }
                }
                if (z2) {
                    rechargeTimer = 200;
                    setAction(state[9], state[11], 0);
                }
                break;
            case 77:
                z = false;
                if (z2) {
                    // Action 77 leads into action 78, and action 79 below leads into action 80, so
                    // each opening animation starts a strike loop.
                    setAction(state[9], state[11], 78);
                }
                break;
            case 78: {
                z = false;
                int i4;
                // On frame 2 a strike lands at a random spot within about 60 pixels of world.hero.
                // The animation repeats until six strikes are made, then the counter resets and
                // recharge is set to 400, or 200 in action 80.
                if (state[6] > 1 && ((i4 = state[75] * speed) < 2 || this.tick % i4 == 0) && state[6] == 2) {
                    effects.enqueueAttack(world.hero.attrs[0] + world.nextRandom(120) - 60, world.hero.attrs[1] + world.nextRandom(120) - 60, 0, 19, 33, this);
                    comboCount++;
                }
                if (z2) {
                    if (comboCount >= 6) {
                        comboCount = 0;
                        rechargeTimer = 400;
                        setAction(state[9], state[11], 0);
                        break;
                    }
                    setAction(state[9], state[11], 78);
                }
                break;
            }
            case 79:
                z = false;
                if (z2) {
                    setAction(state[9], state[11], 80);
                }
                break;
            case 80: {
                z = false;
                int i4;
                if (state[6] > 1 && ((i4 = state[75] * speed) < 2 || this.tick % i4 == 0) && state[6] == 2) {
                    effects.enqueueAttack(world.hero.attrs[0] + world.nextRandom(120) - 60, world.hero.attrs[1] + world.nextRandom(120) - 60, 0, 19, 33, this);
                    comboCount++;
                }
                if (z2) {
                    if (comboCount >= 6) {
                        comboCount = 0;
                        rechargeTimer = 200;
                        setAction(state[9], state[11], 0);
                        break;
                    }
                    setAction(state[9], state[11], 80);
                }
                break;
            }
            case 81:
                z = false;
                if (z2) {
                    // Queues three attacks of kind 18 with ids 21 to 23 at the unit's own
                    // position.
                    for (int i55 = 0; i55 < 3; i55++) {
                        effects.enqueueAttack(attrs[0], attrs[1], 0, 18, i55 + 21, this);
                    }
                    setAction(state[9], state[11], 0);
                }
                break;
            case 82:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i56 = 0; i56 < hitBoxes.length / 4; i56++) {
                        short[] sArr92 = new short[4];
                        sArr92[0] = (short) (hitBoxes[i56 << 2] + attrs[0]);
                        sArr92[1] = (short) (hitBoxes[(i56 << 2) + 1] + attrs[1]);
                        sArr92[2] = (short) (hitBoxes[(i56 << 2) + 2] + attrs[0]);
                        sArr92[3] = (short) (hitBoxes[(i56 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr92, 82);
                        }
                    }
                }
                if (z2) {
                    rechargeTimer = 400;
                    setAction(state[9], state[11], 0);
                }
                break;
            case 91:
                z = false;
                if (z2) {
                    // reappear next to the hero on a random side
                    switch (world.nextRandom(4)) {
                        case 0:
                            attrs[0] = (short) (world.hero.attrs[0] - 20);
                            attrs[1] = world.hero.attrs[1];
                            break;
                        case 1:
                            attrs[0] = (short) (world.hero.attrs[0] + 20);
                            attrs[1] = world.hero.attrs[1];
                            break;
                        case 2:
                            attrs[0] = world.hero.attrs[0];
                            attrs[1] = (short) (world.hero.attrs[1] - 20);
                            break;
                        case 3:
                            attrs[0] = world.hero.attrs[0];
                            attrs[1] = (short) (world.hero.attrs[1] + 20);
                            break;
                        default:
                            break;
                    }
                    setAction(state[9], state[11], 92);
                }
                break;
            case 92:
                z = false;
                if (state[6] != 0 && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
                    for (int i57 = 0; i57 < hitBoxes.length / 4; i57++) {
                        short[] sArr94 = new short[4];
                        sArr94[0] = (short) (hitBoxes[i57 << 2] + attrs[0]);
                        sArr94[1] = (short) (hitBoxes[(i57 << 2) + 1] + attrs[1]);
                        sArr94[2] = (short) (hitBoxes[(i57 << 2) + 2] + attrs[0]);
                        sArr94[3] = (short) (hitBoxes[(i57 << 2) + 3] + attrs[1]);
                        int i5;
                        if ((i5 = state[75] * speed) < 2 || this.tick % i5 == 0) {
                            affectTargets(sArr94, 92);
                        }
                    }
                }
                if (z2) {
                    setAction(state[9], state[11], 0);
                }
                break;
            case 93:
                z = false;
                if (z2) {
                    for (int i58 = 0; i58 < 3; i58++) {
                        // Queues three attacks of the kind in state[69] with ids 11 to 13.
                        effects.enqueueAttack(attrs[0], attrs[1], 0, state[69], i58 + 11, this);
                    }
                    setAction(state[9], state[11], 0);
                }
                break;
            case 94:
                z = false;
                if (z2) {
                    ((Unit) world.hero).pickNearbyTiles(1);
                    // Queues ids 18 to 20 after world.hero picks its nearby tiles; repeatCount
                    // allows two replays, so the whole action runs three times.
                    for (int i59 = 0; i59 < 3; i59++) {
                        effects.enqueueAttack(attrs[0], attrs[1], 0, 18, i59 + 18, this);
                    }
                    if (repeatCount < 2) {
                        repeatCount++;
                        setAction(state[9], state[11], 94);
                    } else {
                        repeatCount = 0;
                        setAction(state[9], state[11], 0);
                    }
                }
                break;
            default:
                break;
        }
        // onFrame runs only for units whose state[13] is 1, outside events, and while neither
        // buffTimers[9] nor buffTimers[11] is positive.
        if (state[13] == 1 && !world.eventRunning && buffTimers[9] <= 0 && buffTimers[11] <= 0) {
            onFrame(i, z, i2);
        }
        // The countdown in attrs[2] calls reset when it reaches zero; reset clears lists and
        // timers that only large units allocate.
        if (attrs[2] > 0) {
            attrs[2]--;
            if (attrs[2] <= 0) {
                reset();
            }
        }
        return false;
    }

    /**
     * Applies one hit from world rectangle sArr of attack type i to every unit in world.units that
     * qualifies. Each hit rolls evasion and critical chance, computes damage into the target's
     * attrsHealth[2] and applies type bonuses and status effects. It then subtracts the damage and
     * queues the splash and popup.
     */
    final void affectTargets(short[] sArr, int i) {
        byte[] bArr2 = new byte[5];
        for (int i5 = 0; i5 < world.units.size(); i5++) {
            int i6 = (kindCode >> 4) & 63;
            Unit unit = (Unit) world.units.elementAt(i5);
            // A target qualifies when it is active, on the other team and overlaps the box, and is
            // not in one of the listed actions or in action 13 with state[65] of 2. While
            // world.hero's invincibleTimer runs, only kind-1 attackers pass.
            if (!unit.isInactive(true) && getTeam() != unit.getTeam() && (i6 == 1 || world.hero.invincibleTimer <= 0)
                    && unit.state[10] != 11 && unit.state[10] != 12 && unit.state[10] != 77 && unit.state[10] != 78 && unit.state[10] != 79
                    && unit.state[10] != 80 && unit.state[10] != 82 && unit.state[10] != 91 && unit.state[10] != 18 && unit.state[10] != 23
                    && unit.state[10] != 28 && unit.state[10] != 30 && unit.state[10] != 66 && unit.state[10] != 69
                    && (unit.state[10] != 13 || unit.state[65] != 2) && unit.overlapsRect(sArr)) {
                // Evasion is rolled only when the attacker's state[64] is 0. world.hero evades
                // with buffTimers[1] + skill 9 level + attrs[8] / 28, so 3 + 2 + 56 / 28 gives 7,
                // and a roll below that dodges; other targets use attrs[8]. A dodge starts the
                // evasion splash and skips the target.
                if (state[64] == 0) {
                    // evasion roll
                    int roll = world.nextRandom(100);
                    int evasion;
                    if (unit == world.hero) {
                        evasion = world.hero.buffTimers[1] + world.hero.skillTable[9][1] + world.hero.attrs[8] / 28;
                    } else {
                        evasion = unit.attrs[8];
                    }
                    if (roll < evasion) {
                        unit.state[48] = (byte) world.engine.spriteGroups[world.spriteIds[0][1]][2].length;
                        continue;
                    }
                }
                // Damage multiplier in tenths: 10 is normal and 20 a critical hit.
                int i7 = 10;
                int nextRandom = world.nextRandom(100);
                unit.buffTimers[11] = 0;
                int readVectorValue3 = 0;
                // Against any target but world.hero, an equipped gem on slot 0 adds its column 6
                // to the critical chance; its row is equipSlots[0][4] + equipIndex - 1.
                if (unit != world.hero && world.hero.equipSlots[0][4] > 0
                        && GameScreen.readVectorValue(world.engine.gemData, world.hero.equipSlots[0][4] + world.hero.equipIndex - 1, 6, 0, null, false) > 0) {
                    readVectorValue3 = GameScreen.readVectorValue(world.engine.gemData, world.hero.equipSlots[0][4] + world.hero.equipIndex - 1, 6, 0, null, false);
                }
                // critical hit doubles the damage multiplier
                if (nextRandom < critChance + attrs[8] / 28 + buffTimers[0] + skillTable[6][1] + readVectorValue3) {
                    // Critical chance is critChance + attrs[8] / 28 + buffTimers[0] + skill 6
                    // level + gem bonus, against a roll from world.nextRandom(100).
                    i7 = 20;
                }
                if (i6 == 1) {
                    // Kind-1 attackers derive their damage range per hit. The class picks the
                    // bonus stat, minimum is attrs[23] * 9 / 10 + bonus, and maximum adds
                    // attrs[23] * attrs[8] / 14 / level. With 50, 28, level 10 and bonus 5 that
                    // gives 50 to 65.
                    short i8 = 0;
                    switch (world.heroClass) {
                        case 0:
                            i8 = attrs[8];
                            break;
                        case 1:
                            i8 = attrs[24];
                            break;
                        case 2:
                            i8 = attrs[7];
                            break;
                        default:
                            break;
                    }
                    attrs[10] = (short) (attrs[23] * 9 / 10 + i8);
                    attrs[11] = (short) (attrs[23] + attrs[23] * attrs[8] / 14 / attrs[25] + i8);
                    short nextRandom2 = (short) (attrs[10] + world.nextRandom(attrs[11] - attrs[10] + 1));
                    // Target defense is reduced by buffTimers[4] and skill 26 in percent, so
                    // defense 20 with a 10% cut subtracts 18. At least 1 damage remains, then the
                    // gem's column 4 adds a percentage and the multiplier applies.
                    unit.attrsHealth[2] = nextRandom2 - unit.attrs[12] * (100 - buffTimers[4] - skillTable[26][1]) / 100;
                    if (unit.attrsHealth[2] <= 0) {
                        unit.attrsHealth[2] = 1;
                    }
                    if (world.hero.equipSlots[0][4] > 0 && GameScreen.readVectorValue(world.engine.gemData, world.hero.equipSlots[0][4] + world.hero.equipIndex - 1, 4, 0, null, false) > 0) {
                        int readVectorValue = GameScreen.readVectorValue(world.engine.gemData, world.hero.equipSlots[0][4] + world.hero.equipIndex - 1, 4, 0, null, false);
                        unit.attrsHealth[2] += unit.attrsHealth[2] * readVectorValue / 100;
                    }
                    unit.attrsHealth[2] = unit.attrsHealth[2] * i7 / 10;
                } else {
                    // Other attackers roll attrs[10] to attrs[11]. Defense adds half of the
                    // target's attrs[7] and 3% of its attrs[24] per skill 19 level, and is cut by
                    // the attacker's attrs[7] in percent. A roll of 40 against 10 + 8 / 2 leaves
                    // 26.
                    short nextRandom3 = (short) (attrs[10] + world.nextRandom(attrs[11] - attrs[10] + 1));
                    unit.attrsHealth[2] = nextRandom3 - (unit.attrs[12] + unit.attrs[7] / 2 + unit.skillTable[19][1] * 3 * unit.attrs[24] / 100)
                            * (100 - attrs[7]) / 100;
                    if (unit.attrsHealth[2] <= 0) {
                        unit.attrsHealth[2] = 1;
                    }
                    unit.attrsHealth[2] = unit.attrsHealth[2] * i7 / 10;
                }
                // Basic attacks from kind-1 units knock mobile targets down during animations 36
                // to 39 and pause both sides, except targets in action 13 with a positive
                // state[65].
                if (i == 3) {
                    if (i6 == 1) {
                        if (state[7] >= 36 && state[7] <= 39 && isMobile(unit)) {
                            unit.status = 3;
                        }
                        // brief hit pause for both sides
                        delayTicks = 0;
                        hitPaused = true;
                        if (unit.state[10] != 13 || unit.state[65] <= 0) {
                            unit.delayTicks = 0;
                            unit.hitPaused = true;
                        }
                    }
                } else if (i == 13) {
                    // Type 13 scales by state[63] in tenths and applies the effect in state[66]: 1
                    // knocks down, and 2 to 5 start one status timer with a 30% chance.
                    unit.attrsHealth[2] = unit.attrsHealth[2] * state[63] / 10;
                    switch (state[66]) {
                        case 1:
                            unit.status = 3;
                            break;
                        case 2:
                            if (world.nextRandom(100) < 30) {
                                unit.buffTimers[9] = 20;
                            }
                            break;
                        case 3:
                            if (world.nextRandom(100) < 30) {
                                unit.buffTimers[11] = 40;
                            }
                            break;
                        case 4:
                            if (world.nextRandom(100) < 30) {
                                unit.buffTimers[13] = 150;
                            }
                            break;
                        case 5:
                            if (world.nextRandom(100) < 30) {
                                unit.buffTimers[10] = 50;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (i == 14) {
                    // Skill types add a base share plus a per-level share: type 14 at skill level
                    // 3 turns 100 into 100 + 35 + 100 * 2 * 0.08 = 151, truncated to int.
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + (unit.attrsHealth[2] * 0.35 + unit.attrsHealth[2] * (skillTable[2][1] - 1) * 0.08));
                } else if (i == 15) {
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + (unit.attrsHealth[2] * 0.6 + unit.attrsHealth[2] * (skillTable[3][1] - 1) * 0.1));
                } else if (i == 16) {
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + (unit.attrsHealth[2] * 0.5 + unit.attrsHealth[2] * (skillTable[4][1] - 1) * 0.06));
                    if (isMobile(unit)) {
                        unit.status = 3;
                    }
                } else if (i == 17) {
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + (unit.attrsHealth[2] + unit.attrsHealth[2] * (skillTable[5][1] - 1) * 0.07));
                    if (world.nextRandom(100) < 14 + skillTable[5][1]) {
                        unit.buffTimers[10] = 30;
                    }
                } else if (i == 18) {
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + (unit.attrsHealth[2] * 2.5 + unit.attrsHealth[2] * (skillTable[1][1] - 1) * 0.2));
                    // Status chances from skills are scaled down by the target's attrs[24] in
                    // percent: (29 + 5) * (100 - 20) / 100 = 27.
                    if (world.nextRandom(100) < (29 + skillTable[1][1]) * (100 - unit.attrs[24]) / 100) {
                        unit.buffTimers[9] = 20;
                    }
                } else if (i == 19) {
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + (unit.attrsHealth[2] + unit.attrsHealth[2] * (skillTable[12][1] - 1) * 0.1));
                } else if (i == 20) {
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + (unit.attrsHealth[2] * 0.8 + unit.attrsHealth[2] * (skillTable[13][1] - 1) * 0.05));
                    if (world.nextRandom(100) < (14 + skillTable[13][1]) * (100 - unit.attrs[24]) / 100) {
                        unit.buffTimers[11] = 40;
                    }
                } else if (i == 21) {
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + (unit.attrsHealth[2] * 0.55 + unit.attrsHealth[2] * (skillTable[14][1] - 1) * 0.07));
                    if (isMobile(unit)) {
                        unit.status = 3;
                    }
                } else if (i == 22) {
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + (unit.attrsHealth[2] * 1.65 + unit.attrsHealth[2] * (skillTable[15][1] - 1) * 0.08));
                } else if (i == 23) {
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + (unit.attrsHealth[2] * 3 + unit.attrsHealth[2] * (skillTable[11][1] - 1) * 0.18));
                    if (world.nextRandom(100) < 29 + skillTable[11][1]) {
                        unit.buffTimers[10] = 30;
                    }
                } else if (i == 24) {
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + (unit.attrsHealth[2] * 0.75 + unit.attrsHealth[2] * (skillTable[22][1] - 1) * 0.06));
                } else if (i == 25) {
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + (unit.attrsHealth[2] * 1.5 + unit.attrsHealth[2] * (skillTable[23][1] - 1) * 0.1));
                } else if (i == 26) {
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + (unit.attrsHealth[2] + unit.attrsHealth[2] * (skillTable[24][1] - 1) * 0.08));
                    if (isMobile(unit)) {
                        unit.status = 3;
                    }
                } else if (i == 27) {
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + (unit.attrsHealth[2] * 0.5 + unit.attrsHealth[2] * (skillTable[25][1] - 1) * 0.05));
                    if (world.nextRandom(100) < (12 + skillTable[25][1] * 3) * (100 - unit.attrs[24]) / 100) {
                        unit.buffTimers[9] = 20;
                    }
                } else if (i == 28) {
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + (unit.attrsHealth[2] * 2.75 + unit.attrsHealth[2] * (skillTable[21][1] - 1) * 0.15));
                    if (world.nextRandom(100) < 28 + (skillTable[21][1] << 1) - unit.attrs[9]) {
                        unit.buffTimers[13] = 150;
                    }
                } else if (i == 76) {
                    // Type 76 heals the attacker 2% of its maximum for each target hit, capped at
                    // the maximum, and copies the result to world.hero.foeStats[1].
                    attrsHealth[0] += (attrsHealth[1] << 1) / 100;
                    if (attrsHealth[0] > attrsHealth[1]) {
                        attrsHealth[0] = attrsHealth[1];
                    }
                    world.hero.foeStats[1] = attrsHealth[0];
                }
                if (buffed) {
                    // An active buff on the attacker adds 20% to every hit.
                    unit.attrsHealth[2] = (int) (unit.attrsHealth[2] + unit.attrsHealth[2] * 0.2);
                }
                // Hits by kind-1 units on targets whose state[25] is not 4 extend world.hero's hit
                // combo and restart its 30-tick timer.
                if (i6 == 1 && unit.state[25] != 4) {
                    world.hero.hitCombo++;
                    world.hero.hitComboTimer = 30;
                }
                // life steal
                if (i6 == 1 && world.hero.buffTimers[6] > 0 && i == 3) {
                    // Only basic attacks (type 3) by kind-1 units steal life: damage *
                    // buffTimers[6] / 100, scaled by the target's attrs[24], at least 1, and
                    // capped at world.hero's maximum health.
                    int heal;
                    if ((heal = unit.attrsHealth[2] * world.hero.buffTimers[6] / 100 * (100 - unit.attrs[24]) / 100) <= 0) {
                        heal = 1;
                    }
                    world.hero.attrsHealth[0] += heal;
                    if (world.hero.attrsHealth[0] > world.hero.attrsHealth[1]) {
                        world.hero.attrsHealth[0] = world.hero.attrsHealth[1];
                    }
                }
                // Final damage is clamped to 1..99999999 after all bonuses.
                if (unit.attrsHealth[2] <= 0) {
                    unit.attrsHealth[2] = 1;
                }
                if (unit.attrsHealth[2] > 99999999) {
                    unit.attrsHealth[2] = 99999999;
                }
                if (unit.state[39] == 1) {
                    unit.state[39] = 2;
                }
                boolean noFlinch = false;
                // Targets in these skill actions, or knocked down with strength 3, keep their
                // current action instead of flinching, and their stun and status timers 9 and 11
                // are cleared.
                if (unit.state[10] == 29 || unit.state[10] == 57 || unit.state[10] == 60 || unit.state[10] == 14 || unit.state[10] == 15
                        || unit.state[10] == 16 || unit.state[10] == 17 || unit.state[10] == 19 || unit.state[10] == 20 || unit.state[10] == 21
                        || unit.state[10] == 22 || unit.state[10] == 24 || unit.state[10] == 25 || unit.state[10] == 26 || unit.state[10] == 27
                        || unit.state[10] == 63 || unit.state[10] == 75 || unit.state[10] == 76 || unit.state[10] == 81 || unit.state[10] == 92
                        || unit.state[10] == 93 || unit.state[10] == 94 || unit.state[10] == 13 && unit.state[65] == 1
                        || unit.status == 3 && unit.knockedDown) {
                    noFlinch = true;
                    unit.buffTimers[9] = 0;
                    unit.buffTimers[11] = 0;
                }
                if (!noFlinch) {
                    // The target turns toward the attacker, and knockbackDir takes the opposite
                    // direction, so 0 gives 2, 1 gives 3, 2 gives 0 and 3 gives 1. The target then
                    // enters action 8.
                    unit.computeDirection(bArr2, attrs[0], attrs[1]);
                    unit.knockbackDir = bArr2[4] % 4 + 2 > 3 ? (byte) (bArr2[4] % 4 - 2) : (byte) (bArr2[4] % 4 + 2);
                    unit.setAction(bArr2[4], bArr2[4], 8);
                    // On basic attacks, buffTimers[2] plus skills 7 and 17 give a chance to start
                    // timer 9 for world.statusDurations[2], scaled by the target's attrs[24].
                    if ((buffTimers[2] > 0 || skillTable[7][1] > 0 || skillTable[17][1] > 0) && i == 3
                            && world.nextRandom(100) < (buffTimers[2] + skillTable[7][1] + skillTable[17][1]) * (100 - unit.attrs[24]) / 100) {
                        unit.buffTimers[9] = world.statusDurations[2];
                    }
                    // buffTimers[3], skill 16 and, for kind-1 attackers, the gem's column 5 give a
                    // chance to start timer 11 for world.statusDurations[0].
                    if ((buffTimers[3] > 0 || skillTable[16][1] > 0 || world.hero.equipSlots[0][4] > 0
                            && GameScreen.readVectorValue(world.engine.gemData, world.hero.equipSlots[0][4] + world.hero.equipIndex - 1, 5, 0, null, false) > 0 && i6 == 1) && i == 3
                            && world.nextRandom(100) < (buffTimers[3] + skillTable[16][1] + (world.hero.equipSlots[0][4] > 0
                            && GameScreen.readVectorValue(world.engine.gemData, world.hero.equipSlots[0][4] + world.hero.equipIndex - 1, 5, 0, null, false) > 0 && i6 == 1
                            ? GameScreen.readVectorValue(world.engine.gemData, world.hero.equipSlots[0][4] + world.hero.equipIndex - 1, 5, 0, null, false) : 0)) * (100 - unit.attrs[24])
                            / 100) {
                        unit.buffTimers[11] = world.statusDurations[0];
                    }
                    // buffTimers[5], skill 27 and the gem's column 8, minus the target's attrs[9],
                    // give a chance to start the damage-over-time timer 13 at 150.
                    if ((buffTimers[5] > 0 || world.hero.equipSlots[0][4] > 0
                            && GameScreen.readVectorValue(world.engine.gemData, world.hero.equipSlots[0][4] + world.hero.equipIndex - 1, 8, 0, null, false) > 0 && i6 == 1
                            || skillTable[27][1] > 0) && i == 3 && world.nextRandom(100) < buffTimers[5] - unit.attrs[9] + (world.hero.equipSlots[0][4] > 0
                            && GameScreen.readVectorValue(world.engine.gemData, world.hero.equipSlots[0][4] + world.hero.equipIndex - 1, 8, 0, null, false) > 0 && i6 == 1
                            ? GameScreen.readVectorValue(world.engine.gemData, world.hero.equipSlots[0][4] + world.hero.equipIndex - 1, 8, 0, null, false) : 0) + skillTable[27][1]) {
                        unit.buffTimers[13] = 150;
                    }
                    unit.state[42] = 0;
                }
                // At zero health the target is forced into action 8 even when it would not flinch.
                // The direction comes from bArr2, which stays 0 when the turn was skipped, and
                // tickUnit's action 8 then moves it to the death action.
                unit.attrsHealth[0] -= unit.attrsHealth[2];
                if (unit.attrsHealth[0] <= 0) {
                    unit.attrsHealth[0] = 0;
                    unit.state[42] = 0;
                    unit.setAction(bArr2[4], bArr2[4], 8);
                }
                // Targets whose state[13] is above 1 publish their name and stats to world.hero.
                // state[25] of 2 shows the foe name and bar, and 3 the boss bar with current and
                // maximum health.
                if (unit.state[13] > 1) {
                    String[] strArr = {""};
                    GameScreen.readVectorValue(world.engine.textData, unit.sourceId, 0, 0, strArr, false);
                    if (unit.state[25] == 2) {
                        world.hero.foeNameTicks = world.hero.foeNameTime;
                        unit.healthBarTimer = world.hero.foeNameTime;
                        world.hero.foeName = strArr[0];
                    }
                    if (unit.state[25] == 3) {
                        unit.healthBarTimer = world.hero.bossNameTime;
                        world.hero.bossBarShown = true;
                        world.hero.foeStats[0] = unit.attrsHealth[1];
                        world.hero.foeStats[1] = unit.attrsHealth[0];
                        world.hero.bossName = strArr[0];
                    }
                    world.hero.foeStats[2] = unit.attrs[25];
                    world.hero.foeStats[3] = unit.state[13];
                    world.hero.foeStats[4] = unit.state[24];
                }
                // The target records the attacker's state[13]; setAction resets this record to -1
                // on the next action change.
                unit.state[41] = state[13];
                if (unit.state[25] != 4) {
                    // Popup entries are damage, the frame count of the crit or normal digit
                    // sprite, and the multiplier that paintPopups tests.
                    int[] iArr19 = {unit.attrsHealth[2],
                            i7 > 10 ? (short) ((short[]) world.engine.critSprites.elementAt(1)).length
                            : (short) ((short[]) world.engine.damageSprites.elementAt(1)).length, i7};
                    unit.popups.addElement(iArr19);
                }
                if (i7 > 10) {
                    // A critical hit starts the group 1 splash with state[45] 4; a normal hit
                    // starts group 0 with a new random variant.
                    unit.state[43] = (byte) world.engine.spriteGroups[world.spriteIds[0][1]][0].length;
                    unit.state[45] = 4;
                } else {
                    unit.state[43] = (byte) world.engine.spriteGroups[world.spriteIds[0][0]][0].length;
                    unit.state[45] = 0;
                    unit.splashVariant = (byte) world.nextRandom(4);
                }
            }
        }
    }

    /**
     * Reads data from the key of frame i2 of animation i, selected by mode i4. Mode 0 sets speed
     * and returns 1, mode 1 loads hit boxes and returns 2, and mode 2 loads body offsets and
     * returns 4. The hit boxes are always zeroed first, and 0 is returned when the frame has no
     * key or no data.
     */
    final int loadHitBoxes(int i, int i2, int i4) {
        for (int i7 = 0; i7 < hitBoxes.length; i7++) {
            hitBoxes[i7] = 0;
        }
        int lookup;
        if ((lookup = world.engine.getFrameKey(frames[i][i2])) != -1) {
            int result = 0;
            switch (i4) {
                case 0:
                    // Bits 19 to 22 of the key give the speed multiplier, from 0 to 15.
                    speed = (byte) ((lookup >> 19) & 15);
                    result = 1;
                    break;
                case 1: {
                    int i5;
                    // Bits 8 to 18 index the first box word, with 2047 meaning none. Bits 27 to 31
                    // of that word count the boxes, and each box takes two words whose bits 16 to
                    // 25 and 0 to 9 hold x and y biased by 512; a field of 520 gives 8.
                    if ((i5 = (lookup >> 8) & 2047) == 2047) {
                        i5 = -1;
                    }
                    int boxWord;
                    if ((boxWord = world.engine.getBoxWord(i5)) != 0) {
                        int i9 = (boxWord >> 27) & 31;
                        hitBoxes = new short[i9 << 2];
                        int i10 = 1;
                        for (int i11 = 0; i11 < i9; i11++) {
                            hitBoxes[i11 << 2] = (short) (((boxWord >> 16) & 1023) - 512);
                            hitBoxes[(i11 << 2) + 1] = (short) ((boxWord & 1023) - 512);
                            int corner = world.engine.getBoxWord(i5 + i10++);
                            hitBoxes[(i11 << 2) + 2] = (short) (((corner >> 16) & 1023) - 512);
                            hitBoxes[(i11 << 2) + 3] = (short) ((corner & 1023) - 512);
                            boxWord = world.engine.getBoxWord(i5 + i10++);
                        }
                        result = 2;
                    }
                    break;
                }
                case 2: {
                    int i6;
                    // Bits 0 to 7 index the word, with 255 meaning none. Its four bytes, each less
                    // 128, give left, top, right and bottom; a byte of 120 gives -8.
                    if ((i6 = lookup & 255) == 255) {
                        i6 = -1;
                    }
                    int codeAt2;
                    if ((codeAt2 = world.engine.getBoxWord(i6)) != 0) {
                        hitOffsets[0] = (byte) ((byte) (codeAt2 >>> 24) - 128);
                        hitOffsets[1] = (byte) ((byte) (codeAt2 >> 16) - 128);
                        hitOffsets[2] = (byte) ((byte) (codeAt2 >> 8) - 128);
                        hitOffsets[3] = (byte) ((byte) codeAt2 - 128);
                        result = 4;
                    }
                    break;
                }
                default:
                    break;
            }
            return result;
        }
        return 0;
    }

    /**
     * Moves i pixels in direction i2 only when the target spot is free; a blocked step moves
     * nothing, and unlike walking no dirty flag is set.
     */
    private void moveTo(int i, int i2) {
        short[] scanDirection = world.moveStep(attrs[0], attrs[1], i, i2);
        short s = scanDirection[0];
        short s2 = scanDirection[1];
        if (world.findUnitAt(s, s2, this, true, null, 3) == null) {
            attrs[0] = s;
            attrs[1] = s2;
            short[] locate = world.locate(attrs[0], attrs[1], null, true);
            state[0] = (byte) locate[0];
            state[1] = (byte) locate[1];
        }
    }

    /**
     * Restores the unit to a fresh state in place. Health and attrs[4] are refilled, path, effects
     * and popups emptied, timers 8 to 13 and the splash cleared, and the delay and step bases
     * restored before it goes idle.
     */
    void reset() {
        attrsHealth[0] = attrsHealth[1];
        attrs[4] = attrs[6];
        moved = false;
        path.removeAllElements();
        pendingEffects.removeAllElements();
        popups.removeAllElements();
        for (int i = 0; i < 6; i++) {
            buffTimers[i + 8] = 0;
        }
        state[43] = 0;
        state[75] = state[31];
        state[22] = state[32];
        setAction(state[9], state[11], 0);
        world.dirtyFlags |= 2;
    }

    /**
     * Steps from (px, py) along the line through the two end points, moving step units on the
     * longer axis toward the second point and computing the other coordinate from the line with
     * integer division. From (0, 0) to (10, 5) with p = (4, 2) and step 2 the result is (6, 3).
     * Equal spans take the vertical branch.
     */
    public static short[] interpolatePoint(int x1, int y1, int x2, int y2, int px, int py, int step) {
        int x;
        int y;
        if (Math.abs(y2 - y1) < Math.abs(x2 - x1)) {
            if (x2 < x1) {
                step = -step;
            }
            x = px + step;
            if (y1 != y2) {
                y = (100 * (x - x2) * (y1 - y2) / (x1 - x2) + y2 * 100) / 100;
            } else {
                y = y1;
            }
        } else {
            if (y2 < y1) {
                step = -step;
            }
            y = py + step;
            if (x1 != x2) {
                x = 100 * (y - y2) * (x1 - x2) / (y1 - y2) / 100 + x2;
            } else {
                x = x1;
            }
        }
        return new short[]{(short) x, (short) y};
    }

    /**
     * A unit whose state[26], the last class digit, is 2 cannot be knocked down.
     */
    private static boolean isMobile(Unit unit) {
        return unit.state[26] != 2;
    }

    /**
     * For a buffed unit whose state[13] is 1, draws the aura sprite with code 11 at world.hero's
     * position. Variant 1 is used during actions 11 and 12 and variant 0 otherwise, and the frame
     * follows half of world.timers[0].
     */
    public final void paintAura(Graphics graphics) {
        if (buffed && state[13] == 1) {
            int i2 = 0;
            for (int i3 = 0; i3 < world.spriteIds[1].length; i3++) {
                if (((world.engine.codes[world.spriteIds[1][i3]] >> 4) & 63) == 11) {
                    i2 = i3;
                    break;
                }
            }
            int i4 = 0;
            if (state[10] != 0 && state[10] != 1) {
                if (state[10] == 12 || state[10] == 11) {
                    i4 = 1;
                }
            }
            world.engine.drawSprite(graphics, world.engine.spriteGroups[world.spriteIds[1][i2]][i4], world.hero.attrs[0] + world.mapBounds[6], world.hero.attrs[1] + world.mapBounds[7], world.timers[0] / 2, -1, null);
        }
    }
}
