package it.quariza.services;

import android.content.Context;

import it.quariza.preferences.AppSettingsManager;

/**
 * Groups of constant names and file names, plus lookups of values stored in the app settings.
 */
public final class Parameters {

    public static class Flags {
        public final static boolean FORCE_PRODUCTION = true;
    }

    /**
     * Each component is a String.format template; arguments must follow the placeholder order,
     * e.g. URL_COMPONENT_FOR_DOWNLOAD takes the issue code, then the field name.
     */
    public static class Url {

        // Webservice URLs
        public static final String URL_COMPONENT_FOR_ISSUES = "getissues.php?bundleID=%s&platform=%s";
        public static final String URL_COMPONENT_FOR_MESSAGE = "messages.php?bundleID=%s&version=%s";
        public static final String URL_COMPONENT_FOR_DOWNLOAD = "download.php?issuecode=%s&field=%s";
        public static final String URL_COMPONENT_FOR_ANALYTICS_ACCOUNT = "getanalyticsaccount.php?bundleID=%s&version=%s";
        public static final String URL_COMPONENT_FOR_DECODE_VIDEO = "api/video/decodeurl?url=%s";
        public static final String URL_COMPONENT_FOR_PACKAGE_DOWNLOAD = "download.php?issuecode=%s&field=package&platform=%s&engine=%s";
        @SuppressWarnings("unused")
        public static final String URL_COMPONENT_FOR_METATAGS = "&filter=metatags&filtervalue=%s";
        public static final String URL_COMPONENT_FOR_PROMOCODE = "checkpromocode.php?id=%s&bundleID=%s&promocode=%s&platform=%s";
    }

    public static class Previewer {
        public final static String PREVIEW_TITLE = "Preview Issue";
        public final static String PREVIEW_IDENT = "SKUPREVIEW";
        public final static String BONJOUR_BROWSER_SERVICE_TYPE = "_quariza._tcp";
    }

    public static class Keys {
    }

    public static class Files {
        public final static String DATABASE_NAME = "quariza.db";
        public final static String BOOK_XML_FILENAME = "project.pxb";
        public final static String FOLDER_PREVIEWER_NAME = "SKU_PREVIEW";
    }

    /**
     * Retrieve the webService URL we have selected from the app settings.
     * Can be null if none is stored.
     *
     * @param context Context to use to retrieve the SelectedUrl string
     * @return the url from the app settings
     */
    public static String getPXBWSURL(Context context) {
        // Only a String stored under "custom_ws" is returned; a value of any other type is treated
        // as absent and gives null.
        Object preferenceValue = AppSettingsManager.getInstance(context).getPreferenceForKey("custom_ws");
        if (preferenceValue != null && preferenceValue instanceof String) {
            return (String) preferenceValue;
        }
        return null;
    }

    /**
     * Retrieve the license group we have selected from the app settings.
     * Can be null if none is stored.
     *
     * @param context Context to use to retrieve the license group
     * @return the license group from the app settings
     */
    public static Integer getLicenseGroup(Context context) {
        // Only an Integer stored under "license_id" is returned; any other type gives null, so
        // callers must handle null.
        Object preferenceValue = AppSettingsManager.getInstance(context).getPreferenceForKey("license_id");
        if (preferenceValue != null && preferenceValue instanceof Integer) {
            return (Integer) preferenceValue;
        }
        return null;
    }

    /**
     * The returned fragment is already percent-encoded, so it must be added to a URL without
     * encoding it again.
     */
    public static String getTweak() {
        return "%20TWEAK%20";
    }
}
