/*
 * Holds the app-wide settings as a key-to-value map. The constructor fills it with built-in
 * defaults, then overlays the top-level entries of the bundled Preferences.plist asset after
 * converting each plist node to plain Java values. getInstance keeps one shared instance. The
 * typed getters go through getPreferenceForKey, which answers from per-issue preferences supplied
 * by a registered PreferenceSourceDelegate while the reader is active and those preferences
 * contain the key. Color getters parse semicolon-separated 0–1 components, and the custom-graphic
 * getter loads an image named by a preference from the custom asset folder, falling back to a
 * bundled drawable.
 */
package it.quariza.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import it.quariza.QuariZaApplication;
import it.quariza.R;
import it.quariza.preferences.plistparser.PListXMLHandler;
import it.quariza.preferences.plistparser.PListXMLParser;
import it.quariza.preferences.plistparser.domain.Array;
import it.quariza.preferences.plistparser.domain.Dict;
import it.quariza.preferences.plistparser.domain.False;
import it.quariza.preferences.plistparser.domain.PListObject;
import it.quariza.preferences.plistparser.domain.PListObjectType;
import it.quariza.preferences.plistparser.domain.Real;
import it.quariza.preferences.plistparser.domain.True;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * preferencesMap is written only during construction; every later method here only reads it.
 */
public class AppSettingsManager {

	/**
	 * Constant values are the literal keys looked up in the default map, in the plist root
	 * dictionary and in issue preferences, so a plist entry overrides a default only when its key
	 * matches the string exactly.
	 */
	public static final String APP_TITLE = "app_title";
	public static final String CUSTOMFIELD_EMBEDDED = "customfield";
	public static final String SUBSCRIPTION_REG_FORM = "ext_subscription_reg_form";
	public static final String APP_REGISTRATION = "app_registration";
	public static final String WS_URL = "custom_ws";
	public static final String TOKEN_GCM = "token_gcm";

	/**
	 * Asset subfolder that getCustomGraphicBitmapDrawableForKey puts before an image name, e.g.
	 * "free.png" is opened as "custom/free.png".
	 */
	private static final String CUSTOM_DIRECTORY_ASSETS = "custom";
    public static final String PRIVATE_AREA_ENABLED = "private_area_enabled";
    public static final String APP_ID = "app_id";

	
	public static final String EDICOLA_LOGO = "edicola_logo";
	public static final String EDICOLA_LOGO_BANNER = "edicola_logo_banner";
	public static final String READER_BACKGROUND = "reader_background";
	public static final String LANDSCAPE_PAGE_COUNT = "landscape_page_count";
	public static final String INAPP_ENABLED = "inapp_purchase_enabled";
	public static final String SHOW_APPIRATER = "show_appirater";
	public static final String SHOW_INSERT_CODE_FOR_ISSUE = "promo_code";

	public static final String BUTTON_INDEX_IMAGE_NAME = "button_index_image_name";
	public static final String TOPBAR_BACKGROUND = "topbar_background";
	public static final String INDEX_CELL_TYPE = "index_cell_type";
	public static final String INDEX_SEPARATOR_COLOR = "index_separator_color";
	public static final String INDEX_CELL_HEIGHT = "index_cell_height";
	public static final String TOPBAR_INDEX_BUTTON_WIDTH = "topbar_index_button_width";
	public static final String HIDE_INDEX_PAGE_NUMBER = "hide_index_page_number";
	public static final String DEFAULT_VIDEO_PLACEHOLDER = "default_video_placeholder";
	public static final String DEFAULT_VIDEO_PLACEHOLDER_BACKGROUND_COLOR = "default_video_placeholder_background_color";
	public static final String DEFAULT_WEB_PLACEHOLDER_BACKGROUND_COLOR = "default_web_placeholder_background_color";
	public static final String SHOW_DOWNLOAD_DATA_PROGRESS_COUNTER = "show_download_data_progress_counter";
	public static final String HIDE_LIBRARY = "hide_library";
	public static final String CUSTOM_COPYRIGHT_STRING = "_custom_copyright_string";
	public static final String DISABLE_READER_SCROLLING = "disable_reader_scrolling";
	public static final String FILTER_METATAG_BY_CUSTOM_FIELD = "filter_metatag_by_custom_field";
	public static final String PROMO_CODE_MENU = "promo_code_menu";
	public static final String NEWSSTAND_BACKGROUND_COLOR = "newsstand_background_color";
	public static final String NEWSSTAND_ISSUE_TITLE_COLOR = "newsstand_issue_title_color";
	public static final String NEWSSTAND_ISSUE_DESCR_COLOR = "newsstand_issue_descr_color";
	/**
	 * Custom button keys serve twice: their preference value names an image under the custom asset
	 * folder, and the same key selects the bundled fallback drawable in
	 * customGraphicResourcesDefaultMap.
	 */
	public static final String CUSTOM_BUTTON_FREE = "buttonFree";
	public static final String CUSTOM_BUTTON_PAY = "buttonPay";
	public static final String CUSTOM_BUTTON_READ = "buttonRead";
	public static final String CUSTOM_BUTTON_FREE_DARK = "buttonFreeDark";
	public static final String CUSTOM_BUTTON_PAY_DARK = "buttonPayDark";
	public static final String CUSTOM_BUTTON_READ_DARK = "buttonReadDark";
	public static final String CUSTOM_BUTTON_READ_LIBRARY = "libraryButtonRead";
	public static final String FORCE_SINGLE_PAGE = "force_single_page";
	public static final String EXT_SUBSCRIPTIONS_ENABLED = "ext_subscriptions_enabled";
	public static final String DOWNLOAD_ALL_ENABLED = "download_all_contents";
	public static final String UPGRADE_ALL_ENABLED = "upgrade_all_contents";
	public static final String LICENSE_GROUP = "license_id";

	public static final String INAPP_KEY = "inapp_key";
	public static final String NOTIFICATION_ENABLED = "notification_enabled";
	public static final String ALWAYS_RESTART_FROM_FIRST_PAGE = "always_restart_from_first_page";
	public static final String ALWAYS_SHOW_TOPBAR = "always_show_topbar";
	public static final String TOP_BAR_COLOR = "top_bar_color";
	public static final String PAGE_TITLE_INDEX_COLOR = "page_title_index_color";
	public static final String PAGE_NUMBER_INDEX_COLOR = "page_number_index_color";
	public static final String MENU_TITLE_COLOR = "menu_title_color";
	public static final String HIDE_IMAGE_INDEX = "hide_image_index";
	public static final String KIOSK_MODE = "kiosk_mode";
	public static final String HIDE_READER_NAVIGATORS = "hide_reader_navigators";
	public static final String HIDE_MENU_TITLES = "hide_menu_titles";
	public static final String FREEROTATION_FULLSCREEN_VIDEO = "free_rotation_fullscreen_video";
	public static final String FREEROTATION_FULLSCREEN_WEBVIEW = "free_rotation_fullscreen_webview";
	public static final String FREEROTATION_FULLSCREEN_SLIDESHOW = "free_rotation_fullscreen_slideshow";
	public static final String MENU_COLOR = "menu_color";
	public static final String MAX_ZOOM = "max_zoom";
	public static final String STATUSBAR_PRESENT = "statusbar_present";
	public static final String SUPPORTED_ORIENTATIONS = "supported_orientations";
    public static final String OPTIMIZED_FOR = "optimized_for";
    public static final String HIDE_PREVIEWS = "hide_previews";
    public static final String HIDE_BOOKMARKS = "hide_bookmarks";
    public static final String HIDE_READER_TITLE = "hide_reader_title";
    public static final String HIDE_UPPERBAR = "hide_upperbar";
    public static final String HIDE_VIDEO = "hide_video";
    public static final String HIDE_INDEX = "hide_index";
    public static final String HIDE_READER_LOGO = "hide_reader_logo";
    public static final String PAGE_INSET = "page_inset";
	public static final String READER_LOGO_BAR = "reader_logo_bar";
	public static final String OTHER_ORIENTATION = "other_orientation";
	public static final String PREFERRED_ORIENTATION = "preferred_orientatin";
	public static final String SCREENSAVER = "screensaver";
	public static final String SCREENSAVER_OBJECT = "screensaver_object";
	public static final String SCREENSAVER_TIME = "screensaver_time";
    public static final String ISSUE_AUTOFIT_ONSCREEN = "issue_autofit_onscreen";
    public static final String READER_PLUGIN_ARRAY = "reader_plugin_array";
    public static final String SFILATA_PLUGIN_ARRAY = "sfilata_plugin_array";
    public static final String HIDE_NEWSSTAND = "hide_newsstand";
    public static final String HIDE_SEARCH = "hide_search";
    public static final String NEWSSTAND_TONE_DARK = "newsstand_tone_dark";
    /**
     * Created lazily by getInstance; nothing in this class clears it once set.
     */
    private static AppSettingsManager instance;
	private final Context mContext;
	/**
	 * Defaults plus plist overrides for this app; issue preferences are never copied into it.
	 */
	private final Map<String,Object> preferencesMap;
	private PListXMLHandler handler;
	private PListXMLParser parser;
	/**
	 * Bundled drawable per custom-graphic key, used when no custom asset is configured or it
	 * cannot be opened; a key absent here has no fallback, so getCustomGraphicBitmapDrawableForKey
	 * returns null for it.
	 */
	private static Map<String,Integer> customGraphicResourcesDefaultMap = new HashMap<String, Integer>();
	/**
	 * Source of per-issue overrides; null when none is registered, a case getPreferenceForKey
	 * tolerates.
	 */
	private PreferenceSourceDelegate preferenceSourceDelegate;
    public static String SCREEN_CAN_IDLE = "standby";
	static{
        customGraphicResourcesDefaultMap.put(CUSTOM_BUTTON_FREE, R.drawable.bottone_free);
        customGraphicResourcesDefaultMap.put(CUSTOM_BUTTON_PAY, R.drawable.bottone_pay);
        customGraphicResourcesDefaultMap.put(CUSTOM_BUTTON_READ, R.drawable.bottone_read);
        customGraphicResourcesDefaultMap.put(CUSTOM_BUTTON_FREE_DARK, R.drawable.bottone_free_dark);
        customGraphicResourcesDefaultMap.put(CUSTOM_BUTTON_PAY_DARK, R.drawable.bottone_pay_dark);
        customGraphicResourcesDefaultMap.put(CUSTOM_BUTTON_READ_DARK, R.drawable.bottone_read_dark);
        // The library read button reuses the dark read drawable.
        customGraphicResourcesDefaultMap.put(CUSTOM_BUTTON_READ_LIBRARY, R.drawable.bottone_read_dark);
	}

	/**
	 * Value types differ per key: some numbers are stored as strings (SCREENSAVER_TIME,
	 * PAGE_INSET, LANDSCAPE_PAGE_COUNT) and others as Integer or Float, so a caller's cast has to
	 * match both this default and whatever the plist supplies for the same key.
	 */
	private static void setDefaultsPreferences(final Map<String,Object> map)
	{
        map.put(READER_LOGO_BAR,"logo.png");
        map.put(INAPP_ENABLED, false);
		map.put(SCREENSAVER, false);
		map.put(SCREENSAVER_OBJECT, "scrsaver");
		map.put(SCREENSAVER_TIME, "3000");
		map.put(SCREEN_CAN_IDLE,true);
		map.put(APP_TITLE, "");
		map.put(SUBSCRIPTION_REG_FORM,"");
		map.put(LANDSCAPE_PAGE_COUNT,"2");

        map.put(READER_BACKGROUND,"backgroundfabricdarkgrey.jpg");

		map.put(EDICOLA_LOGO,"edicola.png");
		map.put(EDICOLA_LOGO_BANNER,"edicola_banner.png");
		
		Object[] orientations = new Object[]{"portrait","landscape"};
		map.put(SUPPORTED_ORIENTATIONS,orientations);
		map.put(PAGE_INSET,"30");
		map.put(APP_ID,"");
        map.put(STATUSBAR_PRESENT,true);
        map.put(MAX_ZOOM, 5f);
        map.put(HIDE_UPPERBAR, false);
        map.put(HIDE_VIDEO, true);
		map.put(HIDE_BOOKMARKS, false);
		map.put(HIDE_INDEX, false);
		map.put(HIDE_PREVIEWS, false);
		map.put(HIDE_READER_LOGO, false);
		map.put(HIDE_READER_TITLE, false);

		
		map.put(FREEROTATION_FULLSCREEN_VIDEO, true);
		map.put(ALWAYS_RESTART_FROM_FIRST_PAGE, false);
		map.put(ALWAYS_SHOW_TOPBAR, false);
		map.put(TOP_BAR_COLOR, "0.0;0.0;0.0;0.0");
		// Four-part colors include alpha: through getColorForKey this one gives 255×0.13 truncated
		// to 33 for red, green and blue, and 255×0.9 truncated to 229 for alpha.
		map.put(MENU_COLOR, "0.13;0.13;0.13;0.9");
		map.put(PAGE_TITLE_INDEX_COLOR, "1.0;1.0;1.0;1.0");
		map.put(PAGE_NUMBER_INDEX_COLOR, "1.0;1.0;1.0;1.0");
		map.put(MENU_TITLE_COLOR, "1.0;1.0;1.0;1.0");
		map.put(HIDE_IMAGE_INDEX, false);
		map.put(KIOSK_MODE, false);
		map.put(HIDE_READER_NAVIGATORS, false);
		map.put(HIDE_MENU_TITLES, false);
		map.put(BUTTON_INDEX_IMAGE_NAME, "indice");
		map.put(TOPBAR_BACKGROUND, "topbarbackground");
		map.put(INDEX_CELL_TYPE, 1);
		map.put(INDEX_SEPARATOR_COLOR, "0.502;0.502;0.502;1.0");
		map.put(INDEX_CELL_HEIGHT, 100);
        // Plugin lists default to a one-element array holding an empty string, not an empty array,
        // so iterating them yields one blank entry unless the plist supplies names.
        Object[] readerPlugins = new Object[]{""};
        map.put(READER_PLUGIN_ARRAY, readerPlugins);
        Object[] sfilataPlugins = new Object[]{""};
        map.put(SFILATA_PLUGIN_ARRAY, sfilataPlugins);
		map.put(TOPBAR_INDEX_BUTTON_WIDTH, 64);
		map.put(HIDE_INDEX_PAGE_NUMBER, false);
		map.put(SHOW_APPIRATER, false);
		map.put(DEFAULT_VIDEO_PLACEHOLDER, "playvideo.png");
		map.put(DEFAULT_VIDEO_PLACEHOLDER_BACKGROUND_COLOR, "0.0;0.0;0.0;1.0");
		map.put(DEFAULT_WEB_PLACEHOLDER_BACKGROUND_COLOR, "0.0;0.0;0.0;1.0");
		map.put(FREEROTATION_FULLSCREEN_WEBVIEW, true);
		map.put(FREEROTATION_FULLSCREEN_SLIDESHOW, true);
		map.put(SHOW_INSERT_CODE_FOR_ISSUE, false);
		map.put(SHOW_DOWNLOAD_DATA_PROGRESS_COUNTER, false);
		map.put(HIDE_LIBRARY, false);
        map.put(PRIVATE_AREA_ENABLED, false);
        // A key mapped to null reads back as null, the same as a missing key.
        map.put(CUSTOM_COPYRIGHT_STRING, null);
        map.put(DISABLE_READER_SCROLLING, false);
		map.put(FILTER_METATAG_BY_CUSTOM_FIELD, false);
		map.put(CUSTOMFIELD_EMBEDDED, "");
		map.put(PROMO_CODE_MENU, false);
		// Three parts mean getColorForKey uses full alpha, e.g. "0.2;0.2;0.2" gives RGB 51,51,51
		// at alpha 255.
		map.put(NEWSSTAND_BACKGROUND_COLOR, "0.2;0.2;0.2");
		map.put(NEWSSTAND_ISSUE_TITLE_COLOR, "1.0;1.0;1.0");
		map.put(NEWSSTAND_ISSUE_DESCR_COLOR, "0.7;0.7;0.7");
		map.put(CUSTOM_BUTTON_FREE, "" );
		map.put(CUSTOM_BUTTON_PAY, "");
		map.put(WS_URL, "http://ws.publisher.example" );
		map.put(FORCE_SINGLE_PAGE, false);
        map.put(EXT_SUBSCRIPTIONS_ENABLED, false);
        map.put(DOWNLOAD_ALL_ENABLED, false);
        map.put(UPGRADE_ALL_ENABLED, true);
        map.put(LICENSE_GROUP, -1);
        map.put(HIDE_SEARCH, false);
        map.put(NEWSSTAND_TONE_DARK, true);
        map.put(OPTIMIZED_FOR, null);
        map.put(PREFERRED_ORIENTATION, "portrait");
        map.put(OTHER_ORIENTATION, "double_page");
        map.put(ISSUE_AUTOFIT_ONSCREEN, true);
	}

	/**
	 * Converts one parsed plist node to a plain Java value, recursing into arrays; strings,
	 * numbers and booleans come from each node's getValue. Any type without a case below yields
	 * null, which the constructor treats as an unsupported entry.
	 */
	public static Object convertPlistObject(final PListObject object)
	{
		PListObjectType type = object.getType();
		Object result = null;
		switch (type) {
		case ARRAY:
			Object[] convArray = ((Array)object).toArray();
			result = new Object[convArray.length];
			// Each slot keeps its index, so an element that is not a PListObject or converts to
			// null leaves a null slot rather than shortening the array; an empty plist array
			// yields an empty, non-null Object[].
			for(int i=0;i<convArray.length;i++)
			{
				Object plistObj = convArray[i];
				if(plistObj instanceof PListObject)
				{
					Object returnValue = convertPlistObject((PListObject)plistObj);
					if(returnValue != null)
					{
						((Object[])result)[i] = returnValue;
					}
				}
				
			}
			break;
		case INTEGER:
			result = ((it.quariza.preferences.plistparser.domain.Integer)object).getValue();
			break;
		case REAL:
			result = ((Real)object).getValue();
			break;
		case STRING:
			result = ((it.quariza.preferences.plistparser.domain.String)object).getValue();
			break;
		case TRUE:
			result = ((True)object).getValue();
			break;
		case FALSE:
			result = ((False)object).getValue();
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Uses the application context so the shared instance keeps no Activity. Any failure while
	 * opening or parsing the asset, including a missing file, is swallowed and leaves the defaults
	 * in force.
	 */
	public AppSettingsManager(Context ctx) {
		final Context appCtx = ctx.getApplicationContext();
		mContext = appCtx;
		preferencesMap = new HashMap<String, Object>();
		// Defaults go in first so plist entries overwrite them; reversing the order would discard
		// every plist value.
		setDefaultsPreferences(preferencesMap);
		
		InputStream is = null;
		try
		{
		    is = mContext.getAssets().open("Preferences.plist");
		    // An available() of zero is taken as an empty asset, so parsing is skipped and only
		    // defaults apply.
		    int size = is.available();
		    if(size>0)
		    {
		    	handler = new PListXMLHandler();
			    parser = new PListXMLParser();
			    parser.setHandler(handler);
			    parser.parse(is);
			    // The plist root has to be a dictionary; any other root fails this cast and ends
			    // in the catch below, so no overrides apply.
			    Dict rootElement = (Dict) handler.getPlist().getRootElement();

			    
			    //conversion to internal key value structures

			    Map<String, PListObject> plistMap = rootElement.getConfigMap();
			    for(String key: plistMap.keySet())
			    {
			    	PListObject object = plistMap.get(key);
			    	Object convertedObject = convertPlistObject(object);
			    	// An unconvertible entry throws, and the catch below swallows it: keys already
			    	// copied keep their plist values, the rest stay at defaults, and which keys
			    	// came first depends on the key set's iteration order.
			    	if(convertedObject!=null)
			    		preferencesMap.put(key, convertedObject);
			    	else 
			    		throw(new RuntimeException("Not supported preference type"));
			    }
		    }else{
		    	parser = null;
		    	handler = null;
		    }
		}
		catch (Exception e) 
		{
			parser = null;
			handler = null;
		}
		finally
		{
			// The stream is closed on every path; a failure while closing is ignored because the
			// values are already read.
			if(is != null)
			{
				try { is.close(); } catch (IOException ignored) { }
			}
		}
	}
	
	/**
	 * Creates the instance on the first call; later calls return it and ignore ctx, so a null ctx
	 * throws only while no instance exists yet.
	 */
	public static AppSettingsManager getInstance(final Context ctx){
		if (instance==null) {
			if (ctx != null) {
				// An Activity is swapped for its application context; the constructor does the
				// same for any other context.
				Context context = (ctx instanceof Activity) ? ctx.getApplicationContext() : ctx;
				instance = new AppSettingsManager(context);	
			} else {
				throw new NullPointerException("AppSettingsManager must be initialized with a valid Context");
			}
		}
		return instance;
	}
	
	/**
	 * Returns null when the value is missing, is not a String, has a non-numeric component, or is
	 * empty or no color that Color.parseColor knows;
	 * otherwise wraps getColorForKey.
	 */
	public ColorDrawable getColorDrawableForKey(final  String key)
	{
		ColorDrawable drawable = null;
		final Object colorObj = getPreferenceForKey(key);
		if(colorObj!=null && colorObj instanceof String)
		{
			final int color;
            // NumberFormatException from a bad component is an IllegalArgumentException, as is an
            // unknown name passed to Color.parseColor, so both end here along with the index error
            // that an empty string raises in parseColor.
            try {
                color = getColorForKey(key);
            }catch (IllegalArgumentException | StringIndexOutOfBoundsException e ){
                return drawable;
            }
			drawable = new ColorDrawable(color);
		}
		return drawable;
	}

	/**
	 * Returns 0 (fully transparent black) when the value is missing or not a String. Three or more
	 * semicolon-separated parts are read as red, green, blue and optional alpha in the 0–1 range,
	 * each scaled by 255 and truncated; fewer parts go to Color.parseColor, e.g. "#FF0000" or a
	 * color name.
	 */
	public int getColorForKey(final  String key) throws java.lang.NumberFormatException
	{
		int color = 0;
		final Object colorObj = getPreferenceForKey(key);
		if(colorObj!=null && colorObj instanceof String)
		{
			final String colorString = (String) colorObj;
			final String[] slices = colorString.split("\\;");
			if(slices.length >=3)
			{
				// e.g. "0.502;0.502;0.502;1.0" gives 255×0.502 = 128.01, truncated to 128 for each
				// channel, and alpha 255.
				int red = (int)(255*Float.valueOf(slices[0]));
				int green = (int)(255*Float.valueOf(slices[1]));
				int blue = (int)(255*Float.valueOf(slices[2]));
				int alpha = 255;
				// Parts after the fourth are ignored.
				if(slices.length>3)
				{
					alpha = (int) (255*Float.valueOf(slices[3]));
				}
				color = Color.argb(alpha, red, green, blue);
			}
			else
			{
				color = Color.parseColor(colorString);
			}
		}
		return color;

	}

	/**
	 * With the flag false this returns exactly what the one-argument lookup returns. With the flag
	 * true, a null or empty value is replaced by the app map entry, which skips any issue
	 * override.
	 */
	public Object getPreferenceForKey(final  String key, final boolean useProjectPreferenceIfNull)
	{
		Object preferenceForKey = getPreferenceForKey(key);
		if(useProjectPreferenceIfNull)
		{
			if(preferenceForKey == null ||(preferenceForKey instanceof String && ((String)preferenceForKey).length()==0))
			{
				preferenceForKey = getPrefFromMap(key);
			}
			else
			{
				preferenceForKey = null;
			}
		}
		return preferenceForKey;
	}

	/**
	 * Reads the app map only, never issue preferences; gives null both for an absent key and for a
	 * key stored with a null default.
	 */
	private Object getPrefFromMap(final String key) {
		if(preferencesMap != null && preferencesMap.containsKey(key))
		{
			return preferencesMap.get(key);
		}
		return null;
	}

	/**
	 * Decodes the bundled drawable for a custom-graphic key; returns null when the key has no
	 * fallback or the resource does not decode to a bitmap.
	 */
	private BitmapDrawable getDefaultForCustomGraphic(final String key) {
    	if(customGraphicResourcesDefaultMap.containsKey(key))
    	{
			final Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), customGraphicResourcesDefaultMap.get(key).intValue());
			if (bitmap != null) 
			{
			   return new BitmapDrawable(bitmap);
			}
    	}
		return null;
	}

    /**
     * Resolves the key through getPreferenceForKey, so an issue override can name a different
     * image. An empty or non-string value, or an asset that cannot be opened, falls back to the
     * bundled drawable for the key.
     */
    public BitmapDrawable getCustomGraphicBitmapDrawableForKey(final  String key)
    {
    	final Object prefObj = getPreferenceForKey(key);
    	if(prefObj!=null && prefObj instanceof String)
    	{
    		final String pref = (String) prefObj;
    		if(pref.length()>0)
        	{
    			final AssetManager assetManager = mContext.getAssets();
    			final String path = CUSTOM_DIRECTORY_ASSETS + "/" + pref;
    			
    			try
    			{
    				// The inner finally closes the stream whether or not decoding succeeds; an
    				// IOException from open goes straight to the fallback.
    				final InputStream stream = assetManager.open(path);
    				final Bitmap bitmap;
    				try
    				{
    					bitmap = BitmapFactory.decodeStream(stream);
    				}
    				finally
    				{
    					try { stream.close(); } catch (IOException ignored) { }
    				}
    				return new BitmapDrawable(bitmap);
    			}
    			catch(IOException e)
    			{
    				return getDefaultForCustomGraphic(key);
    			}
        	}
    	}
    	return getDefaultForCustomGraphic(key);
    }
	
	/**
	 * Returns null for a null key. Issue preferences win only when the reader is active, a
	 * delegate is registered, its map is non-null and contains the key; in every other case the
	 * app map answers. A key present in issue preferences with a null value yields null rather
	 * than the app value.
	 */
	public Object getPreferenceForKey(final  String key)
	{
		Object value = null;
		if(key!=null)
		{
			Map<String, Object> issuePrefs = null;
			try
			{
				issuePrefs = getPreferenceSourceDelegate().issuePrefs();
			}
			catch(NullPointerException e)
			{
				// no delegate registered: fall back to the app preferences
			}
			if(!QuariZaApplication.isReaderActive() || issuePrefs == null || !issuePrefs.containsKey(key))
			{
				value = getPrefFromMap(key);
			}
			else
			{
				value = issuePrefs.get(key);
			}

		}
		return value;
	}
	
	/**
	 * Supplies the preferences of the issue open in the reader; its entries override app settings
	 * key by key while QuariZaApplication reports the reader active.
	 */
	public interface PreferenceSourceDelegate{
		
		Map<String, Object> issuePrefs();
	}
	
	/**
	 * Replaces any previously registered delegate; only one source is consulted at a time.
	 */
	public synchronized void registerPreferenceSourceDelegate(final PreferenceSourceDelegate preferenceSourceDelegate)
	{
		this.preferenceSourceDelegate = preferenceSourceDelegate;
	}
	
	/**
	 * After this, lookups use app settings until a new delegate is registered.
	 */
	public synchronized void unregisterPreferenceSourceDelegate()
	{
		this.preferenceSourceDelegate=null;
	}
	
	private PreferenceSourceDelegate getPreferenceSourceDelegate()
	{
		return this.preferenceSourceDelegate;
	}
}
