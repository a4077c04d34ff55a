/*
 * Matrices are changed in place: setIdentity and rotateX reset the matrix, multiply composes
 * another matrix in on the right, and normalize rescales the rotation rows after a chain of
 * multiplies. toTransform turns a matrix into an M3G Transform for drawing, going through the
 * shared scratch array Renderer.tempMatrix.
 */
import javax.microedition.m3g.Transform;

/**
 * Fixed point 3x4 matrix: the rotation m00..m22 with 4096 = 1.0, and the translation m03, m13,
 * m23 in plain units. A point p maps to rotation * p + translation.
 */
class Camera
{
	int m00, m01, m02, m03;
	int m10, m11, m12, m13;
	int m20, m21, m22, m23;

	/**
	 * 4096 on the diagonal is 1.0, so every point maps to itself.
	 */
	final void setIdentity()
	{
		m00 = 4096;
		m01 = 0;
		m02 = 0;
		m03 = 0;
		m10 = 0;
		m11 = 4096;
		m12 = 0;
		m13 = 0;
		m20 = 0;
		m21 = 0;
		m22 = 4096;
		m23 = 0;
	}

	/**
	 * Replaces the rotation with a turn about the x axis; the translation is kept.
	 */
	final void rotateX(int angle)
	{
		int sin = MathUtil.sin(angle);
		int cos = MathUtil.cos(angle);
		m00 = 4096;
		m01 = 0;
		m02 = 0;
		m10 = 0;
		m11 = cos;
		m12 = -sin;
		m20 = 0;
		m21 = sin;
		m22 = cos;
	}

	/**
	 * this = this * matrix, so matrix is applied first.
	 */
	final void multiply(Camera matrix)
	{
		int x = m00;
		int y = m01;
		int z = m02;
		// x, y and z hold this row before it is overwritten, so later columns still use the old
		// values; the shift by 12 rescales a product of two 4096-based values, so 4096 * 4096 >>
		// 12 gives 4096.
		m00 = x * matrix.m00 + y * matrix.m10 + z * matrix.m20 >> 12;
		m01 = x * matrix.m01 + y * matrix.m11 + z * matrix.m21 >> 12;
		m02 = x * matrix.m02 + y * matrix.m12 + z * matrix.m22 >> 12;
		// The translation gains the other matrix's translation turned by this row, so that
		// matrix's offset is applied before this one's.
		m03 += x * matrix.m03 + y * matrix.m13 + z * matrix.m23 >> 12;
		x = m10;
		y = m11;
		z = m12;
		m10 = x * matrix.m00 + y * matrix.m10 + z * matrix.m20 >> 12;
		m11 = x * matrix.m01 + y * matrix.m11 + z * matrix.m21 >> 12;
		m12 = x * matrix.m02 + y * matrix.m12 + z * matrix.m22 >> 12;
		m13 += x * matrix.m03 + y * matrix.m13 + z * matrix.m23 >> 12;
		x = m20;
		y = m21;
		z = m22;
		m20 = x * matrix.m00 + y * matrix.m10 + z * matrix.m20 >> 12;
		m21 = x * matrix.m01 + y * matrix.m11 + z * matrix.m21 >> 12;
		m22 = x * matrix.m02 + y * matrix.m12 + z * matrix.m22 >> 12;
		m23 += x * matrix.m03 + y * matrix.m13 + z * matrix.m23 >> 12;
	}

	final void set(Camera matrix)
	{
		m00 = matrix.m00;
		m01 = matrix.m01;
		m02 = matrix.m02;
		m03 = matrix.m03;
		m10 = matrix.m10;
		m11 = matrix.m11;
		m12 = matrix.m12;
		m13 = matrix.m13;
		m20 = matrix.m20;
		m21 = matrix.m21;
		m22 = matrix.m22;
		m23 = matrix.m23;
	}

	/**
	 * Scales each row of the rotation back to length 4096, undoing the rounding of multiply.
	 */
	final void normalize()
	{
		// A row of length 4096 squares to about 16.8 million, well inside int range.
		int length = MathUtil.sqrt(m00 * m00 + m01 * m01 + m02 * m02);
		// An all-zero row is left as it is, which avoids dividing by zero.
		if (length != 0)
		{
			// For example, a row of (4100, 0, 0) has length 4100, and m00 becomes (4100 << 12) /
			// 4100 = 4096.
			m00 = (m00 << 12) / length;
			m01 = (m01 << 12) / length;
			m02 = (m02 << 12) / length;
		}
		length = MathUtil.sqrt(m10 * m10 + m11 * m11 + m12 * m12);
		if (length != 0)
		{
			m10 = (m10 << 12) / length;
			m11 = (m11 << 12) / length;
			m12 = (m12 << 12) / length;
		}
		length = MathUtil.sqrt(m20 * m20 + m21 * m21 + m22 * m22);
		if (length != 0)
		{
			m20 = (m20 << 12) / length;
			m21 = (m21 << 12) / length;
			m22 = (m22 << 12) / length;
		}
	}

	static final Transform toTransform(Camera matrix)
	{
		// The array is shared, so its contents are overwritten on each call.
		float[] values = Renderer.tempMatrix;
		values[0] = matrix.m00 / 4096.0F;
		values[1] = matrix.m01 / 4096.0F;
		values[2] = matrix.m02 / 4096.0F;
		// Translation entries stay in plain units; only the rotation entries are divided by 4096.
		values[3] = matrix.m03;
		values[4] = matrix.m10 / 4096.0F;
		values[5] = matrix.m11 / 4096.0F;
		values[6] = matrix.m12 / 4096.0F;
		values[7] = matrix.m13;
		values[8] = matrix.m20 / 4096.0F;
		values[9] = matrix.m21 / 4096.0F;
		values[10] = matrix.m22 / 4096.0F;
		values[11] = matrix.m23;
		// A bottom row of 0, 0, 0, 1 keeps the 4x4 matrix affine.
		values[12] = 0.0F;
		values[13] = 0.0F;
		values[14] = 0.0F;
		values[15] = 1.0F;
		Transform transform = new Transform();
		transform.set(values);
		return transform;
	}
}
