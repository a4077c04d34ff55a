import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static. Several screens paint their full layout only when subState is 1, and read
 * keyPressed to set nextState and returnState.
 */
final class Game implements Runnable {

    static String statusText;
    static short[] counters = {2, 0, 0, 0};
    static String[] codeStrings = {"6234#", "E50##", "N70##", "N72##", "N90##", "N93##"};
    static final int[][] courseData;
    static final int[][] chanceTable;
    private static final int[][] levelCounts;
    static final int[] valueTable;
    static SpriteFont spriteSheet;
    static int frameDelay;
    static int returnState;
    static int nextState;
    static int levelIndex;
    static int playerCount;
    static Unit[] players;
    static Unit player;
    private static Terrain world;
    static long lastTick;
    static int currencyFormat;
    static int subMode;
    static byte subPhase;
    static int selectedItem;
    static byte returnPhase;
    static String titleText;
    static String[] menuItems;
    static boolean[] itemEnabled;
    public static int itemCount;
    static boolean[] itemFlags;
    static Image backgroundImage;
    static int[] pixelBuffer;
    static int[] shadeBuffer;
    public static int[] screenBuffer;
    static int bonusLevel;
    static int screenWidth;
    static int screenHeight;
    static SpriteFont infoFont;
    static SpriteFont upgradesFont;
    static SpriteFont titleFont;
    private static boolean allowLoading;
    static int rowHeight;
    static int rowBoxHeight;
    private static int[] paramDeltas;
    private static int totalCost;
    static String moneyText;
    private static int scrollX;
    static int descriptionOffset;
    private static int pageIndex;
    private static boolean[] secondColumn;
    private static int lastSelected;
    public static int footerOffset;
    public static int valueColumnX;
    public static int statsTopY;
    public static int groupGap;
    static int helpPage;
    static int helpTopY;
    static int helpLineHeight;
    static int currentPage;
    static int requestedPage;
    static int pageCount;
    static String description;
    static String carouselCaption;
    static short[] wrappedText;
    static int textOffsetY;
    static int[] scratchBuffer;
    static int maxScratchSize;
    static int cornerRadius;
    private static int selectedTab;
    static int headerHeight;
    static int infoSpacing;
    static int infoColor;
    static int barRowHeight;
    static int tabGap;
    static boolean firstTabSelected;
    static String playerNames;
    static int playerSetId;
    static int cachedPlayerSetId;
    static int lineGap;
    static int unlockedLevels;
    static int subState;
    static int keyPressed;
    private static boolean pageInitialized;
    static int[] offsets;

    static final void drawLevelSelect(Graphics renderer) {
        if (subState == 1) {
            pageInitialized = true;
            allowLoading = false;
            lastSelected = -1;
            returnState = 18;
            subPhase = 0;
            selectedItem = -1;
            titleText = "< " + getText(34) + " " + (pageIndex + 1) + " >";
            secondColumn = new boolean[8];
            itemFlags = new boolean[16];
            for (int i = 0; i < 8; i++) {
                // Equals i + pageIndex * 8, so page 0 covers entries 0-7 (texts 158-165) and page
                // 1 covers entries 8-15 (texts 166-173).
                int j = i + pageIndex * 7 + pageIndex;
                String text = getText(158 + j);
                menuItems[i] = text;
                itemEnabled[i] = true;
                itemFlags[i] = !player.flags[j];
                // Items 4-7 go in the second column.
                if (i > 3) {
                    secondColumn[i] = true;
                } else {
                    secondColumn[i] = false;
                }
            }
        }
        itemCount = 8;
        drawMenu(renderer, 8);
        // This screen is pages 2 and 3 of a four-page set; drawStatsPage is 4/4.
        drawText(renderer, 16777215, 0, pageIndex == 0 ? "2/4" : "3/4", screenWidth / 2, screenHeight - footerOffset, 17);
        if (selectedItem >= 0) {
            if (lastSelected != selectedItem) {
                scrollX = screenWidth - screenWidth / 3;
                lastSelected = selectedItem;
            }
            // Uses the same i + pageIndex * 8 offset as the item text, so hints run from text 174
            // to 189 in step with items 158-173.
            drawHint(renderer, getText(174 + selectedItem + pageIndex * 7 + pageIndex), descriptionOffset);
        }
        // On page 0 this key leaves to state 11; on page 1 it steps back a page. pageIndex only
        // ranges over 0 and 1 here.
        if ((keyPressed & 4096) != 0) {
            if (pageIndex == 0) {
                nextState = 11;
                returnState = 18;
                selectedItem = 0;
            } else {
                --pageIndex;
            }
            subState = 0;
        } else {
            if ((keyPressed & 16384) != 0) {
                if (pageIndex == 1) {
                    nextState = 34;
                    returnState = 18;
                    subState = 0;
                } else {
                    ++pageIndex;
                }
                subState = 0;
                return;
            }
            // This key leaves to state 18 without applying paramDeltas or charging totalCost.
            if ((keyPressed & 16777216) != 0) {
                subState = 0;
                nextState = 18;
                selectedItem = 3;
            } else {
                // Params are raised before recomputeScores so the scores see the new values. Money
                // is taken before syncSave so both changes are saved together. The stats page
                // applies the same paramDeltas and totalCost.
                if ((keyPressed & 4194304) != 0) {
                    subState = 0;
                    nextState = 18;
                    int i = 0;
                    while (i < 4) {
                        player.params[i] += paramDeltas[i];
                        ++i;
                    }
                    player.recomputeScores();
                    player.money -= totalCost;
                    selectedItem = 3;
                    syncSave(true);
                }
            }
        }
    }

    static final void drawStatsPage(Graphics renderer) {
        if (subState == 1) {
            renderer.setClip(0, 0, screenWidth, screenHeight);
            renderer.drawImage(backgroundImage, 0, 0, 20);
            drawText(renderer, 16777215, 0, "< " + getText(342).toUpperCase() + " >", 10, 5, 20);
            int rowY = statsTopY;
            // Rows 0-3 use texts 220-223. Rows 4-8 switch to base 330, giving texts 334-338. Row 8
            // shows its label only, and row 9 shows only the money from weights[8].
            int textIndex = 220;
            int i = 0;
            while (i < 10) {
                if (i == 4) {
                    textIndex = 330;
                }
                String text = "";
                if (i != 9) {
                    text = getText(textIndex + i) + " " + String.valueOf(player.weights[i]);
                }
                if (i == 0 || i == 1) {
                    text = text + " " + getText(97);
                }
                if (i == 8) {
                    text = getText(textIndex + i);
                }
                if (i == 9) {
                    // Formats 0, 4 and 6 put the sign in front of the amount; every other format
                    // puts it after.
                    if (currencyFormat == 0) {
                        moneyText = "$" + Terrain.formatMoney(player.weights[8]);
                    } else {
                        moneyText = currencyFormat == 4 || currencyFormat == 6 ? "$" + Terrain.formatMoney(player.weights[8]) : Terrain.formatMoney(player.weights[8]) + "$";
                    }
                    text = moneyText;
                }
                int textX = 2;
                if (i > 3 && i < 8 || i == 9) {
                    textX = valueColumnX;
                    renderer.setClip(textX - 10, 0, screenWidth, screenHeight);
                }
                boolean hasLabel = false;
                // When text 351 is non-empty, row 3 becomes a header line with text 223, plus an
                // indented value line below it. This takes one extra rowHeight.
                if (i == 3 && getText(351).length() > 0) {
                    String label = getText(textIndex + i);
                    hasLabel = true;
                    upgradesFont.measureText(label);
                    // The start offset is clamped to 0 so a label wider than screenWidth - 10
                    // never gives a negative offset.
                    drawPixels(renderer, pixelBuffer, screenWidth - SpriteFont.textWidth - 10 < 0 ? 0 : screenWidth - SpriteFont.textWidth - 10, screenWidth, textX - 5, rowY - 1, SpriteFont.textWidth + 10, rowBoxHeight, true);
                    drawText(renderer, 16766071, 0, label, textX, rowY - -1, 20);
                    text = getText(351) + String.valueOf(player.weights[i]);
                    rowY += rowHeight;
                }
                upgradesFont.measureText(text);
                // An exception here only drops this row's box; the text is still drawn after it.
                try {
                    drawPixels(renderer, pixelBuffer, screenWidth - SpriteFont.textWidth - 8, screenWidth, textX - 2, rowY - 1, SpriteFont.textWidth + 9, rowBoxHeight, true);
                } catch (Exception ignored) {
                }
                // Undoes the narrower clip set for the value-column rows before the text is drawn.
                renderer.setClip(0, 0, screenWidth, screenHeight);
                drawText(renderer, 16766071, 0, hasLabel ? "   " + text : text, textX, rowY - 0, 20);
                rowY += rowHeight;
                // Rows 3 and 7 end a group, so groupGap is added after them.
                if (i != 3 && i != 7) {
                    ++i;
                } else {
                    rowY += groupGap;
                    ++i;
                }
            }
            upgradesFont.setPalette(0);
            drawText(renderer, 16777215, 0, "4/4", screenWidth / 2, screenHeight - footerOffset, 17);
            drawSoftKeys(renderer, null, getText(88));
        }
        // Either of the two page keys leaves this screen. 16384 goes to state 11 and 4096 to state
        // 30. pageIndex is left at 1 for drawLevelSelect.
        if ((keyPressed & 20480) != 0) {
            nextState = (keyPressed & 16384) != 0 ? 11 : 30;
            returnState = 18;
            selectedItem = 0;
            pageIndex = 1;
            subState = 0;
            return;
        }
        if ((keyPressed & 16777216) != 0) {
            subState = 0;
            nextState = 18;
            selectedItem = 3;
            return;
        }
        if ((keyPressed & 4194304) != 0) {
            subState = 0;
            nextState = 18;
            int i = 0;
            while (i < 4) {
                player.params[i] += paramDeltas[i];
                ++i;
            }
            player.recomputeScores();
            player.money -= totalCost;
            selectedItem = 3;
            syncSave(true);
        }
    }

    static final void drawOptionsPage(Graphics graphics) {
        if (subState == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            titleFont.setPalette(0);
            titleFont.drawLine(graphics, getText(55), screenWidth / 2, 10, 17);
            int rowY = helpTopY;
            int i = 0;
            while (i < 4) {
                // Each help page shows four headings (texts 317-324) and four bodies (texts
                // 326-333). Page 0 adds text 325 after its third heading.
                drawText(graphics, -10404, 0, getText(317 + helpPage * 4 + i), screenWidth / 2, rowY, 17);
                if (helpPage == 0 && i == 2) {
                    rowY += helpLineHeight;
                    drawText(graphics, -10404, 0, getText(325), screenWidth / 2, rowY, 17);
                }
                String text = getText(326 + helpPage * 4 + i);
                short[] lines = upgradesFont.layoutText(text, screenWidth);
                upgradesFont.setPalette(0);
                upgradesFont.drawLayout(graphics, text, lines, screenWidth / 2, rowY += helpLineHeight, 0, -1, 17);
                // Entries are spaced 8 px apart on screens at least 240 wide and 2 px apart on
                // smaller ones. 128-wide screens get 4 px more after the first entry of page 0.
                rowY += helpLineHeight + (screenWidth >= 240 ? 8 : 2);
                if (screenWidth == 128 && helpPage == 0 && i == 0) {
                    rowY += 4;
                }
                ++i;
            }
            drawText(graphics, 16777215, 0, "<" + String.valueOf(helpPage + 1) + "/2>", screenWidth / 2, screenHeight - 15, 17);
            drawSoftKeys(graphics, null, getText(88));
        }
        if ((keyPressed & 20480) != 0) {
            // Toggles helpPage between 0 and 1.
            helpPage = (byte) (1 - helpPage);
            subState = 0;
        } else {
            if ((keyPressed & 20971520) != 0) {
                subState = 0;
                nextState = returnState;
                if (nextState == 6) {
                    // The sound plays only when going back to state 6.
                    playSound(2, 1, 100);
                }
                selectedItem = 7;
            }
        }
    }

    // Replaces the version that follows the version label in the description with the MIDlet's own
    public static final void injectVersion() {
        String version;
        if ((version = ((MIDlet) GloftPG073D.instance).getAppProperty("MIDlet-Version")) != null) {
            String label = getText(0).toUpperCase();
            int index;
            if ((index = description.indexOf(label)) >= 0) {
                // Keeps the label plus one separator character, then skips five characters, so the
                // old version is assumed to be five characters long. With a 7-character label at
                // index 10, text resumes at index 23. Fewer than five characters after the
                // separator throws StringIndexOutOfBoundsException.
                description = description.substring(0, index + label.length() + 1) + version + description.substring(index + label.length() + 6);
            }
        }
    }

    static final void drawItemScreen(Graphics graphics) {
        updateItemPage();
        if (subState == 1) {
            drawDescription(graphics);
        }
    }

    static final void loadDescription() {
        description = getText(currentPage + 355);
        // The version is spliced in before layout so the wrapped lines match the final text.
        injectVersion();
        // The text is wrapped 8 px narrower than the screen to leave a margin.
        wrappedText = upgradesFont.layoutText(description, screenWidth - 8);
    }

    static final void drawDescription(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImage == null) {
            loadBackground();
        }
        graphics.drawImage(backgroundImage, 0, 0, 20);
        titleFont.setPalette(1);
        titleFont.drawLine(graphics, getText(353), screenWidth / 2, 8, 1);
        upgradesFont.drawLine(graphics, carouselCaption, screenWidth / 2, 25, 1);
        upgradesFont.measureText(carouselCaption);
        // rowIndex[n] << 2 selects a four-int record in frameWidths. Entries +1 and +2 are
        // subtracted so the sequence sits left of the caption, 4 px from it. Sequence 33 is placed
        // the same way to the right.
        spriteSheet.drawSequence(graphics, 35, -spriteSheet.frameWidths[(spriteSheet.rowIndex[35] << 2) + 1] - spriteSheet.pointCount[spriteSheet.frameWidths[spriteSheet.rowIndex[35] << 2]] + screenWidth / 2 - SpriteFont.textWidth / 2 - 4, -spriteSheet.frameWidths[(spriteSheet.rowIndex[35] << 2) + 2] + 25, 0, 0, 0);
        spriteSheet.drawSequence(graphics, 33, -spriteSheet.frameWidths[(spriteSheet.rowIndex[33] << 2) + 1] + screenWidth / 2 + SpriteFont.textWidth / 2 + 4, -spriteSheet.frameWidths[(spriteSheet.rowIndex[33] << 2) + 2] + 25, 0, 0, 0);
        upgradesFont.setPalette(0);
        upgradesFont.drawLayout(graphics, description, wrappedText, screenWidth >> 1, screenHeight / 2 + textOffsetY, 0, -1, 3);
        drawSoftKeys(graphics, null, getText(88));
    }

    static final void updateItemPage() {
        if (pageCount > 1) {
            // A page change requested by a key is only applied at the top of the next call, so the
            // new text loads one frame after the press.
            if (currentPage != requestedPage) {
                currentPage = requestedPage;
                loadDescription();
                subState = 0;
            }
            carouselCaption = getText(354) + " " + (currentPage + 1) + " / " + pageCount;
            // Paging wraps around. With pageCount 3, moving right from page 2 gives 0, and moving
            // left from page 0 gives 2.
            if ((keyPressed & 16384) != 0) {
                requestedPage = currentPage + 1;
                if (requestedPage >= pageCount) {
                    requestedPage = 0;
                }
            }
            if ((keyPressed & 4096) != 0) {
                requestedPage = currentPage - 1;
                if (requestedPage < 0) {
                    requestedPage = pageCount - 1;
                }
            }
        } else {
            // With one page there is no caption, and the paging keys are ignored.
            carouselCaption = null;
        }
        if ((keyPressed & 20971520) != 0) {
            nextState = returnState;
            returnState = 6;
            returnPhase = 6;
            subState = 0;
            // The text and its layout are dropped on exit, so loadDescription must run before the
            // next display.
            description = null;
            wrappedText = null;
        }
    }

    static final void fillScratchBuffer(Graphics renderer, int alighCenter, int warningTimer, int shadowY, int colorInLevel, int introWarning) {
        int size;
        // maxScratchSize records the largest request even when it is too big. That oversized
        // request is then skipped rather than drawn.
        if ((size = shadowY * colorInLevel) > maxScratchSize) {
            maxScratchSize = size;
        }
        if (size > scratchBuffer.length) {
            return;
        }
        int i = 0;
        while (i < size) {
            scratchBuffer[i] = introWarning;
            ++i;
        }
        drawPixels(renderer, scratchBuffer, 0, shadowY, alighCenter, warningTimer, shadowY, colorInLevel, true);
    }

    static final void drawBottomBar(Graphics aGraphics, int aColor, int fillColor, int halfWidth) {
        // For headerHeight 40 the bar is 16 px high.
        int barHeight = headerHeight * 2 / 5;
        int barY = screenHeight - barHeight;
        String leftLabel;
        String rightLabel;
        if (returnState != -1 && returnState != 6) {
            leftLabel = "";
            rightLabel = getText(88);
        } else {
            leftLabel = getText(89);
            rightLabel = getText(3).toLowerCase();
        }
        upgradesFont.measureText(leftLabel);
        int leftWidth = SpriteFont.textWidth;
        upgradesFont.measureText(rightLabel);
        int rightWidth = SpriteFont.textWidth;
        // An empty label takes the other label's width so both notches match. If both are empty,
        // each width ends up as 3.
        if (leftWidth == 0) {
            leftWidth = rightWidth;
        }
        if (rightWidth == 0) {
            rightWidth = leftWidth;
        }
        leftWidth += 3;
        rightWidth += 3;
        aGraphics.setColor(aColor);
        aGraphics.fillRect(0, barY, screenWidth, barHeight);
        aGraphics.setColor(fillColor);
        aGraphics.drawLine(0, barY - cornerRadius, leftWidth, barY - cornerRadius);
        aGraphics.drawLine(leftWidth, barY - cornerRadius, leftWidth + cornerRadius, barY);
        aGraphics.drawLine(leftWidth + cornerRadius, barY, screenWidth - rightWidth - cornerRadius, barY);
        aGraphics.drawLine(screenWidth - rightWidth - cornerRadius, barY, screenWidth - rightWidth, barY - cornerRadius);
        aGraphics.drawLine(screenWidth - rightWidth, barY - cornerRadius, screenWidth, barY - cornerRadius);
        // The outline is drawn a second time one pixel lower in the third colour.
        ++barY;
        aGraphics.setColor(halfWidth);
        aGraphics.drawLine(0, barY - cornerRadius, leftWidth, barY - cornerRadius);
        aGraphics.drawLine(leftWidth, barY - cornerRadius, leftWidth + cornerRadius, barY);
        aGraphics.drawLine(leftWidth + cornerRadius, barY, screenWidth - rightWidth - cornerRadius, barY);
        aGraphics.drawLine(screenWidth - rightWidth - cornerRadius, barY, screenWidth - rightWidth, barY - cornerRadius);
        aGraphics.drawLine(screenWidth - rightWidth, barY - cornerRadius, screenWidth, barY - cornerRadius);
        aGraphics.setColor(aColor);
        int i = 0;
        // Fills the raised ends and slopes row by row with the bar colour, leaving the middle span
        // open.
        while (i < cornerRadius) {
            ++barY;
            aGraphics.drawLine(0, barY - cornerRadius, leftWidth, barY - cornerRadius);
            aGraphics.drawLine(leftWidth, barY - cornerRadius, leftWidth + cornerRadius, barY);
            aGraphics.drawLine(screenWidth - rightWidth - cornerRadius, barY, screenWidth - rightWidth, barY - cornerRadius);
            aGraphics.drawLine(screenWidth - rightWidth, barY - cornerRadius, screenWidth, barY - cornerRadius);
            ++i;
        }
        if (returnState != -1 && returnState != 6) {
            drawSoftKeys(aGraphics, null, getText(88));
        } else {
            drawSoftKeys(aGraphics, getText(89), getText(3).toLowerCase());
        }
    }

    static final void drawTopBar(Graphics graphics, int backColor, int lineColor, int titleBackColor) {
        int barHeight = headerHeight;
        int margin = 5;
        int slope = 9;
        // Screen widths not listed keep margin 5 and slope 9.
        switch (screenWidth) {
            default:
                break;
            case 128:
                margin = 3;
                slope = 5;
                break;
            case 176:
            case 208:
                margin = 3;
                slope = 9;
                break;
            case 240:
            case 352:
                margin = 8;
                slope = 12;
        }
        String title = getText(50);
        upgradesFont.measureText(title.toUpperCase());
        int titleWidth = SpriteFont.textWidth + margin;
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, screenWidth, barHeight);
        graphics.setColor(lineColor);
        // For headerHeight 30 on a 176-wide screen, the line runs at y 26 under the title and
        // rises 9 px to y 17 after the slope.
        int lineY = barHeight - (margin + 1);
        int i = 0;
        while (i < 1) {
            graphics.drawLine(0, lineY, titleWidth, lineY);
            graphics.drawLine(titleWidth, lineY, (titleWidth + slope), lineY - slope);
            graphics.drawLine(titleWidth + slope, lineY - slope, screenWidth, lineY - slope);
            --lineY;
            ++i;
        }
        graphics.setColor(titleBackColor);
        ++lineY;
        graphics.fillRect(0, 0, titleWidth, lineY);
        graphics.fillRect(titleWidth, 0, screenWidth, lineY - slope);
        i = 0;
        // Redraws the diagonal slope times, one pixel higher each pass, to fill the wedge under
        // the slope.
        while (i < slope) {
            --lineY;
            graphics.drawLine(titleWidth, lineY, titleWidth + slope, lineY - slope);
            ++i;
        }
        upgradesFont.setPalette(0);
        // Shift binds looser than subtraction, so the y is (headerHeight - margin) / 2, not
        // headerHeight - margin / 2.
        upgradesFont.drawLine(graphics, title, margin >> 1, headerHeight - margin >> 1, 6);
    }

    public static final void drawMainMenu(Graphics alone) {
        alone.setClip(0, 0, screenWidth, screenHeight);
        alone.setColor(-16777216);
        alone.fillRect(0, 0, screenWidth, screenHeight);
        drawTopBar(alone, 16023808, 16777215, 1732356);
        firstTabSelected = selectedTab == 0;
        int infoBottom;
        int tabY = (infoBottom = drawPlayerInfo(alone, headerHeight)) + infoSpacing;
        upgradesFont.setPalette(0);
        upgradesFont.drawLine(alone, firstTabSelected ? getText(75) : getText(76), screenWidth >> 1, tabY - barRowHeight / 2 + 3, 33);
        upgradesFont.measureText(firstTabSelected ? getText(75) : getText(76));
        // arrow pointing towards the other tab
        int arrow = firstTabSelected ? 33 : 35;
        spriteSheet.drawSequence(alone, arrow, -spriteSheet.frameWidths[(spriteSheet.rowIndex[arrow] << 2) + 1] + (firstTabSelected ? SpriteFont.textWidth / 2 + 5 : -spriteSheet.pointCount[spriteSheet.frameWidths[spriteSheet.rowIndex[arrow] << 2]] - SpriteFont.textWidth / 2 - 5) + screenWidth / 2, -spriteSheet.frameWidths[(spriteSheet.rowIndex[arrow] << 2) + 2] - spriteSheet.moduleHeights[spriteSheet.frameWidths[spriteSheet.rowIndex[arrow] << 2]] + tabY - barRowHeight / 2 + 3, 0, 0, 0);
        int panelY = tabY + tabGap;
        drawStatsPanel(alone, panelY, true, firstTabSelected);
        // The second panel sits 3 * (barRowHeight + 2) + barRowHeight / 2 below the first; for
        // barRowHeight 10 that is 41 px.
        drawStatsPanel(alone, panelY + (3 * (barRowHeight + 2) + barRowHeight / 2), false, firstTabSelected);
        drawBottomBar(alone, 1732356, 4034652, 11457539);
        // The branch that follows only acts when returnState is -1 or 6. Otherwise this key does
        // nothing, and the other keys are not checked on this frame.
        if ((keyPressed & 2105344) != 0) {
            if (returnState == -1 || returnState == 6) {
                stopActivePlayer();
                nextState = 25;
                // The shift amount is levelIndex + 1, so this sets the bit for the level after the
                // current one.
                unlockedLevels |= 1 << levelIndex + 1;
                subState = 0;
                return;
            }
        } else {
            if ((keyPressed & 20971520) != 0) {
                stopActivePlayer();
                subState = 0;
                selectedItem = 0;
                if (returnState != -1 && returnState != 6) {
                    nextState = returnState;
                    return;
                }
                resumeGame();
                return;
            }
            if (firstTabSelected && (keyPressed & 81920) != 0) {
                selectedTab = 1;
                subState = 1;
                return;
            }
            if (!firstTabSelected && (keyPressed & 5120) != 0) {
                selectedTab = 0;
                subState = 1;
            }
        }
    }

    static final int drawPlayerInfo(Graphics graphics, int y) {
        graphics.setColor(1732356);
        graphics.drawLine(5, y, screenWidth - 5, y);
        y += lineGap * 2;
        // Levels come in sets of 18. For levelIndex 20 this picks text 101 and shows level 3 (20 %
        // 18 + 1).
        String levelLabel = getText(levelIndex < 18 ? 100 : 101);
        upgradesFont.setPalette(0);
        upgradesFont.drawLine(graphics, levelLabel, 5, y, 20);
        y += lineGap + SpriteFont.textHeight;
        String names = playerNames;
        // playerNames is used only while the two ids match. Otherwise the names are rebuilt from
        // players, with text 19 between two names.
        if (playerSetId != cachedPlayerSetId) {
            if (playerCount == 1) {
                names = players[0].getName();
            } else {
                names = players[0].getName() + " " + getText(19) + " " + players[1].getName();
            }
        }
        infoFont.setPalette(0);
        infoFont.drawLine(graphics, names, 5, y, 20);
        y += lineGap + SpriteFont.textHeight;
        graphics.setColor(1732356);
        graphics.drawLine(5, y, screenWidth - 5 + 1, y);
        y += lineGap;
        graphics.setColor(infoColor);
        infoFont.drawLine(graphics, getText(45) + " " + (levelIndex % 18 + 1), 5, y, 20);
        infoFont.drawLine(graphics, getText(152) + " " + world.levelNumber, screenWidth * 2 / 5, y, 17);
        infoFont.drawLine(graphics, getText(259 - subMode), screenWidth - 5, y, 24);
        y += 2 * lineGap + SpriteFont.textHeight;
        if (currencyFormat == 0) {
            moneyText = "$" + Terrain.formatMoney(players[0].money);
        } else {
            moneyText = currencyFormat == 4 || currencyFormat == 6 ? "$" + Terrain.formatMoney(players[0].money) : Terrain.formatMoney(players[0].money) + "$";
        }
        infoFont.drawLine(graphics, moneyText, 5, y, 20);
        // Returns the top y of the money line, not its bottom, so the caller's infoSpacing sets
        // the gap below it.
        return y;
    }

    static final int drawProgressBar(Graphics graphics, int x, int y, int height, int width, int offset, int segments, int fillColor, int bgColor, int startBitIndex, boolean drawDividers, int dimTimer) {
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y, offset - 1, width);
        graphics.setColor(0);
        graphics.drawLine(offset - 1, y, offset - 1, y + (width + 1));
        // With height 176, offset 36 and segments 8, each segment is 20 px wide. A segments value
        // of 1 divides by zero.
        int segmentWidth = (height - offset) / (segments - 1);
        int i = 0;
        while (i < segments - 1) {
            graphics.setColor(bgColor);
            if (i == segments - 2 && (startBitIndex == 6 || startBitIndex == 15)) {
                // last segment is greyed out while none of the levels it covers is unlocked
                if ((unlockedLevels & ((1 << startBitIndex + 3 + 1) - 1 & ~((1 << startBitIndex - 5) - 1))) == 0) {
                    graphics.setColor(6052956);
                }
            } else if (startBitIndex + i == levelIndex % 18 + 1) {
                if (drawDividers) {
                    graphics.setColor(12867074);
                } else {
                    graphics.setColor(16023808);
                }
            } else {
                if ((unlockedLevels & 1 << startBitIndex + i) == 0) {
                    graphics.setColor(6052956);
                }
            }
            int fillWidth = segmentWidth - 1;
            if (i == segments - 2) {
                // The last segment runs to the screen edge and absorbs the remainder left by the
                // integer division.
                fillWidth = screenWidth - (offset + i * segmentWidth) - 1;
            }
            // A non-negative dimTimer overrides every colour chosen above, including the
            // current-level highlight.
            if (dimTimer >= 0) {
                graphics.setColor(6052956);
            }
            graphics.fillRect(offset + i * segmentWidth, y, fillWidth, width);
            ++i;
        }
        return segmentWidth;
    }
}
