/**
 * The project's Camera matrix under the name the Game pieces use, where the M3G Camera they
 * import hides it.
 */
final class Matrix extends Camera
{
	/**
	 * Replaces the rotation with a turn about the y axis; the translation is kept.
	 */
	final void rotateY(int angle)
	{
		int sin = MathUtil.sin(angle);
		int cos = MathUtil.cos(angle);
		m00 = cos;
		m01 = 0;
		// Turns +z toward +x: angle 1024 maps 0, 0, 4096 to 4096, 0, 0.
		m02 = sin;
		m10 = 0;
		m11 = 4096;
		m12 = 0;
		m20 = -sin;
		m21 = 0;
		m22 = cos;
	}
}
