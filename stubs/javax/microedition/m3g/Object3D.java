/*
 * Stand-in for the JSR-184 (M3G) renderer, as no package registry serves one.
 * It keeps what it is given and draws no 3D.
 */
package javax.microedition.m3g;

public abstract class Object3D
{
	/** Nothing is animated, so the pose stays valid forever. */
	public int animate(int worldTime)
	{
		return Integer.MAX_VALUE;
	}
}
