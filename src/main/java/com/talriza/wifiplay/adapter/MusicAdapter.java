/*
 * Shows a song list in a RecyclerView. Each row marks the song now playing and the song picked to
 * play next, and offers a menu to select, share or delete the song. The same rows also track
 * incoming file transfers. updateReceiveProgress inserts a received song at its sorted place or
 * refreshes its percentage. onMusicReceiveComplete clears the percentage and makes that song the
 * next one. Rows read the shared state (songs, playingPath, selectedNextPath and the
 * receiveProgress map, keyed by file path), so every change to it is followed by a notify call.
 */
package com.talriza.wifiplay.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.OsAlertDialog;
import com.PartyStatistics;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.manager.MediaManager;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.room.SongRepository;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.PreferenceHelper;
import com.talriza.wifiplay.utils.ScreenUtils;
import com.talriza.wifiplay.utils.SongInfoUtils;
import com.talriza.wifiplay.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String TAG = "MusicAdapter";

    private OnSongSelectedListener songSelectedListener = null;
    public List<SongInfo> songs;
    /**
     * Path of the playing song; bind compares it with each row's path ignoring case, while
     * findPlayingIndex compares exactly.
     */
    public String playingPath = null;
    /**
     * Path of the song chosen to play next; set by selectSong or by a finished transfer, and shown
     * as the selected icon.
     */
    public String selectedNextPath;
    private Context context;
    private Activity activity;
    private OnItemClickListener itemClickListener;

    public OnShareListener shareListener;
    public OnDeleteListener deleteListener;

    /**
     * Row whose menu was opened last, kept so refreshSongMenu can rebuild the same menu.
     */
    private int selectedPosition;

    public class HomeRecyclerViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, artistView, progressText;
        public ImageView selectedIcon, playingIndicator;
        public LinearLayout moreButton;
        public LinearLayout infoContainer;

        public HomeRecyclerViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.text_title);
            this.artistView = (TextView) itemView.findViewById(R.id.text_artist);
            this.selectedIcon = (ImageView) itemView.findViewById(R.id.selected_indicator);
            this.playingIndicator = itemView.findViewById(R.id.img_playing);
            this.moreButton = (LinearLayout) itemView.findViewById(R.id.linear_more);
            this.infoContainer = itemView.findViewById(R.id.linear_info_container);
            this.progressText = itemView.findViewById(R.id.text_progress);
        }


        /**
         * Switches the row between the title/artist block and a percentage while the song's path
         * is in receiveProgress. It then sets the next-song icon and the playing highlight. Each
         * branch sets both visibility states, because recycled holders keep whatever state the
         * previous row left.
         */
        public void bind(int position) {
            SongInfo songInfo = songs.get(position);
            if (songInfo instanceof SongInfo) {
                if (receiveProgress.containsKey(songInfo.getData())) {
                    Log.d("MusicAdapterUpdateTag", "setData showReceiveProgress. progress:" + receiveProgress.get(songInfo.getData()));
                    infoContainer.setVisibility(View.GONE);
                    progressText.setVisibility(View.VISIBLE);
                    Log.d("FileReceiveProgressTag", "server receive progress:" + receiveProgress.get(songInfo.getData()));
                    progressText.setText(receiveProgress.get(songInfo.getData()) + "%");
                } else {
                    infoContainer.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.GONE);
                }

                this.titleView.setText(((SongInfo) songInfo).getTitle());
                this.artistView.setText(((SongInfo) songInfo).getArtist());
                LogUtils.logDebug(TAG, "PlayServiceTag setData mSlectedNextPath:" + selectedNextPath
                        + ";data:" + songInfo.getData());
                if (selectedNextPath != null && selectedNextPath.equals(songInfo.getData())) {
                    this.selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    this.selectedIcon.setVisibility(View.GONE);
                }


                // Needs a non-null path on every song, since the call is made on the song's data
                // rather than on playingPath.
                if (songInfo.getData().equalsIgnoreCase(playingPath)) {
                    this.playingIndicator.setVisibility(View.VISIBLE);
                    this.titleView.setTextColor(MusicAdapter.this.context.getResources().getColor(R.color.color_query_fragment_item_title_selected));
                } else {
                    this.playingIndicator.setVisibility(View.GONE);
                    this.titleView.setTextColor(MusicAdapter.this.context.getResources().getColor(R.color.color_gray_for_title));
                }
            }
        }


    }

    private OnReceiveInsertListener receiveInsertListener;

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private View headerView;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * The context is cast to Activity, so it must be one. Its layout must already contain the
     * views that computeItemHeight measures.
     */
    public MusicAdapter(Context context, List<SongInfo> songs) {
        this.context = context;
        this.activity = (Activity) context;
        this.songs = songs;
        new PreferenceHelper(context);
        computeItemHeight();
    }

    @Override
    public int getItemCount() {
        return songs == null ? 0 : songs.size();
    }

    /**
     * Type 0 is the header and type 1 a song row; with no header view, every position is a song
     * row.
     */
    @Override
    public int getItemViewType(int position) {
        if (headerView == null) {
            return 1;
        }
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Any exception while binding is logged and swallowed, so one bad row does not crash the
        // list.
        try {
            if (this.getItemViewType(position) == 0) {
                return;
            }
            final int realPosition = getHolderPosition(holder);

            if (holder instanceof MusicAdapter.HomeRecyclerViewHolder) {
                MusicAdapter.HomeRecyclerViewHolder viewHolder = (MusicAdapter.HomeRecyclerViewHolder) holder;
                viewHolder.bind(realPosition);

                // Both click listeners are attached only when an item click listener is set, so
                // the more button also does nothing without one.
                if (itemClickListener == null) {
                    return;
                }
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read from the holder at click time rather than captured,
                        // so a row shifted by a later insert still reports its current place.
                        itemClickListener.onItemClick(getHolderPosition(viewHolder));
                    }
                });

                viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isFastClick()) {
                            LogUtils.logDebug(TAG, "isFastClick return onClick");
                            return;
                        }

                        int clickedPosition = getHolderPosition(viewHolder);
                        // selectedPosition is stored after the dialog is built; refreshSongMenu
                        // relies on it to reopen the same row.
                        showSongMenu(clickedPosition);
                        selectedPosition = clickedPosition;
                    }
                });
            }
        } catch (Exception ex) {
            LogUtils.logError(TAG, "onBindViewHolder err:" + ex.getMessage());
            ex.printStackTrace();
        }

    }

    private long lastClickTime;

    /**
     * Accepts a click only if more than 500 ms passed since the last accepted click, and only
     * accepted clicks reset the timer. Example: clicks at 1000, 1300 and 1600 ms are accepted,
     * ignored and accepted (600 ms after 1000).
     */
    private boolean isFastClick() {
        long currentTime = System.currentTimeMillis();
        long timeInterval = currentTime - lastClickTime;
        if (timeInterval <= 500) {
            return true;
        }
        lastClickTime = System.currentTimeMillis();
        return false;


    }

    /**
     * Row height in pixels from computeItemHeight; only values above zero are applied to new rows.
     */
    private int itemHeight = -1;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (headerView != null && viewType == 0) {
            return new MusicAdapter.HeaderViewHolder(headerView);
        }

        View itemView = LayoutInflater.from(context).inflate(R.layout.list_music_home_item, parent, false);
        // When itemHeight is not positive, the layout's own height is kept.
        if (itemHeight > 0) {
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.height = itemHeight;
            LogUtils.logDebug("TestAllHeight", "onCreateViewHolder setLayoutParams itemHeight:" + itemHeight);
            itemView.setLayoutParams(params);
        }
        return new HomeRecyclerViewHolder(itemView);
    }

    /**
     * Spreads the space between the title's top plus 91 dp and the bottom of button_select_screen
     * over whole rows. That space is rounded up to a whole count of title_height rows, so the rows
     * fill it with no partial row. The views must be laid out already, or their positions and
     * heights read as zero.
     */
    private void computeItemHeight() {
        int screenHeight = ScreenUtils.getScreenHeight(context);
        int height2 = ((Activity) context).findViewById(R.id.card_menu).getHeight();
        int height_chooser_layout = ((Activity) context).findViewById(R.id.chooser_layout).getHeight();

        int[] main_title_location = new int[2];
        View main_title = ((Activity) context).findViewById(R.id.title);
        main_title.getLocationOnScreen(main_title_location);

        int[] selectScreen = new int[2];
        View button_select_screen = ((Activity) context).findViewById(R.id.button_select_screen);
        button_select_screen.getLocationOnScreen(selectScreen);


        int main_title_end_y = main_title_location[1] + ScreenUtils.dpToPx(context, 91);
        int content_height = selectScreen[1] + ((Activity) context).findViewById(R.id.button_select_screen).getHeight() - main_title_end_y;
        int title_height = context.getResources().getDimensionPixelSize(R.dimen.title_height);
        // Example: content 1000 px and title_height 120 px leave remainder 40, so count is 9 and
        // itemHeight is 111. An exact multiple keeps title_height. A content height of minus
        // title_height or lower gives a count of zero or less, and then title_height is used too.
        if (content_height % title_height != 0) {
            int count = (content_height / title_height) + 1;
            if (count <= 0) {
                itemHeight = title_height;
            } else {
                itemHeight = content_height / count;
            }

        } else {
            itemHeight = title_height;
        }
    }

    /**
     * Rebinds every row after the layout direction changed.
     */
    public void refreshLayoutDirection() {
        notifyDataSetChanged();
    }

    /**
     * A full rebind is needed because both the old and the new playing row change.
     */
    public void setPlayingPosition(int position) {
        this.playingPath = songs.get(position).getData();
        this.notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    private OsAlertDialog songDialog = null;

    /**
     * Builds a fresh dialog for the given row each time, first dismissing any open one so only one
     * menu is on screen. The row position is captured in the button handlers. Delete passes no
     * position, so its listener must find the song some other way.
     */
    private void showSongMenu(final int position) {
        if (context == null) {
            return;
        }
        if (songDialog != null && songDialog.isShowing()) {
            songDialog.dismiss();
            songDialog = null;
        }

        if (songs == null || songs.size() == 0) {
            return;
        }
        OsAlertDialog.Builder builder = new OsAlertDialog.Builder(context);
        builder.setMessage(songs.get(position).getTitle());
        builder.setTitle3(songs.get(position).getArtist());
        builder.setCanceledOnTouchOutside(true);
        // Volume keys are forwarded to the activity, so volume still works while the menu has
        // focus; other keys get default dialog handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                        keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                    activity.onKeyDown(keyCode, event);
                    return true;
                } else {
                    return false;
                }
            }
        });
        songDialog = builder.create();

        View convertView = View.inflate(context, R.layout.item_song_long_click, null);
        LinearLayout linSelect = convertView.findViewById(R.id.lin_select);
        LinearLayout shareButton = convertView.findViewById(R.id.linear_share);
        LinearLayout deleteButton = convertView.findViewById(R.id.linear_delete);
        songDialog.setView(convertView);
        linSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSong(position);
                songDialog.dismiss();
            }
        });
        // The dialog is dismissed before the share callback runs, so the callback may open its own
        // UI.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                songDialog.dismiss();
                if (shareListener != null) {
                    shareListener.onShare(position);
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                songDialog.dismiss();
                if (deleteListener != null) {
                    deleteListener.onDelete();
                }
            }
        });

        songDialog.show();

    }

    public int getHolderPosition(RecyclerView.ViewHolder holder) {
        return holder.getLayoutPosition();
    }

    /**
     * Rebuilds the menu only while it is visible; showSongMenu dismisses the old dialog before
     * creating the new one.
     */
    public void refreshSongMenu() {
        if (songDialog != null && songDialog.isShowing()) {
            showSongMenu(selectedPosition);
        }
    }

    /**
     * Index of the playing song in the adapter's own list, or -1.
     */
    public int findPlayingIndex() {
        return findPlayingIndex(songs);
    }

    /**
     * The same lookup in another list, such as one that is not yet copied into songs.
     */
    public int findPlayingIndex(List<SongInfo> songs) {
        // Returns -1 when no song is playing or no path matches exactly; otherwise it returns the
        // first match.
        if (TextUtils.isEmpty(playingPath)) {
            return -1;
        }
        int index = -1;
        int songNum = songs.size();
        for (int i = 0; i < songNum; i++) {
            SongInfo songInfo = songs.get(i);
            if (playingPath.equals(songInfo.getData())) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Records a statistics event and shows a toast before storing the path. The full rebind hides
     * the icon on the previously chosen row.
     */
    public void selectSong(int position) {
        PartyStatistics.getInstance().postSetNextSongEvent();
        ToastUtils.showToast(context.getString(R.string.next_song_set));
        clearSelection(position);
        selectedNextPath = songs.get(position).getData();
        if (songSelectedListener != null) {
            songSelectedListener.onSongSelected(selectedNextPath, position);
        }
        this.notifyDataSetChanged();
    }

    public interface OnSongSelectedListener {
        void onSongSelected(String songPath, int position);
    }

    public interface OnShareListener {
        void onShare(int position);
    }

    public interface OnReceiveInsertListener {
        void onInsert(int position);
    }

    public interface OnDeleteListener {
        void onDelete();
    }


    public void setOnSongSelectedListener(OnSongSelectedListener listener) {
        this.songSelectedListener = listener;
    }

    public void setOnShareListener(OnShareListener listener) {
        this.shareListener = listener;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    private void clearSelection(int exceptPosition) {
    }

    /**
     * Looks up a probe SongInfo that carries only the path, so the result depends on
     * SongInfo.equals; -1 if nothing matches.
     */
    private int indexOfPath(String path) {
        SongInfo info = new SongInfo();
        info.setData(path);
        return songs.indexOf(info);
    }

    /**
     * Path to received percent for transfers still in progress; a key's presence makes bind show
     * the percentage instead of title and artist.
     */
    private HashMap<String, Integer> receiveProgress = new HashMap<>();


    /**
     * Computes the percent with 100L so the product is done in long arithmetic. Example: 3,500,000
     * of 7,000,000 bytes gives 50. An unknown path gets a new row; a known one has its percentage
     * updated and only that row rebound.
     */
    public void updateReceiveProgress(ChooseSongInfo receiveInfo) {
        int progress = (int) (receiveInfo.receivedLength * 100L / receiveInfo.length);
        int index = indexOfPath(receiveInfo.path);
        if (index == -1) {
            // The new song's place comes from sorting a throwaway copy that holds it, so inserting
            // into songs keeps the order sortSongInfos gives, provided songs was already in that
            // order.
            SongInfo songInfo = SongInfoUtils.getInstance().toSongInfo(receiveInfo);
            List<SongInfo> songTmps = new ArrayList<>();
            songTmps.addAll(songs);
            songTmps.add(songInfo);
            MediaManager.getInstance().sortSongInfos(songTmps);
            int newIndex = songTmps.indexOf(songInfo);
            songTmps.clear();

            songs.add(newIndex, songInfo);
            // The progress is stored before notifyItemInserted, so the first bind of the new row
            // already shows the percentage.
            receiveProgress.put(receiveInfo.path, progress);
            Log.d("MusicAdapterUpdateTag", "updateReceiveProgress new item. notifyItemChanged. index:" + newIndex);
            notifyItemInserted(newIndex);

            // The database check and insert run off the calling thread. The insert listener is
            // therefore called on an executor thread, with the index the row had at insert time.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    SongInfo pendingSong = SongInfoUtils.getInstance().toSongInfo(receiveInfo);
                    // The database copy is a separate SongInfo built from the same transfer info
                    // and given volume 1; the row object in songs is left unchanged.
                    pendingSong.setVolume(1);

                    // 检查数据库中是否已经存在
                    SongInfo existingSong = SongRepository.findSongByPath(pendingSong.getData());
                    if (existingSong == null) {
                        SongRepository.insertSongAsync(pendingSong);
                    }

                    if (receiveInsertListener != null) {
                        receiveInsertListener.onInsert(newIndex);
                    }
                }
            });

        } else {
            receiveProgress.put(receiveInfo.path, progress);
            Log.d("FileReceiveProgressTag", "updateReceiveProgress. progress:" + progress + " ; path:" + receiveInfo.path);
            Log.d("MusicAdapterUpdateTag", "updateReceiveProgress old item. notifyItemChanged. index:" + index);
            notifyItemChanged(index);
        }
    }

    /**
     * Removes the progress entry first, so the rebind shows title and artist again. The finished
     * song then becomes the next song, and the selection listener hears of it. A path with no row
     * is only logged.
     */
    public void onMusicReceiveComplete(ChooseSongInfo receiveInfo) {
        Log.d("FileReceiveProgressTag", "musicReceiveComplete. path:" + receiveInfo.path);
        receiveProgress.remove(receiveInfo.path);
        int index = indexOfPath(receiveInfo.path);
        if (index == -1) {
            Log.d("MusicAdapterUpdateTag", "musicReceiveComplete err. item no exist!");
        } else {
            Log.d("MusicAdapterUpdateTag", "musicReceiveComplete curr music receive complete. path:" + receiveInfo.path);
            selectedNextPath = songs.get(index).getData();
            if (songSelectedListener != null) {
                songSelectedListener.onSongSelected(selectedNextPath, index);
            }
            Log.d("MusicAdapterUpdateTag", "musicReceiveComplete notifyDataSetChanged");
            notifyDataSetChanged();
        }
    }

    public void setOnReceiveInsertListener(OnReceiveInsertListener listener) {
        this.receiveInsertListener = listener;
    }

    /**
     * No core threads and a SynchronousQueue: each task goes to an idle thread or a new one, with
     * no upper limit. Idle threads end after 20 seconds.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 20,
            TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

}
