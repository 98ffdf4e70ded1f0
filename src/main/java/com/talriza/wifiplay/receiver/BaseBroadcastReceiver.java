/*
 * Base for the app's receivers: registers or unregisters itself on a given context, and the
 * registered flag keeps either call from running twice in a row.
 */
package com.talriza.wifiplay.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class BaseBroadcastReceiver extends BroadcastReceiver {

    /**
     * registerAction and register share this flag, so once either has run the other is ignored
     * until unregister clears it.
     */
    boolean registered = false;
    public void registerAction(Context context,String action){
        if(registered) return;
        registered = true;
        // 注册广播接收者
        IntentFilter filter = new IntentFilter(action);
        context.registerReceiver(this, filter);
    }

    public void register(Context context,IntentFilter filter){
        if(registered) return;
        registered = true;
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context){
        if(!registered) return;
        registered = false;
        context.unregisterReceiver(this);
    }
}
