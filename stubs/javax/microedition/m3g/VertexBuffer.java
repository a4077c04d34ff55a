/*
 * Stand-in for the JSR-184 (M3G) renderer, as no package registry serves one.
 * It keeps what it is given and draws no 3D.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
	private VertexArray positions;
	private float positionScale;
	private float[] positionBias;
	private final VertexArray[] texCoords = new VertexArray[2];
	private final float[] texCoordScales = new float[2];
	private final float[][] texCoordBiases = new float[2][];

	/**
	 * The component count is unchecked; M3G requires three.
	 */
	public void setPositions(VertexArray positions, float scale, float[] bias)
	{
		this.positions = positions;
		this.positionScale = scale;
		this.positionBias = bias == null ? null : bias.clone();
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
	{
		this.texCoords[index] = texCoords;
		this.texCoordScales[index] = scale;
		this.texCoordBiases[index] = bias == null ? null : bias.clone();
	}
}
