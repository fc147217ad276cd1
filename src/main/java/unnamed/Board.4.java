package unnamed;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class Board extends GameCanvas implements Runnable, PlayerListener, Drawable {
	public int tx;
    public int ty;
    public Unit activeUnit;
    public Unit hoverSprite;
    public Unit lastTarget;
    public Script cursor;
    public Script attacker;
    public int originX;
    public int originY;
    public int clipRight;
    public int clipBottom;
    public int animTimer;
    public int frameCounter;

    public int score;
    public int energy;
    public int gold;
    public int bombs;
    public int bossHp;
    public byte[][] tileMap2;
    public int moveSpeed;
    public int[] candidateIndices;
    public Vector altSprites;
    public Vector effects;
    public Vector decorSprites;
    public int cursorX;
    public int cursorY;
    public int[] candidateSkills;
    public byte[] directions;
    public int currentTeam;
    public Vector pendingEvents;
    public Placement currentAction;
    public boolean needsRedraw;
    public boolean paused = false;
    public boolean backPressed = false;
    public boolean attackPending = false;
    public byte retryCount;
    public int moveTimer;
    public boolean busy;
    public Random random2;
    public Vector pickups;
    public CommandMenu currentLevel2;

	public final void selectNextUnit() {
		checkEventTrigger();

		for (int i = 0; i < altSprites.size(); ++i) {
			Unit unit;
			// The first ready, aggressive unit of the team in list order is taken.
			if ((unit = (Unit) altSprites.elementAt(i)).spawnFlag == this.currentTeam
					&& unit.canAct()
					&& unit.aggressive) {
				this.selectUnit(unit);
				return;
			}
		}

		this.nextPhase();
	}

	public final void nextPhase() {
		this.fillTerrain(1);
		++this.currentTeam;
		// Every team has moved: start a new round
		if (this.currentTeam >= this.moveSpeed) {
			this.currentTeam = 0;
			++this.animTimer;
			
			for (int sk = 0; sk < this.effects.size(); ++sk) {
				Screen screen1 = (Screen) this.effects.elementAt(sk);
				try {
					screen1.nextRound();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		int i = 0;

		for (i = 0; i < this.altSprites.size(); ++i) {
			Unit unit;
			if (!(unit = (Unit) this.altSprites.elementAt(i)).dead) {
				if (unit.spawnFlag == this.currentTeam) {
					// Only living units of the incoming team are refreshed. Any whose stat 0 is at
					// or below zero after the refresh become dead.
					unit.turnReady = true;
					unit.baseStats.refresh();
					unit.resetTurn();
					if (unit.stats.values[0] <= 0) {
						unit.dead = true;
					}
				}
			}
		}

		if (this.directions[this.currentTeam] != 0) {
			setPendingAction((byte) 10);
		}

		// If no unit of this team can act, selectNextUnit calls nextPhase again, so idle teams are
		// skipped.
		this.selectNextUnit();
	}

	public final void selectUnit(Unit unit) {
		this.activeUnit = unit;
		this.lastTarget = this.activeUnit;
		this.hoverSprite = this.activeUnit;
		// Pixel to tile, with 16-pixel tiles.
		this.cursorX = this.activeUnit.x / 16;
		this.cursorY = this.activeUnit.y / 16;
		if (this.directions[unit.spawnFlag] == 0) {
			showCommandMenu();
		}
	}

	/**
	 * Returns 0..bound-1, because the remainder's magnitude is always below bound. bound must be
	 * positive; zero throws ArithmeticException.
	 */
	public final int randomIndex(int bound) {
		return Math.abs(this.random2.nextInt() % bound);
	}

	public final boolean trySkillAction() {
		Object slot1 = null;
		Object slot2 = null;
		int count = 0;
		int moves;
		if ((moves = this.activeUnit.getStat(2)) <= 0) {
			return false;
		} else {
			int budget = this.activeUnit.getStat(1);

			int skill;
			// Skills 7..21 map to upgradeTable rows 2..16, and the row is what gets stored.
			// candidateSkills needs room for 15 entries.
			for (skill = 7; skill <= 21; ++skill) {
				int row = skill - 7 + 2;
				int cost = this.computeUpgradeCost(Drawable.upgradeTable[row][2],
						this.activeUnit, row);
				if (this.activeUnit
						.getStat(Drawable.upgradeTable[row][3]) >= Drawable.upgradeTable[row][4]
						&& budget >= cost
						&& (Drawable.upgradeTable[row][6] & 2) == 0) {
					this.candidateSkills[count] = skill - 7 + 2;
					++count;
				}
			}

			if (count <= 0) {
				return false;
			} else {
				skill = this.candidateSkills[this.randomIndex(count)];
				count = 0;

				int idx;
				Unit candidate;
				for (idx = 0; idx < this.altSprites.size(); ++idx) {
					// Bit 2 decides whether allies or enemies qualify. Rows with that bit never
					// reach this point, so only units of other teams are picked.
					if (!(candidate = (Unit) this.altSprites.elementAt(idx)).dead
							&& ((candidate.spawnFlag == this.activeUnit.spawnFlag) == ((Drawable.upgradeTable[skill][6] & 2) != 0))
							&& !this.isTooFar(this.activeUnit, candidate,
									candidate.tileX, candidate.tileY)) {
						this.candidateIndices[count] = idx;
						++count;
					}
				}

				if (count <= 0) {
					return false;
				} else {
					idx = this.randomIndex(count);
					Unit target = (Unit) this.altSprites
							.elementAt(this.candidateIndices[idx]);
					// skill holds the row here, so the action code is row + 1. For example, row 2
					// gives 3 and row 16 gives 17.
					this.queueAction(new Placement(this.activeUnit, 3 + skill - 2,
							target.tileX, target.tileY));
					this.queueAction(new Placement(this.activeUnit, 19, 500, 0));
					return true;
				}
			}
		}
	}

	public final boolean tryAttackAction() {
		Object slot1 = null;
		Object slot2 = null;
		int count = 0;
		int moves;
		if ((moves = this.activeUnit.stats.values[2]) <= 0) {
			return false;
		} else {
			for (int i = 0; i < this.altSprites.size(); ++i) {
				Unit unit;
				// pathTo runs for every unit, and route and cost only reflect the most recent
				// call. That is why the chosen target is pathed again after the loop.
				this.activeUnit.pathTo((unit = (Unit) this.altSprites
						.elementAt(i)).tileX, unit.tileY);
				if (!unit.dead
						&& !this.isBlockedByEnemy(this.activeUnit, unit, 0, 0)) {
					this.candidateIndices[count] = i;
					++count;
				}
			}
			if (count <= 0) {
				return false;
			} else {
				Unit triedAll;
				this.lastTarget = triedAll = (Unit) this.altSprites
						.elementAt(this.candidateIndices[this.randomIndex(count)]);
				this.activeUnit.pathTo(triedAll.tileX, triedAll.tileY);
				this.queueAction(new Placement(this.activeUnit, 0, triedAll.tileX,
						triedAll.tileY));
				// One shot per started block of 3: 1..3 gives 1, 4..6 gives 2. A value of 0 also
				// gives 1, because Java division truncates -1/3 to 0.
				int shotCount = (this.activeUnit.stats.values[40] - 1) / 3 + 1;

				for (moves = 0; moves < shotCount; ++moves) {
					this.queueAction(new Placement(this.activeUnit, 1,
							triedAll.tileX, triedAll.tileY));
				}

				this.queueAction(new Placement(this.activeUnit, 19, 500, 0));
				return true;
			}
		}
	}

	public final boolean tryRepairAction() {
		Object slot1 = null;
		Object slot2 = null;
		int count = 0;
		int moves;
		if ((moves = this.activeUnit.stats.values[2]) <= 0) {
			return false;
		} else {
			for (int i = 0; i < this.altSprites.size(); ++i) {
				Unit unit;
				this.activeUnit.pathTo((unit = (Unit) this.altSprites
						.elementAt(i)).tileX, unit.tileY);
				if (unit.spawnFlag != this.currentTeam && !unit.dead
						&& this.activeUnit.route != null
						&& this.activeUnit.route.length > 0) {
					this.candidateIndices[count] = i;
					++count;
				}
			}

			if (count <= 0) {
				return false;
			} else {
				Unit target = (Unit) this.altSprites
						.elementAt(this.candidateIndices[this.randomIndex(count)]);
				this.activeUnit.pathTo(target.tileX, target.tileY);
				// Cut the route down to the steps the unit can still take
				if (this.activeUnit.route.length / 2 > moves) {
					byte[] shortened = new byte[moves * 2];
					System.arraycopy(this.activeUnit.route, 0, shortened, 0,
							shortened.length);
					this.activeUnit.route = shortened;
				}

				this.queueAction(new Placement(this.activeUnit, 0, target.tileX,
						target.tileY));
				this.queueAction(new Placement(this.activeUnit, 19, 500, 0));
				return true;
			}
		}
	}

	public final boolean tryReviveAction() {
		Object slot1 = null;
		Object slot2 = null;
		int count = 0;
		int moves;
		if ((moves = this.activeUnit.getStat(2)) <= 0) {
			return false;
		} else {
			for (int i = 0; i < this.altSprites.size(); ++i) {
				Unit unit;
				this.activeUnit.pathTo((unit = (Unit) this.altSprites
						.elementAt(i)).tileX, unit.tileY);
				// Only targets reachable with cost below 2000 and fewer steps than the remaining
				// moves count.
				if (unit.dead && !unit.fogged
						&& this.activeUnit.cost < 2000
						&& this.activeUnit.route.length / 2 < moves) {
					this.candidateIndices[count] = i;
					++count;
				}
			}

			if (count <= 0) {
				return false;
			} else {
				Unit target = (Unit) this.altSprites
						.elementAt(this.candidateIndices[this.randomIndex(count)]);
				this.activeUnit.pathTo(target.tileX, target.tileY);
				this.queueAction(new Placement(this.activeUnit, 0, target.tileX,
						target.tileY));
				this.queueAction(new Placement(this.activeUnit, 1, target.tileX,
						target.tileY));
				this.queueAction(new Placement(this.activeUnit, 19, 500, 0));
				return true;
			}
		}
	}

	public final void idleAction() {
		int moves;
		if ((moves = this.activeUnit.getStat(2)) > 0) {
			this.queueAction(new Placement(this.activeUnit, 2, 0, 0));
		}

		this.queueAction(new Placement(this.activeUnit, 19, 200, 0));
	}

	// Picks and queues the actions of a computer-controlled unit
	public final void aiTurn() {
		this.computeRouteFor(this.activeUnit);
		// Units with any of stats 40..42 try attack, then repair, then revive, then idle. Others
		// try a skill, then repair, then idle.
		if (this.activeUnit.getStat(40) > 0 || this.activeUnit.getStat(41) > 0 || this.activeUnit.getStat(42) > 0) {
			if (!this.tryAttackAction()) {
				if (this.tryRepairAction()) {
					;
				} else {
					if (!this.tryReviveAction()) {
						this.idleAction();
						return;
					}
				}
			}
		} else {
			if (!this.trySkillAction()) {
				if (!this.tryRepairAction()) {
					this.idleAction();
				}
			}
		}
	}
	
	  // Runs the queued actions; when none are left, the current team's controller acts
	  public final void processQueue() {
	        if (pendingEvents.size() > 0) {
	            if (backPressed) {
	                renderFrame();
	                return;
	            }
	            // While busy, the queue is left untouched until a later call.
	            if (busy) {
	            } else {
	                if (currentAction == null) {
	                    retryCount = 0;
	                    moveTimer = 0;
	                    currentAction = (Placement) pendingEvents.elementAt(0);
	                    runPendingCommand();
	                } else if (moveTimer <= 0) {
	                    ++retryCount;
	                    if (retryCount >= 4) {
	                        currentAction = null;
	                        pendingEvents.removeElementAt(0);
	                        for (int i = 0; i < altSprites.size(); ++i) {
	                            Unit unit;
	                            (unit = (Unit) altSprites.elementAt(i)).updateLabelY();
	                            if (unit.stats.values[0] <= 0) {
	                                unit.dead = true;
	                            }
	                        }
						checkEventTrigger();
	                    } else {
	                        runPendingCommand();
	                    }
	                } else {
	                    runPendingCommand();
	                }
	            }
	        } else {
	        	// Queued actions always run first. Only an empty queue hands control to the team's
	        	// controller: 0 goes through the menu and input, 1 through aiTurn.
	        	switch (directions[currentTeam]) {
	        	case 0:
		            if (attackPending) {
		                attackNext();
		                return;
		            } else if (currentLevel2 != null && currentLevel2.visible) {
		                handleInput();
		                return;
		            } else {
		                handleMovement();
		                return;
		            }
	        	case 1:
	                if (backPressed) {
	                    renderFrame();
	                    return;
	                }else {
	                	aiTurn();
	                	return;
	                }
	        	case 2:
	                if (backPressed) {
	                    renderFrame();
	                    return;
	                }
	        	}
		    }
		}


public final void queueAction(Placement action) {
    synchronized (this) {
        pendingEvents.addElement(action);
    }
}

public final void resetBattle() {
    pendingEvents.removeAllElements();
    currentAction = null;
    removeDeadEffects();
    decorSprites.removeAllElements();
    // candidateIndices must hold one slot per unit, so it is sized here. Units added later need it
    // resized.
    candidateIndices = new int[altSprites.size()];
    for (int i = 0; i < altSprites.size(); ++i) {
        Unit unit = (Unit) altSprites.elementAt(i);
        unit.resetTurn();
        unit.updateLabelY();
    }
    // 255 + 1 is at least moveSpeed for any team count up to 256, so nextPhase restarts at team 0
    // and begins a new round.
    currentTeam = 255;
    nextPhase();
    // This runs after nextPhase, so it overrides the round increment done there.
    animTimer = 1;
}

// Writes the given tile value into the 2x2 tiles under every pickup
public final void fillTerrain(int value) {
    byte tile = (byte)value;
    Enumeration items = this.pickups.elements();

    while(items.hasMoreElements()) {
        int[] pickup;
        // pickup[1] and pickup[2] are pixel positions. Each pickup covers the 2x2 tiles from its
        // tile down and right.
        int col = (pickup = (int[])items.nextElement())[1] / 16;
        int row = pickup[2] / 16;

        for(int dy = 0; dy < 2; ++dy) {
            for(int dx = 0; dx < 2; ++dx) {
                // Each tile write is caught on its own, so a pickup at the map edge still fills
                // the tiles that exist.
                try {
                    this.tileMap2[dy + row][dx + col] = tile;
                } catch (Exception e) {
                    Exception copy = e;
                    e.printStackTrace();
                }
            }
        }
    }

}
	
	// Selects the next ready unit of the current team after the active one
	public final void attackNext() {
	    checkEventTrigger();
		
	    int passedActive = 0;
		
	    int i;
		// Only units after the active one in list order are considered. If none qualify, or the
		// active unit isn't listed, selectNextUnit rescans from the start.
		for(i = 0; i < this.altSprites.size(); ++i) {
			Unit unit = (Unit)this.altSprites.elementAt(i);
			if (passedActive == 0) {
				if (unit == this.activeUnit) {
					passedActive = 1;
				}
			} else if (unit.spawnFlag == this.currentTeam && unit.canAct() && unit.aggressive) {
				this.selectUnit(unit);
				return;
			}

		}

		this.selectNextUnit();
	}

}
