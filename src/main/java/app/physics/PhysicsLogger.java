/*
 * Public static debug and verbose switches, plus logging to the Android debug log; log always uses
 * the tag PhysicsWorld.
 */
package app.physics;

import android.util.Log;

public class PhysicsLogger
{
	public static boolean verbose = false;
	public static boolean debug = false;
	
	static public boolean getDebug(){
		return debug;
	}
	
	static public boolean getVerbose(){
		return verbose;
	}

	static public void log(String txt)
	{
		logTagged("PhysicsWorld", txt);
	}

	static public void logTagged(String tag, String txt)
	{
		Log.d(tag, txt);
	}
}
