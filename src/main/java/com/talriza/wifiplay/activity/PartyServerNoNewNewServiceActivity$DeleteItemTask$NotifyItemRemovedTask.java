/*
 * Runnable posted to the UI thread by the delete task, telling the song adapter that the row at
 * the task's position has left the list.
 */
package com.talriza.wifiplay.activity;

class PartyServerNoNewNewServiceActivity$DeleteItemTask$NotifyItemRemovedTask implements Runnable {
  final PartyServerNoNewNewServiceActivity$DeleteItemTask this$1;

  PartyServerNoNewNewServiceActivity$DeleteItemTask$NotifyItemRemovedTask(PartyServerNoNewNewServiceActivity$DeleteItemTask this$1) {
    this.this$1 = this$1;
  }

  @Override
  public void run() {
    this.this$1.this$0.songAdapter.notifyItemRemoved(this.this$1.val$position);
  }
}
