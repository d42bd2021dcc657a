/*
 * A mutable 2D float vector whose operations change the receiver and return it for chaining, so
 * a.add(b).scale(2) overwrites a. Use copyFrom into another vector first to keep the old value.
 * zero returns void and ends a chain.
 */
package app.physics;

public class Vec2
{
	public float x;
	public float y;

	public Vec2()
	{
		this(0.0f, 0.0f);
	}

	public Vec2(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public final Vec2 add(Vec2 vec)
	{
		this.x += vec.x;
		this.y += vec.y;

		return this;
	}

	public final Vec2 scale(float v)
	{
		this.x *= v;
		this.y *= v;
		return this;
	}

	public final Vec2 negate()
	{
		this.x = -this.x;
		this.y = -this.y;
		return this;
	}

	public final Vec2 set(float v1, float v2)
	{
		this.x = v1;
		this.y = v2;
		return this;
	}

	public final Vec2 copyFrom(Vec2 v)
	{
		this.x = v.x;
		this.y = v.y;
		return this;
	}

	public final void zero()
	{
		this.x = 0.0f;
		this.y = 0.0f;
	}

	public final Vec2 subtract(Vec2 v)
	{
		this.x -= v.x;
		this.y -= v.y;
		return this;
	}

	@Override
	public final String toString()
	{
		return "(" + this.x + "," + this.y + ")";
	}
}
