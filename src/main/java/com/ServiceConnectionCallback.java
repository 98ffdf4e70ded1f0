/*
 * Callback pair that relays a service binding's connect and disconnect events.
 */
package com;

import android.content.ComponentName;
import android.os.IBinder;

public interface ServiceConnectionCallback {
	public void onServiceConnected(ComponentName name, IBinder service);
	public void onServiceDisconnected(ComponentName name);
}
