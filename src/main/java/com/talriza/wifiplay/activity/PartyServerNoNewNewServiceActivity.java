/*
 * Runs the host side of a listening party: the activity starts and binds a play service, mirrors
 * that service's playlist and playback state into a song list, a header card and two progress
 * bars, and tears everything down on exit. onCreate starts the service on a background thread,
 * registers receivers and binds through RemoteServiceConnection. onServiceConnected stores the
 * binder in the static playService, creates the progress task and reloads the song list, which
 * pushes the list back to the service with pickSong. Port callbacks set five readiness flags that
 * createQrCodeAsync waits on before it draws the join QR code from the access details. Client song
 * requests pass through ChooseSongUtils to a dialog that shows one request at a time, and the
 * quitting flag lets the shared teardown run at most once.
 */
package com.talriza.wifiplay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.AppBarOffsetListener;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.OsAlertDialog;
import com.PartyConfig;
import com.PartyStatistics;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.Observer;
import com.ServiceConnectionCallback;
import com.SongListCallback;
import com.google.gson.Gson;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.adapter.MusicAdapter;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.controller.PlayViewController;
import com.talriza.wifiplay.controller.RepeatingTask;
import com.talriza.wifiplay.customview.bubbleseekbar.BubbleSeekBar;
import com.talriza.wifiplay.customview.recyclerview.CustomLinearLayoutManager;
import com.talriza.wifiplay.customview.emoji.FallingEmoji;
import com.talriza.wifiplay.customview.emoji.FallingView;
import com.talriza.wifiplay.manager.MediaManager;
import com.talriza.wifiplay.manager.PlayServiceManager;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.receiver.BaseBroadcastReceiver;
import com.talriza.wifiplay.receiver.HeadsetChangeReceiver;
import com.talriza.wifiplay.receiver.HotspotStatusChangedReceiver;
import com.talriza.wifiplay.receiver.NetWorkChangedReceiver;
import com.talriza.wifiplay.room.ListObserver;
import com.talriza.wifiplay.room.SongRepository;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.service.RemoteServiceConnection;
import com.talriza.wifiplay.service.ServiceCallback;
import com.talriza.wifiplay.utils.BitmapUtils;
import com.talriza.wifiplay.utils.CollectionUtils;
import com.talriza.wifiplay.utils.DeviceRoleUtils;
import com.talriza.wifiplay.utils.FileUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.PermissionList;
import com.talriza.wifiplay.utils.PreferenceHelper;
import com.talriza.wifiplay.utils.StatusBarUtils;
import com.talriza.wifiplay.utils.StringUtils;
import com.talriza.wifiplay.utils.TimeFormatUtils;
import com.talriza.wifiplay.utils.ToastUtils;
import com.talriza.wifiplay.utils.TransferPaths;
import com.talriza.wifiplay.utils.ViewUtils;
import com.talriza.wifiplay.utils.WakeLockHelper;
import com.talriza.wifiplay.utils.choosesong.ChooseSongUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as click listener, adapter item listener, service-connection callback, service callback,
 * song-list callback and repository observer all at once, so most entry points are the overridden
 * callbacks below. Many of them post their view work with runOnUiThread instead of touching views
 * directly.
 */
public class PartyServerNoNewNewServiceActivity extends VolumeActivity implements View.OnClickListener, MusicAdapter.OnItemClickListener, ServiceConnectionCallback, ServiceCallback, SongListCallback, ListObserver {
    String TAG = "PartyServerNoNewNewServiceActivity";
    private String lifeTag = "PartyServerActivityLife";
    // view
    private ImageView albumBackground;
    private LinearLayout leftControlLayout;
    private LinearLayout rightControlLayout;
    private TextView titleText;
    private TextView artistText;
    private ImageView modeButton;
    private RecyclerView songList;
    private TextView hintText;
    private TextView subHintText;
    private ImageView scrollToTopButton;
    private ImageView backButton;
    private TextView durationText;
    private TextView currentTimeText;
    private BubbleSeekBar progressSeekBar;
    private ImageView prevButton;
    private ImageView nextButton;
    private LinearLayout chooseSongLayout;
    private ProgressBar musicProgressBar;
    private TextView quitHintText;
    private ImageView playStateIcon;
    private ViewStub emptyViewStub;

    // controller
    private PlayViewController playViewController;
    /**
     * Created lazily by the first initRecyclerView call, so it is null until a song list has
     * arrived; most methods that use it check for null first, and later initRecyclerView calls
     * only re-point its songs field.
     */
    MusicAdapter songAdapter = null;
    /**
     * Created in initManagers2 and used by initTimeSyncHelper to bind. unregisterServiceListener
     * sets it to null after unbinding, so a second unbind attempt does nothing.
     */
    private PlayServiceManager playServiceManager;
    protected MediaManager dbManager;
    private RemoteServiceConnection remoteConnection;
    /**
     * Queue of pending client song requests. onCreate creates it and adds it as a lifecycle
     * observer, and initChooseSongListener gives it the listener that turns a dequeued request
     * into a dialog.
     */
    private ChooseSongUtils chooseSongUtils;
    private HeadsetChangeReceiver headsetReceiver;
    private NetWorkChangedReceiver networkReceiver;
    private HotspotStatusChangedReceiver hotspotReceiver;
    private FallingView fallingView;
    private WakeLockHelper wakeLockHelper;
    /**
     * Holds the choose-song dialog that ShowChooseSongDialogTask is showing. It is cleared when
     * the dialog is answered, and onConfigurationChanged uses it together with pendingChooseSong
     * to show the same request again.
     */
    OsAlertDialog localApDialog;
    /**
     * Created by startMusicProgressTask when the service connects and set to null by
     * stopMusicProgressTask. While it is null, the start calls in onResume, onSongTransferDone and
     * applySongToUi are skipped.
     */
    private RepeatingTask musicProgressTask;
    /**
     * Installed once by initChooseSongListener; being non-null marks that chooseSongUtils already
     * has its listener.
     */
    private ChooseSongUtils.QueueListener rejectChooseSongListener;

    // state
    private boolean isPlaying;
    /**
     * Set by exitParty, quitToChooseServer and the first branch of onDestroy. Once it is true the
     * quit paths return at once and onDestroy skips its own teardown, so receivers are
     * unregistered and the service unbound at most once.
     */
    private boolean quitting = false;
    /**
     * One-shot guard for notifyPlayServiceIfShowFirstSong. It is set before the worker thread
     * checks the list, so a call that finds no song still uses up the single start.
     */
    boolean firstSongNotified = false;
    /**
     * Stays null until onServiceDisconnected sets it to true. playServiceCreateReceiver quits only
     * in that true state and ignores service-create broadcasts before any disconnect.
     */
    private Boolean serviceDisconnected = null;
    /**
     * Set by applySongToUi when a song change arrives while animations are not allowed. onResume
     * then runs updateViewOnSongChanged once and clears the flag.
     */
    private boolean needOpenAnim;
    /**
     * True from onResume to onPause. It decides whether song changes animate at once, whether the
     * progress task is started and whether incoming emojis are shown.
     */
    private boolean allowPlayAnim = true;
    /**
     * isRtl, isDarkMode, currentFontScale and currentLocale are snapshots taken in onCreate;
     * onConfigurationChanged compares against them and redoes its work only when one of them
     * differs.
     */
    private boolean isRtl = false;
    private boolean isDarkMode;
    private float currentFontScale;
    private Locale currentLocale;
    /**
     * Set on the first onApEnabled with accessType 2; onApDisabling and onApDisabled act only
     * after it is set.
     */
    private boolean apWasOpened = false;
    private boolean hotspotWasOpened = false;
    /**
     * Ensures that only one apStatusHandler poll is started, however many disable callbacks
     * arrive.
     */
    private boolean apReconnectPending = false;
    /**
     * serverOpened, fileTransferReady, instantMsgReady, timeSyncReady and socketReady are each set
     * by one port callback. createQrCodeAsync polls until all five are true when the service has
     * not supplied a port string.
     */
    private boolean serverOpened = false;
    private boolean fileTransferReady = false;
    private boolean instantMsgReady = false;
    private boolean timeSyncReady = false;
    private boolean socketReady = false;
    private boolean apCreated = false;
    /**
     * wifiSsid, preSharedKey, serverIp and isWifiMode come from onFileReceived or
     * onFileReceivedDetailed and feed the QR code; serverIp stays null on the path without an IP.
     */
    protected String wifiSsid = null;
    private String preSharedKey = null;
    /**
     * Colon-joined port string put into the QR code. It comes from getSourceUrl() when the service
     * has one, otherwise createQrCodeAsync builds it from the PartyConfig ports.
     */
    private String serverPorts = null;
    private String serverIp = null;
    private boolean isWifiMode = true;

    // data
    private SongInfo currentSong;
    /**
     * The list object shared with songAdapter. reloadSongList clears and refills it in place,
     * while onSongsLoaded replaces the reference, which is why initRecyclerView re-points the
     * adapter. It is also changed from pool threads by DeleteItemTask and onDataChanged.
     */
    List<SongInfo> songInfoList;
    /**
     * The request whose dialog is open, kept so onConfigurationChanged can rebuild that dialog;
     * finishRequest clears it.
     */
    ChooseSongInfo pendingChooseSong;
    /**
     * Rounded copy of qrCodeBitmap given to the controller as the cover; onLoadFailed rebuilds the
     * QR code when this is still null.
     */
    private Bitmap qrPreviewBitmap;
    private Bitmap qrCodeBitmap = null;
    /**
     * Duration of the current song as read from SongInfo.getDuration(). When it is 0,
     * refreshProgress does nothing, and a seek maps to position 0.
     */
    private long currentDuration = 0L;
    /**
     * albumBitmapLarge and albumBitmap are round album images built at sizes 135 and 40. They are
     * replaced on each song change without being recycled.
     */
    private Bitmap albumBitmapLarge;
    private Bitmap albumBitmap;
    /**
     * Path of the song the service is on. A seek goes to the service only while this is non-null,
     * and resetPlayerUi and playFromIndex clear it.
     */
    String currentDataSource;  // data path
    /**
     * Playing path waiting for the adapter: initRecyclerView copies it into
     * songAdapter.playingPath when the adapter is (re)bound.
     */
    private String pendingPath = null;
    /**
     * Path marked to play next. It survives until the adapter exists, since initRecyclerView
     * copies it into songAdapter.selectedNextPath, and onServiceConnected replays it to the
     * service.
     */
    String nextMusicPath = null;

    // service
    public static IPlayControl playService;
    /**
     * Decided once per connection in onServiceConnected by comparing getDurationMs() with
     * createTimeStamp; it selects between setting up the service and recovering UI from it.
     */
    private Boolean playServiceIsNew = null;
    /**
     * Filled from isPlaying() on the recovery branch of onServiceConnected and forwarded as
     * namePreIsServer when the first-song start intent is sent.
     */
    private Boolean prePlayServiceIsServer = null;

    // misc
    private Dialog serverDialog = null;
    private OsAlertDialog closeDialog = null;
    private MusicAdapter.OnSongSelectedListener songAdapterListener = null;
    /**
     * Six core threads with a SynchronousQueue, which holds no tasks, so every execute either
     * hands the task to an idle thread or starts a new one, without an upper bound. Threads above
     * six are dropped after 60 seconds of idling, and onDestroy shuts the pool down and sets the
     * field to null.
     */
    ThreadPoolExecutor threadPool = new ThreadPoolExecutor(6, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

    // int
    private int apStatus = -1;
    /**
     * Access type from the service. 1 and 2 pick different receivers in handleAccessType, and
     * notifyAccessType reports 2 as "hotspot" and 1 as "wifi".
     */
    private int accessType = 0;

    // long
    private long apStableDelayMs = 1500L;
    /**
     * activityCreateTime is used only to log how long binding took. createTimeStamp is compared
     * with the service's getDurationMs() in onServiceConnected. activityStartTime goes to the
     * service in both start intents and in seekTo.
     */
    long activityCreateTime = -1L;
    private long createTimeStamp = -1L;
    private long activityStartTime = -1L;
    /**
     * Time of the last back press that showed the hint, or -1 when no second press is pending;
     * several UI events reset it so that a later press starts over.
     */
    private long lastBackPressTime = -1L;

    // lock
    private Object syncLock = new Object();

    // handler: waits until the ap state settles, then leaves the party
    private Handler apStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Any other value re-posts the check. For example, with apStatus still -1 the next
            // check runs 1500 later, and once it reads 11 or 13 the activity quits with the
            // ap-closed flag.
            if (apStatus != 11 && apStatus != 13) {
                sendEmptyMessageDelayed(0, apStableDelayMs);
            } else {
                Log.e(TAG, "ConnectivityManagerMethod waitApStatusStableHandler showApWasClosedDialogInChoosePage");
                showApWasClosedDialog();
            }
        }
    };

    // receiver
    private BaseBroadcastReceiver currMusicRepeatReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logDebug(TAG, "currMusicRepeatPlayReceiver onReceive");
            if (intent.getIntExtra("name_curr_music_repeat_play", 0) == 1) {
                stopShowingNextMusicIcon();
            }
        }
    };
    /**
     * Result 0 unmutes the service, and a failure in that call quits with the ap-closed flag.
     * Result -1 quits with the same flag. Other values, and intents without the extra, are only
     * logged.
     */
    private BaseBroadcastReceiver permissionReceiver = new BaseBroadcastReceiver() {
        private String tag = "PlayServicePermissionReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("NAME_PERMISSION_RESULT")) {
                int permissionResult = intent.getIntExtra("NAME_PERMISSION_RESULT", 0);
                if (permissionResult == 0) {
                    LogUtils.logDebug(tag, "PlayServicePermissionReceiver PERMISSION_GRANTED");
                    if (playService != null) {
                        try {
                            playService.unmute();
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.logDebug(tag, "finish PlayServicePermissionReceiver PERMISSION_GRANTED openAp err");
                            quitToChooseServer(true);
                        }
                    }
                } else if (permissionResult == -1) {
                    LogUtils.logDebug(tag, "finish PlayServicePermissionReceiver PERMISSION_DENIED");
                    quitToChooseServer(true);
                }
            } else {
                LogUtils.logDebug(tag, "PlayServicePermissionReceiver else");
            }
        }
    };
    /**
     * Quits only after onServiceDisconnected has run. Before that, serviceDisconnected is null and
     * the broadcast is ignored.
     */
    private BaseBroadcastReceiver playServiceCreateReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("PlayServiceCreate")) {
                if (serviceDisconnected != null) {
                    if (serviceDisconnected) {
                        LogUtils.logDebug(TAG, "finish playServiceCreateReceiver");
                        quitToChooseServer();
                    }
                }
            }
        }
    };
    /**
     * With is_clear the card flips and both bars drop to their minimum; otherwise both bars jump
     * to their maximum to show the song ran to its end. The null check on the intent lets a
     * missing intent take the maximum branch.
     */
    private BaseBroadcastReceiver currMusicPlayCompleteReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isClear = intent != null && intent.hasExtra("is_clear") && intent.getBooleanExtra("is_clear", false);
            if (isClear) {
                playViewController.toggleCardAnimation();
                runOnUiThread(new Runnable() {
                    // getMin() on both bars needs API 26, which is what the annotation on run()
                    // records.
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.O)
                    public void run() {
                        musicProgressBar.setProgress(musicProgressBar.getMin());
                        progressSeekBar.setProgress(progressSeekBar.getMin());
                        currentTimeText.setText("00.00");
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        musicProgressBar.setProgress(musicProgressBar.getMax());
                        progressSeekBar.setProgress(progressSeekBar.getMax());
                    }
                });
            }
        }
    };
    /**
     * Registered only in the set-up branches of onServiceConnected; a local hotspot failure
     * reported by the service sends the user back to the choose screen.
     */
    private BaseBroadcastReceiver localApFailedReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("PlayServiceOpenLocalApFailed")) {
                LogUtils.logDebug("ApBroadcastReceiver", "finish LocalOnlyHotspotCallback onFailed openLocalApFailedReceiver onReceive");
                quitToChooseServer();
            }
        }
    };

    /**
     * Public and taking a View, so it can be wired as an onClick handler. Request code 0 carries
     * no extra handling, but onActivityResult reloads the list for every request code.
     */
    public void createSongList(View view) {
        Intent intent = new Intent(PartyServerNoNewNewServiceActivity.this, MusicAddActivity.class);
        intent.putExtra("from_activity", "0");
        PartyServerNoNewNewServiceActivity.this.startActivityForResult(intent, 0);
    }

    /**
     * Every result reloads the song list with missing files filtered out. Request 1 comes from the
     * adapter's delete listener, which opens MusicSheetEditActivity, and only that result posts
     * batch-edit statistics built from the returned extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.logDebug(TAG, "onActivityResult requestCode:" + requestCode);
        reloadSongList(true);

        if (requestCode == 1) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                Bundle info = new Bundle();
                info.putBoolean("edit", true);
                info.putBoolean("batch", true);
                info.putBoolean("multi", bundle.getBoolean("multi"));
                info.putBoolean("all", bundle.getBoolean("all"));
                info.putBoolean("confirm", bundle.getBoolean("confirm"));
                PartyStatistics.getInstance().postVirtualPlaylistBatchOperationEvent(info);
            }
        }
    }

    /**
     * Back presses are handled in a fixed order: clearing falling emojis consumes the press, a
     * header in transition consumes it, and otherwise two presses within 2000 move the task to the
     * background instead of finishing. In both of the first two cases the timer is reset, so the
     * next press starts a new pair.
     */
    @Override
    public void onBackPressed() {
        if (fallingView.clearEmojis()) {
            lastBackPressTime = -1;
            return;
        }

        if (playViewController.isHeaderInTransition()) {
            lastBackPressTime = -1;
            return;
        }

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        long currentTime = SystemClock.elapsedRealtime();

        // Example: a press at 10000 shows the toast and stores 10000. A press at 11500 is 1500
        // later, below 2000, so the task moves back and the timer resets. A press at 12500 instead
        // is 2500 later, so it shows the toast again. In lock-task mode neither the toast nor the
        // move happens, but the timer still updates.
        if (lastBackPressTime >= 0 && (currentTime - lastBackPressTime < 2000)) {
            if (!am.isInLockTaskMode()) {
                moveTaskToBack(true);
            }
            lastBackPressTime = -1;
        } else {
            if (!am.isInLockTaskMode()) {
                ToastUtils.showToast(getString(R.string.press_again_to_quit));
            }
            lastBackPressTime = currentTime;
        }
    }

    @Override
    public void onClick(final View view) {
        // The five playback controls share a 300 window through isClickAllowed. Other ids skip the
        // check, since this switch has no default.
        switch (view.getId()) {
            case R.id.button_repeat_song:
            case R.id.lv_play_left:
            case R.id.lv_play_right:
            case R.id.img_top_next:
            case R.id.img_top_prev:
                if (!isClickAllowed()) {
                    LogUtils.logDebug(TAG, "ifClickCanExecute return onClick");
                    return;
                }
        }
        // check playlist
        try {
            // For every view except the back button, a connected service whose isShuffle() is
            // false ends the click here, before the list load and before the button switch below.
            // With no service, the click goes on.
            if (view.getId() != R.id.img_top_back) {
                if (playService != null) {
                    if (!playService.isShuffle()) {
                        return;
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Reads the song list on the io scheduler and handles the result on the main thread. This
        // runs for every click that gets this far, even for views the result switch then ignores.
        Observable.just(1).map(new Function<Integer, List<SongInfo>>() {
            @Override
            public List<SongInfo> apply(Integer integer) throws Exception {
                List<SongInfo> songInfoList = SongRepository.getVolumeOneSongs();
                return songInfoList;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<SongInfo>>() {
                    @Override
                    public void onSubscribe(Disposable rxDisposable) {
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(List<SongInfo> songInfoList) {
                        LogUtils.logDebug(TAG, "songInfoList size:" + songInfoList.size());
                        if (songInfoList.size() == 0) {
                            return;
                        }
                        // An empty list ends the click. Previous controls call playNextSong(false)
                        // directly, while the next controls and the repeat button fall through to
                        // the shared check and playNextSong(true).
                        switch (view.getId()) {
                            case R.id.button_repeat_song:
                                break;

                            case R.id.lv_play_left:
                            case R.id.img_top_prev:
                                if (!serverCanOperate()) {
                                    LogUtils.logDebug(TAG, "!serverCanOperate return lv_play_left");
                                    return;
                                }
                                playNextSong(false);
                                return;

                            case R.id.lv_play_right:
                            case R.id.img_top_next:
                                if (!serverCanOperate()) {
                                    LogUtils.logDebug(TAG, "!serverCanOperate return lv_play_right");
                                    return;
                                }
                                break;

                            default:
                                return;
                        }
                        // Shared check for the next controls and the repeat button: the service
                        // must have a non-empty playlist.
                        if (!serverCanOperate()) {
                            LogUtils.logDebug(TAG, "!serverCanOperate return img_top_playing");
                            return;
                        }
                        playNextSong(true);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // Runs as soon as subscribe() returns, before the song list has loaded, so back and
        // add-song react at once.
        switch (view.getId()) {
            case R.id.img_top_back:
                lastBackPressTime = -1;
                if (!playViewController.isHeaderInTransition()) {
                    PartyStatistics.getInstance().postClickBackEvent();
                    showCloseDialog();
                }
                break;
            case R.id.button_add_song_sheet:
                playViewController.openMusicAdd();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing unless layout direction, font scale, default locale or night mode changed.
     * Otherwise it refreshes the service, re-applies the layout direction to the main containers
     * and list, resets text sizes, rebuilds the list's layout manager and re-creates any open
     * close or choose-song dialog with the new resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtils.logDebug(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // Pushes newConfig into the resources first, so the reads just below see the new
        // direction, font scale and night mode.
        getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
        boolean isRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        float currentFontScale = getResources().getConfiguration().fontScale;
        boolean isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        // Compares against Locale.getDefault(), while onCreate stores the configuration locale, so
        // the first change after start is decided by the default locale.
        if (this.isRtl == isRtl && this.currentFontScale == currentFontScale && Locale.getDefault().equals(this.currentLocale) && this.isDarkMode == isDarkMode) {
            return;
        }

        currentLocale = Locale.getDefault();
        this.isRtl = isRtl;
        this.currentFontScale = currentFontScale;
        this.isDarkMode = isDarkMode;

        if (playService != null) {
            try {
                playService.refresh();
            } catch (Exception e) {
                LogUtils.logError(TAG, "onConfigurationChanged deviceRefreshNotificationDirection err:" + e.getMessage());

                e.printStackTrace();
            }
        }
        // The choose-song layout takes its direction from newConfig; the other views are set
        // explicitly below.
        chooseSongLayout.setLayoutDirection(newConfig.getLayoutDirection());
        if (isRtl) {
            if (songList != null) {
                songList.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        } else {
            if (songList != null) {
                songList.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }
        if (isRtl) {
            findViewById(R.id.ll_main).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            findViewById(R.id.ll_time_bar).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            findViewById(R.id.llt_list_bottom_bar).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            if (playViewController.inflatedPanel != null) {
                playViewController.inflatedPanel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            LogUtils.logDebug(TAG, "isRtl true");
            prevButton.setImageDrawable(getDrawable(R.drawable.skip_previous));
            nextButton.setImageDrawable(getDrawable(R.drawable.skip_next));
            modeButton.setImageResource(R.drawable.shuffle);
        } else {
            findViewById(R.id.ll_main).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            findViewById(R.id.ll_time_bar).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            findViewById(R.id.llt_list_bottom_bar).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            if (playViewController.inflatedPanel != null) {
                playViewController.inflatedPanel.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
            LogUtils.logDebug(TAG, "isRtl false");
            prevButton.setImageDrawable(getDrawable(R.drawable.skip_previous));
            nextButton.setImageDrawable(getDrawable(R.drawable.skip_next));
            modeButton.setImageResource(R.drawable.shuffle);
        }
        // Text sizes are written back as fixed sp values, and the hint texts get the new locale
        // before they are set again.
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        subHintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hintText.setTextLocale(currentLocale);
        subHintText.setTextLocale(currentLocale);
        // While the card is not flipped, the first hint string is loaded again from resources;
        // otherwise the current text is set again so it is laid out with the new locale and size.
        if (playViewController != null && playViewController.cardFlipped == false) {
            hintText.setText(R.string.lv_text_server_panel1);
        } else {
            hintText.setText(hintText.getText());
        }
        subHintText.setText(subHintText.getText());
        // Gives the list a new layout manager. The adapter stays, and the refresh below lets rows
        // pick up the new direction.
        initRecyclerView();
        songAdapter.refreshLayoutDirection();
        // A showing close dialog is dismissed and built again through showCloseDialog. A hidden
        // one is only dropped, so the next showCloseDialog builds it with the new resources.
        if (closeDialog != null) {
            if (closeDialog.isShowing()) {
                closeDialog.dismiss();
                closeDialog = null;
                showCloseDialog();
            } else {
                closeDialog = null;
            }
        }
        // The open request is shown again through a new task. It stays unanswered during the swap,
        // and nothing happens when the dialog is hidden or no request is pending.
        if (localApDialog != null) {
            if (localApDialog.isShowing() && pendingChooseSong != null) {
                localApDialog.dismiss();
                localApDialog = null;
                handleChooseSongOnUi(pendingChooseSong);
            }
        }
        if (quitHintText != null) {
            quitHintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            quitHintText.setText(R.string.server_ready_to_quit_hint2);
        }
    }

    /**
     * Order matters. The permission check may quit before any view exists. createTimeStamp must be
     * set before binding, because onServiceConnected compares with it. initManagers2 must run
     * before initTimeSyncHelper, which binds through playServiceManager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.logDebug(TAG, TAG + " onCreate");
        LogUtils.logDebug(lifeTag, "onCreate");
        super.onCreate(savedInstanceState);
        // On API 23 and above, missing permissions quit before setContentView, so no view field is
        // set when that quit runs.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!PermissionList.checkPermissions()) {
                LogUtils.logDebug(TAG, "finish onCreate !PermissionUtil.checkPermission");
                quitToChooseServer();
                return;
            }
        }

        DeviceRoleUtils.setServerRoleTag(getApplicationContext());
        // Taken before binding; onServiceConnected uses it to decide whether the service counts as
        // new.
        createTimeStamp = SystemClock.elapsedRealtime();
        playServiceCreateReceiver.registerAction(this, "actionPlayServiceCreate");

        StatusBarUtils.setStatusBarTransparent(this);
        setContentView(R.layout.activity_party_server_time);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        new PreferenceHelper(this);
        initPlayTimer();
        initPlayViews(); // all the views here,setting all listeners
        initManagers2();

        LogUtils.logDebug(TAG, "PlayServiceTag onCreate notifyPlayServiceIfStopPreClientLogic");
        // activityStartTime is taken just before the first start intent, which carries it, and
        // onServiceConnected later sends the same value through seekTo.
        activityStartTime = SystemClock.elapsedRealtime();
        notifyPlayServiceIfStopClient();

        activityCreateTime = SystemClock.elapsedRealtime();
        // Starts the binding; the result arrives later in onServiceConnected.
        initTimeSyncHelper();
        if (playViewController != null) {
            playViewController.setActivityDestroyed(false);
        }
        // These snapshots are the baseline for onConfigurationChanged's no-change check.
        isRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        applyWindowStyle(this);
        currentFontScale = getResources().getConfiguration().fontScale;
        currentLocale = getResources().getConfiguration().locale;
        isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        currMusicPlayCompleteReceiver.registerAction(this, "action_curr_music_play_completely");
        // As a lifecycle observer, chooseSongUtils receives this activity's lifecycle events.
        chooseSongUtils = new ChooseSongUtils();
        getLifecycle().addObserver(chooseSongUtils);
        registerHeadsetReceiver();
        // Registered against this class; onDestroy unregisters with the same class key before
        // anything else.
        SongRepository.registerObserver(PartyServerNoNewNewServiceActivity.class, this);
    }

    /**
     * Clears translucent navigation, lets the window draw the system bar backgrounds and paints
     * the navigation bar with the primary dark color.
     */
    public void applyWindowStyle(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(activity.getResources().getColor(R.color.ic_colorPrimaryDark));
        setSystemUiFlagBit(activity, true);
    }

    /**
     * The quitting check keeps the teardown from running again after exitParty or
     * quitToChooseServer already did it. The steps after it run on every destroy: pool shutdown,
     * handler cleanup, bitmap cleanup, the allow-kill broadcast and a final findSongIndex call
     * with this device's uuid.
     */
    @Override
    protected void onDestroy() {
        LogUtils.logDebug(lifeTag, "onDestroy");
        LogUtils.logDebug(TAG, TAG + " onDestroy");

        SongRepository.unregisterObserver(PartyServerNoNewNewServiceActivity.class);
        if (quitting == false) {
            quitting = true;
            stopMusicProgressTask();
            stopPlayTimer();
            unregisterAllReceivers();
            unregisterServiceListener();
        }
        // shutdownNow interrupts running pool tasks and drops queued ones; setting the field to
        // null marks the pool as gone.
        if (threadPool != null) {
            Log.d(TAG, "shutdownNow");
            threadPool.shutdownNow();
            threadPool = null;
        }
        if (playViewController != null) {
            playViewController.setActivityDestroyed(true);
            playViewController.clearAnimatorListeners();
        }

        // Drops any pending ap-status poll so it cannot quit a destroyed activity.
        if (apStatusHandler != null) {
            apStatusHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        recycleBitmaps();

        if (playViewController != null) {
            playViewController.onHide();
            playViewController.onShow();
        }
        if (closeDialog != null && closeDialog.isShowing()) {
            closeDialog.dismiss();
            closeDialog = null;
        }
        MyApp.getInstance().runGc();
        // Sends state 0 on the state_change broadcast.
        sendAllowKillBroadcast(true);
        try {
            if (playService != null) {
                String deviceUuid = DeviceRoleUtils.getDeviceUuid(getApplicationContext());
                playService.findSongIndex(deviceUuid, 0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the progress task and animations while the screen is hidden; onResume restarts them.
     * When getPlaybackLength() is 13 or 14 and the service holds no songs, the allow-kill
     * broadcast is sent as well.
     */
    @Override
    protected void onPause() {
        LogUtils.logDebug(lifeTag, "onPause");
        super.onPause();
        LogUtils.logDebug(TAG, "anim play:onPause:mAllowPlayAnim = false");
        allowPlayAnim = false;
        if (musicProgressTask != null) {
            LogUtils.logDebug(TAG, "anim play:onPause: musicProgressTask.stop()");
            musicProgressTask.stop();
        }

        if (playViewController != null) {
            LogUtils.logDebug(TAG, "anim play:onPause: mPlayViewController.pauseAnim()");
            playViewController.pauseAnimations();
        }
        try {
            if (playService != null) {
                LogUtils.logDebug(TAG, "onPause allowKill: status = " + playService.getPlaybackLength() + "count" + playService.getSongCount());
                if (playService.getPlaybackLength() == 13 || playService.getPlaybackLength() == 14) {
                    if (playService.getSongCount() <= 0) {
                        sendAllowKillBroadcast(true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        LogUtils.logDebug(lifeTag, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtils.logDebug(lifeTag, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reacquires the wake lock and undoes onPause. The animations resume only while isPlaying, and
     * a song change that arrived in the background is drawn now through updateViewOnSongChanged.
     */
    @Override
    protected void onResume() {
        LogUtils.logDebug(lifeTag, "onResume");
        super.onResume();

        if (wakeLockHelper != null) {
            wakeLockHelper.acquireWakeLock();
        }
        LogUtils.logDebug(TAG, "anim play:onResume:mAllowPlayAnim = true");
        allowPlayAnim = true;
        if (musicProgressTask != null) {
            LogUtils.logDebug(TAG, "anim play:musicProgressTask.start() ");
            musicProgressTask.start();
        }
        LogUtils.logDebug(TAG, "anim play:isPlaying = " + isPlaying);
        if (playViewController != null && isPlaying) {
            LogUtils.logDebug(TAG, "anim play:mPlayViewController.playOpenAnim() ");
            playViewController.resumeAnimations();
        }
        if (playViewController != null) {
            playViewController.applyDtsState();
        }
        if (needOpenAnim) {
            updateViewOnSongChanged();
            needOpenAnim = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtils.logDebug(lifeTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        LogUtils.logDebug(lifeTag, "onStart");
        super.onStart();
    }

    /**
     * Visible falling emojis are cleared once the screen stops.
     */
    @Override
    protected void onStop() {
        LogUtils.logDebug(lifeTag, "onStop");
        super.onStop();
        if (fallingView != null) {
            if (fallingView.getVisibility() == View.VISIBLE) {
                fallingView.clearEmojis();
            }
        }
    }

    /**
     * Once isVisibleAndFocused() holds, the queue may hand over its next client request; this
     * pairs with the listener's isReady check, which uses the same test.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isVisibleAndFocused()) {
            if (chooseSongUtils != null) {
                chooseSongUtils.dispatchNext();
            }
        }
    }

    /**
     * Only the progress seek bar is enabled or disabled. The change is posted to the UI thread, so
     * callers on pool or worker threads may use it.
     */
    private void setSongTableEnabled(boolean enabled) {
        runOnUiThread(() -> progressSeekBar.setEnabled(enabled));
    }

    /**
     * Sends the filled-in request, with its agree flag and reject code, through chooseSong. With
     * no service the reply is dropped after a log line.
     */
    private void replyClientChooseSong(ChooseSongInfo chooseSongInfo) {
        Log.d("ChooseSongTag", "ServerActivity replyClientChooseSong");
        if (playService != null) {
            try {
                Log.d("ChooseSongTag", "ServerActivity replyClientChooseSong. execute mControl.serverReplyClientChooseSong");
                playService.chooseSong(chooseSongInfo);
            } catch (Exception e) {
                Log.d("ChooseSongTag", "ServerActivity replyClientChooseSong. execute mControl.serverReplyClientChooseSong. err:" + e.getMessage());

                e.printStackTrace();
            }
        } else {
            Log.d("ChooseSongTag", "ServerActivity replyClientChooseSong return for mControl is null");
        }
    }

    /**
     * A full queue is rejected at once with reject code 0. Otherwise the request is queued, with
     * the flag true only while isVisibleAndFocused(). The listener is installed first, so the
     * queue can dispatch what it holds.
     */
    private void handleChooseSongRequest(ChooseSongInfo chooseSongInfo) {
        initChooseSongListener();

        if (chooseSongUtils.isFull()) {
            chooseSongInfo.setAgree(false);
            chooseSongInfo.setRejectCode(0);
            replyClientChooseSong(chooseSongInfo);
        } else {
            boolean enqueue;
            if (isVisibleAndFocused()) {
                enqueue = chooseSongUtils.enqueue(chooseSongInfo, true);
            } else {
                enqueue = chooseSongUtils.enqueue(chooseSongInfo, false);
            }
            Log.d("ChooseSongTag", "tryAddChooseSongRequest result:" + enqueue);
        }
    }

    /**
     * Restarts playback from a list position after the current song went away. Playing marks are
     * cleared and the service paused. A pending next mark wins and is cleared; otherwise index is
     * used when it is in range, else row 0. An empty list clears the service queue instead.
     */
    private void playFromIndex(int index) {
        // Captured before pause(), so a stop callback that clears isPlaying during the pause
        // cannot change the choice between playSong and selectSpecificSong below.
        boolean clonePlayingStatus = isPlaying;
        songAdapter.playingPath = null;
        pendingPath = null;
        currentDataSource = null;

        if (playService != null) {
            try {
                playService.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (playService != null) {
            if (CollectionUtils.isNotEmpty(songInfoList)) {
                // Taking the next mark also clears it on both the adapter and the field and calls
                // release(), and that path is played.
                String nextPath = songAdapter.selectedNextPath;
                if (nextPath != null) {
                    songAdapter.selectedNextPath = null;
                    nextMusicPath = null;
                    try {
                        playService.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Example with three rows: index 2 plays row 2, while index 5 or -1 falls back
                    // to row 0.
                    nextPath = songInfoList.get(0).getData();
                    if (songInfoList.size() > index && index != -1) {
                        nextPath = songInfoList.get(index).getData();
                    }
                }
                try {
                    // When it was playing, playSong starts the path. Otherwise selectSpecificSong
                    // only selects it, resolving a missing file first.
                    if (clonePlayingStatus) {
                        playService.playSong(new Song(nextPath), true);
                    } else {
                        selectSpecificSong(nextPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    playService.clearQueue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wired to the adapter's share listener. The row is removed from songInfoList on the UI
     * thread, then deleted from the repository on the pool. The service then gets the new list
     * with position - 1: deleting row 3 sends 2, and row 0 sends -1. If the removed song was
     * current, playback moves to the same index, which now holds the following song.
     */
    private void deleteSongAtPosition(int position) {
        // Runs on the UI thread through the adapter callback, so the row disappears before any
        // pool work starts.
        final SongInfo deletedSong = songInfoList.remove(position);
        songAdapter.notifyItemRemoved(position);
        // The pool thread gets a copy, so later UI-thread changes to songInfoList do not affect
        // the list sent to the service.
        final List<SongInfo> remainingSongs = new ArrayList<>(songInfoList);
        threadPool.execute(new Runnable() {

            @Override
            public void run() {
                PartyStatistics.getInstance().postClickDeleteMusicEvent();
                String currentData = deletedSong.getData();

                SongRepository.deleteSong(deletedSong);

                // If the removed song carried the next mark, the mark is cleared and release() is
                // called.
                if (StringUtils.isEqual(songAdapter.selectedNextPath, currentData)) {
                    clearCurrentSong();
                }
                if (playService != null) {
                    try {
                        List<Song> playList = dbManager.toSortedSongs(PartyServerNoNewNewServiceActivity.this, remainingSongs);
                        playService.pickSong(playList, position - 1, -10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The current song being the deleted one, or missing from the repository, restarts
                // from the same position, which now holds the following row. For example, deleting
                // row 3 while it plays calls playFromIndex(3).
                if (StringUtils.isEqual(currentData, currentDataSource)) {
                    playFromIndex(position);
                } else {
                    SongInfo currentSong = SongRepository.findSongByPath(currentDataSource);
                    if (currentSong == null) {
                        Log.i(TAG, "doItemDelete, querySongByPath currentDataSource is not in song list");
                        playFromIndex(position);
                    }
                }
                // The list-changed refresh shows the completion toast, and the empty state is
                // re-evaluated afterwards.
                notifyListChanged(true);
                refreshSongListView();
            }
        });
    }

    /**
     * Only access types 1 and 2 post a statistics event; other values post nothing.
     */
    private void notifyAccessType(int accessType) {
        if (accessType == 2) {
            PartyStatistics.getInstance().postVirtualCreatePartySuccessEvent("hotspot");
        } else if (accessType == 1) {
            PartyStatistics.getInstance().postVirtualCreatePartySuccessEvent("wifi");
        }
    }

    /**
     * A single-song list always gives 0. With isRepeatEnabled() the next index is random;
     * otherwise it steps forward and wraps. With four songs, 1 gives 2 and 3 gives 0. The final
     * clamp turns any result below -1 into -1.
     */
    private int getNextIndex(int index) {
        if (songInfoList.size() == 1) {
            index = 0;
        } else {
            if (playViewController.isRepeatEnabled()) {
                index = new Random().nextInt(songInfoList.size());
            } else {
                if (index != songInfoList.size() - 1) {
                    index = index + 1;
                } else {
                    index = 0;
                }
            }
        }
        return index >= -1 ? index : -1;
    }

    /**
     * Passes this activity as both callback targets of the connection, so binding results reach
     * onServiceConnected and service events reach the ServiceCallback methods.
     */
    private void initTimeSyncHelper() {
        remoteConnection = new RemoteServiceConnection(this, this, this);
        playServiceManager.bindPlayService(remoteConnection);
    }

    /**
     * Clears the next-song mark on the adapter and the field and calls release() on the service.
     * The current song and the playing marks are left alone.
     */
    private void clearCurrentSong() {
        songAdapter.selectedNextPath = null;
        nextMusicPath = null;
        if (playService != null) {
            try {
                playService.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same guard and teardown as quitToChooseServer, but it finishes without opening another
     * screen.
     */
    private void exitParty() {
        if (quitting) {
            return;
        }
        quitting = true;
        executeQuitLogic();
        MyApp.enabledFlag = true;
        finish();
    }

    /**
     * Rebuilds the list only when it has rows; an empty list leaves the list view as it is.
     */
    private void refreshSongListUi() {
        if (songInfoList != null) {
            if (songInfoList.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initRecyclerView();
                    }
                });
            }
        }
    }

    /**
     * Makes sure the transfer directory exists; the quit path calls it too.
     */
    private void initStorageDir() {
        FileUtils.createDirectory(FileUtils.getFileByPath(TransferPaths.getTransferDirPath(getApplicationContext())));
    }

    /**
     * One try block covers all steps, so an exception partway skips the rest, including stopping
     * the service in detachPlayServiceState.
     */
    private void executeQuitLogic() {
        try {
            DeviceRoleUtils.resetRoleTag(getApplicationContext());
            stopPlayTimer();
            unregisterAllReceivers();
            initStorageDir();
            stopMusicProgressTask();
            unregisterServiceListener();
            detachPlayServiceState();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError(TAG, "executeQuitLogic err:" + e.getMessage());
        }
    }

    /**
     * synchronized, so concurrent callers cannot install two listeners. The listener hands each
     * dequeued request to the UI thread and lets the queue dispatch only while
     * isVisibleAndFocused().
     */
    private synchronized void initChooseSongListener() {
        if (rejectChooseSongListener == null) {
            rejectChooseSongListener = new ChooseSongUtils.QueueListener() {
                @Override
                public void accept(Object object) {
                    handleChooseSongOnUi((ChooseSongInfo) object);
                }

                @Override
                public boolean isReady() {
                    return isVisibleAndFocused();
                }
            };
            chooseSongUtils.setListener(rejectChooseSongListener);
        }
    }

    /**
     * Must run before initTimeSyncHelper, which needs playServiceManager.
     */
    private void initManagers2() {
        currMusicRepeatReceiver.registerAction(this, "action_curr_music_repeat_play");
        dbManager = MediaManager.getInstance();
        playServiceManager = new PlayServiceManager(this);
        permissionReceiver.registerAction(this, "com.talriza.wifiplay.ACTION_PERMISSION_RESULT");
    }

    /**
     * Creates but does not start the task; onResume, onSongTransferDone and applySongToUi start
     * it. Every 500 it redraws progress only while getMode() is 3 and the user is not dragging the
     * seek bar, and a RemoteException stops the task.
     */
    private void startMusicProgressTask() {
        musicProgressTask = new RepeatingTask(new RepeatingTask.Action() {
            @Override
            public void execute() {
                try {
                    if (playService != null && playService.getMode() == 3 && !progressSeekBar.isDragging()) {
                        refreshProgress();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    musicProgressTask.stop();
                }
            }
        }, 500);
    }

    /**
     * Created once. onResume acquires the lock and stopPlayTimer releases it.
     */
    private void initPlayTimer() {
        if (wakeLockHelper == null) {
            wakeLockHelper = new WakeLockHelper(this);
        }
    }

    /**
     * The controller is created and its views set up first, because listeners wired here call into
     * it. The rest finds the views and attaches this activity or inline listeners to the controls.
     */
    private void initPlayViews() {
        playViewController = new PlayViewController(this);
        playViewController.setSongListener(this);
        playViewController.initViews();

        playStateIcon = findViewById(R.id.img_top_playing);
        albumBackground = findViewById(R.id.img_album_play);
        leftControlLayout = findViewById(R.id.lv_play_left);
        rightControlLayout = findViewById(R.id.lv_play_right);

        titleText = findViewById(R.id.txt_top_name);
        artistText = findViewById(R.id.txt_top_artist);
        modeButton = findViewById(R.id.button_repeat_song);
        TextView startTimeView = findViewById(R.id.txt_start_time);
        TextView endTimeView = findViewById(R.id.txt_end_time);
        musicProgressBar = findViewById(R.id.progress_bar_music);
        backButton = findViewById(R.id.img_top_back);

        modeButton.setOnClickListener(this);
        leftControlLayout.setOnClickListener(this);
        rightControlLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);

        songList = findViewById(R.id.lv_music_list);
        songList.setItemAnimator(null);// disable item animations
        hintText = findViewById(R.id.txt_party_hint);
        subHintText = findViewById(R.id.txt_party_label);
        scrollToTopButton = findViewById(R.id.img_scroll_to_top);

        // The scroll-to-top button is handled only while the header is collapsed. It shows once
        // row 1 or later is the first visible row and hides at row 0.
        songList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            @SuppressLint("RestrictedApi")
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int firstVisiblePosition = ((CustomLinearLayoutManager) songList.getLayoutManager()).findFirstVisibleItemPosition();
                if (playViewController.getHeaderState() == AppBarOffsetListener.AppBarState.COLLAPSED) {
                    if (firstVisiblePosition >= 1) {
                        scrollToTopButton.setVisibility(View.VISIBLE);
                    } else {
                        scrollToTopButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        scrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("MusicAdapterUpdateTag", "initView. mScrollToTopView. scrollToPosition(0)");
                songList.scrollToPosition(0);
                scrollToTopButton.setVisibility(View.GONE);
            }
        });

        nextButton = findViewById(R.id.img_top_next);
        prevButton = findViewById(R.id.img_top_prev);

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        emptyViewStub = findViewById(R.id.vs_empty_view);
        // After inflate(), visibility set on the stub is forwarded to the inflated empty view,
        // which is how emptyViewStub is shown and hidden later.
        emptyViewStub.inflate();
        quitHintText = findViewById(R.id.txt_control_hint);
        ImageView addSongSheetButton = findViewById(R.id.button_add_song_sheet);
        addSongSheetButton.setOnClickListener(this);
        chooseSongLayout = findViewById(R.id.ll_serverChooseSongLayout);

        durationText = findViewById(R.id.txt_end_time2);
        currentTimeText = findViewById(R.id.txt_start_time2);
        progressSeekBar = findViewById(R.id.vsb_music_progress);

        // Both callbacks map seek bar progress to time as currentDuration times progressFloat
        // divided by the bar's max. With a max of 500 and a duration of 200000, a progress of 125
        // gives 50000. Only release sends the position to the service, and both need a current
        // song path.
        progressSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                if (currentDataSource != null) {
                    long milliseconds = (long) ((currentDuration * progressFloat) / progressSeekBar.getMax());
                    String timedStr = TimeFormatUtils.formatDuration((int) milliseconds);
                    durationText.setText(timedStr);
                    PartyStatistics.getInstance().postVirtualAdjustSongSeekEvent();
                    if (playService != null) {
                        try {
                            LogUtils.logDebug(TAG, "TestServerSeek mControl.serverSeek currentDataSource:" + currentDataSource + ";milliseconds:" + milliseconds);
                            playService.setTrackPosition(currentDataSource, milliseconds);
                        } catch (Exception e) {
                            LogUtils.logError(TAG, "TestServerSeek mControl.serverSeek err:" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                if (currentDataSource != null) {
                    String timedStr = TimeFormatUtils.formatDuration((int) ((currentDuration * progressFloat) / progressSeekBar.getMax()));
                    durationText.setText(timedStr);
                }
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });

        fallingView = findViewById(R.id.falling_view);
    }

    /**
     * Posts to the UI thread. An empty list disables the seek bar, shows the empty view, expands
     * the header and resets the player UI; a non-empty one hides the empty view.
     */
    private void refreshSongListView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (songInfoList != null && songInfoList.size() > 0) {
                    setSongTableEnabled(true);
                    ViewUtils.setGone(emptyViewStub);
                    ViewUtils.setVisible(songList);
                } else {
                    setSongTableEnabled(false);
                    ViewUtils.setVisible(emptyViewStub);
                    ViewUtils.setVisible(songList);
                    playViewController.expandHeader();
                    resetPlayerUi();
                }
            }
        });
    }

    /**
     * Reads the service's current song, shows its title and artist, marks every row with the same
     * path and scrolls it to the top unless the header is collapsed. It returns early when the
     * list is empty, the service has no current song, or no title can be found.
     */
    private void refreshCurrentSongInfo() {
        if (songInfoList != null && songInfoList.size() != 0) {
            if (dbManager != null) {
                SongInfo song = null;
                try {
                    if (playService == null || playService.getCurrentSong() == null) {
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                try {
                    song = dbManager.findSongInfo(this, playService.getCurrentSong());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (song == null || song.getTitle() == null) {
                    return;
                }
                titleText.setText(song.getTitle());
                artistText.setText(song.getArtist());
                playViewController.titleView.setText(song.getTitle());
                playViewController.subtitleView.setText(song.getArtist());
                if (songAdapter == null) {
                    return;
                }
                // The loop does not stop at the first match, so with duplicate paths the last
                // matching row ends up marked.
                for (int i = 0; i < songInfoList.size(); i++) {
                    if (songInfoList.get(i).getData().equals(song.getData())) {
                        songAdapter.setPlayingPosition(i);
                        if (playViewController.getHeaderState() != AppBarOffsetListener.AppBarState.COLLAPSED) {
                            LinearLayoutManager layoutManager = (CustomLinearLayoutManager) songList.getLayoutManager();
                            Log.d("MusicAdapterUpdateTag", "nextMusic. scrollToPositionWithOffset. i:" + i);
                            layoutManager.scrollToPositionWithOffset(i, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the QR bitmap is recycled; the album bitmaps are only dropped by other methods. The
     * controller's background spin is also stopped.
     */
    private void recycleBitmaps() {
        if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
            qrCodeBitmap.recycle();
            qrCodeBitmap = null;
        }
        if (playViewController != null) {
            playViewController.stopBackgroundSpin();
        }
    }

    /**
     * Starts the service with the first song so it can begin the party. It runs on its own thread
     * under syncLock, so it cannot interleave with the other service-start thread or the
     * connection probe.
     */
    private void notifyPlayServiceIfShowFirstSong() {
        if (firstSongNotified) {
            return;
        }
        firstSongNotified = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (syncLock) {
                    SongInfo firstSong = null;
                    if (songInfoList != null && songInfoList.size() > 0) {
                        LogUtils.logDebug(TAG, "PlayServiceTag notifyPlayServiceIfShowFirstSong beanList");
                        firstSong = songInfoList.get(0);

                    } else {
                        LogUtils.logDebug(TAG, "PlayServiceTag notifyPlayServiceIfShowFirstSong getSongInfoList");
                        if (songInfoList != null) {
                            if (songInfoList.size() > 0) {
                                firstSong = (SongInfo) songInfoList.get(0);
                            }
                        }
                    }
                    // The start happens only with a first song and no pending playing path. Once
                    // the service has reported a song, pendingPath is set and this returns without
                    // starting.
                    if (firstSong != null && TextUtils.isEmpty(pendingPath)) {
                        Intent serviceStartIntent = new Intent(PartyServerNoNewNewServiceActivity.this, PlayService.class);
                        serviceStartIntent.putExtra("nameActivityStartServiceTimeStamp", activityStartTime);
                        serviceStartIntent.putExtra("nameStartServiceOnCreate", false);
                        serviceStartIntent.putExtra("nameIsServer", true);

                        String songPath = firstSong.getData();
                        serviceStartIntent.putExtra("nameData", songPath);
                        serviceStartIntent.putExtra("nameTitle", firstSong.getTitle());
                        serviceStartIntent.putExtra("nameArtist", firstSong.getArtist());
                        serviceStartIntent.putExtra("nameAlbumPath", firstSong.getAlbum_path());
                        if (prePlayServiceIsServer != null) {
                            serviceStartIntent.putExtra("namePreIsServer", prePlayServiceIsServer.booleanValue());
                        }
                        LogUtils.logDebug(TAG, "PlayServiceTag notifyPlayServiceIfShowFirstSong startService");
                        startService(serviceStartIntent);

                        // PartyConfig.hotspotActive is set after each start intent and cleared
                        // again in detachPlayServiceState.
                        PartyConfig.hotspotActive = true;
                        return;
                    }
                    LogUtils.logDebug(TAG, "PlayServiceTag notifyPlayServiceIfShowFirstSong return");
                }
            }
        }, "t-s-show-song").start();
    }

    /**
     * Starts the service in its on-create mode with the activity start time, on a thread that
     * holds syncLock, so this start is serialized with the first-song start and the connection
     * probe.
     */
    private void notifyPlayServiceIfStopClient() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (syncLock) {
                    LogUtils.logDebug(TAG, "PlayServiceTag notifyPlayServiceIfStopPreClientLogic startService");
                    Intent serviceStartIntent = new Intent(PartyServerNoNewNewServiceActivity.this, PlayService.class);
                    serviceStartIntent.putExtra("nameActivityStartServiceTimeStamp", activityStartTime);
                    serviceStartIntent.putExtra("nameStartServiceOnCreate", true);
                    serviceStartIntent.putExtra("nameIsServer", true);
                    startService(serviceStartIntent);
                    PartyConfig.hotspotActive = true;
                }
            }
        }, "t-s-stop-client").start();
    }

    /**
     * Returns the player area to its no-song state. Bitmaps and the card flip are undone, the
     * progress task is stopped but kept, and all song paths on the activity and adapter are
     * cleared, which also blocks seeks until a new song arrives.
     */
    private void resetPlayerUi() {
        albumBitmapLarge = null;
        albumBitmap = null;
        playViewController.setQrBitmap(null);
        playViewController.setAlbumBitmap(albumBitmapLarge);
        if (playViewController.cardFlipped) {
            playViewController.toggleCardAnimation();
        }
        if (musicProgressTask != null) {
            try {
                musicProgressTask.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentSong = null;

        currentDuration = 0;
        progressSeekBar.setProgress(0);
        progressSeekBar.setSecondaryProgress(0);
        pendingPath = null;
        nextMusicPath = null;
        if (songAdapter != null) {
            songAdapter.playingPath = null;
            songAdapter.selectedNextPath = null;
        }
        currentDataSource = null;
        currentTimeText.setText("00:00");
        durationText.setText("00:00");
        if (playViewController != null) {
            playViewController.onProgress(0);
        }
    }

    /**
     * Registered only for access type 1. Wi-Fi turning off shows a toast and quits; turning it on
     * is ignored.
     */
    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = new NetWorkChangedReceiver();
            networkReceiver.startMonitoring(this, new NetWorkChangedReceiver.NetWorkListener() {
                @Override
                public void onWifiStateChanged(boolean z) {
                    if (!z) {
                        ToastUtils.showToast(R.string.play_service_click_wifi_off);
                        LogUtils.logDebug(TAG, "finish mNetWorkChangedReceiver !enable");
                        quitToChooseServer();
                    }
                }
            });
        }
    }

    /**
     * Tracks hotspot changes. Access type 2 records state, first-open and close; access type 1
     * quits when the hotspot comes up. The receiver is created once, so repeated calls from
     * handleAccessType do not register twice.
     */
    private void registerHotspotReceiver() {
        if (hotspotReceiver == null) {
            hotspotReceiver = new HotspotStatusChangedReceiver();
            hotspotReceiver.startMonitoring(this, new HotspotStatusChangedReceiver.HotspotStateListener() {
                @Override
                public void onApStateChanged(int status) {
                    Log.d(TAG, "apStatus:" + status);
                    if (2 == accessType) {
                        apStatus = status;
                    }
                }

                @Override
                public void onApDisabling() {
                    // Only a hotspot that was opened under access type 2 is marked as having been
                    // open.
                    if (2 == accessType && apWasOpened) {
                        hotspotWasOpened = true;
                    }
                }

                @Override
                public void onApDisabled() {
                    // The first disable after that mark starts the poll that quits once apStatus
                    // reads 11 or 13; apReconnectPending keeps later disables from starting
                    // another poll.
                    if (hotspotWasOpened && !apReconnectPending) {
                        apReconnectPending = true;
                        apStatusHandler.sendEmptyMessageDelayed(0, apStableDelayMs);
                    }

                    // Under access type 2 with the hotspot already opened, the service gets
                    // prepare(), the back timer resets and any open close dialog is dismissed.
                    if (2 == accessType && apWasOpened) {
                        LogUtils.logDebug(TAG, "Ap was closed!");
                        if (playService != null) {
                            try {
                                playService.prepare();
                            } catch (RemoteException e) {
                                LogUtils.logError(TAG, "mControl.hotSpotWasClosed err:" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                        lastBackPressTime = -1;
                        if (closeDialog != null && closeDialog.isShowing()) {
                            closeDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onApEnabling() {

                }

                @Override
                public void onApEnabled() {
                    // With access type 1 a hotspot coming up ends the party. With type 2, the
                    // first enable calls clearHistory() and later enables only keep apWasOpened
                    // set.
                    if (1 == accessType) {
                        ToastUtils.showToast(R.string.hotspot_dialog_content);
                        quitToChooseServer();
                    } else if (2 == accessType) {
                        if (!apWasOpened) {
                            LogUtils.logDebug(TAG, "Ap was opened!");
                            if (playService != null) {
                                try {
                                    playService.clearHistory();
                                } catch (RemoteException e) {
                                    LogUtils.logError(TAG, "mControl.hotSpotWasOpened err:" + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }
                        apWasOpened = true;
                    }
                }

                @Override
                public void onApFailed() {

                }
            });
        }
    }

    private void stopPlayTimer() {
        if (wakeLockHelper != null) {
            wakeLockHelper.releaseWakeLock();
        }
    }

    /**
     * True only with a connected service whose playlist has at least one song. A null list or a
     * RemoteException gives false.
     */
    private boolean serverCanOperate() {
        try {
            if (playService == null) return false;
            List<Song> songs = playService.getPlaylist();
            if (songs != null && songs.size() > 0) {
                return true;
            }
        } catch (RemoteException e) {
        }
        return false;
    }

    /**
     * Shows nothing itself: it quits with the flag that asks ChooseServerOrClientActivity to show
     * the ap-closed dialog.
     */
    private void showApWasClosedDialog() {
        LogUtils.logDebug(TAG, "showApWasClosedDialogInChoosePage");
        LogUtils.logDebug(TAG, "finish showApWasClosedDialogInChoosePage");
        quitToChooseServer(true);
    }

    /**
     * Sends the whole list with the adapter's playing index, which is -1 while there is no
     * adapter. It runs on the caller's thread and makes a remote call.
     */
    private void refreshPlayList() {
        if (playService != null) {
            int currentPos = -1;
            try {
                if (songAdapter != null) {
                    currentPos = songAdapter.findPlayingIndex();
                    LogUtils.logDebug(TAG, "refreshPageList currentPos:" + currentPos);
                }
                if (songInfoList != null) {
                    playService.pickSong(dbManager.toSortedSongs(this, songInfoList), currentPos, -10);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logError(TAG, "refreshPageList setPlayList err:" + e.getMessage());
            }
        }
    }

    /**
     * Writes currentDuration into currentTimeText on the UI thread; seeks write the chosen
     * position into durationText.
     */
    private void refreshCurrentTimeText() {
        final String text = TimeFormatUtils.formatDuration((int) currentDuration);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentTimeText.setText(text);
            }
        });
    }

    /**
     * Built once and reused. The negative button quits after prepare() and a 200 pause on the UI
     * thread, and the positive button only closes the dialog. onConfigurationChanged drops the
     * instance, so the next call rebuilds it.
     */
    private void showCloseDialog() {
        if (closeDialog == null) {
            OsAlertDialog.Builder builder = new OsAlertDialog.Builder(this);
            builder.setMessage(R.string.server_ready_to_quit_hint);
            builder.setTitle(R.string.server_close_play1);
            builder.setNegativeButton(R.string.button_quit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (playService != null) {
                        try {
                            playService.prepare();
                        } catch (RemoteException e) {
                            LogUtils.logError(TAG, "mControl.serverStopParty err:" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    LogUtils.logDebug(TAG, "finish showServerClosePartyDialog ok");
                    PartyStatistics.getInstance().postClickBackConfirmEvent();
                    quitToChooseServer();
                }
            });
            builder.setPositiveButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            closeDialog = builder.create();
        }
        closeDialog.show();
    }

    /**
     * The field and the adapter mark are cleared on the calling thread, and only the redraw is
     * posted. With no adapter, only the field is cleared.
     */
    final void stopShowingNextMusicIcon() {
        LogUtils.logDebug(TAG, "currMusicRepeatPlayReceiver stopShowingNextMusicIcon");
        nextMusicPath = null;
        if (songAdapter == null) {
            return;
        }
        songAdapter.selectedNextPath = null;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                songAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Stops the task and sets the field to null, so onResume and the song callbacks no longer
     * restart it; only a new connection creates a new task.
     */
    private void stopMusicProgressTask() {
        if (musicProgressTask != null) {
            try {
                musicProgressTask.stop();
                musicProgressTask = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Unbinds only when both the manager and the connection exist, then drops the manager so the
     * unbind happens once.
     */
    private void unregisterServiceListener() {
        if (playServiceManager != null) {
            if (remoteConnection != null) {
                playServiceManager.unbindPlayService(remoteConnection);
                playServiceManager = null;
            }
        }
    }

    /**
     * Unregisters the six field receivers plus the network and hotspot monitors, which are then
     * set to null so they can be registered again.
     */
    private void unregisterAllReceivers() {
        currMusicRepeatReceiver.unregister(this);
        playServiceCreateReceiver.unregister(this);
        localApFailedReceiver.unregister(this);
        unregisterNetworkReceiver();
        unregisterHotspotReceiver();
        permissionReceiver.unregister(this);
        currMusicPlayCompleteReceiver.unregister(this);
        unregisterHeadsetReceiver();
    }

    /**
     * Runs on the UI thread. While getMode() is 3 it shows the pause icon and reverse spin and
     * builds album bitmaps on a new thread before applying them on the UI thread; otherwise it
     * shows the play icon. A null playService throws inside the try, which skips that part but
     * still sets the texts below.
     */
    private void updateViewOnSongChanged() {
        LogUtils.logDebug(TAG, "updateViewOnSongChanged,mCurrenSongOnSongChange = " + currentSong);
        if (currentSong == null) {
            LogUtils.logDebug("AlbumTag", "1.1 return");
            return;
        }
        try {
            if (playService.getMode() == 3) {
                LogUtils.logDebug("AlbumTag", "1.2 execute");
                playStateIcon.setImageResource(R.drawable.pause_play);
                albumBackground.setBackgroundResource(R.drawable.rotate_reverse);

                // The old bitmaps are only released as references, not recycled, before new ones
                // are built.
                if (albumBitmapLarge != null && !albumBitmapLarge.isRecycled()) {
                    albumBitmapLarge = null;
                }
                if (albumBitmap != null && !albumBitmap.isRecycled()) {
                    albumBitmap = null;
                }
                LogUtils.logDebug("AlbumTag", "1.3 execute");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            albumBitmapLarge = BitmapUtils.createSpecificSizeRoundBitmap(currentSong.getData(), PartyServerNoNewNewServiceActivity.this, 135.0f);
                            albumBitmap = BitmapUtils.createSpecificSizeRoundBitmap(currentSong.getData(), PartyServerNoNewNewServiceActivity.this, 40.0f);
                        } catch (Exception e) {
                            LogUtils.logError(TAG, "updateViewOnSongChanged createBitmap err:" + e.getMessage());
                            albumBitmapLarge = null;
                            albumBitmap = null;
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (albumBitmap != null) {
                                        playViewController.setQrBitmap(albumBitmap);
                                        LogUtils.logDebug("AlbumTag", "1.4 execute");
                                    } else {
                                        playViewController.setQrBitmap(null);
                                    }
                                    if (playViewController != null) {
                                        playViewController.setAlbumBitmap(albumBitmapLarge);
                                        LogUtils.logDebug("AlbumTag", "1.5 execute");
                                        // The card is flipped to its album side only when it is
                                        // not already flipped, so repeated song changes do not
                                        // flip it back.
                                        if (playViewController.cardFlipped == false) {
                                            playViewController.toggleCardAnimation();
                                        }
                                        playViewController.showBubble();
                                        if (allowPlayAnim) {
                                            LogUtils.logDebug(TAG, "anim play:songChanged mPlayViewController.playOpenAnim() ");
                                            playViewController.resumeAnimations();
                                        }
                                    }
                                } catch (Exception e) {
                                    LogUtils.logError(TAG, "updateViewOnSongChanged useBitmap 1 err:" + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).start();
            } else {
                LogUtils.logDebug("AlbumTag", "1.2 else");
                playStateIcon.setImageResource(R.drawable.play);
                albumBackground.setBackgroundResource(R.drawable.rotate);
            }
        } catch (Exception e) {
            LogUtils.logDebug("AlbumTag", "1.1 err :" + e.getMessage());
            e.printStackTrace();
        }

        // Title, artist and list highlight run whether the icon block finished or threw.
        titleText.setText(currentSong.getTitle());
        artistText.setText(currentSong.getArtist());
        playViewController.titleView.setText(currentSong.getTitle());
        playViewController.subtitleView.setText(currentSong.getArtist());
        playViewController.subtitleView.setVisibility(View.VISIBLE);
        playViewController.showDtsIfVisible();
        try {
            refreshSongListUI(currentSong.getData());
        } catch (Exception e) {
            LogUtils.logError(TAG, "updateViewOnSongChanged refreshSongListUI err:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void unregisterHotspotReceiver() {
        if (hotspotReceiver != null) {
            hotspotReceiver.unregister(this);
            hotspotReceiver = null;
        }
    }

    /**
     * Rebuilds the join QR code on the pool and gives the round preview and the connection labels
     * to the controller on the UI thread; inflateOnce there adds the panel only on its first call.
     */
    private void createQrCodeAsync() {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // This wait is skipped when serverPorts already came from getSourceUrl().
                // Otherwise this pool thread polls every 50 ms until onVolumeChanged,
                // onPlaybackModeChanged, onPlaybackStateChanged, onSeek and onProgressSeek have
                // all set their flags. If one never arrives, the thread keeps polling and holds
                // its pool thread.
                if (serverPorts == null) {
                    // wait until all five server sockets have reported their ports
                    while (!(socketReady && fileTransferReady && instantMsgReady && timeSyncReady && serverOpened)) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The order is exception, file transfer, instant message, time sync and
                    // heartbeat; ports 41000 to 41004 give "41000:41001:41002:41003:41004".
                    serverPorts = PartyConfig.exceptionPort + ":" + PartyConfig.fileTransferPort + ":" + PartyConfig.instantMsgPort
                            + ":" + PartyConfig.timeSyncPort + ":" + PartyConfig.heartBeatPort;
                }
                // begin create
                if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
                    qrCodeBitmap = null;
                }
                LogUtils.logDebug(TAG, "createQrCode SSID:" + wifiSsid + ";serverIp:" + serverIp + ";serverPorts:" + serverPorts);
                // With a known server IP the code includes it; otherwise the variant without an IP
                // is used. isWifiMode goes into both.
                if (serverIp != null) { // wifi mode
                    qrCodeBitmap = BitmapUtils.createQrCodeBitmap(wifiSsid, preSharedKey, serverIp, serverPorts, isWifiMode);
                } else {
                    qrCodeBitmap = BitmapUtils.createQrCodeBitmapNoServerIp(wifiSsid, preSharedKey, serverPorts, isWifiMode);
                }
                if (qrPreviewBitmap != null && !qrPreviewBitmap.isRecycled()) {
                    qrPreviewBitmap = null;
                }
                qrPreviewBitmap = BitmapUtils.toRoundBitmap(qrCodeBitmap);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            playViewController.setCoverBitmap(qrPreviewBitmap);
                            playViewController.setConnectionState(accessType);
                            playViewController.setWifiSsid(wifiSsid);
                            playViewController.updateWifiLabel();
                            playViewController.inflateOnce();
                        } catch (Exception e) {
                            LogUtils.logError(TAG, "waitAndCreateQrCode2 useBitmap 1 err:" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops the play service and clears the hotspot flag that the start threads set.
     */
    private void detachPlayServiceState() {
        PlayServiceManager.stopPlayService(this);
        PartyConfig.hotspotActive = false;
    }

    /**
     * Every call installs a new layout manager. The adapter and its listeners are created only
     * once; later calls point the adapter at the current songInfoList, which matters after
     * onSongsLoaded replaced the list object. Pending playing and next paths are then copied onto
     * the adapter before it is attached.
     */
    private void initRecyclerView() {
        try {
            songList.setLayoutManager(new CustomLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            songList.setItemAnimator(null); //remove animation
            Log.d(TAG, "initRecyclerView mAdapter == null?" + (songAdapter == null) + "beanList = " + songInfoList);
            if (songAdapter == null) {
                songAdapter = new MusicAdapter(this, songInfoList);
                // The share callback removes the row at that position through
                // deleteSongAtPosition.
                songAdapter.setOnShareListener(new MusicAdapter.OnShareListener() {
                    @Override
                    public void onShare(int position) {
                        deleteSongAtPosition(position);
                    }
                });
                // The delete callback opens the sheet editor with request code 1, whose result
                // onActivityResult reports as a batch edit.
                songAdapter.setOnDeleteListener(new MusicAdapter.OnDeleteListener() {
                    @Override
                    public void onDelete() {
                        Intent intent = new Intent(PartyServerNoNewNewServiceActivity.this, MusicSheetEditActivity.class);
                        PartyServerNoNewNewServiceActivity.this.startActivityForResult(intent, 1);
                    }
                });
                // After a received file is inserted, the new list is sent on the calling thread,
                // and the scroll to the new row is posted to the UI thread.
                songAdapter.setOnReceiveInsertListener(new MusicAdapter.OnReceiveInsertListener() {
                    @Override
                    public void onInsert(final int index) {
                        refreshPlayList();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final String targetTitle = songInfoList.get(index).getTitle();
                                Log.d("MusicAdapterUpdateTag", "initRecyclerView. receiveNewFile. scrollToPosition. index:" + index + " ; targetTitle:" + targetTitle);
                                ((CustomLinearLayoutManager) songList.getLayoutManager()).scrollToPositionWithOffset(index, 0);
                            }
                        });
                    }
                });

                // Created once and reused across adapters. The path is stored even without a
                // service, so onServiceConnected can replay it through setLyricsPath.
                if (songAdapterListener == null) {
                    songAdapterListener = new MusicAdapter.OnSongSelectedListener() {
                        @Override
                        public void onSongSelected(String musicPath, int position) {
                            if (playService != null) {
                                try {
                                    playService.setLyricsPath(musicPath);
                                    nextMusicPath = musicPath;
                                } catch (Exception e) {
                                    LogUtils.logError(TAG, "setNextMusicPath err:" + e.getMessage());
                                    e.printStackTrace();
                                }
                            } else {
                                nextMusicPath = musicPath;
                            }
                        }
                    };
                }
                songAdapter.setOnSongSelectedListener(songAdapterListener);
                songAdapter.setOnItemClickListener(this); //song list on item click listener

            } else {
                // Only the list reference changes here; the caller decides whether to notify the
                // adapter.
                songAdapter.songs = songInfoList;
            }

            if (nextMusicPath != null) {
                LogUtils.logDebug(TAG, "PlayServiceTag initRecyclerView 1 execute");
                songAdapter.selectedNextPath = nextMusicPath;
            } else {
                LogUtils.logDebug(TAG, "PlayServiceTag initRecyclerView 1 return");
            }

            if (pendingPath != null) {
                LogUtils.logDebug(TAG, "PlayServiceTag initRecyclerView 2 execute");
                songAdapter.playingPath = pendingPath;
            } else {
                LogUtils.logDebug(TAG, "PlayServiceTag initRecyclerView 2 return");
            }

            LogUtils.logDebug(TAG, "PlayServiceTag initRecyclerView setAdapter");
            songList.setAdapter(songAdapter);

        } catch (Exception e) {
            LogUtils.logError(TAG, "initRecyclerView err:" + e.getMessage());
            e.printStackTrace();
        }
        // While the header is expanded the list is sized to the main area minus the bottom bar.
        // Before the first layout both heights read 0, which gives a height of 0.
        if (playViewController.getHeaderState() == AppBarOffsetListener.AppBarState.EXPANDED && songList.getLayoutManager() != null) {
            int llMainHeight = findViewById(R.id.ll_main).getHeight();
            int bottomBarHeight = findViewById(R.id.llt_list_bottom_bar).getHeight();
            ViewGroup.LayoutParams layoutParams = songList.getLayoutParams();
            layoutParams.height = llMainHeight - bottomBarHeight;
            songList.setLayoutParams(layoutParams);
        }
    }

    /**
     * Runs on the connection probe thread under syncLock when the bound service was already
     * playing for a server. It reads access details, play state, current song and next mark from
     * the service and repeats the UI work the live callbacks would have done. A null current song
     * throws at the path read, and the outer catch ends the recovery there.
     */
    private void gainDataFromServiceAndRecoveryUI() {
        try {
            String status = playService.getLyrics();
            String currentPath = playService.getTitle();
            int serverAccessType = playService.getSeekPosition();
            boolean isMuted = playService.isMuted();
            if (!StringUtils.isEmpty(status)) {
                // The status string splits on ":" into ssid and key. For example "abc:xyz" gives
                // "abc" and "xyz", while "abc" alone gives "abc" and an empty key.
                String[] statusArray = status.split(":");
                String statusArray0 = statusArray[0];
                String statusArray1 = statusArray.length >= 2 ? statusArray[1] : "";
                // A non-empty getTitle() is passed in the ip position, so the QR code includes it;
                // otherwise the variant without an IP is used.
                if (!StringUtils.isEmpty(currentPath)) {
                    LogUtils.logDebug(TAG, "PlayServiceTag gainDataFromServiceAndRecoveryUI 1.1 execute");
                    onFileReceivedDetailed(serverAccessType, statusArray0, statusArray1, currentPath, isMuted);
                } else {
                    LogUtils.logDebug(TAG, "PlayServiceTag gainDataFromServiceAndRecoveryUI 1.2 execute");
                    onFileReceived(serverAccessType, statusArray0, statusArray1, isMuted);

                }
            } else {
                LogUtils.logDebug(TAG, "PlayServiceTag gainDataFromServiceAndRecoveryUI 1 return");
            }
            isPlaying = playService.getMode() == 3;
            Song currentSong = playService.getCurrentSong();
            String currentSongPath = currentSong.path;
            // A playing service goes through applySongToUi as a recovery. A stopped one gets the
            // stopped-state UI, the duration, a progress redraw and album bitmaps built on this
            // thread.
            if (isPlaying) {
                LogUtils.logDebug(TAG, "PlayServiceTag gainDataFromServiceAndRecoveryUI 23.1 songChanged");
                LogUtils.logDebug("AlbumTag", "1.0 execute");
                applySongToUi(currentSong, false);
            } else {
                LogUtils.logDebug(TAG, "PlayServiceTag gainDataFromServiceAndRecoveryUI 23.2 stopPlay");
                LogUtils.logDebug("AlbumTag", "2.0 execute");
                onSongTransfer(currentSong, -1, -1);
                SongInfo song = dbManager.findSongInfo(this, currentSong);
                // Metadata from the file replaces a missing or incomplete database entry, but only
                // when the file still exists.
                if (song == null || StringUtils.isEmpty(song.getTitle()) || StringUtils.isEmpty(song.getArtist())) {
                    if (currentSong != null) {
                        if (currentSong.path != null) {
                            if (new File(currentSong.path).exists()) {
                                song = gainSongInfo(currentSong.path);
                            }
                        }
                    }
                }
                if (song != null) {
                    currentDuration = song.getDuration();
                    LogUtils.logDebug(TAG, "PlayServiceTag gainDataFromServiceAndRecoveryUI 23.2.1 stopPlay refreshProgressLogic currentPlayingDuration:" + currentDuration);
                    refreshProgress(false);
                    refreshCurrentTimeText();
                }
                if (currentSong != null && currentSong.path != null && new File(currentSong.path).exists()) {
                    LogUtils.logDebug("AlbumTag", "2.1");
                    if (albumBitmapLarge != null && !albumBitmapLarge.isRecycled()) {
                        albumBitmapLarge = null;
                    }
                    if (albumBitmap != null && !albumBitmap.isRecycled()) {
                        albumBitmap = null;
                    }
                    albumBitmapLarge = BitmapUtils.createSpecificSizeRoundBitmap(currentSong.path, this, 135.0f);
                    albumBitmap = BitmapUtils.createSpecificSizeRoundBitmap(currentSong.path, this, 40.0f);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.logDebug("AlbumTag", "2.2");
                            try {
                                if (albumBitmap != null) {
                                    playViewController.setQrBitmap(albumBitmap);
                                } else {
                                    playViewController.setQrBitmap(null);
                                }
                                if (albumBitmapLarge != null) {
                                    playViewController.setAlbumBitmap(albumBitmapLarge);
                                } else {
                                    playViewController.setAlbumBitmap(null);
                                }
                            } catch (Exception e) {
                                LogUtils.logError(TAG, "gainDataFromServiceAndRecoveryUI useBitmap 1 err:" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    LogUtils.logDebug("AlbumTag", "2.1 else");
                }
            }
            // getTitle() is read again and stored as the next-song mark, on the adapter when it
            // exists and otherwise in nextMusicPath for initRecyclerView to copy.
            String playingServerPath = playService.getTitle();
            if (songAdapter != null) {
                if (currentSongPath != null) {
                    songAdapter.playingPath = currentSongPath;
                }
                if (playingServerPath != null) {
                    songAdapter.selectedNextPath = playingServerPath;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        songAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                if (currentSongPath != null) {
                    pendingPath = currentSongPath;
                }
                if (playingServerPath != null) {
                    nextMusicPath = playingServerPath;
                }
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, "PlayServiceTag gainDataFromServiceAndRecoveryUI err:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Accepts a click when 300 have passed since the last accepted one; a rejected click does not
     * move the stamp. For example, with a click accepted at 5000, one at 5200 is rejected and one
     * at 5350 is accepted. The playback buttons and list rows share this stamp.
     */
    private boolean isClickAllowed() {
        if (createTimeStampLast < 0) {
            createTimeStampLast = SystemClock.elapsedRealtime();
            return true;
        }
        long self = SystemClock.elapsedRealtime();
        if (self - createTimeStampLast < 300) {
            return false;
        }
        createTimeStampLast = self;
        return true;
    }

    /**
     * -1 means no click has been accepted yet, so the first click always passes.
     */
    private long createTimeStampLast = -1L;

    /**
     * Posts to the UI thread. A showing dialog is dismissed and rebuilt, while a hidden one is
     * reused. The positive button only closes it, and its color is set after show(), because that
     * is when the button exists.
     */
    public void showServerDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String serverUnavailable;
                String ok;
                if (serverDialog != null) {
                    if (serverDialog.isShowing()) {
                        serverDialog.dismiss();
                        serverDialog = null;
                    }
                }
                if (serverDialog == null) {
                    serverDialog = new OsAlertDialog(PartyServerNoNewNewServiceActivity.this);
                    serverDialog.setCancelable(true);
                    serverDialog.setCanceledOnTouchOutside(true);
                    View view = View.inflate(PartyServerNoNewNewServiceActivity.this, R.layout.dialog_common, null);
                    TextView title = (TextView) view.findViewById(R.id.title);
                    TextView content = (TextView) view.findViewById(R.id.message);
                    serverUnavailable = PartyServerNoNewNewServiceActivity.this.getString(R.string.server_unavailable);
                    ok = PartyServerNoNewNewServiceActivity.this.getString(R.string.server_unavailable_info);
                    title.setText(serverUnavailable);
                    content.setText(ok);
                    ((OsAlertDialog) serverDialog).setView(view);
                    ((OsAlertDialog) serverDialog).setButton(-1, PartyServerNoNewNewServiceActivity.this.getString(R.string.button_continue), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            serverDialog.dismiss();
                        }
                    });
                }
                if (serverDialog != null) {
                    serverDialog.show();
                    if (Build.VERSION.SDK_INT >= 23) {
                        ((OsAlertDialog) serverDialog).getButton(-1).setTextColor(getColor(R.color.bg_color_333334));
                    } else {
                        ((OsAlertDialog) serverDialog).getButton(-1).setTextColor(getResources().getColor(R.color.bg_color_333334));
                    }

                }
            }
        });
    }

    /**
     * Created once. Each connect or disconnect passes the headset state straight to setShuffle on
     * the service.
     */
    public void registerHeadsetReceiver() {
        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetChangeReceiver();
            headsetReceiver.startMonitoring(this, new HeadsetChangeReceiver.HeadsetListener() {
                @Override
                public void onHeadsetStateChanged(boolean connected) {
                    try {
                        if (playService != null) {
                            playService.setShuffle(connected);
                        }
                    } catch (RemoteException remoteException) {
                        remoteException.printStackTrace();
                    }

                }
            });
        }
    }

    public void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            networkReceiver.unregister(this);
            networkReceiver = null;
        }
    }

    public void unregisterHeadsetReceiver() {
        if (headsetReceiver != null) {
            headsetReceiver.unregister(this);
            headsetReceiver = null;
        }
    }

    /**
     * A marked next song takes priority and is played through playDialogNextMusic in the requested
     * direction. Without a mark the service skips forward or back, and a null service throws into
     * the catch and only logs.
     */
    private void playNextSong(boolean isNext) {
        String path = null;
        if (songAdapter != null) {
            path = songAdapter.selectedNextPath;
        }
        if (!TextUtils.isEmpty(path)) {
            playDialogNextMusic(isNext);
        } else {
            try {
                if (isNext) {
                    playService.skipNext();
                } else {
                    playService.skipPrevious();
                }
            } catch (Exception e) {
                LogUtils.logError(TAG, "playNextSong err:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the heartbeat port and sets serverOpened, one of the five flags createQrCodeAsync
     * waits for.
     */
    @Override
    public void onProgressSeek(int port) {
        LogUtils.logDebug(TAG, "serverHeartBeatServerSocketCreatedCallback port:" + port);
        serverOpened = true;
        PartyConfig.heartBeatPort = port;
    }

    /**
     * The dialog task holds only a weak reference to this activity and does nothing if the
     * activity is gone or finishing.
     */
    private void handleChooseSongOnUi(final ChooseSongInfo chooseSongInfo) {
        runOnUiThread(new ShowChooseSongDialogTask(this, chooseSongInfo));
    }

    /**
     * Runs on a new thread. songInfoList is cleared and refilled in place on the UI thread rather
     * than replaced, so the adapter keeps the same list object. An empty result sends an empty
     * playlist and clears the queue. Once an ssid is known, the service is started with the first
     * song.
     */
    public void reloadSongList(final boolean selected) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<SongInfo> beanList = SongRepository.getVolumeOneSongs();
                String oriPlayPath = null;
                // Sorted before filtering. With selected true, rows whose files are gone are
                // deleted from the repository on this thread.
                dbManager.sortSongInfos(beanList);
                Log.i(TAG, "DbManager queryAllSongsSelected songs size:" + beanList.size());
                if (selected) {
                    beanList = filterExistingSongs(beanList);
                }

                try {
                    // If the service's getTitle() path is no longer in the reloaded list,
                    // release() is called and the next mark is cleared. The probe SongInfo carries
                    // only the path when contains() checks it.
                    if (playService != null && (oriPlayPath = playService.getTitle()) != null) {
                        SongInfo song = new SongInfo();
                        song.setData(oriPlayPath);
                        if (!beanList.contains(song)) {
                            playService.release();
                            stopShowingNextMusicIcon();
                        }
                    }
                } catch (Exception e) {
                }

                // The UI thread copies the rows into the existing list object, so the adapter
                // keeps its reference and only needs a notify.
                final List<SongInfo> loadedList = beanList;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (songInfoList != null) {
                            songInfoList.clear();
                        } else {
                            songInfoList = new ArrayList<>();
                        }
                        for (int i = 0; i < loadedList.size(); i++) {
                            SongInfo bean = loadedList.get(i);
                            songInfoList.add(bean);
                        }
                        if (songAdapter != null) {
                            songAdapter.notifyDataSetChanged();
                        }
                        refreshSongListUi();
                    }
                });
                // refresh service list
                if (playService != null) {
                    try {
                        int currentPos = -1;
                        if (songAdapter != null) {
                            // Looked up in the reloaded list, which the UI thread may not have
                            // copied into songInfoList yet.
                            currentPos = songAdapter.findPlayingIndex(loadedList);
                            LogUtils.logDebug(TAG, "refreshPageList currentPos:" + currentPos);
                        }
                        // A non-empty list is sent with the playing index found in it. An empty
                        // one sends an empty list at -1 and clears the queue.
                        if (!CollectionUtils.isEmpty(loadedList)) {
                            playService.pickSong(dbManager.toSortedSongs(PartyServerNoNewNewServiceActivity.this, loadedList), currentPos, -10);
                        } else {
                            playService.pickSong(new ArrayList<>(), -1, -10);
                            playService.clearQueue();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        LogUtils.logError(TAG, "refreshPageList setPlayList err:" + e.getMessage());
                    }
                }

                // refresh ui
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (songInfoList != null && songInfoList.size() > 0) {
                            setSongTableEnabled(true);
                            ViewUtils.setGone(emptyViewStub);
                            ViewUtils.setVisible(songList);
                            if (currentSong == null) {
                                playViewController.showSongInfo(songInfoList.get(0));
                            }
                        } else {
                            setSongTableEnabled(false);
                            ViewUtils.setVisible(emptyViewStub);
                            ViewUtils.setVisible(songList);
                            playViewController.expandHeader();
                            resetPlayerUi();
                        }
                    }
                });
                PartyStatistics.getInstance().postVirtualNumberOfMusicEvent(
                        loadedList.size());

                // The first-song start waits until an ssid is known;
                // notifyPlayServiceIfShowFirstSong starts the service at most once.
                if (!TextUtils.isEmpty(wifiSsid)) {
                    notifyPlayServiceIfShowFirstSong();
                }
            }
        }).start();
    }

    private boolean isFileExist(final String path) {
        return new File(path).exists();
    }

    /**
     * Keeps the songs whose file still exists; the others are deleted from the playlist.
     */
    private List<SongInfo> filterExistingSongs(List<SongInfo> list) {
        // Runs on the caller's thread and deletes from the repository, so the caller must not be
        // the UI thread if the repository blocks.
        List<SongInfo> existing = new ArrayList<>();
        for (SongInfo songInfo : list) {
            if (isFileExist(songInfo.getData())) {
                existing.add(songInfo);
            } else {
                SongRepository.deleteSong(songInfo);
            }
        }
        return existing;
    }

    /**
     * Shows one client request as a dialog that cannot be cancelled. Any earlier dialog is
     * dismissed without a reply. The text says whether a song with the same title and artist is
     * already in the list, and both buttons reply through finishRequest.
     */
    private static class ShowChooseSongDialogTask implements Runnable {

        private final WeakReference<PartyServerNoNewNewServiceActivity> context;
        private final ChooseSongInfo info;

        ShowChooseSongDialogTask(PartyServerNoNewNewServiceActivity activity, ChooseSongInfo chooseSongInfo) {
            this.context = new WeakReference<>(activity);
            this.info = chooseSongInfo;
        }

        @Override
        public void run() {
            final PartyServerNoNewNewServiceActivity activity = context.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Log.d("ChooseSongTag", "showChooseSongDialog");
            // Stored first, so onConfigurationChanged can rebuild this exact request while the
            // dialog is open.
            activity.pendingChooseSong = info;
            if (activity.localApDialog != null && activity.localApDialog.isShowing()) {
                activity.localApDialog.dismiss();
                activity.localApDialog = null;
            }

            final int chooseSongIndex = activity.findChooseSongIndex(info);
            String content;
            // Index -1 means no row matched title and artist, so the second text is used; either
            // text wraps the title in double quotes.
            if (chooseSongIndex == -1) {
                content = String.format(activity.getString(R.string.choose_song_info2), "\"", info.title, "\"");
            } else {
                content = String.format(activity.getString(R.string.choose_song_info1), "\"", info.title, "\"");
            }

            View view = View.inflate(activity, R.layout.dialog_common, null);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView message = (TextView) view.findViewById(R.id.message);
            title.setText(activity.getString(R.string.choose_song_title));
            message.setText(content);

            OsAlertDialog chooseSongDialog = new OsAlertDialog(activity);
            chooseSongDialog.setCancelable(false);
            chooseSongDialog.setCanceledOnTouchOutside(false);
            chooseSongDialog.setView(view);
            chooseSongDialog.setButton(-2, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel rejects with code 0, the same code handleChooseSongRequest uses for a
                    // full queue.
                    info.setAgree(false);
                    info.setRejectCode(0);
                    finishRequest(activity);
                    dialog.dismiss();
                }
            });
            chooseSongDialog.setButton(-1, activity.getString(R.string.agree), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    info.setAgree(true);
                    finishRequest(activity);
                    dialog.dismiss();
                }
            });
            activity.localApDialog = chooseSongDialog;
            chooseSongDialog.show();
        }

        // answers the client and lets the next queued request through
        private void finishRequest(PartyServerNoNewNewServiceActivity activity) {
            // Clears the pending request before replying, then lets the queue dispatch the next
            // one, so requests are answered one at a time.
            activity.pendingChooseSong = null;
            activity.localApDialog = null;
            activity.replyClientChooseSong(info);
            activity.chooseSongUtils.dispatchNext();
        }
    }

    /**
     * Removes a song whose file is gone and plays the song next to it. It runs on the pool and
     * reaches the activity through a weak reference, so a destroyed activity ends it early.
     */
    static class DeleteItemTask implements Runnable {

        private final String path;
        private final WeakReference<PartyServerNoNewNewServiceActivity> context;
        private final int currentPos;
        private final int index;
        private final boolean nextPlay;

        public DeleteItemTask(PartyServerNoNewNewServiceActivity context, String path, int index, int currentPos, boolean nextPlay) {
            this.context = new WeakReference<>(context);
            this.path = path;
            this.index = index;
            this.currentPos = currentPos;
            this.nextPlay = nextPlay;
        }

        @Override
        public void run() {
            PartyServerNoNewNewServiceActivity activity = context.get();
            // The row is checked again because the list may have changed since the task was
            // queued. An index past the end, or a row now holding a different path, ends the task.
            if (activity == null || activity.songInfoList == null || index >= activity.songInfoList.size()) {
                return;
            }
            SongInfo missingSong = activity.songInfoList.get(index);
            if (!path.equals(missingSong.getData())) {
                return;
            }
            Log.d(activity.TAG, "remove missing song index:" + index + " ; currentPos:" + currentPos);
            // the file is gone: drop it from the list, then play its neighbour in the requested direction
            SongRepository.deleteSong(missingSong);
            activity.songInfoList.remove(index);
            activity.notifyListChanged(false);
            activity.refreshSongListView();
            activity.refreshPlayList();
            // After removal, index points at the song that followed the missing one, which
            // getPathAt uses for both directions.
            String nextPath = activity.getPathAt(index, nextPlay);
            if (nextPath == null || playService == null) {
                return;
            }
            try {
                playService.playSong(new Song(nextPath), nextPlay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the neighbour of a removed row. Forward uses the same index, wrapping to row 0 at the
     * end; backward uses index - 1, wrapping to the last row. With three rows left: forward at 3
     * gives row 0, backward at 0 gives row 2, backward at 2 gives row 1.
     */
    private String getPathAt(int index, boolean nextPlay) {
        if (CollectionUtils.isEmpty(songInfoList)) {
            return null;
        }
        String result = null;
        if (nextPlay) {
            if (index >= songInfoList.size()) {
                result = songInfoList.get(0).getData();
            } else {
                result = songInfoList.get(index).getData();
            }
        } else {
            if (index < 1) {
                index = songInfoList.size();
            }
            result = songInfoList.get(--index).getData();
        }
        return result;
    }

    @Override
    public void onServerError() {

    }

    /**
     * Stores the exception port and sets socketReady, one of the five flags createQrCodeAsync
     * waits for.
     */
    @Override
    public void onVolumeChanged(int port) {
        LogUtils.logDebug(TAG, "serverExceptionServerSocketCreatedCallback port:" + port);
        socketReady = true;
        PartyConfig.exceptionPort = port;
    }

    /**
     * Redraws every row rather than inserting or removing, and posts the work to the UI thread;
     * with showHint a completion toast is shown too.
     */
    private void notifyListChanged(final Boolean showHint) {
        if (songAdapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    songAdapter.notifyItemRangeChanged(0, songInfoList.size());
                    if (showHint) {
                        ToastUtils.showToast(R.string.add_song_complete);
                    }
                }
            });
        }
    }

    /**
     * Stores the instant-message port and sets instantMsgReady.
     */
    @Override
    public void onPlaybackStateChanged(int port) {
        LogUtils.logDebug(TAG, "serverInstantMsgServerSocketCreatedCallback port:" + port);
        instantMsgReady = true;
        PartyConfig.instantMsgPort = port;
    }

    /**
     * Records the started song right away. The UI part waits for a bound service with a progress
     * task, and the database lookup runs on the single scheduler. playState is used as the adapter
     * position.
     */
    @Override
    public void onSongTransferDone(final Song currentSong, final int playState, final int songState) {
        if (currentSong == null) {
            LogUtils.logDebug(TAG, "startPlay return song is null");
            return;
        }
        LogUtils.logDebug(TAG, "startPlay song:" + currentSong.path + ";index:" + playState + ";status:" + songState);
        pendingPath = currentSong.path;
        currentDataSource = pendingPath;
        isPlaying = true;
        if (dbManager == null || musicProgressTask == null) {
            return;
        }
        // If the repository returns null, RxJava 2 rejects the null result and the empty onError
        // swallows it, so the UI is not updated.
        Observable.just(currentSong.path) //song path
                .map(new Function<String, SongInfo>() {
                    @Override
                    public SongInfo apply(String path) throws Exception {
                        return SongRepository.findSongByPath(path);
                    }
                })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SongInfo>() {
                    @Override
                    public void onSubscribe(Disposable rxDisposable) {
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(SongInfo songInfo) {
                        if (songAdapter != null) {
                            songAdapter.setPlayingPosition(playState);
                        }
                        playViewController.setAlbumBitmap(albumBitmapLarge);
                        if (playViewController.cardFlipped == false) {
                            playViewController.toggleCardAnimation();
                        }
                        currentDuration = songInfo.getDuration();
                        refreshCurrentTimeText();
                        LogUtils.logDebug(TAG, "startPlay mAllowPlayAnim = " + allowPlayAnim);
                        if (allowPlayAnim) {
                            musicProgressTask.start();
                        }
                        playViewController.setPlaying(true);
                        playViewController.showBubble();
                        if (allowPlayAnim) {
                            LogUtils.logDebug(TAG, "anim play:startPlay mPlayViewController.playOpenAnim() ");
                            playViewController.resumeAnimations();
                        }
                        playViewController.showPlayIcon();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * A list without a CustomLinearLayoutManager throws here, and the exception is logged instead
     * of thrown.
     */
    final void scrollToPositionSafe(int index) {
        try {
            ((CustomLinearLayoutManager) songList.getLayoutManager()).scrollToPositionWithOffset(index, 0);
        } catch (Exception e) {
            Log.d(TAG, "songListScrollToPosition. err:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Leaves without opening the choose screen, then resets the app-wide enabled flag.
     */
    @Override
    public void onClientDisconnected() {
        exitParty();
        MyApp.getInstance().enableFlagReset();
    }

    /**
     * Scales the service position to a 0 to 500 bar and gives the controller one fifth of it. For
     * example, 60000 from getBufferPercent() gives 60, and with currentDuration 240 that is 60 /
     * 240 * 500 = 125, while the controller gets 25. Passing any argument switches on the logging
     * and the onProgressStep path.
     */
    private void refreshProgress(final boolean... fromUser) {
        try {
            final int progress = playService.getBufferPercent() / 1000;
            if (0 != currentDuration) {
                // the progress bar runs from 0 to 500
                final float pressent = (float) progress / currentDuration * 500.0f;
                final boolean printLog = fromUser != null && fromUser.length > 0;
                if (printLog) {
                    int barProgress = musicProgressBar.getProgress();
                    LogUtils.logDebug(TAG, "PlayServiceTag refreshProgressLogic currentPlayingDuration:" + currentDuration + ";progress:" + progress + ";pressent:" + pressent + ";barProgress:" + barProgress);
                }
                // An unchanged value skips the UI post, which saves a redraw on most ticks of the
                // 500 task.
                if (pressent == musicProgressBar.getProgress()) {
                    if (printLog) {
                        LogUtils.logDebug(TAG, "PlayServiceTag refreshProgressLogic return pressent:" + pressent + ";progress_bar_music.getProgress():" + musicProgressBar.getProgress());
                    }
                    return;
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (printLog) {
                            LogUtils.logDebug(TAG, "PlayServiceTag refreshProgressLogic run pressent:" + pressent + ";pressent/5:" + (pressent / 5.0f));
                        }
                        musicProgressBar.setProgress((int) pressent);
                        progressSeekBar.setProgress(pressent);
                        if (fromUser != null && fromUser.length > 0) {
                            playViewController.onProgressStep(pressent / 5.0f, fromUser[0]);
                        } else {
                            playViewController.onProgress(pressent / 5.0f);
                        }
                    }
                });
            }
        } catch (RemoteException e) {
            LogUtils.logError(TAG, "refreshProgressLogic err:" + e.getMessage());
        }
    }

    /**
     * Selects a song without starting it. Missing files are resolved to the next playable row, the
     * path goes to playUrl, and the UI shows the song in a stopped state with zeroed bars. The
     * album bitmaps are built on a new thread. Callers must catch the declared Exception.
     */
    private void selectSpecificSong(String songPath) throws Exception {
        songPath = findPlayablePath(songPath);
        if (songPath == null) {
            return;
        }
        if (playService != null) {
            playService.playUrl(songPath);
        }
        pendingPath = songPath;
        currentDataSource = songPath;
        SongInfo newSong = null;
        try {
            newSong = dbManager.findSongInfo(this, new Song(songPath));
        } catch (Exception e1) {
            LogUtils.logError(TAG, "selectSpecificSong. get currentSong err:" + e1.getMessage());
            e1.printStackTrace();
        }
        // Metadata from the file is used when the database has no entry or lacks title or artist;
        // with no info at all, nothing on screen changes.
        if (newSong == null || StringUtils.isEmpty(newSong.getTitle()) || StringUtils.isEmpty(newSong.getArtist())) {
            if (currentDataSource != null) {
                newSong = gainSongInfo(currentDataSource);
            }
        }
        if (newSong == null) {
            return;
        }
        currentSong = newSong;
        try {
            // The duration is looked up again by path; a missing entry throws, and the catch then
            // uses currentSong's duration.
            currentDuration = dbManager.findSongInfo(this, new Song(songPath)).getDuration();
        } catch (Exception e) {
            e.printStackTrace();
            currentDuration = currentSong.getDuration();
        }
        if (playViewController != null) {
            new Thread(() -> {
                albumBitmapLarge = null;
                albumBitmap = null;
                try {
                    albumBitmapLarge = BitmapUtils.createSpecificSizeRoundBitmap(currentSong.getData(), this, 135.0f);
                    albumBitmap = BitmapUtils.createSpecificSizeRoundBitmap(currentSong.getData(), this, 40.0f);
                } catch (Exception e) {
                    albumBitmapLarge = null;
                    albumBitmap = null;
                    e.printStackTrace();
                }
                runOnUiThread(() -> {
                    if (albumBitmap != null) {
                        playViewController.setQrBitmap(albumBitmap);
                    } else {
                        playViewController.setQrBitmap(null);
                    }
                    playViewController.setAlbumBitmap(albumBitmapLarge);
                    if (playViewController.cardFlipped == false) {
                        playViewController.toggleCardAnimation();
                    }
                    playViewController.showBubble();
                });
            }).start();
        }

        // set bottom ui
        runOnUiThread(() -> {
            durationText.setText("00:00");
            String timedStr = TimeFormatUtils.formatDuration((int) currentDuration);
            currentTimeText.setText(timedStr);
            progressSeekBar.setProgress(0);
            progressSeekBar.setSecondaryProgress(0);
            musicProgressBar.setProgress(0);
            playStateIcon.setImageResource(R.drawable.play);
            albumBackground.setBackgroundResource(R.drawable.rotate);

            titleText.setText(currentSong.getTitle());
            artistText.setText(currentSong.getArtist());
            playViewController.titleView.setText(currentSong.getTitle());
            playViewController.subtitleView.setText(currentSong.getArtist());
            playViewController.subtitleView.setVisibility(View.VISIBLE);
            playViewController.showDtsIfVisible();
            try {
                refreshSongListUI(currentSong.getData());
            } catch (Exception e) {
                LogUtils.logError(TAG, "selectSpecificSong. refreshSongListUI err:" + e.getMessage());
                e.printStackTrace();
            }
        });

    }

    /**
     * Progress of a file a client is sending; it is drawn on its row only once the adapter exists.
     */
    @Override
    public void onServerFileProgress(final ChooseSongInfo info) {
        Log.d("ServerReceiveTag", "onServerReceiveFileProgress. progress:" + (info.receivedLength * 1.0f / info.length) + " ; info:" + info);
        if (songAdapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    songAdapter.updateReceiveProgress(info);
                }
            });
        }
    }

    /**
     * The hotspot monitor is always registered; the condition reduces to accessType 1, which also
     * adds the Wi-Fi monitor. Both are created once, so repeated access callbacks do not register
     * twice.
     */
    public void handleAccessType(int accessType) {
        registerHotspotReceiver();
        if (accessType != 2 && accessType == 1) {
            registerNetworkReceiver();
        }
    }

    /**
     * Rebuilds the QR code only when no preview exists yet.
     */
    @Override
    public void onLoadFailed() {
        if (qrPreviewBitmap == null) {
            Log.d(TAG, "onToggleAlbumAndQrAnim recreate QrBitmap.");
            createQrCodeAsync();
        }
    }

    /**
     * Marks every row with the current path. With the header expanded the row is scrolled to the
     * top. With it collapsed, a fully visible row gets scrollToPosition, which leaves the view as
     * it is, and any other row is moved to the top.
     */
    private void refreshSongListUI(@NonNull String currentPath) {
        if (songInfoList != null) {
            if (songInfoList.size() != 0) {
                if (dbManager != null) {
                    if (songAdapter == null) {
                        return;
                    }
                    for (int i = 0; i < songInfoList.size(); i++) {
                        if (songInfoList.get(i).getData().equals(currentPath)) {
                            songAdapter.setPlayingPosition(i);
                            LinearLayoutManager layoutManager = (CustomLinearLayoutManager) songList.getLayoutManager();
                            if (playViewController.getHeaderState() != AppBarOffsetListener.AppBarState.COLLAPSED) {
                                layoutManager.scrollToPositionWithOffset(i, 0);
                            } else {
                                int firstCompletelyVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
                                int lastCompletelyVisiblePos = layoutManager.findLastCompletelyVisibleItemPosition();
                                if (i >= firstCompletelyVisiblePos && i <= lastCompletelyVisiblePos) {
                                    songList.scrollToPosition(i);
                                } else {
                                    layoutManager.scrollToPositionWithOffset(i, 0);

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the given path if its file exists, otherwise the next row with an existing file in
     * getNextIndex order. A one-song list returns its only song or null, and a path not in the
     * list gives null.
     */
    private String findPlayablePath(String path) {
        if (isFileExist(path)) {
            return path;
        }

        if (CollectionUtils.isEmpty(songInfoList)) {
            return null;
        }

        if (songInfoList.size() == 1) {
            path = songInfoList.get(0).getData();
            if (isFileExist(path)) {
                return path;
            }
            return null;
        }

        SongInfo song = new SongInfo();
        song.setData(path);
        int currIndex = songInfoList.indexOf(song);
        if (currIndex < 0) {
            return null;
        }
        currIndex = getNextIndex(currIndex);
        if (currIndex < 0) {
            return null;
        }
        song = (SongInfo) songInfoList.get(currIndex);
        path = song.getData();
        if (isFileExist(path)) {
            return path;
        }

        // The loop keeps a string for each index and removes the one it just missed. In step order
        // every index comes up once, so at most n misses empty the list and the loop ends. For
        // example, with row 2 missing and row 3 present it stops at 3.
        int listSize = songInfoList.size();
        List<String> indexNoFileList = new ArrayList<String>();
        for (int i = 0; i < listSize; i++) {
            indexNoFileList.add("" + i);
        }
        while (indexNoFileList.size() > 0) {
            currIndex = getNextIndex(currIndex);
            if (currIndex < 0) {
                return null;
            }
            song = (SongInfo) songInfoList.get(currIndex);
            path = song.getData();
            if (isFileExist(path)) {
                break;
            }
            indexNoFileList.remove("" + currIndex);
        }
        // The row where the loop stopped is checked once more, so ending by running out of indexes
        // returns null.
        song = (SongInfo) songInfoList.get(currIndex);
        path = song.getData();
        if (isFileExist(path)) {
            return path;
        }
        return null;
    }

    /**
     * Matches on title and artist together and returns the first matching row, or -1.
     */
    private int findChooseSongIndex(ChooseSongInfo chooseSongInfo) {
        int result = -1;
        if (CollectionUtils.isEmpty(songInfoList)) {
            return result;
        }
        for (int i = 0; i < songInfoList.size(); i++) {
            SongInfo song = songInfoList.get(i);
            if (StringUtils.isEqual(chooseSongInfo.title, song.getTitle()) && StringUtils.isEqual(chooseSongInfo.artist, song.getArtist())) {
                result = i;
                Log.d(TAG, "chooseSongExist exist:" + chooseSongInfo.toString());
                break;
            }
        }
        return result;
    }

    /**
     * Builds a SongInfo from the file's own metadata. Without a title, the file name between the
     * last "/" and the last "." is used: "/music/a/Song One.mp3" gives "Song One". A name with no
     * dot, or a missing duration, throws into the catch, which returns null.
     */
    private SongInfo gainSongInfo(@NonNull String path) {
        try {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            r.setDataSource(path);

            String title = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            r.release();

            String songTitle;
            if (StringUtils.isEmpty(title)) {
                // fall back to the file name without its extension
                int lastDotIndex = path.lastIndexOf(".");
                songTitle = path.substring(path.lastIndexOf("/") + 1, lastDotIndex);
                if (StringUtils.isEmpty(songTitle)) {
                    songTitle = title;
                }
            } else {
                songTitle = title;
            }
            if (StringUtils.isEmpty(artist)) {
                artist = "<unknown>";
            }
            SongInfo result = new SongInfo();
            result.setData(path);
            result.setTitle(songTitle);
            result.setArtist(artist);
            result.setDuration(Long.parseLong(duration));
            return result;
        } catch (Exception e) {
            LogUtils.logError(TAG, "gainSongInfo err:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Plays the marked next song in the given direction. An existing file is played, the mark is
     * cleared with release() and the row is highlighted; a missing file is handed to
     * handleMissingSong, which removes it and plays its neighbour.
     */
    public void playDialogNextMusic(boolean isNext) {
        if (playService == null) return;
        try {
            String path = songAdapter.selectedNextPath;
            Log.d(TAG, "hasDialogNextMusicPath = " + path);
            if (!TextUtils.isEmpty(path)) {
                SongInfo song = new SongInfo();
                song.setData(path);
                int currentIndex = songInfoList.indexOf(song);
                if (new File(path).exists()) {
                    // play next song
                    playService.playSong(new Song(path), isNext);
                    // reset song item status
                    songAdapter.selectedNextPath = null;
                    playService.release();
                    nextMusicPath = null;
                    songAdapter.setPlayingPosition(currentIndex);
                    songAdapter.notifyDataSetChanged();
                } else {
                    handleMissingSong(currentIndex, path, isNext);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite its parameter name, the value stored is the time-sync port; timeSyncReady is set
     * too.
     */
    @Override
    public void onSeek(final int position) {
        LogUtils.logDebug(TAG, "serverTimeSyncServerSocketCreatedCallback port:" + position);
        timeSyncReady = true;
        PartyConfig.timeSyncPort = position;
    }

    /**
     * Shows the server-unavailable dialog.
     */
    @Override
    public void onNextRequested() {
        showServerDialog();
    }

    /**
     * Ignores the tap while getPlaybackLength() is 15 or isShuffle() is false. The rate limit is
     * checked after these, so such taps do not use up the window. A service without a current song
     * ignores the tap too. Otherwise the tapped song is added with appendSong, and if it was the
     * marked next song the mark is cleared.
     */
    @Override
    public void onItemClick(int index) {
        try {
            if (playService != null) {
                int status = playService.getPlaybackLength();
                if (status == 15) {
                    Log.d(TAG, "onItemClick STATUS_CHANGING return");
                    return;
                }
                if (!playService.isShuffle()) {
                    return;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (!isClickAllowed()) {
            LogUtils.logDebug(TAG, "ifClickCanExecute return onItemClick");
            return;
        }
        try {
            if (playService == null || playService.getCurrentSong() == null) {
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        songAdapter.notifyDataSetChanged();
        try {
            // The duration comes from the service's current song. When that lookup finds nothing,
            // the tapped row's duration is used, provided its file exists.
            SongInfo currentSongInfo = dbManager.findSongInfo(this, playService.getCurrentSong());
            if (currentSongInfo != null) {
                currentDuration = currentSongInfo.getDuration();
            } else {
                if (songInfoList.get(index) != null) {
                    if (songInfoList.size() >= index + 1) {
                        if (new File(songInfoList.get(index).getData()).exists()) {
                            currentDuration = songInfoList.get(index).getDuration();
                        }
                    }
                }
            }
            if (new File(songInfoList.get(index).getData()).exists()) {
                songAdapter.setPlayingPosition(index);
                currentDataSource = songInfoList.get(index).getData();
                playService.appendSong(new Song(songInfoList.get(index).getData()));
                if (songInfoList.get(index).getData().equalsIgnoreCase(playService.getTitle())) {
                    playService.release();
                    stopShowingNextMusicIcon();
                }
            } else {
                // A missing file is removed and its neighbour played forward.
                handleMissingSong(index, songInfoList.get(index).getData(), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the UI into the stopped state: the progress task stops but is kept, and the animations
     * pause. A null song still stops the UI but keeps the old paths.
     */
    @Override
    public void onSongTransfer(Song song, final int index, int status) {
        if (song == null) {
            LogUtils.logDebug(TAG, "stopPlay song is null");
        } else {
            LogUtils.logDebug(TAG, "stopPlay song:" + song.path + ";index:" + index + ";status:" + status);
            pendingPath = song.path;
            currentDataSource = pendingPath;
        }
        isPlaying = false;
        if (musicProgressTask != null) {
            try {
                musicProgressTask.stop();
            } catch (Exception e) {
                LogUtils.logDebug(TAG, "stopPlay musicProgressTask.stop err:" + e.getMessage());
                e.printStackTrace();
            }
        }
        if (playViewController != null) {
            playViewController.pauseAnimations();
            playViewController.showPlayIcon();
            playViewController.setPlaying(false);
        }
    }

    /**
     * Looks up where the path sits now, since currentPos may be out of date, and queues the
     * removal on the pool. A path already gone from the list is ignored.
     */
    private void handleMissingSong(final int currentPos, final @Nullable String path, final boolean nextPlay) {
        if (path == null) {
            return;
        }
        SongInfo songInfo = new SongInfo();
        songInfo.setData(path);
        final int pos = songInfoList.indexOf(songInfo);
        if (pos >= 0) {
            threadPool.execute(new DeleteItemTask(this, path, pos, currentPos, nextPlay));
        }
    }

    /**
     * Stores the file-transfer port and sets fileTransferReady.
     */
    @Override
    public void onPlaybackModeChanged(int port) {
        LogUtils.logDebug(TAG, "serverFileTransferServerSocketCreatedCallback port:" + port);
        fileTransferReady = true;
        PartyConfig.fileTransferPort = port;
    }

    @Override
    public void onStopPlayback() {

    }

    @Override
    public void onServerRequest() {

    }

    @Override
    public void onPrevRequested() {

    }

    /**
     * Stores the access details with no IP, registers the monitors for the access type and reports
     * it. It then takes the port string from the service when there is one, so createQrCodeAsync
     * can skip waiting for the five flags.
     */
    @Override
    public void onFileReceived(int accessType, String ssid, String preSharedKey, boolean isWifiMode) {
        wifiSsid = ssid;
        this.preSharedKey = preSharedKey;
        serverIp = null;
        this.accessType = accessType;
        this.isWifiMode = isWifiMode;

        handleAccessType(accessType);
        notifyAccessType(accessType);

        if (playService != null) {
            try {
                serverPorts = playService.getSourceUrl();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        createQrCodeAsync();
        if (apCreated) {
            Log.d(TAG, "apCreatedCallback:notifyPlayServiceIfShowFirstSong");
            notifyPlayServiceIfShowFirstSong();
        }
    }

    /**
     * Same as onFileReceived, but keeps the IP, so the QR code built afterwards includes it.
     */
    @Override
    public void onFileReceivedDetailed(int accessType, String ssid, String preSharedKey, String ip, boolean isWifiMode) {
        wifiSsid = ssid;
        this.preSharedKey = preSharedKey;
        serverIp = ip;
        this.accessType = accessType;
        this.isWifiMode = isWifiMode;
        handleAccessType(accessType);
        notifyAccessType(accessType);

        if (playService != null) {
            try {
                serverPorts = playService.getSourceUrl();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        createQrCodeAsync();
        if (apCreated) {
            Log.d(TAG, "apCreatedAndServerIpGainedCallback:notifyPlayServiceIfShowFirstSong");
            notifyPlayServiceIfShowFirstSong();
        }

    }

    /**
     * Emojis that arrive while the screen is paused are dropped, not queued.
     */
    @Override
    public void onEmojiReceived(EmojiCommand emojiCommand) {
        Log.d("ServerEmojiTag", "ServerActivity playEmoji. emojiCommand:" + emojiCommand);
        if (allowPlayAnim) {
            Log.d("ServerEmojiTag", "ServerActivity playEmoji. playEmojiLogic. execute.");
            playEmojiLogic(emojiCommand);
        } else {
            Log.d("ServerEmojiTag", "ServerActivity playEmoji. return.");
        }
    }

    /**
     * Resolves the drawable from the name and type carried in the command. An unknown name gives
     * 0, for which getDrawable throws. Each emoji is 150 by 150 and drawn count times on the UI
     * thread.
     */
    private void playEmojiLogic(final EmojiCommand emojiCommand) {
        int resId = getResources().getIdentifier(emojiCommand.contentValue, emojiCommand.contentType, getPackageName());
        Log.d("ServerEmojiTag", "ServerActivity. playEmojiLogic. emojiPathValue:" + emojiCommand.contentValue + " ; emojiPathType:" + emojiCommand.contentType + " ; resId:" + resId);
        final FallingEmoji.Builder builder;
        Drawable drawable = getResources().getDrawable(resId);
        int w = 150;
        int h = 150;
        builder = new FallingEmoji.Builder(resId, drawable, w, h);
        builder.setSpeed(5, true);
        builder.setScale(w, h, true);
        builder.setSwing(4, true, true);
        builder.setFlip(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("ServerEmojiTag", "ServerActivity. playEmojiLogic. addFallObject.");
                fallingView.setVisibility(View.VISIBLE);
                fallingView.addEmojis(builder, emojiCommand.count);
            }
        });
    }

    /**
     * Waits 100 on the calling thread, then returns to the choose screen.
     */
    @Override
    public void onServerReady() {
        LogUtils.logDebug(TAG, "openWifiTag serverQuitAsSongPlayCompleteAfterHotSpotWasClosed");
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        LogUtils.logDebug(TAG, "finish serverQuitAsSongPlayCompleteAfterHotSpotWasClosed");
        quitToChooseServer();
    }

    /**
     * Marks the received file complete on its row and re-evaluates the empty state; this needs the
     * adapter.
     */
    @Override
    public void onServerFileReceived(final ChooseSongInfo info) {
        Log.d("ServerReceiveTag", "onServerReceiveFileComplete" + " ; info:" + info);
        if (songAdapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    songAdapter.onMusicReceiveComplete(info);
                    if (songInfoList != null && songInfoList.size() > 0) {
                        setSongTableEnabled(true);
                        ViewUtils.setGone(emptyViewStub);
                        ViewUtils.setVisible(songList);
                    } else {
                        setSongTableEnabled(false);
                        ViewUtils.setVisible(emptyViewStub);
                        ViewUtils.setVisible(songList);
                    }
                }
            });
        }
    }

    /**
     * Goes through handleChooseSongRequest, which either rejects at once or queues the request.
     */
    @Override
    public void onServerRequestSong(ChooseSongInfo chooseSongInfo) {
        Log.d("ChooseSongTag", "ServerActivity onServerReceiveRequest");
        handleChooseSongRequest(chooseSongInfo);
    }

    @Override
    public void onChooseSongReply(ChooseSongInfo chooseSongInfo) {

    }

    /**
     * Called by the repository with deleted rows. The playing index is read before the pool task
     * removes them. The JSON text of the deleted rows is searched for the next-mark path and the
     * current path. For example, if the playing row 4 was deleted, playFromIndex(4) starts the row
     * that moved into position 4.
     */
    @Override
    public void onDataChanged(List dataList) {
        final List<SongInfo> temp = dataList;
        int index = -1;
        if (songAdapter != null) {
            index = songAdapter.findPlayingIndex();
        }
        final int currentPos = index;
        threadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    songInfoList.removeAll(temp);
                    // drop the next-song mark if that song was deleted
                    if (!TextUtils.isEmpty(songAdapter.selectedNextPath) && new Gson().toJson(temp).contains(songAdapter.selectedNextPath)) {
                        clearCurrentSong();
                    }
                    if (!TextUtils.isEmpty(currentDataSource)) {
                        if (new Gson().toJson(temp).contains(currentDataSource)) {
                            playFromIndex(currentPos);
                        } else {
                            SongInfo currentSong = SongRepository.findSongByPath(currentDataSource);
                            if (null == currentSong) {
                                Log.i(TAG, "querySongByPath currentDataSource is not in song list, index is:" + currentPos);
                                playFromIndex(currentPos);
                            }
                        }
                    }
                    notifyListChanged(false);
                    refreshSongListView();
                } catch (Exception e) {
                    Log.d(TAG, "delete deleteItemList. err:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onSongProgress(Song bean, int state, int position) {

    }

    @Override
    public void onProgressUpdated(long duration, long position) {

    }

    @Override
    public void onTransferProgress(String ip, String uuid, long timestamp) {

    }

    /**
     * Order matters: the binder is stored and handed to the controller before anything reads
     * playService. Then the progress task is created and the list reloaded. getDurationMs()
     * decides whether the service is set up or recovered. For example, with createTimeStamp 50000
     * a value of 52000 or 0 counts as new, while 30000 does not.
     */
    @Override
    public void onServiceConnected(ComponentName className, final IBinder service) {
        Log.d("ServiceOn", "onConnected");
        playService = IPlayControl.Stub.asInterface(service);
        playViewController.setPlayerControl(playService);
        playViewController.restorePlayingMode();
        startMusicProgressTask();
        reloadSongList(true);
        try {
            long nowActivityGetServiceTime = SystemClock.elapsedRealtime();
            long costTime = nowActivityGetServiceTime - activityCreateTime;
            LogUtils.logDebug(TAG, "bind costTime:" + costTime + "ms");

            // A next mark chosen before binding is replayed to the service now.
            if (nextMusicPath != null) {
                playService.setLyricsPath(nextMusicPath);
            }
            long playServiceFirstStartTime = playService.getDurationMs();
            if (playServiceFirstStartTime <= 0 || playServiceFirstStartTime > createTimeStamp) {
                playServiceIsNew = true;
            } else {
                playServiceIsNew = false;
            }

            // Hands the service the activity start time.
            playService.seekTo(activityStartTime);
            LogUtils.logDebug(TAG, "PlayServiceTag onConnected playServiceIsNew:" + playServiceIsNew + ";playServiceFirstStartTime:" + playServiceFirstStartTime + ";createTimeStamp:" + createTimeStamp);
            // A new service is muted, unlocked or flushed depending on
            // PartyConfig.isPrimaryEnabled, unmuted and synced. Only then is the local hotspot
            // failure receiver registered.
            if (playServiceIsNew) {
                LogUtils.logDebug(TAG, "PlayServiceTag onConnected playServiceIsNew execute ori logic");
                playService.setMute(true);
                if (PartyConfig.isPrimaryEnabled) {
                    playService.unlock();
                } else {
                    playService.flush();
                }

                playService.unmute();
                playService.sync();
                LogUtils.logDebug("ApBroadcastReceiver", "onConnected mControl.openAp() 1");
                localApFailedReceiver.registerAction(PartyServerNoNewNewServiceActivity.this, "actionPlayServiceOpenLocalApFailed");
            } else {
                LogUtils.logDebug(TAG, "PlayServiceTag onConnected !playServiceIsNew newThreadStart");
                // The older service is probed on its own thread under syncLock. If isPlaying() is
                // false it is reset with cancelAll() and set up like a new one; otherwise the UI
                // is recovered from its state.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        synchronized (syncLock) {
                            try {
                                prePlayServiceIsServer = playService.isPlaying();
                                if (prePlayServiceIsServer == false) {
                                    LogUtils.logDebug(TAG, "PlayServiceTag onConnected !playServiceIsNew newThreadStart !prePlayServiceIsServer 1");
                                    playService.cancelAll();
                                    playService.setMute(true);
                                    playService.unmute();
                                    playService.sync();
                                    LogUtils.logDebug("ApBroadcastReceiver", "onConnected mControl.openAp() 2");
                                    localApFailedReceiver.registerAction(PartyServerNoNewNewServiceActivity.this, "actionPlayServiceOpenLocalApFailed");
                                } else { // recover the ui from the running service
                                    LogUtils.logDebug(TAG, "PlayServiceTag onConnected !playServiceIsNew newThreadStart prePlayServiceIsServer 2");
                                    gainDataFromServiceAndRecoveryUI();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.logDebug(TAG, "PlayServiceTag onConnected !playServiceIsNew newThreadStart err:" + e.getMessage());
                            }
                        }
                    }
                }, "threadServerConnected").start();
            }
        } catch (RemoteException e) {
            LogUtils.logError(TAG, "mControl.startServerNetLogic err:" + e.getMessage());
        }

        IBinder.DeathRecipient recipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
            }
        };

        try {
            service.linkToDeath(recipient, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        try {
            if (playService == null || playService.getCurrentSong() == null) {
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtils.logDebug(TAG, "openWifiTag onConnected");
    }

    /**
     * Marks the disconnect that playServiceCreateReceiver waits for and drops the binder.
     * playService is static, so every later call site sees null.
     */
    @Override
    public void onServiceDisconnected(ComponentName className) {
        serviceDisconnected = true;
        LogUtils.logDebug(TAG, "disConnected");
        playService = null;
    }

    /**
     * Live song-change callback: it records the path as pending and updates the UI as a change,
     * not a recovery.
     */
    @Override
    public void onSongStatus(Song song, int index, boolean error) {
        if (song != null) {
            LogUtils.logDebug(TAG, "songChanged song:" + song.path + ";index:" + index + ";isNext:" + error);
            pendingPath = song.path;
            applySongToUi(song, true);
        } else {
            LogUtils.logDebug(TAG, "songChanged return song is null");
        }
    }

    /**
     * Shared by live song changes and recovery. It sets the current path, playing state, song info
     * and duration, and starts the progress task. With animations allowed, the redraw is posted
     * now; otherwise needOpenAnim defers it to onResume. A recovery forces animations on first.
     * The next-mark path is read only for the log line.
     */
    private void applySongToUi(Song song, boolean changed) {
        String path = null;
        if (changed && songAdapter != null) {
            path = songAdapter.selectedNextPath;
        } else {
            if (playService != null) {
                try {
                    path = playService.getTitle();
                } catch (Exception e) {
                    e.printStackTrace();
                    path = null;
                }
            }
        }

        Log.d(TAG, "img_top_playing:hasDialogNextMusicPath = " + path);

        currentDataSource = song.path;
        LogUtils.logDebug(TAG, "PlayServiceTag songChangedOrRecoveryUIFromService currentDataSource:" + currentDataSource);
        isPlaying = true;
        SongInfo newSong = dbManager.findSongInfo(this, song);
        if (newSong == null || StringUtils.isEmpty(newSong.getTitle()) || StringUtils.isEmpty(newSong.getArtist())) {
            if (currentDataSource != null) {
                newSong = gainSongInfo(currentDataSource);
            }
        }
        // currentSong is overwritten even with null, and then the method returns before any UI
        // work.
        currentSong = newSong;
        if (newSong == null) {
            return;
        }
        try {
            if (playService.getMode() == 3) {
                playViewController.setPlaying(true);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (!changed) {
            allowPlayAnim = true;
        }
        if (allowPlayAnim) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.logDebug("AlbumTag", "1.1 execute");
                    updateViewOnSongChanged();
                }
            });
            needOpenAnim = false;
        } else {
            LogUtils.logDebug("AlbumTag", "1.1 else");
            needOpenAnim = true;
        }
        try {
            if (playService == null || playService.getCurrentSong() == null) {
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The duration is taken from the service's current song and falls back to the song found
        // above.
        try {
            currentDuration = dbManager.findSongInfo(this, playService.getCurrentSong()).getDuration();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError(TAG, "PlayServiceTag songChangedOrRecoveryUIFromService err getSongInfo :" + e.getMessage());
            currentDuration = currentSong.getDuration();
        }
        refreshCurrentTimeText();
        LogUtils.logDebug(TAG, "anim play:songChanged mAllowPlayAnim = " + allowPlayAnim);
        if (allowPlayAnim && musicProgressTask != null) {
            LogUtils.logDebug(TAG, "anim play:songChanged musicProgressTask.start() ");
            musicProgressTask.start();
        }
    }

    /**
     * The service reports a song it could not play; it is removed and its neighbour played in the
     * given direction.
     */
    @Override
    public void onSongItemChanged(int index, String path, boolean nextPlay) {
        LogUtils.logDebug(TAG, "notify onPlayListChange ; index:" + index);
        handleMissingSong(index, path, nextPlay);
    }

    /**
     * Client offline and reconnect events are only logged.
     */
    @Override
    public void onSettingChanged(String ip, boolean offline) {
        if (offline) {
            LogUtils.logDebug(TAG, "the client if offline. ip:" + ip);
        } else {
            LogUtils.logDebug(TAG, "the client if reconnected. ip:" + ip);
        }
    }

    /**
     * Passes the new uuid to setLoop; the previous one is only logged.
     */
    @Override
    public void onServerStateChanged(String preUuid, String curUuid) {
        LogUtils.logDebug(TAG, "serverReceiveClientLeaveParty ip:" + preUuid + ";uuid:" + curUuid);
        try {
            if (playService != null) {
                playService.setLoop(curUuid);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSettingToggled(boolean isChecked) {
    }

    /**
     * For the current song, shows how much of it is converted as secondary progress: max * pcmSize
     * / bytesPerSecond / currentDuration. For example, with max 500, a pcm size of 1000000, 100
     * per second and a duration of 40000, that is 125. Values above max are capped, and 0 or less
     * is ignored.
     */
    @Override
    public void onMetricReported(String path, float bytesPerSecond, int progress) {
        LogUtils.logDebug(TAG, "pcmConvertProgressCallback:\nmusicPath:" + path + " ; bytesPerMill:" + bytesPerSecond + " ; decodeProgress:" + progress);

        if (path.equalsIgnoreCase(currentDataSource)) {
            // The pcm file name is the music file name without its extension, placed in the
            // transfer directory.
            String musicName = path.substring(path.lastIndexOf(File.separator) + 1, path.lastIndexOf("."));
            String pcmPath = TransferPaths.getTransferDirPath(getApplicationContext()) + musicName + ".pcm";
            long pcmSize = FileUtils.getFileSize(pcmPath);
            float secondaryProgress = progressSeekBar.getMax() * 1.0f * pcmSize / bytesPerSecond / currentDuration;
            LogUtils.logDebug(TAG, "pcmConvertProgressCallback secondaryProgress:" + secondaryProgress);
            if (secondaryProgress > 0) {
                secondaryProgress = secondaryProgress > progressSeekBar.getMax() ? progressSeekBar.getMax() : secondaryProgress;
                progressSeekBar.setSecondaryProgress(secondaryProgress);
            }
        }
    }

    @Override
    public void onSongsLoaded(List<SongInfo> list) {
        // Replaces the list object instead of refilling it. The second UI post runs
        // initRecyclerView, which points the adapter at this new list.
        songInfoList = list;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (songInfoList != null && songInfoList.size() > 0) {
                    setSongTableEnabled(true);
                    ViewUtils.setGone(emptyViewStub);
                    ViewUtils.setVisible(songList);
                    Log.d(TAG, "mCurrenSongOnSongChange == null:" + (currentSong == null));
                    if (currentSong == null) {
                        playViewController.showSongInfo(songInfoList.get(0));
                    }
                } else {
                    setSongTableEnabled(false);
                    ViewUtils.setVisible(emptyViewStub);
                    ViewUtils.setVisible(songList);
                }
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initRecyclerView();
                ToastUtils.showToast(R.string.song_list_updated);
            }
        });
        try {
            LogUtils.logDebug(TAG, "currentDataSource = " + currentDataSource);
            // With a current song the list is sent at that song's index, and the row is scrolled
            // into view; with none it is sent at 0. A current path not found in the list sends
            // nothing here.
            if (currentDataSource != null) {
                for (int i = 0; i < songInfoList.size(); i++) {
                    if (songInfoList.get(i).getData().equals(currentDataSource)) {
                        songAdapter.setPlayingPosition(i);
                        Log.d("MusicAdapterUpdateTag", "onSongListGained. scrollToPosition. i:" + i);
                        songList.scrollToPosition(i);
                        if (playService != null) {
                            playService.pickSong(dbManager.toSortedSongs(this, songInfoList), i, -10);
                        }
                        break;
                    }
                }
            } else if (playService != null) {
                playService.pickSong(dbManager.toSortedSongs(this, songInfoList), 0, -10);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            // the current file was removed: move the service on to the next song
            if (playService != null && playService.getState() >= 0 && currentDataSource != null && !new File(currentDataSource).exists()) {
                try {
                    playService.pickSong(dbManager.toSortedSongs(this, songInfoList), playService.getState(), -10);
                    playService.skipNext();
                    refreshCurrentSongInfo();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // An empty or null list resets the player UI and clears the service queue.
        if (songInfoList == null || songInfoList.size() <= 0) {
            resetPlayerUi();
            if (playService != null) {
                try {
                    playService.clearQueue();
                } catch (Exception e) {
                    LogUtils.logError(TAG, "onSongListGained mControl.serverNotifySongListEmpty err:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the state_change broadcast with state 0 when allowKill is true and state 1 when it is
     * false, naming this package.
     */
    private void sendAllowKillBroadcast(Boolean allowKill) {
        if (allowKill) {
            Intent intent = new Intent("com.talriza.wifiplay.state_change");
            intent.putExtra("state", 0);
            intent.putExtra("pkg", "com.talriza.wifiplay");
            LogUtils.logDebug(TAG, "allowKill");
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent("com.talriza.wifiplay.state_change");
            intent.putExtra("state", 1);
            intent.putExtra("pkg", "com.talriza.wifiplay");
            LogUtils.logDebug(TAG, "!allowKill");
            sendBroadcast(intent);
        }
    }

    /**
     * Quits once. The teardown runs, ChooseServerOrClientActivity opens, and a first argument of
     * true adds the extra that asks it to show the ap-closed dialog; calling it without arguments
     * omits the extra.
     */
    private void quitToChooseServer(boolean... showApClosedDialog) {
        if (quitting) {
            return;
        }
        quitting = true;
        executeQuitLogic();
        MyApp.enabledFlag = true;
        Intent intent = new Intent(this, ChooseServerOrClientActivity.class);
        if (showApClosedDialog != null && showApClosedDialog.length != 0 && showApClosedDialog[0]) {
            intent.putExtra("nameShowApCloseDialog", true);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }
}
