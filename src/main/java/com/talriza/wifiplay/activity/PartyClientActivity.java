/*
 * Runs the client side of a party: it scans or receives a QR payload for the host network, joins
 * that Wi-Fi and binds to a playback service through the IPlayControl binder, then mirrors the
 * host's song, progress, file transfer and emoji events on screen. handleQrContent decides whether
 * a password dialog is needed and hands off to connectWifiAndJoin, which connects on a worker
 * thread, registers the network receivers, arms the join and connect timeouts and calls
 * startTimeSync to give the service the host name and address. Service callbacks such as
 * onSongTransfer, onSongStatus, onSongTransferDone, onMetricReported and onProgressUpdated reach
 * the views through runOnUiThread. The shared finishing flag lets finishToChooser and
 * finishActivityQuietly run the quit sequence only once, and onDestroy repeats that cleanup only
 * when neither of them ran.
 */
package com.talriza.wifiplay.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.zxing.Result;
import com.InputDialogBuilder;
import com.OsAlertDialog;
import com.PartyConfig;
import com.JitterPathEvaluator;
import com.ServiceConnectionCallback;
import com.PartyStatistics;
import com.EmojiLoader;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.EmojiPlayer;
import io.reactivex.schedulers.Schedulers;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.aidl.EmojiInfo;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.controller.ClientDtsController;
import com.talriza.wifiplay.controller.RepeatingTask;
import com.talriza.wifiplay.customview.DownloadAnimView;
import com.talriza.wifiplay.customview.LoadingDialog;
import com.talriza.wifiplay.customview.PlayStatusView;
import com.talriza.wifiplay.customview.SmileView;
import com.talriza.wifiplay.customview.bubbleseekbar.BubbleSeekBar;
import com.talriza.wifiplay.customview.emoji.FallingEmoji;
import com.talriza.wifiplay.customview.emoji.FallingView;
import com.talriza.wifiplay.manager.MediaManager;
import com.talriza.wifiplay.manager.PlayServiceManager;
import com.talriza.wifiplay.manager.WifiLManager;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.receiver.AirPlaneModeChangedReceiver;
import com.talriza.wifiplay.receiver.BaseBroadcastReceiver;
import com.talriza.wifiplay.receiver.HeadsetChangeReceiver;
import com.talriza.wifiplay.service.RemoteServiceConnection;
import com.talriza.wifiplay.service.ServiceCallback;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.utils.AnimatorUtils;
import com.talriza.wifiplay.utils.BitmapUtils;
import com.talriza.wifiplay.utils.CollectionUtils;
import com.talriza.wifiplay.utils.CryptoUtils;
import com.talriza.wifiplay.utils.DeviceRoleUtils;
import com.talriza.wifiplay.utils.FileUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.NetUtils;
import com.talriza.wifiplay.utils.PermissionList;
import com.talriza.wifiplay.utils.PreferenceHelper;
import com.talriza.wifiplay.utils.ScreenUtils;
import com.talriza.wifiplay.utils.StatusBarUtils;
import com.talriza.wifiplay.utils.StringUtils;
import com.talriza.wifiplay.utils.TaskChainUtils;
import com.talriza.wifiplay.utils.ThreadUtils;
import com.talriza.wifiplay.utils.TimeFormatUtils;
import com.talriza.wifiplay.utils.ToastUtils;
import com.talriza.wifiplay.utils.TransferPaths;
import com.talriza.wifiplay.utils.ViewUtils;
import com.talriza.wifiplay.utils.WakeLockHelper;
import com.talriza.wifiplay.utils.WeakContextHandler;
import com.talriza.wifiplay.zxing.CaptureActivity;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PartyClientActivity extends CaptureActivity
        implements ServiceConnectionCallback, ServiceCallback,
        View.OnClickListener {

    /**
     * logTag tags the general debug output, while lifeLogTag is used by the lifecycle callbacks
     * (onCreate, onStart, onPause, onResume, onStop, onDestroy, onConfigurationChanged), so the
     * two streams can be filtered apart.
     */
    private String logTag = "PartyClientActivity";
    private String lifeLogTag = "PartyClientActivityLife";

    //region wifi

    boolean wifiReceiverRegistered = false;
    /**
     * Built in onCreate with five actions but registered with wifiReceiver only inside
     * connectWifiAndJoin after a connection succeeds. This is why readJoinType, which can start
     * that worker thread, has to run after the filter exists.
     */
    IntentFilter wifiIntentFilter;
    /**
     * wifiManager and the two preference fields below are used together by clearWifiNetwork, which
     * reads "mNetworkIdKey" from the "savenetworkId" file and may remove that network id from the
     * system list.
     */
    WifiManager wifiManager;
    /**
     * Private preferences file "savenetworkId"; the key "mNetworkIdKey" uses -1 to mean that no
     * saved network id is held.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Becomes true only in onStopPlayback, when the service confirms the join. The 30 s join
     * timeout and the 20 s connect timeout both check it before they finish the activity.
     */
    private boolean serverAllowJoinParty = false;
    /**
     * Guard shared by finishToChooser, finishActivityQuietly, wifiReceiver, connectWifiAndJoin and
     * onDestroy. Once set, the quit sequence cannot run twice and broadcasts that arrive during
     * teardown are ignored.
     */
    private boolean finishing = false;
    /**
     * Counts DISCONNECTED network broadcasts. It goes back to 0 on CONNECTED, on any disconnect
     * before wifiConnectSuccess is set, on a new join, and after the count passes 4 once
     * connected.
     */
    int retryCount;

    /**
     * -1 means no click has been accepted yet; checkClickDebounce stores the elapsedRealtime of
     * the last accepted click here.
     */
    private long lastClickTime = -1;

    //endregion

    private boolean resumed = true;
    /**
     * Holds the "Ports" string from the QR payload, set just before connectWifiAndJoin runs.
     * startTimeSync returns early while it is null, so the service is never given a device name
     * before a QR payload has been handled.
     */
    private String currentHotpotName;
    /**
     * Set once when the user confirms leaving. It stops a second confirmation from starting
     * another leave thread and makes a pending startTimeSync worker return before it calls the
     * binder.
     */
    private boolean leaving = false;

    /**
     * Both timestamps are taken from elapsedRealtime in onCreate. onServiceConnected compares the
     * service's reported start time with createTime to tell an older service from a fresh one, and
     * passes activityStartTime to seekTo.
     */
    private long createTime = -1;
    private long activityStartTime = -1;
    /**
     * Null until onServiceConnected decides it. True means the service started no earlier than
     * this activity, false means a running service is being reused.
     */
    private Boolean playServiceIsNew = null;
    /**
     * Result of isPlaying on a reused service, read on the recovery thread. True leads to prepare,
     * save and the fresh-start logic; false leads to recoverPlaybackUi.
     */
    private Boolean prePlayServiceIsServer = null;
    /**
     * Serializes the recovery threads started by onServiceConnected, so a repeated connection
     * cannot run recoverPlaybackUi concurrently with an earlier one.
     */
    private Object serverLock = new Object();

    /**
     * 二维码内容
     */
    private String lastQrContent = null;

    /**
     * roleTag_systemExist copies this value (1) when the instance is constructed and is only
     * written to the onCreate log.
     */
    private int roleTag_playbackMode = 1;
    private int roleTag_systemExist = roleTag_playbackMode;
    /**
     * When true and the wifi receiver is being unregistered, onDestroyCleanup shows a disconnect
     * toast and clears it. It is set to true only when isHotspot is false, and cleared on a
     * Wi-Fi-disabled broadcast so that no second toast follows.
     */
    private boolean offLineFlag = false;
    /**
     * 是否wifi连接已经成功
     */
    private Boolean wifiConnectSuccess = false;
    /**
     * True once connectWifiAndJoin or recoverPlaybackUi treats the device as reachable to the
     * host. It decides whether the volume keys drop emojis, whether back asks before leaving, and
     * whether a Wi-Fi-disabled broadcast runs runPreconditionChecks.
     */
    private boolean wifiConnected = false;
    /**
     * serverCV
     */
    private Integer scanServerCv = null;
    /**
     * Computed before super.onCreate because getLayoutId reads it while the layout is inflated.
     * When true, bindViews goes straight to the connected UI instead of sizing the camera preview.
     */
    private Boolean scanJoinSuccess = false;
    /**
     * 是否是热点
     */
    private Boolean isHotspot = null;
    /**
     * 输入密码的弹窗
     */
    private OsAlertDialog mPsdDialog = null;
    /**
     * 暂存二维码内容
     */
    private String mPendingQrResult = null;
    /**
     * Set when the password dialog's confirm button is pressed. The dismiss listener reads it so
     * that a confirmed password does not also resume scanning.
     */
    private boolean mPsdConfirmed = false;

    @Override
    public void onNextRequested() {

    }

    @Override
    public void onSettingChanged(String fieldName, boolean value) {

    }

    // dismisses the emoji panel when message 1000 arrives
    private WeakContextHandler emojiHandler = new WeakContextHandler(this) {
        @Override
        public void handleMessageSafely(@NonNull Message message) {
            // Message 1000 is posted by showEmojiPanel with a 3000 ms delay, so the panel closes
            // itself three seconds after opening unless it was dismissed first. Exceptions from
            // dismiss are printed rather than thrown.
            if (message.what == 1000 && emojiPopup != null) {
                try {
                    emojiPopup.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Posts the toast through runOnUiThread, waits 50 ms on the calling thread, then starts the
     * quit sequence through finishToChooser.
     */
    @Override
    public void onPrevRequested() {
        showToast(getString(2131755250));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        LogUtils.logDebug(logTag, "finish serverNotifyPartyIsFullCallback");
        finishToChooser();
    }

    // whether the party music is playing
    private boolean isPlaying;

    @Override
    public void onSongProgress(Song songInfo, int duration, int progress) {

    }

    /**
     * Ends the activity without opening the chooser screen: finishActivityQuietly runs the same
     * quit logic as finishToChooser, and then the application-wide exit is requested.
     */
    @Override
    public void onClientDisconnected() {
        finishActivityQuietly();
        MyApp.getInstance().exitApp();
    }

    @Override
    public void onServerStateChanged(String song, String artist) {

    }

    @Override
    public void onPlaybackStateChanged(int state) {

    }

    @Override
    public void onSeek(int pos) {

    }

    @Override
    public void onVolumeChanged(int volume) {

    }

    @Override
    public void onPlaybackModeChanged(int mode) {

    }

    @Override
    public void onProgressSeek(int value) {

    }

    /**
     * finishToChooser returns at once if a quit is already in progress, so a server error that
     * arrives during teardown has no further effect.
     */
    @Override //  客户端收服务器停止
    public void onServerError() {
        LogUtils.logDebug(logTag, "finish clientReceiveServerStopParty");
        finishToChooser();
    }

    @Override
    public void onServerReady() {

    }

    @Override
    public void onServerFileProgress(ChooseSongInfo info) {

    }

    @Override
    public void onServerFileReceived(ChooseSongInfo info) {

    }

    @Override
    public void onFileReceived(int i, String s, String s1, boolean b) {

    }

    @Override
    public void onFileReceivedDetailed(int i, String s, String s1, String s2, boolean b) {

    }

    @Override
    public void onServerRequestSong(ChooseSongInfo info) {

    }


    /**
     * 监听网络状态的广播
     */
    private BaseBroadcastReceiver wifiReceiver = new BaseBroadcastReceiver() {

        /**
         * 网络状态变化时的响应
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // After a quit has begun, broadcasts are dropped so that no state changes or a second
            // finish can start from here.
            if (finishing) {
                return;
            }
            LogUtils.logDebug("wifiReceiver", "onReceive action:" + intent.getAction());
            // getAction is dereferenced directly in each check; every action handled below is one
            // of the five added to wifiIntentFilter in onCreate.
            if (intent.getAction().equals("android.net.conn.INET_CONDITION_ACTION")) {
                Log.i("wifiReceiver", "INET_CONDITION_ACTION");
                NetworkInfo infoW = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (null != infoW) {
                    Log.i("wifiReceiver", "INET_CONDITION_ACTION infoW.getState()：" + infoW.toString());
                }
            }

            //这个是wifi连接的状态
            if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                // True only when the supplicant error extra equals ERROR_AUTHENTICATING; a missing
                // extra reads as 0. The value and the state name are used only for the log line.
                boolean isConnectedFailed = isSupplicantError(intent);
                SupplicantState supState = getSupplicantState(intent);
                String stateStr;
                // Maps the supplicant state to its name for logging only; no state changes the
                // connection flags here.
                switch (supState) {
                    case AUTHENTICATING:
                        stateStr = "AUTHENTICATING";
                        break;
                    case ASSOCIATING:
                        stateStr = "ASSOCIATING";
                        break;
                    case ASSOCIATED:
                        stateStr = "ASSOCIATED";
                        break;
                    case FOUR_WAY_HANDSHAKE:
                        stateStr = "FOUR_WAY_HANDSHAKE";
                        break;
                    case GROUP_HANDSHAKE:
                        stateStr = "GROUP_HANDSHAKE";
                        break;
                    case COMPLETED:
                        stateStr = "COMPLETED";
                        break;
                    case DISCONNECTED:
                        stateStr = "DISCONNECTED";
                        break;
                    case INTERFACE_DISABLED:
                        stateStr = "INTERFACE_DISABLED";
                        break;
                    case INACTIVE:
                        stateStr = "INACTIVE";
                        break;
                    case SCANNING:
                        stateStr = "SCANNING";
                        break;
                    case DORMANT:
                        stateStr = "DORMANT";
                        break;
                    case UNINITIALIZED:
                        stateStr = "UNINITIALIZED";
                        break;
                    case INVALID:
                        stateStr = "INVALID";
                        break;
                    default:
                        stateStr = "default";
                        break;
                }
                LogUtils.logDebug("wifiReceiver", "onReceive SUPPLICANT_STATE_CHANGED_ACTION " +
                        "isConnectedFailed:" + isConnectedFailed + ";" +
                        "stateStr:" + stateStr + ";" +
                        "isValidState:" + SupplicantState.isValidState(supState));
            }
            // NETWORK_STATE_CHANGED_ACTION drives retryCount and can set wifiConnectSuccess when
            // the connected SSID matches targetSsid.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    String mCurrentSSID = info.getExtraInfo();
                    // Below API 28 the extra info carries the SSID, so only disconnects from the
                    // target network are counted; from API 28 on, every disconnect counts.
                    if (Build.VERSION.SDK_INT < 28) {
                        if (null != targetSsid && null != mCurrentSSID) {
                            if (mCurrentSSID.contains(targetSsid)) {
                                retryCount++;
                            }
                        }
                    } else {
                        retryCount++;
                    }
                    Log.i("wifiReceiver", "NetworkInfo State DISCONNECTED mRetryCount "
                            + retryCount + " ,mCurrentSSID: " + targetSsid + " ,extraInfo: " + mCurrentSSID);
                    // Once connected, the counter wraps: the fifth counted disconnect makes it 5,
                    // which is above 4, so it goes back to 0. Before the connection has succeeded,
                    // every disconnect resets it to 0.
                    if (wifiConnectSuccess) {
                        if (retryCount > 4) {
                            retryCount = 0;
                        }
                    } else {
                        retryCount = 0;
                    }
                } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    Log.i("wifiReceiver", "CONNECTED：" + info.toString());
                    retryCount = 0;
                    // For a Wi-Fi connection, the current SSID is compared with targetSsid
                    // ignoring case. A match sets wifiConnectSuccess, and nothing in this receiver
                    // sets it back to false.
                    if (ConnectivityManager.TYPE_WIFI == info.getType()) {
                        String currNetSSID = WifiLManager.getConnectedSSID(PartyClientActivity.this);
                        if (currNetSSID.equalsIgnoreCase(targetSsid)) {
                            //wifi连接的是想要连接的网络
                            wifiConnectSuccess = true;
                            Log.d("WifiConnectTag", "mWifiConnectSuccess = true");
                        } else {
                            Log.d("WifiConnectTag", "mWifiConnectSuccess can't judge");
                        }
                    }
                }
            }

            // A second route to the same flag: a CONNECTIVITY_ACTION broadcast for a connected
            // Wi-Fi network whose SSID matches targetSsid also marks the connection as successful.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                Log.i("wifiReceiver", "ConnectivityManager.CONNECTIVITY_ACTION");
                NetworkInfo infoW = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (null != infoW) {
                    Log.i("wifiReceiver", "infoW.getState()：" + infoW.toString());
                    if (NetworkInfo.State.CONNECTED == infoW.getState()
                            && ConnectivityManager.TYPE_WIFI == infoW.getType()) {
                        String currNetSSID = WifiLManager.getConnectedSSID(PartyClientActivity.this);
                        LogUtils.logDebug("wifiReceiver", "mWifiConnectSuccess = true currNetSSID:" + currNetSSID);
                        LogUtils.logDebug("wifiReceiver", "mWifiConnectSuccess = true NetworkInfo:" + infoW.toString());
                        if (currNetSSID.equalsIgnoreCase(targetSsid)) {
                            //wifi连接的是想要连接的网络
                            LogUtils.logDebug("wifiReceiver", "networkChangeReceiver mWifiConnectSuccess = true");
                            wifiConnectSuccess = true;
                        }
                    } else if (wifiConnectSuccess && NetworkInfo.State.DISCONNECTED == infoW.getState()) {
                        //wifi已连接热点断开
                        infoW.getType();
                    }
                }
            }

            //系统wifi的打开与关闭
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra reads as 0, which is neither of the two handled states, so such
                // a broadcast does nothing.
                int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifistate) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        // If the client was connected, runPreconditionChecks restarts the scan,
                        // shows a toast and finishes, all on its own schedulers. The code after it
                        // still runs on this thread.
                        if (wifiConnected) {
                            runPreconditionChecks();
                        }
                        // Before the target network has been confirmed, Wi-Fi going off ends
                        // processing here. After confirmation it shows a toast, clears offLineFlag
                        // so onDestroyCleanup adds no second toast, and finishes to the chooser.
                        if (!wifiConnectSuccess) {
                            return;
                        }
                        wifiEnabled = false;
                        ToastUtils.showToast(2131755260);
                        offLineFlag = false;
                        LogUtils.logDebug("wifiReceiver", "finish WifiReceiver WifiManager.WIFI_STATE_DISABLED");
                        finishToChooser();
                        break;
                    // Only records that Wi-Fi is on; no reconnection is attempted here.
                    case WifiManager.WIFI_STATE_ENABLED:
                        LogUtils.logDebug("wifiReceiver", "WifiReceiver WifiManager.WIFI_STATE_ENABLED");
                        wifiEnabled = true;
                        break;
                }
            }
        }
    };

    /**
     * Registered for "android.net.conn.CONNECTIVITY_CHANGE" in connectWifiAndJoin. It ignores the
     * intent's extras and asks ConnectivityManager for the active network instead.
     */
    private BaseBroadcastReceiver networkChangeReceiver = new BaseBroadcastReceiver() {
        private String tag = "networkChangeReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) PartyClientActivity.this
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                LogUtils.logDebug(tag, "no network");
                return;
            }
            // In effect the active network must be Wi-Fi and connected; the type is tested twice.
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && NetworkInfo.State.CONNECTED == activeNetworkInfo.getState()
                    && ConnectivityManager.TYPE_WIFI == activeNetworkInfo.getType()) {
                String typeName = activeNetworkInfo.getTypeName();
                String connectedSSID = WifiLManager.getConnectedSSID(PartyClientActivity.this);
                LogUtils.logDebug(tag, "typeName:" + typeName + ";netSSID:" + connectedSSID);
                // targetSsid starts as "" and is set only after a join succeeds, so before that no
                // non-empty SSID can match. The flag is only ever raised here, never cleared.
                if (!wifiConnectSuccess && targetSsid.equalsIgnoreCase(connectedSSID)) {
                    wifiConnectSuccess = true;
                    LogUtils.logDebug(tag, "mWifiConnectSuccess = true");
                }
            } else {
                activeNetworkInfo.getType();
            }
        }
    };

    /**
     * Receives "action_curr_music_play_completely", registered in onCreate and removed in
     * onDestroyCleanup, and fills the progress bar to its maximum on the UI thread.
     */
    private BaseBroadcastReceiver progressReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressSeekBar.setProgress(progressSeekBar.getMax());
                }
            });
        }
    };

    /**
     * Tracks WIFI_STATE_ENABLED and WIFI_STATE_DISABLED broadcasts from wifiReceiver.
     */
    private boolean wifiEnabled;

    /**
     * Reads EXTRA_SUPPLICANT_ERROR through getSupplicantErrorCode, so an intent without the extra
     * compares 0 against ERROR_AUTHENTICATING.
     */
    public static boolean isSupplicantError(Intent intent) {
        return WifiManager.ERROR_AUTHENTICATING == getSupplicantErrorCode(intent);
    }

    /**
     * Returns 0 when the intent has no supplicant error extra.
     */
    public static int getSupplicantErrorCode(Intent intent) {
        return intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
    }

    /**
     * Returns null when the intent carries no EXTRA_NEW_STATE.
     */
    private SupplicantState getSupplicantState(Intent intent) {
        return (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
    }


    /**
     * Can be called from binder, timer or worker threads because the toast is posted to the UI
     * thread.
     */
    private void showToast(String info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(info);
            }
        });

    }


    /**
     * These four snapshots are taken in onCreate and refreshed by onConfigurationChanged.
     * Comparing against them lets that method skip the view refresh when none of direction, font
     * scale, locale or night mode changed.
     */
    private boolean isRtl;
    private float lastFontScale;
    private Locale lastLocale;
    private boolean lastDarkMode;

    /**
     * 如果配置文件改变(比如说横竖屏切换)的话, 那么回执行这个方法
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtils.logDebug(lifeLogTag, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // Pushes the new configuration into the Resources object, so the reads below and the later
        // setText and getDrawable calls see the new values.
        getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
        boolean currentRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        float currentFontScale = getResources().getConfiguration().fontScale;
        boolean currentDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Any one difference triggers the full refresh. A change that alters none of the four,
        // such as rotation alone, stops after the resource update. The locale comparison uses
        // Locale.getDefault.
        if (isRtl != currentRtl ||
                lastFontScale != currentFontScale ||
                !Locale.getDefault().equals(lastLocale) ||
                lastDarkMode != currentDarkMode
        ) {
            lastLocale = Locale.getDefault();
            isRtl = currentRtl;
            lastFontScale = currentFontScale;
            lastDarkMode = currentDarkMode;

            ((TextView) findViewById(2131296813)).setTextLocale(lastLocale);
            // Text sizes are set again in sp after the new configuration, so a changed font scale
            // takes effect on views that are not inflated again.
            songNameView.setTextLocale(lastLocale);
            artistView.setTextLocale(lastLocale);

            ((TextView) findViewById(2131296813)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            songNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            artistView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);

            ((AppCompatButton) mGetConnectionInfoBtn).setTextLocale(lastLocale);
            ((AppCompatButton) mGetConnectionInfoBtn).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            ((AppCompatButton) mGetConnectionInfoBtn).setText(2131755226);

            // The root takes the new direction, and the three containers and extraView get RTL or
            // LTR explicitly.
            findViewById(2131296778).setLayoutDirection(getResources().getConfiguration().getLayoutDirection());
            if (currentRtl) {
                //RightToLeft
                findViewById(2131296522).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                findViewById(2131296528).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                if (extraView != null) {
                    extraView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                }
                findViewById(2131296672).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            } else {
                //LeftToRight
                findViewById(2131296522).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                findViewById(2131296528).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                if (extraView != null) {
                    extraView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
                findViewById(2131296672).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
            // Images and the background are set again so that drawables resolve against the new
            // configuration, for example the night-mode variants.
            mIconImgView.setImageResource(2131230915);
            mModeIcon.setImageResource(2131230918);
            findViewById(2131296476).setBackground(getDrawable(2131230914));
            ((TextView) findViewById(2131296813)).setText(2131755232);

            // The four dialog text views are refreshed only when they exist; all four are changed
            // together.
            if (dialogTitleView != null) {
                dialogTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                dialogMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                dialogOkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                dialogCancelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);

                dialogTitleView.setTextLocale(lastLocale);
                dialogMessageView.setTextLocale(lastLocale);
                dialogOkView.setTextLocale(lastLocale);
                dialogCancelView.setTextLocale(lastLocale);

                dialogTitleView.setText(2131755253);
                dialogMessageView.setText(2131755200);
                dialogOkView.setText(2131755195);
                dialogCancelView.setText(2131755139);
            }



            // A password dialog that is showing while a QR payload is pending is rebuilt. Its
            // dismiss listener is removed first, because otherwise dismissing would resume
            // scanning and clear mPsdDialog. handleQrContent then runs again with the same payload
            // and can show a new dialog.
            if (mPsdDialog != null) {
                if (mPsdDialog.isShowing() && mPendingQrResult != null) {
                    mPsdDialog.setOnDismissListener(null);
                    mPsdDialog.dismiss();
                    mPsdDialog = null;
                    handleQrContent(mPendingQrResult);
                } else {
                    mPsdDialog = null;
                }
            }

            // dismissEmojiPopup drops the container and the emoji list, so showEmojiPanel builds
            // them again with sizes and offsets measured under the new configuration.
            if (emojiPopup != null) {
                if (emojiPopup.isShowing()) {
                    dismissEmojiPopup();
                    showEmojiPanel();
                } else {
                    dismissEmojiPopup();
                }

            }

            // The leave dialog is cached by showLeavePartyDialog, so it is dropped and, if it was
            // visible, recreated to pick up the new locale.
            if (leavePartyDialog != null) {
                if (leavePartyDialog.isShowing()) {
                    leavePartyDialog.dismiss();
                    leavePartyDialog = null;
                    showLeavePartyDialog();
                } else {
                    leavePartyDialog = null;
                }
            }
        }
    }


    /**
     * Two ids lead to the same back handling and two lead to the same download request; unknown
     * ids are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 2131296338:
            case 2131296476: {
                onBackClicked();
                break;
            }
            case 2131296348: {
                launchMusicAdd();
                break;
            }
            case 2131296386: {
                openSettings();
                break;
            }
            case 2131296422: {
                onDownloadClicked();
                break;
            }
            case 2131296480: {
                onDownloadClicked();
                break;
            }
            case 2131296493: {
                onPlayToggleClicked();
                break;
            }
            case 2131296498: {
                showEmojiPanel();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Debounced by checkClickDebounce with a 300 ms gap, then calls reset on the service binder.
     * Nothing happens while the binder is not yet connected, and any exception from the call is
     * logged.
     */
    private void onPlayToggleClicked() {
        if (!checkClickDebounce()) {
            LogUtils.logDebug(logTag, "ifClickCanExecute return onClick R.id.img_playing");
            return;
        }
        try {
            if (playbackBinder == null) {
                LogUtils.logDebug(logTag, "onClick control.togglePlayStatus return");
                return;
            }
            LogUtils.logDebug(logTag, "onClick control.togglePlayStatus");
            playbackBinder.reset();
        } catch (Exception e) {
            LogUtils.logDebug(logTag, "onClick control.togglePlayStatus err:" + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * One RemoteServiceConnection that reports to this activity as both connection and service
     * callback. It is bound in registerWifiStateListener and unbound in unbindSongWatcher.
     */
    private RemoteServiceConnection wifiStateListener;

    /**
     * Called from super.onCreate to pick the layout. scanJoinSuccess must already be set, which is
     * why onCreate computes it before calling super.
     */
    @Override
    public int getLayoutId() {
        if (scanJoinSuccess) {
            return 2131492898;
        } else {
            return 2131492897;
        }
    }

    /**
     * Role tag 10 or the "intentExtraClientScanSuccess" extra marks a device that has already
     * joined, so the scanner is stopped and the connected layout is used.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.logDebug(lifeLogTag, "onCreate");
        // super.onCreate inflates getLayoutId(), so the skip-the-scanner state is read first.
        scanJoinSuccess = getIntent().hasExtra("intentExtraClientScanSuccess")
                || DeviceRoleUtils.getRoleTag(getApplicationContext()) == 10;
        super.onCreate(savedInstanceState);
        // Returning here skips all later setup, so none of the receivers, timers or service
        // binding are created for this instance.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!PermissionList.checkPermissions()) {
                finishToChooser();
                return;
            }
        }

        // Both routes store the scan-success role and stop the camera scan; any other start stores
        // the plain client role and leaves scanning running.
        if (getIntent().hasExtra("intentExtraClientScanSuccess")) {
            LogUtils.logDebug(logTag, "onCreate no need showing scan view");
            scanJoinSuccess = true;
            DeviceRoleUtils.setClientScanSuccessRoleTag(getApplicationContext());
            stopScanning();
        } else {
            if (DeviceRoleUtils.getRoleTag(getApplicationContext()) == 10) {
                scanJoinSuccess = true;
                DeviceRoleUtils.setClientScanSuccessRoleTag(getApplicationContext());
                stopScanning();
            } else {
                DeviceRoleUtils.setClientRoleTag(getApplicationContext());
            }
        }

        // The order below matters. bindViews assigns the emoji buttons used by initDecorAnimators
        // and the rotating layout used by initRotateAnimator. initViewsAndPrefs creates
        // songBinderHelper, which registerWifiStateListener uses to bind the service.
        registerAirplaneReceiver();
        initDtsController();
        initEmojiHelper();
        new PreferenceHelper(this);
        // Both start times are taken here, before the service binding is requested, so an already
        // running service reports an earlier start than createTime.
        createTime = SystemClock.elapsedRealtime();
        activityStartTime = SystemClock.elapsedRealtime();
        MyApp.getInstance().addActivity(this);
        LogUtils.logDebug("TestSystemTag", "onCreate testIfSystemExist systemWifiSuspendOptimizationsEnabled:" + roleTag_systemExist);
        StatusBarUtils.setStatusBarTransparent(this);
        initWakeLockHelper();
        // In the connected case, bindViews calls showConnectedUi, which touches only views
        // assigned earlier in bindViews.
        bindViews();
        initDecorAnimators();
        initViewsAndPrefs();
        startTimeSyncTimer();
        registerWifiStateListener();


        // The filter is only built here; connectWifiAndJoin registers wifiReceiver with it after a
        // successful connection.
        wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction("android.net.conn.INET_CONDITION_ACTION");
        wifiIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        //WiFi管理对象
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Opened once and kept with its editor so clearWifiNetwork can reset the stored network id
        // during the quit sequence.
        prefs = getSharedPreferences("savenetworkId", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Baseline values for onConfigurationChanged. lastLocale comes from the configuration
        // here, but later comparisons use Locale.getDefault.
        isRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        lastFontScale = getResources().getConfiguration().fontScale;
        lastLocale = getResources().getConfiguration().locale;
        lastDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Registered for the whole activity life; onDestroyCleanup unregisters it.
        progressReceiver.registerAction(this, "action_curr_music_play_completely");
        // setFullscreen replaces all system UI flags, so setImmersiveMode is called after it to
        // add the light navigation bar flag back.
        setFullscreen(false);
        setNavigationBarColor(this, getResources().getColor(2131100081));
        setImmersiveMode(this, true);
        // Must come before readJoinType, because a join started there passes wifiStateWatcher to
        // WifiLManager.connectWifi.
        initWifiStateWatcher();
        // Last, because a discovery join starts its thread here, and that thread registers
        // wifiReceiver with wifiIntentFilter.
        readJoinType();
    }

    /**
     * Emoji, bitmap and animator resources are always released here; the receivers, timers and
     * service binding are released only if no quit path ran first.
     */
    @Override
    protected void onDestroy() {
        LogUtils.logDebug(lifeLogTag, "onDestroy");
        // The camera is released before the superclass teardown.
        releaseCamera();
        super.onDestroy();
        WifiLManager.releaseNetworkCallback(this);

        // The album bitmap is recycled here because no view will use it after destroy; a failure
        // is logged and the field is cleared anyway.
        if (albumBitmap != null) {
            try {
                albumBitmap.recycle();
            } catch (Exception e) {
                Log.d(logTag, "Bitmap recycle err. mAlbumRoundBitmap. err:" + e.getMessage());
                e.printStackTrace();
            }
            albumBitmap = null;
        }

        releaseAnimators();
        // The handler is cleared and nulled, and the popup's dismiss listener checks for null
        // before using it.
        if (emojiHandler != null) {
            emojiHandler.removeCallbacksAndMessages(null);
            emojiHandler = null;
        }

        if (emojiPopup != null) {
            emojiPopup.dismiss();
            emojiPopup = null;
        }

        cancelRotateListeners();

        // finishToChooser and finishActivityQuietly already ran this cleanup through
        // executeQuitLogic and set finishing, so it runs here only for a destroy that neither
        // started.
        if (!finishing) {
            finishing = true;
            releaseWakeLock();
            onDestroyCleanup();
            cancelTimer();
            stopTimeSync();
            unbindSongWatcher();
        }
        // These two receivers are not part of executeQuitLogic, so they are released on every
        // destroy.
        unregisterHeadsetReceiver();
        unregisterAirplaneReceiver();

        if (dtsController != null) {
            dtsController.unsubscribe();
        }

        releaseEmojiHelper();
        clearUnusedHookA();

        if (leavePartyDialog != null) {
            if (leavePartyDialog.isShowing()) {
                leavePartyDialog.dismiss();
                leavePartyDialog = null;
            }
        }
        if (mPsdDialog != null) {
            if (mPsdDialog.isShowing()) {
                mPsdDialog.dismiss();
                mPsdDialog = null;
            }
        }

        // After the activity leaves the app registry, a state broadcast with value 0 is sent and
        // the audio parameter "party_channel=off;" is set, whichever route led to destroy.
        MyApp.getInstance().removeActivity(this);
        MyApp.getInstance().runGc();
        broadcastAllowKill(true);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setParameters("party_channel=off;");
    }

    /**
     * While connected, either volume key drops an emoji burst through emojiPlayer and returns
     * false without passing the key to super.
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (wifiConnected) {
                    triggerEmojiFall();
                    return false;
                } else {
                    return super.onKeyDown(keyCode, event);
                }

            case KeyEvent.KEYCODE_VOLUME_UP:
                if (wifiConnected) {
                    triggerEmojiFall();
                    return false;
                } else {
                    return super.onKeyDown(keyCode, event);
                }

            // Camera and focus keys are consumed so that nothing else reacts to them while the
            // scanner may be active.
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 当按下键盘的退出键时
     */
    private long backPressTime = -1;

    /**
     * Back is handled in order: close the emoji panel, clear falling emojis, leave at once if not
     * connected, otherwise require a second press within 2000 ms. Pressing at 10000 ms shows the
     * toast, and pressing again at 11500 ms (1500 < 2000) moves the task back. In lock task mode
     * neither the toast nor the move happens.
     */
    @Override
    public void onBackPressed() {
        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();

            backPressTime = -1;

            return;
        }

        if (fallingView.clearEmojis()) {
            backPressTime = -1;

            return;
        }

        // Before a connection there is no party to keep alive, so back goes straight to the
        // chooser.
        if (!wifiConnected) {
            LogUtils.logDebug(logTag, "finish onKeyDown KEYCODE_BACK !connectSuccess");
            finishToChooser();
            return;
        }

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        long currentTimeMillis = SystemClock.elapsedRealtime();

        // A negative backPressTime means no first press is pending; the first two branches above
        // reset it so that an earlier press cannot be paired with a later one.
        if (backPressTime < 0 || currentTimeMillis - backPressTime >= 2000) {
            if (!am.isInLockTaskMode()) {
                ToastUtils.showToast(getString(2131755151));
            }
            backPressTime = currentTimeMillis;
        } else {
            if (!am.isInLockTaskMode()) {
                moveTaskToBack(true);
            }
            backPressTime = -1;
        }


    }

    /**
     * resumed = false stops received emojis from being played. The progress task is stopped but
     * kept so onResume can restart it.
     */
    @Override
    protected void onPause() {
        LogUtils.logDebug(lifeLogTag, "onPause");
        super.onPause();
        resumed = false;
        pauseAnimators();
        pauseRotate();
        if (timeSyncTask != null) {
            timeSyncTask.stop();
        }
    }

    @Override
    protected void onRestart() {
        LogUtils.logDebug(lifeLogTag, "onRestart");
        super.onRestart();
    }

    /**
     * The play service is started on every resume, but startPlayService does nothing while
     * PartyConfig.hotspotActive is set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.logDebug(lifeLogTag, "onResume");
        // Runs before the wake lock and animations so that the service exists when the binding set
        // up in onCreate connects.
        startPlayService();
        if (wakeLockHelperField != null) {
            wakeLockHelperField.acquireWakeLock();
        }
        resumed = true;
        // Animations, rotation and progress updates restart only while the party is playing;
        // onSongTransfer and onSongStatus start them otherwise.
        if (isPlaying) {
            startAnimators();
            resumeRotate();
            if (timeSyncTask != null) {
                timeSyncTask.start();
            }
        }
        if (dtsController != null) {
            dtsController.updateDtsMode();
        }
    }

    @Override
    protected void onStart() {
        LogUtils.logDebug(lifeLogTag, "onStart");
        super.onStart();
    }

    /**
     * Falling emojis still on screen are cleared when the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        LogUtils.logDebug(lifeLogTag, "onStop");
        super.onStop();
        if (fallingView.getVisibility() == View.VISIBLE) {
            fallingView.clearEmojis();
        }
    }

    /**
     * Requires songBinderHelper, which initViewsAndPrefs creates; the connection reports back
     * through onServiceConnected.
     */
    private void registerWifiStateListener() {
        wifiStateListener = new RemoteServiceConnection(this, this, this);
        songBinderHelper.bindPlayService(wifiStateListener);
    }

    /**
     * Does nothing before initEmojiHelper or after releaseEmojiHelper.
     */
    private void triggerEmojiFall() {
        if (emojiPlayer != null) {
            emojiPlayer.fall();
        }
    }

    // waits for the join timer, then gives the wifi connection 20 seconds
    private void scheduleConnectTimeout() {
        Timer connectTimer;
        // Polls every 20 ms until the join timer exists. In connectWifiAndJoin,
        // scheduleJoinTimeout runs just before, so the loop ends on its first pass there.
        while (true) {
            connectTimer = timer;
            if (connectTimer != null) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Shares the join timer, so cancelTimer cancels this check too. After 20000 ms it finishes
        // only if the join was not confirmed and the Wi-Fi receivers never saw the target SSID.
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!serverAllowJoinParty && !wifiConnectSuccess) {
                    showConnectFailToast();
                    LogUtils.logDebug(logTag, "finish wifi hasn't been connected successfully duration 20 seconds");
                    finishToChooser();
                }
            }
        }, 20000);
    }

    /**
     * Same guard and quit logic as finishToChooser, but it neither opens the chooser nor hides the
     * loading dialog or releases the camera here.
     */
    private void finishActivityQuietly() {
        if (finishing) {
            return;
        }

        finishing = true;
        executeQuitLogic();
        MyApp.enabledFlag = true;
        finish();
    }

    /**
     * Opens the song picker only while the binder reports isConnected. Request code 2 is matched
     * in onActivityResult, and "from_activity" "2" tells the picker who started it.
     */
    private void launchMusicAdd() {
        IPlayControl control = playbackBinder;
        if (control == null) {
            return;
        }
        boolean isPlaying = false;
        try {
            isPlaying = control.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isPlaying) {
            return;
        }
        Intent intent = new Intent(this, MusicAddActivity.class);
        intent.putExtra("from_activity", "2");
        startActivityForResult(intent, 2);
    }

    /**
     * Detaching the update listener stops the animator from setting rotation on rotatingLayout
     * after destroy.
     */
    public void cancelRotateListeners() {
        if (rotateAnimator != null) {
            rotateAnimator.removeAllUpdateListeners();
        }
    }


    /**
     * musicDuration is cast to int before formatting, and the text is set on the UI thread.
     */
    private void updateDurationText() {
        final String finalDuration = TimeFormatUtils.formatDuration((int) musicDuration);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                durationView.setText(finalDuration);
            }
        });


    }

    /**
     * The pivot is set from the current size each time rotation starts, so the cover spins around
     * its center even if its size changed after layout.
     */
    private void centerRotationPivot() {
        rotatingLayout.setPivotX(rotatingLayout.getWidth() / 2);
        rotatingLayout.setPivotY(rotatingLayout.getHeight() / 2);
    }

    /**
     * Quit steps run in a fixed order: role reset, wake lock, temp files, receivers and saved
     * network, timer, hook, progress task, unbinding and finally stopping the service. Each
     * elapsed gap goes to one log line; the third gap covers both onDestroyCleanup and
     * clearWifiNetwork. An exception stops the remaining steps and is logged.
     */
    private void executeQuitLogic() {
        try {
            DeviceRoleUtils.resetRoleTag(getApplicationContext());
            long start0 = SystemClock.elapsedRealtime();
            releaseWakeLock();
            long start1 = SystemClock.elapsedRealtime();
            deleteTempFiles();
            long start2 = SystemClock.elapsedRealtime();
            onDestroyCleanup();
            // Runs after the receivers are unregistered, so removing the saved network does not
            // feed back into wifiReceiver.
            clearWifiNetwork();
            long start3 = SystemClock.elapsedRealtime();
            cancelTimer();
            long start4 = SystemClock.elapsedRealtime();
            clearUnusedHookB();
            long start5 = SystemClock.elapsedRealtime();
            stopTimeSync();
            long start6 = SystemClock.elapsedRealtime();
            unbindSongWatcher();
            long start7 = SystemClock.elapsedRealtime();
            stopPlayService();
            LogUtils.logDebug("TimeTag", "1:" + (start1 - start0) + "ms;" +
                    "2:" + (start2 - start1) + "ms;" +
                    "3:" + (start3 - start2) + "ms;" +
                    "4:" + (start4 - start3) + "ms;" +
                    "5:" + (start5 - start4) + "ms;" +
                    "6:" + (start6 - start5) + "ms;" +
                    "7:" + (start7 - start6) + "ms;" +
                    "8:" + (SystemClock.elapsedRealtime() - start7) + "ms;");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError(logTag, "executeQuitLogic err:" + e.getMessage());
        }
    }

    /**
     * Nulling the task after stopping it means later onResume or song callbacks cannot restart
     * progress updates.
     */
    private void stopTimeSync() {
        if (timeSyncTask != null) {
            timeSyncTask.stop();
            timeSyncTask = null;
        }
    }

    /**
     * Each runnable is paired by index with a scheduler: restartScan on io, the toast on the main
     * thread, then finishToChooser on io.
     */
    private void runPreconditionChecks() {
        TaskChainUtils.runSequentially(new Scheduler[]{Schedulers.io(),
                        AndroidSchedulers.mainThread(), Schedulers.io()},
                new Runnable[]{PartyClientActivity.this::restartScan, PartyClientActivity.this::showToastMessage, PartyClientActivity.this::finishToChooser});
    }

    private void showToastMessage() {
        ToastUtils.showToast(2131755261);
    }

    /**
     * Clears the transfer directory that onMetricReported also reads the .pcm files from.
     */
    private void deleteTempFiles() {
        FileUtils.clearDirectory(TransferPaths.getTransferDirPath(getApplicationContext()));
    }


    /**
     * The first click is always accepted, and later clicks must come at least 300 ms after the
     * last accepted one. With an accepted click at 1000 ms, a click at 1200 ms is rejected and
     * leaves the stamp at 1000, while one at 1350 ms is accepted.
     */
    private boolean checkClickDebounce() {
        if (lastClickTime < 0) {
            lastClickTime = SystemClock.elapsedRealtime();

            return true;
        }

        long currentTime = SystemClock.elapsedRealtime();

        if (currentTime - lastClickTime < 300) {
            return false;
        }

        lastClickTime = currentTime;

        return true;
    }

    /**
     * Clearing PartyConfig.hotspotActive lets a later startPlayService start the service again.
     */
    private void stopPlayService() {
        PlayServiceManager.stopPlayService(this);
        PartyConfig.hotspotActive = false;
    }

    /**
     * PartyConfig.hotspotActive is a static flag, so a service already started by another screen
     * is not started a second time.
     */
    private void startPlayService() {
        if (!PartyConfig.hotspotActive) {
            startService(new Intent(this, PlayService.class));
            PartyConfig.hotspotActive = true;
        }
    }

    /**
     * songBinderHelper is nulled after unbinding, so a second call from onDestroy does nothing.
     */
    private void unbindSongWatcher() {
        if (songBinderHelper != null && wifiStateListener != null) {
            songBinderHelper.unbindPlayService(wifiStateListener);
            songBinderHelper = null;
        }
    }

    /**
     * joinType 2 arrives with the payload in the "QRInfo" extra: the scanner stops, the connected
     * UI shows and the payload is handled at once. Any other value is only stored.
     */
    private void readJoinType() {
        if (getIntent().hasExtra("joinType")) {
            joinType = getIntent().getIntExtra("joinType", 0);
            if (joinType == 2) {
                stopScanning();
                showConnectedUi();
                handleQrContent(getIntent().getStringExtra("QRInfo"));
            }
        }
    }

    /**
     * Unmutes and clears the service, then tries startTimeSync, which returns early until both the
     * binder and currentHotpotName exist.
     */
    private void executeLogicAsPlayServiceIsNew() {
        try {
            playbackBinder.setMute(false);
            playbackBinder.clear();
            startTimeSync();
        } catch (Exception e) {
            LogUtils.logDebug(logTag, "executeLogicAsPlayServiceIsNew err:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on the recovery thread under serverLock. It restores the UI from a reused service only
     * if Wi-Fi is on, the service has a stored path, the earlier server address is reachable and a
     * timestamp exists. Each failed check falls back to executeLogicAsPlayServiceIsNew.
     */
    private void recoverPlaybackUi() {
        if (!WifiLManager.isWifiEnabled(this)) {
            LogUtils.logDebug(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 1 return");
            executeLogicAsPlayServiceIsNew();
            return;
        }

        String qrContent = null;
        try {
            qrContent = playbackBinder.getCurrentPath();
        } catch (RemoteException e) {
            LogUtils.logError(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.1 err:" + e.getMessage());
            e.printStackTrace();
        }
        if (qrContent == null) {
            LogUtils.logDebug(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.1 return");
            executeLogicAsPlayServiceIsNew();
            return;
        }

        // The current hotspot address is compared with the address the service stored, so a device
        // still on the same host can skip the network probe.
        String currHotpotIp = WifiLManager.getHotspotIpAddress(this, 8);
        boolean reachable = false;
        String preServerIp = null;
        try {
            preServerIp = playbackBinder.getToken();
            LogUtils.logDebug(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.2 preServerIp:" + preServerIp);
            if (StringUtils.isEmpty(preServerIp) || preServerIp.equalsIgnoreCase("0.0.0.0")) {
                preServerIp = null;
            }
        } catch (RemoteException e) {
            LogUtils.logError(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.2 err:" + e.getMessage());
            e.printStackTrace();
        }
        // Matching addresses count as reachable without probing; otherwise a 1000 ms reachability
        // test runs on this thread, and any exception counts as unreachable.
        if (currHotpotIp != null && preServerIp != null) {
            if (currHotpotIp.equals(preServerIp)) {
                LogUtils.logDebug(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.2 currHotpotIp.equals(preServerIp)");
                reachable = true;
            } else {
                try {
                    reachable = InetAddress.getByName(preServerIp).isReachable(1000);
                    LogUtils.logDebug(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.2 gain reachable:" + reachable);
                } catch (Exception e) {
                    LogUtils.logDebug(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.2 gain reachable err:" + e.getMessage());
                    e.printStackTrace();
                    reachable = false;
                }
            }
        } else {
            LogUtils.logDebug(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.2 gain reachable false for null. currHotpotIp:" + currHotpotIp + " ; preServerIp:" + preServerIp);
        }

        // With the old server gone, Wi-Fi is turned off before the service is reset for a fresh
        // join.
        if (!reachable) {
            LogUtils.logDebug(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.2 return. currHotpotIp:" + currHotpotIp + " ; preServerIp:" + preServerIp);
            WifiLManager.closeWifi(this);
            executeLogicAsPlayServiceIsNew();
            return;
        }

        // From here on the old session is being restored, so the loading dialog is no longer
        // needed.
        hideLoadingDialog();

        long firstStartTime = Long.MAX_VALUE;
        try {
            firstStartTime = playbackBinder.getTimestamp();

        } catch (RemoteException e) {
            LogUtils.logError(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.3 err:" + e.getMessage());
            e.printStackTrace();
        }

        // Long.MAX_VALUE is the sentinel for a failed timestamp call, which falls back to the
        // fresh-start logic.
        if (firstStartTime == Long.MAX_VALUE) {
            LogUtils.logDebug(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.3 return");
            executeLogicAsPlayServiceIsNew();
            return;
        }

        LogUtils.logDebug(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.3 execute");

        // Marks the client as connected and switches the layout, just as a new join does.
        wifiConnected = true;
        showConnectedUi();


        String currMusicPath = null;
        int playStatus = 0;
        try {
            currMusicPath = playbackBinder.getDeviceName();
            playStatus = playbackBinder.getMode();
        } catch (RemoteException e) {
            LogUtils.logError(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.3.1 err:" + e.getMessage());
            e.printStackTrace();
            playStatus = 0;
        }
        // Only mode 3 is read as playing; a failed call leaves playStatus at 0, which shows the
        // stopped state.
        isPlaying = playStatus == 3;
        LogUtils.logDebug(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.3 execute. currMusicPath:" + currMusicPath + ";isPlaying:" + isPlaying);
        if (currMusicPath != null) {
            final String songPath = currMusicPath;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A playing session goes through onSongStatus with a fresh Song whose duration
                    // comes from getTrackLength, so the title, cover, animations and progress task
                    // restart.
                    if (isPlaying) {
                        LogUtils.logDebug(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.4 songChanged");
                        updatePlayState(10);
                        Song song = new Song(songPath);
                        if (playbackBinder != null) {
                            try {
                                song.duration = playbackBinder.getTrackLength(songPath);
                            } catch (Exception e) {
                                LogUtils.logDebug(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI gainStoredMusicDuration err:" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                        // Index -1 and false stand in for the callback arguments, which
                        // onSongStatus does not read.
                        onSongStatus(song, -1, false);
                    } else {
                        LogUtils.logDebug(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI 2.4 stopPlay");
                        Song song = new Song(songPath);
                        if (playbackBinder != null) {
                            try {
                                song.duration = playbackBinder.getTrackLength(songPath);
                            } catch (Exception e) {
                                LogUtils.logDebug(logTag, "PlayServiceTag gainDataFromServiceAndRecoveryUI gainStoredMusicDuration err:" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                        // A stopped session goes through onSongTransferDone, which shows the song
                        // and updates progress once, then the cover and current position are set.
                        onSongTransferDone(song, -1, -1);
                        showAlbumImage(song);
                        updatePlaybackProgress();
                    }
                }
            });

        }
    }

    /**
     * Posted to the UI thread so worker and binder threads can call it; the dialog is nulled so
     * showLoadingDialog can create a new one.
     */
    private void hideLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                } catch (Exception e) {
                    Log.e("CatchExceptionTag", "ClientPage. hideLoadingDialog. err:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One turn of 0 to 360 degrees every 15000 ms, repeating without end at constant speed. The
     * value is applied through the update listener, so cancelRotateListeners is enough to stop it
     * moving the view.
     */
    private void initRotateAnimator() {
        rotatingLayout.setRotation(0);
        rotateAnimator = ObjectAnimator.ofFloat(0f, 360f);
        rotateAnimator.setDuration(15000);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.addUpdateListener(animation -> {
            float rotation = (float) animation.getAnimatedValue();
            rotatingLayout.setRotation(rotation);
        });
    }

    /**
     * Created once; releaseEmojiHelper releases it and nulls it in onDestroy.
     */
    private void initEmojiHelper() {
        if (emojiPlayer == null) {
            emojiPlayer = new EmojiPlayer(this);
        }
    }


    /**
     * Also assigns the play status view, song name and artist views, and creates the media reader
     * and the PlayServiceManager used by registerWifiStateListener.
     */
    private void initViewsAndPrefs() {
        playStatusView = findViewById(2131296493);
        songNameView = findViewById(2131296812);
        artistView = findViewById(2131296811);
        artistView.setVisibility(View.VISIBLE);
        playStatusView.setOnClickListener(this);
        // The mkdir result is not checked.
        File file = new File("/storage/emulated/0/acmeMusicTransfer");
        if (!file.exists()) {
            file.mkdir();
        }
        songInfoReader = MediaManager.getInstance();
        songBinderHelper = new PlayServiceManager(this);
    }

    /**
     * A connected client has to confirm leaving through the dialog; an unconnected one leaves at
     * once.
     */
    private void onBackClicked() {

        if (wifiConnected) {
            backPressTime = -1;
            showLeavePartyDialog();
        } else {
            LogUtils.logDebug(logTag, "finish R.id.img_back else");
            finishToChooser();
        }

    }

    /**
     * The dialog is built once and reused until onConfigurationChanged or onDestroy drops it.
     */
    private void showLeavePartyDialog() {
        if (leavePartyDialog == null) {
            OsAlertDialog.Builder builder = new OsAlertDialog.Builder(this);
            builder.setTitle(2131755253);
            builder.setMessage(2131755200);
            builder.setPositiveButton(2131755195, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // leaving makes the confirm action run once, even if the button is pressed
                    // again before finish.
                    if (leaving) {
                        return;
                    }
                    leaving = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (playbackBinder != null) {
                                try {
                                    LogUtils.logDebug(logTag, "control.clientLeaveParty");
                                    playbackBinder.cancelAll();
                                } catch (RemoteException e) {
                                    LogUtils.logError(logTag, "control.clientLeaveParty err:" + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                            LogUtils.logDebug(logTag, "show wifi linked time:WifiLManager.closeWifi");
                            // Same offLineFlag rule as in onSettingToggled.
                            if (isHotspot != null && !isHotspot) {
                                offLineFlag = true;
                            } else {
                                offLineFlag = false;
                            }
                            // The 200 ms pause follows the cancelAll request, on the worker
                            // thread, before the quit sequence starts.
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            LogUtils.logDebug(logTag, "finish showClientLeavePartyDialog ok");
                            finishToChooser();
                        }
                    }).start();
                }
            });
            builder.setNegativeButton(2131755139, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            leavePartyDialog = builder.create();
        }
        leavePartyDialog.show();
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    /**
     * Created once with 22 dp of vertical padding; initEmojiPopup adds that padding to
     * emojiItemSize to get the panel height.
     */
    private void createEmojiContainer() {
        if (emojiContainer == null) {
            emojiContainer = new LinearLayout(this);
            emojiContainer.setPadding(0, ScreenUtils.dpToPx(this, 22f),
                    0, ScreenUtils.dpToPx(this, 22f));
        }
    }

    /**
     * The drawable is found by name from the emoji's value, with its key as the resource type.
     * Clicking an item closes the panel, plays the emoji locally and sends it to the server
     * through the binder.
     */
    private void addEmojiItem(EmojiInfo emojiInfo) {
        emojiResId = getResources().getIdentifier(emojiInfo.value,
                emojiInfo.key, getPackageName());

        emojiImageView = new AppCompatImageView(this);
        emojiImageView.setImageResource(emojiResId);
        emojiImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // One LayoutParams is shared by all items and sized from emojiItemSize and
        // emojiMarginStart, which showConnectedUi computes.
        if (emojiLayoutParams == null) {
            emojiLayoutParams = new LinearLayout.LayoutParams(
                    (int) emojiItemSize, (int) emojiItemSize);
            emojiLayoutParams.setMarginStart((int) emojiMarginStart);
        }
        // Captures emojiInfo, so each view sends its own emoji even though emojiImageView is
        // overwritten for every item.
        emojiImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ClientEmojiTag", "emojiItemView. onClick. event.");
                emojiPopup.dismiss();
                EmojiCommand emojiCommand = new EmojiCommand(emojiInfo.key, emojiInfo.value);
                playEmojiAnimation(emojiCommand);

                sendEmojiToServer(emojiInfo);
            }
        });
        emojiContainer.addView(emojiImageView, emojiLayoutParams);
    }

    /**
     * Each fraction is its distance over 32: 15/32 = 0.46875, 18/32 = 0.5625, 28/32 = 0.875 and
     * 10/32 = 0.3125, so a larger jitter distance goes with a larger fraction.
     */
    private void initDecorAnimators() {
        emojiAnimSet1 = createAnimatorSet(emojiButton1, 15f, 0.46875f);
        ringAnimSet = createAnimatorSet(emojiButton2, 18f, 0.5625f);
        emojiAnimSet3 = createAnimatorSet(emojiButton3, 28f, 0.875f);
        emojiAnimSet4 = createAnimatorSet(emojiButton4, 10f, 0.3125f);
    }

    /**
     * Size and position are computed once, when the popup is created, and reused until
     * dismissEmojiPopup drops it.
     */
    private void initEmojiPopup() {
        if (emojiPopup == null) {
            emojiPopup = new PopupWindow(this, null, 0, 2131820871);
            emojiPopup.setContentView(emojiContainer);
            panelWidth = ScreenUtils.getRealScreenWidth(this) - ScreenUtils.dpToPx(this, 32f);
            emojiPopup.setWidth(panelWidth);
            emojiPopup.setOutsideTouchable(true);

            int[] smileIconLoc = new int[2];
            playStatusView.getLocationOnScreen(smileIconLoc);
            float emojiPanelHeight = emojiContainer.getPaddingTop() + emojiContainer.getPaddingBottom() + emojiItemSize;
            // The panel sits above the play status view: its top y minus the panel height minus
            // 18/56 of the view height. With y = 1800, 44 px of padding on each side and 96 px
            // items, and a 112 px view, that is 1800 − 184 − 36 = 1580.
            panelYOffset = (int) (smileIconLoc[1] - emojiPanelHeight
                    - playStatusView.getHeight() * 18f / 56f);
            playStatusView.getWidth();
            Log.d("ShowValue", "emojiPanelYOffset:" + panelYOffset);

            // Removing pending message 1000 keeps the three-second auto-dismiss from acting on a
            // later panel.
            emojiPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    try {
                        if (emojiHandler != null) {
                            emojiHandler.removeMessages(1000);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        }
    }

    /**
     * The container and list are dropped with the popup, so the next showEmojiPanel builds views,
     * sizes and offsets again. A list that is already empty is not nulled, so it is not reloaded.
     */
    private void dismissEmojiPopup() {
        if (emojiPopup != null) {
            if (emojiPopup.isShowing()) {
                emojiPopup.dismiss();
            }
            emojiContainer = null;
            if (CollectionUtils.isNotEmpty(emojiList)) {
                emojiList.clear();
                emojiList = null;
            }
            emojiPopup = null;
        }
    }

    /**
     * Assigns views and click listeners, sets up the rotation, and either sizes the camera preview
     * or shows the connected layout at once.
     */
    @SuppressLint("WrongViewCast")
    private void bindViews() {
        mIconImgView = findViewById(2131296338);
        mModeIcon = findViewById(2131296386);
        mIconImgView.setImageResource(2131230915);
        mModeIcon.setImageResource(2131230918);
        mIconImgView.setOnClickListener(this);
        mModeIcon.setOnClickListener(this);
        smileView = findViewById(2131296498);
        mDownloadIcon = findViewById(2131296480);
        smileView.setOnClickListener(this);
        mDownloadIcon.setOnClickListener(this);
        mFileReceiveProgressTv = findViewById(2131296810);
        mGetConnectionInfoBtn = findViewById(2131296348);


        mGetConnectionInfoBtn.setOnClickListener(this);
        mTvTitle = findViewById(2131296813);
        previewSurface = findViewById(2131296648);
        mPendingPreviewAreaContainer = findViewById(2131296522);
        mConnectLayout = findViewById(2131296528);
        rotatingLayout = findViewById(2131296508);
        mTileImg = findViewById(2131296507);
        initRotateAnimator();
        mControlLayout = findViewById(2131296455);
        emojiButton1 = findViewById(2131296485);
        emojiButton2 = findViewById(2131296486);
        emojiButton3 = findViewById(2131296487);
        emojiButton4 = findViewById(2131296488);
        findViewById(2131296476).setOnClickListener(this);
        findViewById(2131296672);

        // Posted so the preview surface has been measured before its size is read.
        if (!scanJoinSuccess) {
            previewSurface.post(new Runnable() {
                @Override
                public void run() {
                    int surfaceViewHeight = previewSurface.getHeight();
                    LogUtils.logDebug(logTag, "preview_view:" + surfaceViewHeight);
                    ScreenUtils.dpToPx(PartyClientActivity.this, 395f);
                    ViewUtils.setVisible(mTvTitle);
                    mTvTitle.setSelected(true);
                    try {
                        if (getCameraManager() != null &&
                                getCameraManager().getOpenCamera() != null &&
                                getCameraManager().getOpenCamera().getCamera() != null &&
                                getCameraManager().getOpenCamera().getCamera().getParameters() != null &&
                                getCameraManager().getOpenCamera().getCamera().getParameters().getPreviewSize() != null) {
                            Camera.Size size = getCameraManager().getOpenCamera().getCamera().getParameters().getPreviewSize();
                            int surfaceViewWidth = previewSurface.getWidth();
                            int surfaceViewHeight1 = previewSurface.getHeight();
                            // Both sizes are put into portrait form (width ≤ height) before
                            // comparing aspect ratios.
                            if (surfaceViewWidth > surfaceViewHeight1) {
                                int tempW = surfaceViewHeight1;
                                surfaceViewHeight1 = surfaceViewWidth;
                                surfaceViewWidth = tempW;
                            }
                            if (size.width > size.height) {
                                int tempW = size.width;
                                size.width = size.height;
                                size.height = tempW;
                            }
                            // If the ratios differ by more than 1 %, the surface is stretched on
                            // one axis. A 1920x1080 preview becomes 1080x1920; on a 1080x2340
                            // surface, diff1 = 1080·2340 / (1920·1080) = 1.21875, so scaleX
                            // becomes 1.21875. A ratio below 1 scales Y by 1/diff1 instead.
                            float diff1 = size.width * surfaceViewHeight1 * 1.0f / (size.height * surfaceViewWidth * 1.0f);
                            if (diff1 <= 0.99f || diff1 >= 1.01f) {
                                if (diff1 >= 1.0f) {
                                    previewSurface.setScaleX(diff1);
                                } else {
                                    previewSurface.setScaleY(1f / diff1);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            showConnectedUi();
        }
        elapsedTimeView = findViewById(2131296801);
        durationView = findViewById(2131296798);
        progressSeekBar = findViewById(2131296601);
        // Returning true consumes every touch, so the bar only shows progress and the user cannot
        // seek.
        progressSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        // The elapsed text is musicDuration · progress / max. With max 500, a 180000 ms song and
        // progress 250, it shows 90000 ms. Nothing is shown until showSongInfoLogic sets
        // currentMusicPath.
        progressSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                if (currentMusicPath != null) {
                    String elapsedTimeStr = TimeFormatUtils.formatDuration((int) (long) (musicDuration * progressFloat / progressSeekBar.getMax()));
                    elapsedTimeView.setText(elapsedTimeStr);
                }
            }

            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                if (currentMusicPath != null) {
                    String elapsedTimeStr = TimeFormatUtils.formatDuration((int) (musicDuration * progressFloat / progressSeekBar.getMax()));
                    elapsedTimeView.setText(elapsedTimeStr);
                }
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });

        fallingView = findViewById(2131296427);

        // When the download animation ends, a toast is posted through ToastUtils.postToast.
        mDownloadAnimView = findViewById(2131296422);
        mDownloadAnimView.setListener(new DownloadAnimView.AnimationFinishListener() {
            @Override
            public void onAnimationFinished() {
                ToastUtils.postToast(PartyClientActivity.this, 2131755174);
            }
        });
        mDownloadAnimView.setOnClickListener(this);

    }

    /**
     * Created once; onResume acquires it and releaseWakeLock releases and nulls it.
     */
    private void initWakeLockHelper() {
        if (wakeLockHelperField == null) {
            wakeLockHelperField = new WakeLockHelper(this);
        }
    }

    private WifiLManager.WifiStateCallback wifiStateWatcher;

    /**
     * Passed to WifiLManager.connectWifi. A false result runs runPreconditionChecks, which
     * restarts the scan, shows a toast and finishes.
     */
    private void initWifiStateWatcher() {
        if (wifiStateWatcher == null) {
            wifiStateWatcher = new WifiLManager.WifiStateCallback() {
                @Override
                public void onResult(boolean enabled) {
                    if (!enabled) {
                        Log.d("WifiConnectTag", "initWifiStateWatcher. currWifiState. enabled:" + enabled);
                        runPreconditionChecks();
                    }
                }
            };
        }
    }

    private void releaseEmojiHelper() {
        if (emojiPlayer != null) {
            emojiPlayer.release();
            emojiPlayer = null;
        }
    }

    private void releaseWakeLock() {
        if (wakeLockHelperField != null) {
            Log.d("PowerManagerTag", "releaseWakeLock. mWakeLockHelper.release");
            wakeLockHelperField.releaseWakeLock();
            wakeLockHelperField = null;
        }
    }

    /**
     * joinType 1 posts "wifi" when isHotspot is true and "hotspot" otherwise, including when it is
     * null; joinType 2 posts "discovery", and other values post nothing.
     */
    private void reportConnectionType() {
        switch (joinType) {
            case 1:
                if (isHotspot != null && isHotspot) {
                    PartyStatistics.getInstance().postVirtualJoinPartySuccessEvent("wifi");
                } else {
                    PartyStatistics.getInstance().postVirtualJoinPartySuccessEvent("hotspot");
                }
                break;
            case 2:
                PartyStatistics.getInstance().postVirtualJoinPartySuccessEvent("discovery");
                break;
        }
    }

    /**
     * Pauses the four jitter sets and emojiAnimSet2 together; resume and cancel handle the same
     * five sets.
     */
    private void pauseAnimators() {
        AnimatorUtils.pauseSets(emojiAnimSet1,
                ringAnimSet,
                emojiAnimSet3,
                emojiAnimSet4,
                emojiAnimSet2);
    }

    private void updatePlaybackProgress() {
        try {
            if (playbackBinder == null) {
                return;
            }
            // getBufferPercent gives the play position in microseconds, and a negative value means
            // no data. With musicDuration 180000 ms, 90000000 sets the bar to 90000 / 180000 * 500
            // = 250. A zero musicDuration skips the update.
            int currPreCastDurationMs = playbackBinder.getBufferPercent();
            if (currPreCastDurationMs < 0) {
                return;
            }

            // A zero duration, which holds before showSongInfoLogic runs, skips the update instead
            // of dividing by zero.
            if (0 != (musicDuration)) {
                final float progress = (float) currPreCastDurationMs / 1000 / musicDuration * 500;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressSeekBar.setProgress(progress);
                    }
                });
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bar, the buffered bar and the elapsed text are cleared together when onMetricReported
     * sees a new path.
     */
    private void resetProgressUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressSeekBar.setProgress(0f);
                progressSeekBar.setSecondaryProgress(0f);
                elapsedTimeView.setText("00:00");
            }
        });
    }

    /**
     * The sets are cancelled and nulled so no listener keeps moving the emoji buttons after
     * destroy.
     */
    private void releaseAnimators() {
        AnimatorUtils.cancelSets(emojiAnimSet1, ringAnimSet,
                emojiAnimSet3, emojiAnimSet4, emojiAnimSet2);
        emojiAnimSet1 = null;
        ringAnimSet = null;
        emojiAnimSet3 = null;
        emojiAnimSet4 = null;
        emojiAnimSet2 = null;
    }

    /**
     * Does nothing if onCreate never set the preferences or the Wi-Fi manager.
     */
    private void clearWifiNetwork() {
        if (prefs == null || wifiManager == null) {
            return;
        }
        int oldId = prefs.getInt("mNetworkIdKey", -1);
        Log.d(logTag, "oldId: " + oldId);
        if (oldId != -1) {
            // The network is removed only when isHotspot is false; the stored id is reset to -1 in
            // every case and written synchronously with commit.
            if (isHotspot != null && !isHotspot) {
                wifiManager.removeNetwork(oldId);
            }
            if (prefsEditor != null) {
                prefsEditor.putInt("mNetworkIdKey", -1);
                prefsEditor.commit();
            }
        }
    }

    /**
     * Created in onCreate but not started. Play callbacks and onResume start it, pause and stop
     * callbacks stop it, and stopTimeSync nulls it during quit.
     */
    private RepeatingTask timeSyncTask;


    /**
     * Runs updatePlaybackProgress with 500 as its interval argument.
     */
    private void startTimeSyncTimer() {
        timeSyncTask = new RepeatingTask(new RepeatingTask.Action() {
            @Override
            public void execute() {
                updatePlaybackProgress();
            }
        }, 500);
    }

    /**
     * Restarts the same five sets that pauseAnimators pauses.
     */
    private void startAnimators() {
        AnimatorUtils.resumeSets(emojiAnimSet1,
                ringAnimSet,
                emojiAnimSet3,
                emojiAnimSet4,
                emojiAnimSet2);
    }

    /**
     * With no binder the emoji still plays locally, because addEmojiItem calls playEmojiAnimation
     * first; only the send and the statistics event are skipped.
     */
    private void sendEmojiToServer(EmojiInfo emojiInfo) {
        if (playbackBinder == null) {
            Log.d("ClientEmojiTag", "onClick return for control is null");
        } else {
            try {
                Log.d("ClientEmojiTag", "onClick execute. control.clientNotifyServerPlayEmoji");
                PartyStatistics.getInstance().postClickEmojiEvent(emojiInfo.getValue());
                playbackBinder.sendEmoji(emojiInfo);
            } catch (Exception e) {
                Log.d("ClientEmojiTag", "onClick execute. control.clientNotifyServerPlayEmoji. err:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Unregisters the network receivers and the progress receiver. wifiReceiverRegistered makes
     * sure wifiReceiver is removed only after connectWifiAndJoin registered it.
     */
    private void onDestroyCleanup() {

        networkChangeReceiver.unregister(this);
        //移除广播接收者
        if (wifiReceiverRegistered) {
            wifiReceiver.unregister(this);
            wifiReceiverRegistered = false;
            LogUtils.logDebug(logTag, "show wifi linked time:onDestroy unregisterReceiver");
            // The disconnect toast appears only when offLineFlag was set by a leave or an offline
            // callback, and the flag is cleared so it shows once.
            if (offLineFlag) {
                showToast(getString(2131755260));
                offLineFlag = false;
            }
        }

        progressReceiver.unregister(this);
    }

    /**
     * Hands the host details to the service once. bindLock is shared with binderDied so the binder
     * check and the thread start happen under one lock. serviceStarting is set and never cleared
     * in this class, so whichever caller arrives after both the binder and currentHotpotName exist
     * is the only one that starts the thread.
     */
    private void startTimeSync() {
        synchronized (bindLock) {

            if (serviceStarting) {
                return;
            }

            if (playbackBinder == null) {

                return;
            }

            if (currentHotpotName == null) {
                return;
            }

            // Marking it before starting the thread makes every later call return at the first
            // check.
            serviceStarting = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (leaving) {
                        return;
                    }
                    try {
                        // The QR "cv" value goes to setProgress when present. An address from the
                        // QR selects setDeviceAlias; without one, selectDevice gets only the name.
                        if (scanServerCv != null) {
                            playbackBinder.setProgress(scanServerCv);
                        }

                        if (serverIp != null) {
                            playbackBinder.setDeviceAlias(currentHotpotName, serverIp);
                        } else {
                            playbackBinder.selectDevice(currentHotpotName);
                        }

                    } catch (RemoteException e) {
                        LogUtils.logError(logTag, "startTimeSync err:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    }

    /**
     * The duration is fetched through the binder inside the UI runnable; without a binder it shows
     * a zero duration.
     */
    private void showMusicDuration(final String songPath) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    long songDuration = 0;
                    if (playbackBinder != null) {
                        songDuration = playbackBinder.getTrackLength(songPath);
                    }
                    String durationStr = TimeFormatUtils.formatDuration((int) songDuration);
                    durationView.setText(durationStr);
                } catch (RemoteException e) {
                    LogUtils.logDebug(logTag, "Preload showMusicDuration is Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * True only when the device is on Wi-Fi and its SSID equals the given one ignoring case; an
     * empty SSID never matches.
     */
    private boolean isSameWifi(String ssid) {
        if (NetUtils.isWifiNetwork(this)) {
            String currSsid = WifiLManager.getConnectedSSID(this);
            if (!TextUtils.isEmpty(ssid) && ssid.equalsIgnoreCase(currSsid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * isHotspot false picks one toast, while true or null picks the other.
     */
    private void showConnectFailToast() {
        if (isHotspot != null && !isHotspot) {
            showToast(getString(2131755260));
        } else {
            showToast(getString(2131755194));
        }
    }

    /**
     * Switches from the scan layout to the party layout and measures the emoji panel from the real
     * screen size.
     */
    private void showConnectedUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnectLayout.setVisibility(View.GONE);
                mPendingPreviewAreaContainer.setVisibility(View.VISIBLE);
                mControlLayout.setVisibility(View.VISIBLE);
                emojiButton1.setVisibility(View.VISIBLE);
                emojiButton2.setVisibility(View.VISIBLE);
                emojiButton3.setVisibility(View.VISIBLE);
                emojiButton4.setVisibility(View.VISIBLE);

                findViewById(2131296672).setVisibility(View.GONE);
                // Items are 48/780 of the screen height: a 2340 px screen gives 144 px.
                emojiItemSize = ScreenUtils.getRealScreenHeight(PartyClientActivity.this) * 1f * 48f / 780f;

                // Four items share the width left after 32 dp of side margin, split into five
                // gaps. With a 1080 px screen, 96 px for 32 dp and 144 px items: (1080 − 96 − 576)
                // / 5 = 81.6 px.
                emojiMarginStart = (ScreenUtils.getRealScreenWidth(PartyClientActivity.this) -
                        (ScreenUtils.dpToPx(PartyClientActivity.this, 32f) + emojiItemSize * 4f))
                        / 5f;
                // Same flag order as in onCreate, because setFullscreen replaces the system UI
                // flags that setImmersiveMode then adds to.
                setFullscreen(true);
                setImmersiveMode(PartyClientActivity.this, true);
            }
        });
    }

    /**
     * A dialog that is already showing is kept, so repeated calls do not stack dialogs.
     */
    private void showLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(PartyClientActivity.this, 2131820774);
                        loadingDialog.show();
                    }
                } catch (Exception e) {
                    Log.e("CatchExceptionTag", "ClientPage. showLoadingDialog. err:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Before the binder connects, the choice is kept and replayed in onServiceConnected; only the
     * latest choice is kept.
     */
    private void sendChooseSong(String songPath, String songTitle, String songArtist, long songDuration) {
        if (playbackBinder == null) {
            Log.d("ChooseSongTag", "ClientActivity chooseSong return for control is null");
            pendingChooseSong = new ChooseSongInfo();
            pendingChooseSong.path = songPath;
            pendingChooseSong.title = songTitle;
            pendingChooseSong.artist = songArtist;
            pendingChooseSong.duration = songDuration;
        } else {
            try {

                Log.d("ChooseSongTag", "ClientActivity chooseSong execute. control.clientChooseSong");
                playbackBinder.addTrack(songPath, songTitle, songArtist, songDuration);
            } catch (Exception e) {
                Log.d("ChooseSongTag", "ClientActivity chooseSong execute. err:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels both the join timeout and the connect timeout, since both run on this timer.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Parses the host payload. "ssid", "preSharedKey" and "Ports" are required, and a missing one
     * throws JSONException, which resumes scanning. "serverIp", "cv", "deviceProduct" and "hasPsd"
     * are optional, and "hasPsd" defaults to true.
     */
    private void handleQrContent(String content) {
        try {
            JSONObject qrInfo = new JSONObject(content);
            String ssid = qrInfo.getString("ssid");

            // The key is stored encoded in the payload and decoded by CryptoUtils; only whether it
            // is present is logged.
            String preSharedKey = CryptoUtils.decodeString(qrInfo.getString("preSharedKey"));
            LogUtils.logDebug(logTag, "qrCode preSharedKey present:" + !TextUtils.isEmpty(preSharedKey));

            // Cleared first so an address from an earlier payload is not reused when this one has
            // none.
            serverIp = null;
            if (qrInfo.has("serverIp")) {
                try {
                    serverIp = qrInfo.getString("serverIp");
                } catch (Exception e) {
                    LogUtils.logError(logTag, "qrCode has serverIp,gain serverIp err:" + e.getMessage());
                }
            }
            LogUtils.logDebug(logTag, "qrCode serverIp:" + serverIp);

            // Kept as the device name that startTimeSync later gives the service.
            String ports = qrInfo.getString("Ports");
            try {
                scanServerCv = qrInfo.getInt("cv");
            } catch (Exception e) {
                scanServerCv = null;
            }
            LogUtils.logDebug(logTag, "qrCode scanServerCV:" + scanServerCv);

            // Starts true, so a payload without the key is treated as protected.
            boolean hasPsd = true;
            if (qrInfo.has("deviceProduct")) {
                this.serverName = qrInfo.getString("deviceProduct");
            }
            if (qrInfo.has("hasPsd")) {
                hasPsd = qrInfo.getBoolean("hasPsd");
            }
            boolean isSameWifi = isSameWifi(ssid);
            boolean isDiscovery = (joinType == 2);
            // isHotspot is false only when a key is present, the SSID differs from the current one
            // and the join is not a discovery join. tempIsHotspot ignores the discovery case.
            boolean tempIsHotspot = !isSameWifi && !TextUtils.isEmpty(preSharedKey);
            if (!TextUtils.isEmpty(preSharedKey) && !isSameWifi && !isDiscovery) {
                isHotspot = false;
            } else {
                isHotspot = true;
            }
            // When the SSIDs differ but the server address answers within 1000 ms, the device is
            // treated as already on the host's network and no Wi-Fi change is made. The probe runs
            // on the calling thread.
            if (serverIp != null && isHotspot && NetUtils.isWifiNetwork(this) && !isSameWifi) {
                try {
                    isSameWifi = InetAddress.getByName(serverIp).isReachable(1000);
                    Log.d(logTag, "dealWithQRResult isSameWifi refresh:" + isSameWifi);
                } catch (Exception e) {
                    Log.d(logTag, "dealWithQRResult isSameWifi refresh err:" + e.getMessage());
                    e.printStackTrace();
                }
            }
            Log.d(logTag, "isSameWifi:" + isSameWifi + "     isDiscovery:" + isDiscovery + "     isHotSpot:" + tempIsHotspot);
            // With isSameWifi false, tempIsHotspot false means the payload key is empty. So a
            // password is asked for only when the payload has no key, the network differs, the
            // join is not a discovery join and "hasPsd" is true.
            if (!isSameWifi && !isDiscovery && !tempIsHotspot && hasPsd) {
                final WifiConfiguration wifiConfig = WifiLManager.isWifiExist(this, ssid, true);
                WifiManager mWifiManager = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

                // A saved configuration for this SSID is disconnected and removed first, so the
                // password typed next builds a new one.
                if (wifiConfig != null && mWifiManager != null) {
                    mWifiManager.disconnect();
                    boolean ifRemoved = mWifiManager.removeNetwork(wifiConfig.networkId);

                    if (ifRemoved) {
                        Log.d(logTag, "removeNetwork true，showPsdDialog");
                        if (WifiLManager.wifiStateError(this)) {
                            runPreconditionChecks();
                        } else {
                            showPasswordDialog(ssid, qrInfo, content);
                        }
                    } else {
                        // If the saved network cannot be removed, the join goes ahead with the key
                        // from the payload instead of asking.
                        Log.d(logTag, "removeNetwork false，dont showPsdDialog");
                        currentHotpotName = ports;
                        connectWifiAndJoin(ssid, preSharedKey, qrInfo, content, hasPsd);
                    }
                } else {
                    // A Wi-Fi state error goes to runPreconditionChecks instead of showing a
                    // dialog that could not connect anyway.
                    Log.d(logTag, "wifiConfig or wifiManager is null, showPsdDialog");
                    if (WifiLManager.wifiStateError(this)) {
                        runPreconditionChecks();
                    } else {
                        showPasswordDialog(ssid, qrInfo, content);
                    }
                }
            } else {
                currentHotpotName = ports;
                connectWifiAndJoin(ssid, preSharedKey, qrInfo, content, hasPsd);
            }

        } catch (JSONException e) {
            // Any payload that is not valid JSON or lacks a required key ends here, and the camera
            // scanner resumes.
            LogUtils.logError(logTag, "onResult err1:" + e.getMessage());
            resumeScanning();
        }
    }

    /**
     * Reads the title and artist on the calling thread and sets the views on the UI thread. The
     * song view is changed only when the new title differs ignoring case, and that change also
     * calls showDtsView.
     */
    private void showMusicMetadata(Song songInfo) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(songInfo.path);
            final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            retriever.release();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String songName = title;
                    if (StringUtils.isEmpty(songName)) {
                        // Without a title, the file name between the last "/" and the last "." is
                        // shown: "/music/Song.mp3" becomes "Song".
                        int suffixStartIndex = songInfo.path.lastIndexOf(".");
                        int prefixEndIndex = songInfo.path.lastIndexOf("/") + 1;
                        songName = songInfo.path.substring(prefixEndIndex, suffixStartIndex);
                    }
                    String currSongName = songNameView.getText().toString();
                    if (!TextUtils.isEmpty(songName)) {
                        if (!songName.equalsIgnoreCase(currSongName)) {
                            songNameView.setText(songName);
                            dtsController.showDtsView();
                        }
                    }
                    if (StringUtils.isEmpty(artist)) {
                        artistView.setText("<unknown>");
                    } else {
                        artistView.setText(artist);
                    }
                }
            });
        } catch (Exception e) {
            LogUtils.logDebug(logTag, "showMusicName catch err:" + e.getMessage());
        }
    }

    /**
     * The translucent flag is cleared and bar-background drawing enabled, which
     * setNavigationBarColor needs to take effect.
     */
    private void setNavigationBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(color);
    }

    /**
     * Changes only the light navigation bar bit and keeps all other current flags.
     */
    public void setImmersiveMode(Activity activity, boolean immersive) {
        int oldUi = activity.getWindow().getDecorView().getSystemUiVisibility();
        int newUi = immersive
                ? oldUi | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : oldUi & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        activity.getWindow().getDecorView().setSystemUiVisibility(newUi);
    }

    /**
     * Waits 100 ms on the calling thread, then finishes to the chooser.
     */
    @Override
    public void onServerRequest() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        LogUtils.logDebug(logTag, "finish clientQuitAsSongPlayCompleteAfterServerOffLine");
        finishToChooser();
    }

    /**
     * Tries MediaMetadataRetriever first. If it throws, the file is handed to the media scanner
     * and the title and artist come from the MediaManager lookup on the scan result, so the UI may
     * update later from the scanner's callback.
     */
    private void showSongInfo(Song songInfo, boolean... paramsUpdateStatus) {
        Log.d(logTag, "showSongInfo song.path:" + songInfo.path + ";duration:" + songInfo.duration);
        try {


            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(songInfo.path);
            final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            Log.d(logTag, "showSongInfo MediaMetadataRetriever");
            showSongInfoLogic(songInfo, title, artist, paramsUpdateStatus);


        } catch (Exception e) {
            LogUtils.logDebug(logTag, "showSongInfo default logic err:" + e.getMessage());
            e.printStackTrace();
            LogUtils.logDebug(logTag, "showSongInfo default logic err use scanFile");
            // The callback does nothing when the lookup returns null, so the song views keep their
            // old text.
            MediaScannerConnection.scanFile(this, new String[]{new File(songInfo.path)
                            .getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            LogUtils.logDebug(logTag, "showSongInfo onScanCompleted start");
                            SongInfo currentSong = songInfoReader.getSpecificSongInfo(PartyClientActivity.this, uri);
                            LogUtils.logDebug(logTag, "showSongInfo onScanCompleted currentSong:" + String.valueOf(currentSong));
                            if (currentSong != null) {
                                String title = currentSong.getTitle();
                                String artist = currentSong.getArtist();
                                String duration = currentSong.getDuration() + "";
                                Log.d(logTag, "showSongInfo onScanCompleted");
                                showSongInfoLogic(songInfo, title, artist, paramsUpdateStatus);
                            }

                        }
                    });
        }
    }

    /**
     * Returns without touching the UI for a null song or a duration ≤ 0, so musicDuration and
     * currentMusicPath keep their earlier values.
     */
    private void showSongInfoLogic(final Song songInfo, final String finalVideoTitle, final String finalVideoArtist, boolean... paramsUpdateStatus) {
        if (songInfo == null) {
            LogUtils.logDebug(logTag, "showSongInfoLogic return. song is null");
            return;
        }
        // A zero or unknown duration would break the progress arithmetic that divides by
        // musicDuration.
        if (songInfo.duration <= 0) {
            LogUtils.logDebug(logTag, "showSongInfoLogic return. path:" + songInfo.path + ";duration:" + songInfo.duration);
            return;
        }
        final long duration = songInfo.duration;
        LogUtils.logDebug(logTag, "showSongInfoLogic path:" + songInfo.path + ";duration:" + duration);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String songName = finalVideoTitle;
                if (StringUtils.isEmpty(songName)) {
                    int suffixStartIndex = songInfo.path.lastIndexOf(".");
                    int prefixEndIndex = songInfo.path.lastIndexOf("/") + 1;
                    songName = songInfo.path.substring(prefixEndIndex, suffixStartIndex);
                }
                String currSongName = songNameView.getText().toString();
                if (!TextUtils.isEmpty(songName)) {
                    if (!songName.equalsIgnoreCase(currSongName)) {
                        songNameView.setText(songName);
                        LogUtils.logDebug(logTag, "music title:" + songName);
                        dtsController.showDtsView();
                    }
                }

                if (StringUtils.isEmpty(finalVideoArtist)) {
                    LogUtils.logDebug(logTag, "");
                    artistView.setText("<unknown>");
                } else {
                    artistView.setText(finalVideoArtist);
                }

                // Set before updatePlaybackProgress below, so a position update uses the new
                // song's length.
                musicDuration = duration;

                // Only onSongTransferDone passes true, which gives one immediate position update
                // after playback stops.
                if (paramsUpdateStatus != null && paramsUpdateStatus.length > 0) {
                    if (paramsUpdateStatus[0]) {
                        updatePlaybackProgress();
                    }
                }
                // Set last. The seek bar listeners and onMetricReported only act once this path is
                // known.
                currentMusicPath = songInfo.path;
                updateDurationText();
            }
        });
    }

    /**
     * Loads the emoji list and its views the first time, or after dismissEmojiPopup cleared them,
     * then shows the popup at the cached offset.
     */
    private void showEmojiPanel() {
        createEmojiContainer();

        if (emojiList == null) {
            EmojiLoader el = EmojiLoader.getInstance();
            emojiList = el.loadEmojis(this);

            for (EmojiInfo emo : emojiList) {
                addEmojiItem(emo);
            }
        }

        initEmojiPopup();
        emojiPopup.showAtLocation(playStatusView, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                0, panelYOffset);

        // The panel closes itself after 3000 ms unless it is dismissed earlier, which removes the
        // pending message.
        emojiHandler.sendEmptyMessageDelayed(1000, 3000);
    }

    private View extraView;

    /**
     * rotation of the album cover while music is playing
     */
    private ValueAnimator rotateAnimator;

    /**
     * 10 shows the playing state and 13 the stopped state; other values leave the view unchanged.
     */
    public void updatePlayState(int newState) {
        if (newState == 10) {
            playStatusView.setPlaying(true);
        } else if (newState == 13) {
            playStatusView.setPlaying(false);
        }
    }

    private FallingView fallingView;

    private int emojiResId;
    private float emojiItemSize = 0;
    private float emojiMarginStart = 0;
    private LinearLayout.LayoutParams emojiLayoutParams;
    private LinearLayout emojiContainer;
    private AppCompatImageView emojiImageView;
    private PopupWindow emojiPopup;
    private int panelWidth;
    private int panelYOffset;
    private List<EmojiInfo> emojiList;

    /**
     * Handles only request code 2 from launchMusicAdd: the chosen song goes to sendChooseSong,
     * then a statistics bundle is built from the picker's flags.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing "nameClientChooseSongDuration" arrives as -1.
        if (requestCode == 2) {
            if (data != null && data.hasExtra("nameClientChooseSongPath")) {
                String songPath = data.getStringExtra("nameClientChooseSongPath");
                String songTitle = data.getStringExtra("nameClientChooseSongTitle");
                String songArtist = data.getStringExtra("nameClientChooseSongArtist");
                long songDuration = data.getLongExtra("nameClientChooseSongDuration", -1);
                Log.d("ChooseSongTag", "ClientActivity onActivityResult\n" + " path:" + songPath + " ; title:" + songTitle + " ; artist:" + songArtist);

                sendChooseSong(songPath, songTitle, songArtist, songDuration);
            } else {
                Log.d("ChooseSongTag", "ClientActivity onActivityResult no choose song");
            }
            // The bundle copies "search", "choose", "add" and "confirm". If not confirmed,
            // "accept" false is added and posted to statistics. If confirmed, the bundle goes to
            // the service through applySettings without an "accept" entry.
            if (data != null) {
                Bundle responseInfo = data.getExtras();
                Bundle virtualInfo = new Bundle();
                virtualInfo.putBoolean("request", true);
                virtualInfo.putBoolean("search", responseInfo.getBoolean("search"));
                virtualInfo.putBoolean("choose", responseInfo.getBoolean("choose"));
                virtualInfo.putBoolean("add", responseInfo.getBoolean("add"));
                boolean confirmStatus = responseInfo.getBoolean("confirm");
                virtualInfo.putBoolean("confirm", confirmStatus);
                // A confirmed request is handed to the service, which presumably reports the
                // outcome, instead of being posted here.
                if (!confirmStatus) {
                    virtualInfo.putBoolean("accept", false);
                    PartyStatistics.getInstance().postVirtualClientRequestMusicOperationEvent(virtualInfo);
                } else {
                    try {
                        if (playbackBinder != null) {
                            playbackBinder.applySettings(virtualInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A cancelled picker with no data posts every flag as false, except "request".
                Bundle virtualInfo = new Bundle();
                virtualInfo.putBoolean("request", true);
                virtualInfo.putBoolean("search", false);
                virtualInfo.putBoolean("choose", false);
                virtualInfo.putBoolean("add", false);
                virtualInfo.putBoolean("confirm", false);
                virtualInfo.putBoolean("accept", false);
                PartyStatistics.getInstance().postVirtualClientRequestMusicOperationEvent(virtualInfo);
            }
        }
    }

    /**
     * Both branches replace the whole system UI flag set, so callers add the light navigation flag
     * afterwards through setImmersiveMode.
     */
    private void setFullscreen(Boolean toFull) {
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        if (!toFull) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Replaces LAYOUT_FULLSCREEN with the light status bar flag, which gives dark status
            // bar icons on the colored bar set next.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);//设置状态栏字体颜色
            StatusBarUtils.setStatusBarColor(this, getResources().getColor(2131100081));
        }
    }

    /**
     * Shows the text as typed, keeps it to one line and appends a 64-character limit to any
     * existing filters instead of replacing them.
     */
    private void setPasswordInputFilters(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editText.setMaxLines(1);
        InputFilter[] inputFilters = editText.getFilters();
        if (inputFilters == null || inputFilters.length <= 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        } else {
            inputFilters = Arrays.copyOf(inputFilters, inputFilters.length + 1);
            inputFilters[inputFilters.length - 1] = new InputFilter.LengthFilter(64);
            editText.setFilters(inputFilters);
        }
    }

    /**
     * Asks for the password of a network whose payload carried no key. If "Ports" cannot be read
     * it returns without a dialog and without resuming the scan.
     */
    private void showPasswordDialog(String ssid, final JSONObject qrInfo, final String finalContent) {
        final String ports;
        try {
            ports = qrInfo.getString("Ports");
        } catch (Exception e) {
            LogUtils.logDebug(logTag, "showPsdDialog err:" + e.getMessage());
            e.printStackTrace();
            return;
        }
        // "XX" in the template is replaced by the SSID.
        String dia = getResources().getString(2131755188);
        final String enterpsd = dia.replace("XX", ssid);

        InputDialogBuilder builder = new InputDialogBuilder(this);
        builder.setMessage(enterpsd);
        builder.setInputText("");
        builder.setPositiveButton(2131755187, new InputDialogBuilder.OnInputConfirmListener() {
            @Override
            public void onConfirm(String password) {
                currentHotpotName = ports;
                mPsdConfirmed = true;
                connectWifiAndJoin(ssid, password, qrInfo, finalContent, true);
            }
        });
        builder.setButton(2131755139, null);
        // A dialog that is already showing is kept, and mPsdConfirmed is reset only when a new one
        // is created.
        if (mPsdDialog == null) {
            mPsdDialog = builder.show();
            mPsdConfirmed = false;
        }
        // A dismiss without confirmation, including cancel, resumes scanning. Either way the field
        // is cleared so the next payload can open a dialog.
        mPsdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mPsdConfirmed) {
                    resumeScanning();
                }
                mPsdDialog = null;
            }
        });
        // Confirm starts disabled and is enabled only while isValidWifiPassword accepts the text.
        mPsdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        EditText editText = builder.getInputEdit();
        setPasswordInputFilters(editText);
        builder.getInputEdit().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String psd = s.toString();
                if (isValidWifiPassword(psd)) {
                    mPsdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    mPsdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
        builder.getInputEdit().requestFocus();
    }

    /**
     * Non-ASCII text is rejected. Exactly 64 hex digits are accepted. Otherwise 8 to 63 characters
     * are needed: "abc" fails, "12345678" passes, and 64 characters that are not all hex fail
     * because 64 > 63.
     */
    private boolean isValidWifiPassword(String password) {
        if (!StandardCharsets.US_ASCII.newEncoder().canEncode(password)) {
            return false;
        }

        // 64 hex digits form a raw key
        if (password.length() == 64 && password.matches("[0-9A-Fa-f]{64}")) {
            return true;
        }

        // Inclusive bounds: 8 and 63 characters both pass.
        return password.length() >= 8
                && password.length() <= 63;
    }

    /**
     * Runs on a new thread because reachability probes and connectWifi block. On success it
     * registers the receivers, shows the connected UI, hands the host details to the service and
     * arms both timeouts; on failure it restarts the scan.
     */
    private void connectWifiAndJoin(final String ssid, final String preSharedKey,
                                    final JSONObject qrInfo, final String finalContent, final boolean needsAdd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PartyStatistics.getInstance().markStartLinkTime();
                // joinType 2 skips every Wi-Fi step and counts as connected at once.
                boolean isNotDirect = (joinType != 2);
                if (isSameWifi(ssid) || !isNotDirect) {
                    wifiConnected = true;
                    Log.d(logTag, "connectSuceess:isSameWifi" + wifiConnected);
                } else {//其他wifi
                    // With a known server address on a hotspot-type join, a 1000 ms probe runs
                    // first and connectWifi is called only if the server does not answer.
                    if (serverIp != null && isHotspot != null && isHotspot && NetUtils.isWifiNetwork(PartyClientActivity.this)) {
                        wifiConnected = false;
                        try {
                            InetAddress address = InetAddress.getByName(serverIp);
                            wifiConnected = address.isReachable(1000);
                            Log.d(logTag, "connectSuceess:no need connectWifi:" + wifiConnected);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!wifiConnected) {
                            // connectWifi gets false for its fourth argument when isHotspot is
                            // true, and true otherwise.
                            if (isHotspot != null && isHotspot) {
                                wifiConnected = WifiLManager.connectWifi(PartyClientActivity.this, ssid, preSharedKey,
                                        false, needsAdd, wifiStateWatcher);
                            } else {
                                wifiConnected = WifiLManager.connectWifi(PartyClientActivity.this, ssid, preSharedKey,
                                        true, needsAdd, wifiStateWatcher);
                            }
                            Log.d(logTag, "connectSuceess:connectWifi 1:" + wifiConnected);
                        }
                    } else {
                        if (isHotspot != null && isHotspot) {
                            wifiConnected = WifiLManager.connectWifi(PartyClientActivity.this, ssid, preSharedKey,
                                    false, needsAdd, wifiStateWatcher);
                        } else {
                            wifiConnected = WifiLManager.connectWifi(PartyClientActivity.this, ssid, preSharedKey,
                                    true, needsAdd, wifiStateWatcher);
                        }
                        Log.d(logTag, "connectSuceess:connectWifi 2:" + wifiConnected);
                    }
                }

                //如果连接成功了才注册一下广播接收器
                if (wifiConnected && !finishing) {
                    // Also requires that no quit has started, so a slow connect that ends during
                    // teardown does not register receivers on a finishing activity.
                    showLoadingDialog();
                    // Saved now so onStopPlayback (join allowed) can hand it to the service.
                    lastQrContent = finalContent;
                    targetSsid = ssid;
                    retryCount = 0;

                    // Both receivers are registered only now, so events from earlier networks
                    // cannot set wifiConnectSuccess for this target.
                    networkChangeReceiver.registerAction(PartyClientActivity.this, "android.net.conn.CONNECTIVITY_CHANGE");

                    wifiReceiver.register(PartyClientActivity.this, wifiIntentFilter);
                    Log.d(logTag, "registerReceiver mWifiReceiver");
                    wifiReceiverRegistered = true;
                    // Scanning stops only after a successful connection, so a failed one can go
                    // back to scanning with restartScan.
                    stopScanning();

                    // The SSID and key go into the static PartyConfig for code outside this
                    // activity.
                    PartyConfig.hotspotSsid = ssid;
                    PartyConfig.hotspotPassword = preSharedKey;

                    showConnectedUi();
                    // May start the worker that names the host to the service, if the binder is
                    // already connected; otherwise executeLogicAsPlayServiceIsNew triggers it
                    // later.
                    startTimeSync();
                    // The join timeout has to be scheduled first, since scheduleConnectTimeout
                    // waits for the timer it creates. At 20 s the connect check needs a confirmed
                    // join or a matching SSID; at 30 s the join check needs a confirmed join.
                    scheduleJoinTimeout(30000);
                    scheduleConnectTimeout();
                    DeviceRoleUtils.setClientScanSuccessRoleTag(getApplicationContext());
                } else {
                    // After a failed connection the scanner runs again so another code can be
                    // read.
                    restartScan();
                }
            }
        }).start();
    }

    /**
     * Creates a new Timer and stores it in the field that cancelTimer and scheduleConnectTimeout
     * use. After delayMillis the activity finishes unless onStopPlayback has confirmed the join.
     */
    private void scheduleJoinTimeout(long delayMillis) {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!serverAllowJoinParty) {
                    showConnectFailToast();
                    LogUtils.logDebug(logTag, "finish checkIfServerAllowJoinPartyDelay !serverAllowJoinParty");
                    finishToChooser();
                }
            }
        }, delayMillis);
    }

    /**
     * hv the destination ssid
     */
    String targetSsid = "";

    /**
     * "XX" in the template is replaced by the "deviceProduct" name from the payload; without a
     * name a generic message is shown.
     */
    private void showConnectSuccessToast() {
        if (TextUtils.isEmpty(serverName)) {
            showToast(getString(2131755230));
        } else {
            String template = getString(2131755193);
            Log.d("DeviceNameTag", "showConnectSuccessToast. toastTemplate:" + template + " ; mServerName:" + serverName);
            showToast(template.replace("XX", serverName));
        }
    }

    private EmojiPlayer emojiPlayer;

    /**
     * Looks up the drawable by the command's value as name and its type, builds the falling-emoji
     * settings on the calling thread and adds count copies to fallingView on the UI thread.
     */
    private void playEmojiAnimation(final EmojiCommand emojiCommand) {
        Log.d("ClientEmojiTag", "ClientActivity playEmojiLogic. start. emojiPathValue:" + emojiCommand.contentValue + " ; emojiPathType:" + emojiCommand.contentType);
        final int resId = getResources().getIdentifier(emojiCommand.contentValue, emojiCommand.contentType, getPackageName());
        Drawable d = getResources().getDrawable(resId);
        // 150 is given as both width and height, and setScale repeats 150, 150.
        final FallingEmoji.Builder builder = new FallingEmoji.Builder(resId, d, 150, 150);
        builder.setSpeed(5, true);
        builder.setScale(150, 150, true);
        builder.setSwing(4, true, true);
        builder.setFlip(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("ClientEmojiTag", "ClientActivity playEmojiLogic. execute. addFallObject. resId:" + resId);
                fallingView.setVisibility(View.VISIBLE);
                fallingView.addEmojis(builder, emojiCommand.count);
            }
        });

    }

    WakeLockHelper wakeLockHelperField;


    /**
     * Sends "com.talriza.wifiplay.state_change" with "state" 0 when allow is true and 1 when
     * false. onStopPlayback sends 1 once the join is confirmed, and onDestroy sends 0.
     */
    private void broadcastAllowKill(Boolean allow) {
        if (allow) {
            LogUtils.logDebug(logTag, "allowKill");
            Intent intentRequestAccessibilitySet = new Intent("com.talriza.wifiplay.state_change");
            intentRequestAccessibilitySet.putExtra("state", 0);
            intentRequestAccessibilitySet.putExtra("pkg", "com.talriza.wifiplay");
            sendBroadcast(intentRequestAccessibilitySet);
        } else {
            LogUtils.logDebug(logTag, "!allowKill");
            Intent intentRequestAccessibilitySet = new Intent("com.talriza.wifiplay.state_change");
            intentRequestAccessibilitySet.putExtra("state", 1);
            intentRequestAccessibilitySet.putExtra("pkg", "com.talriza.wifiplay");
            sendBroadcast(intentRequestAccessibilitySet);
        }
    }

    @Override
    public void onSongItemChanged(int songIndex, String songTitle, boolean songChanged) {

    }

    private void clearUnusedHookA() {
    }

    private void clearUnusedHookB() {
    }

    private RelativeLayout rotatingLayout;
    private ConstraintLayout mControlLayout;

    private View mPendingPreviewAreaContainer;
    private View mConnectLayout;

    private String serverName;

    private SurfaceView previewSurface;
    private TextView mTvTitle;
    private ImageView mIconImgView;
    private SmileView smileView;
    private PlayStatusView playStatusView;
    private DownloadAnimView mDownloadAnimView;
    private TextView songNameView;
    private View mGetConnectionInfoBtn;
    private TextView artistView;
    private ClientDtsController dtsController;
    private BubbleSeekBar progressSeekBar;
    private TextView elapsedTimeView;
    private TextView durationView;
    private ImageView mTileImg;
    private Bitmap albumBitmap;
    private ImageView emojiButton1;
    private ImageView emojiButton2;
    private ImageView emojiButton3;
    private ImageView emojiButton4;
    private AnimatorSet emojiAnimSet3;
    private AnimatorSet emojiAnimSet1;
    private AnimatorSet emojiAnimSet4;
    private AnimatorSet emojiAnimSet2;
    private AnimatorSet ringAnimSet;
    protected MediaManager songInfoReader;
    private PlayServiceManager songBinderHelper;
    /**
     * Null until onServiceConnected and set back to null by binderDied under bindLock. Most
     * callers check for null first and catch exceptions from the call.
     */
    private IPlayControl playbackBinder;
    private Drawable defaultAlbumDrawable;
    private String currentMusicPath;
    private TextView dialogTitleView;
    private TextView dialogMessageView;
    private TextView dialogOkView;
    private TextView dialogCancelView;
    /**
     * Created by scheduleJoinTimeout and shared by both timeouts; cancelTimer cancels and nulls
     * it.
     */
    private Timer timer;
    private AirPlaneModeChangedReceiver airplaneReceiver;
    private HeadsetChangeReceiver headsetReceiver;
    /**
     * Holds one song choice made before the binder connected, replayed and cleared in
     * onServiceConnected.
     */
    private ChooseSongInfo pendingChooseSong;
    private LoadingDialog loadingDialog;
    /**
     * Optional "serverIp" from the payload. It selects setDeviceAlias in startTimeSync and enables
     * the reachability probes.
     */
    private String serverIp;
    private TextView mFileReceiveProgressTv;
    private ImageView mModeIcon;
    private ImageView mDownloadIcon;
    /**
     * Starts empty, so the first onMetricReported call always counts as a new path.
     */
    private String lastConvertPath = "";
    /**
     * Length of the current song in ms, set by showSongInfoLogic; progress math divides by it.
     */
    private long musicDuration = 0L;
    /**
     * The last song from a play or change callback, used when onSongTransferDone gets a null song.
     */
    private Song lastSong = null;
    /**
     * 1 for a camera scan, which onScanResult sets again, and 2 for a join handed in through the
     * intent.
     */
    private int joinType = 1;
    private OsAlertDialog leavePartyDialog = null;
    /**
     * Guards the binder check and serviceStarting in startTimeSync against binderDied.
     */
    private Object bindLock = new Object();
    /**
     * Set once by startTimeSync and never cleared in this class.
     */
    private boolean serviceStarting = false;
    /**
     * Highest decode progress seen for lastConvertPath; it resets to 0 when the path changes.
     */
    int lastDecodeProgress = 0;
    int decodeProgress = 0;

    /**
     * Posts a statistics event and asks the service through updateLibrary; nothing happens before
     * the binder connects.
     */
    private void onDownloadClicked() {
        if (playbackBinder == null) {
            Log.d(logTag, "onClick clientDownloadCurrMusic return for control is null");
        } else {
            Log.d(logTag, "onClick clientDownloadCurrMusic execute : control.clientDownloadCurrMusic()");
            try {
                PartyStatistics.getInstance().postClickDownloadMusicEvent();
                playbackBinder.updateLibrary();
            } catch (Exception e) {
                Log.d(logTag, "onClick clientDownloadCurrMusic execute : control.clientDownloadCurrMusic(). err:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the quit sequence once, opens the chooser with a slide transition and finishes. Later
     * calls from timers, receivers or callbacks return at the first check.
     */
    public void finishToChooser() {
        if (finishing) {
            return;
        }
        finishing = true;
        executeQuitLogic();
        hideLoadingDialog();
        MyApp.enabledFlag = true;
        startActivity(new Intent(this, ChooseServerOrClientActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        // The camera is released after finish has been requested; onDestroy releases it again.
        releaseCamera();
    }

    /**
     * Created and initialized in onCreate; showSongInfoLogic and showMusicMetadata call
     * showDtsView on it, onResume refreshes its mode and onDestroy unsubscribes it.
     */
    public void initDtsController() {
        dtsController = new ClientDtsController(this);
        dtsController.init();
    }

    public void pauseRotate() {
        if (rotateAnimator != null) {
            rotateAnimator.pause();
        }
    }

    /**
     * Centers the pivot, then resumes a paused animator or starts it; the rotation animator itself
     * is created in bindViews.
     */
    public void resumeRotate() {
        if (rotateAnimator != null) {
            centerRotationPivot();
            if (rotateAnimator.isPaused()) {
                rotateAnimator.resume();
            } else {
                rotateAnimator.start();
            }
        }
    }

    /**
     * Called from onServiceConnected, so headset changes reach the binder through setShuffle only
     * once a binder exists. It is created once.
     */
    public void registerHeadsetReceiver() {
        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetChangeReceiver();
            headsetReceiver.startMonitoring(this, new HeadsetChangeReceiver.HeadsetListener() {
                @Override
                public void onHeadsetStateChanged(boolean connected) {
                    try {
                        if (playbackBinder != null) {
                            playbackBinder.setShuffle(connected);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Nulling the field lets registerAirplaneReceiver create a new one later.
     */
    public void unregisterAirplaneReceiver() {
        AirPlaneModeChangedReceiver receiver = airplaneReceiver;
        if (receiver != null) {
            receiver.unregister(this);
            airplaneReceiver = null;
        }
    }

    public void unregisterHeadsetReceiver() {
        BaseBroadcastReceiver receiver = headsetReceiver;
        if (receiver != null) {
            receiver.unregister(this);
            headsetReceiver = null;
        }
    }

    /**
     * Turning airplane mode on shows a toast and leaves the party; turning it off is ignored.
     */
    public void registerAirplaneReceiver() {
        if (airplaneReceiver == null) {
            airplaneReceiver = new AirPlaneModeChangedReceiver();
            airplaneReceiver.startMonitoring(this, new AirPlaneModeChangedReceiver.AirPlaneModeListener() {
                @Override
                public void onAirplaneModeChanged(boolean enabled) {
                    if (enabled) {
                        ToastUtils.showToast(2131755183);
                        finishToChooser();
                    }
                }
            });
        }
    }

    public void showAlbumImage(Song song) {
        // Only existing files are decoded. The previous bitmap is recycled on the UI thread once
        // the new image is on screen. A failed decode shows the cached default drawable.
        if (song != null) {
            String path = song.path;
            if (path != null && new File(path).exists()) {
                // The previous bitmap is kept in a local and the field is cleared, so a failed
                // decode leaves the field null and the default drawable is shown.
                final Bitmap oldBitmap = albumBitmap;
                try {
                    albumBitmap = null;
                    albumBitmap = BitmapUtils.createSpecificSizeRoundBitmap(song.path, this, 135f);
                } catch (Exception e) {
                    LogUtils.logDebug(logTag, "showNewAlbumImage notice. catch err:" + e.getMessage());
                    e.printStackTrace();
                }
                if (albumBitmap == null) {
                    LogUtils.logDebug(logTag, "showNewAlbumImage notice. mAlbumRoundBitmap is null");
                }
                final Bitmap newBitmap = albumBitmap;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (newBitmap != null) {
                            mTileImg.setImageBitmap(newBitmap);
                        } else {
                            if (defaultAlbumDrawable == null) {
                                defaultAlbumDrawable = getDrawable(2131558404);
                            }
                            mTileImg.setImageDrawable(defaultAlbumDrawable);
                        }
                        // Only a bitmap that was replaced by a different one is recycled, and only
                        // after the view shows its successor.
                        if (oldBitmap != null && oldBitmap != newBitmap) {
                            try {
                                oldBitmap.recycle();
                            } catch (Exception e) {
                                Log.d(logTag, "Bitmap recycle err. mAlbumRoundBitmap. err:" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * A new scan always counts as a camera join. Scanning is paused only when "ssid" and
     * "preSharedKey" both parse; handleQrContent runs in every case and resumes scanning for a bad
     * payload.
     */
    @Override
    public void onScanResult(Result result) {
        String content = result.getText();
        LogUtils.logDebug(logTag, "qrCode content:" + content);
        joinType = 1;
        PartyStatistics.getInstance().postScanSuccessEvent();
        // Only checks the two keys so that scanning is not paused for a payload handleQrContent
        // will reject.
        try {
            JSONObject qrInfo = new JSONObject(content);
            qrInfo.getString("ssid");
            qrInfo.getString("preSharedKey");
            pauseScanning();
        } catch (Exception e) {
            // invalid content is reported by handleQrContent
        }
        handleQrContent(content);
        // Kept after handling so onConfigurationChanged can run the same payload again if it
        // rebuilds the password dialog.
        mPendingQrResult = content;
    }

    /**
     * Marks playback started and shows the song without a position update. While in the foreground
     * it also starts progress updates and animations.
     */
    @Override
    public void onSongTransfer(Song song, int index, int status) {
        LogUtils.logDebug(logTag, "client:startPlay status = " + status);
        isPlaying = true;
        updatePlayState(10);
        LogUtils.logDebug(logTag, "startPlay song.path:" + song.path + ";duration:" + song.duration);
        showSongInfo(song, new boolean[0]);
        // In the background, onResume starts these later because isPlaying is now true.
        if (resumed) {
            if (timeSyncTask != null) {
                timeSyncTask.start();
            }
            startAnimators();
            resumeRotate();
        }
        lastSong = song;
    }

    /**
     * Stops the animations and progress updates. A null song falls back to lastSong, and true asks
     * showSongInfoLogic for one final position update.
     */
    @Override
    public void onSongTransferDone(Song song, int index, int status) {
        LogUtils.logDebug(logTag, "stopPlayTag status = " + status);
        isPlaying = false;
        updatePlayState(13);
        // With neither a song nor a previous one, only the log line is written.
        if (song == null && lastSong != null) {
            LogUtils.logDebug(logTag, "stopPlay song.path:" + lastSong.path + ";duration:" + lastSong.duration);
            showSongInfo(lastSong, true);
        } else if (song != null) {
            LogUtils.logDebug(logTag, "stopPlay song.path:" + song.path + ";duration:" + song.duration);
            showSongInfo(song, true);
        } else {
            LogUtils.logDebug(logTag, "stopPlay song is null");
        }
        pauseAnimators();
        pauseRotate();
        if (timeSyncTask != null) {
            timeSyncTask.stop();
        }
    }

    /**
     * Sets isPlaying before the null check, so even a null song counts as playing for onResume.
     */
    @Override
    public void onSongStatus(Song song, int index, boolean changed) {
        LogUtils.logDebug(logTag, "songChangedTag");
        isPlaying = true;
        // The cover, title and animations need a path, so a null song stops here.
        if (song == null) {
            LogUtils.logDebug(logTag, "songChanged song == null return");
            return;
        }
        LogUtils.logDebug(logTag, "songChanged song.path:" + song.path + ";duration:" + song.duration);
        showSongInfo(song, new boolean[0]);
        showAlbumImage(song);
        if (resumed) {
            startAnimators();
            resumeRotate();
        }
        if (resumed) {
            if (timeSyncTask != null) {
                timeSyncTask.start();
            }
        }
        lastSong = song;
    }

    /**
     * Only offLine = true acts. offLineFlag follows the same isHotspot rule as the leave dialog,
     * so onDestroyCleanup can show the disconnect toast.
     */
    @Override
    public void onSettingToggled(boolean offLine) {
        if (offLine) {
            LogUtils.logDebug(logTag, "finish serverOffLineChangedCallback offLine");
            if (isHotspot != null && !isHotspot) {
                offLineFlag = true;
            } else {
                offLineFlag = false;
            }
            finishToChooser();
        }
    }

    /**
     * The service confirmed the join. Setting serverAllowJoinParty turns both pending timeouts
     * into no-ops, and the saved payload goes to the service through setSource.
     */
    @Override
    public void onStopPlayback() {
        PartyStatistics.getInstance().markEndLinkTime();
        PartyStatistics.getInstance().postScanSuccessEvent();
        reportConnectionType();
        broadcastAllowKill(false);
        hideLoadingDialog();
        showConnectSuccessToast();
        // Both timeouts check this flag when they fire.
        serverAllowJoinParty = true;
        try {
            // lastQrContent is set in connectWifiAndJoin before the join can be confirmed.
            playbackBinder.setSource(lastQrContent);
        } catch (Exception e) {
            LogUtils.logError(logTag, "PlayServiceTag control.clientSaveQrCode err:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Decides whether the service is fresh or reused, replays a pending song choice, links a death
     * recipient and starts headset monitoring.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        playbackBinder = IPlayControl.Stub.asInterface(binder);
        try {
            long firstStartTime = playbackBinder.getDurationMs();
            // A reported start time above 0 and no later than createTime means the service is
            // older than this activity. With createTime 50000 and a reported 42000 it is reused; a
            // report of 0 or 51000 counts as new.
            if (firstStartTime > 0 && firstStartTime <= createTime) {
                playServiceIsNew = false;
            } else {
                playServiceIsNew = true;
            }
            // activityStartTime is passed to seekTo on every connection.
            playbackBinder.seekTo(activityStartTime);
            LogUtils.logDebug(logTag, "PlayServiceTag onConnected playServiceIsNew:" + playServiceIsNew
                    + ";playServiceFirstStartTime:" + firstStartTime + ";createTimeStamp:" + createTime);
            // A new service is reset at once on this thread; PartyConfig.isPrimaryEnabled picks
            // unlock or flush.
            if (playServiceIsNew) {
                LogUtils.logDebug(logTag, "PlayServiceTag onConnected playServiceIsNew execute ori logic");
                executeLogicAsPlayServiceIsNew();
                if (PartyConfig.isPrimaryEnabled) {
                    playbackBinder.unlock();
                } else {
                    playbackBinder.flush();
                }
            } else {
                LogUtils.logDebug(logTag, "PlayServiceTag onConnected !playServiceIsNew newThreadStart");
                // The reused path makes blocking binder and network calls, so it runs on a named
                // thread under serverLock.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (serverLock) {
                            try {
                                // A reused service that reports true is prepared, saved and reset;
                                // false leads to restoring the UI from its state.
                                prePlayServiceIsServer = playbackBinder.isPlaying();
                                if (!prePlayServiceIsServer) {
                                    LogUtils.logDebug(logTag, "PlayServiceTag onConnected !playServiceIsNew newThreadStart !prePlayServiceIsServer 1");
                                    recoverPlaybackUi();
                                } else {
                                    LogUtils.logDebug(logTag, "PlayServiceTag onConnected !playServiceIsNew newThreadStart prePlayServiceIsServer 2");
                                    playbackBinder.prepare();
                                    playbackBinder.save();
                                    executeLogicAsPlayServiceIsNew();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.logDebug(logTag, "PlayServiceTag onConnected !playServiceIsNew newThreadStart err:" + e.getMessage());
                            }
                        }
                    }
                }, "threadServerConnected").start();
            }
            // Replays the choice made in the picker before the binder existed, then clears it so
            // it is sent once.
            if (pendingChooseSong != null) {
                playbackBinder.addTrack(pendingChooseSong.path, pendingChooseSong.title,
                        pendingChooseSong.artist, pendingChooseSong.duration);
                pendingChooseSong = null;
            }
        } catch (Exception e) {
            LogUtils.logError(logTag, "control.setServer err:" + e.getMessage());
        }
        // When the service process dies, the binder is nulled under bindLock, and every later call
        // site sees null and skips.
        IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                synchronized (bindLock) {
                    LogUtils.logDebug(logTag, "binderDied");
                    playbackBinder = null;
                }
            }
        };
        try {
            binder.linkToDeath(deathRecipient, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Runs even when a step above threw, because those exceptions are caught and logged.
        registerHeadsetReceiver();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogUtils.logDebug(logTag, "disConnected");
    }

    /**
     * Values above 100 show as 100. Below 100 the text shows and the three controls are disabled;
     * at 100, after a 100 ms sleep on the calling thread, they are enabled and the text is hidden.
     */
    private void showFileReceiveProgress(long progress) {
        final long shownProgress = Math.min(progress, 100L);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("FileReceiveProgressTag", "client file receive progress:" + shownProgress);
                mFileReceiveProgressTv.setText(getString(2131755222) + " " + shownProgress + "%");
                if (shownProgress < 100L) {
                    Log.d("FileReceiveProgressTag", "client file receive progress < 100 :" + shownProgress);
                    ViewUtils.disableViews(new View[]{mGetConnectionInfoBtn, smileView, mDownloadAnimView});
                    mFileReceiveProgressTv.setVisibility(View.VISIBLE);
                }
            }
        });
        // The enable step runs only for the final value, so controls stay disabled for the whole
        // transfer.
        if (shownProgress >= 100L) {
            ThreadUtils.sleep(100L);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("FileReceiveProgressTag", "client file receive progress >= 100 :" + shownProgress);
                    ViewUtils.enableViews(new View[]{mGetConnectionInfoBtn, smileView, mDownloadAnimView});
                    mFileReceiveProgressTv.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Tracks decoding of a song. The decode progress only grows per path, and a new path refreshes
     * the cover, title, duration and progress. For the song now shown, the buffered bar comes from
     * the .pcm file sizes; otherwise it is the decode progress times 5.
     */
    @Override
    public void onMetricReported(String musicPath, float bytesPerMill, int progress) {
        LogUtils.logDebug(logTag, "pcmConvertProgressCallback:\nmusicPath:" + musicPath
                + " ; bytesPerMill:" + bytesPerMill + " ; decodeProgress:" + progress);
        // Progress 40 then 35 for the same path stays at 40; a new path with 10 starts again at
        // 10.
        if (!lastConvertPath.equalsIgnoreCase(musicPath)) {
            lastDecodeProgress = 0;
        }
        decodeProgress = Math.max(lastDecodeProgress, progress);
        lastDecodeProgress = decodeProgress;
        // Compared again before lastConvertPath is updated, so the new-path refresh runs once per
        // new path.
        if (!lastConvertPath.equalsIgnoreCase(musicPath)) {
            Song song = new Song(musicPath);
            showAlbumImage(song);
            showMusicMetadata(song);
            showMusicDuration(musicPath);
            resetProgressUi();
        }
        lastConvertPath = musicPath;
        // For "/x/Song.mp3" the files checked are "<transfer dir>Song.pcm" and "<transfer
        // dir>Song-another.pcm", and the larger one counts.
        if (musicPath.equalsIgnoreCase(currentMusicPath)) {
            String pcmPath = TransferPaths.getTransferDirPath(getApplicationContext())
                    + musicPath.substring(musicPath.lastIndexOf(File.separator) + 1, musicPath.lastIndexOf("."))
                    + ".pcm";
            String anotherPcmPath = pcmPath.substring(0, pcmPath.lastIndexOf(".")) + "-another.pcm";
            long pcmSize = FileUtils.getFileSize(pcmPath);
            long anotherPcmSize = FileUtils.getFileSize(anotherPcmPath);
            long maxSize = pcmSize < anotherPcmSize ? anotherPcmSize : pcmSize;
            // The buffered span in ms is size / bytesPerMill, then scaled by max / musicDuration.
            // With max 500, 1764000 bytes at 176.4 bytes per ms and a 180000 ms song: 10000 ms, so
            // 27.8. Values above max are clamped and values ≤ 0 are ignored.
            float secondaryProgress = progressSeekBar.getMax() * 1.0f * maxSize / bytesPerMill / musicDuration;
            LogUtils.logDebug(logTag, "pcmConvertProgressCallback secondaryProgress:" + secondaryProgress);
            if (secondaryProgress > 0f) {
                float limited = secondaryProgress > progressSeekBar.getMax()
                        ? progressSeekBar.getMax() : secondaryProgress;
                progressSeekBar.setSecondaryProgress(limited);
            }
        } else {
            // For another path, decode progress 40 sets the buffered bar to 200.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressSeekBar.setSecondaryProgress(decodeProgress * 5);
                }
            });
        }
    }

    /**
     * Emojis from the server play only while the activity is in the foreground; those arriving in
     * the background are dropped.
     */
    @Override
    public void onEmojiReceived(EmojiCommand command) {
        if (resumed) {
            Log.d("ClientEmojiTag", "ClientActivity playEmoji. playEmojiLogic. emojiCommand:" + command);
            playEmojiAnimation(command);
        } else {
            Log.d("ClientEmojiTag", "ClientActivity playEmoji. return. emojiCommand:" + command);
        }
    }

    @Override
    public void onChooseSongReply(ChooseSongInfo info) {
        Log.d("ChooseSongTag", "ClientActivity onClientReceiveServerReply. info:" + info.toString());
    }

    /**
     * The animation count is size / 1 MiB / 5 + 1, using integer division: 12 MiB gives 3, and 3
     * MiB gives 1.
     */
    @Override
    public void onTransferProgress(String path, String title, long size) {
        // Integer division rounds down at each step before 1 is added.
        final int count = (int) (size / 1048576L / 5L + 1L);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadIcon.setVisibility(View.INVISIBLE);
                mDownloadAnimView.setVisibility(View.VISIBLE);
                mDownloadAnimView.startAnimation(count);
            }
        });
    }

    /**
     * A zero total or zero received shows 0%; otherwise percent = received · 100 / total, so
     * 2000000 of 8000000 gives 25.
     */
    @Override
    public void onProgressUpdated(long total, long received) {
        if (total != 0L && received != 0L) {
            try {
                long percent = received * 100L / total;
                // Once the text contains "100", later updates are ignored, so a finished transfer
                // is not reset to a lower value.
                if (mFileReceiveProgressTv.getText().toString().contains("100")) {
                    return;
                }
                showFileReceiveProgress(percent);
            } catch (Exception e) {
                e.printStackTrace();
                showFileReceiveProgress(0L);
            }
        } else {
            showFileReceiveProgress(0L);
        }
    }

    /**
     * Builds an endless back-and-forth drift for one decor view, with distance and fraction chosen
     * by initDecorAnimators.
     */
    private AnimatorSet createAnimatorSet(final View target, float distance, float fraction) {
        // The two empty Objects are only placeholders; JitterPathEvaluator produces a float[2]
        // offset from the animation fraction.
        ValueAnimator animator = ValueAnimator.ofObject(new JitterPathEvaluator(distance, fraction), new Object(), new Object());
        animator.setInterpolator(new LinearInterpolator());
        // REVERSE with INFINITE runs the path forward and back repeatedly, so the view returns
        // along the same path.
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float[] animatedValue = (float[]) animation.getAnimatedValue();
                target.setTranslationX(animatedValue[0]);
                target.setTranslationY(animatedValue[1]);
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator);
        // The set's 6000 ms duration also applies to the child animator, so one pass takes six
        // seconds.
        set.setDuration(6000L);
        return set;
    }
}
