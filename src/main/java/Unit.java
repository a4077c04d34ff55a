import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * A game unit with shot simulation, AI aiming and rendering.
 * Extends AnimatedSprite.
 */
final class Unit extends AnimatedSprite {

	// Per state and slot data tables (indexed by state * 15 + slot)
	static byte[] clubBackspin;
	static byte[] clubAllowed;
	static short[] clubPower;
	static short[] clubRanges;

	/** Power multiplier table indexed by [slot][skills[0]] */
	static final int[] powerTable = {
		100, 105, 110, 115, 125,  100, 105, 110, 115, 125,
		100, 105, 110, 115, 125,  100, 105, 110, 115, 125,
		100, 109, 114, 118, 125,  100, 108, 113, 116, 122,
		100, 107, 112, 114, 119,  100, 106, 111, 112, 116,
		100, 105, 110, 112, 113,  100, 104, 106, 108, 110,
		100, 103, 105, 107, 109,  100, 102, 104, 106, 108,
		100, 101, 102, 103, 104,  100, 100, 100, 100, 100,
		100, 100, 100, 100, 100
	};

	/** Power multiplier table used in state 2, indexed by [slot][skills[0]] */
	static final int[] powerTableAlt = {
		100, 105, 108, 110, 120,  100, 105, 108, 110, 120,
		100, 105, 108, 110, 120,  100, 104, 107, 110, 119,
		100, 104, 107, 109, 118,  100, 104, 107, 108, 116,
		100, 104, 107, 108, 115,  100, 103, 106, 107, 114,
		100, 103, 106, 107, 113,  100, 103, 105, 107, 109,
		100, 102, 104, 106, 108,  100, 102, 103, 104, 105,
		100, 101, 102, 103, 104,  100, 100, 100, 100, 100,
		100, 100, 100, 100, 100
	};

	/** Spread table for shotPower in rollPower, indexed by skills[0] */
	static final int[] powerSpread = {80, 83, 86, 89, 92, 96};
	
	/** Spin spread table for states 0 and 2, indexed by skills[1] */
	static final int[] spinSpread = {60, 65, 70, 75, 80, 85};
	
	/** Spin spread table for states 1, 3 and 4, indexed by skills[3] (same values as spinSpread) */
	static final int[] shortSpinSpread = {60, 65, 70, 75, 80, 85};

	/** Minimum of getFrame() per state, see isAtImpact */
	static final int[] impactFrames = {7, 7, 7, 7, 7, 6};
	
	/** Value of getFrame() matched per state, see isExactLimit */
	static final int[] hitLimits = {6, 6, 6, 6, 6, 6};
	
	/** Minimum of getFrame() per state, see hasMinimum */
	static final int[] staminaLimits = {15, 9, 15, 15, 15, 9};

	private int shotPower;

	/** Side spin (fixed-point: 256 = 1.0) */
	private int spin;

	/** Facing index used to choose the animation sequence */
	private int facing;

	private int xp;

	/** Texture index used by loadAppearance */
	private int skin;

	/** Unit name */
	private String name;

	/** Shot distance per [state][slot] */
	int[] shotDistances;

	/** Selected state (0-5) */
	int state;

	/** Selected slot (0-14) */
	int slot;

	/** Hit counter */
	private int hits = 0;

	/** Unit skin texture */
	Texture2D texture;

	/** Unit appearance (materials, textures) */
	Appearance appearance;

	/** Whether rollSpin uses the given value as is */
	boolean fixedSpin;

	boolean initialized;

	int bumpCount = 0;

	int[] holeScores = new int[36];

	boolean[] flags = new boolean[16];

	int spareCount = 0;

	/** Levels indexing the spread and power tables */
	int[] skills = new int[4];

	int[] stats = new int[9];

	int[] bestResults = new int[36];

	int moveTicks = 0;

	int idleTicks = 0;

	boolean canAttack = true;

	boolean canTurn = true;

	boolean rangedReady = true;

	boolean dying = false;

	boolean shotDistancesStale = false;

	int lastPiece = -1;

	int lastMove = -1;

	int lastState = -1;

	int lastSlot = -1;

	boolean engaged = false;

	int lastHit = -1;

	boolean frozen = false;

	/** Played from the keys, not by the CPU. */
	boolean manual;

	boolean isAi;

	boolean pending;

	/** Chosen shot power in percent; copied to shotPower by rollPower */
	int basePower;

	/** Disables the random spread */
	boolean noSpread = false;

	/** Slot chosen by the AI */
	int targetSlot;

	/** Fallback slot */
	int fallbackSlot;

	/** Fallback power */
	int fallbackPower;

	/** Whether the next decideMove call aims again */
	boolean aimAgain;

	/** Set once the power was lowered */
	boolean powerLowered;

	/** Current power in percent */
	int trialPower;

	/** Aim point index in decideMove */
	int aimIndex;

	/** Attempts since the last aiming */
	int triesSinceAim;

	/** Angle correction from the last simulated shot */
	int angleCorrection;

	/** Working shot object (reused to avoid allocation) */
	public static Shot scratchShot;

	/** Single-element array for out values of stepShot */
	private static int[] scratchCounter;

	final String getName() { return name; }
	final void setName(String name) { this.name = name; }
	final int getSpin() { return spin * 512 / 256; }
	final void setFacing(int facing) { this.facing = facing; }
	final int getFacing() { return facing; }
	static int headingAngle;

	static {
		scratchShot = new Shot(0, 0, 0);
		scratchCounter = new int[1];
	}

	/**
	 * Returns true if the state is 5.
	 */
	final boolean isPutting() {
		if (state == 5) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the shot distance = shotDistances[state][slot] (no random scaling).
	 */
	final int getShotDistance() {
		return shotDistances[state * 15 + slot];
	}

	/**
	 * Returns the shot distance for the given state and slot scaled by sqrt(random * 100) / 100.
	 */
	final int getScaledShotDistance(int state, int slot) {
		Terrain terrain = Game.getTerrain();
		return shotDistances[state * 15 + slot] * MathUtil.sqrt(terrain.nextRandom() * 100) / 100;
	}

	final int getShotPower() { return shotPower; }
	final int getShotPowerRaw() { return shotPower; }
	final void setShotPower(int value) { shotPower = value; }

	/**
	 * Sets shotPower from basePower, adding a random spread unless state is 5,
	 * the unit is noSpread or bumpCount reached 4.
	 */
	final void rollPower() {
		shotPower = basePower;
		// Adds a spread of up to 100 - powerSpread[skills[0]]; skills[0] = 2 gives plus or minus 14
		// around basePower.
		if (((state != 5 ? 1 : 0) & (!noSpread ? 1 : 0)) != 0 && bumpCount < 4) {
			shotPower += Game.randomRange(-(100 - powerSpread[skills[0]]), 
								   100 - powerSpread[skills[0]]);
		}
	}

	final String getStateName() {
		return Game.getText(142 + state);
	}

	final String getSlotName() {
		return Game.getText(127 + slot);
	}

	final void resetHits() { hits = 0; }
	final int getHits() { return hits; }
	final void setHits(int value) { hits = value; }
	final void incrementHits() { hits++; }
	final void setSkin(int value) { skin = value; }
	final int getSkin() { return skin; }

	/**
	 * Loads and applies the unit's skin texture.
	 */
	final void loadAppearance() {
		try {
			texture = TextureCache.getTexture(1, skin, true);
			appearance = Game.mesh.getAppearance(0);
			appearance.getPolygonMode().setCulling(162);
			appearance.getPolygonMode().setPerspectiveCorrectionEnable(false);
			appearance.getCompositingMode().setAlphaThreshold(0.5f);
			texture.setBlending(227);
			appearance.setFog(null);
			texture.setFiltering(208, 210);
			texture.setBlending(228);
			appearance.getPolygonMode().setShading(164);
			appearance.getPolygonMode().setLocalCameraLightingEnable(false);
			appearance.getPolygonMode().setTwoSidedLightingEnable(false);
			appearance.setTexture(0, texture);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return;
	}

	/**
	 * Constructor: creates a unit with default values.
	 */
	Unit(boolean fixedSpin, String name) {
		super(0);
		new Point();
		basePower = 100;
		noSpread = false;
		this.fixedSpin = fixedSpin;
		this.name = name;
		xp = 0;

		// bestResults[0-35] = 8
		for (int i = 0; i < 36; i++) {
			bestResults[i] = 8;
		}

		// holeScores[0-35] = 127
		for (int i = 0; i < 36; i++) {
			holeScores[i] = 127;
		}

		// Set default stats for parameters
		stats[8] = 0;
		stats[4] = 0;
		stats[5] = 0;
		stats[6] = 0;
		stats[7] = 0;
		stats[0] = 180;
		stats[1] = 1;
		stats[2] = 1;
		stats[3] = 1;
	}

	/**
	 * Initializes the shotDistances table (6 states × 15 slots).
	 */
	final int initShotDistances() {
		shotDistances = new int[90];
		recomputeShotDistances();
		return 0;
	}

	/**
	 * Rolls a random move speed spread based on the state.
	 */
	final void rollSpin(int accuracy) {
		if (fixedSpin) {
			this.spin = accuracy;
			return;
		}

		int spinRoll = 0;
		switch (state) {
			case 0:
			case 2:
				if (noSpread) {
					spinRoll = 0;
				} else {
					spinRoll = Game.randomRange(-(100 - spinSpread[skills[1]]), 
				                                 100 - spinSpread[skills[1]]);
				}
				break;

			case 1:
			case 3:
			case 4:
				if (noSpread) {
					spinRoll = 0;
				} else {
					spinRoll = Game.randomRange(-(100 - shortSpinSpread[skills[3]]), 
				                                 100 - shortSpinSpread[skills[3]]);
				}
				break;

			case 5:
				spinRoll = 0;
				break;
		}
		// Converts the percent spread to fixed point; a roll of 20 gives 51.
		this.spin = spinRoll * 256 / 100;
	}

	/**
	 * Sets the skill levels of this unit.
	 */
	final void setSkills(int[] otherSkills) {
		for (int i = 0; i < 4; i++) {
			skills[i] = otherSkills[i];
		}
	}

	/**
	 * Checks whether the current sequence is 0, 1, 15 or 16.
	 */
	final boolean isAttackerType() {
		if (currentSeq != 15 &&
			currentSeq != 0 &&
			currentSeq != 1 &&
			currentSeq != 16 &&
			currentSeq != 15) {
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the current sequence is 4, 10 or 17.
	 */
	final boolean isSwinging() {
		if (currentSeq != 4 &&
			currentSeq != 10 &&
			currentSeq != 17) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the animation sequence from the facing index.
	 */
	final void setFacingSequence() {
		switch (facing) {
			case 1:
				setSequence(0);
				break;

			case 2:
				setSequence(1);
				break;

			case 3:
				setSequence(1);
				break;

			case 4:
				setSequence(15);
				break;

			case 5:
				setSequence(15);
				break;

			case 6:
				setSequence(16);
				break;

			case 7:
				setSequence(16);
				break;

			case 8:
				setSequence(15);
				// fall through
			default:
				break;
		}
	}

	/**
	 * Resets facing and shotPower, sets the sequence by state and places the unit at the current shot's position.
	 */
	final void reset() {
		setFacing(0);
		switch (state) {
			case 1:
			case 2:
				setSequence(5);
				break;

			case 5:
				setSequence(Game.randomRange(11, 12));
				break;

			default:
				setSequence(Game.randomRange(18, 19));
				break;
		}
		Terrain.currentShot.stop();
		setPosition(Terrain.currentShot.getPosition().x,
					Terrain.currentShot.getPosition().y,
					Terrain.currentShot.getPosition().z);
		setAngle(super.angle);
		setShotPower(0);
	}

	/**
	 * Plays forward and sets the sequence 4, 10 or 17 by state.
	 */
	final void playSwing() {
		forward = true;
		switch (state) {
			case 1:
				setSequence(4);
				break;

			case 5:
				setSequence(10);
				break;

			default:
				setSequence(17);
				break;
		}
	}

	/**
	 * Checks whether getFrame() reaches impactFrames for the current state.
	 */
	final boolean isAtImpact() {
		if (getFrame() >= impactFrames[state]) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether getFrame() equals hitLimits for the current state.
	 */
	final boolean isExactLimit() {
		if (getFrame() == hitLimits[state]) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether getFrame() reaches staminaLimits for the current state.
	 */
	final boolean hasMinimum() {
		if (getFrame() >= staminaLimits[state]) {
			return true;
		}
		return false;
	}

	/**
	 * Gets range distance for current state/slot position.
	 */
	final int getRange() {
		return clubRanges[state * 15 + slot] & 0xFFFF;
	}

	/**
	 * Scales raw power by the power table and the slot's strength.
	 */
	final int calcLaunchPower(int rawPower) {
		// Multiplies by the table percent in 8.8 fixed point; raw 100 with 110 percent gives 110,
		// then clubPower is applied as a percent.
		int scaledPower = rawPower * 256 * 
							 (state == 2 ? 
								powerTableAlt[slot * 5 + skills[0]] :
								powerTable[slot * 5 + skills[0]]) / 100 >> 8;
		return (clubPower[state * 15 + slot] & 0xFFFF) * scaledPower / 100;
	}

	/**
	 * Scales the current shot distance by the square of the given percent.
	 */
	final int calcShotDistance(int percent) {
		// Percent squared over 10000: distance 200 at 50 percent gives 50.
		return getShotDistance() * percent * percent / 10000;
	}

	/**
	 * Finds next available slot clockwise from current slot.
	 */
	final int nextFreeSlot() {
		return findNextSlot(slot);
	}

	/**
	 * Searches for next available slot clockwise from given position.
	 */
	final int findNextSlot(int slotIndex) {
		int currentSlot = slotIndex;
		int attemptCount = 15;
		do {
			// Allows 15 steps, so a full circle back to the start slot is found when no other is
			// available; -1 means no slot is available in this state.
			int currentAttempt = attemptCount;
			attemptCount = currentAttempt - 1;
			if (currentAttempt == 0) {
				return -1;
			}
			if (++currentSlot >= 15) {
				currentSlot = 0;
			}
		} while (clubAllowed[state * 15 + currentSlot] == 0);
		return currentSlot;
	}

	/**
	 * Finds previous available slot counterclockwise from current slot.
	 */
	final int prevFreeSlot() {
		return findPrevSlot(slot);
	}

	/**
	 * Searches for previous available slot counterclockwise from given position.
	 */
	final int findPrevSlot(int slotIndex) {
		int currentSlot = slotIndex;
		int attemptCount = 15;
		do {
			int currentAttempt = attemptCount;
			attemptCount = currentAttempt - 1;
			if (currentAttempt == 0) {
				return -1;
			}
			if (--currentSlot < 0) {
				currentSlot = 14;
			}
		} while (clubAllowed[state * 15 + currentSlot] == 0);
		return currentSlot;
	}

	/**
	 * Compares the shot distances of two slots.
	 * Returns: 1 if slotA's distance is greater, else 0 if slotA's distance is 0, else -1
	 */
	final int compareShotDistances(int slotA, int slotB) {
		int distanceA;
		if ((distanceA = shotDistances[state * 15 + slotA]) - shotDistances[state * 15 + slotB] > 0) {
			return 1;
		}
		if (distanceA == 0) {
			return 0;
		}
		return -1;
	}

	/**
	 * Returns 0 if the distance is within reach, else tries previous slots.
	 */
	final int tryMoveForward(int distance) {
		if (powerForDistance(distance) < 0) {
			return tryMoveBackward(distance);
		}
		return 0;
	}

	/**
	 * Steps to previous slots with larger shotDistances until one reaches the distance.
	 */
	final int tryMoveBackward(int distance) {
		int savedSlot = slot;
		int candidateSlot;
		// Needs prevFreeSlot to find a slot; a -1 from it would index outside the row.
		for (candidateSlot = prevFreeSlot(); compareShotDistances(slot, candidateSlot) < 0; candidateSlot = prevFreeSlot()) {
			slot = candidateSlot;
			// A result of exactly 0 is not accepted as reaching.
			if ((candidateSlot = powerForDistance(distance)) > 0) {
				return candidateSlot;
			}
		}
		slot = savedSlot;
		return -1;
	}

	/**
	 * Steps to next slots with smaller shotDistances until one reaches the distance.
	 */
	final int searchForward(int distance) {
		int savedSlot = slot;
		int candidateSlot = nextFreeSlot();
		for (; compareShotDistances(slot, candidateSlot) > 0; candidateSlot = nextFreeSlot()) {
			slot = candidateSlot;
			if ((candidateSlot = powerForDistance(distance)) > 0) {
				return candidateSlot;
			}
		}
		slot = savedSlot;
		return 0;
	}

	/**
	 * Picks the state and the last slot that reaches the given position, and keeps them with their
	 * power as decideMove's fallback; returns the scaled shot distance.
	 */
	final int chooseTarget(Point position) {
		int bestSlot;
		int bestPower;
		if (isNearOrigin()) {
			state = 5;
			bestSlot = 13;
		} else {
			state = 0;
			bestSlot = 0;
		}
		int deltaX = (position.x - getX()) / 100;
		int deltaY = (position.y - getY()) / 100;
		int distanceToTarget = MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY);
		bestPower = 100;
		slot = 0;
		while (slot < 15) {
			if (clubAllowed[state * 15 + slot] != 0) {
				int slotPower;
				if ((slotPower = powerForDistance(distanceToTarget)) >= 0) {
					bestSlot = slot;
					bestPower = slotPower;
				}
			}
			slot++;
		}
		fallbackSlot = slot = bestSlot;
		fallbackPower = bestPower;
		return calcShotDistance(bestPower);
	}

	/**
	 * Sets the state and moves to the next available slot if the current one is not available.
	 */
	final void setStateIfFree(int newState) {
		state = newState;
		if (clubAllowed[state * 15 + slot] != 0) {
			return;
		}
		slot = nextFreeSlot();
		return;
	}

	/**
	 * Returns sqrt(distance * 10000 / shot distance), or -1 if the distance is beyond it.
	 */
	final int powerForDistance(int distance) {
		int range = getShotDistance();
		// A zero shot distance with zero distance divides by zero.
		if (distance <= range) {
			// The power in percent needed for the distance, from a reach that grows with the
			// square of power; distance 25 with shot distance 100 gives sqrt(2500) = 50.
			return MathUtil.sqrt(distance * 10000 / range);
		}
		return -1;
	}

	/**
	 * Same as powerForDistance for the given slot, using the randomly scaled shot distance.
	 */
	final int scaledPowerForDistance(int distance, int slot) {
		int scaledRange = getScaledShotDistance(state, slot);
		if (distance <= scaledRange) {
			return MathUtil.sqrt(distance * 10000 / scaledRange);
		}
		return -1;
	}

	/**
	 * Gets next state in cycle.
	 */
	final int nextState() {
		int nextValue;
		// Cycles only through states 0 to 4; state 5 is never reached this way.
		if ((nextValue = state + 1) >= 5) {
			nextValue = 0;
		}
		return nextValue;
	}

	/**
	 * Gets previous state in cycle.
	 */
	final int prevState() {
		int prevValue;
		if ((prevValue = state - 1) < 0) {
			prevValue = 4;
		}
		return prevValue;
	}

	/**
	 * Recalculates all shotDistances entries by simulating test shots.
	 */
	final void recomputeShotDistances() {
		int savedState = state;
		int savedSlot = slot;
		Point currentPosition = null;
		Object previousPosition = null;
		Point launchPosition = new Point();
		// The distance simulation shares scratchShot with simulateShot and simulateHit, so none of
		// them may run during another.
		scratchShot.reset(0, 0, 0);
		Shot shot = scratchShot;
		launchPosition.set(0, 0, 128);
		state = 0;
		while (state < 6) {
			slot = 0;
			while (slot < 15) {
				if (clubAllowed[state * 15 + slot] != 0) {
					shot.reset(0, 0, 0);
					int launchPower = calcLaunchPower(100);
					shot.launch(launchPosition, launchPower, getRange(), 0, calcHitRate(launchPower), 0, state);
					int consecutiveBounces = 0;
					// State 5 turns the shot by 4 on each contact, the other states by 0.
					int bounceAngle = state == 5 ? 4 : 0;
					while (shot.isActive()) {
						int timeRemaining = 256;
						while (timeRemaining != 0) {
							shot.step(timeRemaining);
							currentPosition = shot.getPosition();
							Point lastPosition = shot.getPrevPosition();
							int stepTaken = timeRemaining;
							if (shot.isRolling()) {
								if (currentPosition.y == lastPosition.y) {
									// More than five hits with no change in y stop the shot, so a
									// shot stuck in place cannot loop forever.
									if (++consecutiveBounces > 5) {
										shot.stop();
										break;
									}
								} else {
									consecutiveBounces = 0;
								}
								shot.setSpin(0);
								shot.setLie(launchPosition);
								shot.turn(launchPosition, bounceAngle);
							} else if (currentPosition.z < 0) {
								if (currentPosition.z - lastPosition.z != 0) {
									// Scales the step so the shot stops where z crosses 0, linear
									// between the two positions; for example, z going from 10 to
									// -30 over 256 ticks gives 64.
									stepTaken = timeRemaining * (0 - lastPosition.z << 8) / (currentPosition.z - lastPosition.z) >> 8;
								}
								shot.undoStep();
								shot.step(stepTaken);
								shot.bounce(launchPosition, bounceAngle);
							}
							timeRemaining -= stepTaken;
						}
					}
					// Shot distances hold the final y divided by 100, so they share units with the
					// distances compared against them elsewhere.
					shotDistances[state * 15 + slot] = currentPosition.y / 100;
				}
				slot++;
			}
			state++;
		}
		state = savedState;
		slot = savedSlot;
		return;
	}

	/**
	 * Scales power by the slot's cost over its strength.
	 */
	final int calcHitRate(int power) {
		int clubStrength;
		if ((clubStrength = clubPower[state * 15 + slot] & 0xFFFF) == 0) {
			return 0;
		}
		return (clubBackspin[state * 15 + slot] & 0xFF) * power / clubStrength;
	}

	final int getXp() { return xp; }
	final void setXp(int level) { xp = level; }

	/**
	 * Sets the sequence 6, 13 or 20 by state.
	 */
	final void tryTypeAnim() {
		switch (state) {
			case 1:
			case 2:
				setSequence(6);
				break;

			case 5:
				setSequence(13);
				break;

			default:
				setSequence(20);
				break;
		}
	}

	/**
	 * Checks whether the current sequence is 6, 13 or 20.
	 */
	final boolean isSpecialType() {
		if (getSequence() != 6 &&
			getSequence() != 13 &&
			getSequence() != 20) {
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the slot is available in the current state.
	 */
	final boolean isFreeSlot(int slot) {
		if (clubAllowed[state * 15 + slot] != 0) {
			return true;
		}
		return false;
	}

		/**
		 * Counts available slots to the target in both directions; returns the
		 * clockwise count, or the negated counterclockwise count if that is smaller.
		 */
		final int countFreeSlotsBetween(int targetSlot) {
			int clockwiseCount = 0;
			int counterClockwiseCount = 0;
			int currentSlot = slot;

			// Both loops need targetSlot in the range 0 to 14, or they never end.
			while (currentSlot != targetSlot) {
				if (isFreeSlot(currentSlot++)) {
					clockwiseCount++;
				}
				if (currentSlot >= 15) {
					currentSlot = 0;
				}
			}

			currentSlot = slot;
			while (currentSlot != targetSlot) {
				int slotToCheck = currentSlot;
				currentSlot = slotToCheck - 1;
				if (isFreeSlot(slotToCheck)) {
					counterClockwiseCount++;
				}
				if (currentSlot < 0) {
					currentSlot = 14;
				}
			}

			// A negative result means counterclockwise is shorter; ties favour clockwise.
			if (clockwiseCount > counterClockwiseCount) {
				return -counterClockwiseCount;
			}
			return clockwiseCount;
		}

	/**
	 * Chooses slot and power; returns 0 if no choice was found, else 1.
	 */
	final int chooseAction() {
		if (!isNearOrigin()) {
			basePower = decideMove();
			// decideMove returns -1 until it settles, so 0 tells the caller to call again in a
			// later pass.
			if (basePower == -1) {
				return 0;
			}
			return 1;
		}

		Terrain terrain = Game.getTerrain();
		Shot shot = Terrain.currentShot;
		terrain.aimPoint.x = terrain.pin.x;
		terrain.aimPoint.y = terrain.pin.y;
		terrain.trail.setBasePoint(shot.getPosition());
		aimAt(terrain.pin);
		terrain.trail.setHeading(super.angle - 0);
		int distance;
		if ((distance = MathUtil.sqrt(
			(shot.getPosition().x - terrain.pin.x) * (shot.getPosition().x - terrain.pin.x) +
			(shot.getPosition().y - terrain.pin.y) * (shot.getPosition().y - terrain.pin.y)
		)) < shotDistances[89] * 100) {
			slot = 14;
			basePower = simulateRange(distance, 14);
		} else {
			slot = 13;
			basePower = simulateRange(distance, 13);
		}
		return 1;
	}

		/**
		 * Simulates shots to find the power that reaches the target distance.
		 */
		final int simulateRange(int targetDistance, int clubSlot) {
			Terrain terrain = Game.getTerrain();
			// Starting guess: with shotDistances[75 + clubSlot] as the state 5 distance at full power, 100
			// units of distance per point gives a guess in percent.
			int guessPower = targetDistance / shotDistances[75 + clubSlot];
			int priorOutcome = 0;
			slot = clubSlot;
			int clubRange = clubRanges[state * 15 + clubSlot] & 0xFFFF;

			for (int attempt = 0; attempt < 30; attempt++) {
				// Each try scales the power by sqrt(random * 100) / 100 to spread it; with random
				// 64 that is 80 percent, so 50 becomes 40.
				int triedPower = guessPower * MathUtil.sqrt(terrain.nextRandom() * 100) / 100;
				int result = simulateHit(
					calcLaunchPower(triedPower),
					clubRange,
					super.angle - 0,
					terrain.pin.x,
					terrain.pin.y,
					targetDistance
				);

				// If the previous try was long and this one is short, the right power lies between
				// them, so the higher one is returned.
				if ((priorOutcome & 2) != 0 && (result & 1) != 0) {
					return guessPower + 1;
				}
				// If the previous try was short and this one is long, the current power is
				// returned.
				if ((priorOutcome & 1) != 0 && (result & 2) != 0) {
					return guessPower;
				}
				if ((result & 1) != 0) {
					guessPower++;
				}
				if ((result & 2) != 0) {
					guessPower--;
				}
				// Power is capped at 100 percent.
				if (guessPower >= 100) {
					return 100;
				}
				priorOutcome = result;
			}
			return guessPower;
		}

	/**
	 * Initializes AI movement state for turn evaluation.
	 */
	final void resetAiState() {
		targetSlot = -1;
		fallbackSlot = -1;
		fallbackPower = -1;
		aimAgain = true;
		powerLowered = false;
		trialPower = 100;
		aimIndex = -1;
		triesSinceAim = -1;
	}

	/**
	 * Tries the next aim point and adjusts the power; returns the power, or -1 if no choice yet.
	 */
	final int decideMove() {
		Terrain terrain = Game.getTerrain();
		state = 0;
		aimIndex++;
		triesSinceAim++;

		if (aimIndex < 5) {
			int aimX = Game.getTerrain().aimX[aimIndex];
			int aimY = Game.getTerrain().aimY[aimIndex];
			Shot shot = Terrain.currentShot;
			int deltaX = Math.abs(aimX - terrain.pin.x);
			int deltaY = Math.abs(aimY - terrain.pin.y);
			int distance = MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY) / 100;
			deltaX = Math.abs(terrain.pin.x - getX());
			deltaY = Math.abs(terrain.pin.y - getY());
			int currentDistance = MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY) / 100;

			// Returns -1 when this aim point is no nearer to terrain.pin than the unit
			// itself, so the caller asks again and the next aim point is tried.
			if (distance + 1 > currentDistance) {
				return -1;
			}
			// Picks the state by distance, testing the shortest reach first; each threshold is 70
			// percent of a randomly scaled reach. States 3 and 4 aim straight at terrain.pin
			// instead of the aim point.
			if (currentDistance < getScaledShotDistance(3, 7) * 7 / 10) {
				state = 3;
				aimX = terrain.pin.x;
				aimY = terrain.pin.y;
			} else if (currentDistance < getScaledShotDistance(4, 11) * 7 / 10) {
				state = 4;
				aimX = terrain.pin.x;
				aimY = terrain.pin.y;
			} else if (currentDistance < getScaledShotDistance(1, 11) * 7 / 10) {
				state = 1;
			}

			deltaX = aimX - getX();
			deltaY = aimY - getY();
			int targetDistance = MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY) / 100;

			// Aiming happens only when the previous call did not ask to retry; a retry keeps the
			// aim and adjusts trialPower.
			if (aimAgain) {
				triesSinceAim = 0;
				angleCorrection = 0;
				terrain.aimPoint.x = aimX;
				terrain.aimPoint.y = aimY;
				terrain.trail.setBasePoint(shot.getPosition());
				aimAt(terrain.aimPoint);
				terrain.trail.setHeading(super.angle - 0);
				powerLowered = false;
				trialPower = 100;
				// The loop keeps the last available slot that reaches targetDistance and its
				// required power; targetSlot keeps its old value if none reaches.
				for (int trySlot = 0; trySlot < 15; trySlot++) {
					int slotPower;
					if (clubAllowed[state * 15 + trySlot] != 0 && (slotPower = scaledPowerForDistance(targetDistance, trySlot)) >= 0) {
						targetSlot = trySlot;
						trialPower = slotPower;
					}
				}
			}

			aimAgain = true;
			if (targetSlot != -1) {
				int turnAngle = super.angle - 0;
				slot = targetSlot;
				int clubRange = Unit.clubRanges[state * 15 + targetSlot] & 0xFFFF;
				int simResult;
				if (((simResult = simulateShot(calcLaunchPower(trialPower * MathUtil.sqrt(terrain.nextRandom() * 100) / 100), clubRange, turnAngle, aimX, aimY, targetDistance)) & 2) != 0) {
					// Bit 128 (away from step 0) or bit 64 accepts the shot; if no aim has
					// happened since the last retry, the same step is tried once more.
					if ((simResult & 128) != 0 && aimIndex != 0 || (simResult & 64) != 0) {
						if (triesSinceAim == 0) {
							aimIndex--;
							aimAgain = false;
							return -1;
						}
						// Undoes the turn made by the last simulateShot before committing to this
						// angle.
						setAngle(super.angle - angleCorrection);
						terrain.trail.setHeading(super.angle - 0);
						terrain.trail.updateTip();
						slot = targetSlot;
						return trialPower;
					}
					// A long shot lowers the power by 5 and marks it lowered, so a later short
					// result does not raise it again.
					if (trialPower > 10) {
						trialPower -= 5;
						powerLowered = true;
						aimAgain = false;
						aimIndex--;
					}
				}
				if ((simResult & 1) != 0) {
					if (trialPower < 95 && !powerLowered) {
						// A short shot raises the power by 5 up to 95; the modulo has no effect
						// while trialPower stays below 95.
						trialPower = (trialPower + 5) % 100;
						aimAgain = false;
						aimIndex--;
					} else {
						if (currentDistance < 20) {
							state = 3;
						} else if (currentDistance < 30) {
							state = 4;
						} else if (currentDistance < 50) {
							state = 1;
						}
						// Drops to a lower slot with power 70 unless the state's floor slot (0,
						// 11, 7 or 11) is already reached.
						if (((state == 0 || state == 2) && targetSlot > 0) ||
							(state == 1 && targetSlot > 11) ||
							(state == 3 && targetSlot > 7) ||
							(state == 4 && targetSlot > 11)) {
							targetSlot--;
							trialPower = 70;
							aimAgain = false;
							aimIndex--;
							return -1;
						}
						if ((simResult & 128) != 0 && aimIndex != 0 || (simResult & 64) != 0 || aimIndex == 4) {
							if (triesSinceAim == 0) {
								aimIndex--;
								aimAgain = false;
								return -1;
							}
							setAngle(super.angle - angleCorrection);
							terrain.trail.setHeading(super.angle - 0);
							terrain.trail.updateTip();
							slot = targetSlot;
							return trialPower;
						}
					}
				}
			} else if (aimIndex == 4) {
				switch (state) {
				case 0:
					slot = 0;
					break;
				case 1:
				case 4:
					slot = 11;
					break;
				case 3:
					slot = 7;
					break;
				}
				return 100;
			}
			return -1;
		}
		// Once all five aim points are used, fallbackSlot and fallbackPower give the answer, aimed at
		// terrain.pin; while fallbackSlot is -1 the floor slot at full power is used.
		if (fallbackSlot == -1) {
			switch (state) {
			case 0:
				slot = 0;
				break;
			case 1:
			case 4:
				slot = 11;
				break;
			case 3:
				slot = 7;
				break;
			}
			return 100;
		}
		aimAt(terrain.pin);
		terrain.trail.setHeading(super.angle - 0);
		slot = fallbackSlot;
		return fallbackPower;
	}

		/**
		 * Simulates single projectile shot with given parameters.
		 * Returns 2 if it lands beyond the target distance, else 1, combined with outcome flags.
		 */
		final int simulateShot(int power, int clubRange, int angle, int targetX, int targetY, int targetDistance) {
			int bounceCount = 0;
			int[] flightStep = new int[1];
			Terrain terrain = Game.getTerrain();
			int result = 0;
			scratchShot.reset(0, 0, 0);
			Shot shot;
			(shot = scratchShot).copyFrom(Terrain.currentShot);
			shot.setEnvironment(terrain.wind, terrain.gravity);
			// A negative lieIndex launches from Terrain.upNormal, otherwise from the unit with
			// that index.
			if (shot.lieIndex < 0) {
				shot.launch(Terrain.upNormal, power, clubRange, angle, calcHitRate(power), 0, state);
			} else {
				shot.launch(terrain.normalAt(shot.lieIndex), power, clubRange, angle, calcHitRate(power), 0, state);
			}

			while (true) {
				int stepTime = 256;
				while (true) {
					shot.step(stepTime);
					flightStep[0] = 0;
					int elapsedTime = shot.isRolling() ? terrain.stepShot(shot, stepTime, flightStep) : terrain.stepStraight(shot, stepTime, flightStep);

					// A flight step of -10000 sets bit 4 and ends the simulation right away, with
					// bit 1 or 2 taken from the current position.
					if (flightStep[0] == -10000) {
						result |= 4;
					} else {
						// A flight step of -20000 sets bit 8 and ends the simulation the same way;
						// any other value lets the shot keep stepping.
						if (flightStep[0] != -20000) {
							stepTime -= elapsedTime;
							if (stepTime == 0) {
								// the shot has settled after more than 5 consecutive terrain hits
								if ((bounceCount = shot.isAtRest() ? bounceCount + 1 : 0) > 5) {
									angleCorrection = angleDelta(
										getX(), getY(), targetX, targetY,
										shot.getPosition().x, shot.getPosition().y
									);
									// Clamps the correction to at most 40 in either direction;
									// sign() returns -1 for zero, which is harmless here because a
									// zero delta never exceeds 40.
									angleCorrection = Math.abs(angleCorrection) > 40 ? sign(angleCorrection) * 40 : angleCorrection;
									// Turns the unit by the correction so the next aim attempt
									// starts from it; decideMove later subtracts angleCorrection to
									// undo this turn when it accepts the shot.
									setAngle(super.angle + angleCorrection);
									terrain.trail.setHeading(super.angle - 0);
									terrain.trail.updateTip();
									int deltaX = Math.abs(shot.getPosition().x - targetX);
									int deltaY = Math.abs(shot.getPosition().y - targetY);
									int shotDistance = MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY);

									switch (terrain.getKind(shot.lieIndex)) {
									case 0:
										result |= 128;
										break;
									case 3:
										result |= 16;
										break;
									case 4:
										result |= 64;
										break;
									case 5:
										result |= 32;
										break;
									}

									deltaX = Math.abs(shot.getPosition().x - getX());
									deltaY = Math.abs(shot.getPosition().y - getY());
									// Bit 2 means the shot came to rest farther from the unit than
									// targetDistance, bit 1 means it did not; both distances are
									// in units of 100.
									if (MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY) / 100 > targetDistance) {
										return result | 2;
									}
									return result | 1;
								}
								break;
							}
							// A partial step leaves time in stepTime, so the inner loop steps the
							// rest of the same 256 tick slice.
							continue;
						}
						result |= 8;
					}

					int dx = Math.abs(shot.getPosition().x - getX());
					int dy = Math.abs(shot.getPosition().y - getY());
					if (MathUtil.sqrt(dx * dx + dy * dy) / 100 > targetDistance) {
						result |= 2;
					} else {
						result |= 1;
					}
					return result;
				}
			}
		}

	/**
	 * Simulates shot and returns 2 if it lands beyond the target distance, else 1.
	 */
	final int simulateHit(int power, int clubRange, int angle, int targetX, int targetY, int targetDistance) {
		int bounceCount = 0;
		scratchCounter[0] = 0;
		Terrain terrain = Game.getTerrain();
		int result = 0;
		scratchShot.reset(0, 0, 0);
		Shot shot;
		(shot = scratchShot).copyFrom(Terrain.currentShot);
		shot.setEnvironment(terrain.wind, terrain.gravity);
		if (shot.lieIndex < 0) {
			shot.launch(Terrain.upNormal, power, clubRange, angle, calcHitRate(power), 0, state);
		} else {
			shot.launch(terrain.normalAt(shot.lieIndex), power, clubRange, angle, calcHitRate(power), 0, state);
		}

		while (true) {
			int stepTime = 256;
			while (true) {
				shot.step(stepTime);
				scratchCounter[0] = 0;
				// Unlike simulateShot, every step goes through stepShot, and the out value is
				// reset but never read.
				int elapsedTime = terrain.stepShot(shot, stepTime, scratchCounter);
				if ((stepTime -= elapsedTime) == 0) {
					break;
				}
			}

				if (!shot.isAtRest()) {
					bounceCount = 0;
				} else {
					bounceCount++;
				}
				if (bounceCount > 5) {
				break;
			}
		}

		int angleDifference = angleDelta(
			getX(), getY(), targetX, targetY,
			shot.getPosition().x, shot.getPosition().y
		);
		// Keeps the unit turned by the miss angle; simulateRange never turns it back.
		setAngle(super.angle + angleDifference);
		terrain.trail.setHeading(super.angle - 0);
		terrain.trail.updateTip();
		int deltaX = Math.abs(shot.getPosition().x - targetX);
		int deltaY = Math.abs(shot.getPosition().y - targetY);
		int shotDistance = MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY);
		byte qualityFlag = 0;
		deltaX = Math.abs(shot.getPosition().x - getX());
		deltaY = Math.abs(shot.getPosition().y - getY());
		// Unlike simulateShot, this distance is not divided by 100 before it is compared with
		// targetDistance.
		if (MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY) > targetDistance) {
			qualityFlag |= 2;
		} else {
			qualityFlag |= 1;
		}
		result = qualityFlag;
		return result;
	}

	/**
	 * Returns the angle from the origin to the first point minus the angle to the second point.
	 */
	static final int angleDelta(int originX, int originY, int targetX1, int targetY1, int targetX2, int targetY2) {
		return Terrain.atan2(targetY1 - originY, targetX1 - originX) - Terrain.atan2(targetY2 - originY, targetX2 - originX);
	}

	/**
	 * Returns hits minus the given value.
	 */
	final int toPar(int par) {
		return hits - par;
	}

	/**
	 * Maps the difference between hits and the given value to a bucket index (0 if hits is 1).
	 */
	final int getHoleResult(int par) {
		if (hits == 1) {
			return 0;
		}

		int diff;
		switch (diff = toPar(par)) {
		case -3:
			return 1;
		case -2:
			return 2;
		case -1:
			return 3;
		case 0:
			return 4;
		case 1:
			return 5;
		case 2:
			return 6;
		case 3:
			return 7;
		default:
			// A diff of 4 or more maps to 8 + diff - 4, which is 8 for diff 4; a diff below -3
			// gives an index below 8 that can be negative.
			return 8 + diff - 4;
		}
	}

	/**
	 * Returns a weight for the bucket index from getHoleResult.
	 */
	final int getWeight(int par) {
		switch (getHoleResult(par)) {
		case 0:
		case 1:
		case 2:
			return 1;
		case 3:
			return 2;
		default:
			return 8;
		}
	}

	private static int sign(int value) {
		if (value > 0) {
			return 1;
		}
		return -1;
	}

	/**
	 * Returns the shot distance of the first available slot.
	 */
	final int firstShotDistance() {
		for (int slot = 0; slot < 15; slot++) {
			if (isFreeSlot(slot)) {
				return shotDistances[state * 15 + slot];
			}
		}
		return 0;
	}

	/**
	 * Calculates and sets angle toward target position.
	 */
	final void aimAt(Point targetPoint) {
		Point point = Terrain.currentShot.getPosition();
		headingAngle = Terrain.atan2(targetPoint.y - point.y, targetPoint.x - point.x);
		// Heading is offset by 1024 in the angle units Terrain.atan2 uses.
		setAngle(headingAngle - 1024);
	}

	/**
	 * Renders this unit using the provided camera.
	 */
	final void render(Camera camera) {
		tmpPose.set(camera);
		tmpPose.multiply(this.pose);
		tmpPose.normalize();

		Transform transform;
		(transform = tmpPose.toTransform(tmpPose)).postMultiply(Game.transform);
		// The transform is built before the visibility check, so the pose update also runs for
		// units that are not drawn.
		if (!isVisible(tmpPose.m03, tmpPose.m13, tmpPose.m23)) {
			return;
		}
		renderer.render(this.node, transform);
	}
}
