/**
 * An angle, in 4096 units a turn, that moves toward a target on each step.
 */
final class AngleTracker
{
	/**
	 * Current angle, in the same 4096-a-turn units as target.
	 */
	private int angle;
	private int target;
	private int divisor;
	private int maxStep;

	/**
	 * Each step covers the remaining distance divided by divisor, and at most maxStep of it
	 * unless maxStep is 0.
	 */
	final void start(int target, int divisor, int maxStep)
	{
		this.target = target;
		this.divisor = divisor;
		this.maxStep = maxStep;
	}

	final void step()
	{
		int distance = target - angle;
		// divisor must not be 0.
		int move = distance / divisor;
		if (maxStep != 0 && Math.abs(move) > maxStep)
			move = distance < 0 ? -maxStep : maxStep;
		// Once distance / divisor truncates to 0, the last step lands exactly on the target.
		if (move == 0)
			move = distance;
		angle += move;
	}

	final int getAngle()
	{
		return angle;
	}

	final int getTargetAngle()
	{
		return target;
	}
}
