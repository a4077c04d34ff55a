/*
 * Stand-in for the JSR-184 (M3G) renderer, as no package registry serves one.
 * It keeps what it is given and draws no 3D.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_MODULATE = 227;
	public static final int FUNC_REPLACE = 228;

	private final Image2D image;
	private int blending = FUNC_MODULATE;
	private int levelFilter = FILTER_BASE_LEVEL;
	private int imageFilter = FILTER_NEAREST;

	/**
	 * Any image size is taken, unlike M3G, which requires power-of-two sizes.
	 */
	public Texture2D(Image2D image)
	{
		if (image == null)
		{
			throw new NullPointerException();
		}
		this.image = image;
	}

	public void setBlending(int func)
	{
		blending = func;
	}

	public void setFiltering(int levelFilter, int imageFilter)
	{
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}
}
