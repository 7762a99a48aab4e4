package jp.belnevan.monsterbox;

import android.util.Log;

public final class DebugLog
{
	public static final void Log(String msg)
	{
		// Tag the log with the simple name of the calling class
		StackTraceElement[] steArray = Thread.currentThread().getStackTrace();
		String class_name = "";
		// On Android, index 3 is the caller. Shorter traces log with an empty tag.
		if (steArray.length > 3)
		{
			String[] array = steArray[3].getClassName().split("\\.");
			class_name = array[array.length - 1];
		}
		Log.d(class_name, msg);
	}
}
