/*
 * Stand-in for the JSR-184 (M3G) renderer, as no package registry serves one.
 * It keeps what it is given and draws no 3D.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
	private final int numComponents;
	private final int componentSize;
	private final short[] values;

	public VertexArray(int numVertices, int numComponents, int componentSize)
	{
		this.numComponents = numComponents;
		this.componentSize = componentSize;
		this.values = new short[numVertices * numComponents];
	}

	/**
	 * componentSize is unchecked, unlike M3G.
	 */
	public void set(int firstVertex, int numVertices, short[] values)
	{
		System.arraycopy(values, 0, this.values, firstVertex * numComponents, numVertices * numComponents);
	}
}
