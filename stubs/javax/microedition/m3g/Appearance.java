/*
 * Stand-in for the JSR-184 (M3G) renderer, as no package registry serves one.
 * It keeps what it is given and draws no 3D.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D
{
	private Material material;
	private final Texture2D[] textures = new Texture2D[2];
	private CompositingMode compositingMode;
	private PolygonMode polygonMode;
	private Fog fog;

	public void setMaterial(Material material)
	{
		this.material = material;
	}

	public void setTexture(int index, Texture2D texture)
	{
		textures[index] = texture;
	}

	public void setCompositingMode(CompositingMode compositingMode)
	{
		this.compositingMode = compositingMode;
	}

	public CompositingMode getCompositingMode()
	{
		return compositingMode;
	}

	public void setPolygonMode(PolygonMode polygonMode)
	{
		this.polygonMode = polygonMode;
	}

	public PolygonMode getPolygonMode()
	{
		return polygonMode;
	}

	public void setFog(Fog fog)
	{
		this.fog = fog;
	}
}
