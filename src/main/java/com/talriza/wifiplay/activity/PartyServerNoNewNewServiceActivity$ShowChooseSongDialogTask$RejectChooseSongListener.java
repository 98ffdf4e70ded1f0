/*
 * Handles the reject button by dismissing the dialog, marking the client's request as not agreed,
 * passing it to access$11100 and clearing pendingChooseSong, which the dialog task set when
 * showing the dialog.
 */
package com.talriza.wifiplay.activity;

import android.content.DialogInterface;

class PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask$RejectChooseSongListener implements DialogInterface.OnClickListener {
  final PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask this$1;

  PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask$RejectChooseSongListener(PartyServerNoNewNewServiceActivity$ShowChooseSongDialogTask this$1) {
    this.this$1 = this$1;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    this.this$1.val$chooseSong.setAgree(false);
    PartyServerNoNewNewServiceActivity.access$11100(this.this$1.this$0, this.this$1.val$chooseSong);
    this.this$1.this$0.pendingChooseSong = null;
  }
}
