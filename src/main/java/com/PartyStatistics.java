/*
 * Records party-app analytics: each post method logs, fills a Bundle where needed and sends a
 * fixed event name and id through the shared EventReporter. Timing events take two steps: mark
 * methods store start and end times in TimeCache, and postScanSuccessEvent or
 * postVirtualPartyOverEvent later reads the durations, clears them and sends them. Peak client
 * counts go into CounterStore through markMaxClientMachineCount and are sent and removed with the
 * party-over event. One lazily created instance holds this state for the process.
 */
package com;

import android.app.ActivityManager;
import android.os.Bundle;

import com.talriza.wifiplay.activity.MyApp;
import com.talriza.wifiplay.utils.FileUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.transsion.privacy.MarkPointUtil;

public class PartyStatistics {

    /**
     * This is always a MarkPointReporter, so building this object also initializes the analytics
     * library.
     */
    private EventReporter eventReporter;
    /**
     * Holds the start and end marks shared between the mark methods and the two timing events.
     */
    private TimeCache timeCache;
    private CounterStore counter;

    /**
     * Declared volatile so that the double-checked locking in getInstance never hands out a partly
     * built object.
     */
    private static volatile PartyStatistics instance;

    private PartyStatistics() {
        LogUtils.logDebug("YoPartyStatistics", "YoPartyStatistics");
        eventReporter = new MarkPointReporter();
        timeCache = new TimeCache();
        counter = new CounterStore();
    }

    /**
     * The unsynchronized first check keeps later calls free of locking. The second check, inside
     * the lock, stops two racing threads from both constructing an instance.
     */
    public static PartyStatistics getInstance() {
        if (instance == null) {
            synchronized (PartyStatistics.class) {
                if (instance == null) {
                    instance = new PartyStatistics();
                }
            }
        }
        return instance;
    }

    //点击emoji表情
    public void postClickEmojiEvent(String emojiName) {
        LogUtils.logDebug("YoPartyStatistics", "postClickEmojiEvent");
        Bundle bundle = new Bundle();
        // The emoji name serves as both the key and the value in the extras.
        bundle.putString(emojiName, emojiName);
        eventReporter.postEvent("yoparty_emoji_cl", 109360000030L, bundle);
    }

    //点击下一首
    public void postSetNextSongEvent() {
        LogUtils.logDebug("YoPartyStatistics", "posSetNextSongEvent");
        eventReporter.postEvent("set_next_song_cl", 10938010);
    }

    public void postClickBackConfirmEvent() {
        LogUtils.logDebug("YoPartyStatistics", "postClickBackConfirmEvent");
        eventReporter.postEvent("opt_out_cl", 10938006);
    }

    public void postClickBackEvent() {
        LogUtils.logDebug("YoPartyStatistics", "postClickBackEvent");
        eventReporter.postEvent("bow_out_cl", 10938005);
    }

    //点击加入party
    public void postClickJoinPartyEvent() {
        LogUtils.logDebug("YoPartyStatistics", "postClickJoinPartyEvent");
        eventReporter.postEvent("yoparty_add_cl", 10938002);
    }


    //点击删除音乐按钮
    public void postClickDeleteMusicEvent() {
        LogUtils.logDebug("YoPartyStatistics", "postClickDeleteMusicEvent");
        eventReporter.postEvent("yoparty_playlist_delete_cl", 109360000033L);
    }

    //点击创建party按钮
    public void postClickCreatePartyEvent() {
        LogUtils.logDebug("YoPartyStatistics", "postClickCreatePartyEvent");
        eventReporter.postEvent("yoparty_create_cl", 10938001);
    }

    //发现页点击加入party
    public void postClickDiscoveryJoinPartyEvent() {
        LogUtils.logDebug("YoPartyStatistics", "postClickDiscoveryJoinPartyEvent");
        // Goes through postEventWithoutExtras, which posts with a null Bundle.
        eventReporter.postEventWithoutExtras("yoparty_discovery_add_cl", 109360000016L);
    }

    //点击选择下载音乐
    public void postClickDownloadMusicEvent() {
        LogUtils.logDebug("YoPartyStatistics", "postClickDownloadMusicEvent");
        eventReporter.postEvent("yoparty_download_music_cl", 109360000031L);
    }

    //点击刷新
    public void postClickRefreshEvent() {
        LogUtils.logDebug("YoPartyStatistics", "postClickRefreshEvent");
        eventReporter.postEvent("click_refresh_cl", 10938009);
    }

    //点击二维码
    public void postClickQrCodeEvent() {
        LogUtils.logDebug("YoPartyStatistics", "postClickQrCodeEvent");
        eventReporter.postEvent("click_qr_code_cl", 10938003);
    }

    /**
     * Expects markStartScanTime, markEndScanTime, markStartLinkTime and markEndLinkTime to run
     * first. Only the link time decides whether anything is sent; a missing scan mark still sends
     * scantime as "0". Example: scan marks at 1000 and 4000 ms and link marks at 5000 and 7500 ms
     * send scantime "3000" and linktime "2500".
     */
    public void postScanSuccessEvent() {
        LogUtils.logDebug("YoPartyStatistics", "postScanSuccessEvent");
        long scanTime = timeCache.getDuration("yoparty_scan_success_cl", "scantime");

        long linkTime = timeCache.getDuration("yoparty_scan_success_cl", "linktime");

        // Without a complete link timing nothing is sent, and the existing marks are kept for a
        // later call.
        if (linkTime == 0)
            return;

        Bundle bundle = new Bundle();
        String scanDate = scanTime + "";

        String linkDate = linkTime + "";
        bundle.putString("scantime", scanDate);
        bundle.putString("linktime", linkDate);

        // Clearing the marks after reading them keeps the next scan from reusing old start or end
        // times.
        timeCache.reset("yoparty_scan_success_cl", "scantime");
        timeCache.reset("yoparty_scan_success_cl", "linktime");

        eventReporter.postEvent("yoparty_scan_success_cl", 10938007, bundle);
    }

    public void postVirtualAdjustSongSeekEvent() {
        LogUtils.logDebug("YoPartyStatistics", "postVirtualAdjustSongSeekEvent");
        eventReporter.postEventWithoutExtras("adjust_song_seek_ep", 109360000017L);
    }

    public void postVirtualCreatePartySuccessEvent(String partyName) {
        LogUtils.logDebug("YoPartyStatistics", "postVirtualCreatePartySuccessEvent");
        Bundle bundle = new Bundle();
        bundle.putString("type", partyName);
        eventReporter.postEvent("yoparty_create_success_ep", 109360000020L, bundle);
    }

    public void postVirtualNumberOfMusicEvent(int num) {
        LogUtils.logDebug("YoPartyStatistics", "postVirtualNumberOfMusicEvent------->num:" + num);
        Bundle bundle = new Bundle();
        bundle.putInt("num", num);
        eventReporter.postEvent("quantity_of_music_ep", 10937002, bundle);
    }

    public void postVirtualJoinPartySuccessEvent(String partyName) {
        LogUtils.logDebug("YoPartyStatistics", "postVirtualJoinPartySuccessEvent");
        Bundle bundle = new Bundle();
        bundle.putString("type", partyName);
        eventReporter.postEvent("yoparty_add_success_ep", 10937001, bundle);
    }

    /**
     * 记录party结束的时间，用于计算party持续的时间
     */
    public void markEndPartyTime() {
        LogUtils.logDebug("YoPartyStatistics", "markEndPartyTime");
        // Must follow markStartPartyTime, because postVirtualPartyOverEvent reads the two marks as
        // a pair.
        timeCache.markEnd("party_is_over_ep", "time");
    }

    /**
     * Starts the link timing that postScanSuccessEvent requires; pair it with markEndLinkTime.
     */
    public void markStartLinkTime() {
        LogUtils.logDebug("YoPartyStatistics", "markStartLinkTime");
        timeCache.markStart("yoparty_scan_success_cl", "linktime");
    }

    /**
     * Begins the party duration that postVirtualPartyOverEvent reads; calling it again overwrites
     * the start time.
     */
    public void markStartPartyTime() {
        LogUtils.logDebug("YoPartyStatistics", "markStartPartyTime");
        timeCache.markStart("party_is_over_ep", "time");
    }

    public void markStartScanTime() {
        LogUtils.logDebug("YoPartyStatistics", "markStartScanTime");
        timeCache.markStart("yoparty_scan_success_cl", "scantime");
    }

    //点击专辑图片
    public void postClickAlbumCoverEvent() {
        LogUtils.logDebug("YoPartyStatistics", "postClickAlbumCoverEvent");
        eventReporter.postEvent("album_cover_cl", 10938004);
    }

    /**
     * 虚拟客户端音频文件的总大小
     * @param fileSize
     */
    public void postVirtualMusicFileSizeEvent(long fileSize) {
        LogUtils.logDebug("YoPartyStatistics", "postVirtualMusicFileSizeEvent------->size:" + fileSize);
        Bundle bundle = new Bundle();
        // Sent as the string that FileUtils.formatFileSize returns, not as the raw byte count.
        bundle.putString("size", FileUtils.formatFileSize(fileSize));
        eventReporter.postEvent("music_file_size_ep", 10937003, bundle);
    }

    /**
     * 客户端数量超过已记录的数量时，计数加一
     */
    public void markMaxClientMachineCount(int machineCount) {
        LogUtils.logDebug("YoPartyStatistics", "markMaxClientMachineCount");
        // When machineCount exceeds the stored count, the counter is incremented rather than set
        // to machineCount.
        int oldCount = counter.getCount("party_is_over_ep", "num");
        if (machineCount > oldCount)
            counter.increment("party_is_over_ep", "num");
    }

    /**
     * Reads the client counter and the party duration, clears both, then posts, so the next party
     * starts with no count and no marks. The time is 0 unless markStartPartyTime and
     * markEndPartyTime both ran since the last reset.
     */
    public void postVirtualPartyOverEvent() {
        LogUtils.logDebug("YoPartyStatistics", "postVirtualPartyOverEvent");
        int num = counter.getCount("party_is_over_ep", "num");
        long time = timeCache.getDuration("party_is_over_ep", "time");
        Bundle bundle = new Bundle();
        bundle.putLong("time", time);
        bundle.putInt("num", num);
        counter.remove("party_is_over_ep", "num");
        timeCache.reset("party_is_over_ep", "time");
        eventReporter.postEvent("party_is_over_ep", 10937004, bundle);
    }
    public void markEndLinkTime() {
        LogUtils.logDebug("YoPartyStatistics", "markEndLinkTime");
        timeCache.markEnd("yoparty_scan_success_cl", "linktime");
    }

    public void markEndScanTime() {
        LogUtils.logDebug("YoPartyStatistics", "markEndScanTime");
        timeCache.markEnd("yoparty_scan_success_cl", "scantime");
    }

    public void postVirtualChannelCombinationEvent(int channelCombination) {
        LogUtils.logDebug("YoPartyStatistics", "postVirtualChannelCombinationEvent");
        Bundle bundle = new Bundle();
        // The int is widened and stored as a long extra.
        bundle.putLong("combination", channelCombination);
        eventReporter.postEvent("yoparty_channel_combination_ep", 109360000035L, bundle);
    }

    public void postVirtualClientAdjustVolumeEvent(String operation) {
        LogUtils.logDebug("YoPartyStatistics", "postVirtualClientAdjustVolumeEvent");
        Bundle bundle = new Bundle();
        bundle.putString("volume", operation);
        eventReporter.postEvent("client_adjust_volume_ep", 109360000018L, bundle);
    }

    public void postClickDTSEvent(String enable) {
        LogUtils.logDebug("YoPartyStatistics", "postClickDTSEvent");
        Bundle bundle = new Bundle();
        bundle.putString("place", enable);
        eventReporter.postEvent("yoparty_dts_cl", 109360000019L, bundle);
    }

    /**
     * Wraps ActivityManager.isUserAMonkey, which is true while the monkey UI exerciser drives the
     * device.
     */
    public boolean isMonkeyRunning() {
        return ActivityManager.isUserAMonkey();
    }


    /**
     * The caller's Bundle is passed on unchanged; with MarkPointReporter a null Bundle posts the
     * event without extras.
     */
    public void postVirtualPlaylistBatchOperationEvent(Bundle bundle){
        LogUtils.logDebug("YoPartyStatistics", "postVirtualPlaylistBatchOperationEvent");
        eventReporter.postEvent("yoparty_playlist_batch_operation_ep", 109360000034L, bundle);
    }

    public void postVirtualChannelAdjustOperationEvent(Bundle bundle){
        LogUtils.logDebug("YoPartyStatistics", "postVirtualChannelAdjustOperationEvent");
        eventReporter.postEvent("yoparty_channel_adjust_operation_ep", 109360000036L, bundle);
    }


    public void postVirtualClientRequestMusicOperationEvent(Bundle bundle){
        LogUtils.logDebug("YoPartyStatistics", "postVirtualClientRequestMusicOperationEvent");
        eventReporter.postEvent("yoparty_request_music_operation_ep", 109360000032L, bundle);
    }

    public void flushEvents() {
        // Returns at once, because MarkPointReporter runs the flush on a background thread.
        eventReporter.flushCache();
    }

    public boolean isMarkPointEnabled() {
        // Reports MarkPointUtil's privacy-consent state for the application.
        return MarkPointUtil.isPrivacyAgreed(MyApp.getInstance());
    }

}
