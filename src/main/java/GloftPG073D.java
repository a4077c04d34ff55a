/*
 * MIDlet entry point: builds the single Game at construction, forwards start and pause callbacks
 * to it, and destroy only signals destruction.
 */
import javax.microedition.midlet.MIDlet;

public class GloftPG073D extends MIDlet
{
	static GloftPG073D ms_gloftPG073d;
	static Game ms_game;

	public GloftPG073D()
	{
		ms_gloftPG073d = this;
		ms_game = new Game();
	}

	public final void startApp()
	{
		ms_game.resumeGame();
	}

	public final void pauseApp()
	{
		ms_game.pauseGame();
	}

	public final void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
