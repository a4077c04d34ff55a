/**
 * A ball: where it is, where it was one step before, and how it moves. Positions are world units
 * (100 to the yard, z up), velocities 1/256 units a slice, and a slice is 256 ticks.
 *
 * In the air the ball falls, drifts with the wind and curves with its side spin. Meeting the ground
 * (bounce) bounces it as the surface under it says, and a bounce too weak to leave the ground makes
 * it roll: rolling, it is slowed by the surface and pulled down the slope of the ground it is on
 * (turn), until it rests. The surface is Terrain.terrainData's row for the kind of lieIndex
 * (fairway for -1); baseLoft, loftDrop, backspinRate and carryPercent hold one byte per shot
 * type (Unit.state).
 */
final class Shot
{
	/** Loft in degrees of a club of range 0. */
	static byte[] baseLoft;
	/** Degrees of loft less per 100 yards of club range. */
	static byte[] loftDrop;
	/** Backspin: percent of the speed along the ground lost at the first bounce, per 10 of hit rate. */
	static byte[] backspinRate;
	/** Percent of the club's range carried in the air at full power; 0 for a ball that only rolls. */
	static byte[] carryPercent;

	/** Index of the course surface the ball lies on (see Terrain.getKind), or -1. */
	int lieIndex;

	private Point position = new Point();
	private Point prevPosition = new Point();
	private Point lie = new Point();
	private boolean active;
	private boolean rolling;
	private int bounces;
	private int spin;
	private int backspin;
	private int gravity;
	private int windX;
	private int windY;
	// the ground the ball rolls on, 128 = 1.0
	private int normalX;
	private int normalY;
	private int normalZ = 128;
	// velocity and the fraction of a unit the position has moved past, 1/256
	private int[] motion = new int[6];
	private int[] stepStart = new int[6];

	Shot(int x, int y, int z)
	{
		reset(x, y, z);
	}

	/**
	 * Puts the ball at rest at x, y, z in calm air.
	 */
	final void reset(int x, int y, int z)
	{
		position.set(x, y, z);
		prevPosition.set(x, y, z);
		lie.set(x, y, z);
		active = false;
		rolling = false;
		lieIndex = -1;
		// -5 units a slice per slice, in the 1/256 units velocities use: -1280.
		gravity = -5 << 8;
		windX = 0;
		windY = 0;
		for (int i = 0; i < 6; i++)
			motion[i] = 0;
	}

	final void copyFrom(Shot shot)
	{
		position.copyFrom(shot.position);
		prevPosition.copyFrom(shot.prevPosition);
		lie.copyFrom(shot.lie);
		active = shot.active;
		rolling = shot.rolling;
		lieIndex = shot.lieIndex;
		bounces = shot.bounces;
		spin = shot.spin;
		backspin = shot.backspin;
		gravity = shot.gravity;
		windX = shot.windX;
		windY = shot.windY;
		normalX = shot.normalX;
		normalY = shot.normalY;
		normalZ = shot.normalZ;
		// stepStart is not copied; step refills it from motion before it moves.
		System.arraycopy(shot.motion, 0, motion, 0, 6);
	}

	/**
	 * wind is the direction it blows to (a heading, 4096 a turn) times 256 plus its speed in mph;
	 * gravity is in units a slice per slice, negative downwards.
	 */
	final void setEnvironment(int wind, int gravity)
	{
		int speed = wind & 0xFF;
		// Heading 0 blows along +y: speed 10 gives windY 4096 * 10 * 21 >> 12 = 210 and windX 0.
		windX = -MathUtil.sin(wind >> 8) * speed * 21 >> 12;
		windY = MathUtil.cos(wind >> 8) * speed * 21 >> 12;
		this.gravity = gravity << 8;
	}

	/**
	 * Hits the ball from where it lies along heading angle (4096 a turn, 0 = +y). normal is the
	 * ground under it; power is percent (100 = the club's range), less on a lie that takes power
	 * (Terrain.getPercent); range is the club's range in
	 * yards; hitRate scales the backspin; spin curves the flight (positive to the right); type is
	 * the shot type.
	 */
	final void launch(Point normal, int power, int range, int angle, int hitRate, int spin, int type)
	{
		// Scaled by the lie's power percent: power 100 on a 50 percent lie becomes 50.
		power = Math.max(0, power * surface(3) / 100);
		prevPosition.copyFrom(position);
		normalX = normal.x;
		normalY = normal.y;
		normalZ = normal.z;
		active = true;
		bounces = 0;
		this.spin = spin;
		// For example, hitRate 20 and a rate of 15 lose 30 percent at the first bounce.
		backspin = hitRate * backspinRate[type] / 10;
		// range * percent is already the carry in world units: 200 yards at 80 percent is 16000
		// units, 160 yards.
		int carry = range * carryPercent[type];
		int speed;
		int loft = 0;
		if (carry == 0)
		{
			// Rolling speed falls by (100 - roll) percent a slice, so this one rolls about range.
			rolling = true;
			speed = range * 256 * (100 - surface(2));
		}
		else
		{
			rolling = false;
			// Degrees to angle units: 20 degrees is 20 * 4096 / 360 = 227. At least 1 degree keeps
			// sin(2 * loft) from being 0.
			loft = Math.max(1, baseLoft[type] - loftDrop[type] * range / 100) * 4096 / 360;
			// carry = v * v * sin(2 * loft) / g
			speed = (int) Math.sqrt((double) carry * -gravity * 65536 / MathUtil.sin(2 * loft) * 4096 / 256);
		}
		// Speed scales linearly with power, so the carry scales with its square.
		speed = speed * power / 100;
		// The part of the speed along the ground; heading 0 sends it along +y, 1024 along -x.
		int across = MathUtil.cos(loft) * speed >> 12;
		motion[0] = -MathUtil.sin(angle) * across >> 12;
		motion[1] = MathUtil.cos(angle) * across >> 12;
		motion[2] = MathUtil.sin(loft) * speed >> 12;
	}

	final boolean isActive()
	{
		return active;
	}

	/**
	 * Moves the ball for ticks (256 = one slice) through the air or along the ground.
	 */
	final void step(int ticks)
	{
		// Saved even at rest, so undoStep always takes back exactly this call.
		prevPosition.copyFrom(position);
		System.arraycopy(motion, 0, stepStart, 0, 6);
		if (!active)
			return;
		int vx = motion[0];
		int vy = motion[1];
		// Squared in double, since squares of large speeds overflow an int.
		int speed = (int) Math.sqrt((double) vx * vx + (double) vy * vy);
		if (rolling)
		{
			// Slope pull is gravity along the ground; 32 is the rolling resistance every surface has.
			int slopeX = -gravity * normalX >> 7;
			int slopeY = -gravity * normalY >> 7;
			// Per full slice: speed 1000 on a 90 percent roll surface loses 1000 * 10 / 100 + 32 =
			// 132.
			int brake = (speed * (100 - surface(2)) / 100 + 32) * ticks >> 8;
			if (speed <= brake)
			{
				vx = 0;
				vy = 0;
				// A stopped ball stays at rest only where the slope pull is no more than the base
				// resistance of 32.
				if (slopeX * slopeX + slopeY * slopeY <= 32 * 32)
				{
					stop();
					return;
				}
			}
			else
			{
				// In long, since vx * brake can overflow an int.
				vx -= (int) ((long) vx * brake / speed);
				vy -= (int) ((long) vy * brake / speed);
			}
			// Slope pull example: gravity -1280 and normalX 16 (0.125) give 1280 * 16 >> 7 = 160 a
			// slice.
			vx += slopeX * ticks >> 8;
			vy += slopeY * ticks >> 8;
			motion[2] = 0;
		}
		else
		{
			int ax = windX;
			int ay = windY;
			if (speed > 0)
			{
				// Side spin pushes square to the flight, to the right for positive spin.
				ax += (int) ((long) vy * spin * 4 / 3 / speed);
				ay -= (int) ((long) vx * spin * 4 / 3 / speed);
			}
			vx += ax * ticks >> 8;
			vy += ay * ticks >> 8;
			motion[2] += gravity * ticks >> 8;
		}
		motion[0] = vx;
		motion[1] = vy;
		int dx = move(0, ticks);
		int dy = move(1, ticks);
		// Rolling, z follows the plane of the ground instead of motion[2]; normalZ must not be 0.
		if (rolling)
			position.z -= (normalX * dx + normalY * dy) / normalZ;
		else
			move(2, ticks);
	}

	// Moves the position along one axis; returns how many units it moved.
	private int move(int axis, int ticks)
	{
		// motion[axis + 3] carries the 1/256 fraction left over, so slow speeds add up: 100 a
		// slice moves one unit on the third slice with 44 left.
		int sub = motion[axis] * ticks / 256 + motion[axis + 3];
		// For a negative sum, >> 8 rounds down and & 0xFF keeps 0..255: -1 moves -1 and keeps 255.
		int whole = sub >> 8;
		motion[axis + 3] = sub & 0xFF;
		if (axis == 0)
			position.x += whole;
		else if (axis == 1)
			position.y += whole;
		else
			position.z += whole;
		return whole;
	}

	final Point getPosition()
	{
		return position;
	}

	final Point getPrevPosition()
	{
		return prevPosition;
	}

	/**
	 * Whether the ball is rolling along the ground.
	 */
	final boolean isRolling()
	{
		return active && rolling;
	}

	/**
	 * Whether the ball rests on the ground.
	 */
	final boolean isAtRest()
	{
		return !active;
	}

	/**
	 * Brings the ball to rest where it is; that becomes its lie (getLie).
	 */
	final void stop()
	{
		active = false;
		rolling = false;
		motion[0] = 0;
		motion[1] = 0;
		motion[2] = 0;
		// The resting place becomes the lie.
		lie.copyFrom(position);
	}

	final void setSpin(int spin)
	{
		this.spin = spin;
	}

	/**
	 * The point the ball was last at rest on.
	 */
	final void setLie(Point point)
	{
		lie.copyFrom(point);
	}

	final Point getLie()
	{
		return lie;
	}

	/**
	 * The rolling ball goes on over ground with this normal (128 = 1.0), its way turned by angle.
	 */
	final void turn(Point normal, int angle)
	{
		normalX = normal.x;
		normalY = normal.y;
		normalZ = normal.z;
		rotate(angle);
	}

	/**
	 * Takes back the last step, so that a shorter one can be made instead.
	 */
	final void undoStep()
	{
		position.copyFrom(prevPosition);
		// stepStart is motion before the last step, fractions included, so the step can be redone
		// shorter.
		System.arraycopy(stepStart, 0, motion, 0, 6);
	}

	/**
	 * Bounces the ball off ground with this normal (128 = 1.0), its way turned by angle. The part
	 * of the speed into the ground comes back by the surface's bounce percent and the part along
	 * it is kept by its skid percent, less the backspin at the first bounce; a bounce that would
	 * not lift the ball makes it roll.
	 */
	final void bounce(Point normal, int angle)
	{
		// Speed along the normal; negative while the ball moves into the ground.
		int into = (motion[0] * normal.x + motion[1] * normal.y + motion[2] * normal.z) / 128;
		// bounces counts up here, so backspin acts on the first bounce only.
		int skid = surface(1) - (bounces++ == 0 ? backspin : 0);
		int out = Math.max(0, -into) * surface(0) / 100;
		for (int i = 0; i < 3; i++)
		{
			int n = i == 0 ? normal.x : i == 1 ? normal.y : normal.z;
			// The part along the ground, motion less n * into, is cut to skid percent; the part
			// into the ground is replaced by out along the normal.
			motion[i] = (motion[i] - n * into / 128) * Math.max(0, skid) / 100 + n * out / 128;
		}
		rotate(angle);
		// Under 12 units a slice out of the ground, bouncing ends: flat ground, z speed -2000 and
		// a 30 percent bounce give 600, under 3072, so the ball rolls.
		if (out < 12 << 8)
		{
			rolling = true;
			motion[2] = 0;
			normalX = normal.x;
			normalY = normal.y;
			normalZ = normal.z;
		}
	}

	private void rotate(int angle)
	{
		int cos = MathUtil.cos(angle);
		int sin = MathUtil.sin(angle);
		int vx = motion[0];
		// A positive angle turns +x toward +y.
		motion[0] = vx * cos - motion[1] * sin >> 12;
		motion[1] = vx * sin + motion[1] * cos >> 12;
	}

	// Column of Terrain.terrainData for the surface under the ball: 0 bounce, 1 skid, 2 roll,
	// 3 power, all percent.
	private int surface(int column)
	{
		Terrain terrain = Game.getTerrain();
		// Without a Terrain, kind 0, the fairway row.
		int kind = terrain == null ? 0 : terrain.getKind(lieIndex);
		// Five bytes per surface kind, so kind * 5 + column.
		return Terrain.terrainData[kind * 5 + column];
	}

	/**
	 * Distance from the ball to x, y in hundreds of units, the unit the HUD shows distances in.
	 */
	final int computeDistance(int x, int y)
	{
		long dx = position.x - x;
		long dy = position.y - y;
		// In long, since squares of course-wide distances overflow an int.
		return (int) Math.sqrt(dx * dx + dy * dy) / 100;
	}
}
