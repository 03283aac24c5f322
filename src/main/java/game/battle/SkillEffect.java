/*
 * Runs one battle skill effect, either a moving projectile or a stationary area strike. setup
 * fills a pooled instance for a caster and an effect type, update advances it one tick, and draw
 * renders its current frame. Hits go through applyHit, which decides whether the effect ends, and
 * then applyEffect, which computes damage, critical hits, knockback and the target's on-screen
 * state. Most state lives in the pos and data arrays, and data[3] == -1 marks a finished effect.
 * Per-frame timing, hit boxes and color values are unpacked from the screen's frame keys by
 * loadFrameData.
 */
package game.battle;

import javax.microedition.lcdui.Graphics;

public final class SkillEffect
{
	// 0,1 position; 2 travel limit (0 = stays in place); 3 distance travelled; 4 damage; 5 repeat count
	protected short[] pos;
	
	// 0,1 grid cell; 2 speed; 3 current action (-1 = finished); 4 kind; 5 frame; 8 direction; 12 side; 13 hit id; 14 can hit; 15 type
	protected byte[] data;
	
	private GameContext game;
	
	/**
	 * Animation frame ids indexed as [action][frame]; data[3] selects the action row and data[5]
	 * the column.
	 */
	private short[][] frames;
	
	// low 4 bits: frame interval, bits 10-15: speed
	private int animFlags;
	
	/**
	 * Ticks since the last frame change; update wraps it at 126 and resets it on every frame
	 * advance.
	 */
	private byte frameTicks;
	
	/**
	 * Per-frame slowdown factor read from the frame key in mode 0; loadFrameData resets it to 1 on
	 * every call.
	 */
	private byte frameRate;
	
	// hit rectangles of the current frame, four values each
	private short[] hitBoxes;
	
	/**
	 * Four color values unpacked in loadFrameData mode 2, each with its top bit flipped.
	 */
	protected byte[] colorParams;
	
	/**
	 * Unit that launched the effect; update drops the reference once the effect has finished.
	 */
	private Unit caster;
	
	/**
	 * Start and target points for interpolated paths; only the types 11, 13, 18 to 23 and some
	 * type 39 modes set them.
	 */
	private int startX;
	
	private int startY;
	
	private int targetX;
	
	private int targetY;
	
	/**
	 * Hits landed so far by the bouncing types 14 to 17; once it reaches maxHits, applyHit ends
	 * the effect.
	 */
	private int hitCount = 0;
	
	private int maxHits = 3;
	
	public SkillEffect(GameContext game)
	{
		this.game = game;
		this.data = new byte[16];
		// -1 marks the instance as finished, so update and draw treat it as idle until setup runs.
		this.data[3] = -1;
		this.frameRate = 1;
		this.hitBoxes = new short[4];
		this.colorParams = new byte[4];
		this.pos = new short[6];
	}
	
	final void setup(int x, int y, short[][] anim, int animFlags, int kind, int direction, int type, Unit owner, int hitId)
	{
		this.animFlags = animFlags;
		this.frames = anim;
		this.caster = owner;
		this.pos[3] = 0;
		this.pos[0] = (short)x;
		this.pos[1] = (short)y;
		// Speed comes from bits 10 to 15 of the flags, so it ranges from 0 to 63; several types
		// below override it.
		this.data[2] = (byte)(this.animFlags >> 10 & 0x3F);
		
		// The action is first set to the direction, so each direction has its own animation row
		// unless a type case resets it to 0.
		this.data[8] = (this.data[3] = (byte)direction);
		if (type == 80) {
			this.data[4] = 80;
		} else {
			this.data[4] = (byte)kind;
		}
		this.data[15] = (byte)type;
		this.data[5] = 0;
		this.data[6] = 0;
		
		this.data[9] = 1;
		this.data[7] = 0;
		this.data[11] = 0;
		this.data[12] = 0;
		
		this.frameTicks = 0;
		this.frameRate = 1;
		
		this.colorParams[0] = 0;
		this.colorParams[1] = 0;
		this.colorParams[2] = 0;
		this.colorParams[3] = 0;
		
		this.data[13] = (byte)hitId;
		
		this.data[14] = 1;
		
		this.pos[4] = 0;
		this.hitCount = 0;
		// Mode 2 loads only the color values of the first frame of action 0.
		loadFrameData(0, 0, 2);
		// Side flag: 1 when the caster's state[13] is 0 or 1. update's hit test compares units
		// against this flag.
		if ((this.caster != null) && ((this.caster.state[13] == 1) || (this.caster.state[13] == 0))) {
			this.data[12] = 1;
		}
		switch (this.data[15])
		{
		case 11: 
		case 13: 
			// Damage roll between attrs[10] and attrs[11]. For example, 20 and 30 give a span of
			// 11 for game.random.
			this.pos[4] = ((short)(this.caster.attrs[10] + this.game.random(this.caster.attrs[11] - this.caster.attrs[10] + 1)));
			
			this.pos[2] = 11720;
			
			this.data[7] = 0;
			this.startX = this.pos[0];
			this.startY = this.pos[1];
			
			this.targetX = this.game.player.attrs[0];
			this.targetY = this.game.player.attrs[1];
			this.data[2] = 18;
			
			this.data[11] = 1;
			
			break;
		case 12: 
		case 14: 
		{
			short hitBonus = 0;
			// The player's bonus stat depends on hero class: attrs[8], attrs[24] or attrs[7].
			switch (this.game.heroClass)
			{
			case 0: 
				hitBonus = this.game.player.attrs[8];
				
				break;
			case 1: 
				hitBonus = this.game.player.attrs[24];
				
				break;
			case 2: 
				hitBonus = this.game.player.attrs[7];
			}
			if (this.caster == this.game.player)
			{
				// The player's damage range is recomputed before each cast. With attrs[23]=100,
				// bonus 5, attrs[8]=28 and attrs[25]=2, the minimum is 90+5=95 and the maximum is
				// 100+2800/14/2+5=205.
				this.caster.attrs[10] = ((short)(this.caster.attrs[23] * 9 / 10 + hitBonus));
				
				this.caster.attrs[11] = ((short)(this.caster.attrs[23] + this.caster.attrs[23] * this.caster.attrs[8] / 14 / this.caster.attrs[25] + hitBonus));
			}
			if (this.caster == this.game.companion) {
				// The companion ignores attrs[11]: its base is attrs[10]+2*attrs[7] plus a roll of
				// a tenth of that. For example, 40 and 5 give a base of 50 and random(5).
				this.pos[4] = ((short)(this.caster.attrs[10] + (this.caster.attrs[7] << 1) + this.game.random((this.caster.attrs[10] + (this.caster.attrs[7] << 1) + 1) / 10)));
			} else {
				this.pos[4] = ((short)(this.caster.attrs[10] + this.game.random(this.caster.attrs[11] - this.caster.attrs[10] + 1)));
			}
			this.pos[2] = 72;
			this.data[7] = 0;
			
			// Starts the effect half the caster's width ahead along the direction. The vertical
			// shift is skipped for direction 0.
			this.pos[0] = ((short)(this.pos[0] + GameContext.DIRECTION_OFFSETS[this.data[8]][0] * this.caster.width / 2));
			if (this.data[8] != 0) {
				this.pos[1] = ((short)(this.pos[1] + GameContext.DIRECTION_OFFSETS[this.data[8]][1] * this.caster.height / 2));
			}
			this.data[3] = 0;
			
			this.data[11] = 1;
			
			break;
		}
		case 15: 
		case 16: 
		case 17: 
		{
			short hitBonus = 0;
			switch (this.game.heroClass)
			{
			case 0: 
				hitBonus = this.game.player.attrs[8];
				
				break;
			case 1: 
				hitBonus = this.game.player.attrs[24];
				
				break;
			case 2: 
				hitBonus = this.game.player.attrs[7];
			}
			if (this.caster == this.game.player)
			{
				this.caster.attrs[10] = ((short)(this.caster.attrs[23] * 9 / 10 + hitBonus));
				
				this.caster.attrs[11] = ((short)(this.caster.attrs[23] + this.caster.attrs[23] * this.caster.attrs[8] / 14 / this.caster.attrs[25] + hitBonus));
			}
			if (this.caster == this.game.companion) {
				this.pos[4] = ((short)(this.caster.attrs[10] + (this.caster.attrs[7] << 1) + this.game.random((this.caster.attrs[10] + (this.caster.attrs[7] << 1) + 1) / 10)));
			} else {
				this.pos[4] = ((short)(this.caster.attrs[10] + this.game.random(this.caster.attrs[11] - this.caster.attrs[10] + 1)));
			}
			this.pos[2] = 72;
			this.data[7] = 0;
			
			this.pos[0] = ((short)(this.pos[0] + GameContext.DIRECTION_OFFSETS[this.data[8]][0] * this.caster.width / 2));
			if (this.data[8] != 0) {
				this.pos[1] = ((short)(this.pos[1] + GameContext.DIRECTION_OFFSETS[this.data[8]][1] * this.caster.height / 2));
			}
			this.data[3] = 0;
			
			this.data[11] = 1;
			
			break;
		}
		case 18: 
		case 19: 
		case 20: 
			this.pos[4] = ((short)(this.caster.attrs[10] + this.game.random(this.caster.attrs[11] - this.caster.attrs[10] + 1)));
			// Here data[3] still holds the direction, so any direction but 0 makes the effect
			// stationary (limit 0).
			if (this.data[3] != 0) {
				this.pos[2] = 0;
			} else {
				this.pos[2] = 1720;
			}
			this.data[7] = 0;
			this.startX = this.pos[0];
			this.startY = this.pos[1];
			
			// The target is one of the player's nearby tiles picked by type minus 18. Shifting by
			// 4 multiplies the tile coordinates by 16.
			this.targetX = (this.game.player.nearbyTiles[(this.data[15] - 18)][0] << 4);
			this.targetY = (this.game.player.nearbyTiles[(this.data[15] - 18)][1] << 4);
			
			this.data[11] = 1;
			
			break;
		case 21: 
		case 22: 
		case 23: 
			this.pos[4] = ((short)(this.caster.attrs[10] + this.game.random(this.caster.attrs[11] - this.caster.attrs[10] + 1)));
			
			this.pos[2] = 1720;
			this.data[7] = 0;
			this.startX = this.pos[0];
			this.startY = this.pos[1];
			// Fixed aim: 21 falls straight down 100 pixels, 22 and 23 fall diagonally 45 pixels
			// left or right.
			if (type == 21)
			{
				this.targetX = this.pos[0];
				this.targetY = (this.pos[1] + 100);
			}
			else if (type == 22)
			{
				this.targetX = (this.pos[0] - 45);
				this.targetY = (this.pos[1] + 45);
			}
			else if (type == 23)
			{
				this.targetX = (this.pos[0] + 45);
				this.targetY = (this.pos[1] + 45);
			}
			this.data[2] = 18;
			this.data[11] = 1;
			
			break;
		case 33: 
		{
			short hitBonus = 0;
			switch (this.game.heroClass)
			{
			case 0: 
				hitBonus = this.game.player.attrs[8];
				
				break;
			case 1: 
				hitBonus = this.game.player.attrs[24];
				
				break;
			case 2: 
				hitBonus = this.game.player.attrs[7];
			}
			if (this.caster == this.game.player)
			{
				this.caster.attrs[10] = ((short)(this.caster.attrs[23] * 9 / 10 + hitBonus));
				
				this.caster.attrs[11] = ((short)(this.caster.attrs[23] + this.caster.attrs[23] * this.caster.attrs[8] / 14 / this.caster.attrs[25] + hitBonus));
				// Wraps a negative short maximum, caused by overflow in the cast above, to 32000.
				if (this.caster.attrs[11] < 0) {
					this.caster.attrs[11] = 32000;
				}
			}
			this.pos[2] = 0;
			this.data[7] = 0;
			// Kind 33 keeps its direction as the action. The other kinds fall back to action 0.
			if (this.data[4] != 33) {
				this.data[3] = 0;
			}
			this.data[11] = 0;
			if (this.data[4] == 33) {
				// Kind 33 repeats its animation cycle 40 times before update ends it.
				this.pos[5] = 40;
			}
			if (this.caster == this.game.companion) {
				this.pos[4] = ((short)(this.caster.attrs[10] + (this.caster.attrs[7] << 1) + this.game.random((this.caster.attrs[10] + (this.caster.attrs[7] << 1) + 1) / 10)));
			} else {
				this.pos[4] = ((short)(this.caster.attrs[10] + this.game.random(this.caster.attrs[11] - this.caster.attrs[10] + 1)));
			}
			break;
		}
		case 39: 
			this.pos[4] = ((short)(this.caster.attrs[10] + this.game.random(this.caster.attrs[11] - this.caster.attrs[10] + 1)));
			// The caster's state[70] mode sets the range: 3 stationary, 2 short (120), anything
			// else long (1720).
			if (this.caster.state[70] == 3) {
				this.pos[2] = 0;
			} else if (this.caster.state[70] == 2) {
				this.pos[2] = 120;
			} else {
				this.pos[2] = 1720;
			}
			this.data[7] = 0;
			// For odd directions the projectile is raised by a third of the caster's height before
			// the usual half-size offset.
			if (this.data[8] % 2 != 0) {
				this.pos[1] = ((short)(this.pos[1] - this.caster.height / 3));
			}
			this.pos[0] = ((short)(this.pos[0] + GameContext.DIRECTION_OFFSETS[this.data[8]][0] * this.caster.width / 2));
			if (this.data[8] != 0) {
				this.pos[1] = ((short)(this.pos[1] + GameContext.DIRECTION_OFFSETS[this.data[8]][1] * this.caster.height / 2));
			}
			if ((this.caster.state[70] != 4) && (this.caster.state[70] != 6)) {
				this.data[3] = 0;
			}
			// The projectile speed comes from the caster's state[73].
			this.data[2] = this.caster.state[73];
			// Modes 2, 5 and 6 record start and target points for the steered movement in update.
			if ((this.caster.state[70] == 2) || (this.caster.state[70] == 5) || (this.caster.state[70] == 6))
			{
				this.startX = this.pos[0];
				this.startY = this.pos[1];
				
				this.targetX = this.game.player.attrs[0];
				this.targetY = this.game.player.attrs[1];
			}
			this.data[11] = 1;
			
			break;
		case 46: 
			this.pos[2] = 0;
			this.data[7] = 0;
			this.data[3] = 0;
			
			this.data[11] = 1;
			
			break;
		case 80: 
			this.pos[2] = 0;
			this.data[7] = 0;
			// Type 80 never checks for hits in the stationary branch, and applyHit ends it without
			// damage.
			this.data[14] = 0;
			
			break;
		}
		// Caches the grid cell of the final start position. update refreshes it each time a
		// projectile moves.
		short[] cell = this.game.locate(this.pos[0], this.pos[1], null, true);
		this.data[0] = ((byte)cell[0]);
		this.data[1] = ((byte)cell[1]);
	}
	
	final void update()
	{
		// A finished effect releases its caster and raises dirty bit 0x2, then does nothing else.
		if (this.data[3] == -1)
		{
			this.caster = null;
			this.game.dirtyFlags |= 0x2;
			return;
		}
		boolean cycleDone = false;
		if ((this.data[3] >= 0) && (this.frames != null))
		{
			this.frameTicks += 1;
			this.frameTicks %= 126;
			int interval;
			// Interval values 0 and 1 advance the frame on every tick. Otherwise the frame
			// advances every interval*frameRate ticks; for example, 3 and 2 give one frame per 6
			// ticks.
			if (((interval = this.animFlags & 0xF) < 2) || (this.frameTicks % (interval * this.frameRate) == 0))
			{
				this.frameTicks = 0;
				int length = this.frames[this.data[3]].length;
				// Wrapping back to frame 0 marks a finished cycle, which ends or repeats
				// stationary effects below.
				if (this.data[5] + 1 < length) {
					this.data[5] += 1;
				} else {
					this.data[5] = 0;
					cycleDone = true;
				}
				// Mode 0 refreshes frameRate from the new frame, so each frame can set its own
				// hold time.
				loadFrameData(this.data[3], this.data[5], 0);
				this.game.dirtyFlags |= 0x1;
			}
		}
		// On the last action with data[7] set to 1, the effect ends when that cycle finishes.
		if ((this.data[3] == this.frames.length - 1) && (this.data[7] == 1))
		{
			if (cycleDone)
			{
				this.game.dirtyFlags |= 0x2;
				this.data[3] = -1;
				return;
			}
		}
		else if (this.pos[2] == 0)
		{
			// effect stays in place and hits everything inside its hit boxes
			if (cycleDone)
			{
				// Clears every unit's areaHit flag at the end of each cycle.
				for (int unitIndex = 0; unitIndex < this.game.units.size(); unitIndex++)
				{
					Unit unit = (Unit)this.game.units.elementAt(unitIndex);
					unit.areaHit = false;
				}
				this.game.dirtyFlags |= 0x2;
				// Counts down the repeat count. A count of 0 ends the effect after this cycle, and
				// 40 gives 40 cycles.
				if (this.pos[5] > 0)
				{
					this.pos[5] = ((short)(this.pos[5] - 1));
					if (this.pos[5] <= 0) {
						this.pos[5] = 0;
					}
				}
				if (this.pos[5] == 0) {
					this.data[3] = -1;
				}
				return;
			}
			if ((this.data[4] != 80) && (this.data[14] == 1))
			{
				// Result bit value 2 means the current frame has hit boxes. Boxes are stored
				// relative to the effect, so they are moved by pos before testing.
				if ((loadFrameData(this.data[3], this.data[5], 1) >> 1 & 0x1) == 1) {
					for (int box = 0; box < this.hitBoxes.length / 4; box++)
					{
						short[] rect = new short[4];
						rect[0] = ((short)(this.hitBoxes[(box << 2)] + this.pos[0]));
						
						rect[1] = ((short)(this.hitBoxes[((box << 2) + 1)] + this.pos[1]));
						
						rect[2] = ((short)(this.hitBoxes[((box << 2) + 2)] + this.pos[0]));
						
						rect[3] = ((short)(this.hitBoxes[((box << 2) + 3)] + this.pos[1]));
						for (int unitIndex = 0; unitIndex < this.game.units.size(); unitIndex++)
						{
							Unit unit = (Unit)this.game.units.elementAt(unitIndex);
							// Skips units that are off view, inactive, on the caster's side (XOR
							// of sides is 0), already struck by this hit id, not overlapping, or
							// without frames.
							if ((!unit.inView) || (unit.isInactive(true)) || (((unit.state[13] == 1 ? 1 : 0) ^ this.data[12]) == 0) || (unit.state[41] == this.data[13]) || (!unit.overlapsRect(rect)) || (unit.frames == null)) {
								continue;
							}
							applyHit(unit, this.caster);
							
							// Stamping the hit id after applyHit, which itself writes state[41],
							// stops the same strike from hitting again on later frames.
							unit.state[41] = this.data[13];
						}
					}
				}
			}
		}
		else
		{
			// moving projectile
			if (this.pos[3] >= this.pos[2])
			{
				// Ends the projectile once the distance travelled reaches the travel limit.
				this.data[3] = -1;
				return;
			}
			// Search radius for findUnitAt; the narrow paths below use 1.
			int hitRadius = 3;
			short[] next = null;
			if (this.data[15] == 39)
			{
				if (this.caster.state[71] == 1) {
					hitRadius = 1;
				}
				// Mode 2 homes on the player's current position each tick. Mode 5 flies to the
				// position captured at setup.
				if ((this.caster.state[70] == 2) || (this.caster.state[70] == 5))
				{
					if (this.caster.state[70] == 2) {
						next = Unit.interpolatePoint(this.startX, this.startY, this.game.player.attrs[0], this.game.player.attrs[1], this.pos[0], this.pos[1], this.data[2]);
					} else {
						next = Unit.interpolatePoint(this.startX, this.startY, this.targetX, this.targetY, this.pos[0], this.pos[1], this.data[2]);
					}
					this.pos[3] = ((short)(this.pos[3] + this.data[2]));
				}
				else if (this.caster.state[70] == 6)
				{
					// Mode 6 flies diagonally toward the target's quadrant only when both axes
					// differ by more than 40. Otherwise it moves straight along its direction.
					if ((Math.abs(this.startX - this.targetX) > 40) && (Math.abs(this.startY - this.targetY) > 40))
					{
						if (this.targetX > this.startX)
						{
							if (this.targetY > this.startY) {
								next = Unit.interpolatePoint(this.startX, this.startY, this.startX + 5, this.startY + 5, this.pos[0], this.pos[1], this.data[2]);
							} else {
								next = Unit.interpolatePoint(this.startX, this.startY, this.startX + 5, this.startY - 5, this.pos[0], this.pos[1], this.data[2]);
							}
						}
						else if (this.targetY > this.startY) {
							next = Unit.interpolatePoint(this.startX, this.startY, this.startX - 5, this.startY + 5, this.pos[0], this.pos[1], this.data[2]);
						} else {
							next = Unit.interpolatePoint(this.startX, this.startY, this.startX - 5, this.startY - 5, this.pos[0], this.pos[1], this.data[2]);
						}
					}
					else {
						next = this.game.moveStep(this.pos[0], this.pos[1], this.data[2], this.data[8]);
					}
				}
				else {
					next = this.game.moveStep(this.pos[0], this.pos[1], this.data[2], this.data[8]);
				}
			}
			else if ((this.data[15] == 15) || (this.data[15] == 14))
			{
				// Types 14 and 15 gain one extra pixel along the direction before the normal step:
				// 0 is +y, 1 is +x, 2 is -y, 3 is -x.
				if (this.data[8] == 0) {
					this.pos[1] = ((short)(this.pos[1] + 1));
				} else if (this.data[8] == 1) {
					this.pos[0] = ((short)(this.pos[0] + 1));
				} else if (this.data[8] == 2) {
					this.pos[1] = ((short)(this.pos[1] - 1));
				} else if (this.data[8] == 3) {
					this.pos[0] = ((short)(this.pos[0] - 1));
				}
				next = this.game.moveStep(this.pos[0], this.pos[1], this.data[2], this.data[8]);
				
				hitRadius = 1;
			}
			else if (this.data[15] == 16)
			{
				// Type 16 drifts 3 pixels to one side of its path each tick, and type 17 below
				// drifts to the other side, spreading the shots.
				if (this.data[8] == 0)
				{
					this.pos[0] = ((short)(this.pos[0] - 3));
					this.pos[1] = ((short)(this.pos[1] + 1));
				}
				else if (this.data[8] == 1)
				{
					this.pos[0] = ((short)(this.pos[0] + 1));
					this.pos[1] = ((short)(this.pos[1] + 3));
				}
				else if (this.data[8] == 2)
				{
					this.pos[0] = ((short)(this.pos[0] + 3));
					this.pos[1] = ((short)(this.pos[1] - 1));
				}
				else if (this.data[8] == 3)
				{
					this.pos[0] = ((short)(this.pos[0] - 1));
					this.pos[1] = ((short)(this.pos[1] - 3));
				}
				next = this.game.moveStep(this.pos[0], this.pos[1], this.data[2], this.data[8]);
				
				hitRadius = 1;
			}
			else if (this.data[15] == 17)
			{
				if (this.data[8] == 0)
				{
					this.pos[0] = ((short)(this.pos[0] + 3));
					this.pos[1] = ((short)(this.pos[1] + 1));
				}
				else if (this.data[8] == 1)
				{
					this.pos[0] = ((short)(this.pos[0] + 1));
					this.pos[1] = ((short)(this.pos[1] - 3));
				}
				else if (this.data[8] == 2)
				{
					this.pos[0] = ((short)(this.pos[0] - 3));
					this.pos[1] = ((short)(this.pos[1] - 1));
				}
				else if (this.data[8] == 3)
				{
					this.pos[0] = ((short)(this.pos[0] - 1));
					this.pos[1] = ((short)(this.pos[1] + 3));
				}
				next = this.game.moveStep(this.pos[0], this.pos[1], this.data[2], this.data[8]);
				
				hitRadius = 1;
			}
			else if (this.data[4] == 18)
			{
				hitRadius = 1;
				int speed;
				// Kind 18 falls toward its fixed target, type 21 at speed 8 and the others at 6,
				// and adds data[2] to the distance travelled.
				if (this.data[15] == 21) {
					speed = 8;
				} else {
					speed = 6;
				}
				next = Unit.interpolatePoint(this.startX, this.startY, this.targetX, this.targetY, this.pos[0], this.pos[1], speed);
				
				this.pos[3] = ((short)(this.pos[3] + this.data[2]));
			}
			else
			{
				next = this.game.moveStep(this.pos[0], this.pos[1], this.data[2], this.data[8]);
			}
			short nextX = next[0];
			short nextY = next[1];
			Unit unit = this.game.findUnitAt(nextX, nextY, this.caster, true, this, hitRadius);
			// While the player is in state 11 or 12 or is invincible, any unit found is dropped,
			// so no projectile hits anything.
			if ((this.game.player.state[10] == 11) || (this.game.player.state[10] == 12) || (this.game.player.invincibleTimer > 0)) {
				unit = null;
			}
			if ((unit != null) && (unit.isInactive(true))) {
				unit = null;
			}
			// Reaching another unit applies the hit. Reaching the caster ends the effect.
			if ((unit != null) && (unit != this.caster)) {
				applyHit(unit, this.caster);
			} else if (unit != null) {
				this.data[3] = -1;
			}
			// The position advances only on ticks without a hit. A hit tick leaves the projectile
			// where it was.
			if (unit == null)
			{
				this.pos[0] = nextX;
				this.pos[1] = nextY;
				short[] cell = this.game.locate(this.pos[0], this.pos[1], null, true);
				
				this.data[0] = ((byte)cell[0]);
				this.data[1] = ((byte)cell[1]);
				
				this.game.dirtyFlags |= 0x2;
			}
		}
	}
	
	private void applyHit(Unit target, Unit attacker)
	{
		if (target == null) {
			return;
		}
		if ((this.game.player.invincibleTimer > 0) && (target == this.game.player)) {
			return;
		}
		// these unit kinds are only hurt by type 46
		if ((target.state[10] == 11) || (target.state[10] == 12) || (target.state[10] == 77) || (target.state[10] == 78) || (target.state[10] == 79) || (target.state[10] == 80) || (target.state[10] == 82) || (target.state[10] == 91) || (target.state[10] == 18) || (target.state[10] == 23) || (target.state[10] == 28) || (target.state[10] == 30) || (target.state[10] == 66) || (target.state[10] == 69) || ((target.state[10] == 13) && (target.state[65] == 2)))
		{
			if (this.data[15] != 46) {
				return;
			}
		}
		byte[] dirInfo = new byte[5];
		
		// The direction from the target toward the caster, in dirInfo[4], is passed on as the hit
		// direction.
		target.computeDirection(dirInfo, this.caster.attrs[0], this.caster.attrs[1]);
		int type = this.data[15];

		switch (type)
		{
		case 18: case 19: case 20: case 33: case 46: 
			applyEffect(target, dirInfo[4], attacker);
			break;
		// Bouncing types count their hits. The third hit with maxHits 3 ends the effect; earlier
		// hits reset to action 0 and the projectile keeps flying.
		case 14: case 15: case 16: case 17: 
			applyEffect(target, dirInfo[4], attacker);
			this.hitCount += 1;
			if (this.hitCount >= this.maxHits)
			{
				this.data[3] = -1;
				
				this.hitCount = 0;
				return;
			}
			this.data[3] = 0;
			
			return;
		// Single-hit types apply damage and then fall through to the type 80 case, which ends the
		// effect.
		case 11: case 12: case 13: case 21: case 22: case 23: 
			applyEffect(target, dirInfo[4], attacker);
		case 80: 
			this.data[3] = -1;
			
			break;
		case 39: 
			applyEffect(target, dirInfo[4], attacker);
			// Type 39 pierces unless the attacker's state[72] is 1.
			if (attacker.state[72] == 1) {
				this.data[3] = -1;
			}
			break;
		}
	}
	
	final void draw(Graphics graphics, short[] clip)
	{
		if (this.data[3] < 0) {
			return;
		}
		// World position is shifted by the view offsets into screen coordinates.
		int x = this.pos[0] + this.game.viewOffsets[6];
		int y = this.pos[1] + this.game.viewOffsets[7];
		// The frame index is clamped to the action's length because applyHit can switch to action
		// 0 while data[5] points into a longer row.
		this.game.screen.drawFrame(graphics, this.frames[this.data[3]], x, y, Math.min(this.data[5], this.frames[this.data[3]].length - 1), -1, clip);
	}
	
	/**
	 * Unpacks one part of a frame key chosen by mode: 0 timing, 1 hit boxes, 2 colors. It returns
	 * 1, 2 or 4 on success and 0 otherwise, and a missing key (-1) returns 0 with the boxes zeroed
	 * and frameRate 1.
	 */
	private int loadFrameData(int action, int frame, int mode)
	{
		for (int i = 0; i < this.hitBoxes.length; i++) {
			this.hitBoxes[i] = 0;
		}
		this.frameRate = 1;
		int frameInfo;
		if ((frameInfo = this.game.screen.getFrameKey(this.frames[action][frame])) == -1) {
			return 0;
		}
		int result = 0;
		switch (mode)
		{
		case 0: 
			this.frameRate = ((byte)(frameInfo >> 19 & 0xF));
			
			result = 1;
			
			break;
		case 1: 
			// Bits 8 to 18 hold the box-table index, and 2047 means the frame has none.
			int boxIndex = frameInfo >> 8 & 0x7FF;
			if (boxIndex == 2047) {
				boxIndex = -1;
			}
			int word;
			if ((word = this.game.screen.getBoxWord(boxIndex)) != 0)
			{
				// The top 5 bits give the box count. The array is resized to four shorts per box.
				int boxCount = word >> 27 & 0x1F;
				this.hitBoxes = new short[boxCount << 2];
				for (int offset = 1, k = 0; k < boxCount; k++)
				{
					// Each box uses two words for its two corners. Every 10-bit coordinate is
					// stored plus 512, so a raw 500 means -12.
					this.hitBoxes[(k << 2)] = ((short)((word >> 16 & 0x3FF) - 512));
					
					this.hitBoxes[((k << 2) + 1)] = ((short)((word & 0x3FF) - 512));
					word = this.game.screen.getBoxWord(boxIndex + offset++);
					this.hitBoxes[((k << 2) + 2)] = ((short)((word >> 16 & 0x3FF) - 512));
					
					this.hitBoxes[((k << 2) + 3)] = ((short)((word & 0x3FF) - 512));
					word = this.game.screen.getBoxWord(boxIndex + offset++);
				}
				result = 2;
			}
			break;
		case 2: 
			int colorIndex;
			// The low 8 bits hold the color index, and 255 means none.
			if ((colorIndex = frameInfo & 0xFF) == 255) {
				colorIndex = -1;
			}
			int colorWord;
			if ((colorWord = this.game.screen.getBoxWord(colorIndex)) != 0)
			{
				// Subtracting Byte.MIN_VALUE adds 128 within a byte, flipping the top bit: 16 is
				// stored as -112.
				this.colorParams[0] = ((byte)((byte)(colorWord >>> 24) - Byte.MIN_VALUE));
				
				this.colorParams[1] = ((byte)((byte)(colorWord >> 16) - Byte.MIN_VALUE));
				
				this.colorParams[2] = ((byte)((byte)(colorWord >> 8) - Byte.MIN_VALUE));
				
				this.colorParams[3] = ((byte)((byte)colorWord - Byte.MIN_VALUE));
				
				result = 4;
			}
			break;
		}
		return result;
	}
	
	private void applyEffect(Unit target, byte direction, Unit attacker)
	{
		byte[] dirInfo = new byte[5];
		
		// The update path may overwrite this with the effect's hit id after applyHit returns.
		target.state[41] = this.caster.state[13];
		
		int multiplier = 10;
		int roll = this.game.random(100);
		int critBonus = 0;
		// When the target is not the player, a crit bonus is read from column 6 of the item-table
		// row for the player's equipped slot 4.
		if ((target != this.game.player) && (this.game.player.equipSlots[0][4] > 0) && (GameScreen.readVectorValue(this.game.screen.itemTable, this.game.player.equipSlots[0][4] + this.game.player.equipIndex - 1, 6, 0, null, false) > 0)) {
			critBonus = GameScreen.readVectorValue(this.game.screen.itemTable, this.game.player.equipSlots[0][4] + this.game.player.equipIndex - 1, 6, 0, null, false);
		}
		// critical hit doubles the damage
		if (roll < attacker.critChance + attacker.attrs[8] / 28 + attacker.buffTimers[0] + attacker.skillTable[6][1] + critBonus) {
			multiplier = 20;
		}
		target.buffTimers[11] = 0;
		if ((attacker != this.game.player) && (attacker != this.game.companion))
		{
			// Enemy damage: the roll minus defense, cut by the attacker's attrs[7] percent. With a
			// roll of 100, defense 30+20/2+0=40 and attrs[7]=25, it is 100-40*75/100=70.
			target.attrsHealth[2] = (this.pos[4] - (target.attrs[12] + target.attrs[7] / 2 + target.skillTable[19][1] * 3 * target.attrs[24] / 100) * (100 - attacker.attrs[7]) / 100);
			if (this.data[15] == 39)
			{
				// state[63] scales the damage in tenths, so 10 leaves it unchanged. state[66] then
				// picks a status effect, which cases 2 to 5 apply with a 30 percent chance.
				target.attrsHealth[2] = (target.attrsHealth[2] * attacker.state[63] / 10);
				switch (attacker.state[66])
				{
				case 1: 
					target.status = 3;
					
					break;
				case 2: 
					if (this.game.random(100) < 30) {
						target.buffTimers[9] = 20;
					}
					break;
				case 3: 
					if (this.game.random(100) < 30) {
						target.buffTimers[11] = 40;
					}
					break;
				case 4: 
					if (this.game.random(100) < 30) {
						target.buffTimers[13] = 150;
					}
					break;
				case 5: 
					if (this.game.random(100) < 30) {
						target.buffTimers[10] = 50;
					}
					break;
				}
			}
			if (this.data[15] == 33) {
				target.attrsHealth[2] = (target.attrsHealth[2] * attacker.state[63] / 10);
			}
			if (this.data[4] == 34)
			{
				target.attrsHealth[2] = (target.attrsHealth[2] * attacker.state[63] / 10);
				
				target.buffTimers[9] = 20;
			}
			if (target.attrsHealth[2] <= 0) {
				target.attrsHealth[2] = 1;
			}
		}
		else if (attacker == this.game.companion)
		{
			// Companion hits skip defense entirely; only the minimum of 1 applies.
			target.attrsHealth[2] = this.pos[4];
			if (target.attrsHealth[2] <= 0) {
				target.attrsHealth[2] = 1;
			}
		}
		else
		{
			// Player damage subtracts only part of the target's defense, reduced by buff 4 and
			// skill 26 percent; anything at or below 0 becomes 1, as for the other attackers.
			target.attrsHealth[2] = (this.pos[4] - target.attrs[12] * (100 - this.game.player.buffTimers[4] - this.game.player.skillTable[26][1]) / 100);
			if (target.attrsHealth[2] <= 0) {
				target.attrsHealth[2] = 1;
			}
			if (this.data[15] == 46) {
				// Type 46 replaces the damage with the target's attrsHealth[1], the value shown as
				// the boss bar total.
				target.attrsHealth[2] = target.attrsHealth[1];
			}
			if ((this.game.player.equipSlots[0][4] > 0) && (GameScreen.readVectorValue(this.game.screen.itemTable, this.game.player.equipSlots[0][4] + this.game.player.equipIndex - 1, 4, 0, null, false) > 0))
			{
				int bonus = GameScreen.readVectorValue(this.game.screen.itemTable, this.game.player.equipSlots[0][4] + this.game.player.equipIndex - 1, 4, 0, null, false);
				
				// Adds the equipped item's column 4 percentage, so 50 damage with 20 becomes 60.
				target.attrsHealth[2] += target.attrsHealth[2] * bonus / 100;
			}
		}
		target.attrsHealth[2] = (target.attrsHealth[2] * multiplier / 10);

		if (target.state[25] != 4)
		{
			// The popup holds the damage, the sprite count of the crit or normal damage sprite
			// set, and the multiplier. Units with state[25] 4 get no popup and do not count toward
			// the combo.
			int[] popup = new int[3];
			popup[0] = target.attrsHealth[2];
			popup[1] = multiplier > 10 ? (short)((short[])this.game.screen.critSprites.elementAt(1)).length : (short)((short[])this.game.screen.damageSprites.elementAt(1)).length;
			popup[2] = multiplier;
			target.popups.addElement(popup);
		}
		if (target.state[10] == 11)
		{
			target.state[75] = target.state[31];
			
			target.state[22] = target.state[32];
		}
		if ((target != this.game.player) && (target.state[25] != 4))
		{
			// Each hit on a unit other than the player adds to the player's combo and restarts its
			// 30-tick timer.
			this.game.player.hitCombo += 1;
			
			this.game.player.hitComboTimer = 30;
		}
		// these unit kinds are not knocked back
		boolean noKnockback = false;
		if ((target.state[10] == 29) || (target.state[10] == 57) || (target.state[10] == 60) || (target.state[10] == 14) || (target.state[10] == 15) || (target.state[10] == 16) || (target.state[10] == 17) || (target.state[10] == 19) || (target.state[10] == 20) || (target.state[10] == 21) || (target.state[10] == 22) || (target.state[10] == 24) || (target.state[10] == 25) || (target.state[10] == 26) || (target.state[10] == 27) || (target.state[10] == 63) || (target.state[10] == 75) || (target.state[10] == 76) || (target.state[10] == 81) || (target.state[10] == 92) || (target.state[10] == 93) || (target.state[10] == 94) || ((target.state[10] == 13) && (target.state[65] == 1)))
		{
			noKnockback = true;
				
			// Units that resist knockback also have buff timers 9 and 11 cleared, even if this hit
			// just set them.
			target.buffTimers[9] = 0;
			target.buffTimers[11] = 0;
		}
		if (!noKnockback)
		{
			target.computeDirection(dirInfo, attacker.attrs[0], attacker.attrs[1]);
			// The knockback direction is the opposite of dirInfo[4] modulo 4: 0 becomes 2, 1
			// becomes 3, 3 becomes 1.
			target.knockbackDir = ((dirInfo[4] % 4 + 2 > 3 ? (byte)(dirInfo[4] % 4 - 2) : (byte)(dirInfo[4] % 4 + 2)));
			
			target.setAction(direction, direction, 8);
			
			target.state[42] = 0;
		}
		// Caps the damage at 99999999 before it is subtracted from health.
		if (target.attrsHealth[2] > 99999999) {
			target.attrsHealth[2] = 99999999;
		}
		if (target.state[39] == 1) {
			target.state[39] = 2;
		}
		target.attrsHealth[0] -= target.attrsHealth[2];
		// Health is clamped at 0, and action 8 is set again on the killing hit, including for
		// units that resist knockback.
		if (target.attrsHealth[0] <= 0)
		{
			target.attrsHealth[0] = 0;
			target.state[42] = 0;
			target.setAction(direction, direction, 8);
		}
		if (multiplier > 10)
		{
			// The direction parameter is reused to hold the frame count of the crit or normal hit
			// animation, which goes into state[43].
			direction = (byte)this.game.screen.animations[this.game.hitAnimIds[0][1]][0].length;
			target.state[43] = direction;
			target.state[45] = 4;
		}
		else
		{
			direction = (byte)this.game.screen.animations[this.game.hitAnimIds[0][0]][0].length;
			target.state[43] = direction;
			target.state[45] = 0;
			target.splashVariant = (byte)this.game.random(4);
		}
		// Units with state[13] above 1 update the player's foe display. state[25] 2 shows the
		// foe's name for foeNameTime ticks, and 3 shows the boss bar with its total and current
		// health.
		if (target.state[13] > 1)
		{
			String[] name = new String[] { "" };
			GameScreen.readVectorValue(this.game.screen.nameTable, target.sourceId, 0, 0, name, false);
			if (target.state[25] == 2)
			{
				this.game.player.foeNameTicks = this.game.player.foeNameTime;
				target.healthBarTimer = this.game.player.foeNameTime;
				this.game.player.foeName = name[0];
			}
			if (target.state[25] == 3)
			{
				target.healthBarTimer = this.game.player.bossNameTime;
				this.game.player.bossBarShown = true;
				
				this.game.player.foeStats[0] = target.attrsHealth[1];
				
				this.game.player.foeStats[1] = target.attrsHealth[0];
				
				this.game.player.bossName = name[0];
			}
			this.game.player.foeStats[2] = target.attrs[25];
			
			this.game.player.foeStats[3] = target.state[13];
			
			this.game.player.foeStats[4] = target.state[24];
		}
	}
}
