/*
 * Stand-in for the JSR-184 (M3G) renderer, as no package registry serves one.
 * It keeps what it is given and draws no 3D.
 */
package javax.microedition.m3g;

public class Mesh extends Node
{
	private Appearance appearance;

	/**
	 * Drops vertices and triangles, which M3G keeps.
	 */
	public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance)
	{
		this.appearance = appearance;
	}

	public Appearance getAppearance(int index)
	{
		if (index != 0)
		{
			throw new IndexOutOfBoundsException();
		}
		return appearance;
	}
}
