final class FilterResult
{
	private final int[] pixels;

	FilterResult(int[] pixels)
	{
		// Keeps the array it is given; getPixels returns that same array.
		this.pixels = pixels;
	}

	/**
	 * The ARGB pixels, an int[].
	 */
	final Object getPixels()
	{
		return pixels;
	}
}
