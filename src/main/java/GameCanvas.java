/*
 * Full-screen MIDP canvas that passes each system callback straight to the Game it was built with.
 * These are painting, key presses and releases, size changes, and visibility, which becomes
 * onResume when shown and onPause when hidden.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	Game game;
	
	public GameCanvas(final Game game) {
		this.game = game;
		setFullScreenMode(true);
	}

	protected final void paint(final Graphics graphics) {
		this.game.paint(graphics);
	}

	protected final void keyPressed(final int keyCode) {
		this.game.keyPressed(keyCode);
	}

	protected final void keyReleased(final int keyCode) {
		this.game.keyReleased(keyCode);
	}

	protected final void showNotify() {
		this.game.onResume();
	}

	protected final void hideNotify() {
		this.game.onPause();
	}

	protected final void sizeChanged(final int width, final int height) {
		this.game.setSize(width, height);
	}
}
