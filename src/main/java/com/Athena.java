/*
 * Athena records tracking events under registered tids and sends each one either to a lazily built
 * strategy object or, when initState is not 0 and the mode is not compat, as a broadcast limited
 * to the app's own package. init checks the tid, stores the context and session settings, fixes
 * initState once from network availability, and then calls getOrCreate for 9999 and for the app
 * tid. The first getOrCreate builds the single shared instance; in state 0 it also registers a
 * receiver and schedules delayed debug, device-info, launch and hourly heartbeat tasks. Static
 * fields hold the mode, pvTid and the lifecycle tracker, and every tid shares them.
 */
package com;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.transsion.athena.data.AppIdStore;
import com.transsion.athena.data.TrackData;
import com.transsion.athena.data.TrackEvent;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
public class Athena {
    /**
     * Mode values. mode decides which strategy getScheduler builds, and MODE_MEMORY also lets
     * flushScheduler run when isEnable is false.
     */
    private static final int MODE_NORMAL = 1;
    private static final int MODE_COMPAT = 2;
    private static final int MODE_MEMORY = 3;
    private volatile static Athena instance;
    /**
     * Stays -1 until init first runs. It then becomes 0 when DeviceIds.hasNetwork reported true
     * and 1 otherwise, and later init calls leave it unchanged.
     */
    private static volatile int initState = -1;
    private volatile static int mode = MODE_NORMAL;
    private static TestTool testTool;
    private DefaultStrategy scheduler;
    /**
     * Tid used for app launch, heartbeat and page tracking. 0 means unset, and the delayed launch
     * and heartbeat tasks only send while it is positive.
     */
    private static volatile long pvTid = 0L;
    private static ActivityLifecycleTracker tipsTracker;
    private static RecordsCallback recordListener;
    /**
     * Hash codes of excluded page classes. While this is null, isExcludedClass treats every class
     * as not excluded.
     */
    private static List<Integer> splitPageHashCodes;
    /**
     * Default converter that returns the event name unchanged.
     */
    private static Converter converter = new Converter() {
        @Override
        public String convert(String event) {
            return event;
        }
    };

    private Athena() {
    }

    /**
     * Builds the strategy on first use and caches it in the instance. It returns null while
     * SdkContext is not initialised, so callers either check for null or run only when initState
     * is 0.
     */
    private DefaultStrategy getScheduler() {
        if (scheduler == null) {
            if (SdkContext.isInit()) {
                // Compat mode needs a data service provider. Without one, the shared static mode
                // is switched to normal for good, which also changes the branch dispatchEvent
                // takes.
                if (mode == MODE_COMPAT && !DeviceNetworkUtils.hasDataServiceProvider(SdkContext.getContext())) {
                    mode = MODE_NORMAL;
                }
                // Memory and normal modes both build a DefaultStrategy and differ only in the
                // enable check inside flushScheduler.
                switch (mode) {
                    case MODE_COMPAT:
                        scheduler = SpStrategy.create();
                        break;
                    case MODE_MEMORY:
                        scheduler = DefaultStrategy.create();
                        break;
                    case MODE_NORMAL:
                        scheduler = DefaultStrategy.create();
                        break;
                    default:
                        break;
                }
            } else {
                return null;
            }
        }
        return scheduler;
    }

    /**
     * True only after getOrCreate has created the instance and SdkSettings reports ready.
     */
    private static boolean isEnable() {
        return instance != null && SdkSettings.isReady();
    }

    private void sendAppLaunch() {
        if (!isEnable()) {
            DeviceNetworkUtils.logger.info("Athena SDK isAthenaEnable = false");
            return;
        }
        // Sent under pvTid, so track drops it unless that tid was registered with AppIdStore.
        track("app_launch", null, pvTid);
    }

    private void sendDeviceInfo() {
        if (!isEnable()) {
            DeviceNetworkUtils.logger.info("Athena SDK isAthenaEnable = false");
            return;
        }
        // 获取机器唯一信息并发送
        if (DeviceInfoConfig.getInstance().isEnabled()) {
            // Device data is sent only when the config is enabled and mayReadPhoneState returns
            // true.
            if (DeviceNetworkUtils.mayReadPhoneState(SdkContext.getContext())) {
                // Slot fields come first. On API 22 and above, isd and isd2 may be replaced
                // further down by values looked up per subscription.
                TrackData trackData = new TrackData()
                        .put("iid", DeviceIds.getIid(0))
                        .put("iid2", DeviceIds.getIid(1))
                        .put("isd", DeviceIds.getIsd(1))
                        .put("isd2", DeviceIds.getIsd(2))
                        .put("aid", DeviceIds.getAid());

                // Reads the file at the relative path proc/rid one byte at a time and appends each
                // byte's hex form. A failed open or read leaves a partial or empty string.
                StringBuilder sb = new StringBuilder();
                FileInputStream fin = null;
                try {
                    fin = new FileInputStream(new File("proc/rid"));
                    byte[] buf = new byte[1];
                    while (true) {
                        if ((fin.read(buf)) != -1) {
                            sb.append(ByteConverter.toHex(buf));
                        } else {
                            break;
                        }
                    }
                } catch (Exception ignore) {
                } finally {
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                String rid = sb.toString();
                // An empty rid gives an empty chip value instead of an encoded one.
                trackData = trackData.put("chip", TextUtils.isEmpty(rid) ? "" : ChipEncoder.encode(rid)).put("sn", DeviceIds.getSn());
                // 新API上获取多卡的订阅id
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // Active subscriptions in sim slots 0 and 1 overwrite isd and isd2 using their
                    // subscription ids. Subscriptions in any other slot are ignored.
                    SubscriptionManager subscriptionManager = (SubscriptionManager) (SdkContext.getContext())
                            .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    List<SubscriptionInfo> info = subscriptionManager.getActiveSubscriptionInfoList();
                    if (info != null && info.size() > 0) {
                        for (final SubscriptionInfo subscriptionInfo : info) {
                            if (subscriptionInfo.getSimSlotIndex() == 0) {
                                trackData.put("isd", DeviceIds.getIsd(subscriptionInfo.getSubscriptionId()));
                            } else if (subscriptionInfo.getSimSlotIndex() == 1) {
                                trackData.put("isd2", DeviceIds.getIsd(subscriptionInfo.getSubscriptionId()));
                            }
                        }
                    }
                }

                // Device data goes out under tid 9999. init registers 9999 before the app tid, so
                // this event passes the containsId check.
                forTid(9999).trackWithTid("device", trackData, 9999);
            }
        }
    }

    public static RecordsCallback getRecordListener() {
        return recordListener;
    }

    public static Converter getConverter() {
        return converter;
    }

    @SuppressWarnings("unused")
    public static TestTool getTestTool() {
        return testTool;
    }


    private void flushScheduler() {
        if (mode != MODE_MEMORY && !isEnable()) {
            return;
        }
        // Flushing needs initState 0. Memory mode skips only the enable check above it.
        if (initState == 0) {
            if (getScheduler() != null) {
                getScheduler().flush();
            }
        }
    }

    /**
     * Returns whether Athena is in MODE_MEMORY mode.
     *
     * @return true if MODE_MEMORY is enabled
     */
    @SuppressWarnings("unused")
    public static boolean isDirectMode() {
        return mode == MODE_MEMORY;
    }

    public static void flushAll() {
        if (instance != null) {
            instance.flushScheduler();
        }
    }

    /**
     * Enable or disable offline mode
     *
     * @param offline offline mode
     */
    public static void setOffline(boolean offline) {
        // The flag is stored before the instance check, so it applies even before init. Going
        // online starts the scheduler; going offline does not stop it here.
        SdkSettings.setOffline(offline);
        if (instance == null) {
            DeviceNetworkUtils.logger.info("Init method not called.");
            return;
        }
        if (initState == 0) {
            final DefaultStrategy scheduler = instance.getScheduler();
            if (scheduler != null && !offline) {
                scheduler.start();
            }
        }
    }

    /**
     * Sync app state
     *
     * @param debug a boolean to mark app is debugging
     */

    public static void syncAppState(final boolean debug) {
        // The debug flag is stored at once. The SdkContext and logger flags are passed to
        // scheduler.post instead of being set directly.
        SdkSettings.setDebugMode(debug);
        if (initState == 0) {
            if (instance == null) {
                DeviceNetworkUtils.logger.info("Init method not called.");
                return;
            }
            final DefaultStrategy scheduler = instance.getScheduler();
            if (scheduler != null) {
                scheduler.post(new Runnable() {
                    @Override
                    public void run() {
                        SdkContext.setDebug(debug);
                        DeviceNetworkUtils.logger.getConfig().setDebug(debug);
                    }
                });
            }
        }
    }

    public static Athena forTid(int tid) {
        // Widens the int tid to long and uses the shared instance; no per-tid object exists.
        return getOrCreate(tid);
    }

    private void dispatchEvent(final String event, final TrackData data, final long tid) {
        // Compat mode always uses the scheduler, even when initState is 1. Other modes use it only
        // in state 0.
        if (initState == 0 || mode == MODE_COMPAT) {
            getScheduler().track(event, data, tid);
        } else {
            Context context = SdkContext.getContext();
            // The broadcast action is the same one added to the receiver filter in getOrCreate. It
            // carries tid, name, data and, when one exists, the session id.
            Intent intent = new Intent("com.transsion.athena.track_event");
            intent.putExtra("tid", tid);
            intent.putExtra("eventName", event);
            intent.putExtra("trackData", data);
            if (SdkSettings.hasSession()) {
                intent.putExtra("sessionId", SdkSettings.getSessionId());
            }
            String pkg = context.getApplicationContext().getApplicationInfo().packageName;
            intent.setPackage(pkg);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Track event in special Athena
     *
     * @param event   event name
     * @param data    tracking data
     * @param tid tid
     */

    public void trackWithTid(String event, TrackData data, int tid) {
        track(event, data, tid);
    }

    /**
     * Tracks a count of one for the event.
     *
     * @param tid     special tid
     * @param event   event name
     */

    public void trackEvent(int tid, String event) {
        trackCount(tid, event);
    }

    /**
     * 创建或获取Athena实例
     *
     * 获取或创建具有给定appId的Athena实例
     * 在调用任何其他API之前，必须与有效的应用程序ID一起调用此方法。
     * <p>
     * 此方法返回{@link Athena}对象，后者提供所有其余API调用。
     *
     * @param tid 应用程序ID
     * @return {@link Athena}
     */
    @SuppressWarnings("WeakerAccess")
    public static Athena getOrCreate(long tid) {
        // Double-checked locking on the volatile field creates exactly one instance. The tid
        // argument only affects registration below.
        if (instance == null) {
            synchronized (Athena.class) {
                if (instance == null) {
                    instance = new Athena();
                    // The receiver and timers are set up only if initState is already 0 when the
                    // instance is first created. Calling getOrCreate before init creates the
                    // instance without them, and a later init does not add them.
                    if (initState == 0) {
                        instance.getScheduler();
                        try {
                            final IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction("com.transsion.athena.track_event");
                            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                            intentFilter.addAction("android.intent.action.SCREEN_ON");
                            intentFilter.addAction("android.intent.action.SCREEN_OFF");
                            intentFilter.addAction("android.location.PROVIDERS_CHANGED");
                            // API 33 and above need an explicit export flag; this receiver is
                            // registered as not exported.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                SdkContext.getContext().registerReceiver(new SystemEventReceiver(), intentFilter,
                                        Context.RECEIVER_NOT_EXPORTED);
                            } else {
                                SdkContext.getContext().registerReceiver(new SystemEventReceiver(), intentFilter);
                            }
                        } catch (Exception e) {
                            DeviceNetworkUtils.logger.error(Log.getStackTraceString(e));
                        }
                        // Timers run on the main looper: the debug check after 3 s, device info
                        // and launch after 8 s, and the first heartbeat after one hour.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        // Check debug delay time is about 3 second
                        handler.postDelayed(new DebugCheckTask(handler), 3 * 1000);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                instance.sendDeviceInfo();
                                if (pvTid > 0) instance.sendAppLaunch();
                            }
                        }, 8 * 1000);
                        handler.postDelayed(new DailyHeartbeat(handler), 1 * 60 * 60 * 1000);
                    }
                }
            }
        }

        if (instance != null && initState == 0) {
            // In state 0, a tid of valid length for which registerId returns true also schedules
            // message 400. Its arg1 is derived from the tid by leadingFourDigits.
            if (DeviceNetworkUtils.isValidLength(tid) && AppIdStore.registerId(tid)) {
                Message message = new Message();
                message.what = 400;
                message.arg1 = DeviceNetworkUtils.leadingFourDigits(tid);
                instance.getScheduler().schedule(message, 0);
            }
        } else {
            // Outside state 0 the tid is registered without checking its length and without a
            // message.
            AppIdStore.registerId(tid);
        }
        return instance;
    }

    /**
     * 初始化SDK
     *
     */
    public static void init(Context context, String apiKey, int tid, boolean isAthenaEnable, boolean isSaas) {
        // The tid must pass isFourDigitCode. Otherwise init throws before any context or settings
        // are stored.
        if (!DeviceNetworkUtils.isFourDigitCode((long) tid)) {
            throw new IllegalArgumentException("The parameter appId is illegal.");
        }
        SdkContext.setContext(context);
        SdkInit.init(context);
        SdkSettings.setDebugMode(isAthenaEnable);
        SdkSettings.setSession(apiKey, isSaas);
        // In SaaS mode the tid becomes the host app id and also pvTid, unless pvTid was already
        // set, because force is false.
        if (isSaas) {
            AppIdStore.setHostAppId(tid);
            setPvTid(tid, false);
        }
        if (initState == -1) {
            initState = DeviceIds.hasNetwork(context) ? 0 : 1;
        }
        // Registers 9999 first so the device-info event sent under that tid is accepted.
        forTid(9999);
        forTid(tid);
    }

    /**
     * 埋点数据统一接口
     *
     * @param event     事件key
     * @param data      事件数据
     * @param tid   事件所属模块的tid
     */
    public void track(String event, TrackData data, long tid) {
        // Three gates run in order: valid length with a non-empty name, a registered tid, then an
        // initialised and enabled SDK. Any failure only logs, and null data is replaced with an
        // empty TrackData.
        if (DeviceNetworkUtils.isValidLength(tid) && !TextUtils.isEmpty(event)) {
            if (AppIdStore.containsId(tid)) {
                if (SdkContext.isInit() && isEnable()) {
                    if (data != null) {
                        dispatchEvent(event, data, tid);
                    } else {
                        dispatchEvent(event, new TrackData(), tid);
                    }
                } else {
                    DeviceNetworkUtils.logger.info("track isAthenaEnable = " + isEnable());
                }
            } else {
                DeviceNetworkUtils.logger.info("The tid " + tid + " is not belong the app");
            }
        } else {
            DeviceNetworkUtils.logger.info("The parameter tid or event name is illegal.");
        }
    }

    public void trackCount(long tid, String event) {
        // Sends the event with a count field through the same checks as track.
        track(event, new TrackData().put("count", 1, 1), tid);
    }

    /**
     * 设置PV页面tid
     *
     * @param tid 新的tid
     * @param force 是否覆盖已设置的tid
     */
    private static void setPvTid(long tid, boolean force) {
        // Does nothing before SdkContext is initialised. Without force, the first positive tid is
        // kept.
        if (!SdkContext.isInit()) return;

        DeviceNetworkUtils.logger.debug("setPVTid pvTid = " + tid);

        if (pvTid == 0 || force) {
            pvTid = tid;
        }

        if (tipsTracker == null) {
            tipsTracker = new ActivityLifecycleTracker();
            tipsTracker.setPageTid(pvTid);

            // The tracker is created once and registered on the Application. The stored context
            // must be an Application instance, or this cast throws ClassCastException.
            Application application = (Application) SdkContext.getContext();
            application.registerActivityLifecycleCallbacks(tipsTracker);
        } else {
            tipsTracker.setPageTid(pvTid);
        }
    }

    void sendMessage(final int command, final long param) {
        if (!isEnable()) return;
        // Only schedules when enabled and initState is 0. param is passed straight to schedule as
        // its second argument.
        if (initState == 0) {
            if (getScheduler() != null) {
                Message msg = new Message();
                msg.what = command;
                getScheduler().schedule(msg, param);
            }
        }
    }

    /**
     * 判断页面类是否在列表中
     *
     * @param splitPage splitPage
     * @return result
     */
    static boolean isExcludedClass(Class<?> splitPage) {
        // Matches by Class.hashCode, so two distinct classes with equal hash codes would both
        // count as excluded.
        return splitPage != null && splitPageHashCodes != null && splitPageHashCodes.contains(splitPage.hashCode());
    }

    public interface ConfigCallback {
        @SuppressWarnings("unused")
        void onConfig(String key, String nonce);
    }

    public interface Converter {
        @SuppressWarnings("unused")
        String convert(String event);
    }

    public interface RecordsCallback {
        void onRecords(List<TrackEvent> records);
    }

    /**
     * Reposts itself every 60 s only while the device is flagged as suspicious. In DEBUG builds it
     * looks up the test tool by reflection on each run until testTool is set, and any failure is
     * ignored.
     */
    private static class DebugCheckTask implements Runnable {
        private Handler handler;

        DebugCheckTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            if (DeviceNetworkUtils.isSuspiciousDevice()) {
                DeviceNetworkUtils.logBanner("Athena is in DEBUG or TEST mode, should not release this APK [" +
                        SdkContext.getContext().getPackageName() + "]");
                handler.postDelayed(this, 60 * 1000);
            }
            if (DebugConfig.DEBUG && testTool == null) {
                try {
                    Class testTool = Class.forName("com.testtool.TestToolManager");
                    Method getInstance = testTool.getMethod("getInstance");
                    Athena.testTool = (TestTool) getInstance.invoke(null);
                    if (Athena.testTool != null) {
                        Athena.testTool.start();
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Checks every hour and sends app_heartbeat at most once per formatted day. For example, runs
     * at 23:30 and 00:30 give different day strings, so the second run sends again. If pvTid is 0
     * when it runs, it stops rescheduling for good.
     */
    private static class DailyHeartbeat implements Runnable {
        private Handler handler;
        /**
         * The empty start value lets the first enabled run send.
         */
        private String lastDay = "";
        private SimpleDateFormat dayFormat;

        DailyHeartbeat(Handler handler) {
            this.handler = handler;
            this.dayFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
        }

        @Override
        public void run() {
            if (pvTid > 0) {
                if (DeviceNetworkUtils.enabled) {
                    String currentDay = dayFormat.format(new Date());
                    if (!currentDay.equals(lastDay)) {
                        getOrCreate(pvTid).track("app_heartbeat", null, pvTid);
                        lastDay = currentDay;
                    }
                }
                handler.postDelayed(this, 1 * 60 * 60 * 1000);
            }
        }
    }
}
