/*
 * A Paint subclass whose setAlpha clamps the value to 0..255 before passing it on, so 300 is
 * stored as 255 and -5 as 0. The mode constructors install a PorterDuff transfer mode.
 * setTextLocales has an empty body, so locale lists are never applied.
 */
package app.graphics;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.LocaleList;

import androidx.core.math.MathUtils;

public class AlphaPaint extends Paint
{
	public AlphaPaint()
	{
		super();
	}

	public AlphaPaint(int flags)
	{
		super(flags);
	}

	public AlphaPaint(PorterDuff.Mode mode)
	{
		super();
		setXfermode(new PorterDuffXfermode(mode));
	}

	public AlphaPaint(int flags, PorterDuff.Mode mode)
	{
		super(flags);
		setXfermode(new PorterDuffXfermode(mode));
	}
	
	@Override
	public void setAlpha(int a)
	{
		a = MathUtils.clamp(a, 0, 255);
		super.setAlpha(a);
	}

	@Override
	public void setTextLocales(LocaleList locale)
	{
	}
}
