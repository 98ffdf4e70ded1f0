/*
 * Runnable posted to the UI thread after a playlist entry has been repointed to a linked copy; it
 * logs the task's position and selects that row in the song adapter.
 */
package com.talriza.wifiplay.activity;

import android.util.Log;

class PartyServerNoNewNewServiceActivity$DeleteItemTask$SetSelectItemTask implements Runnable {
  final PartyServerNoNewNewServiceActivity$DeleteItemTask this$1;

  PartyServerNoNewNewServiceActivity$DeleteItemTask$SetSelectItemTask(PartyServerNoNewNewServiceActivity$DeleteItemTask this$1) {
    this.this$1 = this$1;
  }

  @Override
  public void run() {
    Log.d("QueryLinkedMusicTag", "mAdapter.setSelectItem realIndex:" + this.this$1.val$position);
    this.this$1.this$0.songAdapter.setSelectItem(this.this$1.val$position);
  }
}
