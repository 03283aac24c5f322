package game.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Handles the player's auto mode, skill actions, queued skill effects and spawned units.
public final class AutoBattler {
	private GameScreen screen;
	private GameContext game;
	protected Vector queue;
	protected Vector loot = new Vector();
	/**
	 * Entry 0 is {0,0}, so the first piece dropLoot places is on the unit's own cell and the
	 * next four are the adjacent cells. The limit placed < 5 keeps the index in range.
	 */
	protected byte[][] directions = new byte[][]{new byte[2], {0, 1}, {1, 0}, {0, -1}, {-1, 0}};
	/** The same loot list and cell offsets, under the names ShopMenu drops unfitting gear with. */
	protected Vector drops = loot;
	protected byte[][] offsets = directions;
	
    /**
     * Static, so auto mode is shared across all AutoBattler instances.
     */
    static boolean autoMode = false;
    
    public AutoBattler(GameContext game) {
    	this.game = game;
    	this.screen = game.screen;
    	this.queue = new Vector();
    }
    
    /**
     * Uses the first unitLists[1] entry whose bits 4..9 of unitIds equal kind, and falls back to
     * index 0 if none match. The first queued effect with data[3] < 0 is taken out, set up again
     * and reinserted in sorted order; otherwise a new effect is created. addSorted leaves out any
     * effect whose data[3] is still negative after setup.
     */
    protected final void enqueueAttack(int x, int y, int direction, int kind, int type, Unit source) {
		boolean reused = false;
		int kindIndex = 0;
		for (int index = 0; index < this.game.unitLists[1].length; ++index) {
			short unitId = this.game.unitLists[1][index];
			if ((this.screen.unitIds[unitId] >> 4 & 63) == kind) {
				kindIndex = index;
				break;
			}
		}

		int slot = 0;
		while (slot < this.queue.size()) {
			SkillEffect effect;
			if ((effect = (SkillEffect) this.queue.elementAt(slot)).data[3] < 0) {
				this.queue.removeElementAt(slot);
				reused = true;
				short unitId = this.game.unitLists[1][kindIndex];
				effect.setup(x, y, this.screen.unitTables[unitId],
						this.screen.unitIds[unitId], kind, direction, type, source,
						slot);

				this.addSorted(effect, true);
				break;
			}

			++slot;
		}

		if (!reused) {
			SkillEffect effect = new SkillEffect(this.game);
			short unitId = this.game.unitLists[1][kindIndex];
			effect.setup(x, y, this.screen.unitTables[unitId],
					this.screen.unitIds[unitId], kind, direction, type, source,
					this.queue.size() + 1);

			this.addSorted(effect, true);
		}

	}
    
    public final void startFlight(byte facing) {
    	// On a restricted map auto mode can only be switched off, never on.
    	if (this.screen.isRestrictedMap()
				&& !autoMode) {
			return;
		}

    	byte action;
		if ((action = game.player.state[10]) == 0
				|| action == 1
				|| action == 11
				|| action == 12) {
			// This runs only when player state[10] is 0, 1, 11 or 12.
			game.player.state[6] = 0;
			if (autoMode) {
				short[] cell;
				short cellX = (cell = this.game.moveStep(
						game.player.attrs[0], game.player.attrs[1],
						game.player.state[22], game.player.state[9]))[0];
				short cellY = cell[1];
				this.game.spawning = true;

				// Switching off is refused while a unit stands on the resolved target cell, so
				// auto mode stays on. The spawning flag is raised only around this lookup.
				if (this.game.findUnitAt(cellX, cellY, this.game.player, true, null, 3) != null) {
					this.game.spawning = false;
					return;
				} else {
					this.game.spawning = false;
					this.game.player.state[22] = this.game.player.state[32];
					this.game.player.setAction(facing, facing, 0);
					
					for (int index = 0; index < this.loot.size(); ++index) {
					// Take each piece of loot whose point lies within 7 units of the player.
						short[] entry = (short[]) this.loot.elementAt(index);
						
						// The box spans ±7 around the entry point. Example: point (20,30) gives
						// (13,23)-(27,37). Each entry that is applied is removed from the list.
						short[] bounds = new short[4];
						bounds[0] = (short) (entry[1] - 7);
						bounds[1] = (short) (entry[2] - 7);
						bounds[2] = (short) (entry[1] + 7);
						bounds[3] = (short) (entry[2] + 7);
						
						if (this.game.player
								.overlapsRect(bounds)
								&& this.game.player.grantReward(
										entry[0], entry[3], entry[4],
										true)) {
							this.loot.removeElementAt(index--);
						}
					}
				}
			} else {
				this.game.player.setAction(facing, facing, 12);
			}
			autoMode = !autoMode;
		}

	}

    /**
     * This does nothing and returns false unless the player's team flag is set and the unit's
     * state[10] is 0, 1, 4 or 7. In that case skill[3] values 9..24 map to action codes. Any other
     * value still returns true and only sets moveTier.
     */
    public final boolean castSkill(Unit unit, byte[] skill, byte keyCode, int percent) {
		if (!this.game.player.getTeam()) {
			return false;
		} else if (unit.state[10] == 0
				|| unit.state[10] == 1
				|| unit.state[10] == 4
				|| unit.state[10] == 7) {
			this.game.moveTier = (byte) percent;
			switch (skill[3]) {
			case 9:
				unit.setAction(keyCode, keyCode, 29);
				break;
			case 10:
				unit.setAction(keyCode, keyCode, 18);
				break;
			case 11:
				unit.setAction(keyCode, keyCode, 14);
				break;
			case 12:
				unit.setAction(keyCode, keyCode, 15);
				break;
			case 13:
				 unit.setAction(keyCode, keyCode, 16);
				 break;
			case 14:
				unit.setAction(keyCode, keyCode, 17);
				break;
			case 15:
				unit.setAction(keyCode, keyCode, 23);
				break;
			case 16:
				unit.setAction(keyCode, keyCode, 19);
				break;
			case 17:
				unit.setAction(keyCode, keyCode, 20);
				break;
			case 18:
				unit.setAction(keyCode, keyCode, 21);
				break;
			case 19:
				unit.setAction(keyCode, keyCode, 22);
				break;
			case 20:
				unit.setAction(keyCode, keyCode, 28);
				break;
			case 21:
				unit.setAction(keyCode, keyCode, 24);
				break;
			case 22:
				unit.setAction(keyCode, keyCode, 25);
				break;
			case 23:
				unit.setAction(keyCode, keyCode, 26);
				break;
			case 24:
				unit.setAction(keyCode, keyCode, 27);
				break;
			}

			return true;
		} else {
			return false;
		}
	}
    
   /** Inserts an effect into the queue by its pos[1] value using a binary search. */
   private boolean addSorted(SkillEffect effect, boolean flag) {
		// Keeps the queue in ascending pos[1] order. A key no larger than the head goes first;
		// otherwise the effect goes after the last element whose key is not greater, or stops at
		// the first equal key the search lands on.
		int mid = 0;
		if (effect.data[3] < 0) {
			return false;
		} else {
			if (this.queue.size() == 0) {
				this.queue.addElement(effect);
			} else {
				int key = effect.pos[1];
				int low = 0;
				int high = this.queue.size() - 1;
				mid = (high + low) / 2;
				if (key <= ((SkillEffect) this.queue.elementAt(0)).pos[1]) {
					this.queue.insertElementAt(effect, 0);
					return true;
				}

				if (key < ((SkillEffect) this.queue.elementAt(high)).pos[1]) {
					while (high - low > 1) {
						int midKey = ((SkillEffect) this.queue.elementAt(mid)).pos[1];
						if (key == midKey) {
							low = mid;
							break;
						}

						if (key > midKey) {
							low = mid;
						} else {
							high = mid;
						}

						mid = (low + high) / 2;
					}

					this.queue.insertElementAt(effect, low + 1);
				} else {
					this.queue.insertElementAt(effect, high + 1);
				}
			}

			return true;
		}
	}
   
    /**
     * Returns 1 for 6-9, 16-19 and 26-29, and 0 for anything else.
     */
    static byte skillClass(byte skill) {
		switch (skill) {
		case 6:
		case 7:
		case 8:
		case 9:
		case 16:
		case 17:
		case 18:
		case 19:
		case 26:
		case 27:
		case 28:
		case 29:
			return 1;
		default:
			return 0;
		}
	}
     
   /** Rolls each of the unit's five drop slots and places a piece of loot for every slot that fires. */
	final void dropLoot(Unit unit) {
		// state[slot+49] picks the entry type and state[slot+14] is the chance out of 100. Types 1
		// to 5 also need attrs[slot+15] to be non-negative, types 0 and 5 need it positive, and
		// type 9 is always skipped. Any other type is placed without a roll, with entry[0] and
		// entry[3] left at 0.
		byte placed = 0;

		short[] cell = new short[2];
		// states[14..18] hold percentages while states[49..53] pick drop types; roll first to see whether each slot can fire.
		for (int slot = 0; slot < 5 && placed < 5; ++slot) {
			int roll = this.game.nextRandom(100);
			int cellX = unit.state[0] + this.directions[placed][0];
			int cellY = unit.state[1] + this.directions[placed][1];
			short[] entry = new short[5];
			byte count = 1;
			switch (unit.state[slot + 49]) {
			case 1:
				if (roll < unit.state[slot + 14]
						&& unit.attrs[slot + 15] >= 0) {
					entry[3] = 0;
					entry[0] = unit.attrs[slot + 15];
				} else {
					continue;
				}
				break;
			case 4:
				if (roll < unit.state[slot + 14]
						&& unit.attrs[slot + 15] >= 0) {
					entry[3] = 7;
					// The repeat count is a random 1..3.
					count = (byte) (this.game.nextRandom(3) + 1);
					entry[0] = unit.attrs[slot + 15];
				} else {
					continue;
				}
				break;
			case 2:
				if (roll < unit.state[slot + 14]
						&& unit.attrs[slot + 15] >= 0) {
					entry[3] = 5;
					count = (byte) (this.game.nextRandom(3) + 1);
					entry[0] = unit.attrs[slot + 15];
				} else {
					continue;
				}
				break;
			case 0:
				if (roll < unit.state[slot + 14]
						&& unit.attrs[slot + 15] > 0) {
					entry[3] = 4;
					// Spread of ±15%. Example: 200 with spread -15 gives 200 + (-3000/100) = 170.
					int spread = this.game.nextRandom(31) - 15;
					entry[0] = (short) (unit.attrs[slot + 15] + unit.attrs[slot
							+ 15]
							* spread / 100);
				} else {
					continue;
				}
				break;
			case 3:
				if (roll < unit.state[slot + 14]
						&& unit.attrs[slot + 15] >= 0) {
					entry[3] = 6;
					count = (byte) (this.game.nextRandom(3) + 1);
					entry[0] = unit.attrs[slot + 15];
				} else {
					continue;
				}
				break;
			case 5:
				if (roll < unit.state[slot + 14]
						&& unit.attrs[slot + 15] > 0) {
					entry[3] = 8;
					int spread = this.game.nextRandom(31) - 15;
					entry[0] = (short) (unit.attrs[slot + 15] + unit.attrs[slot
							+ 15]
							* spread / 100);
				} else {
					continue;
				}
				break;
			case 9:
				continue;
			default:
				break;
			}

			++placed;
			this.game.toCell(cellX, cellY, cell);
			entry[1] = cell[0];
			entry[2] = cell[1];
			entry[4] = count;
			this.loot.addElement(entry);
		}

	}

	/**
	 * The hero picks up every piece of loot lying on the ground (loot) that it overlaps, with
	 * the same box of 7 pixels around the piece as the landing from auto mode; a piece the bag
	 * refuses stays where it lies.
	 */
	final void pickUp() {
		for (int index = this.loot.size() - 1; index >= 0; --index) {
			short[] entry = (short[]) this.loot.elementAt(index);
			short[] bounds = new short[] { (short) (entry[1] - 7), (short) (entry[2] - 7), (short) (entry[1] + 7),
					(short) (entry[2] + 7) };
			if (this.game.player.overlapsRect(bounds)
					&& this.game.player.grantReward(entry[0], entry[3], entry[4], true)) {
				this.loot.removeElementAt(index);
			}
		}
	}

	/**
	 * Draws the loot lying on the ground at its point: the icon (skillSprites frame 9) that
	 * grantReward gives the piece, and the gold icon (part 52) for gold and souls.
	 */
	final void drawLoot(Graphics g) {
		for (int index = 0; index < this.loot.size(); ++index) {
			short[] entry = (short[]) this.loot.elementAt(index);
			int icon = 52;
			if (entry[3] == 5) {
				icon = GameScreen.readVectorValue(this.screen.skillIcons, entry[0], 6, 0, null, false);
			} else if (entry[3] == 6) {
				icon = GameScreen.readVectorValue(this.screen.petIcons, entry[0], 14, 0, null, false);
			} else if (entry[3] == 7) {
				icon = GameScreen.readVectorValue(this.screen.chatIcons, entry[0], 10, 0, null, false);
			} else if (entry[3] != 4 && entry[3] != 8) {
				icon = GameScreen.readVectorValue(this.screen.uiFrame, entry[0], 14, 0, null, false);
			}
			this.screen.drawVectorSprite(g, this.screen.skillSprites, entry[1] + this.game.viewOffset[6],
					entry[2] + this.game.viewOffset[7], 9, icon, null);
		}
	}

	/** Adjusts the player's active count and caps it at the maximum unless forced. */
	final boolean canAdd(int index, int kind, int delta, boolean force) {
		// Kinds above 8 change the count only when inventory[index][2] crosses zero. Other kinds
		// change it by exactly one.
		if (kind > 8) {
			if (delta > 0) {
				if (this.game.player.inventory[index][2] <= 0) {
					++this.game.player.activeCount;
				}
			} else if (delta < 0 && this.game.player.inventory[index][2] + delta <= 0) {
				--this.game.player.activeCount;
			}
		} else if (delta > 0) {
			++this.game.player.activeCount;
		} else {
			--this.game.player.activeCount;
		}

		// Above maxActive the count is clamped and false is returned, unless force is set.
		if (this.game.player.activeCount <= this.game.player.maxActive
				|| force) {
			return true;
		} else {
			this.game.player.activeCount = this.game.player.maxActive;
			return false;
		}
	}

	/** The same bag count update under the name InventoryMenu uses (GameContext.bag is this object). */
	final boolean adjust(int index, int kind, int delta, boolean force) {
		return canAdd(index, kind, delta, force);
	}

	/** Creates a unit of kind 3 at the given position and adds it to the game's unit list. */
	final void spawn(int arg1, int arg2, int arg3, int x, int y,
			int arg6) {
		Unit unit = new Unit(this.game);
		int kindIndex = 0;
		

		for (int index = 0; index < this.game.unitLists[1].length; ++index) {
			short unitId = this.game.unitLists[1][index];
			// Uses the first kind-3 entry in unitLists[1], or index 0 if there is none.
			if ((this.game.screen.unitIds[unitId] >> 4 & 63) == 3) {
				kindIndex = index;
				break;
			}
		}

		short unitId = this.game.unitLists[1][kindIndex];
		int unitData = this.screen.unitIds[unitId];
		short[][] table;
		if ((table = this.screen.unitTables[unitId]) == null) {
			// Buffers are enabled only when a table exists for this unit id.
			unit.initBuffers(false);
		} else {
			unit.initBuffers(true);
		}

		unit.placeOnMap(x, y, table, unitData, 0, unitId);
		this.game.units.addElement(unit);

		unit.state[8] = 6;
		unit.state[13] = 6;
		unit.loadUnitData(1, 57, false);

		unit.setAction(unit.state[11], unit.state[11], 0);
		this.game.dirtyFlags |= 3;
	}
	
	/** Sets or clears the overlay of the player or of the units in the given group. */
	final void refreshTargets(int mode, int group, int overlayIndex) {
		int kindIndex;
		// Only mode 0 does anything. An overlayIndex of 5 clears the overlay; any other value
		// takes it from the first kind-53 table, or index 0.
		switch (mode) {
		case 0:
			
			// Group 1 means the player. Otherwise every unit with frames whose state[8] equals
			// group is changed.
			if (group == 1) {
				if (overlayIndex == 5) {
					this.game.player.overlay = null;
				} else {
					kindIndex = 0;

					for (int index = 0; index < this.game.unitLists[1].length; ++index) {
						short unitId = this.game.unitLists[1][index];
						if ((this.game.screen.unitIds[unitId] >> 4 & 63) == 53) {
							kindIndex = index;
							break;
						}
					}

					this.game.player.overlay = this.game.screen.unitTables[this.game.unitLists[1][kindIndex]][overlayIndex];
				}
				return;
			}

			for (int unitIndex = 0; unitIndex < this.game.units.size(); ++unitIndex) {
				Unit unit;
				if ((unit = (Unit) this.game.units.elementAt(unitIndex)).frames != null
						&& unit.state[8] == group) {
					if (overlayIndex == 5) {
						unit.overlay = null;
					} else {
						kindIndex = 0;

						for (int index = 0; index < this.game.unitLists[1].length; ++index) {
							short unitId = this.game.unitLists[1][index];
							if ((this.game.screen.unitIds[unitId] >> 4 & 63) == 53) {
								kindIndex = index;
								break;
							}
						}

						unit.overlay = this.game.screen.unitTables[this.game.unitLists[1][kindIndex]][overlayIndex];
					}
				}
			}
       break;
		}

	}

}
