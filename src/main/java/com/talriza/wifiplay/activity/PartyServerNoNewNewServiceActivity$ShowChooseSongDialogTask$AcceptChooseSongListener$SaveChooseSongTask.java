/*
 * Background step for an accepted song request when the server has no list or adapter to show it.
 * It inserts the song only if no stored entry has the same path, then reloads the page list. When
 * the caller found a complete copy in the download directory, it pauses 100 ms and passes the
 * request to handleMissingSong.
 */
package com.talriza.wifiplay.activity;

import android.util.Log;

import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.room.SongRepository;
import com.talriza.wifiplay.utils.ThreadUtils;

class PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask$AcceptChooseSongListener$SaveChooseSongTask implements Runnable {
  final PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask$AcceptChooseSongListener this$2;
  final SongInfo val$songInfo;
  final boolean val$existInDownloadDir;

  PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask$AcceptChooseSongListener$SaveChooseSongTask(PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask$AcceptChooseSongListener this$2, SongInfo songInfo, boolean existInDownloadDir) {
    this.this$2 = this$2;
    this.val$songInfo = songInfo;
    this.val$existInDownloadDir = existInDownloadDir;
  }
  
  @Override
  public void run() {
    // Only store the song if no entry with the same path exists yet
    SongInfo existSong = SongRepository.findSongByPath(this.val$songInfo.getData());
    // If an entry with this path already exists, neither the reload nor handleMissingSong runs.
    if (existSong == null) {
      SongRepository.insertSong(this.val$songInfo);
      Log.d(this.this$2.this$1.this$0.TAG, "dealWithClientChooseSong refreshPageList");
      this.this$2.this$1.this$0.reloadSongList(false);
      if (this.val$existInDownloadDir) {
        Log.d("ChooseSongTag", "dealWithClientChooseSong. client choose song exist in download dir. set next music.");
        ThreadUtils.sleep(100L);
        this.this$2.this$1.this$0.handleMissingSong(this.this$2.this$1.val$chooseSong);
      } 
    } 
  }
}
