/*
 * Stand-in for the JSR-184 (M3G) renderer, as no package registry serves one.
 * It keeps what it is given and draws no 3D.
 */
package javax.microedition.m3g;

public class Camera extends Node
{
	private float fovy;
	private float aspectRatio;
	private float near;
	private float far;

	/**
	 * Unchecked; M3G rejects bad values.
	 */
	public void setPerspective(float fovy, float aspectRatio, float near, float far)
	{
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}
}
