import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.midlet.MIDlet;

/**
 * Holds all game state in static fields and runs the main loop. drawFrame calls one draw routine
 * per value of state. Key events are only queued, and updateKeys folds them in once per frame.
 */
final class Game implements Runnable
{
    static String message;
    static boolean[] options = {false, false, false, false};
    static short[] optionValues = {2, 0, 0, 0};
    static String[] deviceCodes = {"6234#", "E50##", "N70##", "N72##", "N90##", "N93##"};
    static final int[][] dataTable;
    static final int[] dataValues;
    static SpriteFont titleFont;
    static SpriteFont menuFont;
    static int stage;
    static int returnState;
    static int state;
    static boolean paused;
    static int frameCounter;
    static int step;
    static int matchState;
    static Unit[] players;
    static Unit currentPlayer;
    private static Terrain terrain;
    static long pauseStartTime;
    static long lastFrameTime;
    static long totalPausedTime;
    static Graphics3D graphics3D;
    static Mesh mesh;
    static int gameMode;
    static int modeOption;
    static int modeVariant;
    static int matchSetting;
    static byte dialogOffset;
    static int cursor;
    static byte savedCursor;
    static String dialogTitle;
    static String[] dialogOptions;
    static boolean[] dialogOptionEnabled;
    public static int optionCount;
    static Image backgroundImage;
    static int[] colors;
    static int[] offsets;
    public static boolean enabled;
    public static int limit;
    public static int index;
    public static int[] entries;
    static int selection;
    static int screenWidth;
    static int screenHeight;
    static int keyLayout;
    static SpriteFont font;
    static SpriteFont smallFont;
    static MainCanvas canvas;
    static BufferedCanvas gameCanvas;
    static int posX;
    static int posY;
    private static boolean dialogDrawn;
    static int footerHeight;
    static int tick;
    private static int savedGameMode;
    private static int savedModeOption;
    private static int savedModeVariant;
    private static Unit[] savedPlayers;
    private static int savedMatchState;
    private static int savedMatchSetting;
    private static int savedFrameCounter;
    private static int textAreaWidth;
    static int footerOffset;
    static int hintY;
    static int top;
    static int left;
    static String title;
    static int[] order;
    static int mark;
    private static int blinkPhase;
    static int delay;
    static int total;
    private static int[] pageStarts;
    private static int page;
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    static int lineWidth;
    static int textMargin;
    static int textTop;
    private static int[] shadeRow;
    static int textHeight;
    static int titleY;
    static int subtitleY;
    static int maxLines;
    static int screenTicks;
    static int stringIndex;
    static long fps;
    static long lastFrameStart;
    static Image backBuffer;
    static Graphics backGraphics;
    static Graphics targetGraphics;
    static boolean frameDone;
    static int keyLock;
    static int keysDown;
    static int keysPressed;
    static int previousKeys;
    private static int keysReleased;
    private static int keysQueued;
    static Random random;
    static int footerTextOffset;
    private static boolean dialogDone;
    static short[][] stringOffsets;
    private static String propertyKey;
    static int value;
    static int[] palette;
    static int[] buffer;
    static boolean errorScreen;
    static boolean doubleBuffered;
    static int pendingSound;
    static int soundDelay;
    static int soundState;

    static final void drawFrame(Graphics graphics) {
        // full-screen message drawn instead of the current state
        if (Game.errorScreen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 500, 500);
            graphics.setColor(16777215);
            // Three message lines, centred as a block. With a font 14 pixels high the pitch is 16,
            // so the first line sits 24 pixels above the middle.
            int lineHeight = Font.getDefaultFont().getHeight() + 2;
            for (int line = 0; line < 3; line++) {
                graphics.drawString(getString(line + 410), Game.screenWidth / 2, Game.screenHeight / 2 - 3 * lineHeight / 2 + line * lineHeight, 1);
            }
            return;
        }
        // A pending sound counts down only while soundState is 6 or 9. It plays once the count
        // reaches zero, and then both soundState and pendingSound go back to -1.
        if (Game.soundDelay > 0 && (6 == Game.soundState || Game.soundState == 9)) {
            Game.soundDelay--;
            if (Game.soundDelay == 0 && Game.pendingSound >= 0) {
                Game.soundState = -1;
                playSound(Game.pendingSound, 1, 100);
                Game.pendingSound = -1;
            }
        } else if ((Game.soundState == 3 || Game.soundState == -1 && Game.pendingSound != -1) && Game.state == 6) {
            Game.soundState = -1;
            Game.pendingSound = -1;
        }
        Game.screenTicks++;
        graphics.setColor(16777215);
        switch (Game.state) {
            case 0:
                drawState0(graphics);
                return;
            case 2:
                drawState2(graphics);
                return;
            case 3:
                // Once Terrain.timer has run out, a back or exit soft key cancels loading and
                // stops the audio.
                if (Terrain.timer <= 0 && (Game.keysPressed & 0x1200000) != 0) {
                    abortLoading();
                    stopAudio();
                    return;
                }
                switch (drawLoading(graphics)) {
                    case 10:
                        goBack();
                        // Input stays locked for 5 frames after returning, so the key that caused
                        // the return does not act on the next screen.
                        resetKeys(5);
                        return;
                    case 11:
                        // Mode 5 was entered from another match. The terrain is freed before the
                        // saved match settings and players are put back, and the game resumes in
                        // state 23, or goes back to the menu if the saved mode was also 5.
                        if (Game.gameMode == 5) {
                            Game.terrain.release();
                            Game.terrain = null;
                            System.gc();
                            if (Game.savedGameMode == 5) {
                                Game.state = 6;
                            } else {
                                Game.returnState = 6;
                                Game.gameMode = Game.savedGameMode;
                                Game.modeOption = Game.savedModeOption;
                                Game.modeVariant = Game.savedModeVariant;
                                Game.players[0] = Game.savedPlayers[0];
                                Game.players[1] = Game.savedPlayers[1];
                                Game.matchSetting = Game.savedMatchSetting;
                                Game.matchState = Game.savedMatchState;
                                Game.frameCounter = Game.savedFrameCounter;
                                Game.state = 23;
                            }
                            Game.screenTicks = 0;
                            resetKeys(5);
                            return;
                        }
                        Game.screenTicks = 0;
                        Game.state = 4;
                        return;
                    default:
                        return;
                }
            case 4:
                Game.terrain.draw(graphics);
                Game.terrain.update();
                Game.terrain.postUpdate();
                // The scene stays in this state until a key is pressed or Terrain.timer reaches
                // exactly zero.
                if (Game.keysPressed == 0 && Terrain.timer != 0) {
                    break;
                }
                Game.keysPressed = 0;
                Game.screenTicks = 0;
                if (Game.gameMode == 0 && Game.modeVariant == 2 || Game.gameMode == 3) {
                    Game.state = 16;
                    Game.cursor = 1;
                    return;
                }
                Game.returnState = -1;
                Game.state = 15;
                // blinkPhase follows an 18-frame cycle: frames 0 to 8 give 0 and frames 9 to 17
                // give 1.
                Game.blinkPhase = Game.frameCounter % 18 < 9 ? 0 : 1;
                stopAudio();
                playSound(0, 1, 100);
                return;
            case 5: {
                drawState5(graphics, false);
                return;
            }
            case 6:
                drawState6(graphics);
                return;
            case 8:
                drawState8(graphics);
                return;
            case 9:
                drawState9(graphics);
                return;
            case 10:
                drawState10(graphics);
                return;
            case 11:
                drawState11(graphics);
                return;
            case 12:
                drawState12(graphics);
                return;
            case 13:
                drawState13(graphics);
                return;
            case 14:
                drawState14(graphics);
                return;
            case 15:
                if (Game.gameMode == 4) {
                    drawState15Mode4(graphics);
                    return;
                }
                drawState15(graphics);
                return;
            case 16:
                drawState16(graphics);
                return;
            case 17:
                drawState17(graphics);
                return;
            case 18:
                drawState18(graphics);
                return;
            case 21:
                drawState21(graphics);
                return;
            case 23:
                drawState23(graphics);
                return;
            case 25:
                drawState25(graphics);
                return;
            case 26:
                drawState26(graphics);
                return;
            case 27:
                drawState27(graphics);
                return;
            case 28:
                drawState28(graphics);
                return;
            case 29:
                drawState29(graphics);
                return;
            case 30:
                drawState30(graphics);
                return;
            case 31:
                drawState31(graphics);
                return;
            case 32:
                drawState32(graphics);
                return;
            case 33: {
                drawState5(graphics, true);
                return;
            }
            case 34:
                drawState34(graphics);
                return;
            case 35:
                drawState35(graphics);
                return;
            case 36:
                drawExitConfirm(graphics);
                return;
            case 37:
                drawState37(graphics);
                return;
            case 38:
                drawResetConfirm(graphics);
                return;
            case 39:
                drawState39(graphics);
                return;
            case 40:
            case 41:
                drawState40(graphics);
                return;
            case 42:
                drawStringViewer(graphics);
                break;
            default:
                break;
        }
    }

    static final void drawStringViewer(Graphics graphics) {
        int breakPos = 0;
        if (Game.screenTicks == 1) {
            // Room for 30 page start offsets. pageStarts[page + 1] is filled while the current
            // page is laid out.
            Game.pageStarts = new int[30];
            Game.pageStarts[0] = 0;
            Game.page = 0;
            // translucent row used to shade the text area
            Game.shadeRow = new int[Game.screenWidth - Game.textMargin];
            for (int x = 0; x < Game.screenWidth - Game.textMargin; x++) {
                Game.shadeRow[x] = -1895825408;
            }
        } else if (Game.screenTicks == 2) {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            if (Game.backgroundImage == null) {
                loadBackground();
            }
            graphics.drawImage(Game.backgroundImage, 0, 0, 20);
            Game.selectFont(0);
            Game.drawTitle(graphics, "ALL STRINGS", Game.screenWidth / 2, Game.titleY, 17);
            drawText(graphics, 16777215, 0, new StringBuffer().append("< STRING ").append(Game.stringIndex).append(" >").toString(), Game.screenWidth / 2,
                    Game.subtitleY, 17);
            Game.textAreaWidth = Game.screenWidth - Game.screenWidth / 3;
            int row = 0;
            try {
                for (; row < Game.textHeight; row++) {
                    drawPixels(graphics, Game.shadeRow, 0, 0, Game.textMargin / 2, Game.textTop + row, Game.screenWidth - Game.textMargin, 1, true);
                }
                int wordStart = Game.pageStarts[Game.page];
                int line = 0;
                Game.canScrollUp = false;
                Game.canScrollDown = false;
                String text;
                int length = (text = getString(Game.stringIndex)).length();
                // line breaks are shown as spaces
                for (int pos = 0; pos < length; pos++) {
                    // Each newline is swapped for one space, so the length stays the same and the
                    // loop bounds still hold.
                    if (text.charAt(pos) == '\n') {
                        String original = text;
                        text = new StringBuffer().append(original.substring(0, pos < 0 ? 0 : pos)).append(" ")
                                .append(original.substring(pos + 1)).toString();
                    }
                }
                int offset = 0;
                int lastWord;
                do {
                    lastWord = 0;
                    // wordStart now holds the characters used by the line just laid out, so offset
                    // moves to the start of the next line.
                    offset += wordStart;
                    if (line == 1) {
                        // The next page starts where this page's second line begins, so paging
                        // moves the text one line at a time rather than a whole screen.
                        Game.pageStarts[Game.page + 1] = offset;
                    }
                    String rest = text.substring(offset);
                    int x = 10;
                    int lineFull = 0;
                    wordStart = 0;
                    do {
                        int space;
                        // When the rest starts at a space, the search begins one past it so that
                        // the leading space is not taken as the break.
                        if ((space = rest.charAt(wordStart) == ' ' ? rest.indexOf(32, wordStart + 1) : rest.indexOf(32, wordStart)) == -1) {
                            Game.font.measureText(rest);
                            if (SpriteFont.textWidth <= Game.lineWidth) {
                                breakPos = rest.length();
                                lineFull = 1;
                                lastWord = 1;
                            } else {
                                lineFull = 1;
                            }
                        } else {
                            Game.font.measureText(rest.substring(0, space - 1));
                            if (Game.textMargin + SpriteFont.textWidth <= Game.lineWidth) {
                                breakPos = space;
                            } else {
                                lineFull = 1;
                            }
                        }
                        Game.font.measureText(rest);
                        if (lineFull == 0 || SpriteFont.textWidth <= Game.lineWidth) {
                            String word = rest.substring(wordStart, breakPos);
                            // Lines are 13 pixels apart, starting 4 pixels below the top of the
                            // text area.
                            drawText(graphics, 16777215, 0, word, x, Game.textTop + 4 + line * 13, 20);
                            Game.font.measureText(new StringBuffer().append(word).append(" ").toString());
                            x += SpriteFont.textWidth;
                        }
                        if (lastWord == 0) {
                            wordStart = rest.charAt(breakPos) == ' ' ? breakPos + 1 : breakPos;
                        }
                    } while (lineFull == 0);
                    if (lastWord == 0) {
                        line++;
                    }
                } while (line < Game.maxLines && lastWord == 0);
                // arrow above the text when earlier pages exist
                if (Game.pageStarts[Game.page] > 0) {
                    graphics.setColor(16711680);
                    Game.canScrollUp = true;
                    graphics.drawLine(Game.screenWidth / 2 - 1, Game.textTop - 5, Game.screenWidth / 2 + 1, Game.textTop - 5);
                    graphics.drawLine(Game.screenWidth / 2 - 2, Game.textTop - 4, Game.screenWidth / 2 + 2, Game.textTop - 4);
                    graphics.drawLine(Game.screenWidth / 2 - 3, Game.textTop - 3, Game.screenWidth / 2 + 3, Game.textTop - 3);
                    graphics.setColor(0);
                    graphics.drawLine(Game.screenWidth / 2 - 4, Game.textTop - 2, Game.screenWidth / 2 + 4, Game.textTop - 2);
                    graphics.drawLine(Game.screenWidth / 2 - 4, Game.textTop - 3, Game.screenWidth / 2, Game.textTop - 6);
                    graphics.drawLine(Game.screenWidth / 2 + 4, Game.textTop - 3, Game.screenWidth / 2, Game.textTop - 6);
                }
                // arrow below the text when more lines follow
                if (line >= Game.maxLines) {
                    graphics.setColor(16711680);
                    Game.canScrollDown = true;
                    graphics.drawLine(Game.screenWidth / 2 - 1, Game.textTop + Game.textHeight + 5, Game.screenWidth / 2 + 1, Game.textTop + Game.textHeight + 5);
                    graphics.drawLine(Game.screenWidth / 2 - 2, Game.textTop + Game.textHeight + 4, Game.screenWidth / 2 + 2, Game.textTop + Game.textHeight + 4);
                    graphics.drawLine(Game.screenWidth / 2 - 3, Game.textTop + Game.textHeight + 3, Game.screenWidth / 2 + 3, Game.textTop + Game.textHeight + 3);
                    graphics.setColor(0);
                    graphics.drawLine(Game.screenWidth / 2 - 4, Game.textTop + Game.textHeight + 2, Game.screenWidth / 2 + 4, Game.textTop + Game.textHeight + 2);
                    graphics.drawLine(Game.screenWidth / 2 - 4, Game.textTop + Game.textHeight + 3, Game.screenWidth / 2, Game.textTop + Game.textHeight + 6);
                    graphics.drawLine(Game.screenWidth / 2 + 4, Game.textTop + Game.textHeight + 3, Game.screenWidth / 2, Game.textTop + Game.textHeight + 6);
                }
            } catch (Exception e1) {}
        }
        // From tick 2 on, only the footer strip is cleared and its hint redrawn each frame. The
        // text area keeps what was drawn at tick 2.
        if (Game.screenTicks >= 2) {
            graphics.setClip(0, Game.screenHeight - Game.footerOffset, Game.screenWidth, Game.footerHeight);
            graphics.drawImage(Game.backgroundImage, 0, 0, 20);
            drawHint(graphics, "Press 4,6,1,3,7,9 to choose string", Game.hintY);
        }
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        drawFooter(graphics, null, getString(88));
        if ((Game.keysPressed & 0x400) != 0 && Game.canScrollUp) {
            // Setting 1 rather than 0 makes the next frame's tick 2, which redraws the text
            // without the tick-1 setup that would clear pageStarts and return to page 0.
            Game.screenTicks = 1;
            Game.page--;
            return;
        }
        if ((Game.keysPressed & 0x10000) != 0 && Game.canScrollDown) {
            Game.page++;
            Game.screenTicks = 1;
            return;
        }
        if ((Game.keysPressed & 0x1000) != 0) {
            Game.stringIndex = (Game.stringOffsets[0].length + Game.stringIndex - 1) % Game.stringOffsets[0].length;
            // Zero makes the next frame's tick 1, which resets paging for the new string. Adding
            // the count before subtracting keeps the modulo non-negative while the count is at
            // least the step; with 500 strings, index 3 stepping back 1 gives (500 + 3 - 1) % 500
            // = 502 % 500 = 2.
            Game.screenTicks = 0;
            return;
        }
        if ((Game.keysPressed & 0x4000) != 0) {
            Game.stringIndex = (Game.stringIndex + 1) % Game.stringOffsets[0].length;
            Game.screenTicks = 0;
            return;
        }
        if ((Game.keysPressed & 0x200) != 0) {
            // Keys 1 and 3 step by 10. With 500 strings, index 3 stepping back 10 gives (500 + 3 -
            // 10) % 500 = 493.
            Game.stringIndex = (Game.stringOffsets[0].length + Game.stringIndex - 10) % Game.stringOffsets[0].length;
            Game.screenTicks = 0;
            return;
        }
        if ((Game.keysPressed & 0x800) != 0) {
            Game.stringIndex = (Game.stringIndex + 10) % Game.stringOffsets[0].length;
            Game.screenTicks = 0;
            return;
        }
        if ((Game.keysPressed & 0x8000) != 0) {
            // Keys 7 and 9 step by 50.
            Game.stringIndex = (Game.stringOffsets[0].length + Game.stringIndex - 50) % Game.stringOffsets[0].length;
            Game.screenTicks = 0;
            return;
        }
        if ((Game.keysPressed & 0x20000) != 0) {
            Game.stringIndex = (Game.stringIndex + 50) % Game.stringOffsets[0].length;
            Game.screenTicks = 0;
            return;
        }
        // Fire or key 5 does nothing in this viewer.
        if ((Game.keysPressed & 0x202000) != 0) {
            return;
        }
        // Either soft key 0x400000 or 0x1000000 leaves the viewer.
        if ((Game.keysPressed & 0x1400000) != 0) {
            Game.screenTicks = 0;
            goBack();
            return;
        }
        if ((Game.keysPressed & 0x40000) != 0) {
            // The star key redraws the current page without moving.
            Game.screenTicks = 1;
        }
    }

    static final void drawExitConfirm(Graphics graphics) {
        try {
            // The dialog is built only on the first tick of this state. Later frames just redraw
            // it and read keys.
            if (Game.screenTicks == 1) {
                Game.dialogDrawn = false;
                Game.dialogDone = false;
                Game.dialogOffset = 0;
                Game.cursor = 1;
                Game.dialogTitle = getString(405);
                for (int option = 0; option < 2; option++) {
                    Game.dialogOptions[option] = getString(85 + option);
                    Game.dialogOptionEnabled[option] = true;
                }
                layoutDialog(graphics, 2);
            }
        } catch (Exception e1) {}
        Game.optionCount = 2;
        drawDialog(graphics, 2);
        drawFooter(graphics, getString(90), getString(88));
        try {
            if ((Game.keysPressed & 0x202000) != 0) {
                // Cursor 1 is the default and returns to the previous state. Any other choice sets
                // state 1, which ends the run loop and shuts down.
                if (Game.cursor == 1) {
                    Game.state = Game.returnState;
                    Game.cursor = Game.savedCursor;
                    Game.screenTicks = 0;
                } else {
                    // state 1 ends the main loop
                    Game.state = 1;
                }
                Game.screenTicks = 0;
            } else if ((Game.keysPressed & 0x1400000) != 0) {
                Game.state = Game.returnState;
                Game.cursor = Game.savedCursor;
                Game.screenTicks = 0;
            }
        } catch (Exception e1) {}
    }

    static final void drawResetConfirm(Graphics graphics) {
        try {
            if (Game.screenTicks == 1) {
                Game.dialogDrawn = false;
                Game.dialogDone = false;
                Game.dialogOffset = 0;
                Game.cursor = 1;
                Game.dialogTitle = getString(48);
                for (int option = 0; option < 2; option++) {
                    Game.dialogOptions[option] = getString(85 + option);
                    Game.dialogOptionEnabled[option] = true;
                }
                layoutDialog(graphics, 2);
            }
        } catch (Exception e1) {}
        Game.optionCount = 2;
        drawDialog(graphics, 2);
        drawFooter(graphics, getString(90), getString(88));
        try {
            if ((Game.keysPressed & 0x202000) != 0) {
                // Any choice other than the default cursor 1 clears the saved game data before
                // going back.
                if (Game.cursor == 1) {
                    Game.state = Game.returnState;
                    Game.cursor = Game.savedCursor;
                    Game.screenTicks = 0;
                } else {
                    resetGameData();
                    goBack();
                }
                Game.screenTicks = 0;
            } else if ((Game.keysPressed & 0x1400000) != 0) {
                Game.state = Game.returnState;
                Game.cursor = Game.savedCursor;
                Game.screenTicks = 0;
            }
        } catch (Exception e1) {}
    }

    final void resumeGame() {
        // options[2] picks the GameCanvas with its own buffer over the plain Canvas, matching the
        // choice made in run.
        if (Game.options[2]) {
            Display.getDisplay(GloftPG073D.instance).setCurrent(Game.gameCanvas);
        }
        else {
            Display.getDisplay(GloftPG073D.instance).setCurrent(Game.canvas);
        }
        if (Game.paused) {
            // totalPausedTime grows by the length of the pause, so time-based logic can leave the
            // pause out.
            Game.lastFrameTime = System.currentTimeMillis();
            Game.totalPausedTime += Game.lastFrameTime - Game.pauseStartTime;
        }
        Game.paused = false;
    }

    final void pauseGame() {
        Display.getDisplay(GloftPG073D.instance).setCurrent(null);
        onPause();
    }

    private final void updateKeys() {
        // A press of some new key, with none of the keys held last frame among the new presses,
        // counts as releasing every key held last frame.
        if (Game.previousKeys != 0 && Game.keysQueued != 0 && (Game.previousKeys & Game.keysQueued) == 0x0) {
            Game.keysReleased = Game.previousKeys;
        }
        Game.keysDown &= ~Game.keysReleased;
        Game.keysDown |= Game.keysQueued;
        Game.keysReleased &= Game.keysQueued;
        Game.keysQueued = 0;
        // Edge detection: keysPressed holds only the bits that went down this frame, so a held key
        // reports once. Releases are removed before new presses are added, so a key pressed and
        // released between two frames still counts as down for one frame. Clearing the release
        // afterwards except for keys pressed this frame carries such a release over to the next
        // frame.
        Game.keysPressed = (Game.keysDown & ~Game.previousKeys);
        Game.previousKeys = Game.keysDown;
    }

    static final void drawPixels(final Graphics g, final int[] rgbData, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
        g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    public final void paint(final Graphics g) {
        Game.frameDone = false;
        Game.targetGraphics = g;
        Graphics graphics = g;
        // When double buffered, the frame is drawn into backBuffer and then copied to the screen
        // in one step.
        if (Game.doubleBuffered) {
            Game.targetGraphics = g;
            graphics = Game.backGraphics;
        }
        drawFrame(graphics);
        if (Game.doubleBuffered && Game.targetGraphics != null) {
            Game.targetGraphics.drawImage(Game.backBuffer, 0, 0, 0);
        }
        Game.frameDone = true;
        // Drawn after the copy, so with double buffering this overlay lands in the back buffer.
        if (Terrain.debugInfo && Game.state != 3) {
            graphics.setColor(255, 255, 255);
            graphics.drawString(new StringBuffer().append("Free mem: ").append(Runtime.getRuntime().freeMemory() / 1024L).append("K").append(" / ").append(Runtime.getRuntime().totalMemory() / 1024L).append("K").toString(), 0, 0, 0);
            graphics.drawString(new StringBuffer().append("step: ").append(Game.step).toString(), Game.screenWidth >> 2, 10, 0);
        }
    }

    public final void run() {
        ((MIDlet)GloftPG073D.instance).getAppProperty(Game.propertyKey);
        while (Game.state != 1) {
            // fps is frames per ten seconds. An 83 ms frame gives 10000 / 83 = 120, meaning 12.0
            // frames per second.
            Game.fps = System.currentTimeMillis() - Game.lastFrameStart;
            Game.lastFrameStart = System.currentTimeMillis();
            if (Game.fps > 0L) {
                Game.fps = 10000L / Game.fps;
            }
            if (!Game.paused) {
                Game.lastFrameTime = System.currentTimeMillis();
                if (Game.keyLock > 0) {
                    --Game.keyLock;
                }
                this.updateKeys();
                if (Game.options[2]) {
                    try {
                        drawFrame(Game.gameCanvas.getBufferGraphics());
                    }
                    catch (Exception ex) {}
                    ((GameCanvas)Game.gameCanvas).flushGraphics();
                }
                else {
                    ((Canvas)Game.canvas).repaint();
                }
            }
            try {
                // frame period of 83 ms
                while (System.currentTimeMillis() - Game.lastFrameStart < 83L) {
                    sleep(1L);
                }
                // Waits until paint has drawn the frame, because repaint only asks for a paint
                // that runs later.
                while (!Game.frameDone) {
                    sleep(1L);
                }
                // A collection runs whenever screenTicks is a multiple of 128, including tick 0
                // just after a state change.
                if (Game.screenTicks % 128 == 0) {
                    System.gc();
                    sleep(1L);
                }
            }
            catch (Exception ex2) {}
        }
        if (Game.state == 1) {
            shutdown(true);
            GloftPG073D.instance.destroyApp(true);
        }
    }

    /**
     * Clears all key state and blocks input for the given number of frames.
     */
    static final void resetKeys(int lockFrames) {
        Game.keyLock = lockFrames;
        Game.keysDown = 0;
        Game.keysPressed = 0;
        Game.previousKeys = 0;
        Game.keysReleased = 0;
        Game.keysQueued = 0;
    }

    public final void keyPressed(final int key) {
        // While keyLock is positive, key events are dropped entirely.
        if (Game.keyLock > 0) {
            return;
        }
        Game.keysQueued |= this.keyToMask(key);
        // States 6, 11 and 14 also act on the key as soon as it arrives, as well as queuing it for
        // the frame.
        if (Game.state == 6) {
            noteKey(this.keyToMask(key));
            menuNavigate();
            menuSelect();
            this.menuUpdate();
            return;
        }
        if (Game.state == 11) {
            noteKey(this.keyToMask(key));
            state11Navigate();
            return;
        }
        if (Game.state == 14) {
            noteKey(this.keyToMask(key));
            state14Navigate();
        }
    }

    public final void keyHeld(final int key) {
        // Only marks the key as released. updateKeys clears it from keysDown on the next frame.
        Game.keysReleased |= this.keyToMask(key);
    }

    // maps digit, letter and device soft key codes to input bit masks
    private final int keyToMask(final int key) {
        switch (key) {
            case 32:
            case 48: {
                return 256;
            }
            case 35: {
                return 524288;
            }
            case 42: {
                return 262144;
            }
            case 49:
            case 101:
            case 114: {
                return 512;
            }
            case 50:
            case 116:
            case 121: {
                return 1024;
            }
            case 51:
            case 105:
            case 117: {
                return 2048;
            }
            case 52:
            case 100:
            case 102: {
                return 4096;
            }
            case 53:
            case 103:
            case 104: {
                return 8192;
            }
            case 54:
            case 106:
            case 107: {
                return 16384;
            }
            case 55:
            case 99:
            case 120: {
                return 32768;
            }
            case 56:
            case 98:
            case 118: {
                return 65536;
            }
            case 57:
            case 109:
            case 110: {
                return 131072;
            }
            default: {
                if (Game.keyLayout == 5) {
                    switch (key) {
                        case -22: {
                            return 4194304;
                        }
                        case -21: {
                            return 2097152;
                        }
                        case -20: {
                            return 8192;
                        }
                        case -6: {
                            return 65536;
                        }
                        case -5: {
                            return 16384;
                        }
                        case -2: {
                            return 4096;
                        }
                        case -1: {
                            return 1024;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else {
                    switch (key) {
                        case -11: {
                            return 16777216;
                        }
                        case -8: {
                            return 8388608;
                        }
                        case -7: {
                            return 4194304;
                        }
                        case -6: {
                            return 2097152;
                        }
                        case -5: {
                            return 8192;
                        }
                        case -4: {
                            return 16384;
                        }
                        case -3: {
                            return 4096;
                        }
                        case -2: {
                            return 65536;
                        }
                        case -1: {
                            return 1024;
                        }
                        default: {
                            break;
                        }
                    }
                }
                return 0;
            }
        }
    }

    /**
     * Gives a value from min to max inclusive; 3 and 5 give 3 + r % 3, so 3, 4 or 5. Requires max
     * >= min.
     */
    static final int randomRange(final int min, final int max) {
        return min + Math.abs(Game.random.nextInt()) % (max - min + 1);
    }

    static final void drawFooter(final Graphics g, final String leftLabel, final String rightLabel) {
        if (leftLabel != null) {
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. A null label leaves that side
            // empty.
            drawText(g, 16766071, 0, leftLabel, 2, Game.screenHeight - Game.footerTextOffset, 36);
        }
        if (rightLabel != null) {
            drawText(g, 16766071, 0, rightLabel, Game.screenWidth - 2, Game.screenHeight - Game.footerTextOffset, 40);
        }
    }

    /**
     * Greedy wrap. A line grows one character at a time while its width stays under maxLineWidth,
     * until a newline or the end of the text. It then breaks at the last space seen on that line,
     * if any, and the character at the break is skipped. Returns the number of lines written; dest
     * must have room for all of them, and empty text gives 0.
     */
    static final int wrapText(final String str, final int maxLineWidth, final String[] dest) {
        final int lineLen = str.length();
        int startPos = 0;
        int segLen = 0;
        int destIdx = 0;
        int lastSpaceSeg = 0;
        while (startPos < lineLen) {
            char lineEnd = '\0';
            final boolean isEndOfFile = startPos + segLen >= lineLen;
            if (!isEndOfFile) {
                lineEnd = str.charAt(startPos + segLen);
            }
            final int segEnd = startPos + segLen;
            Game.font.measureText(str.substring(startPos, startPos + segLen));
            if (!isEndOfFile && SpriteFont.textWidth < maxLineWidth && lineEnd != '\n') {
                ++segLen;
            }
            else {
                int segBreak = startPos + segLen;
                // The check against startPos ignores a space remembered from an earlier line.
                if (lastSpaceSeg > startPos && !isEndOfFile && lineEnd != '\n') {
                    segBreak = lastSpaceSeg;
                }
                dest[destIdx++] = str.substring(startPos, segBreak);
                startPos += segBreak - startPos + 1;
                segLen = 0;
            }
            if (lineEnd == ' ') {
                lastSpaceSeg = segEnd;
            }
        }
        return destIdx;
    }
}
