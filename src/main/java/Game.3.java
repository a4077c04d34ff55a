import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Object3D;

final class Game implements Runnable {
    static String userName;
    static boolean[] stateFlags = {false, false, false, false};
    static short[] helpMax = {2, 0, 0, 0};
    static final int[][] TERRAIN_ORDER;
    static final int[] UPGRADE_COSTS;
    static final int[] CATEGORY_SIZES;
    static SpriteFont spriteSheet;
    static int pendingScreen2;
    static int nextState;
    static int frameTick2;
    static int holeNumber;
    static boolean autoSelect;
    static int playerCount;
    static Unit[] players2;
    static Unit player;
    static Unit editItem;
    static Unit activePlayer;
    private static Terrain world;
    static boolean musicEnabled;
    static boolean sfxEnabled;
    static boolean autoPlay;
    static int difficulty2;
    static int difficulty;
    static int subMode;
    static int cursorRow;
    static int extraStrokes;
    static boolean[] unlocked;
    static byte menuPhase;
    static int subState;
    static byte defaultIndex;
    static int activeSlot;
    static String headerText;
    static String[] menuItems;
    static boolean[] menuEnabled;
    public static int itemCount;
    static Image backgroundImage;
    static int[] barPixels;
    static int[] fadeAlpha;
    static int[] buffer;
    public static boolean continueAvailable;
    public static int[] bufferPixels;
    static Random random3;
    static int screenWidth;
    static int screenHeight;
    static SpriteFont font;
    static SpriteFont menuFont;
    static Image logo;
    private static boolean isTopMenu;
    static int barHeight3;
    private static int fadeCounter;
    static int menuCount;
    /**
     * Pending upgrade steps per shop row, not yet applied to the player.
     */
    private static int[] scores;
    private static int scoreTotal;
    public static int headerY;
    public static int buttonSpacing;
    public static int rowPadding;
    public static int labelPadding;
    public static int marginY;
    public static int menuTop;
    public static int labelOffset;
    static String priceText;
    /**
     * Current x of the scrolling ticker text.
     */
    private static int columnX;
    static int bannerOffset;
    static int bannerTop;
    private static int pageIndex;
    public static int bottomMargin;
    static int currentItem;
    static int holeCounter;
    static String infoText;
    static int frameDelay;
    private static int animPhase;
    private static int breakIndex;
    private static int menuFocus;
    private static int levelIndex;
    static int gcState;
    static int phase;
    static int keyPressed;
    private static int courseIndex;
    private static int animFrame;
    private static int subState3;
    static char[] letterBuffer;
    static String initials;
    static int nameLength;
    static boolean nameConfirmed;
    private static boolean initialized;
    static boolean exitRequested;
    static boolean pauseRequested;
    static int pendingScreen;

    /**
     * Main menu. Rows and texts are set up only when phase is 1. The selected row in subState
     * decides which state comes next through nextState and pendingScreen2.
     */
    static final void updateMainMenu(Graphics graphics) {
        if (phase == 1) {
            logo = null;
            initialized = false;
            isTopMenu = true;
            pendingScreen2 = -1;
            menuPhase = 0;
            headerText = getString(3);
            for (int i = 0; i < menuCount; i++) {
                menuEnabled[i] = true;
            }
            menuItems[0] = getString(4);
            menuItems[1] = getString(5);
            menuItems[2] = getString(6);
            menuItems[3] = getString(7);
            menuItems[4] = getString(8);
            menuItems[6] = getString(9);
            menuItems[5] = getString(385);
            menuItems[7] = getString(55);
            menuItems[8] = getString(10);
            if (autoSelect) {
                menuItems[menuCount - 1] = getString(366);
                menuEnabled[menuCount - 1] = true;
            }
            menuEnabled[0] = continueAvailable;
            // With nothing to continue, row 0 is blanked and disabled. If the cursor was on it,
            // the cursor moves to row 1.
            if (!continueAvailable) {
                menuItems[0] = "";
                if (subState == 0) {
                    subState = 1;
                }
            }
        }
        drawMenu(graphics, menuCount);
        drawSoftkeys(graphics, getString(90), null);
        // The first exit request does not quit. It sets autoSelect and restarts the menu, so the
        // phase 1 setup replaces the last item with string 366 and enables it.
        if (exitRequested && !autoSelect) {
            phase = 0;
            autoSelect = true;
            return;
        }
        if ((keyPressed & 0x1000000) != 0) {
            phase = 0;
            // The current state is kept in pendingScreen2 so screen 36 can return to it. Case 8
            // and the pause menu's back bit follow the same pattern.
            pendingScreen2 = nextState;
            nextState = 36;
            return;
        }
        if ((keyPressed & 0x202000) != 0) {
            playFeedback(0, 1, 100, 1);
            // The chosen row is remembered, and the pause menu reopens on it, since its setup
            // copies defaultIndex into subState.
            defaultIndex = (byte) subState;
            switch (subState) {
                case 0:
                    resumeGame(graphics);
                    return;
                case 1:
                    {
                        levelIndex = 0;
                        phase = 0;
                        pendingScreen2 = 6;
                        difficulty = 1;
                        subMode = 1;
                        // pick one of the two courses at random
                        if ((random3.nextInt() & 1) == 1) {
                            // cursorRow picks the course, and holeNumber starts at its first hole:
                            // 1 for course 0 and 19 for course 1. These match the 1-18 and 19-36
                            // ranges of the level select. frameTick2 starts at the same hole
                            // number.
                            cursorRow = 0;
                            holeNumber = 1;
                            frameTick2 = 1;
                        } else {
                            cursorRow = 1;
                            holeNumber = 19;
                            frameTick2 = 19;
                        }
                        nextState = 23;
                        prepareCourse();
                        if (player == null) {
                            players2[0] = editItem;
                            editItem.setName(getString(240));
                            editItem.setType(4);
                            editItem.setStats(TERRAIN_ORDER[0]);
                            editItem.usesDefaults = true;
                            editItem.applyStats();
                        } else {
                            players2[0] = player;
                        }
                        activeSlot = 0;
                        // activeSlot takes the slot of the first unlocked entry among 1 to 4. If
                        // there is no player and no entry is found, slot 1 is used rather than 0.
                        for (int i = 1; i < 5; i++) {
                            if (unlocked[i]) {
                                activeSlot = getSlotIndex(0, i - 1);
                                break;
                            }
                        }
                        if (player == null && activeSlot == 0) {
                            activeSlot = 1;
                        }
                        // When autoPlay is set the round is not started here. The handler only
                        // leaves nextState at 23.
                        if (!autoPlay) {
                            beginRound();
                            return;
                        }
                        break;
                    }
                case 2:
                    phase = 0;
                    pendingScreen2 = 6;
                    nextState = 29;
                    cursorRow = 0;
                    subMode = 1;
                    extraStrokes = 0;
                    levelIndex = player == null ? 0 : 5;
                    menuFocus = 1;
                    activeSlot = 0;
                    if (unlocked[activeSlot]) {
                        activeSlot = 0;
                    }
                    subState = 1;
                    return;
                case 3:
                    phase = 0;
                    // Without a saved player, name entry (state 26) starts with the single letter
                    // A. gcState keeps 18, the state an existing player goes to directly.
                    if (player == null) {
                        nameLength = 1;
                        nameConfirmed = false;
                        initials = "A";
                        letterBuffer[0] = 'A';
                        animFrame = 0;
                        courseIndex = 0;
                        activePlayer.prepare(10);
                        nextState = 26;
                        activePlayer.setType(courseIndex + 1);
                        activePlayer.loadAssets();
                        System.gc();
                        subState3 = 0;
                        gcState = 18;
                        subState = 0;
                        return;
                    }
                    player.loadAssets();
                    System.gc();
                    nextState = 18;
                    subState = 0;
                    return;
                case 4:
                    difficulty = 5;
                    enterMode();
                    return;
                case 5:
                    if (pauseRequested) {
                        return;
                    }
                    phase = -1;
                    pendingScreen2 = nextState;
                    stopSound();
                    quitGame();
                    break;
                case 6:
                    phase = 0;
                    // pendingScreen2 6 marks the main menu as the caller. The options screen tests
                    // for 14 to detect the pause menu.
                    pendingScreen2 = 6;
                    nextState = 10;
                    subState = 1;
                    return;
                case 7:
                    phase = 0;
                    pendingScreen2 = 6;
                    nextState = 12;
                    return;
                case 8:
                    phase = 0;
                    pendingScreen2 = nextState;
                    nextState = 36;
                    return;
                case 9:
                    phase = 0;
                    pendingScreen2 = 6;
                    nextState = 37;
                    subState = 1;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Pause menu. It restores the last chosen row, and it also hosts a hole score cheat and shows
     * any forced award.
     */
    static final void updatePauseMenu(Graphics graphics) {
        if (phase == 1) {
            isTopMenu = true;
            initialized = false;
            pendingScreen2 = -1;
            menuPhase = 0;
            subState = defaultIndex;
            headerText = getString(46);
            for (int i = 0; i < 6; i++) {
                menuEnabled[i] = true;
            }
            menuItems[0] = getString(47);
            menuItems[1] = getString(48);
            menuItems[2] = getString(49);
            menuItems[3] = getString(50);
            menuItems[4] = getString(55);
            menuItems[5] = getString(51);
            // && binds before ||, so item 3 is disabled for difficulty 3, difficulty 5, or
            // difficulty 0 together with cursorRow 2.
            if (difficulty == 0 && cursorRow == 2 || difficulty == 3 || difficulty == 5) {
                menuEnabled[3] = false;
            }
        }
        itemCount = 6;
        // with the cheat on, a digit key enters the hole score for the player whose score is still open
        if (world.cheatEnabled && (world.player1Score == 0 || world.mode == 2 && world.player2Score == 0)) {
            int score = 0;
            // Digit bits map to scores: 0x200 gives 1, each next bit up to 0x20000 adds one (9),
            // and 0x100 gives 10. Player 1's score is filled first, player 2's only after player 1
            // has one.
            if ((keyPressed & 0x100) != 0) {
                score = 10;
            } else if ((keyPressed & 0x20000) != 0) {
                score = 9;
            } else if ((keyPressed & 0x10000) != 0) {
                score = 8;
            } else if ((keyPressed & 0x8000) != 0) {
                score = 7;
            } else if ((keyPressed & 0x4000) != 0) {
                score = 6;
            } else if ((keyPressed & 0x2000) != 0) {
                score = 5;
            } else if ((keyPressed & 0x1000) != 0) {
                score = 4;
            } else if ((keyPressed & 0x800) != 0) {
                score = 3;
            } else if ((keyPressed & 0x400) != 0) {
                score = 2;
            } else if ((keyPressed & 0x200) != 0) {
                score = 1;
            }
            if (score != 0) {
                if (world.player1Score == 0) {
                    world.player1Score = score;
                } else {
                    world.player2Score = score;
                }
                // Clearing the keys matters because several digit bits overlap the menu masks
                // below, for example 0x2000 is part of 0x202000. Without this, entering a 5 would
                // also select the highlighted pause menu row.
                keyPressed = 0;
            }
        }
        if ((keyPressed & 0x80000) != 0) {
            world.cheatEnabled = false;
            keyPressed = 0;
        }
        drawMenu(graphics, 6);
        drawSoftkeys(graphics, getString(90), null);
        if (world.cheatEnabled) {
            drawText(graphics, 16777215, 0, "Complete hole cheat", 5, screenHeight - 60, 36);
            if (world.player1Score == 0) {
                if (phase % 3 == 0) {
                    drawText(graphics, 16777215, 0, "Player 1 score: ", 5, screenHeight - 45, 36);
                }
            } else {
                drawText(graphics, 16777215, 0,
                        new StringBuffer().append("Player 1 score: ").append(world.player1Score).toString(), 5,
                        screenHeight - 45, 36);
                if (playerCount == 2) {
                    if (world.player2Score == 0) {
                        if (phase % 3 != 0) {
                            drawText(graphics, 16777215, 0, "Player 2 score: ", 5, screenHeight - 30, 36);
                        }
                    } else {
                        drawText(graphics, 16777215, 0,
                                new StringBuffer().append("Player 2 score: ").append(world.player2Score).toString(), 5,
                                screenHeight - 30, 36);
                    }
                }
            }
        }
        int award;
        // The search stops at the first set flag, so only one forced award is shown even when
        // several are set. A result of 5 means none is set, and nothing is drawn.
        for (award = 0; award < 5 && !world.forcedAwards[award]; award++) {}
        switch (award) {
            case 0:
                drawText(graphics, 16777215, 0, "POWER HITTER Forced", 5, screenHeight - 90, 36);
                break;
            case 1:
                drawText(graphics, 16777215, 0, "LONG PUTT Forced", 5, screenHeight - 90, 36);
                break;
            case 2:
                drawText(graphics, 16777215, 0, "CHIP IN Forced", 5, screenHeight - 90, 36);
                break;
            case 3:
                drawText(graphics, 16777215, 0, "HAZARD SAVE Forced", 5, screenHeight - 90, 36);
                break;
            case 4:
                drawText(graphics, 16777215, 0, "EAGLE CHASER Forced", 5, screenHeight - 90, 36);
                break;
            default:
                break;
        }
        if ((keyPressed & 0x1000000) != 0) {
            phase = 0;
            resumeFromPause();
            activePlayer.loadAssets();
            subState = defaultIndex;
            return;
        }
        if ((keyPressed & 0x202000) != 0) {
            playFeedback(0, 1, 100, 1);
            defaultIndex = (byte) subState;
            switch (subState) {
                case 0:
                    {
                        nextState = 3;
                        // Before play resumes, the clock values are copied into the saved fields
                        // and the model is posed at the current time. Flag 0x100 in the settings
                        // re-arms the terrain bonus.
                        if ((getWorld().settings.flags & 0x100) != 0) {
                            Terrain.bonusActive = true;
                        }
                        GameClock.savedTick = GameClock.tick;
                        GameClock.savedDelta = GameClock.delta;
                        GameClock.savedTime = GameClock.time;
                        ((Object3D) world.model.root).animate(GameClock.time);
                        // A negative pendingScreen means no track is restarted.
                        if (pendingScreen >= 0) {
                            playTrack(pendingScreen, 1, 100);
                        }
                        return;
                    }
                case 1:
                    phase = 0;
                    pendingScreen2 = nextState;
                    nextState = 38;
                    return;
                case 2:
                    phase = 0;
                    pendingScreen2 = 14;
                    nextState = 10;
                    subState = 1;
                    return;
                case 3:
                    phase = 0;
                    pendingScreen2 = 14;
                    nextState = 15;
                    // Splits frameTick2 into two halves of 18. For example, 5 and 23 give 0, and
                    // 12 and 30 give 1.
                    animPhase = frameTick2 % 18 < 9 ? 0 : 1;
                    return;
                case 4:
                    phase = 0;
                    pendingScreen2 = 14;
                    nextState = 12;
                    return;
                case 5:
                    phase = 0;
                    pendingScreen2 = nextState;
                    nextState = 36;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Level select for the game club. Row 1 toggles between the two courses, and row 3 steps the
     * hole within the current course's range.
     */
    static final void updateLevelSelect(Graphics graphics) {
        if (phase == 1) {
            isTopMenu = false;
            menuPhase = 0;
            headerText = "chose a level to enter";
            menuItems[0] = "game club";
            menuEnabled[0] = false;
            menuItems[1] = new StringBuffer().append("< ").append(getString(100 + cursorRow)).append(" >").toString();
            menuEnabled[1] = true;
            menuItems[2] = "level";
            menuEnabled[2] = false;
            menuItems[3] = new StringBuffer().append(holeNumber).append("").toString();
            menuEnabled[3] = true;
        }
        itemCount = 4;
        drawMenu(graphics, 4);
        drawSoftkeys(graphics, getString(90), getString(88));
        // 0x7000 covers 0x1000 and 0x4000 for stepping and also 0x2000, which is one of the
        // confirm bits. A 0x2000 press is consumed here and returns before the confirm check
        // below.
        if ((keyPressed & 0x7000) != 0) {
            switch (subState) {
                case 1:
                    if (cursorRow < 1) {
                        cursorRow++;
                    } else {
                        cursorRow = 0;
                    }
                    // With autoSelect on, switching course also moves the hole to that course's
                    // first hole.
                    if (autoSelect) {
                        if (cursorRow == 0) {
                            holeNumber = 1;
                            break;
                        }
                        if (cursorRow == 1) {
                            holeNumber = 19;
                        }
                    }
                    break;
                case 3:
                    // holes 1-18 and 19-36 each wrap around
                    if (cursorRow == 0) {
                        if ((keyPressed & 0x1000) != 0) {
                            holeNumber = holeNumber <= 1 ? 18 : holeNumber - 1;
                            break;
                        }
                        if ((keyPressed & 0x4000) != 0) {
                            holeNumber = holeNumber >= 18 ? 1 : holeNumber + 1;
                        }
                        break;
                    }
                    if (cursorRow == 1) {
                        if ((keyPressed & 0x1000) != 0) {
                            holeNumber = holeNumber <= 19 ? 36 : holeNumber - 1;
                            break;
                        }
                        if ((keyPressed & 0x4000) != 0) {
                            holeNumber = holeNumber >= 36 ? 19 : holeNumber + 1;
                        }
                    }
                    break;
                default:
                    break;
            }
            phase = 0;
            return;
        }
        if ((keyPressed & 0x202000) != 0) {
            subMode = 1;
            difficulty = 0;
            // levelIndex 5 looks up unlocked[0] and any other value looks up its own entry. When
            // menuFocus is 2, the activeSlot entry is not checked.
            if (!unlocked[5 != levelIndex ? levelIndex : 0] && (!unlocked[activeSlot] || 2 == menuFocus)) {
                if (cursorRow == 2) {
                    nextState = 16;
                } else {
                    nextState = 23;
                    prepareCourse();
                }
                phase = 0;
                initialized = true;
                // Values 0 to 4 set up editItem as a preset character, with name string
                // 240+levelIndex, type 4+levelIndex and stats TERRAIN_ORDER[levelIndex]. Value 5
                // uses the saved player.
                if (levelIndex != 5) {
                    editItem.setName(getString(240 + levelIndex));
                    editItem.setType(4 + levelIndex);
                    editItem.setStats(TERRAIN_ORDER[levelIndex]);
                    editItem.usesDefaults = true;
                    editItem.applyStats();
                    players2[0] = editItem;
                    return;
                }
                players2[0] = player;
            }
        }
    }

    /**
     * Options screen. Rows 1 and 3 toggle music and sound. Rows 4 to 7 exist only when it is not
     * opened from the pause menu.
     */
    static final void updateOptions(Graphics graphics) {
        // opened from the pause menu only the first four rows are shown
        boolean fromPause = pendingScreen2 == 14;
        int count = fromPause ? 4 : 8;
        if (phase == 1) {
            isTopMenu = false;
            menuPhase = 0;
            headerText = getString(9);
            menuItems[0] = getString(52);
            menuEnabled[0] = false;
            menuItems[1] = new StringBuffer().append("< ").append(musicEnabled ? getString(57) : getString(58)).append(" >").toString();
            menuEnabled[1] = true;
            menuItems[2] = getString(53);
            menuEnabled[2] = false;
            menuItems[3] = new StringBuffer().append("< ").append(sfxEnabled ? getString(57) : getString(58)).append(" >").toString();
            menuEnabled[3] = true;
            if (!fromPause) {
                menuItems[4] = getString(56);
                menuEnabled[4] = false;
                menuItems[5] = new StringBuffer().append("< ").append(getString(60 + difficulty2)).append(" >").toString();
                menuEnabled[5] = pendingScreen2 != 14;
                menuItems[6] = getString(263);
                menuEnabled[6] = player != null;
                menuItems[7] = getString(353);
                menuEnabled[7] = true;
            }
        }
        itemCount = count;
        drawMenu(graphics, count);
        drawSoftkeys(graphics, getString(90), getString(88));
        // 0x206000 includes a confirm bit and 0x4000. On row 5 these step difficulty2 up and
        // return before the switch below. The (x+7)%7 form for the decrement keeps the value in
        // 0..6, so 0 steps to 6.
        if ((keyPressed & 0x206000) != 0 && subState == 5 && !fromPause) {
            difficulty2++;
            difficulty2 %= 7;
            phase = 0;
            // Row labels come from getString with difficulty2 in the index, so the texts are
            // reloaded and the menu rebuilt after every change.
            reloadTexts();
            return;
        }
        if ((keyPressed & 0x1000) != 0 && subState == 5 && !fromPause && pendingScreen2 != 14) {
            difficulty2--;
            difficulty2 = (difficulty2 + 7) % 7;
            phase = 0;
            reloadTexts();
            return;
        }
        if ((keyPressed & 0x207000) != 0) {
            switch (subState) {
                case 1:
                    musicEnabled = !musicEnabled;
                    break;
                case 3:
                    sfxEnabled = !sfxEnabled;
                    if (sfxEnabled && !fromPause) {
                        playTrack(2, 1, 100);
                        break;
                    }
                    stopSound();
                    break;
                case 4:
                    if (!fromPause && (keyPressed & 0x202000) != 0) {
                        phase = 0;
                        nextState = 32;
                    }
                    break;
                case 5:
                    if ((keyPressed & 0x202000) != 0) {
                        phase = 0;
                        nextState = 12;
                    }
                    break;
                case 6:
                    if ((keyPressed & 0x202000) != 0) {
                        phase = 0;
                        nextState = 32;
                    }
                    break;
                case 7:
                    // The current state is kept for the return, and the row is kept in
                    // defaultIndex.
                    pendingScreen2 = nextState;
                    nextState = 13;
                    defaultIndex = (byte) subState;
                    currentItem = -1;
                    holeCounter = 0;
                    break;
                default:
                    break;
            }
            if (musicEnabled && (sfxEnabled && fromPause || subState == 1)) {
                playFeedback(0, 1, 100, 1);
            }
            phase = 0;
        }
    }

    /**
     * Shop page 1 of 4. subState 0 is the title row, and values 1 to 4 are stat rows 0 to 3.
     * scores holds the pending steps per row until they are applied, and scoreTotal holds their
     * combined cost.
     */
    static final void updateShop(Graphics graphics) {
        try {
            if (phase == 1) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backgroundImage, 0, 0, 20);
                String title = new StringBuffer().append("< ").append(getString(33).toUpperCase()).append(" >").toString();
                int color;
                if (subState == 0) {
                    color = 15173139;
                } else {
                    color = 16777215;
                }
                drawText(graphics, color, 0, title, 10, 5, 20);
                menuFont.drawPicture(graphics, player.getPortrait(), 30, headerY, 20);
                int row = 0;
                int y = buttonSpacing;
                while (row < 4) {
                    drawPixels(graphics, barPixels, 0, screenWidth, 0, y, screenWidth, barHeight3 + 1, true);
                    drawText(graphics, 16711680, 0, getString(35 + row), 5, y - labelOffset, 20);
                    // Levels cap at 4, so UPGRADE_COSTS is only indexed with 0 to 3.
                    if (player.upgradeLevels[row] + scores[row] < 4) {
                        if (difficulty2 == 0) {
                            // difficulty2 values 0, 4 and 6 put the dollar sign before the amount;
                            // all other values put it after.
                            priceText = new StringBuffer().append("$").append(Terrain.formatNumber(UPGRADE_COSTS[player.upgradeLevels[row] + scores[row]])).toString();
                        } else if (difficulty2 != 4 && difficulty2 != 6) {
                            priceText = new StringBuffer().append(Terrain.formatNumber(UPGRADE_COSTS[player.upgradeLevels[row] + scores[row]])).append("$").toString();
                        } else {
                            priceText = new StringBuffer().append("$").append(Terrain.formatNumber(UPGRADE_COSTS[player.upgradeLevels[row] + scores[row]])).toString();
                        }
                        drawText(graphics, 16766071, 0, priceText, menuTop, y - 0, 20);
                    }
                    int levelY = y + labelPadding;
                    drawPixels(graphics, barPixels, 0, screenWidth, 0, levelY, screenWidth, barHeight3 + 1, true);
                    if (subState == row + 1) {
                        spriteSheet.drawFrame(graphics, 41, 3, levelY + 3, 0, 0, 0);
                    }
                    if (scores[row] != 0) {
                        drawText(graphics, 16766071, 0, "-", 40, levelY - 0, 20);
                    }
                    // The remaining budget is player.money minus scoreTotal, so pending purchases
                    // already count against the money. A "+" is offered only below level 4 and
                    // when the next step's cost fits that budget.
                    if (player.upgradeLevels[row] + scores[row] < 4 && UPGRADE_COSTS[player.upgradeLevels[row] + scores[row]] <= player.money - scoreTotal) {
                        drawText(graphics, 16766071, 0, "+", 60, levelY - 0, 20);
                    }
                    drawText(graphics, 16777215, 0, String.valueOf(player.upgradeLevels[row] + scores[row]), 50, levelY - 0, 20);
                    row++;
                    y = levelY + rowPadding;
                }
                drawSoftkeys(graphics, null, getString(88));
                // The warning stays up while fadeCounter is under 10. The counter goes up on each
                // drawing of the page and is reset when a purchase is refused.
                if (subState != 0 && fadeCounter < 10 && player.upgradeLevels[subState - 1] + scores[subState - 1] < 4
                        && UPGRADE_COSTS[player.upgradeLevels[subState - 1] + scores[subState - 1]] > player.money - scoreTotal) {
                    drawText(graphics, 16766071, 0, getString(341), 30, marginY, 20);
                } else {
                    if (difficulty2 == 0) {
                        priceText = new StringBuffer().append("$").append(Terrain.formatNumber(player.money - scoreTotal)).toString();
                    } else if (difficulty2 != 4 && difficulty2 != 6) {
                        priceText = new StringBuffer().append(Terrain.formatNumber(player.money - scoreTotal)).append("$").toString();
                    } else {
                        priceText = new StringBuffer().append("$").append(Terrain.formatNumber(player.money - scoreTotal)).toString();
                    }
                    drawText(graphics, 16777215, 0, priceText, 30, marginY, 20);
                }
                fadeCounter++;
                drawText(graphics, 16777215, 0, "1/4", screenWidth / 2, screenHeight - bottomMargin, 17);
                // Leaving this way does not apply the pending steps and does not charge money.
                if ((keyPressed & 0x1000000) != 0) {
                    phase = 0;
                    nextState = 18;
                    subState = 3;
                } else if ((keyPressed & 0x400000) != 0) {
                    phase = 0;
                    nextState = 18;
                    // Pending steps reach the player only here. Levels are raised first so
                    // updateStats sees them, then the money is charged and progress saved.
                    for (int i = 0; i < 4; i++) {
                        player.upgradeLevels[i] += scores[i];
                    }
                    player.updateStats();
                    player.money -= scoreTotal;
                    subState = 3;
                    saveProgress(true);
                } else if ((keyPressed & 0x400) != 0) {
                    if (subState == 0) {
                        subState = 4;
                    } else {
                        subState--;
                    }
                    phase = 0;
                } else if ((keyPressed & 0x10000) != 0) {
                    if (subState == 4) {
                        subState = 0;
                    } else {
                        subState++;
                    }
                    phase = 0;
                } else if ((keyPressed & 0x4000) != 0) {
                    // On the title row, the side keys move to another page (state 30 or 34)
                    // instead of changing a level.
                    if (subState == 0) {
                        nextState = 30;
                        pageIndex = 0;
                        subState = 0;
                    } else if (player.upgradeLevels[subState - 1] + scores[subState - 1] < 4 && UPGRADE_COSTS[player.upgradeLevels[subState - 1] + scores[subState - 1]] <= player.money - scoreTotal) {
                        // The cost is read at the level before the increment. With level 2 and
                        // nothing pending, this adds UPGRADE_COSTS[2] and the row then shows 3.
                        scoreTotal += UPGRADE_COSTS[player.upgradeLevels[subState - 1] + scores[subState - 1]];
                        scores[subState - 1]++;
                    } else {
                        // not enough money: show the warning for a few frames
                        fadeCounter = 0;
                    }
                    phase = 0;
                } else if ((keyPressed & 0x1000) != 0) {
                    if (subState == 0) {
                        nextState = 34;
                        phase = 0;
                    } else if (scores[subState - 1] > 0) {
                        // The count is lowered before the cost lookup, so the refund is the cost
                        // of the step being undone. For example, at level 1 with one pending step,
                        // the refund is UPGRADE_COSTS[1], the amount added when that step was
                        // bought.
                        scores[subState - 1]--;
                        scoreTotal -= UPGRADE_COSTS[player.upgradeLevels[subState - 1] + scores[subState - 1]];
                    }
                }
                phase = 0;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws text scrolling leftward by speed pixels per call on a bar near the bottom. The clip is
     * left set to the lower half of the screen.
     */
    static final void drawTicker(Graphics graphics, String text, int speed) {
        drawPixels(graphics, barPixels, 0, screenWidth, 0, screenHeight - bannerOffset + bannerTop, screenWidth, barHeight3 + 1, true);
        graphics.setClip(1, screenHeight >> 1, screenWidth, screenHeight >> 1);
        drawText(graphics, 16777215, 0, text, columnX, screenHeight - bannerOffset, 20);
        // The measured width in SpriteFont.lastWidth is needed by the wrap check below. For
        // example, text 120 wide restarts at screenWidth once columnX drops below -120.
        font.measure(text);
        // restart from the right edge once the text has scrolled out
        if (columnX < -SpriteFont.lastWidth) {
            columnX = screenWidth;
            return;
        }
        columnX -= speed;
    }
}
