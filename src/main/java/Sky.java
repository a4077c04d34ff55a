/*
 * Draws a sky sprite through a fixed scale, tilt and offset matrix, turning it against the
 * camera's heading so the sky seems fixed while the view turns.
 */
import javax.microedition.m3g.Transform;

final class Sky extends AnimatedSprite
{
	private Camera matrix;
	private Point upVector;
	private int baseAngle;
	private int offset;

	Sky()
	{
		matrix = new Camera();
		upVector = new Point(0, 1, 0);
		Camera mat = new Camera();
		// The matrix is a uniform scale of 200 multiplied by an X rotation of -500, with the
		// translation (16, 22, -62) written in afterwards so the rotation does not move it.
		this.matrix.setIdentity();
		this.matrix.m00 = 200;
		this.matrix.m11 = 200;
		this.matrix.m22 = 200;
		mat.rotateX(-500);
		this.matrix.multiply(mat);
		this.matrix.m03 = 16;
		this.matrix.m13 = 22;
		this.matrix.m23 = -62;
		this.offset = 0;
		this.baseAngle = 0;
	}

	public final int getAngle() { return this.baseAngle; }
	final void setBaseAngle(int angle) { this.baseAngle = angle; }

	final void randomizeOffset(int x)
	{
		// The offset is redrawn only when randomRange returns 0, as (r - 6) << 4. For example, r =
		// 9 gives 48. The parameter x is not read.
		if (Game.randomRange(0, 9-1) == 0)
			this.offset = (Game.randomRange(0, 13-1) - 6) << 4;
	}

	final void render(Camera view)
	{
		// Heading of the camera, in 4096 steps per full turn
		int yaw;
		if ((yaw = Terrain.atan2(
			this.upVector.x * view.m00 + this.upVector.y * view.m01 + this.upVector.z * view.m02,
			this.upVector.x * view.m20 + this.upVector.y * view.m21 + this.upVector.z * view.m22
		) + 1024) < 0)
			yaw += 4096;

		// After the shift by 1024 and the wrap of negatives, yaw ends in 0..4096.
		if (yaw > 4096)
			yaw -= 4096;

		// Subtracting yaw counter-rotates the sprite against the camera, and baseAngle plus the
		// random offset fix where the sky sits.
		this.setAngle(this.baseAngle + this.offset - yaw);
		tmpPose.set(this.matrix);
		tmpPose.multiply(super.pose);
		Transform transform = tmpPose.toTransform(tmpPose);
		// The composed pose gets an extra 90 degree turn about X before drawing, and any render
		// exception is ignored.
		transform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);

		try
		{
			AnimatedSprite.renderer.render(super.node, transform);
		}
		catch (Exception e) {}
	}
}
