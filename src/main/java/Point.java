/**
 * A mutable integer point; set and copyFrom overwrite all three coordinates in place.
 */
final class Point
{
	int x;
	int y;
	int z;

	Point()
	{
	}

	Point(int x, int y, int z)
	{
		set(x, y, z);
	}

	final void set(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	final void copyFrom(Point point)
	{
		x = point.x;
		y = point.y;
		z = point.z;
	}
}
