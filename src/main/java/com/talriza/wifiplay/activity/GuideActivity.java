/*
 * Runs a first-launch guide with two swipeable pages: a welcome page and a privacy page whose
 * button starts the consent flow. Depending on PartyStatistics state, consent either goes straight
 * to a runtime-permission check or first shows a GDPR dialog, whose agree callback leads to that
 * check. Once every permission is granted, the guide is marked as shown in preferences,
 * ChooseServerOrClientActivity opens and this activity finishes; any denial shows a dialog
 * pointing to app settings. A flag saved in the instance state reopens the consent flow after
 * recreation, and a background thread empties the transfer directory on each create.
 */
package com.talriza.wifiplay.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.OsAlertDialog;
import com.PartyStatistics;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.utils.ScreenUtils;
import com.talriza.wifiplay.utils.FileUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.transsion.transsion_gdpr.PrivacyDialogFragment;
import com.talriza.wifiplay.utils.TransferPaths;
import com.talriza.wifiplay.utils.StatusBarUtils;
import com.talriza.wifiplay.utils.PreferenceHelper;
import com.talriza.wifiplay.utils.PermissionList;
import com.talriza.wifiplay.web.AppLinks;
import com.transsion.privacy.MarkPointUtil;
import com.transsion.transsion_gdpr.PrivacyCallback;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {
	private ViewPager pager; 
	private GuidePagerAdapter pagerAdapter;  
    private List<View> pageViews;  
    private LinearLayout layout;  
	/**
	 * Indicator dots in page order, so a dot's index equals its pager position; the list is raw,
	 * so updateIndicator casts each element to View.
	 */
	private ArrayList views;  
    private PreferenceHelper preferences;
	/**
	 * Restored from the saved Bundle; it is true only when onSaveInstanceState saw the GDPR dialog
	 * showing.
	 */
	private boolean protectGdpr = false;
	OsAlertDialog permissionDialog;
	/**
	 * Matched in onRequestPermissionsResult to tell this request from others passed to super.
	 */
	private int MY_PERMISSION_REQUEST_CODE = 100;
	/**
	 * Cleared and rebuilt on every check, so it holds only permissions missing at that moment.
	 */
	List<String> permissionList=new ArrayList<>();
    /**
     * Forms the "package:" URI that opens this app's details screen in system settings.
     */
    String packageName="com.talriza.wifiplay";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.logDebug("StartTimeTag","GuideActivity onCreate");
		// set status bar
		StatusBarUtils
			.setStatusBarTransparent(this);
		setContentView(R.layout.guide_content_activity);

		preferences = new PreferenceHelper(this);

		// A non-null Bundle means the activity is being recreated; if the GDPR dialog was up, the
		// consent flow is run again instead of being lost.
		if(savedInstanceState != null) {
			protectGdpr = savedInstanceState.getBoolean("protect_gdpr",false);

			if(protectGdpr) {
				handleGdprConsent();
			}
		}

		// initViewPager must come first because initIndicatorDots reads pageViews and adds to
		// layout, both of which it assigns.
		initViewPager();
		initIndicatorDots();
		startBackgroundInit();
	}

	private void checkAndRequestPermissions() {
		// Below API 23 permissions are granted at install time, so the flow goes straight on.
		if (Build.VERSION.SDK_INT >= 23) {
			permissionList.clear();

			for (int i = 0; i < PermissionList.PERMISSIONS.length; i++) {
				if (ContextCompat.checkSelfPermission(this,PermissionList.PERMISSIONS[i])
						!= PackageManager.PERMISSION_GRANTED) {
					permissionList.add(PermissionList.PERMISSIONS[i]);
				}
			}
			if (permissionList.size() > 0) {
				String permissionsStr="";
				for(String p:permissionList){
					permissionsStr+=p+"--";
				}
				LogUtils.logDebug("PermissionTag","mPermissionList size:"+permissionList.size()+"; permissionsStr:"+permissionsStr);
				// The answer arrives later in onRequestPermissionsResult under
				// MY_PERMISSION_REQUEST_CODE; nothing proceeds here.
				ActivityCompat.requestPermissions(this, PermissionList.PERMISSIONS, MY_PERMISSION_REQUEST_CODE);
			}else{
				proceedWithPermissions();
			}
		} else {
			proceedWithPermissions();
		}
	}

	private void cancelPermissionDialog(){
		permissionDialog.cancel();
	}

	private void proceedWithPermissions() {
		openChooseServerPage();
	}

	private void openChooseServerPage(){
		// Writing false records that the guide has been shown; finish() then removes the guide
		// from the back stack so Back does not return to it.
		preferences.putBoolean("spKeyGuideFirstShow", false);
		startActivity(new Intent(this, ChooseServerOrClientActivity.class));
		this.finish();
	}

	private void startBackgroundInit(){

		// Run off the UI thread.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				FileUtils.clearDirectory(TransferPaths.getTransferDirPath(getApplicationContext()));
			}
		});
		t.start();
	}

	private void initIndicatorDots() {
		views = new ArrayList();  
        // 描绘分页点  
        int pointNormalSize = ScreenUtils.dpToPx(getApplicationContext(), 8);
		int margin = ScreenUtils.dpToPx(getApplicationContext(), 7);

		// One dot is made per page. With two pages and 8dp dots with 7dp side margins, dot centres
		// sit 8+7+7 = 22dp apart, and dot 0 starts selected.
		if (pageViews != null && pageViews.size() != 0) {
			for (int i = 0; i < pageViews.size(); i++) {
				TextView item = new TextView(this);
				if(i == 0) {
					item.setBackgroundResource(R.drawable.guide_shape_indicator_selected);
				} else {
					item.setBackgroundResource(R.drawable.guide_shape_indicator_normal);
				}

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pointNormalSize, pointNormalSize);
				lp.setMargins(margin, 0, margin, 0);
				item.setLayoutParams(lp);
				views.add(item);
				layout.addView(item);
			}
		}
	}

	private void handleGdprConsent() {
		// There are three outcomes: when isMonkeyRunning is true, permissions are checked and
		// MarkPointUtil tracking is turned off and reset; when mark points are already enabled,
		// permissions are checked directly; otherwise the GDPR dialog decides.
		if(PartyStatistics.getInstance().isMonkeyRunning()) {
			checkAndRequestPermissions();
			MarkPointUtil.setTrackingEnabled(false);
			MarkPointUtil.resetTracking();
		} else if (PartyStatistics.getInstance().isMarkPointEnabled()) {
			checkAndRequestPermissions();
		} else {
			MarkPointUtil.showGdprDialog(getFragmentManager());
			// The Activity-argument callbacks carry the decision (decline finishes, agree checks
			// permissions); the View-argument ones only open the policy or agreement links.
			MarkPointUtil.setGdprListener(new PrivacyCallback() {
				@Override
				public void onPrivacyPolicy(Activity activity) {
					finish();
				}

				@Override
				public void onPrivacyPolicy(View view) {
					AppLinks.openPrivacyPolicy(GuideActivity.this);
				}

				@Override
				public void onUserAgreement(Activity activity) {
					checkAndRequestPermissions();
				}

				@Override
				public void onUserAgreement(View view) {
					AppLinks.openUserAgreement(GuideActivity.this);
				}
			});
		}
	}

	private void showPermissionDeniedDialog(){

		// The dialog is built once and reused. It cannot be cancelled by Back or an outside touch,
		// so one of the two buttons must be tapped.
		if(permissionDialog ==null){

			OsAlertDialog.Builder builder=new OsAlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setCanceledOnTouchOutside(false);
			builder.setTitle(R.string.need_permission);
			builder.setNegativeButton(R.string.set, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelPermissionDialog();
					// The activity stays open behind settings, and onResume does not re-check
					// permissions, so the flow restarts only through handleGdprConsent.
					Uri packageURI = Uri.parse("package:" + packageName);
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
					startActivity(intent);
				}
			});
			builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelPermissionDialog();
				}
			});
			permissionDialog=builder.create();
		}

		permissionDialog.show();
	}

	private void initViewPager() {
		pageViews = new ArrayList();  
        pageViews.add(createWelcomePage());  
        pageViews.add(createPrivacyPage());  
          
		layout = findViewById(R.id.layout);
		pagerAdapter = new GuidePagerAdapter(pageViews);  
        pager = findViewById(R.id.pagers);  
        pager.setAdapter(pagerAdapter);
  
        // 绑定回调.  
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {  
            @Override  
            public void onPageSelected(int arg0) {  
                // The modulo keeps the index inside the dot list; with two pages, position 1 gives
                // 1 % 2 = 1.
                updateIndicator(arg0 % pageViews.size());  
            }  
   
            @Override  
            public void onPageScrolled(int arg0, float arg1, int arg2) {  
            }  
   
            @Override  
            public void onPageScrollStateChanged(int arg0) {  
            }  
        });  
	}
	
	/**
	 * Only the dot whose index equals selectItems gets the selected shape; all others are reset to
	 * normal.
	 */
	public void updateIndicator(int selectItems) {   
        if(views != null) {
			for (int i = 0; i < views.size(); i++) {
				if (selectItems == i) {
					((View) views.get(i)).setBackgroundResource(R.drawable.guide_shape_indicator_selected);
				} else {
					((View) views.get(i)).setBackgroundResource(R.drawable.guide_shape_indicator_normal);
				}
			}
		}
    }  
	
	public View createPrivacyPage(){
		LayoutInflater inflater=LayoutInflater.from(this);
		// Inflated without a parent, because GuidePagerAdapter attaches the view when the pager
		// asks for it.
		final View view = inflater.inflate(R.layout.guide_view_step,null);
		Button tvLeagle = (Button) view.findViewById(R.id.btn_agree);
		TextView tvStart = (TextView) view.findViewById(R.id.tv_description_text);
		ImageView ivImageView = (ImageView) view.findViewById(R.id.iv_step_img);

		tvStart.setText(R.string.str_welcome_app_description);
		// Only this page shows the agree button; the welcome page makes it INVISIBLE, which keeps
		// its space so both pages lay out alike.
		tvLeagle.setVisibility(View.VISIBLE);

		tvLeagle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleGdprConsent();
			}
		});

		ivImageView.setImageResource(R.drawable.ic_privacy_icon);
		return view;
	}
	
	public View createWelcomePage(){
		LayoutInflater inflater=LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.guide_view_step,null);
		TextView tvStart = (TextView) view.findViewById(R.id.tv_description_text);
		ImageView ivImageView = (ImageView) view.findViewById(R.id.iv_step_img);
		Button btn = (Button) view.findViewById(R.id.btn_agree);
		
		tvStart.setText(R.string.str_welcome_app);
		btn.setVisibility(View.INVISIBLE);
		ivImageView.setImageResource(R.drawable.ic_welcome_icon);
		
		return view;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		if (requestCode == MY_PERMISSION_REQUEST_CODE) {
			// An empty result array comes back when the request is interrupted; the screen is then
			// left unchanged.
			if (grantResults.length == 0){return;}
			boolean hasPermissionDismiss = false;
			// One denial is enough: if three permissions come back with one denied, the loop stops
			// there and the dialog is shown.
			for (int i = 0; i < grantResults.length; i++) {
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
					hasPermissionDismiss = true;
					break;
				}
			}
			if(!hasPermissionDismiss){
				proceedWithPermissions();
			}else {				
				showPermissionDeniedDialog();
			}
		}else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	class GuidePagerAdapter extends PagerAdapter {
		private List<View> views;
        public GuidePagerAdapter(List<View> views) {  
        	this.views = views;
        }  
  
        @Override  
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        	container.removeView((View) object);  
        }  
   
        @Override  
        public int getCount() {  
            return views.size();  
        }  
   
        @NonNull
        @Override  
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
        	// Page views are kept and reused across instantiations, and a View can have only one
        	// parent, so it is detached from any old container before addView.
        	if(views.get(position).getParent() != null) {
        		((ViewGroup)views.get(position).getParent()).removeView(views.get(position));
        	}
        	container.addView(views.get(position));
            return views.get(position);  
        }  
   
        @Override  
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough here.
            return view == o;  
        }  
    }

	@Override
	protected void onResume() {
		super.onResume();
		if (getWindow().getDecorView() != null) {
			// Below Android P the screen is always fullscreen; from P on, it is fullscreen only
			// when PrivacyDialogFragment reports no gesture navigation.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				setFullscreen(true);
			} else {
				setFullscreen(!PrivacyDialogFragment.isGestureNavigation(GuideActivity.this));
			}
		}

	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// The flag is written only while the dialog is showing, so onCreate's default of false
		// covers every other case.
		if(MarkPointUtil.isGdprShowing(getFragmentManager())){
			outState.putBoolean("protect_gdpr",true);
		}
	}

	private void setFullscreen(boolean fullscreen) {
		// Either fixed flag set replaces the decor view's whole system UI visibility value rather
		// than adding to it.
		int value = fullscreen ? 0x3002 : 0x3000;
		getWindow().getDecorView().setSystemUiVisibility(value);
	}
}
