/*
 * Stand-in for the JSR-184 (M3G) renderer, as no package registry serves one.
 * It keeps what it is given and draws no 3D.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D
{
	public static final int RGBA = 100;

	private final int format;
	private final int width;
	private final int height;

	/**
	 * Keeps the size only; M3G copies the pixels.
	 */
	public Image2D(int format, Object image)
	{
		if (!(image instanceof Image))
		{
			throw new IllegalArgumentException();
		}
		this.format = format;
		this.width = ((Image) image).getWidth();
		this.height = ((Image) image).getHeight();
	}
}
