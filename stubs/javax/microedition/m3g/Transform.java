/*
 * Stand-in for the JSR-184 (M3G) renderer, as no package registry serves one.
 * It keeps what it is given and draws no 3D.
 */
package javax.microedition.m3g;

/** A 4x4 float matrix stored row-major, identity when created. */
public class Transform
{
	private final float[] m = new float[16];
	private final float[] tmp = new float[16];
	private final float[] rot = new float[16];

	public Transform()
	{
		m[0] = m[5] = m[10] = m[15] = 1.0f;
	}

	/**
	 * A short array throws ArrayIndexOutOfBoundsException here, where M3G throws
	 * IllegalArgumentException.
	 */
	public void set(float[] matrix)
	{
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	/** this = this x other */
	public void postMultiply(Transform other)
	{
		multiply(other.m);
	}

	/** this = this x R, R a rotation of angle degrees about the normalised axis. */
	public void postRotate(float angle, float ax, float ay, float az)
	{
		if (angle == 0.0f)
		{
			return;
		}
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (len == 0.0f)
		{
			throw new IllegalArgumentException();
		}
		float x = ax / len;
		float y = ay / len;
		float z = az / len;
		double rad = Math.toRadians(angle);
		float c = (float) Math.cos(rad);
		float s = (float) Math.sin(rad);
		float t = 1.0f - c;
		float[] r = rot;
		r[0] = t * x * x + c;
		r[1] = t * x * y - s * z;
		r[2] = t * x * z + s * y;
		r[4] = t * x * y + s * z;
		r[5] = t * y * y + c;
		r[6] = t * y * z - s * x;
		r[8] = t * x * z - s * y;
		r[9] = t * y * z + s * x;
		r[10] = t * z * z + c;
		r[3] = r[7] = r[11] = r[12] = r[13] = r[14] = 0.0f;
		r[15] = 1.0f;
		multiply(r);
	}

	/** Replaces each consecutive (x, y, z, w) in v by this x (x, y, z, w). */
	public void transform(float[] v)
	{
		if (v.length % 4 != 0)
		{
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < v.length; i += 4)
		{
			float x = v[i];
			float y = v[i + 1];
			float z = v[i + 2];
			float w = v[i + 3];
			for (int row = 0; row < 4; row++)
			{
				v[i + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z + m[row * 4 + 3] * w;
			}
		}
	}

	private void multiply(float[] b)
	{
		for (int row = 0; row < 4; row++)
		{
			for (int col = 0; col < 4; col++)
			{
				float sum = 0.0f;
				for (int k = 0; k < 4; k++)
				{
					sum += m[row * 4 + k] * b[k * 4 + col];
				}
				tmp[row * 4 + col] = sum;
			}
		}
		System.arraycopy(tmp, 0, m, 0, 16);
	}
}
