/*
 * Lists the device's songs so the user can either tick several and store them in SongRepository
 * with volume 1, or, when the from_activity extra is "2", pick one song and return its path,
 * title, artist and duration to the caller. initData clears the local search table and scans songs
 * on a worker thread. Unless a single song is being picked, it drops songs already returned by
 * SongRepository.getVolumeOneSongs, then posts the list through a LiveData holder. The observer
 * copies the list into the local table on an io thread before showing it, and onQueryTextChange
 * searches that table and swaps the matches into the shared songInfoList. finishWithResult,
 * returnChosenSong and onBackPressed all set result code 3 with resultExtras, and onDestroy clears
 * the local table again.
 */
package com.talriza.wifiplay.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.LayoutDirection;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.OsAlertDialog;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.customview.recyclerview.CustomLinearLayoutManager;
import com.talriza.wifiplay.manager.MediaManager;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.room.SongRepository;
import com.talriza.wifiplay.room.LocalSongInfo;
import com.talriza.wifiplay.utils.CollectionUtils;
import com.talriza.wifiplay.utils.SongInfoUtils;
import com.talriza.wifiplay.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Relies on VolumeActivity for setupStatusBar, getColorValue and onConfigurationUpdated, and
 * handles both the header click and the search box's text changes itself.
 */
public class MusicAddActivity extends VolumeActivity
        implements View.OnClickListener, SearchView.OnQueryTextListener {

    TextView titleText;
    TextView subtitleText;
    TextView hintText;
    ImageView selectAllIcon;
    ImageView backIcon;
    SearchView searchView;
    RecyclerView songList;
    MediaManager songManager;
    SongListHolder songListHolder;
    /**
     * Created lazily by whichever arrives first, the observer's refresh or a search result, and
     * reused afterwards through setList.
     */
    SongAdapter songAdapter = null;
    /**
     * A copy-on-write set lets the worker thread in addSelectedSongs iterate a snapshot while
     * clicks on the main thread keep adding or removing songs.
     */
    Set<SongInfo> selectedSongs = new CopyOnWriteArraySet<>();
    /**
     * Non-null default, so the equals("2") check in onConfigurationUpdated has a string to call on
     * when the extra is absent.
     */
    String fromActivity = "";
    /**
     * Built once on first use; later calls only replace its message with the current chosenTitle.
     */
    private OsAlertDialog confirmDialog;
    /**
     * Path of the single picked song; it stays null until a row is picked, and addSelectedSongs
     * uses that to decide between the confirm dialog and a plain finish.
     */
    private String chosenPath;
    private String chosenTitle;
    private String chosenArtist;
    /**
     * -1 until refreshChosenSong copies the picked song's duration.
     */
    private long chosenDuration = -1;
    private int chosenIndex = -1;
    /**
     * Set in initData before the worker thread starts, then read by the filtering step, the
     * adapter's convert and the empty-state handling.
     */
    private boolean isFromClient;
    /**
     * The list the adapter, select-all and the tick count compare against; the scan thread either
     * replaces it or fills it, and each search empties and refills it.
     */
    List<SongInfo> songInfoList = new ArrayList<>();
    RelativeLayout addLayout;
    LinearLayout emptyLayout;
    RelativeLayout contentLayout;
    /**
     * Collects the "add", "choose", "search" and "confirm" flags, which are attached to whatever
     * result the screen finishes with.
     */
    private Bundle resultExtras = new Bundle();

    /**
     * Returns only the collected flags, with no chosen song, under result code 3.
     */
    private void finishWithResult(){
        Intent resultIntent = new Intent();
        resultIntent.putExtras(resultExtras);
        setResult(3, resultIntent);
        finish();
    }

    /**
     * Unticks select-all and reports every row as removed, reading the count before the two lists
     * are emptied.
     */
    private void resetSelection() {
        selectAllIcon.setSelected(false);
        if (songAdapter != null) {
            int itemCount = songAdapter.getItemCount();
            songAdapter.notifyItemRangeRemoved(0,itemCount);
        }
        if (selectedSongs != null && selectedSongs.size() > 0) {
            selectedSongs.clear();
        }
        if (songInfoList != null && songInfoList.size() > 0) {
            songInfoList.clear();
        }
    }

    private void clearSongTable() {
        SongRepository.clearLocalSongsAsync();
    }

    /**
     * Metadata is loaded first so a missing title or artist is filled in before it is put into the
     * intent; a file "/music/a.mp3" with no title tag returns title "a".
     */
    private void returnChosenSong() {
        loadSongMetadata(chosenPath);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("nameClientChooseSongPath", chosenPath);
        resultIntent.putExtra("nameClientChooseSongTitle", chosenTitle);
        resultIntent.putExtra("nameClientChooseSongArtist", chosenArtist);
        resultIntent.putExtra("nameClientChooseSongDuration", chosenDuration);
        resultIntent.putExtras(resultExtras);
        setResult(3, resultIntent);
        finish();
    }

    private void initViews() {
        //The contentLayout holds the song list. The emptyLayout is shown when there are no songs.
        contentLayout = findViewById(R.id.rl_music_add);
        emptyLayout = findViewById(R.id.ll_empty);
        hintText = findViewById(R.id.tv_hint);
        hintText.setText(getResources().getString(R.string.album1_subtitle));
        //Search bar
        searchView = findViewById(R.id.searchView);
        // The search plate's default background is made transparent so only the layout's own
        // background shows behind the query text.
        View searchContainer = searchView.findViewById(R.id.search_plate);
        if (searchContainer != null) {
            searchContainer.setBackgroundColor(Color.TRANSPARENT);
        }
        searchView.setOnQueryTextListener(this);
        // Song list
        songList = findViewById(R.id.rv_songs);
        //Top toolbar content
        View backLayout = findViewById(R.id.back_select_all_layout);
        titleText = findViewById(R.id.title);
        selectAllIcon = findViewById(R.id.right_icon);
        selectAllIcon.setSelected(false);
        addLayout = findViewById(R.id.rl_add);
        backIcon = findViewById(R.id.back_icon);
        subtitleText = findViewById(R.id.subtitle_text);
        subtitleText.setText(getResources().getString(R.string.choose_music_step_1));
        titleText.setText(getResources().getString(R.string.btn_music_add));

        backLayout.setOnClickListener(this);
        // The query text colour is set directly on the SearchView's inner text field.
        TextView tv_search = searchView.findViewById(R.id.search_src_text);
        int tvSearchColor = getColorValue(R.color.black);
        tv_search.setTextColor(tvSearchColor);
    }

    /**
     * Clearing the table first keeps rows from an earlier visit out of this screen's searches.
     */
    private void initData() {
        clearSongTable();
        songManager = MediaManager.getInstance();
        CustomLinearLayoutManager prLayoutManager = new CustomLinearLayoutManager(
                MusicAddActivity.this,
                RecyclerView.VERTICAL,
                false);
        songList.setLayoutManager(prLayoutManager);

        // Without the extra, fromActivity stays at its default and the screen stays in
        // multi-select mode.
        if (getIntent() != null && getIntent().hasExtra("from_activity")) {
            fromActivity = getIntent().getStringExtra("from_activity");
            if (fromActivity.equals("2")){
                //When opened from the client, a single song is chosen instead of several being added.
                isFromClient = true;
                titleText.setText(getString(R.string.choose_title_client));
                selectAllIcon.setVisibility(View.GONE);
                subtitleText.setText(getResources().getString(R.string.add_clock_step_1));
                backIcon.setImageDrawable(getDrawable(R.mipmap.back_icon));
            }
        }

        // Runs on the main thread each time the holder's value changes, which here is once, after
        // the scan thread posts.
        Observer<List<SongInfo>> songsObserver = new Observer<List<SongInfo>>() {
            @Override
            public void onChanged(List<SongInfo> songInfos) {
                Log.d("MusicAddActivity", "onChanged songInfoList size: " + songInfos.size());
                // An empty scan leaves the local table empty too, so later searches also return
                // nothing.
                if (songInfos.size() == 0) {
                    setEmptyState(true);
                    emptyLayout.setVisibility(View.VISIBLE);
                    return;
                }

                setEmptyState(false);
                emptyLayout.setVisibility(View.GONE);
                // The add button only gets its listener once there is at least one song to add.
                addLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addSelectedSongs();
                    }
                });

                // Only title, path, artist and volume are copied into the local table. A search
                // in onQueryTextChange finds the full songs again by path.
                List<LocalSongInfo> songs = new ArrayList<>();
                LocalSongInfo songInfo;

                for (SongInfo song : songInfos) {
                    songInfo = new LocalSongInfo();
                    songInfo.setTitle(song.getTitle());
                    songInfo.setData(song.getData());
                    songInfo.setArtist(song.getArtist());
                    songInfo.setVolume(song.getVolume());
                    songs.add(songInfo);
                }

                // Single.just(1) only carries the insert onto an io thread; the emitted object is
                // ignored, and the UI is refreshed only after the insert has finished.
                Single.just(1).map(new Function<Integer, Object>() {
                    @Override
                    public Object apply(Integer integer) throws Exception {
                        Log.d("DatabaseAccessTag","MusicAdd. Single map apply. insertLocalListSongSync. " + ".threadName:"+Thread.currentThread().getName());

                        SongRepository.insertLocalSongs(songs);
                        return new Object();
                    }
                }).subscribeOn(Schedulers.io()).doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable rxDisposable) throws Exception {
                        Log.d("DatabaseAccessTag","MusicAdd. Single doOnSubscribe accept"+" .threadName:"+Thread.currentThread().getName());
                    }
                })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(Object object) {
                        Log.d("DatabaseAccessTag","MusicAdd. Single subscribe onSuccess. refreshUi"+" .threadName:"+Thread.currentThread().getName());

                        // If a query was typed while the insert ran, the search is rerun against
                        // the now-filled table instead of showing the full list.
                        if(StringUtils.isNotEmpty(searchView.getQuery().toString())){
                            onQueryTextChange(searchView.getQuery().toString());
                        }else {
                            try {
                                // The first refresh builds the adapter around songInfos, which is
                                // the same list object as songInfoList, so later changes to one
                                // show in the other.
                                if (songAdapter == null) {
                                    songAdapter = new SongAdapter(R.layout.rv_item_song, songInfos);
                                } else {
                                    songAdapter.setList(songInfos);
                                }
                                songList.setAdapter(songAdapter);
                                songAdapter.notifyItemChanged(0,songInfos.size());
                            }catch (Exception e){
                                Log.d("MusicAddActivity","initData->onSuccess->err. rv opt err:"+e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("DatabaseAccessTag","MusicAdd. Single subscribe onError. "+".threadName:"+Thread.currentThread().getName());
                    }
                });
            }
        };
        songListHolder = new SongListHolder();
        songListHolder.getSongs().observe(this, songsObserver);
        // Scanning and comparing with the repository happen off the main thread; the results reach
        // the UI through postValue and runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<SongInfo> allSongInfos = songManager.getSortedSongInfos(MusicAddActivity.this);
                List<SongInfo> volumeOneSongs = SongRepository.getVolumeOneSongs();
                // No filtering is done when picking one song, or when either list is empty, so
                // every scanned song is shown.
                if (isFromClient || CollectionUtils.isEmpty(volumeOneSongs) || CollectionUtils.isEmpty(allSongInfos)){
                    songInfoList = allSongInfos;
                }else {
                    // A scanned song is dropped if it equals a stored volume-1 song, or if
                    // SongInfoUtils.isSameSong matches it to one; any other song is appended to
                    // songInfoList.
                    for (SongInfo song: allSongInfos) {
                        if (!volumeOneSongs.contains(song)) {
                            if (!isSongExist(volumeOneSongs,song))
                                songInfoList.add(song);
                        }
                    }
                }
                // postValue hands the list to the observer on the main thread.
                songListHolder.getSongs().postValue(songInfoList);

                // Select-all is wired up only after the scan, so it always acts on a filled
                // songInfoList.
                MusicAddActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectAllIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Ticking marks every song in songInfoList checked and adds them
                                // all to selectedSongs; unticking reverses both. During a search
                                // this covers only the rows currently listed.
                                v.setSelected(!v.isSelected());
                                if (v.isSelected()) {
                                    for (int i = 0; i < songInfoList.size(); i++) {
                                        songInfoList.get(i).setChecked(true);
                                    }
                                    selectedSongs.addAll(songInfoList);
                                } else {
                                    for (int i = 0; i < songInfoList.size(); i++) {
                                        songInfoList.get(i).setChecked(false);
                                    }
                                    selectedSongs.removeAll(songInfoList);
                                }
                                if (songAdapter != null) {
                                    songAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }


    /**
     * The builder runs only the first time; the message is set on each call so it always names the
     * current chosenTitle.
     */
    private void showConfirmDialog() {
        if (confirmDialog == null) {
            OsAlertDialog.Builder builder =
                    new OsAlertDialog.Builder(this);
            builder.setMessage(R.string.choose_song_confirm);
            // The negative button carries the confirm label; it records "confirm" and returns the
            // chosen song. The positive button carries the cancel label and runs no code of its
            // own.
            builder.setNegativeButton(R.string.dialog_confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            resultExtras.putBoolean("confirm", true);
                            returnChosenSong();
                        }
                    });
            builder.setPositiveButton(R.string.dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            confirmDialog = builder.create();
        }

        // In right-to-left layouts the message ends with the right-to-left question mark instead
        // of "?".
        if(getResources().getConfiguration().getLayoutDirection()
                == LayoutDirection.RTL){
            confirmDialog.setMessage(getString(R.string.confirm_choose_song) + " " + chosenTitle+"؟");
        }else {
            confirmDialog.setMessage(getString(R.string.confirm_choose_song) + " " + chosenTitle+"?");
        }
        confirmDialog.show();
    }

    /**
     * Records "add" before branching, so the flag is returned whether songs were added, a single
     * song was confirmed, or nothing was chosen.
     */
    public void addSelectedSongs(){
        resultExtras.putBoolean("add", true);
        if (isFromClient){
            if (chosenPath != null) {
                showConfirmDialog();
            }else {
                finishWithResult();
            }
        }else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (SongInfo songInfo : selectedSongs) {
                        // Each selected song is stored with volume 1, but only when no song with
                        // the same path is already in the repository, so a repeat add doesn't
                        // duplicate a path.
                        songInfo.setVolume(1);
                        if (null == SongRepository.findSongByPath(songInfo.getData())) {
                            SongRepository.insertSongAsync(songInfo);
                        }
                    }

                    // finishWithResult touches the activity, so it is posted back to the main
                    // thread once the loop has run.
                    MusicAddActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishWithResult();
                        }
                    });
                }
            }).start();
        }
    }


    /**
     * The result is set before super.onBackPressed so the flags go back even when the screen is
     * left with the back key.
     */
    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        resultIntent.putExtras(resultExtras);
        setResult(3, resultIntent);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the header's back/select-all layout is registered with this listener.
        switch (v.getId()) {
            case R.id.back_select_all_layout:
                finishWithResult();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_add);
        setupStatusBar(getResources().getColor(R.color.background),
                getResources().getColor(R.color.bg_color));
        // initViews must run before initData, which sets text on views and attaches the list's
        // layout manager.
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Before destroying, make sure we clear the local song table.
        clearSongTable();
    }

    /**
     * Binds each song row in one of two modes: a radio button for picking a single song, or a
     * check image for multi-select.
     */
    private class SongAdapter extends BaseQuickAdapter<SongInfo, BaseViewHolder> {

        public SongAdapter(@Nullable int layoutResId, List<SongInfo> data) {
            super(layoutResId, data);
        }

        /**
         * chosenIndex comes from indexOf on the adapter's data, so it depends on SongInfo.equals
         * and is -1 if nothing matches.
         */
        private void refreshChosenSong (SongInfo songInfo) {
            chosenIndex = getData().indexOf(songInfo);
            chosenPath = songInfo.getData();
            chosenTitle = songInfo.getTitle();
            chosenArtist = songInfo.getArtist();
            chosenDuration = songInfo.getDuration();
            Log.d("SongDuplicateTag", "refreshChooseSongFields. " +
                    "clientChooseSongPath:" + chosenPath +
                    " ; clientChooseSongDuration:" + chosenDuration);
        }

        /**
         * "choose" is recorded even when the same song is tapped again; that tap then returns
         * before anything is redrawn.
         */
        private void onSongRadioClick(RadioButton radioBtn, SongInfo songInfo) {
            resultExtras.putBoolean("choose", true);
            if (StringUtils.isEqual(chosenPath,
                    songInfo.getData()))
                return;

            // When another song was already picked, its row is looked up with a SongInfo carrying
            // only the old path and redrawn so its radio clears. The fields are then switched to
            // the new song and its row is redrawn. Example: picked row 2, tap row 5, so rows 2 and
            // 5 are redrawn.
            if (StringUtils.isNotEmpty(chosenPath)) {
                SongInfo tempSongInfo = new SongInfo();
                tempSongInfo.setData(chosenPath);
                chosenIndex = getData().indexOf(tempSongInfo);
                Log.d("MusicAddActivity", "changeClientChooseSong. index:" + chosenIndex);
                notifyItemChanged(chosenIndex);
                refreshChosenSong(songInfo);
                Log.d("MusicAddActivity", "changeClientChooseSong. index:" + chosenIndex);
                notifyItemChanged(chosenIndex);
            }else {
                refreshChosenSong(songInfo);
                Log.d("MusicAddActivity", "changeClientChooseSong. index:" + chosenIndex);
                notifyItemChanged(chosenIndex);
            }
        }

        @Override
        protected void convert(BaseViewHolder helper, SongInfo songInfo) {
            // A null item is left unbound.
            if (songInfo == null) return;
            helper.setText(R.id.tv_title, songInfo.getTitle());
            helper.setText(R.id.tv_artist, songInfo.getArtist());

            if (isFromClient) {
                AppCompatRadioButton radioBtn = helper.findView(R.id.radio_btn);
                radioBtn.setVisibility(View.VISIBLE);
                // The checked state comes from chosenPath, so a redrawn row shows the current pick
                // whatever its radio showed before.
                boolean isChecked = songInfo.getData().equals(
                        chosenPath);
                radioBtn.setChecked(isChecked);
                radioBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSongRadioClick(radioBtn, songInfo);
                    }
                });

                // Tapping anywhere on the row checks its radio and then follows the same path as
                // tapping the radio itself.
                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!radioBtn.isChecked()) {
                            radioBtn.setChecked(true);
                        }
                        onSongRadioClick(radioBtn, songInfo);
                    }
                });

            } else {
                ImageView imgCheck = helper.findView(R.id.img_check);
                imgCheck.setVisibility(View.VISIBLE);
                // The check image mirrors the song's checked flag, which select-all and search
                // results also set.
                imgCheck.setSelected(songInfo.isChecked());

                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView check = v.findViewById(R.id.img_check);
                        boolean isSelected = check.isSelected();
                        songInfo.setChecked(!isSelected);
                        check.setSelected(!isSelected);
                        // Select-all lights up when the selection count reaches the list size; for
                        // example, ticking the third of 3 rows makes both counts 3. Unticking any
                        // row clears it again.
                        if (!isSelected) {
                            selectedSongs.add(songInfo);
                            if (selectedSongs.size() == songInfoList.size()) {
                                selectAllIcon.setSelected(true);
                            }
                        } else {
                            selectedSongs.remove(songInfo);
                            if (selectedSongs.size() != songInfoList.size()) {
                                selectAllIcon.setSelected(false);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Returning the position makes every row its own view type, so RecyclerView never reuses a
         * holder bound at one position for another.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to SearchView's default handling, since the search
        // already runs on every text change.
        return false;
    }

    /**
     * Creates its LiveData lazily on first access, so the observer and the scan thread's postValue
     * share the same instance.
     */
    private class SongListHolder {
        private MutableLiveData<List<SongInfo>> songs;

        public MutableLiveData<List<SongInfo>> getSongs() {
            if (songs == null) {
                songs = new MutableLiveData<>();
            }

            return songs;
        }
    }

    /**
     * Select-all is shown again only in multi-select mode, because picking one song never uses it.
     */
    private void setEmptyState(boolean isEmpty){
        if (isEmpty){
            contentLayout.setVisibility(View.GONE);
            addLayout.setVisibility(View.GONE);
            selectAllIcon.setVisibility(View.GONE);
        }else {
            contentLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.VISIBLE);
            if(!isFromClient){
                selectAllIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns false for an empty list or a null song; otherwise it returns true at the first
     * stored song that SongInfoUtils.isSameSong matches.
     */
    private boolean isSongExist(@Nullable List<SongInfo> songList, @Nullable SongInfo newSong) {
        if(!CollectionUtils.isEmpty(songList) && newSong != null) {
            for (SongInfo song : songList) {
                if (SongInfoUtils.getInstance().isSameSong(song, newSong)) {
                    Log.d("SongDuplicateTag", "songExistViaSizeDuration. song exist.\n" +
                            song.toString() + "\n" +
                            newSong.toString());
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // This clears the selection and songInfoList before searching. The results replace the
        // contents of songInfoList on the main thread, and results for a query no longer shown are
        // dropped.
        resetSelection();
        // The query rides into an io-thread map, and the resulting list comes back on the main
        // thread.
        Single.just(newText).map(new Function<String, List<SongInfo>>() {
            @Override
            public List<SongInfo> apply(String songName) throws Exception {
                Log.d("MusicAddActivity", "onQueryTextChange SongInfo list size is: " + songInfoList.size());
                // Records that a search ran, so the flag goes back with the result.
                resultExtras.putBoolean("search", true);
                // Searches only the rows copied into the local table by the observer in initData.
                List<LocalSongInfo> localSongs = SongRepository.searchLocalSongs(songName);
                List<SongInfo> results = new ArrayList<>();

                for (LocalSongInfo localSong: localSongs) {
                    // The scanned song carries every field, duration included; one no longer in
                    // the scan is rebuilt from the row. Results start unchecked, as the selection
                    // was just reset.
                    SongInfo song = songManager.findSongInfo(MusicAddActivity.this, new Song(localSong.getData()));
                    if (song == null) {
                        song = new SongInfo();
                        song.setVolume(localSong.getVolume());
                        song.setArtist(localSong.getArtist());
                        song.setTitle(localSong.getTitle());
                        song.setData(localSong.getData());
                    }
                    song.setChecked(false);
                    results.add(song);
                }
                // The results are copied into the shared songInfoList on the main thread, so
                // select-all and the count check in convert act on the search results, not the
                // full list.
                return results;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<List<SongInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(List<SongInfo> list) {
                // A result for an older query is dropped; typing "ab" then "abc" means a late "ab"
                // result sees "abc" in the box and returns.
                if (!newText.equals(searchView.getQuery().toString())) {
                    return;
                }
                songInfoList.clear();
                songInfoList.addAll(list);
                // The adapter is given songInfoList itself, so select-all and the tick count in
                // convert see exactly the listed rows.
                list = songInfoList;
                try {
                    if (songAdapter == null) {
                        songAdapter = new SongAdapter(R.layout.rv_item_song, list);
                    }

                    if (songAdapter != null) {
                        songAdapter.setList(list);
                        // No matches shows the empty layout and hides select-all and the add
                        // button, but contentLayout stays visible, unlike in setEmptyState.
                        if(list != null && list.size() == 0){
                            emptyLayout.setVisibility(View.VISIBLE);
                            selectAllIcon.setVisibility(View.GONE);
                            addLayout.setVisibility(View.GONE);
                        }else {
                            emptyLayout.setVisibility(View.GONE);
                            if(!isFromClient){
                                selectAllIcon.setVisibility(View.VISIBLE);
                            }
                            addLayout.setVisibility(View.VISIBLE);
                        }
                        MusicAddActivity.this.songList.setAdapter(songAdapter);
                    }
                }catch (Exception e){
                    Log.d("MusicAddActivity","onQueryTextChange->onSuccess->err. rv opt err:"+e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        });
        // Returning false lets SearchView go on with its default handling of the change.
        return false;
    }

    // Fills in a missing title or artist of the chosen song from the file's metadata.
    private void loadSongMetadata(String path) {
        // The file is read only when the title or the artist is still empty.
        if(StringUtils.isEmpty(chosenTitle) || StringUtils.isEmpty(chosenArtist)) {
            try {
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                metadataRetriever.setDataSource(path);
                String chosenTitleTest;
                String chosenArtistTest;
                chosenTitleTest = metadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                chosenArtistTest = metadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

                if (StringUtils.isEmpty(chosenTitle)){
                    if(StringUtils.isNotEmpty(chosenTitleTest)){
                        chosenTitle = chosenTitleTest;
                    }else {
                        // The fallback title is the file name between the last slash and the last
                        // dot, so "/music/song.mp3" gives "song". Without a dot, substring throws,
                        // the catch below prints the stack trace, and the fields keep their empty
                        // values.
                        chosenTitle = path.substring(path.lastIndexOf("/")+1,
                                path.lastIndexOf("."));
                    }
                }

                if (StringUtils.isEmpty(chosenArtist)){
                    if(StringUtils.isNotEmpty(chosenArtistTest)){
                        chosenArtist = chosenArtistTest;
                    }else {
                        // An artist that is missing from both the song and the file becomes the
                        // literal "<unknown>".
                        chosenArtist = "<unknown>";
                    }
                }
                metadataRetriever.release();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationUpdated(@NonNull Configuration configuration){
        super.onConfigurationUpdated(configuration);
        subtitleText.setTextSize(
                TypedValue.COMPLEX_UNIT_SP, 10.0F);
        hintText.setTextSize(
                TypedValue.COMPLEX_UNIT_SP, 14.0F);
        if (fromActivity.equals("2")){
            titleText.setText(getString(R.string.choose_title_client));
            subtitleText.setText(getResources().getString(R.string.add_clock_step_1));
        }else {
            titleText.setText(getResources().getString(R.string.btn_music_add));
            subtitleText.setText(getResources().getString(R.string.choose_music_step_1));
        }
        hintText.setText(getResources().getString(R.string.album1_subtitle));
    }
}
