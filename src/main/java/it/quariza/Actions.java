package it.quariza;

import android.content.Context;

public class Actions {

	public static final String QUARIZA_ISSUES = "%s.QUARIZA_ISSUES";

	public static String getIssuesActionName(Context ctx) {
		// %s takes the package name, e.g. "com.example" gives "com.example.QUARIZA_ISSUES".
		return String.format(QUARIZA_ISSUES, ctx.getPackageName());
	}

}
