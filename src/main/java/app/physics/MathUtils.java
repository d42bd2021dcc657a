/*
 * Float helpers. sqrt goes through StrictMath, so results are identical on every platform, and min
 * returns b whenever a < b is false.
 */
package app.physics;

public class MathUtils
{
	public static float abs(float v)
	{
		if (v > 0.0f)
			return v;
		else
			return -v;
	}

	public static float min(float a, float b)
	{
		if (a < b)
		{
			return a;
		}
		else
		{
			return b;
		}
	}

	public static float sqrt(float v)
	{
		return (float) StrictMath.sqrt(v);
	}
}
