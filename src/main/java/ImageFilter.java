/**
 * Rescales an ARGB image by nearest neighbour.
 */
final class ImageFilter
{
	private final int width;
	private final int height;
	private final int[] pixels;

	ImageFilter(int width, int height, int[] pixels)
	{
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	/**
	 * The flag is not used.
	 */
	final FilterResult scale(int newWidth, int newHeight, boolean flag)
	{
		// Result pixels are stored row by row, newWidth to a row; a zero size gives an empty
		// array.
		int[] scaled = new int[newWidth * newHeight];
		for (int y = 0; y < newHeight; y++)
		{
			// Start of the nearest source row; for example, scaling height 64 to 32 takes row 10
			// for y = 5.
			int row = y * height / newHeight * width;
			for (int x = 0; x < newWidth; x++)
				scaled[y * newWidth + x] = pixels[row + x * width / newWidth];
		}
		return new FilterResult(scaled);
	}
}
