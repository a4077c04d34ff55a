/*
 * Stand-in for the JSR-184 (M3G) renderer, as no package registry serves one.
 * It keeps what it is given and draws no 3D.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
	private static Graphics3D instance;

	private Graphics target;
	private int viewportX;
	private int viewportY;
	private int viewportWidth;
	private int viewportHeight;
	private Camera camera;
	private Transform cameraTransform;

	private Graphics3D()
	{
	}

	public static Graphics3D getInstance()
	{
		if (instance == null)
		{
			instance = new Graphics3D();
		}
		return instance;
	}

	public void setViewport(int x, int y, int width, int height)
	{
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	public void setCamera(Camera camera, Transform transform)
	{
		this.camera = camera;
		this.cameraTransform = transform;
	}

	/** Only a javax.microedition.lcdui.Graphics is taken as target. */
	public void bindTarget(Object target)
	{
		// A second bind without releaseTarget is accepted, unlike M3G, which throws
		// IllegalStateException.
		if (!(target instanceof Graphics))
		{
			throw new IllegalArgumentException();
		}
		this.target = (Graphics) target;
	}

	public void releaseTarget()
	{
		target = null;
	}

	/** Fills the viewport (the clip if no viewport was set) with the background colour. */
	public void clear(Background background)
	{
		if (target == null || (background != null && !background.colorClearEnable))
		{
			return;
		}
		int x = viewportX;
		int y = viewportY;
		int width = viewportWidth;
		int height = viewportHeight;
		if (width <= 0 || height <= 0)
		{
			x = target.getClipX();
			y = target.getClipY();
			width = target.getClipWidth();
			height = target.getClipHeight();
		}
		int saved = target.getColor();
		target.setColor(background == null ? 0 : background.color);
		target.fillRect(x, y, width, height);
		target.setColor(saved);
	}

	/**
	 * Draws nothing; M3G renders here.
	 */
	public void render(Node node, Transform transform)
	{
	}

	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform)
	{
	}
}
