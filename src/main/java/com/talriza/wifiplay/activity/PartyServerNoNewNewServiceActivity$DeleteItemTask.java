/*
 * Handles a playlist entry whose file is gone by asking the media manager for a linked copy of the
 * song at the given position. With no copy, the entry leaves the database and the in-memory list,
 * the adapter is told through a posted runnable, and the play service receives the re-sorted list
 * and possibly a song to play. With a copy, the entry's path is rewritten in the database and in
 * the activity, the service is told the old and new paths, and the new path is appended to
 * playback. Adapter updates go through runOnUiThread so the adapter is touched only on the UI
 * thread.
 */
package com.talriza.wifiplay.activity;

import android.util.Log;

import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.manager.MediaManager;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.room.SongDatabase;
import com.talriza.wifiplay.room.SongRepository;
import com.talriza.wifiplay.utils.CollectionUtils;
import com.talriza.wifiplay.utils.StringUtils;

import java.util.List;

class PartyServerNoNewNewServiceActivity$DeleteItemTask implements Runnable {
  final PartyServerNoNewNewServiceActivity this$0;
  final String val$originPath;
  /**
   * Index into the activity's songInfoList; both runnables posted below read it later, after the
   * list may already have changed.
   */
  final int val$position;
  /**
   * Passed to the play service minus one, so a realIndex of 3 reaches pickSong as 2.
   */
  final int val$realIndex;
  final boolean val$needPlayNext;

  PartyServerNoNewNewServiceActivity$DeleteItemTask(PartyServerNoNewNewServiceActivity this$0, String originPath, int position, int realIndex, boolean needPlayNext) {
    this.this$0 = this$0;
    this.val$originPath = originPath;
    this.val$position = position;
    this.val$realIndex = realIndex;
    this.val$needPlayNext = needPlayNext;
  }
  
  @Override
  public void run() {
    Log.d("QueryLinkedMusicTag", "deleteItemAndRefreshList need query linked music. originPath:" + this.val$originPath);
    List<SongInfo> result = null;
    try {
      // An exception from the lookup is swallowed and leaves result null, so it reaches the same
      // isEmpty check as a lookup that found nothing.
      result = MediaManager.getInstance().queryLinkedMusic(this.this$0, this.this$0.songInfoList.get(this.val$position));
    } catch (Exception exception) {}
    if (CollectionUtils.isEmpty(result)) {
      // No linked copy found: drop the entry and refresh the playlist
      SongRepository.deleteSong(this.this$0.songInfoList.get(this.val$position));
      // The removal must follow deleteSong, because that call still reads the entry at this
      // position.
      this.this$0.songInfoList.remove(this.val$position);
      if (this.this$0.songAdapter != null)
        this.this$0.runOnUiThread(new PartyServerNoNewNewServiceActivity$DeleteItemTask$NotifyItemRemovedTask(this)); 
      if (PartyServerNoNewNewServiceActivity.playService != null)
        try {
          // The service gets the already shortened list, so it no longer contains the deleted
          // entry.
          PartyServerNoNewNewServiceActivity.playService.pickSong(this.this$0.dbManager.toSortedSongs(this.this$0, this.this$0.songInfoList), this.val$realIndex - 1, -10);
          String str = PartyServerNoNewNewServiceActivity.access$11400(this.this$0, this.val$position, this.val$needPlayNext);
          // A non-empty string is played at once as a new Song; an empty one skips playback.
          if (StringUtils.isNotEmpty(str))
            PartyServerNoNewNewServiceActivity.playService.playSong(new Song(str), true); 
        } catch (Exception e) {
          e.printStackTrace();
        }  
    } else {
      // A linked copy exists: point the entry at its path
      String oldData;
      try {
        SongInfo origin = this.this$0.songInfoList.get(this.val$position);
        oldData = origin.getData();
        // Only the first linked match is used; any further matches are ignored.
        String newData = result.get(0).getData();
        origin.setData(newData);
        // The same SongInfo object that sits in the list is saved, so the list and the database
        // row both carry the new path.
        SongDatabase.getInstance().getSongInfoDao().update(origin);
        if (PartyServerNoNewNewServiceActivity.playService != null)
          PartyServerNoNewNewServiceActivity.playService.connectDevice(oldData, newData); 
        this.this$0.currentDataSource = newData;
        if (this.this$0.songAdapter != null)
          this.this$0.runOnUiThread(new PartyServerNoNewNewServiceActivity$DeleteItemTask$SetSelectItemTask(this)); 
        if (StringUtils.isEqual(oldData, this.this$0.nextMusicPath)) {
          Log.d("QueryLinkedMusicTag", "stopShowingNextMusicIcon");
          this.this$0.isWifiMode();
        } 
        if (PartyServerNoNewNewServiceActivity.playService != null) {
          // release runs only when the service's title equals the old path, ignoring case;
          // appendSong runs either way.
          if (oldData.equalsIgnoreCase(PartyServerNoNewNewServiceActivity.playService.getTitle())) {
            Log.d("QueryLinkedMusicTag", "mControl.serverCancelNextMusic");
            PartyServerNoNewNewServiceActivity.playService.release();
          } 
          Log.d("QueryLinkedMusicTag", "mControl.serverPlayNewPath. newPath:" + newData);
          PartyServerNoNewNewServiceActivity.playService.appendSong(new Song(newData));
        } 
      } catch (Exception exception) {
        Log.d("QueryLinkedMusicTag", "deleteItemAndRefreshList music still exist. err:" + exception.getMessage());
        exception.printStackTrace();
      } 
    } 
  }
}
