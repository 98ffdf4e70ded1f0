package com;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;

/**
 * Process-wide mutable state held in static fields, so every user sees the same values.
 */
public class PartyConfig {
    public static Boolean hotspotActive = false;
    public static String hotspotSsid = null;
    public static String hotspotPassword = null;
    /**
     * The protocol version this build speaks, sent as "cv" in the ticket and "cvTag" in the time
     * sync; peers below 300 are older builds (segmented transfer, SHA-256 hashes and UDP play
     * messages start at 2).
     */
    public static int hotspotState = 300;
    
    public static WifiManager.LocalOnlyHotspotReservation hotspotReservation = null;
    public static WifiConfiguration hotspotConfig = null;
    public static boolean hotspotEnabled = false;
    public static long hotspotStartTime = 0;
    public static long hotspotTimeoutA;
    public static long hotspotTimeoutB;
    
    // Music timing constants
    public static int delayMsStep1 = 2000; // 2 seconds
    /**
     * Computed once at class load from delayMsStep1, giving 2100, 2400, 2700, 2600 and 3000 ms.
     * Changing delayMsStep1 later does not update these.
     */
    public static int delayMsStep2 = (int) (delayMsStep1 + 100); // 2 seconds + .1 second
    public static int delayMsStep3 = (int) (delayMsStep1 + 400); // 2 seconds + .4 seconds
    public static int delayMsStep4 = (int) (delayMsStep1 + 700); // 2 seconds + .7 seconds
    public static int delayMsStep5 = (int) (delayMsStep1 + 600); // 2 seconds + .6 seconds
    public static int delayMsStep6 = (int) (delayMsStep1 + 1000); // 2 seconds + 1 seconds
    public static boolean isPrimaryEnabled = true;
    public static boolean isSecondaryEnabled = true;
    /**
     * Resolved once at class load. The trailing separator lets a file name be appended directly.
     */
    public static final String musicDirectory = 
        Environment.getExternalStorageDirectory().getAbsolutePath() 
        + File.separator + "YoPartyMusic" + File.separator;
    
    // The five ports of the host's listeners, in the ticket's "Ports" order.
    public static int exceptionPort;
    public static int fileTransferPort;
    public static int instantMsgPort;
    public static int timeSyncPort;
    public static int heartBeatPort;

    /**
     * The play-sync multicast group is a setting (the system property wifiplay.syncGroup), so that
     * runs and tests can point it at this machine.
     */
    public static String syncGroup = System.getProperty("wifiplay.syncGroup", "239.255.255.250");

    public static long timeoutShort = 20000;       // 20 seconds
    public static long timeoutMedium = 30000;      // 30 seconds
    public static long timeoutLong = 40000;        // 40 seconds
    public static long timeoutExtraLong = 50000;   // 50 seconds
}
