import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu, loading and match-flow screens of the main game loop.
final class Game implements Runnable {

	/**
	 * Six-row menu in which rows 1, 3 and 5 cycle with left/right and the other rows are labels.
	 * Select is refused while row 5's entry is disabled.
	 */
	static final void updateTitleMenu(Graphics graphics) {
		if (phase == 1) {
			headerVisible = true;
			initialized = true;
			menuPhase = 0;
			headerText = decodeString(29);
			itemDisabled = new boolean[6];
			menuItems[0] = decodeString(12);
			menuEnabled[0] = false;
			itemDisabled[0] = false;
			menuItems[1] = new StringBuffer().append("< ").append(decodeString(100 + cursorRow)).append(" >").toString();
			menuEnabled[1] = true;
			itemDisabled[1] = false;
			menuItems[2] = decodeString(13);
			menuEnabled[2] = false;
			itemDisabled[2] = false;
			menuItems[3] = new StringBuffer().append("< ").append(decodeString(98 + subMode)).append(" >").toString();
			// cursorRow only cycles 0..1 here, but it can arrive as 2 from the other menu. In that
			// case row 3 cannot be changed.
			if (cursorRow == 2)
				menuEnabled[3] = false;
			else
				menuEnabled[3] = true;
			itemDisabled[3] = false;
			menuItems[4] = decodeString(19);
			menuEnabled[4] = false;
			itemDisabled[4] = false;
			menuItems[5] =
				new StringBuffer().append("< ").append(decodeString(240 + activeSlot)).append(" >").toString();
			menuEnabled[5] = true;
			// A row is disabled when unlocked[] holds true for its slot. The select branch checks
			// this flag.
			itemDisabled[5] = unlocked[activeSlot];
		}
		itemCount = 6;
		updateMenu(graphics, 6);
		drawFooter(graphics, decodeString(90), decodeString(88));
		if ((keyPressed & 16384) != 0) {
			switch (subState) {
				case 1:
					if (cursorRow < 1)
						cursorRow++;
					else
						cursorRow = 0;
					break;
				case 3:
					if (subMode < 1)
						subMode++;
					else
						subMode = 0;
					break;
				case 5:
					if (activeSlot < 4)
						activeSlot++;
					else
						activeSlot = 0;
			}
			// Clearing phase lets the phase 1 block rebuild the labels so the changed value shows.
			phase = 0;
			return;
		}
		if ((keyPressed & 4096) != 0) {
			switch (subState) {
				case 1:
					if (cursorRow > 0)
						cursorRow--;
					else
						cursorRow = 1;
					break;
				case 3:
					if (subMode > 0)
						subMode--;
					else
						subMode = 1;
					break;
				case 5:
					if (activeSlot > 0)
						activeSlot--;
					else
						activeSlot = 4;
			}
			phase = 0;
			return;
		}
		if ((keyPressed & 2105344) != 0) {
			if (itemDisabled[5]) {
				fadeCounter = 0;
				return;
			}
			nextState = 23;
			phase = 0;
			// extraStrokes is taken from choiceValues for the chosen slot, not from the options
			// menu.
			extraStrokes = choiceValues[activeSlot];
			if (!autoPlay)
				beginTransition();
			startGameplay();
			return;
		}
		if ((keyPressed & 20971520) != 0) {
			phase = 0;
			nextState = 18;
			initialized = false;
			subState = 1;
		}
	}

	// Match setup menu: left/right cycle the focused option, select starts the match.
	static final void updateOptionsMenu2(Graphics graphics) {
		if (phase == 0) {
			menuFocus = 2;
			cursorRow = 0;
		} else if (phase == 1) {
			headerVisible = false;
			initialized = true;
			menuPhase = 0;
			headerText = decodeString(11);
			itemDisabled = new boolean[10];
			menuItems[0] = decodeString(12);
			menuEnabled[0] = false;
			itemDisabled[0] = false;
			menuItems[1] = new StringBuffer().append("< ").append(decodeString(100 + cursorRow)).append(" >").toString();
			menuEnabled[1] = true;
			itemDisabled[1] = false;
			menuItems[2] = decodeString(13);
			menuEnabled[2] = false;
			itemDisabled[2] = false;
			menuItems[3] = new StringBuffer().append("< ").append(decodeString(98 + subMode)).append(" >").toString();
			menuEnabled[3] = true;
			itemDisabled[3] = false;
			menuItems[4] = decodeString(343);
			menuEnabled[4] = false;
			itemDisabled[4] = false;
			menuItems[5] =
				new StringBuffer().append("< ").append(decodeString(269 + extraStrokes)).append(" >").toString();
			menuEnabled[5] = true;
			itemDisabled[5] = false;
			menuItems[6] = new StringBuffer().append(decodeString(14)).append(" 1").toString();
			menuEnabled[6] = false;
			itemDisabled[6] = false;
			menuItems[7] = "< ";
			// Slot 5 stands for player and is only valid while player exists. Otherwise it falls
			// back to slot 0.
			if ((player == null) & (5 == slotIndex))
				slotIndex = 0;
			if (5 == slotIndex) {
				menuItems[7] = new StringBuffer().append(menuItems[7]).append(player.getName()).toString();
				itemDisabled[7] = false;
			} else {
				itemDisabled[7] = unlocked[slotIndex];
				menuItems[7] = new StringBuffer().append(menuItems[7]).append(decodeString(240 + slotIndex)).toString();
			}
			menuItems[7] = new StringBuffer().append(menuItems[7]).append(" >").toString();
			menuEnabled[7] = true;
			menuItems[8] = new StringBuffer().append("< ").append(decodeString(16 + menuFocus)).append(" >").toString();
			menuEnabled[8] = true;
			itemDisabled[8] = false;
			if (2 == menuFocus) {
				menuItems[9] = null;
				menuEnabled[9] = false;
			} else {
				itemDisabled[9] = unlocked[activeSlot];
				menuItems[9] =
					new StringBuffer().append("< ").append(decodeString(240 + activeSlot)).append(" >").toString();
				menuEnabled[9] = true;
			}
		}
		updateMenu(graphics, 10);
		drawFooter(graphics, decodeString(90), decodeString(88));
		if ((keyPressed & 16384) != 0) {
			switch (subState) {
				case 1:
					if (cursorRow < 2)
						cursorRow++;
					else
						cursorRow = 0;
					if (autoSelect) {
						if (cursorRow == 0)
							holeNumber = 1;
						else if (cursorRow == 1)
							holeNumber = 19;
					}
					break;
				case 3:
					if (subMode < 1)
						subMode++;
					else
						subMode = 0;
					break;
				case 5:
					// extraStrokes cycles 0..2. Adding 2 steps backwards without going negative: 0
					// becomes (0 + 2) % 3 = 2.
					extraStrokes = (extraStrokes + 1) % 3;
					break;
				case 7:
					int extraSlot;
					if (player == null)
						extraSlot = 0;
					else
						extraSlot = 1;
					// Slots run 0..4, and slot 5 is reachable only when player is set.
					if (slotIndex < 4 + extraSlot)
						slotIndex++;
					else
						slotIndex = 0;
					break;
				case 8:
					if (menuFocus < 2)
						menuFocus++;
					else
						menuFocus = 0;
					break;
				case 9:
					if (activeSlot < 4)
						activeSlot++;
					else
						activeSlot = 0;
					columnX = screenWidth - screenWidth / 3;
			}
			phase = 0;
			return;
		}
		if ((keyPressed & 4096) != 0) {
			switch (subState) {
				case 1:
					if (cursorRow > 0)
						cursorRow--;
					else
						cursorRow = 2;
					if (cursorRow == 0)
						holeNumber = 1;
					else if (cursorRow == 1)
						holeNumber = 19;
					break;
				case 3:
					if (subMode > 0)
						subMode--;
					else
						subMode = 1;
					break;
				case 5:
					extraStrokes = (extraStrokes + 2) % 3;
					break;
				case 7:
					int extraSlot;
					if (player == null)
						extraSlot = 0;
					else
						extraSlot = 1;
					if (slotIndex > 0)
						slotIndex--;
					else
						slotIndex = 4 + extraSlot;
					break;
				case 8:
					if (menuFocus > 0)
						menuFocus--;
					else
						menuFocus = 2;
					break;
				case 9:
					if (activeSlot > 0)
						activeSlot--;
					else
						activeSlot = 4;
					columnX = screenWidth - screenWidth / 3;
			}
			phase = 0;
			return;
		}
		if ((keyPressed & 2105344) != 0) {
			fadeCounter = 0;
			// Focus 2 is a single-player match in mode 0. Focus 1 and focus 0 are two-player modes
			// 1 and 2, which prepareModeEntry tells apart by whether the second player is manual.
			switch (menuFocus) {
				case 0:
					playerCount = 2;
					difficulty = 2;
					break;
				case 1:
					playerCount = 2;
					difficulty = 1;
					break;
				case 2:
					playerCount = 1;
					difficulty = 0;
			}
			// cursorRow 0 starts at level 0 and cursorRow 1 at level 18. cursorRow 2 keeps the
			// current level.
			if (cursorRow != 2) {
				if (cursorRow == 1)
					frameTick2 = 18;
				else
					frameTick2 = 0;
			}
			// Slot 5 is checked as slot 0, because unlocked[] is only indexed by course slots.
			if (!unlocked[5 != slotIndex ? slotIndex : 0] && (!unlocked[activeSlot]
					|| 2 == menuFocus || (0 == menuFocus && menuItems[9] != null))) {
				if (cursorRow == 2)
					nextState = 16;
				else
					nextState = 23;
				phase = 0;
				initialized = true;
				if (slotIndex != 5) {
					// A course slot becomes a Unit named by string 240 + slot, with 4 + slot ammo
					// and courseData[slot]. The same mapping is used in restoreGameState and
					// prepareModeEntry.
					editItem.setName(decodeString(240 + slotIndex));
					editItem.setAmmo(4 + slotIndex);
					editItem.setParams(courseData[slotIndex]);
					editItem.manual = true;
					editItem.initScores();
					players2[0] = editItem;
				} else
					players2[0] = player;
			}
			if ((nextState == 23) && !autoPlay)
				beginTransition();
			startGameplay();
			return;
		}
		if ((keyPressed & 20971520) != 0) {
			phase = 0;
			releaseResources();
			initialized = true;
		}
	}

	// Static text screen: the back key returns to returnState, select goes to gcState.
	static final void updateSplash(Graphics graphics) {
		if (phase == 1) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(backgroundImage, 0, 0, 20);
			font.setPalette(0);
			font.drawLine(graphics, line1Text, screenWidth / 2, 35, 17);
			font.drawLine(graphics, line2Text, screenWidth / 2, 50, 17);
			font.drawLine(graphics, line3Text, screenWidth / 2, 75, 17);
			drawFooter(graphics, decodeString(85), decodeString(86));
		}
		if ((keyPressed & 20971520) != 0) {
			phase = 0;
			nextState = returnState;
			return;
		}
		if ((keyPressed & 2105344) != 0) {
			phase = 0;
			// Collects garbage before the next state is entered.
			System.gc();
			nextState = gcState;
		}
	}

	// Fills each of the five rows of costTable with random -2..2 values, then nudges
	// single entries until the row total matches a target taken from mapRanges.
	static final void buildLevelLayout() {
		for (int row = 0; row < 5; row++) {
			int sum = 0;
			for (int col = 0; col < 18; col++) {
				// The roll is 0..99. chanceTable rows hold rising cut-offs, so each band between
				// cut-offs is the chance of one delta.
				int roll = Math.abs(random.nextInt() % 100);
				int delta;
				if (roll < chanceTable[difficulty3][0])
					delta = -2;
				else if (roll < chanceTable[difficulty3][1])
					delta = -1;
				else if (roll < chanceTable[difficulty3][2])
					delta = 0;
				else if (roll < chanceTable[difficulty3][3])
					delta = 1;
				else
					delta = 2;
				costTable[row][col] = delta;
				sum += delta;
			}
			gridRow[row] = -1;
			int target = randomRange(mapRanges[row][difficulty3][0],
										mapRanges[row][difficulty3][1]);
			if (sum < target) {
				for (int remaining = -sum + target; remaining > 0;) {
					int pick = Math.abs(random.nextInt() % 18);
					// Entries already at 2 are skipped, so each pass can leave the cap unbroken.
					if (costTable[row][pick] < 2) {
						costTable[row][pick]++;
						remaining--;
						sum++;
					}
				}
			}
			if (sum > target) {
				for (int remaining = sum - target; remaining > 0;) {
					int pick = Math.abs(random.nextInt() % 18);
					// Entries already at -2 are skipped so the floor holds.
					if (costTable[row][pick] > -2) {
						costTable[row][pick]--;
						remaining--;
					}
				}
			}
		}
	}

	// Copies the running match settings and player state into the saved fields and
	// stores them; some modes are stored with dirty cleared instead.
	static final void saveGameState(boolean fObj) {
		// When fObj is true, the state is saved to resume into state 33; otherwise it resumes into
		// state 25.
		dirty = true;
		if (fObj)
			resumeMode = 0;
		else {
			world.needsRedraw = false;
			// These matches are stored with dirty cleared and without copying the match fields:
			// mode 0 on cursorRow 2, mode 3, and mode 4 on its last level.
			if ((difficulty == 0 && cursorRow == 2)
					|| (difficulty == 3)
					|| ((difficulty == 4) && frameTick2 == 35)) {
				dirty = false;
				syncSave(true);
				return;
			}
			resumeMode = 1;
		}
		// Each saved field pairs with one restore in restoreGameState. Change both together.
		mode = difficulty;
		savedSfx = subMode;
		savedRow = cursorRow;
		lives = playerCount;
		ammo = frameTick2;
		savedMusic = extraStrokes;
		energy = slotIndex;
		// players2[1] is read even in one-player matches, so it must never be null here.
		paused2 = players2[1].manual;
		health = world.bonus;
		savedSlot = activeSlot;
		savedFlagB = players2[0].isAi;
		savedFlagC = players2[1].isAi;
		scoreRecords[0].x = Terrain.anchors[0].getAnchor().x;
		scoreRecords[0].y = Terrain.anchors[0].getAnchor().y;
		scoreRecords[0].z = Terrain.anchors[0].getAnchor().z;
		savedHits[0] = players2[0].getHits();
		savedPoints[0] = players2[0].moveCounts;
		// The second anchor is stored only for two players, but restoreGameState still reads
		// savedHits[1] in every case.
		if (playerCount > 1) {
			scoreRecords[1].x = Terrain.anchors[1].getAnchor().x;
			scoreRecords[1].y = Terrain.anchors[1].getAnchor().y;
			scoreRecords[1].z = Terrain.anchors[1].getAnchor().z;
			savedHits[1] = players2[1].getHits();
			savedPoints[1] = players2[1].moveCounts;
		}
		syncSave(true);
	}

	// Restores the match settings and player state kept by saveGameState, then
	// resumes into state 33 or 25.
	static final void restoreGameState(Graphics rsGfx) {
		difficulty = mode;
		subMode = savedSfx;
		cursorRow = savedRow;
		playerCount = lives;
		frameTick2 = ammo;
		extraStrokes = savedMusic;
		// energy holds the saved slotIndex. 5 means the own player.
		if (energy != 5) {
			editItem.setName(decodeString(240 + energy));
			editItem.setAmmo(4 + energy);
			editItem.setParams(courseData[energy]);
			editItem.manual = true;
			editItem.initScores();
			players2[0] = editItem;
		} else
			players2[0] = player;
		players2[1].manual = paused2;
		players2[1].setName(decodeString(240 + savedSlot));
		players2[1].setAmmo(4 + savedSlot);
		players2[1].setParams(courseData[savedSlot]);
		players2[1].initScores();
		players2[0].setHits(savedHits[0]);
		players2[1].setHits(savedHits[1]);
		players2[0].isAi = savedFlagB;
		players2[1].isAi = savedFlagC;
		players2[0].moveCounts = savedPoints[0];
		players2[1].moveCounts = savedPoints[1];
		phase = 0;
		initStep = 0;
		// resumeMode 0 comes from a save with fObj set.
		if (resumeMode == 0) {
			nextState = 33;
			return;
		}
		phase = 0;
		nextState = 25;
	}

	// Sets up the players for the chosen mode, then moves on to loading (state 5).
	static final void prepareModeEntry(Graphics g) {
		autoPlay = true;
		switch (difficulty) {
			case 0:
				playerCount = 1;
				if (cursorRow != 2) {
					if (cursorRow == 1)
						frameTick2 = 18;
					else
						frameTick2 = 0;
				}
				players2[0].pending = true;
				break;
			case 1:
				playerCount = 2;
				players2[1].manual = false;
				players2[1].setName(decodeString(240 + activeSlot));
				players2[1].setAmmo(4 + activeSlot);
				players2[1].setParams(courseData[activeSlot]);
				players2[1].initScores();
				if (cursorRow != 2) {
					if (cursorRow == 1)
						frameTick2 = 18;
					else
						frameTick2 = 0;
				}
				players2[0].pending = true;
				break;
			case 2:
				playerCount = 2;
				players2[1].manual = true;
				players2[1].setName(decodeString(240 + activeSlot));
				players2[1].setAmmo(4 + activeSlot);
				players2[1].setParams(courseData[activeSlot]);
				players2[1].initScores();
				if (cursorRow != 2) {
					if (cursorRow == 1)
						frameTick2 = 18;
					else
						frameTick2 = 0;
				}
				break;
			case 3:
				playerCount = 1;
				// Modes 3 and 4 always play as the own player (slot 5).
				slotIndex = 5;
				break;
			case 4:
				playerCount = 1;
				players2[0].pending = true;
				slotIndex = 5;
				// Mode 4 needs costTable filled before loading starts.
				buildLevelLayout();
				break;
			case 5:
				// Mode 5 restarts from level 0 with its counters cleared.
				extraStrokes = 0;
				frameTick2 = 0;
				bonusCounter = 0;
				playerCount = 1;
				holeNumber = 0;
				break;
		}
		phase = 0;
		initStep = 0;
		nextState = 5;
	}

	// Moves on to the next level once one is finished, or ends the match when the
	// last level of the chosen set is done.
	static final void updateGameplay(Graphics graphics) {
		switch (difficulty) {
			case 0:
			case 1:
			case 2:
				// Pending world events end the match at once and leave nothing to resume.
				if (world != null && world.pendingEvents != 0) {
					phase = 0;
					releaseResources();
					dirty = false;
					return;
				}
				// Each set has 18 levels. Levels 17 and 35 are the last of sets 0 and 1, and they
				// are checked before the increment.
				switch (cursorRow) {
					case 0:
						if (frameTick2 == 17) {
							phase = 0;
							releaseResources();
							dirty = false;
							return;
						}
						break;
					case 1:
						if (frameTick2 == 35) {
							phase = 0;
							releaseResources();
							dirty = false;
							return;
						}
						break;
					case 2:
						releaseResources();
						dirty = false;
						break;
				}
				frameTick2++;
				break;
			case 3:
				// Mode 3 goes to state 16 without loading another level.
				nextState = 16;
				return;
			case 4:
				// Mode 4 ends after level 36.
				if (frameTick2 == 36) {
					phase = 0;
					releaseResources();
					return;
				}
				frameTick2++;
				break;
		}
		phase = 0;
		initStep = 0;
		nextState = 5;
	}

	/**
	 * Runs one loading step per call while initStep is 0..9 (step 6 has no work). After that it
	 * draws the overlay on each call. The loading screen is redrawn every call, and the method
	 * always returns 0.
	 */
	static final int renderLoading(Graphics g, boolean b) {
		if (initStep <= 9) {
			switch (initStep++) {
				case 0:
					slotStates[1] = 2;
					cellTypes[1] = 0;
					cellCounts[1] = 0;
					buttonReady[1] = false;
					stopActivePlayer();
					stopMusic();
					activePlayer.texture = null;
					// The old world is disposed and dropped before the gc and the new Terrain in
					// step 1, so both never sit in memory together.
					if (world != null)
						world.dispose();
					world = null;
					System.gc();
					break;
				case 1:
					world = new Terrain(playerCount);
					break;
				case 2:
					// With autoSelect, a level that matches holeNumber moves holeNumber on.
					// Otherwise the level snaps back to just before holeNumber.
					if (autoSelect) {
						if (frameTick2 == holeNumber)
							holeNumber++;
						else
							frameTick2 = holeNumber - 1;
					}
					break;
				case 3: {
					Game.loadResource("/MiniMapImage", true);
					break;
				}
				case 4: {
					byte[] imageData = Game.readLevelBytes(frameTick2, false);
					Game.loadLevelAssets();
					GameContext.mapImage = Image.createImage(imageData, 0, imageData.length);
					break;
				}
				case 5:
					// mapCoords and spawnCoords hold one x,y pair per level. Level 3 reads entries
					// 6 and 7.
					GameContext.offsetX = GameContext.mapCoords[frameTick2 << 1] / 2.0F;
					GameContext.offsetY = GameContext.mapCoords[(frameTick2 << 1) + 1] / 2.0F;
					GameContext.mapWidth = GameContext.mapImage.getWidth();
					GameContext.mapHeight = GameContext.mapImage.getHeight();
					GameContext.mapX = screenWidth - GameContext.mapWidth;
					// Shift binds looser than minus, so this is (screenHeight - mapHeight) / 2.
					// For example, 320 - 200 gives 60, which centres the map vertically.
					GameContext.mapY = screenHeight - GameContext.mapHeight >> 1;
					GameContext.spawnX = GameContext.spawnCoords[frameTick2 << 1];
					GameContext.spawnY = GameContext.spawnCoords[(frameTick2 << 1) + 1];
					break;
				case 7: {
					// Levels are packed 18 per resource. For example, level 20 loads "/levels1"
					// and reads index 2 from it.
					Game.loadResource(new StringBuffer().append("/levels").append(frameTick2 / 18).toString(),
							false);
					int levelIndex;
					Terrain.levelData = Game.readLevelBytes(levelIndex = frameTick2 % 18, false);
					Game.loadLevelAssets();
					// The handle is cleared before loadLevel so a failed load does not leave the
					// previous level's handle.
					Terrain.levelHandle = 0;
					Terrain.levelHandle = world.loadLevel(Terrain.levelData, 0);
					System.gc();
					break;
				}
				case 8: {
					world.unloadLevel(Terrain.levelData, Terrain.levelHandle);
					Terrain.levelData = null;
					System.gc();
					break;
				}
				case 9:
					System.gc();
					break;
			}
		} else if (initStep > 9) {
			world.renderOverlay(g);
			System.gc();
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		int tileH = Terrain.tileImage.getHeight();
		int tileW = Terrain.tileImage.getWidth();

		g.setClip(0, 0, screenWidth, screenHeight);
		for (int y = 0; y < screenHeight; y += tileH) {
			for (int x = 0; x < screenWidth; x += tileW) {
				g.drawRegion(Terrain.tileImage, 0, 0, tileW, tileH, 0, x, y, 0);
			}
		}
		if (icon == null) {
			try {
				icon = Image.createImage("/loading.png");
			} catch (IOException ignored) {
			}
		}
		int iconH = icon.getHeight();
		int iconW = icon.getWidth();
		g.setColor(0);
		g.fillRect(0, screenHeight / 4 - 8, screenWidth, 8);
		g.fillRect(0, screenHeight / 4 + iconH, screenWidth, 8);
		g.drawImage(icon, (screenWidth - iconW) / 2, screenHeight / 4, 0);
		font.setPalette(11);
		font.drawLine(g, Game.decodeString(350), screenWidth / 2, screenHeight / 4 + iconH + 16, 17);
		Game.drawStatusBar(1, g, screenWidth >> 1, screenHeight - 42);
		g.setColor(-15044860);
		// Same precedence as the map offset: the bars are placed around the status bar drawn at
		// screenHeight - 42.
		g.fillRect(0, screenHeight - 42 - (barHeight >> 1) + barPadding, screenWidth, barPadding);
		g.fillRect(0, screenHeight - 42 + (barHeight >> 1) - (barPadding << 1), screenWidth,
				barPadding);
		// buttonReady[1] is cleared in step 0, so this exit opens only after something sets it
		// again. The icon is dropped so it can be collected.
		if (buttonReady[1] && Terrain.labelOffset <= 0) {
			phase = 0;
			nextState = 3;
			icon = null;
			world.drawTerrain(g, b);
		}
		return 0;
	}

	/**
	 * Advances and draws one frame. Update time covers update() plus step(), and render time
	 * covers render() plus the timing bar. Returns step()'s result.
	 */
	static final int renderFrame(Graphics graphics) {
		updateMillis = System.currentTimeMillis();
		world.update();
		int result = world.step();
		updateMillis = System.currentTimeMillis() - updateMillis;
		renderMillis = System.currentTimeMillis();
		world.render(graphics);
		if (Terrain.transitionTimer <= 0) {
			graphics.setClip(0, screenHeight - TimingBar.panelHeight, screenWidth, TimingBar.panelHeight);
			// frameInfo holds four ints per frame. Negating entries 1 and 2 of the lane's first
			// frame offsets the sequence against the panel's left edge and a point 6 pixels above
			// the screen bottom.
			spriteSheet.drawSequence(graphics, TimingBar.lane, -spriteSheet.frameInfo[(spriteSheet.frameStart[TimingBar.lane] << 2) + 1], -spriteSheet.frameInfo[(spriteSheet.frameStart[TimingBar.lane] << 2) + 2] + screenHeight - 6, 4, 0, 0);
		}
		renderMillis = System.currentTimeMillis() - renderMillis;
		if (Terrain.showDebug) {
			graphics.setColor(16777215);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawString(new StringBuffer().append("FPS: ").append(fps).toString(), screenWidth >> 1, 40, 0);
			graphics.drawString(new StringBuffer().append("Free mem: ").append(Runtime.getRuntime().freeMemory() / 1024L).append("K").append(" / ").append(Runtime.getRuntime().totalMemory() / 1024L).append("K").toString(), screenWidth >> 2, 15, 0);
			graphics.drawString(new StringBuffer().append("update: ").append(updateMillis).toString(), screenWidth >> 1, 85, 0);
			graphics.drawString(new StringBuffer().append("render: ").append(renderMillis).toString(), screenWidth >> 1, 100, 0);
		}
		return result;
	}

	static boolean[] featureFlags = {false, false, false, false};
	static short[] counters = {2, 0, 0, 0};
	static String[] deviceModels = {"6234#", "E50##", "N70##", "N72##", "N90##", "N93##"};

	static final int[] choiceValues;

	static final int[][] courseData;

	static final int[][][] mapRanges;

	static final int[][] chanceTable;

	static SpriteFont spriteSheet;

	static int nextState;

	// Index of the level being played.
	static int frameTick2;
	static int holeNumber;
	static boolean autoSelect;
	static int initStep;
	static int playerCount;
	static Unit[] players2;

	static Unit player;

	static Unit editItem;

	static Unit activePlayer;

	// Level being played; rebuilt on each load.
	private static Terrain world;

	static boolean autoPlay;

	// ---- Menu/session state ---------------------------------------------
	private static int menuFocus;
	static int difficulty;
	static int subMode;

	static int cursorRow;
	static int extraStrokes;
	static int bonusCounter;

	static boolean[] unlocked;
	static byte menuPhase;
	static int subState;

	static int activeSlot;
	static String headerText;
	static String[] menuItems;
	static boolean[] menuEnabled;
	public static int itemCount;
	static boolean[] itemDisabled;

	static SpriteFont font;
	static SpriteFont altFont;
	static Image backgroundImage;
	static int[] indexTable;
	private static boolean headerVisible;
	private static int fadeCounter;
	private static int columnX;
	private static boolean initialized;

	static String infoText;
	static String statusText;

	private static int slotIndex;

	// ---- Saved match state (see saveGameState) ---------------------------
	public static boolean dirty;
	public static int resumeMode;
	public static int mode;
	public static int savedSfx;
	public static int savedRow;
	public static int lives;
	public static int energy;
	public static boolean paused2;
	public static int savedSlot;
	public static boolean savedFlagB;
	public static boolean savedFlagC;
	public static int ammo;
	public static int savedMusic;
	public static int health;
	public static Vector3[] scoreRecords;
	public static int[][] savedPoints;
	public static int[] savedHits;

	static int screenWidth;
	static int screenHeight;

	// ---- Shared splash text (see updateSplash) --------------------------
	static String line1Text;
	static String line2Text;
	static String line3Text;
	static int returnState;
	static int gcState;
	static int[][] costTable;
	static int[] gridRow;
	static int difficulty3;
	static Random random;
	static Image icon;
	static int phase;
	static long fps;
	static long updateMillis;
	static long renderMillis;

	static int keyPressed;
	static int[] cellTypes;
	static int[] cellCounts;
	static int[] slotStates;
	static boolean[] buttonReady;

	static int barHeight;
	static int barPadding;
}
