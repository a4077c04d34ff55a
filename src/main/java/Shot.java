/**
 * A ball: where it is, where it was one step before, and whether it is still moving.
 *
 * First version: only the members its callers use. The flight itself (the tables shotDataA..D,
 * wind, gravity, spin, bounces, rolling) is not written yet: a launched ball comes to rest where
 * it was launched on its first step.
 */
final class Shot
{
	static byte[] shotDataA;
	static byte[] shotDataB;
	static byte[] shotDataC;
	static byte[] shotDataD;

	/** Index of the course surface the ball lies on (see Terrain.getKind), or -1. */
	int targetIndex;

	private Point position = new Point();
	private Point prevPosition = new Point();
	private Point target = new Point();
	private boolean active;

	Shot(int x, int y, int z)
	{
		reset(x, y, z);
	}

	final void reset(int x, int y, int z)
	{
		position.set(x, y, z);
		prevPosition.set(x, y, z);
		active = false;
		targetIndex = -1;
	}

	final void copyFrom(Shot shot)
	{
		position.copyFrom(shot.position);
		prevPosition.copyFrom(shot.prevPosition);
		target.copyFrom(shot.target);
		active = shot.active;
		targetIndex = shot.targetIndex;
	}

	final void setEnvironment(int wind, int gravity)
	{
	}

	final void launch(Point from, int power, int range, int angle, int hitRate, int spin, int type)
	{
		position.copyFrom(from);
		prevPosition.copyFrom(from);
		active = true;
	}

	final boolean isActive()
	{
		return active;
	}

	final void step(int ticks)
	{
		prevPosition.copyFrom(position);
		active = false;
	}

	final Point getPosition()
	{
		return position;
	}

	final Point getPrevPosition()
	{
		return prevPosition;
	}

	final boolean isHit()
	{
		return false;
	}

	final boolean hitTerrain()
	{
		return !active;
	}

	final void stop()
	{
		active = false;
	}

	final void setSpin(int spin)
	{
	}

	final void setTarget(Point point)
	{
		target.copyFrom(point);
	}

	final Point getTarget()
	{
		return target;
	}

	final void turn(Point point, int angle)
	{
	}

	final void advance()
	{
	}

	final void adjust(Point point, int angle)
	{
	}

	/**
	 * Distance from the ball to x, y in hundreds of units, the unit the HUD shows distances in.
	 */
	final int computeDistance(int x, int y)
	{
		int dx = position.x - x;
		int dy = position.y - y;
		return MathUtil.sqrt(dx * dx + dy * dy) / 100;
	}
}
