/*
 * Drives the playback screen of an activity. It finds and sizes the views from the screen height
 * and runs the album card flip, the rotating album, QR and background images, the drifting music
 * icons and the scroll-linked fading of the collapsible header. After construction, initViews must
 * run before any other method, because it finds every view, creates the preference helper and
 * builds the flip, rotation and DTS state that later calls use. Clicks arrive through onClick,
 * which talks to the remote player set by setPlayerControl. The hosting activity pushes state in
 * through setters such as setPlaying, setWifiSsid and setConnectionState, and drives animation
 * through pauseAnimations and resumeAnimations. Shared flags such as cardFlipped, playing and
 * headerState decide which views each animation targets.
 */
package com.talriza.wifiplay.controller;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.RecyclerView;

import com.AppBarOffsetListener;
import com.SongListCallback;
import com.PartyStatistics;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.activity.MusicAddActivity;
import com.talriza.wifiplay.activity.SettingActivity;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.manager.MediaManager;
import com.talriza.wifiplay.room.SongRepository;
import com.talriza.wifiplay.utils.AnimatorUtils;
import com.talriza.wifiplay.utils.BitmapUtils;
import com.talriza.wifiplay.utils.DecimalUtils;
import com.talriza.wifiplay.utils.DtsController;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.ScreenUtils;
import com.talriza.wifiplay.utils.ToastUtils;
import com.talriza.wifiplay.utils.ViewUtils;
import com.talriza.wifiplay.utils.PreferenceHelper;

import java.util.List;

public class PlayViewController implements View.OnClickListener {
    private LinearLayout playLayout;
    private ImageView playToggleView;
    private ImageView shadowView;
    private ImageView musicElementOne;
    private ImageView musicElementFour;
    private ImageView musicElementThree;
    private ImageView musicElementTwo;
    /**
     * -1 means no click has been accepted yet; canClickNow stores the elapsedRealtime of the last
     * accepted click here.
     */
    private long lastClickTime = -1;
    private AnimatorSet randomMoveSet1;
    private AnimatorSet randomMoveSet2;
    private AnimatorSet randomMoveSet3;
    private AnimatorSet randomMoveSet4;
    ImageView coverFrontView;
    ImageView coverBackView;
    /**
     * True while the album face (coverBackView) is the side being shown. flipCard toggles it, and
     * the fade listeners read it on every frame to pick their targets.
     */
    public boolean cardFlipped;
    /**
     * Raised from start to end of cardFlipInAnim by its listener; canRotate refuses a new flip
     * while this or backFlipRunning is true.
     */
    private boolean frontFlipRunning;
    /**
     * Raised from start to end of cardFlipOutAnim by its listener, the counterpart of
     * frontFlipRunning.
     */
    private boolean backFlipRunning;
    /**
     * Loaded the first time a null bitmap reaches setAlbumBitmap or setQrBitmap, then reused for
     * later null bitmaps.
     */
    private Drawable defaultAlbumArt, defaultBackdrop;
    /**
     * Rebuilt by playRightIconAnim on each toggle; both drive the alpha of the four music elements
     * over 133 ms.
     */
    private ValueAnimator fadeInAnimator, fadeOutAnimator;
    private ImageView addMusicButton;

    private ImageView backgroundSpinView;
    private FrameLayout expandButton;
    public TextView titleView;
    public TextView subtitleView;
    private RelativeLayout albumContainer;

    private String logTag = "PlayViewController";

    private Animation spinAnimation;
    private ImageView playModeButton;
    /**
     * Mirrors the stored "playing_mode" value: false for 21, true for any other value. onClick
     * toggles it and restorePlayingMode restores it.
     */
    private boolean repeatEnabled = false;
    /**
     * Set by setPlaying and by the play click. It decides whether the album resumes spinning after
     * a flip and whether the background spins on returning to the front face.
     */
    private boolean playing = false;
    private IPlayControl playerControl;
    private boolean activityDestroyed;
    private ImageView playIconView;

    private View toolbarOverlay = null;

    private View headerOverlay = null;

    private View headerTitleView = null;

    private ValueAnimator albumRotateAnimator, qrRotateAnimator, backgroundRotateAnimator;
    private AnimatorSet showAnimSet, hideAnimSet;
    private ValueAnimator hideAlphaAnimator, hideScaleAnimator, showFadeAnimator, showScaleAnimator;
    private ImageView bottomArtView;

    private View cardBottomView = null;
    private ImageView qrImageView = null;

    private View bottomLabel = null;
    private View playIconOverlay = null;
    private View alphaViewA = null;
    private View alphaViewB = null;
    private View alphaViewC = null;
    private LinearLayout headerLayout;
    /**
     * Records whether the header last settled EXPANDED (true) or COLLAPSED (false) before entering
     * IDLE. onOffsetChanged uses it to choose between its two fade branches.
     */
    private boolean headerExpanded = true;
    /**
     * True while the song list uses MATCH_PARENT height. onOffsetChanged gives the list an
     * explicit height at full expansion and restores MATCH_PARENT once scrolling resumes.
     */
    private boolean listFullHeight = true;
    private RecyclerView songListView = null;
    private AppBarLayout appBarLayout;
    private ValueAnimator randomMoveAnimator;
    private TextView topTitleView = null;
    private TextView topArtistView = null;
    private List<SongInfo> songInfos = null;
    private CollapsingToolbarLayout collapsingToolbar;
    private ViewStub qrViewStub;
    private FrameLayout titleBarPanel;
    /**
     * Gates the song delivery made from the repeat callback of rotateAnim_refresh.
     */
    private boolean listCallbackEnabled = false;
    /**
     * qr码动画容器
     */
    public View inflatedPanel;
    private String wifiSsid = "";
    /**
     * The value 1, together with a non-empty SSID, makes updateWifiLabel show the paired text; any
     * other value shows the pairing hint.
     */
    private int connectionState = 0;
    private ConstraintLayout bubbleLayout;
    private SongListCallback songListener;
    /**
     * Stays -1 until initDtsState reads the installed version. Version 3 or more selects the mode
     * listener and queryDtsMode; lower versions use the on/off state API.
     */
    private int dtsVersionCode = -1;
    private View dtsToggleView;
    private ImageView settingsButton;
    private PreferenceHelper prefsStore;
    /**
     * Derived in onOffsetChanged from the scroll offset and the collapsible header height, then
     * capped at 1; isHeaderInTransition reads it.
     */
    private float headerAlpha = 0.f;
    private AppBarOffsetListener.AppBarState headerState = AppBarOffsetListener.AppBarState.IDLE;
    /**
     * Makes inflateOnce act only on its first call.
     */
    private boolean inflated = false;
    private AppCompatActivity activity;
    private AnimatorSet cardFlipOutAnim;
    private AnimatorSet cardFlipInAnim;
    private AnimationDrawable loadingAnimation;
    private RotateAnimation rotateAnim_refresh;
    private LinearLayout bottomPanel;
    private DtsController dtsController;

    /**
     * Only stores the activity and creates helpers; no view is touched here, so initViews must
     * follow before any other call.
     */
    public PlayViewController(AppCompatActivity activity) {
        this.activity = activity;
        this.mediaManager = MediaManager.getInstance();
        this.dtsController = new DtsController(activity);
    }

    private void setCardCameraDistance() {
        // The distance grows with pixel density, e.g. density 3 gives 48000, and the same value is
        // applied to both covers so the two faces rotate with matching perspective.
        float scale = activity.getResources().getDisplayMetrics().density * 16000;
        coverFrontView.setCameraDistance(scale);
        coverBackView.setCameraDistance(scale);
    }

    private MediaManager mediaManager;

    /**
     * Reads the current song from the remote player off the main thread and resolves its SongInfo,
     * first through MediaManager and then by file path through SongRepository. It then posts title
     * and artist to both the card labels and the top bar. It returns silently if the control,
     * manager or activity is missing, if no song is current, or if no info is found; exceptions
     * are only logged.
     */
    private void refreshSongInfo() {
        if (null == playerControl || null == mediaManager || null == activity) {
            return;
        }

        // A plain thread keeps the remote call and the lookups off the main thread; views are
        // touched only inside runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Song currentSong = playerControl.getCurrentSong();
                    if (null == currentSong) return;
                    SongInfo songInfo = mediaManager.findSongInfo(activity, currentSong);
                    if (songInfo == null && currentSong != null) {
                        songInfo = SongRepository.findSongByPath(currentSong.path);
                    }
                    final SongInfo finalSongInfo = songInfo;
                    if (null == finalSongInfo || activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.logDebug(logTag, "showSongTileAndArticle refreshUi");
                            titleView.setText(finalSongInfo.getTitle());
                            subtitleView.setText(finalSongInfo.getArtist());
                            topTitleView.setText(finalSongInfo.getTitle());
                            topArtistView.setText(finalSongInfo.getArtist());
                            subtitleView.setVisibility(View.VISIBLE);
                            // Showing song details brings back the DTS toggle that updateWifiLabel
                            // hides, but only when the DTS app is installed.
                            if (dtsToggleView.getVisibility() == View.GONE) {
                                if (dtsController.isDtsInstalled()) {
                                    LogUtils.logDebug(logTag, "dts:visible");
                                    setDtsVisible(View.VISIBLE);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logError(logTag, "showSongTileAndArticle err:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reached only when cardFlipped is true. It flips back to the front face, freezes the album
     * rotation at its current angle, and replaces title and subtitle with the Wi-Fi pairing text.
     */
    private void pauseAlbumSpin() {
        flipCard();
        albumRotateAnimator.pause();

        updateWifiLabel();
    }
    private void toggleAlbumAndQr() {
        Log.d("anmi", "toggleAlbumAndQrAnim: ");
            // Reached only when cardFlipped is false, so this flip turns the album face toward the
            // viewer and sets cardFlipped to true.
            flipCard();
            // new Handler() binds to the calling thread's looper, so this needs a looper thread
            // such as the main thread, where onClick runs. The 133 ms delay matches the length of
            // the icon fades started by playRightIconAnim.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshSongInfo();
                }
            }, 133);
            // resume() acts only on a paused animator, so the album spins again here only if
            // resumeAnimations started it earlier.
            if (playing) {
                albumRotateAnimator.resume();
            }
    }

    @Override
    public void onClick(View view) {
        // Handles every id registered in initViews along two paths. First, for any click, a
        // background query loads the volume-one songs; on the main thread, a play click with a
        // non-empty result and a non-empty player queue marks playing and calls play(). Second,
        // synchronously, play clicks are debounced and stop early when shuffle is off. The
        // remaining ids expand the header, open screens or toggle repeat.
        final int viewId = view.getId();

        // The query is subscribed on the io scheduler and observed on the main thread. Its result
        // is therefore handled only after this onClick returns, and the debounce and shuffle
        // checks below do not gate it.
        Observable.just(1).map(new Function<Integer, List<SongInfo>>() {
            @Override
            public List<SongInfo> apply(Integer integer) throws Exception {
                return SongRepository.getVolumeOneSongs();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<SongInfo>>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(List<SongInfo> songInfoList) {
                LogUtils.logDebug(logTag, "songInfoList size:" + songInfoList.size());
                // With no volume-one songs the asynchronous branch does nothing for any id.
                if (songInfoList.size() == 0) {
                    return;
                }
                switch (view.getId()) {
                    case R.id.fl_play:
                    case R.id.lv_play:
                    case R.id.iv_play:
                        // playing is cleared first so that it ends true only when the queue has
                        // songs and play() is about to be sent; with an empty queue the flag stays
                        // false.
                        if (playing) {
                            //如果处于播放状态，则取消播放状态
                            playing = false;
                        }
                        if (hasQueueSongs()) {
                            playing = true;

                            if (null != playerControl) {
                                try {
                                    playerControl.play();
                                } catch (RemoteException e) {
                                    LogUtils.logError(logTag, "mControl.serverPlayOrPause err:" + e.getMessage());
                                    e.printStackTrace();
                                }
                            }

                        } else {
                            LogUtils.logDebug(logTag, "!serverCanOperate return lv_play");
                            return;
                        }
                        break;

                    }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });

        // For the three play ids, a click within 300 ms of the last accepted one is dropped. When
        // the player reports shuffle off, the method returns before the switch. A RemoteException
        // from isShuffle is only logged, and the switch then has no case for these ids.
        if (viewId == R.id.fl_play || viewId == R.id.lv_play || viewId == R.id.iv_play) {
            if (!canClickNow()) {
                LogUtils.logDebug(logTag, "ifClickCanExecute return");
                return;
            }
            try {
                if (null != playerControl) {
                    if (!playerControl.isShuffle()) {
                        return;
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        switch (view.getId()) {
            // Expands the header and flips the card unless a flip is still running.
            case R.id.fl_expand_btn:
                PartyStatistics.getInstance().postClickQrCodeEvent();
                appBarLayout.setExpanded(true);
                if (canRotate()) {
                    toggleCardAnimation();
                }
                break;
            case R.id.iv_add:
                PartyStatistics.getInstance().postClickRefreshEvent();
                // Opens the add-music screen for a result with request code 0.
                openMusicAdd();
                break;
            case R.id.iv_settings:
                Intent intent = new Intent(activity, SettingActivity.class);
                intent.putExtra("from_activity", "server_page");
                activity.startActivity(intent);
                break;
            case R.id.album_container:
                PartyStatistics.getInstance().postClickAlbumCoverEvent();
                // A tap on the album container flips the card as well, but leaves the header as it
                // is.
                if (canRotate()) {
                    toggleCardAnimation();
                }
                break;
            case R.id.lv_playing_mode:
                if (playerControl == null) {
                    LogUtils.logDebug(logTag, "mControl is null,can't set playMode");
                    return;
                }
                // Toggles between 23 (repeat on) and 21 (repeat off). Each branch sends the value
                // through setVolume, swaps the icon, stores it under "playing_mode" for
                // restorePlayingMode and shows a toast. If the remote call throws, the flag, icon
                // and preference stay unchanged because the later lines are skipped.
                if (!repeatEnabled) {
                    try {
                        playerControl.setVolume(23);
                        repeatEnabled = true;
                        playModeButton.setImageResource(R.drawable.ic_repeat_on);
                        prefsStore.putInt("playing_mode", 23);
                        ToastUtils.showToast(R.string.repeat_list);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        playerControl.setVolume(21);
                        repeatEnabled = false;
                        playModeButton.setImageResource(R.drawable.ic_repeat);
                        prefsStore.putInt("playing_mode", 21);
                        ToastUtils.showToast(R.string.repeat_off);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * True only when neither flip set is running; both flags come from the listeners added in
     * loadFlipAnimators.
     */
    private boolean canRotate() {
        boolean result = true;
        if (frontFlipRunning || backFlipRunning) {
            result = false;
        }
        LogUtils.logDebug(logTag, "canRotate result:" + result);
        return result;
    }

    /**
     * Runs after flipCard has already updated cardFlipped. It swaps the bottom art and the
     * spinning background: a 133 ms fade-and-shrink out, then 67 ms later a 133 ms fade-and-grow
     * in. It makes sure the bubble layout exists and is visible. Back on the front face it fades
     * the music elements out and spins the background if playing; on the album face it fades them
     * in and stops the spin.
     */
    private void playRightIconAnim() {
        LogUtils.logDebug("testAnim", "executeRightIconChangeAnim");
        // The two sets are rebuilt on every call, replacing the previous instances held in the
        // fields.
        initCardFadeAnims();
        hideAnimSet.start();
        showAnimSet.setStartDelay(67);
        showAnimSet.start();

        // showBubble inflates the stub on first use, which also finds the music elements that the
        // fade animators below touch.
        showBubble();

        if (!cardFlipped) {
            createFadeOutAnim();
            fadeOutAnimator.start();
            if (playing) {
                startBackgroundSpin();
            } else stopBackgroundSpin();
        } else {
            createFadeInAnim();
            fadeInAnimator.start();
            stopBackgroundSpin();
        }
    }

    /**
     * Inflates the stub holding the bubble and the four music icons, then builds their drift
     * animators. ViewStub.inflate throws IllegalStateException on a second call because the stub
     * has left the hierarchy; that lands in the catch and is only logged. Callers avoid it by
     * checking bubbleLayout or inflated.
     */
    private void inflateQrLayout() {
        try {

            inflatedPanel = qrViewStub.inflate();
            bubbleLayout = activity.findViewById(R.id.cl_bubble_layout);
            musicElementOne = activity.findViewById(R.id.iv_music_one);
            musicElementTwo = activity.findViewById(R.id.iv_music_two);
            musicElementThree = activity.findViewById(R.id.iv_music_three);
            musicElementFour = activity.findViewById(R.id.iv_music_four);
            initMusicElementMoves();
        } catch (Exception e) {
            Log.d(logTag, "inflateLogic err:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the looping animators but starts none of them; resumeAnimations starts or resumes
     * them. It needs coverBackView, qrImageView, backgroundSpinView and addMusicButton to be found
     * first.
     */
    private void initAnimators() {
        coverBackView.setRotation(0);
        // One full turn every 15 s at constant speed, restarting forever; the update listener
        // applies each angle to the album face.
        albumRotateAnimator = ObjectAnimator.ofFloat(0, 360);
        albumRotateAnimator.setDuration(15000);
        albumRotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        albumRotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        albumRotateAnimator.setInterpolator(new LinearInterpolator());
        albumRotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                coverBackView.setRotation(value);

            }
        });


        qrImageView.setRotation(0f);
        // Same 15 s linear loop as the album, applied to the QR image.
        qrRotateAnimator = ObjectAnimator.ofFloat(0, 360);
        qrRotateAnimator.setDuration(15000);
        qrRotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        qrRotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        qrRotateAnimator.setInterpolator(new LinearInterpolator());
        qrRotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                qrImageView.setRotation(value);

            }
        });

        // The background turns faster, one full turn every 4 s.
        backgroundRotateAnimator = ValueAnimator.ofFloat(0f, 360f);
        backgroundRotateAnimator.setInterpolator(new LinearInterpolator());
        backgroundRotateAnimator.setDuration(4000);
        backgroundRotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        backgroundRotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        backgroundRotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                backgroundSpinView.setRotation(value);
            }
        });

        // The pivot is about the middle of a 27 dp square, nudged slightly left. For example, if
        // dpToPx returns 81, the pivot is (39.771, 40.5).
        float pivotX = (float) (ScreenUtils.dpToPx(activity, 27) * 0.491);
        float pivotY = (float) (ScreenUtils.dpToPx(activity, 27) * 0.5);
        rotateAnim_refresh = new RotateAnimation(0, 360, pivotX, pivotY);
        rotateAnim_refresh.setInterpolator(new LinearInterpolator());
        rotateAnim_refresh.setDuration(1500);
        rotateAnim_refresh.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnim_refresh.setFillAfter(false);
        rotateAnim_refresh.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(logTag, "onAnimationStart: ");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(logTag, "onAnimationEnd: ");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.d(logTag, "onAnimationRepeat: rotateAnim_refresh");
                // On each 1.5 s repeat, when enabled, the add button's animation is cleared and
                // the current songInfos list, which may still be null, is handed to the listener.
                if (listCallbackEnabled) {
                    addMusicButton.clearAnimation();
                    if (songListener != null) {
                        songListener.onSongsLoaded(songInfos);
                    }
                }
            }
        });
    }

    /**
     * With no DTS app installed, the toggle is hidden and the title margins are adjusted.
     * Otherwise the controller is registered, the toggle is wired to launch DTS, and a listener is
     * chosen by version. From version 3 on it is a mode listener where only "Smart" or "Music"
     * count as on. Below 3 it is an on/off listener that changes the background only when the
     * query succeeded.
     */
    private void initDtsState() {
        if (!dtsController.isDtsInstalled()) {
            setDtsVisible(View.GONE);
        } else {
            dtsController.register();
            dtsToggleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PartyStatistics.getInstance().postClickDTSEvent("server");
                    dtsController.launchDts();
                }
            });
            dtsVersionCode = dtsController.getDtsVersionCode();
            Log.d(logTag, "dts versionCode:" + dtsVersionCode);
            if (dtsVersionCode >= 3) {
                dtsController.setDtsModeListener(new DtsController.DtsModeListener() {
                    @Override
                    public void onDtsMode(String mode) {
                        Log.d(logTag, "mode:" + mode);
                        if ("Smart".equals(mode) || "Music".equals(mode)) {
                            setDtsEnabledBackground(true);
                        } else {
                            setDtsEnabledBackground(false);
                        }
                    }
                });
            } else {
                dtsController.setDtsStateListener(new DtsController.DtsStateListener() {
                    @Override
                    public void onGetResult(boolean success, boolean enabled) {
                        if (success) {
                            setDtsEnabledBackground(enabled);
                            Log.d(logTag, "OnGetDtsState: dtsEnabled = " + enabled);
                        } else {
                            Log.e(logTag, "Failed to get DTS state");
                        }
                    }
                });
            }

        }
    }
    private void createFadeOutAnim() {
        // Fades all four music elements from opaque to transparent over 133 ms. The elements are
        // found only when the stub is inflated, which playRightIconAnim ensures through showBubble
        // before starting this.
        fadeOutAnimator = ValueAnimator.ofFloat(1f, 0f);
        fadeOutAnimator.setDuration(133);
        fadeOutAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                LogUtils.logDebug("testAnim","alphaAnimMusicElements value:"+value);
                ViewUtils.setAlpha(value, musicElementOne, musicElementTwo, musicElementThree, musicElementFour);
            }
        });
        fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                LogUtils.logDebug("testAnim","alphaAnimMusicElements onAnimationEnd");
            }

            @Override
            public void onAnimationStart(Animator animation, boolean isReverse) {
                LogUtils.logDebug("testAnim","alphaAnimMusicElements onAnimationStart");
            }
        });
    }

    private void setupAppBarListener() {
        // Links the header's scroll offset to the look of the screen. The offset i is 0 when fully
        // expanded and falls to minus the total scroll range when collapsed.
        appBarLayout.addOnOffsetChangedListener(new AppBarOffsetListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, AppBarState state) {
                AppBarState state1 = AppBarState.EXPANDED;
                AppBarState state2 = AppBarOffsetListener.AppBarState.COLLAPSED;
                AppBarState state3 = AppBarState.IDLE;

            }

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {

                int height = headerLayout.getHeight();
                int colllapsedHieght = collapsingToolbar.getMinimumHeight();
                // deltaY is the collapsible part of the header, e.g. a 600 px header with a 150 px
                // minimum gives 450. The guard skips the update when both heights are equal. At i
                // = -225, divide2 receives 225 and 450 with 3, and the result is capped at 1.
                int deltaY = height - colllapsedHieght;

                if (deltaY != 0) {
                    headerAlpha = (float) DecimalUtils.divide2(-i, deltaY, 3);
                    headerAlpha = Math.min(headerAlpha, 1.0f);
                }
                Log.d(logTag, "ifShouldInterceptActivityBackEvent onOffsetChanged . height:" + height + " ; i:" + i + " ; mCurrAlpha:" + headerAlpha);

                // Translates the toolbar overlay by the scrolled distance, opposite to the scroll
                // direction.
                toolbarOverlay.setTranslationY(-i);

                // scale runs from 1 at full expansion to 0 at full collapse. With a 400 px range
                // and i = -100 it is 0.75, which moves the header title up by 0.25 * 450 = 112.5
                // px.
                float scale = 1.0f - -i /
                        (appBarLayout.getTotalScrollRange() * 1.0f);

                if (i == 0) {
                    headerTitleView.setAlpha(scale);
                } else {
                    // Away from the top, the title fades over the first 750 px of scroll instead:
                    // at i = -150 its alpha is 1 - 0.2 = 0.8, and from 750 px on it stays at 0.
                    float tmp = -i / 750f;
                    if (tmp > 1) {
                        tmp = 1;
                    }
                    headerTitleView.setAlpha(1 - tmp);
                }

                headerTitleView.setTranslationY(-(1.0f - scale) * 150 * 3);

                if (inflatedPanel != null) {
                    inflatedPanel.setAlpha(scale);
                    inflatedPanel.setTranslationY(-(1.0f - scale) * 60);
                }

                cardBottomView.setAlpha(scale);
                // The card bottom is translated only once the scroll passes 20 px; below that it
                // keeps its last translation, while its alpha follows scale at every offset.
                if (-i > 20) {
                    cardBottomView.setTranslationY(-(1.0f - scale) * 100);
                }
                bottomLabel.setTranslationY(-(1.0f - scale) * 100);
                // Coming from expanded, the collapsed-bar overlays appear in the last third of the
                // range. With a 600 px range they show at 400 px, reach 0.5 at 500 px and full
                // alpha at 600 px. alphaViewC starts at 5/6, i.e. 500 px, and is at 0.5 by 550 px.
                if (headerExpanded) {
                    float start = appBarLayout.getTotalScrollRange() * 2 / 3f;
                    if (-i >= start) {
                        float offset = ((-i - start) / (appBarLayout.getTotalScrollRange() - start));
                        headerOverlay.setVisibility(View.VISIBLE);
                        titleBarPanel.setVisibility(View.VISIBLE);
                        alphaViewA.setVisibility(View.VISIBLE);
                        alphaViewB.setVisibility(View.VISIBLE);
                        playIconOverlay.setVisibility(View.VISIBLE);
                        headerOverlay.setTranslationY(scale * 100);
                        titleBarPanel.setAlpha(offset);
                        alphaViewA.setAlpha(offset);
                        alphaViewB.setAlpha(offset);
                        playIconOverlay.setAlpha(offset);
                    }
                    start = appBarLayout.getTotalScrollRange() * 5 / 6f;
                    if (-i >= start) {
                        float offset = ((-i - start) / (appBarLayout.getTotalScrollRange() - start));
                        alphaViewC.setVisibility(View.VISIBLE);
                        alphaViewC.setAlpha(offset);
                    }
                } else {
                    // Coming from collapsed, the same views including alphaViewC share one fade
                    // above 2/3 of the range, and all are hidden below it.
                    float start = appBarLayout.getTotalScrollRange() * 2 / 3f;
                    if (-i >= start) {
                        float offset = ((-i - start) / (appBarLayout.getTotalScrollRange() - start));
                        titleBarPanel.setAlpha(offset);
                        alphaViewA.setAlpha(offset);
                        alphaViewB.setAlpha(offset);
                        playIconOverlay.setAlpha(offset);
                        alphaViewC.setAlpha(offset);
                    } else {
                        headerOverlay.setVisibility(View.GONE);
                        titleBarPanel.setVisibility(View.INVISIBLE);
                        alphaViewA.setVisibility(View.INVISIBLE);
                        alphaViewB.setVisibility(View.INVISIBLE);
                        playIconOverlay.setVisibility(View.INVISIBLE);
                        alphaViewC.setVisibility(View.INVISIBLE);
                    }
                }
                // At full expansion the list gets an explicit height once: the coordinator's
                // height minus the app bar's. On entering this state every collapsed-bar overlay
                // and the shadow are hidden.
                if (i == 0) {
                    if (listFullHeight) {
                        listFullHeight = false;
                        if (songListView.getLayoutManager() != null) {
                            View coordinator = activity.findViewById(R.id.coordinator_layout);
                            int coordinatorHeight = coordinator.getHeight();
                            View appbar = activity.findViewById(R.id.app_bar_layout);
                            int height2 = appbar.getHeight();
                            ViewGroup.LayoutParams params = songListView.getLayoutParams();
                            params.height = coordinatorHeight - height2;
                            songListView.setLayoutParams(params);
                        }
                    }
                    if (headerState != AppBarState.EXPANDED) {
                        onStateChanged(appBarLayout, AppBarState.EXPANDED);
                        headerOverlay.setVisibility(View.GONE);
                        shadowView.setVisibility(View.GONE);
                        titleBarPanel.setVisibility(View.INVISIBLE);
                        alphaViewA.setVisibility(View.INVISIBLE);
                        alphaViewB.setVisibility(View.INVISIBLE);
                        playIconOverlay.setVisibility(View.INVISIBLE);
                        alphaViewC.setVisibility(View.INVISIBLE);
                    }
                    headerState = AppBarState.EXPANDED;
                } else if (Math.abs(i) >= appBarLayout.getTotalScrollRange()) {
                    // On entering the fully collapsed state every overlay is made visible, and a
                    // 530 ms set of five bounce animators is built for them.
                    if (headerState != AppBarState.COLLAPSED) {
                        onStateChanged(appBarLayout, AppBarState.COLLAPSED);
                        headerOverlay.setVisibility(View.VISIBLE);
                        titleBarPanel.setVisibility(View.VISIBLE);
                        alphaViewA.setVisibility(View.VISIBLE);
                        alphaViewB.setVisibility(View.VISIBLE);
                        playIconOverlay.setVisibility(View.VISIBLE);
                        alphaViewC.setVisibility(View.VISIBLE);
                        ObjectAnimator anim_1 = createBounceAnim(titleBarPanel);
                        ObjectAnimator anim_2 = createBounceAnim(alphaViewA);
                        ObjectAnimator anim_3 = createBounceAnim(alphaViewB);
                        ObjectAnimator anim_4 = createBounceAnim(playIconOverlay);
                        ObjectAnimator anim_5 = createBounceAnim(alphaViewC);
                        AnimatorSet set = new AnimatorSet();
                        set.setDuration(530);
                        set.setStartDelay(0);
                        set.setInterpolator(new FastOutSlowInInterpolator());
                        set.play(anim_1).with(anim_2).with(anim_3).with(anim_4).with(anim_5);

                        set.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                    headerState = AppBarState.COLLAPSED;
                } else {
                    // Between the ends, the list returns to MATCH_PARENT once. The state being
                    // left, EXPANDED or COLLAPSED, is recorded in headerExpanded before
                    // headerState becomes IDLE.
                    if (!listFullHeight) {
                        listFullHeight = true;
                        ViewGroup.LayoutParams params = songListView.getLayoutParams();
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        songListView.setLayoutParams(params);
                    }
                    if (headerState == AppBarState.EXPANDED) {
                        headerExpanded = true;
                    }
                    if (headerState == AppBarState.COLLAPSED) {
                        headerExpanded = false;
                    }
                    if (headerState != AppBarState.IDLE) {
                        onStateChanged(appBarLayout, AppBarState.IDLE);
                    }
                    headerState = AppBarState.IDLE;
                }
            }
        });
        // The app bar must sit in a CoordinatorLayout with an AppBarLayout.Behavior, or this cast
        // fails.
        final AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                // Dragging the header is allowed only when the list has an adapter with at least
                // one item.
                return songListView != null && songListView.getAdapter() != null && songListView.getAdapter().getItemCount() != 0;
            }
        });
    }

    /**
     * 创建渐显效果
     */
    private void createFadeInAnim() {
        // Mirror of createFadeOutAnim: raises the four music elements from transparent to opaque
        // over 133 ms.
        fadeInAnimator = ValueAnimator.ofFloat(0f, 1f);
        fadeInAnimator.setDuration(133);
        fadeInAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                LogUtils.logDebug("testAnim","opacityAnimMusicElements value:"+value);
                ViewUtils.setAlpha(value, musicElementOne, musicElementTwo, musicElementThree, musicElementFour);
            }
        });
        fadeInAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                LogUtils.logDebug("testAnim","opacityAnimMusicElements onAnimationEnd");
            }

            @Override
            public void onAnimationStart(Animator animation, boolean isReverse) {
                LogUtils.logDebug("testAnim","opacityAnimMusicElements onAnimationStart");
            }
        });
    }

    private void initMusicElementMoves() {
        LogUtils.logDebug("testAnim","initMusicElementRandomMoveAnim");
        // Each icon gets its own evaluator, so the four drift independently. Icons one and three
        // stay within ±15 px with steps below 0.234 px; icon two stays within ±22 px with steps
        // below 0.344 px; icon four stays within ±20 px with steps below 0.25 px.
        randomMoveSet1 = createRandomMoveSet(musicElementOne, 15, 0.46875f);
        randomMoveSet2 = createRandomMoveSet(musicElementTwo, 22, 0.6875f);
        randomMoveSet3 = createRandomMoveSet(musicElementThree, 15, 0.46875f);
        randomMoveSet4 = createRandomMoveSet(musicElementFour, 20, 0.5f);
    }

    public void toggleCardAnimation() {
        // First notifies the song listener through onLoadFailed, so the listener must be set. Then
        // nothing happens after setActivityDestroyed(true) or while a flip is running; otherwise
        // the card flips and the icon swap runs.
        songListener.onLoadFailed();
        if (activityDestroyed) {
            Log.d("toggleAlbumAndQrAnim", "activity is destroyed,can not trigger this function.");
            return;
        }
        if (!canRotate()) {
            return;
        }
        toggleCardFlip();
        playRightIconAnim();
    }
    private void toggleCardFlip() {
        // Chooses the direction from cardFlipped: front to album through toggleAlbumAndQr, album
        // to front through pauseAlbumSpin. Each path calls flipCard once.
        if (!cardFlipped) {
            toggleAlbumAndQr();
            return;
        }
        if (cardFlipped) {
            pauseAlbumSpin();
        }
    }

    private void initCardFadeAnims() {
        // The hide set fades from 1 to 0 and shrinks from 1 to 0.6; the show set fades from 0 to 1
        // and grows from 0.6 to 1, both over 133 ms. Every listener reads cardFlipped on each
        // frame. On the front face the bottom art hides and the spinning background shows; on the
        // album face the roles reverse.
        hideAnimSet = new AnimatorSet();
        hideAnimSet.setDuration(133);
        hideAnimSet.setInterpolator(new AccelerateDecelerateInterpolator());
        hideAlphaAnimator = ValueAnimator.ofFloat(1f, 0f);
        hideAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (!cardFlipped) {
                    ViewUtils.setAlpha(value, bottomArtView);
                } else {
                    ViewUtils.setAlpha(value, backgroundSpinView);
                }
            }
        });

        hideScaleAnimator = ValueAnimator.ofFloat(1f, 0.6f);
        hideScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (!cardFlipped) {
                    ViewUtils.setScale(value, bottomArtView);
                } else {
                    ViewUtils.setScale(value, backgroundSpinView);
                }
            }
        });
        hideAnimSet.playTogether(hideAlphaAnimator, hideScaleAnimator);

        showAnimSet = new AnimatorSet();
        showAnimSet.setDuration(133);
        showAnimSet.setInterpolator(new AccelerateDecelerateInterpolator());
        showFadeAnimator = ValueAnimator.ofFloat(0f, 1f);
        showFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float  value = (float) animation.getAnimatedValue();
                if (!cardFlipped) {
                    ViewUtils.setAlpha(value, backgroundSpinView);
                } else {
                    ViewUtils.setAlpha(value, bottomArtView);
                }
            }
        });

        showScaleAnimator = ValueAnimator.ofFloat(0.6f, 1f);
        showScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (!cardFlipped) {
                    ViewUtils.setScale(value, backgroundSpinView);
                } else {
                    ViewUtils.setScale(value, bottomArtView);
                }
            }
        });
        showAnimSet.playTogether(showFadeAnimator, showScaleAnimator);
    }
    private void applyStatusBarMargin(){
        // Pushes move_view below the status bar by the bar's height; the view needs
        // ConstraintLayout params or the cast throws.
        View view  = activity.findViewById(R.id.move_view);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)view.getLayoutParams();
        params.topMargin = ScreenUtils.getStatusBarHeight(activity);
        view.setLayoutParams(params);
    }

    private boolean hasQueueSongs() {
        try {
            // True only when the player is set and returns a non-empty playlist; a null list or a
            // RemoteException counts as empty.
            if (playerControl == null) {
                return false;
            }
            List<Song> songList = playerControl.getPlaylist();
            if (null != songList && songList.size() > 0) {
                return true;
            }
        } catch (RemoteException e) {
        }
        return false;
    }

    @SuppressLint("ResourceType")
    private void loadFlipAnimators() {
        // Loads the two flip sets from XML, then adds listeners whose start and end callbacks
        // raise and clear backFlipRunning and frontFlipRunning. A cancelled animator also reports
        // its end, so the flags are cleared in that case too.
        cardFlipInAnim = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.anim.show_card_flip);
        cardFlipOutAnim = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.anim.hide_card_flip);
        cardFlipOutAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationResume(Animator animation) {
                Log.d(logTag, "onAnimationResume: ");
            }

            @Override
            public void onAnimationPause(Animator animation) {
                Log.d(logTag, "onAnimationPause: ");

            }

            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(logTag, "onAnimationStart: ");
                backFlipRunning = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(logTag, "onAnimationEnd: ");
                backFlipRunning = false;

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Log.d(logTag, "onAnimationRepeat: ");

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.d(logTag, "onAnimationCancel: ");
            }
        });
        cardFlipInAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(logTag, "111onAnimationStart: ");
                frontFlipRunning = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(logTag, "111onAnimationEnd: ");
                frontFlipRunning = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.d(logTag, "111onAnimationCancel: ");

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Log.d(logTag, "111onAnimationRepeat: ");

            }

            @Override
            public void onAnimationPause(Animator animation) {
                Log.d(logTag, "111onAnimationPause: ");

            }

            @Override
            public void onAnimationResume(Animator animation) {
                Log.d(logTag, "111onAnimationResume: ");

            }
        });
    }
    /**
     * 按屏幕实际高度比例重置布局尺寸
     */
    private void resizeLayoutsByScreen(){

        int appBarHeight = (int)(ScreenUtils.getRealScreenHeight(activity) * 0.66f);
        CoordinatorLayout.LayoutParams appBarLayoutLp = (CoordinatorLayout.LayoutParams)appBarLayout.getLayoutParams();
        appBarLayoutLp.height = appBarHeight;
        appBarLayout.setLayoutParams(appBarLayoutLp);

        int albumSize  = (int) (ScreenUtils.getRealScreenHeight(activity) * 0.361f);
        int albumMargin  = (int) (ScreenUtils.getRealScreenHeight(activity) * 0.017f);
        LinearLayout.LayoutParams albumContainerLp = (LinearLayout.LayoutParams) albumContainer.getLayoutParams();
        albumContainerLp.height = albumSize;
        albumContainerLp.width = albumSize;
        albumContainerLp.bottomMargin = albumMargin;
        albumContainer.setLayoutParams(albumContainerLp);

        int bottomLabelMargin = (int) (ScreenUtils.getRealScreenHeight(activity) * 0.0255f);
        int bottomLabelHeight = (int) (ScreenUtils.getRealScreenHeight(activity) * 0.127f);
        LinearLayout.LayoutParams bottomPanelLp = (LinearLayout.LayoutParams)bottomPanel.getLayoutParams();
        bottomPanelLp.height = bottomLabelHeight;
        bottomPanel.setPadding(0, bottomLabelMargin, 0, 0);
        bottomPanel.setLayoutParams(bottomPanelLp);

        int coverSize = (int) (ScreenUtils.getRealScreenHeight(activity) *0.192f);
        RelativeLayout.LayoutParams coverBackViewLp = (RelativeLayout.LayoutParams) coverBackView.getLayoutParams();
        coverBackViewLp.height = coverSize;
        coverBackViewLp.width = coverSize;
        coverBackView.setLayoutParams(coverBackViewLp);

        RelativeLayout.LayoutParams coverFrontViewLp = (RelativeLayout.LayoutParams) coverFrontView.getLayoutParams();
        coverFrontViewLp.height = coverSize;
        coverFrontViewLp.width = coverSize;
        coverFrontView.setLayoutParams(coverFrontViewLp);
    }

    private void flipCard() {
        Log.d(logTag,"flipCard: ");
        // The out set always targets the face being left and the in set the face being shown.
        // Re-targeting before each start lets the same two sets serve both directions. cardFlipped
        // changes at once, before the animation ends.
        if (!cardFlipped) {
            cardFlipOutAnim.setTarget(coverFrontView);
            cardFlipInAnim.setTarget(coverBackView);
            cardFlipOutAnim.start();
            cardFlipInAnim.start();
            cardFlipped = true;
        } else {
            cardFlipOutAnim.setTarget(coverBackView);
            cardFlipInAnim.setTarget(coverFrontView);
            cardFlipOutAnim.start();
            cardFlipInAnim.start();
            cardFlipped = false;
        }
    }


    private boolean canClickNow() {
        // For example, a click accepted at 1000 ms blocks one at 1200 ms (delta 200) without
        // updating the stored time. A click at 1350 ms is then accepted (350 since 1000) and
        // becomes the new reference.
        if (-1 < lastClickTime) {
            long timeElapsed = SystemClock.elapsedRealtime();
            long delta = timeElapsed - lastClickTime;// 时间差
            if (delta < 300){
                return false;
            }
            lastClickTime = timeElapsed;
        }else {
            lastClickTime = SystemClock.elapsedRealtime();
        }
        return true;
    }
    public void restorePlayingMode() {
        // Needs initViews for prefsStore, which is read outside the try, and setPlayerControl. A
        // null control fails inside the try and leaves the icon and flag unchanged.
        int defaultMode = 21;
        int mode = prefsStore.getInt2("playing_mode", defaultMode);
        try {
            playerControl.setVolume(mode);
            // Only 21 counts as repeat off, so 23 or any other stored value shows repeat on.
            if (mode == 21) {
                repeatEnabled = false;
                playModeButton.setImageResource(R.drawable.ic_repeat);
            } else {
                repeatEnabled = true;
                playModeButton.setImageResource(R.drawable.ic_repeat_on);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * init views
     */
    public void initViews() {
        // Finds every view and wires clicks. The view fields filled here are read by almost every
        // other method, so this must run once before them.
        if (activity == null)return;
        prefsStore = new PreferenceHelper(activity);
        qrViewStub = activity.findViewById(R.id.vs_qr);

        applyStatusBarMargin();
        CoordinatorLayout coordinatorLayout = activity.findViewById(R.id.coordinator_layout);
        playModeButton = this.activity.findViewById(R.id.lv_playing_mode);
        appBarLayout = activity.findViewById(R.id.app_bar_layout);
        playLayout = activity.findViewById(R.id.lv_play);
        playToggleView = activity.findViewById(R.id.iv_play);
        addMusicButton = activity.findViewById(R.id.iv_add);
        playIconView = activity.findViewById(R.id.fl_play);
        RelativeLayout progressLayout = activity.findViewById(R.id.lv_progress);
        albumContainer = activity.findViewById(R.id.album_container);

        bottomPanel = activity.findViewById(R.id.bottom_layout);
        dtsToggleView = activity.findViewById(R.id.dts_toggle);
        expandButton = activity.findViewById(R.id.fl_expand_btn);
        expandButton.setOnClickListener(this);
        bottomArtView = activity.findViewById(R.id.qr_logo);
        settingsButton = activity.findViewById(R.id.iv_settings);
        titleView = activity.findViewById(R.id.tv_title);
        subtitleView = activity.findViewById(R.id.tv_subtitle);
        // Selection lets the text scroll when the layout gives it a marquee ellipsize.
        subtitleView.setSelected(true);
        titleView.setSelected(true);

        headerLayout = activity.findViewById(R.id.header_layout);
        collapsingToolbar = activity.findViewById(R.id.collapsing_toolbar);
        albumContainer.setOnClickListener(this);
        playIconView.setOnClickListener(this);
        playLayout.setOnClickListener(this);
        addMusicButton.setOnClickListener(this);
        playModeButton.setOnClickListener(this);

        settingsButton.setOnClickListener(this);

        backgroundSpinView = activity.findViewById(R.id.iv_background_icon);
        backgroundSpinView.setBackgroundResource(R.drawable.background_spin);

        spinAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate_list_loader);
        // Use a linear interpolator
        LinearInterpolator lin = new LinearInterpolator();
        spinAnimation.setInterpolator(lin);


        shadowView = activity.findViewById(R.id.iv_shadow);
        ImageView bottom_logo = activity.findViewById(R.id.iv_bottom_logo);
        coverFrontView = activity.findViewById(R.id.iv_album_front);
        coverFrontView.setVisibility(View.VISIBLE);
        coverBackView = activity.findViewById(R.id.iv_album_back);

        toolbarOverlay = activity.findViewById(R.id.toolbar_area);
        headerOverlay = activity.findViewById(R.id.header_overlay);
        // headerTitleView and headerLayout look up the same id, and so do playIconOverlay and
        // playIconView, so each pair refers to one view.
        headerTitleView = activity.findViewById(R.id.header_layout);
        cardBottomView = activity.findViewById(R.id.card_bottom_layout);
        alphaViewA = activity.findViewById(R.id.v_mask1);
        playIconOverlay = activity.findViewById(R.id.fl_play);
        alphaViewB = activity.findViewById(R.id.v_bg_overlay);
        alphaViewC = activity.findViewById(R.id.v_range);
        qrImageView = activity.findViewById(R.id.iv_qr_img);
        titleBarPanel = activity.findViewById(R.id.header_overlay_title_panel);
        songListView = activity.findViewById(R.id.rcv_play);
        bottomLabel = activity.findViewById(R.id.bottom_error_layout);
        topTitleView = activity.findViewById(R.id.tv_top_title);
        topArtistView = activity.findViewById(R.id.tv_top_artist);

        playToggleView.setOnClickListener(this);

        // The flip sets must exist before any flip, and the camera distance needs both covers
        // found above. initAnimators needs the views it rotates, and initDtsState needs the DTS
        // toggle.
        loadFlipAnimators();
        setCardCameraDistance();
        resizeLayoutsByScreen();
        setupAppBarListener();
        initAnimators();
        initDtsState();
    }

    public void showPlayIcon() {
        playToggleView.setBackgroundResource(R.drawable.play_btn);
        // The play look is applied to both the toggle background and the play icon; showPauseIcon
        // sets the pause look on the same two views.
        playIconView.setImageResource(R.drawable.ic_play_arrow_white_24dp);
    }

    public boolean isRepeatEnabled() {
        return repeatEnabled;
    }

    public void showPauseIcon() {
        playToggleView.setBackgroundResource(R.drawable.pause_btn);
        playIconView.setImageResource(R.drawable.ic_pause_white_24dp);
    }

    /**
     * Asks for the on/off state; the answer comes back through the listener set in initDtsState.
     */
    public void refreshDts() {
        if (dtsController != null) {
            dtsController.queryDtsState();

        }
    }

   public void onShow() {
    }

    public void pauseAnimations(){
        // Freezes the running animations. Paused animators keep their current angle or offset, so
        // resumeAnimations continues from there. It needs initAnimators, through initViews,
        // because the two rotators are used without null checks.
        if(loadingAnimation != null){
            loadingAnimation.stop();
        }
        qrRotateAnimator.pause();
        albumRotateAnimator.pause();
        AnimatorUtils.pauseAnimators(backgroundRotateAnimator);
        AnimatorUtils.pauseSets(randomMoveSet1, randomMoveSet2, randomMoveSet3, randomMoveSet4);
    }

    public void applyDtsState() {
        if (dtsController != null && dtsController.isDtsInstalled()) {
            // Queries the mode or the state according to the version read in initDtsState; results
            // arrive through the listener registered there.
            if (dtsVersionCode >= 3) {
                dtsController.queryDtsMode();
            } else {
                dtsController.queryDtsState();
            }
            dtsController.onDtsStateUpdate(false);
        }
    }

    public void stopBackgroundSpin() {
        AnimatorUtils.pauseAnimators(backgroundRotateAnimator);
    }

    public void resumeAnimations() {
        // QR rotation always runs: it is resumed if paused, otherwise started once. Album rotation
        // runs only while playing. The background spin and the music drift go through
        // AnimatorUtils.
        if(loadingAnimation != null){
            loadingAnimation.start();
        }
        if (qrRotateAnimator.isPaused()) {
            qrRotateAnimator.resume();
        } else if (!qrRotateAnimator.isStarted()) {
            qrRotateAnimator.start();
        }

        if (playing) {
            if (albumRotateAnimator.isPaused()) {
                albumRotateAnimator.resume();
            } else if (!albumRotateAnimator.isStarted()) {
                albumRotateAnimator.start();
            }
            Log.d("cunzhi", "playOpenAnim: start");
        }
        AnimatorUtils.resumeAnimators(backgroundRotateAnimator);
        AnimatorUtils.resumeSets(randomMoveSet1, randomMoveSet2, randomMoveSet3, randomMoveSet4);
    }

    public void clearAnimatorListeners(){
        // Removes the frame callbacks that write into views; the animators themselves are not
        // cancelled here. randomMoveAnimator holds only the drift animator created last, the one
        // for icon four.
        if(albumRotateAnimator != null)albumRotateAnimator.removeAllUpdateListeners();
        if(qrRotateAnimator != null)qrRotateAnimator.removeAllUpdateListeners();
        if(backgroundRotateAnimator != null)backgroundRotateAnimator.removeAllUpdateListeners();
        if(hideAlphaAnimator != null) hideAlphaAnimator.removeAllUpdateListeners();
        if(hideScaleAnimator != null) hideScaleAnimator.removeAllUpdateListeners();
        if(showFadeAnimator != null) showFadeAnimator.removeAllUpdateListeners();
        if(showScaleAnimator != null) showScaleAnimator.removeAllUpdateListeners();
        if(fadeOutAnimator != null) fadeOutAnimator.removeAllUpdateListeners();
        if(fadeInAnimator != null )fadeInAnimator.removeAllUpdateListeners();
        if(randomMoveAnimator !=null) randomMoveAnimator.removeAllUpdateListeners();
    }

    public void showBubble() {
        // Inflates the stub only when the bubble is still missing and a stub was found, so later
        // calls only set visibility.
        if (bubbleLayout == null && qrViewStub != null) {
            inflateQrLayout();
        }
        LogUtils.logDebug("testAnim", "showBubble");

        ViewUtils.setVisible(bubbleLayout);
    }

    public void updateWifiLabel() {
        // For example, state 1 with SSID "Home" shows "Wi-Fi:Home" under the paired title.
        // Anything else shows the pairing hint and makes the subtitle invisible while it keeps its
        // space. Either way a visible DTS toggle is hidden.
        if (connectionState == 1 && !TextUtils.isEmpty(wifiSsid)) {
            subtitleView.setText("Wi-Fi" + ":" + wifiSsid);
            subtitleView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.paired);
        } else {
            titleView.setText(R.string.pairing_hint);
            subtitleView.setVisibility(View.INVISIBLE);
        }
        if (dtsToggleView.getVisibility() == View.VISIBLE) {
            setDtsVisible(View.GONE);
        }
    }

    public void startBackgroundSpin() {
        // Resumes the background rotator through AnimatorUtils; stopBackgroundSpin pauses it.
        AnimatorUtils.resumeAnimators(backgroundRotateAnimator);
    }

    private void setDtsEnabledBackground(boolean enabled) {
        if (enabled) {
            dtsToggleView.setBackgroundResource(R.drawable.dts);
        } else {
            dtsToggleView.setBackgroundResource(R.drawable.dts_off);
        }
    }

    public void expandHeader() {
        // Expands the header, the same call the expand button makes.
        appBarLayout.setExpanded(true);
    }


    public void openMusicAdd() {
        Intent intent = new Intent(activity, MusicAddActivity.class);
        intent.putExtra("from_activity","0");
        activity.startActivityForResult(intent,0);
    }

    /**
     * 头部是否处于过渡中
     */
    public boolean isHeaderInTransition() {
        // For example, 0.5 returns true; 1.0 expands the header and returns true; 0.005 returns
        // false. A value of exactly 0.99 is caught by the first branch, so it does not expand.
        if (headerAlpha >= 0.01f && headerAlpha <= 0.99f) {
            return true;
        } else if (headerAlpha >= 0.99f) {
            expandHeader();
            return true;
        }
        return false;
    }

    public void inflateOnce() {
        // Later calls return at once. The panel is inflated only if showBubble has not already
        // done so.
        if(inflated) return;
        LogUtils.logDebug(logTag, "inflate");
        if (inflatedPanel == null) {
            inflateQrLayout();
        }
        inflated = true;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public void setPlayerControl(IPlayControl playerControl) {
        // Play, mode and song lookups depend on this control. hasQueueSongs, refreshSongInfo and
        // the mode click check for null; restorePlayingMode relies on its catch.
        this.playerControl = playerControl;
    }

    public void setAlbumBitmap(@Nullable Bitmap bitmap) {
        // A null bitmap shows the default album art instead, loaded once and then reused.
        if (bitmap != null) {
            coverBackView.setImageBitmap(bitmap);
        } else {
            if (defaultAlbumArt == null) {
                defaultAlbumArt = activity.getDrawable(R.mipmap.default_album_art);
            }
            coverBackView.setImageDrawable(defaultAlbumArt);
        }
    }

    public AppBarOffsetListener.AppBarState getHeaderState() {
        // Reports the last state computed in onOffsetChanged; it is IDLE until the first offset
        // event.
        return headerState;
    }

    private void applyMargins(@DimenRes int titleMarginRes, @DimenRes int titleEndMarginRes, @DimenRes int dtsMarginRes) {
        // Both layout params are cast to LinearLayout.LayoutParams, so the title and the DTS
        // toggle must sit in LinearLayouts.
        int titleMargin = activity.getResources().getDimensionPixelSize(titleMarginRes);
        int titleEndMargin = activity.getResources().getDimensionPixelSize(titleEndMarginRes);
        int dtsMargin = activity.getResources().getDimensionPixelSize(dtsMarginRes);

        // 更新标题的边距
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        layoutParams.setMarginStart(titleMargin);
        layoutParams.setMarginEnd(titleEndMargin);


        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) dtsToggleView.getLayoutParams();
        layoutParams2.setMarginEnd(dtsMargin);

        // 应用新的布局参数
        titleView.setLayoutParams(layoutParams);
        dtsToggleView.setLayoutParams(layoutParams2);
    }
    public void setQrBitmap(Bitmap bitmap) {
        // A null bitmap shows the default backdrop, which is loaded on the first such call and
        // then reused.
        if (bitmap != null) {
            qrImageView.setImageBitmap(bitmap);
        }else {
            if (defaultBackdrop == null) {
                defaultBackdrop = activity.getDrawable(R.mipmap.invite_other_device_back_drop);
            }
            qrImageView.setImageDrawable(defaultBackdrop);
        }
    }

    public void setActivityDestroyed(boolean activityDestroyed) {
        this.activityDestroyed = activityDestroyed;
    }


    private AnimatorSet createRandomMoveSet(final View view, float deltaRange, float coefficient) {

        //设置随机移动动画（位置值变化）
        randomMoveAnimator = ValueAnimator.ofObject(new RandomMoveEvaluator(deltaRange, coefficient), new Object(), new Object());
        randomMoveAnimator.setInterpolator(new LinearInterpolator());
        randomMoveAnimator.setRepeatMode(ValueAnimator.REVERSE);
        randomMoveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        randomMoveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float[] coord = (float[]) animation.getAnimatedValue();
                view.setTranslationX(coord[0]);
                view.setTranslationY(coord[1]);
            }
        });

        AnimatorSet randomMoveSet = new AnimatorSet();
        randomMoveSet.playTogether(randomMoveAnimator);
        // The 6000 ms duration set on the AnimatorSet is applied to the drift animator it plays.
        randomMoveSet.setDuration(6000);
        return randomMoveSet;
    }

    /**
     * Produces a wandering (x, y) offset by walking in straight segments of 38 steps. Each segment
     * has a random step size per axis, below half the coefficient, and a direction chosen so that
     * the segment's end stays within ±deltaRange. Each evaluate call advances one step, so the
     * path depends on how often frames arrive, not on the fraction.
     */
    class RandomMoveEvaluator implements TypeEvaluator<Object> {
        private float currentX;
        private float maxRange;
        private float minRange;
        private int stepCount = 0;
        private int movePathLen = 38;
        private Boolean dirXNext = null;
        private Boolean dirYNext = null;
        private float currentY;

        private float stepX = -1;
        private float stepY = -1;
        private float targetX = -1;
        private float targetY = -1;
        private boolean needsXPath = true;
        private boolean needsYPath = true;
        private float coefficient;

        public RandomMoveEvaluator(float deltaRange, float coefficient) {
            currentX = 0f;
            maxRange = Math.abs(deltaRange);
            minRange = -maxRange;
            this.coefficient = coefficient;
        }

        /**
         * Near a bound, within 2 px, the direction is forced back inward; otherwise it is a coin
         * flip. The step is drawn once, redrawn only while not positive, and kept while the
         * direction is retried until the end point fits. For example, from x = 10 with range 15
         * and step 0.2, moving plus reaches 17.6 and is rejected; a retry picking minus reaches
         * 2.4 and is accepted.
         */
        private void planPath() {
            needsXPath = true;
            needsYPath = true;
            targetX = -1;
            targetY = -1;

            while (needsXPath) {
                if (maxRange - currentX <= 2) {
                    dirXNext = false;
                } else if (currentX - minRange <= 2) {
                    dirXNext = true;
                } else {
                    dirXNext = Math.random() >= 0.5f;
                }

                while (stepX <= 0) {
                    stepX = (float) (Math.random() * coefficient * 0.5);
                }
                if (dirXNext) {
                    targetX = currentX + stepX * movePathLen;
                } else {
                    targetX = currentX - stepX * movePathLen;
                }
                if (targetX >= minRange && targetX <= maxRange) {
                    needsXPath = false;
                    break;
                }

            }
            while (needsYPath) {
                if (maxRange - currentY <= 2) {
                    dirYNext = false;
                } else if (currentY - minRange <= 2) {
                    dirYNext = true;
                } else {
                    dirYNext = Math.random() >= 0.5f;
                }

                while (stepY <= 0) {
                    stepY = (float) (Math.random() * coefficient * 0.5);
                }

                if (dirYNext) {
                    targetY = currentY + stepY * movePathLen;
                } else {
                    targetY = currentY - stepY * movePathLen;
                }
                if (targetY >= minRange && targetY <= maxRange) {
                    needsYPath = false;
                    break;
                }
            }
        }

        /**
         * Clearing the directions makes the next evaluate plan a new segment. currentX and
         * currentY are kept, so the next segment starts where this one ended.
         */
        private void resetPath() {
            dirXNext = null;
            dirYNext = null;
            stepX = -1;
            stepY = -1;
            stepCount = 0;
        }


        @Override
        public float[] evaluate(float fraction, Object startValue, Object endValue) {

            // The array is created fresh on each call, since the update listener reads coordinates
            // from the returned value.
            float coord[] = new float[2];
            coord[0] = currentX;
            coord[1] = currentY;

            // A null direction marks the start of a new segment. With step 0.2 toward plus from 0,
            // the first call returns 0.2 and the 38th returns 7.6, after which resetPath forces a
            // new plan.
            if (dirXNext == null || dirYNext == null) {
                planPath();
            }

            if (dirXNext) {
                currentX += stepX;
            } else {
                currentX -= stepX;
            }
            if (dirYNext) {
                currentY += stepY;
            } else {
                currentY -= stepY;
            }

            stepCount += 1;


            if (stepCount >= movePathLen) {
                resetPath();
            }
            coord[0] = currentX;
            coord[1] = currentY;
            return coord;
        }
    }

    public void setCoverBitmap(Bitmap bitmap) {
        // Sets the front face image, with no null fallback.
        coverFrontView.setImageBitmap(bitmap);
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    public void setDtsVisible(int visible) {
        // Only GONE and VISIBLE take effect; any other value changes nothing. Hiding the toggle
        // applies the be_end title margin and the 24 DTS margin, while showing it applies the
        // regular end margin.
        if (View.GONE == visible) {
            dtsToggleView.setVisibility(View.GONE);
            applyMargins(R.dimen.qr_img_margin, R.dimen.qr_img_margin_be_end, R.dimen.dts_24_margin_x);
        } else if (visible == View.VISIBLE) {
            dtsToggleView.setVisibility(View.VISIBLE);
            applyMargins(R.dimen.qr_img_margin, R.dimen.qr_img_margin_end, R.dimen.dts_margin);
        }

    }

    public void showDtsIfVisible() {
        // Shows the DTS toggle only when it is gone and the DTS app is installed.
        if (dtsToggleView.getVisibility() == View.GONE) {
            if (dtsController.isDtsInstalled()) {
                LogUtils.logDebug(logTag, "dts:visible");
                setDtsVisible(View.VISIBLE);
            }
        }
    }

    public void showSongInfo(SongInfo songInfo) {
        // Title and artist are set at once. The rounded bitmap is built from getData with radius
        // 40f on the io scheduler and delivered on the main thread. Any error falls back to the
        // default backdrop, including a null bitmap, which RxJava 2 reports as an error from map.
        topTitleView.setText(songInfo.getTitle());
        topArtistView.setText(songInfo.getArtist());
        Observable.just(songInfo.getData()).map(new Function<String, Bitmap>() {
            @Override
            public Bitmap apply(String s) throws Exception {
                return BitmapUtils.createSpecificSizeRoundBitmap(s, activity, 40f);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Bitmap>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(Bitmap bitmap) {
                setQrBitmap(bitmap);
            }

            @Override
            public void onError(Throwable e) {
                Log.d(logTag, "showTopViewSongInfo:" + e.getMessage());
                setQrBitmap(null);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    public void setPlaying(boolean playing) {
        // Only stores the flag. Spins change at the next flip, icon swap or resumeAnimations.
        this.playing = playing;
    }

    public void setSongListener(SongListCallback songListener) {
        this.songListener = songListener;
    }

    public void onHide() {

    }

    public void onProgress(float scrollOffset) {
    }


    public void onProgressStep(float size, boolean shouldAddFrameViewAndStartAnim) {
    }

    public static ObjectAnimator createBounceAnim(View view) {
        // Shakes translationY by ±5 px at the listed fractions and ends at 0. The animator has no
        // duration or start, so the caller sets the timing. With the 530 ms used in
        // onOffsetChanged, each 0.16 span lasts about 85 ms.
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_Y,
                Keyframe.ofFloat(0f, 0),
                Keyframe.ofFloat(.10f, -5),
                Keyframe.ofFloat(.26f, 5),
                Keyframe.ofFloat(.42f, -5),
                Keyframe.ofFloat(.58f, 5),
                Keyframe.ofFloat(.74f, -5),
                Keyframe.ofFloat(.90f, 5),
                Keyframe.ofFloat(1, 0));
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, pvhY);

        return anim;
    }

}
