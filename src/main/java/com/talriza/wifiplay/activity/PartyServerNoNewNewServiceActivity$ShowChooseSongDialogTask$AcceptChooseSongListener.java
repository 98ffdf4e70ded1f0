/*
 * Handles the accept button of a client's song request. It dismisses the dialog, marks the request
 * agreed, then takes one of three paths: a song already in the playlist becomes the next item, a
 * complete earlier download in the music directory is added to the list and queued, or, with an
 * empty list or no adapter, the song is converted and stored on the thread pool. Every path ends
 * by passing the request to access$11100.
 */
package com.talriza.wifiplay.activity;

import android.content.DialogInterface;
import android.util.Log;

import com.PartyConfig;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.utils.CollectionUtils;
import com.talriza.wifiplay.utils.SongInfoUtils;

import java.io.File;
import java.io.IOException;

class PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask$AcceptChooseSongListener implements DialogInterface.OnClickListener {
  final PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask this$1;

  PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask$AcceptChooseSongListener(PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask this$1) {
    this.this$1 = this$1;
  }

  /**
   * Both paths are resolved canonically, so parts such as .. or symbolic links are followed before
   * the comparison; any IOException counts as outside the directory.
   */
  private static boolean isInMusicDirectory(File file) {
    try {
      String base = new File(PartyConfig.musicDirectory + "").getCanonicalPath();
      // Appending the separator stops a sibling such as music2 from matching a base of music by
      // plain prefix.
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return file.getCanonicalPath().startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    this.this$1.val$chooseSong.setAgree(true);
    if (!CollectionUtils.isEmpty(this.this$1.this$0.songInfoList) && this.this$1.this$0.songAdapter != null) {
      // A non-negative pos is the song's index in the current list; a negative value sends the
      // request to the download-directory check.
      int pos = PartyServerNoNewNewServiceActivity.access$9900(this.this$1.this$0, this.this$1.val$chooseSong);
      if (pos >= 0) {
        // Song is already in the playlist: mark it as next
        this.this$1.val$chooseSong.alreadyExist = true;
        if (this.this$1.this$0.songAdapter != null) {
          Log.d(this.this$1.this$0.TAG, "dealWithClientChooseSong setNextLogic");
          this.this$1.this$0.songAdapter.setNextSelectItem(pos);
          this.this$1.this$0.updateNextSong(pos);
        } 
        PartyServerNoNewNewServiceActivity.access$11100(this.this$1.this$0, this.this$1.val$chooseSong);
      } else {
        String name = this.this$1.val$chooseSong.getName();
        String pathExist = PartyConfig.musicDirectory + name;
        File fileExist = new File(pathExist);
        // A complete copy was downloaded earlier: reuse it
        if (isInMusicDirectory(fileExist) && fileExist.exists() && fileExist.length() == this.this$1.val$chooseSong.getLength()) {
          this.this$1.val$chooseSong.alreadyExist = true;
          this.this$1.val$chooseSong.path = pathExist;
          // receivedLength is set to the full length so the request reads as completely received.
          this.this$1.val$chooseSong.receivedLength = this.this$1.val$chooseSong.length;
          this.this$1.this$0.addChooseSongToList(this.this$1.val$chooseSong);
          this.this$1.this$0.handleMissingSong(this.this$1.val$chooseSong);
          try {
            Thread.sleep(50L);
          } catch (Exception e) {
            e.printStackTrace();
          } 
          // The index is looked up again after addChooseSongToList rather than reusing pos, which
          // was negative on this path.
          this.this$1.this$0.updateNextSong(PartyServerNoNewNewServiceActivity.access$9900(this.this$1.this$0, this.this$1.val$chooseSong));
        } 
        PartyServerNoNewNewServiceActivity.access$11100(this.this$1.this$0, this.this$1.val$chooseSong);
      } 
    } else {
      // Same download-directory check as above, but its outcome is only handed on to the
      // background save.
      boolean existInDownloadDir = false;
      String name = this.this$1.val$chooseSong.getName();
      String pathExist = PartyConfig.musicDirectory + name;
      File fileExist = new File(pathExist);
      if (isInMusicDirectory(fileExist) && fileExist.exists() && fileExist.length() == this.this$1.val$chooseSong.getLength()) {
        this.this$1.val$chooseSong.alreadyExist = true;
        this.this$1.val$chooseSong.path = pathExist;
        this.this$1.val$chooseSong.receivedLength = this.this$1.val$chooseSong.length;
        Log.d("ChooseSongTag", "dealWithClientChooseSong. client choose song exist in download dir. songList is empty.");
        existInDownloadDir = true;
      } 
      SongInfo songInfo = SongInfoUtils.getInstance().toSongInfo(this.this$1.val$chooseSong);
      // Songs stored through this path start at volume 1.
      songInfo.setVolume(1);
      // The save is handed to the thread pool, so access$11100 below can run before the insert
      // finishes.
      this.this$1.this$0.threadPool.execute(new PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask$AcceptChooseSongListener$SaveChooseSongTask(this, songInfo, existInDownloadDir));
      PartyServerNoNewNewServiceActivity.access$11100(this.this$1.this$0, this.this$1.val$chooseSong);
    } 
  }
}
