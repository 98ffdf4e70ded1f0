/*
 * Start screen where the user picks hosting or joining a party, and it clears runtime permissions
 * and device settings before moving to the server or client screen. A tap stores the role in
 * partyState. Then requestPermissions, onRequestPermissionsResult and checkSettingsReady must all
 * pass before handleRoleAction dispatches on that status; a blocking setting raises a dialog that
 * a Handler polls and dismisses once the setting is fixed. Before leaving, a running hotspot is
 * turned off, temp transfer files are cleared on a background thread and checkSettingsEnabled is
 * cleared. While resumed and on Wi-Fi, party discovery runs and shows found parties as a card, and
 * the connectivity receiver starts and stops it as the network connects and drops.
 */
package com.talriza.wifiplay.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.OsAlertDialog;
import com.StatusHolder;
import com.PartyDiscoveryManager;
import com.PartyDetails;
import com.PartyStatistics;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.discovery.view.DiscoveryPartyLayout;
import com.talriza.wifiplay.manager.ApManager;
import com.talriza.wifiplay.manager.WifiLManager;
import com.talriza.wifiplay.receiver.BaseBroadcastReceiver;
import com.talriza.wifiplay.receiver.HotspotStatusChangedReceiver;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.utils.ServiceUtil;
import com.talriza.wifiplay.utils.ScreenUtils;
import com.talriza.wifiplay.utils.FileUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.transsion.transsion_gdpr.PrivacyDialogFragment;
import com.talriza.wifiplay.utils.NetUtils;
import com.talriza.wifiplay.utils.TransferPaths;
import com.talriza.wifiplay.utils.StatusBarUtils;
import com.talriza.wifiplay.utils.WifiSettingsUtils;
import com.talriza.wifiplay.utils.ToastUtils;
import com.talriza.wifiplay.utils.WifiApUtils;
import com.talriza.wifiplay.utils.PermissionList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChooseServerOrClientActivity extends BaseActivity {
	private String lifeTag = "ChooseServerOrClientActivityLife";

	/**
	 * Chosen action read by handleRoleAction: 1 create, 2 join, 3 join using the QR text held as
	 * its message; set before the permission flow starts.
	 */
	public StatusHolder partyState = new StatusHolder();

	/**
	 * Cleared just before leaving for the server or client screen; once false, checkSettingsReady
	 * returns false, so later permission results no longer reach handleRoleAction.
	 */
	private boolean checkSettingsEnabled = true;
	/**
	 * Snapshot of the configuration taken in onCreate and compared in onConfigurationChanged to
	 * decide whether anything must be redrawn.
	 */
	private boolean isRtl = false;
	private float fontScale;
	private Locale locale;
	private boolean isDarkMode;
	/**
	 * True between onResume and onPause; the connectivity receiver starts discovery only while it
	 * is set.
	 */
	private boolean isFullyVisible = false;

	/**
	 * Both are created lazily by initDiscovery and only while on Wi-Fi, so they can stay null;
	 * every use checks for null first.
	 */
	private PartyDiscoveryManager discoveryManager;
	private DiscoveryPartyLayout discoveryPartyLayout;

	// 首页按钮
	private TextView createPartyText;
	private TextView joinPartyText;

	private WifiManager wifiManager;

	// 网络状态改变广播接收,连接网络或断开网络
	private BaseBroadcastReceiver connectivityReceiver = new BaseBroadcastReceiver() {

		@Override
        public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				// Without the network info extra there is no state to act on.
				if (networkInfo == null) {
					return;
				}
				Log.d("wifiReceiver", "NetworkInfo:" + networkInfo.getState());
				// DISCONNECTED stops discovery; CONNECTED can arrive for any network type, and
				// initDiscovery and startDiscovery both return early unless the connection is
				// Wi-Fi.
				if (NetworkInfo.State.DISCONNECTED == networkInfo.getState()) {
					// net status disconnected
					LogUtils.logDebug("wifiReceiver", "onReceive " + "CONNECTIVITY_ACTION:DISCONNECTED");
					if (discoveryPartyLayout != null) {
						stopDiscovery();
					}
				} else if (NetworkInfo.State.CONNECTED == networkInfo.getState()) {
					// net status connected
					LogUtils.logDebug("wifiReceiver", "onReceive " + "CONNECTIVITY_ACTION:CONNECTED");

					// The stub is inflated and the manager created only on the first call that
					// finds Wi-Fi; later calls reuse them.
					initDiscovery();
					Log.d("wifiReceiver", "mIsFullyVisible:" + isFullyVisible);
					// The receiver lives from onCreate to onDestroy, so broadcasts also arrive
					// while paused; discovery starts here only when resumed, and onResume covers
					// the other case.
					if (isFullyVisible) {
						startDiscovery();
					}
				}
			}
		}
	};


	/**
	 * Last hotspot state reported by the hotspot receiver's onApStateChanged; -1 until the first
	 * report. apCloseHandler reads it.
	 */
	private int apStatus = -1;// AP状态
	private long delayMillis = 100;// 开启关闭午后 轮询判断状态的间隔时间
	/**
	 * Polls on the looper of the thread that builds the activity: each message checks apStatus
	 * and, until it reads 11, re-posts itself after delayMillis, so at 100 ms it checks ten times
	 * a second. It keeps polling until that value arrives or onDestroy removes the pending
	 * messages.
	 */
	private Handler apCloseHandler = new Handler() {
		@Override
		public void handleMessage(@NonNull Message msg) {
			// 11: hotspot disabled
			if (apStatus == 11) {
				LogUtils.logDebug("ChooseServerOrClientActivity",
						"createParty isApOn closeAp end jumpToServer");
				jumpToServer();
			} else {
				LogUtils.logDebug("ChooseServerOrClientActivity",
						"createParty isApOn closeAp continue wait. mCurrApStatus:" + apStatus);
				sendEmptyMessageDelayed(0, delayMillis);
			}
		}
	};


	/**
	 * Leaves for the server screen after resetting the MyApp flags and checkSettingsEnabled;
	 * finish removes this screen from the back stack, and the slide transition applies to this
	 * start/finish pair.
	 */
	private void jumpToServer() {
		clearTempFilesAsync();
		MyApp.flagValue = null;
		MyApp.enabledFlag = false;
		checkSettingsEnabled = false;
		Intent mIntent = new Intent(ChooseServerOrClientActivity.this, PartyServerNoNewNewServiceActivity.class);
		startActivity(mIntent);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	/**
	 * Does nothing off Wi-Fi. Otherwise inflates the party card stub on the first call and creates
	 * the discovery manager with a listener that shows a card for each found party and hides it on
	 * reset.
	 */
	private void initDiscovery() {

		if (!NetUtils.isWifiNetwork(this)) {
			return;
		}
		// Inflation errors are only logged, leaving discoveryPartyLayout null, so the listener
		// skips card updates.
		try {
			if (discoveryPartyLayout == null) {
				ViewStub partyCardViewStub = findViewById(R.id.viewStub_party_create);
				partyCardViewStub.inflate();
				discoveryPartyLayout = findViewById(R.id.discoveryPartyLayout);
			}
		} catch (Exception e) {
			Log.d("CatchExceptionTag", "ChooseServerOrClientActivity. initDiscoveryParty.");
			e.printStackTrace();
		}

		if (discoveryManager == null) {
			discoveryManager = new PartyDiscoveryManager(this);
			// Only onPeerFound and onStateReset change the UI; the advertise callbacks are empty
			// and onBothReady only logs.
			discoveryManager.setListener(new PartyDiscoveryManager.PartyDiscoveryListener() {
                @Override
                public void onPeerFound(PartyDetails party) {
                    LogUtils.logDebug("ChooseServerOrClientActivity", "onDiscoveryFound()");
                    if (discoveryPartyLayout != null) {
                        discoveryPartyLayout.showCard(party);
                    }
                }

                @Override
                public void onAdvertiseStarted() {
                }

                @Override
                public void onAdvertiseStopped() {
                }

                @Override
                public void onBothReady() {
                    LogUtils.logDebug("ChooseServerOrClientActivity", "onDiscoveryStarted()");
                }

                @Override
                public void onStateReset() {
                    LogUtils.logDebug("ChooseServerOrClientActivity", "onDiscoveryStopped()");
                    if (discoveryPartyLayout != null) {
                        discoveryPartyLayout.hide();
                    }
                }
            });
		}
	}

	/**
	 * True only when the active network is metered and Data Saver blocks background data for this
	 * app; an unmetered network or an app exempt from Data Saver gives false.
	 */
	@RequiresApi(api = Build.VERSION_CODES.N)
	public boolean isDataSaverRestricted() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager.isActiveNetworkMetered()) {
			int restrictStatus = connectivityManager.getRestrictBackgroundStatus();

			return restrictStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
		}

		return false;
	}

	/**
	 * Rebuilt on each requestPermissions call; decides whether a request is needed and feeds the
	 * log line.
	 */
	List<String> missingPermissions = new ArrayList<>();
	/**
	 * Entry point for both buttons once partyState is set. Below Android 6 there are no runtime
	 * permissions, so it goes straight to checkSettingsReady; otherwise, if any permission is
	 * missing, it asks for the whole PERMISSIONS list, not only the missing ones, and the answer
	 * resumes in onRequestPermissionsResult with request code 100.
	 */
	public void requestPermissions() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			missingPermissions.clear();
			//遍历权限列表，添加未获得授权的权限
			for (int i = 0; i < PermissionList.PERMISSIONS.length; i++) {
				if (ContextCompat.checkSelfPermission(this,PermissionList.PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
					missingPermissions.add(PermissionList.PERMISSIONS[i]);
				}
			}

			if (missingPermissions.size() > 0) {
				String permissionsStr = "";
				for (String permission : missingPermissions) {
					permissionsStr += permission + "--";
				}

				LogUtils.logDebug("PermissionTag","mPermissionList size:" + missingPermissions.size() + "; permissionsStr:" + permissionsStr);

				ActivityCompat.requestPermissions(ChooseServerOrClientActivity.this,
						PermissionList.PERMISSIONS, 100);
			} else {
				// already have required permissions
				if (checkSettingsReady()) {
					handleRoleAction();
				}
			}
		} else {
			if (checkSettingsReady()) {
				handleRoleAction();
			}
		}
	}

	/**
	 * Called only after permissions and checkSettingsReady pass: 1 runs the create path, 2 the
	 * join path, 3 opens the client with the stored QR text; any other value does nothing.
	 */
	private void handleRoleAction() {
		switch (partyState.getStatus()) {
			case 1:
				handleWifiStateCheck();
				break;
			case 2:
				jumpToClientAfterCleanup();
				break;
			case 3:
				jumpToJoinClient();
				break;
		}
	}

	/**
	 * Create-party path: needs Wi-Fi, closes a running hotspot, then opens the server screen.
	 */
	private void handleWifiStateCheck() {
		if (NetUtils.isWifiNetwork(this)) {
			// A running hotspot is turned off with the API for the SDK level; if that fails the
			// method returns and stays here, and if it succeeds it moves on at once without
			// waiting for the disabled state.
			if (ApManager.isApOn(ChooseServerOrClientActivity.this)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (!WifiApUtils.disableWifiAp(ChooseServerOrClientActivity.this.getApplicationContext())) {
						return;
					}
				} else {
					if (!ApManager.closeAp(ChooseServerOrClientActivity.this)) {
						return;
					}
				}
			}
			jumpToServer();
		} else {
			// Without a Wi-Fi network the tip dialog offers to continue through
			// createPartyAfterApCheck.
			showApCreateTipDialog();
		}
	}


	// show or start discovery
	public void startDiscovery() {
		// Calls made before initDiscovery has created the manager, or while off Wi-Fi, do nothing.
		if (discoveryManager == null || !NetUtils.isWifiNetwork(ChooseServerOrClientActivity.this)) {
			return;
		}
		LogUtils.logDebug("ChooseServerOrClientActivity", "startDiscoveryParty");
		discoveryManager.startDiscovering();
	}

	// close or stop discovery
	public void stopDiscovery() {
		if (discoveryManager != null) {
			LogUtils.logDebug("ChooseServerOrClientActivity", "stopDiscoveryParty");
			discoveryManager.stopDiscovering();
		}
	}

	/**
	 * Records the create role (1) and logs the click before the permission flow.
	 */
	public void createParty(View view) {
		partyState.setStatus(1);
		PartyStatistics.getInstance().postClickCreatePartyEvent();
		requestPermissions();
	}


	/**
	 * Create path reached from the tip dialog. With a hotspot on, the disable call runs inside the
	 * log statement (ApManager below Android 8, WifiApUtils from 8), its result is only logged,
	 * and apCloseHandler then waits for apStatus 11 before jumpToServer; with the hotspot off it
	 * jumps at once.
	 */
	private void createPartyAfterApCheck() {

			if (ApManager.isApOn(ChooseServerOrClientActivity.this)) { // check if AP is enabled
				LogUtils.logDebug("ChooseServerOrClientActivity", "checkAndSettingBattery closeAp = " + (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? ApManager.closeAp(ChooseServerOrClientActivity.this) : WifiApUtils.disableWifiAp(getApplicationContext())));
				// if it's on, wait for it to turn off, then go to next step
				LogUtils.logDebug("ChooseServerOrClientActivity", "createParty isApOn closeAp jumpOrWait");
				apCloseHandler.sendEmptyMessage(0);
			} else {
				// if it's off, skip to next step
				jumpToServer();
			}
	}

	/**
	 * On a Wi-Fi state error it shows the Wi-Fi settings dialog and leaves partyState unchanged;
	 * otherwise it records the join role (2).
	 */
	public void joinParty(View view) {

		if (WifiLManager.wifiStateError(this)) {
			Log.d("WifiConnectTag", "joinParty. return for wifi state.");
			showSystemSettingsDialog();
			return;
		}

		partyState.setStatus(2);
		PartyStatistics.getInstance().postClickJoinPartyEvent();
		requestPermissions();
	}

	/**
	 * Opens the client with joinType 2 and the QR text from partyState; unlike the other jumps it
	 * leaves the hotspot, temp files and flags as they are.
	 */
	private void jumpToJoinClient() {
		Intent mIntent = new Intent(ChooseServerOrClientActivity.this, PartyClientActivity.class);
		LogUtils.logDebug("ChooseServerOrClientActivity", "QRInfo:" + partyState.getMessage());
		mIntent.putExtra("joinType", 2);
		mIntent.putExtra("QRInfo", partyState.getMessage());
		startActivity(mIntent);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);

	}

	/**
	 * Join path: turns off a running hotspot (staying here if that fails), removes the saved Wi-Fi
	 * network and clears temp files unless MyApp.flagValue is FALSE, then resets flags and opens
	 * the client screen.
	 */
	private void jumpToClientAfterCleanup() {
		if (ApManager.isApOn(ChooseServerOrClientActivity.this)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (!WifiApUtils.disableWifiAp(getApplicationContext())) {
					return;
				}
			} else {
				if (!ApManager.closeAp(ChooseServerOrClientActivity.this)) {
					return;
				}
			}
		}

		Boolean flagValue = MyApp.flagValue;
		// null counts as true, so only an explicit FALSE keeps the saved network: null → removed,
		// TRUE → removed, FALSE → kept.
		if (flagValue == null || flagValue) {
			removeOldWifiNetwork();
			LogUtils.logDebug("ChooseServerOrClientActivity", "removeOldWifiConfig execute");
		} else {
			LogUtils.logDebug("ChooseServerOrClientActivity", "removeOldWifiConfig return");
		}
		clearTempFilesAsync();

		MyApp.enabledFlag = false;
		checkSettingsEnabled = false;
		Intent mIntent = new Intent(ChooseServerOrClientActivity.this, PartyClientActivity.class);
		startActivity(mIntent);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}


	/**
	 * Does the running-service lookup and stopService on an io-scheduler thread; a stopService
	 * exception is logged and swallowed.
	 */
	private void stopPlayServiceIfRunning() {
		Observable.create(new ObservableOnSubscribe<String>() {
			@Override
			public void subscribe(ObservableEmitter<String> emitter) throws Exception {
				if (ServiceUtil.isServiceRunning(ChooseServerOrClientActivity.this.getApplicationContext(),PlayService.class)) {
					try {
						LogUtils.logDebug("ChooseServerOrClientActivity", "PlayService is running, stopService execute");
						Intent intent = new Intent(ChooseServerOrClientActivity.this.getApplicationContext(),PlayService.class);
						ChooseServerOrClientActivity.this.stopService(intent);
					} catch (Exception e) {
						LogUtils.logError("ChooseServerOrClientActivity", "PlayService is running," + " stopService err:" + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}).subscribeOn(Schedulers.io()).subscribe();
	}


	/**
	 * Empties the transfer directory on a new thread unless MyApp.flagValue is FALSE; the flag is
	 * read when the thread runs, not when it is started.
	 */
	private void clearTempFilesAsync() {

		new Thread(new Runnable() {
            @Override
            public void run() {
                Boolean flagValue = MyApp.flagValue;
                if (flagValue == null || flagValue) {
                    String transferDir = TransferPaths.getTransferDirPath(ChooseServerOrClientActivity.this.getApplicationContext());
                    FileUtils.clearDirectory(transferDir);
                    LogUtils.logDebug("ChooseServerOrClientActivity", "clearTempFiles execute");
                } else {
                    LogUtils.logDebug("ChooseServerOrClientActivity", "clearTempFiles return");
                }
            }
        }).start();
	}


	/**
	 * Handles request 100 from requestPermissions: one denied entry shows the non-cancelable
	 * app-settings dialog, otherwise the flow resumes through checkSettingsReady and
	 * handleRoleAction. Other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 100:
				String permissionStr = "";
				for (String permission : permissions) {
					permissionStr += permission + "--";
				}
				LogUtils.logDebug("PermissionTag", "onRequestPermissionsResult permissionStr:" + permissionStr);

				String grantStr = "";
				for (int grant : grantResults) {
					grantStr += grant + "--";
				}
				LogUtils.logDebug("PermissionTag", "onRequestPermissionsResult grantStr:" + grantStr);

				// any denied permission sends the user to the app settings
				boolean hasFailed = false;
				// An empty grantResults array leaves hasFailed false, so it is treated as
				// approval.
				for (int j : grantResults) {
					if (j == PackageManager.PERMISSION_DENIED) {
						hasFailed = true;
					}
				}
				if (hasFailed == true) {
					// go to settings
					showAppSettingsDialog();
				} else {
					if (checkSettingsReady()) {
						handleRoleAction();
					}
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.logDebug(lifeTag, "onCreate");
		super.onCreate(savedInstanceState);

		LogUtils.logDebug("StartTimeTag", "ChooseServerOrClientActivity onCreate");

		PartyStatistics.getInstance().flushEvents();
		StatusBarUtils.setStatusBarTransparent(this);
		setContentView(R.layout.activity_choose_server_or_client);
		createPartyText = (TextView) findViewById(R.id.createPartyText);
		joinPartyText = (TextView) findViewById(R.id.joinPartyText);
		updateLayoutWidth();
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		networkIdPrefs = getSharedPreferences(
				"savenetworkId",
				Context.MODE_PRIVATE);
		networkIdEditor = networkIdPrefs.edit();

		View decorView = getWindow().getDecorView();
		// Posted so the check runs once the window is attached and a dialog can be shown; the
		// extra's presence alone, whatever its value, shows the open-Wi-Fi dialog.
		decorView.post(new Runnable() {
			@Override
			public void run() {
				LogUtils.logDebug("ChooseServerOrClientActivity", "decorViewdecorViewdecorViewdecorView");

				boolean isShowApClosedDialog = ChooseServerOrClientActivity.this.getIntent().hasExtra("nameShowApCloseDialog");
				LogUtils.logDebug("ChooseServerOrClientActivity", "isShowApClosedDialog:" + isShowApClosedDialog);
				if (isShowApClosedDialog) {
					showOpenWifiDialog();
				}
			}
		});

		// remember the current configuration
		isRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
		fontScale = getResources().getConfiguration().fontScale;
		locale = getResources().getConfiguration().locale;
		// The same four values are recomputed in onConfigurationChanged; if all match, nothing is
		// redrawn there.
		isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

		// Discovery setup is deferred to this posted task; until it runs, startDiscovery finds no
		// manager and does nothing.
		decorView.post(new Runnable() {
			@Override
			public void run() {
				initDiscovery();
			}
		});

		// close play service if needed
		stopPlayServiceIfRunning();

		// Both receivers registered here are released in onDestroy, so events arrive for the
		// activity's whole lifetime, paused or not.
		connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityReceiver.register(this, connectivityFilter);

		registerHotspotReceiver();
	}

	/**
	 * Removes pending AP polling before super.onDestroy so no jump fires from a destroyed
	 * activity. It then dismisses three of the dialogs, unregisters connectivity and stops
	 * discovery.
	 */
	@Override
	protected void onDestroy() {
		LogUtils.logDebug(lifeTag, "onDestroy");
		unregisterHotspotReceiver();
		if (apCloseHandler != null) {
			apCloseHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
		if (apCreateTipDialog != null && apCreateTipDialog.isShowing()) {
			apCreateTipDialog.dismiss();
			apCreateTipDialog = null;
		}
		if (systemSettingsDialog != null && systemSettingsDialog.isShowing()) {
			systemSettingsDialog.dismiss();
			systemSettingsDialog = null;
		}
		if (openWifiDialog != null && openWifiDialog.isShowing()) {
			openWifiDialog.dismiss();
			openWifiDialog = null;
		}

		connectivityReceiver.unregister(this);
		stopDiscovery();

	}

	/**
	 * Only forwards to super; getIntent keeps returning the first intent, so a
	 * nameShowApCloseDialog extra on a later intent is not seen.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		LogUtils.logDebug(lifeTag, "onPause");
		isFullyVisible = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		LogUtils.logDebug(lifeTag, "onResume");
		super.onResume();

		// Marks the screen resumed before starting discovery, so connectivity broadcasts may also
		// start it from now on.
		isFullyVisible = true;
		startDiscovery();

		if (getWindow().getDecorView() != null) {
			// The navigation bar is hidden except on Android 9+ with gesture navigation, as
			// reported by PrivacyDialogFragment.isGestureNavigation.
			boolean fullscreen = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
					&& PrivacyDialogFragment.isGestureNavigation(this));
			setSystemUiFlags(fullscreen);
		}
	}

	@Override
	protected void onStart() {
		LogUtils.logDebug(lifeTag, "onStart");
		super.onStart();
		// Returning from a settings screen opened by a dialog restarts the polling that onStop
		// cancelled, so a dialog whose setting is now fixed closes itself.
		if (anyDialogShowing()) {
			scheduleDialogCheck();
		}
	}

	@Override
	protected void onStop() {
		LogUtils.logDebug(lifeTag, "onStop");

		super.onStop();

		// Discovery stops on every stop and is restarted by onResume.
		stopDiscovery();
		if (dialogCheckHandler != null) {
			dialogCheckHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * @param fullscreen whether to also hide the navigation bar
	 */
	private void setSystemUiFlags(boolean fullscreen) {
		// Light status bar and sticky immersive mode are always set; HIDE_NAVIGATION is added only
		// when fullscreen is true.
		int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		if (fullscreen) {
			flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	/**
	 * Returns false, mostly after showing a dialog and starting its polling, on airplane mode
	 * (toast only), checkSettingsEnabled false, Data Saver restriction on Android 7 to 10,
	 * location off, or on Android 6+ missing write-settings permission while a hotspot is on.
	 * Without that permission and with the hotspot off, Android 6 and 7 open the write-settings
	 * screen directly and return false, while Android 8+ passes.
	 */
	private boolean checkSettingsReady() {
		if (isAirplaneModeOn(ChooseServerOrClientActivity.this)) {
			ToastUtils.showToast((String) this.getResources().getText(R.string.data_share_ready_turn_off_airplane_mode));
			return false;
		} else {
			if (checkSettingsEnabled) {
				if (Build.VERSION.SDK_INT >= 30) { // Android 11/R
					LogUtils.logDebug("ChooseServerOrClientActivity", "checkOtherSetting SDK>=30/R :" + Build.VERSION.SDK_INT);
				} else {
					if (Build.VERSION.SDK_INT >= 24) {
						if (isDataSaverRestricted()) {
							showDataSaverDialog();
							scheduleDialogCheck();
							return false;
						}
					}
				}

				if (!isLocationEnabled(getApplicationContext())) {
					showLocationDialog();
					scheduleDialogCheck();
					return false;
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.System.canWrite(this)) {
						boolean isApOn = ApManager.isApOn(ChooseServerOrClientActivity.this);
						if (isApOn) {
							showWriteSettingsDialog();
							scheduleDialogCheck();
							return false;
						}
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
							// 跳转新页面设置允许修改系统设置
							openWriteSettings();
							return false;
						}
					}
				}
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Reads the Global airplane key through Settings.System; a missing value counts as off (0).
	 */
	public static boolean isAirplaneModeOn(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,
				0) == 1;
	}


	/**
	 * Dismisses, never shows: each helper returns early while its setting is still unmet and
	 * closes its dialog once the setting is fixed.
	 */
	private void showSettingDialogs() {
		hideDataSaverDialog();
		hideLocationDialog();
		hideWriteSettingsDialog();
	}

	private void hideDataSaverDialog() {
		// Dismisses only on Android 7 to 10, where checkSettingsReady can show it, and once Data
		// Saver no longer restricts the app; outside that range isDataSaverRestricted is not
		// called.
		if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
				|| isDataSaverRestricted()) {
			return;
		}
		dismissDialog(dataSaverDialog);
	}

	private void hideLocationDialog() {
		if (!isLocationEnabled(getApplicationContext())) {
			return;
		}
		dismissDialog(locationDialog);
	}

	private void hideWriteSettingsDialog() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !Settings.System.canWrite(this)) {
			return;
		}
		dismissDialog(writeSettingsDialog);
	}

	private void dismissDialog(Dialog dialog) {
		if (dialog == null || !dialog.isShowing()) {
			return;
		}
		dialog.dismiss();
	}

	/**
	 * Covers only the three polled settings dialogs; the others do not keep the poll alive.
	 */
	private boolean anyDialogShowing() {
		return (dataSaverDialog != null && dataSaverDialog.isShowing()) ||
				(locationDialog != null && locationDialog.isShowing()) ||
				(writeSettingsDialog != null && writeSettingsDialog.isShowing());
	}

	/**
	 * Either the GPS or the network provider being enabled counts as on.
	 */
	private boolean isLocationEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		LogUtils.logDebug("ChooseServerOrClientActivity",
				"gps:" + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) + "   network" + locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
				locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

	}

	/**
	 * Creates the handler on first use. The first check runs after 20 ms, then every 80 ms while
	 * any polled dialog is still showing; each call adds a message, and the first tick that finds
	 * no dialog showing removes all pending ones.
	 */
	private void scheduleDialogCheck() {
		if (dialogCheckHandler == null) {
			dialogCheckHandler = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    showSettingDialogs();
                    if (anyDialogShowing()) {
                        LogUtils.logDebug("scheduleCheckAndDismissDialogs", "continue");
                        sendEmptyMessageDelayed(0, 80L);
                    } else {
                        LogUtils.logDebug("scheduleCheckAndDismissDialogs", "cancel");
                        this.removeCallbacksAndMessages(null);
                    }
                }
            };
		}
		dialogCheckHandler.sendEmptyMessageDelayed(0, 20L);
	}

	/**
	 * If RTL, font scale, locale and dark mode all match the snapshot it returns. Otherwise it
	 * stores the new values, resets both button texts to 16 sp (scaled by the new font scale),
	 * reapplies locale and strings, recomputes widths and rebuilds open dialogs.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogUtils.logDebug(lifeTag, "onConfigurationChanged");
		LogUtils.logDebug("ChooseServerOrClientActivity", "onConfigurationChanged");

		super.onConfigurationChanged(newConfig);
		// Pushes the new configuration into the resources so the getString calls below read the
		// new values.
		getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
		int layoutDirection = getResources().getConfiguration().getLayoutDirection();
		boolean newRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL;
		float newFontScale = getResources().getConfiguration().fontScale;
		boolean newDarkMode = (getResources().getConfiguration().uiMode &
				Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

		// The locale is compared with Locale.getDefault(), while onCreate stored the
		// configuration's locale.
		if (isRtl == newRtl && fontScale == newFontScale && Locale.getDefault().equals(locale) && isDarkMode == newDarkMode) {
			return;
		}

		locale = Locale.getDefault();
		isRtl = newRtl;
		fontScale = newFontScale;
		isDarkMode = newDarkMode;

		// re-set the primary font
		float textSize = 16.0F;
		createPartyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		joinPartyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

		// re-apply the locale
		createPartyText.setTextLocale(locale);

		joinPartyText.setTextLocale(locale);

		createPartyText.setText(getString(R.string.create_party));
		joinPartyText.setText(getString(R.string.join_party));

		updateLayoutWidth();

		reshowDialogs();

	}

	/**
	 * Button width is screen width minus 32 dp on each side; for a 1080 px screen where 32 dp is
	 * 96 px: 1080 - 192 = 888 px.
	 */
	private void updateLayoutWidth() {
		int bannerMargin = ScreenUtils.dpToPx(this, 32.0F) * 2; // 边距
		int bannerWidth = ScreenUtils.getScreenWidth(this) - bannerMargin;

		joinPartyText.setWidth(bannerWidth);
		createPartyText.setWidth(bannerWidth);
	}

	/**
	 * Each of the seven cached dialogs is dropped: those that were showing are dismissed and
	 * rebuilt at once so text uses the new resources, and the rest are rebuilt on their next show.
	 */
	private void reshowDialogs() {
		if (dismissIfShowing(systemSettingsDialog)) {
			systemSettingsDialog = null;
			showSystemSettingsDialog();
		} else {
			systemSettingsDialog = null;
		}

		if (dismissIfShowing(apCreateTipDialog)) {
			apCreateTipDialog = null;
			showApCreateTipDialog();
		} else {
			apCreateTipDialog = null;
		}

		if (dismissIfShowing(appSettingsDialog)) {
			appSettingsDialog = null;
			showAppSettingsDialog();
		} else {
			appSettingsDialog = null;
		}

		if (dismissIfShowing(openWifiDialog)) {
			openWifiDialog = null;
			showOpenWifiDialog();
		} else {
			openWifiDialog = null;
		}

		if (dismissIfShowing(writeSettingsDialog)) {
			writeSettingsDialog = null;
			showWriteSettingsDialog();
		} else {
			writeSettingsDialog = null;
		}

		if (dismissIfShowing(dataSaverDialog)) {
			dataSaverDialog = null;
			showDataSaverDialog();
		} else {
			dataSaverDialog = null;
		}

		if (dismissIfShowing(locationDialog)) {
			locationDialog = null;
			showLocationDialog();
		} else {
			locationDialog = null;
		}

	}

	/**
	 * True only when it actually dismissed a visible dialog.
	 */
	private boolean dismissIfShowing(OsAlertDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Built once and cached until reshowDialogs clears it; the negative button opens Wi-Fi
	 * settings and the positive one only closes.
	 */
	private void showSystemSettingsDialog() {
		if (systemSettingsDialog == null) {
			OsAlertDialog.Builder builder = new OsAlertDialog.Builder(this);
			builder.setMessage(R.string.go_to_system_settings_tag);
			builder.setTitle(R.string.go_to_system_settings);
			builder.setNegativeButton(R.string.go_system_settings, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					WifiSettingsUtils.openWifiSettings(ChooseServerOrClientActivity.this);
				}
			});
			builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			systemSettingsDialog = builder.create();
		}
		systemSettingsDialog.show();
	}

	/**
	 * Opens this app's modify-system-settings page; a failure to start it is logged and ignored.
	 */
	private void openWriteSettings() {
		try {
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		} catch (Exception e) {
			LogUtils.logDebug("ChooseServerOrClientActivity", "jump MANAGE_WRITE_SETTINGS err:" + e.getMessage());
		}
	}

	/**
	 * Forgets a Wi-Fi network saved earlier, with -1 meaning none stored. After removeNetwork the
	 * key is reset to -1 with a synchronous commit, so a second call does nothing: stored 42 →
	 * network 42 removed, key set to -1. With a null editor the network is removed but the key
	 * keeps its id.
	 */
	@SuppressLint("LongLogTag")
	private void removeOldWifiNetwork() {
		if (networkIdPrefs == null || wifiManager == null) {
			return;
		}

		String idKey = "mNetworkIdKey";
		int oldId = networkIdPrefs.getInt(idKey, -1);
		Log.d("ChooseServerOrClientActivity", "oldId: " + oldId);
		if (oldId != -1) {
			wifiManager.removeNetwork(oldId);
			if (networkIdEditor == null) {
				return;
			}
			networkIdEditor.putInt(idKey, -1);
			networkIdEditor.commit();
		}
	}

	/**
	 * The continue button opens the per-app Data Saver exemption screen; a failure to start it is
	 * only logged.
	 */
	private void showDataSaverDialog() {
		if (dataSaverDialog == null) {
			OsAlertDialog.Builder builder = new OsAlertDialog.Builder(this);
			builder.setMessage(R.string.data_share_ready_data_need_def);
			builder.setTitle(R.string.data_share_ready_set_data_saver);
			builder.setNegativeButton(R.string.continue2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivity(intent);
					} catch (Exception e) {
						LogUtils.logDebug("ChooseServerOrClientActivity", "jump DATA_SAVER_SETTINGS err:" + e.getMessage());
					}
				}
			});
			dataSaverDialog = builder.create();
		}
		dataSaverDialog.show();
	}

	/**
	 * Continue opens location source settings; the polling from scheduleDialogCheck closes the
	 * dialog once a provider is on.
	 */
	private void showLocationDialog() {
		if (locationDialog == null) {
			OsAlertDialog.Builder builder = new OsAlertDialog.Builder(this);
			builder.setMessage(R.string.data_share_ready_data_need_def);
			builder.setTitle(R.string.transfer_location_title);
			builder.setNegativeButton(R.string.continue2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					} catch (Exception e) {
						LogUtils.logDebug("ChooseServerOrClientActivity", "jump LOCATION_SOURCE_SETTINGS err:" + e.getMessage());
					}
				}
			});
			locationDialog = builder.create();
		}
		locationDialog.show();
	}

	/**
	 * Continue leads to openWriteSettings; the polling closes the dialog once the permission is
	 * granted.
	 */
	private void showWriteSettingsDialog() {
		if (writeSettingsDialog == null) {
			OsAlertDialog.Builder builder = new OsAlertDialog.Builder(this);
			builder.setMessage(R.string.data_share_ready_data_need_def);
			builder.setTitle(R.string.transfer_write_settings_title);
			builder.setNegativeButton(R.string.continue2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					openWriteSettings();
				}
			});
			writeSettingsDialog = builder.create();
		}
		writeSettingsDialog.show();
	}

	/**
	 * Shown when creating without Wi-Fi. The system-settings button stops with a toast in airplane
	 * mode, otherwise continues through createPartyAfterApCheck without rerunning the permission
	 * or settings checks.
	 */
	private void showApCreateTipDialog() {
		if (apCreateTipDialog == null) {
			OsAlertDialog.Builder builder = new OsAlertDialog.Builder(this);
			builder.setMessage(R.string.go_to_system_settings_tag);
			builder.setTitle(R.string.tip);
			builder.setNegativeButton(R.string.system_settings, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (isAirplaneModeOn(ChooseServerOrClientActivity.this)) {
						ToastUtils.showToast(getResources().getString(R.string.data_share_ready_turn_off_airplane_mode));

						return;
					}
					LogUtils.logDebug("ChooseServerOrClientActivity", "showCommonStyleApCreateTipDialog");
					createPartyAfterApCheck();
				}
			});
			builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			apCreateTipDialog = builder.create();
		}
		apCreateTipDialog.show();
	}

	/**
	 * Back and outside touches do not close it; open-settings shows this app's details page, and
	 * cancel just closes.
	 */
	private void showAppSettingsDialog() {
		if (appSettingsDialog == null) {
			OsAlertDialog.Builder builder = new OsAlertDialog.Builder(this);
			builder.setCanceledOnTouchOutside(false);
			builder.setCancelable(false);
			builder.setTitle(R.string.permission);
			builder.setNegativeButton(R.string.transfer_location_permission_open_settings, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Uri packageURI = Uri.parse("package:" + getPackageName());
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
					startActivity(intent);
				}
			});
			builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			appSettingsDialog = builder.create();
		}
		appSettingsDialog.show();
	}

	/**
	 * Nulling the field lets registerHotspotReceiver create a new receiver later.
	 */
	private void unregisterHotspotReceiver() {
		if (hotspotReceiver != null) {
			hotspotReceiver.unregister(this);
			hotspotReceiver = null;
		}
	}

	/**
	 * Non-cancelable; OK restarts the create flow by setting role 1 and calling
	 * requestPermissions.
	 */
	private void showOpenWifiDialog() {
		if (openWifiDialog == null) {
			OsAlertDialog.Builder builder = new OsAlertDialog.Builder(this);
			builder.setMessage(R.string.open_wifi_tip);
			builder.setTitle(R.string.wifi_hotspot_closed);
			builder.setCancelable(false);
			builder.setCanceledOnTouchOutside(false);
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					LogUtils.logDebug("ChooseServerOrClientActivity", "openWifiTag ok.setOnClickListener");
					partyState.setStatus(1);
					requestPermissions();
				}
			});
			builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			openWifiDialog = builder.create();
		}
		openWifiDialog.show();
	}

	/**
	 * Only onApStateChanged has an effect: it stores each reported state in apStatus for
	 * apCloseHandler, while the other callbacks are empty.
	 */
	private void registerHotspotReceiver() {
		if (hotspotReceiver == null) {
			hotspotReceiver = new HotspotStatusChangedReceiver();
			hotspotReceiver.startMonitoring(this, new HotspotStatusChangedReceiver.HotspotStateListener() {

                @Override
                public void onApEnabled() {

                }

                @Override
                public void onApEnabling() {

                }

                @Override
                public void onApDisabled() {

                }

                @Override
                public void onApDisabling() {

                }

                @Override
                public void onApFailed() {

                }

                @Override
                public void onApStateChanged(int currentStatus) {
                    LogUtils.logDebug("ChooseServerOrClientActivity", "apStauts onChanged : " + currentStatus);
                    apStatus = currentStatus;
                }
            });
		}
	}

	private HotspotStatusChangedReceiver hotspotReceiver;

	/**
	 * Each dialog is created lazily by its show method and reused; reshowDialogs nulls them so
	 * they are rebuilt after a configuration change.
	 */
	private OsAlertDialog apCreateTipDialog;
	private OsAlertDialog openWifiDialog;
	private OsAlertDialog systemSettingsDialog;
	private OsAlertDialog writeSettingsDialog;
	private OsAlertDialog appSettingsDialog;

	private OsAlertDialog dataSaverDialog;
	private OsAlertDialog locationDialog;

	// holds the id of a previously added Wi-Fi network
	@SuppressLint("CommitPrefEdits")
	private SharedPreferences networkIdPrefs;

	@SuppressLint("CommitPrefEdits")
	private SharedPreferences.Editor networkIdEditor;

	// polls settings dialogs and dismisses them once resolved
	private Handler dialogCheckHandler;

	/**
	 * Holds CONNECTIVITY_ACTION only; built in onCreate when the connectivity receiver is
	 * registered.
	 */
	IntentFilter connectivityFilter;

}
