/*
 * Settings screen listing entries in a RecyclerView: a stereo channel entry only when opened from
 * the server page, and a feedback entry in every case. A tap is matched by the entry's displayed
 * text and opens the stereo settings for a result or the feedback screen. The stereo screen's
 * result extras are kept and, when the activity is destroyed, turned into a statistics event.
 * onCreate calls initViews before initList because initList uses the recycler view found there.
 */
package com.talriza.wifiplay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.R;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.PartyStatistics;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.talriza.wifiplay.activity.feedback.FeedbackActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends VolumeActivity implements View.OnClickListener
{
  /**
   * Extras of the last result for request code 5; stays null when the stereo screen returned no
   * Intent, which onDestroy reports as channel false.
   */
  private Bundle resultExtras;

  SettingActivity.SettingAdapter adapter = null;

  RecyclerView recyclerView;
  ImageView backButton;
  TextView titleView;

  List<String> items = new ArrayList<>();

  private void initList()
  {
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    // 1 selects vertical orientation.
    layoutManager.setOrientation(1);
    this.recyclerView.setLayoutManager(layoutManager);
    // The stereo channel entry is only offered when opened from the server page
    if ((getIntent() != null) && (getIntent().getStringExtra("from_activity") != null) && (getIntent().getStringExtra("from_activity").equalsIgnoreCase("server_page")))
    {
      this.items.add(getResources().getString(2131755143));
    }
    this.items.add(getResources().getString(2131755182));

    // Created once with the items list as its data.
    if (this.adapter == null)
      this.adapter = new SettingAdapter(2131492932, this.items);
    this.recyclerView.setAdapter(this.adapter);
    this.adapter.setOnItemClickListener(new OnItemClickListener()
    {
      @Override
      public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position)
      {
        // Matching by text, ignoring case, lets an entry work at any position, e.g. feedback is
        // position 1 when opened from the server page and 0 otherwise.
        String item = adapter.getData().get(position).toString();
        if (item.equalsIgnoreCase(SettingActivity.this.getResources().getString(2131755143)))
          SettingActivity.this.startActivityForResult(new Intent(SettingActivity.this, StereoSetActivity.class), 5);
        else if (item.equalsIgnoreCase(SettingActivity.this.getResources().getString(2131755182)))
          SettingActivity.this.openActivity(FeedbackActivity.class);
      }
    });
  }

  private void initViews()
  {
    this.recyclerView = ((RecyclerView)findViewById(2131296392));
    this.backButton = ((ImageView)findViewById(2131296338));
    this.backButton.setOnClickListener(this);
    this.titleView = ((TextView)findViewById(R.id.title));
    this.titleView.setText(2131755239);
    hideRightIcon();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 5 with a returned Intent updates the extras; a later result with data
    // replaces the earlier extras.
    if ((requestCode == 5) && (data != null))
      this.resultExtras = data.getExtras();
  }

  @Override
  public void onClick(View v)
  {
    if (v == this.backButton)
    {
      finish();
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(2131492900);
    setupStatusBar(getResources().getColor(2131100082), getResources().getColor(2131100082));

    initViews();
    initList();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // Report whether the stereo channel settings were changed
    Bundle map = new Bundle();
    map.putBoolean("settings", true);
    // Example: extras with adjust true give settings true, channel true, adjust true; with no
    // extras, settings is true and the other two are false.
    if (this.resultExtras != null)
    {
      map.putBoolean("channel", true);
      map.putBoolean("adjust", this.resultExtras.getBoolean("adjust"));
    }
    else
    {
      map.putBoolean("channel", false);
      map.putBoolean("adjust", false);
    }
    PartyStatistics.getInstance().postVirtualChannelAdjustOperationEvent(map);
  }

  private class SettingAdapter extends BaseQuickAdapter<String, BaseViewHolder>
  {
    public SettingAdapter(int layoutResId, List<String> data)
    {
      super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item)
    {
      // Each row shows the item text; the feedback row also gets a second text from a fixed string
      // resource.
      helper.setText(2131296381, item);
      if (item.equalsIgnoreCase(SettingActivity.this.getResources().getString(2131755182)))
        helper.setText(2131296382, SettingActivity.this.getResources().getString(2131755262));
    }
  }
}
