/**
 * Scratch space shared by the 3D code; each user overwrites it.
 */
final class Renderer
{
	/**
	 * Sixteen floats, one 4x4 matrix, as Camera.toTransform fills it.
	 */
	static float[] tempMatrix = new float[16];
}
