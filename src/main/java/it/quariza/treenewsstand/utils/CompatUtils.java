/*
 * Turns on WebView plugin support through reflection, choosing the WebSettings method by platform
 * API level. From KITKAT on it does nothing.
 */
package it.quariza.treenewsstand.utils;

import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CompatUtils {

	/**
	 * Enables plugins on the WebSettings via reflection, using setPluginsEnabled
	 * before API Level 8 and setPluginState from API Level 8 on.
	 */
	public static void applyEnablePlugins(WebView webView) {
		try {
			//Only applied below API Level 19
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
				// Below FROYO the boolean setPluginsEnabled is used, and otherwise setPluginState
				// with ON. Looking the methods up by name means neither one has to exist at
				// compile time.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					WebSettings wvs = webView.getSettings();
					Method setPluginsEnabledMethod = null;
					setPluginsEnabledMethod = wvs.getClass().getMethod("setPluginsEnabled", boolean.class);
					setPluginsEnabledMethod.invoke(wvs, true);
				} else {
					WebSettings wvs = webView.getSettings();
					Method setPluginStateMethod = null;
					setPluginStateMethod = wvs.getClass().getMethod("setPluginState", WebSettings.PluginState.class);
					setPluginStateMethod.invoke(wvs, WebSettings.PluginState.ON);
				}
			}
		} catch (IllegalAccessException e) {
			// Reflection failures are only printed. The WebView keeps its default plugin setting
			// and the caller sees no error.
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}


	}

}
