/**
 * Fixed point helpers: 4096 stands for 1.0, and a full turn is 4096 angle units.
 */
final class MathUtil
{
	static final int sin(int angle)
	{
		// Rounded to nearest: 1024 (a quarter turn) gives 4096, and 512 gives 2896.
		return (int) Math.floor(Math.sin(angle * Math.PI / 2048) * 4096 + 0.5);
	}

	static final int cos(int angle)
	{
		return (int) Math.floor(Math.cos(angle * Math.PI / 2048) * 4096 + 0.5);
	}

	/**
	 * Integer square root, rounded down; 0 for negative values.
	 */
	static final int sqrt(int value)
	{
		// The cast truncates, so 15 gives 3.
		return value <= 0 ? 0 : (int) Math.sqrt(value);
	}
}
