package com;

import android.content.Context;

/**
 * The host's remote volume while a party runs: from start() to stop() each change of the host's
 * music volume is sent to every guest (VolumeService).
 */
public class PartyServer extends VolumeService {

    public PartyServer(Context context) {
        super(context);
    }

    public void start() {
        startSending();
    }

    public void stop() {
        stopSending();
    }
}
