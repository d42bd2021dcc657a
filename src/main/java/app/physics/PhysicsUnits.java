/*
 * Shared global settings for converting between pixels and physics units, plus the simulation time
 * step. setDensity sets pixelsPerUnit first and then derives threshold from it.
 */
package app.physics;

public class PhysicsUnits
{
	public static float pixelsPerUnit = 160f;
	public static float threshold = 0.1f;
	public static float timeStep = 1.0f / 120f;

	public static float computeSpeedScale(float density)
	{
		return 2.2141f + 2.8600001f * MathUtils.sqrt(density);
	}

	public static boolean isBelowThreshold(float v)
	{
		return v < threshold;
	}

	public static float toPixels(float units)
	{
		return units * pixelsPerUnit;
	}

	public static float toUnits(float pixels)
	{
		return pixels / pixelsPerUnit;
	}

	public static void setDensity(float density)
	{
		// Density 2 gives 0.5 + 110 = 110.5 pixels per unit, so threshold becomes 0.1 / 110.5,
		// about 0.0009 units.
		pixelsPerUnit = 0.5f + density * 55.0f;
		threshold = toUnits(0.1f);
	}

	public static void setTimeStep(float step)
	{
		timeStep = step;
	}
}
