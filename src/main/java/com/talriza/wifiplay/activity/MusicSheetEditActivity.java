/*
 * Shows the songs returned by SongRepository.getVolumeOneSongs() in a selectable list and lets the
 * user delete any chosen subset. Loading runs on a plain background thread: the list is sorted by
 * title, each song's checked flag is cleared and saved, songs whose file is gone are dropped, and
 * the result is posted to the UI thread by displaySongs. Selection is held twice, as each
 * SongInfo's checked flag and as the selectedSongs set, and the header icon checks or unchecks all
 * songs. Deletion updates the adapter at once and then deletes from the repository on an RxJava io
 * thread. Flags gathered in resultExtras go back to the caller with RESULT_OK.
 */
package com.talriza.wifiplay.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.room.SongDatabase;
import com.talriza.wifiplay.room.SongRepository;
import com.talriza.wifiplay.utils.ScreenUtils;
import com.talriza.wifiplay.utils.LogUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class MusicSheetEditActivity extends VolumeActivity implements View.OnClickListener, SearchView.OnQueryTextListener {
    RecyclerView recyclerView;
    SearchView searchView;
    TextView titleText;
    ImageView rightIcon;
    RelativeLayout controlLayout;
    RelativeLayout deleteLayout;
    ImageView headerImage;
    SongListAdapter listAdapter = null;
    /**
     * Ticked songs, kept in step with each item's checked flag. HashSet membership uses SongInfo's
     * equals and hashCode, and its size is compared with songs.size() to decide whether the header
     * icon shows as selected.
     */
    HashSet<SongInfo> selectedSongs = new HashSet<>();
    /**
     * Backs select-all, deletion and the size check in the adapter. Only refreshList assigns it;
     * search results are shown through displaySongs without replacing it.
     */
    List<SongInfo> songs = new ArrayList<SongInfo>();
    /**
     * Collects the "all", "multi" and "confirm" flags set by user actions, handed back in the
     * result intent.
     */
    private Bundle resultExtras = new Bundle();
    /**
     * -1 means no delete click has been accepted yet; isClickAllowed reads and updates it.
     */
    private long lastClickTime = -1;

    View footerView;
    /**
     * A null title compares as "", so songs without titles sort as the empty string does under the
     * default locale's collator, which is taken once when the activity is built.
     */
    private Comparator<SongInfo> titleComparator = new Comparator<SongInfo>() {
        private final Collator collator = Collator.getInstance(Locale.getDefault());

        @Override
        public int compare(SongInfo left, SongInfo right) {
            return collator.compare(orEmpty(left.getTitle()), orEmpty(right.getTitle()));
        }

        private String orEmpty(String value) {
            return value == null ? "" : value;
        }
    };

    /**
     * Runs on its own thread because the repository reads, the per-song DAO updates and the file
     * checks block. Checked flags are reset before filtering, so songs that are then deleted are
     * also written once. displaySongs is called with true, so an empty library hides the control
     * layout as well.
     */
    private void refreshList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                songs = sortByTitle(SongRepository.getVolumeOneSongs());
                resetCheckedStates();
                Log.i("MusicSheetEditActivity", "refreshListInfo list size:" + songs.size());
                songs = filterSongs(songs);
                displaySongs(songs, true);
            }
        }).start();
    }

    /**
     * Keeps the songs whose file still exists; the others are deleted from the playlist.
     */
    private List<SongInfo> filterSongs(List<SongInfo> list) {
        List<SongInfo> existing = new ArrayList<>();
        for (SongInfo songInfo : list) {
            // getData() is used as a file path. For three songs where one path no longer exists,
            // two are returned and one is deleted from the repository.
            if (new File(songInfo.getData()).exists()) {
                existing.add(songInfo);
            } else {
                SongRepository.deleteSong(songInfo);
            }
        }
        return existing;
    }

    /**
     * The result is always RESULT_OK; the caller learns what happened only from the flags in
     * resultExtras.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtras(resultExtras);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Empties the set and unselects the header icon, but leaves each SongInfo's checked flag as it
     * is.
     */
    private void clearSelection() {
        rightIcon.setSelected(false);
        if (selectedSongs.size() > 0) {
            selectedSongs.clear();
        }
    }

    /**
     * Debounces delete clicks at 300 ms. A rejected click does not move lastClickTime: with clicks
     * at 0, 200 and 350 ms, the first is accepted, the second is rejected since 200 < 300, and the
     * third is accepted since 350 ≥ 300.
     */
    private boolean isClickAllowed() {
        if (lastClickTime < 0) {
            lastClickTime = SystemClock.elapsedRealtime();
            return true;
        }
        final long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < 300L) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * The adapter is attached later by displaySongs, after the background load finishes.
     */
    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        refreshList();
    }

    /**
     * Clears and saves the checked flag of every loaded song, so the stored state starts unticked
     * on each load. The DAO is called synchronously, so this must stay off the UI thread.
     */
    private void resetCheckedStates() {
        for (int i = 0; i < songs.size(); i++) {
            this.songs.get(i).setChecked(false);
            SongDatabase.getInstance().getSongInfoDao().update(this.songs.get(i));
        }
    }

    @SuppressLint("NewApi")
    private void initViews() {
        searchView = findViewById(R.id.search_view);
        controlLayout = findViewById(R.id.control_layout);
        recyclerView = findViewById(R.id.recycler_view);
        headerImage = findViewById(R.id.header_image);
        headerImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_create_list));
        deleteLayout = findViewById(R.id.delete_layout);
        deleteLayout.setOnClickListener(this);
        recyclerView.setItemAnimator(null);
        TextView mainTitleText = findViewById(androidx.media.R.id.title);
        mainTitleText.setText(getResources().getString(R.string.main_edit_playlist_title));
        titleText = findViewById(R.id.sub_title);
        titleText.setText(getResources().getString(R.string.play_list_edit_list_header));
        ImageView backIcon = findViewById(R.id.back_icon);
        rightIcon = findViewById(androidx.media.R.id.right_icon);
        searchView.setOnQueryTextListener(this);
        View searchPlate = searchView.findViewById(com.google.android.material.R.id.search_plate);
        // The search plate may be missing from the SearchView's layout, so its background is
        // changed only when it is found.
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);
        }
        backIcon.setOnClickListener(this);
        if (rightIcon != null) {
            rightIcon.setOnClickListener(this);
        }
        footerView = getLayoutInflater().inflate(R.layout.layout_footer_select_all, null);
        TextView className = footerView.findViewById(R.id.classNameText);
        className.setText(R.string.footer_all_selected);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The footer is half the real screen height, for example 1200 px on a 2400 px screen.
        layoutParams.height = ScreenUtils.getRealScreenHeight(this) / 2;
        footerView.setLayoutParams(layoutParams);
        TextView searchText = searchView.findViewById(com.google.android.material.R.id.search_src_text);
        searchText.setTextColor(getColorValue(R.color.white));
        // Passing false makes the control layout, delete bar and header icon visible.
        setControlsVisible(false);
    }

    /**
     * 根据song名称排序
     *
     * @param list
     * @return
     */
    public List<SongInfo> sortByTitle(List<SongInfo> list) {
        // Sorts the given list in place and returns that same list.
        Collections.sort(list, titleComparator);
        return list;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtras(resultExtras);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_icon) {
            finishWithResult();
        } else if (view.getId() == androidx.media.R.id.right_icon) {
            // "all" is recorded on every press, whether it checks or unchecks.
            resultExtras.putBoolean("all", true);
            // Toggling the icon decides the direction. Flags and set change together, and
            // notifyDataSetChanged redraws the ticks because convert reads isChecked.
            view.setSelected(!view.isSelected());
            if (view.isSelected()) {
                for (int i = 0; i < songs.size(); i++) {
                    songs.get(i).setChecked(true);
                }
                selectedSongs.addAll(songs);
            } else {
                for (int i = 0; i < songs.size(); i++) {
                    songs.get(i).setChecked(false);
                }
                selectedSongs.removeAll(songs);
            }
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } else if (view.getId() == R.id.delete_layout) {
            if (!isClickAllowed()) {
                LogUtils.logDebug("MusicSheetEditActivity", "onClick delete too fast, return");
                return;
            }
            // Set even when nothing is selected; then no rows are removed and the background step
            // runs with an empty list.
            resultExtras.putBoolean("confirm", true);
            // A copy of the selection is captured by the background function and stays fixed while
            // selectedSongs is changed just after.
            List<SongInfo> toDelete = new ArrayList<>();
            for (SongInfo songInfo : selectedSongs) {
                toDelete.add(songInfo);
                listAdapter.remove(songInfo);
            }
            songs.removeAll(toDelete);
            selectedSongs.removeAll(toDelete);

            // The value 1 is ignored; Single.just only lets map run on the io scheduler. The fresh
            // repository list is handed to the main thread to decide whether the control layout
            // should also go.
            Single.just(1).
                    map(new Function<Integer, List<SongInfo>>() {
                        @Override
                        public List<SongInfo> apply(Integer result) throws Exception {
                            SongRepository.deleteSongsAndNotify(toDelete);
                            List<SongInfo> updatedVolumeOne = SongRepository.getVolumeOneSongs();
                            return updatedVolumeOne;
                        }
                    }).
                    subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new SingleObserver<List<SongInfo>>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                        }

                        @Override
                        public void onSuccess(List<SongInfo> value) {
                            // Checked again here because this callback runs after the background
                            // work finishes.
                            if (listAdapter == null) {
                                Log.i("MusicSheetEditActivity", "Click foot_view onSuccess and mListAdapter is null, return!");
                                return;
                            }
                            // Once no rows are left, the header icon and delete bar are hidden and
                            // the footer becomes the empty view. The control layout is hidden only
                            // if the repository list is empty too: when search results are all
                            // deleted but other songs remain, it stays.
                            if (listAdapter.getData() != null && listAdapter.getData().size() == 0) {
                                rightIcon.setVisibility(View.GONE);
                                deleteLayout.setVisibility(View.GONE);
                                if (value != null && value.size() == 0) {
                                    controlLayout.setVisibility(View.GONE);
                                }
                                listAdapter.setEmptyView(footerView);
                            }
                        }

                        // Errors are dropped, so a failed delete leaves the rows already removed
                        // from the list.
                        @Override
                        public void onError(Throwable exception) {
                        }
                    });
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_play_list_edit);
        setupStatusBar(getResources().getColor(R.color.library_background),
                getResources().getColor(R.color.md_grey_500));
        initViews();
        setupRecyclerView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * SearchView 搜索事件监听
     *
     * @param query 输入框中的内容
     */
    @Override
    public boolean onQueryTextChange(String query) {
        // Each text change starts its own search thread. hideBottomBtn is false, so no matches
        // hide the header icon and delete bar but keep the control layout.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<SongInfo> results = SongRepository.searchSongs(query);
                displaySongs(results, false);
            }
        }).start();
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    /**
     * SearchView 搜索事件监听
     *
     * @param query 查询的内容
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Nothing is done on submit, since results already follow each text change.
        return false;
    }

    private class SongListAdapter extends BaseQuickAdapter<SongInfo, BaseViewHolder> {

        public SongListAdapter(@Nullable int layoutResId, List<SongInfo> data) {
            super(layoutResId, data);
            // Item animations are turned off, matching the null item animator set on the
            // RecyclerView.
            setAnimationEnable(false);
        }

        @Override
        protected void convert(BaseViewHolder helper, SongInfo item) {
            // 歌曲标题
            helper.setText(2131296799, item.getTitle());
            helper.setText(R.id.subtitle, item.getArtist());
            ImageView select = helper.findView(R.id.select);
            select.setVisibility(View.VISIBLE);
            select.setSelected(item.isChecked());
            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tick view's state, not the item's flag, decides the direction. With 5
                    // songs, ticking the fifth brings the set to 5 and selects the header icon;
                    // unticking one brings it to 4 and clears the icon.
                    resultExtras.putBoolean("multi", true);
                    ImageView select = v.findViewById(R.id.select);
                    boolean selected = select.isSelected();
                    item.setChecked(!selected);
                    select.setSelected(!selected);
                    if (!selected) {
                        selectedSongs.add(item);
                        if (selectedSongs.size() == songs.size()) {
                            rightIcon.setSelected(true);
                        }
                    } else {
                        selectedSongs.remove(item);
                        if (selectedSongs.size() != songs.size()) {
                            rightIcon.setSelected(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * 展示数据
     *
     * @param songs
     */
    private void displaySongs(List<SongInfo> songs, Boolean hideBottomBtn) {
        // The parameter songs hides the field, so everything here works on the list passed in. The
        // adapter is created once with the first list; later calls replace its data with setList.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listAdapter == null) {
                    Log.i("MusicSheetEditActivity", "mListAdapter is null");
                    listAdapter = new SongListAdapter(R.layout.item_library_recycler_view, songs);
                }
                // An empty list shows the footer and hides the header icon and delete bar; a
                // non-empty one shows all three controls.
                if (songs.size() == 0) {
                    listAdapter.setEmptyView(footerView);
                    rightIcon.setVisibility(View.GONE);
                    deleteLayout.setVisibility(View.GONE);
                    if (hideBottomBtn) {
                        controlLayout.setVisibility(View.GONE);
                    }
                } else {
                    setControlsVisible(false);
                }
                listAdapter.setList(songs);
                recyclerView.setAdapter(listAdapter);
                // Every display, including each search result, empties the set and unselects the
                // header icon.
                clearSelection();
            }
        });
    }

    /**
     * hide 为 true 时隐藏 controlLayout、删除栏和右上角按钮，否则显示
     */
    private void setControlsVisible(boolean hide) {
        // Both calls in this activity pass false.
        if (hide) {
            controlLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);
        } else {
            controlLayout.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.VISIBLE);
        }
    }
}
