/*
 * Static helpers that turn Wi-Fi on and off, join a network by SSID and password, and read the
 * current SSID, gateway address, local IPv4 address and wlan0 MAC. The two public connectWifi
 * entry points branch on Build.VERSION.SDK_INT. Older releases add a WifiConfiguration through
 * WifiManager and enable it, in some cases through a hidden connect method reached by reflection.
 * On API 29, and on API 30 for apps that are not system apps, they instead issue a
 * WifiNetworkSpecifier request. The add-a-network paths write the returned network id to the
 * "savenetworkId" preferences under "mNetworkIdKey", overwriting the previous id. The specifier
 * path keeps its NetworkCallback in a static list, which releaseNetworkCallback later unregisters
 * and empties.
 */
package com.talriza.wifiplay.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.talriza.wifiplay.activity.MyApp;
import com.talriza.wifiplay.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

@Keep
public class WifiLManager {
    /**
     * Most log lines use this tag. The specifier and Wi-Fi state checks log under "WifiConnectTag"
     * instead.
     */
    private static final String TAG = "PartyWifiManager";
    /**
     * Shared by every caller in the process. connectWifiQ29 appends one callback per request, and
     * only releaseNetworkCallback unregisters and clears them, so the list grows until that is
     * called.
     */
    private static List<ConnectivityManager.NetworkCallback> networkCallbacks = new ArrayList();

    /**
     * Looks up the first saved configuration whose SSID equals the quoted form of ssid and removes
     * it. Nothing happens if there is no manager or no match, and the removeNetwork result is
     * ignored.
     */
    public static void cleanWifiInfo(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration isExist = isWifiExist(context, ssid);
        if (!(wifiManager == null || isExist == null)) {
            wifiManager.removeNetwork(isExist.networkId);
        }
    }

    /**
     * Only asks to disable Wi-Fi when it is currently on. The boolean result of setWifiEnabled is
     * dropped.
     */
    public static void closeWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
    }

    // Tries the hidden WifiManager#connect(int, ActionListener) first, falls back to enableNetwork.
    private static boolean connectNetwork(WifiManager wifiManager, int i) {
        boolean z = false;
        // Only the four checked reflection exceptions are caught and leave z false. Unchecked
        // exceptions thrown while looking up or invoking the method pass through to the caller.
        try {
            // The lookup is on the runtime class with the exact parameter types (int,
            // WifiManager$ActionListener). A null listener is passed, so z becomes true as soon as
            // invoke returns, not when an association succeeds.
            Method declaredMethod1 = wifiManager.getClass().getDeclaredMethod("connect", new Class[]{Integer.TYPE, Class.forName("android.net.wifi.WifiManager$ActionListener")});
            if (declaredMethod1 != null) {
                declaredMethod1.setAccessible(true);
                declaredMethod1.invoke(wifiManager, i, null);
                z = true;
            }
        } catch (NoSuchMethodException iie) {
            iie.printStackTrace();
        } catch (ClassNotFoundException noSx) {
            noSx.printStackTrace();
        } catch (IllegalAccessException illA) {
            illA.printStackTrace();
        } catch (InvocationTargetException iae2) {
            iae2.printStackTrace();
        }
        if (z) {
            return true;
        }
        // Reached only when the reflective call did not run. The true argument asks the system to
        // connect to network i and not only to mark it enabled.
        return wifiManager.enableNetwork(i, true);
    }

    /**
     * Two-step variant that passes the whole WifiConfiguration to hidden save(config, listener)
     * and then connect(config, listener). It returns true only when both reflective calls complete
     * without a checked reflection exception. The lookup uses wifiConfiguration.getClass(), so the
     * argument's runtime class must match the hidden signature exactly.
     */
    private static boolean connectNetworkQ(WifiManager wifiManager, WifiConfiguration wifiConfiguration) {
        boolean bool;
        LogUtils.logDebug(TAG, "connectNetworkQ start");
        try {
            LogUtils.logDebug(TAG, "connectNetworkQ save 1");
            Method declaredMethod = wifiManager.getClass().getDeclaredMethod("save", wifiConfiguration.getClass(), Class.forName("android.net.wifi.WifiManager$ActionListener"));
            LogUtils.logDebug(TAG, "connectNetworkQ save 2");
            // Set before the invoke so that it stays true only if the call returns normally. Each
            // catch below resets it to false.
            bool = true;
            if (declaredMethod != null) {
                LogUtils.logDebug(TAG, "connectNetworkQ save 3");
                declaredMethod.setAccessible(true);
                declaredMethod.invoke(wifiManager, new Object[]{wifiConfiguration, null});
                LogUtils.logDebug(TAG, "connectNetworkQ save 4");
            }
        } catch (NoSuchMethodException e) {
            LogUtils.logError(TAG, "connectNetworkQ err save 1");
            e.printStackTrace();
            bool = false;
        } catch (ClassNotFoundException e2) {
            LogUtils.logError(TAG, "connectNetworkQ err save 2");
            e2.printStackTrace();
            bool = false;
        } catch (IllegalAccessException e3) {
            LogUtils.logError(TAG, "connectNetworkQ err save 3");
            e3.printStackTrace();
            bool = false;
        } catch (InvocationTargetException e4) {
            LogUtils.logError(TAG, "connectNetworkQ err save 4");
            e4.printStackTrace();
            bool = false;
        }
        // A failed save returns false at once, so connect is never tried with a configuration that
        // was not saved.
        if (!bool) {
            return bool;
        }
        try {

            LogUtils.logDebug(TAG, "connectNetworkQ connect 1");
            Method declaredMethod2 = wifiManager.getClass().getDeclaredMethod("connect", wifiConfiguration.getClass(), Class.forName("android.net.wifi.WifiManager$ActionListener"));
            LogUtils.logDebug(TAG, "connectNetworkQ connect 2");
            if (declaredMethod2 != null) {
                LogUtils.logDebug(TAG, "connectNetworkQ connect 3");
                declaredMethod2.setAccessible(true);
                declaredMethod2.invoke(wifiManager, new Object[]{wifiConfiguration, null});
                LogUtils.logDebug(TAG, "connectNetworkQ connect 4");

            }
        } catch (NoSuchMethodException e5) {
            LogUtils.logError(TAG, "connectNetworkQ err connect 1");
            e5.printStackTrace();
            return false;
        } catch (ClassNotFoundException e6) {
            LogUtils.logError(TAG, "connectNetworkQ err connect 2");
            e6.printStackTrace();
            return false;
        } catch (IllegalAccessException e7) {
            LogUtils.logError(TAG, "connectNetworkQ err connect 3");
            e7.printStackTrace();
            return false;
        } catch (InvocationTargetException e8) {
            LogUtils.logError(TAG, "connectNetworkQ err connect 4");
            e8.printStackTrace();
            return false;
        }
        LogUtils.logDebug(TAG, "connectNetworkQ return " + bool);
        return bool;
    }

    /**
     * Picks an implementation by API level: above 28 goes to the three-argument connectWifiQ, 26
     * to 28 goes to connectWifiO, and anything older runs the add-only path below.
     */
    public static boolean connectWifi(Context context, String ssid, String passwd) {
        if (Build.VERSION.SDK_INT > 28) {
            return connectWifiQ(context, ssid, passwd);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            return connectWifiO(context, ssid, passwd);
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        int networkId = -1;
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        // A saved entry with the same quoted SSID is handed back to addNetwork as it is, so its
        // stored password is kept. Otherwise a new WPA-PSK configuration is built from ssid and
        // passwd.
        WifiConfiguration isExist = isWifiExist(context, ssid);
        if (isExist == null) {
            networkId = wifiManager.addNetwork(createWifiConfiguration(ssid, passwd));
        } else {
            networkId = wifiManager.addNetwork(isExist);
        }
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, and whatever addNetwork
        // returned is stored. The method returns true here whatever that id was.
        SharedPreferences sharedPreferences = context.getSharedPreferences("savenetworkId", 0);
        Log.d(TAG, "oldId: " + sharedPreferences.getInt("mNetworkIdKey", -1) + " , networkid: " + networkId);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("mNetworkIdKey", networkId);
        edit.commit();
        return true;
    }

    /**
     * Adds or re-adds the network and stores its id like the legacy path. It then tries the hidden
     * connect(int, ActionListener) by id and falls back to enableNetwork. Past the null manager
     * check it returns true on every path, including after an exception caught by the outer
     * handler.
     */
    private static boolean connectWifiO(Context context, String ssid, String passwd) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return false;
            }
            int networkId = -1;
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            WifiConfiguration isExist = isWifiExist(context, ssid);
            if (isExist == null) {
                networkId = wifiManager.addNetwork(createWifiConfiguration(ssid, passwd));
            } else {
                networkId = wifiManager.addNetwork(isExist);
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("savenetworkId", 0);
            Log.d(TAG, "oldId: " + sharedPreferences.getInt("mNetworkIdKey", -1) + " , networkid: " + networkId);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putInt("mNetworkIdKey", networkId);
            edit.commit();
            // The inner handlers cover only reflection failures and let execution fall through to
            // enableNetwork. Anything else thrown by addNetwork, the preferences or the reflective
            // call goes to the outer catch.
            try {
                Method declaredMethod = wifiManager.getClass().getDeclaredMethod("connect", new Class[]{Integer.TYPE, Class.forName("android.net.wifi.WifiManager$ActionListener")});
                if (declaredMethod != null) {
                    declaredMethod.setAccessible(true);
                    declaredMethod.invoke(wifiManager, new Object[]{Integer.valueOf(networkId), null});
                    return true;
                }
            } catch (NoSuchMethodException nie) {
                nie.printStackTrace();
            } catch (ClassNotFoundException noe) {
                noe.printStackTrace();
            } catch (IllegalAccessException illA) {
                illA.printStackTrace();
            } catch (InvocationTargetException iO) {
                iO.printStackTrace();
            }
            // Runs only when the reflective connect could not be invoked, because a successful
            // invoke has already returned true.
            wifiManager.enableNetwork(networkId, true);
        } catch (Exception e3) {
            e3.printStackTrace();
            LogUtils.logError(TAG, "connectWifiO err:" + e3.getMessage());
        }
        return true;
    }

    /**
     * Joins on API levels above 28 when no flags are given. It always builds a fresh WPA2-PSK
     * configuration with passwd as the passphrase, replaces any saved entry with the same SSID,
     * enables it and stores the new id. Past the null manager check it returns true, even after a
     * caught exception.
     */
    private static boolean connectWifiQ(Context context, String ssid, String passwd) {
        // openWifi is called first and its result is ignored. The isWifiEnabled check below asks
        // again if Wi-Fi is still off.
        openWifi(context);
        try {
            LogUtils.logDebug(TAG, "connectWifiQ");
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                LogUtils.logDebug(TAG, "connectWifiQ 1");
                return false;
            }
            int networkId = -1;
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            WifiConfiguration wifiInfo = createWifiInfo(ssid, passwd, "WPA2_PSK");
            if (wifiInfo == null) {
                LogUtils.logDebug(TAG, "connectWifiQ 2");
                return false;
            }
            // The old entry is removed before the new one is added, so the configuration that gets
            // added and enabled carries the password given now. The removeNetwork result is not
            // checked.
            WifiConfiguration isExist = isWifiExist(context, ssid);
            if (isExist != null) {
                wifiManager.removeNetwork(isExist.networkId);
            }
            networkId = wifiManager.addNetwork(wifiInfo);
            wifiManager.enableNetwork(networkId, true);
            SharedPreferences sharedPreferences = context.getSharedPreferences("savenetworkId", 0);
            Log.d(TAG, "connectWifiQ oldId: " + sharedPreferences.getInt("mNetworkIdKey", -1) + " , networkid: " + networkId);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putInt("mNetworkIdKey", networkId);
            edit.commit();

        } catch (Exception e2) {
            e2.printStackTrace();
            LogUtils.logError(TAG, "connectWifiQ err:" + e2.getMessage());
        }
        return true;
    }

    /**
     * Connects through WifiNetworkSpecifier and ConnectivityManager.requestNetwork rather than a
     * saved configuration. The request stays registered until releaseNetworkCallback unregisters
     * it. The method returns nothing, and its callbacks only log, so callers are not told whether
     * the connection succeeded.
     */
    @RequiresApi(api = 29)
    private static void connectWifiQ29(Context context, String str, String str2, boolean z, boolean z2) {
        WifiNetworkSpecifier networkSpecifier;
        NetworkRequest networkRequest;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (!wifiManager.isWifiEnabled()) {
                // If enabling Wi-Fi fails, the method returns before building any request, and no
                // callback is added to the list.
                boolean wifiEnabled = wifiManager.setWifiEnabled(true);
                Log.d("WifiConnectTag", "connectWifiQ29. setWifiEnabled. result:" + wifiEnabled);
                if (!wifiEnabled) {
                    Log.d("WifiConnectTag", "connectWifiQ29. setWifiEnabled. failed!");
                    return;
                }
            }
            // z2 selects a WPA2 passphrase request. Otherwise the specifier matches the SSID with
            // no security.
            if (z2) {
                networkSpecifier = new WifiNetworkSpecifier.Builder().setSsid(str).setWpa2Passphrase(str2).build();
            } else {
                networkSpecifier = new WifiNetworkSpecifier.Builder().setSsid(str).build();
            }
            // 1 is NetworkCapabilities.TRANSPORT_WIFI. 12 is NET_CAPABILITY_INTERNET, which the
            // builder includes by default. Removing it lets the request match a peer network that
            // has no internet access.
            networkRequest = new NetworkRequest.Builder().addTransportType(1).removeCapability(12).setNetworkSpecifier(networkSpecifier).build();
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    Log.d(TAG, "connectWifiQ29 onAvailable");
                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);
                    Log.d(TAG, "connectWifiQ29 onLost");
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    Log.d(TAG, "connectWifiQ29 onUnavailable");
                }
            };
            // Stored right after registering so that releaseNetworkCallback can unregister the
            // request later. Without that, the request and its callback stay registered.
            connectivityManager.requestNetwork(networkRequest, networkCallback);
            networkCallbacks.add(networkCallback);
        }
    }

    /**
     * Builds a WPA-PSK configuration with both values in quotes. For example, ssid Party and
     * password 12345678 give SSID "\"Party\"" and preSharedKey "\"12345678\"". Bit 1 of
     * allowedKeyManagement is KeyMgmt.WPA_PSK, and the network is flagged as hidden so it can be
     * probed directly.
     */
    private static WifiConfiguration createWifiConfiguration(String str, String str2) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = "\"" + str + "\"";
        wifiConfiguration.preSharedKey = "\"" + str2 + "\"";
        wifiConfiguration.hiddenSSID = true;
        wifiConfiguration.allowedKeyManagement.set(1);
        return wifiConfiguration;
    }

    /**
     * Builds a configuration for the type named in str3, matched case-insensitively: "noPass",
     * "wep", "wpa" or "WPA2_PSK". All bit sets are cleared first, so only the chosen type's bits
     * end up set. Any other type string yields a configuration with just the quoted SSID.
     */
    private static WifiConfiguration createWifiInfo(String str, String str2, String str3) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.allowedAuthAlgorithms.clear();
        wifiConfiguration.allowedGroupCiphers.clear();
        wifiConfiguration.allowedKeyManagement.clear();
        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedProtocols.clear();
        wifiConfiguration.SSID = "\"" + str + "\"";
        if (str3.equalsIgnoreCase("noPass")) {
            // Bit 0 is KeyMgmt.NONE. This is the bit that the three-argument isWifiExist uses to
            // tell open entries from secured ones.
            wifiConfiguration.allowedKeyManagement.set(0);
        }
        if (str3.equalsIgnoreCase("wep")) {
            if (!TextUtils.isEmpty(str2)) {
                // A hex key of valid length goes into slot 0 unquoted, and anything else is quoted
                // as an ASCII key. For example, "abc" becomes "\"abc\"". An empty password leaves
                // wepKeys untouched.
                if (isHexWepKey(str2)) {
                    wifiConfiguration.wepKeys[0] = str2;
                } else {
                    wifiConfiguration.wepKeys[0] = "\"" + str2 + "\"";
                }
            }
            // Allows both AuthAlgorithm.OPEN (0) and SHARED (1), and uses no key management with
            // key slot 0 for transmit.
            wifiConfiguration.allowedAuthAlgorithms.set(0);
            wifiConfiguration.allowedAuthAlgorithms.set(1);
            wifiConfiguration.allowedKeyManagement.set(0);
            wifiConfiguration.wepTxKeyIndex = 0;
        }
        // The "wpa" and "WPA2_PSK" branches set identical fields. These are a quoted preSharedKey,
        // WPA_PSK key management, OPEN authentication, and TKIP (2) plus CCMP (3) group ciphers
        // with TKIP (1) plus CCMP (2) pairwise ciphers.
        if (str3.equalsIgnoreCase("wpa")) {
            wifiConfiguration.preSharedKey = "\"" + str2 + "\"";
            wifiConfiguration.hiddenSSID = true;
            wifiConfiguration.allowedAuthAlgorithms.set(0);
            wifiConfiguration.allowedGroupCiphers.set(2);
            wifiConfiguration.allowedKeyManagement.set(1);
            wifiConfiguration.allowedPairwiseCiphers.set(1);
            wifiConfiguration.allowedGroupCiphers.set(3);
            wifiConfiguration.allowedPairwiseCiphers.set(2);
            // 2 is WifiConfiguration.Status.ENABLED.
            wifiConfiguration.status = 2;
        }
        if (str3.equalsIgnoreCase("WPA2_PSK")) {
            wifiConfiguration.preSharedKey = "\"" + str2 + "\"";
            wifiConfiguration.hiddenSSID = true;
            wifiConfiguration.allowedAuthAlgorithms.set(0);
            wifiConfiguration.allowedGroupCiphers.set(2);
            wifiConfiguration.allowedKeyManagement.set(1);
            wifiConfiguration.allowedPairwiseCiphers.set(1);
            wifiConfiguration.allowedGroupCiphers.set(3);
            wifiConfiguration.allowedPairwiseCiphers.set(2);
            wifiConfiguration.status = 2;
        }
        return wifiConfiguration;
    }

    /**
     * Drops the current association only when Wi-Fi is on. Saved networks and the stored network
     * id are left as they are.
     */
    public static void disconnectWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            wifiManager.disconnect();
        }
    }

    /**
     * getSSID wraps the name in quotes, and all double quotes are stripped. For example,
     * "\"Party\"" becomes Party. The result is "" when there is no manager or no connection info.
     */
    public static String getConnectedSSID(Context context) {
        String ssid = "";
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (connectionInfo != null) {
            ssid = connectionInfo.getSSID();
            ssid = ssid.replaceAll("\"", "");
        }
        return ssid;
    }

    public static String getHotspotIpAddress(Context context) {
        String str = "";
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The connection info only acts as a null gate here. Its contents are not read, and the
        // gateway comes from getDhcpInfo.
        if ((wifiManager == null ? null : wifiManager.getConnectionInfo()) != null) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                int i = dhcpInfo.gateway;
                StringBuilder sb = new StringBuilder();
                sb.append(i & 255);
                sb.append(".");
                sb.append((i >> 8) & 255);
                sb.append(".");
                sb.append((i >> 16) & 255);
                sb.append(".");
                sb.append((i >> 24) & 255);
                return sb.toString();
            }
        }
        return str;
    }

    public static String getHotspotIpAddress(Context context, int i) {
        String hotspotIpAddress = getHotspotIpAddress(context);
        int i2 = 0;
        while ((hotspotIpAddress == null || hotspotIpAddress.equalsIgnoreCase("0.0.0.0") || hotspotIpAddress.equalsIgnoreCase("")) && i2 < i) {
            hotspotIpAddress = getHotspotIpAddress(context);
            i2++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return hotspotIpAddress;
    }

    public static String getLocalIpAddress(Context context) {
        String str = "";
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (connectionInfo != null) {
            int ipAddress = connectionInfo.getIpAddress();
            StringBuilder sb = new StringBuilder();
            sb.append(ipAddress & 255);
            sb.append(".");
            sb.append((ipAddress >> 8) & 255);
            sb.append(".");
            sb.append((ipAddress >> 16) & 255);
            sb.append(".");
            sb.append((ipAddress >> 24) & 255);
            return sb.toString();
        }
        return str;
    }

    /**
     * Returns the results WifiManager already holds and does not start a scan. It returns null
     * only when there is no manager.
     */
    public static List<ScanResult> getScanResults(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return wifiManager.getScanResults();
        }
        return null;
    }

    /**
     * Scans from the end of the string and fails on the first character outside 0-9, A-F or a-f.
     * An empty string passes, so the length check in isHexWepKey is what rules it out.
     */
    private static boolean isHex(String str) {
        for (int length = str.length() - 1; length >= 0; length--) {
            char charAt = str.charAt(length);
            if ((charAt < '0' || charAt > '9') && ((charAt < 'A' || charAt > 'F') && (charAt < 'a' || charAt > 'f'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Treats a key as raw hex only when it is exactly 10, 26 or 58 characters long and every
     * character is a hex digit. For example, a 10-character key with a g in it is quoted as ASCII
     * instead.
     */
    private static boolean isHexWepKey(String str) {
        int length = str.length();
        return (length == 10 || length == 26 || length == 58) && isHex(str);
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * Returns the first saved entry whose SSID exactly equals the quoted name. The comparison is
     * case-sensitive, so "party" does not match "\"Party\"". It returns null when there is no
     * manager or no saved networks.
     */
    private static WifiConfiguration isWifiExist(Context context, String str) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager == null ? null : wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null && configuredNetworks.size() > 0) {
            for (WifiConfiguration next : configuredNetworks) {
                if (next.SSID.equals("\"" + str + "\"")) {
                    return next;
                }
            }
        }
        return null;
    }

    /**
     * Like the two-argument lookup, but it also filters on the KeyMgmt.NONE bit. With z true it
     * returns the first matching secured entry (bit clear), and with z false the first open one
     * (bit set). If "Party" is saved both open and as WPA, z true skips the open entry even when
     * it comes first.
     */
    public static WifiConfiguration isWifiExist(Context context, String str, boolean z) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager == null ? null : wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null && configuredNetworks.size() > 0) {
            for (WifiConfiguration next : configuredNetworks) {
                if (next.SSID.equals("\"" + str + "\"")) {
                    boolean z2 = next.allowedKeyManagement.get(0);
                    if (z) {
                        if (!z2) {
                            return next;
                        }
                    } else if (z2) {
                        return next;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects every interface's hardware address as colon-separated upper-case hex. Only the
     * interface named wlan0 sets the result, and the others are just logged. If no such interface
     * has an address, the literal string "null" is returned.
     */
    public static String macAddress() throws SocketException {
        String address = "null";
        Enumeration<NetworkInterface> proEnum = NetworkInterface.getNetworkInterfaces();
        while (proEnum.hasMoreElements()) {
            NetworkInterface nif = (NetworkInterface) proEnum.nextElement();
            byte[] macByte = nif.getHardwareAddress();
            if (!(macByte == null || macByte.length == 0)) {
                StringBuilder sb = new StringBuilder();
                int len = macByte.length;
                for (int i = 0; i < len; i++) {
                    // %02X prints a Byte as two unsigned hex digits, so byte -85 prints as AB.
                    // Each byte is followed by a colon, so {0x02, 0xAB} first becomes "02:AB:".
                    sb.append(String.format("%02X:", new Object[]{Byte.valueOf(macByte[i])}));
                }
                // Removes the trailing colon, for example turning "02:AB:" into "02:AB".
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                String mac = sb.toString();
                LogUtils.logDebug(TAG, "macAddress interfaceName=" + nif.getName() + ", mac=" + mac);
                if (nif.getName().equals("wlan0")) {
                    LogUtils.logDebug(TAG, "macAddress interfaceName =" + nif.getName() + ", address=" + mac);
                    address = mac;
                }
            }
        }
        LogUtils.logDebug(TAG, "macAddress address:" + address);
        return address;
    }

    /**
     * Returns true if Wi-Fi was already on or the enable request reported success. It returns
     * false when there is no manager or setWifiEnabled returns false.
     */
    public static boolean openWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        if (wifiManager.isWifiEnabled() || wifiManager.setWifiEnabled(true)) {
            return true;
        }
        return false;
    }

    /**
     * Unregisters every callback stored by connectWifiQ29 and empties the list, which ends those
     * network requests. It does nothing when the list is empty.
     */
    public static void releaseNetworkCallback(Context ctx) {
        if (!networkCallbacks.isEmpty()) {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (ConnectivityManager.NetworkCallback networkCallback : networkCallbacks) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            networkCallbacks.clear();
        }
    }

    /**
     * True on API 29 for any app, and on API 30 only when MyApp.isSystemApp is false. These are
     * the cases where the six-argument connectWifi needs Wi-Fi to be on already.
     */
    private static boolean shouldCheckWifiState() {
        return (!MyApp.isSystemApp && Build.VERSION.SDK_INT == 30) || Build.VERSION.SDK_INT == 29;
    }

    /**
     * Lets a caller find out in advance whether a connect attempt would fail because Wi-Fi is off.
     * For example, on API 30 a system app always gets false, whatever the Wi-Fi state.
     */
    public static boolean wifiStateError(Context ctx) {
        return shouldCheckWifiState() && wifiStateFail(ctx);
    }

    /**
     * Counts a missing WifiManager as a failure, the same as Wi-Fi being off. Only an enabled
     * radio returns false.
     */
    private static boolean wifiStateFail(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Log.d("WifiConnectTag", "wifiStateFail. return. wifiManager is null");
            return true;
        } else if (wifiManager.isWifiEnabled()) {
            Log.d("WifiConnectTag", "wifiStateFail. wifi state is open.");
            return false;
        } else {
            Log.d("WifiConnectTag", "wifiStateFail. return. user must open wifi");
            return true;
        }
    }

    /**
     * Chooses the strategy from the API level and MyApp.isSystemApp. On API 30, a system app uses
     * the saved-configuration path, and any other app uses the specifier request if Wi-Fi is on.
     * On API 29, both need Wi-Fi on, with system apps using the saved-configuration path and
     * others the specifier. Above 30 it goes straight to the saved-configuration path. On 26 to
     * 28, and below 26, it falls back to the flag-free logic. callback is invoked only with false,
     * and only on the API 29 and 30 branches where Wi-Fi is off.
     */
    public static boolean connectWifi(Context ctx, String ssid, String pwd, boolean ignoreExsit, boolean newAdd, WifiStateCallback callback) {
        if (Build.VERSION.SDK_INT == 30) {
            if (MyApp.isSystemApp) {
                return connectWifiQ(ctx, ssid, pwd, ignoreExsit, newAdd);
            }
            if (isWifiEnabled(ctx)) {
                // Returns true as soon as the request is filed. The outcome arrives later, and
                // then only in the log output from connectWifiQ29.
                connectWifiQ29(ctx, ssid, pwd, ignoreExsit, newAdd);
                return true;
            }

            Log.d("WifiConnectTag", "connectWifi. wifiIfOff. R. not systemApp. wifi is not enabled!");
            callback.onResult(false);
            return false;
        } else if (Build.VERSION.SDK_INT == 29) {
            if (MyApp.isSystemApp) {
                if (isWifiEnabled(ctx)) {
                    return connectWifiQ(ctx, ssid, pwd, ignoreExsit, newAdd);
                }
                Log.d("WifiConnectTag", "connectWifi. wifiIfOff. Q. isSystemApp. wifi is not enabled!");
                callback.onResult(false);
                return false;
            } else if (isWifiEnabled(ctx)) {
                connectWifiQ29(ctx, ssid, pwd, ignoreExsit, newAdd);
                return true;
            } else {
                Log.d("WifiConnectTag", "connectWifi. wifiIfOff. Q. not systemApp. wifi is not enabled!");
                callback.onResult(false);
                return false;
            }
        } else if (Build.VERSION.SDK_INT > 28) {
            return connectWifiQ(ctx, ssid, pwd, ignoreExsit, newAdd);
        } else {
            if (Build.VERSION.SDK_INT >= 26) {
                return connectWifiO(ctx, ssid, pwd);
            }
            WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return false;
            }
            int addNetWorkResult = -1;
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            WifiConfiguration netConfig = isWifiExist(ctx, ssid);
            if (netConfig == null) {
                addNetWorkResult = wifiManager.addNetwork(createWifiConfiguration(ssid, pwd));
            } else {
                addNetWorkResult = wifiManager.addNetwork(netConfig);
            }
            SharedPreferences oldNetworkIdPreferences = ctx.getSharedPreferences("savenetworkId", 0);
            int oldNetworkId = oldNetworkIdPreferences.getInt("mNetworkIdKey", -1);
            Log.d(TAG, "oldId: " + oldNetworkId + " , networkid: " + addNetWorkResult);
            SharedPreferences.Editor editor = oldNetworkIdPreferences.edit();
            editor.putInt("mNetworkIdKey", addNetWorkResult);
            editor.commit();
            return true;

        }
    }

    /**
     * Connects using a WifiConfiguration. ignoreExsit=false reuses a matching saved network, and
     * ignoreExsit=true deletes it and adds a fresh one. newAdd picks what counts as a match
     * (secured or open) and the type of any new entry (WPA2_PSK or noPass, which ignores pwd). The
     * result is true on every path past the null manager, including after a caught exception,
     * except when addNetwork rejects the new entry.
     */
    private static boolean connectWifiQ(Context ctx, String ssid, String pwd, boolean ignoreExsit, boolean newAdd) {
        // Turns Wi-Fi on up front and ignores the result. The isWifiEnabled check below asks again
        // if it is still off.
        openWifi(ctx);

        try {
            LogUtils.logDebug(TAG, "connectWifiQ");
            WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                LogUtils.logDebug(TAG, "connectWifiQ 1");
                return false;
            }
            int addNetWorkResult = -1;
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            // newAdd decides which kind of saved entry counts as a match, so a secured request
            // never reuses an open entry with the same SSID, and the reverse.
            WifiConfiguration netConfig = isWifiExist(ctx, ssid, newAdd);
            if (netConfig != null) {
                if (!ignoreExsit) {
                    // reuse the already configured network
                    addNetWorkResult = netConfig.networkId;
                    if (!newAdd) {

                        // enableNetwork runs inside the log message concatenation, so this log
                        // call is the only place the reused open network is enabled. Removing or
                        // changing the log would stop the connect.
                        LogUtils.logDebug(TAG, "connectWifiQ exist wifi oriNetworkId:" + addNetWorkResult + "; enableSuccess:" + wifiManager.enableNetwork(addNetWorkResult, true));

                    } else {
                        // The saved entry gets the password passed in, and updateNetwork stores
                        // it. If the update returns -1, the original id is enabled instead, still
                        // with the old stored password.
                        netConfig.preSharedKey = "\"" + pwd + "\"";

                        int updateId = wifiManager.updateNetwork(netConfig);
                        boolean enableSuccess;
                        if (updateId != -1) {
                            enableSuccess = wifiManager.enableNetwork(updateId, true);
                        } else {
                            enableSuccess = wifiManager.enableNetwork(addNetWorkResult, true);
                        }
                        LogUtils.logDebug(TAG, "connectWifiQ exist wifi oriNetworkId:" + addNetWorkResult + ";networkId:" + updateId + "; enableSuccess:" + enableSuccess);

                    }

                    // The reuse branches return here without writing "mNetworkIdKey", so the
                    // stored id stays whatever an earlier add recorded.
                    return true;
                } else {
                    // With ignoreExsit set, the matching entry is removed and execution falls
                    // through to add a fresh one. The removeNetwork result is not checked.
                    wifiManager.removeNetwork(netConfig.networkId);
                }
            }
            WifiConfiguration configuration = null;
            if (!newAdd) {
                configuration = createWifiInfo(ssid, pwd, "noPass");
            } else {
                configuration = createWifiInfo(ssid, pwd, "WPA2_PSK");
            }

            if (configuration == null) {
                LogUtils.logDebug(TAG, "connectWifiQ 2");
                return false;
            }
            // addNetwork returns -1 when rejected. The method then returns false without enabling
            // or storing it.
            addNetWorkResult = wifiManager.addNetwork(configuration);
            if (addNetWorkResult == -1) {
                LogUtils.logError(TAG, "connectWifiQ addNetwork failed");
                return false;
            }
            // The enableNetwork result is ignored. The new id is stored whether or not the connect
            // attempt starts.
            wifiManager.enableNetwork(addNetWorkResult, true);


            SharedPreferences oldNetworkIdPreferences = ctx.getSharedPreferences("savenetworkId", 0);
            int oldNetworkId = oldNetworkIdPreferences.getInt("mNetworkIdKey", -1);
            Log.d(TAG, "connectWifiQ oldId: " + oldNetworkId + " , networkid: " + addNetWorkResult);
            SharedPreferences.Editor editor = oldNetworkIdPreferences.edit();
            editor.putInt("mNetworkIdKey", addNetWorkResult);
            editor.commit();


        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError(TAG, "connectWifiQ err:" + e.getMessage());

        }

        // Also reached after a caught exception, so a failure thrown partway through still reports
        // true.
        return true;
    }

    /**
     * Used only by the six-argument connectWifi, which calls onResult(false) when Wi-Fi is off on
     * API 29, or on API 30 for an app that is not a system app.
     */
    public interface WifiStateCallback {
        void onResult(boolean success);
    }
}
