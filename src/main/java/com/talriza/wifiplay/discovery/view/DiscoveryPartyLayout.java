/*
 * Hosts the discovery card pager; it becomes visible when a new party card arrives and hides after
 * clearing all cards. The constructor casts the context to ChooseServerOrClientActivity, so it
 * must be that activity. The activity stops discovery when the layout itself is tapped and handles
 * join requests. All wiring happens in onFinishInflate, so showCard and hide rely on inflation
 * having finished.
 */
package com.talriza.wifiplay.discovery.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.PartyDetails;
import com.PartyStatistics;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.activity.ChooseServerOrClientActivity;

public class DiscoveryPartyLayout extends RelativeLayout implements View.OnClickListener {
    private ChooseServerOrClientActivity activity;
    private ViewPager pager;
    private CardPagerAdapter adapter;
    private ScalePageTransformer pageTransformer;

    public DiscoveryPartyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (ChooseServerOrClientActivity)context;
    }

    @Override
    public void onClick(View view) {
        if (view == this) {
            Log.d("DiscoveryPartyLayout", "onClick------>stopDiscoveryParty");
            activity.stopDiscovery();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        pager = findViewById(R.id.view_pager);
        // Touches on the holder are forwarded to the pager, so swipes anywhere in the holder move
        // the cards.
        findViewById(R.id.pager_holder).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return pager.dispatchTouchEvent(event);
            }
        });
        adapter = new CardPagerAdapter(activity);
        pager.setPageMargin(activity.getResources().getDimensionPixelSize(R.dimen.page_margin));
        pageTransformer = new ScalePageTransformer();
        pager.setPageTransformer(false, pageTransformer);

        // The adapter keeps this pager so that addItem can re-attach itself and keep the current
        // page.
        adapter.setViewPager(pager);
        pager.setAdapter(adapter);
        // Keeps up to three pages on each side attached, so neighbouring cards stay built while
        // swiping.
        pager.setOffscreenPageLimit(3);
        setOnClickListener(this);

        adapter.setOnCardClickListener(new CardPagerAdapter.OnCardClickListener() {
            @Override
            public void onCardClick(String qrCode) {
                // A join click logs a statistics event, stores the qrCode in the activity's party
                // state and then asks for permissions.
                PartyStatistics.getInstance().postClickDiscoveryJoinPartyEvent();
                activity.partyState.setStatusAndMessage(3, qrCode);
                activity.requestPermissions();
            }
        });
    }

    /**
     * Visibility changes only for a new party; a duplicate ip leaves the layout as it is.
     */
    public void showCard(PartyDetails partyDetails) {
        if (adapter.addItem(partyDetails)) {
            setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        adapter.clearItems();
        setVisibility(View.GONE);
    }
}
