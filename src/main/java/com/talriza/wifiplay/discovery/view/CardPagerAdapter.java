/*
 * Supplies ViewPager pages with one card per discovered party, showing song title, artist, device
 * name, a spinning cover image and a join button. Parties are kept in a list that skips any entry
 * whose ip matches an existing one, ignoring case. When a pager has been set through setViewPager,
 * addItem re-attaches the adapter and restores the current page so the new count takes effect.
 * Tapping join passes that party's qrCode to the listener set through setOnCardClickListener.
 */
package com.talriza.wifiplay.discovery.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.PartyDetails;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class CardPagerAdapter extends PagerAdapter {

    /**
     * Backing list whose order fixes page positions; getCount returns its size.
     */
    private List<PartyDetails> items = new ArrayList<>();

    private Context context;
    private ViewPager viewPager;
    private OnCardClickListener listener;

    public CardPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = createCardView(container, position);
        container.addView(view);
        return view;
    }

    public boolean addItem(PartyDetails partyDetails) {
        for (PartyDetails item : items) {
            if (item.ip.equalsIgnoreCase(partyDetails.ip)) {
                return false;
            }
        }
        items.add(partyDetails);

        // Setting the adapter again makes the pager rebuild its pages for the new size; because
        // that resets the page, the current index is read first and restored afterwards.
        if (viewPager != null) {
            int currentItem = viewPager.getCurrentItem();
            viewPager.setAdapter(this);
            viewPager.setCurrentItem(currentItem);
        }
        return true;
    }

    public void clearItems() {
        items.clear();

        notifyDataSetChanged();
    }

    /**
     * Inflates with a null parent so instantiateItem can add the view itself; position indexes
     * items directly.
     */
    private View createCardView(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(
                 R.layout.wifiplay_party_discovery_card_item, null, false);

        ImageView coverView = view.findViewById(R.id.album_image);
        FrameLayout coverFrameLayout = view.findViewById(R.id.album_image_frame);
        PartyDetails partyDetails = this.items.get(position);
        TextView songNameTextView = view.findViewById(R.id.song_name);
        TextView songArtistTextView = view.findViewById(R.id.song_artist_name);
        TextView deviceNameTextView = view.findViewById(R.id.one_plus_ze);
        TextView joinPartyButton = view.findViewById(R.id.join_btn);
        // Selecting the title view lets a marquee ellipsize scroll long titles, if the layout
        // enables one.
        songNameTextView.setSelected(true);
        // A null or empty title or artist falls back to a localized placeholder string.
        songNameTextView.setText(
                TextUtils.isEmpty(partyDetails.songTitle) ?
                        context.getResources().getString(R.string.discover_card_item_unknown_song_title) :
                        partyDetails.songTitle);

        songArtistTextView.setText(
                TextUtils.isEmpty(partyDetails.songArtist) ?
                        context.getResources().getString(R.string.discover_card_item_unknown_song_artist) :
                        partyDetails.songArtist);

        deviceNameTextView.setText(partyDetails.deviceName);

        // A decoding or rounding failure is only printed, and the cover view keeps whatever the
        // layout gave it.
        if (partyDetails.coverImage != null) {
            try {
                Bitmap roundCenterBitmap = BitmapUtils.toRoundBitmap(BitmapFactory.decodeByteArray(partyDetails.coverImage, 0,
                        partyDetails.coverImage.length));
                coverView.setImageBitmap(roundCenterBitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        startSpinAnimation(coverFrameLayout);
        joinPartyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The qrCode comes from the item captured when this card was built, not from
                    // the current page.
                    listener.onCardClick(partyDetails.qrCode);
                }
            }
        });
        return view;
    }

    /**
     * Turns 0 to 359 degrees every 15 seconds at constant speed, repeating forever, pivoting at
     * the frame's horizontal centre and 39% down its height.
     */
    private void startSpinAnimation(View coverFrameLayout) {
        RotateAnimation rotateAnimation = new RotateAnimation(0, 359,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.39f);
        rotateAnimation.setDuration(15000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        coverFrameLayout.startAnimation(rotateAnimation);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each page is its own key, since instantiateItem returns the view it added.
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setOnCardClickListener(OnCardClickListener listener) {
        this.listener = listener;
    }

    public interface OnCardClickListener {
        void onCardClick(String qrCode);
    }
}
