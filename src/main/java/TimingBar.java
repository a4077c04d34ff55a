/*
 * Runs the shot power meter: a bar at the bottom of the screen driven one tick at a time. update
 * reads the fire key, consumes it and calls step. step advances a state machine from idle through
 * charging, locking the power, a return sweep and a slide-out, ending in state 8. paint draws the
 * bar only while the terrain has bit 0x100 set. Most of the meter state is static and shared; the
 * instance holds only the terrain, targetPower and inLane. Call init before each shot so the
 * target lane and power scale are set, then read getPower and getAccuracy once isFinished reports
 * true.
 */
import javax.microedition.lcdui.Graphics;

final class TimingBar {

    final boolean isIdle() {
        return state == 0;
    }

    /**
     * State 8 is reached only from the slide-out states 5 and 6.
     */
    final boolean isFinished() {
        return state == 8;
    }

    final boolean isReturning() {
        return state == 4;
    }

    TimingBar(Terrain terrain) {
        this.terrain = terrain;
    }

    /**
     * Clears the pause counter and the stopped flag as well as the bar. Because stopped is
     * cleared, getAccuracy measures again.
     */
    final void reset() {
        waitTicks = 0;
        state = 0;
        resetBar();
        slideY = 0;
        stopped = false;
    }

    final void init(int power) {
        // low powers are clamped to the threshold and compensated by the scale factor
        if (power < threshold) {
            if (power == 0) {
                power = 1;
            }
            // Powers below the threshold are stored as the threshold, and scale records the ratio
            // in 10-bit fixed point. For example power 30 with threshold 60 gives scale 2048, so
            // getPower divides by twice the usual factor. Power 0 is raised to 1 first so the
            // division cannot fail.
            scale = (threshold << 10) / power;
            power = threshold;
        } else {
            scale = 1024;
        }
        targetPower = power;
        // Progress values are 16.16 fixed point with 100 as the full bar, so the target is the
        // clamped power shifted into the integer part.
        targetProgress = power << 16;
        resetBar();
        slideY = 0;
        barY = Game.screenHeight - 14;
        inLane = false;
    }

    final int getPower() {
        if (inLane) {
            // When the press landed in the target lane, power comes straight from the clamped
            // target power. With scale 1024 this returns targetPower unchanged.
            return (targetPower << 10) / scale;
        } else {
            // holdProgress is 16.16 fixed point, so shifting right by 6 leaves the percentage
            // times 1024, which scale then divides. For example, a press at 50 with scale 1024
            // gives 50; with scale 2048 it gives 25.
            return (holdProgress >> 6) / scale;
        }
    }

    final int getAccuracy() {
        // A return that ends in the success state sets stopped, so accuracy then reads 0.
        if (stopped) {
            return 0;
        }
        // lastProgress is 16.16 with 100 as the full bar, so the clamp keeps it between 80 and
        // 120. The result runs from 256 at 80, through 0 at 100, to -256 at 120; for example, 90
        // gives 10 * 256 / 20 = 128.
        if (lastProgress < 0x500000) {
            lastProgress = 0x500000;
        } else if (lastProgress > 0x780000) {
            lastProgress = 0x780000;
        }
        return (0x640000 - lastProgress) * 256 / 0x140000;
    }

    final void resetWait() {
        if (waitTicks >= 1) {
            waitTicks = 0;
        }
    }

    final void update() {
        // The key bit is consumed here so a single press drives only one step() transition,
        // including presses forwarded through Terrain.pendingFire.
        firePressed = (Game.keysPressed & 0x2000) != 0 || Terrain.pendingFire;
        // Clearing the bit in Game.keysPressed means the press is not seen again on the next tick.
        Game.keysPressed &= ~0x2000;
        if (firePressed) {
            HudOverlay.slides[22].shown = false;
            HudOverlay.slides[22].changed = false;
            Terrain.pendingFire = false;
            // Terrain.waiting follows whether fire was pressed on this tick, except during the
            // slide-out states, where step forces it.
            Terrain.waiting = true;
        } else {
            Terrain.waiting = false;
        }
        step();
    }

    final void paint(Graphics g) {
        if ((terrain.flags & 0x100) == 0) {
            return;
        }
        paintFrame(g, visible);
        paintBar(g);
    }

    public final void kickBack() {
        // Finds a launch speed from v² = 2as, using the current accel, the bar length in pixels
        // (96 by default) and the percentage reached. For example, accel 20480 at 100 gives energy
        // 1966080, sqrt(3932160) truncates to 1982, and shifting by 8 gives velocity 507392. accel
        // is then replaced by a negative deceleration that depends on the lie kind.
        int energy = accel * (segments * cell) * (progress >> 16) / 100;
        velocity = (int) Math.sqrt(energy << 1) << 8;
        int kind = terrain.getKind(Terrain.currentShot.lieIndex);
        if (kind == 5) {
            accel = -18432;
        } else if (kind == 3) {
            accel = -16384;
        } else {
            accel = -20480;
        }
        state = 4;
    }

    static final int getUpperMargin() {
        return difficulty != 2 ? 2 : 4;
    }

    final void computeBounds() {
        // The target lane is centered on targetPower in pixels, with segments*cell pixels standing
        // for 100. The code widens it by getUpperMargin above and getLaneWidth below.
        int center = targetPower * (cell * segments) / 100;
        upperBound = center + getUpperMargin();
        lowerBound = center - getLaneWidth();
        // The lane is shifted, not shrunk, to stay inside the 12-cell bar. For example,
        // targetPower 100 gives center 96 and upper 98, which is moved down to 96, with lower
        // going from 95 to 93.
        if (upperBound > cell * 12) {
            lowerBound -= upperBound - cell * 12;
            upperBound = cell * 12;
        }
        if (lowerBound < 0) {
            upperBound += -lowerBound;
            lowerBound = 0;
        }
    }

    public final void resetBar() {
        // progress and holdProgress are both 16.16 percentages, except during state 2, where
        // progress is used as a tick counter.
        progress = 0;
        holdProgress = 0;
        flashTimer = 0;
        flashTicks = 0;
        state = 0;
        barY = Game.screenHeight - 14;
        // Bounds depend on targetPower and difficulty, so they are recomputed every time the bar is
        // reset.
        computeBounds();
    }

    // 0 idle, 1 charging, 2 hit flash, 3 rising, 4 returning, 5 success slide-out, 6 miss slide-out, 8 done
    public final void step() {
        boolean pressed = firePressed;
        switch(state) {
            case 0:
                if (pressed) {
                    flags = 0;
                    velocity = 0;
                    int kind = terrain.getKind(Terrain.currentShot.lieIndex);
                    if (kind == 5) {
                        // The charging acceleration depends on the lie kind of the current shot,
                        // as does the return deceleration chosen in kickBack.
                        accel = 22528;
                    } else if (kind == 3) {
                        accel = 24576;
                    } else {
                        accel = 20480;
                    }
                    state = 1;
                    return;
                }
                if ((Game.keysPressed & 0x615400) != 0) {
                    return;
                }
                break;

            case 1:
                if (pressed) {
                    // The press freezes the current value into holdProgress. progress is zeroed
                    // because state 2 reuses it to count flash ticks.
                    holdProgress = progress;
                    progress = 0;
                    // Converts the percentage to bar pixels so it can be compared with the pixel
                    // bounds from computeBounds.
                    int i = (holdProgress >> 16) * (segments * cell) / 100;
                    // A press inside the lane snaps the held value to the exact target and sets
                    // inLane, so getPower uses the ideal value rather than the measured one.
                    if (i >= lowerBound && i <= upperBound) {
                        Game.playSound(3, 1, 100, 1);
                        holdProgress = targetProgress;
                        // A press at exactly the full bar starts the 12-tick frame blink in
                        // paintFrame.
                        if (holdProgress >> 16 == 100) {
                            flashTicks = 12;
                        }
                        state = 2;
                        flashTimer += 10;
                        inLane = true;
                        return;
                    }
                    if (holdProgress >> 16 == 100) {
                        flashTicks = 12;
                    }
                    progress = holdProgress;
                    state = 3;
                    return;
                }
                // At the top, velocity is reversed and accel is subtracted so that the next tick's
                // addition cancels it. The descent then repeats the ascent's speeds in reverse,
                // slowing as it falls.
                if (progress == 0x640000 && velocity > 0) {
                    velocity = -velocity;
                    velocity -= accel;
                    return;
                }
                velocity += accel;
                progress += velocity;
                if (velocity > 0) {
                    if (progress >= 0x640000) {
                        progress = 0x640000;
                        return;
                    }
                    break;
                }
                // Falling to zero without a press drops back to idle, so no shot is taken.
                if (progress <= 0) {
                    progress = 0;
                    state = 0;
                    return;
                }
                break;

            case 2:
                flashTimer++;
                flags |= 1;
                // Counts up from the 0 set on the press, so the flash lasts 11 ticks before
                // holdProgress is restored and the rise continues with the velocity kept from
                // charging.
                progress++;
                if (progress > 10) {
                    progress = holdProgress;
                    state = 3;
                    return;
                }
                break;

            case 3:
                flashTimer++;
                // If the marker was still rising when pressed, it keeps climbing to 100 before the
                // return starts. If it was already falling, kickBack runs at once.
                if (velocity > 0) {
                    velocity += accel;
                    progress += velocity;
                    if (progress >= 0x640000) {
                        progress = 0x640000;
                        velocity = 0;
                        kickBack();
                        // Mirrors progress so the return sweep starts from 100 minus the point
                        // where the rise ended; from the clamped top this is 0.
                        progress = 0x640000 - progress;
                        return;
                    }
                    break;
                }
                kickBack();
                progress = 0x640000 - progress;
                return;

            case 4:
                flashTimer++;
                // The first two ticks after entering state 4 are a pause in which presses are
                // ignored, and update still consumes them.
                if (waitTicks++ > 1) {
                    if (!pressed && progress <= 0x74aaaa) {
                        velocity += accel;
                        // Once deceleration brings the speed below 2 percent per tick (0x20000 in
                        // 16.16), accel is zeroed and the marker keeps that constant speed.
                        if (velocity < 0x20000) {
                            accel = 0;
                            velocity = 0x20000;
                        }
                        progress += velocity;
                        return;
                    }
                    lastProgress = progress;
                    // The stop counts as a hit when it lands within getLaneWidth percent of 100;
                    // for example, 101 passes with width 1. A hit zeroes lastProgress and sets
                    // stopped, and a miss keeps lastProgress for getAccuracy.
                    if (Math.abs((lastProgress >> 16) - 100) <= getLaneWidth()) {
                        flags |= 2;
                        lastProgress = 0;
                        state = 5;
                        waitTicks = 0;
                        stopped = true;
                        Game.playSound(3, 1, 100, 1);
                        return;
                    }
                    state = 6;
                    waitTicks = 0;
                    return;
                }
                break;

            case 5:
                // The bar and panel move down stepRate pixels a tick until they clear panelHeight
                // plus borderWidth. With the defaults that is more than 32, reached after 11
                // ticks.
                barY += stepRate;
                slideY += stepRate;
                Terrain.waiting = true;
                if (slideY > panelHeight + borderWidth) {
                    state = 8;
                    Terrain.waiting = false;
                    HudOverlay.slides[0].shown = false;
                    HudOverlay.slides[0].changed = false;
                    HudOverlay.slides[1].shown = false;
                    HudOverlay.slides[1].changed = false;
                    return;
                }
                break;

            // Same slide-out as state 5, ending in state 8, but reached after a miss and leaving
            // flags bit 2 clear.
            case 6:
                barY += stepRate;
                slideY += stepRate;
                Terrain.waiting = true;
                if (slideY > panelHeight + borderWidth) {
                    state = 8;
                    Terrain.waiting = false;
                    HudOverlay.slides[0].shown = false;
                    HudOverlay.slides[0].changed = false;
                    HudOverlay.slides[1].shown = false;
                    HudOverlay.slides[1].changed = false;
                }
                break;

            default:
                break;
        }
    }

    static final void paintTopPanel(Graphics g) {
        g.setClip(0, 0, Game.screenWidth, panelHeight + borderWidth);
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, panelHeight);
        g.setColor(0xffff);
        g.fillRect(0, panelHeight, Game.screenWidth, borderWidth);
    }

    static final void paintBottomPanel(Graphics g) {
        // The clip and rectangles start slideY pixels lower, so the bottom panel appears to slide
        // off the screen as step raises slideY.
        g.setClip(0, (Game.screenHeight - panelHeight - borderWidth) + slideY, Game.screenWidth, (panelHeight + borderWidth) - slideY);
        g.setColor(0xffff);
        g.fillRect(0, (Game.screenHeight - panelHeight - borderWidth) + slideY, Game.screenWidth, borderWidth);
        g.setColor(0);
        g.fillRect(0, (Game.screenHeight - panelHeight) + slideY, Game.screenWidth, panelHeight - slideY);
        g.fillRect(-1, (Game.screenHeight - panelHeight) + slideY, Game.screenWidth + 2, (panelHeight - slideY) + 2);
    }

    static final void paintFrame(Graphics g, boolean drawPanel) {
        if (drawPanel || state == 1 && progress == 0) {
            paintBottomPanel(g);
        }
        // The frame alternates between grey and white every two ticks while flashTicks counts
        // down, and stays grey once it reaches zero.
        g.setColor((flashTicks & 3) < 2 ? 0x949694 : 0xffffff);
        if (flashTicks > 0) {
            flashTicks--;
        }
        // Centers a 14-cell frame, 112 pixels with cell 8, and draws three dividers at 3-cell
        // steps.
        barX = Game.screenWidth - cell * 14 >> 1;
        barWidth = cell * 14;
        g.drawLine(barX - 1, barY, barX + barWidth, barY);
        g.drawLine(barX - 1, (barY + barThickness) - 1, barX + barWidth, (barY + barThickness) - 1);
        g.drawLine(barX - 2, barY + 1, barX - 2, ((barY + barThickness) - 2));
        g.drawLine(barX + barWidth + 1, barY + 1, barX + barWidth + 1, ((barY + barThickness) - 2));
        g.setColor(0);
        int x = barX - 1;
        for (int j = 0; j < 3; j++) {
            x += cell * 3;
            g.drawLine(x, barY, x, (barY + barThickness) - 1);
        }

    }

    static final void paintSegments(Graphics g, int value) {
        // Converts the 16.16 percentage to filled pixels. edge is the x coordinate where filling
        // starts, so the bar fills from its right end leftwards. For example, 50 fills 48 pixels:
        // the six left segments are dark and the six right ones are coloured.
        int filled = (value >> 16) * (cell * segments) / 100;
        int edge = ((Game.screenWidth - (segments + 2) * cell) / 2 + cell * segments) - filled;
        int x = Game.screenWidth - (segments + 2) * cell >> 1;
        for (int seg = 0; seg < 12; seg++) {
            int color;
            // The filled colour is the per-segment gradient until a flash starts; it blinks white
            // and red for 12 ticks of flashTimer and then stays red.
            if (flashTimer == 0) {
                color = barColors[seg];
            } else if (flashTimer <= 12) {
                color = (flashTimer & 3) < 2 ? 0xffffff : 0xfc0e04;
            } else {
                color = 0xfc0e04;
            }
            if (x < edge - cell + 1) {
                g.setColor(0x494949);
                g.fillRect(x, barY + 2, cell - 1, 4);
            } else if (x < edge) {
                g.setColor(0x494949);
                g.fillRect(x, barY + 2, edge - x, 4);
                g.setColor(color);
                g.fillRect(edge, barY + 2, (cell - 1 + x) - edge, 4);
            } else {
                g.setColor(color);
                g.fillRect(x, barY + 2, cell - 1, 4);
            }
            x += cell;
        }

        g.setColor(0x494949);
        // Two always-dark cells finish the 14-cell frame beyond the 12 segments.
        for (int seg = 0; seg < 2; seg++) {
            g.fillRect(x, barY + 2, cell - 1, 4);
            x += cell;
        }

        if (state >= 2) {
            // gradient on both sides of the target lane
            int left = (Game.screenWidth - (cell * 12 + (cell * 2 - 1)) >> 1) + cell * 12 - ((cell - 1) << 1) - 1 - 1;
            int right = left + ((cell - 1) << 2) + 2;
            int laneWidth = getLaneWidth();
            int span = ((cell - 1) << 1) + 1 - laneWidth;
            int steps = span / 1;
            for (int n = 0; n < steps; n++) {
                g.setColor(rangeColors[(n * 4) / steps]);
                g.fillRect(left, barY + 2, 1, 4);
                g.fillRect(right, barY + 2, 1, 4);
                left++;
                right--;
            }

            int laneX = (Game.screenWidth - (cell * 12 + (cell * 2 - 1)) >> 1) + cell * 12 - 1 - laneWidth;
            int laneSpan = laneWidth << 1;
            // The lane blinks white on alternate phase pairs only after the flash state; otherwise
            // it is green.
            if ((Game.phase & 3) > 1 && state > 2) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0xff00);
            }
            g.fillRect(laneX, barY, laneSpan + 1, 8);
        }
    }

    static final int getLaneWidth() {
        return difficulty != 2 ? 1 : 2;
    }

    static final void paintMarker(Graphics g, int offset, int color, int width, int height) {
        // offset is measured leftwards from the right end of the 12 segments. The marker is
        // centered on it and pulled back so it never passes the frame's right edge.
        int x = ((Game.screenWidth - cell * 14 >> 1) + cell * 12 - offset) - (width + 1 >> 1);
        int y = barY - (height - 8 >> 1);
        if (x + width > (Game.screenWidth >> 1) + 7 * cell) {
            x = (Game.screenWidth >> 1) + 7 * cell - width;
        }
        g.setColor(0xff000000);
        g.drawRect(x - 1, y, width + 1, height - 1);
        g.setColor(color);
        g.fillRect(x, y + 1, width, height - 2);
    }

    final void paintBar(Graphics g) {
        int level = -1;
        int hintOffset = -1;
        boolean showMarker = false;
        int markerOffset = 0;
        int barValue = progress;
        switch(state) {
            case 0:
                showMarker = true;
                level = 0;
                break;

            case 2:
                barValue = holdProgress;
                // fall through

            case 1:
                showMarker = state == 1;
                // While charging, the marker sits percentage * 96 / 100 pixels left of the
                // segments' right end, matching the fill edge.
                markerOffset = (progress >> 16) * (cell * 12) / 100;
                level = progress >> 16;
                break;

            case 3:
                showMarker = true;
                markerOffset = (progress >> 16) * (cell * 12) / 100;
                barValue = holdProgress;
                hintOffset = 10 - (progress << 1);
                break;

            case 4:
                barValue = holdProgress;
                showMarker = true;
                // During the return the offset is mirrored, so the marker crosses the bar in the
                // opposite direction and reaches the right end at 100.
                markerOffset = cell * 12 - (progress >> 16) * (cell * 12) / 100;
                hintOffset = 0;
                break;

            case 5:
            case 6:
                barValue = holdProgress;
                markerOffset = cell * 12 - (progress >> 16) * (cell * 12) / 100;
                // A zero offset is raised to 1 so the result marker stays in view.
                if (markerOffset == 0) {
                    markerOffset = 1;
                }
                showMarker = (Game.phase & 3) > 1;
                hintOffset = 0;
                break;

            default:
                break;
        }
        paintSegments(g, barValue);
        // centerX is the pixel midpoint between lowerBound and upperBound, measured from the same
        // right end as the markers.
        int centerX = (Game.screenWidth - cell * 14 >> 1) + cell * 12 - (upperBound + lowerBound >> 1);
        int arrowY = barY + 8;
        // In state 2 the target arrow and lane block blink with flashTimer for the first 12 ticks,
        // then stay drawn.
        if (state != 2 || (flashTimer & 3) >= 2 || flashTimer >= 12) {
            g.setColor(0xff3d3d);
            for (int n = 1; n <= 4; n += 2) {
                g.fillRect((centerX - n) - 1, arrowY + n, n * 2 + 2, 2);
            }

            g.fillRect(centerX - (upperBound - lowerBound >> 1), arrowY - 8, upperBound - lowerBound, 8);
        }
        g.setColor(0xffffff);
        g.drawLine(centerX - 1, arrowY, centerX - 4, (arrowY + 4) - 1);
        g.drawLine(centerX, arrowY, (centerX + 4) - 1, (arrowY + 4) - 1);
        g.drawLine(centerX - 4, arrowY + 4, (centerX + 4) - 1, arrowY + 4);
        if (state >= 2) {
            // Once the power is locked, a thin white marker keeps showing holdProgress, at least 1
            // pixel in from the end.
            int held = (holdProgress >> 16) * (cell * 12) / 100;
            if (held < 1) {
                held = 1;
            }
            paintMarker(g, held, 0xffffff, 1, 8);
        }
        if (showMarker) {
            paintMarker(g, markerOffset, 0xffef00, (state != 5 ? 1 : 2) + 1, 10);
        }
        if (state < 2) {
            g.setClip(0, 0, Game.screenWidth, barY);
            // This divides by targetPower, which init always sets to at least threshold, so the
            // division is never by zero.
            int units = terrain.aimLength / targetPower;
            Game.font.setPalette(0);
            Game.font.drawLine(g, (new StringBuffer()).append(units >> 1).append(" ").append(Game.getText(97)).toString(), ((Game.screenWidth - (cell * 12 + (cell * 2 - 1)) >> 1) + (cell * 12 >> 1)) - 1, (barY + textOffset) - 2, 33);
            Game.font.drawLine(g, (new StringBuffer()).append(units).append(" ").append(Game.getText(97)).toString(), Game.screenWidth - (cell * 12 + (cell * 2 - 1)) >> 1, (barY + textOffset) - 2, 33);
            // level follows the charging percentage but jumps to 13 above 10, which shifts the
            // pair of end labels vertically apart.
            if (level > 10) {
                level = 13;
            }
            Game.font.drawLine(g, (new StringBuffer()).append("0").append(" ").append(Game.getText(97)).toString(), (Game.screenWidth - (cell * 12 + (cell * 2 - 1)) >> 1) + cell * 12, ((barY + textOffset) + (13 - level)) - 2, 33);
            Game.font.drawLine(g, Game.getText(224), ((Game.screenWidth - (cell * 12 + (cell * 2 - 1)) >> 1) + cell * 12) + labelOffset, (barY + textOffset + level) - 2, 33);
            g.setClip(0, 0, Game.screenWidth, 220);
        }
        if (state == 2) {
            Game.font.setPalette(8);
            Game.font.drawLine(g, Game.getText(227), Game.screenWidth / 2, (barY + textOffset) - 2, 33);
        }
        if (state == 5) {
            Game.font.setPalette(8);
            Game.font.drawLine(g, Game.getText(228), Game.screenWidth / 2, (barY + textOffset) - 2, 33);
        } else if (hintOffset >= 0) {
            Game.font.setPalette(0);
            Game.font.drawLine(g, Game.getText(225), (Game.screenWidth - (cell * 12 + (cell * 2 - 1)) >> 1) + cell * 12, ((barY + textOffset) + hintOffset) - 2, 33);
        }
        // This label shows for a full-bar press and, during charging, when the marker is within
        // two velocity steps of the top.
        if ((state >= 2 && holdProgress >> 16 == 100) || (state == 1 && progress > 0x640000 - 2 * Math.abs(velocity))) {
            Game.font.setPalette(2);
            Game.font.drawLine(g, Game.getText(364), ((Game.screenWidth - (cell * 12 + (cell * 2 - 1)) >> 1 >> 1) + titleOffset), barY + 1, 17);
        }
    }

    final void paintHint(Graphics g, boolean large) {
        if ((terrain.flags & 0x100) == 0) {
            return;
        }
        if (state <= 2 && (state == 4 || state == 5)) {
            if (large) {
                Game.drawColoredText(g, 0xccff, 0, Game.getText(225), 174, 192, 24);
            } else {
                Game.drawColoredText(g, 0xccff, 0, Game.getText(225), 4, 108, 20);
            }
        }
        // Shows text 227 only while the locked power is still rising, in state 3.
        if (state == 3) {
            Game.drawColoredText(g, 0xffffff, 0, Game.getText(227), 88, 84, 17);
        }
    }

    private Terrain terrain;
    private int waitTicks;
    private boolean inLane;
    private boolean stopped;
    private int targetPower;
    /**
     * Fixed point with 1024 as one. init raises it above 1024 when the power is below threshold.
     */
    static int scale = 1024;
    static int threshold = 60;
    static boolean firePressed = false;
    static boolean visible = true;
    /**
     * Shared by every instance: 0 idle, 1 charging, 2 hit flash, 3 rising, 4 returning, 5 success
     * slide-out, 6 miss slide-out, 8 done.
     */
    static int state = 0;
    static int progress;
    static int velocity;
    static int accel;
    static int targetProgress;
    static int holdProgress;
    static int lastProgress;
    static int upperBound;
    static int lowerBound;
    public static int barY = 204;
    public static int flashTimer;
    public static int flashTicks;
    /**
     * step sets bit 1 on a lane hit and bit 2 on a successful return. A new press from idle clears
     * both.
     */
    static int flags;
    static int stepRate = 3;
    static int barColors[] = {
        0xfc0e04, 0xfc3504, 0xfd6904, 0xfea004, 0xfdd004, 0xfdee04, 0xf3f304, 0xdff404, 0xc7f504, 0xacf704, 0x91f804,
        0x79f904
    };
    static int rangeColors[] = {
        0xfc0e04, 0xf86e00, 0xf88f3c, 0xfed804, 0xe9fe04
    };
    static int panelHeight = 29;
    static int borderWidth = 3;
    static int barX;
    static int barWidth;
    static int barThickness = 8;
    static int lane = 37;
    static int slideY = 0;
    static int cell = 8;
    static int segments = 12;
    /**
     * A value of 2 widens the lane's lower width to 2 and its upper margin to 4; any other value
     * uses 1 and 2.
     */
    static int difficulty;
    static int textOffset = -1;
    static int titleOffset = 2;
    static int labelOffset = 0;

}
