/*
 * A 2x2 matrix stored as two column vectors, first and second, so multiply computes first * v.x +
 * second * v.y. invert overwrites this matrix and returns it, and a matrix with determinant 0 ends
 * with every entry zero.
 */
package app.physics;

public class Matrix2
{
	public final Vec2 first;
	public final Vec2 second;

	public Matrix2()
	{
		this.first = new Vec2();
		this.second = new Vec2();
	}

	// out must not be v: out.x is written before v.x is read again
	public final static void multiply(Matrix2 m, Vec2 v, Vec2 out)
	{
		float y = v.y;
		out.x = m.first.x * v.x + m.second.x * y;
		out.y = m.first.y * v.x + m.second.y * y;
	}

	public final Matrix2 invert()
	{
		// With first=(2,0) and second=(0,4), det is 8, so the inverse has first.x 0.5 and second.y
		// 0.25.
		float det = this.first.x * this.second.y - this.second.x * this.first.y;
		if (det != 0.0f)
		{
			det = 1.0f / det;
		}

		float newFirstX = this.second.y * det;
		float newSecondX = this.second.x * -det;
		float newFirstY = -det * this.first.y;
		float newSecondY = det * this.first.x;

		this.first.x = newFirstX;
		this.second.x = newSecondX;
		this.first.y = newFirstY;
		this.second.y = newSecondY;

		return this;
	}
}
