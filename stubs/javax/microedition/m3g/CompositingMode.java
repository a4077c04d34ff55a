/*
 * Stand-in for the JSR-184 (M3G) renderer, as no package registry serves one.
 * It keeps what it is given and draws no 3D.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
	public static final int ALPHA_ADD = 65;

	private float alphaThreshold;
	private int blending;

	/**
	 * Unchecked; M3G requires 0 to 1.
	 */
	public void setAlphaThreshold(float threshold)
	{
		alphaThreshold = threshold;
	}

	public void setBlending(int mode)
	{
		blending = mode;
	}
}
