import javax.microedition.lcdui.Graphics;

/**
 * Double-buffered canvas used instead of GameCanvas when featureFlags[2] is set; it forwards
 * events to the Game as GameCanvas does.
 */
final class BufferedCanvas extends javax.microedition.lcdui.game.GameCanvas
{
	private final Game game;

	BufferedCanvas(Game game)
	{
		// False keeps key events coming to keyPressed and keyReleased.
		super(false);
		this.game = game;
	}

	final Graphics getBufferGraphics()
	{
		// GameCanvas gives its off-screen buffer here; drawing shows after flushGraphics.
		return getGraphics();
	}

	protected final void keyPressed(int keyCode)
	{
		game.keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
		game.keyReleased(keyCode);
	}

	protected final void showNotify()
	{
		game.onResume();
	}

	protected final void hideNotify()
	{
		game.onPause();
	}

	protected final void sizeChanged(int width, int height)
	{
		game.setSize(width, height);
	}
}
