import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * The hole being played, one per hole: course, balls, golfers, HUD state and the golfer model
 * shown in the menus.
 *
 * First version: only the members its callers use. Playing a hole (reading the level data,
 * the ground and its surfaces, ball physics, turns, camera, drawing, scoring) is not written yet,
 * so the methods answer as for a flat, empty course and do nothing each frame.
 */
final class Terrain
{
	static Image fieldImage;
	static Image arrowImage;
	static Image arrowShadowImage;
	static Image flareImage;
	static Texture2D texture;
	static byte[] terrainData;
	static byte[] levelData;
	static int levelHandle;

	// Layout for the screen size, set by the Game
	static int cameraHeight;
	static int treeHeight;
	static int horizonY;
	static int mountainHeight;
	static int fogStart;
	static int fogEnd;
	static int skyHeight;
	static int scoreLimit;
	static int hitLimit;
	static int timeLimit;
	static int gravity;

	static int labelOffset;
	static int timer;
	static int transitionTimer;
	static boolean showDebug;
	static boolean debugInfo;
	static boolean cheatMode;
	static boolean bonusActive;
	static boolean hintEnabled;
	static boolean pendingFlag;
	static boolean waiting;
	static boolean distanceChanged;

	/** The ball in play. */
	static Shot currentShot = new Shot(0, 0, 0);
	/** One ball per golfer. */
	static Shot[] anchors;
	static Point origin = new Point();

	private static Mesh golfer;
	private static Random random = new Random();

	int flags;
	int mode;
	int par;
	int turn;
	int score;
	int ammo;
	int elapsed;
	int wind;
	int bonus;
	int pendingEvents;
	int player1Score;
	int player2Score;
	boolean complete;
	boolean ready;
	boolean needsRedraw;
	boolean cheatEnabled;
	boolean cheatActive;
	int cheatTimer;
	int cheatStep;
	boolean[] forcedAwards = new boolean[5];
	Unit player;
	Unit[] units;
	int unitCount;
	String[] labels;
	int labelCount;
	String hintText;
	Point cursor = new Point();
	Point position = new Point();
	Point aimPoint = new Point();
	int[] aimX = new int[5];
	int[] aimY = new int[5];
	Trail trail;
	Layer hudLayer;

	Terrain(int playerCount)
	{
		unitCount = playerCount;
	}

	/**
	 * Returns the handle that unloadLevel takes.
	 */
	final int loadLevel(byte[] data, int offset)
	{
		return 0;
	}

	final void unloadLevel(byte[] data, int handle)
	{
	}

	final void renderOverlay(Graphics g)
	{
	}

	final void drawTerrain(Graphics g, boolean resume)
	{
	}

	final void update()
	{
	}

	/**
	 * 10 leaves the hole for the menus, 11 ends the hole, 0 goes on playing.
	 */
	final int step()
	{
		return 0;
	}

	final void render(Graphics g)
	{
	}

	final void release()
	{
	}

	final int heightAt(int x, int y)
	{
		return 0;
	}

	/**
	 * How far from x, y along heading the ball can go, at most length.
	 */
	final int measureDistance(int x, int y, int heading, int length)
	{
		return length;
	}

	/**
	 * Index of the surface under x, y, or -1 for none.
	 */
	final int findIndexAt(int x, int y)
	{
		return -1;
	}

	final int getKind(int index)
	{
		return 0;
	}

	final int colorForSlot(int index)
	{
		return 0;
	}

	final int getPercent()
	{
		return 0;
	}

	final int getPhase()
	{
		return 0;
	}

	/**
	 * 0..100.
	 */
	final int nextRandom()
	{
		return random.nextInt(101);
	}

	final Point getUnit(int index)
	{
		return origin;
	}

	/**
	 * Moves the shot against the ground; returns the ticks used.
	 */
	final int stepShot(Shot shot, int ticks, int[] out)
	{
		return ticks;
	}

	final int stepStraight(Shot shot, int ticks, int[] out)
	{
		return ticks;
	}

	static final int slopeFactor(int length, int rise)
	{
		return 0;
	}

	/**
	 * Angle of the vector x, y from the x axis, in 4096 units a turn: -2048..2048.
	 */
	static final int atan2(int y, int x)
	{
		int ax = Math.abs(x);
		int ay = Math.abs(y);
		if (ax == 0 && ay == 0)
			return 0;
		// atan(r) for r in 0..1 (4096 = 1) is about r * (512 + 178 * (1 - r)), within 3 units.
		int r = (int) (((long) Math.min(ax, ay) << 12) / Math.max(ax, ay));
		int angle = r * (512 + (178 * (4096 - r) >> 12)) >> 12;
		if (ay > ax)
			angle = 1024 - angle;
		if (x < 0)
			angle = 2048 - angle;
		return y < 0 ? -angle : angle;
	}

	/**
	 * The amount with a comma between groups of three digits.
	 */
	static final String formatMoney(int amount)
	{
		String digits = String.valueOf(Math.abs(amount));
		StringBuffer text = new StringBuffer(amount < 0 ? "-" : "");
		for (int i = 0; i < digits.length(); i++)
		{
			if (i > 0 && (digits.length() - i) % 3 == 0)
				text.append(',');
			text.append(digits.charAt(i));
		}
		return text.toString();
	}

	/**
	 * Builds the golfer model shown in the menus: a box standing in for it, 80 units wide.
	 */
	static final void generate()
	{
		// One strip of 14 vertices covers the six faces of a cube.
		short[] corners = {
			-1, 1, 1, 1, 1, 1, -1, -1, 1, 1, -1, 1, 1, -1, -1, 1, 1, 1, 1, 1, -1,
			-1, 1, 1, -1, 1, -1, -1, -1, 1, -1, -1, -1, 1, -1, -1, -1, 1, -1, 1, 1, -1
		};
		VertexArray positions = new VertexArray(14, 3, 2);
		positions.set(0, 14, corners);
		VertexBuffer vertices = new VertexBuffer();
		vertices.setPositions(positions, 40.0F, null);
		Appearance appearance = new Appearance();
		appearance.setPolygonMode(new PolygonMode());
		appearance.setCompositingMode(new CompositingMode());
		golfer = new Mesh(vertices, new TriangleStripArray(0, new int[] {14}), appearance);
	}

	static final Mesh getSprites()
	{
		return golfer;
	}
}
