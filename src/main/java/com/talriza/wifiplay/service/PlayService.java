/*
 * A bound and started Android service that owns the WifiPlayServiceHelper binder and ties its
 * setup and teardown to the service lifecycle. onCreate announces the service to its own package,
 * builds the helper, records a start time and registers three receivers that can refresh the
 * notification or stop the service. Each start intent carrying a timestamp extra is routed by
 * dealWithIntent, which combines a newer-timestamp check with the previous and requested server
 * roles to show a foreground notification, run helper teardown calls on a worker thread, or do
 * nothing. onDestroy releases the wake lock, calls the helper's cleanup methods, unregisters the
 * receivers and then kills the whole process. The isBound flag, set by onBind and onUnbind,
 * decides whether the hotspot-state receiver may stop the service.
 */
package com.talriza.wifiplay.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.PartyConfig;
import com.talriza.wifiplay.receiver.BaseBroadcastReceiver;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.NetSpeedUtils;

public class PlayService extends Service
{
    /**
     * Assigned in onCreate, so other code can reach the running service without a reference to it.
     */
    public static PlayService instance;
    /**
     * Created in onCreate and handed to clients from onBind; the receivers and every lifecycle
     * path call into it, so it is null before onCreate runs.
     */
    public WifiPlayServiceHelper binder;
    /**
     * Holds the last known layout direction, so the locale receiver refreshes only when the
     * direction really flips.
     */
    private boolean isRtl = false;
    private BaseBroadcastReceiver quitReceiver;
    private BaseBroadcastReceiver localeReceiver;
    private long startTime = -1L;
    /**
     * Timestamp of the newest start intent seen; any value of zero or less means no start has been
     * recorded yet.
     */
    private long lastStartTime = -1L;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Becomes true once a start intent arrives with a timestamp newer than the recorded one. For
     * example, timestamps 1000 then 2000 give false then true, and a later 1500 changes nothing,
     * so the flag stays true.
     */
    Boolean playServiceIsOld = false;
    /**
     * Guards the wake lock so it is acquired once in onStartCommand and released once in
     * onDestroy.
     */
    private boolean wakeLockHeld = false;

    /**
     * Starts as true, so a service that was only started and never unbound is not stopped by the
     * hotspot-state receiver.
     */
    private boolean isBound = true;
    private BaseBroadcastReceiver apStateReceiver = new BaseBroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // Acts only when the wifi_state extra equals 11; a missing extra defaults to 0 and is
            // ignored.
            if (intent.getIntExtra("wifi_state", 0) == 11)
            {
                Log.d("PlayService", "ApBroadcastReceiver isBind=" + PlayService.this.isBound);
                // The service stops itself only when no client is bound; while bound, it keeps
                // running.
                if (!PlayService.this.isBound) {
                    PlayService.this.stopSelf();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.logDebug("playServiceLifeCycle", "onBind");
        // Callers without the permission get a null binder, and isBound is left unchanged for
        // them.
        if (checkCallingOrSelfPermission("com.talriza.wifiplay.permission.ACCESS_PLAY_SERVICE") == PackageManager.PERMISSION_DENIED)
            return null;
        this.isBound = true;
        Log.d("PlayService", "onBind isBind=" + this.isBound);
        return this.binder;
    }


    @Override
    public void onCreate() {
        LogUtils.logDebug("playServiceLifeCycle", "onCreate");
        super.onCreate();
        Intent intent = new Intent("actionPlayServiceCreate");
        // setPackage limits the creation broadcast to receivers inside this app's package.
        intent.setPackage("com.talriza.wifiplay");
        intent.putExtra("PlayServiceCreate", true);
        sendBroadcast(intent);

        // The helper must exist before registerReceivers, because all three receivers call into
        // it.
        binder = new WifiPlayServiceHelper(this);
        startTime = SystemClock.elapsedRealtime();
        binder.updateProgress(startTime);
        registerReceivers();
        instance = this;
        // Seeds isRtl so the first locale broadcast has a value to compare against.
        isRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public void onDestroy() {
        LogUtils.logDebug("playServiceLifeCycle", "onDestroy");
        super.onDestroy();
        NetSpeedUtils.getInstance().stop();
        if (binder != null) {
            try {
                // Errors from save are logged and swallowed, so the rest of the teardown still
                // runs.
                binder.save();
            } catch (Exception exception) {
                LogUtils.logDebug("PlayService", "iBinder.cancelMonitorPhoneState err:" + exception.getMessage());
                exception.printStackTrace();
            }
        }
        // Only releases what onStartCommand acquired; a service destroyed without a start command
        // never took the lock.
        if (wakeLockHeld) {
            wakeLock.release();
            wakeLock = null;
            powerManager = null;
            wakeLockHeld = false;
        }

        try {
            // lock is skipped only when the helper reports it is playing and the seek position
            // equals 1. For example, playing at position 1 skips it, while not playing calls it
            // whatever the position.
            if (!binder.isPlaying() || binder.getSeekPosition() != 1) {
                binder.lock();
            }
            LogUtils.logDebug("ServiceApTag", "iBinder.closeAp()");
        } catch (Exception e1) {
            LogUtils.logError("ServiceApTag", "iBinder.closeAp err:" + e1.getMessage());
            LogUtils.logError("PlayService", "iBinder.closeAp err:" + e1.getMessage());
            e1.printStackTrace();
        }
        LogUtils.logDebug("playServiceLifeCycle", "onDestroy iBinder.releaseMultiCastLock()");
        binder.resumePlayback();
        binder.clearQueue();
        // Unregisters the receivers before the process is killed, then calls shutdown2 on the
        // helper.
        releaseResources();
        PartyConfig.hotspotActive = false;
        // Ends the whole process, so every cleanup step has to come before this line.
        Process.killProcess(Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logDebug("playServiceLifeCycle", "onStartCommand");
        // A null intent gets no handling; START_NOT_STICKY tells the system not to recreate the
        // service with a null intent after it is killed.
        if (intent == null) {
            LogUtils.logDebug("playServiceLifeCycle", "onStartCommand intent is null return");
            return Service.START_NOT_STICKY;
        }
        // Keeps the CPU running while the screen is off; the lock lasts until onDestroy, however
        // many start commands arrive.
        if (!wakeLockHeld) {
            powerManager = (PowerManager) getSystemService("power");
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "examplevendor:instantmsgwakelocktag1");
            wakeLock.acquire();
            wakeLockHeld = true;
        }

        // Intents without the timestamp extra only ensure the wake lock and skip role handling.
        if (intent.hasExtra("nameActivityStartServiceTimeStamp")) {
            Log.d("debug_service", "PlayServiceTag onStartCommand dealWithIntent execute");
            dealWithIntent(intent);
        } else {
            Log.d("debug_service", "PlayServiceTag onStartCommand dealWithIntent return");
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        LogUtils.logDebug("playServiceLifeCycle", "PlayService onTaskRemoved");
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.logDebug("playServiceLifeCycle", "onUnbind");
        Log.d("debug_service", "onUnbind");
        this.isBound = false;
        Log.d("PlayService", "onUnbind isBind=" + this.isBound);
        return super.onUnbind(intent);
    }

    private void dealWithPrePlayServiceRoleOnCreate(boolean preIsServer, Intent intent) {
        // The extra defaults to true, so a start without it is treated as a request for the server
        // role.
        boolean isServer = intent.getBooleanExtra("nameIsServer", true);
        Log.d("debug_service", "PlayServiceTag dealWithPrePlayServiceRoleOnCreate preIsServer:" + preIsServer + ";isServer:" + isServer);
        // Only a role change acts. Server to non-server leaves the foreground and runs save then
        // lock; non-server to server leaves the foreground and runs shutdown. Both run on a worker
        // thread, away from the main thread that service callbacks use.
        if (preIsServer) {
            if (isServer) {
                Log.d("debug_service", "PlayServiceTag dealWithPrePlayServiceRoleOnCreate preIsServer isServer return");
            } else {
                stopForeground(true);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("debug_service", "PlayServiceTag dealWithPrePlayServiceRoleOnCreate preIsServer !isServer execute");
                            binder.save();
                            binder.lock();
                        } catch (Exception exception) {
                            Log.d("debug_service", "PlayServiceTag dealWithPrePlayServiceRoleOnCreate preIsServer !isServer err:" + exception.getMessage());
                            exception.printStackTrace();
                        }
                    }
                });
                thread.start();
            }

        } else if (isServer) {
            stopForeground(true);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("debug_service", "PlayServiceTag dealWithPrePlayServiceRoleOnCreate !preIsServer isServer execute");
                        binder.shutdown();
                    } catch (Exception exception) {
                        Log.d("debug_service", "PlayServiceTag dealWithPrePlayServiceRoleOnCreate !preIsServer isServer err:" + exception.getMessage());
                        exception.printStackTrace();
                    }
                }
            });
            thread.start();
        } else {
            Log.d("debug_service", "PlayServiceTag dealWithPrePlayServiceRoleOnCreate !preIsServer !isServer return");
        }
    }

    private void dealWithIntent(Intent intent) {
        // Both flags default to true when absent; the timestamp is always present here because
        // onStartCommand checks for it first.
        boolean startServiceOnCreate = intent.getBooleanExtra("nameStartServiceOnCreate", true);
        long timeStamp = intent.getLongExtra("nameActivityStartServiceTimeStamp", (long) -1);
        // The first recorded start sets the baseline without marking the service as old. A first
        // timestamp of zero or less leaves the baseline unset, so the next intent is treated as
        // first again.
        if (lastStartTime <= 0) {
            playServiceIsOld = false;
            lastStartTime = timeStamp;
        } else if (timeStamp > lastStartTime) {
            playServiceIsOld = true;
            lastStartTime = timeStamp;
        }
        Boolean preIsServer = null;
        // Without an explicit previous role, the helper's isPlaying result stands in for it; if
        // that call throws, the value stays null and both role handlers are skipped.
        if (intent.hasExtra("namePreIsServer")) {
            preIsServer = intent.getBooleanExtra("namePreIsServer", true);

        } else {
            try {
                preIsServer = binder.isPlaying();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        boolean isServer = intent.getBooleanExtra("nameIsServer", true);
        Log.d("debug_service", "PlayServiceTag dealWithIntent startServiceOnCreate:" + startServiceOnCreate + ";playServiceIsOld:" + playServiceIsOld + ";preIsServer:" + preIsServer + ";isServer:" + isServer);
        // Routing: start-on-create with an old service goes to the OnCreate role handler; without
        // start-on-create, an old service goes to dealWithPrePlayServiceRole and a new one shows
        // the notification; start-on-create with a new service does nothing.
        if (startServiceOnCreate) {
            if (playServiceIsOld) {
                if (preIsServer != null) {
                    Log.d("debug_service", "PlayServiceTag dealWithIntent startServiceOnCreate playServiceIsOld dealWithPrePlayServiceRoleOnCreate");
                    dealWithPrePlayServiceRoleOnCreate(preIsServer.booleanValue(), intent);
                } else {
                    Log.d("debug_service", "PlayServiceTag dealWithIntent startServiceOnCreate playServiceIsOld return");
                }
            } else {
                Log.d("debug_service", "PlayServiceTag dealWithIntent startServiceOnCreate !playServiceIsOld return");
            }
        } else if (playServiceIsOld) {
            if (preIsServer != null) {
                Log.d("debug_service", "PlayServiceTag dealWithIntent !startServiceOnCreate playServiceIsOld dealWithPrePlayServiceRole");
                dealWithPrePlayServiceRole(preIsServer.booleanValue(), intent);
            } else {
                Log.d("debug_service", "PlayServiceTag dealWithIntent !startServiceOnCreate playServiceIsOld return");
            }
        } else {
            Log.d("debug_service", "PlayServiceTag dealWithIntent !startServiceOnCreate !playServiceIsOld dealWithNewPlayService");
            dealWithNewPlayService(intent);
        }
    }

    /**
     * 新的PlayService
     */
    private void dealWithNewPlayService(Intent intent) {
        // A new service always shows the notification, whatever role the intent requests.
        Log.d("debug_service", "PlayServiceTag dealWithNewPlayService showSongInfoNotification");
        showSongInfoNotification(intent);
    }

    private void releaseResources() {
        // Each receiver is unregistered only if it was created, so a service that never registered
        // them still reaches shutdown2.
        if (this.quitReceiver != null) {
            this.quitReceiver.unregister(this);
        }
        if (this.localeReceiver != null) {
            this.localeReceiver.unregister(this);
        }
        if (this.apStateReceiver != null) {
            this.apStateReceiver.unregister(this);
        }
        try {
            LogUtils.logDebug("PlayService", "unregisterReceiver unRegisterReceiverOfNotification");
            binder.shutdown2();
            return;
        } catch (Exception exception) {
            LogUtils.logError("PlayService", "unregisterReceiver err1:" + exception.getMessage());
            exception.printStackTrace();
        }
    }


    /**
     * 新接收中生成通知特殊处理
     */
    private void dealWithPrePlayServiceRole(boolean preIsServer, Intent intent) {
        // Acts only when the intent asks for the server role and the previous role was not server;
        // every other combination only logs.
        boolean isServer = intent.getBooleanExtra("nameIsServer", true);
        Log.d("debug_service", "PlayServiceTag dealWithPrePlayServiceRole preIsServer:" + preIsServer + ";isServer:" + isServer);
        if (isServer) {
            if (preIsServer) {
                Log.d("debug_service", "PlayServiceTag dealWithPrePlayServiceRole isServer preIsServer return");
            } else {
                Log.d("debug_service", "PlayServiceTag dealWithPrePlayServiceRole isServer !preIsServer showSongInfoNotification");
                showSongInfoNotification(intent);
            }
        } else {
            Log.d("debug_service", "PlayServiceTag dealWithPrePlayServiceRole !isServer return");
        }
    }

    private void registerReceivers() {
        this.quitReceiver = new BaseBroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                // Pause is called only when the playback length equals 10, but the queue is always
                // cleared and stopSelf always called, which leads to onDestroy.
                if (PlayService.this.binder.getPlaybackLength() == 10) {
                    PlayService.this.binder.pause();
                }

                PlayService.this.binder.clearQueue();
                PlayService.this.stopSelf();
            }
        };
        quitReceiver.registerAction(this, "filter_play_service_quit");
        this.localeReceiver = new BaseBroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent) {
                // Recomputes the direction from the current configuration. For example, switching
                // from an LTR locale to an RTL one turns isRtl from false to true and calls
                // refresh, while a switch between two LTR locales does nothing.
                boolean bool = PlayService.this.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                if (bool != PlayService.this.isRtl) {
                    PlayService.this.isRtl = bool;
                    if (PlayService.this.binder != null)
                        try {
                            LogUtils.logError("PlayService", "localeChangedReceiver deviceRefreshNotificationDirection execute");
                            PlayService.this.binder.refresh();
                        } catch (RemoteException remoteException) {
                            LogUtils.logError("PlayService", "localeChangedReceiver deviceRefreshNotificationDirection err:" + remoteException.getMessage());
                        }
                }
            }
        };
        localeReceiver.registerAction(this, "android.intent.action.LOCALE_CHANGED");
        // The hotspot receiver is a field created with the instance; only its registration happens
        // here.
        this.apStateReceiver.registerAction(this, "android.net.wifi.WIFI_AP_STATE_CHANGED");
    }

    /**
     * 显示传歌信息通知，并开启前台服务
     */
    private void showSongInfoNotification(Intent intent) {
        Log.d("debug_service", "PlayServiceTag showSongInfoNotification start");
        // Extras are read on the calling thread and captured as finals for the worker thread;
        // missing strings are passed on as null.
        final boolean isServer = intent.getBooleanExtra("nameIsServer", true);
        final String title = intent.getStringExtra("nameTitle");
        final String artist = intent.getStringExtra("nameArtist");
        final String albumPath = intent.getStringExtra("nameAlbumPath");
        final String data = intent.getStringExtra("nameData");
        new Thread(new Runnable() {
            public void run() {
                // The notification is built off the main thread, and the service enters the
                // foreground with id 4627 only if the helper returns a notification.
                Notification notification = binder.buildNotification(isServer, data, title, artist, albumPath);
                if (notification != null) {
                    Log.d("debug_service", "PlayServiceTag showSongInfoNotification end startForeground");
                    startForeground(4627, notification);
                } else {
                    Log.d("debug_service", "PlayServiceTag showSongInfoNotification end return");
                }
            }
        }).start();
    }
}
