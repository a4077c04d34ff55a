import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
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
 * The course is a grid of square cells (level format: see the header of tools/packs.py), each cell
 * two triangles along its diagonal from the lower left corner; a surface index is cell * 2 + the
 * triangle (0 below the diagonal), and the ground is flat on each triangle between the heights of
 * its corners. Units are 100 to the yard, z up, headings 4096 a turn with 0 along +y.
 *
 * A hole goes: intro, then turns until every player has holed out. In a turn the player aims
 * (left/right turn, up/down change club, 1/3 change shot type) and swings with the timing bar
 * (a CPU player chooses with Unit's AI instead), the ball flies and rolls, and the result shows.
 * The player farthest from the pin plays next.
 */
final class Terrain
{
	static Image fieldImage;
	static Image arrowImage;
	static Image arrowShadowImage;
	static Image flareImage;
	static Texture2D texture;
	/** Per surface kind, five percents: bounce, skid, roll, power, then the lie icon. */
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
	/** Units a slice per slice, negative downwards. */
	static int gravity = -5;

	/** Loading steps left (loadStep). */
	static int loadStepsLeft;
	/** Frames left of the hole's intro or end scene. */
	static int timer;
	static int transitionTimer;
	static boolean showDebug;
	static boolean debugInfo;
	static boolean cheatMode;
	static boolean bonusActive;
	static boolean hintEnabled;
	static boolean pendingFire;
	static boolean waiting;
	static boolean distanceChanged;

	/** The ball in play. */
	static Shot currentShot = new Shot(0, 0, 0);
	/** One ball per golfer. */
	static Shot[] balls;
	/** Straight up, 128 = 1.0: the ground normal where there is no surface. */
	static Point upNormal = new Point(0, 0, 128);

	private static final int INTRO = 1;
	private static final int AIM = 2;
	private static final int METER = 3;
	private static final int SWING = 4;
	private static final int FLIGHT = 5;
	private static final int RESULT = 6;
	private static final int END = 7;
	/**
	 * Surface kinds, numbered as getKind gives them.
	 */
	private static final int WATER = 2;
	private static final int GREEN = 4;
	private static final int OUT = 6;
	// the ball drops when it passes within CUP of the pin slower than DROP units a slice
	private static final int CUP = 12;
	private static final int DROP = 16;

	private static Mesh golfer;
	private static Random random = new Random();

	/** 0x100 while the timing bar is up. */
	int flags;
	/** 1 while the last shot's length shows over the ball. */
	int mode;
	int par;
	/** Index of the player whose turn it is. */
	int turn;
	/** Length of the last shot. */
	int shotLength;
	/** Wind speed, mph. */
	int windSpeed;
	/** Length of the aim arc. */
	int aimLength;
	/** Wind for Shot.setEnvironment. */
	int wind;
	int bonus;
	int pendingEvents;
	/** Strokes of players 1 and 2 once holed out, else 0. */
	int player1Score;
	int player2Score;
	boolean complete;
	boolean ready;
	boolean needsRedraw;
	boolean cheatEnabled;
	int cheatTimer;
	int cheatStep;
	boolean[] forcedAwards = new boolean[5];
	Unit player;
	Unit[] units;
	int unitCount;
	String[] labels = new String[5];
	int labelCount;
	String hintText;
	/** The tee. */
	Point tee = new Point();
	/** The pin. */
	Point pin = new Point();
	Point aimPoint = new Point();
	/** Aim points for the CPU players: on the green, then farther back. */
	int[] aimX = new int[5];
	int[] aimY = new int[5];
	Trail trail;
	/** Marks the ball on the view when the HUD shows it. */
	Layer ballMarker;

	private int cols;
	private int rows;
	private int cell;
	private int left;
	private int bottom;
	private short[] heights;
	private byte[] kinds;
	private int[] tees = new int[6];
	private int phase;
	private int frames;
	private int resting;
	private Point playedFrom = new Point();
	private int playedIndex;
	private int[] out = new int[1];
	private Point normal = new Point();
	private HudOverlay hud;
	private TimingBar bar;
	private Sky sky;
	private ClothMesh cloth;
	private Camera view = new Camera();
	private int[] screen = new int[2];
	// minimap: pixel = spawn + (mapRe + i mapIm) * (world x, -y relative to the back tee)
	private float mapRe;
	private float mapIm;

	Terrain(int playerCount)
	{
		unitCount = playerCount;
		// Counts the golfers whose model loadStep has yet to ready.
		loadStepsLeft = playerCount;
		units = new Unit[playerCount];
		balls = new Shot[playerCount];
		for (int i = 0; i < playerCount; i++)
		{
			units[i] = Game.getGolfers()[i];
			balls[i] = new Shot(0, 0, 0);
		}
		player = units[0];
		// The first player's ball starts in play; nextTurn chooses again once the intro ends.
		currentShot = balls[0];
		hud = new HudOverlay(this);
		bar = new TimingBar(this);
		trail = new Trail();
		trail.initAppearance();
		trail.initHeightScale(0);
		trail.setRange(30, 8, true);
		sky = new Sky();
		cloth = new ClothMesh();
		cloth.setCellSize(150, 150);
		cloth.initGrid(1500, 900);
		ballMarker = new Sprite(arrowImage);
	}

	/**
	 * Reads the hole at offset; returns the offset after it.
	 */
	final int loadLevel(byte[] data, int offset)
	{
		// par, cols and rows are signed bytes, so cols and rows are at most 127.
		par = data[offset++];
		cols = data[offset++];
		rows = data[offset++];
		// The 20 header values: left, bottom, pin x, y, three tee pairs and five aim pairs, then
		// one height per cell corner.
		int[] values = new int[20 + (cols + 1) * (rows + 1)];
		// Unsigned, low byte first.
		cell = data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8;
		offset += 2;
		// Signed 16 bits, low byte first: the high byte keeps its sign and the short cast keeps 16
		// bits.
		for (int i = 0; i < values.length; i++, offset += 2)
			values[i] = (short) (data[offset] & 0xFF | data[offset + 1] << 8);
		left = values[0];
		bottom = values[1];
		pin.set(values[2], values[3], 0);
		// Three tee sets, x then y; set k starts at 2k, and tees[4], tees[5] is the back tee.
		System.arraycopy(values, 4, tees, 0, 6);
		for (int i = 0; i < 5; i++)
		{
			aimX[i] = values[10 + 2 * i];
			aimY[i] = values[11 + 2 * i];
		}
		heights = new short[values.length - 20];
		for (int i = 0; i < heights.length; i++)
			heights[i] = (short) values[20 + i];
		kinds = new byte[cols * rows];
		System.arraycopy(data, offset, kinds, 0, kinds.length);
		// Needs heights, so it must come after they are read.
		pin.z = heightAt(pin.x, pin.y);
		return offset + kinds.length;
	}

	/**
	 * The hole keeps nothing of the level bytes, so there is nothing to give back.
	 */
	final void unloadLevel(byte[] data, int handle)
	{
	}

	/**
	 * One loading step a call: readies the next golfer's model.
	 */
	final void loadStep(Graphics g)
	{
		if (loadStepsLeft > 0)
		{
			// Counts down, so the last golfer is readied first.
			Unit unit = units[--loadStepsLeft];
			unit.node = Game.mesh;
			unit.loadAppearance();
		}
	}

	/**
	 * Starts the hole, with the balls on the tee of the chosen tee set (Game.teeSet), or
	 * where the saved match left them (Game.resumeBallPositions) when resuming, and draws it.
	 */
	final void startHole(Graphics g, boolean resume)
	{
		int teeIndex = Game.teeSet * 2;
		tee.set(tees[teeIndex], tees[teeIndex + 1], heightAt(tees[teeIndex], tees[teeIndex + 1]));
		windSpeed = Game.randomRange(0, 12);
		// Packed as Shot.setEnvironment reads it: the heading shifted up 8 bits over the speed.
		wind = Game.randomRange(0, 4095) << 8 | windSpeed;
		for (int i = 0; i < unitCount; i++)
		{
			Point at = resume ? Game.resumeBallPositions[i] : tee;
			balls[i].reset(at.x, at.y, heightAt(at.x, at.y));
			balls[i].lieIndex = findIndexAt(at.x, at.y);
			units[i].rangedReady = false;
			if (!resume)
				units[i].resetHits();
		}
		// Back tee to pin in the world, y flipped as on the map, and spawn to pin on the map;
		// their complex ratio is the scale and turn between them.
		float dx = pin.x - tees[4];
		float dy = tees[5] - pin.y;
		float px = GameContext.pinX - GameContext.spawnX;
		float py = GameContext.pinY - GameContext.spawnY;
		// For example, a pin 40000 units up +y from the back tee and 52 pixels up the map give
		// mapRe 52 / 40000 and mapIm 0.
		mapRe = (px * dx + py * dy) / (dx * dx + dy * dy);
		mapIm = (py * dx - px * dy) / (dx * dx + dy * dy);
		ready = true;
		hud.setEnabled(true);
		hud.setFlags(0xF800, 0);
		phase = INTRO;
		// Frames of intro before the first turn.
		timer = 36;
		Game.setCameraAngle(300);
		render(g);
	}

	/**
	 * Input and motion for this frame.
	 */
	final void update()
	{
		switch (phase)
		{
			case INTRO:
				// Fire cuts the intro short; step ends it on the next count down.
				if ((Game.keysPressed & 0x2000) != 0)
					timer = 1;
				break;
			case AIM:
				// A CPU player waits over 8 frames before it acts.
				if (player.manual)
					aim();
				else if (++frames > 8 && player.chooseAction() != 0)
				{
					player.rollPower();
					player.rollSpin(0);
					swing();
				}
				break;
			case METER:
				bar.update();
				if (bar.isFinished())
				{
					player.basePower = bar.getPower();
					player.rollPower();
					player.rollSpin(bar.getAccuracy());
					swing();
				}
				break;
			case SWING:
				player.animate(false);
				if (player.isAtImpact())
					hit();
				break;
			case FLIGHT:
				// Two slices a frame; the loop stops once a slice ends the flight.
				for (int i = 0; i < 2 && phase == FLIGHT; i++)
					fly();
				break;
			case RESULT:
				// Fire ends the result; step moves on next frame.
				if ((Game.keysPressed & 0x2000) != 0)
					frames = 0;
				break;
		}
	}

	/**
	 * 11 ends the hole, 0 goes on playing; 10 would leave the hole for the menus, which a hole
	 * never asks for (play is left through the pause menu).
	 */
	final int step()
	{
		// Scores entered from the pause menu finish those players' hole.
		for (int i = 0; i < unitCount; i++)
			if (strokes(i) != 0 && !units[i].rangedReady)
			{
				units[i].setHits(strokes(i));
				holeOut(i);
				// If the one entered was the player in turn, play passes on, except once the hole
				// is over.
				if (i == turn && phase != END)
					nextTurn();
			}
		switch (phase)
		{
			case INTRO:
				if (--timer <= 0)
				{
					timer = 0;
					nextTurn();
				}
				break;
			case RESULT:
				if (--frames <= 0)
					nextTurn();
				break;
			case END:
				if (timer > 0)
					timer--;
				if (!complete)
				{
					// 11 is returned only once; later frames return 0.
					complete = true;
					return 11;
				}
				break;
		}
		return 0;
	}

	final void render(Graphics g)
	{
		Point ball = currentShot.getPosition();
		look(phase == INTRO || phase == END ? pin : ball);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		// bindTarget is always paired with releaseTarget, even if rendering throws, so the
		// Graphics is freed.
		try
		{
			Game.graphics3D.bindTarget(g);
			Game.background.setColorClearEnable(true);
			Game.graphics3D.clear(Game.background);
			sky.render(view);
			for (int i = 0; i < unitCount; i++)
				units[i].render(view);
			trail.render(view);
		}
		finally
		{
			Game.graphics3D.releaseTarget();
		}
		// The 2D layers follow the 3D pass so they draw over it.
		cloth.setVisible(phase == AIM && player.state == 5);
		cloth.render(g, view);
		drawMap(g);
		drawWind(g);
		hud.drawHud(g);
		if (project(ball.x, ball.y, ball.z))
		{
			ballMarker.setPosition(screen[0] - (arrowImage.getWidth() >> 1), screen[1] - arrowImage.getHeight());
			ballMarker.paint(g);
		}
		bar.paint(g);
	}

	final void release()
	{
		trail.setVisible(false);
		cloth.setReady(false);
		for (int i = 0; i < unitCount; i++)
			units[i].release();
	}

	/**
	 * Height of the ground at x, y; outside the course, that of its nearest edge.
	 */
	final int heightAt(int x, int y)
	{
		// Clamped to the last unit inside, so a point off the course takes its nearest edge
		// height.
		int fx = Math.min(Math.max(x - left, 0), cols * cell - 1);
		int fy = Math.min(Math.max(y - bottom, 0), rows * cell - 1);
		// Corners lie in rows of cols + 1.
		int corner = fy / cell * (cols + 1) + fx / cell;
		fx %= cell;
		fy %= cell;
		int h00 = heights[corner];
		int h11 = heights[corner + cols + 2];
		// Lower triangle: x climbs from h00 to h10, then y from h10 to h11. Cell 100, fx = fy = 50
		// gives h00 + (h11 - h00) / 2.
		if (fy <= fx)
			return h00 + ((heights[corner + 1] - h00) * fx + (h11 - heights[corner + 1]) * fy) / cell;
		return h00 + ((h11 - heights[corner + cols + 1]) * fx + (heights[corner + cols + 1] - h00) * fy) / cell;
	}

	/**
	 * How far from x, y along heading the ball can go, at most length: up to out of bounds.
	 */
	final int measureDistance(int x, int y, int heading, int length)
	{
		int sin = MathUtil.sin(heading);
		int cos = MathUtil.cos(heading);
		int distance = 0;
		while (distance < length)
		{
			// Checked every 100 units, so the answer is a multiple of 100 or length; leaving the
			// course also stops it.
			int next = Math.min(distance + 100, length);
			int index = findIndexAt(x - (sin * next >> 12), y + (cos * next >> 12));
			if (index < 0 || getKind(index) == OUT)
				break;
			distance = next;
		}
		return distance;
	}

	/**
	 * Index of the surface under x, y, or -1 off the course.
	 */
	final int findIndexAt(int x, int y)
	{
		int fx = x - left;
		int fy = y - bottom;
		if (fx < 0 || fy < 0 || fx >= cols * cell || fy >= rows * cell)
			return -1;
		// The same diagonal test as heightAt, so index and height agree.
		return (fy / cell * cols + fx / cell) * 2 + (fy % cell <= fx % cell ? 0 : 1);
	}

	/**
	 * 0 fairway, 1 tee, 2 water, 3 bunker, 4 green, 5 rough, 6 out of bounds; fairway for -1.
	 */
	final int getKind(int index)
	{
		return index < 0 ? 0 : kinds[index >> 1];
	}

	/**
	 * The lie icon of surface index.
	 */
	final int lieIcon(int index)
	{
		return terrainData[getKind(index) * 5 + 4];
	}

	/**
	 * The power a shot from the ball's lie gets, percent.
	 */
	final int getPercent()
	{
		return terrainData[getKind(currentShot.lieIndex) * 5 + 3];
	}

	/**
	 * 1 intro, 2 aiming, 3 timing bar, 4 swing, 5 ball moving, 6 result, 7 hole over.
	 */
	final int getPhase()
	{
		return phase;
	}

	/**
	 * 0..100.
	 */
	final int nextRandom()
	{
		return random.nextInt(101);
	}

	/**
	 * The ground normal (128 = 1.0) of surface index.
	 */
	final Point normalAt(int index)
	{
		// Corner of the cell, in rows of cols + 1.
		int corner = index / 2 / cols * (cols + 1) + index / 2 % cols;
		int h00 = heights[corner];
		int h10 = heights[corner + 1];
		int h01 = heights[corner + cols + 1];
		int h11 = heights[corner + cols + 2];
		int dx = (index & 1) == 0 ? h10 - h00 : h11 - h01;
		int dy = (index & 1) == 0 ? h11 - h10 : h01 - h00;
		int length = MathUtil.sqrt(dx * dx + dy * dy + cell * cell);
		// Flat ground gives 0, 0, 128. The one normal Point is returned and rewritten by every
		// call, so callers copy what they keep.
		normal.set(-dx * 128 / length, -dy * 128 / length, cell * 128 / length);
		return normal;
	}

	/**
	 * Follows a rolling ball over the ground after its step; a ball in the air goes to
	 * stepStraight. Returns the ticks used; out[0] is -10000 when the ball went in water or out of
	 * bounds, -20000 when it dropped in the cup.
	 */
	final int stepShot(Shot shot, int ticks, int[] out)
	{
		if (!shot.isRolling())
			return stepStraight(shot, ticks, out);
		Point at = shot.getPosition();
		if (dropped(shot, ticks, out))
			return ticks;
		int index = findIndexAt(at.x, at.y);
		if (lost(shot, index, out))
			return ticks;
		shot.lieIndex = index;
		at.z = heightAt(at.x, at.y);
		shot.turn(normalAt(index), 0);
		return ticks;
	}

	/**
	 * Checks a ball's straight step against the ground: where it went under, takes it back to
	 * the ground and bounces it there, returning the ticks that took; out[0] as for stepShot.
	 */
	final int stepStraight(Shot shot, int ticks, int[] out)
	{
		Point at = shot.getPosition();
		Point from = shot.getPrevPosition();
		// Negative once the step ended under the ground.
		int below = at.z - heightAt(at.x, at.y);
		if (below >= 0)
			return ticks;
		int above = Math.max(0, from.z - heightAt(from.x, from.y));
		// The share of the step before the ground was met: above 30, below -10 and ticks 256 give
		// 192.
		int used = (int) ((long) ticks * above / (above - below));
		shot.undoStep();
		shot.step(used);
		at.z = heightAt(at.x, at.y);
		int index = findIndexAt(at.x, at.y);
		if (lost(shot, index, out))
			return ticks;
		if (dropped(shot, Math.max(used, 1), out))
			return ticks;
		shot.lieIndex = index;
		shot.bounce(normalAt(index), 0);
		// A step of 0 would leave slice's ticks unchanged, so the remainder counts as used.
		return used > 0 ? used : ticks;
	}

	// Whether the ball is on surface index in water or out of bounds; if so it stops there.
	private boolean lost(Shot shot, int index, int[] out)
	{
		if (index >= 0 && getKind(index) != WATER && getKind(index) != OUT)
			return false;
		shot.stop();
		out[0] = -10000;
		return true;
	}

	// Whether the ball's last step passed over the cup slowly enough to drop; if so it rests in it.
	private boolean dropped(Shot shot, int ticks, int[] out)
	{
		Point at = shot.getPosition();
		Point from = shot.getPrevPosition();
		long dx = at.x - from.x;
		long dy = at.y - from.y;
		long px = pin.x - from.x;
		long py = pin.y - from.y;
		long length = dx * dx + dy * dy;
		// Where along the step, 0..256, the ball passes nearest the pin.
		long along = length == 0 ? 0 : Math.min(Math.max((px * dx + py * dy) * 256 / length, 0), 256);
		long missX = px - dx * along / 256;
		long missY = py - dy * along / 256;
		// Speed in units a slice over the step; ticks must be above 0.
		if (missX * missX + missY * missY > CUP * CUP || Math.sqrt(length) * 256 / ticks > DROP)
			return false;
		// It comes to rest against the far side of the cup.
		int step = Math.max(1, (int) Math.sqrt(length));
		// 3 units past the pin, along the way the ball came.
		at.set(pin.x + (int) (dx * 3 / step), pin.y + (int) (dy * 3 / step), pin.z);
		shot.stop();
		out[0] = -20000;
		return true;
	}

	/**
	 * How fast a particle runs down an edge rising rise over a step of length 256: 0 to 4.
	 */
	static final int slopeFactor(int length, int rise)
	{
		// length must not be 0: rise 2 over 256 gives 2, rise 3 over 100 gives 7, cut to 4.
		return Math.min(4, rise * 256 / length);
	}

	// Aiming by the keys: left/right turn, up/down change club, 1/3 change shot type, fire swings.
	private void aim()
	{
		int keys = Game.keysPressed;
		// 8 units a frame, so a full turn takes 512 frames.
		int turning = ((Game.keysDown & 0x1000) != 0 ? 8 : 0) - ((Game.keysDown & 0x4000) != 0 ? 8 : 0);
		if (turning != 0)
			player.setAngle(player.angle + turning);
		if ((keys & 0x400) != 0)
			player.slot = player.prevFreeSlot();
		if ((keys & 0x10000) != 0)
			player.slot = player.nextFreeSlot();
		// 0xA00 is either shot type key; shot type 5 cannot be left.
		if ((keys & 0xA00) != 0 && player.state != 5)
		{
			player.setStateIfFree((keys & 0x200) != 0 ? player.prevState() : player.nextState());
			hud.initRing();
		}
		// 0x10E00 is every club and shot type key.
		if (turning != 0 || (keys & 0x10E00) != 0)
			distanceChanged = true;
		aimArc();
		if ((keys & 0x2000) != 0)
		{
			// The press that shows the bar also starts filling it.
			bar.init(powerFor(aimLength));
			flags |= 0x100;
			phase = METER;
			bar.update();
		}
	}

	// The aim arc from the ball along the player's heading, as far as the club reaches or the pin.
	private void aimArc()
	{
		Point ball = currentShot.getPosition();
		int pinDistance = apart(ball, pin.x, pin.y);
		trail.setBasePoint(ball);
		trail.setHeading(player.angle);
		// Cut to the pin distance but not below 100 units, unless the club reaches less.
		trail.updateFromTerrain(Math.min(player.getShotDistance() * 100, Math.max(pinDistance, 100)));
		aimLength = trail.getDistance();
		aimPoint.set(trail.getTipX(), trail.getTipY(), 0);
		if (distanceChanged && player.state == 5)
		{
			cloth.buildMesh(ball.x - (MathUtil.sin(player.angle) * 450 >> 12), ball.y + (MathUtil.cos(player.angle) * 450 >> 12), player.angle);
			cloth.setReady(true);
		}
		distanceChanged = false;
	}

	private void swing()
	{
		flags &= ~0x100;
		trail.setVisible(false);
		player.playSwing();
		phase = SWING;
	}

	// The club meets the ball.
	private void hit()
	{
		Shot ball = currentShot;
		// Saved before launch, for stroke and distance.
		playedFrom.copyFrom(ball.getPosition());
		playedIndex = ball.lieIndex;
		int power = player.calcLaunchPower(player.getShotPower());
		// Before launch, which uses the gravity this sets.
		ball.setEnvironment(wind, gravity);
		ball.launch(ball.lieIndex < 0 ? upNormal : normalAt(ball.lieIndex), power, player.getRange(), player.angle, player.calcHitRate(power), player.getSpin(), player.state);
		player.incrementHits();
		// In the tutorial each stroke moves on to the next tip, up to the last (text 316).
		if (Game.gameMode == 5 && Game.tutorialTip < 316 - 292)
			Game.tutorialTip++;
		resting = 0;
		phase = FLIGHT;
		hud.setFlags(0x14, 0);
	}

	// One slice of the ball in play's motion: its penalty, holing out or coming to rest.
	private void fly()
	{
		Shot ball = currentShot;
		// fly runs twice a frame, so each slice counts once for resting.
		int code = slice(ball);
		if (code == -10000)
		{
			// Stroke and distance: one stroke more, and the ball back where it was played from.
			player.incrementHits();
			ball.reset(playedFrom.x, playedFrom.y, playedFrom.z);
			ball.lieIndex = playedIndex;
			result(0);
		}
		else if (code == -20000)
		{
			holeOut(turn);
			hintText = Game.getText(111);
			result(0x200);
		}
		else if ((resting = ball.isAtRest() ? resting + 1 : 0) > 5)
		{
			// Reached after six slices in a row at rest.
			mode = 1;
			result(0x40);
		}
	}

	// Moves ball one slice against the ground, as Unit.simulateShot does; returns stepShot's out code.
	private int slice(Shot ball)
	{
		int ticks = 256;
		out[0] = 0;
		// Runs until the slice's 256 ticks are used or the ball is lost or holed.
		while (ticks > 0 && out[0] == 0)
		{
			ball.step(ticks);
			ticks -= ball.isRolling() ? stepShot(ball, ticks, out) : stepStraight(ball, ticks, out);
		}
		return out[0];
	}

	// The least power, percent, that takes the ball in play at least distance along the player's
	// heading in calm air without spin, as the player's club and shot type hit it; 100 if none.
	private int powerFor(int distance)
	{
		// Overwrites Unit.scratchShot.
		Shot ball = Unit.scratchShot;
		Point from = currentShot.getPosition();
		// Up to 99 whole simulated shots, each until six slices at rest or an out code.
		for (int power = 1; power < 100; power++)
		{
			ball.copyFrom(currentShot);
			ball.setEnvironment(0, gravity);
			int damage = player.calcLaunchPower(power);
			ball.launch(ball.lieIndex < 0 ? upNormal : normalAt(ball.lieIndex), damage, player.getRange(), player.angle, player.calcHitRate(damage), 0, player.state);
			int code = 0;
			for (int rest = 0; rest <= 5 && (code = slice(ball)) == 0; )
				rest = ball.isAtRest() ? rest + 1 : 0;
			if (code == -20000 || apart(ball.getPosition(), from.x, from.y) >= distance)
				return power;
		}
		return 100;
	}

	// Shows the result of the shot, the slides of mask over the wind.
	private void result(int mask)
	{
		shotLength = apart(currentShot.getPosition(), playedFrom.x, playedFrom.y);
		hud.setSlidePositions(Game.screenWidth >> 1, Game.screenHeight >> 1);
		hud.setFlags(mask | 0x4, 0);
		phase = RESULT;
		frames = 30;
	}

	// The next turn goes to the player farthest from the pin; the hole ends when all are in.
	private void nextTurn()
	{
		mode = 0;
		hintText = null;
		// -1, so even a ball already at the pin is chosen; players who holed out are skipped.
		int far = -1;
		for (int i = 0; i < unitCount; i++)
		{
			int distance = balls[i].computeDistance(pin.x, pin.y);
			if (strokes(i) == 0 && distance > far)
			{
				far = distance;
				turn = i;
			}
		}
		if (far < 0)
		{
			for (int i = 0; i < unitCount; i++)
				labels[i] = units[i].getName() + " " + units[i].getHits();
			labelCount = unitCount;
			// One bit per player from bit 16: two players give 0x30000.
			hud.setFlags((1 << 16 + unitCount) - (1 << 16), 0);
			timer = 48;
			phase = END;
			return;
		}
		player = units[turn];
		currentShot = balls[turn];
		player.state = 0;
		player.slot = 0;
		player.reset();
		player.resetAiState();
		player.chooseTarget(pin);
		player.aimAt(pin);
		distanceChanged = true;
		aimArc();
		trail.setVisible(player.manual);
		bar.reset();
		hud.initRing();
		hud.setFlags(player.manual ? 0x40F : 0x414, 0);
		frames = 0;
		phase = AIM;
	}

	private static int apart(Point at, int x, int y)
	{
		long dx = at.x - x;
		long dy = at.y - y;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	private int strokes(int index)
	{
		return index == 0 ? player1Score : player2Score;
	}

	// Records the hole for a player who holed out.
	private void holeOut(int index)
	{
		Unit unit = units[index];
		if (index == 0)
			player1Score = unit.getHits();
		else
			player2Score = unit.getHits();
		// Relative to par; bestResults keeps the lowest.
		unit.holeScores[Game.holeIndex] = unit.getHits() - par;
		unit.bestResults[Game.holeIndex] = Math.min(unit.bestResults[Game.holeIndex], unit.getHoleResult(par));
		unit.rangedReady = true;
	}

	// Puts the view behind at, looking down the player's heading.
	private void look(Point at)
	{
		int sin = MathUtil.sin(player.angle);
		int cos = MathUtil.cos(player.angle);
		// The view is pitched 200 units, about 17.6 degrees, down.
		int pitchSin = MathUtil.sin(200);
		int pitchCos = MathUtil.cos(200);
		int eyeX = at.x + (sin * 800 >> 12);
		int eyeY = at.y - (cos * 800 >> 12);
		int eyeZ = at.z + 300;
		// Row 0 is the view's right: +x at heading 0.
		view.m00 = cos;
		view.m01 = sin;
		view.m02 = 0;
		view.m10 = -sin * pitchSin >> 12;
		view.m11 = cos * pitchSin >> 12;
		view.m12 = pitchCos;
		view.m20 = sin * pitchCos >> 12;
		view.m21 = -cos * pitchCos >> 12;
		view.m22 = pitchSin;
		// Minus the rotated eye, so the eye maps to the origin.
		view.m03 = -(view.m00 * eyeX + view.m01 * eyeY + view.m02 * eyeZ >> 12);
		view.m13 = -(view.m10 * eyeX + view.m11 * eyeY + view.m12 * eyeZ >> 12);
		view.m23 = -(view.m20 * eyeX + view.m21 * eyeY + view.m22 * eyeZ >> 12);
	}

	// Where a world point shows on the screen (into screen); false behind the view.
	private boolean project(int x, int y, int z)
	{
		int cx = (view.m00 * x + view.m01 * y + view.m02 * z >> 12) + view.m03;
		int cy = (view.m10 * x + view.m11 * y + view.m12 * z >> 12) + view.m13;
		int cz = (view.m20 * x + view.m21 * y + view.m22 * z >> 12) + view.m23;
		// The view looks down -z; points under 40 units in front are not drawn.
		if (cz > -40)
			return false;
		// Perspective divide by the depth -cz, about the screen centre.
		screen[0] = (Game.screenWidth >> 1) + (int) (cx * Game.projectionScaleX / -cz * (Game.screenWidth >> 1));
		screen[1] = (Game.screenHeight >> 1) - (int) (cy * Game.projectionScaleY / -cz * (Game.screenHeight >> 1));
		return true;
	}

	// The minimap with the tee, the pin, the aim point and the balls.
	private void drawMap(Graphics g)
	{
		g.drawImage(GameContext.mapImage, GameContext.mapX, GameContext.mapY, 20);
		dot(g, tee, 0xFFFFFF);
		dot(g, pin, 0xFF0000);
		if (phase == AIM || phase == METER)
			dot(g, aimPoint, 0xFFFF00);
		for (int i = unitCount - 1; i >= 0; i--)
			dot(g, balls[i].getPosition(), i == 0 ? 0x00FFFF : 0xFF00FF);
	}

	private void dot(Graphics g, Point at, int colour)
	{
		float x = at.x - tees[4];
		float y = tees[5] - at.y;
		g.setColor(colour);
		// The same complex mapping as startHole; minus 1 and size 3 centre a 3 by 3 dot.
		g.fillRect(GameContext.mapX + GameContext.spawnX + (int) (mapRe * x - mapIm * y) - 1, GameContext.mapY + GameContext.spawnY + (int) (mapRe * y + mapIm * x) - 1, 3, 3);
	}

	// The wind: an arrow at the top of the screen, pointing where it blows as seen from the view.
	private void drawWind(Graphics g)
	{
		// Relative to the player's heading, so up the screen is where the player faces.
		int toward = (wind >> 8) - player.angle;
		int x = Game.screenWidth >> 1;
		int y = 30;
		int length = 4 + windSpeed * 2;
		int tipX = x - (MathUtil.sin(toward) * length >> 12);
		int tipY = y - (MathUtil.cos(toward) * length >> 12);
		g.setColor(0xFFFFFF);
		g.drawLine(x, y, tipX, tipY);
		// Anchor 3 centres the image on the tip.
		g.drawImage(arrowShadowImage, tipX + 1, tipY + 1, 3);
		g.drawImage(arrowImage, tipX, tipY, 3);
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
		// At r = 4096 (a 45 degree vector) this is 512, an eighth of a turn.
		int angle = r * (512 + (178 * (4096 - r) >> 12)) >> 12;
		// Folds the result back from the other octants.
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
			// Comma where a multiple of three digits remains: 1234567 gives 1,234,567.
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
		// 14 vertices of 3 shorts each, component size 2.
		VertexArray positions = new VertexArray(14, 3, 2);
		positions.set(0, 14, corners);
		VertexBuffer vertices = new VertexBuffer();
		// Scale 40 turns the -1..1 corners into -40..40.
		vertices.setPositions(positions, 40.0F, null);
		Appearance appearance = new Appearance();
		appearance.setPolygonMode(new PolygonMode());
		appearance.setCompositingMode(new CompositingMode());
		golfer = new Mesh(vertices, new TriangleStripArray(0, new int[] {14}), appearance);
	}

	static final Mesh getGolfer()
	{
		return golfer;
	}
}
