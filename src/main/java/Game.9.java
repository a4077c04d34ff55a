import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

final class Game implements Runnable {

    static String statusText;
    static boolean[] featureFlags = new boolean[]{false, false, false, false};
    static short[] counters = new short[]{2, 0, 0, 0};
    static String[] codeStrings = new String[]{"6234#", "E50##", "N70##", "N72##", "N90##", "N93##"};
    static final int[][] courseData;
    static final int[] categorySizes;
    static SpriteFont spriteSheet;
    static SpriteFont fontLarge;
    static int pendingScreen2;
    static int nextState;
    static int frameTick2;
    static int splashStep;
    static Unit[] players2;
    static Unit player;
    private static Terrain world;
    static Graphics3D graphics3D;
    static Mesh mesh;
    static int difficulty;
    static boolean[] unlocked;
    static boolean[] achievements;
    static int subState;
    public static int itemCount;
    static Image backgroundImage;
    public static boolean dirty;
    public static int[] bufferPixels;
    static int screenWidth;
    static int screenHeight;
    static SpriteFont font;
    static SpriteFont menuFont;
    static SpriteFont overlaySprites;
    static SpriteFont[] cursorSprites;
    static int[] iconIds;
    static int maxBufferSize;
    static int barHeight2;
    static int maxLines;
    private static int screenMode;
    static int[] gridRow;
    static int phase;
    static int keyPressed;
    static String resourcePath;
    static int entryCount;
    static int[] entryOffsets;
    static byte[][] entryCache;
    static byte[][] textData;
    static short[][] textTable;
    public static String[] textStrings;
    static long frustumLeft;
    static long frustumRight;
    static long frustumBottom;
    static long frustumTop;
    static int fadeLevel;
    public static float scaleX;
    public static float scaleY;
    static Camera camera;
    public static Transform cameraTransform;
    static int[] seqC;
    static int[] seqE;
    static int[] seqD;
    static int[] tmpC;
    static int[] tmpE;
    static int[] tmpD;
    static int[] seqF;
    static int[] tmpF;
    static final int[] targetF;
    static final int[] targetC;
    static final int[] targetE;
    static final int[] targetD;
    static int[] seqG;
    static int[] tmpG;
    static final int[] targetG;
    static boolean pauseRequested;
    static int currentPage;
    static int selectedRow;
    static SpriteFont cornerSprite;
    static SpriteFont[] spriteSheets;
    static String[][] linkTable;
    static String orangeUrl;
    static boolean hasSavedGame;
    static String[] pageTitles;
    static String[] itemLabels;
    static int[] rowOrder;
    static int rowCountNow;
    static int listTop;
    static SpriteFont textFont;
    static int[] cellStates;
    static int[] cellCounts;
    static int[] cellTypes;
    static boolean[] buttonReady;
    static int barHeight;
    static int barPadding;
    static int subState2;
    static boolean musicOff;
    static boolean showArrows;

    /**
     * Phase 1 redraws the whole intro page. Key handling below runs in every phase.
     */
    static final void updateIntro(Graphics graphics) {
        if (phase == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            for (int i = 0; i < 5; i++) {
                drawColoredText(graphics, 16777215, 0, getText(264 + i), screenWidth >> 1, 25 + i * 15, 17);
            }
            drawFooter(graphics, getText(85), getText(86));
        }
        if ((keyPressed & 0x1400000) != 0) {
            phase = 0;
            pendingScreen2 = 6;
            nextState = 10;
        } else if ((keyPressed & 0x202000) != 0) {
            player = null;
            screenMode = 5;
            unlocked[0] = false;
            for (int i = 1; i < 5; i++) {
                unlocked[i] = true;
            }
            achievements[0] = false;
            achievements[1] = true;
            achievements[2] = true;
            phase = 0;
            dirty = false;
            syncSave(true);
            subState = 1;
            releaseResources();
        }
    }

    /**
     * Returns false on any exception, including a missing resource (the null stream throws on the
     * first read). Because clearResources runs first, a failed load never leaves the previous
     * archive's state behind.
     */
    static final boolean loadResource(String path, boolean keepData) {

        clearResources();

        resourcePath = path;

        try {
            System.gc();
            InputStream stream = "a".getClass().getResourceAsStream(path);
            System.gc();

            // header: 16-bit little-endian entry count, then one 32-bit little-endian offset per entry
            entryCount = stream.read() & 0xff;
            entryCount += (stream.read() & 0xff) << 8;

            // Offsets are boundaries, so entry i spans offsets[i] to offsets[i + 1]. Only
            // entryCount - 1 entries are readable, and the last offset marks the end of data.
            entryOffsets = new int[entryCount];

            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = stream.read() & 0xff;
                entryOffsets[i] += (stream.read() & 0xff) << 8;
                entryOffsets[i] += (stream.read() & 0xff) << 16;
                entryOffsets[i] += (stream.read() & 0xff) << 24;
            }

            // Entries are read back to back, so this relies on offsets being ascending and on the
            // data starting right after the header. An entry of size zero stays null in the cache.
            if (keepData) {
                entryCache = new byte[entryCount][];
                for (int i = 0; i < entryCount - 1; i++) {
                    int size;
                    if ((size = entryOffsets[i + 1] - entryOffsets[i]) > 0) {
                        entryCache[i] = new byte[size];
                        stream.read(entryCache[i]);
                    }
                }
            }

            stream.close();
            System.gc();

        } catch (Exception ex) {
            return false;
        }


        return true;
    }

    static final void clearResources() {
        resourcePath = null;
        entryOffsets = null;
        entryCache = (byte[][]) null;
        entryCount = 0;
        sleepFor(1L);
        System.gc();
        sleepFor(1L);
    }

    static final void sleepFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    static final void releaseEntry(int index) {
        // This uses the same valid range as readEntry, 0 to entryCount - 2.
        if (index < 0 || index >= entryCount - 1 || entryCache == null) {
            return;
        }
        entryCache[index] = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Returns null for an out-of-range index, a zero-size entry, or a failed read. With a cache
     * and keepData the caller gets a private copy, so a later releaseEntry cannot affect it.
     * Otherwise it gets the cached array itself.
     */
    static final byte[] readEntry(int index, boolean keepData) {
        if (index < 0 || index >= entryCount - 1) {
            return null;
        }

        int size;
        if ((size = entryOffsets[index + 1] - entryOffsets[index]) == 0) {
            return null;
        }

        if (entryCache != null) {
            if (keepData) {
                byte[] copy = new byte[size];
                System.arraycopy(entryCache[index], 0, copy, 0, size);
                return copy;
            }
            return entryCache[index];
        }

        // not cached: reopen the archive and skip the header and the preceding entries
        byte[] data = null;
        try {
            InputStream stream;
            (stream = "a".getClass().getResourceAsStream(resourcePath)).skip(2 + 4 * entryCount + entryOffsets[index]);
            data = new byte[size];
            stream.read(data);
            stream.close();
        } catch (Exception ex) {
        }
        System.gc();
        return data;
    }

    /**
     * The table layout is a 16-bit little-endian count followed by count 16-bit little-endian end
     * positions. A null table makes the positions get derived from the zero terminators in data
     * instead.
     */
    static final void setPageData(int index, byte[] data, byte[] table) {
        textData[index] = data;

        if (table != null) {
            int count = table[0] & 0xff | (table[1] & 0xff) << 8;
            textTable[index] = new short[count];

            for (int i = 0; i < count; i++) {
                textTable[index][i] = (short) ((table[i * 2 + 2] & 0xff) + ((table[i * 2 + 3] & 0xff) << 8));
            }
        } else {
            buildPageIndex(index);
        }
    }

    static final void clearPage(int index) {
        textTable[index] = null;
        textData[index] = null;
        System.gc();
    }

    /**
     * Each table value is the position just past a zero byte. For data "AB\0C\0" the table is {3,
     * 5}.
     */
    static final void buildPageIndex(int index) {
        int count = 0;

        for (int i = 0; i < textData[index].length; i++) {
            if (textData[index][i] == 0) {
                count++;
            }
        }

        textTable[index] = new short[count];
        int j = 0;

        for (int k = 0; k < textData[index].length; k++) {
            if (textData[index][k] == 0) {
                textTable[index][j++] = (short) (k + 1);
            }
        }
    }

    static final String getText(int index) {
        return textStrings[index];
    }

    static final void buildTexts() {
        textStrings = new String[textTable[0].length];
        for (int i = 0; i < textTable[0].length; i++) {
            textStrings[i] = readText(i);
        }
    }

    static final String readText(int index) {
        // String i runs from the previous end position up to its own end minus the terminator.
        // With table {3, 5}, index 1 gives start 3 and length 5 - 3 - 1 = 1, which is "C". The &
        // 0xffff lets positions up to 65535 survive the short storage.
        int start = index == 0 ? 0 : textTable[0][index - 1] & 0xffff;
        int length;
        // A terminator that directly follows the previous one yields "". Bytes are decoded with
        // the platform default encoding.
        return (length = (textTable[0][index] & 0xffff) - start - 1) == 0 ? "" : new String(textData[0], start, length);
    }

    static final void drawColoredText(Graphics graphics, int color, int flag, String text, int x, int y, int anchor) {
        // pick the font palette matching the requested RGB colour
        switch (color) {
            case -10404:
                font.setPalette(8);
                break;
            case 52479:
                font.setPalette(7);
                break;
            case 12171705:
                font.setPalette(4);
                break;
            case 15173139:
                font.setPalette(1);
                break;
            case 15400704:
                font.setPalette(6);
                break;
            case 16438388:
            case 16766071:
            case 16766812:
                font.setPalette(5);
                break;
            case 16711680:
                font.setPalette(2);
                break;
            case 16777215:
                // White text picks its palette from flag. Colours not listed fall back to palette
                // 0.
                if (flag == 2694300) {
                    font.setPalette(9);
                } else if (flag == 0) {
                    font.setPalette(0);
                } else {
                    font.setPalette(11);
                }
                break;
            default:
                font.setPalette(0);
                break;
        }
        // The text is always drawn 2 pixels below the requested y.
        font.drawLine(graphics, text, x, y + 2, anchor);
    }

    /**
     * The angle uses 4096 units per pi radians, so 1024 is 45 degrees and gives a cotangent of 1.
     * An unchanged angle returns early. An angle of 0 makes sin zero and the cotangent infinite.
     */
    static final void setCameraAngle(int angle) {
        if (fadeLevel == angle) {
            return;
        }
        fadeLevel = angle;
        double angleRad;
        double sin = Math.sin(angleRad = fadeLevel * 3.141592653589793 / 4096.0);
        double cos;
        double cotangent = (cos = Math.cos(angleRad)) / sin;
        double aspect = (double) screenWidth / screenHeight;
        double ratio = cotangent / aspect;
        double sqrt = Math.sqrt(1.0 + ratio * ratio);
        double sqrt1 = Math.sqrt(1.0 + cotangent * cotangent);
        scaleX = (float) ratio;
        scaleY = (float) cotangent;

        // The frustum plane components are scaled so that a unit length is 16384. With cotangent 1
        // and a square screen, ratio is 1, the divisor is sqrt(2), and both left and right become
        // -11585.
        double d5 = ratio * 16384.0 / sqrt;
        double d6 = -16384.0 / sqrt;
        frustumLeft = -(long) d5;
        frustumRight = (long) d6;
        double d7 = cotangent * 16384.0 / sqrt1;
        double d8 = -16384.0 / sqrt1;
        frustumBottom = -(long) d7;
        frustumTop = (long) d8;

        // Here 512 units map to 45 degrees, so angle 512 gives a field of view of 45 + 8 = 53
        // degrees. The scaleX/scaleY matrix below is computed from the angle separately.
        float fovDeg = 45.0F * fadeLevel / 512.0F;
        camera.setPerspective(fovDeg + 8.0F, (float) aspect, 40.0F, 32767.0F);

        // Renderer.tempMatrix is shared scratch space, so its contents are overwritten here.
        float[] matrix;
        (matrix = Renderer.tempMatrix)[0] = scaleX;
        matrix[1] = 0.0F;
        matrix[2] = 0.0F;
        matrix[3] = 0.0F;
        matrix[4] = 0.0F;
        matrix[5] = scaleY;
        matrix[6] = 0.0F;
        matrix[7] = 0.0F;
        matrix[8] = 0.0F;
        matrix[9] = 0.0F;
        // These are the depth terms for near 40 and far 32767, which match setPerspective: (f + n)
        // / (n - f) is about -1.00244 and 2fn / (n - f) is about -80.098.
        matrix[10] = -1.0024445F;
        matrix[11] = -80.09778F;
        matrix[12] = 0.0F;
        matrix[13] = 0.0F;
        // With this entry, w = -z, which gives the perspective divide.
        matrix[14] = -1.0F;
        matrix[15] = 0.0F;

        cameraTransform.set(matrix);
    }

    // shifts the latest value into every four-entry input history
    static final void pushSample(int value) {
        // Index 0 holds the oldest sample and index 3 the newest. The target arrays are compared
        // oldest first, so they list a sequence in input order.
        System.arraycopy(seqC, 1, tmpC, 0, 3);
        System.arraycopy(tmpC, 0, seqC, 0, 3);
        seqC[3] = value;

        System.arraycopy(seqD, 1, tmpD, 0, 3);
        System.arraycopy(tmpD, 0, seqD, 0, 3);
        seqD[3] = value;

        System.arraycopy(seqE, 1, tmpE, 0, 3);
        System.arraycopy(tmpE, 0, seqE, 0, 3);
        seqE[3] = value;

        System.arraycopy(seqF, 1, tmpF, 0, 3);
        System.arraycopy(tmpF, 0, seqF, 0, 3);
        seqF[3] = value;

        System.arraycopy(seqG, 1, tmpG, 0, 3);
        System.arraycopy(tmpG, 0, seqG, 0, 3);
        seqG[3] = value;
    }

    final boolean matchesTargetG() {
        for (int i = 0; i < 4; i++) {
            if (seqG[i] != targetG[i]) {
                return false;
            }
        }

        nextState = 42;
        phase = 0;
        keyPressed = 0;
        resetKeyState(1);
        return true;
    }

    static final boolean matchesTargetF() {
        for (int i = 0; i < 4; i++) {
            if (seqF[i] != targetF[i]) {
                return false;
            }
        }

        Terrain.cheatMode = !Terrain.cheatMode;
        keyPressed = 0;
        return true;
    }

    static final boolean matchesTargetC() {
        for (int i = 0; i < 4; i++) {
            if (seqC[i] != targetC[i]) {
                return false;
            }
        }

        world.cheatActive = true;
        world.cheatTimer = 0;
        world.cheatStep = 0;
        keyPressed = 0;
        resetKeyState(1);
        return true;
    }

    static final boolean matchesTargetD() {
        for (int i = 0; i < 4; i++) {
            if (seqD[i] != targetD[i]) {
                return false;
            }
        }

        // Money is only raised while below 6,000,000, so this path never takes it to 7,000,000 or
        // more.
        if (player != null && player.money < 6000000) {
            player.money += 1000000;
        }
        keyPressed = 0;
        return true;
    }

    static final boolean matchesTargetE() {
        for (int i = 0; i < 4; i++) {
            if (seqE[i] != targetE[i]) {
                return false;
            }
        }

        for (int i = 0; i < 5; i++) {
            unlocked[i] = false;
        }
        for (int i = 0; i < 3; i++) {
            achievements[i] = false;
        }
        return true;
    }

    static final void updateGridRows() {
        if (difficulty == 4) {
            for (int i = 0; i < 5; i++) {
                // Rows grow by up to 3 per call and are capped at 17. When frameTick2 reaches 17,
                // every row is forced to the cap.
                gridRow[i] += Math.abs(randomRange(0, 3));
                if (gridRow[i] > 17) {
                    gridRow[i] = 17;
                }
            }
            if (frameTick2 == 17) {
                for (int i = 0; i < 5; i++) {
                    gridRow[i] = 17;
                }
            }
        }
    }

    static final void resetMoveCounts() {
        if (players2 != null) {
            for (int i = 0; i < 2; i++) {
                if (players2[i] != null) {
                    // The array is reallocated rather than cleared, and every one of the 36 counts
                    // starts at 127.
                    players2[i].moveCounts = new int[36];
                    for (int j = 0; j < 36; j++) {
                        players2[i].moveCounts[j] = 127;
                    }
                }
            }
        }
    }

    static final void prepareMenu() {

        textFont = font;

        if (linkTable == null) {
            loadLinks();
        }
        currentPage = 0;
        while (linkTable[currentPage] == null) {
            currentPage++;
        }
        rowOrder = new int[4];
        layoutRows();

        if (spriteSheets == null) {
            nextState = 39;
        } else {
            nextState = 40;
        }

        // The save is written with musicOff false, while the in-memory flag returns to true
        // afterwards.
        if (musicOff) {
            musicOff = false;
            syncSave(true);
            musicOff = true;
        }

        textFont.setSpacing(4);

    }

    static final void clearMenuData() {
        spriteSheets = null;
        cornerSprite = null;
        linkTable = (String[][]) null;
        pageTitles = null;
        itemLabels = null;
        rowOrder = null;
        cellStates[1] = 0;
        cellCounts[1] = 0;
        buttonReady[1] = false;
    }

    static final void drawCell(int index, Graphics graphics, int x, int y) {
        cursorSprites[index].drawSequenceFrame(graphics, cellTypes[index], cellCounts[index], x, y, 0, 0, 0);
        int frameCount;
        // A nonzero value is the tick length of the current frame. cellStates counts ticks within
        // the frame and cellCounts is the frame index. buttonReady latches once the second-to-last
        // frame of the sequence is reached.
        if ((frameCount = cursorSprites[index].getFrameFlags(cellTypes[index], cellCounts[index])) != 0) {
            cellStates[index]++;
            if (cellStates[index] >= frameCount) {
                cellStates[index] = 0;
                cellCounts[index]++;
            }
            if (cellCounts[index] + 1 >= cursorSprites[index].getAdvance(cellTypes[index])) {
                buttonReady[index] = true;
            }
        }
    }

    static final void drawLoadingScreen(Graphics graphics) {
        graphics.setColor(-15044860);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        textFont.setPalette(1);
        textFont.drawLine(graphics, getText(350), screenWidth - 2, screenHeight - 2, 40);
        if (backgroundImage == null) {
            loadSplashImage();
        }

        graphics.drawImage(backgroundImage, 0, 0, 20);
        drawCell(1, graphics, screenWidth >> 1, screenHeight - 42);
        graphics.setColor(-15044860);
        // These two bars paint over strips above and below the cell animation row, which sits 42
        // pixels from the bottom.
        graphics.fillRect(0, screenHeight - 42 - (barHeight >> 1) + barPadding, screenWidth, barPadding);
        graphics.fillRect(0, screenHeight - 42 + (barHeight >> 1) - (barPadding << 1), screenWidth, barPadding);
    }

    static final void updateNavigation(Graphics graphics) {
        // Each call performs at most one loading step, chosen by phase. Phases without a case only
        // draw the loading screen.
        switch (phase) {
            case 0:
                stopMusic();
                loadResource("/igp", true);
                cellTypes[1] = 2;
                cellStates[1] = 0;
                cellCounts[1] = 0;
                buttonReady[1] = false;
                musicOff = false;
                overlaySprites = null;
                break;
            case 1:
                spriteSheets = new SpriteFont[8];
                break;
            case 4:
                cornerSprite = new SpriteFont();
                // Entry subState2 holds the corner sprite, and the six sheets follow it at
                // subState2 + 1 to subState2 + 6.
                cornerSprite.load(readEntry(subState2, false), 0);

                cornerSprite.buildImageCache(0, 0, -1, -1);
                cornerSprite.releaseData();
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                spriteSheets[phase - 5] = new SpriteFont();
                spriteSheets[phase - 5].load(readEntry(phase - 5 + 1 + subState2, false), 0);

                // The cached entry is dropped as soon as it has been loaded, to keep only one copy
                // in memory.
                releaseEntry(phase - 5 + 1 + subState2);
                break;
            case 11:
                // The archive is closed here, so no readEntry can follow in this sequence.
                clearResources();

                if (!hasSavedGame) {
                    spriteSheets[5] = spriteSheets[4];
                }
                // Slots 3 and 4 end up sharing sheet 3. Slot 5 takes the old sheet 4 only when
                // hasSavedGame is false.
                spriteSheets[3] = spriteSheets[4] = spriteSheets[3];

                pageTitles = new String[7];
                pageTitles[0] = getText(386);
                pageTitles[1] = getText(387);
                pageTitles[2] = getText(388);
                pageTitles[3] = getText(389);
                pageTitles[4] = getText(390);
                // pageTitles[5] is deliberately left null.
                pageTitles[6] = getText(391);

                itemLabels = new String[8];
                for (int i = 0; i < 8; i++) {
                    itemLabels[i] = getText(392 + i);
                }
                break;
        }
        drawLoadingScreen(graphics);
        font.setPalette(1);
        font.drawLine(graphics, getText(350), screenWidth / 2, screenHeight / 2, 17);

        if (buttonReady[1]) {

            phase = -1;
            nextState = 40;
        }
    }

    static final void loadLinks() {
        linkTable = new String[7][];
        for (int i = 0; i < 7; i++) {
            // Mask 0x18 selects pages 3 and 4, which hold four links each. All other pages hold
            // one.
            if ((1 << i & 0x18) != 0) {
                linkTable[i] = new String[4];
            } else {
                linkTable[i] = new String[1];
            }
        }

        linkTable[0][0] = ((MIDlet) GloftPG073D.instance).getAppProperty("URL-RF73");
        linkTable[1][0] = ((MIDlet) GloftPG073D.instance).getAppProperty("URL-ASR3");
        linkTable[2][0] = ((MIDlet) GloftPG073D.instance).getAppProperty("URL-MD3D");
        linkTable[3][0] = ((MIDlet) GloftPG073D.instance).getAppProperty("URL-WH-RRRA");
        linkTable[3][1] = ((MIDlet) GloftPG073D.instance).getAppProperty("URL-WH-GANG");
        linkTable[3][2] = ((MIDlet) GloftPG073D.instance).getAppProperty("URL-WH-TO07");
        linkTable[3][3] = ((MIDlet) GloftPG073D.instance).getAppProperty("URL-WH");
        linkTable[4][0] = ((MIDlet) GloftPG073D.instance).getAppProperty("URL-BS-SCDA");
        linkTable[4][1] = ((MIDlet) GloftPG073D.instance).getAppProperty("URL-BS-NBCO");
        linkTable[4][2] = ((MIDlet) GloftPG073D.instance).getAppProperty("URL-BS-BRBO");
        linkTable[4][3] = ((MIDlet) GloftPG073D.instance).getAppProperty("URL-BS");
        linkTable[5][0] = ((MIDlet) GloftPG073D.instance).getAppProperty("URL-SPORTS");
        linkTable[6][0] = ((MIDlet) GloftPG073D.instance).getAppProperty("URL-OPERATOR");
        orangeUrl = ((MIDlet) GloftPG073D.instance).getAppProperty("URL-ORANGE");
        int deleted = 0, kept = 0;
        for (int i = 0; i < 7; i++) {
            int deletedInRow = 0;
            int keptInRow = 0;

            for (int k = 0; k < linkTable[i].length; k++) {
                if (linkTable[i][k] != null) {
                    // Values of three characters or fewer are placeholders and are discarded.
                    // "DEL", in any case, also counts toward removing the page.
                    if (linkTable[i][k].length() <= 3) {
                        if (linkTable[i][k].toUpperCase().equals("DEL")) {
                            deletedInRow++;
                        }
                        linkTable[i][k] = null;
                    } else {
                        keptInRow++;
                    }
                }
            }

            // A page is removed when every slot said "DEL", or when it kept no link and is not one
            // of pages 0, 1, 2 or 6 (mask 0x47).
            if (linkTable[i].length == deletedInRow || (keptInRow == 0 && (1 << i & 0x47) == 0)) {
                linkTable[i] = null;
            }
        }

        if (orangeUrl != null) {
            hasSavedGame = (!orangeUrl.equals("0") && !orangeUrl.toUpperCase().equals("DEL"));
            // A URL-ORANGE value other than "0" or "DEL" hides pages 3, 4 and 5.
            if (hasSavedGame) {
                linkTable[5] = linkTable[4] = linkTable[3] = null;
            }
        }
        int firstIndex;
        for (firstIndex = 0; firstIndex < 7 && linkTable[firstIndex] == null; firstIndex++);
        int count = 0;
        for (int i = 0; i < 7; i++) {
            if (linkTable[i] != null) {
                count++;
            }
            // Arrows are shown only when the number of remaining pages is not exactly one.
            showArrows = count != 1;
        }
        // This is set only when every page was removed.
        pauseRequested = firstIndex >= 7;
    }

    static final void layoutRows() {
        selectedRow = 0;
        // On a four-link page, rowOrder packs the indices of the non-null slots so that the rows
        // are drawn without gaps.
        if ((1 << currentPage & 0x18) != 0) {
            rowCountNow = 0;
            for (int i = 0; i < 4; i++) {
                if (linkTable[currentPage][i] != null) {
                    rowOrder[rowCountNow++] = i;
                }
            }

            // The rows are 36 pixels apart and centred 34 pixels below mid-screen, but never start
            // above 85. For example, 4 rows on a 320-pixel screen give 160 + 34 - 72 = 122.
            listTop = screenHeight / 2 + 34 - 36 * rowCountNow / 2;
            listTop = listTop < 85 ? 85 : listTop;

        } else {
            rowOrder[0] = 0;
        }
    }
}
