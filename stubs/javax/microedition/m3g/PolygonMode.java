/*
 * Stand-in for the JSR-184 (M3G) renderer, as no package registry serves one.
 * It keeps what it is given and draws no 3D.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
	public static final int CULL_NONE = 162;
	public static final int SHADE_FLAT = 164;

	private int culling;
	private int shading;
	private boolean perspectiveCorrection;
	private boolean localCameraLighting;
	private boolean twoSidedLighting;

	/**
	 * Invalid modes are kept; M3G throws.
	 */
	public void setCulling(int mode)
	{
		culling = mode;
	}

	public void setShading(int mode)
	{
		shading = mode;
	}

	public void setPerspectiveCorrectionEnable(boolean enable)
	{
		perspectiveCorrection = enable;
	}

	public void setLocalCameraLightingEnable(boolean enable)
	{
		localCameraLighting = enable;
	}

	public void setTwoSidedLightingEnable(boolean enable)
	{
		twoSidedLighting = enable;
	}
}
