/*
 * Forwards error, warning, debug, verbose and info messages to android.util.Log under the given
 * tag, but only while Utils.App.isInDebug() returns true; otherwise each call does nothing.
 */
package it.quariza.utils;

import android.util.Log;

public class DLog
{
	public static void e( String tag, String msg )
	{
		if ( Utils.App.isInDebug() )
		{
			Log.e( tag, msg );
		}
	}


	public static void w( String tag, String msg )
	{
		if ( Utils.App.isInDebug() )
		{
			Log.w( tag, msg );
		}
	}


	public static void d( String tag, String msg )
	{
		if ( Utils.App.isInDebug() )
		{
			Log.d( tag, msg );
		}
	}


	public static void v( String tag, String msg )
	{
		if ( Utils.App.isInDebug() )
		{
			Log.v( tag, msg );
		}
	}


	public static void i( String tag, String msg )
	{
		if ( Utils.App.isInDebug() )
		{
			Log.i( tag, msg );
		}
	}
}
