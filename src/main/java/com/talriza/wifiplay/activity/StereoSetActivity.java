/*
 * Lets the user choose a stereo type for the host and for each connected device. onCreate asks
 * PlayServiceManager to bind the play service, and onServiceConnected wraps the binder and calls
 * setupDeviceList. That method fills the RecyclerView with the service's connected devices and
 * puts the host in a header row. Tapping a row opens a single-choice dialog. The choice is sent
 * through findSongIndex and marks "adjust" in resultBundle. Leaving through the back key or the
 * back button returns RESULT_OK with that bundle, and either path can post the encoded channel
 * combination to PartyStatistics.
 */
package com.talriza.wifiplay.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ServiceConnectionCallback;
import com.PartyStatistics;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.adapter.DeviceInfoAdapter;
import com.talriza.wifiplay.aidl.DeviceInfo;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.customview.CustomAlertDialog;
import com.talriza.wifiplay.manager.PlayServiceManager;
import com.talriza.wifiplay.service.RemoteServiceConnection;
import com.talriza.wifiplay.utils.DeviceRoleUtils;
import com.talriza.wifiplay.utils.DeviceUtils;
import com.talriza.wifiplay.utils.ScreenUtils;
import com.talriza.wifiplay.utils.StringUtils;
import com.talriza.wifiplay.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StereoSetActivity extends VolumeActivity implements View.OnClickListener, ServiceConnectionCallback {

	/**
	 * Null until setupDeviceList runs. That method sets it to an empty list, then replaces it with
	 * the service's list when the call succeeds. The adapter displays whatever list this field
	 * holds.
	 */
	List<DeviceInfo> devices;
	RecyclerView recyclerView;
	/**
	 * Loaded from R.array.stereos and indexed by the raw stereo value a device reports. The
	 * dialog's choices come from the same array, so a dialog index and a name index always match.
	 */
	List<String> stereoNames;
	private IPlayControl playService;
	DeviceInfoAdapter deviceAdapter = null;
	private CustomAlertDialog stereoDialog;
	/**
	 * convert overwrites selectedDeviceName and selectedUuid on every row bind, so they hold the
	 * values of the last bound row. onCreate fills localUuid from DeviceRoleUtils.
	 */
	String selectedDeviceName = "";
	String localUuid = "";
	String selectedUuid;
	/**
	 * Handed back to the caller on exit. showStereoDialog sets "adjust" to true once any choice is
	 * made.
	 */
	private Bundle resultBundle = new Bundle();
	private PlayServiceManager connectionManager;
	private RemoteServiceConnection serviceCallback;

	// Encodes the host's stereo type in the millions digit and each device's in the following digits
	private int calculateChannelCombination() {
		// Each stereo value goes through mapStereoType before it is weighted. Example: host value
		// 0 maps to 2, giving 2000000. Device 0 with value 1 maps to 1 and adds 100000. Device 1
		// with value 2 maps to 3 and adds 30000, for a total of 2130000. From the seventh device
		// on, the weight falls below one and the int cast truncates that term to 0.
		int result = 0;
		// Only RemoteException is caught here, and it drops just that one term. A null playService
		// or a null devices list throws out of this method to postChannelCombinationEvent, which
		// catches it.
		try {
			int hostStereoType = mapStereoType(playService.lookupSong(localUuid));
			result += 1000000 * hostStereoType;
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		for (int i = 0; i < devices.size(); i++) {
			try {
				int slaveStereoType = mapStereoType(playService.lookupSong(devices.get(i).getUuid()));
				result += (int)((100000.0 / Math.pow(10, i)) * slaveStereoType);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// Maps the service's stereo index to the value used in the combination code
	private int mapStereoType(int serviceValue) {
		// Service values 0, 1 and 2 become 2, 1 and 3. Any other value stays 0 and adds nothing to
		// the combination.
		int viewIndex = 0;
		switch (serviceValue) {
			case 0:
				viewIndex = 2;
				break;
			case 1:
				viewIndex = 1;
				break;
			case 2:
				viewIndex = 3;
				break;
		}
		return viewIndex;
	}

    
	private String getOrderText(int position) {
		// Label for unnamed devices: {order} becomes the 1-based position, so position 0 shows as
		// order 1.
		return getString(R.string.player_connection_order).replace("{order}", (position + 1) + "");
	}
	
    private String getStereoName(int index) {
        // The index is the raw value from the service, not mapped through mapStereoType.
        return stereoNames.get(index);
    }
	
    private boolean isDialogShowing() {
        // Lets onBackPressed skip the statistics event while a stereo dialog is open.
        return stereoDialog != null && stereoDialog.isShowing();
    }

	private void registerServiceCallback() {
		// This activity implements ServiceConnectionCallback and is handed to the connection
		// object the manager binds with. unregisterServiceCallback needs that same serviceCallback
		// instance to unbind.
		connectionManager = new PlayServiceManager(this);
		serviceCallback = new RemoteServiceConnection(null, this, null);
		connectionManager.bindPlayService(serviceCallback);
	}
	
	private void dismissDialog(){
		// Errors from cancel are ignored. The reference is cleared either way, so isDialogShowing
		// afterwards reports no dialog.
		try {
			if(stereoDialog != null && stereoDialog.isShowing()){
				stereoDialog.cancel();
			}
		} catch (Exception e) {
		}
		stereoDialog = null;
	}
	
	private void finishWithResult() {
		// Sets the same result as onBackPressed, but here the statistics event is always posted.
		postChannelCombinationEvent();
		Intent intent = new Intent();
		intent.putExtras(resultBundle);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void setupDeviceList() {
		ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) findViewById(R.id.header_layout).getLayoutParams();
		// Pushes the header below the status bar.
		lp.topMargin = ScreenUtils.getStatusBarHeight(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        stereoNames = Arrays.asList(getResources().getStringArray(R.array.stereos));
        devices = new ArrayList<>();
		// On a RemoteException or a null service the list stays empty, and the adapter is still
		// built.
		try {
			if (playService != null) {
				devices = playService.getConnectedDevices();
			}
		} catch (RemoteException e2) {
			e2.printStackTrace();
		}
		// The adapter outlives reconnects; a later connection only swaps in the new list.
		if (deviceAdapter == null) {
			deviceAdapter = new DeviceInfoAdapter(R.layout.dialog_device_list_item_v2, devices) {
				@Override
				protected void convert(BaseViewHolder holder, DeviceInfo item) {
					selectedDeviceName = item.getDeviceName();
					selectedUuid = item.getUuid();
					if (StringUtils.isNotEmpty(selectedDeviceName)) {
						holder.setText(R.id.player_connection_name, selectedDeviceName);
					} else {
						// indexOf finds the item in the current devices list and turns it into its
						// 1-based order text.
						holder.setText(R.id.player_connection_name, getOrderText(devices.indexOf(item)));
					}
					holder.setText(R.id.player_stereo_name, getStereoName(item.getStereo()) + "");
				}
			};
		} else {
			deviceAdapter.setNewInstance(devices);
		}
		// A new header is built on every call, so the host's stereo text is read again from the
		// service.
		deviceAdapter.setHeaderView(createDeviceHeaderView());
		deviceAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
				// Devices with a version tag below 300 get a toast instead of the dialog.
				if (devices.get(position).getVersionTag() < 300) {
					ToastUtils.postToast(StereoSetActivity.this, StereoSetActivity.this.getResources().getString(R.string.player_stereo_not_supported_error));
					return;
				}
				if (playService != null) {
					// If the lookup fails, the dialog opens with index 0 checked.
					int currentStereoType = 0;
					try {
						currentStereoType = playService.lookupSong(devices.get(position).getUuid());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// Only one dialog is kept: any open one is cancelled before the new one
					// replaces stereoDialog.
					dismissDialog();
					String deviceNameV2 = StringUtils.isNotEmpty(devices.get(position).getDeviceName()) ? devices.get(position).getDeviceName() : getOrderText(position);
					// The row's own stereo TextView is passed in, so the chosen name updates it in
					// place without rebinding the list.
					showStereoDialog(getResources().getString(R.string.volum_adjust_device_set) + "(" + deviceNameV2 + ")", currentStereoType, (TextView) view.findViewById(R.id.player_stereo_name), devices.get(position).getUuid());
				}
			}
		});
		recyclerView.setAdapter(deviceAdapter);
	}

	private View createDeviceHeaderView() {
		// Inflates the device row layout, so the host header looks like a device row.
		View headerView = LayoutInflater.from(this).inflate(R.layout.dialog_device_list_item_v2, recyclerView, false);
		TextView deviceName = headerView.findViewById(R.id.player_connection_name);
		deviceName.setText(DeviceUtils.getDeviceName() + " (" + getString(R.string.player_host) + ")");
		final TextView stereoText = headerView.findViewById(R.id.player_stereo_name);
		try {
			// With no connected service, the header's stereo text stays as inflated.
			if (playService != null) {
				stereoText.setText(getStereoName(playService.lookupSong(localUuid)));
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}

		RelativeLayout headerItemLayout = headerView.findViewById(R.id.calibration_layout);
		headerItemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (playService != null) {
					int currentStereoType = 0;
					try {
						currentStereoType = playService.lookupSong(localUuid);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					dismissDialog();
					// The host is addressed by localUuid, the same id that supplies the millions
					// digit of the combination code.
					showStereoDialog(getString(R.string.volum_adjust_device_set) + "(" + DeviceUtils.getDeviceName() + ")", currentStereoType, stereoText, localUuid);
				}
			}
		});
		return headerView;
	}

	private void postChannelCombinationEvent() {
		try {
			// Any exception while building the code is logged, and then no event is posted.
			int playChannelStatus = calculateChannelCombination();
			PartyStatistics.getInstance().postVirtualChannelCombinationEvent(playChannelStatus);
		} catch (Exception e) {
			Log.d("CatchExceptionTag", "StereoSetActivity. postVirtualChannelCombinationEvent. err:" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	private void unregisterServiceCallback() {
		if (connectionManager != null && serviceCallback != null) {
			connectionManager.unbindPlayService(serviceCallback);
			// Clearing the manager turns a second call into a no-op.
			connectionManager = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Skips the event while a dialog is showing. The result is still set before
		// super.onBackPressed finishes the activity.
		if (!isDialogShowing()) {
			postChannelCombinationEvent();
		}
		Intent intent = new Intent();
		intent.putExtras(resultBundle);
		setResult(Activity.RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener.
		if (v.getId() == R.id.backBtn) {
			finishWithResult();
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_stereo);
		setupStatusBar(getResources().getColor(R.color.bg_color),getResources().getColor(R.color.bg_color));
		// The bind is requested before recyclerView and localUuid are assigned below, even though
		// setupDeviceList and the header both read them.
		registerServiceCallback();
		recyclerView = findViewById(R.id.player_connections_rv);
		TextView titleTextView = (TextView) findViewById(androidx.media.R.id.title);
		ImageView backButton = (ImageView) findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);
		titleTextView.setText(getResources().getString(R.string.volum_adjust_device_set));
		localUuid = DeviceRoleUtils.getDeviceUuid(getApplicationContext());
		hideRightIcon();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds first, then drops any open dialog.
		unregisterServiceCallback();
		dismissDialog();
	}

	private void showStereoDialog(String title, int channelCombination, final TextView stereoText, final String uuid) {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(StereoSetActivity.this);
		builder.setMessage(title);
		// channelCombination is the checked index. which is the list index, used directly both as
		// the name index and as the value sent to the service.
		builder.setSingleChoiceItems(R.array.stereos, channelCombination, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i("StereoSetActivity", "ClickCallBack, user click to select stereo type：" + which);
				// Any pick, even of the item already checked, marks the result as adjusted.
				resultBundle.putBoolean("adjust", true);
				stereoText.setText(stereoNames.get(which));
				try {
                    // A null playService throws here and is caught like a remote failure. The
                    // label has already changed by then.
                    playService.findSongIndex(uuid, which);
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});
		stereoDialog = builder.create();
		// Keys pressed while the dialog has focus go to the activity's onKeyDown, so
		// VolumeActivity still sees volume keys.
		stereoDialog.setKeyListener(new CustomAlertDialog.OnKeyDownListener() {
			@Override
			public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
				return StereoSetActivity.this.onKeyDown(keyCode, event);
			}
		});
		stereoDialog.show();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder iBinder) {
		playService = IPlayControl.Stub.asInterface(iBinder);
		Log.i("StereoSetActivity", "onConnected!");
		setupDeviceList();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The click handlers check this and do nothing after a disconnect. The list keeps its last
		// data.
		playService = null;
	}
}
