/*
 * Builds and shows a dialog asking whether to accept a client's song request; it cannot be
 * cancelled by back or outside touch, so only a button closes it. The accept listener sits on the
 * negative button and the reject listener on the positive one. The request stays in
 * pendingChooseSong until the reject listener clears it.
 */
package com.talriza.wifiplay.activity;

import com.OsAlertDialog;
import com.talriza.wifiplay.aidl.ChooseSongInfo;

class PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask implements Runnable {
  final PartyServerNoNewNewServiceActivity this$0;
  final ChooseSongInfo val$chooseSong;

  PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask(PartyServerNoNewNewServiceActivity this$0, ChooseSongInfo chooseSong) {
    this.this$0 = this$0;
    this.val$chooseSong = chooseSong;
  }
  
  @Override
  public void run() {
    // Both {Devicename} and {deviceName} are replaced; a null device name or title shows as the
    // text null because of the string concatenation.
    String message = this.this$0.getResources().getString(2131755172).replace("{Devicename}", this.val$chooseSong.deviceName + "").replace("{deviceName}", this.val$chooseSong.deviceName + "").replace("{music}", this.val$chooseSong.title + "");
    OsAlertDialog.Builder builder = new OsAlertDialog.Builder(this.this$0);
    builder.setCancelable(false);
    builder.setCanceledOnTouchOutside(false);
    builder.setMessage(this.this$0.getResources().getString(2131755220));
    builder.setTitle3(message);
    builder.setNegativeButton(this.this$0.getString(2131755132), new PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask$AcceptChooseSongListener(this));
    builder.setPositiveButton(this.this$0.getString(2131755171), new PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask$RejectChooseSongListener(this));
    this.this$0.chooseSongDialog = builder.create();
    this.this$0.chooseSongDialog.show();
    this.this$0.chooseSongDialog.getButton(-1).setTextColor(this.this$0.getResources().getColor(2131100055));
    // pendingChooseSong is set only after the dialog is shown; a reject click clears it, an accept
    // click leaves it set.
    this.this$0.pendingChooseSong = this.val$chooseSong;
  }
}
