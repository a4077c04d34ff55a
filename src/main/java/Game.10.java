import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

final class Game implements Runnable 
{
	static short[] versionNumbers = { 2, 0, 0, 0 };
	static String[] deviceModels = { "6234#", "E50##", "N70##", "N72##", "N90##", "N93##" };
	static int topBarHeight;
	static int bannerHeight;
	static int statusBarY;
	static int pendingScreen2;
	static int nextState;
	static boolean paused;
	static int counter;
	static Unit activePlayer;
	private static Terrain world;
	static long lastTime;
	static Transform transform;
	static boolean musicEnabled;
	static boolean sfxEnabled;
	static int subState;
	static byte defaultIndex;
	public static int count;
	public static int[] values;
	static int bonusLevel;
	static int screenWidth;
	static int screenHeight;
	static int keyLayout;
	static String platformName;
	static float scaleX;
	static float scaleY;
	static float offsetX;
	static float offsetY;
	static int splashImageSize;
	static int uiStyleB;
	static SpriteFont font;
	static SpriteFont[] cursorSprites;
	static int rowHeight2;
	static int barHeight3;
	static int cursorOffset;
	public static int headerY;
	public static int buttonSpacing;
	public static int rowPadding;
	public static int labelPadding;
	public static int marginY;
	public static int menuTop2;
	public static int labelOffset;
	static int bannerOffset;
	static int bannerTop;
	public static int bottomMargin;
	public static int hintY;
	public static int footerY;
	public static int gap;
	static int listStartY;
	static int rowHeight;
	static String text;
	static int frameDelay;
	static int cornerRadius;
	static int barHeight2;
	static int columnGap;
	static int rowSize;
	static int cursor;
	static int lineGap;
	static int barLeft;
	static int textTop;
	static int bottomY;
	static int titleY;
	static int subtitleY;
	static int maxLines;
	static int phase;
	static Image offscreenBuffer;
	static Graphics offscreenGraphics;
	static int keySeq;
	static int footerOffset;
	static int menuTop3;
	static int lineHeight;
	static int columnCount;
	static Player[] musicPlayers;
	static Player[] players;
	static Player currentPlayer;
	static int[] buffer;
	static int currentPage;
	static int selectedRow;
	static SpriteFont cornerSprite;
	static SpriteFont[] spriteSheets;
	static String[][] linkTable;
	static boolean hasSavedGame;
	static String[] pageTitles;
	static String[] itemLabels;
	static int[] rowOrder;
	static int rowCountNow;
	static int listTop;
	static SpriteFont textFont;
	static int barHeight;
	static int barPadding;
	static int subState2;
	static boolean showArrows;
	static int frameTick;
	static boolean fullscreenMode;
	static boolean offscreenReady;
	static final int[] musicTypes;
	static int currentSound;
	static int pendingScreen;
	static int stopDelay;
	static int lastMode;
	static int panelY;

	final static void updateAndRender( Graphics g ) {
		if ( nextState == 41 ) {
			// In state 41 a confirm key always returns, even when the link is null. A non-null
			// link blanks the screen, requests the link, saves and ends the MIDlet.
			if ( ( keySeq & 0x202000 ) != 0 ) {
				if ( linkTable[currentPage][rowOrder[selectedRow]] != null ) {
					g.setColor( 0 );
					g.setClip( 0, 0, screenWidth, screenHeight );
					g.fillRect( 0, 0, screenWidth, screenHeight );

					try {
						((MIDlet) GloftPG073D.instance).platformRequest( linkTable[currentPage][rowOrder[selectedRow]] );
					}
					catch ( Exception e ) {
					}
					syncSave( true );
					GloftPG073D.instance.destroyApp( true );
				}
				return;
			}
			if ( ( keySeq & 0x1400000 ) != 0 ) {
				// The back key returns to the state that was saved when the box opened.
				nextState = pendingScreen2;
			}
		}
		else {
			// The confirm key does not open the link. It saves the current state in pendingScreen2
			// and switches to state 41, which draws a confirmation box.
			if ( ( keySeq & 0x202000 ) != 0 && linkTable[currentPage][rowOrder[selectedRow]] != null ) {
				pendingScreen2 = nextState;
				nextState = 41;
			}
			else {
				if ( ( keySeq & 0x1400000 ) != 0 ) {
					textFont.setSpacing( 4 );

					// Going back frees the world and the player texture and resets the screen. It
					// returns before drawScreen, so no frame of this page is drawn.
					releaseResources();
					phase = 0;
					resetScreen();
					return;
				}
				if ( ( keySeq & 0x1004 ) != 0 ) {
					// Adding 7 before the modulo keeps the result non-negative, so page 0 steps
					// back to 6. The loop skips pages whose linkTable row is null, so at least one
					// row must be non-null or it never ends.
					do {
						currentPage = ( currentPage + 7 - 1 ) % 7;
					}
					while ( linkTable[currentPage] == null );

					updatePage();
				}
				else if ( ( keySeq & 0x4008 ) != 0 ) {
					do {
						currentPage = ( currentPage + 1 ) % 7;
					}
					while ( linkTable[currentPage] == null );

					updatePage();
				}
			}

			// Mask 0x18 holds bits 3 and 4, so only pages 3 and 4 have a movable row selection.
			if ( ( ( 1 << currentPage ) & 0x18 ) != 0 ) {
				if ( ( keySeq & 65538 ) != 0 ) {
					// rowCountNow must be above zero, or the modulo throws ArithmeticException.
					selectedRow = ( selectedRow + 1 ) % rowCountNow;
				}
				else if ( ( keySeq & 1025 ) != 0 ) {
					// Adding rowCountNow avoids a negative remainder. With 3 rows, row 0 moves to
					// (0 + 3 - 1) % 3 = 2.
					selectedRow = ( selectedRow + rowCountNow - 1 ) % rowCountNow;
				}
			}

		}

		drawScreen( g );
	}

	static final void drawGradient( Graphics g, int col1, int col2 ) {
		// A screen shorter than 2 pixels makes this 0, and the blend below then divides by zero.
		int stripHeight = screenHeight / 2;
		int topR = ( col1 & 0xff0000 ) >> 16;
		int topG = ( col1 & 0xff00 ) >> 8;
		int topB = ( col1 & 0xff ) >> 0;
		int botR = ( col2 & 0xff0000 ) >> 16;
		int botG = ( col2 & 0xff00 ) >> 8;
		int botB = ( col2 & 0xff ) >> 0;

		// Draw two gradient bands (top-down and bottom-up) for a mirrored effect
		for ( int r = 0; r < stripHeight + 1; r++ ) {
			// Java's + binds tighter than <<, so each channel is blended before it is shifted. At
			// r = 0 the colour is col2 and at r = stripHeight it is col1. With screenHeight 320, r
			// = 80 is an even mix. The weights add to at most 1, so each channel stays within
			// 0..255.
			g.setColor(
					( topR * r / stripHeight + botR * ( stripHeight - r ) / stripHeight << 16 ) |
							( topG * r / stripHeight + botG * ( stripHeight - r ) / stripHeight << 8 ) |
							( topB * r / stripHeight + botB * ( stripHeight - r ) / stripHeight << 0 ) );
			g.drawLine( 0, r, screenWidth, r );
			g.drawLine( 0, screenHeight - r, screenWidth, screenHeight - r );
		}
	}

	final static void drawScreen( Graphics g ) {
		textFont.setPalette( 0 );

		if ( currentPage == 5 ) {
			drawGradient( g, 41640, 8483 );
		}
		else {
			drawGradient( g, 255, 0 );
		}

		// Page title
		if ( ( ( 1 << currentPage ) & 0x58 ) != 0 ) {
			textFont.setPalette( 2 );
			// The title sits at y = 75 on screens wider than 176 and at y = 50 otherwise.
			textFont.drawLine( g, pageTitles[currentPage], screenWidth / 2, 30 + ( ( screenWidth > 176 ) ? 45 : 20 ), 17 );
			textFont.setPalette( 0 );
		}

		// Page content
		switch ( currentPage ) {
			case 0:
			case 1:
			case 2:
				// (screenWidth - 156) / 2 + 78 always equals screenWidth / 2 for widths of 156 or
				// more.
				spriteSheets[currentPage].drawSequence( g, 0, ( screenWidth - 156 ) / 2 + 78, ( panelY >> 1 ) + ( ( screenWidth == 176 ) ? 4 : 0 ), 0, 0, 0 );
				if ( pageTitles[currentPage] != null )
					textFont.drawString( g, pageTitles[currentPage], screenWidth >> 1, ( panelY + screenHeight - 1 ) / 2 - 12, 3 );

				break;
			case 3:
			case 4:
				cursorSprites[0].drawSequence( g, 0, screenWidth / 2, 30, 0, 0, 17 );

				// Page 3 shows items 0..3 and page 4 shows items 4..7. The highlighted item is 3
				// on page 3 and 7 on page 4.
				int index = ( currentPage - 3 ) * 4;
				int y = listTop + 0;
				textFont.setSpacing( 4 );
				// Rows are 40 pixels apart, the same step the selection rectangle uses.
				for ( int i = 0; i < rowCountNow; i++, y += 40 ) {
					spriteSheets[currentPage].drawSequence( g, index + rowOrder[i], 38, y, 0, 0, 0 );
					// The last entry of the page's group gets the highlight palette
					textFont.setPalette( ( index + rowOrder[i] == ( ( currentPage - 2 ) * 4 ) - 1 ) ? 2 : 0 );

					textFont.drawString( g, itemLabels[index + rowOrder[i]], 52, y + 0, 6 );
				}
				textFont.resetSpacing();
				break;

			case 5:
				spriteSheets[currentPage].drawSequence( g, 0, screenWidth / 2, 20 + 20, 0, 0, 3 );
				int w = screenWidth - 48;
				short[] breaks = textFont.layoutText( getText( 400 ), w );

				textFont.drawLayout( g, getText( 400 ), breaks, screenWidth / 2, screenHeight / 2 + 0, 0, -1, 3 );
				break;

			case 6:
				// With a saved game, this page paints over the gradient with solid black.
				if ( hasSavedGame ) {
					int headerHeight = 15;
					g.setColor( 0 );
					g.setClip( 0, 0, screenWidth, screenHeight );
					g.fillRect( 0, 0, screenWidth, screenHeight );

					spriteSheets[5].drawSequence( g, 1, screenWidth >> 1, headerHeight, 0, 0, 0 );

					drawCenteredText( g, 0xffffff, 0, getText( 404 ), 27, 60, 20 );

					spriteSheets[5].drawSequence( g, 0, screenWidth * 3 / 5, screenHeight * 3 / 5, 0, 0, 0 );

					break;
				}

				cursorSprites[0].drawSequence( g, 0, screenWidth / 2, 20, 0, 0, 17 );

				w = screenWidth - 48;

				breaks = textFont.layoutText( getText( 401 ), w );

				textFont.drawLayout( g, getText( 401 ), breaks, screenWidth / 2, screenHeight / 2 + 0, 0, -1, 3 );
				break;
		}

		if ( showArrows ) {
			// The arrows cycle through 5 animation frames, one per drawn frame.
			cornerSprite.drawSequenceFrame( g, 0, frameTick % 5, 0, screenHeight / 2, 0, 0, 0 );
			cornerSprite.drawSequenceFrame( g, 1, frameTick % 5, screenWidth, screenHeight / 2, 0, 0, 0 );
		}

		// Current selection
		if ( ( ( 1 << currentPage ) & 0x18 ) != 0 ) {
			int rectY = listTop - 20 + 40 * selectedRow + 0;
			g.setColor( 0x00ff0000 );
			g.drawRect( 27, rectY - 1, screenWidth - 50 - 4, 40 + ( ( screenWidth < 176 ) ? 1 : 2 ) );
		}

		if ( nextState == 41 ) {
			int tileH, tileW;
			int startY, endY;

			g.setColor( 255, 255, 255 );
			// The box covers the middle half of the screen. At height 320 it runs from y = 80 to y
			// = 240, and the clip trims the last row of tiles.
			g.setClip( 0, screenHeight >> 2, screenWidth, screenHeight >> 1 );

			tileH = Terrain.iconImage.getHeight();
			tileW = Terrain.iconImage.getWidth();

			startY = screenHeight >> 2;
			endY = ( screenHeight * 3 ) / 4;

			// Tiled background
			for ( int rr = startY; rr < endY; rr += tileH ) {
				for ( int ll = 0; ll < screenWidth; ll += tileW )
					g.drawRegion( Terrain.iconImage, 0, 0, tileW, tileH, 0, ll, rr, 0 );
			}

			g.drawRect( 0, screenHeight >> 2, screenWidth - 1, ( screenHeight >> 1 ) - 1 );

			drawCenteredText( g, 0xe78613, 0, getText( 405 ), screenWidth >> 1, screenHeight >> 1, 3 );

			// The full clip is restored so the footer is not cut to the box.
			g.setClip( 0, 0, screenWidth, screenHeight );
		}
		else if ( ( frameTick % 8 < 4 ) && linkTable[currentPage][rowOrder[rowOrder[selectedRow]]] != null ) {
			switch ( currentPage ) {
				case 0:
				case 1:
				case 2: {
					String str = getText( 403 );
					textFont.measureText( str );

					int width = ( SpriteFont.textWidth + 3 * textFont.glyphWidth[0] ) & 255;
					int height = ( SpriteFont.textHeight + 1 * textFont.glyphHeight[0] ) & 255;

					g.setColor( 0xff0000 );
					g.fillRect( ( screenWidth - width ) / 2, ( screenHeight - height ) / 2, width, height );

					textFont.drawString( g, str, screenWidth / 2, screenHeight / 2 - 1 + 0, 3 );
					break;
				}
				case 5:
				case 6: {
					String str = getText( 402 );
					textFont.measureText( str );

					int width = ( SpriteFont.textWidth + 2 * textFont.glyphWidth[0] ) & 255;
					int height = ( SpriteFont.textHeight + 1 * textFont.glyphHeight[0] ) & 255;
					int yOfsetD = hasSavedGame ? screenHeight * 3 / 8 + 3 : screenHeight >> 2;

					g.setColor( 0xff0000 );
					g.fillRect( ( screenWidth - width ) / 2, ( screenHeight - height ) / 2 + yOfsetD, width, height );

					textFont.drawString( g, str, screenWidth / 2, screenHeight / 2 + yOfsetD + 0, 3 );
					break;
				}
			}
		}

		if ( linkTable[currentPage][rowOrder[selectedRow]] != null )
			drawFooter( g, getText( 90 ), getText( 88 ) );
		else
			drawFooter( g, null, getText( 88 ) );
		// frameTick advances once per drawn frame and drives both the blink and the arrow
		// animation.
		frameTick++;

	}

	final static void releaseResources() {
		// The sound plays before the world is released.
		playSound( 2, 1, 100 );
		nextState = 6;
		activePlayer.texture = null;
		if ( world != null )
			world.release();
		world = null;
		// Dropping the world reference first lets the collector reclaim it.
		System.gc();
	}

	final static void stopMusic() {
		if ( Game.currentPlayer != null )
			try {
				if ( currentPlayer.getState() == Player.STARTED ) {
					currentPlayer.stop();
				}
				currentPlayer = null;
			}
			catch ( Exception e ) {
				e.printStackTrace();
			}
		stopDelay = 0;
		// -1 marks no mode, no pending screen and no current sound.
		lastMode = -1;
		pendingScreen = -1;
		currentSound = -1;
	}

	/**
     * Stores the new screen size; a 320x240 screen turns on
     * full-screen mode and pauses and resumes the game.
     */
    public final void setSize( int newWidth, int newHeight ) {
		fullscreenMode = false;
		
		if((newWidth == 320) && (newHeight == 240) ){
			fullscreenMode = true;
			// pauseGame and onResume run before the new size is stored, so they still see the old
			// screenWidth and screenHeight.
			pauseGame();
			onResume();
		}

		screenWidth = newWidth;
    	screenHeight = newHeight;
    }

    
	final static void applyLayout() {
		switch ( screenWidth ) {

			case 176:
			case 208:
				splashImageSize = 4;
				uiStyleB = 5;

				if ( screenHeight == 220 ) {
					offsetX = 0;
					offsetY = 0;

					offscreenReady = true;
					// An offscreen buffer is made only for 176 or 208 wide screens that are
					// exactly 220 high.
					offscreenBuffer = Image.createImage( screenWidth, screenHeight );
					offscreenGraphics = offscreenBuffer.getGraphics();
				}
				else {
					offsetX = 1;
					// This is the height ratio to a 220-pixel layout. A height of 208 gives about
					// 0.945.
					offsetY = screenHeight / 220f;
				}
				break;

			case 128:
				if ( screenHeight == 128 ) {
					uiStyleB = 1;
					splashImageSize = 0;

					offsetX = 0;
					offsetY = 0;
				}
				else {
					uiStyleB = 3;
					splashImageSize = 2;

					if ( screenHeight == 160 ) {
						offsetX = 0;
						offsetY = 0;
					}
					else {
						offsetX = 1;
						offsetY = screenHeight / 160f;
					}
				}
				break;

			case 240:
				splashImageSize = 6;
				uiStyleB = 7;
				offsetX = 0;
				offsetY = 0;

				if ( screenHeight == 294 ) {
					splashImageSize = 8;
					uiStyleB = 9;
				}
				else if ( screenHeight == 320 ) {
				}
				else {
					offsetX = 1;
					offsetY = screenHeight / 320f;
				}
				break;

			case 352:
				splashImageSize = 6;
				uiStyleB = 7;

				{
					offsetX = ( screenWidth ) / 240f;
					offsetY = screenHeight / 320f;
				}
				break;

			default:
				splashImageSize = 6;
				uiStyleB = 7;
				offsetX = ( screenWidth ) / 240f;
				offsetY = screenHeight / 320f;
		}

		topBarHeight = ( int )( 140 * scaleX );

		bannerHeight = ( int )( 171 * scaleX );
		statusBarY = ( int )( 185 * scaleY );

		bottomMargin = 11;
		headerY = 21;
		buttonSpacing = 53;
		rowPadding = 20;
		labelPadding = 17;
		marginY = 38;

		menuTop2 = 100;
		labelOffset = 0;
		hintY = 60;

		footerY = 27;
		gap = 8;


		if ( screenWidth == 128 ) {
			TimingBar.stepRate = 2;
			columnCount = 5;
			subState2 = 0;
			barHeight3 = 10;
			Terrain.hitLimit = 10;

			Terrain.timeLimit = 10;
			TimingBar.cell = 6;
			Terrain.scoreLimit = 49;
			Terrain.gravity = -3;

			lineGap = 2;
			barHeight2 = 14;
			cornerRadius = 7;
			rowSize = 7;

			TimingBar.panelHeight = 26;
			TimingBar.borderWidth = 2;

			bottomMargin = 11;
			menuTop2 = 65;
			hintY = 40;
			frameDelay = 5;

			TimingBar.titleOffset = -2;
			Terrain.cameraHeight = 50;
			cursor = 3;

			if ( screenHeight <= 128 ) {
				menuTop3 = 15;
				lineHeight = 27;

				headerY = 15;
				buttonSpacing = 34;
				rowPadding = 11;
				labelPadding = 10;
				marginY = 25;

				footerY = 20;
				gap = 3;

				panelY = 110;

				bannerOffset = 21;

				columnGap = 10;
			}
			else {
				menuTop3 = 20;
				lineHeight = 33;

				headerY = 17;
				buttonSpacing = 40;
				rowPadding = 15;
				labelPadding = 12;
				marginY = 29;

				footerY = 24;
				gap = 5;

				bannerOffset = 21;

				panelY = 130;
				columnGap = 20;
			}
			bottomMargin = 10;

			// At height 160, rowHeight = 7 + 32 / 8 = 11 and maxLines below = 4 + 32 / 13 = 6.
			rowHeight = 7 + ( screenHeight - 128 ) / 8;
			Terrain.treeHeight = 32 + ( screenHeight - 128 ) / 3;

			Terrain.horizonY = 70 + ( screenHeight - 128 );
			Terrain.mountainHeight = 55 + ( screenHeight - 128 );
			Terrain.fogStart = 60 + ( screenHeight - 128 );
			Terrain.fogEnd = 60 + ( screenHeight - 128 );
			Terrain.skyHeight = 60 + ( screenHeight - 128 );

			titleY = 5;
			subtitleY = 17;
			textTop = 32;
			bottomY = 48 + ( screenHeight - 128 );

			maxLines = 4 + ( screenHeight - 128 ) / 13;
			bonusLevel = 0;

			barHeight = 22;

			barPadding = 1;

			footerOffset = 2;
		}
		else if ( screenWidth >= 240 ) {
			columnCount = 8;
			TimingBar.stepRate = 4;
			subState2 = 14;
			barHeight3 = 16;
			TimingBar.cell = 10;

			Terrain.scoreLimit = 95;
			Terrain.gravity = -7;
			cornerRadius = 12;

			barLeft = 10;

			if ( screenHeight == 240 ) {
				barHeight2 = 20;
				lineGap = 2;
				rowSize = 16;
			}
			else {
				barHeight2 = 28;
				lineGap = 7;
				rowSize = 18;
			}

			TimingBar.panelHeight = 32;
			TimingBar.borderWidth = 4;

			// At height 320, menuTop3 = 20 + 80 * 3 / 8 = 50 and lineHeight = 55 + 80 / 16 = 60.
			menuTop3 = 20 + ( ( screenHeight - 240 ) * 3 ) / 8;
			lineHeight = 55 + ( screenHeight - 240 ) / 16;

			bannerOffset = 35;
			listStartY = 50;
			// Integer division truncates toward zero. At height 320 this gives 22 + 26 / 8 = 25.
			// At height 240 it gives 22 + (-54 / 8) = 22 - 6 = 16.
			rowHeight = 22 + ( ( screenHeight - 294 ) / 8 );
			Terrain.mountainHeight = 190 + ( screenHeight - 294 );
			Terrain.fogEnd = 180 + ( screenHeight - 294 );
			panelY = 270;
			subtitleY = 35;
			textTop = 55;
			bottomY = 160 + ( screenHeight - 294 );
			cursorOffset = -3;
			maxLines = 12 + ( screenHeight - 294 ) / 14;
			bonusLevel = 2;


			menuTop2 = 130;

			bannerTop = -2;
			labelOffset = -2;

			TimingBar.labelOffset = 5;
		}
		else if ( screenWidth == 176 || screenWidth == 208 ) {
			Terrain.mountainHeight = 129 + ( screenHeight - 205 );
			Terrain.horizonY = 136 + ( screenHeight - 205 );
			Terrain.scoreLimit = 69;
			Terrain.gravity = -5;

			Terrain.treeHeight = 50 + ( ( screenHeight - 196 ) * 2 ) / 3;
			// These add to the values already held instead of setting them, so each call of
			// applyLayout shifts them again.
			bottomY += screenHeight - 196;

			maxLines += ( screenHeight - 196 ) / 13;
			TimingBar.textOffset = -2;
		}



		// This scales the current value in place. For example, 20 at a height of 220 becomes 22.
		rowHeight2 = ( rowHeight2 * screenHeight ) / 200;



		// PHONE SPECIFIC FIXES

		platformName = System.getProperty( "microedition.platform" );
		// startsWith is case-sensitive. A null property leaves keyLayout unchanged. A "j2me"
		// prefix changes it only at 240x294, and any other prefix gives 4.
		if ( platformName != null ) {
			if ( platformName.startsWith( "nokia" ) )
				keyLayout = 1;
			else if ( platformName.startsWith( "sony" ) )
				keyLayout = 2;
			else if ( platformName.startsWith( "j2me" ) ) {
				if ( screenWidth == 240 && screenHeight == 294 )
					keyLayout = 5;
			}
			else
				keyLayout = 4;
		}
	}

	static final void loadSounds() {

		openFolder( "/sounds", true );

		// If any player fails to be created or realized, the remaining players are skipped. The
		// data entries after the catch are still read.
		try {
			if ( musicPlayers == null )
				musicPlayers = new Player[16];

			ByteArrayInputStream is = null;

			int i;
			for ( i = 0; i < 16; i++ ) {
				is = new ByteArrayInputStream( readEntry( i, false ) );
				// musicTypes picks the decoder for each entry: 1 is WAV, 2 is AMR, and anything
				// else is MIDI.
				switch ( musicTypes[i] ) {
					case 1:
						musicPlayers[i] = Manager.createPlayer( is, "audio/x-wav" );
						break;
					case 2:
						musicPlayers[i] = Manager.createPlayer( is, "audio/amr" );
						break;
					default:
						musicPlayers[i] = Manager.createPlayer( is, "audio/midi" );
				}
				musicPlayers[i].realize();
			}
			// Only the last stream is closed here.
			if ( is != null )
				is.close();
		}
		catch ( Exception e ) {
		}

		Terrain.terrainData = readEntry( 16, false );
		Shot.shotDataD = readEntry( 17, false );
		Shot.shotDataA = readEntry( 18, false );
		Shot.shotDataC = readEntry( 19, false );
		Shot.shotDataB = readEntry( 20, false );
		Unit.pieceCosts = readEntry( 21, false );
		Unit.pieceFlags = readEntry( 22, false );

		byte[] data = readEntry( 23, false );
		int p = 0;

		Unit.pieceStrength = new short[90];
		for ( int i = 0; i < 90; i++ ) {
			// Entry 23 holds 90 strengths and then 90 ranges, each two bytes with the low byte
			// first, so it needs at least 360 bytes. Bytes 0x2C, 0x01 give 300. Values of 32768 or
			// more turn negative in the short cast.
			Unit.pieceStrength[i] = ( short )( ( data[p] & 255 ) + ( ( data[p + 1] & 255 ) << 8 ) );
			p += 2;
		}

		Unit.pieceRange = new short[90];
		for ( int i = 0; i < 90; i++ ) {
			Unit.pieceRange[i] = ( short )( ( data[p] & 255 ) + ( ( data[p + 1] & 255 ) << 8 ) );
			p += 2;
		}

		System.gc();

		loadTables();
	}

	final static void clearPendingSound() {
		pendingScreen = -1;
		if ( sfxEnabled && currentSound >= 0 && ( players == null || players[currentSound] == null ) ) {
		}


	}

	final static void playSound( int musicIdx, int repeats, int volume ) {
		// Only indices 0..4 are valid sound effects.
		if ( !sfxEnabled || musicIdx < 0 || musicIdx >= 5 )
			return;
		
		// While sound 2 is playing, no other sound may cut it off.
		if ( currentSound == 2 && currentPlayer != null && currentPlayer.getState() == Player.STARTED )
			return;

		if ( players == null || players[musicIdx] == null )
			loadMusic( musicIdx );
		try {
			if ( currentPlayer != null && currentPlayer.getState() == Player.STARTED ) {
				currentPlayer.stop();
				currentPlayer.setMediaTime( 0L );
			}

			currentPlayer = players[musicIdx];

			if ( currentPlayer != null ) {
				( ( VolumeControl )( ( Controllable )currentPlayer ).getControl( "VolumeControl" ) ).setLevel( 50 );
				currentPlayer.setLoopCount( repeats );
				currentPlayer.start();
				// currentSound is set only after start returns without throwing.
				currentSound = musicIdx;
			}
		}
		catch ( Exception e ) {
		}
	}

	static final void playMusic( int index, int x, int y, int unused ) {
		if ( !musicEnabled || index < 0 || index >= 16 || musicPlayers[index] == null )
			return;

		// State 14 starts music even over sound 2. In other states, sound 2 blocks music while it
		// plays.
		if ( nextState == 14 || currentSound != 2 || currentPlayer == null || currentPlayer.getState() != Player.STARTED ) {
			try {
				if ( currentPlayer != null && currentPlayer.getState() == Player.STARTED ) {
					currentPlayer.stop();
					currentPlayer.setMediaTime( 0L );
				}

				currentPlayer = musicPlayers[index];
				if ( currentPlayer != null ) {
					currentPlayer.setLoopCount( x );
					( ( VolumeControl )( ( Controllable )currentPlayer ).getControl( "VolumeControl" ) ).setLevel( 50 );
					currentPlayer.start();
				}
			}
			catch ( Exception e ) {
			}

			// This is cleared even if starting the player threw.
			currentSound = -1;
		}
	}

	static final void stopActivePlayer() {
		try {
			if ( currentPlayer != null && currentPlayer.getState() == Player.STARTED ) {
				currentPlayer.stop();
				currentPlayer.setMediaTime( 0L );
			}
		}
		catch ( Exception e ) {
		}
	}

	static final void resetPlayer() {
		try {
			if ( currentPlayer != null && currentPlayer.getState() == Player.STARTED ) {
				currentPlayer.stop();
				currentPlayer.setMediaTime( 0L );
			}
		}
		catch ( Exception e ) {
		}
	}

	protected final void pauseGame() {
		paused = true;
		// The player is stopped only when pendingScreen is -1. lastMode keeps the state that was
		// active at the moment of pausing.
		if ( pendingScreen == -1 ) {
			int old_state = nextState;
			if ( nextState == 3 ) {
				startGame();
			}
			else {
				clearPendingSound();
			}
			
			lastMode = old_state;
			if ( currentPlayer != null ) {
				try {
					currentPlayer.stop();
					currentPlayer = null;
					// currentPlayer is cleared only if stop succeeded. In that case the
					// resetPlayer call below has nothing to stop.
					stopDelay = 10;
				}
				catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}
		resetPlayer();
	}

	protected final void onResume() {
		paused = false;
		// On resume these states restart their phase, and the others reset subState.
		if ( nextState == 16 || nextState == 11 || nextState == 21 || nextState == 13 || nextState == 10 ) {
			phase = 0;
		}
		else if ( nextState == 8 || nextState == 36 || nextState == 38 ) {
			subState = 1;
		}
		else if ( nextState == 14 ) {
			subState = 0;
		}
	}

	public static final void startGame() {
		phase = 0;
		loadSplashImage();
		// The Clock fields are copied from their current values, so this must run before anything
		// that advances them.
		Clock.lastTick = Clock.currentSeq;
		Clock.scratch = Clock.frameTick;
		Clock.lastFrame = Clock.animTime;

		clearPendingSound();
		nextState = 14;
		defaultIndex = 0;
		subState = 0;
	}
}
