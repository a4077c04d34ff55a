import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Playing a hole: Terrain and Shot on an unstarted copy of the game classes (MidletHarness.freshLoader),
 * loaded and driven as Game does it (renderLoading until state 3, then renderFrame once a frame).
 */
public class TerrainTest {
	private ClassLoader loader;
	private Class<?> game;
	private Object g;
	private Object world;

	@Before
	public void freshGame() throws Throwable {
		MidletHarness.start(); // the MIDP implementation the images and fonts need
		// A fresh loader per test gives the game classes unset static fields.
		loader = MidletHarness.freshLoader();
		game = loader.loadClass("Game");
		// Both sizes go in before applyLayout, which runs with whatever they hold.
		MidletHarness.set(game, "screenWidth", 176);
		MidletHarness.set(game, "screenHeight", 220);
		call(game, "applyLayout");
		Class<?> image = loader.loadClass("javax.microedition.lcdui.Image");
		g = call(call(image, "createImage", 176, 220), "getGraphics");
		for (int phase = 2; phase < 36; phase++) { // the start-up loading, short of the sounds and the save
			MidletHarness.set(game, "phase", phase);
			// Phase 31 is not run; tables() reads the /sounds data it needs without making the
			// sound players.
			if (phase != 31)
				call(game, "runScreenStep", g);
		}
		tables();
		call(game, "loadLevelData"); // the strings
		MidletHarness.set(game, "camera", loader.loadClass("javax.microedition.m3g.Camera").newInstance());
		Class<?> terrain = loader.loadClass("Terrain");
		MidletHarness.set(terrain, "arrowImage", call(image, "createImage", 16, 16));
		MidletHarness.set(terrain, "arrowShadowImage", call(image, "createImage", 16, 16));
		call(loader.loadClass("TextureCache"), "loadTextures");
		call(terrain, "generate");
		MidletHarness.set(game, "mesh", call(terrain, "getGolfer"));
		MidletHarness.set(game, "previewGolfer", unit("active"));
		// Two slots, which hole() fills whether one or two golfers play.
		MidletHarness.set(game, "golfers", java.lang.reflect.Array.newInstance(loader.loadClass("Unit"), 2));
	}

	/**
	 * The physics and club tables of /sounds, as Game.loadSounds reads them, without its 16 sound
	 * players (making them at every test's start took the class four times as long).
	 */
	private void tables() throws Throwable {
		call(game, "loadResource", "/sounds", true);
		// Entry 16 + i goes to names[i], so this order decides which table each field receives.
		// Entry 23 follows these.
		String[] names = { "Terrain.terrainData", "Shot.carryPercent", "Shot.baseLoft", "Shot.backspinRate", "Shot.loftDrop", "Unit.clubBackspin", "Unit.clubAllowed" };
		for (int i = 0; i < names.length; i++)
			MidletHarness.set(loader.loadClass(names[i].split("\\.")[0]), names[i].split("\\.")[1], call(game, "readEntry", 16 + i, false));
		byte[] data = (byte[]) call(game, "readEntry", 23, false);
		short[] strength = new short[90], range = new short[90];
		for (int i = 0; i < 90; i++) {
			// Little-endian pairs with the low byte masked to 0-255, e.g. bytes 0x2C, 0x01 give
			// 300. The ranges start at byte 180, after the 90 strengths.
			strength[i] = (short) (data[2 * i] & 0xFF | data[2 * i + 1] << 8);
			range[i] = (short) (data[180 + 2 * i] & 0xFF | data[181 + 2 * i] << 8);
		}
		MidletHarness.set(loader.loadClass("Unit"), "clubPower", strength);
		MidletHarness.set(loader.loadClass("Unit"), "clubRanges", range);
		call(game, "clearResources");
	}

	private Object unit(String name) throws Throwable {
		Object unit = MidletHarness.create(loader.loadClass("Unit"), true, name);
		call(unit, "setSkills", new int[] { 2, 2, 2, 2 });
		call(unit, "initShotDistances");
		return unit;
	}

	/** Loads hole (0-35) from tee set tees for players (true = human), as state 5 does. */
	private Object hole(int hole, int tees, boolean... manual) throws Throwable {
		Object[] players = (Object[]) get(game, "golfers");
		for (int i = 0; i < 2; i++) {
			players[i] = unit("P" + (i + 1));
			// Slots past manual.length stay CPU golfers, but playerCount counts only the given
			// flags.
			MidletHarness.set(players[i], "manual", i < manual.length && manual[i]);
		}
		MidletHarness.set(game, "playerCount", manual.length);
		MidletHarness.set(game, "holeIndex", hole);
		MidletHarness.set(game, "teeSet", tees);
		MidletHarness.set(game, "initStep", 0);
		MidletHarness.set(game, "nextState", 5);
		// The cap of 200 calls turns a load that never leaves state 5 into the failed assertion
		// below rather than a hang.
		for (int i = 0; i < 200 && (Integer) get(game, "nextState") == 5; i++)
			call(game, "renderLoading", g, false);
		assertEquals(3, get(game, "nextState"));
		// Kept in world for phase(), swing() and the other helpers.
		return world = call(game, "getTerrain");
	}

	/** One frame of state 3 with these keys going down (and held); returns renderFrame's result. */
	private int frame(int keys) throws Throwable {
		// Both are set: a key counts as pressed this frame and as held. frame(0) releases
		// everything.
		MidletHarness.set(game, "keysPressed", keys);
		MidletHarness.set(game, "keysDown", keys);
		return (Integer) call(game, "renderFrame", g);
	}

	private Object call(Object target, String method, Object... args) throws Throwable {
		return MidletHarness.call(target, method, args);
	}

	private Object get(Object target, String name) throws Throwable {
		return MidletHarness.field(target, name);
	}

	private int phase() throws Throwable {
		return (Integer) call(world, "getPhase");
	}

	private int ballX() throws Throwable {
		return (Integer) get(call(get(loader.loadClass("Terrain"), "currentShot"), "getPosition"), "x");
	}

	private int bar(String name) throws Throwable {
		return (Integer) get(loader.loadClass("TimingBar"), name);
	}

	/** Frames until the hole reaches phase (1 intro, 2 aim, 3 bar, 4 swing, 5 ball moving, 6 result, 7 over). */
	private void until(int phase) throws Throwable {
		// Capped at 1000 frames so a hole that never reaches the phase fails the assertion instead
		// of looping.
		for (int i = 0; i < 1000 && phase() != phase; i++)
			frame(0);
		assertEquals(phase, phase());
	}

	/** Swings as aimed, with the timing bar: the power press at percent (in the lane if 0), the accuracy press in the lane. */
	private void swing(int percent) throws Throwable {
		until(2);
		MidletHarness.set(get(world, "player"), "noSpread", true); // no random spread of power
		frame(0x2000); // the bar shows and starts filling
		// The lane in pixels. With, say, 10 segments of 8 pixels, 80.
		int lane = bar("segments") * bar("cell");
		for (int i = 0; i < 100 && bar("state") == 1; i++) {
			// progress is 16.16 fixed point, so >> 16 is the percent. For example, 50 percent of
			// an 80-pixel lane is pixel 40.
			int reached = bar("progress") >> 16, pixel = reached * lane / 100;
			// With a percent given, press once it is reached. Otherwise press while the pixel lies
			// between lowerBound and upperBound.
			frame(percent > 0 ? reached >= percent ? 0x2000 : 0 : pixel >= bar("lowerBound") && pixel <= bar("upperBound") ? 0x2000 : 0);
		}
		for (int i = 0; i < 200 && bar("state") < 5; i++)
			frame(bar("state") == 4 && Math.abs((bar("progress") >> 16) - 100) <= 1 ? 0x2000 : 0);
		assertEquals("accuracy stop in the lane", 5, bar("state"));
		until(6);
	}

	/** Puts player's ball on the hole at x, y after strokes strokes. */
	private void place(int player, int x, int y, int strokes) throws Throwable {
		Object shot = ((Object[]) get(loader.loadClass("Terrain"), "balls"))[player];
		// The height comes from the terrain so the ball sits on the surface at x, y.
		call(shot, "reset", x, y, call(world, "heightAt", x, y));
		// The lie is set to the cell under the new spot, not the one the ball left.
		MidletHarness.set(shot, "lieIndex", call(world, "findIndexAt", x, y));
		call(((Object[]) get(world, "units"))[player], "setHits", strokes);
	}

	private int angle(Object unit) throws Throwable {
		return (Integer) get(unit, "angle"); // AnimatedSprite's
	}

	private int[] pin() throws Throwable {
		Object pin = get(world, "pin");
		return new int[] { (Integer) get(pin, "x"), (Integer) get(pin, "y") };
	}

	/**
	 * The CPU golfer's second stroke from x, y, in calm air, with Terrain's random numbers at their top (the
	 * CPU's reach taken without spread), played until it swings; returns the club it held as the turn began.
	 */
	private int cpuSwing(int x, int y) throws Throwable {
		place(0, x, y, 1);
		MidletHarness.set(loader.loadClass("Terrain"), "random", new java.util.Random() {
			public int nextInt(int bound) {
				// Always the highest value, so nothing drawn from Terrain.random varies between
				// runs.
				return bound - 1;
			}
		});
		call(world, "nextTurn");
		MidletHarness.set(world, "wind", 0);
		// Read before any frame, since the CPU may change club while it plays its turn.
		int held = (Integer) get(get(world, "player"), "slot");
		until(4);
		return held;
	}

	@Test
	public void generatedHoleReadsBackAsWritten() throws Throwable {
		int[][] lengths = (int[][]) get(game, "holeLengths");
		for (int hole : new int[] { 0, 13, 35 }) {
			call(game, "loadResource", "/levels" + hole / 18, true);
			byte[] data = (byte[]) call(game, "readEntry", hole % 18, false);
			java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			// Header: three signed bytes and a little-endian short, 5 bytes in all.
			int par = in.get(), cols = in.get(), rows = in.get(), cell = in.getShort();
			// 20 fixed shorts and then one height per grid corner. For example, 10 x 8 cells give
			// 20 + 11 * 9 = 119 shorts.
			short[] points = new short[20 + (cols + 1) * (rows + 1)];
			in.asShortBuffer().get(points);
			hole(hole, 2, true);
			assertEquals(((int[]) get(game, "holePars"))[hole], par);
			assertEquals(par, get(world, "par"));
			// Shorts 0-1 are the grid origin, 2-3 the pin, and 4-9 the tees of sets 0 to 2.
			assertArrayEquals(new int[] { points[2], points[3] }, pin());
			for (int tees = 0; tees < 3; tees++) // tee to pin, in yards of 100 units
				assertEquals(lengths[tees][hole] * 100, Math.hypot(points[4 + 2 * tees] - points[2], points[5 + 2 * tees] - points[3]), 0);
			// Tee set 2, as loaded by hole(hole, 2, true).
			assertEquals((int) points[8], get(get(world, "tee"), "x"));
			assertEquals((int) points[9], get(get(world, "tee"), "y"));
			for (int r = 0; r < rows; r++) // each cell's surface at its centre, each corner's height
				for (int c = 0; c < cols; c++) {
					int x = points[0] + c * cell, y = points[1] + r * cell;
					// One kind byte per cell, row by row, right after the shorts. With 119 shorts
					// they start at byte 5 + 238 = 243.
					assertEquals(data[5 + 2 * points.length + r * cols + c], (int) (Integer) call(world, "getKind", call(world, "findIndexAt", x + cell / 2, y + cell / 2)));
					assertEquals(points[20 + r * (cols + 1) + c], (int) (Integer) call(world, "heightAt", x, y));
				}
		}
	}

	/** Length and end of a tee shot on hole 2 (par 5) with the club slot, power stopped at percent, and wind. */
	private int[] drive(int slot, int percent, int wind) throws Throwable {
		hole(1, 2, true);
		until(2);
		Object player = get(world, "player");
		while ((Integer) get(player, "slot") != slot)
			frame(0x10000); // down: the next club
		MidletHarness.set(world, "wind", wind);
		swing(percent);
		assertEquals(1, call(player, "getHits"));
		return new int[] { (Integer) get(world, "shotLength"), ballX() };
	}

	@Test
	public void fullPowerDriveGoesFartherThanHalfPowerAndDriverFartherThanWedge() throws Throwable {
		int full = drive(0, 100, 0)[0], half = drive(0, 50, 0)[0], wedge = drive(12, 100, 0)[0];
		// Full power must carry more than one and a half times as far as half power.
		assertTrue(full + " yards*100 at full power, " + half + " at half", full > half * 3 / 2);
		// The wedge must still carry more than 50 yards (5000 units).
		assertTrue(full + " with the driver, " + wedge + " with the wedge", full > wedge * 2 && wedge > 5000);
	}

	@Test
	public void windMovesTheBall() throws Throwable {
		// wind: heading it blows to * 256 + mph; heading 1024 is -x
		int calm = drive(0, 100, 0)[1], left = drive(0, 100, 1024 << 8 | 12)[1], right = drive(0, 100, 3072 << 8 | 12)[1];
		// 500 units is 5 yards of drift either way.
		assertTrue(left + " < " + calm + " < " + right, left < calm - 500 && right > calm + 500);
	}

	@Test
	public void landingInABunkerGivesTheBunkersLie() throws Throwable {
		hole(3, 0, true); // par 3, greenside bunkers
		until(2);
		MidletHarness.set(world, "wind", 0);
		Object player = get(world, "player");
		int[] pin = pin();
		// 20 yards in -x and 5 in -y from the pin, a spot the next line requires to be kind 3.
		Object target = MidletHarness.create(loader.loadClass("Point"), pin[0] - 2000, pin[1] - 500, 0);
		assertEquals(3, call(world, "getKind", call(world, "findIndexAt", pin[0] - 2000, pin[1] - 500)));
		short[] range = (short[]) get(loader.loadClass("Unit"), "clubRanges");
		// the club and power that Unit's own simulation says come to rest in the bunker (bit 16)
		for (int slot = 8; slot <= 12; slot++)
			for (int hp = 30; hp <= 100; hp++) {
				// The player is aimed before the slot and power are set for the simulation.
				call(player, "aimAt", target);
				MidletHarness.set(player, "slot", slot);
				int power = (Integer) call(player, "calcLaunchPower", hp);
				if (((Integer) call(player, "simulateShot", power, (int) range[slot], angle(player), pin[0] - 2000, pin[1] - 500, 100) & 16) != 0) {
					call(player, "aimAt", target);
					call(player, "setShotPower", hp);
					call(world, "hit");
					until(6);
					Object lie = get(get(loader.loadClass("Terrain"), "currentShot"), "lieIndex");
					assertEquals(3, call(world, "getKind", lie));
					assertEquals(2, call(world, "lieIcon", lie)); // the bunker's icon
					assertEquals(60, call(world, "getPercent"));
					return;
				}
			}
		fail("no shot into the bunker");
	}

	@Test
	public void puttAtTheCupDropsAndEndsTheHoleWithItsStrokes() throws Throwable {
		hole(0, 0, true);
		until(2);
		int[] pin = pin();
		place(0, pin[0] + 150, pin[1] - 250, 2); // on the green, 3 yards away, after two strokes
		call(world, "nextTurn"); // the turn starts again from there
		Object player = get(world, "player");
		assertEquals(5, get(player, "state")); // putting
		swing(0);
		assertEquals(3, get(world, "player1Score"));
		assertEquals(3 - 4, ((int[]) get(player, "holeScores"))[0]); // to par, as the scorecard shows it
		assertSame(call(game, "getText", 111), get(world, "hintText"));
		int code = 0;
		for (int i = 0; i < 200 && code == 0; i++)
			code = frame(0);
		assertEquals(11, code);
	}

	@Test
	public void aGolfersSwingLeavesTheOtherGolfersAnimationAlone() throws Throwable {
		hole(0, 0, true, true);
		until(2);
		Object[] units = (Object[]) get(world, "units");
		// Whichever unit is not the one about to swing.
		Object other = units[units[0] == get(world, "player") ? 1 : 0];
		int sequence = (Integer) get(other, "currentSeq"), frame = (Integer) get(other, "frameTick"); // AnimatedSprite's
		swing(0);
		assertEquals(sequence, get(other, "currentSeq"));
		assertEquals(frame, get(other, "frameTick"));
	}

	@Test
	public void thePuttingGridsUprightEdgesJoinEachRowToTheNext() throws Throwable {
		hole(0, 0, true);
		until(2);
		int[] pin = pin();
		place(0, pin[0] + 150, pin[1] - 250, 2);
		call(world, "nextTurn");
		frame(0);
		Object cloth = get(world, "cloth");
		assertEquals(true, call(cloth, "isReady"));
		float[] v = (float[]) get(cloth, "vertices");
		short[] lower = (short[]) get(cloth, "particleStarts"), upper = (short[]) get(cloth, "particleEnds");
		int cols = (Integer) get(cloth, "columns"), rows = (Integer) get(cloth, "rows");
		for (int k = 0; k < rows; k++) // edge k, l joins vertex l of row k to vertex l of row k + 1
			for (int l = 0; l <= cols; l++) {
				// Upright edges follow the (rows + 1) * cols row edges, 3 shorts each. Vertices
				// are 4 floats each. With cols 2 and rows 1, edge 0, 0 starts at short 12 and
				// joins floats 0 and 12.
				int e = 3 * ((rows + 1) * cols + k * (cols + 1) + l), a = 4 * (k * (cols + 1) + l), b = a + 4 * (cols + 1);
				for (int i = 0; i < 3; i++)
					assertEquals((short) v[a + i] + (short) v[b + i], lower[e + i] + upper[e + i]);
			}
	}

	@Test
	public void stepReturns11AfterTheLastPlayerHolesOut() throws Throwable {
		hole(0, 0, true, false); // against a CPU player
		until(2);
		int[] pin = pin();
		place(0, pin[0], pin[1] - 300, 1);
		// The CPU's ball starts after one stroke, which is why its final score must exceed 1.
		place(1, pin[0] + 100, pin[1] - 100, 1); // nearer: plays second
		call(world, "nextTurn");
		swing(0);
		assertEquals(2, get(world, "player1Score"));
		int code = 0;
		for (int i = 0; i < 3000 && code == 0; i++) {
			// player2Score stays 0 until the CPU holes out, and code 11 may come only after that.
			boolean open = (Integer) get(world, "player2Score") == 0;
			code = frame(0);
			assertTrue(code == 0 || code == 11 && !open);
		}
		assertEquals(11, code);
		Object cpu = ((Object[]) get(world, "units"))[1];
		assertEquals(call(cpu, "getHits"), get(world, "player2Score"));
		assertTrue((Integer) get(world, "player2Score") > 1);
	}

	@Test
	public void aCpuGolferBehindThePinWhereNoAimPointSuitsPlaysTheClubPickedAtThePin() throws Throwable {
		hole(0, 0, false);
		until(2);
		int[] pin = pin();
		java.util.Arrays.fill((int[]) get(world, "aimY"), pin[1] - 10000); // all five 100 yards short of the pin
		int held = cpuSwing(pin[0] + 500, pin[1] + 3000); // behind the pin, beside the green
		Object cpu = get(world, "player");
		assertEquals(held, get(cpu, "slot"));
		assertTrue("power " + get(cpu, "basePower"), (Integer) get(cpu, "basePower") < 100);
		until(6);
		assertEquals(2, call(cpu, "getHits")); // no penalty stroke
		Object ball = call(get(loader.loadClass("Terrain"), "currentShot"), "getPosition");
		int dx = (Integer) get(ball, "x") - pin[0], dy = (Integer) get(ball, "y") - pin[1];
		// Nearer the pin than the ball began, so the chip did not run away.
		assertTrue("ends " + dx + ", " + dy + " from the pin", dx * dx + dy * dy < 500 * 500 + 3000 * 3000);
	}

	@Test
	public void aCpuGolfersChipTakesAChipClubThatReachesThoughTheClubItHeldDoesNot() throws Throwable {
		hole(0, 0, false);
		until(2);
		int[] pin = pin();
		int held = cpuSwing(pin[0], pin[1] - 2100); // 21 yards short: the held club, a full wedge, chips 20
		Object cpu = get(world, "player");
		int[] reach = (int[]) get(cpu, "shotDistances");
		assertEquals(3, get(cpu, "state")); // a chip
		// Entries from index 45 of shotDistances hold each club's chip reach in yards.
		assertTrue(reach[45 + held] < 21);
		assertTrue(reach[45 + (Integer) get(cpu, "slot")] >= 21);
	}
}
