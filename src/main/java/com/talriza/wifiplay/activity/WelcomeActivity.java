/*
 * Chooses the first real screen at launch and then finishes. It first scans the process's live
 * activities by reflection: a party server activity sends the user to the server screen, and a
 * party client activity sends them to the client screen. If neither is found and a PlayService is
 * running, the stored role flag picks server, client, client with a scan-success extra, or the
 * default route. Otherwise the default route runs. That route starts a background reset of the
 * role tag and opens either the guide or the role chooser, depending on a preference.
 */
package com.talriza.wifiplay.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.ObservableOnSubscribe;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.utils.DeviceRoleUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.PreferenceHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class WelcomeActivity extends AppCompatActivity {
    PreferenceHelper preferences;
    private boolean guideShown;
    private String logTag = "WelcomeActivity";
    private String timeTag = "WelcomeActivityTimeTag";

	/**
	 * Stored role flag; onCreate acts on -1, 1, 0 and 10.
	 */
	private int getRoleFlag() {
		return DeviceRoleUtils.getRoleTag(getApplicationContext());
	}
	
	// Inspects the activities held by ActivityThread; null when neither a server nor a client activity is found
	private Boolean isServerOrClientRunning() {
		long startTime = SystemClock.elapsedRealtime();
		Boolean result = null;
		try {
			// Reads ActivityThread's private mActivities map through reflection. Any failure lands
			// in one of the catches and leaves result null.
			Class activityThreadClass = Class.forName("android.app.ActivityThread");
			Method method = activityThreadClass.getMethod("currentActivityThread");
			Object activityThread = method.invoke(null);
			Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);
			Map activities = (Map) activitiesField.get(activityThread);
			// The first record whose activity class name contains PartyServer or PartyClient
			// decides. When both exist, the map's iteration order picks the winner.
			search: for (Object activityRecord : activities.values()) {
				Class activityRecordClass = activityRecord.getClass();
				Field pausedField = activityRecordClass.getDeclaredField("activity");
				pausedField.setAccessible(true);
				// A record holding a null activity throws at getClass, falls to the last catch and
				// yields null.
				Activity activity = (Activity) pausedField.get(activityRecord);
				String activityClassName = activity.getClass().getName();
				if (activityClassName.contains("PartyServer")) {
					result = true;
					break search;
				} else if (activityClassName.contains("PartyClient")) {
					result = false;
					break search;
				}
				
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			LogUtils.logDebug(timeTag, "checkIfServerOrClientActivityRunning err 1");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			LogUtils.logDebug(timeTag, "checkIfServerOrClientActivityRunning err 2");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			LogUtils.logDebug(timeTag, "checkIfServerOrClientActivityRunning err 3");
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logDebug(timeTag, "checkIfServerOrClientActivityRunning err 4");
		}
		long endTime = SystemClock.elapsedRealtime();
		LogUtils.logDebug(timeTag, "checkIfServerOrClientActivityRunning cost:" + (endTime - startTime) + "ms; isServer:" + result);
		return result;
	}

	private boolean isPlayServiceRunning() {
		long startTime = SystemClock.elapsedRealtime();
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Asks for every running service and matches by substring, so any class name containing
	    // .service.PlayService counts.
	    List<ActivityManager.RunningServiceInfo> servicesList = manager.getRunningServices(Integer.MAX_VALUE);
	    LogUtils.logDebug(timeTag, "ifPlayServiceRunning serviceCount:" + servicesList.size());
	    for (ActivityManager.RunningServiceInfo si : servicesList) {
	    	ComponentName serviceName = si.service;
			String serviceClassName = serviceName.getClassName();
			LogUtils.logDebug(timeTag, "ifPlayServiceRunning serviceClassName:" + serviceClassName);
	        if (serviceClassName.contains(".service.PlayService")) {
				long endTime = SystemClock.elapsedRealtime();
	        	LogUtils.logDebug(timeTag, "ifPlayServiceRunning cost:" + (endTime - startTime) + "ms exist:true");
	            return true;
	        }
	    }
		long endTime = SystemClock.elapsedRealtime();
		LogUtils.logDebug(timeTag, "ifPlayServiceRunning cost:" + (endTime - startTime) + "ms exist:false");
	    return false;
	}
	
	private void jumpToClient() {
		startActivity(new Intent(WelcomeActivity.this, PartyClientActivity.class));
		// no_enter is used for both transitions, and finish removes the welcome screen from the
		// back stack.
		overridePendingTransition(R.anim.no_enter, R.anim.no_enter);
		finish();
	}
	
	private void jumpToServer() {
		startActivity(new Intent(WelcomeActivity.this, PartyServerNoNewNewServiceActivity.class));
		overridePendingTransition(R.anim.no_enter, R.anim.no_enter);
		finish();
	}
	
	private void jumpToClientScanSuccess() {
		Intent intent = new Intent(WelcomeActivity.this, PartyClientActivity.class);
		// Tells the client screen that a scan has already succeeded.
		intent.putExtra("intentExtraClientScanSuccess", true);
		startActivity(intent);
		overridePendingTransition(R.anim.no_enter, R.anim.no_enter);
		finish();
	}

	private void jumpByOriginalLogic() {
		// The reset runs on an io thread and is not awaited before the next screen starts.
		resetRoleTag();
		preferences = new PreferenceHelper(WelcomeActivity.this);
		// Defaults to true, so a first launch with no stored value goes to GuideActivity.
		guideShown = preferences.getBoolean2("spKeyGuideFirstShow", true);
    	if (guideShown) {
    		startActivity(new Intent(WelcomeActivity.this, GuideActivity.class));
    		finish();
    	} else {
    		startActivity(new Intent(WelcomeActivity.this, ChooseServerOrClientActivity.class));
    		finish();
    	}
	}
	
	private void resetRoleTag() {
		// Emits one empty string after the reset. The observer only logs, and the subscription is
		// not kept.
		Observable.create(new ObservableOnSubscribe<String>() {
			@Override
			public void subscribe(ObservableEmitter<String> emitter) throws Exception {
				DeviceRoleUtils.resetRoleTag(getApplicationContext());
				emitter.onNext("");
				emitter.onComplete();
			}
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<String>() {
					@Override
					public void onSubscribe(Disposable disposable) {

					}

					@Override
					public void onNext(String value) {
						Log.d(logTag, "resetRoleTag------>onNext");
					}

					@Override
					public void onError(Throwable e) {
						Log.d(logTag, "resetRoleTag------>onError");
					}

					@Override
					public void onComplete() {

					}
				});
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logDebug(logTag, "onCreate");

		// A running server or client activity takes priority over the service check.
		Boolean activityRunning = isServerOrClientRunning();
		if (activityRunning != null) {
			if (activityRunning) {
				LogUtils.logDebug(logTag, "onCreate server activity is running --> jumpToServer");
				jumpToServer();
			} else {
				LogUtils.logDebug(logTag, "onCreate client activity is running --> jumpToClient");
				jumpToClient();
			}
		} else if(isPlayServiceRunning()){
        	LogUtils.logDebug(logTag, "onCreate playService is running");
			// Any flag other than -1, 1, 0 or 10 starts nothing, and this activity stays open.
			int roleFlag = getRoleFlag();
			if (roleFlag == -1){
				LogUtils.logDebug(logTag, "onCreate playService is running --> default --> oriJumpLogic");
				jumpByOriginalLogic();
			} else if (roleFlag == 1){
				LogUtils.logDebug(logTag, "onCreate playService is running --> server --> jumpToServer");
				jumpToServer();
			} else if (roleFlag == 0){
				LogUtils.logDebug(logTag, "onCreate playService is running --> client --> jumpToClient");
				jumpToClient();
			} else if (roleFlag == 10){
				LogUtils.logDebug(logTag, "onCreate playService is running --> client --> jumpToClientScanSuccess");
				jumpToClientScanSuccess();
			}
        } else {
        	LogUtils.logDebug(logTag, "onCreate playService is not running --> oriJumpLogic");
        	jumpByOriginalLogic();
        }
    }

	@Override
	protected void onDestroy() {
		// These lifecycle overrides only log before delegating.
		LogUtils.logDebug(logTag, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		LogUtils.logDebug(logTag, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		LogUtils.logDebug(logTag, "onResume");
		super.onResume();
	}

	@Override
	protected void onStart() {
		LogUtils.logDebug(logTag, "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		LogUtils.logDebug(logTag, "onStop");
		super.onStop();
	}
}
