package com.solvefen.lib.propeller;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.RequestLogger;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class PropellerSDKUtil {

    /**
     * Log tag
     */
    public static final String PSDK_LOG_TAG = "PropellerSDK";

    public static enum HttpRequestMethod {
        DELETE,
        GET,
        POST,
        PUT
    }

    public static enum LogLevel {
        ERROR,
        WARN,
        INFO,
        DEBUG,
        VERBOSE
    }

    private static final Debug.MemoryInfo MEMORY_INFO = new Debug.MemoryInfo();

    /**
     * Offset modifier for getStackTrace()
     */
    private static final int PSDK_LOG_STACK_TRACE_DEPTH_OFFSET = 3;

    /**
     * Used for maintaining the large icon in the notification alert
     */
    private static Bitmap sNotificationLargeIconBitmap;

    /**
     * Used for maintaining the icon in the notification alert status bar
     */
    private static int sNotificationSmallIconResId;

    /**
     * Cached local notification receiver Class
     */
    private static Class<?> sLocalNotificationReceiverClass;

    /**
     * Cached notification activity Class
     */
    private static Class<?> sNotificationActivityClass;

    /**
     * ASCII characters for converting bytes to hex
     */
    private static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    private PropellerSDKUtil() {
        // Prevent instantiation
        throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
    }

    /**
     * Converts a Bundle to a ParameterMap where all values are converted to Strings.
     * The conversion promotes Bundle and ArrayList instances to JSON-encoded Strings.
     *
     * @param parameterMap The parameter map instance to hold the converted values
     * @param bundle The data values to convert if not null
     * @return <code>true</code> if the conversion succeeded; <code>false</code> otherwise
     */
    public static boolean appendToParameterMap(final ParameterMap parameterMap, final Bundle bundle) {
        boolean result;
        if (parameterMap == null || bundle == null) {
            result = false;
        } else {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Null values are skipped with a warning, so the parameter map may have fewer keys
                // than the bundle.
                if (value == null) {
                    log(PropellerSDKUtil.LogLevel.WARN, "Ignoring NULL parameter " + key);
                } else if (value instanceof String) {
                    parameterMap.add(key, (String) value);
                } else if (value instanceof Bundle) {
                    try {
                        // Nested bundles are sent as JSON text; a conversion failure drops just
                        // that key and the loop continues.
                        parameterMap.add(key, JSONHelper.toJSONObject(toMap((Bundle) value)).toString());
                    } catch (Exception e) {
                        log(PropellerSDKUtil.LogLevel.WARN, e, "Problem converting Bundle parameter" + key);
                    }
                } else if (value instanceof ArrayList) {
                    try {
                        parameterMap.add(key, JSONHelper.toJSONArray(toList((ArrayList<Parcelable>) value)).toString());
                    } catch (Exception e) {
                        log(PropellerSDKUtil.LogLevel.WARN, e, "Problem converting ArrayList parameter " + key);
                    }
                } else {
                    // Other types fall back to toString, e.g. Integer 5 is sent as "5".
                    parameterMap.add(key, value.toString());
                }
            }
            // True whenever both inputs are non-null, even if some keys were skipped.
            result = true;
        }
        return result;
    }

    /**
     * Creates a Set instance from the supplied items.
     *
     * @param items One or more object instances to add to the new Set
     * @return The Set instance with the supplied items; <code>null</code> otherwise
     */
    public static <T> Set<T> arrayToSet(T... items) {
        Set<T> result = null;
        if (items != null) {
            result = new HashSet<T>();
            for (T item : items) {
                // Null items are dropped; an empty argument list gives an empty set, and only a
                // null array gives null.
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Safe method for building a notification.
     *
     * @param builder The notification data to use
     * @return A Notification instance; <code>null</code> otherwise
     */
    @SuppressWarnings("deprecation")
    private static Notification buildNotification(final Notification.Builder builder) {
        // getNotification is used before JELLY_BEAN because build() is not available there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? buildNotification11(builder) : buildNotification16(builder);
    }

    /**
     * Uses older methods to build a notification.
     *
     * @param builder The notification data to use
     * @return A Notification instance; <code>null</code> otherwise
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Notification buildNotification11(final Notification.Builder builder) {
        return builder.getNotification();
    }

    /**
     * Uses newer methods to build a notification.
     *
     * @param builder The notification data to use
     * @return A Notification instance; <code>null</code> otherwise
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static Notification buildNotification16(final Notification.Builder builder) {
        return builder.build();
    }

    /**
     * Converts bytes to an ASCII HEX String.
     *
     * @param bytes The bytes to convert
     * @return Bytes in HEX format; <code>null</code> if the String could not be created
     */
    private static String bytesToHex(final byte[] bytes) {
        String result = null;
        if (bytes != null) {
            final int length = bytes.length;
            final char[] hexChars = new char[length * 2];
            for (int i = 0; i < length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, e.g. byte -1 becomes 255
                // and gives "ff".
                int v = bytes[i] & 0x000000FF;
                hexChars[i * 2] = HEX_ARRAY[v >>> 4];
                hexChars[i * 2 + 1] = HEX_ARRAY[v & 0x0F];
            }
            result = new String(hexChars);
        }
        return result;
    }

    /**
     * Cancels an alarm for the given path and receiver and associated with the extra parameters
     * provided.
     *
     * @param context The Context instance to which the alarm will be canceled
     * @param path The path data (identifying the alarm) to set
     * @param receiver The receiver Class for processing the alarm
     * @return <code>true</code> if the alarm was canceled; <code>false</code> otherwise
     */
    public static boolean cancelAlarm(final Context context, final String path, final Class<?> receiver) {
        boolean result = false;
        // cancelAlarm rebuilds the same PendingIntent identity as scheduleAlarm (same URI,
        // receiver and request code) so AlarmManager.cancel matches it; extras do not take part in
        // that match.
        PendingIntent pendingIntent = createAlarm(context, path, receiver, null, 0);
        if (pendingIntent != null) {
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
                result = true;
            }
        }
        return result;
    }

    public static void clearNotifications(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(PropellerSDK.class.getName(), 0);
    }

    /**
     * Creates an alarm for the given path and receiver and tags with the extra parameters provided.
     *
     * @param context The Context instance to which the alarm will be associated
     * @param path The path data (identifying the alarm) to set
     * @param receiver The receiver Class for processing the alarm
     * @param extras The Bundle of entity data to append to the alarm; <code>null</code> otherwise
     * @param requestCode Code for the PendingIntent returned; currently unused
     * @return The pending intent instance if the alarm was successfully created; <code>null</code> otherwise
     */
    private static PendingIntent createAlarm(final Context context, final String path, final Class<?> receiver, final Bundle extras, final int requestCode) {
        PendingIntent result = null;
        if (context == null || path == null || receiver == null) {
            result = null;
        } else {
            Uri alarmUri = Uri.parse(PropellerSDKConstant.FUEL_URL_SCHEME
                    + context.getPackageName() + "/" + path);
            // Be safe
            Bundle alarmExtras = (extras == null) ? new Bundle() : extras;
            alarmExtras.putString(PropellerSDKConstant.FUEL_NOTIFICATION_KEY_ID, PropellerSDKConstant.FUEL_NOTIFICATION_VALUE_ID);
            final Intent intent = new Intent(context, receiver);
            intent.setData(alarmUri);
            intent.putExtras(alarmExtras);
            // Request code 0 and a fixed notification id extra for every alarm mean alarms differ only
            // by the data URI built from the package name and path; FLAG_CANCEL_CURRENT replaces
            // any earlier PendingIntent with the same URI and receiver.
            result = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return result;
    }

    /**
     * Creates a AlertDialog builder to use.
     *
     * @param context The current Context instance
     * @return The builder instance to use
     */
    public static AlertDialog.Builder createAlertDialogBuilder(final Context context) {
        // From LOLLIPOP on, dialogs use the Material alert theme.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? new AlertDialog.Builder(context) : createAlertDialogBuilder21(context);
    }

    /**
     * Creates a AlertDialog builder with a Material-based style.
     *
     * @param context The current Context instance
     * @return The builder instance to use
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static AlertDialog.Builder createAlertDialogBuilder21(final Context context) {
        return new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
    }

    /**
     * Computes the size in pixels for the given Density Independent Pixel (DIP) size. This method
     * uses the current application context to decode the supplied size.
     *
     * @param context The Context instance to be queried for the screen properties
     * @param sizeDIP The raw size value in Density Independent Pixels (DIPs) to convert
     * @return The screen size converted to pixels; negative value otherwise
     */
    public static float dipsToPx(final Context context, final float sizeDIP) {
        return (context == null) ? -1.0f : dipsToPx(context.getResources(), sizeDIP);
    }

    /**
     * Computes the size in pixels for the given Density Independent Pixel (DIP) size. This method
     * uses the current Resources instance to decode the supplied size.
     *
     * @param resources The Resources instance to be queried for the screen properties
     * @param sizeDIP The raw size value in Density Independent Pixels (DIPs) to convert
     * @return The screen size converted to pixels; negative value otherwise
     */
    public static float dipsToPx(final Resources resources, final float sizeDIP) {
        return (resources == null) ? -1.0f : dipsToPx(resources.getDisplayMetrics(), sizeDIP);
    }

    /**
     * Computes the size in pixels for the given Density Independent Pixel (DIP) size. This method
     * uses the current DisplayMetrics instance to decode the supplied size.
     *
     * @param displayMetrics The DisplayMetrics instance to be queried for the screen properties
     * @param sizeDIP The raw size value in Density Independent Pixels (DIPs) to convert
     * @return The screen size converted to pixels; negative value otherwise
     */
    public static float dipsToPx(final DisplayMetrics displayMetrics, final float sizeDIP) {
        // Negative sizes return -1 as an error marker, so a genuine negative dimension cannot be
        // converted.
        return (displayMetrics == null || sizeDIP < 0.0f) ? -1.0f : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDIP, displayMetrics);
    }

    public static void downloadFile(final Context context, final String url, final String course, final String filename, final PropellerSDKDownloader.PropellerSDKDownloaderListener listener) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getFilesDir().getAbsolutePath());
        sb.append(PropellerSDKConstant.INTERNAL_STORAGE_FOLDER);
        // The course is appended directly with no separator, e.g. "/psdk" plus "abc" gives
        // "/psdkabc".
        if (!TextUtils.isEmpty(course)) {
            sb.append(course);
        }
        File file = new File(sb.toString(), filename);
        PropellerSDKDownloader downloader = new PropellerSDKDownloader(true, listener);
        downloader.execute(new PropellerSDKDownloader.PropellerSDKDownloaderItem(
                        url,
                        file
                )
        );
    }

    /**
     * Debugging method for dumping the memory data (where possible) to the local logs.
     *
     * @param shouldRunGC <code>true</code> if the Garbage Collector should be run; <code>false</code> otherwise
     */
    public static void dumpMemoryInfo(final boolean shouldRunGC) {
        if (shouldRunGC) {
            System.gc();
        }
        // Grab the runtime stats and output them
        final Runtime runtime = Runtime.getRuntime();
        // Values are divided by 1000, so the table is in thousands of bytes, not KiB.
        final long totalFree = runtime.freeMemory() / 1000;
        final long totalSize = runtime.totalMemory() / 1000;
        final long totalUsed = totalSize - totalFree;
        // The native heap appears in both columns: the dalvik column is the Java runtime figure
        // minus the native figure, which can come out negative.
        final long nativeFree = Debug.getNativeHeapFreeSize() / 1000;
        final long nativeSize = Debug.getNativeHeapSize() / 1000;
        final long nativeUsed = Debug.getNativeHeapAllocatedSize() / 1000;
        String message =
                String.format("%15s%10s%10s%10s%10s\n", "",
                        "native", "dalvik", "other", "total") +
                        String.format("%14s:%10d%10d%10s%10d\n", "size",
                                nativeSize,
                                totalSize - nativeSize,
                                "N/A",
                                totalSize) +
                        String.format("%14s:%10d%10d%10s%10d\n", "allocated",
                                nativeUsed,
                                totalUsed - nativeUsed,
                                "N/A",
                                totalUsed) +
                        String.format("%14s:%10d%10d%10s%10d\n", "free",
                                nativeFree,
                                totalFree - nativeFree,
                                "N/A",
                                totalFree
                        );
        // Output the memory info
        Debug.getMemoryInfo(MEMORY_INFO);
        message +=
                String.format("%14s:%10d%10d%10d%10d\n", "(Pss)",
                        MEMORY_INFO.nativePss,
                        MEMORY_INFO.dalvikPss,
                        MEMORY_INFO.otherPss,
                        MEMORY_INFO.getTotalPss()) +
                        String.format("%14s:%10d%10d%10d%10d\n", "(shared dirty)",
                                MEMORY_INFO.nativeSharedDirty,
                                MEMORY_INFO.dalvikSharedDirty,
                                MEMORY_INFO.otherSharedDirty,
                                MEMORY_INFO.getTotalSharedDirty()) +
                        String.format("%14s:%10d%10d%10d%10d\n", "(priv dirty)",
                                MEMORY_INFO.nativePrivateDirty,
                                MEMORY_INFO.dalvikPrivateDirty,
                                MEMORY_INFO.otherPrivateDirty,
                                MEMORY_INFO.getTotalPrivateDirty());
        log(PropellerSDKUtil.LogLevel.DEBUG, "** MEM INFO **\n" + message);
    }

    /**
     * Converts the color bitmap into a 1BPP bitmap by removing the saturation level from all pixels.
     *
     * @param bitmap The color bitmap data to convert
     * @return The 1BPP bitmap generated from the source bitmap; <code>null</code> if an error occurred
     */
    public static Bitmap get1BppBitmap(final Bitmap bitmap) {
        Bitmap result;
        if (bitmap == null || bitmap.isRecycled()) {
            result = null;
        } else {
            // Calculate the target bitmap
            final int w = bitmap.getWidth();
            final int h = bitmap.getHeight();
            // Output is always ARGB_8888 and the same size as the source; only its pixel colours
            // are limited to black and white.
            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Setup saturation matrix
            final ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            final Paint paint = new Paint();
            paint.setColorFilter(filter);
            final Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            // Now strip out all pixels not black or white
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // After desaturation the red channel (low byte) holds the grey level; below
                    // 128 becomes black and 128 or more becomes white, e.g. grey 127 gives black
                    // and grey 128 gives white.
                    final int p = (result.getPixel(x, y) & 0xFF) < 128 ? Color.BLACK : Color.WHITE;
                    result.setPixel(x, y, p);
                }
            }
        }
        return result;
    }

    /**
     * Returns the Android device ID.
     *
     * @param context The Context instance to be queried
     * @return The Android ID of the device in question; <code>null</code> otherwise
     */
    public static String getAndroidId(final Context context) {
        return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the application icon (as defined by the AndroidManifest.xml) associated with this
     * application. It is possible to have an invalid icon if a problem occurs reading the
     * AndroidManifest.xml file.
     *
     * @param context The Context instance to be queried
     * @return Integer with the Android resource ID for the application icon; zero otherwise
     */
    public static int getApplicationIconResId(final Context context) {
        int result = 0;
        final String packageName = context.getPackageName();
        final ApplicationInfo applicationInfo = getApplicationInfo(context, packageName);
        if (applicationInfo == null) {
            log(PropellerSDKUtil.LogLevel.ERROR, "Unable to retrieve the application icon for " + packageName);
        } else {
            result = applicationInfo.icon;
        }
        return result;
    }

    /**
     * Retrieves the ApplicationInfo instance for the given package name.
     *
     * @param context The Context instance to be queried
     * @param packageName The package name belonging to the application being queried
     * @return The ApplicationInfo instance for the given application; <code>null</code> otherwise
     */
    public static ApplicationInfo getApplicationInfo(final Context context, final String packageName) {
        ApplicationInfo result = null;
        if (context != null && !TextUtils.isEmpty(packageName)) {
            final PackageManager packageManager = context.getPackageManager();
            try {
                result = packageManager.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to find package name " + packageName);
            }
        }
        return result;
    }

    /**
     * Returns the application label (as defined by the AndroidManifest.xml) associated with this
     * application. It is possible to have an invalid label if a problem occurs reading the
     * AndroidManifest.xml file.
     *
     * @param context The Context instance to be queried
     * @return String with the application label; <code>null</code> otherwise
     */
    public static String getApplicationLabel(final Context context) {
        String result = null;
        if (context != null) {
            final String packageName = context.getPackageName();
            final ApplicationInfo applicationInfo = getApplicationInfo(context, packageName);
            if (applicationInfo == null) {
                log(PropellerSDKUtil.LogLevel.ERROR, "Unable to retrieve the application label for " + packageName);
            } else {
                result = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
            }
        }
        return result;
    }

    /**
     * Returns the version code ID (as defined by the AndroidManifest.xml) associated with this
     * application. It is possible to have an invalid version code if a problem occurs reading the
     * AndroidManifest.xml file.
     *
     * @param context The Context instance to be queried
     * @return Positive number with the Android version code for this application; negative number
     * otherwise
     */
    public static int getApplicationVersionCode(final Context context) {
        int result = -1;
        if (context != null) {
            final String packageName = context.getPackageName();
            final PackageInfo packageInfo = getPackageInfo(context, packageName);
            if (packageInfo == null) {
                log(PropellerSDKUtil.LogLevel.ERROR, "Unable to retrieve the application version code for " + packageName);
            } else {
                result = packageInfo.versionCode;
            }
        }
        return result;
    }

    /**
     * Returns the application version name (as defined by the AndroidManifest.xml) associated with
     * this application. It is possible to have an invalid version name if a problem occurs reading
     * the AndroidManifest.xml file.
     *
     * @param context The Context instance to be queried
     * @return String with the application version name for this application; <code>null</code>
     * otherwise
     */
    public static String getApplicationVersionName(final Context context) {
        String result = null;
        if (context != null) {
            final String packageName = context.getPackageName();
            final PackageInfo packageInfo = getPackageInfo(context, packageName);
            if (packageInfo == null) {
                log(PropellerSDKUtil.LogLevel.ERROR, "Unable to retrieve the application version code for " + packageName);
            } else {
                result = packageInfo.versionName;
            }
        }
        return result;
    }

    /**
     * Converts an encoded URL instance to its base URI string minus the path elements.
     *
     * @param uri The encoded URL instance to convert
     * @return String with the encoded base URL or NULL pointer otherwise
     */
    public static String getBaseUrl(final Uri uri) {
        String result;
        if (uri == null) {
            result = null;
        } else {
            // Convert the encoded URL to a base URL string
            final String scheme = uri.getScheme();
            final String encodedAuthority = uri.getEncodedAuthority();
            // An empty string, not null, is returned when the Uri has neither a scheme nor an
            // authority.
            result = "";
            if (scheme != null) {
                result += scheme + "://";
            }
            if (encodedAuthority != null) {
                result += encodedAuthority;
            }
        }
        return result;
    }

    /**
     * Converts a Base64-encoded bitmap string into a valid Bitmap instance.
     *
     * @param base64String The Base64-encoded data
     * @return Bitmap instance if the data could be converted; <code>null</code> otherwise
     */
    public static Bitmap getBitmapFromBase64String(final String base64String) {
        Bitmap result;
        if (TextUtils.isEmpty(base64String)) {
            result = null;
        } else {
            // Malformed input throws IllegalArgumentException rather than returning null.
            final byte[] decodedByte = Base64.decode(base64String, Base64.DEFAULT);
            result = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
        }
        return result;
    }

    /**
     * Returns the default credentials for this device for use in login and authentication using a
     * third-party service. The current implementation uses the Google or device account name to
     * encode a valid credential set.
     *
     * @param context The Context instance to be queried
     * @return String-ified JSON object with the customized credential values
     */
    public static String getDefaultCredentials(final Context context) {
        String email = getGoogleAccountName(context);
        if (TextUtils.isEmpty(email)) {
            final Pair<String, String> accountData = getDeviceAccount(context);
            if (accountData == null) {
                log(PropellerSDKUtil.LogLevel.WARN, "Using generic default credentials");
            } else {
                email = accountData.first;
            }
        }
        // Always produces a JSON string; with no account found the email field is empty.
        if (email == null) {
            email = "";
        }
        final JSONObject result = new JSONObject();
        try {
            result.put("provider", "android");
            result.put("email", email);
        } catch (JSONException e) {
            log(PropellerSDKUtil.LogLevel.WARN, e, "Problem constructing the default credentials");
            return null;
        }
        return result.toString();
    }

    /**
     * Returns the user account data found on the device. The method looks through the device
     * accounts and returns the first valid account name matching the options available.
     *
     * @param context The Context instance to be queried
     * @return Pair containing the first user account name in first index and the user account type
     * in the second index; <code>null</code> otherwise
     */
    public static Pair<String, String> getDeviceAccount(final Context context) {
        Pair<String, String> result = null;
        // getDeviceAccounts returns an empty array when the GET_ACCOUNTS permission is missing or
        // not granted, so this loop ends without a match.
        for (Account account : getDeviceAccounts(context, null)) {
            final String name = account.name;
            final String type = account.type;
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(type) && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                result = new Pair<String, String>(name, type);
                break;
            }
        }
        if (result == null) {
            log(PropellerSDKUtil.LogLevel.WARN, "No user account data granted or found on the device");
        }
        return result;
    }

    private static Account[] getDeviceAccounts(final Context context, final String type) {
        Account[] result;
        if (!hasPermission(context, Manifest.permission.GET_ACCOUNTS)) {
            result = new Account[0];
        } else {
            final AccountManager am = AccountManager.get(context);
            result = (TextUtils.isEmpty(type)) ? am.getAccounts() : am.getAccountsByType(type);
        }
        return result;
    }

    /**
     * Returns the device's physical display dimensions.
     *
     * @param context The Context instance to be queried
     * @return Point instance containing the physical dimensions
     */
    public static Point getDisplaySize(final Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Get the smallest display we can find for the context or app
        Point point = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) ? getDisplaySize(display) : getDisplaySizePost13(display);
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Same clamping as getRawDisplaySize, taking the smaller of the display and resource sizes
        // on each axis.
        point.x = Math.min(point.x, displayMetrics.widthPixels);
        point.y = Math.min(point.y, displayMetrics.heightPixels);
        return point;
    }

    /**
     * Uses deprecated logic to determine the physical display size.
     *
     * @param display The Display instance to be queried
     * @return Point instance containing the physical dimensions
     */
    @SuppressWarnings("deprecation")
    private static Point getDisplaySize(final Display display) {
        return new Point(display.getWidth(), display.getHeight());
    }

    /**
     * Uses non-deprecated logic to determine the physical display size.
     *
     * @param display The Display instance to be queried
     * @return Point instance containing the physical dimensions
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static Point getDisplaySizePost13(final Display display) {
        final Point result = new Point();
        display.getSize(result);
        return result;
    }

    /**
     * Returns the first Google user account data found on the device. The method looks through all
     * the accounts and returns the first valid user account name associated with Google services
     * if found. Note that this will only apply to devices and Google Play services installed to
     * the device.
     *
     * @param context The Context instance to be queried
     * @return String instance with the user account name; <code>null</code> otherwise
     */
    public static String getGoogleAccountName(final Context context) {
        String result = null;
        // Keeps the first Google account whose name looks like an email address; result is reset
        // so a non-matching last account is not returned.
        for (Account account : getDeviceAccounts(context, "com.google")) {
            result = account.name;
            if (!TextUtils.isEmpty(result) && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                break;
            }
            result = null;
        }
        if (result == null) {
            log(PropellerSDKUtil.LogLevel.WARN, "No Google user account data granted or found on the device");
        }
        return result;
    }

    /**
     * Returns the flags required to hide the system UI in supported versions of the Android OS.
     *
     * @return Integer value with the flags necessary to hide the system UI
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static int getHideSystemUiFlagsPost14() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            result |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        return result;
    }

    /**
     * Returns the flags required to hide the system UI in supported versions of the Android OS.
     *
     * @return Integer value with the flags necessary to hide the system UI
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static int getHideSystemUiFlagsPost16() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            result |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            result |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        return result;
    }

    /**
     * Returns the flags required to hide the system UI in supported versions of the Android OS.
     *
     * @return Integer value with the flags necessary to hide the system UI
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static int getHideSystemUiFlagsPost19() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            result |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            result |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            result |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        return result;
    }

    /**
     * Returns an instance of the default HTTP client for the application.
     *
     * @param context The Context instance to query for system data
     * @param baseUrl The base URL for requests
     * @return AsyncHttpClient instance
     */
    public static AsyncHttpClient getHttpClient(final Context context, final String baseUrl) {
        final AndroidHttpClient result = new AndroidHttpClient(context, baseUrl);
        // 45 s connect and read timeouts with up to 3 retries, so one request can block for
        // several minutes in the worst case.
        result.setConnectionTimeout(45000);
        result.setReadTimeout(45000);
        result.setMaxRetries(3);
        // Update the logging state
        if (!PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT)) {
            result.setRequestLogger(new RequestLogger() {
                @Override
                public boolean isLoggingEnabled() {
                    return false;
                }

                @Override
                public void log(String data) {
                }

                @Override
                public void logRequest(HttpURLConnection httpURLConnection, Object content) throws IOException {
                }

                @Override
                public void logResponse(HttpResponse httpResponse) {
                }
            });
        }
        return result;
    }

    /**
     * Resolves the local notification receiver Class to use.
     *
     * @param context The current Context instance
     * @return The first registered receiver Class derived from the base receiver; the base receiver otherwise
     */
    public static Class<?> getLocalNotificationReceiverClass(final Context context) {
        // The resolved class is cached for the process lifetime; changes to the manifest receivers
        // after the first call are not picked up.
        if (sLocalNotificationReceiverClass == null) {
            Class<?> result = PropellerSDKLocalNotificationReceiver.class;
            final PackageInfo packageInfo = getPackageInfo(context, context.getPackageName(), PackageManager.GET_RECEIVERS);
            if (packageInfo != null && packageInfo.receivers != null) {
                final Class<?> baseClass = PropellerSDKLocalNotificationReceiver.class;
                Class<?> candidateClass;
                for (ActivityInfo receiverInfo : packageInfo.receivers) {
                    // Use the first registered receiver that extends the base receiver
                    try {
                        candidateClass = Class.forName(receiverInfo.name);
                        // A receiver that does not extend the base class is passed over, and the
                        // base class is the fallback when none qualifies.
                        if (baseClass.isAssignableFrom(candidateClass)) {
                            result = candidateClass;
                            break;
                        }
                    } catch (ClassNotFoundException e) {
                        log(PropellerSDKUtil.LogLevel.WARN, e, "Registered receiver class " + receiverInfo.name + " does not exist");
                    }
                }
            }
            sLocalNotificationReceiverClass = result;
        }
        return sLocalNotificationReceiverClass;
    }

    /**
     * Formats a log String using user input and representative data from the calling method.
     *
     * @param message The log message to be displayed; null values supported
     * @return String instance representing the log data; <code>null</code> otherwise
     */
    public static String getLogString(final String message) {
        return getLogString(message, 1);
    }

    /**
     * Formats a log String using user input and representative data from the calling method.
     *
     * @param message        The log message to be displayed; null values supported
     * @param stackTraceListIndex Offset value for modifying the target stack trace index
     * @return String instance representing the log data; <code>null</code> otherwise
     */
    public static String getLogString(final String message, int stackTraceListIndex) {
        // Use the stackTraceListIndex hint to potentially adjust our failsafe offset. Keep this safe!
        if (stackTraceListIndex < 0) {
            stackTraceListIndex = 0;
        }
        stackTraceListIndex += PSDK_LOG_STACK_TRACE_DEPTH_OFFSET;
        // Start past the frames of getStackTrace, getLogString and the log overload that called
        // it, so an offset of 0 names the log call site; each wrapper overload adds 1 to its
        // offset before passing it on.
        final StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
        final int stackSize = stackElements.length;
        String data = null;
        if (stackSize != 0) {
            // Don't adjust index beyond end of list to avoid problems
            if (stackTraceListIndex >= stackSize) {
                stackTraceListIndex = stackSize - 1;
            }
            StackTraceElement stackElement = stackElements[stackTraceListIndex];
            String methodName = stackElement.getMethodName();
            // Frames whose method name contains '$' belong to synthetic or inner methods and are
            // skipped until a named caller is reached.
            while (methodName.contains("$")) {
                // Don't adjust index beyond end of list to avoid problems
                if (stackTraceListIndex >= stackSize) {
                    stackTraceListIndex = stackSize - 1;
                    break;
                }
                stackTraceListIndex++;
                stackElement = stackElements[stackTraceListIndex];
                methodName = stackElement.getMethodName();
            }
            String className = stackElement.getClassName();
            int index = className.lastIndexOf('.');
            if (index != -1) {
                className = className.substring(index + 1);
            }
            int lineNumber = stackElement.getLineNumber();
            data = "";
            data += className;
            data += ".";
            data += methodName;
            data += ":(";
            data += lineNumber;
            data += ")";
            if (!TextUtils.isEmpty(message)) {
                data += "\n";
                data += message;
            }
        }
        return data;
    }

    /**
     * Returns the Mac Address belonging to the current device. The current implementation
     * uses the wireless adapter to return this data.
     *
     * @param context The Context instance to be queried
     * @return String instance with the Mac Address
     */
    public static String getMACAddress(final Context context) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /**
     * Resolves the notification activity Class to use.
     *
     * @param context The current Context instance
     * @return The first registered activity Class derived from the base activity; the base activity otherwise
     */
    public static Class<?> getNotificationActivityClass(final Context context) {
        // Cached after the first resolution, the same way as the receiver class.
        if (sNotificationActivityClass == null) {
            Class<?> result = PropellerSDKNotificationActivity.class;
            final PackageInfo packageInfo = getPackageInfo(context, context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null && packageInfo.activities != null) {
                final Class<?> baseClass = PropellerSDKNotificationActivity.class;
                Class<?> candidateClass;
                for (ActivityInfo activityInfo : packageInfo.activities) {
                    // Use the first registered activity that extends the base activity
                    try {
                        candidateClass = Class.forName(activityInfo.name);
                        if (baseClass.isAssignableFrom(candidateClass)) {
                            result = candidateClass;
                            break;
                        }
                    } catch (ClassNotFoundException e) {
                        log(PropellerSDKUtil.LogLevel.ERROR, e, "Invalid activity class " + activityInfo.name);
                    }
                }
            }
            sNotificationActivityClass = result;
        }
        return sNotificationActivityClass;
    }

    /**
     * Fetches the bitmap data associated with the notification intent data.
     *
     * @param context The current Context instance
     * @return The applicable Bitmap resource (or NULL) for this notification data
     */
    public static Bitmap getNotificationLargeIconBitmap(final Context context) {
        // Cached once decoded; when no icon id above zero is stored the lookup is repeated on
        // every call because null stays in the cache.
        if (sNotificationLargeIconBitmap == null) {
            final int iconResId = PropellerSDKStorage.loadApplicationIconData(context);
            sNotificationLargeIconBitmap = (iconResId <= 0) ? null : BitmapFactory.decodeResource(context.getResources(), iconResId);
        }
        return sNotificationLargeIconBitmap;
    }

    /**
     * Fetches the icon data associated with the notification intent data.
     *
     * @param context The current Context instance
     * @return The resource Id for the applicable icon (or 0) for this notification data
     */
    public static int getNotificationSmallIconResId(final Context context) {
        // Zero or negative means not cached yet; the stored notification icon wins, otherwise the
        // application icon from storage is used.
        if (sNotificationSmallIconResId <= 0) {
            final int iconResId = PropellerSDKStorage.loadNotificationIcon(context);
            sNotificationSmallIconResId = (iconResId <= 0) ? PropellerSDKStorage.loadApplicationIconData(context) : iconResId;
        }
        return sNotificationSmallIconResId;
    }

    /**
     * Retrieves the PackageInfo instance for the given package name.
     *
     * @param context The Context instance to be queried
     * @param packageName The package name belonging to the application being queried
     * @return The PackageInfo instance for the given application; <code>null</code> otherwise
     */
    public static PackageInfo getPackageInfo(final Context context, final String packageName) {
        return getPackageInfo(context, packageName, 0);
    }

    /**
     * Retrieves the PackageInfo instance for the given package name.
     *
     * @param context The Context instance to be queried
     * @param packageName The package name belonging to the application being queried
     * @param flags The flags describing what type of information to return. These flags are used
     * directly with PackageManager.getPackageInfo()
     * @return The PackageInfo instance for the given application; <code>null</code> otherwise
     */
    public static PackageInfo getPackageInfo(final Context context, final String packageName, final int flags) {
        PackageInfo result = null;
        if (context != null && !TextUtils.isEmpty(packageName)) {
            final PackageManager packageManager = context.getPackageManager();
            try {
                result = packageManager.getPackageInfo(packageName, flags);
            } catch (PackageManager.NameNotFoundException e) {
                log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to find package name " + packageName);
            }
        }
        return result;
    }

    /**
     * Returns the device's raw display dimensions. The value returned is the minimum of what the
     * screen reports and any value reported by the Resources instance associated with the
     * Context instance.
     *
     * @param context The Context instance to be queried
     * @return Point instance containing the physical dimensions
     */
    public static Point getRawDisplaySize(final Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Get the smallest display we can find for the context or app
        Point point;
        // Each API range uses the most precise call available to it, the oldest being the
        // deprecated width and height getters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            point = getRawDisplaySize(display);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            point = getRawDisplaySizePost13(display);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            point = getRawDisplaySizePost14(display);
        } else {
            point = getRawDisplaySizePost17(display);
        }
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Both axes are clamped to the resource DisplayMetrics, so the result is never larger than
        // what the app's resources report.
        point.x = Math.min(point.x, displayMetrics.widthPixels);
        point.y = Math.min(point.y, displayMetrics.heightPixels);
        return point;
    }

    /**
     * Uses deprecated logic to determine the raw physical display size.
     *
     * @param display The Display instance to be queried
     * @return Point instance containing the physical dimensions
     */
    @SuppressWarnings("deprecation")
    private static Point getRawDisplaySize(final Display display) {
        return new Point(display.getWidth(), display.getHeight());
    }

    /**
     * Uses non-deprecated logic to determine the raw physical display size.
     *
     * @param display The Display instance to be queried
     * @return Point instance containing the physical dimensions
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static Point getRawDisplaySizePost13(final Display display) {
        final Point result = new Point();
        display.getSize(result);
        return result;
    }

    /**
     * Uses undocumented logic to determine the raw physical display size.
     *
     * @param display The Display instance to be queried
     * @return Point instance containing the physical dimensions
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static Point getRawDisplaySizePost14(final Display display) {
        final Point result = new Point();
        try {
            // getRawWidth and getRawHeight are looked up by reflection; on failure the code falls
            // back to getSize, which may leave out system decorations.
            final Method getRawW = Display.class.getMethod("getRawWidth");
            final Method getRawH = Display.class.getMethod("getRawHeight");
            result.x = (Integer) getRawW.invoke(display);
            result.y = (Integer) getRawH.invoke(display);
        } catch (Exception e) {
            log(PropellerSDKUtil.LogLevel.WARN, e, "Problem retrieving raw screen dimensions");
            display.getSize(result);
        }
        return result;
    }

    /**
     * Uses non-deprecated logic to determine the raw physical display size.
     *
     * @param display The Display instance to be queried
     * @return Point instance containing the physical dimensions
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Point getRawDisplaySizePost17(final Display display) {
        final Point result = new Point();
        display.getRealSize(result);
        return result;
    }

    /**
     * Returns the Unique ID (UID) for this device. The current method uses the Android ID, the
     * first user account data found on the device and the Mac Address to create an MD5 hash,
     * all prefixed with a fixed tag.
     *
     * @param context The Context instance to be queried
     * @return String instance with the MD5 hash representing unique device information
     */
    public static String getUID(final Context context) {
        // Grab the primary Android ID associated with the device
        final StringBuilder uid = new StringBuilder(PropellerSDKConstant.FUEL_UID_PREFIX);
        uid.append(getAndroidId(context));
        // Grab the full hash key data
        StringBuilder userAndMac = new StringBuilder();
        String email = getGoogleAccountName(context);
        if (TextUtils.isEmpty(email)) {
            final Pair<String, String> accountData = getDeviceAccount(context);
            if (accountData != null) {
                email = accountData.first;
            }
        }
        userAndMac.append(email);
        userAndMac.append(getMACAddress(context));
        // Convert the user and mac data into our hash and append it to our UID
        final String hash = md5(userAndMac.toString());
        if (hash != null) {
            uid.append(hash);
        }
        return uid.toString();
    }

    /**
     * Converts an encoded URL instance to its list of path elements in String form.
     *
     * @param uri The encoded URL instance to convert
     * @return String with the encoded path data or NULL pointer otherwise
     */
    public static String getUrlPath(final Uri uri) {
        String result;
        if (uri == null) {
            result = null;
        } else {
            // Grab the path components from the URL and rebuild it
            result = "";
            // Rebuilds the path with "/" before each segment, so a Uri with no segments yields an
            // empty string.
            for (String component : uri.getPathSegments()) {
                result += "/" + component;
            }
        }
        return result;
    }

    /**
     * Determines if the given permission name has been defined in the AndroidManifest.xml file.
     *
     * @param context The Context instance to be queried
     * @param permission The permission name to search for in the manifest
     * @return <code>true</code> if the permission exists in the manifest; <code>false</code> otherwise
     */
    private static boolean hasDefinedPermission(final Context context, final String permission) {
        boolean result = false;
        // Ensure we actually get passed something to validate
        if (context == null || TextUtils.isEmpty(permission)) {
            log(PropellerSDKUtil.LogLevel.WARN, "Unable to evaluate permission definition");
        }
        // Ensure we have a defined set of application permissions
        else {
            final PackageInfo packageInfo = getPackageInfo(context, context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                // A manifest that declares no permissions makes every check fail.
                if (packageInfo.requestedPermissions == null) {
                    log(PropellerSDKUtil.LogLevel.WARN, "No permissions have been defined");
                }
                // Check for the desired permission
                else {
                    for (String requestedPermission : packageInfo.requestedPermissions) {
                        if (requestedPermission.equals(permission)) {
                            result = true;
                            break;
                        }
                    }
                    // Warning detailing failed permission check
                    if (!result) {
                        log(PropellerSDKUtil.LogLevel.WARN, "Permission " + permission + " has not been defined");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Determines if the given permission name has been granted under the current application.
     *
     * @param context The Context instance to be queried
     * @param permission The permission name to search for in the manifest
     * @return <code>true</code> if the permission has been granted; <code>false</code> otherwise
     */
    private static boolean hasGrantedPermission(final Context context, final String permission) {
        // Before API 23 permissions are granted at install time, so a permission declared in the
        // manifest counts as granted.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : hasGrantedPermission23(context, permission);
    }

    /**
     * Uses the Android 6 API to determine if the permission has been granted for this application.
     *
     * @param context The Context instance to be queried
     * @param permission The permission name to search for in the current granted state
     * @return <code>true</code> if the permission has been granted; <code>false</code> otherwise
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean hasGrantedPermission23(final Context context, final String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Queries the state of the local network connection. The application must include the
     * ACCESS_NETWORK_STATE permission in the AndroidManifest.xml file in order for this method
     * to return data.
     *
     * @param context The Context instance to be queried
     * @return <code>true</code> if there is an active network connection; <code>false</code> otherwise
     */
    public static boolean hasNetworkConnection(final Context context) {
        boolean result = false;
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A missing network info is treated the same as a disconnected network.
        if (networkInfo == null || !networkInfo.isConnected()) {
            log(PropellerSDKUtil.LogLevel.WARN, "No active network connection found", 1);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Determines if the given permission name has been defined in the AndroidManifest.xml file
     * and if the permission has been granted under the current application (where applicable).
     *
     * @param context The Context instance to be queried
     * @param permission The permission name to search for in the manifest
     * @return <code>true</code> if the permission exists in the manifest; <code>false</code> otherwise
     */
    public static boolean hasPermission(final Context context, final String permission) {
        // Requires the permission both to be declared in the manifest and to be granted at run
        // time.
        return hasDefinedPermission(context, permission) && hasGrantedPermission(context, permission);
    }

    /**
     * Accesses stored user details and validates the result.
     *
     * @param context The Context instance to access the storage file
     * @return TRUE if we successfully loaded user data from storage; FALSE otherwise
     */
    public static boolean hasValidUser(final Context context) {
        return hasValidUser(PropellerSDKStorage.loadUserDetails(context));
    }

    public static boolean hasValidUser(final Bundle userDetails) {
        boolean result = false;
        if (userDetails != null) {
            final String id = userDetails.getString(PropellerSDKUserDetail.ID.value());
            final String token = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
            // A user counts as valid only when both the id and the token are non-empty.
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(token)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Hides the device system UI based on Android OS version.
     *
     * @param window The Window instance to manage
     * @return <code>true</code> if the device system UI was successfully hidden; <code>false</code> otherwise
     */
    public static boolean hideSystemUi(Window window) {
        // Below HONEYCOMB the setSystemUiVisibility call is not available, so nothing is
        // attempted.
        return (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? false : hideSystemUi11(window);
    }

    /**
     * Hides the system UI by building the correct set of flags for the Android OS version. This
     * code is version-specific and requires the Android API to determine the correct flags to use.
     *
     * @param window The Window instance to manage
     * @return <code>true</code> if the system UI was successfully hidden; <code>false</code> otherwise
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static boolean hideSystemUi11(final Window window) {
        boolean result;
        if (window == null) {
            result = false;
        } else {
            int flags = 0;
            // Each version picks one helper, so flags are not merged across helpers: on KitKat and
            // later LOW_PROFILE is not set, and this listener's LOW_PROFILE check is then always
            // true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flags = getHideSystemUiFlagsPost19();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                flags = getHideSystemUiFlagsPost16();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                flags = getHideSystemUiFlagsPost14();
            }
            if (flags != 0) {
                final View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(flags);
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // If the user brings back the status bar or leaves low profile, the flags
                        // are reapplied after 3 seconds; the listener stays registered, so this
                        // repeats on each change.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
                            decorView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideSystemUi(window);
                                }
                            }, 3000L);
                        }
                    }
                });
            }
            // Returns true on API 11–13 as well, although no flags are applied there.
            result = true;
        }
        return result;
    }

    /**
     * Performs the initialization of the notification builder for platforms at or above JELLY_BEAN.
     *
     * @param builder The builder instance to initialize
     * @param context The local Context instance that will receive the notification
     * @param intent The Intent associated with the notification if not null
     * @param iconResId The icon Resource Id for the Notification bar
     * @param tickerText The ticker text of the Notification if not null
     * @param largeIcon The Bitmap instance to add as a large image in the notification alert; null for none
     * @param msg The message of the Notification if not null
     * @param title The title of the Notification if not null
     * @param notifyId The ID of the Notification
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void initNotification16(final Notification.Builder builder, final Context context, final Intent intent, final int iconResId,
                                           final String tickerText, final Bitmap largeIcon, final String msg, final String title, final int notifyId) {
        builder.setPriority(Notification.PRIORITY_DEFAULT);
    }

    /**
     * Performs the initialization of the notification builder for platforms at or above LOLLIPOP.
     *
     * @param builder The builder instance to initialize
     * @param context The local Context instance that will receive the notification
     * @param intent The Intent associated with the notification if not null
     * @param iconResId The icon Resource Id for the Notification bar
     * @param tickerText The ticker text of the Notification if not null
     * @param largeIcon The Bitmap instance to add as a large image in the notification alert; null for none
     * @param msg The message of the Notification if not null
     * @param title The title of the Notification if not null
     * @param notifyId The ID of the Notification
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void initNotification21(final Notification.Builder builder, final Context context, final Intent intent, final int iconResId,
                                           final String tickerText, final Bitmap largeIcon, final String msg, final String title, final int notifyId) {
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
    }

    /**
     * Determines if the application is running for the very first time or if this application
     * has run only once on this device. The running of the application and the first run
     * indicator will be reset if the application is reinstalled or the user clears the data
     * cache manually.
     *
     * @param context The Context instance to be queried
     * @return TRUE if the application is running for the very first time; FALSE otherwise
     */
    public static boolean isApplicationFirstRun(final Context context) {
        return PropellerSDKStorage.loadApplicationFirstRun(context);
    }

    /**
     * Queries the system if our application is currently running in some capacity. The flag
     * targetForegroundApplication specifies whether this check is for any application or
     * specifically for the foreground application.
     *
     * @param context The Context instance to be queried
     * @param targetForegroundApplication <code>true</code> to restrict check to only the foreground application; false for any running state
     * @return <code>true</code> if the application is actively running; <code>false</code> otherwise
     */
    public static boolean isApplicationRunning(final Context context, final boolean targetForegroundApplication) {
        boolean result = false;
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            result = false;
        } else {
            final List<ActivityManager.RunningAppProcessInfo> ras = am.getRunningAppProcesses();
            // getRunningAppProcesses can return null on some versions.
            if (ras == null || ras.isEmpty()) {
                // No running processes means the application cannot be running.
                result = false;
            } else {
                final String packageName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo ra : ras) {
                    // Matches the process name to the package name, so only the main process is
                    // recognised, not ":"-suffixed processes.
                    if (packageName.equals(ra.processName)) {
                        result = (targetForegroundApplication) ? ra.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Determines if this build is debug or final.
     *
     * @return TRUE if the build is debug; FALSE otherwise
     */
    public static boolean isDebugBuild() {
        // Always returns false in this build.
        return false;
    }

    /**
     * Determines from the input String if the data represents a false value.
     *
     * @param data The String instance containing the data to check
     * @return TRUE if the data represents a false value; FALSE otherwise
     */
    public static boolean isFalse(final String data) {
        // Matches "false" in any case; any other text, including null, is not false.
        return data != null && data.equalsIgnoreCase("false");
    }

    /**
     * Determines from the input String if the data represents a true value.
     *
     * @param data The String instance containing the data to check
     * @return TRUE if the data represents a true value; FALSE otherwise
     */
    public static boolean isTrue(final String data) {
        // Matches "true" in any case; null and any other text are not true.
        return data != null && data.equalsIgnoreCase("true");
    }

    /**
     * Displays data to an application's log file. The current method outputs the user message and
     * the current thread and method information where the message was sent.
     *
     * @param logLevel The LogLevel mode to support
     * @return <code>true</code> if something was written to the local log file; <code>false</code> otherwise
     */
    public static boolean log(final LogLevel logLevel) {
        return log(logLevel, null, 1);
    }

    /**
     * Displays data to an application's log file. The current method outputs the user message and
     * the current thread and method information where the message was sent.
     *
     * @param logLevel The LogLevel mode to support
     * @param data The log message to be displayed; null values supported
     * @return <code>true</code> if something was written to the local log file; <code>false</code> otherwise
     */
    public static boolean log(final LogLevel logLevel, final String data) {
        return log(logLevel, data, 1);
    }

    /**
     * Displays data to an application's log file. The current method outputs the user message and
     * the current thread and method information where the message was sent.
     *
     * @param logLevel The LogLevel mode to support
     * @param data The log message to be displayed; null values supported
     * @param offset The custom offset for adjusting stack trace report
     * @return <code>true</code> if something was written to the local log file; <code>false</code> otherwise
     */
    public static boolean log(final LogLevel logLevel, final String data, final int offset) {
        // Each overload adds 1 so the stack offset still lands on the original caller after this
        // extra frame.
        return log(logLevel, (String) null, data, offset + 1);
    }

    /**
     * Displays data to an application's log file. The current method outputs the user message and
     * the current thread and method information where the message was sent.
     *
     * @param logLevel The LogLevel mode to support
     * @param tag The user-defined log tag to override the default value; if NULL, the default
     * value is used
     * @param data The log message to be displayed; null values supported
     * @param offset The custom offset for adjusting stack trace report
     * @return <code>true</code> if something was written to the local log file; <code>false</code> otherwise
     */
    public static boolean log(final LogLevel logLevel, final String tag, final String data, final int offset) {
        boolean result = false;
        if (logLevel != null) {
            final String safeTag = (TextUtils.isEmpty(tag)) ? PSDK_LOG_TAG : tag;
            // The extra 1 accounts for this method's own frame, so the reported location is the
            // caller of the public log overload.
            final String logData = getLogString(data, offset + 1);
            if (logData != null) {
                // We have something to display in the local log file depending on the level
                switch (logLevel) {
                    case ERROR:
                        if (Log.isLoggable(safeTag, Log.ERROR)) {
                            Log.e(safeTag, logData);
                        }
                        break;
                    case WARN:
                        if (Log.isLoggable(safeTag, Log.WARN)) {
                            Log.w(safeTag, logData);
                        }
                        break;
                    case INFO:
                        if (Log.isLoggable(safeTag, Log.INFO)) {
                            Log.i(safeTag, logData);
                        }
                        break;
                    case DEBUG:
                        if (Log.isLoggable(safeTag, Log.DEBUG)) {
                            Log.d(safeTag, logData);
                        }
                        break;
                    case VERBOSE:
                        // At VERBOSE level nothing is written even when that level is loggable.
                        if (Log.isLoggable(safeTag, Log.VERBOSE)) {
                            // Verbose output is not written
                        }
                        break;
                    default:
                        break;
                }
                // The result reports that a log line was built, not that Log.isLoggable allowed it
                // to be written.
                result = true;
            }
        }
        return result;
    }

    /**
     * Formats a log String using user input and representative data from the calling method.
     *
     * @param logLevel The LogLevel mode to support
     * @param tag The user-defined log tag to override the default value; if NULL, the default
     * value is used
     * @param e Exception instance with user message to use; can be null
     * @param message The log message to be displayed; null values supported
     * @param offset The custom offset for adjusting stack trace report
     * @return <code>true</code> if something was written to the local log file; <code>false</code> otherwise
     */
    public static boolean log(final LogLevel logLevel, final String tag, final Throwable e, final String message, final int offset) {
        boolean result;
        if (e == null) {
            result = false;
        } else {
            String errorMsg = e.getClass().getSimpleName();
            String exceptionMsg = e.getMessage();
            if (!TextUtils.isEmpty(exceptionMsg)) {
                errorMsg += "\n";
                errorMsg += exceptionMsg;
            }
            if (!TextUtils.isEmpty(message)) {
                errorMsg += "\n";
                errorMsg += message;
            }
            // The 1 added here covers this method's frame before delegating to the string-based
            // overload.
            result = log(logLevel, tag, errorMsg, offset + 1);
        }
        return result;
    }

    /**
     * Displays data to an application's log file. The current method outputs the user message and
     * the current thread and method information where the message was sent.
     *
     * @param logLevel The LogLevel mode to support
     * @param e Exception instance with user message to use; can be null
     * @return <code>true</code> if something was written to the local log file; <code>false</code> otherwise
     */
    public static boolean log(final LogLevel logLevel, final Throwable e) {
        return log(logLevel, null, e, null, 1);
    }

    /**
     * Displays data to an application's log file. The current method outputs the user message and
     * the current thread and method information where the message was sent.
     *
     * @param logLevel The LogLevel mode to support
     * @param e Exception instance with user message to use; can be null
     * @param message The log message to be displayed; null values supported
     * @return <code>true</code> if something was written to the local log file; <code>false</code> otherwise
     */
    public static boolean log(final LogLevel logLevel, final Throwable e, final String message) {
        return log(logLevel, null, e, message, 1);
    }

    /**
     * Displays data to an application's log file. The current method outputs the user message and
     * the current thread and method information where the message was sent.
     *
     * @param logLevel The LogLevel mode to support
     * @param e Exception instance with user message to use; can be null
     * @param message The log message to be displayed; null values supported
     * @param offset The custom offset for adjusting stack trace report
     * @return <code>true</code> if something was written to the local log file; <code>false</code> otherwise
     */
    public static boolean log(final LogLevel logLevel, final Throwable e, final String message, final int offset) {
        return log(logLevel, null, e, message, offset + 1);
    }

    /**
     * Converts a String to an MD5-encoded value.
     *
     * @param data The String to encode
     * @return MD5-encoded data in String form; NULL pointer otherwise
     */
    public static String md5(final String data) {
        String result = null;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // When MD5 is unavailable null is returned, and getUID then leaves out the hash part.
            return result;
        }
        // Convert the MD5-encoded hash value to hex
        result = bytesToHex(digest.digest(data.getBytes()));
        return result;
    }

    /**
     * Moves a local notification to 7AM if its time falls between midnight and 7AM.
     *
     * @param dateTime The date/time in milliseconds when the notification should occur
     * @return The milliseconds when the notification should occur
     */
    public static long normalizeLocalNotificationTime(final long dateTime) {
        final Calendar timeFrameStarts = Calendar.getInstance();
        timeFrameStarts.setTimeInMillis(dateTime);
        timeFrameStarts.set(Calendar.MINUTE, 0);
        timeFrameStarts.set(Calendar.SECOND, 0);
        timeFrameStarts.set(Calendar.MILLISECOND, 0);
        // The hour is cleared last so the minute, second and millisecond fields are already zero
        // when the midnight instant is read.
        timeFrameStarts.set(Calendar.HOUR_OF_DAY, 0);
        final long timeFrameStartMs = timeFrameStarts.getTimeInMillis();
        timeFrameStarts.set(Calendar.HOUR_OF_DAY, 7);
        final long timeFrameStopMs = timeFrameStarts.getTimeInMillis();
        // If this notification needs to be pushed back, push it back to 7AM on the same day
        return (dateTime >= timeFrameStartMs && dateTime < timeFrameStopMs) ? timeFrameStopMs : dateTime;
    }

    /**
     * Posts a Notification to the message bar.
     *
     * @param context      The local Context instance that will receive the notification
     * @param intent       The Intent associated with the notification if not null
     * @param iconResId    The icon Resource Id for the Notification bar
     * @param tickerText   The ticker text of the Notification if not null
     * @param largeIcon    The Bitmap instance to add as a large image in the notification alert; null for none
     * @param title        The title of the Notification if not null
     * @param msg          The message of the Notification if not null
     * @param notifyId The ID of the Notification
     * @return <code>true</code> if no error was thrown; <code>false</code> otherwise
     */
    public static boolean postNotification(final Context context, final Intent intent, final int iconResId, final String tickerText, final Bitmap largeIcon, final String title, final String msg, final int notifyId) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? postNotification1(context, intent, iconResId, tickerText, largeIcon, title, msg, notifyId) : postNotification11(context, intent, iconResId, tickerText, largeIcon, title, msg, notifyId);
    }

    /**
     * Posts a Notification to the message bar.
     *
     * @param context      The local Context instance that will receive the notification
     * @param intent       The Intent associated with the notification; can be null
     * @param iconResId    The icon Resource Id for the Notification bar
     * @param tickerText   The ticker text of the Notification if not null
     * @param largeIcon    The Bitmap instance to add as a large image in the notification alert; null for none
     * @param title        The title of the Notification if not null
     * @param msg          The message of the Notification if not null
     * @param notifyId The ID of the Notification
     * @return <code>true</code> if no error was thrown; <code>false</code> otherwise
     */
    private static boolean postNotification1(final Context context, final Intent intent, final int iconResId, final String tickerText, final Bitmap largeIcon, final String title, final String msg, final int notifyId) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(tickerText); // Ticker at the top of the Notification bar, initially
        builder.setSmallIcon(iconResId); // Small icon used in Notification bar and in Notification alert
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setLargeIcon(largeIcon);
        // notifyId only sets the badge number shown on the notification, not the id used to post
        // it.
        builder.setNumber(notifyId);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (intent != null) {
            // This is the same KitKat workaround as the framework builder path.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                // On KitKat the existing PendingIntent is cancelled before being recreated, so the
                // new Intent extras replace the old ones instead of FLAG_UPDATE_CURRENT reusing a
                // stale one.
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).cancel();
            }
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts with a fixed tag and id 0, so every notification replaces the previous one;
        // clearNotifications cancels the same tag and id.
        notificationManager.notify(PropellerSDK.class.getName(), 0, builder.build());
        return true;
    }

    /**
     * Posts a Notification to the message bar.
     *
     * @param context      The local Context instance that will receive the notification
     * @param intent       The Intent associated with the notification; can be null
     * @param iconResId    The icon Resource Id for the Notification bar
     * @param tickerText   The ticker text of the Notification if not null
     * @param largeIcon    The Bitmap instance to add as a large image in the notification alert; null for none
     * @param title        The title of the Notification if not null
     * @param msg          The message of the Notification if not null
     * @param notifyId The ID of the Notification
     * @return <code>true</code> if no error was thrown; <code>false</code> otherwise
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static boolean postNotification11(final Context context, final Intent intent, final int iconResId, final String tickerText, final Bitmap largeIcon, final String title, final String msg, final int notifyId) {
        final Notification.Builder builder = new Notification.Builder(context);
        builder.setTicker(tickerText); // Ticker at the top of the Notification bar, initially
        builder.setSmallIcon(iconResId); // Small icon used in Notification bar and in Notification alert
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setLargeIcon(largeIcon);
        builder.setNumber(notifyId);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        if (intent != null) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).cancel();
            }
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            initNotification16(builder, context, intent, iconResId, tickerText, largeIcon, msg, title, notifyId);
        }
        // The JELLY_BEAN and LOLLIPOP setups stack: on API 21+ both priority and public visibility
        // are applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initNotification21(builder, context, intent, iconResId, tickerText, largeIcon, msg, title, notifyId);
        }
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same fixed tag and id as the compat path, so clearNotifications removes either.
        notificationManager.notify(PropellerSDK.class.getName(), 0, buildNotification(builder));
        return true;
    }

    /**
     * Computes the size in scaled pixels for the given pixels. This method
     * uses the current application context to decode the supplied size.
     *
     * @param context The Context instance to be queried for the screen properties
     * @param sizePx The raw size value in pixels to convert
     * @return The screen size converted to scaled pixels; negative value otherwise
     */
    public static float pxToSp(final Context context, final float sizePx) {
        return (context == null) ? -1.0f : pxToSp(context.getResources(), sizePx);
    }

    /**
     * Computes the size in scaled pixels for the given pixels. This method
     * uses the given Resources instance to decode the supplied size.
     *
     * @param resources The Resources instance to be queried for the screen properties
     * @param sizePx The raw size value in pixels to convert
     * @return The screen size converted to scaled pixels; negative value otherwise
     */
    public static float pxToSp(final Resources resources, final float sizePx) {
        return (resources == null) ? -1.0f : pxToSp(resources.getDisplayMetrics(), sizePx);
    }

    /**
     * Computes the size in scaled pixels for the given pixels. This method
     * uses the current DisplayMetrics instance to decode the supplied size.
     *
     * @param displayMetrics The DisplayMetrics instance to be queried for the screen properties
     * @param sizePx The raw size value in pixels to convert
     * @return The screen size converted to scaled pixels; negative value otherwise
     */
    public static float pxToSp(final DisplayMetrics displayMetrics, final float sizePx) {
        // Divides by scaledDensity, e.g. 48 px at scaledDensity 2.0 gives 24 sp.
        return (displayMetrics == null || sizePx < 0.0f) ? -1.0f : (sizePx / displayMetrics.scaledDensity);
    }

    /**
     * Sets an alarm for the given path and receiver and tags with the extra parameters provided.
     *
     * @param context The Context instance to which the alarm will be associated
     * @param path The path data (identifying the alarm) to set
     * @param receiver The receiver Class for processing the alarm
     * @param extras The Bundle of entity data to append to the alarm; <code>null</code> otherwise
     * @param sendTime Date/time stamp for when the alarm should be invoked
     * @param requestCode Code for the PendingIntent returned; currently unused
     * @return <code>true</code> if the alarm was correctly set; <code>false</code> otherwise
     */
    public static boolean scheduleAlarm(final Context context, final String path, final Class<?> receiver, final Bundle extras, final long sendTime, final int requestCode) {
        boolean result = false;
        PendingIntent pendingIntent = createAlarm(context, path, receiver, extras, requestCode);
        // Times already in the past are refused rather than firing at once.
        if (pendingIntent != null && sendTime >= System.currentTimeMillis()) {
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, sendTime, pendingIntent);
                result = true;
            }
        }
        return result;
    }

    /**
     * Sets the View background Drawable based on the API level in which this application is running.
     *
     * @param view The destination View instance for the Drawable
     * @param drawable The Drawable instance to set
     */
    public static void setBackgroundDrawable(final View view, final Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable1(view, drawable);
        } else {
            setBackgroundDrawable16(view, drawable);
        }
    }

    /**
     * Sets the View background Drawable using older APIs.
     *
     * @param view The destination View instance for the Drawable
     * @param drawable The Drawable instance to set
     */
    @SuppressWarnings("deprecation")
    private static void setBackgroundDrawable1(final View view, final Drawable drawable) {
        view.setBackgroundDrawable(drawable);
    }

    /**
     * Sets the View background Drawable using newer APIs.
     *
     * @param view The destination View instance for the Drawable
     * @param drawable The Drawable instance to set
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackgroundDrawable16(final View view, final Drawable drawable) {
        view.setBackground(drawable);
    }

    public static boolean setNotificationSmallIconResId(final Context context, int notificationSmallIconResId) {
        // Must be 0 or greater
        if (notificationSmallIconResId < 0) {
            notificationSmallIconResId = 0;
        }
        boolean result;
        if (!PropellerSDKStorage.storeNotificationIcon(context, notificationSmallIconResId)) {
            result = false;
        } else {
            // The cache is updated only after the value was stored successfully, so memory and
            // storage agree.
            sNotificationSmallIconResId = notificationSmallIconResId;
            result = true;
        }
        return result;
    }

    /**
     * Converts a Map instance and its data contents to a Bundle and its associated values. The
     * Map instance supports all primitive types as well as Map and List instances. Note that
     * the elements within a List instance must also adhere to the same limitations as a Map.
     *
     * @param m The Map instance to convert
     * @return Bundle instance with all the Map values; NULL pointer if the Map instance was null
     * @throws IllegalArgumentException if an unsupported data type is found
     */
    public static Bundle toBundle(final Map<String, Object> m) throws IllegalArgumentException {
        Bundle result;
        if (m == null) {
            result = null;
        } else {
            result = new Bundle();
            for (String key : m.keySet()) {
                Object value = m.get(key);
                // Null map values are left out because a Bundle key cannot tell a missing value
                // apart here.
                if (value == null) {
                    continue;
                }
                // Support nested collections
                if (value instanceof Map) {
                    result.putBundle(key, toBundle((Map<String, Object>) value));
                } else if (value instanceof List) {
                    // Lists turn into parcelable lists whose scalar items are wrapped in
                    // PrimitiveParcelable; toList unwraps them again.
                    result.putParcelableArrayList(key, toParcelableArrayList((List<Object>) value));
                } else if (value instanceof Boolean) {
                    result.putBoolean(key, (Boolean) value);
                } else if (value instanceof Byte) {
                    result.putByte(key, (Byte) value);
                } else if (value instanceof Float) {
                    result.putFloat(key, (Float) value);
                } else if (value instanceof Double) {
                    result.putDouble(key, (Double) value);
                } else if (value instanceof Integer) {
                    result.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    result.putLong(key, (Long) value);
                } else if (value instanceof String) {
                    result.putString(key, (String) value);
                } else {
                    throw new IllegalArgumentException("Unsupported data type " + value.getClass().getSimpleName());
                }
            }
        }
        return result;
    }

    /**
     * Converts an ArrayList of Parcelable instances to a List of plain values. Bundle elements
     * are converted to Map instances and primitive wrappers to their values.
     *
     * @param a The ArrayList instance to convert
     * @return List instance with all the converted values; NULL pointer if the ArrayList instance was null
     * @throws IllegalArgumentException if an unsupported data type is found
     */
    static List<Object> toList(final ArrayList<Parcelable> a) throws IllegalArgumentException {
        List<Object> result;
        if (a == null) {
            result = null;
        } else {
            result = new ArrayList<Object>();
            for (Parcelable value : a) {
                if (value == null) {
                    // Null elements are kept, so list positions survive the conversion.
                    result.add(null);
                } else if (value instanceof Bundle) {
                    result.add(toMap((Bundle) value));
                } else if (value instanceof PrimitiveParcelable) {
                    result.add(((PrimitiveParcelable) value).value());
                } else {
                    throw new IllegalArgumentException("Unsupported data type " + value.getClass().getSimpleName());
                }
            }
        }
        return result;
    }

    /**
     * Converts a Bundle instance and its data contents to a HashMap and its associated values. The
     * Bundle instance supports all primitive types as well as Map and List instances. Note that
     * the elements within a List instance must also adhere to the same limitations as a Map.
     *
     * @param b The Bundle instance to convert
     * @return HashMap instance with all the Bundle values; NULL pointer if the Bundle instance was null
     * @throws IllegalArgumentException if an unsupported data type is found
     */
    public static Map<String, Object> toMap(final Bundle b) throws IllegalArgumentException {
        Map<String, Object> result;
        if (b == null) {
            result = null;
        } else {
            result = new HashMap<String, Object>();
            for (String key : b.keySet()) {
                Object value = b.get(key);
                if (value instanceof Bundle) {
                    result.put(key, toMap((Bundle) value));
                } else if (value instanceof ArrayList) {
                    result.put(key, toList((ArrayList<Parcelable>) value));
                } else if (value == null || value instanceof Boolean || value instanceof Byte || value instanceof Float || value instanceof Double || value instanceof Integer || value instanceof Long || value instanceof String) {
                    result.put(key, value);
                } else {
                    throw new IllegalArgumentException("Unsupported data type " + value.getClass().getSimpleName());
                }
            }
        }
        return result;
    }

    /**
     * Converts a List instance and its data contents to an ArrayList and its associated values.
     * The List instance supports all primitive types as well as Map and List instances. Note
     * that the elements within a List instance must also adhere to the same limitations as a Map.
     *
     * @param a The List instance to convert
     * @return ArrayList instance with all the List values; NULL pointer if the List instance was null
     * @throws IllegalArgumentException if an unsupported data type is found
     */
    static ArrayList<Parcelable> toParcelableArrayList(final List<Object> a) throws IllegalArgumentException {
        ArrayList<Parcelable> result;
        if (a == null) {
            result = null;
        } else {
            result = new ArrayList<Parcelable>();
            for (Object value : a) {
                if (value == null) {
                    result.add(null);
                } else if (value instanceof Map) {
                    result.add(toBundle((Map<String, Object>) value));
                } else if (value instanceof Boolean || value instanceof Byte || value instanceof Float || value instanceof Double || value instanceof Integer || value instanceof Long || value instanceof String) {
                    result.add(new PrimitiveParcelable(value));
                } else {
                    throw new IllegalArgumentException("Unsupported data type " + value.getClass().getSimpleName());
                }
            }
        }
        return result;
    }

    /**
     * Utility debugging method for converting the List data to a single string that's easier
     * to parse through. The string created maintains the structure of the hierarchy and includes
     * the nested elements of the list as well.
     *
     * @param message The message to display as a label for the list
     * @param m The List instance to convert to a String
     * @param depth The depth modifier for adjusting the indentation of the log upon each recusive call
     * @return String instance containing the values of the list and those associated with the method
     */
    private static String toString(final String message, final List<Object> m, final int depth) {
        String result;
        // A null collection or a negative depth gives an empty string, never null.
        if (m == null || depth < 0) {
            result = "";
        } else {
            // Add the indent for the current level
            StringBuffer indentBuffer = new StringBuffer();
            for (int i = 0; i < depth; i++) {
                indentBuffer.append("    ");
            }
            String indent = indentBuffer.toString();
            // Start building the list output
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(indent);
            // Add the message if applicable
            if (!TextUtils.isEmpty(message)) {
                stringBuffer.append(message + " : ");
            }
            stringBuffer.append("[\n");
            // Dump the values
            for (Object value : m) {
                // Null list entries are skipped, so the indices shown may not match the list.
                if (value != null) {
                    if (value instanceof Map) {
                        String nestedData = toString(null, (Map<String, Object>) value, depth + 1);
                        if (nestedData != null) {
                            stringBuffer.append(nestedData);
                        }
                    } else if (value instanceof List) {
                        String nestedData = toString(null, (List<Object>) value, depth + 1);
                        if (nestedData != null) {
                            stringBuffer.append(nestedData);
                        }
                    } else {
                        // If this value is a string, we want to place quotations around it
                        if (value instanceof String) {
                            stringBuffer.append(indent + "    " + "\"" + value + "\"\n");
                        } else {
                            stringBuffer.append(indent + "    " + value.toString() + "\n");
                        }
                    }
                }
            }
            stringBuffer.append(indent + "]\n");
            result = stringBuffer.toString();
        }
        return result;
    }

    /**
     * Utility debugging method for converting the HashMap data to a single string that's easier
     * to parse through. The string created maintains the structure of the hierarchy and includes
     * the nested elements of a map as well.
     *
     * @param message The message to display as a label for the parameter map
     * @param m The Map instance to convert to a String
     * @param depth The depth modifier for adjusting the indentation of the log upon each recusive call
     * @return String instance containing the values of the map and those associated with the method
     */
    private static String toString(final String message, final Map<String, Object> m, final int depth) {
        String result;
        if (m == null || depth < 0) {
            result = "";
        } else {
            // Add the indent for the current level
            StringBuffer indentBuffer = new StringBuffer();
            for (int i = 0; i < depth; i++) {
                indentBuffer.append("    ");
            }
            String indent = indentBuffer.toString();
            // Start building the map output
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(indent);
            // Add the message if applicable
            if (!TextUtils.isEmpty(message)) {
                stringBuffer.append(message + " : ");
            }
            stringBuffer.append("{\n");
            // Dump the rest of the keys and their values
            for (String key : m.keySet()) {
                Object value = m.get(key);
                // Null values are left out of the dump entirely, key included.
                if (value != null) {
                    if (value instanceof Map) {
                        String nestedData = toString(key, (Map<String, Object>) value, depth + 1);
                        if (nestedData != null) {
                            stringBuffer.append(nestedData);
                        }
                    } else if (value instanceof List) {
                        String nestedData = toString(key, (List<Object>) value, depth + 1);
                        if (nestedData != null) {
                            stringBuffer.append(nestedData);
                        }
                    } else {
                        // If this value is a string, we want to place quotations around it
                        if (value instanceof String) {
                            stringBuffer.append(indent + "    " + key + " : \"" + value + "\"\n");
                        } else {
                            stringBuffer.append(indent + "    " + key + " : " + value.toString() + "\n");
                        }
                    }
                }
            }
            stringBuffer.append(indent + "}\n");
            result = stringBuffer.toString();
        }
        return result;
    }

    public static String toString(final List<Object> items) {
        return toString(null, items, 0);
    }

    /**
     * Utility debugging method for converting the HashMap data to a single string that's easier
     * to read.
     *
     * @param param The Map instance to convert to a String; can be NULL
     * @return String instance containing the values of the Map
     */
    public static String toString(final Map<String, Object> param) {
        return toString(null, param, 0);
    }
}
