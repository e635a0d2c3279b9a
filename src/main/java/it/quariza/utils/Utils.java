/*
 * Static helpers for an Android app, grouped into nested classes that each cover one area:
 * version-string comparison, device and screen queries, image-view geometry, rectangles, default
 * shared preferences, bitmap decoding and joining, file deletion, URL checks, dialogs, app
 * metadata, build mode and resource lookup by name. No field holds mutable state; the only fields
 * are constant strings in IO and Reflection. Some helpers build on each other: ImageViewUtils uses
 * RectUtils to center rectangles, decodePatch calls decodeFile, the Media size helpers share
 * getDisplaySizes, and App.isInDebug delegates to the nested System class. Most methods read the
 * Context or Activity they are given and return at once.
 */
package it.quariza.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

public class Utils {

    /**
     * The private constructor keeps this holder of nested static classes from being instantiated.
     */
    private Utils() {
    }

    /**
     * Get UtilsApplication context from activity
     */
    public static UtilsApplication getUtilsApplication(Activity activity) {
        // The cast assumes the app's application class is UtilsApplication or a subclass;
        // otherwise this throws ClassCastException.
        return (UtilsApplication) activity.getApplication();
    }

    /**
     * Get thread pool executor from UtilsApplication class
     */
    public static ExecutorService getExecutor(UtilsApplication app) {
        return app.getExecutor();
    }


    /**
     * Version comparison
     */
    public static class Versions {
        public static boolean isStringGreaterThanString(String s1, String s2) {
            return (compare(s1, s2) > 0);
        }

        public static boolean isStringGreaterOrEqualThanString(String s1, String s2) {
            return (compare(s1, s2) >= 0);
        }

        public static boolean isStringLessThanString(String s1, String s2) {
            return (compare(s1, s2) < 0);
        }

        public static boolean isStringLessOrEqualThanString(String s1, String s2) {
            return (compare(s1, s2) <= 0);
        }

        /**
         * Both versions are normalised to fixed-width strings and compared as text, so the four
         * public predicates differ only in how they test the sign of this result.
         */
        private static int compare(String v1, String v2) {
            String s1 = normalisedVersion(v1);
            String s2 = normalisedVersion(v2);
            return s1.compareTo(s2);
        }

        private static String normalisedVersion(String version) {
            return normalisedVersion(version, ".", 4);
        }

        /**
         * Splits on the separator taken literally, so "." is not a regex wildcard, and
         * right-aligns each part in a field of maxWidth characters padded with spaces. Example:
         * "1.10" becomes "   1  10" and "1.9" becomes "   1   9"; at the seventh character '1'
         * sorts after ' ', so 1.10 compares greater than 1.9. A version with more parts yields a
         * longer string, so "1.0" compares greater than "1".
         */
        private static String normalisedVersion(String version, String sep, int maxWidth) {
            String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
            StringBuilder sb = new StringBuilder();
            for (String s : split) {
                sb.append(String.format("%" + maxWidth + 's', s));
            }
            return sb.toString();
        }
    }

    /**
     * Device Utils classes
     */
    public static class Device {
        /**
         * Rever to portrait or landscape mode according to actual orientation mode
         *
         * @param act
         */
        public static void freezeOrientation(Activity act) {
            // Locks to whichever of landscape or portrait the current configuration reports; any
            // value other than landscape, including undefined, locks to portrait. Pair with
            // unfreezeOrientation to release the lock.
            if (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        /**
         * Unfreeze orientation mode
         *
         * @param act
         */
        public static void unfreezeOrientation(Activity act) {
            // SENSOR lets the orientation sensor pick the rotation again, replacing any fixed
            // request made by freezeOrientation.
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        /**
         * Lock screen in current view
         *
         * @param haveToLock
         * @param activity
         */
        public static void lockIdle(boolean haveToLock, Activity activity) {
            // FLAG_KEEP_SCREEN_ON keeps the display from sleeping while this activity's window is
            // shown; clearing it restores the normal timeout.
            if (haveToLock) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        /**
         * Check if current device is set in tablet configuration
         *
         * @param context
         * @return true if is a tablet
         */
        public static boolean isTablet(Context context) {
            // The size bits are masked out of screenLayout and compared numerically, so both LARGE
            // and XLARGE count here, unlike isScreenSizeTabletSize, which before API 13 accepts
            // only XLARGE.
            return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

        public static boolean isFroyo() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
        }

        public static boolean isGingerbread() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }

        public static boolean isGingerbreadPlus() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
        }

        /**
         * Check if current android environment is >= HONEYCOMB (3.0)
         */
        public static boolean isHoneycomb() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
        }

        public static boolean isIceCreamSandwich() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
        public static boolean isScreenSizeTabletSize(Context ctx) {
            boolean isTablet;
            // From API 13 the smallest width in dp decides: a device whose shorter side is at
            // least 600dp counts as a tablet in either orientation. Older releases lack
            // smallestScreenWidthDp, so the size bucket is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Configuration config = ctx.getResources().getConfiguration();
                isTablet = config.smallestScreenWidthDp >= 600;
            } else {
                isTablet = isScreenSizeXLargeOrBigger(ctx);
            }
            return isTablet;
        }

        /**
         * Check if device is a tablet and has a HONEYCOMB as min version
         *
         * @param context
         */
        public static boolean isHoneycombTablet(Context context) {
            // Both checks must hold, so a LARGE screen on a release older than Honeycomb returns
            // false.
            return isHoneycomb() && isTablet(context);
        }

        /**
         * Get actual orientation
         *
         * @param ctx context
         * @return ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT
         */
        public static int getOrientation(Context ctx) {
            return ctx.getResources().getConfiguration().orientation;
        }

        /**
         * Check if current orientation is landscape
         *
         * @param ctx context
         * @return true if landscape
         */
        public static boolean isLandscape(Context ctx) {
            return getOrientation(ctx) == Configuration.ORIENTATION_LANDSCAPE;
        }

        /**
         * Check if current orientation is portrait
         *
         * @param ctx
         * @return true if portrait
         */
        public static boolean isPortrait(Context ctx) {
            return getOrientation(ctx) == Configuration.ORIENTATION_PORTRAIT;
        }

        /**
         * Returns the language the device
         *
         * @return language ISO-639-1 code
         */
        public static String getLanguage() {
            return Locale.getDefault().getLanguage();
        }

        /**
         * Converts pixel to dpi for current device
         *
         * @param ctx       Application or actual context
         * @param pixelSize size in pixel
         * @return size in dpi for current device
         */
        public static int getDpiFromPixel(Context ctx, int pixelSize) {
            // A null ctx fails at once with a RuntimeException instead of a NullPointerException
            // further down.
            if (ctx == null)
                throw new RuntimeException("ctx parameters must not be null");
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wMan = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            wMan.getDefaultDisplay().getMetrics(metrics);
            float density = metrics.density;

            // Divides by the display density; for example 100 pixels at density 2.0 gives 50, and
            // 25 pixels at density 1.5 gives 16.67, rounded to 17.
            return Math.round(pixelSize / density);
        }

        /**
         * Converts dpi to pixel for current device
         *
         * @param ctx     Application or actual context
         * @param dpiSize size in dpi
         * @return size in pixel for current device
         */
        public static int getPixelFromDpi(Context ctx, int dpiSize) {
            if (ctx == null)
                throw new RuntimeException("ctx parameters must not be null");
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wMan = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            wMan.getDefaultDisplay().getMetrics(metrics);
            float density = metrics.density;

            // Multiplies by the display density; for example 10 at density 1.5 gives 15, and 3 at
            // density 2.75 gives 8.25, rounded to 8.
            return Math.round(dpiSize * density);
        }

        /**
         * Get the device identification (Android ID)
         *
         * @param ctx current or application context
         * @return String device ID
         */
        public static String getUniqueDeviceIdentifier(Context ctx) {
            return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        /**
         * Returns the Android OS Version of the device
         *
         * @return android OS version
         */
        public static String getAndroidOSVersion() {
            return Build.VERSION.RELEASE;
        }

        /**
         * Returns the current device name
         *
         * @return Current device model string
         */
        public static String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // The conditional binds before the concatenation: when the model already begins with
            // the manufacturer only the capitalised model is returned, otherwise the capitalised
            // manufacturer, a space and the unchanged model. Example: manufacturer "samsung" and
            // model "SM-G900" give "Samsung SM-G900".
            return model.startsWith(manufacturer) ? capitalize(model) : capitalize(manufacturer)
                    + " " + model;
        }

        /**
         * Upper-cases only the first character; null or empty yields "", and an already upper-case
         * first letter leaves the string unchanged.
         */
        private static String capitalize(final String s) {
            if (s == null || s.length() == 0) {
                return "";
            }
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                return s;
            } else {
                return Character.toUpperCase(first) + s.substring(1);
            }
        }

        /**
         * Returns the Wifi Address of the device
         *
         * @return wifi IP address
         */
        public static String getWifiAddress(Context ctx) {
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();

            return Formatter.formatIpAddress(ipAddress);
        }

        /**
         * Returns the Wifi Netmask of the device
         *
         * @return string netmask address
         */
        public static String getWifiNetmask(Context ctx) {
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dInfo = wifiManager.getDhcpInfo();

            // The DHCP netmask uses the same int packing as the address, so the same formatter
            // applies.
            return Formatter.formatIpAddress(dInfo.netmask);
        }

        /**
         * Returns if there is an enabled Wifi connection
         *
         * @return yes if connected
         */
        public static boolean isWifiAvailable(Context ctx) {
            WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            int intaddr = wifiInfo.getIpAddress();
            // An address of 0 means none has been assigned, so Wi-Fi that is switched on but not
            // connected still returns false.
            return wifi.isWifiEnabled() && intaddr != 0;
        }

        /**
         * Returns if device has a connection
         *
         * @param ctx the application context
         * @return yes if connected
         */
        public static boolean isOnline(Context ctx) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, so null is
            // treated as offline before isConnected is asked.
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
            return false;
        }

        public static int getScreenSizeCategory(Context ctx) {
            // Yields one of the Configuration.SCREENLAYOUT_SIZE_ constants from SMALL up to
            // XLARGE, or UNDEFINED (0); the comparisons below rely on the numeric order of these
            // constants.
            return ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        }

        public static boolean isScreenSizeXLargeOrBigger(Context ctx) {
            return getScreenSizeCategory(ctx) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
        }

        public static boolean isScreenSizeSmallerThanXLarge(Context ctx) {
            return !isScreenSizeXLargeOrBigger(ctx);
        }

        public static boolean isScreenSizePhoneSize(Context ctx) {
            // Defined as the negation of isScreenSizeTabletSize, so the two always disagree.
            return !isScreenSizeTabletSize(ctx);
        }

        /**
         * Get the size of the screen in pixel
         *
         * @param c current Context
         * @return The size of the View
         */
        public static Point getScreenSize(Context c) {
            // The context must be an Activity, otherwise the cast throws ClassCastException.
            Display display = ((Activity) c).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            size.x = display.getWidth();
            size.y = display.getHeight();
            return size;
        }


        /**
         * Counts entries of /sys/devices/system/cpu whose names are "cpu" followed by digits, so
         * cpu0 to cpu7 give 8 while siblings such as cpufreq or cpuidle fail the pattern.
         */
        public static int getNumCores() {
            //Private Class to display only CPU devices in the directory listing
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by a number
                    if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            // If the directory cannot be listed, listFiles returns null and reading its length
            // throws; that and any other exception is caught and reported as one core.
            try {
                //Get directory containing CPU info
                File dir = new File("/sys/devices/system/cpu/");
                //Filter to only list the devices we care about
                File[] files = dir.listFiles(new CpuFilter());
                //Return the number of cores (virtual CPU devices)
                return files.length;
            } catch(Exception e) {
                //Default to return 1 core
                return 1;
            }
        }
    }

    /**
     * Activity util modules
     */
    public static class ActivityUtils {
        /**
         * Get current orientation
         *
         * @param act
         * @return orientation of activity, null if not available
         */
        public static Integer getOrientation(Activity act) {
            // Returns the boxed orientation, or null for a null activity, so callers that unbox
            // the result must check for null first.
            return act != null ? act.getResources().getConfiguration().orientation : null;
        }
    }

    /**
     * Image view utils
     */
    public static class ImageViewUtils {
        /**
         * The drawable's bounds are the size the view assigned to it, not its scaled on-screen
         * size; null when there is no view or no drawable.
         */
        public static Rect getUnscaledImageBounds(ImageView imageView) {
            return imageView != null && imageView.getDrawable() != null ? imageView
                    .getDrawable().getBounds()
                    : null;
        }

        /**
         * Uses the view's edges relative to its parent, so rectangles derived from it are in the
         * parent's coordinates.
         */
        public static Rect getImageViewRect(ImageView imageView) {
            return imageView != null ? new Rect(imageView.getLeft(), imageView.getTop(),
                    imageView.getRight(), imageView.getBottom()) : null;
        }

        private static Rect getScaledRect(Rect destination, int imageWidth,
                                          int imageHeight) {
            // Rejects a missing destination and non-positive image sizes, which would make the
            // image aspect ratio zero, infinite or undefined.
            if (destination == null || imageWidth <= 0 || imageHeight <= 0) {
                return null;
            }
            Rect rect = new Rect();
            rect.left = 0;
            rect.top = 0;

            float aspectview = (float) destination.width()
                    / (float) destination.height();
            float aspectimage = (float) imageWidth / (float) imageHeight;

            // Compares aspect ratios to fit the image inside the destination, anchored at the
            // top-left. Example: a 400x300 destination (1.33) and a 1000x500 image (2.0) take the
            // width branch, giving right 400 and bottom ceil(400 / 2.0) = 200. Rounding up can add
            // less than one pixel to the side that is not matched.
            if (aspectimage >= aspectview) {
                // width fits the view
                rect.right = destination.width();
                rect.bottom = (int) Math.ceil(rect.right / aspectimage);
            } else {
                // height fits the view
                rect.bottom = destination.height();
                rect.right = (int) Math.ceil(rect.bottom * aspectimage);
            }
            return rect;
        }

        /**
         * Chains the helpers: the drawable size is fitted into the view's rectangle, giving the
         * displayed image size with its corner at 0,0; null if either step has nothing to work
         * with.
         */
        public static Rect getImageBounds(ImageView imageView) {
            Rect bounds = getUnscaledImageBounds(imageView);
            if (bounds != null) {
                Rect rect = getImageViewRect(imageView);
                if (rect != null) {
                    return getScaledRect(rect, bounds.width(), bounds.height());
                }
            }
            return null;
        }

        /**
         * Moves the fitted size so its center matches the view's center, giving where the image
         * sits in parent coordinates. Example: a view at (100,50)-(500,350) with a fitted 400x200
         * image yields (100,100)-(500,300).
         */
        public static Rect getImageFrame(ImageView imageView) {
            Rect bounds = getImageBounds(imageView);
            if (bounds != null) {
                Rect rect = getImageViewRect(imageView);
                if (rect != null) {
                    RectUtils.setCenter(bounds, rect.centerX(), rect.centerY());
                    return bounds;
                }
            }
            return null;
        }

        /**
         * Uses the bitmap's own pixel size without fitting it to the view, and only centers it on
         * the view.
         */
        public static Rect getImageFrame(ImageView imageView, Bitmap bitmap) {
            if (bitmap == null || imageView == null) {
                return null;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Rect viewRect = getImageViewRect(imageView);

            if (viewRect != null) {
                Rect bitmapRect = new Rect(0, 0, width, height);
                RectUtils.setCenter(bitmapRect, viewRect.centerX(),
                        viewRect.centerY());

                return bitmapRect;
            }
            return null;
        }
    }

    /**
     * Rect utils
     */
    public static class RectUtils {
        public static Point getCenter(Rect rect) {
            return rect != null ? new Point(rect.centerX(), rect.centerY()) : null;
        }

        /**
         * The point is read directly, so a null center throws NullPointerException, whereas a null
         * rect is ignored by the overload.
         */
        public static void setCenter(Rect rect, Point center) {
            setCenter(rect, center.x, center.y);
        }

        /**
         * Keeps width and height and only moves the rectangle; for an odd size the extra pixel
         * falls on the left or top. Example: width 5 centered on x 10 gives left 7 and right 12.
         */
        public static void setCenter(Rect rect, int centerX, int centerY) {
            if (rect != null) {
                int width = rect.width();
                int height = rect.height();

                int left = centerX - Math.round(width / 2f);
                int right = left + width;
                int top = centerY - Math.round(height / 2f);
                int bottom = top + height;

                rect.set(left, top, right, bottom);
            }
        }

        public static Point getScaledSizeToFillContainerSize(Point container, Point child) {
            int width = 0;
            int height = 0;
            if (container != null && child != null) {
                // The side that is relatively larger in the child is matched to the container and
                // the other is scaled by the child's ratio, so the result fits inside the
                // container. Example: container 100x100 and child 200x100 give 100x50. A null
                // container or child returns 0x0.
                if ((float) child.x / (float) child.y > (float) container.x / (float) container.y) {
                    // fit container.x
                    width = container.x;
                    height = Math.round((float) (child.y * width) / (float) child.x);
                } else {
                    // fit container.y
                    height = container.y;
                    width = Math.round((float) (child.x * height) / (float) child.y);
                }
            }

            return new Point(width, height);
        }
    }

    /**
     * Preferences flags utils
     */
    public static class Preferences {
        /**
         * Returns true only when the key existed and was removed; commit writes synchronously on
         * the calling thread. A null context or key returns false.
         */
        public static boolean deletePreferenceForKey(Context ctx, String key) {
            if (ctx == null || key == null) return false;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
            boolean exists = pref.contains(key);
            if (exists) {
                pref.edit().remove(key).commit();
                return true;
            }
            return false;
        }

        public static boolean clearAllPreferences(Context ctx) {
            if (ctx != null) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
                // Removes every key from the default preferences with a synchronous commit;
                // returns true whenever a context was given.
                pref.edit().clear().commit();
                return true;
            }
            return false;
        }
    }

    /**
     * Media Utils (for images / video / ...)
     */
    public static class Media {
        /**
         * Get bitmap from assets directory
         *
         * @param context
         * @param strName      asset path
         * @return bitmap if present
         */
        public static Bitmap getBitmapFromAsset(Context context, String strName) {
            AssetManager assets = context.getAssets();
            Bitmap bitmap = null;
            try {
                // Any failure to open or decode, including a missing asset, is swallowed and
                // leaves the result null; decodeStream also returns null for data it cannot
                // decode.
                InputStream istr = assets.open(strName);
                bitmap = BitmapFactory.decodeStream(istr);
                istr.close();
            } catch (Exception e) {
            }
            return bitmap;
        }

        public static Bitmap decodeFile(String path, int maxSize) throws IOException {
            try {
                // Decode image size
                File f = new File(path);
                if (!f.exists()) throw new IOException("file don't exist");

                BitmapFactory.Options o = new BitmapFactory.Options();
                // With inJustDecodeBounds only the header is read to fill outWidth and outHeight,
                // without allocating pixels; a second stream is opened for the real decode because
                // this one has been consumed.
                o.inJustDecodeBounds = true;
                FileInputStream fis = new FileInputStream(f);
                BitmapFactory.decodeStream(fis, null, o);
                fis.close();

                // Find the correct scale value. It should be the power of 2.
                int scale = 1;
                if (o.outHeight > maxSize || o.outWidth > maxSize) {
                    // exp is log base 2 of the longer side divided by maxSize. Example: longer
                    // side 5000 and maxSize 1000 give exp 2.32, lowered to 1.32, rounded to 1, so
                    // scale 2 and a 2500-pixel decode; a 3000-pixel side gives 1.58, lowered to
                    // 0.58 and then set to 0, so scale 1. Only images larger than maxSize on some
                    // side enter this branch.
                    double exp = Math.log(maxSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5);
                    int intExp = (int) exp;
                    // round the exponent down, never below 1
                    if (exp - intExp > 0.0) {
                        exp -= 1.0;
                    }
                    if (exp < 1.0) {
                        exp = 0.0;
                    }
                    scale = (int) Math.pow(2, (int) Math.round(exp));
                }

                // Decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                // inSampleSize divides each dimension by the scale, so the decode allocates
                // roughly one over scale squared of the full pixel count.
                o2.inSampleSize = scale;
                FileInputStream fis1 = new FileInputStream(f);
                Bitmap b = BitmapFactory.decodeStream(fis1, null, o2);
                fis1.close();

                return b;
            } catch (IOException e) {
                throw e;
            }
        }

        /**
         * Produces a crop of the image as it would look stretched to sizeX by sizeY: decodeFile
         * bounds the decode by the larger target side, the result is stretched when it is smaller
         * than the target on either axis, and the patch is then cut out.
         */
        public static Bitmap decodePatch(String path, int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight) throws IOException {
            try {
                // Decode image size

                Bitmap bmp = decodeFile(path, Math.max(sizeX, sizeY));
                if (bmp == null) throw new IOException("file can't be decoded");

                int width = bmp.getWidth();
                int height = bmp.getHeight();
                float scaleWidth = ((float) sizeX) / width;
                float scaleHeight = ((float) sizeY) / height;

                Bitmap mBitmap;
                // When either ratio exceeds 1, the matrix scales both axes independently to
                // exactly sizeX by sizeY, which can change the aspect ratio; otherwise the decoded
                // bitmap is kept and patch coordinates refer to its own pixels. Example: a decoded
                // 500x400 bitmap for a 1000x600 target is scaled by 2.0 and 1.5.
                if ((scaleWidth > 1) || (scaleHeight > 1)) {
                    // CREATE A MATRIX FOR THE MANIPULATION
                    Matrix matrix = new Matrix();
                    // RESIZE THE BIT MAP
                    matrix.postScale(scaleWidth, scaleHeight);

                    // "RECREATE" THE NEW BITMAP
                    mBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
                } else {
                    mBitmap = bmp;
                }

                // Bitmap.createBitmap throws IllegalArgumentException when the patch extends past
                // the bitmap's edges, and that exception passes through to the caller.
                return Bitmap.createBitmap(mBitmap, patchX, patchY, patchWidth, patchHeight);
            } catch (IOException e) {
                throw e;
            }
        }


        public static PointF getImageSizes(String path) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read, so no bitmap is allocated; the sizes come back through the
            // options object and are returned as floats in a PointF.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            return new PointF(options.outWidth, options.outHeight);
        }

        /**
         * Get current display sizes
         *
         * @param context
         * @return current screen resolution (pixel)
         */
        public static Pair<Integer, Integer> getDisplaySizes(Context context) {
            WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();

            DisplayMetrics m = new DisplayMetrics();
            d.getMetrics(m);

            int height = d.getHeight();
            int width = d.getWidth();

            // The pair holds width first and height second, both in pixels as reported by the
            // Display.
            return Pair.create(width, height);
        }

        public static int getBiggestDisplaySize(Context context) {
            Pair<Integer, Integer> scrSize = Utils.Media.getDisplaySizes(context);
            // Takes the longer side regardless of orientation, e.g. 1920 for a 1080x1920 display,
            // where getSmallestDisplaySize gives 1080.
            return Math.max(scrSize.first, scrSize.second);
        }

        public static int getSmallestDisplaySize(Context context) {
            Pair<Integer, Integer> scrSize = Utils.Media.getDisplaySizes(context);
            return Math.min(scrSize.first, scrSize.second);
        }

        public static Bitmap combineImages(List<Bitmap> bm) {
            Bitmap cs = null;

            if (bm == null) return cs;

            int width = 0, height = 0;

            // The output width is the sum of the widths and its height is the tallest height; null
            // entries are skipped in both passes, and a null list or one without a non-null bitmap
            // of positive size returns null.
            for (Bitmap b : bm) {
                if (b != null) {
                    width += b.getWidth();
                    if (b.getHeight() > height) height = b.getHeight();
                }
            }

            if (width > 0 && height > 0) {
                cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas comboImage = new Canvas(cs);

                float x = 0f;
                for (Bitmap b : bm) {
                    if (b != null) {
                        // Each bitmap is centered vertically; the halving is integer division
                        // before the float conversion, so an odd gap drops half a pixel. Example:
                        // bitmaps 100x50 and 80x31 give a 180x50 canvas, with the second drawn at
                        // x 100, y 9.
                        float y = (height - b.getHeight()) / 2;
                        comboImage.drawBitmap(b, x, y, null);
                        x += b.getWidth();
                    }
                }
            }

            return cs;
        }

        /**
          * Combine list of bitmap in a vertical view
          *
          * @param bm list of bitmap to combine
          * @return combined view
          */
        public static Bitmap combineImagesVertical(List<Bitmap> bm) {
             Bitmap cs = null;

            int width = 0, height = 0;

            // The list must not be null here because the loop dereferences it; null entries are
            // skipped as in the horizontal version.
            for (Bitmap b : bm) {
                if (b != null) {
                    height += b.getHeight();
                    if (b.getWidth() > width) width = b.getWidth();
                 }
             }

             if (width > 0 && height > 0) {
                 cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                 Canvas comboImage = new Canvas(cs);

                 float y = 0f;
                 for (Bitmap b : bm) {
                     if (b != null) {
                         // Mirrors combineImages with the axes swapped: height is summed, width is
                         // the widest, and each bitmap is centered horizontally with the same
                         // integer halving.
                         float x = (width - b.getWidth()) / 2;
                         comboImage.drawBitmap(b, x, y, null);
                         y += b.getHeight();
                     }
                 }
             }

             return cs;
         }

        public static float getDisplayRatio(Context context) {
            Pair<Integer, Integer> scrSize = Utils.Media.getDisplaySizes(context);
            // Width over height, e.g. 1080 / 1920 = 0.5625 in portrait; a zero side returns 0
            // instead of dividing by zero.
            return (scrSize.second == 0 || scrSize.first == 0) ? 0f : ((float) scrSize.first / (float) scrSize.second);
        }
    }

    /**
     * Some IO stuffs
     */
    public static class IO {
        /**
         * Appended to a path before it is deleted; a directory that keeps this suffixed name after
         * a failed delete is what cleanUndeletedFiles looks for.
         */
        private static final String SUFFIX_DELETE = "_to_del";

        public static String getExternalStoragePath() {
            return Environment.getExternalStorageDirectory().toString();
        }

        /* Checks if external storage is available for read and write */
        public static boolean isExternalStorageWritable() {
            String state = Environment.getExternalStorageState();
            return (Environment.MEDIA_MOUNTED.equals(state));
        }

        /* Checks if external storage is available to at least read */
        public static boolean isExternalStorageReadable() {
            String state = Environment.getExternalStorageState();
            // Read-only media counts as readable here but not as writable above.
            return (Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
        }

        private static void cleanUndeletedFiles(String folder) {
            // Removes the leftover "<folder>_to_del" tree that an earlier cleanDataFolder leaves
            // when the top folder was renamed but could not be deleted.
            File toDelFolder = new File(folder + SUFFIX_DELETE);
            if (toDelFolder.exists() && toDelFolder.isDirectory()) {
                deleteFile(toDelFolder, null);
            }
        }

        public static void cleanDataFolder(String folder, String excluding) {
            // The leftover is cleared first so that the rename of folder to the suffixed name
            // below targets a free name.
            cleanUndeletedFiles(folder);

            File file = new File(folder);
            deleteFile(file, excluding);
        }

        /**
         * Depth-first: children are handled before their parent, since a directory can only be
         * deleted once empty. Being static synchronized, calls lock on the IO class and run one at
         * a time; the recursion re-enters the same lock.
         */
        public static synchronized void deleteFile(File file, String excluding) {
            if (file != null) {
                if (file.isDirectory()) {
                    File[] dirContents = file.listFiles();
                    if (dirContents != null) {
                        for (File f : dirContents) {
                            deleteFile(f, excluding);
                        }
                    }
                }
                boolean toExec = true;
                try {
                    // Entries whose name equals excluding, ignoring case, are kept at every depth;
                    // a null excluding matches nothing, so everything goes. A directory holding a
                    // kept entry is still renamed but cannot be deleted, so the kept entry ends up
                    // inside the suffixed directory and a warning is logged.
                    toExec = (!file.getName().equalsIgnoreCase(excluding));
                } catch (NullPointerException e) {
                }
                if (toExec) {
                    String new_name = file.getAbsolutePath() + SUFFIX_DELETE;
                    File new_file = new File(new_name);
                    // When the rename fails, the original stays in place and the delete is
                    // attempted on the suffixed path instead, which normally ends in the warning
                    // below.
                    file.renameTo(new_file);
                    if (new_file.delete()) {
                        DLog.d("Utils IO", "deleted " + new_file.getAbsolutePath());
                    } else {
                        DLog.w("Utils IO", "couldn't delete " + new_file.getAbsolutePath());
                    }
                }
            }
        }

        public static void deleteFile(String filePath, String excluding) {
            File f = new File(filePath);
            deleteFile(f, excluding);
        }
    }

    /**
     * Some standard string utils
     */
    public static class Strings {
        /**
         * check if a given string is an HTTP Url link
         *
         * @param target the string to check
         * @return true iff target starts with "http" (any case) and is a valid URL
         */
        public static boolean isStringAnHttpURL(String target) {
            boolean result = false;
            if (target != null && target.length() > 0) {
                if (target.toUpperCase().startsWith("HTTP")) {
                    try {
                        new java.net.URL(target);
                        result = true;
                    } catch (MalformedURLException e) {
                    }
                }
            }

            return result;
        }
    }

    /**
     * Dialog utils
     */
    public static class Dialog {
        /**
         * Show a simple dialog with title and message
         *
         * @param context
         * @param title
         * @param message
         */
        public static void showDialog(Context context, String title, String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The dialog is created from a bare builder and given only a title and a message, so
            // it has no buttons.
            AlertDialog alert = builder.create();
            alert.setTitle(title);
            alert.setMessage(message);
            alert.show();
        }
    }

    /**
     * Application utils
     */
    public static class App {
        public static int getVersionCode(Context ctx) {
            int v = 0;
            try {
                // Any failure, such as the package not being found, is swallowed and 0 is
                // returned.
                v = ctx.getPackageManager().
                        getPackageInfo(ctx.getPackageName(), 0).
                        versionCode;
            } catch (Exception e) {
            }
            return v;
        }

        public static String getVersion(Context ctx) {
            String s = null;
            try {
                // Same lookup as getVersionCode for the version name; any failure yields null.
                s = ctx.getPackageManager().
                        getPackageInfo(ctx.getPackageName(), 0).
                        versionName;
            } catch (Exception e) {
            }
            return s;
        }

        public static boolean isInDebug() {
            // Inside Utils the name System refers to the nested class below, not java.lang.System,
            // so this calls that class's isInDebug.
            return System.isInDebug();
        }

        /**
         * Whether the app is in the foreground or background
         */
        public static boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses =
                    activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            // Only a process whose name equals the package name exactly and whose importance is
            // IMPORTANCE_FOREGROUND counts; processes with other names, such as ones with a ":"
            // suffix, are ignored. A null process list returns false.
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * System info
     */
    public static class System {
        public static boolean isInDebug() {
            boolean isDebug = true;
            try {
                // Class.forName either loads the class or throws, so the result depends only on
                // whether it.quariza.utils.ReleaseMode exists in the build: present means release,
                // absent means debug.
                Class storeKlazz = Class.forName("it.quariza.utils.ReleaseMode");
                if (storeKlazz != null) isDebug = false;
            } catch (Exception e) {
            }

            return isDebug;
        }
    }

    /**
     * Reflection model
     */
    public static class Reflection {
        private static final String TYPE_DRAWABLE = "drawable";
        private static final String TYPE_COLOR = "color";
        private static final String TYPE_STRING = "string";

        public enum ReflectionResourceType {
            DRAWABLE,
            COLOR,
            STRING
        }

        public static Integer getResource(Context ctx, String fieldName, ReflectionResourceType type) {
            Integer integer = null;
            try {
                String typeString;
                // Each enum constant maps to the name of one nested R class; a null type makes the
                // switch throw NullPointerException, which the catch below turns into a null
                // result.
                switch (type) {
                    case DRAWABLE:
                        typeString = TYPE_DRAWABLE;
                        break;
                    case COLOR:
                        typeString = TYPE_COLOR;
                        break;
                    case STRING:
                        typeString = TYPE_STRING;
                        break;
                    default:
                        return integer;
                }

                // Resource ids are read from the generated R class under the context's package
                // name, e.g. "<package>.R$drawable"; if R lives under a different package,
                // Class.forName fails and null is returned.
                String className = ctx.getPackageName() + ".R$" + typeString;
                Class<?> klass = Class.forName(className);
                // getField finds only public fields and getInt(null) reads a static one; a missing
                // name, a field that is not an int or a missing class all end in the catch and
                // return null.
                Field field = klass.getField(fieldName);
                if (field != null) {
                    integer = field.getInt(null);
                }
            } catch (Exception e) {
            }

            return integer;
        }
    }
}
