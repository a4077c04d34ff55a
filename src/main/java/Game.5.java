import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game implements Runnable {
    static String statusText;
    static short[] counters = {2, 0, 0, 0};
    static final int[] costs;
    private static final int[][] levelCounts;
    static final int[] categorySizes;
    static SpriteFont spriteSheet;
    static int frameCounter;
    static int pendingScreen2;
    static int nextState;
    static int frameTick2;
    static int holeNumber;
    static boolean autoSelect;
    static int playerCount;
    static Player[] players2;
    static Player player;
    static Player activePlayer;
    static boolean autoPlay;
    static int difficulty;
    static int subMode;
    static int cursorRow;
    static int extraStrokes;
    static boolean[] unlocked;
    static boolean[] achievements;
    static byte menuPhase;
    static int subState;
    static int activeSlot;
    static String headerText;
    static String[] menuItems;
    static boolean[] menuEnabled;
    public static int itemCount;
    static boolean[] itemDisabled;
    static Image backgroundImage;
    static int[] barPixels;
    public static int[] bufferPixels;
    static int screenWidth;
    static int screenHeight;
    static SpriteFont font2;
    static SpriteFont font;
    static SpriteFont menuFont;
    private static boolean dirty2;
    static int rowHeight2;
    static int barHeight3;
    private static int[] scores;
    private static int scoreTotal;
    public static int labelOffset;
    private static int columnX;
    static int bannerOffset;
    static int hintY2;
    static int bannerTop;
    static String infoText;
    static int barHeight2;
    static int highlightColor;
    static int rowSize;
    static int lineGap;
    static byte[] rowA;
    static byte[] rowB;
    static int barLeft;
    static int signMode;
    static byte[] rowDone;
    static int overlayActive;
    private static int[] lineBreaks;
    private static int breakIndex;
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    static int wrapWidth;
    static int marginX;
    static int textTop;
    private static int[] scanlineBuffer;
    static int bottomY;
    static int titleY;
    static int subtitleY;
    static int maxLines;
    static int[][] costTable;
    static int[] gridRow;
    static int difficulty3;
    static Image icon;
    static int phase;
    static int keyPressed;
    private static boolean initialized;
    static int[] animationFrames;

    public static final void drawStatsPanel(Graphics g, int y, boolean showTotal, boolean compressed) {
        // The start index is fillX + holeOffset. It is 0 for holes 1-5, 5 for 6-9, 9 for 10-14 and
        // 14 for 15-18, so the four views split a course as 5+4+5+4. Only the four-column views
        // (showTotal false) get the total column.
        int fillX = compressed ? 0 : 9;
        int holeOffset = showTotal ? 0 : 5;
        int columns = showTotal ? 5 : 4;
        int columnW = 0;
        // One header row plus one row per player, for at most two players.
        int rowCount = playerCount == 1 ? 2 : 3;
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < rowCount; i++) {
            // columnW keeps the width returned by the last bar drawn, and every column x position
            // below depends on it. i == 0 marks the header row.
            columnW = drawProgressBar(g, 0, y + i * (rowSize + 2), screenWidth, rowSize + 1, screenWidth / 6 + barLeft, 6, 87296, 1732356, fillX + holeOffset + 1, i == 0, -1);
        }
        font2.setPalette(0);
        int labelText = 45;
        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                labelText = 68;
            }
            if (i == 2) {
                labelText = 69;
            }
            // The third label belongs to the second player and is skipped when playing alone.
            if (playerCount == 1 && i == 2) {
                continue;
            }
            String lbl = getText(labelText);
            int cx = screenWidth / 12 + 2 * barLeft / 5;
            int cy = y + i * (rowSize + 2) + rowSize / 2;
            font2.drawLine(g, lbl, cx, cy, 3);
        }
        int panelY = y + rowSize / 2;
        for (int i = 0; i < columns; i++) {
            int cx = screenWidth / 6 + (i + 1) * barLeft / 5 + i * columnW + columnW / 2;
            String num = "" + (i + 1 + fillX + holeOffset);
            font2.drawLine(g, num, cx, panelY, 3);
        }
        int si = cursorRow == 1 ? 18 : 0;
        for (int i = 0; i < 18; i++, si++) {
            // Both players' rows are copied even with one player, so players2[1] must be set. The
            // second course starts at index 18.
            rowA[i] = (byte) players2[0].strokes[si];
            rowB[i] = (byte) players2[1].strokes[si];
        }
        int playerLimit = playerCount == 1 ? 1 : 2;
        for (int pl = 0; pl < playerLimit; pl++) {
            byte[] rowData = pl == 0 ? rowA : rowB;
            int px = y + (1 + pl) * (rowSize + 2) + rowSize / 2;
            int idx = fillX + holeOffset;
            for (int i = 0; i < columns; i++, idx++) {
                byte score;
                // 127 marks a hole that has not been played
                if ((score = rowData[idx]) != 127) {
                    String display;
                    if (subMode == 1) {
                        display = "" + score;
                        // With signMode 0 a zero shows as "-"; otherwise positive values get a
                        // leading "+".
                        if (signMode == 0) {
                            if (score == 0) {
                                display = "-";
                            }
                        } else if (score > 0) {
                            display = '+' + display;
                        }
                    } else if (rowA[i] != 127 && ((pl == 0 && rowA[idx] < rowB[idx]) || (pl == 1 && rowA[idx] > rowB[idx]))) {
                        display = "1";
                    } else {
                        display = "-";
                    }
                    int cx = screenWidth / 6 + (i + 1) * barLeft / 5 + i * columnW + columnW / 2;
                    g.setColor(highlightColor);
                    font2.drawLine(g, display, cx, px, 3);
                }
            }
            if (!showTotal) {
                int subtotal = 0;
                // The subtotal covers all 18 holes of the current course, not just the visible
                // columns, and skips unplayed holes.
                for (int i = 0; i < 18; i++) {
                    if (subMode == 1) {
                        byte score;
                        if ((score = rowData[i]) != 127) {
                            subtotal += score;
                        }
                    } else if (rowA[i] != 127 && ((pl == 0 && rowA[i] < rowB[i]) || (pl == 1 && rowA[i] > rowB[i]))) {
                        ++subtotal;
                    }
                }
                int cx = barLeft + 5 * columnW + columnW / 2;
                String tot = "" + subtotal;
                // The second player's total appears only when difficulty is non-zero.
                if (difficulty != 0 || pl == 0) {
                    font2.drawLine(g, tot, cx, px, 3);
                }
            }
        }
        if (!showTotal) {
            int cx = barLeft + 5 * columnW + columnW / 2;
            String lbl = getText(77);
            int cy = y + rowSize / 2;
            font2.drawLine(g, lbl, cx, cy, 3);
        }
    }

    public static final void drawResults(Graphics g) {
        if (overlayActive != 0) {
            g.setColor(-16777216);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawTopBar(g, 16023808, 16777215, 1732356);
            int barEnd = drawPlayerInfo(g, barHeight2);
            int top = barEnd + (lineGap + SpriteFont.textHeight);
            String[] names = new String[6];
            // Each entry holds {score sum, holes played, running total}. Entry 0 is the player;
            // entries 1 to 5 are opponents named by texts 232 to 236.
            int[][] entries = new int[6][3];
            for (int n = 0; n <= 5; ++n) {
                names[n] = "";
                int total = 0;
                entries[n][0] = 0;
                entries[n][1] = 1;
                entries[n][2] = 0;
                if (n == 0) {
                    names[n] = players2[0].getName();
                    int pos;
                    int j = pos = cursorRow == 1 ? 18 : 0;
                    for (int i = 0; j < pos + 18; ++j, ++i) {
                        rowA[i] = (byte) players2[0].strokes[j];
                    }
                    // Only holes before the current one are summed here. The current hole is added
                    // below once the player is ready.
                    for (int i = 0; i < frameTick2 % 18; ++i) {
                        if (rowA[i] != 127) {
                            total += costs[i] + rowA[i];
                            entries[n][0] += rowA[i];
                        }
                    }
                    if (players2[0].ready) {
                        total += costs[frameTick2] + players2[0].strokes[frameTick2];
                        entries[n][0] += players2[0].strokes[frameTick2];
                    }
                    // Holes played are the frameTick2 % 18 earlier holes plus the current one once
                    // ready. For example, frameTick2 = 5 gives 6 when ready and 5 otherwise.
                    entries[n][1] = frameTick2 % 18 - ((players2[0].ready) ? 0 : 1) + 1;
                } else {
                    names[n] = getText(232 + n - 1);
                    // The sum runs up to and including gridRow, so gridRow is the last hole that
                    // opponent has finished.
                    for (int i = 0; i <= gridRow[n - 1]; ++i) {
                        total += costTable[n - 1][i] + costs[i];
                        entries[n][0] += costTable[n - 1][i];
                    }
                    entries[n][1] = gridRow[n - 1] % 18 + 1;
                }
                entries[n][2] += total;
            }
            int colW = 0;
            for (int i = 0; i < 7; ++i) {
                // Row 0 is the header. Rows 1 to 6 take the alternate colours when the matching
                // rowDone flag is 0, so rowDone needs at least six entries.
                if (i > 0 && rowDone[i - 1] == 0) {
                    colW = drawProgressBar(g, 0, top + i * (rowSize + 2), screenWidth, rowSize + 1, screenWidth / 3, 4, 12867074, 16023808, 0, false, i);
                } else {
                    colW = drawProgressBar(g, 0, top + i * (rowSize + 2), screenWidth, rowSize + 1, screenWidth / 3, 4, 87296, 1732356, 0, false, i);
                }
            }
            font2.setPalette(0);
            int ytext = top + (rowSize + 2 >> 1);
            font2.drawLine(g, getText(365), screenWidth / 6, ytext, 3);
            font2.drawLine(g, getText(152), screenWidth / 3 + colW / 2, ytext, 3);
            font2.drawLine(g, getText(67), screenWidth / 3 + colW + colW / 2, ytext, 3);
            font2.drawLine(g, getText(77), screenWidth / 3 + 2 * colW + colW / 2, ytext, 3);
            // list entries from lowest score upwards; a listed entry is pushed out of the way
            for (int i = 0; i <= 5; ++i) {
                int best = 0;
                int j = 1;
                while (j <= 5) {
                    if (entries[j][0] < entries[best][0]) {
                        best = j;
                    }
                    ++j;
                }
                String person = names[best];
                int cx = screenWidth / 6;
                font2.drawLine(g, person, cx, ytext += rowSize + 2, 3);
                font2.drawLine(g, String.valueOf(entries[best][0]), screenWidth / 3 + colW / 2, ytext, 3);
                font2.drawLine(g, String.valueOf(entries[best][1]), screenWidth / 3 + colW + colW / 2, ytext, 3);
                font2.drawLine(g, String.valueOf(entries[best][2]), screenWidth / 3 + 2 * colW + colW / 2, ytext, 3);
                // Pushing the listed score to 10000 keeps it out of later passes, so real scores
                // must stay below 10000. The strict < keeps ties in index order, so entry 0 lists
                // before opponents on an equal score.
                entries[best][0] = 10000;
            }
            drawBottomBar(g, 1732356, 4034652, 11457539);
            if (pendingScreen2 == -1 && (keyPressed & 2101248) != 0) {
                playMusic(0, 1, 100, 1);
                phase = 0;
                // After the last hole within a course (17 modulo 18), go to state 18 instead of
                // the next hole.
                if (frameTick2 % 18 != 17) {
                    nextState = 25;
                } else {
                    nextState = 18;
                    subState = 2;
                }
            } else {
                if ((keyPressed & 20971520) != 0) {
                    releaseResources();
                    phase = 0;
                    // Back goes to the queued pendingScreen2 when there is one; otherwise it stops
                    // the active player.
                    if (pendingScreen2 != -1) {
                        nextState = pendingScreen2;
                    } else {
                        stopActivePlayer();
                    }
                }
            }
        }
    }

    static final void drawHelpText(Graphics g) {
        int end = 0;
        if (phase == 1) {
            lineBreaks = new int[30];
            lineBreaks[0] = 0;
            breakIndex = 0;
            // One row of box pixels, shared by every pixel row of the text box.
            scanlineBuffer = new int[screenWidth - marginX];
            for (int i2 = 0; i2 < screenWidth - marginX; ++i2) {
                scanlineBuffer[i2] = -1895825408;
            }
        } else {
            if (phase == 2) {
                g.setClip(0, 0, screenWidth, screenHeight);
                if (backgroundImage == null) {
                    loadSplashImage();
                }
                g.drawImage(backgroundImage, 0, 0, 20);
                menuFont.setPalette(0);
                menuFont.drawLine(g, getText(frameTick2 < 18 ? 92 : 101), screenWidth / 2, titleY, 17);
                String text = "< " + getText(45).toLowerCase() + " " + (frameTick2 + 1) + " >";
                drawTextAt(g, 16777215, 0, text, screenWidth / 2, subtitleY, 17);
                String holeInfo = getText(269 + extraStrokes) + " " + String.valueOf(levelCounts[extraStrokes][frameTick2]) + " " + getText(97);
                drawTextAt(g, 16777215, 0, holeInfo, screenWidth / 2, screenHeight - bannerOffset - barHeight3, 17);
                // Only records below 8 are shown. A record of 0 shows 1 - costs; any other shows
                // record - 4, so 6 gives 2.
                if (player != null && player.records[frameTick2] < 8) {
                    int n;
                    if (player.records[frameTick2] == 0) {
                        n = 1 - costs[frameTick2];
                    } else {
                        n = player.records[frameTick2] - 1 - 3;
                    }
                    drawTextAt(g, 16777215, 0, getText(339) + " " + n, screenWidth / 2, screenHeight - bannerOffset - (barHeight3 << 1), 17);
                }
                columnX = screenWidth - screenWidth / 3;
                int row = 0;
                try {
                    // The shared row is drawn bottomY times, once per pixel row of the box.
                    for (; row < bottomY; row++) {
                        drawPixels(g, scanlineBuffer, 0, 0, marginX / 2, textTop + row, screenWidth - marginX, 1, true);
                    }
                    // advance from the previous line start to the next one
                    int wordStart = lineBreaks[breakIndex];
                    int textH = 0;
                    canScrollUp = false;
                    canScrollDown = false;
                    text = getText(frameTick2 < 18 ? 272 + frameTick2 : 367 + frameTick2 - 18);
                    int pos = 0;
                    int finished;
                    do {
                        finished = 0;
                        pos += wordStart;
                        if (textH == 1) {
                            // The start of the second visible line is recorded as the start of the
                            // next window. lineBreaks has room for 30 starts, which bounds
                            // breakIndex.
                            lineBreaks[breakIndex + 1] = pos;
                        }
                        String line = text.substring(pos);
                        int xpos = 10;
                        int lineFull = 0;
                        wordStart = 0;
                        // lay out words until the line width is used up
                        do {
                            int ls;
                            if ((ls = line.charAt(wordStart) == ' ' ? line.indexOf(32, wordStart + 1) : line.indexOf(32, wordStart)) == -1) {
                                font.measureText(line);
                                if (SpriteFont.textWidth <= wrapWidth) {
                                    end = line.length();
                                    lineFull = 1;
                                    finished = 1;
                                } else {
                                    lineFull = 1;
                                }
                            } else {
                                font.measureText(line.substring(0, ls - 1));
                                if (marginX + SpriteFont.textWidth <= wrapWidth) {
                                    end = ls;
                                } else {
                                    lineFull = 1;
                                }
                            }
                            font.measureText(line);
                            if (lineFull == 0 || SpriteFont.textWidth <= wrapWidth) {
                                String newLine = line.substring(wordStart, end);
                                drawTextAt(g, 16777215, 0, newLine, xpos, textTop + 4 + textH * 13, 20);
                                font.measureText(newLine + " ");
                                xpos += SpriteFont.textWidth;
                            }
                            if (finished == 0) {
                                // Skip the single space after a word so the next word starts on a
                                // letter.
                                wordStart = line.charAt(end) == ' ' ? end + 1 : end;
                            }
                        } while (lineFull == 0);
                        if (finished == 0) {
                            ++textH;
                        }
                    } while (textH < maxLines && finished == 0);
                    // The up arrow appears only when the window starts past the beginning of the
                    // text.
                    if (lineBreaks[breakIndex] > 0) {
                        g.setColor(16711680);
                        canScrollUp = true;
                        g.drawLine(screenWidth / 2 - 1, textTop - 5, screenWidth / 2 + 1, textTop - 5);
                        g.drawLine(screenWidth / 2 - 2, textTop - 4, screenWidth / 2 + 2, textTop - 4);
                        g.drawLine(screenWidth / 2 - 3, textTop - 3, screenWidth / 2 + 3, textTop - 3);
                        g.setColor(0);
                        g.drawLine(screenWidth / 2 - 4, textTop - 2, screenWidth / 2 + 4, textTop - 2);
                        g.drawLine(screenWidth / 2 - 4, textTop - 3, screenWidth / 2, textTop - 6);
                        g.drawLine(screenWidth / 2 + 4, textTop - 3, screenWidth / 2, textTop - 6);
                    }
                    // The down arrow appears when the line limit was reached before the text
                    // ended.
                    if (textH >= maxLines) {
                        g.setColor(16711680);
                        canScrollDown = true;
                        g.drawLine(screenWidth / 2 - 1, textTop + bottomY + 5, screenWidth / 2 + 1, textTop + bottomY + 5);
                        g.drawLine(screenWidth / 2 - 2, textTop + bottomY + 4, screenWidth / 2 + 2, textTop + bottomY + 4);
                        g.drawLine(screenWidth / 2 - 3, textTop + bottomY + 3, screenWidth / 2 + 3, textTop + bottomY + 3);
                        g.setColor(0);
                        g.drawLine(screenWidth / 2 - 4, textTop + bottomY + 2, screenWidth / 2 + 4, textTop + bottomY + 2);
                        g.drawLine(screenWidth / 2 - 4, textTop + bottomY + 3, screenWidth / 2, textTop + bottomY + 6);
                        g.drawLine(screenWidth / 2 + 4, textTop + bottomY + 3, screenWidth / 2, textTop + bottomY + 6);
                    }
                } catch (Exception e) {
                    // layout running past the end of the text just stops drawing
                }
            }
        }
        if (phase >= 2) {
            // The clip limits the background redraw to the banner strip, leaving the laid-out text
            // untouched.
            g.setClip(0, screenHeight - bannerOffset + bannerTop, screenWidth, rowHeight2);
            g.drawImage(backgroundImage, 0, 0, 20);
            drawScrollingBanner(g, getText(95), hintY2);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFooter(g, getText(90), getText(88));
        if ((keyPressed & 1024) != 0 && canScrollUp) {
            phase = 1;
            --breakIndex;
        } else {
            if ((keyPressed & 65536) != 0 && canScrollDown) {
                ++breakIndex;
                phase = 1;
            } else {
                if ((keyPressed & 4096) != 0) {
                    // Adding the category size before subtracting keeps the modulo non-negative.
                    // With 18 holes, hole 0 steps back to 17.
                    frameTick2 = (categorySizes[extraStrokes] + (frameTick2 - 1)) % categorySizes[extraStrokes];
                    phase = 0;
                } else {
                    if ((keyPressed & 16384) != 0) {
                        frameTick2 = (frameTick2 + 1) % categorySizes[extraStrokes];
                        phase = 0;
                    } else {
                        if ((keyPressed & 2101248) != 0) {
                            playMusic(0, 1, 100, 1);
                            nextState = 23;
                            holeNumber = frameTick2;
                            phase = 0;
                            if (!autoPlay) {
                                beginTransition();
                            }
                            resetState();
                        } else {
                            if ((keyPressed & 20971520) != 0) {
                                phase = 0;
                                if (difficulty == 3) {
                                    nextState = 18;
                                    subState = 0;
                                } else {
                                    nextState = 29;
                                }
                            } else {
                                if ((keyPressed & 262144) != 0) {
                                    // Levels cycle through 0, 1 and 2.
                                    extraStrokes = (extraStrokes + 1) % 3;
                                    phase = 1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    static final void drawMainMenu2(Graphics g) {
        if (phase == 1) {
            initialized = false;
            dirty2 = true;
            pendingScreen2 = 6;
            menuPhase = 0;
            headerText = getText(28);
            menuItems[1] = getText(29);
            menuEnabled[1] = true;
            menuItems[0] = getText(30);
            menuEnabled[0] = true;
            menuItems[2] = getText(31);
            menuEnabled[2] = true;
            menuItems[3] = getText(32);
            menuEnabled[3] = true;
        }
        itemCount = 4;
        updateMenu(g, 4);
        // Leaving for state 6 unloads activePlayer, so it must be set by then.
        if (nextState == 6) {
            activePlayer.unload();
            System.gc();
        }
        drawFooter(g, getText(90), null);
        if ((keyPressed & 2101248) != 0) {
            playMusic(0, 1, 100, 1);
            players2[0] = player;
            switch (subState) {
                case 0: {
                    difficulty = 3;
                    cursorRow = 2;
                    phase = 0;
                    nextState = 16;
                    return;
                }
                case 1: {
                    difficulty = 1;
                    phase = 0;
                    subState = 1;
                    nextState = 28;
                    cursorRow = 0;
                    if (unlocked[activeSlot]) {
                        activeSlot = 0;
                    }
                    return;
                }
                case 2: {
                    difficulty = 4;
                    phase = 0;
                    nextState = 21;
                    subState = 0;
                    return;
                }
                case 3: {
                    phase = 0;
                    pendingScreen2 = 18;
                    subState = 0;
                    // This mode starts with the four scores and their total cleared, and back
                    // returns to state 18 through pendingScreen2.
                    scores[0] = 0;
                    scores[1] = 0;
                    scores[2] = 0;
                    scores[3] = 0;
                    scoreTotal = 0;
                    nextState = 11;
                    break;
                }
                default:
                    break;
            }
        }
    }

    static final void drawOptionsMenu(Graphics g) {
        if (phase == 1) {
            itemDisabled = new boolean[4];
            // Row 0 is the course selector and is never confirmed. Keeping it disabled blocks the
            // confirm branch and hides the confirm label.
            itemDisabled[0] = true;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(backgroundImage, 0, 0, 20);
            String text = getText(40);
            drawTextAt(g, 16777215, 0, text, 10, 5, 20);
            int avatarY = 0;
            int color = (0 == subState) ? 15173139 : 16777215;
            drawPixels(g, barPixels, 20, screenWidth, 0, 30, screenWidth - 20, barHeight3, true);
            // Only 0 and 1 name a course here. Any other value, such as the 2 set by the first
            // main-menu choice, falls back to the first course.
            if (cursorRow != 0 && cursorRow != 1) {
                cursorRow = 0;
            }
            if (cursorRow == 0) {
                String txt = "<" + getText(100) + ">";
                drawTextAt(g, color, 0, txt, 15, 30 + -labelOffset, 20);
            } else {
                if (cursorRow == 1) {
                    String txt = "<" + getText(101) + ">";
                    drawTextAt(g, color, 0, txt, 15, 30 + -labelOffset, 20);
                }
            }
            if (subState == 0) {
                spriteSheet.drawSequence(g, 41, 3, 32, 0, 0, 0);
            }
            int i = 0;
            int y = 30 + rowHeight2;
            i = 1;
            while (i < 4) {
                itemDisabled[i] = achievements[0 + i - 1];
                color = ((i == subState) ? 15173139 : 16777215);
                if (itemDisabled[i]) {
                    color = 12171705;
                }
                drawPixels(g, barPixels, 20, screenWidth, 0, y, screenWidth - 20, barHeight3, true);
                text = getText(41 + i - 1);
                drawTextAt(g, color, 0, text, 15, y + -labelOffset, 20);
                if (subState == i) {
                    spriteSheet.drawSequence(g, 41, 3, y + 2, 0, 0, 0);
                }
                y += rowHeight2 + 2;
                ++i;
            }
            y += rowHeight2 >> 1;
            if (icon == null) {
                try {
                    icon = Image.createImage(cursorRow == 0 ? "/harbourtown.png" : "/loading.png");
                } catch (IOException e) {
                    // the preview image is optional
                }
            }
            g.setColor(0);
            g.fillRect(0, y - 8, screenWidth, 8);
            g.fillRect(0, y + icon.getHeight(), screenWidth, 8);
            g.drawImage(icon, avatarY, y, 0);
            columnX = screenWidth - screenWidth / 3;
        }
        if ((keyPressed & 1024) != 0) {
            // Adding 3 steps up one row with wrap-around: 0 goes to 3.
            subState = (subState + 3) % 4;
            phase = 0;
        } else {
            if ((keyPressed & 65536) != 0) {
                subState = (subState + 1) % 4;
                phase = 0;
            } else {
                if (((keyPressed & 4096) != 0 || (keyPressed & 16384) != 0) && subState == 0) {
                    cursorRow = (cursorRow + 1) % 2;
                    phase = 0;
                    // Each course is 18 holes. frameTick2 is zero-based (0 or 18) while holeNumber
                    // is one-based (1 or 19).
                    frameTick2 = cursorRow * 18;
                    if (autoSelect) {
                        if (cursorRow == 0) {
                            holeNumber = 1;
                        } else if (cursorRow == 1) {
                            holeNumber = 19;
                        }
                    }
                    try {
                        icon = Image.createImage(cursorRow == 0 ? "/harbourtown.png" : "/loading.png");
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        if (itemDisabled[subState] && subState != 0) {
            String after = getText(82);
            // The hint names the item above the locked one: subState 2 uses text 41, the label of
            // row 1. No space is inserted when the trailing text starts with a comma.
            String text = getText(81) + " " + getText(41 + subState - 2) + ((after.charAt(0) == ',') ? "" : " ") + after;
            g.setClip(0, screenHeight - bannerOffset, screenWidth, rowHeight2);
            g.drawImage(backgroundImage, 0, 0, 20);
            drawScrollingBanner(g, text, hintY2);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Locked rows, including the course selector, show no confirm label.
        if (itemDisabled[subState]) {
            drawFooter(g, null, getText(88));
        } else {
            drawFooter(g, getText(90), getText(88));
        }
        if ((keyPressed & 20971520) != 0) {
            phase = 0;
            nextState = 18;
            // Clearing the preview makes the next visit load the image for the course then
            // selected, since loading happens only while icon is null.
            icon = null;
            initialized = false;
            subState = 2;
            return;
        }
        if ((keyPressed & 2101248) != 0 && !itemDisabled[subState]) {
            playMusic(0, 1, 100, 1);
            // Rows 1 to 3 become levels 0 to 2, the same range the help screen cycles extraStrokes
            // through.
            extraStrokes = difficulty3 = subState - 1;
            frameTick2 = (cursorRow == 0) ? 0 : 18;
            subMode = 1;
            resetState();
            nextState = 23;
            phase = 0;
            initialized = false;
            if (!autoPlay) {
                beginTransition();
            }
            icon = null;
        }
    }
}
