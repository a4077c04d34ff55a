import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class Game implements Runnable {
	static String statusText;
	static boolean[] featureFlags = {false, false, false, false};
	static short[] counters = {2, 0, 0, 0};
	static Background background;
	static SpriteFont spriteSheet;
	static int nextState;
	static Unit player;
	static Unit activePlayer;
	private static Terrain world;
	static Graphics3D graphics3D;
	static boolean musicEnabled;
	static boolean sfxEnabled;
	static boolean autoPlay;
	static int difficulty2;
	static boolean[] unlocked;
	static boolean[] achievements;
	static byte menuPhase;
	static int subState;
	static String headerText;
	static String[] menuItems;
	static boolean[] menuEnabled;
	public static int itemCount;
	static Image backgroundImage;
	static int[] rowValues;
	public static boolean dirty;
	public static int resumeMode;
	public static int mode;
	public static int savedSfx;
	public static int savedRow;
	public static int lives;
	public static int energy;
	public static boolean paused2;
	public static int savedMusic;
	public static int ammo;
	public static int focusIndex;
	public static int health;
	public static ScoreRecord[] scoreRecords;
	public static int[][] savedPoints;
	public static int[] savedLevels;
	static int screenWidth;
	static int screenHeight;
	static SpriteFont font;
	static SpriteFont altFont;
	private static boolean menuScrolling;
	private static Matrix cameraTransform2;
	private static Matrix rotMatrix;
	private static Matrix cameraMatrix;
	static int tickCount;
	static int[][] costTable;
	static int[] gridRow;
	static int difficulty3;
	static int phase;
	static int keyPressed;
	static byte[] saveBuffer;
	private static int courseIndex;
	private static int[] slideOffsets;
	private static int animFrame;
	private static int subState3;
	static int menuTop3;
	static int lineHeight;
	static int columnCount;
	static char[] letterBuffer;
	static String initials;
	static int nameLength;
	static boolean nameConfirmed;
	static Player[] players;
	private static boolean initialized;
	private static String recordStoreName;
	static boolean musicOff;

	static final void syncSave(boolean writeMode) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordStoreName, true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			if (writeMode) {
				int i = 0;
				saveBuffer[0] = musicEnabled ? (byte) 1 : (byte) 0;
				saveBuffer[1] = sfxEnabled ? (byte) 1 : (byte) 0;
				// Stored inverted: 1 means music is not switched off, and the load side reads it
				// back the same way.
				saveBuffer[2] = musicOff ? (byte) 0 : (byte) 1;
				saveBuffer[3] = autoPlay ? (byte) 1 : (byte) 0;
				saveBuffer[4] = (byte) difficulty2;
				saveBuffer[5] = world != null && world.complete
						&& world.stage.ready ? (byte) 1 : (byte) 0;
				i = 6;
				for (int k = 0; k < 5; k++)
					saveBuffer[i++] = unlocked[k] ? (byte) 1 : (byte) 0;
				for (int k = 0; k < 3; k++)
					saveBuffer[i++] = achievements[k] ? (byte) 1 : (byte) 0;
				if (player != null) {
					saveBuffer[i++] = (byte) 1;
					// The name takes exactly eight bytes. Longer names are cut, shorter ones are
					// padded with zeros, and each char keeps only its low byte.
					char[] chars = player.getName().toCharArray();
					for (int k = 0; k < 8; k++) {
						if (k < chars.length)
							saveBuffer[i++] = (byte) chars[k];
						else
							saveBuffer[i++] = (byte) 0;
					}
					for (int k = 0; k < 4; k++)
						saveBuffer[i++] = (byte) player.params[k];
					for (int k = 0; k < 16; k++)
						saveBuffer[i++] = player.flags[k] ? (byte) 1 : (byte) 0;
					saveBuffer[i++] = (byte) player.points;
					saveBuffer[i++] = (byte) (player.points >> 8);
					saveBuffer[i++] = (byte) (player.points >> 16);
					saveBuffer[i++] = (byte) player.getAmmo();
					for (int k = 0; k < 9; k++) {
						saveBuffer[i++] = (byte) player.weights[k];
						saveBuffer[i++] = (byte) (player.weights[k] >> 8);
						// the last weight is stored with all four bytes
						if (k == 8) {
							saveBuffer[i++] = (byte) (player.weights[k] >> 16);
							saveBuffer[i++] = (byte) (player.weights[k] >> 24);
						}
					}
					for (int k = 0; k < 36; k++)
						saveBuffer[i++] = (byte) player.attackCounts[k];
					saveBuffer[i++] = (byte) player.kind;
					saveBuffer[i++] = (byte) player.level;
					saveBuffer[i++] = player.alive ? (byte) 1 : (byte) 0;
					saveBuffer[i++] = player.active ? (byte) 1 : (byte) 0;
					saveBuffer[i++] = player.ready ? (byte) 1 : (byte) 0;
					saveBuffer[i++] = player.frozen ? (byte) 1 : (byte) 0;
					saveBuffer[i++] = player.scoresDirty ? (byte) 1 : (byte) 0;
					saveBuffer[i++] = (byte) player.angle;
					saveBuffer[i++] = (byte) player.turn;
					saveBuffer[i++] = (byte) player.dir;
					saveBuffer[i++] = (byte) player.stance;
					saveBuffer[i++] = player.armed ? (byte) 1 : (byte) 0;
					saveBuffer[i++] = (byte) player.xpValue;
					saveBuffer[i++] = player.typed ? (byte) 1 : (byte) 0;
				} else {
					saveBuffer[i++] = (byte) 0;
					// keep the space of the player block so later fields stay at fixed offsets
					i += 104;
				}
				saveBuffer[i++] = dirty ? (byte) 1 : (byte) 0;
				if (dirty) {
					saveBuffer[i++] = (byte) resumeMode;
					saveBuffer[i++] = (byte) mode;
					saveBuffer[i++] = (byte) savedSfx;
					saveBuffer[i++] = (byte) savedRow;
					saveBuffer[i++] = (byte) lives;
					saveBuffer[i++] = (byte) ammo;
					saveBuffer[i++] = (byte) focusIndex;
					saveBuffer[i++] = (byte) health;
					saveBuffer[i++] = (byte) energy;
					saveBuffer[i++] = paused2 ? (byte) 1 : (byte) 0;
					saveBuffer[i++] = (byte) savedMusic;
					for (int k = 0; k < 2; k++) {
						saveBuffer[i++] = (byte) (scoreRecords[k].score & 0xff);
						saveBuffer[i++] = (byte) (scoreRecords[k].score >> 8);
						saveBuffer[i++] = (byte) (scoreRecords[k].time & 0xff);
						saveBuffer[i++] = (byte) (scoreRecords[k].time >> 8);
						saveBuffer[i++] = (byte) (scoreRecords[k].rank & 0xff);
						saveBuffer[i++] = (byte) (scoreRecords[k].rank >> 8);
						saveBuffer[i++] = (byte) savedLevels[k];
						for (int m = 0; m < 18; m++)
							saveBuffer[i++] = (byte) savedPoints[k][m];
					}
					// This tail is written only for mode 4, and the loader reads it only under the
					// same condition.
					if (mode == 4) {
						saveBuffer[i++] = (byte) difficulty3;
						for (int k = 0; k < 5; k++) {
							for (int m = 0; m < 18; m++)
								saveBuffer[i++] = (byte) costTable[k][m];
						}
						for (int k = 0; k < 5; k++)
							saveBuffer[i++] = (byte) gridRow[k];
					}
				}
				// The whole buffer is written every time, so its length fixes the record size.
				// Bytes past the last field keep whatever the buffer held before.
				if (enumeration.hasNextElement())
					store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
				else
					store.addRecord(saveBuffer, 0, saveBuffer.length);
			} else {
				try {
					// Only the first record is used. With no record, nextRecordId throws
					// InvalidRecordIDException and every field keeps its current value.
					byte[] buf = store.getRecord(enumeration.nextRecordId());
					int i = 0;
					musicEnabled = buf[i++] != 0;
					sfxEnabled = buf[i++] != 0;
					musicOff = buf[i++] == 0;
					autoPlay = buf[i++] != 0;
					difficulty2 = buf[i++];
					// Byte 5 is written from the world state but not restored here, so it is
					// stepped over to keep later offsets aligned.
					i++;
					for (int k = 0; k < 5; k++)
						unlocked[k] = buf[i++] != 0;
					for (int k = 0; k < 3; k++)
						achievements[k] = buf[i++] != 0;
					if (buf[i++] == 1) {
						String name = "";
						// Zero padding bytes are dropped, so a restored name has at most eight
						// characters.
						for (int k = 0; k < 8; k++) {
							char c;
							if ((c = (char) buf[i++]) != '\0')
								name = new StringBuffer().append(name).append(c).toString();
						}
						player = new Unit(true, name);
						for (int k = 0; k < 4; k++)
							player.params[k] = buf[i++];
						// Called after params are restored and before the remaining player fields
						// are read. This matches the order used when a new player is created.
						player.initScores();
						for (int k = 0; k < 16; k++)
							player.flags[k] = buf[i++] != 0;
						// Points use three little-endian unsigned bytes; for example 70000
						// (0x011170) is stored as 0x70, 0x11, 0x01. Anything above 16777215 loses
						// its high bits.
						player.points = buf[i++] & 0xff;
						player.points |= (buf[i++] & 0xff) << 8;
						player.points |= (buf[i++] & 0xff) << 16;
						player.setAmmo(buf[i++] & 0xff);
						for (int k = 0; k < 9; k++) {
							player.weights[k] = buf[i++] & 0xff;
							player.weights[k] |= (buf[i++] & 0xff) << 8;
							if (k == 8) {
								player.weights[k] |= (buf[i++] & 0xff) << 16;
								player.weights[k] |= (buf[i++] & 0xff) << 24;
							}
						}
						for (int k = 0; k < 36; k++)
							player.attackCounts[k] = buf[i++];
						player.kind = buf[i++];
						player.level = buf[i++];
						player.alive = buf[i++] == 1;
						player.active = buf[i++] == 1;
						player.ready = buf[i++] == 1;
						player.frozen = buf[i++] == 1;
						player.scoresDirty = buf[i++] == 1;
						player.angle = buf[i++];
						player.turn = buf[i++];
						player.dir = buf[i++];
						player.stance = buf[i++];
						player.armed = buf[i++] == 1;
						player.xpValue = buf[i++];
						player.typed = buf[i++] == 1;
					} else
						i += 104;
					dirty = buf[i++] == 1;
					if (dirty) {
						resumeMode = buf[i++];
						mode = buf[i++];
						savedSfx = buf[i++];
						savedRow = buf[i++];
						lives = buf[i++];
						ammo = buf[i++];
						focusIndex = buf[i++];
						health = buf[i++];
						energy = buf[i++];
						paused2 = buf[i++] == 1;
						savedMusic = buf[i++];
						for (int k = 0; k < 2; k++) {
							scoreRecords[k].score = buf[i++] & 0xff;
							// The 16-bit value is cast to short, so a stored 0xFFFF comes back as
							// -1.
							scoreRecords[k].score = (short) (scoreRecords[k].score | (buf[i++] & 0xff) << 8);
							scoreRecords[k].time = buf[i++] & 0xff;
							scoreRecords[k].time = (short) (scoreRecords[k].time | (buf[i++] & 0xff) << 8);
							scoreRecords[k].rank = buf[i++] & 0xff;
							scoreRecords[k].rank = (short) (scoreRecords[k].rank | (buf[i++] & 0xff) << 8);
							savedLevels[k] = buf[i++];
							for (int m = 0; m < 18; m++)
								savedPoints[k][m] = buf[i++];
						}
						// The mode 4 block exists only when the mode just read is 4, so mode must
						// stay ahead of it in the layout.
						if (mode == 4) {
							difficulty3 = buf[i++];
							for (int k = 0; k < 5; k++) {
								for (int m = 0; m < 18; m++)
									costTable[k][m] = buf[i++];
							}
							for (int k = 0; k < 5; k++)
								gridRow[k] = buf[i++];
						}
					}
				} catch (InvalidRecordIDException iridexception) {
					// Nothing was stored yet, so the enumeration is rewound and no field changes.
					enumeration.reset();
				}
			}
		} catch (Exception exception) {
			/* empty */
		}
		// Closing sits in its own try so it still runs when the save or load above failed.
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception exception) {
			/* empty */
		}
		System.gc();
	}

	/**
	 * Course and name screen. While subState3 is 0, one of three courses is picked; above 0, the
	 * name letters are edited.
	 */
	static final void drawNameEntry(Graphics graphics) {
		animFrame++;
		animFrame &= 3;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(backgroundImage, 0, 0, 20);
		fillScratchBuffer(graphics, 0, 0, screenWidth, 19, 2030043136);
		drawLabel(graphics, -10404, 0, getString(20), screenWidth >> 1, 1, 17);
		int lineY = 0;
		int rowTop = menuTop3;
		for (int row = 0; row < 3; row++) {
			int frameOffset = spriteSheet.frameStart[43 + row] << 2;
			int glyph = spriteSheet.frameInfo[frameOffset] & 0xff;
			int glyphW = spriteSheet.glyphWidth[glyph] & 0xff;
			lineY = rowTop + (spriteSheet.glyphHeight[glyph] & 0xff) + 1;
			if (row == courseIndex && subState3 == 0) {
				// The selected row slides right in steps of 7 while below 62, and the others slide
				// back while above 41. For example 41, 48, 55, 62 takes three frames.
				if (slideOffsets[row] < 62)
					slideOffsets[row] += 7;
				spriteSheet.drawSequence(graphics, 43 + row, slideOffsets[row] - glyphW, rowTop + 1, 0, 0, 0);
				graphics.setColor(-10404);
				graphics.drawLine(0, lineY, slideOffsets[row] - 1, lineY);
				spriteSheet.drawSequence(graphics, 42, slideOffsets[row], lineY, 3, 0, 0);
				fillScratchBuffer(graphics, 0, rowTop + 1, slideOffsets[row], menuTop3 + 1, 2030043136);
			} else {
				if (slideOffsets[row] > 41)
					slideOffsets[row] -= 7;
				spriteSheet.drawSequence(graphics, 43 + row, slideOffsets[row] - glyphW, rowTop + 1, 0, 0, 0);
				graphics.setColor(-10404);
				graphics.drawLine(0, lineY, slideOffsets[row] - 1, lineY);
				spriteSheet.drawSequence(graphics, 42, slideOffsets[row], lineY, 3, 0, 0);
				fillScratchBuffer(graphics, 0, rowTop + 1, slideOffsets[row], menuTop3 + 1, 2030043136);
			}
			rowTop += lineHeight;
		}
		if (subState3 == 0) {
			if ((keyPressed & 0x400) != 0) {
				courseIndex--;
				// The course index wraps within 0..2, and the shown model gets courseIndex + 1, so
				// 1..3.
				if (courseIndex < 0)
					courseIndex = 2;
				activePlayer.setAmmo(courseIndex + 1);
				activePlayer.loadAppearance();
				System.gc();
			} else if ((keyPressed & 0x10000) != 0) {
				courseIndex++;
				if (courseIndex >= 3)
					courseIndex = 0;
				activePlayer.setAmmo(courseIndex + 1);
				activePlayer.loadAppearance();
				System.gc();
			}
		} else if (keyPressed != 0)
			updateNameLetters();
		lineY += lineHeight / 4 + 3;
		if (subState3 > 0)
			fillScratchBuffer(graphics, 0, lineY, screenWidth, menuTop3, 1342177280);
		graphics.setColor(-10404);
		graphics.drawLine(1, lineY + 1, screenWidth, lineY + 1);
		spriteSheet.drawSequence(graphics, 42, 1, lineY + 1, 0, 0, 0);
		drawLabel(graphics, -10404, 0, new StringBuffer().append(getString(14)).append(difficulty2 == 1 ? " :" : ":").toString(), 12, lineY + lineHeight / 4 + 3, 20);
		StringBuffer stringbuffer = new StringBuffer(initials);
		// measureText reports through the static SpriteFont.textWidth, which is read on the next
		// line before any other measure.
		font.measureText(new StringBuffer().append(getString(14)).append(difficulty2 == 1 ? " :" : ":").toString());
		int textX = 12 + SpriteFont.textWidth + 3;
		int textY = lineY + lineHeight / 4 + 3;
		if (nameConfirmed || subState3 > 0)
			drawLabel(graphics, 16777215, 0, stringbuffer.toString(), textX, textY, 20);
		if (subState3 > 0) {
			int cursorX = textX;
			cursorX -= spriteSheet.frameInfo[(spriteSheet.frameStart[38] << 2) + 1];
			// The cursor sits under the last letter, so the width of all letters before it is
			// added to the start.
			if (initials.length() > 1) {
				String prefix = initials.substring(0, initials.length() - 1);
				font.measureText(prefix);
				cursorX += SpriteFont.textWidth;
			}
			spriteSheet.drawSequence(graphics,
					38,
					cursorX,
					textY - spriteSheet.frameInfo[(spriteSheet.frameStart[38] << 2) + 2] - columnCount,
					0,
					0,
					36);
			spriteSheet.drawSequence(graphics,
					40,
					cursorX,
					textY - spriteSheet.frameInfo[(spriteSheet.frameStart[40] << 2) + 2] + SpriteFont.textHeight * 3 / 2,
					0,
					0,
					20);
		}
		if (subState3 == 0)
			fillScratchBuffer(graphics, 0, 167, screenWidth, menuTop3, 1342177280);
		int sin = MathUtil.sin(1024);
		int cos = MathUtil.cos(1024);
		int offset = -50;
		int distance = 520;
		// Camera position in 12-bit fixed point: each sin or cos product is scaled back with >>
		// 12.
		int camX = (offset * sin + distance * cos) >> 12;
		int camY = (offset * cos - distance * sin) >> 12;
		offset = 68;
		// Translations are cleared so that only the two rotations are combined.
		cameraTransform2.m03 = 0;
		cameraTransform2.m13 = 0;
		cameraTransform2.m23 = 0;
		rotMatrix.m03 = 0;
		rotMatrix.m13 = 0;
		rotMatrix.m23 = 0;
		cameraTransform2.rotateYaw(-1024);
		rotMatrix.rotatePitch(-1024);
		cameraTransform2.multiply(rotMatrix);
		cameraMatrix.m00 = cameraTransform2.m00;
		cameraMatrix.m01 = cameraTransform2.m01;
		cameraMatrix.m02 = cameraTransform2.m02;
		// The translation is the rotated camera position negated, so the matrix maps the model
		// into camera space.
		cameraMatrix.m03 = -(
				(cameraTransform2.m00 * camX + cameraTransform2.m01 * camY + cameraTransform2.m02 * offset) >> 12);
		cameraMatrix.m10 = cameraTransform2.m10;
		cameraMatrix.m11 = cameraTransform2.m11;
		cameraMatrix.m12 = cameraTransform2.m12;
		cameraMatrix.m13 = -(
				(cameraTransform2.m10 * camX + cameraTransform2.m11 * camY + cameraTransform2.m12 * offset) >> 12);
		cameraMatrix.m20 = cameraTransform2.m20;
		cameraMatrix.m21 = cameraTransform2.m21;
		cameraMatrix.m22 = cameraTransform2.m22;
		cameraMatrix.m23 = -(
				(cameraTransform2.m20 * camX + cameraTransform2.m21 * camY + cameraTransform2.m22 * offset) >> 12);
		graphics3D.bindTarget(graphics);
		setClipDistance(300);
		// Colour clearing is off so the 2D background already drawn stays behind the model.
		background.setColorClearEnable(false);
		graphics3D.clear(background);
		activePlayer.render(cameraMatrix);
		graphics3D.releaseTarget();
		activePlayer.setVisible(true);
		if (subState3 == 0)
			drawFooter(graphics, getString(90), getString(88));
		else
			drawFooter(graphics, nameLength < 3 ? null : getString(90), getString(88));
		// Back while editing letters returns to course selection. Otherwise the session is reset
		// and the screen is left.
		if ((keyPressed & 0x1400000) != 0) {
			if (subState3 > 0)
				subState3 = 0;
			else {
				resetSession();
				activePlayer.setAmmo(8);
				activePlayer.loadAppearance();
				System.gc();
				phase = 0;
			}
		}
		if (subState3 == 0) {
			if ((keyPressed & 0x202000) != 0)
				subState3 = 1;
		} else if ((keyPressed & 0x200000) != 0 && nameLength >= 3) {
			phase = 0;
			nextState = 27;
		}
	}

	/**
	 * Applies one key press to letterBuffer and rebuilds initials with the first letter upper case
	 * and the rest lower case.
	 */
	private static final void updateNameLetters() {
		initials = "";
		for (int i = 0; i < nameLength; i++)
			initials = new StringBuffer().append(initials).append(i > 0 ? Character.toLowerCase(letterBuffer[i])
					: Character.toUpperCase(letterBuffer[i])).toString();
		if ((keyPressed & 0x801000) != 0) {
			// Deleting never goes below one letter, so nameLength - 1 below always indexes an
			// existing letter.
			if (nameLength > 1)
				nameLength--;
		} else if ((keyPressed & 0x4000) != 0) {
			nameConfirmed = true;
			// A new letter starts as 'A', up to eight letters.
			if (nameLength < 8)
				letterBuffer[nameLength++] = 'A';
		} else if ((keyPressed & 0x400) != 0) {
			nameConfirmed = true;
			char c = (char) (letterBuffer[nameLength - 1] - 1);
			// Letters cycle over ' '..'Z' with '=' skipped. For example, stepping down from ' '
			// wraps to 'Z'.
			if (c < ' ')
				c = 'Z';
			if (c == '=')
				c = '<';
			letterBuffer[nameLength - 1] = c;
		} else if ((keyPressed & 0x10000) != 0) {
			nameConfirmed = true;
			char c = (char) (letterBuffer[nameLength - 1] + 1);
			if (c > 'Z')
				c = ' ';
			if (c == '=')
				c = '>';
			letterBuffer[nameLength - 1] = c;
		}
		initials = "";
		for (int i = 0; i < nameLength; i++)
			initials = new StringBuffer().append(initials).append(i > 0 ? Character.toLowerCase(letterBuffer[i])
					: Character.toUpperCase(letterBuffer[i])).toString();
	}

	/**
	 * Confirmation after name entry. Back returns to letter editing in state 26; confirm builds
	 * the player from initials with params zeroed and goes to state 18.
	 */
	static final void drawTitleMenu(Graphics graphics) {
		if (phase == 1) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(backgroundImage, 0, 0, 20);
			for (int i = 0; i < 5; i++)
				drawLabel(graphics, 16777215, 0, getString(23 + i), screenWidth >> 1, 35 + i * 15, 17);
			drawFooter(graphics, getString(85), getString(86));
		}
		if ((keyPressed & 0x1400000) != 0) {
			phase = 0;
			subState3 = 1;
			nextState = 26;
		} else if ((keyPressed & 0x200000) != 0) {
			player = new Unit(true, initials);
			player.setAmmo(courseIndex + 1);
			for (int i = 0; i < 4; i++)
				player.params[i] = 0;
			player.initScores();
			phase = 0;
			nextState = 18;
			activePlayer.setAmmo(8);
			activePlayer.loadAppearance();
			System.gc();
		}
	}

	static final void loadMusic(int i) {
		if (i < 0 || i > 5)
			return;
		if (players == null)
			players = new Player[5];
		loadMusicFolder("/musics", true);
		byte[] musicData = readMusicData(i, false);
		// The music data is read before the current music is released.
		releaseMusic();
		try {
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(musicData);
			players[i] = Manager.createPlayer(bytearrayinputstream, "audio/midi");
			players[i].realize();
		} catch (Exception exception) {
			/* empty */
		}
		System.gc();
	}

	static final void runSetupScreen(Graphics graphics) {
		try {
			if (phase == 1) {
				menuScrolling = false;
				initialized = false;
				menuPhase = 0;
				subState = 0;
				itemCount = 7;
				headerText = getString(59);
				for (int i = 0; i < 7; i++) {
					menuItems[i] = getString(60 + i);
					menuEnabled[i] = true;
				}
				drawMenuItems(graphics, itemCount);
			}
		} catch (Exception exception) {
			/* empty */
		}
		try {
			if ((keyPressed & 0x202000) != 0) {
				playMusic(0, 1, 100, 1);
				// The highlighted menu row becomes difficulty2.
				difficulty2 = subState;
				loadLevelData();
				// The chosen difficulty is saved right away, before leaving the screen.
				syncSave(true);
				phase = 0;
				nextState = 8;
			} else {
				updateMenu(graphics, itemCount);
				drawFooter(graphics, getString(90), null);
			}
		} catch (Exception exception) {
			/* empty */
		}
	}
}
