import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class Game implements Runnable {
  static  String statusText;
  static  boolean[] featureFlags = {
      false, false, false, false};
  static  short[] counters = {
      2, 0, 0, 0};
  static  String[] codeStrings = {
      "6234#", "E50##", "N70##", "N72##", "N90##", "N93##"};
  static Background background;
  static final int[] categorySizes;
  static SpriteFont spriteSheet;
  static SpriteFont fontLarge;
  static int pendingScreen2;
  static int nextState;
  static int fadeTimer;
  static int frameTick2;
  static int splashStep;
  static int playerCount;
  static Unit[] players2;
  static Unit player;
  static Unit editItem;
  static Unit activePlayer;
  static Unit newPlayer;
  static long lastTick;
  static Graphics3D graphics3D;
  static Mesh mesh;
  static boolean musicEnabled;
  static boolean sfxEnabled;
  static int difficulty2;
  static int difficulty;
  static int subMode;
  static int cursorRow;
  static int extraStrokes;
  static boolean[] unlocked;
  static boolean[] achievements;
  static byte menuPhase;
  static int subState;
  static byte defaultIndex;
  static int activeSlot;
  static String headerText;
  static String[] menuItems;
  static boolean[] menuEnabled;
  public static int itemCount;
  static boolean[] itemDisabled;
  static Image backgroundImage;
  static int[] barPixels;
  static int[] fadeAlpha;
  static int[] buffer;
  public static int focusIndex;
  public static int[] bufferPixels;
  static int bonusLevel;
  static int screenWidth;
  static int screenHeight;
  static float scaleX;
  static float scaleY;
  static float offsetX;
  static float offsetY;
  static int splashImageSize;
  static SpriteFont font2;
  static SpriteFont font;
  static SpriteFont menuFont;
  static  GameCanvas canvas;
  static  BufferedCanvas gameCanvas;
  static int menuCursor;
  static int menuTop;
  static SpriteFont overlaySprites;
  static int fontBaseIndex;
  static SpriteFont[] cursorSprites;
  static Image logo;
  private static boolean dirty2;
  static int rowHeight2;
  static int barHeight3;
  static int cursorOffset;
  private static int fadeCounter;
  private static Matrix cameraTransform2;
  private static Matrix rotMatrix;
  private static Matrix cameraMatrix;
  static  HudOverlay menu;
  private static int nextMode;
  private static int nextSubMode;
  private static int nextAux;
  private static Unit[] savedPanels;
  private static int nextBackupFlags;
  private static int nextScroll;
  private static int nextFrameTick;
  private static int columnX;
  static int hintY2;
  static  String infoText;
  static int maxBufferSize;
  static  int wrapWidth;
  private static int menuFocus;
  private static int lastRow;
  static int phase;
  static int keyPressed;
  private static boolean initialized;
  private static String recordStoreName;
  static  Camera camera;
  static int[] animationFrames;
  static boolean pauseRequested;
  static boolean hasSavedGame;
  static int[] cellTypes;
  static boolean[] buttonReady;
  static boolean musicOff;

  /**
   * Drives loading one phase per call: case labels are phase - 1, and phases matching no case only
   * redraw the loading screen at the bottom.
   */
  static final void runScreenStep(Graphics graphics) {
    switch(phase - 1) {
      case 0:
        if (featureFlags[2]) {
          screenWidth = ((Displayable) gameCanvas).getWidth();
          screenHeight = ((Displayable) gameCanvas).getHeight();
        } else {
          screenWidth = ((Displayable) canvas).getWidth();
          screenHeight = ((Displayable) canvas).getHeight();
        }

        // Scale factors are relative to a 176x220 layout; a 240x320 screen gives scaleX 1.36 and
        // scaleY 1.45.
        scaleX = (float)screenWidth / 176.0F;
        scaleY = (float)screenHeight / 220.0F;
        applyLayout();
        wrapWidth = screenWidth - 20;
        graphics3D.setViewport(0, 0, screenWidth, screenHeight);
        graphics3D.setCamera(camera, null);
        break;
      case 1:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        try {
          loadCommonResources();
          Terrain.fieldImage = Image.createImage("/field.png");
          cellTypes[0] = 0;
          cellTypes[1] = 4;
          System.gc();
          break;
        } catch (Exception e) {
          break;
        }
      case 4:
        loadAsset("/font", true);
        // the font set depends on the screen width
        switch(screenWidth) {
          case 128:
            fontBaseIndex = 0;
            break;
          case 176:
          case 208:
            fontBaseIndex = 4;
            break;
          case 240:
          case 352:
            fontBaseIndex = 8;
        }

        font2 = new SpriteFont();
        // each font load takes the next record after fontBaseIndex, so on a 176 wide screen font2,
        // font, menuFont and charIndex read records 4, 5, 6 and 7 in that order
        font2.load(readData(fontBaseIndex++, false), 0);
        break;
      case 10:
        font2.buildImageCache(0, 0, -1, -1);
        break;
      case 14:
        font = new SpriteFont();
        font.load(readData(fontBaseIndex++, false), 0);
        break;
      case 18:
        for(int palette = 0; palette < font.paletteCount; ++palette) {
          // only palettes whose bit is set in menuTop get a cache; menuTop 5 builds palettes 0 and
          // 2
          if ((1 << palette & menuTop) != 0) {
            font.buildImageCache(palette, 0, -1, -1);
          }
        }
        break;
      case 22:
        menuFont = new SpriteFont();
        menuFont.load(readData(fontBaseIndex++, false), 0);
        break;
      case 26:
        menuFont.buildImageCache(0, 0, -1, -1);
        SpriteFont.charIndex = readData(fontBaseIndex++, false);
        refresh();
        break;
      case 30:
        loadSounds();
        break;
      case 32:
        loadAsset("/sprites", true);
        spriteSheet = new SpriteFont();
        HudOverlay.sprites = spriteSheet;
        spriteSheet.load(readData(bonusLevel, false), 0);
        fontLarge = new SpriteFont();
        fontLarge.load(readData(3, false), 0);
        fontLarge.buildImageCache(0, 0, -1, -1);
        refresh();
        spriteSheet.buildImageCache(0, 0, -1, -1);
        // raw pixel arrays are cleared only after both caches above are built
        spriteSheet.pixelData = null;
        spriteSheet.pixelOffsets = null;
        fontLarge.pixelData = null;
        fontLarge.pixelOffsets = null;
        refresh();
        break;
      case 34:
        if (musicOff) {
          loadAsset("/igp", true);
          byte[] data = readData(21, false);
          refresh();
          overlaySprites = new SpriteFont();
          overlaySprites.load(data, 0);
        }

        try {
          loadSplashImage();
        } catch (Exception e) {
        }
        break;
      case 36:
        init();

        try {
          players2 = new Unit[2];
          editItem = new Unit(false, "");
          newPlayer = new Unit(false, "");
          players2[1] = new Unit(true, "");
          // opening with create disabled throws RecordStoreNotFoundException when no store exists,
          // which selects the first-start branch below; the store is only opened to test that
          RecordStore store = RecordStore.openRecordStore(recordStoreName, false);

          try {
            if (store != null) {
              store.closeRecordStore();
            }
          } catch (Exception e) {
          }

          syncSave(false);
          if (hasSavedGame) {
            difficulty2 = 1;
          }

          // fadeTimer holds the state entered once loading is done
          fadeTimer = 8;
          if (player != null) {
            lastRow = 5;
          }
        } catch (RecordStoreNotFoundException e) {
          // first start: no saved data yet
          achievements[0] = false;
          achievements[1] = true;
          achievements[2] = true;
          syncSave(true);
          unlocked[0] = false;

          for(int index = 1; index < 5; ++index) {
            unlocked[index] = true;
          }

          if (hasSavedGame) {
            difficulty2 = 1;
            fadeTimer = 8;
          } else {
            // with no saved game and no store, loading leads to state 31 instead of 8
            fadeTimer = 31;
          }
        } catch (RecordStoreException e) {
        }

        loadLevelData();
    }

    if (phase > 1) {
      int tileHeight = Terrain.fieldImage.getHeight();
      int tileWidth = Terrain.fieldImage.getWidth();
      graphics.setClip(0, 0, screenWidth, screenHeight);

      // tiles the field image over the whole screen from the top left corner
      for(int y = 0; y < screenHeight; y += tileHeight) {
        for(int x = 0; x < screenWidth; x += tileWidth) {
          graphics.drawRegion(Terrain.fieldImage, 0, 0, tileWidth, tileHeight, 0, x, y, 0);
        }
      }

      cursorSprites[0].setPalette(1);
      cursorSprites[0].drawSequence(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
      cursorSprites[0].setPalette(0);
      // loading ends only after both cursor animations report ready, then switches to the state
      // kept in fadeTimer
      if (cursorSprites[0] != null && cursorSprites[1] != null) {
        drawCursor(0, graphics, screenWidth >> 1, screenHeight >> 1);
        drawCursor(1, graphics, screenWidth >> 1, screenHeight >> 1);
        if (buttonReady[1] && buttonReady[0]) {
          phase = 0;
          nextState = fadeTimer;
        }
      }
    }

  }

  static final void loadLevelData() {
    selectSlot(0);
    loadAsset("/sp", true);
    // each difficulty uses a pair of records; difficulty2 1 reads records 2 and 3
    byte[] first = readData(difficulty2 * 2, false);
    byte[] second = readData(difficulty2 * 2 + 1, false);
    refresh();
    loadPair(0, first, second);
    flush();
    selectSlot(0);
    System.gc();
  }

  static final void drawTitleScreen(Graphics graphics) {
    if (phase == 1) {
      dirty2 = false;
      initialized = false;
      menuPhase = 0;
      // the second entry is preselected
      subState = 1;
      headerText = getString(2);
      menuItems[0] = getString(85);
      menuEnabled[0] = true;
      menuItems[1] = getString(86);
      menuEnabled[1] = true;
    }

    itemCount = 2;
    updateMenu(graphics, 2);
    drawFooter(graphics, getString(90), (String)null);
    // confirming entry 0 turns music and sound on and starts music track 2; entry 1 turns both off
    if ((keyPressed & 0x202000) != 0) {
      if (subState == 0) {
        musicEnabled = true;
        sfxEnabled = true;
        loadMusic(2);
      } else {
        musicEnabled = false;
        sfxEnabled = false;
      }

      phase = 0;
      nextState = 9;
    }

  }

  static final void drawSplashScreen(Graphics graphics) {
    if (phase == 1) {
      // phase is advanced at once so the loading block runs only on the first frame
      ++phase;
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);

      try {
        loadAsset("/Splash", false);
        byte[] data = readData(splashImageSize, false);
        logo = Image.createImage(data, 0, data.length);
        // with a non-zero offset the logo is resampled to the full screen size
        if (offsetX != 0.0F || offsetY != 0.0F) {
          int[] pixels = new int[logo.getWidth() * logo.getHeight()];
          logo.getRGB(pixels, 0, logo.getWidth(), 0, 0, logo.getWidth(), logo.getHeight());
          ImageFilter imageFilter = new ImageFilter(logo.getWidth(), logo.getHeight(), pixels);
          FilterResult filterResult = imageFilter.filter(screenWidth, screenHeight, false);
          logo = Image.createRGBImage((int[]) filterResult.getPixels(), screenWidth, screenHeight, false);
        }

        refresh();
        Terrain.arrowImage = Image.createImage("/arrow.png");
        Terrain.arrowShadowImage = Image.createImage("/arrow_shadow.png");
        if (featureFlags[3]) {
          Terrain.flareImage = Image.createImage("/lensflare.png");
        }

        playSound(2, 1, 100);
      } catch (Exception e) {
      }
    }

    if (splashStep < 6) {
      graphics.drawImage(logo, 0, 0, 20);
      graphics.setColor(-1);
      graphics.fillRect(screenWidth / 2 - 50, screenHeight - 14 - 1, 100, 4);
      graphics.setColor(-16777216);
      // progress bar inside a 100 px frame; step 5 fills 98 px, step 0 gives a negative width and
      // draws nothing
      graphics.fillRect(screenWidth / 2 - 49, screenHeight - 14, splashStep * 20 - 2, 2);
    }

    // one step of work per frame; steps 4 and 5 return early and step 6 ends the splash
    switch(splashStep++) {
      case 1:
        initialized = false;
        dirty2 = true;
        break;
      case 2:
        TextureCache.loadTextures();
        Terrain.generate();
        System.gc();
        activePlayer = new Unit(true, "");
        activePlayer.setAmmo(8);
        break;
      case 3:
        mesh = Terrain.getSprites();
        break;
      case 4:
        activePlayer.loadAppearance();
        activePlayer.mesh = mesh;
        return;
      case 5:
        return;
      case 6:
        menuFocus = 0;
        phase = 0;
        releaseResources();
    }

  }

  static final void drawMenuItems(Graphics graphics, int count) {
    // centers the rows vertically, shift applied to the whole difference: 220 high, 20 per row, 4
    // rows gives 70; a paused game counts one row less because entry 5 is skipped
    int rowY = screenHeight - rowHeight2 * (pauseRequested ? count - 1 : count) >> 1;
    int width = screenWidth;
    // the gradient rows are built once and reused while fadeAlpha is set
    if (fadeAlpha == null) {
      try {
        fadeAlpha = new int[width];
        buffer = new int[width];
        barPixels = new int[width * (barHeight3 + 1)];

        int column;
        for(column = width - 1; column > 0; --column) {
          // alpha only over black, rising toward the left: 3 at the last column, capped at 136
          // from 45 columns in; column 0 stays fully transparent
          fadeAlpha[column] = Math.min(136, (width - column) * 3) << 24;

          for(int row = 0; row < barHeight3; ++row) {
            barPixels[row * width + column] = fadeAlpha[column];
          }
        }

        for(column = width - 1; column > 0; --column) {
          // the last bar row uses a steeper ramp capped at 255
          buffer[column] = Math.min(255, (width - column) * 4) << 24;
          barPixels[barHeight3 * width + column] = buffer[column];
        }
      } catch (Exception e) {
      }
    }

    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (backgroundImage == null) {
      loadSplashImage();
    }

    graphics.drawImage(backgroundImage, 0, 0, 20);
    drawTextLine(graphics, 16777215, 0, headerText.toUpperCase(), 10, 5, 20);
    if (dirty2) {
      drawScene3D(graphics);
    }

    for(int index = 0; index < count; ++index) {
      // in a paused game entry 5 of state 6 is disabled and takes no row
      if (nextState == 6 && index == 5 && pauseRequested) {
        menuEnabled[index] = false;
      } else {
        if (menuItems[index] == null) {
          // a null entry ends the list; an empty string is skipped without using a row
          break;
        }

        if (!menuItems[index].equals("")) {
          font.measureText(menuItems[index].toUpperCase());
          // sizes the bar to the text: width 176 and text 60 wide give -97, so 79 px are drawn
          // from array column 97 and the fade ends a few pixels right of the text at x 15
          int barOffset = -1 - Math.max(0, screenWidth - SpriteFont.textWidth - 20);

          try {
            drawPixels(graphics, barPixels, -barOffset, screenWidth, 0, rowY + 1, screenWidth + barOffset, barHeight3, true);
          } catch (RuntimeException e) {
            e.printStackTrace();
          }

          boolean hidden = false;
          String label;
          // states 21, 30 and 34 keep the text case as given
          if (21 == nextState || 30 == nextState || 34 == nextState) {
            label = new String(menuItems[index]);
          } else {
            label = new String(menuItems[index].toUpperCase());
          }

          // newly unlocked entries blink for a short while
          if (initialized && 30 != nextState && 21 != nextState && menuEnabled[index] && itemDisabled[index] && fadeCounter < 12 && fadeCounter % 4 < 2) {
            hidden = true;
          }

          if (!hidden) {
            int color = 0;
            if (index == subState) {
              color = 15173139;
              spriteSheet.drawSequence(graphics, 41, 2, rowY + 3, 0, 0, 0);
            } else if (menuEnabled[index]) {
              color = 16777215;
            } else {
              color = 16438388;
            }

            // later assignments override earlier ones, so these cases win over the selection color
            if (initialized && itemDisabled[index] && menuEnabled[index]) {
              color = 12171705;
            }

            if (29 == nextState && 8 == index) {
              color = 16438388;
            } else if (28 == nextState && 4 == index) {
              color = 15173139;
            }

            if (nextState == 6 && index == 5) {
              if (index == subState || pauseRequested) {
                color = 12171705;
                if (index == subState && !pauseRequested) {
                  color = 15173139;
                }
              } else {
                color = 16711680;
              }

              if (musicOff && phase % 5 < 3) {
                overlaySprites.drawSequence(graphics, 0, 15 + SpriteFont.textWidth + 3, rowY + SpriteFont.textHeight, 0, 0, 20);
              }
            }

            drawTextLine(graphics, color, 0, label, 15, rowY - cursorOffset, 20);
          }

          rowY += rowHeight2;
        }
      }
    }

    ++fadeCounter;
    if (nextState != 30 && nextState != 21) {
      boolean anyUnlocked = false;
      if (initialized) {
        for(int index = 0; index < count; ++index) {
          if (itemDisabled[index] && menuEnabled[index]) {
            anyUnlocked = true;
            break;
          }
        }
      }

      if (anyUnlocked) {
        int slot;
        // in state 29 the banner names lastRow unless entry 9 is both enabled and flagged
        if (nextState == 29 && (!itemDisabled[9] || !menuEnabled[9])) {
          slot = lastRow;
        } else {
          slot = activeSlot;
        }

        drawScrollingBanner(graphics, getString(79) + " " + getString(239 + slot) + " " + getString(80), hintY2);
      } else {
        // columnX is reset whenever no banner is shown
        columnX = screenWidth - screenWidth / 3;
      }
    }

    if (pendingScreen2 != -1) {
      drawFooter(graphics, (String)null, getString(88));
    }

  }

  static final void drawScene3D(Graphics graphics) {
    int sin = MathUtil.sin(900);
    int cos = MathUtil.cos(900);
    // eye position rotated around the vertical axis, fixed point with 12 fraction bits
    int eyeX = -50 * sin + 500 * cos >> 12;
    int eyeY = -50 * cos - 500 * sin >> 12;
    cameraTransform2.m03 = 0;
    cameraTransform2.m13 = 0;
    cameraTransform2.m23 = 0;
    rotMatrix.m03 = 0;
    rotMatrix.m13 = 0;
    rotMatrix.m23 = 0;
    cameraTransform2.rotateX(-1000);
    rotMatrix.rotateY(-900);
    cameraTransform2.multiply(rotMatrix);
    cameraMatrix.m00 = cameraTransform2.m00;
    cameraMatrix.m01 = cameraTransform2.m01;
    cameraMatrix.m02 = cameraTransform2.m02;
    // translation is minus the rotated eye position, with eye height 170, so the matrix maps world
    // to camera space
    cameraMatrix.m03 = -(cameraTransform2.m00 * eyeX + cameraTransform2.m01 * eyeY + cameraTransform2.m02 * 170 >> 12);
    cameraMatrix.m10 = cameraTransform2.m10;
    cameraMatrix.m11 = cameraTransform2.m11;
    cameraMatrix.m12 = cameraTransform2.m12;
    cameraMatrix.m13 = -(cameraTransform2.m10 * eyeX + cameraTransform2.m11 * eyeY + cameraTransform2.m12 * 170 >> 12);
    cameraMatrix.m20 = cameraTransform2.m20;
    cameraMatrix.m21 = cameraTransform2.m21;
    cameraMatrix.m22 = cameraTransform2.m22;
    cameraMatrix.m23 = -(cameraTransform2.m20 * eyeX + cameraTransform2.m21 * eyeY + cameraTransform2.m22 * 170 >> 12);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    waitFrames(300);

    try {
      graphics3D.bindTarget(graphics);
      background.setColorClearEnable(false);
      graphics3D.clear(background);
      activePlayer.render(cameraMatrix);
      graphics3D.releaseTarget();
    } catch (Exception e) {
      ErrorLogger.log(e, "Acme");
      // releaseTarget runs on the error path too, since the target stays bound after bindTarget
      // otherwise
      graphics3D.releaseTarget();
    }

    activePlayer.finish();
  }

  static final void updateMenu(Graphics graphics, int count) {
    // menuPhase 10 locks cursor movement but still draws and accepts confirm
    if (menuPhase != 10) {
      if ((keyPressed & 0x10000) != 0) {
        boolean anyEnabled = false;

        for(int index = 0; index < count; ++index) {
          if (menuEnabled[index]) {
            anyEnabled = true;
          }
        }

        // without an enabled entry the search loop would never end, so the cursor stays put
        if (anyEnabled) {
          // moves to the next enabled entry, wrapping from the last to the first
          do {
            if (++subState >= count) {
              subState = 0;
            }
          } while(!menuEnabled[subState]);
        }
      } else if ((keyPressed & 1024) != 0) {
        boolean anyEnabled = false;

        for(int index = 0; index < count; ++index) {
          if (menuEnabled[index]) {
            anyEnabled = true;
          }
        }

        if (anyEnabled) {
          do {
            // wraps from the first entry to the last
            if (--subState < 0) {
              subState = count - 1;
            }
          } while(!menuEnabled[subState]);
        }
      }
    }

    drawMenuItems(graphics, count);
    if ((keyPressed & 0x1400000) != 0) {
      // confirm returns to pendingScreen2 unless it is -1 or the state is 12 or 21; state 10 saves
      // first
      if (pendingScreen2 != -1) {
        if (nextState != 12 && nextState != 21) {
          if (nextState == 10) {
            syncSave(true);
          }

          // the cursor is reset to defaultIndex for the next screen
          subState = defaultIndex;
          phase = 0;
          nextState = pendingScreen2;
          if (nextState == 6) {
            playSound(2, 1, 100);
          }
        }
      }
    }

  }

  static final void beginTransition() {
    // the current state is kept as the return target while the message state 35 runs
    pendingScreen2 = nextState;
    phase = 0;
    nextState = 35;
    menu.showMessage(290, 5, 4);
  }

  static final void drawMenuScreen2(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawImage(backgroundImage, 0, 0, 20);
    drawScene3D(graphics);
    menu.drawMessageBox(graphics);
    drawFooter(graphics, getString(85), getString(86));
    if ((keyPressed & 0x1600000) != 0) {
      // one key bit sets 2000, any other confirm key 1000; the choice takes effect once the
      // message box closes
      phase = (keyPressed & 0x200000) != 0 ? 2000 : 1000;
      menu.setFlags(0, 0);
    }

    if (!menu.isMessageVisible()) {
      // only a phase above 2000 starts gameplay; 1000 or less returns to pendingScreen2
      if (phase > 2000) {
        startGameplay();
      } else {
        phase = 0;
        nextState = pendingScreen2;
      }
    }

  }

  static final void startGameplay() {
    // keep the current settings so they can be restored afterwards
    nextMode = difficulty;
    nextSubMode = subMode;
    nextAux = cursorRow;
    savedPanels[0] = players2[0];
    savedPanels[1] = players2[1];
    nextBackupFlags = playerCount;
    nextScroll = extraStrokes;
    frameTick2 = 0;
    nextFrameTick = 0;
    phase = 0;
    // gameplay returns to state 6
    pendingScreen2 = 6;
    difficulty = 5;
    subMode = 1;
    cursorRow = 2;
    nextState = 23;
    int[] params = new int[]{0, 0, 0, 0};
    // newPlayer plays alone, taking the name and ammo of player when set, else string 240 and ammo
    // 4
    players2[0] = newPlayer;
    playerCount = 1;
    extraStrokes = 0;
    if (player == null) {
      newPlayer.setName(getString(240));
      newPlayer.setAmmo(4);
    } else {
      newPlayer.setName(player.getName());
      newPlayer.setAmmo(player.getAmmo());
    }

    newPlayer.setParams(params);
    // marked temporary, unlike the units built during loading
    newPlayer.temporary = true;
    newPlayer.initScores();
  }
}
