/*
 * Solves a two-bone arm (upper 6, lower 5) reaching toward a target in local space. It returns
 * Euler rotations for the upper arm, an elbow bend, a stretch scale and the remaining distance it
 * cannot reach.
 */
package net.lorvifen.npc.core;

public final class NpcArmKinematics {
	private NpcArmKinematics() {}

	public record Joint(float x, float y, float z, float elbow, float scale, float error) {}

	private static final double UPPER = 6.0;
	private static final double LOWER = 5.0;
	private static final double MIN_REACH = 1.02;
	private static final double MAX_REACH = 10.98;
	private static final double MAX_SCALE = 1.1;

	public static Joint solve(double localX, double localY, double localZ, boolean right) {
		double targetX = localX, targetY = localY, targetZ = localZ;
		double distance = Math.sqrt(targetX * targetX + targetY * targetY + targetZ * targetZ);
		// A target at the origin is replaced by a point straight up at minimum reach, which avoids
		// dividing by a zero distance.
		if (distance < 1.0E-4) {
			targetX = 0.0;
			targetY = MIN_REACH;
			targetZ = 0.0;
			distance = MIN_REACH;
		}

		// Targets beyond reach stretch the arm, up to MAX_SCALE
		double scale = Math.min(MAX_SCALE, Math.max(1.0, distance / MAX_REACH));
		// For example, distance 13 gives scale min(1.1, 13/10.98) = 1.1 and reach clamps to 10.98.
		// The error is then 13 − 12.078 = 0.922.
		double reach = Math.max(MIN_REACH, Math.min(MAX_REACH, distance / scale));

		double x1 = targetX / Math.max(1.0E-4, distance), y1 = targetY / Math.max(1.0E-4, distance),
			z1 = targetZ / Math.max(1.0E-4, distance);
		// Bend hint, made perpendicular to the reach direction
		double hintX = right ? -0.8 : 0.8, hintY = 1.2, hintZ = 0.15;
		double along = hintX * x1 + hintY * y1 + hintZ * z1;
		hintX -= along * x1;
		hintY -= along * y1;
		hintZ -= along * z1;
		double hintLength = Math.sqrt(hintX * hintX + hintY * hintY + hintZ * hintZ);
		// If the hint lies along the reach direction, a horizontal perpendicular (z1, 0, −x1) is
		// used instead.
		if (hintLength < 0.001) {
			hintX = z1;
			hintY = 0.0;
			hintZ = -x1;
			hintLength = Math.sqrt(hintX * hintX + hintZ * hintZ);
		}
		hintX /= hintLength;
		hintY /= hintLength;
		hintZ /= hintLength;

		// Law of cosines places the elbow, bent toward the hint
		double alongPole = (UPPER * UPPER - LOWER * LOWER + reach * reach) / (2.0 * reach);
		double height = Math.sqrt(Math.max(0.0, UPPER * UPPER - alongPole * alongPole));
		double elbowX = (x1 * alongPole + hintX * height) / UPPER;
		double elbowY = (y1 * alongPole + hintY * height) / UPPER;
		double elbowZ = (z1 * alongPole + hintZ * height) / UPPER;
		// The elbow direction is divided by UPPER to make it a unit vector. The wrist is the unit
		// forearm direction from the elbow to the target.
		double wristX = (x1 * reach - elbowX * UPPER) / LOWER;
		double wristY = (y1 * reach - elbowY * UPPER) / LOWER;
		double wristZ = (z1 * reach - elbowZ * UPPER) / LOWER;

		// axis = wrist × elbow is normal to the arm plane, and upper = axis × elbow completes an
		// orthonormal frame about the elbow direction.
		double axisX = wristY * elbowZ - wristZ * elbowY,
			axisY = wristZ * elbowX - wristX * elbowZ,
			axisZ = wristX * elbowY - wristY * elbowX;
		double normal = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
		axisX /= normal;
		axisY /= normal;
		axisZ /= normal;
		double upperX = axisY * elbowZ - axisZ * elbowY;
		double upperY = axisZ * elbowX - axisX * elbowZ;
		double upperZ = axisX * elbowY - axisY * elbowX;

		double rotationY = Math.asin(Math.max(-1.0, Math.min(1.0, -axisZ)));
		double rotationX = Math.atan2(elbowZ, upperZ);
		double rotationZ = Math.atan2(axisY, axisX);
		// Near gimbal lock the X rotation is zeroed and Z is taken from the elbow direction alone.
		if (Math.abs(Math.cos(rotationY)) < 1.0E-4) {
			rotationX = 0.0;
			rotationZ = Math.atan2(-elbowX, elbowY);
		}

		// The bend is the forearm's angle within the elbow/upper plane.
		double wristInUpper = wristX * upperX + wristY * upperY + wristZ * upperZ;
		double wristInElbow = wristX * elbowX + wristY * elbowY + wristZ * elbowZ;
		double bend = Math.atan2(wristInUpper, wristInElbow);
		double error = Math.max(0.0, distance - MAX_REACH * scale);
		return new Joint((float) rotationX, (float) rotationY, (float) rotationZ, (float) bend, (float) scale,
			(float) error);
	}
}
