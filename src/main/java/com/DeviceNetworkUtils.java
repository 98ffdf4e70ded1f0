/*
 * Static helpers that report device, network and time-zone facts. They classify the current
 * connection through ConnectivityManager, test permissions, build GMT offset strings, make ids and
 * random numbers, and check the decimal length of numeric codes. Process-wide static state is kept
 * here: a logger built once in the static initializer (KeyStoreKeyManager also uses it), the last
 * error string, and a cached first-launch flag. mayReadPhoneState combines checkPermission and
 * hasDataServiceProvider; the other methods stand alone.
 */
package com;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceNetworkUtils {
    private static String lastError;
    /**
     * Starts true and is cleared by isFirstLaunch once a marker is found. Nothing sets it back to
     * true, so the answer holds for the rest of the process.
     */
    private static boolean firstLaunch = true;
    public static AthenaLogger logger;
    public static boolean enabled = true;

    static {
        // Builds the shared logger once, at class load, tagged Athena and with verbose output off.
        AthenaLogger.Builder builder = new AthenaLogger.Builder();
        builder.setTag("Athena");
        builder.setEnabled(true);
        builder.setVerbose(false);
        logger = builder.build();
    }

    /**
     * Left-pads value with zeros up to width digits and never truncates: width 2 turns 5 into
     * "05", while 123 stays "123".
     */
    private static void appendPadded(StringBuilder builder, int width, int value) {
        String str = Integer.toString(value);
        for (int i = 0; i < width - str.length(); i++) {
            builder.append('0');
        }
        builder.append(str);
    }

    /**
     * For ACCESS_FINE_LOCATION in an app whose uid is 1000, the answer comes from the manifest's
     * requested list. For any other permission or uid, a null list, or a package lookup that
     * throws, it falls back to checkCallingOrSelfPermission.
     */
    public static boolean checkPermission(Context context, String permission) {
        if ("android.permission.ACCESS_FINE_LOCATION".equals(permission)) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = packageInfo.requestedPermissions;
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                // System-uid apps: rely on the declared permissions instead of the runtime check
                if (applicationInfo != null && applicationInfo.uid == 1000 && requestedPermissions != null) {
                    for (String requestedPermission : requestedPermissions) {
                        if (TextUtils.equals(requestedPermission, permission)) {
                            return true;
                        }
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Adds one leading zero below 10: 7 gives "07", 12 gives "12".
     */
    public static String formatTwoDigits(int value) {
        return (value >= 10 ? "" : "0") + value;
    }

    /**
     * If UUID generation throws, the error is logged and the current epoch milliseconds are
     * returned as text, so the caller still gets a value.
     */
    public static String generateUuid() {
        try {
            return UUID.randomUUID().toString();
        } catch (Exception e) {
            logger.error(Log.getStackTraceString(e));
            return String.valueOf(System.currentTimeMillis());
        }
    }

    @NonNull
    public static String getLastError() {
        return lastError;
    }

    /**
     * Ethernet is checked first, and counts when it is connected or even only connecting, whatever
     * else is active. After that the active network decides: Wi-Fi, or for mobile the radio
     * subtype maps to a generation, with IWLAN counted as 4G. No service, no active or an
     * unavailable network, other network types, and exceptions all give NETWORK_UNKNOWN.
     */
    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return NetworkType.NETWORK_UNKNOWN;
        }
        try {
            NetworkInfo ethernetNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (ethernetNetworkInfo != null) {
                NetworkInfo.State state = ethernetNetworkInfo.getState();
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    return NetworkType.NETWORK_ETHERNET;
                }
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isAvailable()) {
                return NetworkType.NETWORK_UNKNOWN;
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.NETWORK_WIFI;
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        return NetworkType.NETWORK_4G;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return NetworkType.NETWORK_5G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return NetworkType.NETWORK_3G;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return NetworkType.NETWORK_2G;
                    default:
                        // Unlisted subtypes fall back to a case-insensitive match on the subtype
                        // name; any name other than the three listed gives NETWORK_UNKNOWN.
                        String subTypeName = networkInfo.getSubtypeName();
                        if (subTypeName.equalsIgnoreCase("TD-SCDMA")
                                || subTypeName.equalsIgnoreCase("WCDMA")
                                || subTypeName.equalsIgnoreCase("CDMA2000")) {
                            return NetworkType.NETWORK_3G;
                        }
                        return NetworkType.NETWORK_UNKNOWN;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NetworkType.NETWORK_UNKNOWN;
    }

    public static String getGmtOffsetString() {
        try {
            // Uses the raw offset, so daylight saving is not included; dividing milliseconds by
            // 60000 gives whole minutes.
            int totalOffset = TimeZone.getDefault().getRawOffset() / 60000;
            char prefix = '+';
            int offsetInMinutes = totalOffset;
            // Sign and size are split so that negative offsets format correctly: -150 minutes
            // gives '-', 2 hours and 30 minutes, so "GMT-02:30". +345 gives "GMT+05:45", filling
            // the fixed nine-character buffer.
            if (totalOffset < 0) {
                prefix = '-';
                offsetInMinutes = -totalOffset;
            }
            int hours = offsetInMinutes / 60;
            int minutes = offsetInMinutes % 60;
            StringBuilder result = new StringBuilder(9);
            result.append("GMT");
            result.append(prefix);
            appendPadded(result, 2, hours);
            result.append(':');
            appendPadded(result, 2, minutes);
            return result.toString();
        } catch (Throwable e) {
            logger.error(Log.getStackTraceString(e));
            return "";
        }
    }

    /**
     * Checks whether a fixed package is installed and declares a content provider with a fixed
     * authority. A missing package makes getPackageInfo throw, which is caught and reported as
     * false.
     */
    public static boolean hasDataServiceProvider(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.hoffnung", PackageManager.GET_PROVIDERS);
            ProviderInfo[] providers = packageInfo.providers;
            if (providers != null) {
                for (ProviderInfo provider : providers) {
                    if ("com.transsion.dataservice.provider".equals(provider.authority)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true until a marker is found: a non-empty "first_launch" value in ConfigStore, or an
     * existing global.cfg under the SdkSettings device config directory. After either is seen, the
     * cached flag is false and later calls skip both lookups. Exceptions are logged and leave the
     * flag unchanged.
     */
    public static boolean isFirstLaunch(Context context) {
        try {
            if (firstLaunch) {
                String sd = ConfigStore.getInstance(context).getString("first_launch");
                if (!TextUtils.isEmpty(sd)) {
                    firstLaunch = false;
                } else {
                    File file = new File(context.getFilesDir() + File.separator + SdkSettings.DEVICE_CONFIG_PATH, "global.cfg");
                    if (file.exists()) {
                        firstLaunch = false;
                    }
                }
            }
        } catch (Exception e) {
            logger.error(Log.getStackTraceString(e));
        }
        return firstLaunch;
    }

    /**
     * Counts the characters of the decimal form, so 1234 passes while 123 and 12345 do not.
     */
    public static boolean isFourDigitCode(long code) {
        return String.valueOf(code).length() == 4;
    }

    /**
     * Below API 23 the legacy NetworkInfo.isConnected answer is used. From API 23 the active
     * network must carry a Wi-Fi, cellular, Ethernet or VPN transport. Other transports, a missing
     * network, missing capabilities and exceptions all return false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        try {
            boolean flag = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo networkInfo = connectivityManager
                        .getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (networkInfo.isConnected()) {
                        flag = true;
                    }
                }
                return flag;
            } else {
                Network network = connectivityManager.getActiveNetwork();
                if (network == null) {
                    return false;
                }
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * True only if either phone-state permission is granted and then either Athena is in direct
     * mode or the data service provider is absent. If a check throws, it returns true.
     */
    public static boolean mayReadPhoneState(Context context) {
        try {
            if (checkPermission(context, "android.permission.READ_PHONE_STATE")
                    || checkPermission(context, "android.permission.READ_PRIVILEGED_PHONE_STATE")) {
                if (Athena.isDirectMode()) {
                    return true;
                }
                return !hasDataServiceProvider(context);
            }
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    /**
     * Depends only on the SdkSettings debug and test flags; no device property is read.
     */
    public static boolean isSuspiciousDevice() {
        return SdkSettings.isDebugMode() || SdkSettings.isTestMode();
    }

    /**
     * Accepts decimal lengths 4, 8 or 12: 12345678 passes, 123456 does not.
     */
    public static boolean isValidLength(long code) {
        int length = String.valueOf(code).length();
        return length == 8 || length == 12 ||
                length == 4;
    }

    /**
     * Decides from the active network's type alone (Wi-Fi or Ethernet); no service or no active
     * network gives false.
     */
    public static boolean isWifiOrEthernetConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                isConnected = true;
            }
        }
        return isConnected;
    }

    /**
     * Parses the first four characters of the decimal form, so 12345678 gives 1234; a value
     * shorter than four characters makes substring throw.
     */
    public static int leadingFourDigits(long code) {
        return Integer.parseInt(String.valueOf(code).substring(0, 4));
    }

    /**
     * Writes the message at error level under the Athena tag, framed by separator and blank lines
     * so it stands out in logcat.
     */
    public static void logBanner(String message) {
        Log.e("Athena", "------------------------------------------------------------");
        Log.e("Athena", "");
        Log.e("Athena", message);
        Log.e("Athena", "");
        Log.e("Athena", "------------------------------------------------------------");
    }

    /**
     * Both ends are inclusive: min 1, max 6 gives nextInt(6) + 1, so 1 to 6. max must not be below
     * min, because nextInt rejects a bound that is not positive.
     */
    public static int randomInt(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }

    public static void setLastError(String error) {
        lastError = error;
    }

    /**
     * 网络的类型
     */
    public enum NetworkType {NETWORK_UNKNOWN, NETWORK_WIFI, NETWORK_2G, NETWORK_3G, NETWORK_4G, NETWORK_5G, NETWORK_ETHERNET}
}
