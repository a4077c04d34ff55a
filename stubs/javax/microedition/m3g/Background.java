/*
 * Stand-in for the JSR-184 (M3G) renderer, as no package registry serves one.
 * It keeps what it is given and draws no 3D.
 */
package javax.microedition.m3g;

public class Background extends Object3D
{
	/** Read by Graphics3D.clear; 0x00000000 as in JSR-184. */
	int color = 0x00000000;
	boolean colorClearEnable = true;

	public void setColorClearEnable(boolean enable)
	{
		colorClearEnable = enable;
	}
}
