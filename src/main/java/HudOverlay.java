/*
 * Draws the in-game HUD as 23 sliding panels whose visibility comes from one bitmask, plus a slot
 * ring and an on-screen message box. setFlags changes visibleMask and marks each slide whose
 * visibility flipped as changed. Each frame, drawHud paints every slide that is shown or still
 * moving and calls Slide.stepToTarget, which moves it one step toward its shown or hidden offset.
 * setMessage lays out the text box on slide 22, which drawMessageBox paints last so it sits above
 * the other panels. drawCompass spins a ring of slot icons through AngleTracker, and updateFacing
 * and resetCompass keep the state for the four-direction indicator on slide 21.
 */
import javax.microedition.lcdui.Graphics;

final class HudOverlay {

    private boolean enabled;
    private Terrain owner;
    /**
     * Filled by drawCompass each frame with the ring angles that fall in the visible window,
     * sorted for drawing. It is static, so all instances share it.
     */
    public static int[] angles = new int[3];
    AngleTracker angleTracker = new AngleTracker();
    int lastSlot;
    int startSlot;
    /**
     * initRing fills entries 0, 1 and 2 with the current slot and the next two, and entries 13 and
     * 14 with the two before it.
     */
    int[] ringTable = new int[15];
    /**
     * Unit vectors for directions 0 to 3: right, up (negative y on screen), left and down. DELTA_Y
     * below gives the matching y parts.
     */
    private static int[] DELTA_X = { 1, 0, -1, 0 };
    private static int[] DELTA_Y = { 0, -1, 0, 1 };
    /**
     * Per-direction offsets of the moving arrow sprite. drawHud keeps each one between -3 and 3,
     * and they build up until resetCompass clears them.
     */
    private int[] offsetX = new int[4];
    private int[] offsetY = new int[4];
    /**
     * Counts how many updateFacing calls in a row kept the same facing. It stops rising at 6 and
     * is 0 after a reset.
     */
    private int stepCount;
    /**
     * Facing in half-steps, so 0..7 covers the four directions and the diagonals between them.
     * -100 (set by resetCompass) means no facing.
     */
    private int facing;
    /**
     * Bit i tells whether slide i should be shown. setFlags is the only shown method that keeps
     * the slides in step with it.
     */
    public int visibleMask;
    private int boxWidth;
    private int boxHeight;
    private int alignment;
    /**
     * Counts down once per message-box draw. Its bit 1 picks the frames on which the text colour
     * is reset to white.
     */
    private int blinkTimer;
    private String[] lines;
    private int messageId;
    private SpriteFont font;
    static SpriteFont sprites;
    /**
     * Static and rebuilt by every constructor call, so a new HudOverlay replaces the slides that
     * all instances draw.
     */
    static Slide[] slides;

    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Builds all 23 slides at their hidden offsets. Slides 5, 6 and 7 share the same preset. Slide
     * 22 keeps zero offsets until setMessage sets them.
     */
    HudOverlay(Terrain terrain) {
        owner = terrain;
        slides = new Slide[23];
        for (int i = 0; i < 23; i++)
            slides[i] = new Slide();
        slides[0].presetTopSlide();
        slides[1].presetBottomSlide();
        slides[2].presetRightSlide();
        slides[3].presetLeftSlide();
        slides[4].presetFarSlide();
        slides[6].presetOffscreenB();
        slides[5].presetOffscreenA();
        slides[7].presetOffscreenC();
        slides[8].presetSlowIn();
        slides[9].presetSlowOut();
        slides[10].presetSlowOut();
        slides[11].presetArc();
        slides[12].presetArc();
        slides[13].presetArc();
        slides[14].presetArc();
        slides[15].presetArc();
        slides[16].presetArcMirror();
        slides[17].presetArcMirror();
        slides[18].presetArcMirror();
        slides[19].presetArcMirror();
        slides[20].presetArcMirror();
        slides[21].presetFade();
        slides[22].snapToHidden();
    }

    /**
     * Returns true if any bit of mask is set in visibleMask, for example isFlagSet(1 << 22) while
     * the message box is meant to be shown.
     */
    final boolean isFlagSet(int mask) {
        return (visibleMask & mask) != 0;
    }

    // operation: 0 = replace, 1 = set bits, 2 = clear bits; bit i controls slide i
    final void setFlags(int mask, int operation) {
        int bit = 1;
        switch (operation) {
            case 0:
                visibleMask = mask;
                break;
            case 1:
                visibleMask |= mask;
                break;
            case 2:
                visibleMask &= ~mask;
                break;
        }
        // Only slides whose shown flag really flips get changed = true, so setting the same mask
        // again does not restart a slide. Example: with mask 0b001, setFlags(0b100, 1) gives 0b101
        // and starts only slide 2. An unknown operation leaves the mask as it is, but the loop
        // still syncs the slides.
        for (int i = 0; i < 23; i++) {
            boolean shouldShow = ((visibleMask & bit) != 0);
            if (slides[i].shown ^ shouldShow) {
                slides[i].shown = shouldShow;
                slides[i].changed = true;
            }
            bit <<= 1;
        }
    }

    /**
     * Paints each slide in a fixed order, and only while it is shown or still animating. After
     * drawing, each slide calls stepToTarget once, which moves the slide by one step per frame.
     */
    final void drawHud(Graphics g) {
        Unit player = owner.player;
        Shot shot = Terrain.currentShot;
        int lieIcon = owner.lieIcon(shot.lieIndex);
        Point point = shot.getLie();
        // This is the distance in pixels from the ball's lie to the tee. Below 100 the HUD
        // switches to lie icon/string 4 and shows a fixed 100%.
        int dist = MathUtil.sqrt((point.x - owner.tee.x) * (point.x - owner.tee.x) + (point.y - owner.tee.y) * (point.y - owner.tee.y));
        if (dist < 100)
            lieIcon = 4;
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // The ball marker is hidden at the start of every frame, and only slides 5, 6 or 7 turn it
        // back on. So it shows only while one of them is shown or moving and enabled is true.
        owner.ballMarker.setVisible(false);
        Slide slide = slides[8];
        // Slide 8 draws nothing here and is stepped only while currentY is above 10. Its mask bit
        // 0x100 is also read by the wind check further down.
        if ((slide.shown || slide.changed) && slide.currentY > 10) {
            slide.stepToTarget();
        }
        slide = slides[5];
        if ((slide.shown || slide.changed) && enabled) {
            owner.ballMarker.setVisible(true);
            slide.stepToTarget();
        }
        slide = slides[6];
        if ((slide.shown || slide.changed) && enabled) {
            // In these modes the slide shows the shot length and its percentage instead of the
            // ball marker. Example: shotLength 18000 and getShotDistance() 200 give 180 yards and
            // 90%.
            switch (owner.mode) {
                case 1:
                case 9:
                case 17:
                case 18:
                case 23:
                    // Both divisions are integer divisions. player.getShotDistance() must not be zero,
                    // or an ArithmeticException is thrown.
                    int yards = owner.shotLength / 100;
                    int percent = owner.shotLength / owner.player.getShotDistance();
                    Game.drawColoredText(g, 16777215, 2694300, yards + " " + Game.getText(97), slide.currentX, slide.currentY - 66, 17);
                    Game.drawColoredText(g, 16777215, 2694300, player.getSlotName() + " (" + percent + "%" + ")", slide.currentX, slide.currentY - 51, 17);
                    break;
                default:
                    owner.ballMarker.setVisible(true);
                    break;
            }
            slide.stepToTarget();
        }
        slide = slides[1];
        if (slide.shown || slide.changed) {
            TimingBar.paintBottomPanel(g);
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // Lie icon sprite centred on the bottom edge, with the percentage above and the lie
            // name (text lieIcon + 104) below. The slide's X offset moves all three together.
            sprites.drawSequence(g, lieIcon, slide.currentX + (Game.screenWidth / 2), Game.screenHeight, 0, 0, 0);
            Game.drawColoredText(g, 16777215, 0, (dist < 100 ? 100 : owner.getPercent()) + "%", slide.currentX + Game.hudTextInset, Game.screenHeight - TimingBar.panelHeight + 2, 24);
            Game.drawColoredText(g, 52479, 0, Game.getText(lieIcon + 104), slide.currentX + Game.hudTextInset, Game.screenHeight - 4, 40);
            slide.stepToTarget();
        }
        slide = slides[0];
        // Slide 0 draws only for a manually controlled player. It draws the slot ring, the slot
        // name (text 127 + slot), the shot distance and the state name.
        if ((slide.shown || slide.changed) && owner.player.manual) {
            drawCompass(g);
            Game.menuFont.setPalette(0);
            Game.menuFont.drawLine(g, Game.getText(127 + player.slot), Game.screenWidth / 10, Game.screenHeight - TimingBar.panelHeight / 2, 3);
            Game.drawColoredText(g, 16777215, 0, player.getShotDistance() + " " + Game.getText(97), Game.screenWidth - Game.hudTextInset, Game.screenHeight - TimingBar.panelHeight + 2, 20);
            Game.drawColoredText(g, 52479, 2694300, player.getStateName(), Game.screenWidth - Game.hudTextInset, Game.screenHeight - 4, 36);
            slide.stepToTarget();
        }
        slide = slides[3];
        if (slide.shown || slide.changed) {
            // Game mode 5 shows the tutorial tip number, counted from 1, and its text (292 + tip).
            // In other modes an AI turn gets the top and bottom banners, and a manual player gets
            // the hits, par and turn rows.
            if (Game.gameMode == 5) {
                Game.drawColoredText(g, 16777215, 2694300, Game.getText(291) + " " + (Game.tutorialTip + 1), slide.currentX + 3, slide.currentY + 3, 20);
                Game.drawColoredText(g, 16777215, 2694300, Game.getText(292 + Game.tutorialTip), slide.currentX + 3, slide.currentY + 16, 20);
            } else {
                if (!player.manual && Terrain.hintEnabled) {
                    TimingBar.paintTopPanel(g);
                    Game.drawColoredText(g, 52479, 2694300, player.getName() + " " + Game.getText(349), Game.screenWidth >> 1, TimingBar.panelHeight >> 1, 3);
                    TimingBar.paintBottomPanel(g);
                    Game.drawColoredText(g, 52479, 2694300, Game.getText(94), Game.screenWidth >> 1, Game.screenHeight - (TimingBar.panelHeight >> 1), 3);
                }
                if (player.manual) {
                    String hitsText = Game.getText(344);
                    Game.drawColoredText(g, 16777215, 2694300, hitsText, slide.currentX + 3, slide.currentY + 3, 20);
                    // measureText() leaves the label's pixel width in SpriteFont.textWidth. The value is
                    // then drawn just right of its label.
                    Game.textFont.measureText(hitsText);
                    Game.drawColoredText(g, 52479, 2694300, " " + (player.getHits() + 1), slide.currentX + 3 + SpriteFont.textWidth, slide.currentY + 3, 20);

                    String parText = Game.getText(152).trim();
                    Game.drawColoredText(g, 16777215, 2694300, parText, slide.currentX + 3, slide.currentY + 3 + (SpriteFont.textHeight + 2), 20);
                    Game.textFont.measureText(parText);
                    Game.drawColoredText(g, 52479, 2694300, " " + owner.par, slide.currentX + 3 + SpriteFont.textWidth, slide.currentY + 3 + (SpriteFont.textHeight + 2), 20);

                    String turnText = Game.getText(14);
                    Game.drawColoredText(g, 16777215, 2694300, turnText, slide.currentX + 3, slide.currentY + 3 + (SpriteFont.textHeight + 2) * 2, 20);
                    Game.textFont.measureText(turnText);
                    // turn % 2 + 1 shows the turn as 1 or 2 when turn is not negative. Each row
                    // sits SpriteFont.textHeight + 2 pixels below the one above it.
                    Game.drawColoredText(g, 52479, 2694300, " " + (owner.turn % 2 + 1), slide.currentX + 3 + SpriteFont.textWidth, slide.currentY + 3 + (SpriteFont.textHeight + 2) * 2, 20);
                }
            }
            slide.stepToTarget();
        }
        slide = slides[2];
        if (slide.shown || slide.changed) {
            Game.drawColoredText(g, 16777215, 2694300, owner.windSpeed + " " + Game.getText(96), slide.currentX + Game.screenWidth - 3, slide.currentY + 3, 24);
            // The no-wind marker appears only in phase 2 or 3, for a controlled player, while
            // slide 8 (mask bit 0x100) is hidden.
            if ((owner.windSpeed == 0) && (owner.getPhase() == 2 || owner.getPhase() == 3) && owner.player.manual && (visibleMask & 0x100) == 0) {
                // measureText fills SpriteFont.textWidth, so sprite 54 is placed half the wind
                // label's width in from the right screen edge.
                Game.textFont.measureText(owner.windSpeed + " " + Game.getText(96));
                sprites.drawSequence(g, 54, Game.screenWidth - SpriteFont.textWidth / 2, slide.currentY + 4 * SpriteFont.textHeight, 0, 0, 0);
            }
            slide.stepToTarget();
        }
        slide = slides[4];
        if (slide.shown || slide.changed) {
            // A manual player sees the distance from the shot to the player's position. Otherwise
            // the same AI banners as on slide 3 are painted.
            if (player.manual) {
                Game.drawColoredText(g, 16777215, 2694300, Game.getText(340) + " " + shot.computeDistance(player.getX(), player.getY()) + " " + Game.getText(97), slide.currentX
                        + Game.screenWidth - 3, slide.currentY + 3, 24);
            } else {
                TimingBar.paintTopPanel(g);
                Game.drawColoredText(g, 52479, 2694300, player.getName() + " " + Game.getText(349), Game.screenWidth >> 1, TimingBar.panelHeight >> 1, 3);
                TimingBar.paintBottomPanel(g);
                Game.drawColoredText(g, 52479, 2694300, Game.getText(94), Game.screenWidth >> 1, Game.screenHeight - (TimingBar.panelHeight >> 1), 3);
            }
            slide.stepToTarget();
        }
        slide = slides[9];
        if (slide.shown || slide.changed) {
            // The == compares references, so the text is drawn only when hintText is the very
            // String object that getText(111) returned, not just an equal string.
            if (owner.hintText == Game.getText(111)) {
                Game.drawColoredText(g, 16777215, 2694300, owner.hintText, slide.currentX + (Game.screenWidth / 2), slide.currentY + (Game.screenHeight / 2), 40);
            }
            slide.stepToTarget();
        }
        slide = slides[10];
        if (slide.shown || slide.changed) {
            Game.drawColoredText(g, 16777215, 2694300, owner.player.getName(), slide.currentX + Game.nameSlideX, slide.currentY + Game.nameSlideY, 40);
            slide.stepToTarget();
        }
        // Picks the intro text by round: 92 for hole indexes up to 17 and 101 after that. Slide 12
        // shows holeIndex % 18 + 1, so hole index 20 shows as hole 3.
        int intro_text_index = Game.holeIndex <= 17 ? 92 : 101;
        slide = slides[11];
        if (slide.shown || slide.changed) {
            Game.drawColoredText(g, 16777215, 2694300, Game.getText(intro_text_index), slide.currentX, slide.currentY + 30, 36);
            slide.stepToTarget();
        }
        slide = slides[12];
        if (slide.shown || slide.changed) {
            Game.drawColoredText(g, 16777215, 2694300, Game.getText(45) + " " + (Game.holeIndex % 18 + 1), slide.currentX, slide.currentY + 45, 36);
            slide.stepToTarget();
        }
        slide = slides[13];
        if (slide.shown || slide.changed) {
            String txt = "";
            // Game modes not listed here, such as 5, draw the empty string.
            switch (Game.gameMode) {
                case 0:
                case 3:
                    txt = Game.getText(30);
                    break;
                case 1:
                case 2:
                    txt = (Game.scoringMode != 0) ? Game.getText(258) : Game.getText(259);
                    break;
                case 4:
                    txt = Game.getText(31);
                    break;
            }
            Game.drawColoredText(g, 16777215, 2694300, txt, slide.currentX, slide.currentY + 60, 36);
            slide.stepToTarget();
        }
        slide = slides[14];
        if (slide.shown || slide.changed) {
            Game.drawColoredText(g, 16777215, 2694300, owner.units[0].getName(), slide.currentX, slide.currentY + 75, 36);
            slide.stepToTarget();
        }
        // When there is only one unit, slide 15 is neither drawn nor stepped, so its position and
        // changed flag stay frozen.
        if (owner.unitCount > 1) {
            slide = slides[15];
            if (slide.shown || slide.changed) {
                Game.drawColoredText(g, 16777215, 2694300, owner.units[1].getName(), slide.currentX, slide.currentY + 90, 36);
                slide.stepToTarget();
            }
        }
        // Slides 16 to 20 show the first five labels in rows 15 pixels apart (y 55 to 115). Each
        // slide is stepped even when its label does not exist.
        slide = slides[16];
        if (slide.shown || slide.changed) {
            if (owner.labelCount > 0)
                Game.drawColoredText(g, 16777215, 2694300, owner.labels[0], slide.currentX + Game.screenWidth, slide.currentY + 55, 40);
            slide.stepToTarget();
        }
        slide = slides[17];
        if (slide.shown || slide.changed) {
            if (owner.labelCount > 1)
                Game.drawColoredText(g, 16777215, 2694300, owner.labels[1], slide.currentX + Game.screenWidth, slide.currentY + 70, 40);
            slide.stepToTarget();
        }
        slide = slides[18];
        if (slide.shown || slide.changed) {
            if (owner.labelCount > 2)
                Game.drawColoredText(g, 16777215, 2694300, owner.labels[2], slide.currentX + Game.screenWidth, slide.currentY + 85, 40);
            slide.stepToTarget();
        }
        slide = slides[19];
        if (slide.shown || slide.changed) {
            if (owner.labelCount > 3)
                Game.drawColoredText(g, 16777215, 2694300, owner.labels[3], slide.currentX + Game.screenWidth, slide.currentY + 100, 40);
            slide.stepToTarget();
        }
        slide = slides[20];
        if (slide.shown || slide.changed) {
            if (owner.labelCount > 4)
                Game.drawColoredText(g, 16777215, 2694300, owner.labels[4], slide.currentX + Game.screenWidth, slide.currentY + 115, 40);
            slide.stepToTarget();
        }
        slide = slides[21];
        if (slide.shown || slide.changed) {
            sprites.drawSequence(g, 24, slide.currentX + Game.screenWidth / 2, slide.currentY + Game.screenHeight - 2, 0, 0, 0);
            // facing is in half-steps: an odd value highlights two neighbouring directions
            int first = facing >> 1;
            int second = first < 0 ? first : first + (facing & 1) & 3;
            for (int l = 0; l < 4; l++) {
                if (l == first || l == second) {
                    // The offset step is 1 while stepCount is 0 to 2 and 2 from 3 to 6. Masking
                    // the magnitude with 3 wraps it while keeping the sign. Example: offsetX 3
                    // plus 1 becomes 4 & 3 = 0, so the arrow cycles 0, 1, 2, 3, 0.
                    int offset = ((stepCount + 1) >> 2) + 1;
                    offsetX[l] += offset * DELTA_X[l];
                    offsetX[l] = (offsetX[l] < 0 ? -1 : 1) * (Math.abs(offsetX[l]) & 3);
                    offsetY[l] += offset * DELTA_Y[l];
                    offsetY[l] = (offsetY[l] < 0 ? -1 : 1) * (Math.abs(offsetY[l]) & 3);
                    sprites.drawSequence(g, 29 + l, slide.currentX + Game.screenWidth / 2, slide.currentY + Game.screenHeight - 2, 0, 0, 0);
                    sprites.drawSequence(g, 37 + l, slide.currentX + offsetX[l] + Game.screenWidth / 2, slide.currentY + Game.screenHeight + offsetY[l] - 2, 0, 0, 0);
                } else {
                    sprites.drawSequence(g, 25 + l, slide.currentX + Game.screenWidth / 2, slide.currentY + Game.screenHeight - 2, 0, 0, 0);
                    sprites.drawSequence(g, 33 + l, slide.currentX + Game.screenWidth / 2, slide.currentY + Game.screenHeight - 2, 0, 0, 0);
                }
            }
            // Labels shorter than six characters are placed using the entries at offsets 1 and 2
            // of sprite 34's four-int frameInfo record. Longer ones are right-aligned 2 pixels
            // from the screen edge.
            if (Game.getText(226).length() < 6)
                Game.drawColoredText(g, 16777215, 0, Game.getText(226), slide.currentX + Game.screenWidth / 2 + Game.spriteSheet.frameInfo[(Game.spriteSheet.frameStart[34] << 2) + 1], slide.currentY + Game.screenHeight + Game.spriteSheet.frameInfo[(Game.spriteSheet.frameStart[34] << 2) + 2] - 5 - 2, 33);
            else
                Game.drawColoredText(g, 16777215, 0, Game.getText(226), Game.screenWidth - 2, slide.currentY + Game.screenHeight + Game.spriteSheet.frameInfo[(Game.spriteSheet.frameStart[34] << 2) + 2] - 5 - 2, 40);
            slide.stepToTarget();
        }
        slide = slides[7];
        if ((slide.shown || slide.changed) && enabled) {
            owner.ballMarker.setVisible(true);
            slide.stepToTarget();
        }
        // The message box is drawn last so it overlaps every other panel.
        drawMessageBox(g);
    }

    /**
     * Draws the message box of slide 22 from the lines, sizes and alignment that setMessage left.
     * It returns early once the slide is hidden and has stopped moving.
     */
    final void drawMessageBox(Graphics g) {
        Slide slide = slides[22];
        if (!slide.shown && !slide.changed)
            return;
        // (screenWidth - boxWidth) >> 1 is the left edge of the centred box. Example: width 176
        // and box 100 give 38.
        Game.fillScratchBuffer(g, slide.currentX + (Game.screenWidth - boxWidth >> 1), slide.currentY, boxWidth, boxHeight, 0x79000000);
        // Alignments 8 and 4 add sprite 42 at the left or right box edge with different draw
        // flags. Any other alignment draws no extra sprite.
        switch (alignment) {
            case 8:
                sprites.drawSequence(g, 42, slide.currentX + Game.screenWidth / 2 - boxWidth / 2, slide.currentY + boxHeight + Game.screenHeight, 2, 0, 0);
                break;
            case 4:
                sprites.drawSequence(g, 42, slide.currentX + Game.screenWidth / 2 + boxWidth / 2, slide.currentY + boxHeight + Game.screenHeight, 3, 0, 0);
                break;
        }
        // The underline sits 5 pixels above the box bottom and runs from the left edge to one
        // pixel short of the right edge.
        g.setColor(-10404);
        g.drawLine(slide.currentX + (Game.screenWidth - boxWidth >> 1), slide.currentY + boxHeight - 5, slide.currentX + (Game.screenWidth + boxWidth >> 1) - 1, slide.currentY - 5 + boxHeight);
        Game.textFont.setPalette(1);
        if (blinkTimer > 0)
            blinkTimer--;
        // After startBlink sets 12, the decremented values 11, 10, 7, 6, 3 and 2 have bit 1 set.
        // On those frames g keeps the line colour, and on the others it is reset to white.
        if ((blinkTimer & 2) < 2)
            g.setColor(16777215);
        int txtY = slide.currentY;
        // Each line advances by SpriteFont.textHeight + 4, which matches the boxHeight computed in
        // setMessage.
        for (int i = 0; i < lines.length; txtY += SpriteFont.textHeight + 4, i++) {
            Game.textFont.drawLine(g, lines[i], slide.currentX + (Game.screenWidth >> 1), txtY - 5, 0x11);
        }
        slide.stepToTarget();
    }

    /**
     * Draws only for message ids 298 to 301 set through showMessage. It uses no slide and never
     * animates. The fill and pointer centre on a fixed width of 176, while the underline and text
     * use Game.screenWidth.
     */
    final void drawFixedMessage(Graphics g) {
        if ((messageId == 298) || (messageId == 299) || (messageId == 300) || (messageId == 301)) {
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            Game.fillScratchBuffer(g, 176 - boxWidth >> 1, 0, boxWidth, boxHeight, 0x79000000);
            switch (alignment) {
                case 8:
                    sprites.drawSequence(g, 42, 176 - boxWidth >> 1, boxHeight + Game.screenHeight, 2, 0, 0);
                    break;
                case 4:
                    sprites.drawSequence(g, 42, 176 + boxWidth >> 1, boxHeight + Game.screenHeight, 3, 0, 0);
                    break;
            }
            g.setColor(-10404);
            g.drawLine(Game.screenWidth - boxWidth >> 1, boxHeight + 6, Game.screenWidth + boxWidth >> 1, boxHeight + 6);
            Game.textFont.setPalette(1);
            if (blinkTimer > 0)
                blinkTimer--;
            if ((blinkTimer & 2) < 2) {
                g.setColor(16777215);
            }
            // Text starts 5 pixels from the top and each line moves down textHeight + 4, the same
            // spacing setMessage uses for boxHeight.
            int txtY = 5;
            for (int i = 0; i < lines.length; txtY += SpriteFont.textHeight + 4, i++)
                Game.textFont.drawLine(g, lines[i], Game.screenWidth >> 1, txtY, 0x11);
        }
    }

    /**
     * Moves slides 5, 6 and 7 so they rest at (newX, newY). The step becomes the whole distance
     * from the hidden offset, so hiding, and showing again, each take one stepToTarget. Example:
     * hiddenX -100 and newX 50 give stepX 150.
     */
    final void setSlidePositions(int newX, int newY) {
        Slide slide = slides[5];
        slide.shownX = newX;
        slide.shownY = newY;
        slide.currentX = newX;
        slide.currentY = newY;
        slide.stepX = (newX - slide.hiddenX);
        slide.stepY = (newY - slide.hiddenY);
        slide.changed = false;
        slide = slides[6];
        slide.shownX = newX;
        slide.shownY = newY;
        slide.currentX = newX;
        slide.currentY = newY;
        slide.stepX = (newX - slide.hiddenX);
        slide.stepY = (newY - slide.hiddenY);
        slide.changed = false;
        slide = slides[7];
        slide.shownX = newX;
        slide.shownY = newY;
        slide.currentX = newX;
        slide.currentY = newY;
        slide.stepX = (newX - slide.hiddenX);
        slide.stepY = (newY - slide.hiddenY);
        slide.changed = false;
    }

    /**
     * Sets the ring's start slot and current slot to the player's slot and restarts the tracker at
     * angle 0. drawCompass counts slot steps from startSlot, so this must run before the ring is
     * drawn.
     */
    final void initRing() {
        Unit unit = owner.player;
        lastSlot = unit.slot;
        startSlot = lastSlot;
        angleTracker.start(0, 4, 0);
        ringTable[0] = lastSlot;
        ringTable[1] = unit.findNextSlot(ringTable[0]);
        ringTable[2] = unit.findNextSlot(ringTable[1]);
        ringTable[14] = unit.findPrevSlot(ringTable[0]);
        ringTable[13] = unit.findPrevSlot(ringTable[14]);
    }

    // Draws the slot icons on a rotating ellipse; 4096 is a full turn, 273 the angle between slots
    final void drawCompass(Graphics g) {
        Unit unit = owner.player;
        if (lastSlot != unit.slot) {
            // When the slot changes, the target moves back 273 units for each free slot between
            // the old and the new slot.
            int delta = angleTracker.getTargetAngle() - (273 * unit.countFreeSlotsBetween(lastSlot));
            lastSlot = unit.slot;
            int currentAngle = angleTracker.getAngle();
            int option1 = delta;
            int option2 = delta;
            // option1 becomes the nearest value at or above currentAngle that is equal to delta
            // mod 4096, and option2 the nearest one at or below it. The closer one wins, and a tie
            // keeps option1. Example: delta -300 and current 3900 give 7892 and 3796, so 3796 is
            // chosen.
            while (option1 > currentAngle)
                option1 -= 4096;
            while (option1 < currentAngle)
                option1 += 4096;
            while (option2 < currentAngle)
                option2 += 4096;
            while (option2 > currentAngle)
                option2 -= 4096;
            if (option1 - currentAngle > currentAngle - option2)
                delta = option2;
            else
                delta = option1;

            angleTracker.start(delta, 1, 128);
        }
        angleTracker.step();
        int curAngle = angleTracker.getAngle();
        int slot = startSlot;
        // Division truncates toward zero, so the number of slots to walk from startSlot is whole
        // steps of 273. Example: -600 walks two slots backwards.
        int steps = curAngle / 273;

        int angleStep;
        boolean reverse;
        if (reverse = curAngle < 0)
            angleStep = -steps;
        else
            angleStep = steps;
        if (reverse) {
            for (int i = 0; i < angleStep; i++)
                slot = unit.findPrevSlot(slot);
        } else {
            for (int i = 0; i < angleStep; i++)
                slot = unit.findNextSlot(slot);
        }
        int count = 15;

        int index = 0;
        angles[1] = 0;
        angles[2] = 0;
        angles[0] = 0;

        // Brings the angle into -2048..2048, then tries 15 positions 273 apart and wraps each past
        // ±2048. Only angles strictly between -268 and 268 are kept for drawing.
        if (reverse) {
            while (curAngle < -2048)
                curAngle += 4096;
            while ((count--) != 0) {
                if ((curAngle > -268) && (curAngle < 268)) {
                    angles[(index++)] = curAngle;
                }
                curAngle += 273;
                if (curAngle <= 2048)
                    continue;
                curAngle -= 4096;
            }
        } else {
            while (curAngle > 2048)
                curAngle -= 4096;
            while ((count--) != 0) {
                if ((curAngle > -268) && (curAngle < 268)) {
                    angles[(index++)] = curAngle;
                }
                curAngle -= 273;
                if (curAngle >= -2048)
                    continue;
                curAngle += 4096;
            }
        }

        boolean modified;
        // A bubble sort puts the kept angles in ascending order when reverse is true and in
        // descending order otherwise. This matches the direction in which slot moves through the
        // loop below.
        do {
            modified = false;
            for (int i = 0; i < index - 1; i++) {
                if (((reverse) && (angles[i] > angles[(i + 1)])) || ((!reverse) && (angles[i] < angles[(i + 1)]))) {
                    int temp = angles[i];
                    angles[i] = angles[(i + 1)];
                    angles[(i + 1)] = temp;
                    modified = true;
                }
            }
        } while (modified);

        for (int i = 0; i < index; i++) {
            // The sine and cosine products are shifted right by 12, which divides them by 4096 and
            // rounds down. The result places each icon on a wide, flat ellipse under the bottom
            // screen edge.
            int x = -500 + (MathUtil.sin(angles[i]) * 500 >> 12);
            int y = 0 + (MathUtil.cos(angles[i]) * 80 >> 12);
            sprites.drawSequence(g, 6 + slot, x + Game.screenWidth / 2, y + Game.screenHeight, 0, 0, 0);

            if (reverse)
                slot = unit.findPrevSlot(slot);
            else
                slot = unit.findNextSlot(slot);
        }
    }

    /**
     * Clears the direction indicator: stepCount goes to 0, facing to the no-facing value -100, and
     * the arrow offsets to zero.
     */
    final void resetCompass() {
        stepCount = 0;
        facing = -100;
        for (int i = 0; i < 4; i++) {
            offsetY[i] = (offsetX[i] = 0);
        }
    }

    /**
     * The first call after a reset takes the facing and sets stepCount to 1. Repeats raise it to
     * at most 6, and a different facing resets everything. Example: 3, 3, 5, 5 gives counts 1, 2,
     * then a reset, then 1 with facing 5.
     */
    final void updateFacing(int newFacing) {
        if (facing < 0) {
            facing = newFacing;
            stepCount += 1;
        } else if (newFacing != facing) {
            resetCompass();
        } else if (stepCount < 6) {
            stepCount += 1;
        }
    }

    final int getFacingAngle() {
        // One half-step is 512 units, an eighth of the 4096 turn. Example: facing 3 gives 1536,
        // and no facing gives 0.
        return facing < 0 ? 0 : facing * 512;
    }

    final int getBlinkCount() {
        return stepCount < 0 ? 0 : stepCount;
    }

    /**
     * Stores id so that drawFixedMessage can tell whether it is one of the fixed messages, then
     * lays out its text.
     */
    final void showMessage(int id, int y, int align) {
        messageId = id;
        setMessage(Game.getText(id), y, align);
    }

    final void setMessage(String message, int y, int align) {
        Slide slide = slides[22];
        // Each '\n' adds a line, so "a\nb" gives two lines, a trailing newline gives an empty last
        // line, and an empty message gives one empty line.
        char[] chars = message.toCharArray();
        int lineCount = 1;
        for (int i = 0; i < message.length(); i++) {
            if (chars[i] == '\n')
                lineCount++;
        }
        font = Game.textFont;
        boxWidth = 0;

        blinkTimer = 0;
        alignment = align;
        lines = new String[lineCount];

        int start = 0;
        for (int i = 0; i < lineCount; i++) {
            int end = message.indexOf('\n', start);
            if (end < 0)
                end = message.length();
            lines[i] = new String(chars, start, end - start);
            start = end + 1;

            font.measureText(lines[i]);
            // measureText() leaves the width in SpriteFont.textWidth. The box takes the widest line.
            int pixels = SpriteFont.textWidth;
            if (pixels > boxWidth)
                boxWidth = pixels;
        }
        boxHeight = lineCount * (SpriteFont.textHeight + 4);
        // boxWidth / 5 + 1 is used as the step, and hiddenX is five steps away, so the box always
        // slides in within five stepToTarget calls. Example: width 100 gives a step of 21 and a
        // hiddenX of 105 for alignment 8. Other alignments keep the previous X fields.
        switch (align) {
            case 8:
                slide.stepX = (-(boxWidth / 5) - 1);
                slide.hiddenX = (-slide.stepX * 5);
                slide.shownX = 0;
                break;
            case 4:
                slide.stepX = (boxWidth / 5 + 1);
                slide.hiddenX = (-slide.stepX * 5);
                slide.shownX = 0;
                break;
        }
        slide.currentX = slide.hiddenX;
        // hiddenY and shownY are both y and stepY is 0, so only the X axis moves.
        slide.stepY = 0;
        slide.hiddenY = y;
        slide.shownY = y;
        slide.currentY = slide.hiddenY;
        setFlags(1 << 22, 1);
    }

    /**
     * Restarts the 12-frame blink only after the previous one has run down to 0.
     */
    final void startBlink() {
        if (blinkTimer == 0) {
            blinkTimer = 12;
        }
    }

    /**
     * True while the box is shown or still sliding out.
     */
    final boolean isMessageVisible() {
        Slide slide = slides[22];
        return slide.shown || slide.changed;
    }

    final int getMessageId() {
        return messageId;
    }

    // HUD element that moves between its hidden and shown offsets by a fixed step per frame
    static final class Slide {

        int hiddenX;
        int hiddenY;
        int shownX;
        int shownY;
        int stepX;
        int stepY;
        int currentX;
        int currentY;
        boolean shown;
        boolean changed;

        /**
         * Puts the slide at its hidden offset with no motion pending.
         */
        final void snapToHidden() {
            shown = false;
            changed = false;
            currentX = hiddenX;
            currentY = hiddenY;
        }

        /**
         * stepToTarget stops an axis only on an exact match, so each preset keeps shown minus
         * hidden a whole number of steps. Example: 28 to 0 by -7 takes four steps. A distance that
         * is not a whole number of steps would never stop.
         */
        final void presetTopSlide() {
            hiddenX = 0;
            hiddenY = 28;
            shownX = 0;
            shownY = 0;
            stepX = 0;
            stepY = -7;
            snapToHidden();
        }

        final void presetBottomSlide() {
            hiddenX = 0;
            hiddenY = 16;
            shownX = 0;
            shownY = 0;
            stepX = 0;
            stepY = -4;
            snapToHidden();
        }

        final void presetRightSlide() {
            hiddenX = 60;
            hiddenY = 0;
            shownX = 0;
            shownY = 0;
            stepX = -6;
            stepY = 0;
            snapToHidden();
        }

        final void presetLeftSlide() {
            hiddenX = 0;
            hiddenY = -15;
            shownX = 0;
            shownY = 0;
            stepX = 0;
            stepY = 3;
            snapToHidden();
        }

        final void presetFarSlide() {
            hiddenX = 50;
            hiddenY = 0;
            shownX = 0;
            shownY = 0;
            stepX = -10;
            stepY = 0;
            snapToHidden();
        }

        final void presetOffscreenA() {
            hiddenX = -100;
            hiddenY = -100;
            shownX = 88;
            shownY = 88;
            // 188 is the whole distance from -100 to 88, so these slides jump in one step.
            stepX = 188;
            stepY = 188;
            snapToHidden();
        }

        final void presetOffscreenB() {
            hiddenX = -100;
            hiddenY = -100;
            shownX = 88;
            shownY = 88;
            stepX = 188;
            stepY = 188;
            snapToHidden();
        }

        final void presetOffscreenC() {
            hiddenX = -100;
            hiddenY = -100;
            shownX = 88;
            shownY = 88;
            stepX = 188;
            stepY = 188;
            snapToHidden();
        }

        final void presetSlowIn() {
            hiddenX = 0;
            hiddenY = 27;
            shownX = 0;
            shownY = 0;
            stepX = 0;
            stepY = -9;
            snapToHidden();
        }

        final void presetSlowOut() {
            hiddenX = 50;
            hiddenY = 0;
            shownX = 0;
            shownY = 0;
            stepX = -10;
            stepY = 0;
            snapToHidden();
        }

        final void presetArc() {
            // -90 to 10 by 10 takes ten steps. presetArcMirror is the same motion mirrored on X.
            hiddenX = -90;
            hiddenY = 0;
            shownX = 10;
            shownY = 0;
            stepX = 10;
            stepY = 0;
            snapToHidden();
        }

        final void presetArcMirror() {
            hiddenX = 90;
            hiddenY = 0;
            shownX = -10;
            shownY = 0;
            stepX = -10;
            stepY = 0;
            snapToHidden();
        }

        final void presetFade() {
            hiddenX = 36;
            hiddenY = 0;
            shownX = 0;
            shownY = 0;
            stepX = -9;
            stepY = 0;
            snapToHidden();
        }

        /**
         * Each axis moves until it equals its target. changed is cleared only on a call where both
         * axes already match, so one more frame is drawn after the slide arrives.
         */
        final void stepToTarget() {
            if (!changed) {
                return;
            }
            changed = false;
            if (shown) {
                if (currentX != shownX) {
                    currentX += stepX;
                    changed = true;
                }
                if (currentY != shownY) {
                    currentY += stepY;
                    changed = true;
                }
            } else {
                if (currentX != hiddenX) {
                    currentX -= stepX;
                    changed = true;
                }
                if (currentY != hiddenY) {
                    currentY -= stepY;
                    changed = true;
                }
            }
        }
    }
}
